/*
 * Builds a RelationshipManager on a proxy Client that records each search's query and holds its
 * callback unanswered, so the test decides when and in what order the server answers. A screen
 * callback records, per answer, the names it was shown. From those two lists the test can see
 * which answers reached the screen and which searches went to the server.
 */
package ata.crayfish.managers;

import static org.junit.Assert.assertEquals;

import ata.core.TestApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.crayfish.models.Friend;
import ata.crayfish.models.packets.PacketFriendPoll;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Friend search as the user types: only the newest search answers the screen, and a longer query
 * is answered from what an earlier search found, without asking the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RelationshipManagerTest {

	/**
	 * queries and pending grow together, so pending.get(i) answers the search that sent
	 * queries.get(i).
	 */
	private final List<String> queries = new ArrayList<>();
	private final List<RemoteClient.Callback<JSONObject>> pending = new ArrayList<>();

	/**
	 * Every call on the proxy is taken as a search: args[1] is read as a Bundle holding "query",
	 * the last argument is kept as the callback, and nothing is answered until the test calls it.
	 */
	@SuppressWarnings("unchecked")
	private final Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] {Client.class},
			(proxy, method, args) -> {
				queries.add(((android.os.Bundle) args[1]).getString("query"));
				pending.add((RemoteClient.Callback<JSONObject>) args[args.length - 1]);
				return null;
			});

	private static JSONObject found(String... names) throws Exception {
		StringBuilder array = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// User ids count up from 2000 by position, and every other field is the same for each
			// entry, so only the usernames tell the results apart.
			array.append(i > 0 ? "," : "").append("{\"user_id\":").append(2000 + i).append(",\"username\":\"").append(names[i])
					.append("\",\"slot_level\":1,\"chip_gift_sending_disabled\":false,\"chip_gift_received\":false,")
					.append("\"chip_gift_received_recently\":false}");
		}
		// The list goes under "array", which the screen callback reads back as result.array.
		return new JSONObject("{\"array\":[" + array + "]}");
	}

	@Test
	public void onlyTheNewestSearchAnswersAndLongerQueriesUseItsResults() throws Exception {
		RelationshipManager relationships = new RelationshipManager(client);
		final List<String> shown = new ArrayList<>();
		RemoteClient.Callback<PacketFriendPoll> screen = new RemoteClient.Callback<PacketFriendPoll>() {
			@Override
			public void onSuccess(PacketFriendPoll result) {
				StringBuilder names = new StringBuilder();
				for (Friend friend : result.array) {
					names.append(names.length() > 0 ? ", " : "").append(friend.username);
				}
				shown.add(names.toString());
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				shown.add("failed: " + failure.friendlyMessage);
			}
		};

		// "Lu" and then "Luc" go to the server. The newer "Luc" answer arrives first and is shown.
		// The older "Lu" answer, with two names, arrives after it and must not reach the screen.
		// "Luck" extends a query already answered, so it is answered from results already found
		// and sends no third request.
		relationships.searchFriends("Lu", screen);
		relationships.searchFriends("Luc", screen);
		pending.get(1).onSuccess(found("Lucky Lou"));
		pending.get(0).onSuccess(found("Lucky Lou", "Luna Park"));
		relationships.searchFriends("Luck", screen);

		assertEquals(List.of("Lu", "Luc"), queries);
		assertEquals(List.of("Lucky Lou", "Lucky Lou"), shown);
	}
}
