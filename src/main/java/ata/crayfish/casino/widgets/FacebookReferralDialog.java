/*
 * Shows a modal that tells the user who invited them, along with the referral balance and point
 * rewards from core.referral and the referrer's avatar. The submit button, the exit button and a
 * touch outside all cancel the dialog. Every cancel reaches onCancel, which calls the listener's
 * single callback.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;

import itembox.crayfish.x.R;

public class FacebookReferralDialog extends Dialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    private final static String TAG = FacebookReferralDialog.class.getCanonicalName();

    private int referrerUserId;
    private String referrerUsername;
    private FacebookReferralDialogListener listener;
    private CasinoApplication core;
    
    public FacebookReferralDialog(Context context, FacebookReferralDialogListener listener, int referrerUserId, String referrerUsername, String referralMessage) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
        this.referrerUserId = referrerUserId;
        this.referrerUsername = referrerUsername;
        // The shared application is taken at construction, so onCreate can read the referral
        // rewards and the avatar manager.
        core = CasinoApplication.sharedApplication;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_facebook_referral);
        
        String messageText = "Looks like " + referrerUsername + " invited you here!";
        
        TextView balanceBonus = (TextView)findViewById(R.id.tv_referral_balance_bonus);
        
        balanceBonus.setText(Utility.formatDecimal(core.referral.referralBalanceReward, false));
        
        TextView pointBonus = (TextView)findViewById(R.id.tv_referral_points_bonus);
        
        pointBonus.setText(Utility.formatDecimal(core.referral.referralPointsReward, false));
        
        TextView messageTv = (TextView) findViewById(R.id.tv_message);
        messageTv.setText(messageText);
        
        // Submit and exit both end in cancel, so the listener cannot tell them apart.
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        
        // The avatar manager fills the image view for the referrer's id.
        core.avatarManager.getAvatarImage(
                getContext().getResources(),
                referrerUserId,
                false,
                false,
                false,
                (ImageView) findViewById(R.id.tv_profile_pic));
    }

    
    @Override
    public void onClick(View v) {
        // cancel rather than dismiss, so the cancel listener fires.
        cancel();
        return;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // A null listener is tolerated, and the dialog still closes.
        if (listener != null) {
            listener.onClick();
        }
        return;
    }
    
    /**
     * Called once for each cancel of the dialog, whatever caused it.
     */
    public interface FacebookReferralDialogListener {
        public void onClick();
    }
}
