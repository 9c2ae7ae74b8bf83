/*
 * register reads the token saved under FCM_TOKEN in the TOKEN_PREF preferences. A saved token goes
 * straight to the server together with the sender ID. Otherwise PushNotificationInterface's own
 * register runs.
 */
package ata.core.notifications;

import android.content.Context;

import ata.core.MetaData;
import ata.core.managers.PushNotificationManager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Registers the device for push notifications: with the Firebase token that
 * FirebaseMessagingReceiverBase saved, when there is one, else through GCM.
 */
public class PushNotificationRegister extends PushNotificationInterface {
	/**
	 * Kept here as well as passed to the superclass, since register needs its gcmSenderId.
	 */
	private final MetaData metaData;

	public PushNotificationRegister(Context context, PushNotificationManager pushNotificationManager, MetaData metaData, ScheduledExecutorService WORKERS) {
		super(context, pushNotificationManager, metaData, WORKERS);
		this.metaData = metaData;
	}

	@Override
	public void register() {
		String fcmToken = context.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).getString("FCM_TOKEN", null);
		if (fcmToken != null) {
			// The sender ID is the Firebase project's number.
			pushNotificationManager.register(fcmToken, metaData.gcmSenderId());
		} else {
			// Only a missing key falls back to the superclass; an empty saved string still counts
			// as a token.
			super.register();
		}
	}
}
