/*
 * Reads the shipped tech tree from resources the way the start does, then checks the lookups the
 * app makes on it by id. It also checks how a versioned update merges into the tree, and that a
 * saved tree reads back whole. The user's achievements live on `app.currentUser`, which
 * `GameChoice` and the tree reach through `CasinoApplication.sharedApplication`. That is why
 * `readShippedTree` sets the static before each test and `forgetApp` clears it after.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ata.core.ATAApplication;
import ata.core.TestApplication;
import ata.core.util.Utility;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.RewardAchievement;
import ata.crayfish.casino.models.TechTree;
import ata.crayfish.casino.models.slots.Payout;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.models.Item;
import ata.crayfish.models.UserAchievement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lookups the lobby, the slots and the profile make on the shipped tech tree, read the way
 * CasinoApplication reads it at the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TechTreeTest {
	private CasinoApplication app;
	private TechTree tree;

	@Before
	public void readShippedTree() throws Exception {
		// Not started: only the tree and the current user are used, as GameChoice reads them.
		app = new CasinoApplication();
		// `createTechTree` parses the tree shipped in the app's resources.
		tree = app.createTechTree(RuntimeEnvironment.getApplication().getResources());
		app.techTree = tree;
		CasinoApplication.sharedApplication = app;
	}

	@After
	public void forgetApp() {
		// Clears the static so one test's application and user never reach the next test.
		CasinoApplication.sharedApplication = null;
	}

	/**
	 * Builds a bare user achievement with only its id and level set, as the server would report
	 * progress.
	 */
	private static UserAchievement achievement(int id, int level) {
		UserAchievement ua = new UserAchievement();
		ua.id = id;
		ua.level = level;
		return ua;
	}

	@Test
	public void rulesPayTablesBetLevelsAndItemsAreFoundByTheirIds() {
		assertEquals("1", tree.getVersion());
		assertEquals(4, tree.getSlotRuleSets().size());
		SlotRuleSet goldRush = tree.getSlotRuleSet(2);
		assertEquals(2, goldRush.getId());
		assertEquals("Gold Rush", goldRush.title);
		assertTrue(goldRush.isCommunityBonus());
		assertEquals(5000, goldRush.getMaxBet());
		// An id the tree does not hold gives null rather than throwing.
		assertNull(tree.getSlotRuleSet(5));

		List<Integer> symbols = new ArrayList<Integer>();
		// The pay table's order is not assumed, so the symbol ids are collected and sorted. Symbol
		// 0 pays 1000 for five of a kind.
		for (Payout payout : tree.getSlotPayTableForMachine(1)) {
			symbols.add(payout.symbolId);
			if (payout.symbolId == 0) assertEquals(1000, payout.payout_05);
		}
		symbols.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), symbols);
		// An unknown machine gives an empty pay table, not null.
		assertTrue(tree.getSlotPayTableForMachine(9).isEmpty());

		assertEquals(5, tree.getBetLevels().size());
		// Bet level 4 bets 1000 and opens at achievement level 2.
		assertEquals(1000, tree.getBetLevel(4).betAmount);
		assertEquals(2, tree.getBetLevel(4).unlockAchievementLevel);
		assertEquals(500, tree.getItem(1).balanceGift);
		assertNull(tree.getItem(9));
	}

	@Test
	public void aMachineIsLockedUntilTheUserHoldsItsUnlockAchievement() {
		// The user holds achievement 1 at level 2 and achievement 101 at level 1. That is enough
		// for machine 1 but not for machines 2 and 3.
		app.currentUser.updateUserAchievements(Arrays.asList(achievement(1, 2), achievement(101, 1)));

		assertTrue(GameChoice.unlocked(tree.getSlotRuleSet(1)));
		assertFalse(GameChoice.unlocked(tree.getSlotRuleSet(2)));
		assertFalse(GameChoice.unlocked(tree.getSlotRuleSet(3)));

		// What the lobby shows on a locked machine: a price if it can be bought, else the level.
		AchievementSet goldRush = tree.getAchievementSet(tree.getSlotRuleSet(2).getUnlockAchievementId());
		// The argument is the achievement level: Gold Rush can be bought for 50 or opens at slot
		// level 3.
		assertEquals(Integer.valueOf(50), goldRush.getPurchasePrice(1));
		assertEquals(Integer.valueOf(3), goldRush.getUnlockSlotLevel(1));
		AchievementSet diamond = tree.getAchievementSet(tree.getSlotRuleSet(3).getUnlockAchievementId());
		// A null price means the Diamond machine cannot be bought and opens only by level.
		assertNull(diamond.getPurchasePrice(1));
		assertEquals(Integer.valueOf(1), diamond.getUnlockSlotLevel(1));

		// A machine whose unlock set the client does not know yet counts as unlocked.
		SlotRuleSet newer = new SlotRuleSet();
		newer.unlockAchievementId = 999;
		newer.unlockAchievementLevel = 1;
		assertTrue(GameChoice.unlocked(newer));
	}

	@Test
	public void aNewerUpdateMergesItemsAndRebuildsThePopularAndActiveLists() throws Exception {
		// Version 2 is newer than the shipped 1, so items 5 and 6 merge with the four shipped
		// items, giving six.
		tree.doUpdate(new JSONObject("{\"version\":2,\"new_items\":{"
				+ "\"5\":{\"name\":\"Old Hat\",\"description\":\"x\",\"cost\":10,\"points_cost\":0,\"type\":2,"
				+ "\"popular\":true,\"popularity_index\":0,\"sort_index\":3,\"sort_type\":2,\"balance_gift\":0,\"active\":false},"
				+ "\"6\":{\"name\":\"Star\",\"description\":\"x\",\"cost\":10,\"points_cost\":0,\"type\":2,"
				+ "\"popular\":true,\"popularity_index\":0,\"sort_index\":4,\"sort_type\":2,\"balance_gift\":0,\"active\":true}}}"));

		assertTrue(tree.wasTechTreeUpdated());
		assertEquals("2", tree.getVersion());
		assertEquals(6, tree.getItems().size());
		assertEquals("Old Hat", tree.getItem(5).name);
		List<Integer> active = new ArrayList<Integer>();
		for (Item item : tree.getActiveItems()) active.add(item.id);
		active.sort(null);
		// Item 5 is inactive, so it is left out of the active list.
		assertEquals(Arrays.asList(1, 2, 3, 4, 6), active);
		List<Integer> popular = new ArrayList<Integer>();
		for (Item item : tree.getPopularItems()) popular.add(item.id);
		// Item 5 is also left out of the popular list despite being marked popular. The new item 6
		// comes ahead of the shipped popular items 1, 2 and 3.
		assertEquals(Arrays.asList(6, 1, 2, 3), popular);

		// An update that is not newer changes nothing.
		tree.doUpdate(new JSONObject("{\"version\":2,\"new_items\":{\"7\":{\"name\":\"Late\",\"description\":\"x\","
				+ "\"cost\":1,\"points_cost\":0,\"type\":2,\"popular\":false,\"popularity_index\":9,\"sort_index\":1,"
				+ "\"sort_type\":2,\"balance_gift\":0,\"active\":true}}}"));
		// An update with an equal version is not newer: the updated flag goes back to false and
		// item 7 is never added.
		assertFalse(tree.wasTechTreeUpdated());
		assertNull(tree.getItem(7));
	}

	@Test
	public void theTreeSavedAfterAnUpdateIsReadBackAtTheNextStart() throws Exception {
		// Version 3 adds bet level 6, betting 10000.
		tree.doUpdate(new JSONObject("{\"version\":3,\"new_bet_amounts\":{\"6\":{\"bet_amount\":10000,"
				+ "\"active\":true,\"unlock_achievement_id\":1,\"unlock_achievement_level\":4}}}"));
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		tree.save(dir);

		// The cache file name carries the app version.
		File cache = new File(dir, "techtree-" + Utility.getAppVersion());
		// Reads the saved file back through the application's start-up path. Finding the shipped
		// machine title and achievement set 102 shows the save holds the whole tree, not only the
		// update.
		TechTree read = (TechTree) ATAApplication.sharedApplication.setupTechTree(null, cache, "3");
		assertEquals("3", read.getVersion());
		assertEquals(10000, read.getBetLevel(6).betAmount);
		assertEquals("Lucky Sevens", read.getSlotRuleSet(1).title);
		assertEquals(Integer.valueOf(50), read.getAchievementSet(102).getPurchasePrice(1));
		// The popular list is rebuilt on read: 3 items.
		assertEquals(3, read.getPopularItems().size());
	}

	@Test
	public void rewardAchievementsPairTheTreeWithTheUsersProgressInRankOrder() {
		// The current user holds only reward achievement 202, at level 1.
		app.currentUser.updateUserAchievements(Arrays.asList(achievement(202, 1)));

		// The user's own list covers every reward achievement in the tree in rank order. One not
		// yet held, such as 201, shows at level 0.
		List<RewardAchievement> own = tree.getRewardAchievements();
		assertEquals(2, own.size());
		assertEquals(201, own.get(0).id);
		assertEquals(0, own.get(0).level);
		assertEquals(202, own.get(1).id);
		assertEquals(1, own.get(1).level);

		// Another player's profile lists only the reward achievements reached, known to the tree.
		List<RewardAchievement> other = tree.makeRewardAchievements(Arrays.asList(
				achievement(202, 2), achievement(201, 0), achievement(101, 1), achievement(999, 1)));
		assertEquals(1, other.size());
		assertEquals(202, other.get(0).id);
		assertEquals(2, other.get(0).level);
	}
}
