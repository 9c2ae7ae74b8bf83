/*
 * Builds a bonus game from server JSON through `Model.create` and reads it back through its
 * getters. Rounds and choice ids come from string keys parsed to ints. The original JSON is kept
 * for sending back.
 */
package ata.crayfish.casino.models.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ata.core.TestApplication;
import ata.core.meta.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A slot bonus game as the server awards it: choices by round, each round's choices by choice id,
 * and the picks each round allows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class BonusGameDataTest {
	/**
	 * Two rounds: round 1 offers choices 1 and 2, round 2 offers choice 3, and `num_choices`
	 * allows one pick in each round.
	 */
	private static final String GAME = "{\"id\":2,\"multiplier\":500,\"replay_cost\":0,\"bonus_game_type\":0,"
			+ "\"choices\":{\"1\":{\"1\":{\"win_amount\":5,\"specials\":[]},"
			+ "\"2\":{\"win_amount\":8,\"specials\":[{\"type\":6,\"value\":5}]}},"
			+ "\"2\":{\"3\":{\"win_amount\":20,\"specials\":[{\"type\":1,\"value\":2}]}}},"
			+ "\"num_choices\":{\"1\":1,\"2\":1}}";

	@Test
	public void choicesAreReadByRoundAndChoiceId() throws Exception {
		BonusGameData game = Model.create(BonusGameData.class, new JSONObject(GAME));

		assertEquals(2, game.getId());
		assertEquals(500, game.getMultiplier());
		// A bonus game type of 0 maps to `MULTIPLE_CHOICE`.
		assertEquals(BonusGameData.MULTIPLE_CHOICE, game.getBonusGameType());
		assertEquals(2, game.getNumChoices().size());
		// The round keys of `num_choices` are read as integers: round 2 allows 1 pick.
		assertEquals(Integer.valueOf(1), game.getNumChoices().get(2));
		assertEquals(5, game.getChoices(1).get(1).getWinAmount());
		assertTrue(game.getChoices(1).get(1).getSpecials().isEmpty());
		assertEquals(6, game.getChoices(1).get(2).getSpecials().get(0).getType());
		assertEquals(5, game.getChoices(1).get(2).getSpecials().get(0).getValue());
		assertEquals(20, game.getChoices(2).get(3).getWinAmount());
		// A round absent from the JSON gives null, not an empty map.
		assertNull(game.getChoices(3));
		// verify sends the game back as it came
		assertEquals(new JSONObject(GAME).toString(), game.getOriginalJson());
	}
}
