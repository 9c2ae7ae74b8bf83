/*
 * Shows the logged-in user's slot level as a number plus a bar filled toward the next level, and
 * floats a fading "+N" label when experience rises. The constructor inflates the layout and, only
 * if a user is logged in, builds the gain animation and registers for user data and membership
 * changes; detaching unregisters both. The first layout posts a non-animated refresh to the main
 * thread, and later data changes that alter experience trigger animated refreshes.
 * previousExperience is shared by the listener and updateExperience, so each gain shown is the
 * difference since the last refresh.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

public class SlotLevelProgressBar extends RelativeLayout implements LoginUser.MembershipUpdateListener {
	private static final String TAG = SlotLevelProgressBar.class.getCanonicalName();
	
	/**
	 * Built in the constructor only when a user is logged in at that time; runExperienceAnimation
	 * starts it.
	 */
	private AnimationSet showExpGain;
	
	private Context context;
	private TextView vipLevelText;
	private TextView experienceGainText;
	private CustomProgressBar levelProgress;
	/**
	 * Experience value at the last refresh, or at construction before any refresh.
	 */
	private int previousExperience;
	private boolean initialized;
	private CasinoApplication core;
	
	public SlotLevelProgressBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// In the layout editor preview nothing is inflated and no listeners are registered.
		if(isInEditMode()) return;
		initialized = false;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_level_progress_bar, this, true);
		
		this.context = context;
		vipLevelText = (TextView) findViewById(R.id.tv_level);
		levelProgress = (CustomProgressBar) this.findViewById(R.id.pb_achievement);
		experienceGainText = (TextView) findViewById(R.id.tv_experience_gain);
		core = CasinoApplication.sharedApplication;
		if (core.isLoggedIn()) {
			previousExperience = CasinoApplication.sharedApplication.currentUser.slotExperience;
			levelProgress.setPlusMode(core.currentUser.isMembershipActive());			
			showExpGain = new AnimationSet(true);
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			// Combined with the fade from 1 to 0, this lifts the label by 1.2 times its own height
			// over 1000 ms.
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, -1.2f);
			showExpGain.addAnimation(alphaAnimation);
			showExpGain.addAnimation(translateAnimation);
			showExpGain.setDuration(1000);
			showExpGain.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The animation does not keep its end state, so without hiding the label it
					// would reappear at its start position fully opaque.
					experienceGainText.setVisibility(View.INVISIBLE);
				}
			});
			core.currentUser.addOnDataChangeListener(userDataListener);
			core.currentUser.addMembershipUpdateListener(this);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// initialized is only set inside the posted runnable, so layouts that happen before it
		// runs can post further refreshes.
		if (!isInEditMode() && !initialized && CasinoApplication.sharedApplication.isLoggedIn()) {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					initialized = true;
					updateExperience(false);
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow()  {
		// Mirrors the constructor's login check so only listeners that could have been added are
		// removed.
		if (core.isLoggedIn()) {
			core.currentUser.removeOnDataChangeListener(userDataListener);
			core.currentUser.removeMembershipUpdateListener(this);
		}
		super.onDetachedFromWindow();		
	}

	public void updateExperience(boolean animated) {
		CasinoApplication core = CasinoApplication.sharedApplication;
		LoginUser currentUser = core.currentUser;
		
		// The float cast avoids integer division; for a level spanning 100 to 300 experience with
		// 150 earned, this gives 50 / 200 = 0.25.
		float percentExperienceFilled = (currentUser.slotExperience - currentUser.slotLevelStartExperience)
				/ (float) (currentUser.slotLevelEndExperience - currentUser.slotLevelStartExperience);
		vipLevelText.setText(String.valueOf(currentUser.slotLevel));
		levelProgress.setProgress(percentExperienceFilled, animated);
		if (animated) {
			// For example, with previousExperience 150 and current experience 180, the label reads
			// "+30".
			experienceGainText.setText("+" + String.valueOf(core.currentUser.slotExperience - previousExperience));
			runExperienceAnimation();
		}
		// Recorded on both the animated and non-animated paths so the next gain is measured from
		// this refresh.
		previousExperience = core.currentUser.slotExperience;
	}	
	
	public void runExperienceAnimation() {
		experienceGainText.setVisibility(View.VISIBLE);
		experienceGainText.startAnimation(showExpGain);
	}
	
	private LoginUser.OnDataChangeListener userDataListener = new LoginUser.OnDataChangeListener() {
		
		@Override
		public void onChange(LoginUser user) {
			// Other user data changes are ignored; only a changed experience value refreshes and
			// animates.
			if (core.currentUser.slotExperience != previousExperience){
				updateExperience(true);
			}	
		}
	};
	
	@Override
	public void onMembershipUpdate() {
		// The plus-mode change is posted through the Activity's UI thread; when the context is not
		// an Activity the update is skipped.
		if (this.context instanceof Activity) {
			Activity a = (Activity)context;
			a.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					levelProgress.setPlusMode(core.currentUser.isMembershipActive());
				}
			});
		}
	}
}
