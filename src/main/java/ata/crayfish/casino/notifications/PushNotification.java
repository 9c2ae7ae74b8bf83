/*
 * Turns push payloads, given as string maps or Intent extras, into concrete notification objects,
 * and defines what each kind must supply: title, body, tap intent, icon, type code and governing
 * preference key. fromIntent copies every extra into a map for fromMap, which reads the type,
 * resolves a timestamp and picks the subclass for that type. Each instance holds a body, timestamp
 * and optional batch id fixed at construction, plus a mutable unreadCount.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a push notification.
 */
public abstract class PushNotification {

	public static final int ACKNOWLEDGEMENT_TYPE = 1;

	public static final int NEW_FRIEND = 0;
	public static final String NEW_FRIEND_PREFS = "new_friend_notification";

	public static final int PRIVATE_MESSAGE = 1;
    public static final String NEW_PRIVATE_MESSAGE_PREFS = "new_private_message_notification";

	public static final int NEW_WALL_POST = 2;
	public static final String NEW_WALL_POST_PREFS = "new_wall_post_notification";

	public static final int NEW_FOLLOWER = 3;
	public static final String NEW_FOLLOWER_PREFS = "new_follower_notification";

	public static final int MESSAGE = 31;
	public static final String OTHER_PREFS = "other_notification";

	public static final int HAPPY_HOUR = 18;
	public static final String HAPPY_HOUR_PREFS = "happy_hour_notification";

	public static final int REGEN = 30;

	public static final int CHIPS_RECEIVED = 10;

	public static final int ITEM_RECEIVED = 13;

	public static final int JACKPOT = 14;

	protected final String message;

	protected final Date timestamp;

	protected final String batchId;

	public int unreadCount;

	public static PushNotification fromMap(Map<String, String> map) {
		// A missing or non-numeric type leaves this default, so for example type "abc" yields a
		// MessageNotification.
		int pushType = MESSAGE;
		try {
			pushType = Integer.parseInt(map.get("type"));
		} catch (Exception ex) {
			// unparseable or missing type falls back to a generic message
		}
		String message = map.get("message");
		Date timestamp = null;
		String timestampStr = map.get("timestamp");
		// An absent or unparseable timestamp becomes the current time rather than null.
		if (timestampStr != null) {
			try {
				timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestampStr);
			} catch (ParseException e) {
				timestamp = new Date();
			}
		} else {
			timestamp = new Date();
		}
		// Any type code without its own case lands on default and builds a MessageNotification,
		// e.g. type 7; cases listed after default are still matched by their labels, so 18 builds
		// a HappyHourNotification.
		switch (pushType) {
		case NEW_FRIEND:
			// parseInt throws NumberFormatException out of fromMap if the id key is missing or not
			// numeric; the same holds for the poster, follower and sender ids below.
			int friendId = Integer.parseInt(map.get("friend_id"));
			String friendUsername = map.get("friend_username");
			return new NewFriendNotification(message, timestamp, friendId, friendUsername);
		case CHIPS_RECEIVED:
			return new ChipsNotification(message, timestamp);
		case JACKPOT:
			return new JackpotNotification(message);
		case MESSAGE:
		default:
			String batchId = map.get("batch_id");
			String intentUri = map.get("intent_uri");
			return new MessageNotification(message, timestamp, batchId, intentUri);
		case HAPPY_HOUR:
			return new HappyHourNotification(message, timestamp);
		case NEW_WALL_POST:
			int posterId = Integer.parseInt(map.get("poster_id"));
			String posterUsername = map.get("poster_username");
			String post = map.get("post");
    		return new NewWallPostNotification(message, timestamp, posterId, posterUsername, post);
    	case NEW_FOLLOWER:
    		int followerId = Integer.parseInt(map.get("follower_id"));
			String followerUsername = map.get("follower_username");
    		return new NewFollowerNotification(message, timestamp, followerId, followerUsername);
		case ITEM_RECEIVED:
			String senderUsername = map.get("sender_username");
			String itemName = map.get("item_name");
			return new GiftNotification(senderUsername, itemName, timestamp);
		// The sender's name and message_body are used instead of the generic message field, and
		// the resolved timestamp is not passed on.
		case PRIVATE_MESSAGE:
			senderUsername = map.get("sender_username");
			String messageBody = map.get("message_body");
			int userId = Integer.parseInt(map.get("sender_id"));

			return new PrivateMessageNotification(senderUsername, userId, messageBody);
		}
	}

	public static PushNotification fromIntent(Intent intent) {
		Map<String, String> map = new HashMap<String, String>();
		Set<String> keys = intent.getExtras().keySet();
		for (String key : keys) {
			// getStringExtra is used for every key, so extras stored as non-String types come
			// through as null.
			map.put(key, intent.getStringExtra(key));
		}
		return fromMap(map);
	}

	/**
	 * Builds a notification locally rather than from a push; the result is a RegenNotification
	 * stamped with the current time.
	 */
	public static PushNotification getLocalNotification(String title, String message) {
		return new RegenNotification(title, message);
	}

	protected PushNotification(String message, Date timestamp) {
		super();
		this.message = message;
		this.timestamp = timestamp;
		this.batchId = null;
	}

	protected PushNotification(String message, Date timestamp, String batchId) {
		super();
		this.message = message;
		this.timestamp = timestamp;
		this.batchId = batchId;
	}

	private PushNotification() {
		super();
		this.message = null;
		this.timestamp = null;
		this.batchId = null;
	}

	public String getBatchId() { return batchId; }

	public abstract CharSequence getTitle();

	public abstract CharSequence getMessage();

	public abstract Intent getIntent(Context ctx);

	public abstract int getIconRes();

	public abstract int getType();

	public abstract String getPrefString();

}
