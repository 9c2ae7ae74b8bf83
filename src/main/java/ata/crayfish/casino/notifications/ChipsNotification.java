/*
 * Push notification for received chips, with a fixed localized title and the message text as sent.
 * Tapping opens MainActivity with action 2 through the intent that NotificationUtils wraps. Type
 * 10 is its notification id. It shares the other_notification switch with jackpot and message
 * notifications.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class ChipsNotification extends PushNotification {

    public ChipsNotification(String message, Date timestamp) {
        super(message, timestamp);
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_chips_received_title);
    }

    @Override
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", 2);
        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        return 10;
    }

}
