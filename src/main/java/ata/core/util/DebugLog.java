/*
 * Logging facade over android.util.Log that also sends every message to Firebase Crashlytics. Each
 * level method first writes "tag: message" to the Crashlytics log and, when given a Throwable,
 * records it as an exception. Only then does it write to logcat, and only if logging is enabled
 * for LOGGING_TAG at that level. Crashlytics therefore receives everything even when logcat output
 * is filtered out. The one-argument forms use LOGGING_TAG as the tag.
 */
package ata.core.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DebugLog {
	/**
	 * The tag used for every level check, whatever tag the message itself is written under.
	 */
	public static final String LOGGING_TAG = "Squid_DebugLog";
	
	public static int d(String s) { return d(LOGGING_TAG, s); }
    /**
     * The lint suppression is needed because isLoggable checks LOGGING_TAG while the message is
     * written under the caller's tag.
     */
    @SuppressLint("LogTagMismatch")
	public static int d(String tag, String s) {
        logToExternal(tag, s);
		// Returns the result of Log.d, or 0 when the level is not enabled for LOGGING_TAG.
		if (Log.isLoggable(LOGGING_TAG, Log.DEBUG))
			return Log.d(tag, s);
        else
            return 0;
	}
    @SuppressLint("LogTagMismatch")
	public static int d(String tag, String s, Throwable t) {
        logToExternal(tag, s);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.DEBUG))
			return Log.d(tag, s, t);
        else
            return 0;
	}
	
	public static int e(String s) { return e(LOGGING_TAG, s); }
    public static int e(String s, Throwable t) { return e(LOGGING_TAG, s, t); }
    @SuppressLint("LogTagMismatch")
	public static int e(String tag, String s) {
        logToExternal(tag, s);
		if (Log.isLoggable(LOGGING_TAG, Log.ERROR))
			return Log.e(tag, s);
        else
            return 0;
	}
    @SuppressLint("LogTagMismatch")
	public static int e(String tag, String s, Throwable t) {
        logToExternal(tag, s);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.ERROR))
			return Log.e(tag, s, t);
        else
            return 0;
	}

	
	public static int i(String s) { return i(LOGGING_TAG, s); }
    @SuppressLint("LogTagMismatch")
	public static int i(String tag, String s) {
        logToExternal(tag, s);
		if (Log.isLoggable(LOGGING_TAG, Log.INFO))
			return Log.i(tag, s);
        else
            return 0;
	}

    @SuppressLint("LogTagMismatch")
	public static int i(String tag, String s, Throwable t) {
        logToExternal(tag, s);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.INFO))
			return Log.i(tag, s, t);
        else
            return 0;
	}

	public static int v(String s) { return v(LOGGING_TAG, s); }
    @SuppressLint("LogTagMismatch")
	public static int v(String tag, String s) {
        logToExternal(tag, s);
		if (Log.isLoggable(LOGGING_TAG, Log.VERBOSE))
			return Log.v(tag, s);
        else
            return 0;
	}
    @SuppressLint("LogTagMismatch")
	public static int v(String tag, String s, Throwable t) {
        logToExternal(tag, s);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.VERBOSE))
			return Log.v(tag, s, t);
        else
            return 0;
	}
	
	public static int w(Throwable t) { return w(LOGGING_TAG, t); }
	public static int w(String s) { return w(LOGGING_TAG, s); }
    @SuppressLint("LogTagMismatch")
	public static int w(String tag, Throwable t) {
        // With no message, only the tag goes to the Crashlytics log before the throwable is
        // recorded.
        logToExternal(tag);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.WARN))
			return Log.w(tag, t);
        else
            return 0;
	}
	
	@SuppressLint("LogTagMismatch")
	public static int w(String tag, String s) {
        logToExternal(tag, s);
		if (Log.isLoggable(LOGGING_TAG, Log.WARN))
			return Log.w(tag, s);
        else
            return 0;
	}
    @SuppressLint("LogTagMismatch")
	public static int w(String tag, String s, Throwable t) {
        logToExternal(tag, s);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.WARN))
			return Log.w(tag, s, t);
        else
            return 0;
	}
	
	public static int wtf(Throwable t) { return wtf(LOGGING_TAG, t); }
	public static int wtf(String s) { return wtf(LOGGING_TAG, s); }
    @SuppressLint("LogTagMismatch")
	public static int wtf(String tag, Throwable t) {
        logToExternal(tag);
        logExceptionToExternal(t);
		// ASSERT is the highest level, so this check is the least likely to filter the call out.
		if (Log.isLoggable(LOGGING_TAG, Log.ASSERT))
			return Log.wtf(tag, t);
        else
            return 0;
	}
    @SuppressLint("LogTagMismatch")
	public static int wtf(String tag, String s) {
        logToExternal(tag, s);
		if (Log.isLoggable(LOGGING_TAG, Log.ASSERT))
			return Log.wtf(tag, s);
        else
            return 0;
	}
    @SuppressLint("LogTagMismatch")
	public static int wtf(String tag, String s, Throwable t) {
        logToExternal(tag, s);
        logExceptionToExternal(t);
		if (Log.isLoggable(LOGGING_TAG, Log.ASSERT))
			return Log.wtf(tag, s, t);
        else
            return 0;
	}

    /**
     * Joins tag and message as "tag: message", e.g. "Net: timeout".
     */
    private static void logToExternal(String tag, String s) {
        logToExternal(tag + ": " + s);
    }

    private static void logToExternal(String s) {
        FirebaseCrashlytics.getInstance().log(s);
    }

    /**
     * Every overload that takes a Throwable calls this, at any level including debug and verbose.
     */
    private static void logExceptionToExternal(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
