/*
 * Inflates a notice row for one user achievement and wires two click paths. The cancel button
 * hands dismissal to the given NavBar. A tap anywhere on the row opens the achievement screen, but
 * only when the view's context is a MainActivity. Callers build the view from XML and then call
 * setUpView before showing it.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

public class UserAchievementNoticeView extends RelativeLayout {

    private static final String TAG = UserAchievementNoticeView.class.getCanonicalName();

    private ImageView icon;
    private ImageButton cancelButton;

    public UserAchievementNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the inflation and view lookups are skipped, so icon and
        // cancelButton stay null there.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_user_achievement_notice, this, true);
        icon = (ImageView) findViewById(R.id.iv_icon);
        cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
    }

    public UserAchievementNoticeView setUpView(final UserAchievement achievement, final NavBar delegate) {
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.cancelNotice();
            }
        });
        // The asset name joins the achievement id with collectedLevel plus 2, so id 5 at
        // collectedLevel 0 asks for "achievement_5_2"; chips_ic is the fallback drawable.
        CasinoApplication.sharedApplication.assetManager.setDrawable(icon, "achievement_" + achievement.id + "_" +
                (achievement.collectedLevel + 2), R.drawable.chips_ic);
        if (getContext() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getContext();
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.showAchievement();
                }
            });
        }
        return this;
    }
}
