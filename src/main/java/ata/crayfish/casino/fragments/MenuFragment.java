/*
 * Builds the side menu of shortcut buttons, each opening a screen through the hosting
 * MainActivity, and keeps the count badges on those buttons in line with the notice manager and
 * the current user. onCreateView looks up the views, registers this fragment as notification,
 * achievement and group listener plus a slot-join listener, draws the first badges and wires the
 * clicks, and onDestroyView removes the same four registrations. Badge callbacks and onResume go
 * through the update methods, which end in one shared show-or-hide rule for a badge. The Now
 * Playing button depends on slotMachine, which the join listener or setSlotMachine fills in.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.SlotJoinListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * Click handlers cast getActivity() straight to MainActivity, so this fragment must be hosted by
 * that activity.
 */
public class MenuFragment extends BaseFragment implements NotificationListener, LoginUser.UserAchievementListener, LoginUser.GroupUpdateListener {

	private static final String TAG = MenuFragment.class.getCanonicalName();

	private TextView newMessagesTextView, newNotificationNumTextView, newFriendsNumTextView, newCollectChipsNumTextView, newAchievementsNumTextView, newGroupsNumTextView;
	private ImageView imageVideo, newCollectChipsBadge;
	private View buttonFriends, buttonGroups, buttonMessages, buttonCollectChips, buttonNotification,
	buttonVideo, buttonAchievements, buttonLeaderboard, buttonNowPlaying,
	newMessagesView, newFriendsView, newGroupsView, newAchievementsView, newNotificationView, newCollectChipsView,
	loadingIndicator;
	private TextView buttonGroupsName;
	private CasinoApplication core;
	/**
	 * Game from the last join event, or null when unknown; while it is null the Now Playing button
	 * does nothing.
	 */
	private SlotRuleSet slotMachine;
	private SlotJoinListener slotJoinListener;

	public MenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every listener and update method below reads core, so it has to be set before any of
		// them runs.
		core = (CasinoApplication) CasinoApplication.sharedApplication;
		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		// The video icon's drawable must be an AnimationDrawable or the cast on the next line
		// throws; starting it here animates the icon as soon as the view is built.
		imageVideo = (ImageView)view.findViewById(R.id.iv_video_icon);
		((AnimationDrawable)imageVideo.getDrawable()).start();

		buttonVideo = view.findViewById(R.id.btn_menu_video);

		buttonNotification = view.findViewById(R.id.btn_menu_notification);
		newNotificationView = view.findViewById(R.id.rl_new_notifications);
		newCollectChipsBadge = (ImageView)view.findViewById(R.id.iv_collect_chips_badge);
		newNotificationNumTextView = (TextView)view.findViewById(R.id.tv_num_notifications);

		buttonCollectChips = view.findViewById(R.id.btn_menu_collect_chips);
		newCollectChipsView = view.findViewById(R.id.rl_new_collect_chips);
		newCollectChipsNumTextView = (TextView)view.findViewById(R.id.tv_num_collect_chips);

		buttonMessages = view.findViewById(R.id.btn_menu_messages);
		newMessagesView = view.findViewById(R.id.rl_new_messages);
		newMessagesTextView = (TextView)view.findViewById(R.id.tv_new_messages);

		buttonFriends = view.findViewById(R.id.btn_menu_friends);
		newFriendsView = view.findViewById(R.id.rl_new_friends);
		newFriendsNumTextView = (TextView)view.findViewById(R.id.tv_num_friends);

		buttonGroups = view.findViewById(R.id.btn_menu_groups);
		buttonGroupsName = (TextView) view.findViewById(R.id.tv_menu_groups_description);
		newGroupsView = view.findViewById(R.id.rl_new_groups);
		newGroupsNumTextView = (TextView)view.findViewById(R.id.tv_num_groups);

		buttonAchievements = view.findViewById(R.id.btn_menu_achievement);
		newAchievementsView = view.findViewById(R.id.rl_new_achievements);
		newAchievementsNumTextView = (TextView)view.findViewById(R.id.tv_num_achievements);

		buttonLeaderboard = view.findViewById(R.id.btn_menu_leaderboard);

		buttonNowPlaying = view.findViewById(R.id.btn_menu_now_playing);

		loadingIndicator = view.findViewById(R.id.pb_loading_indicator);

		// These registrations are undone one for one in onDestroyView; a listener added here but
		// not removed there would keep writing to views of a destroyed layout.
		core.noticeManager.addNotificationListener(this);
		core.currentUser.addUserAchievementListener(this);
		core.currentUser.addGroupUpdateListener(this);
		// Draws the badges from current counts so they are right before any callback arrives.
		updateButtons();
		updateGroupsButtonText();

		// Each menu button first runs generalButtonClick, then asks MainActivity to open its
		// screen.
		buttonNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).openNotificationView();
			}
		});

		buttonCollectChips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showRewardsInbox();
			}
		});

		buttonMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showInbox();
			}
		});
		
		buttonFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showFriendsList();
			}
		});
		
		buttonGroups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showGroupLobby();
			}
		});
		
		buttonAchievements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showAchievement();
			}
		});

		buttonLeaderboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showLeaderboardPreviews();
			}
		});
		
		buttonNowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(slotMachine == null) {
					return;	// don't know game? can't play
				}

				// already on a slot screen? show slots screen
				for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
					FragmentManager.BackStackEntry fragment = fm.getBackStackEntryAt(i);
					// Back-stack entries are matched by name against SlotsFragment's canonical
					// name, so a slots screen must be pushed under that name to be found; a match
					// returns to it instead of joining again.
					if (SlotsFragment.class.getCanonicalName().equals(fragment.getName())) {
						((MainActivity) getActivity()).popToSlotMachine();
						((MainActivity) getActivity()).closeMenuView();
						return;
					}
				}

				// Otherwise joins a room for the remembered rule set, passing loadingIndicator to
				// joinRoom, and closes the menu at once; the callback built below opens the slots
				// screen if the join succeeds.
				core.slotsManager.joinRoom(getActivity(), slotMachine, null, loadingIndicator, getJoinSlotRoomCallback(slotMachine));
				((MainActivity) getActivity()).popFragmentAsBackPress();
			}
		});

		slotJoinListener = new SlotJoinListener() {
			@Override
			public void slotRoomJoined(int roomId) {
				// Join events are ignored when logged out or before the tech tree is loaded, which
				// keeps the previous slotMachine.
				if (core.isLoggedIn() == false || core.techTree == null) {
					return;
				}

				// A roomId of -1 clears the game; any other id is looked up, e.g. a join of room
				// 12 stores techTree.getSlotRuleSet(12).
				slotMachine = (roomId == -1) ? null : core.techTree.getSlotRuleSet(roomId);
			}
		};
		core.slotsManager.addJoinListener(slotJoinListener);

		return view;
	}

	/**
	 * Sets the game directly; the next join event replaces it.
	 */
	public void setSlotMachine(SlotRuleSet set) {
		slotMachine = set;
	}

	/**
	 * Plays the click sound; if the activity's interruptible flag is false it is set to true and
	 * the current fragment is popped as a back press, and if it is already true nothing more
	 * happens.
	 */
	private void generalButtonClick() {
		core.mediaManager.playClick();
		if (((MainActivity)getActivity()).interruptible) {
		} else {
			((MainActivity)getActivity()).interruptible = true;
			((MainActivity)getActivity()).popFragmentAsBackPress();
		}
	}

	/**
	 * Redraws five badges from current counts; the messages badge changes only through
	 * onUnreadConversationCountChanged.
	 */
	private void updateButtons() {
		updateNoticeButton(core.noticeManager.getNoticesUnreadCount());
		updateFriendButton(core.noticeManager.getFollowersCount());
		updateChipsButton();
		updateAchievementsButton(core.currentUser.getCollectableAchievementsCount());
		updateGroupsButton(core.noticeManager.getGroupJoinRequestCount());
	}

	private void updateNoticeButton(int total) {
		// Notices are capped at 50 before display, so 120 unread shows "50" and this badge never
		// reaches the "99+" form; getTotalBadgeCount uses the same cap.
		updateButton(newNotificationView, newNotificationNumTextView, total > 50 ? 50:total);
	}

	private void updateFriendButton(int total) {
		updateButton(newFriendsView, newFriendsNumTextView, total);
	}

	private void updateGroupsButton(int total) {
		updateButton(newGroupsView, newGroupsNumTextView, total);
	}

	private void updateChipsButton() {
		// The chips badge counts free chips plus reward-inbox items, e.g. 3 free chips and 2
		// rewards show "5"; any reward switches the badge art to the reward image, otherwise the
		// regular one is used.
		int numRewards = core.noticeManager.getRewardInboxCount();
		int total = core.noticeManager.getFreeChipsCount() + numRewards;
		updateButton(newCollectChipsView, newCollectChipsNumTextView, total);
		if (numRewards > 0)
			newCollectChipsBadge.setImageResource(R.drawable.notification_badge_reward);
		else
			newCollectChipsBadge.setImageResource(R.drawable.notification_badge_regular);
	}

	private void updateAchievementsButton(int total) {
		updateButton(newAchievementsView, newAchievementsNumTextView, total);
	}

	/**
	 * Shared badge rule: a positive total shows the parent with the number, and anything above 99
	 * as "99+" (150 gives "99+"); zero or a negative total hides the parent with GONE and leaves
	 * the old text in place.
	 */
	private void updateButton(View parent, TextView num, int total) {
		if (total > 0) {
			String str = total > 99 ? "99+" : String.valueOf(total);
			parent.setVisibility(View.VISIBLE);
			num.setText(str);
		} else {
			parent.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rule as updateButton, applied to the messages badge fields.
	 */
	private void updateMessagesButton(int total) {
		if (total > 0) {
			String str = total > 99 ? "99+" : String.valueOf(total);
			newMessagesView.setVisibility(View.VISIBLE);
			newMessagesTextView.setText(str);
		} else {
			newMessagesView.setVisibility(View.GONE);
		}
	}

	private void updateGroupsButtonText() {
		// Shows the my_group string only when the user is a non-pending member of a group,
		// otherwise join_group.
		buttonGroupsName.setText(core.currentUser.isNonPendingMemberOfUserGroup() ? R.string.my_group : R.string.join_group);
	}

	@Override
	public void onDestroyView() {
		// Mirrors the registrations in onCreateView, including the slot-join listener kept in a
		// field so the same instance can be removed.
		core.noticeManager.removeNotificationListener(this);
		core.currentUser.removeUserAchievementListener(this);
		core.currentUser.removeGroupUpdateListener(this);
		core.slotsManager.removeJoinListener(slotJoinListener);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the refresh while noticeManager is null; otherwise every badge is redrawn from
		// current counts on each resume.
		if(core.noticeManager != null){
			updateButtons();
		}
	}

	@Override
	public void onRewardInboxCountChanged(int count) {
		// Both reward and free-chip changes recompute the combined chips badge from the manager
		// and ignore the passed count, because that badge needs both numbers.
		updateChipsButton();
	}

	@Override
	public void onFreeChipsCountChanged(int count) {
		updateChipsButton();
	}

	@Override
	public void onNoticeUnreadCountChanged(int count) {
		updateNoticeButton(count);
	}

	@Override
	public void onNoticeReceived(Notice notice) {

	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> transientNotices) {

	}

	@Override
	public void userAchievementUpdated(UserAchievement oldUserAchievement, UserAchievement newUserAchievement) {
		// Any achievement change rereads the collectable total instead of comparing the old and
		// new achievement.
		updateAchievementsButton(core.currentUser.getCollectableAchievementsCount());
	}

	@Override
	public void onFollowersCountChanged(int count) {
		updateFriendButton(count);
	}

	@Override
	public void onUnreadConversationCountChanged(int count) {
		updateMessagesButton(count);
	}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {
		updateGroupsButton(count);
	}

	/**
	 * Captures the requested rule set so the slots screen opens with the game that was asked for.
	 */
	SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {
		return new SlotsManager.SlotsCallback() {
			@Override
			public void onSuccess(SlotRoomView result) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully joined slot room " + result.toString());
				// Opens slots only while this fragment is resumed and attached to a MainActivity;
				// otherwise the joined room is only logged.
				if (isResumed() && getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showSlots(result, ruleSet);
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure e) {
				DebugLog.e(TAG, "Failed to join slot room " + e.friendlyMessage);
				// The failure's friendlyMessage is shown as a short toast, and only while resumed.
				if (isResumed()) {
					Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onCancel() {}
		};
	}

	/**
	 * Sums all seven badge sources with the same 50 cap on notices but no 99 cap, e.g. 70 unread
	 * notices, 2 followers and 1 unread conversation give 50 + 2 + 1 = 53.
	 */
	public Integer getTotalBadgeCount() {

		return (
			Math.min(50, core.noticeManager.getNoticesUnreadCount()) +
			core.noticeManager.getFollowersCount() +
			core.noticeManager.getFreeChipsCount() +
			core.noticeManager.getRewardInboxCount() +
			core.noticeManager.getGroupJoinRequestCount() +
			core.currentUser.getCollectableAchievementsCount() +
			core.noticeManager.getUnreadConversationCount()
		);

	}

	@Override
	public void notifyUserHappyPeriodUpdated() {

	}

	/**
	 * A group change only relabels the groups button; its badge follows
	 * onGroupJoinRequestCountChanged.
	 */
	@Override
	public void notifyUserGroupUpdated() {
		updateGroupsButtonText();
	}

}
