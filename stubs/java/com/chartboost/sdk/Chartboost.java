package com.chartboost.sdk;

import android.app.Activity;

/**
 * Stand-in for the Chartboost ad SDK (com.chartboost.sdk.Chartboost, not served by the
 * registry). No ad service is behind it here: starting it and the activity lifecycle calls do
 * nothing, and no ad is ever shown.
 */
public class Chartboost {

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
