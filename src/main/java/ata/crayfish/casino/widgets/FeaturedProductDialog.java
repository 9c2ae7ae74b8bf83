/*
 * Shows a purchase offer built from chip, diamond, discount and price values, with a buy button
 * and an exit button. A buy click is passed to the listener together with the current dismissable
 * flag; when that flag is true, the dialog then closes without reporting a cancel. The same flag
 * controls cancelling by back key and by outside touch, and forceDismiss closes the dialog
 * whatever its value.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class FeaturedProductDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    
    public static final String TAG = FeaturedProductDialog.class.getCanonicalName();
    
    public interface FeaturedProductDialogListener {
        public void onButtonClicked(boolean dismissable);
        public void onCancel(boolean canceledOnTouchOutside);
    }
    


    /**
     * When false, the buy click leaves the dialog open, and back-key and outside-touch cancels are
     * disabled. The exit button still calls cancel.
     */
    private boolean dismissable = true;

    private FeaturedProductDialogListener listener;
    
    private String message;
    private String label;
    
    /**
     * Set to true before any close that should not be reported through listener.onCancel.
     */
    private boolean preventCancelMessage = false;
    
    public FeaturedProductDialog(Context context, FeaturedProductDialogListener listener, int chips, int diamonds, int discount, String price) {
        super(context, R.style.AppTheme_ProfileModal);
        
        this.listener = listener;
        // For example, with discount 0 and diamonds 0 the message is "Buy " + formatted chips + "
        // chips for " + price + "!". A positive discount adds the "Sale!" prefix, and positive
        // diamonds add " and N diamonds ".
        message = (discount > 0 ? "Sale! Buy " : "Buy ") + Utility.formatDecimal(chips, false) + " chips" + (diamonds > 0 ? " and " + Utility.formatDecimal(diamonds, false) + " diamonds " : " ") + "for " + price + "!";
        label = "Buy now!";
    }
    
    public void setListener(FeaturedProductDialogListener listener) {
        this.listener = listener;
    }
    
    //<!-- METHODS -->
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_featured_product);
        
        ((TextView)findViewById(R.id.tv_message)).setText(message);

        Button productButton = (Button) findViewById(R.id.btn_buy);
        productButton.setText(label);
        // Buy clicks go to this class's onClick, which dispatches on the view id.
        productButton.setOnClickListener(this);
        productButton.setVisibility(View.VISIBLE);
        
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        // These are applied again here because setDismissable may have been called before the
        // dialog was created.
        setCancelable(dismissable);
        setCanceledOnTouchOutside(dismissable);
        setOnCancelListener(this);
    }
    
    //<!-- BUTTON EVENT -->
    @Override
    public void onClick(View v) {
        // Only the buy button is routed here; the exit button has its own listener above.
        switch (v.getId()) {
        case R.id.btn_buy:
            if (listener != null) {
                listener.onButtonClicked(dismissable);
            }
            
            // A non-dismissable dialog stays up after the listener is told about the click, so the
            // caller must close it, for example with forceDismiss.
            if (dismissable) {
                preventCancelMessage = true;
                cancel();
            }
            break;
            
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null && !preventCancelMessage) {
            // Always passes false, including when the cancel came from a touch outside.
            listener.onCancel(false);
        }
    }
    
    /**
     * Can be called at any time; it updates the flag that buy clicks read and the dialog's cancel
     * settings at once.
     */
    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
        
        setCancelable(dismissable);
        setCanceledOnTouchOutside(dismissable);
    }
    
    /**
     * Restores dismissable so the dialog's cancel settings are consistent, then closes it. dismiss
     * does not trigger the OnCancelListener, and the flag also keeps any later cancel call silent.
     */
    public void forceDismiss() {
        if (!dismissable) {
            setDismissable(true);
        }
        
        preventCancelMessage = true;
        dismiss();
    }
}
