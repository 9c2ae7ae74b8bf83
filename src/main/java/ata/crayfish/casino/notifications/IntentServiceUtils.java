/*
 * Turns a received push intent into a PushNotification and hands it to NotificationUtils for
 * display; the private constructor prevents instances.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a push message that a messaging IntentService received as a notification.
 */
class IntentServiceUtils {
	static void processPushNotificationMessage(Context context, Intent intent) {
		NotificationUtils.generateNotification(context, PushNotification.fromIntent(intent));
	}

	private IntentServiceUtils() {
	}
}
