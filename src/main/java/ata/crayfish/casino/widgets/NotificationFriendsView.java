/*
 * Shows a friends link with a follower-count badge and keeps the badge current while the view is
 * visible. The constructor sets the first badge value from the notice manager when logged in, and
 * onFollowersCountChanged rewrites it afterwards. Registration follows both attachment and
 * visibility: attach subscribes only if logged in and visible, setVisibility subscribes or
 * unsubscribes on each call, and detach unsubscribes. Tapping the link plays a click and opens the
 * friends list when hosted by MainActivity.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.List;

public class NotificationFriendsView extends RelativeLayout implements NotificationListener {
	private CasinoApplication core;
	
	private View friendsButton;
	private ImageView badge;
	private TextView badgeCount;
	
	public NotificationFriendsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (isInEditMode()) {
			return;
		}
		
		core = CasinoApplication.sharedApplication;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_friends_link, this, true);
		
		this.friendsButton = findViewById(R.id.btn_friends_link);
		this.badge = (ImageView) findViewById(R.id.iv_chip_badge);
		this.badgeCount = (TextView) findViewById(R.id.tv_chip_count);
		
		// The badge starts from the follower count. A count of zero hides both badge and number.
		if (core.isLoggedIn()) {
			int count = core.noticeManager.getFollowersCount();
			// With a positive count only the text is set; the badge views keep their layout
			// visibility.
			if (count > 0) {
				badgeCount.setText(String.valueOf(count));
			} else {
				badge.setVisibility(View.GONE);
				badgeCount.setVisibility(View.GONE);
			}
		}
		
		if (getContext() instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) getContext();
			
			friendsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					core.mediaManager.playClick();
					
					mainActivity.showFriendsList();
				}
			});
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			// The visibility check keeps a hidden view from subscribing; later changes go through
			// setVisibility.
			if (core.isLoggedIn() && getVisibility() == VISIBLE) {
				core.noticeManager.addNotificationListener(this);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (core.isLoggedIn()) {
			core.noticeManager.removeNotificationListener(this);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// INVISIBLE and GONE both unsubscribe, so a badge hidden and shown again stays stale until
		// the next follower-count change.
		if (visibility == VISIBLE) {
			core.noticeManager.addNotificationListener(this);
		} else {
			core.noticeManager.removeNotificationListener(this);
		}
	}

	/**
	 * Only follower changes matter here; the other callbacks are empty.
	 */
	@Override
	public void onFreeChipsCountChanged(int freeChipCount) {
	}

	@Override
	public void onRewardInboxCountChanged(int rewardInboxCount) {
	}

	@Override
	public void onFollowersCountChanged(int followersCount) {
		// A positive count shows both views again, since an earlier zero may have hidden them.
		if (followersCount > 0) {
			badgeCount.setText(String.valueOf(followersCount));
			badge.setVisibility(View.VISIBLE);
			badgeCount.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
			badgeCount.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> notices) {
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
	public void onUnreadConversationCountChanged(int unreadConversationCount) {
	}
}
