/*
 * Lets the user connect Facebook or, once connected, send Facebook game requests, and in either
 * case share an invite message as plain text. Whether the account is linked is read once, at
 * construction, from a flag in the default shared preferences, and that value picks which of the
 * two Facebook panels is shown. Linking takes two steps: facebookLogin obtains an access token,
 * then facebookManager.facebookLink sends it to the server. facebookLinkCallback handles the
 * reply; on success it stores the flag and restarts the app through LoginActivity. Game request
 * results arrive through the shared FacebookUtils.callbackManager.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.utility.FacebookLoginCallback;
import ata.crayfish.casino.utility.FacebookUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import itembox.crayfish.x.R;

import org.json.JSONObject;

/**
 * Displays various invite and linking confirmation buttons depending on what the user has done already.
 * 
 */
public class InviteFriendsView extends RelativeLayout {
	// View that changes depending on where the user is in the process to getting facebook linked
	private RelativeLayout facebookView;
	private RelativeLayout fbLoginView;
	private ImageButton fbLoginBtn;
	private TextView fbReward;
	private ImageButton btnFacebook;
	private ImageButton btnContacts;
	private ProgressBar loadingIndicator;

	// Facebook connect tracking
	private boolean facebookLinked = false;
	private SharedPreferences preferences;
	/**
	 * Preference key for the persisted link state; it is written only on a successful link.
	 */
	private static final String FACEBOOK_LINKED = "facebook_linked";

	private CasinoApplication core;
	private Context context;

	private static final String TAG = InviteFriendsView.class.getCanonicalName();

	public InviteFriendsView(Context context, AttributeSet attr) {
		super(context, attr);

		this.context = context;
		if(context instanceof MainActivity) {
			core = CasinoApplication.sharedApplication;

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			inflater.inflate(R.layout.widget_invite_view, this, true);
			
			
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Read once here; the panel chosen below stays fixed for this instance until the app
			// restarts.
			facebookLinked = preferences.getBoolean(FACEBOOK_LINKED, false);

			fbLoginView = (RelativeLayout) findViewById(R.id.rl_fb_login);
			facebookView = (RelativeLayout) findViewById(R.id.rl_facebook_container);
			fbLoginBtn = (ImageButton) findViewById(R.id.btn_fb_login);
			fbReward = (TextView) findViewById(R.id.tv_fb_reward);
			btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);

			btnContacts = (ImageButton) findViewById(R.id.btn_sms_contacts);
			loadingIndicator = (ProgressBar) findViewById(R.id.pb_invite_loading_indicator);
			loadingIndicator.setVisibility(GONE);

			fbReward.setText(Utility.formatDecimal(core.facebookConnectReward, false));

			// Unlinked users get the login panel with its click handler; linked users get the
			// invite panel. Each branch wires only its own button.
			if(!facebookLinked) {
				fbLoginView.setVisibility(View.VISIBLE);
				facebookView.setVisibility(View.GONE);

				fbLoginBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						facebookLogin();
					}
				});
			}
			else {
				facebookView.setVisibility(View.VISIBLE);
				fbLoginView.setVisibility(View.GONE);
				
				btnFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendFacebookRequests();
					}
				});
			}
			
			// Wired in both states. ACTION_SEND with text/plain is resolved by the system to any
			// app that accepts plain text; no contact list is read here.
			btnContacts.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, CasinoApplication.sharedApplication.getInviteMessage());
					sendIntent.setType("text/plain");
					context.startActivity(sendIntent);
				}
			});
		}
	}

	/**
	 * Builds a new GameRequestDialog on each click and registers it with the shared callback
	 * manager. Each outcome only shows a toast.
	 */
	private void sendFacebookRequests() {
		// The cast needs the view to be hosted by an Activity.
		FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> gameRequestDialog = new GameRequestDialog((Activity) context);
		
		gameRequestDialog.registerCallback(FacebookUtils.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				Toast.makeText(context.getApplicationContext(), "Requests sent", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onCancel() {
				Toast.makeText(context.getApplicationContext(), "Requests canceled", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onError(FacebookException error) {
				Toast.makeText(context.getApplicationContext(), "Error sending requests", Toast.LENGTH_SHORT).show();
			}
		});
		
		GameRequestContent.Builder gameRequestContent = new GameRequestContent.Builder()
		.setMessage(getResources().getString(R.string.facebook_invite_message));
		
		gameRequestDialog.show(gameRequestContent.build());
	}

	/**
	 * Establish a facebook login session to get information.
	 * Step 1 of 2.
	 */
	private void facebookLogin() {
		FacebookUtils.loginWithCallback((Activity)context, new FacebookLoginCallback() {
			@Override
			public void facebookLoginResult(LoginResult result) {
				// After a successful login, the token is sent to the server, whose reply goes to
				// facebookLinkCallback. The metrics event is pinged through pingEventOnce.
				if(context != null) {
					loadingIndicator.setVisibility(VISIBLE);
					DebugLog.i(TAG, "facebookLogin: received user's AccessToken");
					core.facebookManager.facebookLink(result.getAccessToken().getToken(), facebookLinkCallback);
					core.metricsManager.pingEventOnce(R.string.metrics_progress_fb_connect);
				}
			}
			
			@Override
			public void facebookLoginError(FacebookException error) {
			}
		});
	}

	/**
	 * Result of linking facebook with casino site.
	 * Step 2 of 2.
	 */
	private RemoteClient.Callback<JSONObject> facebookLinkCallback = new RemoteClient.Callback<JSONObject>() {
		@Override
		public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
			// The reply is acted on only while hosted by MainActivity.
			if(context instanceof MainActivity) {
				DebugLog.d(TAG, "Successfully linked Facebook account.");

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(FACEBOOK_LINKED, true);
				// commit() writes synchronously, so the flag is on disk before the app restarts
				// below.
				editor.commit();
				facebookLinked = true;

				loadingIndicator.setVisibility(View.GONE);

				// The MainActivity intent carries action 3 and travels inside LoginActivity's
				// "intent" extra. core.restart() runs before LoginActivity starts with CLEAR_TOP,
				// and then this activity finishes.
				Intent restartIntent = new Intent(core.getBaseContext(), MainActivity.class);
				restartIntent.putExtra("action", 3);
				Intent loginIntent = new Intent(core.getBaseContext(), LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("intent", restartIntent);
				core.restart();
				((MainActivity) context).startActivity(loginIntent);
				((MainActivity) context).finish();


				btnFacebook.setVisibility(View.VISIBLE);

				fbLoginView.setVisibility(View.GONE);
				btnFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendFacebookRequests();
					}
				});
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure e) {
			DebugLog.e(TAG, "Failed to link Facebook account: "+e.friendlyMessage);
			loadingIndicator.setVisibility(View.GONE);
			Toast.makeText(context,"Failed to link Facebook account: "+e.friendlyMessage, Toast.LENGTH_LONG).show();
		}		
	};
}
