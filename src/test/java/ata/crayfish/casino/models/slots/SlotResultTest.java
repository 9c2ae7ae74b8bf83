/*
 * Parses spin results from server JSON through `Model.create`. The checks cover the required
 * fields, the `win_results` array turned into `WinLine`s of (reel, tile) pairs, and optional
 * fields that stay null when absent. A malformed pair makes the whole parse throw
 * `ModelException`.
 */
package ata.crayfish.casino.models.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ata.core.TestApplication;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.Pair;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A spin's result as the server sends it: win_results holds [line id, [[reel, tile], ...]] per
 * win, with a null line id for a win on no line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SlotResultTest {
	/**
	 * Fills a fixed result around the given win results. `more` goes in after `win_points_amount`,
	 * so it must be empty or begin with a comma.
	 */
	private static String result(String winResults, String more) {
		return "{\"reels\":[\"[0,3,1]\",\"[0,2,4]\",\"[0,1,1]\"],\"win_type\":\"2\","
				+ "\"bank_account\":{\"balance\":12500,\"points\":7},\"win_results\":" + winResults
				+ ",\"win_amount\":2500,\"win_points_amount\":0" + more + "}";
	}

	@Test
	public void winResultsBecomeWinLinesOfReelAndTilePairs() throws Exception {
		SlotResult result = Model.create(SlotResult.class, new JSONObject(result(
				"[[3,[[0,0],[1,0],[2,0]]],[null,[[1,2],[2,1]]]]",
				",\"pandora_mode\":2,\"pandora_multiplier\":3,"
				+ "\"user_achievements\":[{\"id\":201,\"level\":1,\"progress\":10,\"last_updated\":5,\"collected_level\":0}]")));

		assertEquals(3, result.reels.size());
		// `win_type` arrives as a string. Parsed, "2" equals `BIG_WIN`.
		assertEquals(SlotResult.BIG_WIN, Integer.parseInt(result.winType));
		assertEquals(12500, result.bankAccount.balance);
		assertEquals(7, result.bankAccount.points);
		assertEquals(2500, result.winAmount);
		assertEquals(2, result.winLines.size());

		WinLine line = result.winLines.get(0);
		assertEquals(3, line.getLineId());
		assertEquals(3, line.getAnims().size());
		// Each pair is (reel, tile): the third pair, [2,0], gives reel 2 and tile 0.
		Pair<Integer, Integer> last = line.getAnims().get(2);
		assertEquals(Integer.valueOf(2), last.first);
		assertEquals(Integer.valueOf(0), last.second);

		WinLine scatter = result.winLines.get(1);
		// A null line id becomes -1.
		assertEquals(-1, scatter.getLineId());
		assertEquals(Integer.valueOf(1), scatter.getAnims().get(0).first);
		assertEquals(Integer.valueOf(2), scatter.getAnims().get(0).second);

		// A `pandora_mode` of 2 maps to `MULTIPLIER`.
		assertEquals(Integer.valueOf(SlotResult.PandoraMode.MULTIPLIER), result.pandoraMode);
		assertEquals(Integer.valueOf(3), result.pandoraMultiplier);
		assertEquals(1, result.userAchievements.size());
		assertEquals(201, result.userAchievements.get(0).id);
		assertEquals(10, result.userAchievements.get(0).progress);
	}

	@Test
	public void aResultWithoutWinsHasNoLinesAndNoAchievements() throws Exception {
		// An empty win list gives empty `winLines`, not null. Optional fields absent from the JSON
		// stay null.
		SlotResult result = Model.create(SlotResult.class, new JSONObject(result("[]", "")));

		assertTrue(result.winLines.isEmpty());
		assertNull(result.userAchievements);
		assertNull(result.pandoraMode);
		assertNull(result.bonusGame);
	}

	@Test
	public void aMalformedWinResultFailsTheWholeResult() throws Exception {
		try {
			// The second pair, [1], lacks its tile, so creating the result must throw
			// `ModelException`. If it returns instead, `fail()` ends the test.
			Model.create(SlotResult.class, new JSONObject(result("[[3,[[0,0],[1]]]]", "")));
			fail();
		} catch (ModelException e) {
			// expected: a tile position without its tile index
		}
	}
}
