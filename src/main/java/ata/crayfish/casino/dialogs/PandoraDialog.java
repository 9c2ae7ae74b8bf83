/*
 * Shows a modal offering two paid options, a wild and a multiplier, with prices taken from a
 * string-keyed map, and reports the player's choice through PandoraWildListener. A button with no
 * price entry is hidden, and when the dialog is built with isEnabled false both buttons are dimmed
 * and disabled. While shown, the dialog registers itself with the current LoginUser for group and
 * happy-period updates, and each update rebuilds the happy-hour banner, which may run a one-second
 * countdown. show() registers the listener and cancel() removes it, so updates reach the dialog
 * only between the two.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.utility.ActivityUtils;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

import java.util.Map;

public class PandoraDialog extends Dialog implements LoginUser.GroupUpdateListener {

    private CasinoApplication core;

    /**
     * Prices keyed by the string forms "1" and "2"; when the map is null, no button is hidden and
     * no price text is set.
     */
    private Map<String, Integer> prices;

    private TextView pandoraDescription;
    private View buttonContainer;
    private View happyHourContainer;
    private TextView happyHourText;
    private View happyHourTimerContainer;
    private TextView happyHourTimerText;

    /**
     * At most one countdown is kept here; updateHappyHourState cancels any previous one before
     * deciding whether to start another.
     */
    private CountDownTimer happyHourTimer;

    private TextView priceWildText;
    private ImageButton btnWild;
    private ImageButton btnMultiplier;
    private TextView priceMultiplierText;

    private PandoraWildListener pandoraWildListener;
    /**
     * Fixed at construction and read once in onCreate to choose between attaching click handlers
     * and greying the buttons out.
     */
    private boolean isEnabled;

    public PandoraDialog(Context context, Map<String, Integer> prices, boolean isEnabled, PandoraWildListener pandoraWildListener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.prices = prices;
        this.pandoraWildListener = pandoraWildListener;
        this.isEnabled = isEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        core = CasinoApplication.sharedApplication;
        setContentView(R.layout.dialog_pandora);

        happyHourContainer = findViewById(R.id.ll_happy_hour_container);
        happyHourText = (TextView) findViewById(R.id.tv_happy_hour_text);
        happyHourTimerContainer = findViewById(R.id.rl_happy_hour_timer);
        happyHourTimerText = (TextView) findViewById(R.id.tv_group_happy_hour_timer);

        btnWild = (ImageButton) findViewById(R.id.btn_pandora_wild);
        btnMultiplier = (ImageButton) findViewById(R.id.btn_pandora_multiplier);
        buttonContainer = findViewById(R.id.ll_pandora_button_container);
        pandoraDescription = (TextView) findViewById(R.id.tv_pandora_description);

        // price keys: 1 = wild, 2 = multiplier
        if (prices != null) {
            // The map is looked up with the string form of the key, e.g. Integer.toString(1) gives
            // "1"; a missing entry hides the matching button instead of showing a blank price.
            if (prices.get(Integer.toString(1)) != null) {
                priceWildText = (TextView) findViewById(R.id.tv_pandora_wild_price);
                priceWildText.setText(Integer.toString(prices.get(Integer.toString(1))));
            } else {
                btnWild.setVisibility(View.GONE);
            }
            if (prices.get(Integer.toString(2)) != null) {
                priceMultiplierText = (TextView) findViewById(R.id.tv_pandora_multiplier_price);
                priceMultiplierText.setText(Integer.toString(prices.get(Integer.toString(2))));
            } else {
                btnMultiplier.setVisibility(View.GONE);
            }
        }

        if (isEnabled) {
            btnWild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // go for pandora wild
                    cancel();
                    pandoraWildListener.onPandoraWild();
                }
            });

            btnMultiplier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // go for multiplier
                    cancel();
                    pandoraWildListener.onPandoraMultiplier();
                }
            });
        } else {
            // disable pandora buttons, both buttons use the same layout container so one call will suffice
            ActivityUtils.setAssetAlpha(buttonContainer, 0.5f);
            btnWild.setEnabled(false);
            btnMultiplier.setEnabled(false);
            pandoraDescription.setText("FILL THE DIAMOND PROGRESS BAR, AND UNLOCK THESE OPTIONS");
        }

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (pandoraWildListener != null) {
                    pandoraWildListener.onCancel();
                }
            }
        });

        updateHappyHourState();
        // A tap outside closes the dialog through cancel(), which also unregisters the update
        // listener.
        setCanceledOnTouchOutside(true);
    }

    private void updateHappyHourState() {
        // Stopping the old countdown first keeps repeated calls, from group updates or the timer's
        // own onFinish, from leaving two timers writing the same text.
        if (this.happyHourTimer != null) {
            this.happyHourTimer.cancel();
            this.happyHourTimer = null;
        }
        if (core.currentUser.isNonPendingMemberOfUserGroup()) {
            happyHourContainer.setVisibility(View.VISIBLE);
            double defaultMultiplier = HappyPeriod.defaultMultiplier;
            // The multiplier shown is the default scaled by the sale modifier while a sale is on,
            // rounded to a whole number; e.g. a default of 2 with a modifier of 1.5 gives
            // round(3.0) = 3, and with no sale the modifier is 1.
            double modifier = (core.sale != null && core.sale.isOnSale()) ? core.sale.happyPeriodModifier : 1;
            int displayMultiplier = (int)Math.round(defaultMultiplier * modifier);
            // remainingTime() is treated as seconds, since it is multiplied by 1000 for the
            // timer's milliseconds; with 30 seconds or less left the banner shows the start text
            // instead of a countdown.
            if (core.currentUser.isHappyHourActive() && core.currentUser.happyPeriod.remainingTime() > 30) {
                happyHourTimerContainer.setVisibility(View.VISIBLE);
                happyHourText.setText(String.format(getContext().getString(R.string.group_happy_hour_pandora_active), displayMultiplier));
                // With 90 seconds left the timer runs 90000 ms and ticks about once a second; each
                // tick reads the remaining time from happyPeriod again rather than using the tick
                // argument.
                this.happyHourTimer = new CountDownTimer(core.currentUser.happyPeriod.remainingTime() * 1000, 1000) {
                    @Override public void onTick(long l) {
                        if (core == null || core.currentUser == null || happyHourText == null) {
                            cancel();
                            return;
                        }
                        happyHourTimerText.setText(Utility.formatHHMMSS(core.currentUser.happyPeriod.remainingTime()));
                    }
                    @Override public void onFinish() {
                        // Re-evaluates the state when the countdown ends, which switches the
                        // banner to the start text and hides the timer once happy hour is no
                        // longer active.
                        updateHappyHourState();
                    }
                };
                this.happyHourTimer.start();
            } else {
                happyHourTimerContainer.setVisibility(View.GONE);
                happyHourText.setText(String.format(getContext().getString(R.string.group_happy_hour_pandora_start), displayMultiplier));
            }
        } else {
            happyHourContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        super.show();
        // Registered after super.show(), which runs onCreate on the first show, so core is already
        // set here.
        core.currentUser.addGroupUpdateListener(this);
    }

    @Override
    public void cancel() {
        // Unregisters before closing; the option buttons, the exit button and an outside tap all
        // reach this method.
        core.currentUser.removeGroupUpdateListener(this);
        super.cancel();
    }

    @Override
    public void notifyUserGroupUpdated() {
        updateHappyHourState();
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
        updateHappyHourState();
    }

    /**
     * Implemented by the host to act on the chosen option; onCancel is sent only from the exit
     * button.
     */
    public interface PandoraWildListener {
        public void onPandoraWild();
        public void onPandoraMultiplier();
        public void onCancel();
    }
}
