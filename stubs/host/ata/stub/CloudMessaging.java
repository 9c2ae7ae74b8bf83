/*
 * Finds the app's MESSAGING_EVENT service, gives each instance a random UUID token, and builds
 * RemoteMessage data from key=value pairs joined by '&'.
 */
package ata.stub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's delivery, the part Google Play services plays on a
 * device: it finds the service the app's manifest names for MESSAGING_EVENT, gives each install a
 * token of its own, and makes the RemoteMessage a push carries. The start hands both to that
 * service.
 */
public final class CloudMessaging {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** This install's token. */
    public final String token = UUID.randomUUID().toString();

    /** The app's service for MESSAGING_EVENT, or null when its manifest names none. */
    public static ComponentName service(Context context) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
        return found.isEmpty() ? null
                : new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
    }

    /** A data message from <key>=<value>&<key>=<value>..., its values URL-encoded or plain. */
    public static RemoteMessage message(String data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com")
                .setMessageId(UUID.randomUUID().toString());
        for (String pair : data.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                message.addData(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return message.build();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
