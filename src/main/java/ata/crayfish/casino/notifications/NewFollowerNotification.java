/*
 * Push notification for a new follower. Its body is formatted from the follower's username rather
 * than from the message passed in. Tapping opens MainActivity with action 1 and the follower's id
 * under profile_user_id.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class NewFollowerNotification extends PushNotification {
	
	private final int followerId;
	
	private final String followerUsername;

	public NewFollowerNotification(String message, Date timestamp,
                                   int followerId, String followerUsername) {
		super(message, timestamp);
		this.followerId = followerId;
		this.followerUsername = followerUsername;
	}

	@Override
	public CharSequence getTitle() {
		return ATAApplication.sharedApplication.getString(R.string.notification_new_follower_title);
	}

	@Override
	public CharSequence getMessage() {
		return String.format(ATAApplication.sharedApplication.getString(R.string.notification_new_follower_body), followerUsername);
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
	    intent.putExtra("action", 1);
	    // The follower id goes in as an int, so a reader must use getIntExtra with the same key.
	    intent.putExtra("profile_user_id", followerId);
		
	    return intent;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_notification;
	}

	@Override
	public String getPrefString() {
		return "new_follower_notification";
	}

	@Override
	public int getType() {
		return 3;
	}

}
