/*
 * Offers two ways out. The diamond slots button calls onDiamondMachine and then cancels the
 * dialog. The exit button, an outside tap or a back press end in onCancel, which calls
 * onDiamondCancel instead. preventCancelMessage makes sure only one of the two callbacks runs each
 * time the dialog closes.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ata.crayfish.casino.listeners.OutOfChipsDialogListener;

import itembox.crayfish.x.R;

public class OutOfChipsDiamondDialog extends Dialog implements DialogInterface.OnCancelListener {
    public static final String TAG = OutOfChipsDiamondDialog.class.getCanonicalName();

    // Variables
    private OutOfChipsDialogListener listener;
    /**
     * Set to true only by the diamond slots button, so that the cancel that follows does not also
     * report onDiamondCancel.
     */
    private boolean preventCancelMessage;

    public OutOfChipsDiamondDialog(Context context, OutOfChipsDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;

        preventCancelMessage = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_out_of_chips_diamond);

        findViewById(R.id.btn_diamond_slots).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must be set before cancel(), because cancel() runs onCancel, which reads
                // the flag.
                preventCancelMessage = true;

                if(listener != null) {
                    listener.onDiamondMachine();
                }

                cancel();
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        this.setOnCancelListener(this);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A null listener is allowed; every close then happens without a callback.
        if (listener != null && !preventCancelMessage) {
            listener.onDiamondCancel();
        }
    }
}
