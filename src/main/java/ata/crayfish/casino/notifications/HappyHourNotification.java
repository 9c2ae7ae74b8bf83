/*
 * Push notification for happy hour, with a localized title and the message as sent. getIntent
 * returns null, so NotificationUtils opens LoginActivity with no nested intent. Type 18 serves as
 * its notification id and request code.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;

import itembox.crayfish.x.R;

import java.util.Date;

class HappyHourNotification extends PushNotification {


    protected HappyHourNotification(String message, Date timestamp) {
        super(message, timestamp);
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_happy_hour);
    }

    @Override
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    @Override
    public String getPrefString() {
        return "happy_hour_notification";
    }

    @Override
    public int getType() {
        return 18;
    }

}
