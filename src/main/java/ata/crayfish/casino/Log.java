/*
 * Static logging front that passes each message to one Logger installed through setUp; until then
 * messages are dropped.
 */
package ata.crayfish.casino;

public class Log {

	public static final int VERBOSE = 2;

	public static final int DEBUG = 3;

	public static final int INFO = 4;

	public static final int WARN = 5;

	public static final int ERROR = 6;

	public static final int ASSERT = 7;

	private static volatile Logger logger;

	public static synchronized void setUp(Logger logger) {
		Log.logger = logger;
	}

	public static void d(String tag, String message) {
		print(Log.DEBUG, tag, message);
	}

	/**
	 * Checks the volatile logger twice, the second time under the class lock, so setUp cannot swap
	 * the logger during a call.
	 */
	private static void print(int priority, String tag, String message) {
		if (logger != null) {
			synchronized (Log.class) {
				if (logger != null) {
					logger.print(priority, tag, message);
				}
			}
		}
	}

	public static interface Logger {
		void print(int priority, String tag, String message);
	}

	private Log() {
		// Util class
	}
}
