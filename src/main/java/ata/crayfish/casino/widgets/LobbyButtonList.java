/*
 * Lays out a horizontal row of lobby buttons, four of them with a count badge, and keeps those
 * badges in step with counts from the shared application object. Badges are filled at construction
 * when logged in, and again on attach, when the view also registers with the notice manager and
 * the current user. The follower, free-chip, reward, conversation and achievement callbacks then
 * refresh just the matching badge, while the other notice callbacks do nothing. Detaching removes
 * both registrations. Click handlers exist only when the hosting context is a MainActivity; each
 * plays a click sound and then asks that activity to open a screen.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import java.util.List;

public class LobbyButtonList extends LinearLayout implements NotificationListener, LoginUser.UserAchievementListener {
	private static final String TAG = LobbyButtonList.class.getCanonicalName();
	
	/**
	 * Shared application object, read for login state, counts, the media manager and listener
	 * registration; it stays null when the view is built in edit mode.
	 */
	private CasinoApplication core;
	
	private ImageButton leaderboardButton;
	private ImageButton achievementsButton;
	private ImageButton friendsButton;
	private ImageButton messagesButton;
	private ImageButton rewardsButton;
	private ImageView achievementsBadge;
	private ImageView friendsBadge;
	private ImageView messagesBadge;
	private ImageView rewardsBadge;
	private TextView achievementsCount;
	private TextView friendsCount;
	private TextView messagesCount;
	private TextView rewardsCount;

	public LobbyButtonList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// In a layout editor preview, this returns before inflating or touching the shared
		// application, so every field stays null.
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true adds the layout's children to this view, which is what
		// lets the findViewById lookups below find them.
		inflater.inflate(R.layout.widget_lobby_button_list, this, true);
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		leaderboardButton = (ImageButton) findViewById(R.id.btn_leaderboard);
		achievementsButton = (ImageButton) findViewById(R.id.btn_achievement);
		friendsButton = (ImageButton) findViewById(R.id.btn_friends);
		messagesButton = (ImageButton) findViewById(R.id.btn_messages);
		rewardsButton = (ImageButton) findViewById(R.id.btn_rewards);
		achievementsBadge = (ImageView) findViewById(R.id.iv_achievement_notification_badge);
		achievementsCount = (TextView) findViewById(R.id.tv_achievement_notification_count);
		friendsBadge = (ImageView) findViewById(R.id.iv_friend_notification_badge);
		friendsCount = (TextView) findViewById(R.id.tv_friend_notification_count);
		messagesBadge = (ImageView) findViewById(R.id.iv_message_notification_badge);
		messagesCount = (TextView) findViewById(R.id.tv_message_notification_count);
		rewardsBadge = (ImageView) findViewById(R.id.iv_rewards_notification_badge);
		rewardsCount = (TextView) findViewById(R.id.tv_rewards_notification_count);
		
		core = CasinoApplication.sharedApplication;
		
		// The counts come from the current user and the notice manager, so they are read only when
		// logged in; otherwise the badges keep their layout defaults.
		if (core.isLoggedIn()) {
			updateButtons();
		}
		
		// In any other context the buttons get no click handlers.
		if (getContext() instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) getContext();
			
			leaderboardButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					core.mediaManager.playClick();
					
					mainActivity.showLeaderboardPreviews();
				}
			});
			
			achievementsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					core.mediaManager.playClick();
					
					mainActivity.showAchievement();
				}
			});
			
			friendsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					core.mediaManager.playClick();
					
					mainActivity.showFriendsList();
				}
			});

			messagesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					core.mediaManager.playClick();
					
					mainActivity.showInbox();
				}
			});
			
			rewardsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					core.mediaManager.playClick();
					mainActivity.showRewardsInbox();
				}
			});
		}
	}

	/**
	 * Refreshes all four badges from current counts; the leaderboard button has no badge.
	 */
	private void updateButtons() {
		updateAchievementsButton();
		updateFriendsButton();
		updateRewardsButton();
		updateMessagesButton();
	}

	private void updateAchievementsButton() {
		updateButton(achievementsBadge, achievementsCount, core.currentUser.getCollectableAchievementsCount());
	}
	
	private void updateFriendsButton() {
		updateButton(friendsBadge, friendsCount, core.noticeManager.getFollowersCount());
	}

	private void updateMessagesButton() {
		updateMessagesButton(core.noticeManager.getUnreadConversationCount());
	}
	
	/**
	 * Takes the count directly, so the conversation callback can show the pushed value instead of
	 * querying the notice manager again.
	 */
	private void updateMessagesButton(int unreadCount) {
		updateButton(messagesBadge, messagesCount, unreadCount);
	}
	
	/**
	 * The rewards badge shows free chips plus reward-inbox items, so 3 chips and 2 rewards show
	 * "5". The badge image marks whether any reward-inbox item is among them: 3 chips and 0
	 * rewards keep the regular image.
	 */
	private void updateRewardsButton() {
		int freeChips = core.noticeManager.getFreeChipsCount();
		int rewardInbox = core.noticeManager.getRewardInboxCount();
		updateButton(rewardsBadge, rewardsCount, freeChips + rewardInbox);

		if (rewardInbox > 0) {
			rewardsBadge.setImageResource(R.drawable.notification_badge_reward);
		} else {
			rewardsBadge.setImageResource(R.drawable.notification_badge_regular);
		}
	}
	
	/**
	 * Returns quietly if either view is missing. Values above 99 show "99+" (150 gives "99+", 99
	 * gives "99"), and a zero or negative value hides badge and text together.
	 */
	private void updateButton(ImageView badge, TextView diff, int value) {
		if (badge == null || diff == null) {
			return;
		}

		diff.setText(value > 99 ? "99+" : String.valueOf(value));
		if (value > 0) {
			badge.setVisibility(View.VISIBLE);
			diff.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
			diff.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			if (core.isLoggedIn()) {
				// Refreshing here as well as in the constructor shows counts that changed while
				// the view was detached; listeners are added only when logged in.
				updateButtons();
				core.noticeManager.addNotificationListener(this);
				core.currentUser.addUserAchievementListener(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Mirrors the attach registration, so the notice manager and current user stop calling
		// back into a detached view.
		if (core.isLoggedIn()) {
			core.noticeManager.removeNotificationListener(this);
			core.currentUser.removeUserAchievementListener(this);
		}
	}

	@Override
	public void onFreeChipsCountChanged(int freeChips) {
		// Both reward-related callbacks ignore the passed value and recompute, because the rewards
		// badge combines two counts.
		updateRewardsButton();
	}

	@Override
	public void onRewardInboxCountChanged(int rewardCount) {
		updateRewardsButton();
	}

	@Override
	public void onFollowersCountChanged(int followersCount) {
		updateFriendsButton();
	}
	
	@Override
	public void onNoticeReceived(Notice notice) {
	}

	@Override
	public void onNoticeUnreadCountChanged(int unreadCount) {
	}

	@Override
	public void onGroupJoinRequestCountChanged(int groupRequestCount) {
	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> notices) {
	}

	@Override
	public void onUnreadConversationCountChanged(int unreadConversationCount) {
		updateMessagesButton(unreadConversationCount);
	}

	@Override
	public void userAchievementUpdated(UserAchievement prevAchievement, UserAchievement newAchievement) {
		// Recounts collectable achievements from the current user, whichever achievement changed.
		updateAchievementsButton();
	}
}
