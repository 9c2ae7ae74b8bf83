/*
 * Modal dialog that offers a reward for watching a video: it shows the formatted reward and a
 * collect animation, and reports the choice through ActionListener. The confirm button calls
 * onConfirm and the cancel button calls onCancel. Back or a touch outside also ends in onCancel,
 * through the dialog's cancel listener.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class VideoWatchDialog extends Dialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    private View confirmButton;
    private View cancelButton;
    private ImageView animationView;
    private TextView rewardView;

    private final ActionListener listener;

    private String rewardStr;

    public VideoWatchDialog(Context context, int reward,
            ActionListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
        // The reward is formatted once here, because the reward view only exists after onCreate
        // inflates the layout.
        this.rewardStr = Utility.formatDecimal(reward, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_watch_video);

        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);
        animationView = (ImageView) findViewById(R.id.collect_animation);
        rewardView = (TextView) findViewById(R.id.reward_amount);
        rewardView.setText(rewardStr);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);

        ((AnimationDrawable) animationView.getDrawable()).start();
    }

    @Override
    public void onClick(View view) {
        // The listener is cleared before cancel() so the dialog's own cancel listener does not
        // fire a second onCancel after the button's callback.
        setOnCancelListener(null);
        if (listener != null) {
            if (view == confirmButton) {
                listener.onConfirm();
            } else {
                listener.onCancel();
            }
        }
        cancel();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public static interface ActionListener {
        public void onConfirm();

        public void onCancel();
    }
}
