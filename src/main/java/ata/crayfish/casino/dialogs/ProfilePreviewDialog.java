/*
 * Shows a compact profile of another user, fetched asynchronously when the dialog is created, and
 * lets the viewer open the full profile or act on the friend relationship. The fetch callback
 * fills the views at once or, if the dialog is not yet showing, on its next show. The relationship
 * button sends, cancels or accepts a request or hands off to messaging, each request going to the
 * relationship manager with its own callback. Successful callbacks update the local Profile's
 * relationship and friend count, drop the cached profile and redraw, while failures re-enable the
 * button and show a toast. Callbacks touch the views only while the dialog is showing.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.widgets.ProfileInfo;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.Profile;

import itembox.crayfish.x.R;

import java.util.List;

public class ProfilePreviewDialog extends Dialog {
    private static final String TAG = ProfilePreviewDialog.class.getCanonicalName();

    private CasinoApplication core;
    /**
     * Id sent to the server; userProfile stays null until the fetch succeeds.
     */
    private int profileUserId;
    private Profile userProfile;

    private ProfileInfo profileInfo;
    private Button viewProfileButton;
    private Button requestButton;
    private ProgressBar loadingIndicator;
    private ProfilePreviewDialogListener listener;
    /**
     * Handed straight to ProfileInfo before the profile has loaded.
     */
    private List<Integer> localActivityUsers;
    /**
     * Request type passed to ProfileInfo.setProfile on every render.
     */
    private int type;

    public interface ProfilePreviewDialogListener {
        public void onViewProfile(int profileUserId);
        public void onSendMessage(int profileUserId);
    }

    public ProfilePreviewDialog(Context context, int userProfileId, ProfilePreviewDialogListener listener, List<Integer> localActivityUsers, int requestType) {
        super(context, R.style.AppTheme_ProfileModal);
        profileUserId = userProfileId;
        core = CasinoApplication.sharedApplication;
        this.listener = listener;
        this.localActivityUsers = localActivityUsers;
        this.type = requestType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile_preview);

        profileInfo = (ProfileInfo) findViewById(R.id.profile_info);
        // INVISIBLE rather than GONE keeps the view's space in the layout while the loading
        // indicator is shown.
        profileInfo.setVisibility(View.INVISIBLE);
        profileInfo.setLocalActivityUsers(localActivityUsers);
        viewProfileButton = (Button) findViewById(R.id.btn_view_profile);
        requestButton = (Button) findViewById(R.id.btn_relation);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setCanceledOnTouchOutside(true);
        // Starts the fetch; the result arrives in getProfileCallback, which also handles it coming
        // back before the dialog is shown.
        core.profileManager.getProfile(core.currentUser.userId, profileUserId, false, getProfileCallback);
    }

    RemoteClient.Callback<Profile> getProfileCallback = new RemoteClient.Callback<Profile>() {
        @Override
        public void onSuccess(Profile profile) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved user profile");
            // If the result comes back before show(), the views are filled in from an
            // OnShowListener so they are set up when the dialog actually appears.
            if (isShowing()) {
                loadDialog(profile);
            } else {
                setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        loadDialog(profile);
                    }
                });
            }
        }

        private void loadDialog(final Profile profile) {
            loadingIndicator.setVisibility(View.GONE);
            profileInfo.setVisibility(View.VISIBLE);
            userProfile = profile;
            initProfileModal();
            // Clearing the show listener keeps a later show of the same dialog from loading the
            // profile a second time.
            setOnShowListener(null);
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG,"Failed to get user profile");
            // When the dialog is not showing, the indicator is left as it is; the profile view
            // stays hidden either way.
            if (isShowing()) {
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    };

    private void initProfileModal() {
        profileInfo.setProfile(userProfile, this, this.type);
        // Null listeners on avatar, follow and join leave those controls doing nothing in the
        // preview.
        profileInfo.setAvatarOnClickListener(null);
        profileInfo.setFollowUnfollowOnClickListener(null);
        profileInfo.setJoinButtonOnClickListener(null);

        if (listener != null) {
            viewProfileButton.setVisibility(View.VISIBLE);
            viewProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                    // Passes the fetched profile's id, which the host receives after the dialog
                    // has closed.
                    listener.onViewProfile(userProfile.userId);
                }
            });
        } else {
            viewProfileButton.setVisibility(View.GONE);
            viewProfileButton.setOnClickListener(null);
        }

        // Compares with the fetched profile's id; when it is the viewer's own, no relationship
        // action is offered.
        if (core.currentUser.getUserId() == userProfile.userId) {
            // viewing self
            requestButton.setVisibility(View.GONE);
        } else {
            requestButton.setVisibility(View.VISIBLE);
            setRequestText(requestButton, userProfile);
            requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    requestButton.setEnabled(false);
                    // Relationship codes map to actions: 0 sends a request, 2 calls
                    // sendFriendRequest but with the accept callback, 1 cancels the pending
                    // request, and 3 closes and asks the listener to open messaging. The indicator
                    // and disabled button stay until a callback calls resetRequestButton or
                    // failedRequest.
                    if (userProfile.relationship == 0) {
                        core.relationshipManager.sendFriendRequest(profileUserId, sendRequestCallback);
                    } else if (userProfile.relationship == 2) {
                        core.relationshipManager.sendFriendRequest(profileUserId, acceptRequestCallback);
                    } else if (userProfile.relationship == 1) {
                        core.relationshipManager.cancelFriendRequest(profileUserId, cancelRequestCallback);
                    } else if (userProfile.relationship == 3) {
                        cancel();
                        if (listener != null) {
                            listener.onSendMessage(userProfile.userId);
                        }
                    }
                }
            });
        }
    }

    private void setRequestText(Button requestButton, Profile userProfile) {
        // Labels follow the same codes as the click handler, so 0 and 2 both read ADD FRIEND; any
        // other code leaves the current text unchanged.
        switch (userProfile.relationship) {
            case 0:
            case 2:
                requestButton.setText("ADD FRIEND");
                break;
            case 1:
                requestButton.setText("CANCEL REQUEST");
                break;
            case 3:
                requestButton.setText("SEND MESSAGE");
                break;
        }
    }

    private void resetRequestButton() {
        loadingIndicator.setVisibility(View.GONE);
        requestButton.setEnabled(true);
        // Drops the cached copy of this profile, since the local userProfile now differs from what
        // was fetched.
        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
        setRequestText(requestButton, userProfile);
        // Re-renders ProfileInfo from the locally edited userProfile, e.g. after an accept the
        // friend count shown rises by one without another fetch.
        profileInfo.setProfile(userProfile, this, type);
    }

    private RemoteClient.Callback<FollowerUpdate> sendRequestCallback = new RemoteClient.Callback<FollowerUpdate>() {
        @Override
        public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully send friend request");
            if (isShowing()) {
                // Code 1 is the state the click handler treats as a pending request, so the button
                // now offers CANCEL REQUEST.
                userProfile.relationship = 1;
                resetRequestButton();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to send friend request: " + error.friendlyMessage);
            failedRequest(error);
        }
    };

    private RemoteClient.Callback<Void> unfriendCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully unfriended user");
            if (isShowing()) {
                userProfile.relationship = 0;
                userProfile.numFriend--;
                resetRequestButton();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to unfollow user: " + error.friendlyMessage);
            failedRequest(error);
        }
    };

    private RemoteClient.Callback<Void> cancelRequestCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully cancelled friend request");
            if (isShowing()) {
                // Back to code 0, so the button reads ADD FRIEND again; the friend count is left
                // as it was.
                userProfile.relationship = 0;
                resetRequestButton();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to cancel friend request: " + error.friendlyMessage);
            failedRequest(error);
        }
    };

    private RemoteClient.Callback<FollowerUpdate> acceptRequestCallback = new RemoteClient.Callback<FollowerUpdate>() {
        @Override
        public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully accepted friend request");
            if (isShowing()) {
                // Code 3 switches the button to SEND MESSAGE, and the friend count shown rises by
                // one.
                userProfile.relationship = 3;
                userProfile.numFriend++;
                resetRequestButton();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to accepted friend request: " + error.friendlyMessage);
            failedRequest(error);
        }
    };

    private void failedRequest(RemoteClient.Failure error) {
        // Does nothing once the dialog is closed, so no toast appears for a dismissed dialog;
        // otherwise the button is unlocked for a retry and the server's friendlyMessage is shown.
        if (isShowing()) {
            loadingIndicator.setVisibility(View.GONE);
            requestButton.setEnabled(true);
            Toast.makeText(getContext(), error.friendlyMessage, Toast.LENGTH_LONG).show();
        }
    }
}
