/*
 * Push notification for a new friend. The body formats the friend's username into a localized
 * string and ignores the message argument stored by the superclass. The intent carries action 1
 * and the friend's id under profile_user_id, the same keys the follower notification uses.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class NewFriendNotification extends PushNotification {
	
	private final int friendId;
	
	private final String friendUsername;

	public NewFriendNotification(String message, Date timestamp, int friendId,
                                 String friendUsername) {
		super(message, timestamp);
		this.friendId = friendId;
		this.friendUsername = friendUsername;
	}

	@Override
	public CharSequence getTitle() {
		return ATAApplication.sharedApplication.getString(R.string.notification_new_friend_title);
	}

	@Override
	public CharSequence getMessage() {
		return String.format(ATAApplication.sharedApplication.getString(R.string.notification_new_friend_body), friendUsername);
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
	    intent.putExtra("action", 1);
	    intent.putExtra("profile_user_id", friendId);
		
	    return intent;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_notification;
	}

	@Override
	public String getPrefString() {
		return "new_friend_notification";
	}

	@Override
	public int getType() {
		// Type 0 is still a valid notification id and PendingIntent request code. It must stay
		// distinct from the other types, or their notifications would replace each other.
		return 0;
	}

}
