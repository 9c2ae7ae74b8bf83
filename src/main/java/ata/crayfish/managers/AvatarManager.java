/*
 * Fetches user avatars as raw bytes through the caching binary remote call, decodes them with
 * downsampling into ImageViews, and tells registered listeners when a user's avatar changes. Small
 * and large avatars use separate endpoints and so separate cache entries; invalidateCache and
 * writeAvatarToCache touch both and then call signalAvatarChanged. Listeners are kept per user id
 * in a map of sets, and views register there so they can refetch on a change. The sampleFactor
 * field is shared by all decodes.
 */
package ata.crayfish.managers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ImageView;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AvatarManager extends CachingManager {

    private static final String TAG = AvatarManager.class.getCanonicalName();

    /**
     * Target box for downsampling: a large avatar is reduced toward 160x160 and a small one toward
     * 80x80.
     */
    public static final int LARGE_AVATAR_WIDTH = 160;
    public static final int LARGE_AVATAR_HEIGHT = 160;
    public static final int SMALL_AVATAR_WIDTH = 80;
    public static final int SMALL_AVATAR_HEIGHT = 80;

    /**
     * Extra divisor multiplied into the sample size of every decode; it starts at 1 and only
     * grows, doubling after each OutOfMemoryError.
     */
    private int sampleFactor = 1;
    /**
     * Per-user listener sets; a set is created on the first add and is kept, possibly empty, after
     * removals.
     */
    private Map<Integer, Set<AvatarListener>> listenersMap = new HashMap<>();

    public AvatarManager(Client client) {
        super(client);
    }

    /**
     * Returns the avatar for a single user.
     *
     * The data will be delivered in the form of a byte string.
     */
    public void getAvatar(int user_id, boolean isLarge, boolean ignoreCache,
            RemoteClient.Callback<byte[]> callback) {
        Bundle b = new Bundle();
        b.putInt("avatar_user_id", user_id);
        performBinaryRemoteCall(
                isLarge ? "game/user/get_avatar_large/"
                        : "game/user/get_avatar/",
                b, ignoreCache, callback);
    }

    public void getAvatarImage(final Resources res, final int user_id, final boolean isLarge, final boolean crop, final boolean ignoreCache,
            final ImageView img) {
        Bundle b = new Bundle();
        b.putInt("avatar_user_id", user_id);
        // Tagging the view with the requested id lets the reply check whether the view was reused
        // for another user before the reply arrived.
        img.setTag(R.string.tag_avatar_key, user_id);
        performBinaryRemoteCall(
                isLarge ? "game/user/get_avatar_large/"
                        : "game/user/get_avatar/",
                b, ignoreCache, new RemoteClient.Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] data)
                            throws RemoteClient.FriendlyException {

                        // if we find a different key, it means we are injecting avatar to a different container
                        // and we just want to drop this one
                        int cache_key =  (Integer) img.getTag(R.string.tag_avatar_key);
                        if (cache_key != user_id){
                            return;
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode reads the width and height without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;

                        int heightRatio = 1, widthRatio = 1, inSampleSize = 1;


                        // Both ratios stay 1 unless the image exceeds the target box in height or
                        // width.
                        if(isLarge && (imageHeight > LARGE_AVATAR_HEIGHT || imageWidth > LARGE_AVATAR_WIDTH)) {
                            heightRatio = Math.round((float) imageHeight / (float) LARGE_AVATAR_HEIGHT);
                            widthRatio = Math.round((float) imageWidth / (float) LARGE_AVATAR_WIDTH);
                        }else if(!isLarge && (imageHeight > SMALL_AVATAR_HEIGHT || imageWidth > SMALL_AVATAR_WIDTH)){
                            heightRatio = Math.round((float) imageHeight / (float) SMALL_AVATAR_HEIGHT);
                            widthRatio = Math.round((float) imageWidth / (float) SMALL_AVATAR_WIDTH);
                        }

                        // The smaller of the two ratios is used. For example, a large avatar of
                        // 480x320 gives widthRatio 3 and heightRatio 2, so inSampleSize is 2
                        // before sampleFactor is applied.
                        inSampleSize = heightRatio >= widthRatio ? widthRatio : heightRatio;
                        options.inSampleSize = inSampleSize * sampleFactor;
                        options.inJustDecodeBounds = false;


                        try{
                            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            BitmapDrawable drawable = new BitmapDrawable(res, bm);
                            if (crop) {
                                img.setImageBitmap(circularCropDrawable(drawable));
                            } else {
                                img.setImageDrawable(drawable);
                            }
                        }catch (OutOfMemoryError e){
                            // On OutOfMemoryError this reply leaves the view unchanged, and later
                            // decodes use a doubled sample size.
                            sampleFactor *= 2;
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure f) {
                        // Failures are only logged; the view keeps whatever image it already
                        // shows.
                        DebugLog.i(TAG, "Could not find avatar for user " + user_id);
                    }
                });
    }

    public boolean invalidateCache(int userId) {
        Bundle b = new Bundle();
        b.putInt("avatar_user_id", userId);
        boolean r1 = invalidateCacheContent("game/user/get_avatar_large/", b);
        boolean r2 = invalidateCacheContent("game/user/get_avatar/", b);
        signalAvatarChanged(userId);
        // True if either invalidateCacheContent call returned true; listeners are signalled in
        // every case.
        return r1 || r2;
    }

    public boolean writeAvatarToCache(int userId, Bitmap bitmap) {
        Bundle b = new Bundle();
        b.putInt("avatar_user_id", userId);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The same quality-100 JPEG bytes are stored under both the large key and the small key,
        // and the method reports success only if both writes succeed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] data = stream.toByteArray();
        boolean r1 = writeToCache(key("game/user/get_avatar_large/", b), data);
        boolean r2 = writeToCache(key("game/user/get_avatar/", b), data);
        signalAvatarChanged(userId);
        return r1 && r2;
    }

    /**
     * Masks the bitmap to a circle centred on the image, with a radius of half its width, and
     * leaves the pixels outside transparent; for an 80x80 input the circle is centred at (40,40)
     * with radius 40.
     */
    Bitmap circularCropDrawable(Drawable drawable) {
        Bitmap inputBitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap output = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the output to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        // The opaque colour only supplies alpha for the mask; its RGB does not appear, because
        // SRC_IN keeps the source bitmap's colours wherever the circle was drawn.
        paint.setColor(color);
        canvas.drawCircle(inputBitmap.getWidth() / 2,
                inputBitmap.getHeight() / 2, inputBitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inputBitmap, rect, rect, paint);

        return output;
    }

    @Override
    protected long cacheExpiry() {
        // Cache lifetime of one day, in milliseconds.
        return DateUtils.DAY_IN_MILLIS;
    }

    @Override
    protected String cacheName() {
        return "avatar_cache";
    }

    public interface AvatarListener {
        public void onAvatarUpdated();
    }

    public void addOnAvatarChangeListener(int userId, AvatarListener listener) {
        if (listener == null) {
            return;
        }
        // Adding the same listener twice for one user keeps a single entry, because the listeners
        // sit in a HashSet.
        if (!listenersMap.containsKey(userId)) {
            listenersMap.put(userId, new HashSet<AvatarListener>());
        }
        Set<AvatarListener> listeners = listenersMap.get(userId);
        listeners.add(listener);
    }

    public void removeOnAvatarChangeListener(int userId, AvatarListener listener) {
        if (listener == null) {
            return;
        }
        if (!listenersMap.containsKey(userId)) {
            return;
        }
        Set<AvatarListener> listeners = listenersMap.get(userId);
        listeners.remove(listener);
    }


    /**
     * Calls each listener registered for userId on the calling thread; a user with no set returns
     * at once.
     */
    public void signalAvatarChanged(int userId) {
        if (listenersMap == null) {
            return;
        }
        Set<AvatarListener> listeners = listenersMap.get(userId);
        if (listeners == null) {
            return;
        }
        for (AvatarListener listener : listeners) {
            listener.onAvatarUpdated();
        }
    }
}
