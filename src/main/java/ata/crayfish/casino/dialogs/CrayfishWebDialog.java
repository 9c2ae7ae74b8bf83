/*
 * Shows a web page in a themed dialog with up to two buttons below it. The constructor hands the
 * listener, URL, JavaScript flag, title and button texts to WebDialog. onCreate reads them back
 * through the inherited fields url, useJs, btnLeftText, btnRightText, listener and dismissible to
 * build the view. Each visible button reports to the listener with the dismissible flag and closes
 * the dialog only when that flag is set. The number of buttons with text decides whether the
 * button row or only its spacer is collapsed.
 */
package ata.crayfish.casino.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import ata.core.dialogs.WebDialog;

import itembox.crayfish.x.R;

public class CrayfishWebDialog extends WebDialog implements DialogInterface.OnCancelListener
{
    private static final String TAG = CrayfishWebDialog.class.getCanonicalName();

    public CrayfishWebDialog(Context context, WebDialogListener listener, String url, boolean useJS,
            boolean cancellable, String title, String leftButton, String rightButton)
    {
        super(context, listener, url, useJS, cancellable, title, leftButton, rightButton, null,
                R.style.AppTheme_ProfileModal);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setCanceledOnTouchOutside(true);
        // This call has to come before the setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web);
        WebView wv = (WebView) findViewById(R.id.wv_dialog_webview);

        // JavaScript stays off unless useJs was passed as true.
        if (useJs)
        {
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
        }

        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // let the WebView load the link itself
                return false;
            }
        });

        // Now, turn on the buttons.
        int num_btns = 0;

        Button left_btn = (Button) findViewById(R.id.btn_one);
        // A null text hides that button and leaves it without a click handler; num_btns counts
        // only the buttons that get text.
        if (btnLeftText != null)
        {
            num_btns += 1;
            left_btn.setText(btnLeftText);
            left_btn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onLeftButton(dismissible);
                    if (dismissible)
                        dismiss();
                }
            });

        } else
        {
            left_btn.setVisibility(View.GONE);
        }

        Button right_btn = (Button) findViewById(R.id.btn_two);
        if (btnRightText != null)
        {
            num_btns += 1;
            right_btn.setText(btnRightText);
            right_btn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onRightButton(dismissible);
                    if (dismissible)
                        dismiss();
                }
            });
        } else
        {
            right_btn.setVisibility(View.GONE);
        }

        // With no buttons the whole row is hidden; with exactly one, only the spacer is hidden;
        // with two the layout stays as inflated.
        if (num_btns == 0)
        {
            findViewById(R.id.ll_button_container).setVisibility(View.GONE);
        } else if (num_btns == 1)
        {
            findViewById(R.id.ll_button_spacing).setVisibility(View.GONE);
        }

        // This class declares no onCancel of its own, so cancel events go to the onCancel it
        // inherits from WebDialog.
        this.setOnCancelListener(this);
    }
}
