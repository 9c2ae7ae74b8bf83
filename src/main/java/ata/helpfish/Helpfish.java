/*
 * Keeps the support client's process-wide state in static fields: the Retrofit API built by init,
 * the user id, a main-thread handler and the listeners for the unread count. init must run first;
 * until then isInitialized is false, startPolling does nothing and getApi returns null. A resumed
 * screen calls startPolling, which syncs at once and then every 30 seconds on the main thread
 * until the same fragment calls endPolling. notifyUnreadMessagesNumberChanged, open only to the
 * package, passes a new count on to every registered listener.
 */
package ata.helpfish;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.ui.HelpfishFragment;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point of the support-ticket client: set up once the user is known, then hands out the
 * screens, the API and the unread-message count.
 */
public class Helpfish {

    /**
     * Time between two syncs while a Helpfish screen is resumed.
     */
    private static final long POLLING_INTERVAL = 30 * 1000;

    private static Application sApplication;
    private static HelpfishApi sApi;
    private static int sUserId;
    private static Handler sHandler;
    /**
     * The fragment that last started polling; only that fragment can stop the loop, so a screen
     * that ends late cannot cancel a newer screen's polling.
     */
    private static Fragment sPollingFragment;

    private static final List<OnNewMessagesNumberChangedListener> sListeners = new ArrayList<>();

    private static final Runnable sPoll = new Runnable() {
        @Override
        public void run() {
            HelpfishService.sync(sApplication, false);
            // Each run schedules the next, so one post keeps the loop going until removeCallbacks
            // takes the pending run away.
            sHandler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    private Helpfish() {
    }

    /**
     * Points the client at the ticket API for this user. The product token and the access token
     * go with every request; the local data is replaced by the user's tickets.
     */
    public static void init(Application application, String endpoint, String productToken,
                            int userId, String accessToken) {
        // The interceptor adds these headers to every request, so the API methods never take the
        // user or the tokens as parameters.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("X-Product-Token", productToken)
                        .header("X-User-Id", Integer.toString(userId))
                        .header("Authorization", "Bearer " + accessToken)
                        .build()))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint.endsWith("/") ? endpoint : endpoint + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        sApplication = application;
        sUserId = userId;
        sApi = retrofit.create(HelpfishApi.class);
        // The handler is bound to the main looper, so sPoll runs on the main thread whichever
        // thread called init.
        sHandler = new Handler(Looper.getMainLooper());

        HelpfishService.sync(application, true);
    }

    public static boolean isInitialized() {
        return sApi != null;
    }

    public static HelpfishApi getApi() {
        return sApi;
    }

    public static int getUserId() {
        return sUserId;
    }

    public static Fragment fragmentInstance() {
        return new HelpfishFragment();
    }

    /**
     * Syncs now and then every POLLING_INTERVAL until the same fragment ends it.
     */
    public static void startPolling(Fragment fragment) {
        if (!isInitialized()) {
            return;
        }
        sPollingFragment = fragment;
        // Removing first keeps a single loop: a second startPolling restarts the timer instead of
        // running two loops side by side.
        sHandler.removeCallbacks(sPoll);
        // Posted rather than run directly, so the first sync happens on the main thread after the
        // current message.
        sHandler.post(sPoll);
    }

    public static void endPolling(Fragment fragment) {
        if (sPollingFragment == fragment) {
            sPollingFragment = null;
            sHandler.removeCallbacks(sPoll);
        }
    }

    /**
     * The count from the last sync or read, 0 before initialization.
     */
    public static int getUnreadMessagesNumber() {
        return sApplication != null ? HelpfishSharedPreferences.getNumberOfUnreadMessages(sApplication) : 0;
    }

    public static void addOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener listener) {
        // Duplicates are ignored, so a listener is told once per change however often it
        // registers.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener listener) {
        sListeners.remove(listener);
    }

    static void notifyUnreadMessagesNumberChanged(int newMessagesNumber) {
        // Iterates over a copy, so a listener can remove itself or add another during the callback
        // without a ConcurrentModificationException.
        for (OnNewMessagesNumberChangedListener listener : new ArrayList<>(sListeners)) {
            listener.onNewMessagesNumberChanged(newMessagesNumber);
        }
    }
}
