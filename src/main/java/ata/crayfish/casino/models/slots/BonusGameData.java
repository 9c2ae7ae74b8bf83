/*
 * Holds a bonus game's data: id, multiplier, replay cost, type, per-bonus choice tables and choice
 * counts. loadFromJSON lets the base Model load the plain fields, then stores the raw JSON text.
 * It then builds choices by hand, since that field is marked NotJson. Each key of the "choices"
 * object is parsed as an integer bonus index and its object is turned into a map of
 * BonusGameChoiceImpl. getChoices looks up one bonus's map by that index, and setReplayCost lets
 * callers change the replay cost after loading.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusGameData extends Model implements ata.crayfish.casino.interfaces.slots.BonusGameData {
	/**
	 * Each choice lists its specials and its win amount.
	 */
	@SuppressWarnings("all")
	public static class BonusGameChoiceImpl extends Model implements ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoice {
		public ImmutableList<BonusGameChoiceSpecialImpl> specials;
		public long winAmount;
		
		@Override
		public List<BonusGameChoiceSpecialImpl> getSpecials() {
			return specials;
		}
		
		@Override
		public long getWinAmount() {
			return winAmount;
		}
	}
	
	/**
	 * A special is a pair of integers, type and value.
	 */
	@SuppressWarnings("all")
	public static class BonusGameChoiceSpecialImpl extends Model implements ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoiceSpecial {
		public int type;
		public int value;
		
		@Override
		public int getType() {
			return type;
		}
		
		@Override
		public int getValue() {
			return value;
		}
	}
	
	public int id;
	public long multiplier;
	public long replayCost;
	public int bonusGameType;
	
	/**
	 * The outer key is the bonus index passed to getChoices; the inner maps are whatever
	 * JSONObjects.buildImmutableMap produces from each entry.
	 */
	public @JsonModel.NotJson ImmutableMap<Integer, ImmutableMap<Integer, BonusGameChoiceImpl>> choices;
	public ImmutableMap<Integer, Integer> numChoices;
	
	/**
	 * The exact JSON text this object was loaded from, set in loadFromJSON.
	 */
	public @JsonModel.NotJson String originalJson;
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public long getMultiplier() {
		return multiplier;
	}
	
	@Override
	public long getReplayCost() {
		return replayCost;
	}
	
	@Override
	public int getBonusGameType() {
		return bonusGameType;
	}
	
	@Override
	public void setReplayCost(long replayCost) {
		this.replayCost = replayCost;
	}
	
	@Override
	public ImmutableMap<Integer, ? extends ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoice> getChoices(int whichBonus) {
		// Returns null for an index absent from choices, and throws NullPointerException if
		// choices was never loaded.
		return choices.get(whichBonus);
	}
	
	@Override
	public ImmutableMap<Integer, Integer> getNumChoices() {
		return numChoices;
	}
	
	@Override
	public String getOriginalJson() {
		return originalJson;
	}
	
	@Override
	protected synchronized void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
		
		// Captured before the choices are parsed, so it is set even if that parsing then fails.
		originalJson = obj.toString();
		
		try {
			ImmutableMap.Builder<Integer, ImmutableMap<Integer, BonusGameChoiceImpl>> choicesBuilder = ImmutableMap.builder();
			
			// getJSONObject throws JSONException when "choices" is missing or not an object; the
			// catch below turns this into a ModelException.
			JSONObject choicesObj = obj.getJSONObject("choices");
			Iterator<String> choicesIt = choicesObj.keys();
			while (choicesIt.hasNext()) {
				String key = choicesIt.next();
				JSONObject tempObj = choicesObj.getJSONObject(key);
				ImmutableMap<Integer, BonusGameChoiceImpl> tempMap = JSONObjects.buildImmutableMap(tempObj, BonusGameChoiceImpl.class);
				// Integer.parseInt throws NumberFormatException for a non-numeric key, which is
				// not caught here. Keys such as "1" and "01" both parse to 1, and the duplicate
				// makes build() throw IllegalArgumentException.
				choicesBuilder.put(Integer.parseInt(key), tempMap);
			}
			
			// Assigned only after every key has parsed, so a failure leaves choices with its
			// previous value.
			choices = choicesBuilder.build();
		} catch (JSONException e) {
			// Wraps org.json errors in a ModelException with the INVALID_RESPONSE message and
			// keeps the cause.
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		}
	}
}
