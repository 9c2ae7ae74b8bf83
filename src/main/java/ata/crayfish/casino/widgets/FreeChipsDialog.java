/*
 * Shows a title-less modal with a store button and an exit button and passes the player's choice
 * to a listener. The exit button, the back key and a touch outside all end in cancel, which
 * onCancel turns into the listener's onCancel; the store button takes the dismiss path instead.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import itembox.crayfish.x.R;

/**
 * Modal telling a player who is out of chips that free chips wait in the store. Each dialog
 * reports exactly one of onStore or onCancel to the listener.
 */
public class FreeChipsDialog extends Dialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    private final FreeChipsDialogListener listener;

    public FreeChipsDialog(Context context, FreeChipsDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects a window feature requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_free_chips);

        findViewById(R.id.btn_store).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_store) {
            // dismiss, not cancel, so the listener does not hear onCancel as well.
            dismiss();
            // A null listener is allowed; both choices then only close the dialog.
            if (listener != null) listener.onStore();
        } else {
            // Any other clicked view, here only btn_exit, goes through cancel so it reaches
            // onCancel just like a back press.
            cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface FreeChipsDialogListener {
        void onStore();

        void onCancel();
    }
}
