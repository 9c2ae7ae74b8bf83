/*
 * Wraps remote calls in a disk cache and merges concurrent identical requests.
 * performBinaryRemoteCall builds a key from the command and parameters and records the caller in
 * callbackMap. It then either answers from the DiskLruCache through getFromCache or sends the
 * request through the client. Both paths end in a CachingCallback for that key, which writes
 * successful bytes to the cache and then hands the result to every caller waiting on the key.
 * performRemoteCall layers JSON parsing on top, and a parse failure causes the stored bytes to be
 * dropped. Subclasses choose the directory name and the entry lifetime.
 */
package ata.crayfish.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.crayfish.CrayfishApplication;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CachingManager extends BaseRemoteManager {
	/**
	 * Value indexes within each two-value cache entry: index 0 holds the write time as a decimal
	 * string of epoch milliseconds, and index 1 holds the raw response bytes.
	 */
	private static final int DATA = 1;
	private static final int TIMESTAMP = 0;

	/**
	 * Stays null when opening fails; every cache method then reports a miss or false, and requests
	 * still go to the server.
	 */
	private DiskLruCache cache = null;
	/**
	 * Callers waiting on each key, guarded by this manager's monitor. Because it is a
	 * HashMultimap, the same callback object passed twice for one pending key is stored and
	 * notified once.
	 */
	private Multimap<String, RemoteClient.Callback<byte[]>> callbackMap = HashMultimap.create();

	public CachingManager(Client client) {
		super(client);
		try {
			File cacheDir = new File(CrayfishApplication.sharedApplication.getCacheDir().getPath() 
				+ File.separator + cacheName());
			cacheDir.mkdir();
			Context context = CrayfishApplication.sharedApplication.getApplicationContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Two values per entry and 5 MiB in total. The app's versionCode is the cache version,
			// so an update with a new versionCode makes DiskLruCache discard earlier entries.
			cache = DiskLruCache.open(cacheDir, info.versionCode, 2, 5 * 1024 * 1024);
			DebugLog.i("Initialized cache");
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.wtf("Could not find own package!?: ", e);
		} catch (IOException e) {
			DebugLog.e("Could not open image cache", e);
		}
	}
	
	// Subclasses supply the entry lifetime in milliseconds and the name of their cache directory
	protected abstract long cacheExpiry();
	protected abstract String cacheName();
	
	/**
	 * Builds the key from the command with slashes turned into underscores and dots removed,
	 * followed by each parameter name and value sorted by name, so insertion order does not
	 * matter. For example, command a/b.c with {y:2, x:1} gives a_bcx1y2. Every parameter value
	 * must be non-null, because toString is called on it.
	 */
	protected String key(String cmd, Bundle params) {
		StringBuilder sb = new StringBuilder();
		sb.append(cmd.replace('/','_').replace(".", ""));
		
		Map<String,String> treeMap = Maps.newTreeMap();
		for(String key : params.keySet()) {
			treeMap.put(key, params.get(key).toString());
		}
		
		for(Map.Entry<String, String> e : treeMap.entrySet()) {
			sb.append(e.getKey());
			sb.append(e.getValue());
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns true when the entry was handed to the callback, either as bytes or as a failure
	 * raised by onSuccess. It returns false on a missing, corrupt or expired entry, a null cache
	 * or an I/O error, so the caller falls back to the server.
	 */
	private boolean getFromCache(String key, RemoteClient.Callback<byte[]> callback) {
		if (cache == null) {
			return false;
		}
		DiskLruCache.Snapshot snapshot;
		try {
			snapshot = cache.get(key);
			if (snapshot == null) {
				DebugLog.i("Cache miss [" + key + "]");
				return false;
			}
			
			final String timestampStr = snapshot.getString(TIMESTAMP);
			long timestamp = 0;
			// A missing or empty timestamp leaves it at 0, which makes the entry count as expired
			// below.
			if (timestampStr != null && timestampStr.length() > 0) {
				try {
					timestamp = Long.parseLong(timestampStr);
				} catch (NumberFormatException e) {
					// Cache entry corrupted, remove
					snapshot.close();
					cache.remove(key);
					DebugLog.e("Cache corrupted [" + key + "]");
					return false;
				}
			}
			// With an expiry of 60000 ms, an entry written at time T is served up to T+59999 and
			// removed at T+60000. The snapshot is closed before removal.
			if (System.currentTimeMillis() >= timestamp + cacheExpiry()) {
				// Cache entry expired, remove
				snapshot.close();
				cache.remove(key);
				DebugLog.i("Cache expired [" + key + "]");
				return false;
			}
			
			// The whole data value is copied into memory in 1 KiB reads before the snapshot is
			// closed.
			InputStream dataStream = snapshot.getInputStream(DATA);
			ByteArrayOutputStream dataBytes = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = dataStream.read(buffer)) != -1) {
				dataBytes.write(buffer, 0, read);
			}
			snapshot.close();
			try {
				// With a CachingCallback this writes the bytes back with a fresh timestamp, so
				// each hit restarts the entry's expiry. It then notifies every caller waiting on
				// the key.
				callback.onSuccess(dataBytes.toByteArray());
				DebugLog.i("Cache hit [" + key + "]");
				return true;
			} catch (RemoteClient.FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
				return true;
			}
		} catch (IOException e) {
			return false;
		}
	}
		
	/**
	 * Adapts a JSON callback to the byte path: bytes are decoded with the platform default charset
	 * and parsed as a JSONObject. A parse error is thrown as a FriendlyException, which
	 * CachingCallback reports to this caller as a failure and which also evicts the stored bytes.
	 */
	protected synchronized void performRemoteCall(final String cmd, final Bundle params, Boolean bypassCache, 
							    				final RemoteClient.Callback<JSONObject> callback) {
		RemoteClient.Callback<byte[]> binaryCallback = new RemoteClient.Callback<byte[]>(){
			@Override
			public void onSuccess(byte[] result) throws RemoteClient.FriendlyException {
				try {
					JSONObject json = new JSONObject(new String(result));
					callback.onSuccess(json);
				} catch (JSONException e) {
					throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
				}
				
			}
			@Override
			public void onFailure(RemoteClient.Failure error) {
				callback.onFailure(error);
			}
		};
		performBinaryRemoteCall(cmd, params, bypassCache, binaryCallback);
	}
	
	
	/**
	 * Performs a remote caching call.
	 * 
	 * @param cmd The RPC command.
	 * @param params The map containing the parameters.
	 * @param bypassCache true to skip the cache lookup
	 * @param callback receives the response bytes
	 * @return true on cache hit or when a request for the same key is already pending
	 */
	protected boolean performBinaryRemoteCall(final String cmd, final Bundle params, Boolean bypassCache, 
							    			final RemoteClient.Callback<byte[]> callback) {
		// bypassCache must be non-null, since it is unboxed below. Only the first caller for a key
		// goes on to read the cache or send a request. Later callers for that key join the list
		// and are answered when that first lookup or request completes.
		String key = key(cmd, params);
		synchronized (this) {
			if(callbackMap.containsKey(key)) {
				callbackMap.put(key, callback);
				return true;
			} else {
				callbackMap.put(key, callback);
			}
		}
		CachingCallback cachingCallback = new CachingCallback(key);
		if (!bypassCache && getFromCache(key, cachingCallback)) {
			return true;
		}
			
		// Fall back onto regular request sending
		client.performBinaryRemoteCall(cmd, params, new ByteArrayCallback(cachingCallback));
		// False means the request was sent to the server; the result arrives later through the
		// CachingCallback.
		return false;
	}
	
	/**
	 * Removes the stored entry for the command and parameters, so the next call with them goes to
	 * the server. Returns true only when an entry existed and was removed; callers already waiting
	 * on the key are unaffected.
	 */
	protected boolean invalidateCacheContent(String cmd, Bundle params) {
		String key = key(cmd, params);
		if (cache == null) {
			return false;
		}
		DiskLruCache.Snapshot snapshot;
		try {
			snapshot = cache.get(key);
			if (snapshot == null) {
				DebugLog.i("Not in cache [" + key + "]");
				return false;	
			}
			snapshot.close();
			cache.remove(key);
			DebugLog.i("Cache invalidated [" + key + "]");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Writes the data value first and the timestamp last, then commits. Returns false when the
	 * cache is null, when cache.edit returns null because another edit of the key is open, or on
	 * an I/O error, in which case the edit is aborted.
	 */
	protected boolean writeToCache(final String key, final byte[] binaryData) {
		if (cache != null) {
			DiskLruCache.Editor editor = null;
			try {
				editor = cache.edit(key);
				if (editor != null) {
					OutputStream dataStream = editor.newOutputStream(DATA);
					dataStream.write(binaryData);
					dataStream.close();
					editor.set(TIMESTAMP, String.valueOf(System.currentTimeMillis()));
					editor.commit();
					DebugLog.i("Cache write [" + key + "]");
					return true;
				}
			} catch (IOException e) {
				if (editor != null) {
					editor.abortUnlessCommitted();
				}
				DebugLog.w("Cache write error [" + key + "]", e);
			}
		}
		return false;
	}
	
	private static Object deserialize(byte[] b) throws IOException, 
			ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		ObjectInputStream ois = new ObjectInputStream(bis);
		return ois.readObject();
	}
	
	/**
	 * Completion handler shared by every caller waiting on one key; the cache-hit path and the
	 * network path both end here.
	 */
	protected class CachingCallback implements RemoteClient.Callback<byte[]> {
		private final String key;

		public CachingCallback(String key) {
			this.key = key;
		}
		
		@Override
		public void onSuccess(byte[] result) throws RemoteClient.FriendlyException {
			// The bytes are stored before any caller sees them.
			writeToCache(key, result);
			List<RemoteClient.Callback<byte[]>> callbackList;
			// The waiting list is copied and cleared under the lock, and the callers run outside
			// it. A call for the same key started from inside a callback therefore begins a new
			// lookup instead of joining this finished one.
			synchronized(CachingManager.this) {
				callbackList = new ArrayList<RemoteClient.Callback<byte[]>>(callbackMap.get(key));
				callbackMap.removeAll(key);
			}
			boolean failed = false;
			for(RemoteClient.Callback<byte[]> callback : callbackList) {
				try {
					callback.onSuccess(result);
				} catch (RemoteClient.FriendlyException e) {
					failed = true;
					callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
				}
			}
			// One caller's FriendlyException is enough to trigger the removal, even though the
			// other callers have already been given the bytes.
			if (failed && cache != null) {
				// A response that a caller rejected is not kept in the cache.
				try {
					cache.remove(key);
				} catch (IOException e) {
					DebugLog.w("Cache remove error [" + key + "]", e);
				}
			}
		}
		@Override
		public void onFailure(RemoteClient.Failure error) {
			// The same failure object goes to every waiting caller, and nothing is written to the
			// cache, so the next call retries the server.
			List<RemoteClient.Callback<byte[]>> callbackList;
			synchronized (CachingManager.this) {
				Collection<RemoteClient.Callback<byte[]>> collection = callbackMap.get(key);
				callbackList = new ArrayList<RemoteClient.Callback<byte[]>>(collection);
				callbackMap.removeAll(key);
			}
			for(RemoteClient.Callback<byte[]> callback : callbackList) {
				callback.onFailure(error);
			}
			
		}
	}
}
