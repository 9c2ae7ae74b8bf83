/*
 * Shows a profile card for any user: avatar, name, online icon, level, friend count, balance,
 * tier, group, status message and popular items, plus friend and join buttons. It also lets the
 * user edit their own name and status in place. The constructor inflates the layout, counts an
 * Appirater significant event and reads three boolean style attributes that gate the buttons and
 * name editing. setProfile then fills every view from a Profile; setLocalActivityUsers must come
 * first, because its value is forwarded to the popular item list only during setProfile. What the
 * buttons actually do is supplied by the host through the set...OnClickListener methods, and those
 * handlers read the edited text through getNewUsername and getNewStatus.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.Profile;

import itembox.crayfish.x.R;

import java.util.List;

public class ProfileInfo extends RelativeLayout {

	@SuppressWarnings("unused")
    private static final String TAG = ProfileInfo.class.getCanonicalName();

	/*----- UI Controls -----*/
	private UserAvatar avatar;
	private PopularItemList popularItemList;
	private TextView usernameLabel;
	private ImageView onlineStatus;
	private TextView levelLabel;
	private TextView friendCountLabel;
	private TextView balanceLabel;
	private TextView tierLabel;
	private TextView groupName;
	private TextView noGroup;
	private TextView statusShort;
	private TextView statusFull;
	private TextView statusNone;
	private EditText statusEdit;
	private Button statusButton;
	private View editStatusView;
	private Button friendRequestButton;
	private Button joinButton;
	private EditText usernameEdit;
	private Button doneButton;
	private LinearLayout groupView;

	/*----- Local Variables -----*/
    private CasinoApplication core = CasinoApplication.sharedApplication;
	private boolean shouldShowRelationButton;
	private boolean shouldShowJoinButton;
	private boolean allowUsernameChange;
	/**
	 * Forwarded to popularItemList only inside setProfile.
	 */
	private List<Integer> localActivityUsers;


	public ProfileInfo(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ignore if in edit mode
		if (isInEditMode()) return;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_profile_info, this, true);

		// Every construction of this widget counts as one significant event.
		Appirater.significantEvent(context);

		// get UI controls
		avatar = (UserAvatar) findViewById(R.id.avatar);
		popularItemList = (PopularItemList) findViewById(R.id.popular_item_list);
		usernameLabel = (TextView) findViewById(R.id.tv_username);
		onlineStatus = (ImageView) findViewById(R.id.iv_online_status);
		levelLabel = (TextView) findViewById(R.id.tv_vip_level);
		balanceLabel = (TextView) findViewById(R.id.tv_balance);
		tierLabel = (TextView) findViewById(R.id.tv_tier);
		friendCountLabel = (TextView) findViewById(R.id.tv_friends_count);
		friendRequestButton = (Button) findViewById(R.id.btn_follow_unfollow);
		joinButton = (Button) findViewById(R.id.btn_join_game);
		usernameEdit = (EditText) findViewById(R.id.et_username);
		groupView = (LinearLayout) findViewById(R.id.ll_group_view);
		groupName = (TextView) findViewById(R.id.tv_group_name);
		noGroup = (TextView) findViewById(R.id.tv_no_group);
		doneButton = (Button) findViewById(R.id.btn_username_done);
		statusNone = (TextView) findViewById(R.id.tv_status_none);
		statusShort = (TextView) findViewById(R.id.tv_status_short);
		statusFull = (TextView) findViewById(R.id.tv_status);
		statusEdit = (EditText) findViewById(R.id.et_status);
		statusButton = (Button) findViewById(R.id.btn_status_done);
		editStatusView = (View) findViewById(R.id.rl_edit_status);

		// read the button and username-change attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProfileInfo, 0, 0);
		// Attributes are read by index into the ProfileInfo styleable. By default the relation and
		// join buttons are shown and username change is off.
		try {
			shouldShowRelationButton = a.getBoolean(2, true);
			shouldShowJoinButton = a.getBoolean(1, true);
			allowUsernameChange = a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
	}
	
	public void setLocalActivityUsers(List<Integer> localActivityUsers) {
		this.localActivityUsers = localActivityUsers;
	}

	/**
	 * A non-null dialog marks the card as shown inside a dialog: the tier is shortened and the
	 * dialog becomes the parent of dialogs opened from the popular items. A minMode of 0 shows the
	 * full, editable status; any other value shows only the short status.
	 */
	public void setProfile(final Profile profile, final Dialog dialog, int minMode) {

		Resources res = getContext().getResources();

		// set avatar
		avatar.setUser(profile);

		// set popular items
		popularItemList.setLocalActivityUsers(localActivityUsers);
		popularItemList.setTargetUser(profile.userId, profile.username, dialog);

		// set username label
		usernameLabel.setText(String.valueOf(profile.username));

		// set online status
		if (profile.isOnline == 2) {
			// Only isOnline == 2 shows the "on" icon; every other value shows "off".
			onlineStatus.setImageDrawable(res.getDrawable(R.drawable.status_on));
		} else {
			onlineStatus.setImageDrawable(res.getDrawable(R.drawable.status_off));
		}

		// set level
		levelLabel.setText(String.valueOf(profile.slotLevel));

		// set friends count
		friendCountLabel.setText(String.valueOf(profile.numFriend));

		// set balance label
		if (profile.profileBankAccount != null) {
			// A profile without a bank account shows "N/A" instead of a balance.
			balanceLabel.setText(String.valueOf(Utility.formatDecimal(profile.profileBankAccount.balance, true, 4, 2)));
		} else {
			balanceLabel.setText("N/A");
		}

		// set tier label
		if (profile.tier != null) {
			if (dialog == null) {
				tierLabel.setText(profile.tier.toUpperCase());
			} else {
				// Inside a dialog only the first word is kept, so "Gold Member" becomes "Gold" and
				// a tier without a space is kept whole. Outside a dialog the same tier shows as
				// "GOLD MEMBER".
				int firstSpaceIndex = profile.tier.indexOf(' ');
				String tierShorten = (firstSpaceIndex != -1) ? profile.tier.substring(0, firstSpaceIndex) : profile.tier;
				tierLabel.setText(tierShorten);
			}
		} else {
			tierLabel.setText("");
		}

		// show the group info if the user belongs to a group
		if (profile.groupInfo != null && profile.groupInfo.groupId != 0) {
			groupName.setText(profile.groupInfo.groupName);
			noGroup.setVisibility(View.GONE);
			groupName.setVisibility(View.VISIBLE);

			// set on-click listener for groupview
			groupView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getContext() instanceof MainActivity) {
						((MainActivity)getContext()).showGroup(profile.groupInfo.groupId, false);
					}
				}
			});
		} else {
			noGroup.setVisibility(View.VISIBLE);
			groupName.setVisibility(View.GONE);
			// Clearing the listener stops a tap from opening a group set by an earlier setProfile
			// call.
			groupView.setOnClickListener(null);
		}

		// When no one is logged in, the buttons, status views and name editing below keep their
		// state from the layout or from an earlier call.
		if (core.isLoggedIn()) {
			boolean isCurrentUser = core.currentUser.getUserId() == profile.userId;

			// set relationship button
			if (!isCurrentUser && shouldShowRelationButton) {
				friendRequestButton.setVisibility(View.VISIBLE);
			} else {
				friendRequestButton.setVisibility(View.GONE);
			}

			// set joins button
			if (!isCurrentUser && shouldShowJoinButton) {
				joinButton.setVisibility(View.VISIBLE);
			} else {
				joinButton.setVisibility(View.GONE);
			}

			// On the user's own profile, any host listeners on the two buttons are removed.
			if (isCurrentUser) {
				friendRequestButton.setOnClickListener(null);
				joinButton.setOnClickListener(null);
			} else {
				// set follow/unfollow button
				updateFollowUnfollowButton(profile.relationship);

				// set join button
				boolean hasProfileActivity = (profile.activityType != 0 && profile.activitySubType != 0 && profile.activityId != 0);
				// The join button is enabled only when the profile's activity type, subtype and id
				// are all nonzero and differ from the current user's activity. For example, two
				// users in the same activity get a disabled button.
				GameActivity currentActivity = core.currentUser.currentActivity;
				boolean isSameActivity = currentActivity != null &&	(
						profile.activityType == currentActivity.activityType &&
						profile.activitySubType == currentActivity.activitySubType &&
						profile.activityId == currentActivity.activityId);

				joinButton.setEnabled(hasProfileActivity && !isSameActivity);
			}

			// The full status views are used only when minMode is 0.
			if (minMode == 0) {
				statusShort.setVisibility(View.GONE);
				if (isCurrentUser) {
					// check if user has status message
					if (profile.statusMessage == null || profile.statusMessage.trim().equals("")) {
						statusFull.setVisibility(View.GONE);
						statusNone.setVisibility(View.VISIBLE);
					} else {
						statusNone.setVisibility(View.GONE);
						statusFull.setVisibility(View.VISIBLE);
					}
				} else {
					statusNone.setVisibility(View.GONE);
					statusFull.setVisibility(View.VISIBLE);
				}
				// The text is set even when statusFull is hidden, because
				// changeStatusClickListener copies it into the edit field.
				statusFull.setText(profile.statusMessage);
				if (isCurrentUser) {
					editStatusView.setOnClickListener(changeStatusClickListener);
					statusEdit.setVisibility(View.INVISIBLE);
					statusButton.setVisibility(View.INVISIBLE);
					statusEdit.setImeActionLabel("Send", 66);
					statusEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Both the IME Done action and an Enter key-down press the status
							// button, which hides the keyboard before calling the host listener;
							// returning true consumes the event.
							if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && 
									(event.getAction() == KeyEvent.ACTION_DOWN) &&
									(event.getKeyCode() == KeyEvent.KEYCODE_ENTER))){
								statusButton.performClick();
								return true;
							}
							return false;
						}
					});

				} else {
					// Status editing is offered only on the user's own profile.
					statusNone.setVisibility(View.GONE);
					editStatusView.setVisibility(View.GONE);
				}
			} else {
				// Compact mode shows only the short status and never allows editing.
				statusNone.setVisibility(View.GONE);
				statusShort.setVisibility(View.VISIBLE);
				statusFull.setVisibility(View.GONE);
				editStatusView.setVisibility(View.GONE);
				statusShort.setText(profile.statusMessage);
			}

			// set username label
			usernameLabel.setVisibility(View.VISIBLE);
			onlineStatus.setVisibility(View.VISIBLE);
			usernameEdit.setVisibility(View.INVISIBLE);
			doneButton.setVisibility(View.INVISIBLE);
			// Tapping the name or the online icon starts name editing only on the user's own
			// profile with username change allowed by the attribute.
			if (isCurrentUser && allowUsernameChange) {
				usernameLabel.setOnClickListener(changeUsernameClickListener);
				onlineStatus.setOnClickListener(changeUsernameClickListener);
			} else {
				usernameLabel.setOnClickListener(null);
				onlineStatus.setOnClickListener(null);
			}
			usernameEdit.setImeActionLabel("Send", 66);
			usernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The Done action or an Enter key-down both go through doneButton, so the
					// host's username handler runs the same way either way.
					if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && 
							(event.getAction() == KeyEvent.ACTION_DOWN) &&
							(event.getKeyCode() == KeyEvent.KEYCODE_ENTER))){
						doneButton.performClick();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Maps the relationship state to the button text and background; states 0 and 2 look the same,
	 * 3 uses the alternate background, and any other value leaves the button unchanged. The host
	 * can call this again after a request to refresh the button.
	 */
	public void updateFollowUnfollowButton(int relationshipState) {
		switch (relationshipState) {
		case 0:
			// none
			friendRequestButton.setText("ADD FRIEND");
			// This background comes from the ata.helpfish resources, while state 3 uses this app's
			// own resources.
			friendRequestButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
			break;
		case 1:
			// requested
			friendRequestButton.setText("CANCEL REQUEST");
			friendRequestButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
			break;
		case 2:
			friendRequestButton.setText("ADD FRIEND");
			friendRequestButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
			break;
		case 3:
			// friends
			friendRequestButton.setText("SEND MESSAGE");
			friendRequestButton.setBackgroundResource(R.drawable.button_alternate2);
			break;
		}
	}

	public void setFollowUnfollowOnClickListener(OnClickListener onClickListener) {
		friendRequestButton.setOnClickListener(onClickListener);
	}

	public void setAvatarOnClickListener(OnClickListener onClickListener) {
		avatar.setOnClickListener(onClickListener);
	}

	public void setJoinButtonOnClickListener(OnClickListener onClickListener) {
		joinButton.setOnClickListener(onClickListener);
	}

	/**
	 * The wrapper hides the keyboard before calling the host listener, which then typically reads
	 * getNewUsername; the listener must be non-null when the button is pressed.
	 */
	public void setChangeUsernameOnClickListener(final OnClickListener onClickListener) {
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(usernameEdit);
				onClickListener.onClick(v);
			}
		});
	}

	/**
	 * The same wrapping as for the username, so the keyboard is gone before the host reads
	 * getNewStatus.
	 */
	public void setChangeStatusOnClickListener(final OnClickListener onClickListener) {
		statusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(statusEdit);
				onClickListener.onClick(v);
			}
		});
	}

	/**
	 * Leading and trailing spaces are trimmed, so "  ace " returns "ace"; an empty field returns
	 * "".
	 */
	public String getNewUsername() {
		return usernameEdit.getText().toString().trim();
	}

	public String getNewStatus() {
		return statusEdit.getText().toString().trim();
	}

	/*-----------------------------------------------------------------------
	 * Event Listeners
	 *-----------------------------------------------------------------------*/
	private OnClickListener changeUsernameClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			usernameLabel.setVisibility(View.INVISIBLE);
			onlineStatus.setVisibility(View.INVISIBLE);
			// Starts the edit from the current label text, so Done without changes submits the
			// same name.
			usernameEdit.setText(usernameLabel.getText());
			usernameEdit.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
			// The field takes focus before the keyboard is requested, because the request applies
			// to the focused view.
			usernameEdit.requestFocusFromTouch();
			showSoftKeyboard(usernameEdit);
		}
	};

	private OnClickListener changeStatusClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			statusFull.setVisibility(View.INVISIBLE);
			statusNone.setVisibility(View.INVISIBLE);
			// Starts from statusFull's text, which setProfile set even while that view was hidden.
			statusEdit.setText(statusFull.getText());
			statusEdit.setVisibility(View.VISIBLE);
			statusButton.setVisibility(View.VISIBLE);
			statusEdit.requestFocusFromTouch();
			showSoftKeyboard(statusEdit);
		}
	};

	private void showSoftKeyboard(EditText editText) {
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideSoftKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed through the field's window token, with no flags.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
