/*
 * Dispatches an incoming cloud-messaging intent on the IntentService worker thread. A non-empty
 * "registration_id" extra goes to onRegistered, which by default broadcasts it. An intent whose
 * GoogleCloudMessaging type is a normal message goes to the subclass's onMessage.
 */
package ata.core.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GCMIntentService extends IntentService {

	public GCMIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String registration_id = extras.getString("registration_id");
        if ((registration_id != null) && (!registration_id.equals(""))) {
        	onRegistered(registration_id);
        }
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			onMessage(intent);
		}
		// Called after both handlers, so the wake lock taken by the starting
		// WakefulBroadcastReceiver is held until they finish.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	protected void onRegistered(String registrationID) {
		PushNotificationUtils.broadcastRegistrationID(this, registrationID);
	}

	protected abstract void onMessage(Intent intent);
}
