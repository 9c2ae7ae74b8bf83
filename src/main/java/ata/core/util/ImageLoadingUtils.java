/*
 * Loads images for ImageViews, keeping decoded bitmaps in LRU caches held in a static registry
 * under random long ids. A caller gets an id from createCache, passes it to loadImage and frees
 * the cache with removeCache. On a cache miss, loadImage tags the view with the path, fetches a
 * stream through the client, decodes it in an AsyncTask, caches the result and shows it only if
 * the view is still tagged with that path. Access to the registry map is synchronized on the
 * class.
 */
package ata.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import ata.core.cache.LruBitmapCache;
import ata.core.cache.LruCache;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ImageLoadingUtils {
	public interface OnLoadedListener {
		public void onLoaded();
	}

	private static final String TAG = "ImageLoadingUtils";
	private static final int DEFAULT_SIZE = 4 * 1024 * 1024;

	private static final Map<Long, LruBitmapCache<String>> CACHES = new HashMap<Long, LruBitmapCache<String>>();

	public synchronized static long createCache() {
		return createCache(DEFAULT_SIZE);
	}

	public synchronized static long createCache(int maxSize) {
		Random r = new Random();
		long id;
		// Draws random ids until one is not already registered, so each live cache gets a distinct
		// id.
		do {
			id = r.nextLong();
		} while (CACHES.containsKey(id));

		Log.w(TAG, "createCache, id=" + id);
		CACHES.put(id, new LruBitmapCache<String>(maxSize));
		return id;
	}

	public synchronized static void removeCache(long id) {
		Log.w(TAG, "removeCache, id=" + id);
		LruCache<String, Bitmap> cache = CACHES.get(id);
		if (cache == null)
			return;

		// Empties the cache before unregistering it.
		cache.evictAll();
		CACHES.remove(id);
	}

	public static void loadImage(ImageView view, String path, Client client,
			long cacheId) {
		loadImage(view, path, client, cacheId, null);
	}

	public static void loadImage(final ImageView view, final String path,
			Client client, final long cacheId, final OnLoadedListener listener) {

		Log.d(TAG, "loadImage, path=" + path);
		LruCache<String, Bitmap> cache;
		// The lock covers only the map lookup; the cache itself is used outside it.
		synchronized (ImageLoadingUtils.class) {
			cache = CACHES.get(cacheId);
		}
		if (cache == null)
			return;

		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			Log.d(TAG, "Cache hit, path=" + path);
			view.setTag(path);
			view.setImageBitmap(bitmap);
			if (listener != null)
				listener.onLoaded();
			return;
		}

		// In case of multiple fast subsequent loadImage calls with different
		// paths set some unique value as tag for view
		view.setTag(path);

		// A weak reference keeps a pending download from holding the view in memory.
		final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(
				view);
		client.performBinaryRemoteCall(path,
				new RemoteClient.Callback<InputStream>() {
					@Override
					public void onSuccess(InputStream result)
							throws RemoteClient.FriendlyException {
						Log.d(TAG, "Stream loaded, path=" + path);
						if (!validateViewRef(viewRef, path))
							return;
						Log.d(TAG, "Start decoding, path=" + path);
						(new AsyncTask<InputStream, Void, Bitmap>() {
							@Override
							protected Bitmap doInBackground(
									InputStream... params) {
								Log.d(TAG, "Decoding..., path=" + path);
								// decodeStream returns null for undecodable data, and
								// onPostExecute then stops.
								return BitmapFactory.decodeStream(params[0]);
							}

							@Override
							protected void onPostExecute(Bitmap result) {
								Log.d(TAG, "Image is ready, path=" + path);
								if (result == null)
									return;

								LruCache<String, Bitmap> cache;
								synchronized (ImageLoadingUtils.class) {
									cache = CACHES.get(cacheId);
								}
								// If the cache was removed during loading, the bitmap is not
								// cached but may still be shown.
								if (cache != null)
									cache.put(path, result);

								// Checked again because the view may have been given another path
								// while decoding ran.
								if (!validateViewRef(viewRef, path))
									return;

								ImageView view = viewRef.get();
								view.setImageBitmap(result);
								if (listener != null)
									listener.onLoaded();
							}
						}).execute(result);
					}

					@Override
					public void onFailure(RemoteClient.Failure failure) {
					}
				});
	}

	private static boolean validateViewRef(WeakReference<ImageView> viewRef,
			String path) {
		ImageView view = viewRef.get();
		if (view == null)
			return false;

		// If the view asked for "a" and then "b", its tag is "b", so the late result for "a" is
		// discarded.
		if (!path.equals(view.getTag()))
			return false;

		return true;
	}

	private ImageLoadingUtils() {
	}
}
