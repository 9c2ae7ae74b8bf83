/*
 * Obtains a GCM token and hands it to the push notification manager. A token cached in default
 * SharedPreferences is reused only if it was stored under the current app version code. Otherwise
 * registration with GoogleCloudMessaging runs on the shared scheduled executor. The new token and
 * version code are then cached and passed to the manager. On an IOException, startListener is
 * called instead.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ata.core.MetaData;
import ata.core.managers.PushNotificationManager;
import ata.core.util.DebugLog;
import ata.core.util.Utility;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushNotificationInterface extends PushNotificationInterfaceBase {
	public static String TAG = PushNotificationInterface.class.getSimpleName();

	private static final String GCM_TOKEN = "GCM_TOKEN";
	private static final String GCM_APP_VERSION = "GCM_APP_VERSION";

	private final MetaData metaData;
	private final ScheduledExecutorService WORKERS;

	public PushNotificationInterface(Context context, PushNotificationManager pushNotificationManager, MetaData metaData, ScheduledExecutorService WORKERS) {
		super(context, pushNotificationManager);
		this.metaData = metaData;
		this.WORKERS = WORKERS;
	}

	@Override
	public void register() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int gcmAppVersion = preferences.getInt(GCM_APP_VERSION, 0);
		String gcmToken = preferences.getString(GCM_TOKEN, null);
		// An app update changes the version code, so a token saved by an older build is not
		// reused; on first run the token is null, so registration always happens.
		if ((gcmToken != null) && (gcmAppVersion == Utility.getAppVersionCode())) {
			pushNotificationManager.register(gcmToken);
		} else {
			// Zero delay: this only moves the blocking register call off the caller's thread.
			WORKERS.schedule(new Runnable() {
				@Override
				public void run() {
					try {
						String token = GoogleCloudMessaging.getInstance(context).register(metaData.gcmSenderId());
						SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
						preferences.putString(GCM_TOKEN, token).apply();
						preferences.putInt(GCM_APP_VERSION, Utility.getAppVersionCode()).apply();
						pushNotificationManager.register(token);
					} catch (IOException e) {
						DebugLog.w(TAG, "Unable to register with GCM by GoogleCloudMessaging.register()", e);
						startListener();
					}
				}
			}, 0, TimeUnit.SECONDS);
		}
	}
}
