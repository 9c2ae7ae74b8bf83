/*
 * Wraps the account-related remote calls: OAuth login, session resume, install reporting, account
 * reset, login-method lookup, marketing consent and logout. Login and unauthenticated calls go
 * through the base client, while the session-bound calls use the session and secure session
 * clients supplied by setSessionClients. Login runs on its own thread, times the request with a
 * Firebase Performance trace and, on a non-empty response, waits until the tech tree future is
 * done, updates the tree with the response and only then passes the response on.
 */
package ata.core.managers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.AbstractTechTree;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.collect.Lists;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends BaseRemoteManager {
	private static final String TAG = LoginManager.class.getName();
	private Thread loginThread;
	private Client sessionClient;
	private Client secureSessionClient;
	private final Future<AbstractTechTree> techTree;
	private Trace retrieveLoginPacketTrace;

	public LoginManager(Client client, Future<AbstractTechTree> techTree) {
		super(client);

		this.techTree = techTree;
	}

	/**
	 * Must be called before resumeConnection, updateMarketingConsent or resetAccount; until then
	 * resumeConnection reports an abort-retry failure.
	 */
	public void setSessionClients(Client sessionClient, Client secureSessionClient) {
		this.sessionClient = sessionClient;
		this.secureSessionClient = secureSessionClient;
	}

	public void resetAccount(final Callback<Void> callback) {
		resetAccount(null, callback);
	}

	/**
	 * Password is optional; when null no password entry is sent. The server reply is discarded and
	 * the callback receives null on success.
	 */
	public void resetAccount(String password, final Callback<Void> callback) {
		Bundle data = new Bundle();
		if(password != null)
			data.putString("password", password);
		data.putInt("channel_id", 16);

		secureSessionClient.performRemoteCall("game/registration/oauth/delete_game_user/", data, new Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) throws FriendlyException {
				callback.onSuccess(null);
			}

			@Override
			public void onFailure(Failure failure) {
				callback.onFailure(failure);
			}
		});
	}

	public void resumeConnection(String sessionToken, Callback<Void> callback) {
		Bundle data = new Bundle();
		data.putString("version", sessionToken);
		data.putString("client_version", Utility.getAppVersion());

		// A missing session is reported as a Failure through the callback rather than by throwing.
		if(sessionClient == null)
			callback.onFailure(new Failure(ErrorMessage.ABORT_RETRY.getMessage()));
		else
			sessionClient.performRemoteCall("game/login/android/resume_connection/", data, new VoidCallback(callback));
	}

	public void reportInstall() {
		// Scheduled with zero delay on the shared worker pool, so the call leaves the calling
		// thread; the outcome is only logged.
		ATAApplication.WORKERS.schedule(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				data.putString("client_information", Utility.getClientInformationMap());
				data.putInt("channel_id", 16);
				data.putString("client_id", ATAApplication.sharedApplication.getPackageName());
				client.performRemoteCall("game/login/report_install", data, new Callback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject result) throws FriendlyException {
						DebugLog.d(result.toString());
					}

					@Override
					public void onFailure(Failure failure) {
						DebugLog.w(failure.makeException());
					}
				});
			}
		}, 0, TimeUnit.SECONDS);
	}

	public void login(final String grantType, final Bundle loginBundle, final String version, final Callback<JSONObject> callback) {

		// Returns immediately; the request is built and sent on a new thread kept in loginThread.
		loginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data = new Bundle();
				data.putString("client_information", Utility.getClientInformationMap());
				data.putInt("channel_id", 16);
				data.putString("client_version", Utility.getAppVersion());
				data.putString("version", version);
				data.putString("scope", new JSONArray(Lists.newArrayList("all")).toString());
				data.putString("client_id", ATAApplication.sharedApplication.getPackageName());
				data.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
				data.putString("grant_type", grantType);
				// Added last, so any key in loginBundle replaces the same-named default set above,
				// such as grant_type or version.
				data.putAll(loginBundle);

				// Stored in a field so both callback paths can stop it when the response or
				// failure arrives.
				retrieveLoginPacketTrace = FirebasePerformance.getInstance().newTrace("Retrieve login packet");
				retrieveLoginPacketTrace.start();

				client.performRemoteCall("game/login/oauth/", data, new Callback<JSONObject>() {

					@Override
					public void onSuccess(final JSONObject result) throws FriendlyException {
						retrieveLoginPacketTrace.stop();
						// An empty response object skips the tech tree update and is forwarded
						// unchanged.
						if (result.length() > 0) {
							try {
								// While the tech tree future is unfinished, the whole handler is
								// re-run on the main thread every 100 ms. A FriendlyException
								// raised in a retry is turned into a failure for the callback,
								// because the posted runnable has no caller to throw to.
								if (!techTree.isDone()) {
									// check again in 0.1s
									final Handler handler =  new Handler(Looper.getMainLooper());
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											try {
												onSuccess(result);
											} catch (FriendlyException e) {
												Failure failure = e.makeFailure();
												onFailure(failure);
											}
										}
									}, 100);
									return;
								} else {
									// get does not block here because isDone was true; the tree is
									// updated from the login response before the callback sees it.
									techTree.get().update(result);
								}
							} catch ( JSONException e) {
								throw new FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
							} catch (InterruptedException e) {
								DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
								throw new FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
							} catch (ExecutionException e) {
								// A FriendlyException raised inside the tech tree task is rethrown
								// unchanged so its message reaches the user; any other cause is
								// wrapped with the tech-tree-load message.
								Throwable ex = e.getCause();
								DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
								if(ex != null && ex instanceof FriendlyException)
									throw (FriendlyException)ex;
								else
									throw new FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
							}
						}
						callback.onSuccess(result);
					}

					@Override
					public void onFailure(Failure failure) {
						retrieveLoginPacketTrace.stop();

						callback.onFailure(failure);
					}
				});
			}
		});

		loginThread.start();
	}
	
	public void getAtaIdLoginMethods(String emailOrUsername, final Callback<JSONObject> callback) {
		Bundle data = new Bundle();
		data.putString("username", emailOrUsername);
		
		// Forwards the raw response and any failure unchanged to the caller.
		client.performRemoteCall("game/login/get_ataid_login_methods", data, new Callback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject object) throws FriendlyException {
				callback.onSuccess(object);
			}

			@Override
			public void onFailure(Failure failure) {
				callback.onFailure(failure);
			}
			
		});
	}

	public void updateMarketingConsent(String email, boolean consented, Callback<Void> callback) {
		Bundle data = new Bundle();
		data.putString("email", email);
		data.putBoolean("consented", consented);
		sessionClient.performRemoteCall("game/login/update_marketing_consent", data, new VoidCallback(callback));
	}

	public void logout() {
		if (loginThread != null)
			loginThread = null;

		// Sends the logout call only when a session client exists; its result is ignored.
		if (sessionClient != null)
			sessionClient.performRemoteCall("game/logout/", new VoidCallback(null));
	}
	
}
