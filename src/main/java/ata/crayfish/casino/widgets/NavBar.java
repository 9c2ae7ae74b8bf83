/*
 * Builds the top navigation bar of the casino screens. It inflates widget_nav_bar, wires the left,
 * chip and menu buttons to MainActivity, and keeps balance, points, a notification badge, a sale
 * countdown and a settings message badge current. It does so by listening to the application's
 * notice manager, bank account, user achievements, sale, promo product and Helpfish. Notice, bank
 * and achievement listeners are added during construction when a user is logged in, while sale,
 * promo and Helpfish listeners and the registration with CasinoApplication are added in
 * onAttachedToWindow; onDetachedFromWindow removes them, the first group and sale/promo only while
 * logged in. Transient notices and achievement events become overlay views that flip in over
 * frontContainer, stay, and flip out one at a time, tracked through currentNoticeView and
 * currentNoticeAnimations.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.listeners.BankListener;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;
import ata.helpfish.Helpfish;
import ata.helpfish.OnNewMessagesNumberChangedListener;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONException;

/**
 * Implements six listener interfaces so one instance receives notice counts, bank changes, sale
 * and promo timers, achievement updates and Helpfish unread counts, and every callback updates its
 * views directly.
 */
public class NavBar extends RelativeLayout implements NotificationListener, BankListener, Sale.SaleListener, LoginUser.UserAchievementListener, CrayfishProduct.PromoListener, OnNewMessagesNumberChangedListener

{
	private static final String TAG = NavBar.class.getCanonicalName();
	
	/**
	 * leftButtonType is read as a plain integer from the layout attribute and switched on, so
	 * layout XML has to use these exact numbers.
	 */
	public static final int LEFT_BUTTON_NONE	= 500;
	public static final int LEFT_BUTTON_BACK	= 503;
	public static final int LEFT_BUTTON_SETTINGS	= 504;
	
	/**
	 * Only CENTER_BUTTON_STORE gives chipButton a click listener.
	 */
	public static final int CENTER_BUTTON_NONE		= 800;
	public static final int CENTER_BUTTON_STORE 	= 801;
	
	/**
	 * With SPECIAL_CONTEXT_WHEEL the back button ends the wheel game instead of popping a
	 * fragment.
	 */
	public static final int SPECIAL_CONTEXT_NONE	= 700;
	public static final int SPECIAL_CONTEXT_WHEEL	= 702;
	
	private static final int UPDATE_DEFAULT = -1;
	private static final int NOTICE_CHANGED = 0;
	private static final int COLLECT_CHIPS_CHANGED = 1;
	private static final int REQUESTS_CHANGED = 2;
	private static final int ACHIEVEMENTS_CHANGED = 3;
	
	/**
	 * Milliseconds a notice stays fully shown, used as the start delay of the flip-back
	 * animations.
	 */
	private static final int CHIPS_RECEIVED_NOTICE_DURATION = 3000;
	private static final int CHIPS_ACCEPTED_NOTICE_DURATION = 3000;
	
	private static final int ACHIEVEMENT_NOTICE_DURATION = 3000;
	private static final int INVITE_NOTICE_DURATION = 3000;
	private static final int PRIVATE_MESSAGE_NOTICE_DURATION = 3000;
	private static final int ONLINE_NOTICE_DURATION = 3000;
	
	/**
	 * Length of each flip in ms, so a notice lives FLIP_DURATION + stay time + FLIP_DURATION, for
	 * example 1000 + 3000 + 1000 = 5000 ms.
	 */
	private static final int FLIP_DURATION = 1000;
	private static final int CHIPS_SUMMARY_DURATION = 3000;
	
	/**
	 * When false, bank callbacks skip the balance refresh and active special achievement notices
	 * are parked in queuedUserAchievement instead of shown.
	 */
	private boolean shouldAutoUpdateBalance = true;
	/**
	 * Holds at most one pending achievement, and a newer one overwrites it; cleared once shown by
	 * setBalanceAutoUpdate(true) or updateBalance.
	 */
	private UserAchievement queuedUserAchievement;	
	
	/**
	 * Non-null while a notice overlay is on screen; showNotice refuses new notices until the
	 * flip-out end listener or cancelNotice sets it back to null.
	 */
	private View currentNoticeView;
	/**
	 * Every animator started for the current notice, so cancelNotice can stop them; cleared at the
	 * start of each showNotice.
	 */
	private List<Animator> currentNoticeAnimations;
	/**
	 * The normal bar contents, which flip away while a notice is shown and flip back afterwards.
	 */
	private ViewGroup frontContainer;
	
	private CasinoApplication core;
	
	private TextView salesTime;
	private View salesTagHolder;	
	private ImageView salesTag;
	
	private View balanceView;
	private AnimatedTextView balanceLabel;
	private AnimatedTextView pointsLabel;	
	private ImageButton chipButton;
	private ImageView balanceCoins;
	
	private ImageButton rightButtonMenu;	
	private View leftButtonContainer;
	private Button leftButtonGeneral;
	
	private ViewGroup badgeContainer;
	private ImageView notificationBadge;
	private TextView badgeCountText;

	private TextView settingsBadgeNumber;

	/**
	 * Sender whose private message notices are dropped; -1 until
	 * disablePrivateMessageNoticesForUser is called.
	 */
	private int disabledPrivateMessagesUserId = -1;

	private int leftButtonType;
	private int centerButtonType;
	
	private int specialContext;
	
	/**
	 * Together with onPollingResumed, stops and restarts Helpfish unread-count callbacks without
	 * detaching the view.
	 */
	public void onPollingPaused()
	{
		Helpfish.removeOnNewMessagesNumberChangedListener(this);
	}
	
	public void onPollingResumed()
	{
		Helpfish.addOnNewMessagesNumberChangedListener(this);
	}
	
	public NavBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, attrs);
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Sale and promo listeners are added on each attach and removed on each detach; a null
		// core.sale or a missing cached promo product is skipped.
		super.onAttachedToWindow();
		
		if (!isInEditMode())
		{
			if (core.sale != null)
			{
				core.sale.addSaleListener(this);
			}
			if (core.androidStoreManager.getCachedPromoProduct() != null)
			{
				core.androidStoreManager.getCachedPromoProduct().addPromoListener(this);
			}
		}
		
		Helpfish.addOnNewMessagesNumberChangedListener(this);
		
		core.registerNavBar(this);
	}

	/**
	 * Notice, bank and achievement listeners are reached through core.currentUser, so they are
	 * removed only while logged in; super is called last.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		if (core.isLoggedIn())
		{
			core.noticeManager.removeNotificationListener(this);			
			core.currentUser.bankAccount.removeBankListener(this);
			core.currentUser.removeUserAchievementListener(this);
	
			if (core.sale != null) core.sale.removeSaleListener(this);
			if (core.androidStoreManager.getCachedPromoProduct() != null)
			{
				core.androidStoreManager.getCachedPromoProduct().removePromoListener(this);
			}
		}
		
		core.unregisterNavBar(this);
		
		Helpfish.removeOnNewMessagesNumberChangedListener(this);
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Reads the three mode attributes, inflates the layout into this view and looks up the child
	 * views; when logged in it also registers listeners, wires the buttons and shows the balance
	 * instantly. In the layout editor it returns at once, leaving every field null.
	 */
	private void inflate(Context context, AttributeSet attrs)
	{
		if (isInEditMode()) return;
		
		core = CasinoApplication.sharedApplication;
		
		currentNoticeAnimations = new ArrayList<Animator>();
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavBar, 0,0);

		try
		{
			// indices into the NavBar styleable attributes
			leftButtonType = a.getInt(1, LEFT_BUTTON_BACK);
			specialContext = a.getInt(2, SPECIAL_CONTEXT_NONE);
			// Defaults when an attribute is absent: back button, no special context, store chip
			// button.
			centerButtonType = a.getInt(0, CENTER_BUTTON_STORE);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot true adds the layout's views as children of this RelativeLayout, which
			// is why the findViewById calls below find them.
			inflater.inflate(R.layout.widget_nav_bar, this, true);
			
			frontContainer			= (ViewGroup)	findViewById(R.id.rl_nav_bar_front_container);
			balanceCoins			= (ImageView)	findViewById(R.id.iv_balance_coins);
			balanceLabel			= (AnimatedTextView)	findViewById(R.id.tv_balance);
			pointsLabel				= (AnimatedTextView)	findViewById(R.id.tv_points);
			chipButton				= (ImageButton)	findViewById(R.id.btn_plus_chips);
			salesTag				= (ImageView)	findViewById(R.id.iv_sales_tag);
			salesTime				= (TextView)	findViewById(R.id.tv_sales_time);
			salesTagHolder			= 				findViewById(R.id.rl_sales_tag);
			balanceView				= 				findViewById(R.id.ll_balance);
			leftButtonGeneral		= (Button)		findViewById(R.id.btn_left_general);
			leftButtonContainer		= 				findViewById(R.id.rl_left_button_container);
			rightButtonMenu			= (ImageButton)	findViewById(R.id.btn_menu);
			badgeContainer			= (ViewGroup)	findViewById(R.id.rl_notice_badge_container);
			notificationBadge		= (ImageView)	findViewById(R.id.iv_notification_badge);
			badgeCountText			= (TextView)	findViewById(R.id.tv_badge_number);
			
			settingsBadgeNumber						=(TextView)	findViewById(R.id.tv_left_badge_number);
			
			// Listener registration and button setup need a logged-in user; otherwise the bar
			// keeps the layout's defaults.
			if (core.isLoggedIn())
			{
				if (core.noticeManager != null) core.noticeManager.addNotificationListener(this);
								
				if (core.currentUser.bankAccount != null) core.currentUser.bankAccount.addBankListener(this);
				if (core.currentUser != null) core.currentUser.addUserAchievementListener(this);
	
				setDefaultButtonListener(getContext());
				// true so the first balance appears without a counting animation.
				updateBalance(true);
				initializeButtons();
			}
	
		}
		finally
		{
			// Recycled in finally so the TypedArray is returned even if inflation or a lookup
			// throws.
			a.recycle();		
		}
		// Keeps the bar drawn above its sibling views in the parent.
		bringToFront();
		
		startButtonAnimation();
	}	
	
	private void setMenuButtonAnimated(boolean animation)
	{
		if (rightButtonMenu == null) return;
		boolean isAnimating = rightButtonMenu.getDrawable() instanceof AnimationDrawable;
		if (animation == isAnimating) return;
		
		if (animation)
		{
			rightButtonMenu.setBackgroundResource(R.drawable.animation_hamburger);
			AnimationDrawable animationDrawable = (AnimationDrawable)rightButtonMenu.getBackground();
			animationDrawable.start();
		}
		else
		{
			rightButtonMenu.setBackgroundResource(R.drawable.button_menu);
		}
	}
	
	/**
	 * Applies leftButtonType to the left button's look and visibility, shows the menu button, then
	 * refreshes the notice badge and the settings badge.
	 */
	private void initializeButtons()
	{	
		// ::: 1st button	
		switch (leftButtonType)
		{
			case LEFT_BUTTON_NONE:
				leftButtonContainer.setVisibility(View.GONE);
				break;
			
			case LEFT_BUTTON_SETTINGS:
				leftButtonGeneral.setBackgroundResource(R.drawable.button_settings);
				leftButtonGeneral.setText("");
				leftButtonContainer.setVisibility(View.VISIBLE);
				break;				
			
			case LEFT_BUTTON_BACK:
				leftButtonGeneral.setBackgroundResource(R.drawable.button_back);
				leftButtonGeneral.setText(getContext().getString(R.string.back));
				leftButtonContainer.setVisibility(View.VISIBLE);
				break;			
		}
		
		// ::: 2nd button
		rightButtonMenu.setVisibility(View.VISIBLE);
		
		updateNoticeButton();
		
		// Pulls Helpfish's current count once, because the listener only reports later changes.
		onNewMessagesNumberChanged(Helpfish.getUnreadMessagesNumber());
	}

	/**
	 * Wires listeners only when hosted in MainActivity; in any other context the buttons keep
	 * whatever listeners they had. LEFT_BUTTON_NONE sets no left listener.
	 */
	public void setDefaultButtonListener(final Context context)
	{
		if (context instanceof MainActivity)
		{
			final MainActivity mainActivity = (MainActivity)context;
			
			switch (leftButtonType)
			{
				case LEFT_BUTTON_SETTINGS:
					leftButtonGeneral.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							core.mediaManager.playClick();
							mainActivity.showSettings();
						}
					});
					break;					
				case LEFT_BUTTON_BACK:
					leftButtonGeneral.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// An IllegalStateException from ending the wheel game or popping the
							// fragment is logged, and the tap is otherwise ignored.
							try
							{
								core.mediaManager.playClick();
								
								if (specialContext == NavBar.SPECIAL_CONTEXT_WHEEL)
								{
									mainActivity.endWheelGame();
								}
								else
								{
									Log.d(TAG, "POP FRAGMENT LOBBY PRESS");
									mainActivity.popFragmentAsBackPress();
								}
							}
							catch (java.lang.IllegalStateException e)
							{
								DebugLog.e(TAG, e.getMessage());
							}
						}
					});
					break;				
			}
			
			
			if (centerButtonType == CENTER_BUTTON_STORE)
			{
				chipButton.setOnClickListener(new OnClickListener()						
				{						
					@Override						
					public void onClick(View v)						
					{						
						core.mediaManager.playClick();												
						mainActivity.showIAPStore(context.getString(R.string.metrics_store_navbar), 1);						
					}					
				});						
				
			}

			rightButtonMenu.setOnClickListener(new OnClickListener()
			{						
				@Override						
				public void onClick(View v)						
				{						
					core.mediaManager.playClick();						
					mainActivity.openMenuView();				
				}						
			});			
		}
	}
	
	/**
	 * Sums every badge source, with unread notices capped at 50 inside the sum: 3 collectable
	 * achievements, 2 free chips and 80 unread notices give 3 + 2 + 50 = 55.
	 */
	private int getTotalBadgeCount()
	{
		return 
				core.currentUser.getCollectableAchievementsCount() +
				core.noticeManager.getFreeChipsCount() +
				core.noticeManager.getFollowersCount() +
				core.noticeManager.getUnreadConversationCount() +
				Math.min(50, core.noticeManager.getNoticesUnreadCount()) +
				core.noticeManager.getRewardInboxCount() + 
				core.noticeManager.getGroupJoinRequestCount();
	}
	
	/**
	 * Shows the total when above zero, "99+" beyond 99, and hides the badge at zero. The reward
	 * image is chosen whenever any reward inbox item exists, whatever the other counts. Does
	 * nothing outside MainActivity.
	 */
	private void updateNoticeButton()
	{
		int totalCount = getTotalBadgeCount();
		
		Context context = getContext();
		if (context instanceof MainActivity)
		{
			if (totalCount > 0)
			{
				String countString;
				if (totalCount > 99)
					countString = "99+";
				else
					countString = String.valueOf(totalCount);
			
				badgeCountText.setText(countString);
				badgeContainer.setVisibility(View.VISIBLE);
				
				if (core.noticeManager.getRewardInboxCount() > 0)
					notificationBadge.setImageResource(R.drawable.notification_badge_reward);
				else
					notificationBadge.setImageResource(R.drawable.notification_badge_regular);
				
			}
			else
			{
				badgeContainer.setVisibility(View.GONE);
			}	
		}
	}
	
	/**
	 * Re-runs both setup steps so appearance and click action match the new type; for settings and
	 * back, a listener set earlier through setLeftButtonOnClickListener is replaced.
	 */
	public void setLeftButtonType(int type)
	{
		leftButtonType = type;
		initializeButtons();
		setDefaultButtonListener(getContext());
	}
	
	public void setLeftButtonText(CharSequence text)
	{
		leftButtonGeneral.setText(text);
	}
	
	public void setRightButtonOnClickListener(OnClickListener listener)
	{
		rightButtonMenu.setOnClickListener(listener);
	}
	
	public void setLeftButtonOnClickListener(OnClickListener listener)
	{
		leftButtonGeneral.setOnClickListener(listener);
	}
	
	/**
	 * Turning auto-update back on shows any achievement notice parked while it was off, but does
	 * not itself refresh the balance.
	 */
	public void setBalanceAutoUpdate(boolean shouldAutoUpdate)
	{
		shouldAutoUpdateBalance = shouldAutoUpdate;
		
		if (shouldAutoUpdate)
		{
			if (queuedUserAchievement != null)
			{
				showUserAchievementNotice(queuedUserAchievement);
				queuedUserAchievement = null;
			}
		}
	}
	
	public void updateBalance()
	{
		updateBalance(false);
	}

	/**
	 * Copies balance and points from the current user's bank account into the animated labels,
	 * passing forceInstant through; a null account leaves the labels unchanged. Any parked
	 * achievement notice is shown here too, even while auto-update is off.
	 */
	public void updateBalance(boolean forceInstant)
	{
		BankAccount bankAccount =  core.currentUser.bankAccount;
		// ::: balance and points
		if (bankAccount != null)
		{
			balanceLabel.setLabel(bankAccount.balance, 1, "", forceInstant);
			pointsLabel.setLabel(core.currentUser.bankAccount.points, 1, "", forceInstant);
		}
		
		if (queuedUserAchievement != null)
		{
			showUserAchievementNotice(queuedUserAchievement);
			queuedUserAchievement = null;
		}
	}
	
	/**
	 * Formats as [H:]MM:SS, with hours only above 3600 seconds. For 3725: hours 1, remainder 125,
	 * minutes 2, seconds 5, giving "1:02:05". Exactly 3600 skips the hour branch and yields
	 * "60:00".
	 */
	public String getTimeLeftString(int seconds)
	{
		String timeLeft = "";
		
		int minutes = 0;
		int hours = 0;
		if (seconds > 3600)
		{
			hours = seconds/3600;
			
			timeLeft += String.valueOf(hours);
			timeLeft += ":";
			
			seconds -= hours*3600;
		}
		
		minutes = seconds /60;
		String minuteString = String.valueOf(minutes);
		if (minuteString.length() < 2) minuteString = "0" + minuteString;
		timeLeft += minuteString;
		timeLeft += ":";
		
		seconds -= minutes*60;
		String secondString = String.valueOf(seconds);
		if (secondString.length() < 2) secondString = "0" + secondString;
		timeLeft += secondString;
		
		return timeLeft;
	}
	
		
	public void showDiamonds()
	{
		updateBalance(true);
	}	
	

	/**
	 * Only one user can be muted at a time; a later call replaces the earlier id.
	 */
	public void disablePrivateMessageNoticesForUser(int userId)
	{
		disabledPrivateMessagesUserId = userId;
	}

	@Override
	public void onNoticeReceived(Notice notice)
	{
	}
	
	/**
	 * Both bank callbacks ignore the passed value and reread the bank account in updateBalance.
	 */
	@Override
	public void onBalanceChanged(long diamonds) 
	{
		if (shouldAutoUpdateBalance) updateBalance();
	}

	@Override
	public void onPointsChanged(long points)
	{
		if (shouldAutoUpdateBalance) updateBalance();
	}

	// These notification counts are only used for badging.
	@Override
	public void onFollowersCountChanged(int value) 
	{
		updateNoticeButton();
	}

	@Override
	public void onUnreadConversationCountChanged(int value) 
	{
		updateNoticeButton();
	}

	@Override
	public void onGroupJoinRequestCountChanged(int value) {
		updateNoticeButton();
	}

	@Override
	public void onFreeChipsCountChanged(int value) 
	{
		updateNoticeButton();
	}
	
	@Override
	public void onRewardInboxCountChanged(int value) 
	{
		updateNoticeButton();
	}
	
	
	@Override
	public void onNoticeUnreadCountChanged(int value)
	{
		updateNoticeButton();
	}

	// ::: TRANSIENT NOTICE OVERLAY
	@Override
	public void onTransientNoticeReceived(List<TransientNotice> notices)
	{
		// Sorts the batch by type, then shows one overlay chosen by priority, or two for online
		// plus away. Private messages come first. When no online or away status is present, the
		// first readable invite comes next, then achievements, chips received and chips accepted.
		// Otherwise the status notices are shown. Lower-priority notices in the batch are not
		// shown.
		List<TransientNotice> chipsReceivedNotices = new ArrayList<TransientNotice>();		
		List<TransientNotice> chipsAcceptedNotices = new ArrayList<TransientNotice>();				
		List<TransientNotice> achievementNotices = new ArrayList<TransientNotice>();		
		List<TransientNotice> inviteNotices = new ArrayList<TransientNotice>();
		List<TransientNotice> privateMessageNotices = new ArrayList<TransientNotice>();
		// Only the last online and the last away notice in the batch are kept.
		TransientNotice onlineStatus = null;
		TransientNotice awayStatus = null;
		
		for (TransientNotice notice: notices)
		{
			switch (notice.type)
			{
				case 2: chipsAcceptedNotices.add(notice); break;
				case 4: inviteNotices.add(notice); break; 
				case 5: achievementNotices.add(notice); break;
				case 6: chipsReceivedNotices.add(notice); break;
				case 7: onlineStatus = notice; break;
				case 8: awayStatus = notice; break;
				case 9:
					try
					{
						// Private messages from the muted user, or whose data lacks a readable
						// user_id, are dropped.
						if (notice.data.getInt("user_id") != disabledPrivateMessagesUserId)
							privateMessageNotices.add(notice);
					}
					catch (JSONException e) {}
					
					break;
			}
		}
		
		if (privateMessageNotices.size() > 0)
		{
			// All private messages in the batch share one multi-source view.
			MultiSourceNoticeView multiNoticeView = new MultiSourceNoticeView(getContext(), null);
			multiNoticeView = multiNoticeView.setUpView(9, privateMessageNotices, this);
			showNotice(multiNoticeView, PRIVATE_MESSAGE_NOTICE_DURATION);
		}
		else if (onlineStatus == null && awayStatus == null)
		{
			if (inviteNotices.size() > 0)
			{
				// Stops at the first invite whose fields all parse; malformed invites are skipped,
				// and if none parse nothing is shown.
				for (TransientNotice notice: inviteNotices)
				{
					try
					{
						int inviterId = notice.data.getInt("user_id");
						String inviterName = notice.data.getString("username");
						GameActivity gameActivity = GameActivity.createActivity(
								notice.data.getInt("activity_type"),
								notice.data.getInt("activity_sub_type"),
								notice.data.getInt("activity_id"));
						
						InviteNoticeView inviteNoticeView = new InviteNoticeView(getContext(), null);
						inviteNoticeView = inviteNoticeView.setUpView(inviterId, inviterName, gameActivity, this);
						showNotice(inviteNoticeView, INVITE_NOTICE_DURATION);
						return;
					}
					catch (JSONException e) {}
				}				
			}
			else if (achievementNotices.size() > 0)
			{
				MultiSourceNoticeView multiNoticeView = new MultiSourceNoticeView(getContext(), null);
				multiNoticeView = multiNoticeView.setUpView(5, achievementNotices, this);
				showNotice(multiNoticeView, ACHIEVEMENT_NOTICE_DURATION);
			}
			else if (chipsReceivedNotices.size() > 0)
			{
				MultiSourceNoticeView multiNoticeView = new MultiSourceNoticeView(getContext(), null);
				multiNoticeView = multiNoticeView.setUpView(6, chipsReceivedNotices, this);
				showNotice(multiNoticeView, CHIPS_RECEIVED_NOTICE_DURATION);				
			}			
			else if (chipsAcceptedNotices.size() > 0)
			{
				MultiSourceNoticeView multiNoticeView = new MultiSourceNoticeView(getContext(), null);
				multiNoticeView = multiNoticeView.setUpView(2, chipsAcceptedNotices, this);
				showNotice(multiNoticeView, CHIPS_ACCEPTED_NOTICE_DURATION);				
			}			
		}
		else
		{
			if (onlineStatus != null && awayStatus != null)
			{
				// online and away
				Integer awayId = null;
				String awayNoticeBody = "";
				
				Integer onlineId = null;
				String onlineNoticeBody = "";
				
				// Fields are read in order: online id, online message, away id, away message. A
				// JSON failure leaves the remaining ones null or empty, and both views are still
				// shown with those values.
				try
				{
					onlineId = onlineStatus.data.getInt("user_id");
					onlineNoticeBody = onlineStatus.data.getString("message");
					awayId = awayStatus.data.getInt("user_id");
					awayNoticeBody = awayStatus.data.getString("message");
				}
				catch (JSONException e) {}
				GenericNoticeView awayView = new GenericNoticeView(getContext(), null);
				awayView = awayView.setUpView(awayId, awayNoticeBody, this);
				showNotice(awayView, ONLINE_NOTICE_DURATION);
				
				final Integer finalOnlineId = onlineId;
				final String finalOnlineBody = onlineNoticeBody;
				
				// show the online notice once the away notice is done
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						GenericNoticeView onlineView = new GenericNoticeView(getContext(), null);
						onlineView = onlineView.setUpView(finalOnlineId, finalOnlineBody, NavBar.this);						
						showNotice(onlineView, ONLINE_NOTICE_DURATION);
					}
				}, 6000L);				
				
			}
			else
			{
				// Exactly one of the two statuses is non-null here.
				Integer statusId = null;
				String statusNoticeBody = "";
				try
				{
					if (onlineStatus != null)
					{
						statusId = onlineStatus.data.getInt("user_id");
						statusNoticeBody = onlineStatus.data.getString("message");
					}
					else
					{
						statusId = awayStatus.data.getInt("user_id");
						statusNoticeBody = awayStatus.data.getString("message");
					}
				}
				catch (JSONException e) {}
				GenericNoticeView statusNoticeView = new GenericNoticeView(getContext(), null);
				statusNoticeView = statusNoticeView.setUpView(statusId, statusNoticeBody, this);
				showNotice(statusNoticeView, ONLINE_NOTICE_DURATION);
				
			}
		}
	}
	
	// ::: HUD ACHIEVEMENT NOTICE
	@Override
	public void userAchievementUpdated(UserAchievement userAchievement, UserAchievement oldAchievement)
	{
		
		// A HUD notice appears only when the set is active with type 2 and the level rose, or is
		// above zero with no earlier record. Collectable-level increases only affect the badge.
		AchievementSet achievementSet = CasinoApplication.sharedApplication.techTree.getAchievementSet(userAchievement.id);
		
		boolean isActiveSpecial = 	achievementSet != null 	&&
									achievementSet.type == 2 && 
									achievementSet.active;
					
		boolean isCollectableChanged = (oldAchievement != null && userAchievement.collectedLevel > oldAchievement.collectedLevel) ||
										(oldAchievement == null && userAchievement.collectedLevel > 0);
		
		boolean isLevelChanged = (oldAchievement != null && userAchievement.level > oldAchievement.level) ||
										(oldAchievement == null && userAchievement.level > 0);					
		
		if (isActiveSpecial && isLevelChanged)
		{
			if (shouldAutoUpdateBalance)			
			{
				showUserAchievementNotice(userAchievement);
			}
			else
			{
				queuedUserAchievement = userAchievement;
			}
		}
		// The badge refreshes on every update while auto-update is on, but only on collectable
		// increases while it is off.
		if (shouldAutoUpdateBalance || isCollectableChanged)
		{
			updateNoticeButton();
		}
	}
	
	/**
	 * Also refreshes the badge to match the achievement. showNotice drops the view if another
	 * notice is already on screen.
	 */
	private void showUserAchievementNotice(UserAchievement userAchievement)
	{
		UserAchievementNoticeView userAchievementNoticeView = new UserAchievementNoticeView(getContext(), null);
		userAchievementNoticeView = userAchievementNoticeView.setUpView(userAchievement, this);
		showNotice(userAchievementNoticeView, ACHIEVEMENT_NOTICE_DURATION);
		updateNoticeButton();
	}
	
	
	/**
	 * Nothing is shown when the set is unknown or has no reward for that level.
	 */
	public void showAchievementNotice(int achievementSetId, int level)
	{
		AchievementSet achievementSet = core.techTree.getAchievementSet(achievementSetId);
		if (achievementSet == null) return;
		
		Integer rewardAmount = achievementSet.getReward(level);
		if(rewardAmount == null) return;
		
		LevelAchievementNoticeView levelNoticeView = new LevelAchievementNoticeView(getContext(), null);
		levelNoticeView = levelNoticeView.setUpView(rewardAmount, level, this);		
		showNotice(levelNoticeView, ACHIEVEMENT_NOTICE_DURATION);
	}

	/**
	 * Flips the notice view in from below while frontContainer flips out, both over FLIP_DURATION.
	 * When each ends, its counterpart starts after animationTime: frontContainer flips back in and
	 * the notice flips out, and the end of that flip-out removes the notice. A call while a notice
	 * is showing is ignored, not queued.
	 */
	private void showNotice(View noticeView, int animationTime)
	{
		if (currentNoticeView != null) return;
		
		currentNoticeAnimations.clear();
		currentNoticeView = noticeView;
		// Added as the last child so it draws above frontContainer.
		addView(currentNoticeView);
		
		Animator flipBackground = flipOutFromBottom(frontContainer, 0);
		Animator flipNotice = flipInFromBottom(currentNoticeView, 0);

		final int stayTime = animationTime;
		
		flipBackground.addListener(new Animator.AnimatorListener()
		{
			
			@Override public void onAnimationStart(Animator animation){}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation){}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				Animator flipBackgroundIn = flipInFromTop(frontContainer, stayTime);
				currentNoticeAnimations.add(flipBackgroundIn);
				flipBackgroundIn.start();
			}
		});
		
		flipNotice.addListener(new Animator.AnimatorListener()
		{
			
			@Override public void onAnimationStart(Animator animation){}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation){}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				
				// Created only when the flip-in ends, so it joins currentNoticeAnimations at that
				// point.
				Animator flipNoticeOut = flipOutFromTop(currentNoticeView, stayTime);
				
				
				flipNoticeOut.addListener(new Animator.AnimatorListener()
				{
					
					@Override public void onAnimationStart(Animator animation){}
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation){}
					
					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Clearing currentNoticeView here is what lets the next showNotice
						// through.
						removeView(currentNoticeView);
						currentNoticeView = null;
					}
				});
				
				currentNoticeAnimations.add(flipNoticeOut);				
				flipNoticeOut.start();				
			}
		});		
		
		currentNoticeAnimations.add(flipNotice);
		currentNoticeAnimations.add(flipBackground);
		
		flipNotice.start();
		
		flipBackground.start();
	}
	
	/**
	 * Rotates 0 to 180 degrees around the X axis while fading out; flipOutFromTop mirrors it with
	 * -180.
	 */
	private Animator flipOutFromBottom(View view, int delay)
	{
		AnimatorSet out = new AnimatorSet();
		out.setDuration(FLIP_DURATION);
		out.playTogether(	ObjectAnimator.ofFloat(view, "rotationX", 0.0f, 180f),
				ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f));
		out.setStartDelay(delay);
		
		return out;
	}
	
	private Animator flipOutFromTop(View view, int delay)
	{
		AnimatorSet out = new AnimatorSet();
		out.setDuration(FLIP_DURATION);
		out.playTogether(ObjectAnimator.ofFloat(view, "rotationX", 0.0f, -180f),
				ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f));
		out.setStartDelay(delay);
		
		return out;
	}	
	
	/**
	 * Rotates from -180 to 0. The alpha keyframes 0, 0, 1 keep the view invisible for the first
	 * half (500 ms) and fade it in over the second, so the back-facing part of the turn is not
	 * seen.
	 */
	private Animator flipInFromBottom(View view, int delay)
	{
		AnimatorSet in = new AnimatorSet();
		in.setDuration(FLIP_DURATION);
		in.playTogether(	ObjectAnimator.ofFloat(view, "rotationX", -180f, 0f),
				ObjectAnimator.ofFloat(view, "alpha", 0.0f, 0.0f, 1.0f));
		
		in.setStartDelay(delay);
		
		return in;
	}
	
	private Animator flipInFromTop(View view, int delay)
	{
		AnimatorSet in = new AnimatorSet();
		in.setDuration(FLIP_DURATION);
		in.playTogether(	ObjectAnimator.ofFloat(view, "rotationX", 180f, 0f),
				ObjectAnimator.ofFloat(view, "alpha", 0.0f , 0.0f, 1.0f));
		in.setStartDelay(delay);
		
		return in;
	}	
	
	/**
	 * Stops every notice animator, snaps frontContainer back to rotation 0 and alpha 1 with a
	 * zero-length flip, and removes any notice view.
	 */
	public void cancelNotice()
	{
		try
		{
			// Cancelling an animator can run its end listener, which appends to this list while it
			// is being iterated; the resulting ConcurrentModificationException is caught below.
			for (Animator animation : currentNoticeAnimations)
			{
				animation.cancel();
			}
	
			Animator immediateFlip = flipInFromBottom(frontContainer,0);
			
			immediateFlip.setDuration(0);
			immediateFlip.start();
			
			if (currentNoticeView != null)
			{
				removeView(currentNoticeView);
				currentNoticeView = null;
			}		
		}
		catch (ConcurrentModificationException e)
		{
			
		}
	}
	
	// ::: SALE / PROMO

	// ::: sale
	@Override
	public void onSaleStarted()
	{
		showSaleTag(true);
	}

	@Override
	public void onSaleEnded()
	{
		// The sale tag stays when a cached promo product exists, because a promo uses the same
		// tag.
		showSaleTag((core.androidStoreManager.getCachedPromoProduct() != null) ? true : false);
	}

	@Override
	public void onSaleTick(long timeLeft)
	{
		updateSaleTime(timeLeft);
	}

	// ::: promo
	@Override
	public void onPromoStarted()
	{
		showSaleTag(true);
	}

	@Override
	public void onPromoEnded()
	{
		// Likewise, the tag stays while a sale is still running.
		showSaleTag((core.sale != null && core.sale.isOnSale()) ? true : false);
	}

	@Override
	public void onPromoTick(long timeLeft)
	{
		// A running sale owns the countdown, so promo ticks are ignored while it lasts.
		if (core.sale != null && core.sale.isOnSale())
		{
			// do nothing... sale has prio on promo
		}
		else
		{
			updateSaleTime(timeLeft);
		}
	}

	/**
	 * Starts the chip button's current state drawable if it is frame-animated; the chip drawable
	 * is cast to StateListDrawable.
	 */
	private void startButtonAnimation()
	{
		if (chipButton != null)
		{
			StateListDrawable sld = (StateListDrawable)chipButton.getDrawable();
			if (sld != null)
			{
				Drawable d = sld.getCurrent();
				
				if (d instanceof AnimationDrawable)
				{
					((AnimationDrawable) d).start();
				}
			}			
		}
	}	
	
	/**
	 * Formats with Utility.formatHHMMSS. At zero the tag hides. Otherwise it reappears, and its
	 * frame animation starts only on the change from INVISIBLE, so each tick does not restart it.
	 */
	private void updateSaleTime(long timeLeft)
	{
		salesTime.setText(Utility.formatHHMMSS(timeLeft));
		
		if (timeLeft == 0)
		{
			salesTagHolder.setVisibility(View.INVISIBLE);						
		}
		else
		{
			if (salesTagHolder.getVisibility() == View.INVISIBLE)
			{
				salesTagHolder.setVisibility(View.VISIBLE);						
				((AnimationDrawable) salesTag.getDrawable()).start();							
			}
		}
	}

	/**
	 * Showing only swaps the chip icon and starts its animation; the tag holder becomes visible on
	 * the next tick through updateSaleTime. Hiding hides the holder and restores the plain chip
	 * icon.
	 */
	private void showSaleTag(boolean show)
	{
		if (show)
		{
			chipButton.setImageResource(R.drawable.button_add);
			chipButton.invalidate();
			startButtonAnimation();
		}
		else
		{
			salesTagHolder.setVisibility(View.INVISIBLE);
			chipButton.setImageResource(R.drawable.button_plus_chips);			
		}
	}
	
	@Override
	public void onNewMessagesNumberChanged(int count)
	{
		// Unread Helpfish messages are badged only on the settings left button; every other type
		// hides the badge.
		if (leftButtonType == LEFT_BUTTON_SETTINGS && count > 0)
		{
			settingsBadgeNumber.setText(Integer.toString(count));
			settingsBadgeNumber.setVisibility(View.VISIBLE);
		}
		else
		{
			settingsBadgeNumber.setVisibility(View.GONE);	
		}
	}
}
