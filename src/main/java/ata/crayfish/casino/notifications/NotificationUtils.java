/*
 * Shows push notifications, counts unread notifications per type and schedules a delayed
 * regeneration broadcast. generateNotification checks mute switches in the default shared
 * preferences, wraps the notification's own intent inside one that starts LoginActivity, and posts
 * a custom layout using the type as its id. Unread counts live in a separate private preferences
 * file keyed by type. rescheduleRegenNotification copies the balance and regen figures from an
 * incoming intent into a one-shot RTC alarm.
 */
package ata.crayfish.casino.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationUtils {
	
	/**
	 * Name of the private file that holds unread counts; the mute switches live in the default
	 * preferences instead.
	 */
	static final String PREFERENCE = "ata.squid.kaw.notification";
	
	public static final String CLEAR_UNREAD = "ata.squid.CLEAR_UNREAD";
	
	public static final String START_INTENT = "ata.squid.START_INTENT";
	
	public static final String CLEAR_THEN_START_ACTIVITY = "ata.squid.CLEAR_THEN_START_ACTIVITY";
	
	public static final String SHOW_REGEN_NOTIFICATION = "ata.squid.SHOW_REGEN_NOTIFICATION";
	
	public static final String SCHEDULE_REGEN_NOTIFICATION = "ata.squid.SCHEDULE_REGEN_NOTIFICATION";
	
	public static void generateNotification(Context context, PushNotification notification) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean noticesMute = prefs.getBoolean("notices_mute", false);
		// A null pref string skips this check, and a missing key counts as enabled. For example, a
		// ChipsNotification is dropped once other_notification is stored as false.
		boolean prefDisabled = notification.getPrefString() != null && !prefs.getBoolean(notification.getPrefString(), true);
		
		if (noticesMute || prefDisabled) {
			return;
		}
		
		final int icon = notification.getIconRes();
		long when = notification.timestamp.getTime();
		
		// Every tap starts LoginActivity. A type-specific intent only rides along as the intent
		// extra.
		Intent startIntent = new Intent(context, LoginActivity.class);
		Intent specificIntent = notification.getIntent(context);
		if (specificIntent != null) {
			startIntent.putExtra("intent", specificIntent);
			specificIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			specificIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Sent as the delete intent when the notification is dismissed, carrying its type under
		// the type extra.
		Intent contentIntent = new Intent(CLEAR_UNREAD);
		contentIntent.putExtra("type", notification.getType());
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");
		// Using the type as request code with FLAG_UPDATE_CURRENT means a second gift notification
		// overwrites the extras of the first one's pending intents.
		notificationBuilder.setSmallIcon(icon)
			.setContentTitle(notification.getTitle())
			.setContentIntent(PendingIntent.getActivity(context, notification.getType(), startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setDeleteIntent(PendingIntent.getService(context, notification.getType(),
					contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		Notification notificationObject = notificationBuilder.build();

		// This layout replaces the standard views, so the title, body and time are set on it
		// directly.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

		contentView.setTextViewText(R.id.tv_title, notification.getTitle());
		contentView.setTextViewText(R.id.tv_body, notification.getMessage());
		// Shows only the time of day in the locale's short format, such as 3:45 PM, with no date.
		contentView.setTextViewText(R.id.tv_when, SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(when)));

		notificationObject.contentView = contentView;
		if (Build.VERSION.SDK_INT >= 16)
			notificationObject.bigContentView = contentView;
		notificationObject.flags |= Notification.FLAG_AUTO_CANCEL;
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		// From Android 8 on, a notification shows only on a channel the app has made.
		if (Build.VERSION.SDK_INT >= 26)
			mNotificationManager.createNotificationChannel(new NotificationChannel("default", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		// The type doubles as the id, so a new notification of a type replaces the one already
		// shown.
		mNotificationManager.notify(notification.getType(), notificationObject);	
	}
	
	/**
	 * Reads, increments and commits synchronously under the key type:N. For type 13, the first
	 * call stores 1 under type:13 and returns 1.
	 */
	public static int incrementUnreadCountForType(Context activity, int type) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		int count = prefs.getInt("type:" + type, 0);
		count += 1;
		prefs.edit().putInt("type:" + type, count).commit();

        return count;
	}
	
	public static void clearUnreadCountForType(Context activity, int type) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// Writes 0 rather than removing the key, so the next increment returns 1.
		prefs.edit().putInt("type:" + type, 0).commit();
	}
	
	public static void rescheduleRegenNotification(Context context, Intent originalIntent, boolean nonZero) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CasinoApplication.sharedApplication.getApplicationContext());
		boolean noticesMute = prefs.getBoolean("notices_mute", false);
		if (noticesMute)
			return;
		
		long balance = originalIntent.getLongExtra("balance", 0);
		long regen = originalIntent.getLongExtra("regen", 0);
		// Missing extras read as 0, so an intent without schedule takes the 24-hour branch.
		int unit = originalIntent.getIntExtra("schedule", 0);
		Intent timedIntent =
			new Intent(NotificationUtils.SHOW_REGEN_NOTIFICATION);
		// Only a broadcast that names the app reaches its AlarmReceiver from Android 8 on.
		timedIntent.setPackage(context.getPackageName());
		timedIntent.putExtra("balance", balance);
		// When nonZero is false, regen is left out entirely rather than sent as 0.
		if (nonZero) {
			timedIntent.putExtra("regen", regen);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT yields one shared pending intent, so each call
		// replaces the alarm already set instead of adding another.
		PendingIntent intentToFire = PendingIntent.getBroadcast(context, 0, timedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Counts from now. A schedule of 90 fires in 90 seconds, while 0 or -5 both fire 24 hours
		// out.
		Calendar fireAt = Calendar.getInstance();
		fireAt.setTimeInMillis(System.currentTimeMillis());
		
		// A positive schedule is a delay in seconds; otherwise fire after a day
		if (unit > 0)
			fireAt.add(Calendar.SECOND, unit);
		else
			fireAt.add(Calendar.HOUR, 24);
		
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm does not wake the device. If the device is asleep when the alarm is due,
		// the broadcast waits until it wakes.
		mAlarmManager.set(AlarmManager.RTC, fireAt.getTimeInMillis(), intentToFire);
	}
}
