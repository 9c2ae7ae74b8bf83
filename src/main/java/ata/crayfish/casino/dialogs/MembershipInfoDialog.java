/*
 * Shows the current user's membership state. While membership is active, the remaining time is
 * refreshed once a second: a Timer task posts updateMembership to the UI thread of an activity.
 * When membership is no longer active, updateMembership shows the promo text, hides the time and
 * stops the timer. The constructor chosen sets the mode: store mode, where the button reads "Go to
 * Store", or listener mode, where it reads "OK" and the listener is told when the dialog closes.
 * Both buttons and outside taps close through cancel, so onCancel always runs, stopping the timer
 * and notifying any listener.
 */
package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Timer;
import java.util.TimerTask;

public class MembershipInfoDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = MembershipInfoDialog.class.getCanonicalName();

    // Variables
    private Context context;
    private MembershipInfoDialogListener listener;
    /**
     * True only through the first constructor; it decides the button's text, its background level,
     * and whether a tap opens the store.
     */
    private boolean goToStore;

    /**
     * Created only if membership is active when onCreate runs; updateMembership cancels it and
     * sets it to null when membership ends, and onCancel cancels it when the dialog closes.
     */
    private Timer membershipTimer;

    // UI
    public Button storeButton;
    public View exitButton;
    public TextView remainingTimeText;
    public TextView infoText;

    // Core
    private CasinoApplication core;

    public MembershipInfoDialog(Context context, boolean goToStore) {
        super(context, R.style.AppTheme_ProfileModal);
        this.context = context;
        this.goToStore = goToStore;

        this.listener = null;

        core = CasinoApplication.sharedApplication;
    }

    public MembershipInfoDialog(Context context, MembershipInfoDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.context = context;
        this.goToStore = false;

        this.listener = listener;

        core = CasinoApplication.sharedApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_membership_info);

        storeButton = (Button) findViewById(R.id.btn_store);
        exitButton = (View) findViewById(R.id.btn_exit);

        remainingTimeText = (TextView) findViewById(R.id.tv_membership_remaining_time);
        infoText = (TextView) findViewById(R.id.tv_membership_privileges);

        storeButton.setText(goToStore ? "Go to Store" : "OK");
        // Level 0 is used for store mode and level 1 for OK mode; the button's background drawable
        // decides what each level looks like.
        storeButton.getBackground().setLevel(goToStore ? 0 : 1);

        storeButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The store opens only when the context is a MainActivity in store mode; in every
                // other case the button just closes the dialog.
                if (context instanceof MainActivity && goToStore) {
                    ((MainActivity) context).showIAPStore(context.getString(R.string.metrics_membership_no_access_store), 1);
                }
                cancel();
            }
        });

        exitButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        this.setOnCancelListener(this);
        this.setCanceledOnTouchOutside(true);

        // Runs once before any timer tick, so the dialog shows the right text the moment it opens.
        updateMembership();

        if (core.currentUser.isMembershipActive()) {
            membershipTimer = new Timer();
            // The first tick comes after 1000 ms and then every 1000 ms. Timer runs its task on a
            // background thread, so the view update has to be posted to the UI thread.
            membershipTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The owner activity is used first and the context second; if neither is an
                    // activity, the tick does nothing while the timer keeps running.
                    Activity activity = null;
                    if (getOwnerActivity() != null) {
                        activity = getOwnerActivity();
                    } else if (context instanceof Activity) {
                        activity = (Activity) context;
                    }

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateMembership();
                            }
                        });
                    }
                }
            }, 1000, 1000);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Without this, the timer would keep firing after the dialog has closed.
        if (membershipTimer != null) {
            membershipTimer.cancel();
        }

        if (listener != null) {
            listener.onMembershipDialogClose();
        }
    }

    private void updateMembership() {
        // Runs on the UI thread. Once membership ends, the timer is stopped here, so later ticks
        // stop.
        if (core.currentUser.isMembershipActive()) {
            remainingTimeText.setText(core.currentUser.membershipExpireTimeString());
        } else {
            infoText.setText(R.string.plus_promo_text);
            remainingTimeText.setVisibility(View.GONE);

            if (membershipTimer != null) {
                membershipTimer.cancel();
                membershipTimer = null;
            }
        }
    }

    // Listener
    public interface MembershipInfoDialogListener {
        void onMembershipDialogClose();
    }

}
