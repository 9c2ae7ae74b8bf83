/*
 * Shows the result of a Pandora feature as an animated total, choosing between a plain wild
 * summary and a breakdown of the original spin win with its multipliers. The branch is picked once
 * in onCreate from the two multipliers and the spin amount passed to the constructor. The back and
 * exit buttons and any cancel all call PandoraWinDialogListener.onClose.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.common.widget.CustomFontTextView;
import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class PandoraWinDialog extends Dialog {

    private long pandoraWinAmount;
    private long spinWinAmount;
    private PandoraWinDialogListener pandoraWinDialogListener;
    private int pandoraMultiplier;
    private int happyHourMultiplier;
    private Long bonusWinnings;

    public PandoraWinDialog(Context context, long pandoraWinAmount, long spinWinAmount, PandoraWinDialogListener pandoraWinDialogListener, int pandoraMultiplier, long bonusWinnings, int happyHourMultiplier) {
        super(context, R.style.AppTheme_ProfileModal);
        this.pandoraWinAmount = pandoraWinAmount;
        this.pandoraWinDialogListener = pandoraWinDialogListener;
        this.pandoraMultiplier = pandoraMultiplier;
        this.bonusWinnings = bonusWinnings;
        this.spinWinAmount = spinWinAmount;
        this.happyHourMultiplier = happyHourMultiplier;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pandora_win);

        // Neither multiplier above 1 means a wild result, so only the wild description and the
        // total are shown; e.g. multipliers 1 and 1 take this branch, while 1 and 2 take the
        // multiplier branch.
        if (pandoraMultiplier <= 1 && happyHourMultiplier <= 1) {
            findViewById(R.id.ll_pandora_wild_description).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_pandora_multiplier_description).setVisibility(View.GONE);

            AnimatedTextView animatedTextView = (AnimatedTextView)findViewById(R.id.tv_pandora_wild_total_winnings);
            animatedTextView.setLabel(pandoraWinAmount, 30, "");
        } else {
            CustomFontTextView tvMultiplier = (CustomFontTextView) findViewById(R.id.tv_pandora_multiplier);
            View pandoraWildDescription = findViewById(R.id.ll_pandora_wild_description);
            View pandoraMultiplierDescription = findViewById(R.id.ll_pandora_multiplier_description);
            AnimatedTextView animatedTextView = (AnimatedTextView) findViewById(R.id.tv_pandora_multiplier_total_winnings);
            CustomFontTextView originalWinningsTV = (CustomFontTextView) findViewById(R.id.tv_pandora_original_winnings);
            View multiplierRow = findViewById(R.id.rl_pandora_multiplier);

            View happyHourMultiplierContainer = findViewById(R.id.ll_happy_hour_multiplier_container);
            TextView happyHourMultiplierText = (TextView) findViewById(R.id.tv_pandora_happy_hour_multiplier);

            pandoraWildDescription.setVisibility(View.GONE);
            pandoraMultiplierDescription.setVisibility(View.VISIBLE);

            // With a spin win, the breakdown shows the original amount and each multiplier above
            // 1; e.g. a spin win of 500 with pandora x3 and happy hour x1 shows the x3 row, hides
            // the happy-hour row, and animates pandoraWinAmount as the total.
            if (spinWinAmount > 0) {
                if (pandoraMultiplier > 1) {
                    multiplierRow.setVisibility(View.VISIBLE);
                    tvMultiplier.setText(String.format("x%d", pandoraMultiplier));
                } else {
                    multiplierRow.setVisibility(View.GONE);
                }
                if (happyHourMultiplier > 1) {
                    happyHourMultiplierContainer.setVisibility(View.VISIBLE);
                    happyHourMultiplierText.setText(String.format("x%d", happyHourMultiplier));
                } else {
                    happyHourMultiplierContainer.setVisibility(View.GONE);
                }
                originalWinningsTV.setText(Utility.formatDecimal(spinWinAmount, true, 7, 2));
                tvMultiplier.setText(String.format("x%d", pandoraMultiplier));
            } else {
                // pandora wild, coz win was 0
                findViewById(R.id.ll_multiplier).setVisibility(View.GONE);
            }
            // The total animates the same way in both branches, straight from pandoraWinAmount;
            // the dialog does not derive it from the spin win and multipliers.
            animatedTextView.setLabel(pandoraWinAmount, 30, "");
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (pandoraWinDialogListener != null) {
                    pandoraWinDialogListener.onClose();
                }
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (pandoraWinDialogListener != null) {
                    pandoraWinDialogListener.onClose();
                }
            }
        });

        // Covers cancels that don't come from the buttons, such as the back key, so the listener
        // still hears onClose.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (pandoraWinDialogListener != null) {
                    pandoraWinDialogListener.onClose();
                }
            }
        });
    }

    /**
     * A single callback for every way the dialog closes; it carries no result.
     */
    public interface PandoraWinDialogListener {
        public void onClose();
    }
}
