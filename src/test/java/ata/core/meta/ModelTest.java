/*
 * Pins how Model.create fills the public fields of Model subclasses from a JSON object, and how
 * convertToJSON writes them back. Field names map to snake_case keys, as maxBet does to max_bet.
 * Annotations rename a key, keep a field's default when its key is absent, exclude a field, or
 * read a nested model from the enclosing object. Nested models, lists, immutable maps with numeric
 * keys, and dates given as fractional seconds are covered too. It also checks the ModelException
 * raised for a value of the wrong type, and the JSONObjects list and map builders.
 */
package ata.core.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ata.core.TestApplication;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ModelTest {
	/**
	 * Used with this shape by the remote client tests too, as the element type of a parsed prize
	 * list.
	 */
	public static class Prize extends Model {
		public int id;
		public String name;
	}

	public static class Stats extends Model {
		public int spins;
	}

	public static class Machine extends Model {
		public int id;
		/**
		 * The JSON key "title" fills this field, and convertToJSON writes the field back under
		 * "title".
		 */
		@JsonModel.JsonKey("title")
		public String name;
		/**
		 * Read from "max_bet". The value 5000000000 is above the int range, so the test proves a
		 * full long is read.
		 */
		public long maxBet;
		/**
		 * The JSON gives 1 here, and the test expects it to read as true.
		 */
		public boolean locked;
		/**
		 * MACHINE has no "promo" key, so the initializer's "none" must survive create.
		 */
		@JsonModel.Optional
		public String promo = "none";
		/**
		 * MACHINE's "note":"remote" is ignored and "local" stays. convertToJSON leaves the key out
		 * entirely.
		 */
		@JsonModel.NotJson
		public String note = "local";
		public Prize jackpot;
		public List<Prize> prizes;
		/**
		 * The JSON keys are strings ("1", "2") and come out as Integer keys.
		 */
		public ImmutableMap<Integer, String> lines;
		/**
		 * Seconds with a fraction: 1500000000.5 becomes new Date(1500000000500L).
		 */
		public Date opened;
		/**
		 * Inline: "spins" is read from MACHINE's top level, not from a nested "stats" object.
		 */
		@JsonModel.Inline
		public Stats stats;
	}

	private static final String MACHINE = "{\"id\":7,\"title\":\"Lucky\",\"max_bet\":5000000000,"
			+ "\"locked\":1,\"note\":\"remote\",\"jackpot\":{\"id\":1,\"name\":\"Grand\"},"
			+ "\"prizes\":[{\"id\":2,\"name\":\"Minor\"},{\"id\":3,\"name\":\"Major\"}],"
			+ "\"lines\":{\"1\":\"top\",\"2\":\"middle\"},\"opened\":1500000000.5,\"spins\":12}";

	@Test
	public void createReadsTheFieldsByTheirAnnotations() throws Exception {
		Machine machine = Model.create(Machine.class, new JSONObject(MACHINE));

		assertEquals(7, machine.id);
		assertEquals("Lucky", machine.name);
		assertEquals(5000000000L, machine.maxBet);
		assertTrue(machine.locked);
		assertEquals("none", machine.promo);
		assertEquals("local", machine.note);
		assertEquals("Grand", machine.jackpot.name);
		assertEquals(2, machine.prizes.size());
		assertEquals("Major", machine.prizes.get(1).name);
		assertEquals(ImmutableMap.of(1, "top", 2, "middle"), machine.lines);
		assertEquals(new Date(1500000000500L), machine.opened);
		assertEquals(12, machine.stats.spins);
	}

	@Test
	public void convertToJSONWritesWhatCreateReads() throws Exception {
		Prize prize = Model.create(Prize.class, new JSONObject("{\"id\":4,\"name\":\"Mega\"}"));
		JSONObject json = prize.convertToJSON();

		assertEquals(4, json.getInt("id"));
		assertEquals("Mega", json.getString("name"));
		assertEquals("Mega", Model.create(Prize.class, json).name);

		JSONObject machine = Model.create(Machine.class, new JSONObject(MACHINE)).convertToJSON();
		assertEquals("Lucky", machine.getString("title"));
		// The date is written back in the same fractional-seconds form it was read from.
		assertEquals(1500000000.5, machine.getDouble("opened"), 0);
		assertFalse(machine.has("note"));
	}

	@Test
	public void aValueOfTheWrongTypeIsAModelException() throws Exception {
		try {
			// A string where the int id is expected must raise ModelException with the
			// INVALID_RESPONSE message, not a JSONException.
			Model.create(Prize.class, new JSONObject("{\"id\":\"seven\",\"name\":\"Mega\"}"));
			fail();
		} catch (ModelException e) {
			assertEquals(ErrorMessage.INVALID_RESPONSE.getMessage().toString(), e.friendlyMessage.toString());
		}
	}

	@Test
	public void jsonObjectsBuildsListsAndMaps() throws Exception {
		ImmutableList<Prize> prizes = JSONObjects.buildImmutableList(
				new JSONArray("[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]"), Prize.class);
		assertEquals("b", prizes.get(1).name);

		ImmutableMap<Integer, Long> bets = JSONObjects.buildImmutableMap(
				new JSONObject("{\"1\":100,\"2\":250}"), Long.class);
		assertEquals(Long.valueOf(250), bets.get(2));

		try {
			// Date is rejected as a list element type. The null cause shows the ModelException is
			// raised directly, not wrapped around another exception.
			JSONObjects.buildList(new JSONArray("[1]"), Date.class);
			fail();
		} catch (ModelException e) {
			assertNull(e.getCause());
		}
	}
}
