/*
 * Invite panel for Facebook friends. The constructor reads from SharedPreferences whether the
 * account is linked. If it is not, a login view replaces the invite list, and its button starts a
 * Facebook login whose token is sent to the server for linking. Once linked, loadInvites logs in
 * again, fetches the user's friends through the Graph API and fills the adapter. sendRequests then
 * opens an app request dialog addressed to the selected friends.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.FacebookFriendAdapter;
import ata.crayfish.casino.models.FacebookFriend;
import ata.crayfish.casino.models.PlayerInvite;
import ata.crayfish.casino.models.packets.FacebookFriendsPacket;
import ata.crayfish.casino.utility.FacebookLoginCallback;
import ata.crayfish.casino.utility.FacebookUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginResult;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookInviteView extends InviteView {

    private static final String TAG = FacebookInviteView.class.getCanonicalName();

	// views
	private RelativeLayout fbLoginView;
	private ImageButton fbLoginBtn;
	private TextView fbReward;

    private SharedPreferences preferences;
    /**
     * True only when a link was stored under the current Facebook app id; read by loadInvites and
     * set by the link callback.
     */
    private boolean facebookLinked = false;
	
	public FacebookInviteView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In a layout editor there is no running app, so preference lookups and listener setup are
		// skipped.
		if (isInEditMode()) {
			return;
		}

        // check if already connected. if not, setup session.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        facebookLinked = preferences.getBoolean("facebook_linked", false);
        String storedId = preferences.getString("facebook_app_id", context.getString(R.string.facebook_legacy_app_id));
        // The stored id defaults to the legacy app id, so a link saved without an id, or under
        // another id, counts as unlinked. Example: the flag is true but there is no
        // "facebook_app_id" entry; the legacy id is read, and if it differs from facebook_app_id
        // the user must link again.
        if (!storedId.equals(context.getString(R.string.facebook_app_id))) {
            facebookLinked = false;
        }
		
		// create the adapter and load the views
		inviteViewAdapter = new FacebookFriendAdapter(context, new ArrayList<PlayerInvite>(), null);
		fbLoginView = (RelativeLayout) findViewById(R.id.rl_fb_login);
		fbLoginBtn = (ImageButton) findViewById(R.id.btn_fb_login);
		fbReward = (TextView) findViewById(R.id.tv_fb_reward);
		
		// update reward text
		fbReward.setText(Utility.formatDecimal(core.facebookConnectReward, false));

        // The login click handler is attached only in the unlinked case.
        if (!facebookLinked) {
            fbLoginView.setVisibility(View.VISIBLE);
            invitesView.setVisibility(View.GONE);

            fbLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    core.mediaManager.playClick();
                    facebookLogin();
                }
            });
        }
	}
	
	@Override
	public int layoutID() {
		return R.layout.widget_facebook_invite;
	}

    @Override
    public void loadInvites(final Activity activity, FragmentManager manager) {
        super.loadInvites(activity, manager);
        // Unlinked users have no friends to fetch, so the loading indicator is hidden and the
        // login view stays.
        if (!facebookLinked) {
            loadingIndicator.setVisibility(View.GONE);
        } else {
            FacebookUtils.loginWithCallback(activity, new FacebookLoginCallback() {
                @Override
                public void facebookLoginError(FacebookException exception) {
                    DebugLog.e(TAG, "Failed to open Facebook session: " + exception.getMessage());
                    loadingIndicator.setVisibility(View.GONE);
                }

                @Override
                public void facebookLoginResult(LoginResult result) {
                        // Reads facebookLinked at callback time, not when loadInvites ran. Linking
                        // also needs an attached activity, because the link callback restarts
                        // through it.
                        if (!facebookLinked && FacebookInviteView.this.activity != null) {
                            // try to link account
                            loadingIndicator.setVisibility(View.VISIBLE);
                            DebugLog.i(TAG, "loadInvites: Facebook session opened, linking account.");
                            core.linkManager.facebookLink(result.getAccessToken().getToken(), facebookLinkCallback);
                            core.metricsManager.pingEventOnce(R.string.metrics_progress_fb_connect);
                        } else if (facebookLinked) {
                            // Runs asynchronously; the raw GraphResponse is passed on so its whole
                            // JSON object can be mapped onto FacebookFriendsPacket.
                            GraphRequest.newMyFriendsRequest(result.getAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                                @Override
                                public void onCompleted(org.json.JSONArray users, GraphResponse response) {
                                    loadFriends(response);
                                }
                            }).executeAsync();
                        }
                }
            });
        }
    }

    /**
     * Runs on the login button. Once logged in to Facebook, its token is sent to the server to
     * link the account.
     */
    private void facebookLogin() {
        FacebookUtils.loginWithCallback(activity, new FacebookLoginCallback() {
            @Override
            public void facebookLoginError(FacebookException exception) {
                DebugLog.e(TAG, "Failed to open Facebook session: " + exception.getMessage());
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void facebookLoginResult(LoginResult result) {
                // Without an activity the login result is dropped, since the link callback needs
                // one to start LoginActivity and finish.
                if (activity != null) {
                    // try to link account
                    loadingIndicator.setVisibility(View.VISIBLE);
                    DebugLog.i(TAG, "facebookLogin: Facebook session opened, linking account.");
                    core.linkManager.facebookLink(result.getAccessToken().getToken(), facebookLinkCallback);
                    core.metricsManager.pingEventOnce(R.string.metrics_progress_fb_connect);
                }
            }
        });
    }

    /**
     * Shared by both login paths. On success it stores the linked flag with the current app id,
     * which the constructor compares later. It then restarts core and starts LoginActivity with a
     * MainActivity intent carrying action 3, then finishes the current activity. On failure it
     * hides the indicator and shows the friendly message.
     */
    private RemoteClient.Callback<Void> facebookLinkCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully linked Facebook account.");
            // Store the linked state in SharedPreferences
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("facebook_linked", true);
            editor.putString("facebook_app_id", context.getString(R.string.facebook_app_id));
            // apply writes asynchronously; the field is set right after so this instance sees the
            // linked state at once.
            editor.apply();
            facebookLinked = true;
            loadingIndicator.setVisibility(View.GONE);
            Intent intent = new Intent(core.getBaseContext(), MainActivity.class);
            intent.putExtra("action", 3);
            Intent login = new Intent(core.getBaseContext(), LoginActivity.class);
            // Clears activities above an existing LoginActivity; the MainActivity intent travels
            // inside it as the "intent" extra.
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            login.putExtra("intent", intent);
            core.restart();
            activity.startActivity(login);
            activity.finish();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to link Facebook account: " + failure.friendlyMessage);
            loadingIndicator.setVisibility(View.GONE);
            Toast.makeText(activity, "Failed to link Facebook account: " + failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A null response leaves everything as it is, indicator included. Otherwise each friend in the
     * packet's data list is copied into an invite list. An empty list shows the no-invites state;
     * otherwise the friends are appended to the adapter, which is then bound to the list.
     */
    private void loadFriends(GraphResponse response) {
        ArrayList<PlayerInvite> phoneFriends = new ArrayList<PlayerInvite>();
        if (response != null) {
            try {
                FacebookFriendsPacket fbfriends = (FacebookFriendsPacket) FacebookFriendsPacket.create(FacebookFriendsPacket.class, response.getJSONObject());
                for (FacebookFriend f : fbfriends.data) {
                    phoneFriends.add(f);
                }
                if(phoneFriends.size()==0){
                    showNoInvites();
                }
                else{
                    inviteViewAdapter.addObjects(phoneFriends);
                    invitesList.setAdapter(inviteViewAdapter);
                    loadingIndicator.setVisibility(View.GONE);
                }
            } catch (ModelException me) {
                DebugLog.e(TAG, "Failed to parse facebook response: " + me.friendlyMessage);
                Toast.makeText(context, "Failed to communicate with Facebook.", Toast.LENGTH_LONG).show();
                showNoInvites();
            } catch (NullPointerException npe) {
                DebugLog.e(TAG, "Failed to parse facebook response: no graph object in response.");
                Toast.makeText(context, "Failed to communicate with Facebook.", Toast.LENGTH_LONG).show();
                showNoInvites();
            }
        }
    }

	@Override
	public void sendRequests() {
		if (inviteViewAdapter.getSelected().size() != 0) {
			Bundle params = new Bundle();
			params.putString("message", core.getInviteMessage());
			// Builds a comma-separated recipient list: selected ids 11, 22 and 33 give "11,22,33",
			// with a comma added only before the second and later ids.
			StringBuilder to = new StringBuilder();
			for (PlayerInvite invite : inviteViewAdapter.getSelected()) {
                // The cast holds because this adapter is filled only by loadFriends, with
                // FacebookFriend objects.
                FacebookFriend f = (FacebookFriend) invite;
				if (to.length() == 0) {
					to.append(f.getId());
				} else {
					to.append("," + f.getId());
				}
			}
			// send facebook request
			params.putString("to", to.toString());

			WebDialog requestDialog = (new WebDialog.Builder(context, "apprequests", params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // An error, or a result without a "request" id, is only logged and the
                    // selection is kept. A request id means it was sent, so the selection resets
                    // and a metrics event is pinged.
                    if (error != null) {
                        if (error instanceof FacebookOperationCanceledException) {
                            DebugLog.i(TAG, "Facebook app request canceled.");
                        } else {
                            DebugLog.e(TAG, "Facebook app request failed: " + error.getMessage());
                        }
                    } else {
                        final String requestId = values.getString("request");
                        if (requestId == null) {
                            DebugLog.i(TAG, "Facebook app request canceled.");
                        } else {
                            Toast.makeText(activity, "Facebook Request Sent", Toast.LENGTH_LONG).show();
                            inviteViewAdapter.reset();
                            core.metricsManager.pingEvent(R.string.metrics_referral_facebook_sent);
                        }
                    }
                }
            }).build();
			requestDialog.show();
		}
	}

}
