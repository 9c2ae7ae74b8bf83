package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for Firebase Performance Monitoring's Trace (com.google.firebase:firebase-perf, not
 * served by the registry). stop() logs the time since start().
 */
public class Trace {
	private final String name;
	private long startTime;

	public Trace(String name) {
		this.name = name;
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	public void stop() {
		// Unstarted, this counts from boot, while Firebase ignores such a stop.
		Log.i("FirebasePerformance", name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
	}
}
