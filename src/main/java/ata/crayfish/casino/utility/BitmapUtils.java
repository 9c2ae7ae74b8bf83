/*
 * Loads an image file as a bitmap bounded by a maximum size, reading its dimensions first so that
 * only a subsampled copy is decoded into memory.
 */
package ata.crayfish.casino.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes an image file scaled down to fit inside maxWidth by maxHeight, keeping its aspect
     * ratio; a smaller image is not enlarged. The file is first subsampled by the largest power of
     * two that keeps it at least that big, so a large photo is never decoded whole. Example:
     * 4000x3000 in 300x300 is decoded at 1/8, 500x375, then scaled to 300x225. Returns null if
     * the file cannot be decoded.
     */
    public static Bitmap decodeFile(String filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int sampleSize = 1;
        // The size doubles only while both halved sides still meet the box, so the sampled image
        // is never smaller than needed. For example, 1000x600 in 300x300 gives 2, because 500x300
        // fits but 250x150 does not.
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }

        // The smaller ratio makes both sides fit, and the cap at 1 prevents enlarging. For
        // example, 500x300 in 300x300 gives 0.6, which becomes 300x180.
        float scale = Math.min(1.0f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        if (scale == 1.0f) {
            return bitmap;
        }
        // The casts truncate, so a side can come out one pixel under the exact product.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }
}
