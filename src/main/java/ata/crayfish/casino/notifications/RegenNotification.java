/*
 * Locally built notification with a caller-given title and body, no tap intent, filed under the
 * generic other preference and the regen type.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import itembox.crayfish.x.R;

import java.util.Date;

class RegenNotification extends PushNotification {

	private String title;
	private String message;

	protected RegenNotification(String title, String message) {
		// The base message field receives the title, while getMessage returns the separate body
		// kept here.
		super(title, new Date());

		this.title = title;
		this.message = message;
		this.unreadCount = 1;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getMessage() {
		return message;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_notification;
	}

	@Override
	public Intent getIntent(Context ctx) {
		return null;
	}

	@Override
	public String getPrefString() {
		return OTHER_PREFS;
	}

	@Override
	public int getType() {
		return PushNotification.REGEN;
	}
}
