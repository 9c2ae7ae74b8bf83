/*
 * Holds the context and manager that subclasses use in their own register method. startListener
 * links this class to PushNotificationUtils through LocalBroadcastManager, on the action and extra
 * name that class defines. Whatever ID arrives is handed to PushNotificationManager.register.
 */
package ata.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ata.core.managers.PushNotificationManager;

/**
 * Registers the device for push notifications with the game server.
 */
public abstract class PushNotificationInterfaceBase {
	protected final Context context;
	protected final PushNotificationManager pushNotificationManager;

	public PushNotificationInterfaceBase(Context context, PushNotificationManager pushNotificationManager) {
		this.context = context;
		this.pushNotificationManager = pushNotificationManager;
	}

	public abstract void register();

	/**
	 * Waits for a registration ID that the messaging service broadcasts later (see
	 * PushNotificationUtils) and registers the first one with the server.
	 */
	protected void startListener() {
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// Unregistering first makes the receiver one-shot: later broadcasts skip it, and
				// each startListener call adds a new receiver.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				// A broadcast without the extra passes null to register.
				pushNotificationManager.register(intent.getStringExtra(PushNotificationUtils.EXTRA_REGISTRATION_ID));
			}
		}, new IntentFilter(PushNotificationUtils.ACTION_REGISTRATION_ID));
	}
}
