/*
 * Only passes maxSize to the platform LruCache, whose unit is whatever sizeOf returns: one per
 * entry unless a subclass overrides it.
 */
package ata.core.cache;

/**
 * A cache that holds strong references to a limited number of values, dropping the least
 * recently used one when full. Subclasses may override sizeOf to measure entries otherwise, and
 * create to build a value on a miss.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
	public LruCache(int maxSize) {
		super(maxSize);
	}
}
