/*
 * Turns each incoming cloud message's data map into a PushNotification and hands it to
 * generateNotification, which applies the mute switches and shows it.
 */
package ata.crayfish.casino.notifications;

import ata.core.notifications.FirebaseMessagingReceiverBase;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingReceiver extends FirebaseMessagingReceiverBase
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        NotificationUtils.generateNotification(this, PushNotification.fromMap(remoteMessage.getData()));
    }
}
