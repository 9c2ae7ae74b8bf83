/*
 * Runs the support-chat work of creating tickets, sending and deleting messages, syncing and
 * marking tickets read as a started background service. The public static methods pack their
 * arguments into intent extras and start the service, and onStartCommand hands each action to a
 * private method that builds an RxJava chain. Each chain does local database work on one handler
 * thread and network calls on another, and delivers results on the main thread. The field
 * mRequestsProcessing counts the requests still running, and the service stops itself when the
 * last chain terminates. The static flag sUserInfoSent makes the device details be sent before the
 * first API call.
 */
package ata.helpfish;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import ata.helpfish.data.HelpfishData;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;
import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.UserDetails;

import com.annimon.stream.Stream;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;

public class HelpfishService extends Service {

    private static final String TAG = HelpfishService.class.getSimpleName();

    private static final String ACTION_CREATE_TICKET = "ata.helpfish.ACTION_CREATE_TICKET";

    private static final String ACTION_SEND_MESSAGE = "ata.helpfish.ACTION_SEND_MESSAGE";

    private static final String ACTION_DELETE_MESSAGE = "ata.helpfish.ACTION_DELETE_MESSAGE";

    private static final String ACTION_SYNC = "ata.helpfish.ACTION_SYNC";

    private static final String ACTION_UPDATE_LAST_READ_TIMESTAMP = "ata.helpfish.ACTION_UPDATE_LAST_READ_TIMESTAMP";

    private static final String EXTRA_MESSAGE = "ata.helpfish.EXTRA_MESSAGE";

    private static final String EXTRA_TICKET_ID = "ata.helpfish.EXTRA_TICKET_ID";

    private static final String EXTRA_MESSAGE_ID = "ata.helpfish.EXTRA_MESSAGE_ID";

    private static final String EXTRA_IS_FULL = "ata.helpfish.EXTRA_IS_FULL";

    private static final String EXTRA_TIMESTAMP = "ata.helpfish.EXTRA_TIMESTAMP";

    private static final String EXTRA_RECEIVER = "ata.helpfish.EXTRA_RECEIVER";

    /**
     * The receiver travels inside the intent as a Parcelable and gets either the stored ticket or
     * a failure carrying the server's error text; it may be null when the caller wants no answer.
     */
    public static void createTicket(@NonNull Context context, @NonNull String message, @Nullable Receiver<Ticket> receiver) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_MESSAGE, message);
        extras.putParcelable(EXTRA_RECEIVER, receiver);
        startService(context, ACTION_CREATE_TICKET, extras);
    }

    public static void sendMessage(@NonNull Context context, long ticketId, @NonNull String message) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_TICKET_ID, ticketId);
        extras.putString(EXTRA_MESSAGE, message);
        startService(context, ACTION_SEND_MESSAGE, extras);
    }

    public static void deleteMessage(@NonNull Context context, long ticketId, long messageId) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_TICKET_ID, ticketId);
        extras.putLong(EXTRA_MESSAGE_ID, messageId);
        startService(context, ACTION_DELETE_MESSAGE, extras);
    }

    public static void sync(@NonNull Context context, boolean isFull) {
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_IS_FULL, isFull);
        startService(context, ACTION_SYNC, extras);
    }

    public static void updateLastReadTimestamp(@NonNull Context context, long ticketId, long timestamp) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_TICKET_ID, ticketId);
        extras.putLong(EXTRA_TIMESTAMP, timestamp);
        startService(context, ACTION_UPDATE_LAST_READ_TIMESTAMP, extras);
    }

    @SuppressWarnings("SameParameterValue")
    private static void startService(@NonNull Context context, @NonNull String action) {
        startService(context, action, null);
    }

    /**
     * Requests made before Helpfish is initialized are dropped with a warning, because onCreate
     * takes the API from Helpfish and would have nothing to use.
     */
    private static void startService(@NonNull Context context, @NonNull String action, @Nullable Bundle extras) {
        if (!Helpfish.isInitialized()) {
            Log.w(TAG, "Won't start the service, is not initialized yet");
            return;
        }
        // The intent names this class explicitly and carries the action string, which
        // onStartCommand switches on.
        Intent intent = new Intent(action, null, context, HelpfishService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    /**
     * Two separate loopers keep database work and network calls apart, so a slow request never
     * holds up local reads and writes.
     */
    private HandlerThread mLocalDbThread;
    private HandlerThread mRemoteApiThread;
    private Scheduler mLocalDbScheduler;
    private Scheduler mRemoteApiScheduler;
    /**
     * Counts the requests that have started but not yet terminated; it is guarded by this object's
     * monitor and reaching zero stops the service.
     */
    private int mRequestsProcessing = 0;
    private HelpfishApi mApi;

    /**
     * Static, so it outlives a single service instance and the details are sent at most once per
     * process after a success. Requests that start before the first send completes each send the
     * details again.
     */
    private static volatile boolean sUserInfoSent = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mLocalDbThread = new HandlerThread("helpfish-local-db");
        mLocalDbThread.start();
        mLocalDbScheduler = AndroidSchedulers.from(mLocalDbThread.getLooper());
        mRemoteApiThread = new HandlerThread("helpfish-remote-api");
        mRemoteApiThread.start();
        mRemoteApiScheduler = AndroidSchedulers.from(mRemoteApiThread.getLooper());
        mApi = Helpfish.getApi();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service only through startService.
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // A null intent or a missing action returns before the counter is incremented, so no
        // onDone call is owed for it.
        if (action == null) {
            return START_NOT_STICKY;
        }

        Log.d(TAG, "onStartCommand, action=" + action);

        // The increment has to happen before dispatch, because a chain may finish on another
        // thread and call onDone right away.
        synchronized (this) {
            mRequestsProcessing++;
        }

        switch (action) {
            case ACTION_CREATE_TICKET:
                // Missing long extras read as 0 and missing booleans as false, so a malformed
                // intent still reaches its handler with these defaults.
                createTicket(intent.getStringExtra(EXTRA_MESSAGE), intent.getParcelableExtra(EXTRA_RECEIVER));
                break;
            case ACTION_SEND_MESSAGE:
                sendMessage(intent.getLongExtra(EXTRA_TICKET_ID, 0), intent.getStringExtra(EXTRA_MESSAGE));
                break;
            case ACTION_DELETE_MESSAGE:
                deleteMessage(intent.getLongExtra(EXTRA_TICKET_ID, 0), intent.getLongExtra(EXTRA_MESSAGE_ID, 0));
                break;
            case ACTION_SYNC:
                sync(intent.getBooleanExtra(EXTRA_IS_FULL, false));
                break;
            case ACTION_UPDATE_LAST_READ_TIMESTAMP:
                updateLastReadTimestamp(intent.getLongExtra(EXTRA_TICKET_ID, 0), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
                break;
            default:
                Log.w(TAG, "Unknown action: " + action);
                // An unknown action starts no chain, so onDone is called here to balance the
                // increment above.
                onDone();
                break;
        }

        // START_NOT_STICKY means the system will not recreate the service after its process is
        // killed, so in-flight requests are simply lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // quit() discards any work still queued on these loopers, so chains not yet finished when
        // the service is destroyed never complete.
        mLocalDbThread.quit();
        mRemoteApiThread.quit();
    }

    /**
     * The user details are sent first, then the ticket is created on the API thread, stored on the
     * database thread and reported to the receiver on the main thread. onDone runs on success or
     * error.
     */
    private void createTicket(@NonNull String message, @Nullable ResultReceiver receiver) {
        Log.d(TAG, "createTicket");
        //noinspection ResultOfMethodCallIgnored
        sendUserInfoIfNeeded()
                .flatMap(stub -> mApi.createTicket(message))
                .subscribeOn(mRemoteApiScheduler)
                .observeOn(mLocalDbScheduler)
                .map(remoteTicket -> store(remoteTicket, false))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ticket -> Receiver.sendResult(receiver, ticket))
                .doOnError(throwable -> Receiver.sendFailed(receiver, extractErrorMessage(throwable)))
                .doOnTerminate(HelpfishService.this::onDone)
                .subscribe(Actions.empty(), throwable -> Log.d(TAG, "Creating ticket error", throwable));
    }

    private void sendMessage(final long ticketId, @NonNull String content) {
        Log.d(TAG, "sendMessage");
        // The placeholder has local and remote ids 0 and 0 in its fifth argument. Messages
        // converted from the server get 1 there and a failed send gets 2.
        final Message placeholderMessage = new Message(0, 0, ticketId,
                System.currentTimeMillis(), 0, 1, content);
        //noinspection ResultOfMethodCallIgnored
        Observable.just(HelpfishData.insert(this, placeholderMessage))
                .subscribeOn(mLocalDbScheduler)
                .observeOn(mRemoteApiScheduler)
                .map(message -> message.id)
                .flatMap(localMessageId -> sendUserInfoIfNeeded()
                                .flatMap(stub -> mApi.sendMessage(ticketId, content)).onErrorReturn(throwable -> null),
                        Pair::new)
                .observeOn(mLocalDbScheduler)
                .doOnNext(pair -> { // error occurred
                    // The placeholder row is rewritten with the same local id, timestamp and
                    // content but with 2 in its fifth argument, and the null pair is then filtered
                    // out below.
                    if (pair.second == null) {
                        long localMessageId = pair.first;
                        Message errorMessage = new Message(localMessageId, 0, placeholderMessage.ticketId,
                                placeholderMessage.timestamp, 2, 1,
                                placeholderMessage.content);
                        HelpfishData.update(this, errorMessage);
                    }
                })
                .filter(pair -> pair.second != null)
                .map(pair -> castToMessage(pair.first, pair.second))
                .doOnNext(message -> HelpfishData.update(this, message))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> showDebugToast("Sending message failed"))
                .doOnTerminate(HelpfishService.this::onDone)
                .subscribe(Actions.empty(), throwable -> Log.d(TAG, "Sending message error", throwable));
    }

    /**
     * The empty observable only completes, so the delete runs in doOnCompleted on the database
     * thread and no item ever flows.
     */
    private void deleteMessage(long ticketId, long messageId) {
        //noinspection ResultOfMethodCallIgnored
        Observable.<Void>empty()
                .doOnCompleted(() -> HelpfishData.delete(HelpfishService.this, ticketId, messageId))
                .subscribeOn(mLocalDbScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> showDebugToast("Deleting message failed"))
                .doOnTerminate(HelpfishService.this::onDone)
                .subscribe(Actions.empty(), throwable -> Log.d(TAG, "Deleting message error", throwable));
    }

    private void sync(final boolean isFull) {
        Log.d(TAG, "sync");
        // A full sync passes 0, which asks the server for everything. Otherwise the stored value
        // in milliseconds is divided by 1000 below; for example 5999 becomes 5 seconds.
        final long lastSynced = isFull ? 0 : HelpfishSharedPreferences.getLastSynced(HelpfishService.this);
        //noinspection ResultOfMethodCallIgnored
        Observable.just(null)
                .doOnNext(stub -> {
                    // A full sync erases local data before the fetch, so a failed fetch leaves the
                    // store empty.
                    if (isFull) {
                        HelpfishData.erase(HelpfishService.this);
                    }
                })
                .subscribeOn(mLocalDbScheduler)
                .observeOn(mRemoteApiScheduler)
                .flatMap(stub -> sendUserInfoIfNeeded())
                .flatMap(stub -> mApi.getTickets(lastSynced / 1000))
                .observeOn(mLocalDbScheduler)
                .doOnNext(ticketsResultCO -> HelpfishSharedPreferences.updateLastSynced(HelpfishService.this,
                        ticketsResultCO.getTimestamp()))
                .flatMap(ticketsResultCO -> Observable.from(ticketsResultCO.results))
                .doOnNext(ticket -> store(ticket, true))
                .ignoreElements()
                .defaultIfEmpty(null)
                .map(stub -> HelpfishData.getUnreadMessagesCount(HelpfishService.this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Helpfish::notifyUnreadMessagesNumberChanged)
                .doOnNext(numberOfUnreadMessages -> HelpfishSharedPreferences.updateNumberOfUnreadMessages(
                        HelpfishService.this, numberOfUnreadMessages))
                .doOnTerminate(HelpfishService.this::onDone)
                .subscribe(Actions.empty(), throwable -> Log.d(TAG, "Sync error", throwable));
    }

    /**
     * Returns an observable the callers flatMap past. When the flag is set it is a single null
     * item; otherwise it is the sendDetails call, whose error ends the caller's chain.
     */
    private Observable<Void> sendUserInfoIfNeeded() {
        Log.d(TAG, "sendUserInfoIfNeeded");
        if (sUserInfoSent) {
            Log.d(TAG, "   has been sent already");
            return Observable.just(null);
        } else {
            String deviceInfo = Build.BRAND + ' ' + Build.MODEL;
            String osInfo = "Android " + Build.VERSION.RELEASE;
            // Stays "0" if the package lookup fails. Otherwise it reads like "1.2(12)" for version
            // name 1.2 and version code 12.
            String appVersion = "0";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                //noinspection ConstantConditions
                appVersion = String.format("%s(%d)", packageInfo.versionName, packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            UserDetails details = new UserDetails(deviceInfo, osInfo, appVersion);
            Log.d(TAG, "   sending, details=" + details);

            // The flag is set only when the call completes, so a failed send is retried by the
            // next request.
            return mApi.sendDetails(Helpfish.getUserId(), details)
                    .doOnCompleted(() -> sUserInfoSent = true);
        }
    }

    /**
     * The local timestamp and unread count are updated first and announced on the main thread, so
     * the display changes before the network call, which may still fail.
     */
    private void updateLastReadTimestamp(final long ticketId, final long lastReadTimestamp) {
        Log.d(TAG, "updateLastReadTimestamp");
        //noinspection ResultOfMethodCallIgnored
        Observable.just(new Pair<>(ticketId, lastReadTimestamp))
                .doOnNext(pair -> HelpfishData.updateLastReadTimestamp(HelpfishService.this, pair.first, pair.second))
                .map(pair -> new Pair<>(pair, HelpfishData.getUnreadMessagesCount(HelpfishService.this)))
                .subscribeOn(mLocalDbScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pair -> Helpfish.notifyUnreadMessagesNumberChanged(pair.second))
                .map(pair -> pair.first)
                .observeOn(mRemoteApiScheduler)
                .flatMap(pair -> sendUserInfoIfNeeded(), (pair, stub) -> pair)
                .flatMap(pair -> mApi.updateLastReadTime(pair.first, pair.second / 1000),
                        (pair, stub) -> pair)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(HelpfishService.this::onDone)
                .subscribe(Actions.empty(), throwable -> Log.d(TAG, "Update last read timestamp error", throwable));
    }

    /**
     * Synchronized with the increment in onStartCommand because chains terminate on whichever
     * thread they end on; stopSelf only when no request is left running.
     */
    private synchronized void onDone() {
        mRequestsProcessing--;
        Log.d(TAG, "onDone, processing=" + mRequestsProcessing);

        if (mRequestsProcessing == 0) {
            stopSelf();
        }
    }

    /**
     * Messages are inserted or ignored, so rows already stored locally are left untouched. The
     * ticket is then inserted, or upserted when doUpdate is true, and the stored ticket is
     * returned.
     */
    private Ticket store(RemoteTicket remoteTicket, boolean doUpdate) {
        Stream.of(remoteTicket.messages)
                .map(this::castToMessage)
                .forEach(message -> HelpfishData.insertOrIgnore(this, message));
        Ticket localTicket = new Ticket(remoteTicket.id, remoteTicket.status,
                remoteTicket.getLastReadTimestamp(), 0, null);
        return doUpdate ? HelpfishData.insertOrUpdate(this, localTicket)
                : HelpfishData.insert(this, localTicket);
    }

    /**
     * A local id of 0 is used for messages that have no local row yet.
     */
    private Message castToMessage(RemoteMessage remoteMessage) {
        return castToMessage(0, remoteMessage);
    }

    /**
     * The fifth argument is 1 for every message built from server data.
     */
    private Message castToMessage(long localId, RemoteMessage remoteMessage) {
        return new Message(localId, remoteMessage.id, remoteMessage.ticketId,
                remoteMessage.getTimestamp(), 1, remoteMessage.type, remoteMessage.content);
    }

    /**
     * Returns the "detail" string from an HTTP error body, e.g. "Not allowed" from {"detail":"Not
     * allowed"}. It gives null for non-HTTP errors, a missing body, an unreadable body or a body
     * without that key.
     */
    private String extractErrorMessage(Throwable throwable) {
        String errorMessage = null;
        if (throwable != null && throwable instanceof HttpException) {
            Response response = ((HttpException) throwable).response();
            if (response != null) {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        String json = errorBody.string();
                        errorMessage = new JSONObject(json).getString("detail");
                    } catch (IOException | JSONException ignored) {
                    }
                }
            }
        }
        return errorMessage;
    }

    private void showDebugToast(String text) {
    }

    /**
     * Subclasses are given a Handler so that onResult or onFailed run on its thread. Because
     * ResultReceiver is Parcelable, an instance can ride in the service intent.
     */
    public static abstract class Receiver<T extends Parcelable> extends ResultReceiver {

        private static String EXTRA_RESULT = "ata.helpfish.EXTRA_RESULT";
        private static String EXTRA_ERROR_MESSAGE = "ata.helpfish.EXTRA_ERROR_MESSAGE";
        private static int RESULT_OK = 0;
        private static int RESULT_FAILED = 1;

        /**
         * The result is wrapped in a Bundle under EXTRA_RESULT with code RESULT_OK, which
         * onReceiveResult unpacks with the same key.
         */
        private static <T extends Parcelable> void sendResult(ResultReceiver receiver, @NonNull T result) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_RESULT, result);
            receiver.send(RESULT_OK, data);
        }

        /**
         * The error text may be null, in which case onFailed receives null.
         */
        private static void sendFailed(ResultReceiver receiver, String errorMessage) {
            Bundle data = new Bundle();
            data.putString(EXTRA_ERROR_MESSAGE, errorMessage);
            receiver.send(RESULT_FAILED, data);
        }

        public Receiver(Handler handler) {
            super(handler);
        }

        protected abstract void onResult(@NonNull T result);

        protected abstract void onFailed(@Nullable String errorMessage);

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            // Result codes other than the two defined ones are ignored.
            if (resultCode == RESULT_OK) {
                //noinspection unchecked
                onResult(resultData.<T>getParcelable(EXTRA_RESULT));
            } else if (resultCode == RESULT_FAILED) {
                onFailed(resultData.getString(EXTRA_ERROR_MESSAGE));
            }
        }
    }
}
