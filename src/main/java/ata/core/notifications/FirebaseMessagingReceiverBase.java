/*
 * Keeps the latest Firebase Cloud Messaging registration token in private shared preferences,
 * where other code can read it later.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

public abstract class FirebaseMessagingReceiverBase extends FirebaseMessagingService {



    /**
     * Saving the token to shared preferences
     */
    @Override
    public void onNewToken(String newToken) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FCM_TOKEN", newToken);
        // commit writes synchronously, so the token is on disk before onNewToken returns; it
        // replaces any earlier token stored under the same key.
        editor.commit();
    }

}
