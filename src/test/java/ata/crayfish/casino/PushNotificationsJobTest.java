/*
 * Shows that each source of a push leads to a posted notification with the expected title, text
 * and channel. The Firebase token must already be stored in preferences and on the server. A
 * Firebase data message goes through the inherited start.input "push:" step. A GCM broadcast is
 * delivered on the main looper, and the service intent it starts is then run by hand through
 * Robolectric. Last, the PollingService is destroyed after the activities are closed, and the
 * alarm it schedules is fired. Notifications are looked up by id, and assertShown inflates each
 * one's custom view to read its texts.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ata.crayfish.casino.notifications.CasinoGCMIntentService;
import ata.crayfish.utility.PollingService;
import ata.stub.Held;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push messages through Firebase and through the older GCM receiver and its service, and the
 * regen alarm the app sets when it is left, each show a notification.
 */
public class PushNotificationsJobTest extends InLobby {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the system notification manager lets the test read posted notifications by id.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void pushMessagesAndTheRegenAlarmShowNotifications() throws Exception {
        // the token Firebase handed the app at its first start is registered with the server
        String token = app.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).getString("FCM_TOKEN", null);
        assertNotNull(token);
        assertEquals(token, new Held(server).pushToken("Bobby"));

        // Firebase hands a data message to the app's messaging service
        start.input("push:type=10&message=Ace+Annie+sent+you+1,000+chips");
        assertShown(10, "You received chips!", "Ace Annie sent you 1,000 chips");

        // a GCM message: the receiver hands it to its service, which shows it
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", "0").putExtra("friend_id", "1001").putExtra("friend_username", "Lucky Lou"));
        // Idling the main looper delivers the broadcast, so the receiver has started its service
        // before the next line asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gcm = shadowOf(app).getNextStartedService();
        // The started intent is run through a real service instance: flags 0, start id 1.
        Robolectric.buildService(CasinoGCMIntentService.class, gcm).create().startCommand(0, 1);
        // The notification appears asynchronously, so the test polls up to 100 times, 50 ms apart,
        // about 5 s, before checking.
        for (int i = 0; i < 100 && notifications.getNotification(0) == null; i++) {
            Thread.sleep(50);
        }
        assertShown(0, "New friend", "Lucky Lou is now your friend.");

        // leaving the app with free chips to come sets the regen alarm; it shows them when it fires
        ServiceController<PollingService> polling = Robolectric.buildService(PollingService.class).create();
        // Back is pressed up to five times, until no activity is left on top.
        for (int i = 0; i < 5 && open(); i++) {
            start.input("back");
        }
        polling.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // what a device asks of an alarm's broadcast: immutable, and for this app's receiver
        assertTrue(shadowOf(alarm.operation).isImmutable());
        assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());
        // Notification 30 must not exist before the alarm fires, so the later check proves the
        // alarm posted it.
        assertNull(notifications.getNotification(30));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(30, "You have 2000 FREE chips!", "Touch to collect your chips.");
    }

    /** The notification shows the title and text, and has the channel a device needs to show it. */
    private void assertShown(int id, String title, String body) {
        Notification notification = notifications.getNotification(id);
        assertNotNull(notification);
        View shown = notification.contentView.apply(app, null);
        assertEquals(title, ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(body, ((TextView) shown.findViewById(R.id.tv_body)).getText().toString());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }

    /**
     * top() throws IndexOutOfBoundsException once no activity is left, which this reads as closed.
     */
    private boolean open() {
        try {
            return top() != null;
        } catch (IndexOutOfBoundsException closed) {
            return false;
        }
    }
}
