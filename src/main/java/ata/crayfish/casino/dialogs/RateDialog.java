/*
 * Shows the rate layout in a themed dialog without a title and wires its three buttons. Two of
 * them dismiss the dialog and report to an optional listener, and the third cancels it.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import itembox.crayfish.x.R;

/**
 * Asks the player to rate the app. Rate and feedback go to the listener and close the dialog;
 * "Remind me later", the back key or a touch outside cancel it, which the cancel listener hears.
 */
public class RateDialog extends Dialog {

    private Listener listener;

    public RateDialog(Context context) {
        super(context, R.style.AppTheme_ProfileModal);
    }

    /**
     * May be set at any time before a click; with no listener, rate and feedback only close the
     * dialog.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_rate);

        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss, not cancel, so the cancel listener does not count this as a reminder.
                dismiss();
                if (listener != null) listener.onRate(v);
            }
        });

        findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed rather than cancelled, for the same reason as rate.
                dismiss();
                if (listener != null) listener.onFeedback(v);
            }
        });

        findViewById(R.id.btn_remind_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling runs any cancel listener the caller set, which is how a reminder is
                // told apart from rate and feedback.
                cancel();
            }
        });

        // Tapping outside takes the same cancel path as remind-later.
        this.setCanceledOnTouchOutside(true);
    }

    public interface Listener {
        void onRate(View view);

        void onFeedback(View view);
    }
}
