/*
 * Displays a dismissible notice row holding an optional avatar, an upper-cased message and a
 * cancel button that passes dismissal on to a NavBar. The constructor inflates the layout and
 * looks up the child views, and setUpView must run afterwards to fill them. In the layout editor
 * nothing is inflated, so the child fields stay null there.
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

import itembox.crayfish.x.R;

public class GenericNoticeView extends RelativeLayout {
    private static final String TAG = GenericNoticeView.class.getCanonicalName();
    private ImageView avatar;
    private TextView messageLabel;
    private ImageButton cancelButton;

    public GenericNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_generic_notice, this, true);

            this.avatar = (ImageView) this.findViewById(R.id.iv_avatar);
            this.messageLabel = (TextView) this.findViewById(R.id.tv_message);
            this.cancelButton = (ImageButton) this.findViewById(R.id.btn_cancel_notice);
        }
    }

    public GenericNoticeView setUpView(Integer avatarId, String message, final NavBar delegate) {
        // A null avatar id hides the image; otherwise the avatar manager loads the image for that
        // id into the avatar view.
        if (avatarId == null) {
            this.avatar.setVisibility(GONE);
        }
        else {
            CasinoApplication.sharedApplication.avatarManager.getAvatarImage(this.getResources(),
                    avatarId, true, false, false, this.avatar);
        }

        // message must not be null, because it is upper-cased before display.
        this.messageLabel.setText(message.toUpperCase());
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.cancelNotice();
            }
        });

        // Returns this so the setup call can be chained.
        return this;
    }
}
