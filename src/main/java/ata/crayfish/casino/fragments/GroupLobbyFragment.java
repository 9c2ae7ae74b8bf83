/*
 * Shows a three-tab group lobby. The first tab shows the user's group if they are a non-pending
 * member, and otherwise a list of groups to join; the other tabs are create-group and top-groups.
 * onCreateView binds the views, reads the starting tab from the arguments and gives each child
 * view a shared listener, through which they can switch tabs, toggle the loading indicator or mark
 * the group for reloading. onLoadView must run after that: it registers for user group updates,
 * attaches the tab click handlers and opens the selected tab. The fetched group is cached in
 * groupInfo and is fetched again only on the first load or after reloadGroup is set, and onShow
 * refetches when that flag is set.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.UserGroupInfo;
import ata.crayfish.casino.widgets.CreateGroupView;
import ata.crayfish.casino.widgets.GroupLobbyView;
import ata.crayfish.casino.widgets.GroupView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

public class GroupLobbyFragment extends BaseFragment implements LoginUser.GroupUpdateListener {
    /**
     * Argument key whose int value, one of the three tab constants below, selects the tab that
     * loadViews opens.
     */
    public static final String SHOWING_TAB_KEY = "showing_tab";
    public static final int MY_GROUP_OR_JOIN_GROUP = 0;
    public static final int CREATE_GROUP = 1;
    public static final int TOP_GROUPS = 2;
    private static final String TAG = GroupLobbyFragment.class.getCanonicalName();
    private GroupLobbyFragmentListener listener;
    private int showingTab = MY_GROUP_OR_JOIN_GROUP;
    /**
     * Set when the group data may be stale; it forces the next my-group load to fetch, and is
     * cleared only when that fetch succeeds.
     */
    private boolean reloadGroup = false;
    /**
     * True until the first successful group fetch; while true, the my-group tab fetches instead of
     * reusing groupInfo.
     */
    private boolean firstLoad = true;
    private ImageView background;
    private RelativeLayout createGroupWrapper;
    private TabButton btnGroup;
    private TabButton btnCreateGroup;
    private TabButton btnTopGroups;
    private UserGroupInfo userGroupInfo;
    private GroupView myGroupView;
    private GroupLobbyView joinGroupView;
    private CreateGroupView createGroupView;
    private GroupLobbyView topGroupsView;
    /**
     * Last fetched group, reused by loadCurrentOrJoinGroup when neither firstLoad nor reloadGroup
     * is set.
     */
    private GroupInfo groupInfo;
    private ProgressBar loadingIndicator;

    /**
     * Callbacks the child views use to drive this fragment. The implementation built in
     * onCreateView turns the tab methods into simulated clicks on the tab buttons, so they run the
     * same handlers as a user tap, including the click sound.
     */
    public interface GroupLobbyFragmentListener extends ProgressBarListener {
        public abstract void showGroupTab();

        public abstract void showTopGroupsTab();

        public abstract void setReloadGroupOnView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_group_lobby, container, false);
        // Without arguments or without the key, the field initializer keeps the my-group or
        // join-group tab.
        if (getArguments() != null && getArguments().containsKey(SHOWING_TAB_KEY)) {
            showingTab = getArguments().getInt(SHOWING_TAB_KEY);
        }

        background = (ImageView) view.findViewById(R.id.iv_background);

        createGroupWrapper = (RelativeLayout) view.findViewById(R.id.rl_create_group);
        btnGroup = (TabButton) view.findViewById(R.id.btn_group);
        btnCreateGroup = (TabButton) view.findViewById(R.id.btn_create_group);
        btnTopGroups = (TabButton) view.findViewById(R.id.btn_top_groups);

        myGroupView = (GroupView) view.findViewById(R.id.my_group_view);
        joinGroupView = (GroupLobbyView) view.findViewById(R.id.join_group_view);
        createGroupView = (CreateGroupView) view.findViewById(R.id.create_group_view);
        topGroupsView = (GroupLobbyView) view.findViewById(R.id.top_groups_view);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);

        listener = new GroupLobbyFragmentListener() {
            @Override
            public void showGroupTab() {
                btnGroup.performClick();
            }

            @Override
            public void showTopGroupsTab() {
                btnTopGroups.performClick();
            }

            @Override
            public void setLoadingIndicatorVisibility(int visibility) {
                loadingIndicator.setVisibility(visibility);
            }

            @Override
            public void setReloadGroupOnView() {
                reloadGroup = true;
            }
        };

        myGroupView.setProgressBarListener(listener);
        joinGroupView.setListener(listener);
        topGroupsView.setListener(listener);
        createGroupView.setProgressBarListener(listener);

        // Decoding the full-screen background can exhaust memory; on OutOfMemoryError the image is
        // cleared and view creation carries on.
        try {
            background.setImageDrawable(getActivity()
                    .getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setImageResource(0);
        }

        return view;
    }

    @Override
    public void onLoadView() {
        // Skips all setup when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }

        loadingIndicator.setVisibility(View.VISIBLE);

        // Paired with the removal in onDestroyView, so notifyUserGroupUpdated stops reaching a
        // destroyed view.
        core.currentUser.addGroupUpdateListener(this);

        userGroupInfo = core.currentUser.groupInfo;

        btnGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                loadCurrentOrJoinGroup();
            }
        });

        btnCreateGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                loadCreateGroup();
            }
        });

        btnTopGroups.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                loadTopGroup();
            }
        });

        // updateButtons sets the group tab label and the create-group wrapper from membership;
        // loadViews then opens the tab held in showingTab.
        updateButtons();
        loadViews();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Only the my-group tab of a confirmed member is refetched on return. For other tabs the
        // flag stays set until the next my-group load uses it.
        if (reloadGroup) {
            if (showingTab == MY_GROUP_OR_JOIN_GROUP && core.currentUser.isNonPendingMemberOfUserGroup()) {
                loadCurrentOrJoinGroup();
            }
        }
    }

    /**
     * Example: on the first visit as a member, the group is fetched by userGroupInfo.groupId and
     * cached. A later switch back with reloadGroup false calls reset with the cached groupInfo and
     * makes no network call.
     */
    private void loadCurrentOrJoinGroup() {

        showingTab = MY_GROUP_OR_JOIN_GROUP;

        loadingIndicator.setVisibility(View.VISIBLE);

        if (core.currentUser.isNonPendingMemberOfUserGroup()) {

            myGroupView.setVisibility(View.VISIBLE);
            joinGroupView.setVisibility(View.GONE);
            createGroupView.setVisibility(View.GONE);
            topGroupsView.setVisibility(View.GONE);

            // The create-group button is left as it is in this branch; updateButtons hides its
            // wrapper for members.
            btnGroup.setEnabled(false);
            btnTopGroups.setEnabled(true);
            if (!firstLoad && !reloadGroup) {
                myGroupView.reset(groupInfo);
            } else {
                core.groupManager.getGroup(userGroupInfo.groupId,
                        new RemoteClient.Callback<GroupInfo>() {
                            @Override
                            public void onSuccess(GroupInfo result) throws RemoteClient.FriendlyException {
                                groupInfo = result;
                                myGroupView.reset(result);
                                firstLoad = false;
                                reloadGroup = false;
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure err) {
                                // On failure the indicator is hidden here, and firstLoad and
                                // reloadGroup stay unchanged, so the next my-group load tries the
                                // fetch again.
                                loadingIndicator.setVisibility(View.GONE);
                                Toast.makeText(core, err.friendlyMessage, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        } else {
            myGroupView.setVisibility(View.GONE);
            joinGroupView.setVisibility(View.VISIBLE);
            createGroupView.setVisibility(View.GONE);
            topGroupsView.setVisibility(View.GONE);

            btnGroup.setEnabled(false);
            btnCreateGroup.setEnabled(true);
            btnTopGroups.setEnabled(true);

            joinGroupView.reset();
        }
    }

    /**
     * Unlike the other tabs, this one loads nothing and leaves the loading indicator unchanged.
     */
    private void loadCreateGroup() {

        showingTab = CREATE_GROUP;

        myGroupView.setVisibility(View.GONE);
        joinGroupView.setVisibility(View.GONE);
        createGroupView.setVisibility(View.VISIBLE);
        topGroupsView.setVisibility(View.GONE);

        btnGroup.setEnabled(true);
        btnCreateGroup.setEnabled(false);
        btnTopGroups.setEnabled(true);

    }

    private void loadTopGroup() {

        showingTab = TOP_GROUPS;

        loadingIndicator.setVisibility(View.VISIBLE);

        myGroupView.setVisibility(View.GONE);
        joinGroupView.setVisibility(View.GONE);
        createGroupView.setVisibility(View.GONE);
        topGroupsView.setVisibility(View.VISIBLE);

        btnGroup.setEnabled(true);
        btnCreateGroup.setEnabled(true);
        btnTopGroups.setEnabled(false);

        topGroupsView.reset();
    }

    private void updateButtons() {
        if (core.currentUser.isNonPendingMemberOfUserGroup()) {
            btnGroup.setText(R.string.my_group);
            createGroupWrapper.setVisibility(View.GONE);
        } else {
            btnGroup.setText(R.string.join_group);
            createGroupWrapper.setVisibility(View.VISIBLE);
        }
    }

    private void loadViews() {
        // A showingTab value other than the three constants matches no case and opens no tab.
        switch (showingTab) {
            case MY_GROUP_OR_JOIN_GROUP:
                loadCurrentOrJoinGroup();
                break;
            case CREATE_GROUP:
                loadCreateGroup();
                break;
            case TOP_GROUPS:
                loadTopGroup();
                break;
        }
    }

    @Override
    public void notifyUserGroupUpdated() {
        userGroupInfo = core.currentUser.groupInfo;
        updateButtons();
        reloadGroup = true;
        btnGroup.performClick();
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
    }

    @Override
    public void onDestroyView() {
        core.currentUser.removeGroupUpdateListener(this);
        super.onDestroyView();
    }
}
