/*
 * Shows the player's regenerating freebie when they run out of chips, with a countdown until it
 * can be collected, plus a collect option when free-chip or reward-inbox notices are waiting. A
 * CountDownTimer redraws the regen button every second until the freebie is full, and each redraw
 * rereads the shared freebie. The action buttons set preventCancelMessage before cancelling, so
 * the listener hears the action rather than onRegenCancel; any other dismissal reports
 * onRegenCancel. onCancel also stops the timer.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.common.widget.CustomFontTextView;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.listeners.OutOfChipsDialogListener;
import ata.crayfish.models.Freebie;

import itembox.crayfish.x.R;

public class OutOfChipsRegenDialog extends Dialog implements DialogInterface.OnCancelListener {

    public static final String TAG = OutOfChipsRegenDialog.class.getCanonicalName();

    private CasinoApplication core = CasinoApplication.sharedApplication;
    
    private OutOfChipsDialogListener listener;
    /**
     * Counts down to the freebie being full; it is set to null when it finishes.
     */
    private CountDownTimer regenTimer;
    
    /**
     * Suppresses onRegenCancel for dismissals caused by the collect or regen buttons.
     */
    private boolean preventCancelMessage;
    
    private Freebie regen;
    
    public OutOfChipsRegenDialog(Context context, OutOfChipsDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
        preventCancelMessage = false;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_out_of_chips_regen);
        
        regen = CasinoApplication.sharedApplication.freebie;

        // Runs for the seconds until full, at one-second intervals; each tick and the finish
        // redraw the button, so it can switch from countdown to collectable while the dialog is
        // open.
        regenTimer = new CountDownTimer(regen.getSecondsUntilFull() * 1000, 1000) {
            
            @Override
            public void onTick(long millisUntilFinished) {
                updateRegenButton();
            }
            
            @Override
            public void onFinish() {
                regenTimer = null;
                updateRegenButton();
            }
        }.start();
        
        // Fills the button right away instead of waiting for the timer.
        updateRegenButton();
        
        // The collect row appears only when the combined count of free-chip and reward-inbox
        // notices is positive; otherwise the row is removed from the layout.
        if(core.noticeManager.getFreeChipsCount() + core.noticeManager.getRewardInboxCount() > 0) {
            findViewById(R.id.btn_collect).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    preventCancelMessage = true;
                    if(listener != null) {
                        listener.onCollectChips();
                    }
                    cancel();
                }
            });
        } else {
            findViewById(R.id.ll_collect).setVisibility(View.GONE);
        }
        
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);
    }
    
    /**
     * Status 0 means nothing to collect: the button gets an off background, loses its click
     * handler and shows the time until partial. Status 2 uses the full background, and any other
     * status the partial one; both show the collection amount and become clickable. Active members
     * get the boosted variant of each background.
     */
    public void updateRegenButton() {
        regen = CasinoApplication.sharedApplication.freebie;
        
        CustomFontButton btn_regen = (CustomFontButton) this.findViewById(R.id.tv_regen_button);
        if(regen.getFreebieStatus() == 0) {
            if(CasinoApplication.sharedApplication.currentUser.isMembershipActive()) {
                btn_regen.setBackgroundResource(R.drawable.btn_regen_boosted_off);
            } else {
                btn_regen.setBackgroundResource(R.drawable.btn_regen_off);
            }
            btn_regen.setOnClickListener(null);
            
            TextView tv_regen_timer = (TextView) this.findViewById(R.id.tv_regen_timer);
            tv_regen_timer.setText(getTimeLeftString(regen.getSecondsUntilPartial()));
            tv_regen_timer.setVisibility(View.VISIBLE);
            
            ((TextView) this.findViewById(R.id.tv_regen_amount)).setVisibility(View.GONE);
        } else {
            if(regen.getFreebieStatus() == 2) {
                if(CasinoApplication.sharedApplication.currentUser.isMembershipActive()) {
                    btn_regen.setBackgroundResource(R.drawable.button_regen_boosted);
                } else {
                    btn_regen.setBackgroundResource(R.drawable.button_regen);
                }
            } else {
                if(CasinoApplication.sharedApplication.currentUser.isMembershipActive()) {
                    btn_regen.setBackgroundResource(R.drawable.button_regen_boosted_partial);
                } else {
                    btn_regen.setBackgroundResource(R.drawable.button_regen_partial);
                }
            }
            btn_regen.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    preventCancelMessage = true;
                    regenTimer = null;
                    if(listener != null) {
                        listener.onRegen();
                    }
                    cancel();
                }
            });
            
            CustomFontTextView tv_regen_amount = (CustomFontTextView) this.findViewById(R.id.tv_regen_amount);
            tv_regen_amount.setText(Utility.formatDecimal(regen.getCollectionAmount(), false));
            tv_regen_amount.setVisibility(View.VISIBLE);
            
            ((TextView) this.findViewById(R.id.tv_regen_timer)).setVisibility(View.GONE);
        }
    }
    
    /**
     * Hours appear only above 3600 seconds and are not padded, while minutes and seconds get two
     * digits: 3725 gives 1:02:05, 3600 gives 60:00 and 59 gives 00:59.
     */
    public String getTimeLeftString(int secondsLeft) {
        String result = "";
        if(secondsLeft > 3600) { // Display hours
            result += String.valueOf((secondsLeft / 3600));
            secondsLeft %= 3600;
            result += ":";
        }
        
        String minutes = String.valueOf(secondsLeft / 60);
        result += minutes.length() < 2 ? "0" + minutes : minutes;
        result += ":";
        
        String seconds = String.valueOf(secondsLeft % 60);
        result += seconds.length() < 2 ? "0" + seconds : seconds;
        
        return result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports a plain cancel only when no action button caused it, then stops the countdown so
        // its ticks no longer redraw the closed dialog.
        if(listener != null && !preventCancelMessage) {
            listener.onRegenCancel();
        }
        if(regenTimer != null) {
            regenTimer.cancel();
        }
    }
    
}
