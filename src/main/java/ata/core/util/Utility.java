/*
 * Gathers device, app and locale facts into one JSON string, and supplies static helpers for
 * number, duration and date formatting, dp and pixel conversion, dialogs, JSON files and
 * SharedPreferences storage. Most device readers take their Context from the static
 * ATAApplication.sharedApplication, so that field must be set before they are called.
 * getClientInformationMap is the hub: it calls the other readers and collects their results under
 * sorted keys. The public static UUID_OVERRIDE is shared state; when non-null it replaces both the
 * Android id and the advertising id in that map. The referrer and string-set helpers write
 * SharedPreferences with synchronous commits.
 */
package ata.core.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import ata.core.ATAApplication;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    public static final boolean DEBUG = false;

    private static final String TAG = Utility.class.getCanonicalName();
    /**
     * Renders as hour, minute, AM/PM marker, then month and day, for example "3:05 PM | Jan 02",
     * in the default locale; the single instance is shared by every call to
     * formatConversationTimestamp.
     */
    static final DateFormat conversationFormat = new SimpleDateFormat("h:mm a | MMM dd");

    /**
     * Left null, the real ids are reported; once set, getAndroidId returns it and
     * getClientInformationMap sends it as android_advertising instead of the Play services id.
     */
    public static String UUID_OVERRIDE = null;

    /**
     * Returns the fallback only when the first value is null, so an empty string or zero is kept
     * as is.
     */
    public static <E> E or(E nullable, E or) {
        return nullable == null ? or : nullable;
    }

    public static String getOSName() {
        return "Android";
    }

    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String REFERRER = "referrer";
    /**
     * getAndroidId compares the system ANDROID_ID against this value and reports null on a match,
     * so the map leaves out android_id.
     */
    protected static final String UNSEEDED_ANDROID_ID = "9774d56d682e549c";

    protected static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    protected static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    /**
     * Builds a TreeMap so the JSON keys come out in alphabetical order, and leaves out android_id,
     * ether_map, referrer and fb_mobile_cookie whenever their readers return null. Several readers
     * are called twice, once for the null test and once for the value.
     */
    public static String getClientInformationMap() {
        ATAApplication application = ATAApplication.sharedApplication;

        Map<String, Object> deviceMap = Maps.newTreeMap();
        deviceMap.put("bundle_id", application.getPackageName());
        if (getAndroidId(application) != null) {
            deviceMap.put("android_id", getAndroidId(application));
        }

        if (getMacAddress() != null) {
            Map<String, String> ether_map = Maps.newTreeMap();
            ether_map.put("1", getMacAddress());
            // The MAC address is nested as an object with the single key "1", giving for example
            // "ether_map":{"1":"..."}.
            deviceMap.put("ether_map", new JSONObject(ether_map));
        }
        if (getReferrer() != null) {
            deviceMap.put("referrer", getReferrer());
        }

        deviceMap.put("os_version", Utility.getOSVersion());
        deviceMap.put("os_name", Utility.getOSName());
        deviceMap.put("os_build", Utility.getBuildString());

        deviceMap.put("hardware_version", Utility.getDevicePlatformString());
        deviceMap.put("dpi", Utility.getDeviceDPIString());
        deviceMap.put("screen_size", Utility.getDeviceScreenSizeString());
        deviceMap.put("version_name", Utility.getAppVersionName());

        deviceMap.put("language", Locale.getDefault().getLanguage());
        deviceMap.put("country", Locale.getDefault().getCountry());
        deviceMap.put("locale", Locale.getDefault().toString());

        deviceMap.put("af_id", Utility.getAppsFlyerId());
        try {
            // Uses WebSettings.getDefaultUserAgent from API 17 on and the http.agent system
            // property below it; any exception leaves user_agent out of the map.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                deviceMap.put("user_agent", WebSettings.getDefaultUserAgent(application));
            } else {
                deviceMap.put("user_agent", System.getProperty("http.agent"));
            }
        } catch (Exception e ) { /*ignore*/ }
        if (Utility.getFbMobileCookie() != null) {
            deviceMap.put("fb_mobile_cookie", Utility.getFbMobileCookie());
        }
        try {
            // Any exception thrown by this lookup is logged and skips both android_advertising and
            // limit_ad_tracking. A NoSuchMethodError is dropped without logging. When
            // UUID_OVERRIDE is set, the lookup still has to succeed for the override to be
            // written.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
            if (UUID_OVERRIDE != null)
            {
                deviceMap.put("android_advertising", UUID_OVERRIDE);
            } else {
                final String id = adInfo.getId();
                deviceMap.put("android_advertising", id);
            }
            deviceMap.put("limit_ad_tracking", adInfo.isLimitAdTrackingEnabled());
        } catch (Exception exception) {
            DebugLog.e("Could not obtain advertising id", exception);
        } catch (NoSuchMethodError exception) {
            /* Ignore this, don't log it */
        }

        // The whole map is serialised at once, so nested values such as ether_map appear as JSON
        // objects rather than strings.
        return new JSONObject(deviceMap).toString();
    }

    public static String getMacAddress() {
        android.content.Context context = ATAApplication.sharedApplication;
        android.net.wifi.WifiManager manager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Asks the Wi-Fi service for the current connection's MAC address and assumes the service
        // and connection info are non-null.
        return manager.getConnectionInfo().getMacAddress();
    }

    /**
     * Queries the attribution content provider for its "aid" column and returns the first row's
     * value. It returns null when the query is refused with IllegalStateException or
     * SecurityException, when it returns no cursor, or when the cursor is empty.
     */
    public static String getFbMobileCookie() {
        String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
        ContentResolver contentResolver = ATAApplication.sharedApplication.getContentResolver();
        Cursor c = null;
        String aid = null;
        try {
            c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        } catch (IllegalStateException | SecurityException n) {
            /**ignore*/
        }
        if (c != null) {
            if (c.moveToFirst()) {
                aid = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            }
            // The cursor is closed only on this non-null path; if getString throws, the close is
            // skipped.
            c.close();
        }
        return aid;
    }

    public static String getAppsFlyerId() {
        ATAApplication application = ATAApplication.sharedApplication;
        return AppsFlyerLib.getInstance().getAppsFlyerUID(application);
    }

    /**
     * Concatenates the parts with no separator and hashes the UTF-8 bytes into a name-based UUID.
     * The same inputs always give the same UUID, and so do splits of the same text such as
     * ("a","bc") and ("ab","c"). The random fallback runs only if the charset lookup fails.
     */
    private static final String UuidFromStrings(String...strings) {
        String fullString = "";
        for (String string : strings) {
            fullString += string;
        }
        String ret = "";
        try {
            ret = UUID.nameUUIDFromBytes(fullString.getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) { // impossible
            ret = UUID.randomUUID().toString();
        }
        return ret;
    }

    public static String getDevicePlatformString() {
        // Joins brand and model with a pipe, using the US locale so the formatting does not change
        // with the user's language.
        return String.format(Locale.US, "%s|%s", android.os.Build.BRAND, android.os.Build.MODEL);
    }

    public static String getDeviceScreenSizeString() {
        android.content.Context context = ATAApplication.sharedApplication;
        android.content.res.Configuration config = context.getResources().getConfiguration();
        // Masks off all but the size bits of screenLayout. The checks then run from largest to
        // smallest size constant, so the first match names the bucket, and an undefined size (0)
        // falls through to "screen_undefined".
        int screenlayout = config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenlayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) return "screen_xlarge";
        if (screenlayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) return "screen_large";
        if (screenlayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL) return "screen_normal";
        if (screenlayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL) return "screen_small";
        return "screen_undefined";
    }

    public static String getDeviceDPIString() {
        android.content.Context context = ATAApplication.sharedApplication;
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;

        // Each check is an upper bound, so a density between two constants rounds up to the next
        // bucket: 400 dpi is above 320 and at most 480, giving "xxhdpi". Densities above the
        // xxxhdpi constant give null.
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_XXXHIGH) return "xxxhdpi";
        return null;
    }

    public static String getDeviceScreenMetrics() {
        android.content.Context context = ATAApplication.sharedApplication;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);

                // Produces text such as "1080x1920 (420 dpi)", and "unknown" when no window
                // manager or display is available.
                return String.format(Locale.US, "%dx%d (%d dpi)",
                        dm.widthPixels, dm.heightPixels, dm.densityDpi);
            }
        }
        return "unknown";
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getBuildString() {
        // Prefixes the platform build id, for example "Build/" followed by Build.ID.
        return "Build/" + android.os.Build.ID;
    }

    public static int getAppVersionCode() {
        android.content.Context context = ATAApplication.sharedApplication;
        int versionCode = 0;
        try {
            // Reads this app's own package info; a NameNotFoundException leaves the default of 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    @Deprecated
    public static String getAppVersion() {
        return Integer.toString(getAppVersionCode());
    }

    public static String getAppVersionName() {
        android.content.Context context = ATAApplication.sharedApplication;
        String versionCode = "0.00";
        try {
            // String.valueOf turns a null versionName into the text "null"; the "0.00" default is
            // used only when the package lookup throws.
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static int getScreenOrientation() {
        android.content.Context context = ATAApplication.sharedApplication;
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Compares the default display's width and height: equal values give ORIENTATION_SQUARE, a
        // narrower width gives portrait, and anything else gives landscape.
        Display display = window.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width == height) {
            return Configuration.ORIENTATION_SQUARE;
        } else {
            if (width < height) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else  {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }

    public static String getAndroidId(android.content.Context context) {
        if (UUID_OVERRIDE != null) return UUID_OVERRIDE;
        String id = android.provider.Settings.Secure
                .getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A matching system value is treated as no id at all, and the method returns null.
        if (UNSEEDED_ANDROID_ID.equals(id)) {
            return null;
        } else {
            return id;
        }
    }

    public static int getLocalTime() {
        // Seconds since the epoch, truncated to int after the long division.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String formatDecimal(long value, boolean abbreviate) {
        return formatDecimal(value, abbreviate, false);
    }

    public static String formatDecimal(long value, boolean abbreviate, boolean thousands) {
        double newvalue = value;
        String abbreviation = "";
        // Values are left unscaled when abbreviation is off, below 1000, or below a million
        // without the thousands flag. So 54321 gives "54,321", or "54.3k" with thousands on. At a
        // million and above, each suffix covers a factor of 1000.
        if (!abbreviate || value < 1000 || (value < 1000000 && !thousands)) {
            newvalue = value;
        } else if (value < 1000000 && thousands) {
            newvalue = value / 1000.0;
            abbreviation = "k";
        } else if (value < 1000000000) {
            newvalue = value  / 1000000.0;
            abbreviation = "M";
        } else if (value < 1000000000000L) {
            newvalue = value / 1000000000.0;
            abbreviation = "B";
        } else if (value < 1000000000000000L) {
            newvalue = value / 1000000000000.0;
            abbreviation = "T";
        } else if (value < 1000000000000000000L) {
            newvalue = value / 1000000000000000.0;
            abbreviation = "Q";
        } else {
            newvalue = value / 1000000000000000000.0;
            abbreviation = "P";
        }
        // The integer formatter shows no fraction by default. Two decimals are allowed under 10
        // and one under 100, and the rounding is half-even: 1234567 scales to 1.234567 and prints
        // "1.23M", while 123456789 prints "123M".
        java.text.NumberFormat formatter = java.text.NumberFormat.getIntegerInstance(Locale.US);
        if (newvalue < 10) {
            formatter.setMaximumFractionDigits(2);
        } else if (newvalue < 100) {
            formatter.setMaximumFractionDigits(1);
        }
        return formatter.format(newvalue) + abbreviation;
    }

    public static String formatDecimal(double value, boolean abbreviate, int limit) {
        // Passes 3 as the digit limit and this overload's own limit argument as the maximum number
        // of fraction digits.
        return formatDecimal(value, abbreviate, 3, limit);
    }

    public static String formatDecimal(double value, boolean abbreviate, int limit, int maxDigits) {
        double newvalue = value;
        String abbreviation = "";
        // The value stays unscaled while it is below 10 to the power of limit. Above that, the
        // suffix is chosen from the unscaled value, and each suffix divides by its own power of
        // 1000.
        if (!abbreviate || newvalue < Math.pow(10, limit)) {
            //run through as is
        } else if (value < 1e6) {
            newvalue /= 1e3;
            abbreviation = "k";
        } else if (value < 1e9) {
            newvalue /= 1e6;
            abbreviation = "M";
        } else if (value < 1e12) {
            newvalue /= 1e9;
            abbreviation = "B";
        } else if (value < 1e15) {
            newvalue /= 1e12;
            abbreviation = "T";
        } else if (value < 1e18) {
            newvalue /= 1e15;
            abbreviation = "Q";
        } else {
            newvalue /= 1e18;
            abbreviation = "P";
        }

        // Fraction digits fill what is left of the limit after the integer digits, and the result
        // is truncated, not rounded. With limit 3 and maxDigits 2, 12345.6 becomes 12.3456k; that
        // has 2 integer digits, leaving 1 fraction digit, so the output is "12.3k". An unscaled
        // 999.9 has 3 integer digits and prints "999".
        int digitsLeft = (int)Math.log10(newvalue) + 1;
        java.text.NumberFormat formatter = java.text.NumberFormat.getIntegerInstance(Locale.US);
        formatter.setMaximumFractionDigits(Math.min(maxDigits, limit - digitsLeft));
        formatter.setRoundingMode(RoundingMode.DOWN);;
        return formatter.format(newvalue) + abbreviation;
    }

    public static String formatDuration(int time) {
        return formatDuration(time, 4, false);
    }

    //Duration in seconds; stops after limit units have been listed or checked; includeAnd = short unit letters joined by spaces instead of full names joined by ", "
    public static String formatDuration(long inputSeconds, int limit, boolean includeAnd) {
        // The LinkedHashMap keeps the units in insertion order, so the loop runs from weeks down
        // to seconds and each unit takes the remainder left by the larger ones.
        final Map<String, Integer> durations = new LinkedHashMap<>();
        durations.put("week", 60 * 60 * 24 * 7);
        durations.put("day", 60 * 60 * 24);
        durations.put("hour", 60 * 60);
        durations.put("minute", 60);
        durations.put("second", 1);

        String time = "";
        long duration;
        for(String key : durations.keySet()) {
            duration = inputSeconds / durations.get(key);
            inputSeconds = inputSeconds - (duration * durations.get(key));
            // Counts above 1 use the plural name, or the first letter when the short form is on. A
            // count of 1 uses the singular. A zero count adds nothing and does not reduce limit.
            // For example, 90061 seconds gives "1 day, 1 hour, 1 minute, 1 second", or "1 d 1 h 1
            // m 1 s" in the short form; an input of 0 gives "".
            if ( duration > 1 ) {
                if (!time.equalsIgnoreCase("")) {
                    time = time + (includeAnd ? " " : ", ");
                }
                time = time + String.format(Locale.US, "%s " + (includeAnd ? key.charAt(0) : (key + "s")), duration);
                limit--;
            } else if ( duration == 1) {
                if (!time.equalsIgnoreCase("")) {
                    time = time + (includeAnd ? " " : ", ");
                }
                time = time + "1 " + (includeAnd ? key.charAt(0) : (key));
                limit--;
            }
            if (limit <= 0){
                break;
            }
        }
        return time;
    }

    public static String formatFuzzyDuration(long inputSeconds) {
        // Negative input, which a timestamp ahead of the clock produces, reads as "just now".
        // Anything over 99 days (8,553,600 seconds) reads as "long ago"; this cap also keeps the
        // int cast below from overflowing.
        if (inputSeconds < 0) {
            return "just now";
        } else if (inputSeconds > 60*60*24*99) {
            return "long ago";
        }
        int seconds = (int) inputSeconds;

        if(seconds < 5) {
            return "just now";
        }
        if(seconds < 60) {
            return seconds+" secs ago";
        }

        // Each step truncates: 3700 seconds is 61 minutes, which is 1 hour, so the text is "1 hour
        // ago".
        int minutes = seconds/60;
        if (minutes < 60) {
            return minutes == 1 ? "1 min ago" : minutes+" mins ago";
        }

        int hours = minutes/60;
        if(hours < 24) {
            return hours == 1 ? "1 hour ago" : hours+" hours ago";
        }

        int days = hours/24;
        return days == 1 ? "1 day ago" : days+" days ago";
    }

    public static String formatShortFuzzyTime(long inputSeconds) {
        // Negative input becomes "0M" and anything over 99 days becomes ">99D". In between, the
        // value is truncated into whole minutes, hours or days: 59 seconds gives "0M" and 5400
        // gives "1H".
        if (inputSeconds < 0) {
            return "0M";
        } else if (inputSeconds > 60*60*24*99) {
            return ">99D";
        }
        int seconds = (int) inputSeconds;

        if(seconds < 60*60) {
            return (int)(seconds/60) + "M";
        }

        if(seconds < 60*60*24) {
            return (int)(seconds/60/60) + "H";
        }

        return (int)(seconds/60/60/24) + "D";
    }

    public static String formatFuzzyTimeSince(long unixtimestamp) {
        // Measures against the application's server time rather than the device clock, then passes
        // the difference to formatFuzzyDuration.
        long now = ATAApplication.sharedApplication.getCurrentServerTime();
        return formatFuzzyDuration(now - unixtimestamp);
    }

    public static String formatFuzzyDays(long time_seconds) {
        // Truncates to whole days: under 1 day gives the fixed phrase, 1 to 6 days gives the count
        // followed by "days", and 7 or more gives "more than 7 days".
        long days = time_seconds / (60 * 60 * 24);
        if (days < 1) {
            return "less than 1 day";
        } else if (days < 7) {
            return String.format("%d days", days);
        } else {
            return "more than 7 days";
        }
    }

    public static String formatApproxTime(long time_seconds) {
        long days = time_seconds / (60 * 60 * 24);
        long hours = (time_seconds % (60 * 60 * 24)) / 3600;
        long minutes = (time_seconds % 3600) / 60;
        long seconds = time_seconds % 60;


        // Only the largest non-zero unit is reported, truncated: 90061 seconds gives "1 Day" and
        // 3700 gives "1 Hour".
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    return ( seconds == 1 ? "1 Second" : String.format("%d Seconds", seconds) );
                }
                return ( minutes == 1 ? "1 Minute" : String.format("%d Minutes", minutes) );
            }
            return ( hours == 1 ? "1 Hour" : String.format("%d Hours", hours) );
        }
        return ( days == 1 ? "1 Day" : String.format("%d Days", days) );

    }

    public static String formatHHMMSS(long time_seconds) {
        // Hours are not wrapped into days, so 3725 gives "01:02:05" and 360000 gives "100:00:00".
        int hours = (int)(time_seconds / 3600);
        time_seconds = time_seconds - (hours * 3600);
        int minutes = (int)(time_seconds / 60);
        int seconds = (int)(time_seconds - (minutes * 60));
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatDHHMMSS(long time_seconds) {
        int days = (int)(time_seconds / (60 * 60 * 24));
        time_seconds = time_seconds -  (days * 60 * 60 * 24);
        int hours = (int)(time_seconds / 3600);
        time_seconds = time_seconds - (hours * 3600);
        int minutes = (int)(time_seconds / 60);
        int seconds = (int)(time_seconds - (minutes * 60));
        // The day prefix appears only when a whole day is present: 90061 gives "1d 01:01:01".
        if (days > 0) {
            return String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public static String formatMMSS(long time_seconds) {
        int minutes = (int)(time_seconds / 60);
        int seconds = (int)(time_seconds - (minutes * 60));
        // Minutes are padded with a space to two places rather than with a zero, so 65 seconds
        // gives " 1:05".
        return String.format(Locale.US, "%2d:%02d", minutes, seconds);
    }

    public static String formatDHMSWord(long time_seconds) {
        // The thresholds are strict, so exactly 86400 seconds reads "24 hours" and exactly 3600
        // reads "60 mins". The plural "s" appears from two of a unit upward: 90000 gives "1 day"
        // and 172800 gives "2 days".
        if (time_seconds > 60*60*24) {
            return String.format("%d day%s", time_seconds/(60*60*24), time_seconds < 60*60*24*2 ? "" : "s");
        } else if (time_seconds > 60*60) {
            return String.format("%d hour%s", time_seconds/(60*60), time_seconds < 60*60*2 ? "" : "s");
        } else if (time_seconds > 60) {
            return String.format("%d min%s", time_seconds/60, time_seconds < 60*2 ? "" : "s");
        }
        return String.format("%d sec%s", time_seconds, time_seconds < 2 ? "" : "s");
    }

    public static String formatConversationTimestamp(long inputTimestampInSeconds) { // Input is in seconds
        // Multiplies seconds by 1000 because Date expects milliseconds.
        return conversationFormat.format(new Date(inputTimestampInSeconds * 1000));
    }

    public static String dateToDateString(Date date){
        // A new formatter per call, in the default locale, producing for example "January 5,
        // 2020".
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, y");
        return formatter.format(date);
    }

    public static int orZero(Integer intObj) {
        return intObj != null ? intObj : 0;
    }
    public static long orZero(Long longObj) {
        return longObj != null ? longObj : 0L;
    }

    public static String getReferrer() {
        // The referrer is stored in a preferences file named "referrer" under the key "referrer";
        // getClientInformationMap reads it through here.
        return ATAApplication.sharedApplication.getSharedPreferences(REFERRER, Context.MODE_PRIVATE).getString(REFERRER, null);
    }

    public static void setReferrer(String referrer){
        // commit writes synchronously, so the value is on disk before this method returns.
        ATAApplication.sharedApplication.getSharedPreferences(REFERRER, Context.MODE_PRIVATE).edit().putString(REFERRER, referrer).commit();
    }

    public static String ordinalRank(int rank){
        String rankValue = String.valueOf(rank);
        // 11, 12 and 13 are tested first, modulo 100, so 112 gives "112th". After that the last
        // digit decides: 22 gives "22nd" and 103 gives "103rd".
        int rem100 = rank % 100;
        if(rem100 >= 11 && rem100 <= 13) {
            return rankValue += "th";
        } else {
            int rem10 = rank % 10;
            switch (rem10) {
                case 1: return rankValue += "st";
                case 2: return rankValue += "nd";
                case 3: return rankValue += "rd";
                default: return rankValue += "th";
            }
        }
    }

    /**
     * Connverts DP units to pixel units
     * @param context Context to get resources and device specific display metrics
     * @param dipValue A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies by the display density and adds 0.5 before truncating, so the result is
        // rounded to a whole pixel: 10.3 dp at density 2.0 is 21.1, which becomes 21.
        return (int) (dipValue * metrics.density + 0.5);
    }

    /**
     * Connverts pixel units to DP units
     * @param context Context to get resources and device specific display metrics
     * @param px A value in px (pixels) unit. Which we need to convert into dp
     * @return A float value to represent dp equivalent to px value
     */

    public static float pixelsToDip(Context context, float px){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by density and rounds the same way: 45 px at density 2.0 is 22.5, which becomes
        // 23.
        return (int) ((px / metrics.density) + 0.5);
    }

    public static void showDialog(Dialog dialog, Context context) {
        try {
            // Only an OutOfMemoryError is caught here, and a short toast reports it on the given
            // context; any other failure from show propagates.
            dialog.show();
        }catch (OutOfMemoryError e) {
            Toast.makeText(context, "Unable to open dialog. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * Reads JSON from a given file and turn it into a JSONObject.
     *
     * @param file JsonFile to read from.
     * @return A JSONObject with the contents of the file.
     */
    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        // Lines are appended with no separator, so line breaks are dropped before parsing. That is
        // harmless for JSON, because they are only whitespace between tokens. The file is decoded
        // with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        String line = "";
        StringBuilder fileContents = new StringBuilder();

        try {
            while ((line = reader.readLine()) != null) {
                fileContents.append(line);
            }
        } finally {
            // The finally block closes the reader even when a read throws; a parse failure happens
            // after the file is already closed.
            reader.close();
        }
        return new JSONObject(fileContents.toString());
    }

    /**
     *
     * Checks to see if an application, with a certain package name, is installed on the given context.
     *
     * @param context Context to check for application installation.
     * @param packageName Package name for the target application.
     * @return True if and only if the application is installed on the given context.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean appInstalled;

        try {
            PackageManager pm = context.getPackageManager();
            // A missing package throws NameNotFoundException, which is mapped to false; any other
            // exception propagates.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

            appInstalled = (info != null);
        } catch(PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled;
    }

    /**
     * Generates a Bitmap from a given View, making sure the background is not transparent.
     *
     * @param inputView View to create a Bitmap from.
     * @return Bitmap of the inputted view with a non-transparent background.
     */
    public static Bitmap getBitmapFromView(View inputView) {
        // Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(inputView.getWidth(), inputView.getHeight(), Bitmap.Config.ARGB_8888);

        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);

        // Get the view's background
        Drawable bgDrawable = inputView.getBackground();

        // Make sure the background isn't transparent
        if (bgDrawable != null) {
            // Has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            // Does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }

        // Draw the view on the canvas
        inputView.draw(canvas);

        // Return the produced bitmap
        return returnedBitmap;
    }

    /**
     * Saves the set as a JSON array string under one key, because the preferences hold a single
     * string per key. A null set stores a null value under the key. getStringSetFromPrefs is the
     * matching reader.
     */
    public static void putStringSetToPrefs(SharedPreferences prefs, String key, Set<String> stringSet) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (stringSet != null) {
            final JSONArray array = new JSONArray();
            for (final String s : stringSet) {
                array.put(s);
            }
            editor.putString(key, array.toString());
        } else {
            editor.putString(key, null);
        }

        editor.commit();
    }

    public static Set<String> getStringSetFromPrefs(SharedPreferences prefs, String key, Set<String> defaultValue) {
        // A missing key returns the caller's default. A stored value that is not a valid JSON
        // array also falls back to the default after the stack trace is printed.
        final String string = prefs.getString(key, null);
        if (string == null) {
            return defaultValue;
        } else {
            try {
                // The rebuilt HashSet does not keep the stored order and merges duplicate entries;
                // optString turns a JSON null element into an empty string.
                final Set<String> stringSet = new HashSet<String>();
                final JSONArray array = new JSONArray(string);
                for (int i = 0; i < array.length(); i++) {
                    stringSet.add(array.optString(i));
                }
                return stringSet;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }
}
