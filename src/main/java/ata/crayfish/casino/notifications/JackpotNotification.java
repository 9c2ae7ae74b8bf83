/*
 * Jackpot push notification. Its time is the moment the object is built, not a sent timestamp. It
 * opens LoginActivity alone, since getIntent returns null.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;

import itembox.crayfish.x.R;

import java.util.Date;

class JackpotNotification extends PushNotification {
	
	/**
	 * Hides the inherited message, which the constructor sets to an empty string. getMessage
	 * returns this field instead.
	 */
	private String message;

	protected JackpotNotification(String message) {
		super("", new Date());
		this.message = message;
		unreadCount = 1;
	}

	@Override
	public CharSequence getTitle() {
		return ATAApplication.sharedApplication.getString(R.string.notification_jackpot_title);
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
	public Intent getIntent(Context context) {
		return null;
	}

	@Override
	public String getPrefString() {
		return "other_notification";
	}

	@Override
	public int getType() {
		return 14;
	}

}
