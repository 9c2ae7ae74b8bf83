/*
 * Shows the reward inbox as two tabs, friends and payout, switched by tab buttons that each carry
 * a count badge. onCreateView reads which tab to open from the arguments, looks up the views and
 * registers for notice callbacks; onLoadView then wires the tab clicks, opens the requested tab
 * and draws both badges by calling the count callbacks with current values. Each tab's panel is
 * reset only the first time it is shown after the view is created, tracked by two flags. Only the
 * reward-inbox and free-chips callbacks act; the rest are empty.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.common.widget.CustomFontTextView;
import ata.crayfish.casino.widgets.RewardInboxFriendsView;
import ata.crayfish.casino.widgets.RewardInboxPayoutView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.List;

public class RewardInboxFragment extends BaseFragment implements NotificationListener {

	private static final String TAG = RewardInboxFragment.class.getCanonicalName();
	
	/**
	 * Tab ids stored under KEY_SHOWING_TAB; any other value opens neither tab in onLoadView.
	 */
	public static final int FRIENDS = 0;
	public static final int PAYOUT = 1;
	
	public static String KEY_SHOWING_TAB = "showing_tab";
	
	private ImageView background;
	private TabButton btnFriends, btnPayout;
	private RewardInboxFriendsView friendsView;
	private RewardInboxPayoutView payoutView;
	private View chipsBadge, payoutBadge;
	private CustomFontTextView numChips, numPayouts;
	
	private boolean friendsViewLoaded, payoutViewLoaded;
	private int showingTab = FRIENDS;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Right after inflating, the tab to open is read from the arguments, which must be
		// present; a bundle without the key yields 0, the friends tab.
		View view = inflater.inflate(R.layout.fragment_reward_inbox, container, false);
		
		// Read state from args
		showingTab = getArguments().getInt(KEY_SHOWING_TAB);

		core.metricsManager.pingEventOnce(R.string.metrics_progress_open_rewards);
		
		// Ready state
		background = (ImageView) view.findViewById(R.id.iv_background);
		btnFriends = (TabButton) view.findViewById(R.id.btn_friends);
		btnPayout = (TabButton) view.findViewById(R.id.btn_payout);
		// Both flags are cleared with each new view, so the first showing of each tab in this view
		// resets its panel.
		friendsViewLoaded = false;
		payoutViewLoaded = false;
		friendsView = (RewardInboxFriendsView) view.findViewById(R.id.friends_view);
		payoutView = (RewardInboxPayoutView) view.findViewById(R.id.payout_view);
		
		chipsBadge = view.findViewById(R.id.rl_chips_badge);
		numChips = (CustomFontTextView) view.findViewById(R.id.tv_chips);
		payoutBadge = view.findViewById(R.id.rl_payout_badge);
		numPayouts = (CustomFontTextView) view.findViewById(R.id.tv_payout);
		
		core.noticeManager.addNotificationListener(this);
		
		//For low memory...
		try{
			// If loading the background drawable runs out of memory, the background resource is
			// cleared instead of the screen failing to open.
			Drawable bgImage = getActivity().getResources().getDrawable(R.drawable.default_bg);
			background.setImageDrawable(bgImage);
		}catch(OutOfMemoryError e){
			background.setBackgroundResource(0);
		}
		
		return view;
	}
	
	@Override
	public void onLoadView() {
		
		// Returns before wiring anything when not attached to an activity.
		if (getActivity() == null) return;
		
		btnFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFriendsView();
				core.mediaManager.playClick();
			}
		});
		
		btnPayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPayoutsView();
				core.mediaManager.playClick();
			}
		});

		// Opens the tab read from the arguments; its panel is reset here on first showing.
		switch (showingTab) {
			case FRIENDS: showFriendsView(); break;
			case PAYOUT: showPayoutsView(); break;
		}
		
		// Draws both badges from current counts by reusing the listener methods.
		onRewardInboxCountChanged(core.noticeManager.getRewardInboxCount());
		onFreeChipsCountChanged(core.noticeManager.getFreeChipsCount());
	}
	
	/**
	 * Shows one panel and hides the other, disabling the active tab's button so it cannot be
	 * pressed again and re-enabling the other one.
	 */
	private void showFriendsView() {
		friendsView.setVisibility(View.VISIBLE);
		payoutView.setVisibility(View.GONE);
		btnFriends.setEnabled(false);
		btnPayout.setEnabled(true);
		// Resets once per created view, e.g. friends, payout, friends resets each panel only once.
		if (!friendsViewLoaded) {
			friendsViewLoaded = true;
			friendsView.reset();
		}
	}
	
	private void showPayoutsView() {
		friendsView.setVisibility(View.GONE);
		payoutView.setVisibility(View.VISIBLE);
		btnFriends.setEnabled(true);
		btnPayout.setEnabled(false);
		if (!payoutViewLoaded) {
			payoutViewLoaded = true;
			payoutView.reset();
		}
	}

	@Override
	public void onRewardInboxCountChanged(int count) {
		// The payout badge follows the reward-inbox count: 0 or less hides it, 7 shows "7", 250
		// shows "99+".
		if(count > 0){
			String str = count > 99 ? "99+" : String.valueOf(count);
			payoutBadge.setVisibility(View.VISIBLE);
			numPayouts.setText(str);
		} else {
			payoutBadge.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onFreeChipsCountChanged(int count) {
		// The chips badge follows the free-chips count under the same rule as the payout badge.
		if(count > 0){
			String str = count > 99 ? "99+" : String.valueOf(count);
			chipsBadge.setVisibility(View.VISIBLE);
			numChips.setText(str);
		} else {
			chipsBadge.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		// Unregisters the listener added in onCreateView so count changes stop touching this
		// view's badges once it is gone.
		core.noticeManager.removeNotificationListener(this);
		super.onDestroyView();
	}

	@Override
	public void onNoticeUnreadCountChanged(int count) {
	}

	@Override
	public void onUnreadConversationCountChanged(int count) {
	
	}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {
		
	}

	@Override
	public void onNoticeReceived(Notice notice) {
	
	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> transientNotices) {
	
	}

	@Override
	public void onFollowersCountChanged(int count) {
		
	}
}
