/*
 * Push notification for a message that also passes a sound up to PushNotification and may carry a
 * URI to open. It shares type 31 as its notification id and the other_notification switch.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.core.ATAApplication;

import itembox.crayfish.x.R;

import java.util.Date;

class MessageNotification extends PushNotification {
	
	private final String intentUri;

	public MessageNotification(String message, Date timestamp,
                               String sound, String intentUri) {
		super(message, timestamp, sound);
		this.intentUri = intentUri;
	}

	@Override
	public CharSequence getTitle() {
		return ATAApplication.sharedApplication.getString(R.string.notification_message_title);
	}

	@Override
	public CharSequence getMessage() {
		return message;
	}

	@Override
	public Intent getIntent(Context context) {
		// With a URI, the tap leads to an ACTION_VIEW intent for it, nested by NotificationUtils
		// inside the LoginActivity intent. Without one, only LoginActivity opens.
		if (intentUri != null) {
			Uri data = Uri.parse(intentUri);
			Intent intent = new Intent(Intent.ACTION_VIEW, data);
			return intent;
		} else
			return null;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_notification;
	}

	@Override
	public String getPrefString() {
		return "other_notification";
	}

	@Override
	public int getType() {
		return 31;
	}

}
