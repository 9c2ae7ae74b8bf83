/*
 * Sizes each bitmap by its byte count, so the number given to the constructor is a byte budget
 * rather than an entry count.
 */
package ata.core.cache;

import android.graphics.Bitmap;

/**
 * An LruCache of bitmaps whose size is counted in bytes.
 */
public class LruBitmapCache<K> extends LruCache<K, Bitmap> {
	public LruBitmapCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected int sizeOf(K key, Bitmap value) {
		return value.getByteCount();
	}
}
