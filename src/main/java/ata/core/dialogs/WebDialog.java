/*
 * WebDialog stores the settings for a dialog that shows the page at url, with JavaScript on or off
 * and with a title and three button labels, each uppercased when non-null. WebDialogListener is
 * the callback set for a cancel and for each button, and every call carries a finish flag. When
 * the dialog is cancelled, the listener receives the dismissible value. The dialog then dismisses
 * itself only if dismissible is true.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

abstract public class WebDialog extends Dialog implements DialogInterface.OnCancelListener {
  private static final String TAG = WebDialog.class.getCanonicalName();

  /**
   * Each method gets a boolean that tells the receiver whether to finish. The shown onCancel
   * passes dismissible as that value.
   */
  public interface WebDialogListener {
    public void onCancel(boolean finish);
    public void onLeftButton(boolean finish);
    public void onRightButton(boolean finish);
    public void onBottomButton(boolean finish);
  }

  protected final static int WEBVIEW_DIMENSION = 280;

  protected WebDialogListener listener;
  protected String url;
  protected boolean useJs;
  protected String titleText;
  protected String btnLeftText;
  protected String btnRightText;
  protected String btnBottomText;
  /**
   * Here the flag is read only in onCancel. The constructor does not pass it to setCancelable.
   */
  protected boolean dismissible;

  public WebDialog(Context context,
                   WebDialogListener listener,
                   String url,
                   boolean useJs,
                   boolean dismissible,
                   String titleText,
                   String btnLeftText,
                   String btnRightText,
                   String btnBottomText,
                   int theme) {
    super(context, theme);
    this.listener = listener;
    this.url = url;
    this.useJs = useJs;
    this.dismissible = dismissible;
    if (titleText != null) {
      this.titleText = titleText.toUpperCase();
    }
    if (btnLeftText != null) {
      this.btnLeftText = btnLeftText.toUpperCase();
    }
    if (btnRightText != null) {
      this.btnRightText = btnRightText.toUpperCase();
    }
    if (btnBottomText != null) {
      this.btnBottomText = btnBottomText.toUpperCase();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (listener != null) {
      listener.onCancel(dismissible);
    }
    // When dismissible is false, the explicit dismiss is skipped after the listener has been told.
    if (dismissible) {
      dismiss();
    }
  }
}
