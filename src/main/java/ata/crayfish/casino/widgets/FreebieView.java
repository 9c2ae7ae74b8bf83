/*
 * Shows the free-chip collection button, whose image, amount and countdown follow the shared
 * Freebie state in CasinoApplication. updateRegenState redraws the button and starts a
 * CountDownTimer that redraws it every second until the freebie is full; stop cancels that timer.
 * A click on an available freebie disables the button and asks the reward manager to collect, and
 * the callback enables the button again and refreshes the state. A counter in the default
 * SharedPreferences, advanced by successful collections and by the click handler, makes a
 * membership offer appear for non-members on the first available click after two successful
 * collections.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.dialogs.MembershipInfoDialog;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.models.Freebie;

import itembox.crayfish.x.R;

public class FreebieView extends FrameLayout {
   
    private CasinoApplication core;
    
    private ImageButton buttonRegen;
    private ImageView regenAnimationView;
    private TextView regenAmountText;
    private View regenTimerContainer;
    private TextView regenTimerText;
    private View regenSmallTimerContainer;
    private TextView regenSmallTimerText;
    private ProgressBar regenLoadingIndicator;
    
    private Context context;
    
    /**
     * Holds the running countdown, or null when none runs. updateRegenState reads the null value
     * to decide whether a not-ready freebie still needs a timer.
     */
    private CountDownTimer regenTimer;

    /**
     * Both outcomes enable the button again, hide the spinner and redraw from the current freebie
     * state. Only failure shows a toast.
     */
    private RemoteClient.Callback<Void> collectRegenCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void result) throws RemoteClient.FriendlyException
        {
            CrayfishApplication.sharedApplication.metricsManager.pingEventOnce(R.string.metrics_progress_freebie);
            
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The counter stops at 2 here, so after two successful collections it waits at 2 for
            // the click handler to move it on.
            int rcb = sharedpreferences.getInt("reminder_chipboost", 0);
            if (rcb < 2) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("reminder_chipboost", rcb + 1);
                editor.commit();
            }

            Appirater.significantEvent(context);
            
            buttonRegen.setEnabled(true);
            regenLoadingIndicator.setVisibility(View.GONE);
            updateRegenState();
        }

        @Override
        public void onFailure(RemoteClient.Failure cause)
        {
            buttonRegen.setEnabled(true);
            regenLoadingIndicator.setVisibility(View.GONE);
            updateRegenState();
            Toast.makeText(context, "Failed to collect bonus chips. Please try again later.", Toast.LENGTH_LONG).show();
        }
    };
    
    
    /**
     * Takes an AttributeSet, so it is the constructor used when the view is inflated from XML.
     */
    public FreebieView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        
        // Layout inflation
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_freebie, this, true); // true means the new layout is added to this (constructing) class
        
        // Obtain references
        buttonRegen = (ImageButton)findViewById(R.id.btn_regen);
        regenAnimationView = (ImageView)findViewById(R.id.iv_regen_animation);
        regenAmountText = (TextView)findViewById(R.id.tv_regen_amount);
        regenTimerContainer = findViewById(R.id.ll_regen_timer_container);
        regenTimerText = (TextView)regenTimerContainer.findViewById(R.id.tv_regen_timer);
        regenSmallTimerContainer = findViewById(R.id.ll_regen_small_timer_container);
        regenSmallTimerText = (TextView)regenSmallTimerContainer.findViewById(R.id.tv_regen_small_timer);
        regenLoadingIndicator = (ProgressBar)findViewById(R.id.pb_regen_loading);
        
        buttonRegen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRegenButtonClick();
            }
        });
        
        // Must be assigned before updateRegenState, which reads core.freebie and core.currentUser.
        core = CasinoApplication.sharedApplication;
        
        // Set initial button state
        if (!isInEditMode()) {
            // Skipped in the layout editor preview.
            updateRegenState();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        Resources res = context.getResources();
        DisplayMetrics disp = res.getDisplayMetrics();
        
        // Height of this view in dp
        float myHeight = getMeasuredHeight() / disp.density;

        // Scales every text size by the ratio of asset DPI to unscaled DPI reported by the
        // application.
        float sizeFactor = core.getAssetDPI() / core.getUnscaledDPI();
        
        // A view shorter than 100 dp gets the smaller set of sizes.
        if (myHeight < 100) {
            regenAmountText.setTextSize(20.0f * sizeFactor); 
            regenTimerText.setTextSize(14.0f * sizeFactor);
            regenSmallTimerText.setTextSize(18.0f * sizeFactor);
        } else {
            regenAmountText.setTextSize(28.0f * sizeFactor); 
            regenTimerText.setTextSize(18.0f * sizeFactor);
            regenSmallTimerText.setTextSize(24.0f * sizeFactor);
        }
    }
    
    public void start() {
        // Start button animation
        AnimationDrawable frameAnimation = (AnimationDrawable) regenAnimationView.getDrawable();
        frameAnimation.start();
    }
    
    public void stop() {

        // Stop timer
        if (regenTimer != null) {
            // Setting the field to null after cancelling lets the next updateRegenState with
            // status 0 create a fresh timer.
            regenTimer.cancel();
            regenTimer = null;
        }
    }
    
    @Override
    public void setEnabled(boolean state) 
    {
        super.setEnabled(state);
        // Keeps the collect button's enabled state in step with this view.
        buttonRegen.setEnabled(state);
    }
    
    public void updateRegenState() {
        
        // Update button's appearance
        updateRegenButton();
        
        // Set timer if not already set (status 1: partial, 0: not ready)
        Freebie freebie = core.freebie;
        // Status codes as used in this class: 0 means not ready, 1 means partially filled and 2
        // means full. Any other value is ignored by updateRegenButton.
        int status = freebie.getFreebieStatus();
        // Status 1 creates a new timer on every call, while status 0 creates one only when none is
        // stored. A full freebie needs no countdown, so the else branch clears the field.
        if (status == 1 || (status == 0 && regenTimer == null)) {
            
            // Initialize countdown timer object
            regenTimer = new CountDownTimer(freebie.getSecondsUntilFull() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Post the UI update through the view's handler
                    Handler threadHandler = getHandler();
                    if (threadHandler != null) { // null while the view is not attached
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateRegenButton();
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    // Cleared here so that a later updateRegenState can start a new countdown.
                    regenTimer = null;
                    
                    Handler threadHandler = getHandler();
                    if (threadHandler != null) { // null while the view is not attached
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateRegenButton();
                            }
                        });
                    }
                }
            };
            
            regenTimer.start();
        } else {
            regenTimer = null;
        }
    }
    
    public void updateRegenButton() {
        
        boolean membershipActive = core.currentUser.isMembershipActive();
        
        int id = 0;
        String amountText = null;
        String timerText = null;
        boolean animate = false;
        
        Freebie freebie = core.freebie;
        // An unrecognised status returns before any view is touched, so the button keeps its
        // previous look.
        switch (freebie.getFreebieStatus()) {
            case 0: // not ready
                timerText = getTimeLeftString(freebie.getSecondsUntilPartial());
                
                id = membershipActive ? R.drawable.btn_regen_boosted_off : R.drawable.btn_regen_off;
                break;
            case 1: // partially filled
                amountText = Utility.formatDecimal(freebie.getCollectionAmount(), false);
                
                id = membershipActive ? R.drawable.button_regen_boosted_partial : R.drawable.button_regen_partial;
                break;
            case 2: // full
                amountText = Utility.formatDecimal(freebie.getCollectionAmount(), false);
                
                id = membershipActive ? R.drawable.button_regen_boosted : R.drawable.button_regen;
                animate = true;
                break;
            default:
                return;
        }     

        buttonRegen.setImageResource(id);
        displayTextOrHideView(timerText, regenTimerText, regenTimerContainer);
        // The small timer is always hidden by this method.
        displayTextOrHideView(null, regenSmallTimerText, regenSmallTimerContainer);
        // Status 0 has no amount, so the amount text is hidden and only the timer shows; statuses
        // 1 and 2 show the amount and hide the timer.
        displayTextOrHideView(amountText, regenAmountText, regenAmountText);
        
        regenAnimationView.setVisibility(animate ? View.VISIBLE : View.GONE); 
    }
    
    private void displayTextOrHideView(String text, TextView textView, View textViewContainer) {
        if (text != null) {
            textView.setText(text);
            textViewContainer.setVisibility(View.VISIBLE);
        } else {
            textViewContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * For example, 3725 gives "1:02:05" and 65 gives "01:05". Hours are not zero-padded, and
     * exactly 3600 does not pass the hour test, so it gives "60:00".
     */
    public String getTimeLeftString(int secondsLeft) {
        String result = "";
        
        if (secondsLeft > 3600) {
            result += String.valueOf(secondsLeft / 3600);
            result += ":";
            secondsLeft = secondsLeft % 3600;
        }
        
        String minutes = String.valueOf(secondsLeft / 60);
        result += (minutes.length() < 2 ? "0" + minutes : minutes) + ":";
        
        String seconds = String.valueOf(secondsLeft % 60);
        result += seconds.length() < 2 ? "0" + seconds : seconds;
        
        return result;
    }
    
    private void handleRegenButtonClick() {
        Freebie freebie = core.freebie;
        
        // Statuses 1 and 2 allow collecting; status 0 goes to the membership offer below.
        if (freebie.getFreebieStatus() != 0) { // available
            // The button stays disabled until collectRegenCallback runs, which blocks repeated
            // collect requests.
            buttonRegen.setEnabled(false);
            regenLoadingIndicator.setVisibility(View.VISIBLE);
        
            core.rewardManager.collectFreebie(collectRegenCallback);
            
            core.mediaManager.startEventOneShot("FreebieCollect");
            
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int rcb = sharedpreferences.getInt("reminder_chipboost", 0);
            // The counter is 2 only after two successful collections. Raising it to 3 here means
            // this offer appears at most once, and only for users without an active membership.
            if (rcb == 2) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("reminder_chipboost", rcb + 1);
                editor.apply();
                if (!core.currentUser.isMembershipActive()) {
                    // popup offer dialog
                    MembershipInfoDialog md = new MembershipInfoDialog(context, true);
                    md.show();
                    core.mediaManager.startEventOneShot("FacefarmNotify");
                }
            }
        } else {
            // non available
            core.mediaManager.playClick();
            // A click on a freebie that is not ready always opens the membership offer, whether or
            // not the user is already a member.
            MembershipInfoDialog md = new MembershipInfoDialog(context, true);
            md.show();
        }
    }
}
