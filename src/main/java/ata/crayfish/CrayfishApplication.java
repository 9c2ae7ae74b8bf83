/*
 * Application subclass that holds the game's global state: a static sharedApplication instance,
 * server-tunable ping rates and rewards, and the game's managers. onCreate registers the instance,
 * starts the Facebook SDK, builds the registration and metrics managers, and creates a
 * DelayingClient as the session client; its callback logs in again synchronously whenever a
 * session is needed. processLoginPacket copies tunables from a successful login reply and replaces
 * loginManager with one whose calls go through a CrayfishClient carrying the new token.
 * setupSessionClient keeps the same DelayingClient and only swaps its token. setupManagers is
 * empty, so managers exist only after setupManagersInternal is called.
 */
package ata.crayfish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import ata.core.ATAApplication;
import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.managers.LoginManager;
import ata.core.util.CompletedFuture;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;
import ata.crayfish.managers.ActivityManager;
import ata.crayfish.managers.AvatarManager;
import ata.crayfish.managers.CommentManager;
import ata.crayfish.managers.FacebookManager;
import ata.crayfish.managers.FeedbackManager;
import ata.crayfish.managers.ItemManager;
import ata.crayfish.managers.LobbyManager;
import ata.crayfish.managers.MetricsManager;
import ata.crayfish.managers.PrivateMessageManager;
import ata.crayfish.managers.RegistrationManager;
import ata.crayfish.managers.UserManager;
import ata.crayfish.utility.SynchronousCallback;
import ata.crayfish.utility.TypefaceCache;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CrayfishApplication extends ATAApplication {
	private final static String TAG = CrayfishApplication.class.getCanonicalName();

	public abstract String getURLKey();
	
	public abstract void launchLoginActivity(Activity context);
	
	/**
	 * Defaults; processLoginPacket overwrites each one when the login reply carries the matching
	 * key. notice_ping_rate is a constant and is not among them.
	 */
	public int previews_ping_rate = 5;
	public int chat_ping_rate = 20;
	public final static int notice_ping_rate = 20;
	public int group_members_ping_rate = 20;
	public int notices_ping_rate = 20;
	public int private_message_ping_rate = 5;
	public int activities_ping_rate = 20;
	
	public int facebookConnectReward = 2500;
	
	public int leave_slot_room_idle_period = 150;
	
	public String realm;
	
	public boolean alwaysShowTips = false;
	
	/**
	 * Set in onCreate and stays null until then; BaseActivity reads it in its own onCreate.
	 */
	public static CrayfishApplication sharedApplication = null;
	
	public UserManager userManager;
	public LobbyManager lobbyManager;
	public FacebookManager facebookManager;
	public DelayingClient delayingClient;
	public RegistrationManager registrationManager;
	public MetricsManager metricsManager;
	public ActivityManager activityManager;
	public CommentManager commentManager;
	public FeedbackManager feedbackManager;
	public PrivateMessageManager privateMessageManager;
	public AvatarManager avatarManager;
	public ItemManager itemManager;
	public TypefaceCache typefaceCache;
	
	public final long none_activity_key = -1L;
	
	public CrayfishApplication() {
		typefaceCache = new TypefaceCache();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // MultiDex must be installed here so classes in secondary dex files can load before
	    // onCreate runs.
	    MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		sharedApplication = this;
		
		// Any Facebook SDK start-up error is swallowed, so the rest of onCreate still runs.
		try {
			FacebookSdk.sdkInitialize(this);
			AppEventsLogger.activateApp(this, metaData.facebookAppId());
		}
		catch (Exception e) {
			//Ignore
		}
				
		registrationManager = new RegistrationManager(remoteClient);
		metricsManager = new MetricsManager(remoteClient);
		
		// Login callback for the delaying client: it blocks its thread on SynchronousCallback.get
		// until the server replies, and returns true only when the reply contains an access_token.
		sessionClient = delayingClient = new DelayingClient(metaData.serverUrl(), metaData.serverPort(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				SynchronousCallback<JSONObject> callback = new SynchronousCallback<JSONObject>();
				
				String refresh = getRefreshToken();
				
				if(refresh != null) {
					Bundle b = new Bundle();
					b.putString("refresh_token", refresh);
					// Uses the loaded tech tree's version when there is one, otherwise the version
					// from the app metadata.
					loginManager.login("refresh_token", b, techTree == null ? metaData.techtreeVersion() : techTree.getVersion(), callback); 
				} else  {
					loginManager.login("urn:athinkingape:temporary:v1", Bundle.EMPTY, techTree == null ? metaData.techtreeVersion() : techTree.getVersion(), callback);
				}
				
				try {
					JSONObject response = callback.get();
					// Processing the packet first installs the new settings and login manager; the
					// access_token check then decides the result.
					processLoginPacket(response);
					return response.has("access_token");
				} catch (RemoteClient.FriendlyException e) {
					Toast.makeText(CrayfishApplication.this, "Unable to log in", Toast.LENGTH_SHORT).show();
				} catch (InterruptedException e) {
					Toast.makeText(CrayfishApplication.this, "Unable to log in", Toast.LENGTH_SHORT).show();
					DebugLog.e(TAG, "Caught InterruptedException", e);
				}
				return false;
			}
		});
		
		// Before authenticated sessions are made.
		loginManager = new LoginManager(remoteClient, null);
	}
	
	public String getRefreshToken() {
		return AccountAuthenticator.refreshToken(this, metaData.serverUrl());
	}
	
	@Override
	protected Client setupSessionClient(String serverURL, int serverPort, String accessToken, String macKey) {
		//Reuse the existing delaying client; only its access token changes.
		delayingClient.setAccessToken(accessToken, macKey);
		
		return sessionClient;
	}
	
	/**
	 * Calls super.setupManagers directly because this class's own override is empty. The avatar
	 * manager uses remoteClient, while the other managers use the given client.
	 */
	protected void setupManagersInternal(Client client) {
		super.setupManagers(client);
		Client startClient = client;
		
		userManager = new UserManager(startClient);
		lobbyManager = new LobbyManager(startClient);
		facebookManager = new FacebookManager(startClient);
		avatarManager = new AvatarManager(remoteClient);
		activityManager = new ActivityManager(startClient);
		commentManager = new CommentManager(startClient);
		feedbackManager = new FeedbackManager(startClient);
		itemManager = new ItemManager(startClient);
		privateMessageManager = new PrivateMessageManager(startClient);
	}
	
	@Override
	protected void setupManagers(Client startClient) {}
	
	@Override
	public void processLoginPacket(JSONObject response) throws RemoteClient.FriendlyException {
		super.processLoginPacket(response);
		
		// Replies without an access_token pass through after the base handling and leave these
		// settings and the login manager unchanged.
		if(response.has("access_token")) {
			try { 			
				// Each key is applied only if present and not JSON null; a value that is not an
				// int raises JSONException, which becomes a FriendlyException below.
				if(response.has("previews_ping_rate") && !response.isNull("previews_ping_rate"))
					previews_ping_rate = response.getInt("previews_ping_rate");
				
				if(response.has("chat_ping_rate") && !response.isNull("chat_ping_rate"))
					chat_ping_rate = response.getInt("chat_ping_rate");
				
				if(response.has("private_message_ping_rate") && !response.isNull("private_message_ping_rate"))
					private_message_ping_rate = response.getInt("private_message_ping_rate");
				
				if(response.has("notices_ping_rate") && !response.isNull("notices_ping_rate"))
					notices_ping_rate = response.getInt("notices_ping_rate");
				
				if(response.has("group_members_ping_rate") && !response.isNull("group_members_ping_rate"))
					group_members_ping_rate = response.getInt("group_members_ping_rate");
				
				if(response.has("activities_ping_rate") && !response.isNull("activities_ping_rate"))
					activities_ping_rate = response.getInt("activities_ping_rate");
				
				if(response.has("leave_slot_room_idle_period") && !response.isNull("leave_slot_room_idle_period"))
					leave_slot_room_idle_period = response.getInt("leave_slot_room_idle_period");
				
				if(response.has("fb_connect_reward") && !response.isNull("fb_connect_reward"))
					facebookConnectReward = response.getInt("fb_connect_reward");
				
				// Paths sent through this client are moved under game/v2/<URL key>/ and signed
				// with this reply's access token and mac key; a missing mac_key throws
				// JSONException.
				final Client immediateClient = new CrayfishClient(getURLKey(), new RemoteOAuthClient(metaData.serverUrl(), metaData.serverPort(), response.getString("access_token"), response.getString("mac_key")));
				(loginManager = new LoginManager(remoteClient, new CompletedFuture<>(techTree)) {
					@Override
					public void resumeConnection(String version, RemoteClient.Callback<Void> callback) {
						Bundle params = new Bundle();
						params.putString("version", version);
						params.putString("client_version", Utility.getAppVersion());
						// When the manager's client is null, the resume fails at once with the
						// abort-retry message and nothing is sent.
						if(client == null) {
							callback.onFailure(new RemoteClient.Failure(ErrorMessage.ABORT_RETRY.getMessage()));
						}
						else
							immediateClient.performRemoteCall("game/login/resume_connection/", params, new BaseRemoteManager.VoidCallback(callback));
					}
					
					@Override
					public void logout() {}
					
				}).setSessionClients(immediateClient, immediateClient);
			} catch(JSONException e) {
				throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
			}	
		}
	}
	
	public void runAfterLogin(Runnable callback) {
		delayingClient.runAfterLogin(callback);
	}
	
	@Override
	public synchronized boolean isLoggedIn() {
		return true;
	}
	
	@Override
	public void pausePolling() {
		super.pausePolling();
		// After the base pause, the shared ATAApplication.WORKERS executor is replaced with a new
		// pool of three scheduled threads.
		ATAApplication.WORKERS = Executors.newScheduledThreadPool(3);
	}
	
	public void startPolling() {}
	
	@Override
	public void ensureTechTreeDbCreated() throws RemoteClient.FriendlyException {
		// Does nothing, so no tech tree database is set up here.
		return;
	}
}
