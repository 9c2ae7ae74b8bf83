/*
 * Decides when to ask the user to rate the app, keeping every counter and timestamp in the default
 * shared preferences. appLaunched and significantEvent each update their own counter and then
 * apply the same gate, calling showRateDialog once enough significant events have built up.
 * Tapping rate sets a flag that stops all later prompts, while feedback or cancelling records the
 * time and doubles a reminder factor so each following prompt waits twice as long. hasRated and
 * setPrefRateClicked read and write that flag directly.
 */
package ata.crayfish.casino.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.RateDialog;

public class Appirater {

    private final static String TAG = Appirater.class.getCanonicalName();

    /**
     * - Put the number of days to wait between asking to rate the app and the next time it asks.
     */
    private final static long DAYS_BEFORE_REMINDER = 2;

    /**
     * - Put the days you want Appirater to wait prior to prompting again.
     * - To prompt after each significant event right after prompting make DAYS_UNTIL_PROMPT 0.
     */
    private final static long DAYS_UNTIL_PROMPT = 0;

    /**
     * - Put the number of times you want to have launched the app before prompting.
     * - To prompt after each significant event right after prompting make LAUNCHES_UNTIL_PROMPT 0.
     */
    private final static long LAUNCHES_UNTIL_PROMPT = 0;

    /**
     * - Put the number of significant events required before prompting the user again
     */
    private final static long SIGNIFICANT_EVENT_UNTIL_PROMPT = 50;

    /**
     * Preference keys; either of the first two set to true makes appLaunched and significantEvent
     * return before reading or writing anything else.
     */
    private final static String PREF_DONT_SHOW = "appirater_dont_show";
    private final static String PREF_RATE_CLICKED = "appirater_rate_clicked";
    private final static String PREF_LAUNCH_COUNT = "appirater_launch_count";
    private final static String PREF_DATE_FIRST_LAUNCHED = "appirater_date_first_launch";
    private final static String PREF_DATE_REMINDER_PRESSED = "appirater_date_reminder_pressed";
    private final static String PREF_REMINDER_FACTOR = "appirator_reminder_factor";
    private final static String PREF_SIGNIFICANT_EVENT_COUNT = "appirater_significant_event_count";
    private final static String PREF_APP_VERSION_CODE = "appirater_version_code";

    public static void appLaunched(Context mContext)
    {
        if(mContext == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean(PREF_DONT_SHOW, false) || prefs.getBoolean(PREF_RATE_CLICKED, false))
        {
            return ;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Get launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        long date_lastReminder = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
        long significant_event_count = prefs.getLong(PREF_SIGNIFICANT_EVENT_COUNT, 0);

        // Check new version code to see if we should reset launch count
        try {
            // If the package cannot be found, the stored version code is left as it is and the
            // launch count simply carries on.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;

            // Get stored version code
            int previousVersionCode = prefs.getInt(PREF_APP_VERSION_CODE, 0);

            // If new version, reset launch count
            if (previousVersionCode != versionCode)
                launch_count = 0;

            editor.putInt(PREF_APP_VERSION_CODE, versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, "Failed to get app version code: " + e.getMessage());
        }

        launch_count++;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // If it's the first launch, store the date
        if (date_firstLaunch == 0)
        {
            // A stored 0 means no first-launch time exists yet; the time is written once and kept
            // from then on.
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }

        // Counters are committed before the gate is checked, so they are saved even when no dialog
        // is shown.
        editor.commit();

        // Show the dialog if we're within the constraints set above
        if ( launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT && significant_event_count >= SIGNIFICANT_EVENT_UNTIL_PROMPT)
        {
            // No stored reminder time means the dialog has never been postponed, so it opens at
            // once.
            if (date_lastReminder==0)
            {
                showRateDialog(mContext, prefs);
            }
            else
            {
                long reminderFactor = prefs.getLong(PREF_REMINDER_FACTOR, 1);
                // The base gap is 2 days, 172,800,000 ms; the factor is already 2 after the first
                // postponement, so waits run 4 days, then 8, then 16.
                long deltaReminder =  DAYS_BEFORE_REMINDER * 24 * 60 * 60 * 1000 * reminderFactor;

                if(System.currentTimeMillis() >= (date_lastReminder + deltaReminder))
                    showRateDialog(mContext, prefs);
            }
        }
    }

    /**
     * Counts one significant event, then reads the launch and reminder values written by
     * appLaunched and the dialog handlers and applies the same gate as appLaunched.
     */
    public static void significantEvent(Context mContext)
    {
        if(mContext == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean(PREF_DONT_SHOW, false) || prefs.getBoolean(PREF_RATE_CLICKED, false))
        {
            return ;
        }

        long significant_event_count = prefs.getLong(PREF_SIGNIFICANT_EVENT_COUNT, 0);
        // Once the count reaches 50 it stays there, so each later event still meets the event
        // condition and only the reminder delay holds the dialog back.
        if (significant_event_count < SIGNIFICANT_EVENT_UNTIL_PROMPT) {
            significant_event_count++;
            prefs.edit().putLong(PREF_SIGNIFICANT_EVENT_COUNT, significant_event_count).commit();
        }

        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
        // If appLaunched has never run, the first-launch time reads as 0, which still passes the
        // day check.
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        long date_lastReminder = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

        // Show the dialog if we're within the constraints set above
        if ( launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT && significant_event_count >= SIGNIFICANT_EVENT_UNTIL_PROMPT)
        {
            if (date_lastReminder == 0)
            {
                showRateDialog(mContext, prefs);
            }
            else
            {
                long reminderFactor = prefs.getLong(PREF_REMINDER_FACTOR, 1);
                long deltaReminder = DAYS_BEFORE_REMINDER * 24 * 60 * 60 * 1000 * reminderFactor;

                if(System.currentTimeMillis() >= (date_lastReminder + deltaReminder))
                    showRateDialog(mContext, prefs);
            }
        }
    }

    /**
     * Opens the dialog and wires its three outcomes to the preferences; the one editor created
     * here is shared by all the handlers, each of which commits its own changes.
     */
    public static void showRateDialog(final Context context, final SharedPreferences prefs)
    {
        final SharedPreferences.Editor editor = prefs.edit();

        RateDialog rateDialog = new RateDialog(context);
        rateDialog.setListener( new RateDialog.Listener() {
            @Override
            public void onRate(View view) {
                // Opens this package's store listing; a device with nothing to handle the intent
                // is only logged, and the rated flag is still set below.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DebugLog.e(TAG, "Failed to open app store: " + e.getMessage());
                }

                if (editor != null)
                {
                    editor.putBoolean(PREF_RATE_CLICKED, true);
                    editor.commit();
                }
            }

            @Override
            public void onFeedback(View view) {
                // Feedback opens only when the context is a MainActivity, but the reminder is
                // postponed in either case.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).showFeedback();
                }
                if (editor != null)
                {
                    editor.putLong(PREF_DATE_REMINDER_PRESSED,System.currentTimeMillis());
                    long reminderFactor = prefs.getLong(PREF_REMINDER_FACTOR, 1);
                    // A first postponement writes 2, then 4, 8 and so on; appLaunched and
                    // significantEvent multiply the base gap by this value.
                    editor.putLong(PREF_REMINDER_FACTOR, reminderFactor * 2);
                    editor.commit();
                }
            }
        });

        // Dismissing the dialog without choosing postpones it the same way feedback does.
        rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (editor != null)
                {
                    editor.putLong(PREF_DATE_REMINDER_PRESSED,System.currentTimeMillis());
                    long reminderFactor = prefs.getLong(PREF_REMINDER_FACTOR, 1);
                    editor.putLong(PREF_REMINDER_FACTOR, reminderFactor * 2);
                    editor.commit();
                }
            }
        });

        rateDialog.show();
    }

    public static boolean hasRated(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_RATE_CLICKED, false);
    }

    /**
     * Writing false clears the flag so prompting can resume, unless the dont-show flag is set.
     */
    public static void setPrefRateClicked(Context context, boolean rated)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREF_RATE_CLICKED, rated).commit();
    }

}
