/*
 * Posts a comment of up to 200 characters to a user's wall through core.commentManager, using the
 * text entry screen from TextEnterFragment. A loading indicator shows while the request runs. On
 * success, if still resumed, it toasts and pops the back stack, then notifies the listener. On
 * failure, it toasts the friendly message if resumed. The profile id and username survive
 * recreation; the listener does not.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.models.Comment;

import itembox.crayfish.x.R;

public class WallPostFragment extends TextEnterFragment {

    public interface WallPostListener {
        public void onPostSucceeded(Comment comment);
    }

    private static final String TAG = WallPostFragment.class.getCanonicalName();
    private static final String PROFILE_USER_ID = "PROFILE_USER_ID";
    private static final String PROFILE_USERNAME = "PROFILE_USERNAME";

    /**
     * Stays -1 when built with the empty constructor and no saved state.
     */
    private int profileUserId = -1;
    private String profileUsername = "";
    private WallPostListener listener = null;

    /**
     * profileUserId is unboxed, so passing null throws NullPointerException.
     */
    public WallPostFragment(Integer profileUserId, String profileUsername, WallPostListener listener) {
        this.profileUserId = profileUserId;
        this.profileUsername = profileUsername;
        this.listener = listener;
    }

    // Required empty constructor for dynamic instantiation
    public WallPostFragment() { }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROFILE_USER_ID, profileUserId);
        outState.putString(PROFILE_USERNAME, profileUsername);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            // Restored values replace whatever the constructor set. The listener is not saved, so
            // after recreation it is null.
            profileUserId = bundle.getInt(PROFILE_USER_ID);
            profileUsername = bundle.getString(PROFILE_USERNAME);
        }
    }

    @Override
    public String getTitleText() {
        // Username "player1" gives the title "Wall of player1:".
        return String.format("Wall of %s:", profileUsername);
    }

    @Override
    public void send(String inputText) {
        loadingIndicator.setVisibility(View.VISIBLE);
        // The result arrives in sendCommentCallback, which hides the indicator again.
        core.commentManager.sendComment(profileUserId, inputText, sendCommentCallback);
    }

    @Override
    public int getCharLimit() {
        return 200;
    }

    private RemoteClient.Callback<Comment> sendCommentCallback = new RemoteClient.Callback<Comment>() {

        @Override
        public void onSuccess(Comment comment) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully sent wall post " + comment.toString());
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.wall_post_success), Toast.LENGTH_LONG).show();
                fm.popBackStack();
            }

            // The listener is told of the new comment even when the fragment is no longer resumed.
            if (listener != null) {
                listener.onPostSucceeded(comment);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            DebugLog.e(TAG, "Failed to send wall post: " + error.friendlyMessage);
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), error.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };
}
