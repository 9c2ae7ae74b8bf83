/*
 * Shows one group's details in a GroupView. onCreateView reads the group id and whether the screen
 * was opened from the group lobby, then gives the view a listener that toggles the loading
 * indicator and goes back only in the lobby case. onLoadView shows the indicator and fetches the
 * group through core.groupManager; success passes the data to GroupView.reset, while failure hides
 * the indicator and shows the server's message.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.widgets.GroupView;

import itembox.crayfish.x.R;

public class GroupFragment extends BaseFragment {
    private static final String TAG = GroupFragment.class.getCanonicalName();

    public static final String GROUP_ID_KEY = "group_id";
    public static final String FROM_LOBBY_KEY = "from_group_lobby";

    private ImageView background;
    private int groupId;
    private GroupView groupView;
    
    private ProgressBar loadingIndicator;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_group, container, false);
        
        background = (ImageView) layout.findViewById(R.id.iv_background);
        groupView = (GroupView) layout.findViewById(R.id.group_view);
        
        // A missing argument yields id 0, which is what getGroup will then request.
        groupId = getArguments().getInt(GROUP_ID_KEY);
        final boolean fromGroupLobby = getArguments().getBoolean(FROM_LOBBY_KEY);
        
        loadingIndicator = (ProgressBar) layout.findViewById(R.id.pb_loading_indicator);
        
        GroupFragmentListener listener = new GroupFragmentListener() {
            @Override
            public void setLoadingIndicatorVisibility(int visibility) {
                loadingIndicator.setVisibility(visibility);
            }

            @Override
            public void back() {
                // When not opened from the group lobby, back() does nothing.
                if (fromGroupLobby) {
                    getActivity().onBackPressed();
                }
            }
        };
        
        groupView.setProgressBarListener(listener);
        
        // On OutOfMemoryError while decoding the background, the image is cleared instead.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch(OutOfMemoryError e) {
            background.setImageResource(0);
        }
        
        return layout;
    }
    
    @Override
    public void onLoadView() {
        // Skips loading when the fragment is detached, since the callbacks touch its views.
        if (getActivity() == null) {
            return;
        }
        
        loadingIndicator.setVisibility(View.VISIBLE);
        BaseFragment.core.groupManager.getGroup(groupId, new RemoteClient.Callback<GroupInfo>() {

            @Override
            public void onSuccess(GroupInfo groupInfo) throws RemoteClient.FriendlyException {
                groupView.reset(groupInfo);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                loadingIndicator.setVisibility(View.GONE);
                // The toast uses core as its Context instead of the activity.
                Toast.makeText(BaseFragment.core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Adds back() to the loading-indicator control, letting GroupView ask the fragment to leave
     * the screen.
     */
    public interface GroupFragmentListener extends ProgressBarListener {
        public void back();
    }
}
