/*
 * Shows one leaderboard: a ranked user list, the current user's own row pinned in a container, and
 * optionally three reward amounts and a slot machine header that joins that machine's room. The
 * title and leaderboard come from setLeaderboard before the view is built, or are rebuilt in
 * onCreate from the JSON string saved in onSaveInstanceState. onCreateView picks the layout and
 * fills the pinned row. onLoadView then builds the displayed list through getDisplayedUserList,
 * which sets userPosition and displayDivider. onScroll reads those two fields to hide the pinned
 * row and the divider once the user's own entry scrolls into view.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.LeaderboardUserAdapter;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.widgets.UserAvatar;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener in onCreateView, so onScroll runs for every
 * scroll of the user list.
 */
public class LeaderboardDetailsFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private final static String TAG = LeaderboardDetailsFragment.class.getCanonicalName();

    /**
     * Rewards are shown only when leaderboardRewards holds at least this many entries, and only
     * the first three are displayed.
     */
    private final static int NUM_REWARDS = 3;

    private final static String STATE_TITLE = "leaderboardTitle";
    /**
     * The leaderboard is saved as its toString() text and parsed back with JSONObject in onCreate.
     */
    private final static String STATE_LEADERBOARD = "leaderboardJSON";

    /**
     * Application singleton that supplies the current user, the tech tree and the asset, slots and
     * media managers used below.
     */
    private CasinoApplication core;

    private String title;
    private Leaderboard leaderboard;
    /**
     * Index of the current user's entry in the displayed list, or the list size if no entry
     * matches; set by getDisplayedUserList.
     */
    private int userPosition;
    /**
     * Set to true when a placeholder row marks a gap between the main list and the user's
     * neighbours.
     */
    private boolean displayDivider = false;

    private ImageView background;
    private TextView leaderboardTitle;
    private ListView userList;
    private TextView leaderboardDivider;

    private ImageView userRankIcon;
    private TextView userRankLabel;
    private TextView userRankText;
    private RelativeLayout userRankContainer;

    private TextView[] rewardAmounts;

    private TextView rewardMessage;
    private View rewardList;

    private TextView userValueLabel;
    private TextView usernameLabel;

    private UserAvatar userAvatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        core = CasinoApplication.sharedApplication;

        // If parsing the saved JSON throws, the stack trace is printed and leaderboard stays
        // unset.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(STATE_TITLE);
            try {
                leaderboard = Model.create(Leaderboard.class, new JSONObject(savedInstanceState.getString(STATE_LEADERBOARD)));
            } catch (ModelException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns this for chaining; it must be called before onCreateView, which reads leaderboard
     * without a null check.
     */
    public LeaderboardDetailsFragment setLeaderboard(String title, Leaderboard leaderboard) {
        this.title = title;
        this.leaderboard = leaderboard;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // The rewards layout serves both cases: with rewards it fills the three amounts, and for a
        // slot machine board alone it shows the group message and hides the amount list.
        if (showRewards() || showSlotMachine()) {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_details_rewards, container, false);

            rewardMessage = (TextView) rootView.findViewById(R.id.tv_rewards_message);
            rewardList = rootView.findViewById(R.id.ll_rewards_list);

            if (showRewards()) {
                rewardAmounts = new TextView[NUM_REWARDS];
                rewardAmounts[0] = (TextView) rootView.findViewById(R.id.tv_rewards_amount_1);
                rewardAmounts[1] = (TextView) rootView.findViewById(R.id.tv_rewards_amount_2);
                rewardAmounts[2] = (TextView) rootView.findViewById(R.id.tv_rewards_amount_3);

                rewardMessage.setText(leaderboard.rewardsMessage);
                rewardList.setVisibility(View.VISIBLE);
                for (int i = 0; i < NUM_REWARDS; i++) {
                    rewardAmounts[i].setText(Utility.formatDecimal(leaderboard.leaderboardRewards.get(i).intValue(), false));
                }
            } else {
                rewardAmounts = null;
                rewardMessage.setText(R.string.leaderboard_group_message);
                rewardList.setVisibility(View.GONE);
            }

            if (showSlotMachine()) {
                // The root view is captured in a final local so the deferred Runnable can find the
                // header views once runAfterLogin runs it.
                final View v = rootView;
                core.runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        loadSlotMachine(v);
                    }
                });

            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_details, container, false);

            // Nulls the reward fields so the plain layout keeps no references to views from an
            // earlier rewards layout.
            rewardAmounts = null;
            rewardMessage = null;
            rewardList = null;
        }

        background = (ImageView) rootView.findViewById(R.id.iv_background);
        leaderboardTitle = (TextView) rootView.findViewById(R.id.tv_title);
        userRankText = (TextView) rootView.findViewById(R.id.tv_user_rank);
        userList = (ListView) rootView.findViewById(R.id.lv_user_list);
        leaderboardDivider = (TextView) rootView.findViewById(R.id.tv_leaderboard_divider);
        userRankContainer = (RelativeLayout) rootView.findViewById(R.id.rl_user_rank_container);

        // The pinned row reuses the list cell layout, inflated without a parent and then added to
        // userRankContainer.
        View userRankView = inflater.inflate(R.layout.cell_leaderboard_user, null, false);
        userRankLabel = (TextView) userRankView.findViewById(R.id.tv_user_rank);
        userRankIcon = (ImageView) userRankView.findViewById(R.id.iv_user_rank);
        userAvatar = (UserAvatar) userRankView.findViewById(R.id.ua_avatar);
        usernameLabel = (TextView) userRankView.findViewById(R.id.tv_username);
        userValueLabel = (TextView) userRankView.findViewById(R.id.tv_user_value);

        // A null rank counts as 0 and shows "N/A"; ranks 1 to 3 get a medal icon, and any other
        // rank clears the icon, so rank 2 shows "2" with leaderboard_2_icon.
        final int rank = leaderboard.userRank == null ? 0 : leaderboard.userRank;

        userRankLabel.setText(rank == 0 ? "N/A" : String.valueOf(rank));

        switch (rank) {
            case 1:
                userRankIcon.setImageResource(R.drawable.leaderboard_1_icon);
                break;
            case 2:
                userRankIcon.setImageResource(R.drawable.leaderboard_2_icon);
                break;
            case 3:
                userRankIcon.setImageResource(R.drawable.leaderboard_3_icon);
                break;
            default:
                userRankIcon.setImageDrawable(null);
                break;
        }

        userAvatar.setUser(core.currentUser.userId);
        usernameLabel.setText(core.currentUser.username);
        usernameLabel.setTextColor(getResources().getColor(R.color.black_overlay));
        userValueLabel.setTextColor(getResources().getColor(R.color.black_overlay));
        userRankLabel.setTextColor(getResources().getColor(R.color.black_overlay));

        userRankContainer.addView(userRankView);

        // If decoding the background image runs out of memory, the background resource is cleared
        // and the view is still returned.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError oome) {
            background.setBackgroundResource(0);
        }

        userList.setEmptyView(rootView.findViewById(R.id.tv_no_user));
        userList.setOnScrollListener(this);

        if (title != null) {
            leaderboardTitle.setText(title.toUpperCase());
        }

        return rootView;
    }

    /**
     * Only scrolls when neighbours exist, targeting the entry just after the user's own index.
     */
    private void scrollToSelf() {
        if (leaderboard.userNeighbors != null) {
            userList.smoothScrollToPosition(userPosition + 1);
        }
    }

    /**
     * Kept as fields so the join callback can re-enable the header, and so joinRoom can be given
     * the loading indicator.
     */
    private View header;
    private View loadingIndicator;

    /**
     * The header starts disabled with its arrow hidden. The icon is loaded under the key
     * "lobby_icon_" plus the rule set id, falling back to icon_diamonds. Only a playable machine
     * re-enables the header and shows the arrow.
     */
    private void loadSlotMachine(View v) {
        final SlotRuleSet rs = core.techTree.getSlotRuleSet(leaderboard.slotMachineId);
        header = v.findViewById(R.id.rl_lb_header);
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_machine_icon);
        View arrow = v.findViewById(R.id.iv_arrow);
        loadingIndicator = v.findViewById(R.id.pb_loading_indicator);
        arrow.setVisibility(View.GONE);
        header.setEnabled(false);

        if (rs != null) {
            core.assetManager.setDrawable(imageView, "lobby_icon_" + rs.getId(), R.drawable.icon_diamonds);

            if (isPlayableMachine(rs)) {
                header.setEnabled(true);
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled on click so repeated taps cannot start a second join; the
                        // callback enables it again.
                        header.setEnabled(false);
                        SlotsManager.SlotsCallback cb = getJoinSlotRoomCallback(rs);
                        core.slotsManager.joinRoom(getActivity(), rs, null, loadingIndicator, cb);
                    }
                });
                arrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the main list, then the neighbours with the user inserted. Example: main ranks 1 to
     * 10, userRank 25, neighbours 23, 24, 26, 27. Since 25 > 10, 25 > 11 and 23 > 11, a
     * placeholder is added. The offset is 25 - 23 = 2, giving 1..10, placeholder, 23, 24, user,
     * 26, 27, with userPosition 13. The rank comparison reads the last main entry, so it needs a
     * non-empty main list whenever neighbours are present.
     */
    private ImmutableList<LeaderboardUser> getDisplayedUserList() {
        ImmutableList.Builder<LeaderboardUser> builder = new ImmutableList.Builder<LeaderboardUser>();

        // Add the Leaderboard users no matter what
        builder.addAll(leaderboard.leaderboardUsers);

        // If Leaderboard has neighboring users
        if (leaderboard.userNeighbors != null) {
            // If user is not within the main list of the leaderboard
            if (leaderboard.userRank > leaderboard.leaderboardUsers.get(leaderboard.leaderboardUsers.size() - 1).rank) {
                // If user rank is not adjacent to the end of the main list
                if (leaderboard.userRank > leaderboard.leaderboardUsers.size() + 1 &&
                        leaderboard.userNeighbors.get(0).rank > leaderboard.leaderboardUsers.size() + 1) {
                    // A blank entry whose null username also makes the item click handler ignore
                    // it.
                    builder.add(new LeaderboardUser());
                    displayDivider = true;
                }

                // Get the neighboring user location
                int userNeighborLocation = leaderboard.userRank - leaderboard.userNeighbors.get(0).rank;

                // Clamp to the start of the neighbour list
                if (userNeighborLocation < 0) {
                    // When the first neighbour ranks below the user, the negative offset becomes 0
                    // and the user is placed first among the neighbours.
                    userNeighborLocation = 0;
                }

                // Add users with higher position
                builder.addAll(leaderboard.userNeighbors.subList(0, userNeighborLocation));

                // Add the current user to the middle of the list
                LeaderboardUser localUser = new LeaderboardUser();
                localUser.rank = leaderboard.userRank;
                localUser.value = leaderboard.userValue;
                localUser.userId = core.currentUser.userId;
                localUser.username = core.currentUser.username;
                builder.add(localUser);

                // Add users with lower position
                builder.addAll(leaderboard.userNeighbors.subList(userNeighborLocation, leaderboard.userNeighbors.size()));
            } else {
                // The user already appears in the main list, so the neighbours are appended
                // unchanged.
                builder.addAll(leaderboard.userNeighbors);
            }
        }

        ImmutableList<LeaderboardUser> displayedUsers = builder.build();

        // Starts at the list size so a missing match leaves an index past every entry; the loop
        // then takes the first entry whose userId matches the current user.
        userPosition = displayedUsers.size();

        for (int i = 0; i < displayedUsers.size(); i++) {
            if (displayedUsers.get(i).userId == core.currentUser.userId) {
                userPosition = i;
                break;
            }
        }

        return displayedUsers;
    }

    @Override
    public void onLoadView() {
        super.onLoadView();

        if (leaderboard != null) {
            // The pinned value is filled only for a non-null, non-zero rank with a non-null value;
            // otherwise the label keeps its layout text.
            if (leaderboard.userRank != null && leaderboard.userRank != 0 && leaderboard.userValue != null) {
                userValueLabel.setText(Utility.formatDecimal(leaderboard.userValue.longValue(), false));
            }

            // getDisplayedUserList must run before the divider visibility is set below, because it
            // decides displayDivider and userPosition.
            LeaderboardUserAdapter adapter = new LeaderboardUserAdapter(getActivity(), getDisplayedUserList());
            userList.setAdapter(adapter);
            userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LeaderboardUser user = ((LeaderboardUserAdapter) parent.getAdapter()).getItem(position);
                    // Entries without a username, such as the gap placeholder, open no profile.
                    if (user.username != null) {
                        core.mediaManager.playClick();
                        ((MainActivity) getActivity()).showUserProfile(user.userId);
                    }
                }
            });

            // Tapping the pinned row or the divider scrolls the list to the user's own entry.
            final View.OnClickListener scrollToSelf = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToSelf();
                }
            };
            userRankContainer.setOnClickListener(scrollToSelf);
            leaderboardDivider.setOnClickListener(scrollToSelf);

            leaderboardDivider.setVisibility(displayDivider ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A machine is playable only if it is non-null, active, not marked coming soon and unlocked
     * according to GameChoice.
     */
    private boolean isPlayableMachine(SlotRuleSet rs) {
        if (rs == null) return false;
        return rs.isActive() && !rs.isComingSoon() && GameChoice.unlocked(rs);
    }

    /**
     * Every outcome re-enables the header only while the fragment is resumed, so views are not
     * touched after it pauses. On success the slots screen opens only when the host activity is a
     * MainActivity.
     */
    SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet rs) {
        return new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(SlotRoomView r) throws RemoteClient.FriendlyException {
                DebugLog.d(TAG, "Successfully joined slot room " + r.toString());
                if (isResumed()) {
                    header.setEnabled(true);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showSlots(r, rs);
                    }
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {
                DebugLog.e(TAG, "Failed to join slot room " + e.friendlyMessage);
                if (isResumed()) {
                    header.setEnabled(true);
                    Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
                if (isResumed()) {
                    header.setEnabled(true);
                }
            }
        };
    }

    private boolean showRewards() {
        // Fewer rewards than NUM_REWARDS, or none at all, hides the reward amounts entirely.
        return leaderboard != null && leaderboard.leaderboardRewards != null && leaderboard.leaderboardRewards.size() >= NUM_REWARDS;
    }

    private boolean showSlotMachine() {
        // Any positive slotMachineId selects the rewards layout and schedules loadSlotMachine.
        return leaderboard != null && leaderboard.slotMachineId > 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The title is saved even when null; the leaderboard is stored only when set, so onCreate
        // must receive a string under STATE_LEADERBOARD in order to parse it.
        outState.putString(STATE_TITLE, title);
        if (leaderboard != null) {
            outState.putString(STATE_LEADERBOARD, leaderboard.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 10 main users the placeholder sits at index 10; dividerPos is 11, and the divider
        // hides once the exclusive end of the visible range passes 12.
        int dividerPos = leaderboard.leaderboardUsers.size() + 1;

        if (visibleItemCount > 0) {
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            // lastVisibleItem is one past the last visible index, so the pinned row stays while
            // the user's entry is at most the last visible row. With userPosition 13, rows 5 to 13
            // end at 14 and keep it; one row further ends at 15 and hides it.
            userRankContainer.setVisibility((lastVisibleItem <= userPosition + 1) ? View.VISIBLE : View.GONE);

            if (displayDivider) {
                leaderboardDivider.setVisibility((lastVisibleItem > dividerPos + 1) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Only scroll positions matter, so state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
