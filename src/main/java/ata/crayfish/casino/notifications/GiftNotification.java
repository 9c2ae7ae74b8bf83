/*
 * Push notification for a received gift, naming the sender and the gift in a localized body.
 * Tapping opens MainActivity with action 1. It is muted by the same new_wall_post_notification
 * switch as wall posts.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class GiftNotification extends PushNotification {
	
	private final String username;
	
	private final String gift;

	public GiftNotification(String username, String gift, Date timestamp) {
		// Passes an empty message up, because getMessage builds its text from the username and
		// gift instead.
		super("", timestamp);
		this.username = username;
		this.gift = gift;
	}

	@Override
	public CharSequence getTitle() {
		return ATAApplication.sharedApplication.getString(R.string.notification_gift_received_title);
	}

	@Override
	public CharSequence getMessage() {
		// The resource string receives username and then gift as its format arguments, in that
		// order.
		return String.format(ATAApplication.sharedApplication.getString(R.string.notification_gift_received_body), username, gift);
	}

	@Override
	public Intent getIntent(Context context) {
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
		return 13;
	}

}
