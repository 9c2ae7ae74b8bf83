/*
 * Shows the friends screen with three tabs, the friends list, follower requests and invites, only
 * one of them visible at a time. onCreateView binds the views, hides all three tabs and registers
 * for notice updates, which onDestroyView removes again. onLoadView then wires the tab buttons,
 * opens the tab chosen at construction and fills the requests badge. Of all the notification
 * callbacks, only the followers count is used, to drive that badge.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ata.common.widget.CustomFontTextView;
import ata.crayfish.casino.widgets.FriendsView;
import ata.crayfish.casino.widgets.InviteFriendsView;
import ata.crayfish.casino.widgets.RequestsView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.List;

public class FriendFragment extends BaseFragment implements NotificationListener {

    /**
     * Values for showingTab; for any other value the switch in onLoadView leaves every tab hidden.
     */
    public static final int FRIENDS = 0;
	public static final int REQUESTS = 1;
	public static final int INVITE = 2;
	private int showingTab = FRIENDS;
	private static final String TAG = FriendFragment.class.getCanonicalName();
	
	private ImageView background;
	
	private TabButton btnFriends;
	private TabButton btnRequests;
	private TabButton btnInvite;
	
	private FriendsView friendsView;
	private RequestsView requestsView;
	private InviteFriendsView inviteView;
	
	private View requestsBadge;
	private CustomFontTextView numRequests;
	private LinearLayout friendsViewWrapper;
	private EditText friendsSearch;
	private ImageView friendsSearchCancel;
	
	public FriendFragment() {}
	
	/**
	 * When the system recreates the fragment it calls the no-argument constructor, so the initial
	 * tab falls back to FRIENDS.
	 */
	public FriendFragment(int initialTab) {
		showingTab = initialTab;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_relationships, container, false);
		core.metricsManager.pingEventOnce(R.string.metrics_progress_open_followers);
		
		background = (ImageView) rootView.findViewById(R.id.iv_background);
		
		btnFriends = (TabButton) rootView.findViewById(R.id.btn_friends);
		btnRequests = (TabButton) rootView.findViewById(R.id.btn_requests);
		btnInvite = (TabButton) rootView.findViewById(R.id.btn_invite);
		
		friendsView = (FriendsView) rootView.findViewById(R.id.friends_view);
		requestsView = (RequestsView) rootView .findViewById(R.id.requests_view);
		inviteView = (InviteFriendsView) rootView.findViewById(R.id.rl_invite_container);
		
		// Initially hide the views. The actual default view to show is
		// determined in onLoadView().
		friendsView.setVisibility(View.GONE);
		requestsView.setVisibility(View.GONE);
		inviteView.setVisibility(View.GONE);
		
		friendsSearch = (EditText) rootView.findViewById(R.id.et_friends_search);
		friendsSearchCancel = (ImageView) rootView.findViewById(R.id.iv_cancel_icon);
		// The search field and its cancel icon belong to the friends view, which is given them
		// here.
		friendsView.setSearchBar(friendsSearch, friendsSearchCancel);
		
		requestsBadge = rootView.findViewById(R.id.rl_requests_badge);
		numRequests = (CustomFontTextView) rootView.findViewById(R.id.tv_requests);
		friendsViewWrapper = (LinearLayout) rootView.findViewById(R.id.ll_friends_view);
		
		// Paired with the removal in onDestroyView so the fragment stops getting notice callbacks
		// once its view is gone.
		core.noticeManager.addNotificationListener(this);

		try {
			Drawable background = getActivity().getResources().getDrawable(R.drawable.default_bg);
			this.background.setImageDrawable(background);
		} catch (OutOfMemoryError e) {
			this.background.setBackgroundResource(0);
		}

		return rootView;
	}
	
	@Override
	public void onLoadView() {
		// Does nothing while the fragment is not attached to an activity.
		if (getActivity() == null) {
			return;
		}
		btnFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				core.mediaManager.playClick();
				showFriends();
			}
		});
		btnRequests.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				core.mediaManager.playClick();
				showRequests();
			}
		});
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				core.mediaManager.playClick();
				showInvite();
			}
		});

		// Opens the tab given to the constructor, FRIENDS by default.
		switch (showingTab) {
		case FRIENDS:
			showFriends();
			break;
		case REQUESTS:
			showRequests();
			break;
		case INVITE:
			showInvite();
			break;
		}
		
		// Fills the badge from the current count so it is right before any change is reported.
		onFollowersCountChanged(core.noticeManager.getFollowersCount());
	}
	
	/**
	 * Each show method makes one tab visible and disables its own button, so tapping the open tab
	 * does nothing; the wrapper around the friends view is visible only for this tab.
	 */
	private void showFriends() {
		friendsView.setVisibility(View.VISIBLE);
		requestsView.setVisibility(View.GONE);
		inviteView.setVisibility(View.GONE);
		friendsViewWrapper.setVisibility(View.VISIBLE);
		
		btnRequests.setEnabled(true);
		btnFriends.setEnabled(false);
		btnInvite.setEnabled(true);
		
		friendsView.reset();
	}
	
	private void showRequests() {
		friendsView.setVisibility(View.GONE);
		requestsView.setVisibility(View.VISIBLE);
		inviteView.setVisibility(View.GONE);
		friendsViewWrapper.setVisibility(View.GONE);
		
		btnRequests.setEnabled(false);
		btnFriends.setEnabled(true);
		btnInvite.setEnabled(true);
		
		requestsView.reset();
	}
	
	private void showInvite() {
		friendsView.setVisibility(View.GONE);
		requestsView.setVisibility(View.GONE);
		inviteView.setVisibility(View.VISIBLE);
		friendsViewWrapper.setVisibility(View.GONE);
		
		btnRequests.setEnabled(true);
		btnFriends.setEnabled(true);
		btnInvite.setEnabled(false);
	}
	
	@Override
	public void onDestroyView() {
		core.noticeManager.removeNotificationListener(this);
		super.onDestroyView();
	}
	
	/**
	 * The remaining listener callbacks are left empty because this screen only shows the followers
	 * count.
	 */
	@Override
	public void onNoticeUnreadCountChanged(int noticesUnread) { }
	
	@Override
	public void onFollowersCountChanged(int followersCount) {
		// Example: 5 shows "5", 150 shows "99+", and 0 or a negative count hides the badge.
		if (followersCount > 0) {
			String followersDisplay = (followersCount > 99) ? "99+" : String.valueOf(followersCount);
			requestsBadge.setVisibility(View.VISIBLE);
			numRequests.setText(followersDisplay);
		} else {
			requestsBadge.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onFreeChipsCountChanged(int streakCount) { }
	
	@Override
	public void onNoticeReceived(Notice notice) { }
	
	@Override
	public void onRewardInboxCountChanged(int rewardCount) { }

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> notices) { }

	@Override
	public void onUnreadConversationCountChanged(int conversationCount) { }
	
	@Override
	public void onGroupJoinRequestCountChanged(int count) { }	
}
