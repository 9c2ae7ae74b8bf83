/*
 * Renders one banner that sums up a batch of transient notices of a single type: the first
 * distinct sender's avatar and name, an optional "and …" part for the rest, and a phrase chosen by
 * type. setUpView gathers distinct user ids and upper-cased names from each notice's JSON data,
 * picks a headline name and an "others" text, then chooses a phrase pair and click action by type
 * code and passes them to setUp, which fills the labels. The cancel button forwards to the NavBar
 * delegate passed in. setUpView needs the child views inflated by a normal (non edit-mode)
 * construction.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MultiSourceNoticeView extends RelativeLayout {
	private static final String TAG = MultiSourceNoticeView.class.getCanonicalName();

	private ImageView avatar;
	private TextView usernameLabel;
	private TextView andLabel;
	private TextView othersLabel;
	private TextView messageLabel;
	private ImageButton cancelButton;
	
	public MultiSourceNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_multi_source_notice, this, true);
		
		avatar = (ImageView) findViewById(R.id.iv_avatar);
		usernameLabel = (TextView) findViewById(R.id.tv_username_label);
		andLabel = (TextView) findViewById(R.id.tv_and_label);
		othersLabel = (TextView) findViewById(R.id.tv_others_label);
		messageLabel = (TextView) findViewById(R.id.tv_message_label);
		cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
	}
	
	/**
	 * Reads ids and names from the "user_id" and "username" keys of each notice's data.
	 */
	public MultiSourceNoticeView setUpView(int transientNoticeType, List<TransientNotice> notices, NavBar delegate) {
		return setUpView(transientNoticeType, notices, "user_id", "username", delegate);
	}
	
	/**
	 * Returns this so a caller can chain it right after construction.
	 */
	public MultiSourceNoticeView setUpView(final int transientNoticeType, List<TransientNotice> notices, String userIdCategory, String usernameCategory, NavBar delegate) {
		final List<Integer> userIds = new ArrayList<Integer>();
		final List<String> usernames = new ArrayList<String>();
		// A notice whose data lacks either key, or holds the wrong type, throws JSONException and
		// is skipped. A repeated user id keeps only its first name, so usernames stays
		// index-aligned with userIds.
		for (TransientNotice notice : notices) {
			try {
				int userId = notice.data.getInt(userIdCategory);
				String username = notice.data.getString(usernameCategory);
				
				if (!userIds.contains(userId)) {
					userIds.add(userId);
					usernames.add(username.toUpperCase());
				}
			} catch (JSONException e) {

			}
		}
		
		String username;
		int userId;
		String others = null;
		// Ids [7] give others null; [7, 9] give the second name; [7, 9, 12] give "2 OTHERS". With
		// no readable notice the name is "SOMEONE" and userId is -1, which also skips the avatar
		// load in setUp.
		if (userIds.size() > 0) {
			username = usernames.get(0);
			userId = userIds.get(0);
			
			if (userIds.size() == 1) {
				others = null;
			} else if (userIds.size() == 2) {
				others = usernames.get(1);
			} else {
				others = String.valueOf(userIds.size() - 1) + " OTHERS";
			}
		} else {
			username = "SOMEONE";
			userId = -1;
			others = null;
		}
		
		switch (transientNoticeType) {
			case 2:
				// With no known user there is no profile to preview, so no click listener is set.
				if (userId == -1) {
					setUp(userId, username, others, "IS NOW ONLINE", "ARE NOW ONLINE", null, delegate);
				} else {
					final int finalUserId = userId;
					setUp(userId, username, others, "IS NOW ONLINE", "ARE NOW ONLINE", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog's profile and message actions are wired only under
							// MainActivity; otherwise a null listener is passed.
							ProfilePreviewDialog.ProfilePreviewDialogListener listener = null;
							if (getContext() instanceof MainActivity) {
								listener = new ProfilePreviewDialog.ProfilePreviewDialogListener() {
									@Override
									public void onViewProfile(int userId) {
										((MainActivity) getContext()).showUserProfile(userId);
									}
									
									@Override
									public void onSendMessage(int userId) {
										((MainActivity) getContext()).showConversation(userId);
									}
								};
							}

							new ProfilePreviewDialog(getContext(), finalUserId, listener, null, 0).show();
						}
					}, delegate);
				}
				break;
			case 5:
				setUp(userId, username, others, "SENT YOU FREE CHIPS", "SENT YOU FREE CHIPS", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getContext() instanceof MainActivity) {
							((MainActivity) getContext()).showRewardsInbox();
						}
					}
				}, delegate);
				break;
			case 6:
				setUp(userId, username, others, "ACCEPTED YOUR FREE CHIPS", "ACCEPTED YOUR FREE CHIPS", null, delegate);
				break;
			// A single sender's own message text becomes the one-sender phrase; with several
			// senders the plural phrase is used and message stays null.
			case 9: {
				// Only one message can be shown at a time
				try {
					int conversationUserId = -1;
					if (userIds.size() == 1) {
						conversationUserId = userIds.get(0);
					}
					
					String message = null;
					if (userIds.size() == 1) {
						// If one sender has several notices, the last matching notice's message
						// wins. A JSONException thrown in this loop jumps past the setUp call
						// below, so no labels or listeners are set for this type.
						for (TransientNotice notice : notices) {
							int conversationUserId_ = notice.data.getInt(userIdCategory);
							if (conversationUserId_ == userIds.get(0)) {
								message = notice.data.getString("message").toUpperCase();
							}
						}
					}
					
					final int finalConversationUserId = conversationUserId;
					setUp(userId, username, others, message, "SENT YOU PRIVATE MESSAGES", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A conversation opens only for a single sender; with several, the
							// click does nothing.
							if (finalConversationUserId != -1) {
								if (getContext() instanceof MainActivity) {
									((MainActivity) getContext()).showConversation(finalConversationUserId);
								}
							}
						}
					}, delegate);
				} catch (JSONException e) {

				}
				break;
			}
			// Fallback phrases for any other type code.
			default:
				setUp(userId, username, others, "DID A COOL THING", "DID LOTS OF COOL THINGS", null, delegate);
		}
		
		return this;
	}
	
	private void setUp(int userId, String username, String others, String messageOne, String messageMultiple, OnClickListener listener, final NavBar delegate) {
		// With userId -1 the avatar keeps whatever image it already had.
		if (userId != -1) {
			CasinoApplication.sharedApplication.avatarManager.getAvatarImage(getResources(), userId, false, false, false, avatar);
		}
		usernameLabel.setText(username);
		// The plural phrase is used whenever a second name or a count exists.
		if (others != null) {
			andLabel.setVisibility(View.VISIBLE);
			othersLabel.setVisibility(View.VISIBLE);
			othersLabel.setText(others);
			messageLabel.setText(" " + messageMultiple);
		} else {
			andLabel.setVisibility(View.GONE);
			othersLabel.setVisibility(View.GONE);
			messageLabel.setText(" " + messageOne);
		}
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delegate is only dereferenced when cancel is pressed.
				delegate.cancelNotice();
			}
		});
		
		// A null listener drops any earlier click action on this view.
		setOnClickListener(listener);
	}
}
