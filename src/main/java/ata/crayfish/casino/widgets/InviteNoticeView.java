/*
 * A dismissible notice showing an inviting user's avatar and uppercase name. setUpView binds the
 * data and returns the view for chaining. Cancel hands dismissal to the NavBar delegate, and
 * tapping the notice inside MainActivity joins the given game. In edit mode nothing is inflated,
 * so setUpView must not be called there.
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
import ata.crayfish.models.GameActivity;

import itembox.crayfish.x.R;

public class InviteNoticeView extends RelativeLayout {
	
	private static final String TAG = InviteNoticeView.class.getCanonicalName();
	
	private ImageView avatar;
	private TextView usernameLabel;
	private ImageButton cancelButton;
	
	
	public InviteNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()) {
			return;
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_invite_notice, this, true);
			
			avatar = (ImageView) findViewById(R.id.iv_avatar);
			usernameLabel = (TextView) findViewById(R.id.tv_username);
			cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
		}
	}
	
	public InviteNoticeView setUpView(int userid, String username, final GameActivity activity, final NavBar delegate) {
		// avatarManager is asked to fill the avatar ImageView for this userid; the three flags are
		// passed as fixed values.
		CasinoApplication.sharedApplication.avatarManager.getAvatarImage(getResources(), userid, true, false, false, avatar);
		
		// A null username throws here. The trailing space is appended to the uppercased name, e.g.
		// "bob" shows as "BOB ".
		usernameLabel.setText(username.toUpperCase() + " ");
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.cancelNotice();
			}
		});
		
		// Joining is wired only inside MainActivity; in any other context, tapping the notice body
		// does nothing.
		if(getContext() instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) getContext();
			
			this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.joinGame(activity);
				}
			});
		}
		
		return this;
	}
}
