package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf, not served by
 * the registry). Traces are timed locally and reported to the device log.
 */
public class FirebasePerformance {
	private static final FirebasePerformance INSTANCE = new FirebasePerformance();

	public static FirebasePerformance getInstance() {
		return INSTANCE;
	}

	public Trace newTrace(String name) {
		return new Trace(name);
	}
}
