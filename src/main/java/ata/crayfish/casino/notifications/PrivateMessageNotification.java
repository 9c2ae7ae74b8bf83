/*
 * Wraps a private-message push as a notification whose title names the sender and whose body is
 * the message text. Its tap intent opens MainActivity carrying the sender's id, and it files under
 * the private-message preference and type.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class PrivateMessageNotification extends PushNotification {

	private String username;
	private String message;
	private int userId;

	protected PrivateMessageNotification(String username, int userId, String message) {
		// The timestamp is always the construction time, so any timestamp in the incoming push is
		// not used here.
		super(message, new Date());

		this.username = username;
		this.message = message;
		this.userId = userId;
	}

	@Override
	public CharSequence getTitle() {
		return String.format(ATAApplication.sharedApplication.getString(R.string.notification_private_message_title), username);
	}

	@Override
	public CharSequence getMessage() {
		return message;
	}

	@Override
	public Intent getIntent(Context ctx) {
		Intent i = new Intent(ctx, MainActivity.class);
		i.putExtra("action", 4);
		i.putExtra("user_id", userId);
		return i;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_notification;
	}

	@Override
	public String getPrefString() {
		return NEW_PRIVATE_MESSAGE_PREFS;
	}

	@Override
	public int getType() {
		return PushNotification.PRIVATE_MESSAGE;
	}
}
