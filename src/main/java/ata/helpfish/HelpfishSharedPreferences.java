/*
 * Reads and writes two values in a private preferences file named helpfish; each getter returns 0
 * when nothing has been stored.
 */
package ata.helpfish;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sync state kept between runs: the server time of the last sync in milliseconds and the last
 * known number of unread messages.
 */
class HelpfishSharedPreferences {

    private static final String NAME = "helpfish";

    private static final String KEY_LAST_SYNCED = "last_synced";

    private static final String KEY_NUMBER_OF_UNREAD_MESSAGES = "number_of_unread_messages";

    private HelpfishSharedPreferences() {
    }

    static long getLastSynced(Context context) {
        return get(context).getLong(KEY_LAST_SYNCED, 0);
    }

    static void updateLastSynced(Context context, long lastSynced) {
        get(context).edit().putLong(KEY_LAST_SYNCED, lastSynced).apply();
    }

    static int getNumberOfUnreadMessages(Context context) {
        return get(context).getInt(KEY_NUMBER_OF_UNREAD_MESSAGES, 0);
    }

    static void updateNumberOfUnreadMessages(Context context, int numberOfUnreadMessages) {
        get(context).edit().putInt(KEY_NUMBER_OF_UNREAD_MESSAGES, numberOfUnreadMessages).apply();
    }

    private static SharedPreferences get(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
