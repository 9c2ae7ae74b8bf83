/*
 * TextDialog holds the shared state of a text dialog: a title, a message and two button labels,
 * each uppercased when given. A null title or message becomes an empty string, while null labels
 * stay null. Cancellation is reported to a WebDialog.WebDialogListener along with the current
 * dismissible flag, unless forceDismiss has run first. setDismissible keeps that flag and the
 * Dialog's own cancel settings in step.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

abstract public class TextDialog extends Dialog implements View.OnClickListener,
    DialogInterface.OnCancelListener {

  public static final String TAG = TextDialog.class.getCanonicalName();
  protected WebDialog.WebDialogListener listener;
  protected String title;
  protected String message;
  protected String cancelLabel;
  protected String otherLabel;

  protected boolean dismissible = true;
  protected boolean preventCancelMessage = false;

  /**
   * @param isDismissible Whether the dialog may be dismissed; this value is passed to the
   *                      listener when the dialog is cancelled.
   */
  public TextDialog(
      Context context,
      boolean isDismissible,
      WebDialog.WebDialogListener listener,
      String title,
      String message,
      String cancelLabel,
      String otherLabel,
      int theme) {

    super(context, theme);
    this.listener = listener;
    if (title == null) {
      this.title = "";
    } else {
      this.title = title.toUpperCase();
    }
    if (message == null) {
      this.message = "";
    } else {
      this.message = message;
    }
    if (cancelLabel != null) {
      this.cancelLabel = cancelLabel.toUpperCase();
    }
    if (otherLabel != null) {
      this.otherLabel = otherLabel.toUpperCase();
    }
    // Only the field is set here. setCancelable and setCanceledOnTouchOutside are left untouched
    // until setDismissible is called.
    this.dismissible = isDismissible;
  }

  public void setListener(WebDialog.WebDialogListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // The listener receives dismissible as its finish argument. It hears nothing once forceDismiss
    // has set preventCancelMessage.
    if (listener != null && !preventCancelMessage) {
      listener.onCancel(dismissible);
    }
  }

  public void setDismissible(boolean isDismissible) {
    dismissible = isDismissible;
    setCancelable(isDismissible);
    setCanceledOnTouchOutside(isDismissible);
  }

  public void forceDismiss() {
    // A dialog that is not dismissible is made dismissible first, so that its cancel settings
    // match before it closes.
    if (!dismissible) {
      setDismissible(true);
    }
    // The flag is set before dismiss() and never cleared, so any later onCancel on this instance
    // stays silent.
    preventCancelMessage = true;
    dismiss();
  }
}
