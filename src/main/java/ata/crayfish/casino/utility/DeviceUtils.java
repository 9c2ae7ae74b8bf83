/*
 * Reads device facts: total RAM from the kernel's memory listing, and a width scale used for
 * layout sizing.
 */
package ata.crayfish.casino.utility;

import android.util.DisplayMetrics;

import ata.core.util.DebugLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getCanonicalName();

    public static long getTotalMemory()
    {
        long retVal = -1;
        try
        {
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String memTotal = in.readLine();
            // The first line has the form "MemTotal: <n> kB", so the second token is the size in
            // kilobytes; 2048000 kB gives 2,097,152,000 bytes. A read failure leaves -1.
            String[] parts = memTotal.split("\\s+");
            retVal = Long.parseLong(parts[1]) * 1024L;
            in.close();
            fstream.close();
        }
        catch (IOException e)
        {
            DebugLog.e(TAG, "Failed to read memory info: " + e.getMessage());
        }
        return retVal;
    }

    // Returns the screen width in density-independent pixels relative to a reference width of 320dp
    public static float getDeviceDensityScale(DisplayMetrics displayMetrics) {
        // Dividing pixels by density gives width in dp: 1080 px at density 3.0 is 360 dp, which
        // yields a scale of 1.125.
        float widthInInches = displayMetrics.widthPixels / displayMetrics.density;
        float dpScaleForReferenceDPI = widthInInches / 320;
        return dpScaleForReferenceDPI;
    }
}
