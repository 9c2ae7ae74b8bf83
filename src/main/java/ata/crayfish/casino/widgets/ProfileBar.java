/*
 * Shows a profile header bar for the logged-in user: avatar, name, slot level and progress toward
 * the next level. When a user is logged in, the constructor fills the bar and registers itself as
 * a data-change listener and a membership listener on currentUser. onDetachedFromWindow removes
 * both listeners again. Level progress is refreshed on every layout pass and on every user data
 * change, always posted to the main thread. The freebie widget is shown or hidden from the
 * show_lobby boolean resource.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

public class ProfileBar extends RelativeLayout implements LoginUser.MembershipUpdateListener {

	private static final String TAG = ProfileBar.class.getCanonicalName();

	/*------------- UI Controls ------------*/
	private UserAvatar avatar;
	private TextView usernameText;
	private TextView vipLevelText;
	private CustomProgressBar levelProgress;

	/*------------ Local Variables ---------*/
	private CasinoApplication core;
	/**
	 * Kept so onMembershipUpdate can check whether it can post to an Activity's UI thread.
	 */
	private Context context;

	public ProfileBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ignore if in edit mode
		if (isInEditMode()) return;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_profile_bar, this, true);

		core = CasinoApplication.sharedApplication;
		this.context = context;

		avatar = (UserAvatar) findViewById(R.id.avatar);
		usernameText = (TextView) findViewById(R.id.tv_username);
		vipLevelText = (TextView) findViewById(R.id.tv_level);
		levelProgress = (CustomProgressBar) findViewById(R.id.pb_achievement);

		// A tap opens the current user's profile only when the bar sits in a MainActivity; in any
		// other host it gets no click listener.
		if (getContext() instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) getContext();
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					core.mediaManager.playClick();
					mainActivity.showUserProfile(CasinoApplication.sharedApplication.currentUser.userId);
				}
			});
		}

		if (core.isLoggedIn()) {
			avatar.setUser(core.currentUser);

			// determine what to show in username text
			if (core.metaData.realm().equals("prod")) {
				usernameText.setText(core.currentUser.username);
			} else {
				// Outside the "prod" realm the user id is appended, for example "player (42)".
				usernameText.setText(core.currentUser.username + " (" + core.currentUser.userId + ")");
			}

			levelProgress.setPlusMode(core.currentUser.isMembershipActive());
			// Both registrations are undone in onDetachedFromWindow, which checks the login state
			// again before removing them.
			core.currentUser.addOnDataChangeListener(userDataListener);
			core.currentUser.addMembershipUpdateListener(this);
		}

		// hide the freebie widget when the lobby is shown, based on values/bool
        boolean showLobby = context.getResources().getBoolean(R.bool.show_lobby);

        // When the lobby is shown the freebie widget is hidden; otherwise it is shown.
        if(showLobby) {
            findViewById(R.id.widget_freebie).setVisibility(View.GONE);
        } else {
            findViewById(R.id.widget_freebie).setVisibility(View.VISIBLE);
        }


	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after every layout pass, and each call posts a new update to the main thread.
		if (!isInEditMode() && CasinoApplication.sharedApplication.isLoggedIn()) {
			updateExperience();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (core.isLoggedIn()) {
			core.currentUser.removeOnDataChangeListener(userDataListener);
			core.currentUser.removeMembershipUpdateListener(this);
		}
		super.onDetachedFromWindow();
	}

	public void updateExperience() {
		// Posting to the main looper keeps the label and progress bar updates on the UI thread
		// when onChange is called from another thread.
		Handler mainHandler = new Handler(getContext().getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Progress is the fraction of the current level already earned. For example, a
				// level start of 1000, a level end of 2000 and an experience of 1500 give 500 /
				// 1000 = 0.5.
				float prevLevelEXP = core.currentUser.slotExperience - core.currentUser.slotLevelStartExperience;
				float curLevelEXP = core.currentUser.slotLevelEndExperience - core.currentUser.slotLevelStartExperience;

				float experienceProgress = prevLevelEXP / curLevelEXP;

				vipLevelText.setText(String.valueOf(core.currentUser.slotLevel));
				levelProgress.setProgress(experienceProgress, false);
			}
		});
	}

	@Override
	public void onMembershipUpdate() {
		// When the context is not an Activity, the membership change is not shown until the bar is
		// rebuilt.
		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					levelProgress.setPlusMode(core.currentUser.isMembershipActive());					
				}
			});
		}
	}

	/*-----------------------------------------------------------------------
	 * Event Listeners
	 *-----------------------------------------------------------------------*/

	private LoginUser.OnDataChangeListener userDataListener = new LoginUser.OnDataChangeListener() {
		// Refreshes the level and sets the bare username, without the id suffix that the
		// constructor adds outside prod.
		@Override
		public void onChange(LoginUser source) {
			updateExperience();
			usernameText.setText(source.username);
		}
	};
}
