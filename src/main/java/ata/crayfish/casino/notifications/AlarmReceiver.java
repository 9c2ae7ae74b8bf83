/*
 * Handles three broadcast actions: one clears unread state through a service and then relaunches
 * the received intent as an activity, one posts a local chip notification and reschedules it, and
 * one only reschedules it.
 */
package ata.crayfish.casino.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ata.core.util.Utility;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("ata.squid.CLEAR_THEN_START_ACTIVITY")) {
			Intent clear_unread = new Intent("ata.squid.CLEAR_UNREAD");
			clear_unread.setPackage(context.getPackageName());
			// The type extra is forwarded as is, defaulting to 0 when absent.
			clear_unread.putExtra("type", intent.getIntExtra("type", 0));
			context.startService(clear_unread);
			
			intent.setAction("ata.squid.START_INTENT");
			intent.setPackage(context.getPackageName());
			// The received intent is reused, so its selector is cleared and URI grant flags
			// stripped; NEW_TASK is needed because a receiver context has no activity task.
			intent.setSelector(null);
			intent.setFlags((intent.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (intent.getAction().equals("ata.squid.SHOW_REGEN_NOTIFICATION")) {
			String msg = "Thousands of people are playing Casino right now!";
			String caption = "Play for FREE!";
			long chips = intent.getLongExtra("regen", 0);
			long cash = intent.getLongExtra("balance", 0);
			
			// With regen 5 the message is "You have 5 FREE chips!"; with regen 0 and balance 100
			// the cash branch runs; with both zero the defaults stay.
			if (chips > 0) {
				msg = String.format("You have %d FREE chips!", chips);
				caption = "Touch to collect your chips.";
			} else if (cash > chips) {
				msg = String.format("You have $%s chips!", Utility.formatDecimal(cash, true));
				caption = "Touch to win more.";
			}
			
			NotificationUtils.generateNotification(context, PushNotification.getLocalNotification(msg, caption));
			NotificationUtils.rescheduleRegenNotification(context, intent, false);
		} else if (intent.getAction().equals("ata.squid.SCHEDULE_REGEN_NOTIFICATION")) {
			NotificationUtils.rescheduleRegenNotification(context, intent, true);
		}
	}
}
