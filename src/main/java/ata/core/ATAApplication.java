/*
 * Base application that builds remote clients from manifest metadata, loads the tech tree on a
 * background thread while logging in, and on success stores tokens, creates the session client and
 * managers, records clock drift and registers for push notifications. setupApplication starts this
 * flow; its login callback waits for the tree future, then calls processLoginPacket before the
 * caller's callback. pausePolling and onRestart pair to stop and resume the connection. Subclasses
 * supply the tech tree, its database helper and database creation.
 */
package ata.core;

import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.AndroidStoreManager;
import ata.core.managers.LoginManager;
import ata.core.managers.PushNotificationManager;
import ata.core.notifications.PushNotificationRegister;
import ata.core.util.AbstractDbHelper;
import ata.core.util.AbstractTechTree;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ATAApplication extends Application {
	/**
	 * Shared scheduled pool passed to push registration; pausePolling shuts it down.
	 */
	public static ScheduledExecutorService WORKERS = Executors
			.newScheduledThreadPool(3);
	public static String TAG = ATAApplication.class.getSimpleName();

	/**
	 * Set first in onCreate so other code can reach the application statically.
	 */
	public static ATAApplication sharedApplication;
	/**
	 * One thread, so tech tree builds never run in parallel.
	 */
	private static ExecutorService techTreeWorker = Executors
			.newSingleThreadExecutor();
	public Client remoteClient; // backend api for games
	public MetaData metaData;
	public Client sessionClient; // backend api for games
	public LoginManager loginManager;

	public Client mediaRemoteClient; // backend api for media
	public AbstractTechTree techTree;
	public AndroidStoreManager androidStoreManager;
	public PushNotificationManager pushNotificationManager;
	/**
	 * Local time minus server time. Local 1000, server 990 gives 10; local 1005 then maps to
	 * server 995.
	 */
	public long clockDrift;
	public Trace overallLoginTimeTrace;
	private boolean loggedIn;
	private boolean wasLoggedIn;

	/**
	 * Set when login yields only a refresh token or a tutorial flag.
	 */
	private boolean noAccount = false;

	@Override
	public void onCreate() {
		ATAApplication.sharedApplication = this;

        // Started here and not stopped in this class.
        overallLoginTimeTrace = FirebasePerformance.getInstance().newTrace("Overall Login time");
        overallLoginTimeTrace.start();
		metaData = new MetaData(this);


		this.remoteClient = new RemoteClient(metaData.serverUrl(), metaData.serverPort());
		// Media client uses plain http on port 80 with GET.
		this.mediaRemoteClient = new RemoteClient("http", metaData.mediaUrl(), 80, RemoteClient.Method.GET);

		FirebaseCrashlytics.getInstance().setCustomKey("realm", metaData.realm());

		super.onCreate();
	}

	/**
	 * common entry point. creates the techtree (using setupTechTree) and logs in.
	 *
	 * @return true if the app is already logged in. false otherwise.
	 */
	synchronized public boolean setupApplication(String loginId, final Bundle info,
			final RemoteClient.Callback<JSONObject> fcb) {
		// Already logged in: no new login or tree load is started.
		if (loggedIn) return true;
		final Resources res = getResources();

		// The cache file is tied to the app version, so an update starts without a cache.
		final File cache = new File(getCacheDir(), "techtree-" + Utility.getAppVersion());
		String currentVersion;

		// With no cache, or a required database file missing, the database file is removed and the
		// manifest version is used; otherwise the saved version for this app version is used,
		// defaulting to the manifest.
		if (!cache.exists() || (metaData.useTechTreeDatabase() && !AbstractDbHelper.internalDatabaseFileExists(getApplicationContext(), false))) {
			AbstractDbHelper.deleteInternalDatabaseFile(getApplicationContext());
			currentVersion = metaData.techtreeVersion();
		} else {
			currentVersion = getSharedPreferences("tech_tree_prefs", MODE_PRIVATE).getString("version-" + Utility.getAppVersion(), metaData.techtreeVersion());
		}

		final String version = currentVersion;

		FutureTask<AbstractTechTree> treeCreator = new FutureTask<AbstractTechTree>(
				new Callable<AbstractTechTree>() {
					@Override
					public AbstractTechTree call() throws FriendlyException {
                        try {
                            return setupTechTree(res, cache, version);
                        } catch (Exception e) {
                            // Clearing the saved versions makes the next attempt fall back to the
                            // manifest version.
                            getSharedPreferences("tech_tree_prefs", MODE_PRIVATE).edit().clear().apply();
                            if (e instanceof FriendlyException) {
                                throw (FriendlyException) e;
                            } else {
                                throw new FriendlyException(ErrorMessage.TECH_TREE_READ.getMessage(), e);
                            }
                        }
                    }
				});
		// The tree loads concurrently with login; LoginManager also gets the future.
		techTreeWorker.execute(treeCreator);
		ResponseHooks.reset();
		// login with server
		loginManager = new LoginManager(remoteClient, treeCreator);
		loginManager.login(loginId, info, version, new RemoteClient.Callback<JSONObject>() {
			public void onSuccess(JSONObject result) throws FriendlyException {
				try {
					// Blocks until the tree is ready; a failed build arrives as ExecutionException
					// and is reported as a login retry.
					techTree = treeCreator.get();
				} catch (InterruptedException e) {
					throw new FriendlyException(ErrorMessage.LOGIN_RETRY.getMessage(), e);
				} catch (ExecutionException e) {
					throw new FriendlyException(ErrorMessage.LOGIN_RETRY.getMessage(), e);
				}
				processLoginPacket(result);
				fcb.onSuccess(result);
			}

			public void onFailure(Failure t) {
				Log.d(TAG, "login failed " + t.friendlyMessage);
				fcb.onFailure(t);
			}
		});

		// False means login has started; the outcome arrives through fcb.
		return false;
	}

	/**
	 * Login with server was successful.
	 */
	public void processLoginPacket(JSONObject loginResponse)
			throws FriendlyException {
		getResources();

		String refreshToken;
		try {
			// A missing refresh token throws JSONException and fails the login. The token is
			// stored only when it differs from the stored one.
			refreshToken = loginResponse.getString("refresh_token");
			// check if we need to store the refresh token
			if (!refreshToken
					.equals(AccountAuthenticator.refreshToken(this, metaData.serverUrl())))
				AccountAuthenticator.updateRefreshToken(this, metaData.serverUrl(),
						refreshToken);
		} catch (JSONException e) {
			throw new FriendlyException(
					"Unable to login. Please try again.", e);
		} catch (SecurityException e) {
			throw new FriendlyException(
					"Please re-install application.", e);
		}

		// The refresh token is already required above, so this is taken when access_token is
		// absent or tutorial is true; loggedIn is then left unchanged.
		if ((loginResponse.has("refresh_token") && !loginResponse
				.has("access_token"))
				|| loginResponse.optBoolean("tutorial")) {
			noAccount = true;
		} else {
			noAccount = false;
			String accessToken;
			String macKey;
			try {
				accessToken = loginResponse.getString("access_token");
				macKey = loginResponse.getString("mac_key");
			} catch (JSONException e) {
				throw new FriendlyException(
						ErrorMessage.LOAD_GAME_SESSION.getMessage(),
						e);
			}
			// Built through the overridable setupSessionClient so subclasses can change the client
			// type.
			sessionClient = setupSessionClient(metaData.serverUrl(), metaData.serverPort(),
					accessToken, macKey);
			setupManagers(sessionClient);

			try {
				// there are times when the server does not return a server time
				if (loginResponse.has("server_time"))
					clockDrift = Utility.getLocalTime()
							- loginResponse.getLong("server_time");
			} catch (JSONException e) {
				throw new FriendlyException("temporary error",
						e);
			}

            PushNotificationRegister registrar = new PushNotificationRegister(this, pushNotificationManager, metaData, WORKERS);
			registrar.register();

			// Only the full-account path marks the app logged in.
			loggedIn = true;
			wasLoggedIn = true;
		}
	}

	protected Client setupSessionClient(String serverUrl, int serverPort,
			String accessToken, String macKey) {
		return new RemoteOAuthClient(serverUrl, serverPort, accessToken,
				macKey);
	}

	protected void setupManagers(Client client) {
		// The same client fills both session slots.
		loginManager.setSessionClients(client, client);
		pushNotificationManager = new PushNotificationManager(client);
	}

	public AbstractTechTree setupTechTree(Resources res, File cache,
			String version) throws FriendlyException {
		// A null or non-numeric version throws NumberFormatException; inside the loader's callable
		// it becomes a tech tree read error.
		int ver = Integer.valueOf(version);
		AbstractDbHelper cacheDb = null;
		FileInputStream fis;
		ObjectInputStream ois;
		AbstractTechTree tree;

		if (metaData.useTechTreeDatabase()) {
			cacheDb = createTechTreeDb();
		}
		boolean exists = cache.exists();
		if (!exists) {
			// No cache: the subclass builds the tree from resources.
			tree = createTechTree(res);
		} else {// check cache
			fis = null;
			ois = null;

			try {
				fis = new FileInputStream(cache);
				ois = new ObjectInputStream(new BufferedInputStream(fis));

				// Any deserialization failure deletes the cache and throws, so the next run
				// rebuilds.
				tree = (AbstractTechTree) ois.readObject();
			} catch (Exception e) {
				// delete the unreadable cache file
				cache.delete();
				throw new FriendlyException(ErrorMessage.CACHE.getMessage(), e);
			} finally {
				if (ois != null) {
					try {
						// Closing the object stream also closes the file stream beneath it.
						ois.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}

		}
		// check if we got the tree
		if (tree == null) {
			cache.delete();
			throw new FriendlyException(ErrorMessage.CACHE.getMessage());
		}
		if (metaData.useTechTreeDatabase()) {
			FirebaseCrashlytics.getInstance()
					.setCustomKey("cachedTechDbTreeVersion", String.valueOf(cacheDb.getVersion()));
			// Required version 5 with database version 4 removes the cached tech tree files and
			// fails.
			if (ver > cacheDb.getVersion()) {
				tree.removeCachedTechtreeFiles();
				throw new FriendlyException(
						"Tech tree db version lagged behind!");
			}
		}

		return tree;
	}

	synchronized public void pausePolling() {
		// shutdownNow interrupts running tasks and drops queued ones.
		WORKERS.shutdownNow();
		loginManager.logout();
		loggedIn = false;
	}

	/**
	 * this should pair with pausePolling(). Should be called in
	 * Activity.onRestart
	 *
	 */
	public void onRestart(final RemoteClient.Callback<Void> fcb) {
		resumeConnection(fcb);
	}

	private void resumeConnection(final RemoteClient.Callback<Void> fcb) {
		// setupApplication never ran, so there is no login to resume.
		if (loginManager == null)
			fcb.onFailure(new Failure("Setup failed. Restart info."));
		else {
			// Prefers the loaded tree's version over the manifest's.
			if (techTree != null)
				loginManager.resumeConnection(techTree.getVersion(), fcb);
			else
				loginManager.resumeConnection(metaData.techtreeVersion(), fcb);
		}
	}

	synchronized public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean wasLoggedIn() {
		return wasLoggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * tell the app to restart to prepare for another call to setupApplication
	 */
	public void restart() {
		this.loggedIn = false;
		this.wasLoggedIn = false;
	}

	synchronized public boolean hasNoAccount() {
		return noAccount;
	}

	public long getServerTimeFromLocalTime(long localTime) {
		return localTime - clockDrift;
	}

	public long getLocalTimeFromServerTime(long serverTime) {
		return serverTime + clockDrift;
	}

	public int getCurrentServerTime() {
		// Server time narrowed to an int.
		return (int) (Utility.getLocalTime() - clockDrift);
	}

	/**
	 * Return an instance of the database helper for the app.
	 */
	abstract protected AbstractDbHelper createTechTreeDb() throws FriendlyException;

	/**
	 * Called on the tech tree thread when no cache file exists.
	 */
	abstract protected AbstractTechTree createTechTree(Resources res) throws FriendlyException;
	public abstract void ensureTechTreeDbCreated() throws FriendlyException;

}
