/*
 * Reads a promotion from JSON: after the base load, loadFromJSON parses details according to type
 * into detailsList, which then holds tournament, leaderboard, product or slot machine models, one
 * sale, or one message string. Each typed getter checks type and then casts the shared list to its
 * own element type, so callers must pick the getter that matches type. The nested classes
 * implement PromoModel so every promo entry can report the slot machine it refers to.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.models.CrayfishProduct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promo extends Model {
	
	
	// json members
	public int id;
	public int type;
	/**
	 * Raw details object; the key read from it depends on type: a tournaments, leaderboards,
	 * products or slot_machines array, a sale object or a message string.
	 */
	public JSONObject details;
	
	/**
	 * Set only by loadFromJSON; it is null before the first load, which makes the getters return
	 * null.
	 */
	@JsonModel.NotJson
	private List<Object> detailsList;
	
	
	@Override
	protected synchronized void loadFromJSON(JSONObject json) throws ModelException {
		super.loadFromJSON(json);
		// A fresh list on each load means reloading replaces the earlier entries instead of
		// appending to them.
		this.detailsList = new ArrayList<Object>();
		try {
			// Relies on the base load having set type and details just above.
			if (this.type == PromoType.SLOT_TOURNAMENT) {
				JSONArray promos = details.getJSONArray("tournaments");
				// Each array entry becomes one model, in array order; an empty array leaves the
				// list empty. The branches below follow the same pattern.
				for (int pI = 0; pI < promos.length(); pI++) {
					PromoSlotTournament p = new PromoSlotTournament();
					p.loadFromJSON(promos.getJSONObject(pI));
					detailsList.add(p);
				}
			} else if (this.type == PromoType.LEADERBOARD) {
				JSONArray promos = details.getJSONArray("leaderboards");
				for (int pI = 0; pI < promos.length(); pI++) {
					PromoLeaderboard p = new PromoLeaderboard();
					p.loadFromJSON(promos.getJSONObject(pI));
					detailsList.add(p);
				}
			} else if (this.type == PromoType.STORE_PRODUCT) {
				JSONArray promos = details.getJSONArray("products");
				for (int pI = 0; pI < promos.length(); pI++) {
					PromoStoreProduct p = new PromoStoreProduct();
					p.loadFromJSON(promos.getJSONObject(pI));
					detailsList.add(p);
				}
			} else if (this.type == PromoType.STORE_SALE) {
				PromoStoreSale p = new PromoStoreSale();
				// A sale is a single object rather than an array, so exactly one entry is stored.
				p.loadFromJSON(details.getJSONObject("sale"));
				detailsList.add(p);
			} else if (this.type == PromoType.SLOT_MACHINE) {
				JSONArray promos = details.getJSONArray("slot_machines");
				for (int pI = 0; pI < promos.length(); pI++) {
					PromoSlotMachine p = new PromoSlotMachine();
					p.loadFromJSON(promos.getJSONObject(pI));
					detailsList.add(p);
				}
			} else if (this.type == PromoType.MESSAGE) {
				// Stored as a plain String, which getMessage reads back from index 0.
				String messageString = details.getString("message");
				detailsList.add(messageString);
			} else {
				// Any other type is rewritten to UNKNOWN and leaves detailsList empty.
				this.type = PromoType.UNKNOWN;
			}
		} catch (JSONException ex) {
			// A missing key or a value of the wrong JSON type becomes a ModelException carrying
			// the invalid-response message and the original cause.
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(),ex);
		}
	}
	
	/**
	 * Values of type that loadFromJSON recognizes; UNKNOWN marks any other value.
	 */
	public class PromoType {
		public static final int UNKNOWN = 0;
		public static final int SLOT_TOURNAMENT = 1;
		public static final int LEADERBOARD = 2;
		public static final int STORE_PRODUCT = 3;
		public static final int STORE_SALE = 4;
		public static final int SLOT_MACHINE = 5;
		public static final int MESSAGE = 6;
	}
	
	
	/**
	 * Reports a type mismatch without stopping: the error is thrown and caught at once, so only a
	 * stack trace is printed and the caller goes on.
	 */
	private void assertType(int type) {
		if (this.type != type)
			try {
				throw new AssertionError("Assertion failed! " + this.type + " is not " + type);
			} catch (AssertionError err) {
				err.printStackTrace();
			}
	}


	public List<PromoSlotTournament> getSlotTournaments() {
		assertType(PromoType.SLOT_TOURNAMENT);
		if (detailsList == null)
			return null;
		else {
			// Builds a new list, so callers can change it without touching detailsList; the
			// unchecked cast assumes every element is a PromoSlotTournament.
			List<PromoSlotTournament> list = new ArrayList<Promo.PromoSlotTournament>();
			for (PromoSlotTournament model : (List<PromoSlotTournament>) (List) detailsList)
				list.add(model);
			return list;
		}
	}
	
	public List<PromoLeaderboard> getLeaderboards() {
		assertType(PromoType.LEADERBOARD);
		if (detailsList == null)
			return null;
		else {
			List<PromoLeaderboard> list = new ArrayList<Promo.PromoLeaderboard>();
			for (PromoLeaderboard model : (List<PromoLeaderboard>) (List) detailsList)
				list.add(model);
			return list;
		}
	}

	public List<PromoStoreProduct> getStoreProducts() {
		assertType(PromoType.STORE_PRODUCT);
		if (detailsList == null)
			return null;
		else {
			List<PromoStoreProduct> list = new ArrayList<Promo.PromoStoreProduct>();
			for (PromoStoreProduct model : (List<PromoStoreProduct>) (List) detailsList)
				list.add(model);
			return list;
		}
	}
	
	public PromoStoreSale getStoreSale() {
		assertType(PromoType.STORE_SALE);
		// Returns null when no load has run or the list is empty; otherwise the first entry, cast
		// to PromoStoreSale.
		if (detailsList == null || detailsList.size() < 1)
			return null;
		else {
			return (PromoStoreSale) detailsList.get(0);
		}
	}

	public List<PromoSlotMachine> getSlotMachines() {
		assertType(PromoType.SLOT_MACHINE);
		if (detailsList == null)
			return null;
		else {
			List<PromoSlotMachine> list = new ArrayList<Promo.PromoSlotMachine>();
			for (PromoSlotMachine model : (List<PromoSlotMachine>) (List) detailsList)
				list.add(model);
			return list;
		}
	}
	
	public String getMessage() {
		assertType(PromoType.MESSAGE);
		// Same rule as getStoreSale, with the first entry cast to String.
		if (detailsList == null || detailsList.size() < 1)
			return null;
		else {
			return (String) detailsList.get(0);
		}
	}

	
	
	/**
	 * Common view over all promo entries, giving the slot machine each one refers to, with -1
	 * meaning none.
	 */
	public interface PromoModel {
		public int getSlotMachineId();
	}
	
	public static class PromoSlotTournament extends SlotTournament implements PromoModel {
		
		@Override
		protected synchronized void loadFromJSON(JSONObject json)
				throws ModelException {
			super.loadFromJSON(json);
		}
		
		/**
		 * Returns slotMachineId as inherited from SlotTournament.
		 */
		@Override
		public int getSlotMachineId() {
			return this.slotMachineId;
		}
	}
	
	public static class PromoLeaderboard extends LeaderboardPreview implements PromoModel {
		
		// json members
		@JsonModel.Optional
		public Integer slotMachineId;
		
		@Override
		protected synchronized void loadFromJSON(JSONObject json)
				throws ModelException {
			super.loadFromJSON(json);
		}
				
		/**
		 * slotMachineId is optional. When it is absent this returns -1.
		 */
		@Override
		public int getSlotMachineId() {
			return this.slotMachineId != null ? this.slotMachineId : -1;
		}
	}
	
	public static class PromoStoreProduct extends CrayfishProduct implements PromoModel {
		
		
		@Override
		protected synchronized void loadFromJSON(JSONObject json)
				throws ModelException {
			super.loadFromJSON(json);
		}
		
		/**
		 * A store product has no slot machine here, so it always reports -1.
		 */
		@Override
		public int getSlotMachineId() {
			return -1;
		}
		
	}
	
	public static class PromoStoreSale extends Sale implements PromoModel {

		@Override
		protected synchronized void loadFromJSON(JSONObject json)
				throws ModelException {
			super.loadFromJSON(json);
		}
		
		/**
		 * A sale has no slot machine, so it always reports -1.
		 */
		@Override
		public int getSlotMachineId() {
			return -1;
		}
		
	}
	
	/**
	 * Slot machine entry whose own id is its slot machine id; the jackpot fields are optional and
	 * may stay null.
	 */
	public static class PromoSlotMachine extends JsonModel implements PromoModel {
		
		// json members
		public int id;
		public String title;
		
		@JsonModel.Optional
		public boolean isNew;
		
		@JsonModel.Optional
		public Long jackpotValue;
		
		@JsonModel.Optional
		public Integer jackpotRate;
		
		@Override
		protected synchronized void loadFromJSON(JSONObject json)
				throws ModelException {
			super.loadFromJSON(json);
		}
		
		@Override
		public int getSlotMachineId() {
			return this.id;
		}
		
	}
}
