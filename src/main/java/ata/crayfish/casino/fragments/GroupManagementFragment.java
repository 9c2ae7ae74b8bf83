/*
 * Shows a management screen for one group, which arrives as a JSON string under GROUP_KEY and is
 * parsed into groupInfo. Three tabs share one area: pending join requests, current members and
 * group settings. Each tab method sets visibility and button states. The two member tabs then show
 * the progress bar and call their adapter's reset; the adapter's delegate asks groupManager for
 * the list, and the result lands in one of two shared callbacks that fill the adapter or show the
 * placeholder. The settings view writes edits back through GroupManagementFragmentListener into
 * groupInfo, so reopening the settings tab shows them. While the view exists, the fragment listens
 * for join-request count changes to keep the pending badge current.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.adapters.GroupMembersListAdapter;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.Group;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.widgets.GroupSettingsView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupManagementFragment extends BaseFragment implements NotificationListener {
    public static final String GROUP_KEY = "group";
    private static final String TAG = GroupManagementFragment.class.getCanonicalName();
    /**
     * Built in onCreateView and shared by the settings view and both adapters, letting them toggle
     * the progress bar and store edited settings.
     */
    private GroupManagementFragmentListener listener;
    private ImageView background;
    private ListView pendingMembersView;
    private ListView currentMembersView;
    private GroupSettingsView groupSettingsView;
    private TabButton pendingMembersButton;
    private TabButton currentMembersButton;
    private TabButton settingsButton;
    /**
     * Parsed from the arguments in onCreateView. Its group id keys both member fetches, and the
     * listener's update changes its group fields in place.
     */
    private GroupInfo groupInfo;
    private GroupMembersListAdapter pendingMembersAdapter;
    private GroupMembersListAdapter currentMembersAdapter;
    /**
     * noMemberItemText and noMemberBackground form one placeholder shared by both member tabs.
     * Each callback sets its own message, and every tab switch hides the placeholder again.
     */
    private TextView noMemberItemText;
    private LinearLayout noMemberBackground;
    private View pendingMemberBadge;
    private TextView pendingMemberCount;
    private Button btnRetry;
    private ProgressBar progressBar;

    /**
     * Shared by every current-members reload. An empty or null result hides the list and shows the
     * placeholder text. The progress bar is hidden on success and on failure.
     */
    private RemoteClient.Callback<ImmutableList<GroupUser>> getMembersCallback =
            new RemoteClient.Callback<ImmutableList<GroupUser>>() {

                @Override
                public void onSuccess(ImmutableList<GroupUser> result)
                        throws RemoteClient.FriendlyException {
                    // The list hidden here is made visible again by loadCurrentMembers before the
                    // next fetch.
                    if (result == null || result.size() <= 0) {
                        currentMembersView.setVisibility(View.GONE);
                        noMemberBackground.setVisibility(View.VISIBLE);
                        noMemberItemText.setText("No current members in the party.");
                    } else {
                        currentMembersAdapter.addObjects(result);
                    }
                    // The adapter is notified in both branches, after addObjects when the result
                    // is not empty.
                    currentMembersAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(RemoteClient.Failure err) {
                    Toast.makeText(core, err.friendlyMessage,
                            Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            };

    /**
     * Counterpart of getMembersCallback for pending join requests. It fills the pending list, or
     * shows its own placeholder message on an empty or null result, and it hides the progress bar
     * either way.
     */
    private RemoteClient.Callback<ImmutableList<GroupUser>> getJoinRequestsCallback =
            new RemoteClient.Callback<ImmutableList<GroupUser>>() {

                @Override
                public void onSuccess(ImmutableList<GroupUser> result)
                        throws RemoteClient.FriendlyException {
                    if (result == null || result.size() <= 0) {
                        pendingMembersView.setVisibility(View.GONE);
                        noMemberBackground.setVisibility(View.VISIBLE);
                        noMemberItemText.setText("No join requests for the party.");
                    } else {
                        pendingMembersAdapter.addObjects(result);
                    }
                    pendingMembersAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(RemoteClient.Failure err) {
                    Toast.makeText(core, err.friendlyMessage,
                            Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_group_management, container, false);

        // A malformed group argument shows the parse error as a toast and returns no view.
        try {
            groupInfo = Model.create(GroupInfo.class,
                    new JSONObject(getArguments().getString(GROUP_KEY)));
        } catch (ModelException e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            return null;
        } catch (JSONException e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            return null;
        }

        background = (ImageView) view.findViewById(R.id.iv_background);

        pendingMembersView = (ListView) view.findViewById(R.id.lv_group_pending_members);
        currentMembersView = (ListView) view.findViewById(R.id.lv_group_current_members);
        groupSettingsView = (GroupSettingsView) view.findViewById(R.id.group_settings_view);
        pendingMembersButton = (TabButton) view.findViewById(R.id.btn_pending_members);
        currentMembersButton = (TabButton) view.findViewById(R.id.btn_current_members);
        settingsButton = (TabButton) view.findViewById(R.id.btn_settings);

        noMemberItemText = (TextView) view.findViewById(R.id.tv_no_members_text);
        noMemberBackground = (LinearLayout) view.findViewById(R.id.ll_no_members_item);

        pendingMemberBadge = view.findViewById(R.id.rl_pending_members_badge);
        pendingMemberCount = (TextView) view.findViewById(R.id.tv_pending_members);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);

        // 1: current members list
        currentMembersAdapter = new GroupMembersListAdapter(core,
                new ArrayList<>(), groupInfo, 1,
                new GroupMembersListAdapter.GroupMembersListAdapterDelegate() {

                    // Fetches the current members by the group id; the result goes to
                    // getMembersCallback.
                    @Override
                    public void reset() {
                        core.groupManager.getMembers(
                                groupInfo.group.id,
                                getMembersCallback);

                    }

                });

        // 2: pending join requests list
        pendingMembersAdapter = new GroupMembersListAdapter(core,
                new ArrayList<>(), groupInfo, 2,
                new GroupMembersListAdapter.GroupMembersListAdapterDelegate() {

                    // Fetches pending join requests by the group id; the result goes to
                    // getJoinRequestsCallback.
                    @Override
                    public void reset() {
                        core.groupManager.getJoinRequests(
                                groupInfo.group.id,
                                getJoinRequestsCallback);
                    }

                });

        // update stores the edited description and auto-accept flag on groupInfo.group itself, so
        // a later loadSettings passes them to setView.
        listener = new GroupManagementFragmentListener() {

            @Override
            public void setLoadingIndicatorVisibility(int visibility) {
                progressBar.setVisibility(visibility);
            }

            @Override
            public void update(String description, boolean autoAcceptJoin) {
                groupInfo.group.description = description;
                groupInfo.group.autoAcceptJoin = autoAcceptJoin;
            }
        };

        currentMembersView.setAdapter(currentMembersAdapter);
        pendingMembersView.setAdapter(pendingMembersAdapter);
        groupSettingsView.setListener(listener);
        currentMembersAdapter.setProgressBarListener(listener);
        pendingMembersAdapter.setProgressBarListener(listener);

        // As in view creation elsewhere, an OutOfMemoryError while decoding the background clears
        // the image instead.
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
        pendingMembersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                loadPendingMembers();
            }
        });

        currentMembersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                loadCurrentMembers();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                loadSettings();
            }
        });

        // Opens on the pending tab when join requests are waiting, and otherwise on settings,
        // which needs no fetch.
        if (core.noticeManager.getGroupJoinRequestCount() > 0) {
            loadPendingMembers();
        } else {
            loadSettings();
        }

        // The badge is set from the current count before registering; later changes arrive through
        // onGroupJoinRequestCountChanged.
        updatePendingMembersBadge(core.noticeManager.getGroupJoinRequestCount());
        core.noticeManager.addNotificationListener(this);
    }

    /**
     * Making the list visible and hiding the placeholder undoes an earlier empty result. The
     * progress bar shown here is hidden again by getJoinRequestsCallback.
     */
    private void loadPendingMembers() {
        pendingMembersView.setVisibility(View.VISIBLE);
        currentMembersView.setVisibility(View.GONE);
        groupSettingsView.setVisibility(View.GONE);
        noMemberBackground.setVisibility(View.GONE);

        pendingMembersButton.setEnabled(false);
        currentMembersButton.setEnabled(true);
        settingsButton.setEnabled(true);

        progressBar.setVisibility(View.VISIBLE);
        pendingMembersAdapter.reset();
    }

    private void loadCurrentMembers() {
        pendingMembersView.setVisibility(View.GONE);
        currentMembersView.setVisibility(View.VISIBLE);
        groupSettingsView.setVisibility(View.GONE);
        noMemberBackground.setVisibility(View.GONE);

        pendingMembersButton.setEnabled(true);
        currentMembersButton.setEnabled(false);
        settingsButton.setEnabled(true);

        progressBar.setVisibility(View.VISIBLE);
        currentMembersAdapter.reset();
    }

    /**
     * No fetch is needed, so any progress bar left showing from a member tab is hidden.
     */
    private void loadSettings() {
        pendingMembersView.setVisibility(View.GONE);
        currentMembersView.setVisibility(View.GONE);
        groupSettingsView.setVisibility(View.VISIBLE);
        noMemberBackground.setVisibility(View.GONE);

        pendingMembersButton.setEnabled(true);
        currentMembersButton.setEnabled(true);
        settingsButton.setEnabled(false);

        progressBar.setVisibility(View.GONE);

        groupSettingsView.setView(groupInfo.group.id, groupInfo.group.name,
                groupInfo.group.description, groupInfo.group.autoAcceptJoin);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration at the end of onLoadView.
        core.noticeManager.removeNotificationListener(this);
        super.onDestroyView();
    }

    /**
     * The badge text caps at two digits: a count of 7 shows "7" and 150 shows "99+". Zero or a
     * negative count hides the badge.
     */
    private void updatePendingMembersBadge(int count) {
        if (count > 0) {
            String countTxt = count > 99 ? "99+" : String.valueOf(count);
            pendingMemberBadge.setVisibility(View.VISIBLE);
            pendingMemberCount.setText(countTxt);
        } else {
            pendingMemberBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGroupJoinRequestCountChanged(int count) {
        updatePendingMembersBadge(count);
    }

    /**
     * Only join-request count changes matter here; every other notification is ignored.
     */
    @Override
    public void onNoticeReceived(Notice notice) {
    }

    @Override
    public void onNoticeUnreadCountChanged(int count) {
    }

    @Override
    public void onRewardInboxCountChanged(int count) {
    }

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) {
    }

    @Override
    public void onFreeChipsCountChanged(int count) {
    }

    @Override
    public void onFollowersCountChanged(int count) {
    }

    @Override
    public void onUnreadConversationCountChanged(int count) {
    }

    /**
     * Lets the settings view report saved settings back to this fragment; the inherited progress
     * bar method toggles the shared progress bar.
     */
    public interface GroupManagementFragmentListener extends ProgressBarListener {
        void update(final String description, final boolean autoAcceptJoin);
    }
}
