/*
 * Caches search results by prefix so a longer query can be answered by filtering a shorter query's
 * results. Callers store fetched results with addToCache; findInCache returns a hit, a filtered
 * list it also stores, or null when the caller must search itself.
 */
package ata.crayfish.casino.utility;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

// Pre-fetched search caches list of all those entries given a search query
// So future searches within the prefix will only search through the cached entries
public class SearchCache<T> {
	private final static String TAG = SearchCache.class.getCanonicalName();
	private Hashtable<String, List<T>> cache;
	private int maxSearchResults;
	private SearchCacheComparator<T> comparator;
	
	public interface SearchCacheComparator<U> {
		public boolean matchesSearch(U entry, String searchPrefix);
	}
	
	public SearchCache(int maxSearchResults, SearchCacheComparator<T> comparator) {
		this.cache = new Hashtable<String, List<T>>();
		this.maxSearchResults = maxSearchResults;
		this.comparator = comparator;
	}
	
	public void addToCache(String prefix, List<T> entries) {
		Log.d(TAG, "Added to cache: " + prefix);
		this.cache.put(prefix, entries);
	}
	
	public List<T> findInCache(String prefix) {
		Log.d(TAG, "Searching for: " + prefix);
		if (prefix == null || prefix.equals("")) {
			return null;
		}
		if (this.cache.containsKey(prefix)) {
			Log.d(TAG, "Found in cache: " + prefix);
			return this.cache.get(prefix);
		}
		
		// Recursion strips one character at a time; if no shorter prefix is cached, it ends at the
		// empty string and returns null.
		String prefix1Shorter = prefix.substring(0, prefix.length() - 1);
		List<T> entriesFromPrefix1Shorter = this.findInCache(prefix1Shorter);
		if (entriesFromPrefix1Shorter == null) {
			Log.d(TAG, "Can't find results in lower level: " + prefix);
			return null;
		} else if (entriesFromPrefix1Shorter.size() >= this.maxSearchResults) {
			Log.d(TAG, "Cached results too big: " + prefix1Shorter + 
					" when searching for " + prefix);
			return null;
		} else {
			// With "ab" cached at 3 entries and a limit of 20, searching "abc" filters those 3 and
			// caches the result under "abc".
			List<T> completeEntries = new ArrayList<T>();
			for (T entry: entriesFromPrefix1Shorter) {
				if (comparator.matchesSearch(entry, prefix)) {
					completeEntries.add(entry);
				}
			}
			Log.d(TAG, "Filtered results in cache for search: " + prefix);
			this.cache.put(prefix, completeEntries);
			return completeEntries;
		}
	}

	public void clearCache() {
		Log.d(TAG, "Cache cleared");
		this.cache.clear();
	}
}
