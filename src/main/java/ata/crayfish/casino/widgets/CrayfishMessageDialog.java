/*
 * Message dialog built on TextDialog, with a title, a message and up to two buttons that appear
 * only when their labels are non-null. Each convenience constructor passes to the full one. The
 * one that takes only a title and message is not dismissable; the one that also takes a
 * dismissable flag uses that flag; those with button labels are always dismissable. The dialog
 * registers itself as its own cancel listener. The left button cancels it. The right button
 * notifies the listener and then cancels, and each sets preventCancelMessage differently before
 * calling cancel().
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

public class CrayfishMessageDialog extends TextDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {
  public static final String TAG = CrayfishMessageDialog.class.getCanonicalName();

  public CrayfishMessageDialog(Context context, String title, String message) {
    // Not dismissable and with no labels, so neither button is shown and back or an outside tap
    // cannot close the dialog.
    this(context, false, null, title, message, null, null);
  }

  public CrayfishMessageDialog(Context context, boolean dismissable,
                     WebDialog.WebDialogListener listener, String title, String message) {
    this(context, dismissable, listener, title, message, null, null);
  }

  public CrayfishMessageDialog(Context context, String title, String message, String leftLabel) {
    this(context, true, null, title, message, leftLabel, null);
  }

  public CrayfishMessageDialog(Context context, WebDialog.WebDialogListener listener, String title,
                     String message, String leftLabel) {
    this(context, true, listener, title, message, leftLabel, null);
  }

  public CrayfishMessageDialog(Context context, WebDialog.WebDialogListener listener, String title,
                     String message, String leftLabel, String rightLabel) {
    this(context, true, listener, title, message, leftLabel, rightLabel);
  }

  public CrayfishMessageDialog(Context context, boolean dismissable, WebDialog.WebDialogListener listener,
                     String title, String message, String leftLabel, String rightLabel) {
    // Every constructor ends here and uses the same StartupNotice theme.
    super(context, dismissable, listener, title, message, leftLabel, rightLabel,
            R.style.AppTheme_StartupNotice);
  }

  @Override
  public void setListener(WebDialog.WebDialogListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_message);

    TextView titleView = (TextView)findViewById(R.id.tv_title);
    titleView.setText(title);
    TextView messageView = (TextView)findViewById(R.id.tv_message);
    messageView.setText(message);

    Button btnLeft = (Button)findViewById(R.id.btn_cancel);
    // A null label hides the button with GONE, so a dialog with only a left label shows one
    // button.
    if (cancelLabel != null) {
      btnLeft.setText(cancelLabel);
      btnLeft.setOnClickListener(this);
      btnLeft.setVisibility(View.VISIBLE);
    }
    else {
      btnLeft.setVisibility(View.GONE);
    }

    Button btnRight = (Button)findViewById(R.id.btn_other);
    if (otherLabel != null) {
      btnRight.setText(otherLabel);
      btnRight.setOnClickListener(this);
      btnRight.setVisibility(View.VISIBLE);
    }
    else {
      btnRight.setVisibility(View.GONE);
    }

    // One flag controls the back key, outside taps and, through onClick, both buttons.
    setCancelable(dismissible);
    setCanceledOnTouchOutside(dismissible);
    setOnCancelListener(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_cancel:
        // In a dialog that is not dismissible the left button does nothing.
        if (dismissible) {
          // Cleared before cancel(), so onCancel sends the cancel message for this button press.
          preventCancelMessage = false;
          this.cancel();
        }
        break;
      case R.id.btn_other:
        // The listener is told about the right button before any cancel, and it gets the
        // dismissible flag; a dialog that is not dismissible stays open afterwards.
        if (listener != null) {
          listener.onRightButton(dismissible);
        }
        if (dismissible) {
          // Set to true, the reverse of the left button, so the cancel that follows is handled
          // differently from a left-button cancel.
          preventCancelMessage = true;
          this.cancel();
        }
        break;
    }
  }
}
