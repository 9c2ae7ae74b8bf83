/*
 * Checks three rules directly on a fresh CasinoApplication, with no screens: how a notice poll
 * filters and counts, which achievements count as collectable, and which tournament a machine
 * runs. Each test builds the app with the tech tree read from the shipped resources and installs
 * it as the shared application, because the managers read it from there. The notice test swaps in
 * an AnsweringClient that answers the poll path with a fixed JSON reply and records every call as
 * a string. A latch waits for the listener, so the checks run only after the poll's answer has
 * been handled.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import ata.core.TestApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.crayfish.casino.managers.NoticeManager;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the notice list, the achievement badges and the tournament displays rest on: what a
 * notice poll keeps and counts as unread, which achievements count as collectable, and which
 * tournament runs on a machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ProgressRulesTest {
	private CasinoApplication app;

	@Before
	public void readShippedTree() throws Exception {
		// A new app per test means no state carries over between tests; only the tech tree comes
		// from real resources.
		app = new CasinoApplication();
		app.techTree = app.createTechTree(RuntimeEnvironment.getApplication().getResources());
		CasinoApplication.sharedApplication = app;
	}

	@After
	public void forgetApp() {
		// Only the notice test creates a manager, hence the null check. Pausing stops its poll
		// from running on after the test.
		if (app.noticeManager != null) {
			app.noticeManager.pausePoll();
		}
		CasinoApplication.sharedApplication = null;
	}

	@Test
	public void aPollKeepsTheListedNoticeTypesAndCountsUnreadFromTheLastId() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// The poll reply holds notices of types 13, 14 and 7. Their data is a string: a nested
		// JSON string with a message and a user id for type 13, plain text for the other two.
		app.noticeManager = new NoticeManager(new AnsweringClient(calls, "{\"notices\": ["
				+ "{\"id\": 1, \"type\": 13, \"timestamp\": 100, \"data\": \"{\\\"message\\\": \\\"Lucy wants to be your friend\\\", \\\"user_id\\\": 7}\"},"
				+ "{\"id\": 2, \"type\": 14, \"timestamp\": 101, \"data\": \"not shown in the list\"},"
				+ "{\"id\": 3, \"type\": 7, \"timestamp\": 102, \"data\": \"Lucy wrote on your wall\"}],"
				+ "\"transient_notices\": [], \"followers_count\": 1, \"unread_conversation_count\": 0, \"chip_gift_count\": 0}"));
		// -1 marks that the listener was never called, so a missing call shows as -1 rather than
		// as a plausible count.
		final int[] unread = {-1};
		final CountDownLatch polled = new CountDownLatch(1);
		app.noticeManager.addNotificationListener(new Listener() {
			@Override
			public void onNoticeUnreadCountChanged(int count) {
				unread[0] = count;
				polled.countDown();
			}
		});

		// Only the first poll matters here; the latch returns as soon as its unread count has been
		// reported.
		app.noticeManager.resumePoll(3600);
		assertTrue(polled.await(10, TimeUnit.SECONDS));

		List<Integer> kept = new ArrayList<Integer>();
		for (Notice notice : app.noticeManager.getNotices()) {
			kept.add(notice.id);
		}
		// The type-14 notice is dropped from the list, and ids 1 and 3 stay in their order.
		assertEquals(Arrays.asList(1, 3), kept);
		assertEquals("Lucy wants to be your friend", app.noticeManager.getNotices().get(0).noticeData.message);
		assertEquals("Lucy wrote on your wall", app.noticeManager.getNotices().get(1).noticeData.message);
		// With nothing read yet, all three polled ids count as unread, the dropped one included,
		// so the count is 3 while the list holds 2.
		assertEquals(3, unread[0]);
		assertEquals(3, app.noticeManager.getNoticesUnreadCount());
		assertEquals(1, app.noticeManager.getFollowersCount());

		// Reading the list tells the server the last id seen, and nothing is unread after it.
		app.noticeManager.setNoticesRead();
		// Reading sends the highest polled id, 3, as last_viewed_id; the recorded call is the path
		// followed by " key=value".
		assertEquals("game/message/set_notices_last_viewed_id/ last_viewed_id=3", calls.get(calls.size() - 1));
		assertEquals(0, unread[0]);
		assertEquals(0, app.noticeManager.getNoticesUnreadCount());
	}

	@Test
	public void onlyActiveRewardAchievementsAboveTheirCollectedLevelAreCollectable() {
		// Id 202 sits at its collected level, so it cannot count. Ids 1, 201 and 101 are above
		// theirs, yet the count is 1, so which ids count depends on the tech tree read in setup.
		app.currentUser.updateUserAchievements(Arrays.asList(achievement(1, 3, 0), achievement(201, 2, 1),
				achievement(202, 1, 1), achievement(101, 1, 0)));
		assertEquals(1, app.currentUser.getCollectableAchievementsCount());

		// Raising 201's collected level to its level brings the count to 0, which shows that 201
		// was the one collectable achievement.
		app.currentUser.updateUserAchievements(Arrays.asList(achievement(201, 2, 2)));
		assertEquals(0, app.currentUser.getCollectableAchievementsCount());
	}

	@Test
	public void aMachinesTournamentRunsFromItsStartToItsEnd() {
		int now = app.getCurrentServerTime();
		// Relative to now: machine 1 runs from 60 s ago to 60 s ahead, machine 3 starts in 600 s,
		// and machine 2 ended 600 s ago.
		app.slotTournaments = ImmutableList.of(tournament(1, now - 60, now + 60), tournament(3, now + 600, now + 1200),
				tournament(2, now - 1200, now - 600));

		// Only the tournament running now is active. With true, getTournament also returns machine
		// 3's upcoming one, while the ended one is returned by neither call.
		assertEquals(1, app.getActiveTournament(1).slotMachineId);
		assertNull(app.getActiveTournament(3));
		assertEquals(3, app.getTournament(3, true).slotMachineId);
		assertNull(app.getActiveTournament(2));
		assertNull(app.getTournament(2, true));
	}

	private static UserAchievement achievement(int id, int level, int collectedLevel) {
		UserAchievement achievement = new UserAchievement();
		achievement.id = id;
		achievement.level = level;
		achievement.collectedLevel = collectedLevel;
		return achievement;
	}

	private static SlotTournament tournament(int slotMachineId, int startDate, int endDate) {
		SlotTournament tournament = new SlotTournament();
		tournament.slotMachineId = slotMachineId;
		tournament.startDate = startDate;
		tournament.endDate = endDate;
		return tournament;
	}

	/** The server as the notice manager sees it: the poll gets the given answer, every other call an empty one. */
	private static class AnsweringClient implements Client {
		private final List<String> calls;
		private final String poll;

		AnsweringClient(List<String> calls, String poll) {
			this.calls = calls;
			this.poll = poll;
		}

		@Override
		public void performRemoteCall(String path, Bundle parameters, RemoteClient.Callback<JSONObject> callback) {
			// A call becomes "path key=value …" in the bundle's key order, which is what the test
			// compares against.
			StringBuilder call = new StringBuilder(path);
			for (String key : parameters.keySet()) {
				call.append(' ').append(key).append('=').append(parameters.get(key));
			}
			calls.add(call.toString());
			try {
				// Only paths containing "poll/notices" get the canned reply; every other call gets
				// an empty object.
				callback.onSuccess(new JSONObject(path.contains("poll/notices") ? poll : "{}"));
			} catch (Exception e) {
				// A reply that fails to parse, or a callback that throws, fails the test instead
				// of passing silently.
				throw new AssertionError(e);
			}
		}

		@Override
		public void performRemoteCall(String path, RemoteClient.Callback<JSONObject> callback) {
			// With no parameters, the call is recorded as the path alone.
			performRemoteCall(path, new Bundle(), callback);
		}

		@Override
		public void performRemoteCall(String path, Bundle parameters, Map<String, String> headers,
				RemoteClient.Callback<JSONObject> callback) {
			performRemoteCall(path, parameters, callback);
		}

		@Override
		public void performBinaryRemoteCall(String path, RemoteClient.Callback<InputStream> callback) {
		}

		@Override
		public void performBinaryRemoteCall(String path, Bundle parameters, RemoteClient.Callback<InputStream> callback) {
		}

		@Override
		public void performBinaryRemoteCall(String path, Bundle parameters, Map<String, String> headers,
				RemoteClient.Callback<InputStream> callback) {
		}

		@Override
		public void performJSONRemoteCall(String path, Map<String, String> headers, HashMap<String, Object[]> body,
				RemoteClient.Callback<JSONObject> callback) {
		}
	}

	/** A notice listener that hears nothing but what a test overrides. */
	private static class Listener implements NotificationListener {
		@Override public void onFreeChipsCountChanged(int count) {}
		@Override public void onNoticeUnreadCountChanged(int count) {}
		@Override public void onUnreadConversationCountChanged(int count) {}
		@Override public void onGroupJoinRequestCountChanged(int count) {}
		@Override public void onNoticeReceived(Notice notice) {}
		@Override public void onTransientNoticeReceived(List<TransientNotice> transientNotices) {}
		@Override public void onRewardInboxCountChanged(int count) {}
		@Override public void onFollowersCountChanged(int count) {}
	}
}
