/*
 * Base class for the game's activities. onCreate hides the title bar and caches the shared
 * application and the fragment manager. Each onResume asks the login manager and the delaying
 * client to resume the server connection; if that throws IllegalStateException, the activity
 * resets the app and returns to login. Otherwise it binds the polling service, and onStop unbinds
 * it. loginUser picks a refresh-token or temporary grant and runs a default handler that marks the
 * user logged in or shows the failure, followed by any handler the caller passed.
 */
package ata.crayfish;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.crayfish.utility.CallbackFuture;
import ata.crayfish.utility.PollingService;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {
	
	protected CrayfishApplication core;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection pollingServiceConnection;
	protected FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content view is set, so this comes first in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
					
			core = CrayfishApplication.sharedApplication;
			
			fm = getSupportFragmentManager();

			Bundle b = savedInstanceState == null ? new Bundle() : savedInstanceState;
			b.putString("applicationId", core.metaData.facebookAppId());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* If the connection can't be resumed, restart
		 * and go back to the login activity.
		 */
		try {
			CallbackFuture<Void> groupThread = new CallbackFuture<Void>();
			// The tech tree version is sent as "0" when no tech tree is loaded; both resume calls
			// report to the same future.
			core.loginManager.resumeConnection(((ATAApplication) core).techTree == null ? "0" : ((ATAApplication) core).techTree.getVersion(), groupThread);
			core.delayingClient.resumeConnection(groupThread);
		} catch(IllegalStateException e) {
			// On failure the app is reset, login is shown and this activity finishes; the return
			// skips binding the polling service.
			core.restart();
			core.launchLoginActivity(this);
			finish();
			return;
		}
		
		/* Bind to the polling service so that it
		 * doesn't go down while this activity is running
		 */
		if(pollingServiceConnection == null) {
			Intent serviceIntent = new Intent(this, PollingService.class);
			pollingServiceConnection = new ServiceConnection() {
	
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {}
	
				@Override
				public void onServiceDisconnected(ComponentName name) {}
				
			};
			
			// BIND_AUTO_CREATE creates the service if it is not already running; the empty
			// callbacks show the connection exists only to keep it bound.
			bindService(serviceIntent, pollingServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Unbinding here pairs with the bind in onResume; a pause without a stop leaves the
		// service bound.
		if(pollingServiceConnection != null) {
			unbindService(pollingServiceConnection);
			pollingServiceConnection = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Log in again if there is no login manager.
		if(core.loginManager == null) {
			loginUser();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/****Begin User Functions****/
	protected void loginUser() {
		loginUser(null);
	}
	
	/**
	 * Default login handler: a success marks the application logged in, a failure shows the
	 * server's friendly message as a toast.
	 */
	final private RemoteClient.Callback<JSONObject> loginCallback = new RemoteClient.Callback<JSONObject>() {
		@Override
		public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
			core.setLoggedIn(true);
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			Toast.makeText(BaseActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
		}
	};
	
	protected void loginUser(final RemoteClient.Callback<JSONObject> callback) {
		RemoteClient.Callback<JSONObject> wrapper;
		if (callback == null) {
			wrapper = loginCallback;
		}
		else {
			// The shared handler runs before the caller's; if its onSuccess throws, the caller's
			// onSuccess is not reached.
			wrapper = new RemoteClient.Callback<JSONObject>() {
				@Override
				public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
					loginCallback.onSuccess(response);
					callback.onSuccess(response);
				}
				@Override
				public void onFailure(RemoteClient.Failure failure) {
					loginCallback.onFailure(failure);
					callback.onFailure(failure);
				}
			};
		}
		
		String refreshToken = core.getRefreshToken();
		
		//Without a stored refresh token, log in with temporary auth.
		if(refreshToken != null) {
			// The stored refresh token is sent under the "refresh_token" key, with the grant type
			// of the same name.
			Bundle b = new Bundle();
			b.putString("refresh_token", refreshToken);
			core.setupApplication("refresh_token", b, wrapper);
		}
		else {
			core.setupApplication("urn:athinkingape:temporary:v1", Bundle.EMPTY, wrapper);	
		}
	}
}
