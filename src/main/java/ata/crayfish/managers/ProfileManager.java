/*
 * Sends user-profile requests to the game server: profile updates, profile fetches through a
 * short-lived cache, status messages, blocking, reporting and avatar upload. Every report first
 * passes a local rate limit, which keeps per-user report times in memory and a global list of
 * report times that is saved to SharedPreferences and reloaded in the constructor. Avatar upload
 * is a chain of three steps. First, upload_image_start returns an upload handle. Next, the JPEG is
 * posted as a multipart form to that handle's URL on a background thread. Last,
 * upload_image_complete is called on the main thread once that post gets a 2xx status.
 */
package ata.crayfish.managers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClientConnectionManager;
import ata.core.managers.BaseRemoteManager;
import ata.core.task.AsyncTask;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Profile;
import ata.crayfish.models.UploadHandle;
import ata.crayfish.models.packets.Gift;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager extends CachingManager {

    private static final String TAG = ProfileManager.class.getName();

    public static final int AVATAR_TYPE_NONE = -1;
    public static final int AVATAR_TYPE_BUNDLED = 0;
    public static final int AVATAR_TYPE_FACEBOOK = 1;
    public static final int AVATAR_TYPE_FACEBOOK_LARGE = 2;
    public static final int AVATAR_TYPE_FILE = 3;

    public static final int REPORT_PHOTO = 1;
    public static final int REPORT_USER = 2;

    /**
     * SharedPreferences key under which the global report times are stored as a JSON array string.
     */
    private static final String GLOBAL_REPORT_CACHE = "GlobalReportCache";

    /**
     * Bounding box for uploaded avatars; images are only ever scaled down to fit it, never up.
     */
    private static final int AVATAR_WIDTH = 300;
    private static final int AVATAR_HEIGHT = 300;
    private static final int AVATAR_QUALITY = 70;
    private static final String AVATAR_NAME = "image.jpg";

    /**
     * Restores the global report times saved by addUserReport, so the daily and ten-minute limits
     * still hold after a restart; per-user limits are not restored. A malformed stored value is
     * logged and the list stays empty.
     */
    public ProfileManager(Client client) {
        super(client);
        String globalCache = preferences.getString(GLOBAL_REPORT_CACHE, null);
        if(globalCache != null) {
            try {
                JSONArray globalCacheArray = new JSONArray(globalCache);
                for(int i = 0; i < globalCacheArray.length(); i++) {
                    reportGlobalTimes.add(globalCacheArray.getInt(i));
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * The username is always sent, but the avatar fields are added only when non-null, so a null
     * leaves them out of the request instead of sending a default.
     */
    public void updateProfile(String username, Integer avatarType, Long avatarId,
                              RemoteClient.Callback<LoginUser> callback) {
        Bundle extraData = new Bundle();
        extraData.putString("username", username);
        if(avatarType != null) {extraData.putInt("avatar_type", avatarType);}
        if(avatarId != null) {extraData.putLong("avatar_id", avatarId);}
        client.performRemoteCall("game/user/profile_update/", extraData,
                new ModelCallback<>(callback, LoginUser.class));
    }

    /**
     * Same as the other overload but also sends unique_username.
     */
    public void updateProfile(String uniqueUsername, String username, Integer avatarType,
                              Long avatarId, RemoteClient.Callback<LoginUser> callback) {
        Bundle extraData = new Bundle();
        extraData.putString("unique_username", uniqueUsername);
        extraData.putString("username", username);
        if(avatarType != null) {extraData.putInt("avatar_type", avatarType);}
        if(avatarId != null) {extraData.putLong("avatar_id", avatarId);}
        client.performRemoteCall("game/user/profile_update/", extraData,
                new ModelCallback<>(callback, LoginUser.class));
    }

    /**
     * The third argument passed to the caching performRemoteCall is the negation of allowCache.
     */
    public void getProfile(int userId, int profileUserId, boolean allowCache,
                            final Callback<Profile> callback) {
        Bundle extraData = new Bundle();
        extraData.putInt("user_id", userId);
        extraData.putInt("profile_user_id", profileUserId);

        // Wraps the caller's callback so that a gift carried by the profile is handed to the item
        // manager before the caller sees the result.
        Callback<Profile> newCallback = new Callback<Profile>() {
            @Override
            public void onSuccess(Profile result) throws FriendlyException {
                Gift gift = result.gift;
                if(gift != null) {
                    CrayfishApplication.sharedApplication.itemManager
                            .newGiftUpdate(result.userId, gift);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }
        };
        performRemoteCall("game/user/get_profile/", extraData, !allowCache,
                new ModelCallback<Profile>(newCallback, Profile.class));
    }

    /**
     * Succeeds only when the response has a status_message key, and passes back that string; a
     * response without it becomes the failure "Unable to update status message."
     */
    public void updateStatusMessage(String statusMessage, final Callback<String> callback) {
        Bundle extraData = new Bundle();
        extraData.putString("status_message", statusMessage);
        client.performRemoteCall("game/user/status_message_update/", extraData,
                new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws FriendlyException {
                if(result.has("status_message")) {
                    try {
                        callback.onSuccess(result.getString("status_message"));
                        return;
                    } catch (JSONException e) {
                        callback.onFailure(new Failure(e.getMessage(), e));
                    }
                }
                callback.onFailure(new Failure("Unable to update status message."));
            }

            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Builds the same path and the same two keys as getProfile, so a later getProfile for this
     * pair is not answered from this cache entry; returns what invalidateCacheContent reports.
     */
    public boolean invalidateProfileInCache(int userId, int profileUserId) {
        Bundle extraData = new Bundle();
        extraData.putInt("user_id", userId);
        extraData.putInt("profile_user_id", profileUserId);
        return invalidateCacheContent("game/user/get_profile/", extraData);
    }

    /**
     * Like every report method here, a report blocked by canReportUser is still answered with
     * onSuccess(null), so callers cannot tell it was dropped. If that onSuccess throws
     * FriendlyException, the caller gets the failure "User Reported".
     */
    public void reportPhoto(int reportUserId, final Callback<Void> callback) {
        Bundle extraData = new Bundle();
        extraData.putInt("report_user_id", reportUserId);
        extraData.putInt("type", REPORT_PHOTO);
        // The report is recorded locally before the request is sent, so it counts against the
        // limits even if the request later fails.
        if(canReportUser(reportUserId)) {
            addUserReport(reportUserId, Utility.getLocalTime());
            client.performRemoteCall("game/user/report_inappropriate/", extraData,
                    new VoidCallback(callback));
        } else {
            try {
                callback.onSuccess(null);
            } catch (FriendlyException e) {
                callback.onFailure(new Failure("User Reported"));
            }
        }

    }

    public void reportWallPost(int wallUserId, int postUserId, int commentId,
                               final Callback<Void> callback) {
        Bundle extraData = new Bundle();
        extraData.putInt("wall_user_id", wallUserId);
        extraData.putInt("post_user_id", postUserId);
        extraData.putInt("comment_id", commentId);
        // The rate limit applies to the author of the post, not to the owner of the wall.
        if(canReportUser(postUserId)) {
            addUserReport(postUserId, Utility.getLocalTime());
            client.performRemoteCall("game/user/report_wall_post/", extraData,
                    new VoidCallback(callback));
        } else {
            try {
                callback.onSuccess(null);
            } catch (FriendlyException e) {
                callback.onFailure(new Failure("User Reported"));
            }
        }
    }

    public void reportUser(int reportUserId, String description,
                                final Callback<Void> callback) {
        Bundle extraData = new Bundle();
        extraData.putInt("report_user_id", reportUserId);
        extraData.putInt("type", REPORT_USER);
        extraData.putString("comment", description);
        if(canReportUser(reportUserId)) {
            addUserReport(reportUserId, Utility.getLocalTime());
            client.performRemoteCall("game/user/report_inappropriate/", extraData,
                    new VoidCallback(callback));
        } else {
            try {
                callback.onSuccess(null);
            } catch (FriendlyException e) {
                callback.onFailure(new Failure("User Reported"));
            }
        }
    }

    /**
     * messageIndex must be a valid index into context; context.get(messageIndex) throws otherwise.
     */
    public void reportMessage(int reportUserId, int messageIndex, List<ActivityChat> context,
                              final Callback<Void> callback) {
        ArrayList<String> contextString = new ArrayList<String>();
        for(int i = 0; i < context.size(); i ++) {
            ActivityChat chat = context.get(i);
            // Each line is tagged with reportUserId, and the reported line gets a marker. For
            // example, with reportUserId 42, messageIndex 1 and chats (A, "hi"), (B, "bad"), the
            // lines are "[(42) A] hi" and ">>>>>> [(42) B] bad".
            contextString.add((i == messageIndex ? ">>>>>> " : "") + "[(" + reportUserId + ") "
                    + chat.username + "] " + chat.message);
        }

        Bundle extraData = new Bundle();
        extraData.putInt("report_user_id", reportUserId);
        extraData.putInt("reported_message_id", context.get(messageIndex).id);
        extraData.putStringArrayList("context[]", contextString);
        if(canReportUser(reportUserId)) {
            addUserReport(reportUserId, Utility.getLocalTime());
            client.performRemoteCall("game/user/report_message/", extraData,
                    new VoidCallback(callback));
        } else {
            try {
                callback.onSuccess(null);
            } catch (FriendlyException e) {
                callback.onFailure(new Failure("User Reported"));
            }
        }
    }

    /**
     * Maps a reported user id to the local time of their last report; held only in memory.
     */
    private HashMap<Integer, Integer> usersReported = new HashMap<Integer, Integer>();
    /**
     * Local times of recent reports of any user; canReportUser prunes entries older than a day.
     */
    private LinkedList<Integer> reportGlobalTimes = new LinkedList<Integer>();
    private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrayfishApplication.sharedApplication);

    /**
     * Strictly later than timestamp, so a report made exactly at the boundary is not counted.
     */
    private int countGlobalReportsSince(int timestamp) {
        int count = 0;
        for(Integer time : reportGlobalTimes) {
            if(time > timestamp) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Rewrites the whole time list to preferences on every report, and apply() saves it without
     * blocking the caller.
     */
    private void addUserReport(int userId, int timestamp) {
        usersReported.put(userId, timestamp);
        reportGlobalTimes.add(timestamp);
        JSONArray reportCache = new JSONArray(reportGlobalTimes);
        preferences.edit().putString(GLOBAL_REPORT_CACHE, reportCache.toString()).apply();
    }

    /**
     * Times are compared in the units of Utility.getLocalTime; the limits treat 600 as ten minutes
     * and 86400 as a day.
     */
    public boolean canReportUser(int userId) {
        int time = Utility.getLocalTime();
        //The same user can only be reported once every 10 minutes
        if(usersReported.containsKey(userId)) {
            // For example, a report at 1000 blocks that user until a check at 1601, where 601 >
            // 600 clears the entry; at 1500 the check returns false.
            if(time - usersReported.get(userId) > 600) {
                usersReported.remove(userId);
            } else {
                return false;
            }
        }

        //And you can't send more than 5 reports per 10 minutes or 20 per day
        Iterator<Integer> iter = reportGlobalTimes.iterator();
        while(iter.hasNext()) {
            Integer t = iter.next();
            // Pruning here only changes the in-memory list; the stored copy is trimmed on the next
            // addUserReport.
            if(t + 86400 < time) {
                iter.remove();
            }
        }
        // For example, with reports at 1000, 1100, 1200, 1300 and 1400 and the time now 1500, the
        // count since 900 is 5, so reporting is refused until the report at 1000 falls out of the
        // ten-minute window.
        return countGlobalReportsSince(time - 600) < 5
                && countGlobalReportsSince(time - 86400) < 20;
    }

    /**
     * The blocked flag lets the same call both block and unblock.
     */
    public void blockUser(int fromUserId, boolean block, final Callback<Void> callback) {
        Bundle extraData = new Bundle();
        extraData.putInt("from_user_id", fromUserId);
        extraData.putBoolean("blocked", block);
        client.performRemoteCall("game/privacy/comments/set_blocked_user/", extraData, new VoidCallback(callback));
    }

    /**
     * Two minutes in milliseconds.
     */
    @Override
    protected long cacheExpiry() {
        return 60 * 2 * 1000;
    }

    @Override
    protected String cacheName() {
        return "profile_cache";
    }

    /**
     * Returns the scaled bitmap at once, while the upload itself finishes later through callback.
     */
    public Bitmap uploadAvatar(Bitmap original, final Callback<UploadHandle> callback) {
        // For example, a 1200x600 bitmap gives min(0.25, 0.5) = 0.25, so it becomes 300x150, while
        // a 200x100 bitmap gives 1.5, which is capped to 1 and left unchanged.
        float scale = Math.min(1.0f, Math.min(AVATAR_WIDTH / (float)original.getWidth(), AVATAR_HEIGHT / (float)original.getHeight()));
        final Bitmap scaled = Bitmap.createScaledBitmap(original, (int)(original.getWidth() * scale), (int)(original.getHeight() * scale), false);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, AVATAR_QUALITY, stream);

        Bundle extraData = new Bundle();
        // The declared file_size is the byte length of the compressed JPEG, the same bytes later
        // posted by uploadFile.
        extraData.putInt("file_size", stream.size());
        extraData.putString("filename", AVATAR_NAME);

        client.performRemoteCall("game/file/upload_image_start", extraData, new ModelListCallback<UploadHandle>(
                new Callback<ImmutableList<UploadHandle>>() {
                    @Override
                    public void onSuccess(final ImmutableList<UploadHandle> result) throws FriendlyException {
                        // uploadFile does blocking network I/O, so it runs off the main thread.
                        // Any exception, including an empty handle list at result.get(0), is sent
                        // back to the main thread as "Could not upload avatar".
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    uploadFile(stream.toByteArray(), result.get(0), callback);
                                } catch (final Exception e) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailure(new Failure("Could not upload avatar", e));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Failure failure) {
                        callback.onFailure(failure);
                    }
                }, UploadHandle.class));
        return scaled;
    }

    /**
     * Alphabet for the random multipart boundary.
     */
    private static final char[] validChars =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Builds the whole multipart body in memory, posts it to the handle's URL, and then moves to
     * the main thread to finish the upload or report failure.
     */
    private void uploadFile(byte[] image, final UploadHandle handle, final Callback<UploadHandle> callback) throws IOException, JSONException {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        supportedSchemes.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));

        HttpParams params = new BasicHttpParams();
        DefaultHttpClient httpClient = new DefaultHttpClient(
                new RemoteClientConnectionManager(params, supportedSchemes), params);
        URL url = new URL(handle.url);
        HttpHost host = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        // The scheme, host, port, path and query of handle.url are used here.
        HttpPost post = new HttpPost(url.getFile());

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(message);
        // 60 random alphanumeric characters, used to separate the parts of the body.
        char[] boundaryChars = new char[60];
        for(int i = 0; i < boundaryChars.length; i ++) {
            boundaryChars[i] = validChars[(int) (Math.random() * validChars.length)];
        }
        String boundary = new String(boundaryChars);

        post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Each entry in postParameters becomes its own text form field, written before the file
        // part.
        Iterator<String> iter = handle.postParameters.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            writer.write("--" + boundary + "\r\n");
            writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
            writer.write(handle.postParameters.getString(key));
            writer.write("\r\n");
        }
        // The file part is named by handle.keyField, and its content type is taken from the
        // handle's own Content-Type parameter.
        writer.write("--" + boundary + "\r\n");
        writer.write(String.format(Locale.US,
                "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                        + "Content-Type: %s\r\n\r\n",
                handle.keyField, AVATAR_NAME, handle.postParameters.get("Content-Type")));
        // The writer buffers text, so it must be flushed before the raw image bytes go straight
        // into message; otherwise the part headers would land after the image.
        writer.flush();

        message.write(image);

        writer.write("\r\n");
        // The trailing "--" closes the multipart body.
        writer.write("--" + boundary + "--\r\n");
        writer.flush();

        post.setEntity(new ByteArrayEntity(message.toByteArray()));
        final HttpResponse response = httpClient.execute(host, post);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Integer division accepts any 2xx; for example, 204 / 100 == 2 but 302 / 100 ==
                // 3.
                if (response.getStatusLine().getStatusCode() / 100 == 2) {
                    // The upload is only confirmed to the server after the file post succeeded,
                    // and the caller receives the handle only after that confirmation succeeds.
                    completeUpload(handle.fileId, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) throws FriendlyException {
                            callback.onSuccess(handle);
                        }

                        @Override
                        public void onFailure(Failure failure) {
                            callback.onFailure(failure);
                        }
                    });
                } else {
                    callback.onFailure(new Failure("Could not upload avatar"));
                }
            }
        });

    }

    /**
     * Tells the server that the file with fileId has been posted, which is the last step of
     * uploadAvatar.
     */
    private void completeUpload(long fileId, Callback<Void> callback) {
        Bundle extraData = new Bundle();
        extraData.putLong("file_id", fileId);
        client.performRemoteCall("game/file/upload_image_complete", extraData, new VoidCallback(callback));
    }
}
