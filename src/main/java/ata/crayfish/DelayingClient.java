/*
 * Remote OAuth client that holds calls back while it is not logged in and replays them once a
 * login succeeds. The loggedIn flag, guarded by the instance lock, decides whether
 * performRemoteCall and runAfterLogin send at once or queue into the two delay lists. A login
 * restarts either through resumeConnection, which waits on a future before replaying or calling
 * loginCall, or through LoginCallback when the server reports an expired session. retry() replays
 * the queued calls and posts queued runnables to the main thread, while abort() fails the queued
 * calls and drops the runnables. runningLogin keeps a second login from starting while one is in
 * flight.
 */
package ata.crayfish;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.crayfish.utility.CallbackFuture;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayingClient extends RemoteOAuthClient {

    private final List<RemoteCall> delayedCalls = new ArrayList<>();
    private final List<Runnable> delayedRunnables = new ArrayList<>();

    private final Callable<Boolean> loginCall;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true with consumer credentials; the host-and-port constructor sets it false so all
     * traffic queues until setAccessToken or a successful login.
     */
    private boolean loggedIn = true;
    /**
     * Volatile because worker threads clear it while resumeConnection and LoginCallback read it.
     */
    private volatile boolean runningLogin;

    public DelayingClient(String hostname, int port, String consumerKey, String consumerSecret, Callable<Boolean> loginCall) {
        super(hostname, port, consumerKey, consumerSecret);
        this.loginCall = loginCall;
    }

    public DelayingClient(String hostname, int port, Callable<Boolean> loginCall) {
        super(hostname, port, "", " ");
        this.loggedIn = false;
        this.loginCall = loginCall;
    }

    /**
     * Stores the token and builds an HMAC-SHA256 key from the secret's UTF-8 bytes, then flushes
     * everything queued while logged out.
     */
    public synchronized void setAccessToken(String accessToken, String accessTokenSecret) {
        this.accessToken = accessToken;
        loggedIn = true;

        try {
            secretKey = new SecretKeySpec(accessTokenSecret.getBytes("utf-8"), "HmacSHA256");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap is not expected to
            // run.
            throw new RuntimeException(e);
        }

        retry();
    }

    @Override
    public void performRemoteCall(final String path, final Bundle params, final Map<String, String> headers, final Callback<JSONObject> callback) {
        final RemoteCall call = new RemoteCall();
        call.path = path;
        call.params = params;
        call.headers = headers;
        call.callback = callback;

        // The check and the enqueue share the lock so a call cannot be lost between a logout and
        // queuing; the send itself happens outside the lock.
        synchronized (this) {
            if (!loggedIn) {
                delayedCalls.add(call);
                return;
            }
        }
        // Wrapping the callback lets a session-expired reply put this same call back in the queue
        // instead of failing it.
        super.performRemoteCall(path, params, headers, new LoginCallback(call));
    }

    @Override
    public void performBinaryRemoteCall(final String path, final Bundle params, final Map<String, String> headers, final Callback<InputStream> callback) {
        // Binary calls are not wrapped in LoginCallback, so an expired session on one is passed to
        // the caller as an ordinary failure.
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                DelayingClient.super.performBinaryRemoteCall(path, params, headers, callback);
            }
        });
    }

    /**
     * Marks the client logged out so new calls queue, then waits for the future on a pool thread
     * because get() blocks; success replays the queue, a failure runs loginCall.
     */
    public synchronized void resumeConnection(final CallbackFuture<Void> resumed) {
        if (runningLogin) {
            // If in the process of logging in, don't do anything
            return;
        }
        if (!loggedIn) {
            throw new IllegalStateException("Cannot resume connection while not logged in");
        }

        loggedIn = false;
        runningLogin = true;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallbackFuture.CallbackResult result;
                try {
                    result = resumed.get();
                    if (result.failure == null) {
                        runningLogin = false;
                        retry();
                    } else {
                        runLogin(result.failure);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // Unable to log in
                    runLogin(new RemoteClient.Failure("Unable to log in"));
                }
            }
        };

        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * Logged in: runs immediately on the calling thread; otherwise it is queued and later posted
     * to the main looper by retry().
     */
    public synchronized void runAfterLogin(final Runnable runnable) {
        if (loggedIn) {
            runnable.run();
        } else {
            delayedRunnables.add(runnable);
        }
    }

    private synchronized void retry() {
        // Must be set before replaying, or each replayed performRemoteCall would queue itself
        // again into the list being iterated.
        loggedIn = true;
        for (RemoteCall call : delayedCalls) {
            performRemoteCall(call.path, call.params, call.headers, call.callback);
        }
        for (Runnable runnable : delayedRunnables) {
            handler.post(runnable);
        }
        delayedCalls.clear();
        delayedRunnables.clear();
    }

    /**
     * Only the queued calls hear about the failure; queued runnables are dropped without running,
     * and loggedIn stays false, so later calls keep queuing.
     */
    private synchronized void abort(RemoteClient.Failure failure) {
        for (RemoteCall call : delayedCalls) {
            call.callback.onFailure(failure);
        }
        delayedCalls.clear();
        delayedRunnables.clear();
    }

    /**
     * Runs loginCall on a worker thread; a false result or an exception fails the queued calls on
     * the main thread with the failure that started the login.
     */
    private void runLogin(final RemoteClient.Failure failure) {
        ATAApplication.WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean success = loginCall.call();
                    synchronized (DelayingClient.this) {
                        if (success) {
                            retry();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    abort(failure);
                                }
                            });
                        }
                        runningLogin = false;
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            abort(failure);
                        }
                    });
                } finally {
                    runningLogin = false;
                }
            }
        });
    }

    private class LoginCallback implements Callback<JSONObject> {
        private final RemoteCall call;

        public LoginCallback(RemoteCall call) {
            this.call = call;
        }

        @Override
        public void onSuccess(JSONObject response) throws FriendlyException {
            call.callback.onSuccess(response);
        }

        @Override
        public void onFailure(final RemoteClient.Failure failure) {
            // Only a server failure whose JSON "exception" text contains "Session expired"
            // triggers a new login; every other failure goes straight to the caller.
            if (failure instanceof ServerFailure) {
                ServerFailure serverFailure = (ServerFailure) failure;
                try {
                    if (serverFailure.response.has("exception") &&
                            serverFailure.response.getString("exception").contains("Session expired")) {
                        synchronized (DelayingClient.this) {
                            loggedIn = false;
                            delayedCalls.add(call);
                            // Several calls can expire at once; each is queued, but only the first
                            // starts a login.
                            if (!runningLogin) {
                                runningLogin = true;
                                runLogin(failure);
                            }
                        }
                    } else {
                        call.callback.onFailure(failure);
                    }
                } catch (JSONException e) {
                    // An exception occurred reading the server failure, just pass it along
                    DebugLog.e("TAG", "JSONException reading failure", e);
                    call.callback.onFailure(failure);
                }
            } else {
                call.callback.onFailure(failure);
            }
        }
    }

    /**
     * Holds one call's arguments so retry() can resend it or abort() can fail it.
     */
    private static class RemoteCall<JSONObject> {
        Bundle params;
        String path;
        Map<String, String> headers;
        Callback<JSONObject> callback;
    }
}
