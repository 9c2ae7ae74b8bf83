/*
 * Both methods open the same private preferences file and use the server string as the key, so
 * tokens for different servers never overwrite each other.
 */
package ata.core.accounts;

import android.content.Context;

/**
 * Keeps the login's refresh token, one per server, in the app's private preferences.
 */
public class AccountAuthenticator {
	private static final String PREFS = "ata.core.accounts";

	/**
	 * @return the refresh token stored for the server, or null if there is none
	 */
	public static String refreshToken(Context context, String server) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(server, null);
	}

	/**
	 * apply writes to disk in the background, but a following refreshToken call already sees the
	 * new value. A null token removes the server's entry.
	 */
	public static void updateRefreshToken(Context context, String server, String refreshToken) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(server, refreshToken).apply();
	}

	private AccountAuthenticator() {
	}
}
