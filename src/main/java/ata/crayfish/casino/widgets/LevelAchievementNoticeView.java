/*
 * A dismissible notice that shows a VIP level reached and its bonus amount. setUpView fills both
 * labels from format string resources, routes cancel to the NavBar delegate, and returns the view
 * for chaining. In edit mode nothing is inflated, so setUpView must not be called there.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import itembox.crayfish.x.R;

public class LevelAchievementNoticeView extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = LevelAchievementNoticeView.class.getCanonicalName();
	
	private TextView bonusLabel;
	private TextView levelLabel;
	private ImageButton cancelButton;
	
	public LevelAchievementNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()) {
			return;
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_level_achievement_notice, this, true);
			
			bonusLabel = (TextView) findViewById(R.id.tv_bonus_amount);
			levelLabel = (TextView) findViewById(R.id.tv_vip_level);
			cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
		}
	}
	
	public LevelAchievementNoticeView setUpView(int bonusAmount, int vipLevel, final NavBar delegate) {
		// The string resource is used as a String.format pattern with bonusAmount as its argument.
		bonusLabel.setText(String.format(getResources().getString(R.string.achievement_bonus), bonusAmount));
		// A space is prepended to the level pattern before formatting, so the level text starts
		// with a space.
		levelLabel.setText(String.format(" "+getResources().getString(R.string.achievement_level), vipLevel));
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.cancelNotice();
			}
		});
		
		return this;
	}
}
