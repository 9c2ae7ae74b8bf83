package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by the
 * registry). Nothing is sent anywhere: logs, keys and exceptions go to the device log.
 */
public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void log(String message) {
		Log.i(TAG, message);
	}

	public void recordException(Throwable throwable) {
		Log.w(TAG, "recorded exception", throwable);
	}

	public void setCustomKey(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	public void setCustomKey(String key, int value) {
		setCustomKey(key, String.valueOf(value));
	}
}
