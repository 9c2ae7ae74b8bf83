/*
 * Concrete GCM service: push messages go to IntentServiceUtils, and registration keeps the base
 * behaviour.
 */
package ata.crayfish.casino.notifications;

import android.content.Intent;

import ata.core.notifications.GCMIntentService;

public class CasinoGCMIntentService extends GCMIntentService {

	public CasinoGCMIntentService() {
		super("Casino GCM Service");
	}

	@Override
	protected void onMessage(Intent intent) {
		IntentServiceUtils.processPushNotificationMessage(this, intent);
	}
}
