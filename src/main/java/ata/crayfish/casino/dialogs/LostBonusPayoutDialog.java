/*
 * Shows a message and a formatted win amount, with an OK button that dismisses the dialog; tapping
 * outside also closes it. Nothing is reported back to the caller, so the dialog only displays what
 * the constructor was given.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class LostBonusPayoutDialog extends Dialog {
    private static final String TAG = LostBonusPayoutDialog.class.getCanonicalName();

    private final String message;
    private final Integer winAmount;

    public LostBonusPayoutDialog(Context context, String message, Integer winAmount) {
        super(context, R.style.AppTheme_ProfileModal);

        this.message = message;
        this.winAmount = winAmount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_lost_bonus_payout);
        setCanceledOnTouchOutside(true);

        // The layout must contain these ids; otherwise findViewById returns null and the setText
        // calls below throw.
        TextView messageText = findViewById(R.id.tv_message);
        TextView amountText = findViewById(R.id.tv_amount);
        Button okButton = findViewById(R.id.btn_ok);

        messageText.setText(message);
        amountText.setText(Utility.formatDecimal(winAmount, false));

        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() closes the dialog without going through a cancel, and this dialog
                // registers no cancel listener anyway.
                dismiss();
            }
        });
    }
}
