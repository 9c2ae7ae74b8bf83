/*
 * Shows one group as a single scrolling list: a header row with the group's stats and join, leave,
 * cancel or manage buttons, a happy hour row shown only to non-pending members, and the member
 * rows, all joined by a NestedAdapter. reset must be called before the list first binds, because
 * the header reads groupInfo and groupId. Each time a row binds, its getView copies that row's
 * button and label views into this class's fields, so setButtonsEnabled, updatePendingMembersBadge
 * and updateHappyHourTimer act on whichever rows were bound last. Button clicks disable the
 * buttons and call a groupManager or store method, and each callback refetches or re-enables
 * state. While the view is attached, it listens for group, happy period and notice changes and
 * runs a one-second timer that refreshes the happy hour countdown on the UI thread.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.GroupMembersListAdapter;
import ata.crayfish.casino.adapters.NestedAdapter;
import ata.crayfish.casino.dialogs.GroupInfoDialog;
import ata.crayfish.casino.fragments.GroupFragment;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.UserGroupInfo;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GroupView extends RelativeLayout 
implements LoginUser.GroupUpdateListener, 
		   NotificationListener {
	
	/**
	 * Tag passed to every Log.e call in this class.
	 */
	private static final String TAG = GroupView.class.getCanonicalName();
	
	/**
	 * Application singleton that supplies groupManager, currentUser, noticeManager,
	 * androidStoreManager and sale; it is assigned only when the constructor receives a
	 * MainActivity context.
	 */
	private CasinoApplication core;
	
	private Context context;
	/**
	 * Both buttons below are never found in the constructor; the header row's getView stores them,
	 * so they stay null until that row binds and then point at the latest bound copy.
	 */
	private ListView listView;
	private Button taskButton;
	private Button joinButton;

	/**
	 * Joins the header, happy hour and member adapters in the order they are added in the
	 * constructor.
	 */
	private NestedAdapter nestedAdapter;
    private GroupMembersListAdapter groupMembersAdapter;
    /**
     * Its count is switched between 0 and 1 by updateGroupMembersAndStatus, which shows or hides
     * the happy hour row.
     */
    private HeadingAdapter groupHappyHourAdapter;
	
	private TextView noMemberItemText;
	private RelativeLayout noMemberBackground;
	
	/**
	 * Filled from the header row on each bind so that notice callbacks can update the badge
	 * without rebinding.
	 */
	private View pendingMemberBadge;
	private TextView pendingMemberCount;
	
	/**
	 * These happy hour fields are copied from the happy hour row on each bind;
	 * updateHappyHourTimer does nothing until the checked ones are non-null.
	 */
	private View happyHourView;
	private UserAvatar happyHourAvatar;
	private RelativeLayout happyHourAvatarActive;
	private ImageView happyHourAvatarInactive;
	private AnimationDrawable happyHourBackgroundAnimation;
	private ImageView happyHourTimerBackground;
	private TextView happyHourTimerLabel;
	private TextView happyHourButtonLabel;
	private Button happyHourButton;
    private ImageView happyHourMultiplier;
    private ProgressBar happyHourLoadingIndicator;
	/**
	 * A java.util.Timer runs its tasks on a background thread; it is replaced each time the happy
	 * hour becomes active and cancelled when it ends or the view detaches.
	 */
	private Timer happyHourTimer;
	
	/**
	 * Optional host for the loading indicator; some callbacks also check whether it is a
	 * GroupFragmentListener or a GroupLobbyFragmentListener to reach extra methods.
	 */
	private ProgressBarListener listener;
	
	/**
	 * Remembers the Sale object that already has a listener, so rebinding the happy hour row does
	 * not add a second one to the same sale.
	 */
	private Sale registeredSale;
	
	/**
	 * Cached after the first successful product fetch, so later binds can wire the purchase button
	 * without asking the store again.
	 */
	private CrayfishProduct happyHourProduct;
    private String happyHourProductLocalizedPrice;
	
	/**
	 * groupId, groupInfo and autoAcceptJoin are set in reset; isCurrentGroup keeps the last
	 * membership value so notifyUserGroupUpdated reacts only when it changes.
	 */
	private int groupId;
	private GroupInfo groupInfo;
	private boolean isCurrentGroup;
	private boolean autoAcceptJoin;

	/**
	 * Shared by the leave and cancel-request clicks; both disable the buttons first, and this
	 * callback re-enables them on success or failure.
	 */
	private RemoteClient.Callback<Void> leaveGroupCallback = new RemoteClient.Callback<Void>() {
		@Override
		public void onSuccess(Void result) throws RemoteClient.FriendlyException {
		    // Refetching the members updates the list and the happy hour row count to match the
		    // new membership.
		    core.groupManager.getMembers(groupId, getMembersCallback);
			if (listener != null) {
			    listener.setLoadingIndicatorVisibility(View.GONE);
			}
			setButtonsEnabled(true);
		}
		
		@Override
		public void onFailure(RemoteClient.Failure failure) {
			Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
			if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
			setButtonsEnabled(true);
		}
	};
	
	/**
	 * Used by the join click, which disables only the join button before the request.
	 */
	private RemoteClient.Callback<UserGroupInfo> joinGroupCallback = new RemoteClient.Callback<UserGroupInfo>() {
		@Override
		public void onSuccess(UserGroupInfo userGroupInfo) throws RemoteClient.FriendlyException {
		    core.groupManager.getMembers(groupId, getMembersCallback);
			// When the returned role is 3 and the host is a GroupFragmentListener, the callback
			// calls back() and does not hide the indicator or re-enable the buttons here.
			if (userGroupInfo.role == 3 
					&& listener instanceof GroupFragment.GroupFragmentListener) {
				((GroupFragment.GroupFragmentListener) listener).back();
			} else {
				if (listener != null) {
				    listener.setLoadingIndicatorVisibility(View.GONE);
				}
				setButtonsEnabled(true);
			}
		}
		
		@Override
		public void onFailure(RemoteClient.Failure failure) {
			Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
			if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
			setButtonsEnabled(true);
		}
	};
	
	/**
	 * Feeds both the refresh after leave or join and any other member fetch; on success it
	 * rebuilds the list and hides the host's indicator.
	 */
	private RemoteClient.Callback<ImmutableList<GroupUser>> getMembersCallback = new RemoteClient.Callback<ImmutableList<GroupUser>>() {
		@Override
		public void onSuccess(ImmutableList<GroupUser> members) throws RemoteClient.FriendlyException {
			updateGroupMembersAndStatus(members);
			if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
		}
		
		@Override
		public void onFailure(RemoteClient.Failure failure) {
			// The failure path only shows the server's friendly message.
			Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Ends a happy hour purchase on success or failure by hiding the row's spinner and re-enabling
	 * the buttons that setHappyHourButton's click disabled.
	 */
	private RemoteClient.Callback<PurchaseResult> purchaseCallback = new RemoteClient.Callback<PurchaseResult>() {
        @Override
        public void onSuccess(PurchaseResult result) throws RemoteClient.FriendlyException {
            happyHourLoadingIndicator.setVisibility(View.GONE);
            setButtonsEnabled(true);
        }
        
        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.e(TAG, failure.toString());
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            happyHourLoadingIndicator.setVisibility(View.GONE);
            setButtonsEnabled(true);
        }
    };
	
	/**
	 * Builds the layout and the three adapters only when the context is a MainActivity; any other
	 * context leaves the view uninflated and its fields null.
	 */
	public GroupView(final Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    
	    if (context instanceof MainActivity) {
	        core = CasinoApplication.sharedApplication;
	        
	        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflating with attachToRoot true makes the layout's views children of this
	        // RelativeLayout, which the findViewById calls below depend on.
	        layoutInflater.inflate(R.layout.widget_group_view, this, true);
	        
	        listView = (ListView) findViewById(R.id.lv_group_list);
	        noMemberItemText = (TextView) findViewById(R.id.tv_no_members_text);
	        noMemberBackground = (RelativeLayout) findViewById(R.id.rl_no_members_bkg);
	        
	    	nestedAdapter = new NestedAdapter(context);
	    	
            // One-row adapter for the group header; its constant item id of 1 sets the header
            // apart from member rows, whose ids are offset by 2.
            HeadingAdapter groupDetailsAdapter = new HeadingAdapter() {
	    	    @Override
	            public long getItemId(int position) {
	    	        return 1;
	    	    }
                
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // HeadingAdapter reports one row, so only position 0 is bound.
                    if (position != 0) {
                        return null;
                    }
                    
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A recycled view is reused only when its tag is an InfoHolder; any other view
                    // is replaced with a freshly inflated header cell.
                    if (convertView == null || !(convertView.getTag() instanceof InfoHolder)) {
                        convertView = inflater.inflate(R.layout.cell_group_info, parent, false);
                        
                        InfoHolder holder = new InfoHolder();
                        holder.background = (RelativeLayout) convertView.findViewById(R.id.ll_group_header);
                        holder.infoButton = (ImageView) convertView.findViewById(R.id.iv_btn_info);
                        holder.taskButton = (Button) convertView.findViewById(R.id.btn_task);
                        holder.joinButtonWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_join_group);
                        holder.joinButton = (Button) convertView.findViewById(R.id.btn_join_group);
                        holder.joinButtonPlus = (TextView) convertView.findViewById(R.id.tv_join_plus);
                        holder.joinButtonText = (TextView) convertView.findViewById(R.id.tv_join_group);
                        holder.title = (TextView) convertView.findViewById(R.id.tv_group_title);
                        holder.members = (TextView) convertView.findViewById(R.id.tv_group_member_count);
                        holder.rank = (TextView) convertView.findViewById(R.id.tv_group_rank);
                        holder.winnings = (TextView) convertView.findViewById(R.id.tv_group_winnings);
                        holder.description = (TextView) convertView.findViewById(R.id.tv_group_description);
                        holder.pendingMemberBadge = (View) convertView.findViewById(R.id.rl_pending_members_badge);
                        holder.pendingMemberCount = (TextView) convertView.findViewById(R.id.tv_pending_members);
                        
                        convertView.setTag(holder);
                    }
                    
                    final InfoHolder holder = (InfoHolder) convertView.getTag();
                    
                    // Copied to the outer fields so setButtonsEnabled and
                    // updatePendingMembersBadge reach the buttons and badge that are on screen
                    // now.
                    taskButton = holder.taskButton;
                    joinButton = holder.joinButton;
                    pendingMemberBadge = holder.pendingMemberBadge;
                    pendingMemberCount = holder.pendingMemberCount;
                    
                    // If decoding the header image runs out of memory, a plain colour is used
                    // instead, chosen by position and parity: position 0 with parity 0 gives
                    // clear, and position 0 with parity 1 gives alternate_cell_bg.
                    try {
                        holder.background.setBackgroundResource(R.drawable.bg_header);
                    } catch (OutOfMemoryError e) {
                        if (position % 2 == parity) {
                            holder.background.setBackgroundResource(R.color.clear);
                        } else {
                            holder.background.setBackgroundResource(R.color.alternate_cell_bg);
                        }
                    }
                    
                    // groupInfo must already be set by reset; this header reads the name,
                    // description, member count, rank and winnings from it.
                    holder.title.setText(groupInfo.group.name);
                    holder.description.setText(groupInfo.group.description);
                    
                    holder.members.setText(Utility.formatDecimal(groupInfo.group.memberCount, false));
                    holder.rank.setText(String.valueOf(groupInfo.group.rank));
                    holder.winnings.setText(Utility.formatDecimal(groupInfo.group.winnings, false));
                    
                    // A new listener is set on every bind; the dialog is created with this view's
                    // context.
                    holder.infoButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new GroupInfoDialog(context).show();
                        }
                    });
                    
                    // Only add leave button if a user is in the current group
                    if (core.currentUser.groupInfo != null
                            && groupId == core.currentUser.groupInfo.groupId) {
                        // With role 4 in the current group, the join control becomes a
                        // cancel-request button that calls cancelRequestJoinGroup, and the task
                        // button is hidden.
                        if (core.currentUser.groupInfo.role == 4) {
                            holder.joinButtonText.setText(R.string.request_join_group_button_cancel);
                            holder.joinButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.setLoadingIndicatorVisibility(View.VISIBLE);
                                    }
                                    setButtonsEnabled(false);
                                    core.groupManager.cancelRequestJoinGroup(groupId, leaveGroupCallback);
                                }
                            });
                            holder.joinButton.setBackgroundResource(R.drawable.button_alternate2);
                            holder.taskButton.setVisibility(View.GONE);
                            holder.joinButtonPlus.setVisibility(View.GONE);
                            holder.joinButtonWrapper.setVisibility(View.VISIBLE);
                        } else {
                            // With role 1, the task button opens group management; before that it
                            // asks a lobby host to reload the group via setReloadGroupOnView.
                            if (core.currentUser.groupInfo.role == 1) {
                                holder.taskButton.setBackgroundResource(R.drawable.button_alternate2);
                                holder.taskButton.setText(R.string.manage_group);
                                holder.taskButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null && listener instanceof GroupLobbyFragment.GroupLobbyFragmentListener) {
                                            ((GroupLobbyFragment.GroupLobbyFragmentListener) listener).setReloadGroupOnView();
                                        }
                                        
                                        ((MainActivity) context).showGroupManagement(groupInfo);
                                    }
                                });
                            } else {
                                // Any other role in this group turns the task button into a leave
                                // button that uses the same callback as cancelling a request.
                                holder.taskButton.setBackgroundResource(R.drawable.button_alternate1);
                                holder.taskButton.setText(R.string.leave_group_button);
                                holder.taskButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.setLoadingIndicatorVisibility(View.VISIBLE);
                                        }
                                        setButtonsEnabled(false);
                                        core.groupManager.leaveGroup(groupId, leaveGroupCallback);
                                    }
                                });
                            }
                            // Both non-4 branches show the task button and hide the join control.
                            holder.taskButton.setVisibility(View.VISIBLE);
                            holder.joinButtonWrapper.setVisibility(View.GONE);
                        }
                    } else {
                        // The user's current group is not this one, so the task button is hidden
                        // and only a join control can appear.
                        holder.taskButton.setVisibility(View.GONE);
                        // A full group hides the join control; for example, memberCount 50 with
                        // memberLimit 50 hides it, while 49 shows it.
                        if (groupInfo.group.memberCount >= groupInfo.group.memberLimit) {
                            holder.joinButtonWrapper.setVisibility(View.GONE);
                        } else {
                            // The label depends on the group's autoAcceptJoin flag, which reset
                            // copied from groupInfo.
                            if (autoAcceptJoin) {
                                holder.joinButtonText.setText(R.string.join_group_button);
                            } else {
                                holder.joinButtonText.setText(R.string.request_join_group_button);
                            }
                            holder.joinButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
                            // When currentUser.isNonPendingMemberOfUserGroup() is true, the join
                            // button is disabled and its wrapper hidden, so no click handler is
                            // set.
                            if (core.currentUser.isNonPendingMemberOfUserGroup()) {
                                holder.joinButton.setEnabled(false);
                                holder.joinButtonWrapper.setVisibility(View.GONE);
                            } else {
                                holder.joinButtonWrapper.setVisibility(View.VISIBLE);
                                holder.joinButton.setEnabled(true);
                                holder.joinButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.setLoadingIndicatorVisibility(View.VISIBLE);
                                        }
                                        // Only this holder's join button is disabled;
                                        // joinGroupCallback later re-enables every button through
                                        // setButtonsEnabled.
                                        holder.joinButton.setEnabled(false);
                                        core.groupManager.requestJoinGroup(groupId, joinGroupCallback);
                                    }
                                });
                            }
                            holder.joinButtonPlus.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    // The badge views were just rebound, so the count is read again from
                    // noticeManager instead of waiting for the next notice callback.
                    updatePendingMembersBadge(core.noticeManager.getGroupJoinRequestCount());
                    
                    return convertView;
                }
                
                // Caches the header cell's subviews in the cell's tag so a recycled view skips the
                // findViewById lookups.
                class InfoHolder {
                    RelativeLayout background;
                    ImageView infoButton;
                    Button taskButton;
                    
                    RelativeLayout joinButtonWrapper;
                    TextView joinButtonText;
                    Button joinButton;
                    TextView joinButtonPlus;
                    
                    TextView title;
                    TextView members;
                    TextView rank;
                    TextView winnings;
                    TextView description;
                    
                    View pendingMemberBadge;
                    TextView pendingMemberCount;
                }
	    	};
	    	
	    	nestedAdapter.addAdapter(groupDetailsAdapter);
	    	
	        // Happy hour row; getCount returns the count field, so it shows nothing until
	        // updateGroupMembersAndStatus sets the count to 1.
	        groupHappyHourAdapter = new HeadingAdapter() {
	            @Override
	            public long getItemId(int position) {
                    return 1;
                }
	            
	            // Shadows nothing in HeadingAdapter; the setCount override below replaces the base
	            // no-op so the outer class can switch the row on and off.
	            private int count = 0;
	            
	            public void setCount(int count) {
                    this.count = count;
                }
	            
	            @Override
	            public int getCount() {
	                return count;
	            }
	            
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                
	                // Same recycling rule as the header: only a view tagged with a HappyHourHolder
	                // is reused.
	                if (convertView == null || !(convertView.getTag() instanceof HappyHourHolder)) {
	                    convertView = inflater.inflate(R.layout.cell_group_happy_hour, parent, false);
	                    
	                    HappyHourHolder happyHourHolder = new HappyHourHolder();
	                    happyHourHolder.happyHourAvatar = (UserAvatar) convertView.findViewById(R.id.ua_group_happy_hour_avatar);
	                    happyHourHolder.happyHourBackground = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_background);
	                    happyHourHolder.happyHourTimerBackground = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_timer_bg);
	                    happyHourHolder.happyHourButton = (Button) convertView.findViewById(R.id.btn_group_happy_hour);
	                    happyHourHolder.happyHourTimer = (TextView) convertView.findViewById(R.id.tv_group_happy_hour_timer);
	                    happyHourHolder.happyHourButtonLabel = (TextView) convertView.findViewById(R.id.tv_group_happy_hour_label);
	                    happyHourHolder.happyHourButtonPriceLabel = (TextView) convertView.findViewById(R.id.tv_group_happy_hour_price);
	                    happyHourHolder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.pb_loading_indicator);
	                    happyHourHolder.happyHourAvatarActive = (RelativeLayout) convertView.findViewById(R.id.rl_group_happy_hour_avatar_active);
	                    happyHourHolder.happyHourAvatarInactive = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_avatar_inactive);
	                    
	                    // The animated banner is set as the background first, then read back as an
	                    // AnimationDrawable so updateHappyHourTimer can start and stop it.
	                    happyHourHolder.happyHourBackground.setBackgroundResource(R.drawable.happy_hour_banner_anim);
	                    happyHourHolder.happyHourBackgroundAnimation = (AnimationDrawable) happyHourHolder.happyHourBackground.getBackground();
	                    happyHourHolder.happyHourMultiplier = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_multiplier);
	                    
	                    convertView.setTag(happyHourHolder);
	                }
	                
	                final HappyHourHolder holder = (HappyHourHolder) convertView.getTag();
	                // These views are copied to outer fields because updateHappyHour, its timer
	                // ticks and setHappyHourMultiplier work on them outside getView.
	                happyHourView = convertView;
	                happyHourTimerBackground = holder.happyHourTimerBackground;
	                happyHourTimerLabel = holder.happyHourTimer;
	                happyHourButton = holder.happyHourButton;
	                happyHourButtonLabel = holder.happyHourButtonLabel;
	                happyHourLoadingIndicator = holder.loadingIndicator;
	                happyHourAvatar = holder.happyHourAvatar;
	                happyHourAvatarActive = holder.happyHourAvatarActive;
	                happyHourAvatarInactive = holder.happyHourAvatarInactive;
	                happyHourBackgroundAnimation = holder.happyHourBackgroundAnimation;
	                happyHourMultiplier = holder.happyHourMultiplier;
	                
	                if (core.sale != null && core.sale != registeredSale) {
	                    // A sale listener is registered once per sale; it reads the outer fields
	                    // that each bind updates.
	                    registeredSale = core.sale;
	                    core.sale.addSaleListener(new Sale.SaleListener() {
	                        @Override
	                        public void onSaleTick(long millisUntilFinished) { }
	                        
	                        @Override
	                        public void onSaleStarted() {
	                            // The multiplier is defaultMultiplier times the sale's modifier,
	                            // rounded; if defaultMultiplier were 2 and the modifier 1.5,
	                            // round(3.0) gives 3 and selects text_3x.
	                            setHappyHourMultiplier((int) Math.round(HappyPeriod.defaultMultiplier 
	                                    * core.sale.happyPeriodModifier));
	                        }
	                        
	                        @Override
	                        public void onSaleEnded() {
	                            // When the sale ends, the image returns to the default multiplier.
	                            setHappyHourMultiplier(HappyPeriod.defaultMultiplier);
	                        }
	                    });
	                } else if (core.sale != null && core.sale.isOnSale()) {
	                    // Later binds may show a new row, so they set the sale's multiplier as the
	                    // listener did when it was registered.
	                    setHappyHourMultiplier((int) Math.round(HappyPeriod.defaultMultiplier 
	                            * core.sale.happyPeriodModifier));
	                }
	                
	                // Run after the row's views are captured, so the timer and row state apply to
	                // this bound row.
	                updateHappyHour();
	                
	                // With a cached product and price, the button is wired right away; otherwise
	                // it stays disabled behind the spinner until the fetch below succeeds.
	                if (happyHourProduct != null && happyHourProductLocalizedPrice != null) {
	                    holder.happyHourButton.setEnabled(true);
                        holder.loadingIndicator.setVisibility(View.GONE);
                        setHappyHourButton(holder.happyHourButton, holder.happyHourButtonPriceLabel, holder.loadingIndicator);
	                } else {
	                    holder.happyHourButton.setEnabled(false);
	                    holder.loadingIndicator.setVisibility(View.VISIBLE);
	                    // The first returned product whose groupHappyPeriod is above 0 becomes the
	                    // happy hour product, and its price is cached in the outer fields for
	                    // later binds.
	                    core.androidStoreManager.getProducts(8, new RemoteClient.Callback<List<CrayfishProduct>>() {
	                        @Override
	                        public void onSuccess(List<CrayfishProduct> result) throws RemoteClient.FriendlyException {
	                            for (CrayfishProduct product : result) {
	                                if (product.groupHappyPeriod > 0) {
	                                    happyHourProduct = product;
	                                    happyHourProductLocalizedPrice = product.localizedPrice;
	                                    setHappyHourButton(holder.happyHourButton, holder.happyHourButtonPriceLabel, holder.loadingIndicator);
	                                    return;
	                                }
	                            }
	                            // Reached when no product has a positive groupHappyPeriod; the
	                            // button stays disabled and the spinner stays visible.
	                            Log.e(TAG, "No Happy Hour product found.");
	               	            Toast.makeText(context, "Cannot retrieve Happy Hour product.", Toast.LENGTH_LONG).show();
	                        }
	                        
	                        @Override
	                        public void onFailure(RemoteClient.Failure failure) {
	                            Log.e(TAG, failure.toString());
	                            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
	                        }
	                    });
	                }
	                
	                return convertView;
	            }
	            
	            // Shows the cached localized price and makes a click start a purchase of the
	            // cached product; it expects happyHourProduct and its price to be set already.
	            private void setHappyHourButton(Button happyHourButton, TextView happyHourButtonPriceLabel, 
	                    final ProgressBar loadingIndicator) {
	                happyHourButtonPriceLabel.setText(happyHourProductLocalizedPrice);
	                happyHourButton.setOnClickListener(new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        loadingIndicator.setVisibility(View.VISIBLE);
	                        // All buttons stay disabled until purchaseCallback re-enables them.
	                        setButtonsEnabled(false);
	                        core.androidStoreManager.purchase((MainActivity) context, happyHourProduct, purchaseCallback);
	                    }
	                });
	                happyHourButton.setEnabled(true);
	                loadingIndicator.setVisibility(View.GONE);
	            }
	            
	            // Caches the happy hour cell's subviews and its banner animation in the cell's
	            // tag.
	            class HappyHourHolder {
	                UserAvatar happyHourAvatar;
	                RelativeLayout happyHourAvatarActive;
	                ImageView happyHourAvatarInactive;
	                AnimationDrawable happyHourBackgroundAnimation;
	                ImageView happyHourBackground;
	                ImageView happyHourTimerBackground;
	                TextView happyHourTimer;
	                Button happyHourButton;
	                TextView happyHourButtonLabel;
	                TextView happyHourButtonPriceLabel;
	                ProgressBar loadingIndicator;
	                ImageView happyHourMultiplier;
	            }
	        };
	        
	    	nestedAdapter.addAdapter(groupHappyHourAdapter);
	    	
	    	// Starts with an empty list; reset and getMembersCallback fill it through
	    	// updateGroupMembersAndStatus.
	    	groupMembersAdapter = new GroupMembersListAdapter(context, new ArrayList<>(), 
	                null, 0, null) {
	            @Override
	            public long getItemId(int position) {
                    // Adding 2 keeps member ids away from the constant 1 that both heading rows
                    // return; for example, a member id of 0 from super becomes 2, as long as
                    // super's id is not negative.
                    return 2 + super.getItemId(position);
                }
	        };
	        
	        nestedAdapter.addAdapter(groupMembersAdapter);
            
            // The list gets a single adapter; NestedAdapter maps each position to one of the three
            // child adapters.
            listView.setAdapter(nestedAdapter);
	    }
	}
	
	/**
	 * Set this before actions that show the loading indicator; every use checks for null.
	 */
	public void setProgressBarListener(ProgressBarListener listener) {
	    this.listener = listener;
	}
	
	/**
	 * Reset group view to use the given group info 
	 */
	public void reset(GroupInfo groupInfo) {
        // This must run before the list first binds, since the header's getView reads groupInfo.
        this.groupId = groupInfo.group.id;
        this.groupInfo = groupInfo;
        groupMembersAdapter.setGroupInfo(groupInfo);
        
        // Sets the baseline that notifyUserGroupUpdated compares against.
        isCurrentGroup = core.currentUser.isNonPendingMemberOfGroup(groupId);
        autoAcceptJoin = groupInfo.group.autoAcceptJoin;
        // If the happy hour row has not bound yet, its view fields are null, so here only the
        // timer is started or cancelled.
        updateHappyHour();
        
        // The members come from the given groupInfo, and this call also sets the happy hour row
        // count and rebinds the list.
        updateGroupMembersAndStatus(groupInfo.members);
        
        if (listener != null) {
            listener.setLoadingIndicatorVisibility(View.GONE);
        }
	}
	
	/**
	 * Looks up a drawable named text_<n>x at run time, so 3 looks for text_3x; if no such drawable
	 * exists, getIdentifier returns 0 and text_2x is used. Locale.US keeps the digits ASCII in the
	 * resource name. happyHourMultiplier is set only after the happy hour row binds.
	 */
	private void setHappyHourMultiplier(int multiplier) {
	    int resourceId;
	    resourceId = getResources().getIdentifier(String.format(Locale.US, "text_%dx", multiplier), 
	            "drawable", core.getPackageName());
	    if (resourceId == 0) {
	        resourceId = R.drawable.text_2x;
	    }
	    happyHourMultiplier.setImageResource(resourceId);
	}
	
	private void updateHappyHour() {
	    // When the user is a non-pending member of this group and the happy hour is active, a
	    // timer ticks every 1000 ms starting at once. Otherwise the timer stops and the row is
	    // reset to its inactive state.
	    if (core.currentUser.isNonPendingMemberOfGroup(groupId)
                && core.currentUser.isHappyHourActive()) {
            // The old timer is cancelled first so that repeated calls never leave two timers
            // ticking.
            if (happyHourTimer != null) {
                happyHourTimer.cancel();
            }
            happyHourTimer = new Timer();
            happyHourTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread cannot touch views, so each tick posts the update onto this
                    // view's UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateHappyHourTimer();
                        }
                    });
                }
            }, 0, 1000);
	    } else {
	        if (happyHourTimer != null) {
                happyHourTimer.cancel();
            }
            // Each view is checked for null because this can run before the happy hour row has
            // ever bound.
            if (happyHourTimerLabel != null) {
                happyHourTimerLabel.setVisibility(View.GONE);
            }
            if (happyHourTimerBackground != null) {
                happyHourTimerBackground.setVisibility(View.GONE);
            }
            if (happyHourButtonLabel != null) {
                happyHourButtonLabel.setText(R.string.group_happy_hour_now_only);
            }
            if (happyHourButton != null) {
                happyHourButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
            }
            // This finishes the reset for the avatar and animation, but only acts if the user is a
            // non-pending member of this group, since it checks that itself.
            updateHappyHourTimer();
	    }
	}
	
	private void updateHappyHourTimer() {
	    // Nothing happens until the happy hour row's views are captured and the user is a
	    // non-pending member of this group.
	    if (happyHourTimerLabel != null
                && happyHourTimerBackground != null
                && happyHourButtonLabel != null
                && happyHourButton != null
                && happyHourView != null
                && core.currentUser.isNonPendingMemberOfGroup(groupId)) {
            if (core.currentUser.isHappyHourActive()) {
                // The countdown shows the happy period's endTime minus the current server time,
                // formatted by Utility.formatHHMMSS.
                happyHourTimerLabel.setText(Utility.formatHHMMSS(
                        core.currentUser.happyPeriod.endTime 
                        - core.getCurrentServerTime()));
                happyHourTimerLabel.setVisibility(View.VISIBLE);
                happyHourTimerBackground.setVisibility(View.VISIBLE);
                happyHourButtonLabel.setText(R.string.group_happy_hour_extend);
                happyHourButton.setBackgroundResource(R.drawable.button_alternate1);
                // While active, tapping the row opens the diamond machines; the inactive branch
                // removes this handler.
                happyHourView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).showDiamondMachines();
                        }
                    }
                });
                happyHourAvatarInactive.setVisibility(View.GONE);
                happyHourAvatar.setUser(core.currentUser.happyPeriod.starterUserId);
                happyHourAvatarActive.setVisibility(View.VISIBLE);
                happyHourBackgroundAnimation.start();
            } else {
                // The first tick after the period ends stops its own timer and switches the row to
                // inactive.
                if (happyHourTimer != null) {
                    happyHourTimer.cancel();
                }
                happyHourTimerLabel.setVisibility(View.GONE);
                happyHourTimerBackground.setVisibility(View.GONE);
                happyHourButtonLabel.setText(R.string.group_happy_hour_now_only);
                happyHourButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
                happyHourView.setOnClickListener(null);
                happyHourAvatarActive.setVisibility(View.GONE);
                happyHourAvatarInactive.setVisibility(View.VISIBLE);
                happyHourBackgroundAnimation.stop();
            }
        }
	}
	
	/**
	 * Rebuilds the member rows and decides which parts are visible. With no members, the whole
	 * ListView, header included, is hidden behind the no-members background.
	 */
	private void updateGroupMembersAndStatus(ImmutableList<GroupUser> members) {
	    groupMembersAdapter.clear();
        if (members != null && members.size() > 0) {
            groupMembersAdapter.addObjects(members);
            listView.setVisibility(View.VISIBLE);
            noMemberBackground.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noMemberBackground.setVisibility(View.VISIBLE);
            noMemberItemText.setText(R.string.no_members_in_group);
        }
        
        // The happy hour row is shown only to non-pending members of this group.
        if (core.currentUser.isNonPendingMemberOfGroup(groupId)) {
            groupHappyHourAdapter.setCount(1);
        } else {
            groupHappyHourAdapter.setCount(0);
        }
        // Rebinding the rows also refreshes the view fields that the getView calls copy into this
        // class.
        nestedAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The buttons come from bound rows and may still be null, so each is checked.
	 */
	private void setButtonsEnabled(boolean enabled) {
        if (taskButton != null) {
            taskButton.setEnabled(enabled);
        }
        if (joinButton != null) {
            joinButton.setEnabled(enabled);
        }
        if (happyHourButton != null) {
            happyHourButton.setEnabled(enabled);
        }
    }
	
	/**
	 * Counts above 99 show as "99+", so 150 becomes "99+" and 42 stays "42"; zero or less hides
	 * the badge.
	 */
	private void updatePendingMembersBadge(int pendingMemberCount) {
	    if (pendingMemberCount > 0) {
	        String pendingMemberString;
            if (pendingMemberCount > 99) {
                pendingMemberString = "99+";
            } else {
                pendingMemberString = String.valueOf(pendingMemberCount);
            }
            
            // The badge is set only after the header row has bound and stored these views.
            if (this.pendingMemberBadge != null &&
                    this.pendingMemberCount != null) {
                this.pendingMemberBadge.setVisibility(View.VISIBLE);
                this.pendingMemberCount.setText(pendingMemberString);
            }
	    } else {
	        if (this.pendingMemberBadge != null) {
                this.pendingMemberBadge.setVisibility(View.GONE);
            }
	    }
	}

    @Override
    public void notifyUserGroupUpdated() {
        // Recomputes membership and acts only when it flips; for example, true to false cancels
        // the timer, and updateHappyHour then resets the row.
        boolean isCurrentGroup_new = core.currentUser.isNonPendingMemberOfGroup(groupId);
        if (isCurrentGroup_new != isCurrentGroup) {
            isCurrentGroup = isCurrentGroup_new;
            if (!isCurrentGroup_new && happyHourTimer != null) {
                happyHourTimer.cancel();
            }
            updateHappyHour();
        }
    }
    
    @Override
    public void notifyUserHappyPeriodUpdated() {
        // A changed happy period may start, extend or end the countdown, so the timer is
        // re-evaluated.
        updateHappyHour();
    }
	
	/**
	 * Listeners are registered only while attached, and the timer cancelled on detach is restarted
	 * here if the happy hour is still active.
	 */
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        core.currentUser.addGroupUpdateListener(this);
        core.noticeManager.addNotificationListener(this);
        updateHappyHour();
    }

    /**
     * Unregistering and cancelling the timer stops callbacks and posts to a view that is no longer
     * shown.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        core.currentUser.removeGroupUpdateListener(this);
        core.noticeManager.removeNotificationListener(this);
        if (happyHourTimer != null) {
            happyHourTimer.cancel();
        }
    }
	
	/**
	 * Base class for the single-row heading adapters. parity, stored by setParity, is read by the
	 * header's out-of-memory fallback, and the no-op setCount is overridden only by the happy hour
	 * adapter.
	 */
	private static abstract class HeadingAdapter extends BaseAdapter 
	        implements NestedAdapter.AlternatingBackgroundAdapter {
	    protected int parity = 0;
        
        public void setParity(int parity) {
            this.parity = parity;
        }
	    
	    @Override
	    public int getCount() {
	        // Heading adapters have one row unless a subclass overrides this.
	        return 1;
	    }
	    
	    @Override
	    public Object getItem(int position) {
	        return null;
	    }
	    
	    public void setCount(int count) { }
	}

    /**
     * Among the notice callbacks, only the group join request count is used; the others are empty.
     */
    @Override
    public void onFollowersCountChanged(int count) { }

    @Override
    public void onNoticeReceived(Notice notice) { }

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) { }

    @Override
    public void onNoticeUnreadCountChanged(int count) { }

    @Override
    public void onGroupJoinRequestCountChanged(int count) {
        updatePendingMembersBadge(count);
    }

    @Override
    public void onRewardInboxCountChanged(int count) { }

    @Override
    public void onFreeChipsCountChanged(int count) { }

    @Override
    public void onUnreadConversationCountChanged(int count) { }
}
