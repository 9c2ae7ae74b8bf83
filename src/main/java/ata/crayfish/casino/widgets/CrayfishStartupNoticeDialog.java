/*
 * Shows a themed notice dialog on top of TextDialog, and every constructor funnels into the
 * seven-argument one, which adds the startup-notice style. onCreate fills in the title and message
 * and shows each of the two buttons only when its label is non-null. The dismissible flag decides
 * whether the back key, a touch outside or the left button can close the dialog. The right button
 * always reports to the listener first and only then cancels, and only when the dialog is
 * dismissible.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.core.dialogs.TextDialog;
import ata.core.dialogs.WebDialog;

import itembox.crayfish.x.R;

public class CrayfishStartupNoticeDialog extends TextDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    public static final String TAG = CrayfishStartupNoticeDialog.class.getCanonicalName();
    
    /**
     * With no labels and dismissable false, both buttons are hidden and the dialog cannot be
     * cancelled by the user, so code must dismiss it.
     */
    public CrayfishStartupNoticeDialog(Context context, String title, String message) {
        this(context, false, null, title, message, null, null);
    }
    
    public CrayfishStartupNoticeDialog(Context context, boolean dismissable, WebDialog.WebDialogListener listener, String title, String message) {
        this(context, dismissable, listener, title, message, null, null);
    }
    
    /**
     * Dismissable, with only the left button shown, since otherLabel is null.
     */
    public CrayfishStartupNoticeDialog(Context context, String title, String message, String cancelLabel) {
        this(context, true, null, title, message, cancelLabel, null);
    }
    
    public CrayfishStartupNoticeDialog(Context context, WebDialog.WebDialogListener listener, String title, String message, String cancelLabel) {
        this(context, true, listener, title, message, cancelLabel, null);
    }
    
    /**
     * Dismissable, with both buttons shown when both labels are non-null.
     */
    public CrayfishStartupNoticeDialog(Context context, WebDialog.WebDialogListener listener, String title, String message, String cancelLabel,
            String otherLabel) {
        this(context, true, listener, title, message, cancelLabel, otherLabel);
    }
    
    public CrayfishStartupNoticeDialog(Context context, boolean dismissable, WebDialog.WebDialogListener listener, String title, String message,
            String cancelLabel, String otherLabel) {
        // Every constructor ends here, and the style resource is the only thing this subclass adds
        // to TextDialog.
        super(context, dismissable, listener, title, message, cancelLabel, otherLabel, R.style.AppTheme_StartupNotice);
    }
    
    @Override
    public void setListener(WebDialog.WebDialogListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView adds content, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_startup_notice);
        
        TextView titleTV = (TextView) findViewById(R.id.tv_title);
        titleTV.setText(title);
        
        TextView messageTV = (TextView) findViewById(R.id.tv_message);
        messageTV.setText(message);
        
        // Show each button only when it has a label
        Button leftBtn = (Button) findViewById(R.id.btn_cancel);
        if (cancelLabel != null) {
            leftBtn.setText(cancelLabel);
            leftBtn.setOnClickListener(this);
            leftBtn.setVisibility(View.VISIBLE);
        } else {
            leftBtn.setVisibility(View.GONE);
        }
        
        Button rightBtn = (Button) findViewById(R.id.btn_other);
        if (otherLabel != null) {
            rightBtn.setText(otherLabel);
            rightBtn.setOnClickListener(this);
            rightBtn.setVisibility(View.VISIBLE);
        } else {
            rightBtn.setVisibility(View.GONE);
        }
        
        // The same flag governs the back key and touches outside the window, and all cancels are
        // routed to this object's cancel listener.
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // When the dialog is not dismissible, the left button does nothing at all.
        case R.id.btn_cancel:
            if (dismissible) {
                // False marks this cancel as coming from the left button.
                preventCancelMessage = false;
                cancel();
            }
            break;
        case R.id.btn_other:
            // The listener is told even when the dialog stays open, and it receives the
            // dismissible flag so it knows whether a cancel follows.
            if (listener != null) {
                listener.onRightButton(dismissible);
            }
            if (dismissible) {
                // True marks the cancel that follows as already reported through onRightButton.
                preventCancelMessage = true;
                cancel();
            }
        }
    }
}
