/*
 * Round-trips an Item through CrayfishUtility.encode and decode and checks the first packed byte
 * and fields that hold non-ASCII text. It then feeds decode three inputs that must each give null:
 * bad Base64, good Base64 of unflipped JSON, and a real packet read as the wrong model.
 */
package ata.crayfish.casino.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ata.core.TestApplication;
import ata.core.meta.Model;
import ata.core.util.Base64;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.models.Item;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The packaging of models such as bonus games: JSON in UTF-8, each byte's high bit flipped, in
 * Base64.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CrayfishUtilityTest {
	/**
	 * The name holds "é" and a spade, whose UTF-8 forms are multi-byte with the high bit already
	 * set, so the flip clears that bit and decode must set it again to get the name back.
	 */
	private static final String ITEM = "{\"id\":4,\"name\":\"Caf\u00e9 \u2660\",\"description\":\"Gift\","
			+ "\"cost\":1500,\"points_cost\":0,\"type\":2,\"popular\":true,\"popularity_index\":3,"
			+ "\"sort_index\":1,\"sort_type\":2,\"balance_gift\":0,\"active\":true}";

	@Test
	public void decodeGivesBackWhatEncodePackaged() throws Exception {
		// After Base64 decoding, the packet's first byte is '{' (123) plus 128, which is 251; the
		// byte cast wraps that to -5, the value the next check compares.
		String packet = CrayfishUtility.encode(Model.create(Item.class, new JSONObject(ITEM)));

		// The JSON's first byte, '{', travels with its high bit set.
		assertEquals((byte) ('{' + 128), Base64.decode(packet)[0]);

		Item item = CrayfishUtility.decode(packet, Item.class);
		assertEquals(4, item.id);
		assertEquals("Caf\u00e9 \u2660", item.name);
		assertEquals(1500, item.cost);
		assertEquals(3, item.popularityIndex);
	}

	@Test
	public void decodeAnswersNullForWhatIsNotAPacketOfThatModel() throws Exception {
		// not Base64
		assertNull(CrayfishUtility.decode("abc", Item.class));
		// Base64 of plain JSON, not flipped
		assertNull(CrayfishUtility.decode(Base64.encode(ITEM.getBytes("UTF-8")), Item.class));
		// a packet of another model: a bonus game needs its choices
		String packet = CrayfishUtility.encode(Model.create(Item.class, new JSONObject(ITEM)));
		// The bytes and the JSON are well formed here, so the null shows that decode also gives
		// null when the model itself cannot be made from the JSON.
		assertNull(CrayfishUtility.decode(packet, BonusGameData.class));
	}
}
