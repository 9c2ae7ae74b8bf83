/*
 * Shows a purchase summary with the balance before the purchase, the amount bought, an optional
 * bonus and the total. The Continue button cancels the dialog, which fires the listener given to
 * the constructor.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class PurchaseResultDialog extends Dialog {
    private final long balance;
    private final long purchase;
    private final long bonus;

    public PurchaseResultDialog(Context context, long balanceBefore, long purchase, long bonus, DialogInterface.OnCancelListener purchaseDialogListener) {
        super(context, R.style.AppTheme_ProfileModal);
        // Backs the purchase and bonus out of the given balance, and the total row adds them back.
        // For example, 1500 with purchase 1000 and bonus 200 shows 300, 1000, 200 and a total of
        // 1500.
        this.balance = balanceBefore-purchase-bonus;
        this.purchase = purchase;
        this.bonus = bonus;

        setOnCancelListener(purchaseDialogListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase_result);

        final PurchaseResultDialog dialog = this;
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ((TextView) findViewById(R.id.tv_balance)).setText(Utility.formatDecimal(balance, false));
        ((TextView) findViewById(R.id.tv_purchased)).setText(Utility.formatDecimal(purchase, false));

        // A zero bonus hides its whole row instead of showing 0.
        if(bonus == 0L)
            ((View)findViewById(R.id.row_bonus)).setVisibility(View.GONE);
        else
            ((TextView) findViewById(R.id.tv_bonus)).setText(Utility.formatDecimal(bonus, false));



        ((TextView) findViewById(R.id.tv_total)).setText(Utility.formatDecimal(balance + purchase + bonus, false));
    }

}
