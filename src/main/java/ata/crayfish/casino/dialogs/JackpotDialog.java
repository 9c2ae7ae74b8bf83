/*
 * Shows a jackpot win, with the winnings formatted as text. pointOperated picks the art: the
 * diamond icon and diamond header when it is true, and the chip icon and plain header when it is
 * false. The listener's onClick runs once per close, whether the user taps the cancel button or
 * cancels the dialog in another way. preventCancelMessage stops onCancel from calling the listener
 * a second time after the button has already done so.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class JackpotDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = JackpotDialog.class.getCanonicalName();

    //Variables
    private long winnings;
    private boolean pointOperated;
    private JackpotDialogListener listener;
    /**
     * Set to true only by the cancel button, just before it calls cancel(), so that onCancel skips
     * the listener.
     */
    private boolean preventCancelMessage;
    
    public JackpotDialog(Context context, long winnings, boolean pointOperated, JackpotDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.winnings = winnings;
        this.pointOperated = pointOperated;
        this.listener = listener;

        preventCancelMessage = false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_jackpot);
        
        TextView winningsLabel = ((TextView) findViewById(R.id.tv_jackpot_winnings));
        winningsLabel.setText(Utility.formatDecimal(winnings, true, false));

        if (pointOperated) {
            ((ImageView) findViewById(R.id.iv_currency_icon)).setImageResource(R.drawable.diamond_ic);
            ((ImageView) findViewById(R.id.jackpot_header)).setImageResource(R.drawable.jackpot_diamond_logo);
        } else {
            ((ImageView) findViewById(R.id.iv_currency_icon)).setImageResource(R.drawable.chips_ic);
            ((ImageView) findViewById(R.id.jackpot_header)).setImageResource(R.drawable.jackpot_logo);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // This must be set before cancel(), because cancel() runs onCancel, which reads
                // the flag.
                preventCancelMessage = true;
                if(listener != null) {
                    listener.onClick();
                }
                cancel();
            }
        });

        // Outside taps and back presses also end in onCancel, where the listener is still called
        // once.
        this.setCanceledOnTouchOutside(true);
        this.setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A null listener is allowed; the dialog then simply closes.
        if(!preventCancelMessage && listener != null) {
            listener.onClick();
        }
    }
    
    //Interface
    public interface JackpotDialogListener {
        void onClick();
    }
}
