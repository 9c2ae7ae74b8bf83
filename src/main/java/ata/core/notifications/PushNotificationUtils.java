/*
 * The action and extra names here are shared with the listener in PushNotificationInterfaceBase.
 * The broadcast stays inside the app's process through LocalBroadcastManager.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Passes a push registration ID received by the messaging service to whoever listens in the app.
 */
public class PushNotificationUtils {
	public static final String ACTION_REGISTRATION_ID = "ata.core.notifications.REGISTRATION_ID";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * A broadcast sent while no receiver is registered is lost, because LocalBroadcastManager does
	 * not keep it.
	 */
	public static void broadcastRegistrationID(Context context, String registrationID) {
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationID);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private PushNotificationUtils() {
	}
}
