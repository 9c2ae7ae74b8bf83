/*
 * Push notification for a wall post, titled with the same string as MessageNotification. Its body
 * is formatted from the poster's name and the post text.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class NewWallPostNotification extends PushNotification {
	
	private final int posterId;
	
	private final String posterUsername;
	
	private final String post;

	public NewWallPostNotification(String message, Date timestamp,
                                   int posterId, String posterUsername, String post) {
		super(message, timestamp);
		this.posterId = posterId;
		this.posterUsername = posterUsername;
		this.post = post;
	}

	@Override
	public CharSequence getTitle() {
		return ATAApplication.sharedApplication.getString(R.string.notification_message_title);
	}

	@Override
	public CharSequence getMessage() {
		// The resource string receives posterUsername and then post as arguments. The message
		// passed to the constructor is kept by the superclass but not shown here.
		return String.format(ATAApplication.sharedApplication.getString(R.string.notification_message_body), posterUsername, post);
	}

	@Override
	public Intent getIntent(Context context) {
		// Carries only action 1, with no profile_user_id extra, unlike the friend and follower
		// intents.
		Intent intent = new Intent(context, MainActivity.class);
	    intent.putExtra("action", 1);
	    return intent;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_notification;
	}

	@Override
	public String getPrefString() {
		return "new_wall_post_notification";
	}

	@Override
	public int getType() {
		return 2;
	}

}
