/*
 * Shows a modal that offers a Facebook share with an optional chip and diamond bonus and, when the
 * reward type is 1, a section for sending free champagne gifts to a list of user ids. onCreate
 * fills the reward area, wires the share, exit and send-gifts buttons, and then registers this
 * object as its own cancel listener. Sharing and sending gifts can happen in either order: each
 * one hides its own section, and whichever finishes second closes the dialog. Once the share
 * button is pressed, the preventCancelMessage flag stops the later cancel from being reported to
 * the listener as a plain dismissal.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.models.packets.PacketSendGifts;

import itembox.crayfish.x.R;

import java.util.ArrayList;

/**
 * Cancels from the back key, from a touch outside and from the exit button all reach onCancel
 * below, once onCreate has registered the listener.
 */
public class FacebookShareDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = FacebookShareDialog.class.getCanonicalName();
    
    
    /**
     * onShare receives the loggedIn flag given to the constructor. onCancel fires only for a
     * cancel that happens before the share button was pressed.
     */
    public interface FacebookShareDialogListener {
        public void onShare(boolean loggedIn);
        public void onCancel();
    }
    
    public View exitButton;
    public ImageButton shareButton;
    
    private Context context;
    private FacebookShareDialogListener listener;
    private String message;
    private ShareReward shareReward;
    private boolean loggedIn;
    /**
     * Set to true by the share click, so the cancel that closes the dialog after a share is not
     * reported as an abandoned share.
     */
    private boolean preventCancelMessage;
    /**
     * Recipients handed to itemManager.sendItems when the free-gifts button is pressed.
     */
    private ArrayList<Integer> localActivityUserIds;
    private ProgressBar loadingIndicator;
    private Button sendGiftsButton;
    private LinearLayout freeGiftsLayout;
    private CasinoApplication core;
    private LinearLayout shareButtonLayout;
    private LinearLayout shareLayout;
    private ImageView starsLine;
    
    public FacebookShareDialog(Context context, FacebookShareDialogListener listener,
            String message, ShareReward shareReward, boolean loggedIn, ArrayList<Integer> localActivityUserIds) {
        super(context, R.style.AppTheme_ProfileModal);
        
        this.context = context;
        this.listener = listener;
        this.message = message;
        this.shareReward = shareReward;
        this.loggedIn = loggedIn;
        preventCancelMessage = false;
        this.localActivityUserIds = localActivityUserIds;
        core = CasinoApplication.sharedApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_facebook_share);
        
        TextView postMessage = (TextView)findViewById(R.id.tv_post_message);
        // Default heading for the case where some reward is shown; the zero-reward branch below
        // replaces it.
        postMessage.setText("Post on Facebook and get an extra:");
        
        if (shareReward == null) {
            // Without a reward nothing can be shown, so the dialog closes at once.
            // setOnCancelListener has not run yet, so this cancel does not reach onCancel or the
            // listener.
            cancel();
            return;
        }
        
        // Picks the layout from which amounts are positive. For example, rewardBalance 500 and
        // rewardPoints 0 take the second branch: the chip amount is shown, and the diamond block
        // and the plus sign are hidden.
        if (shareReward.rewardBalance > 0 && shareReward.rewardPoints > 0) {
            ((TextView)findViewById(R.id.tv_post_gift_chip)).setText(Utility.formatDecimal(this.shareReward.rewardBalance, false));
            ((TextView)findViewById(R.id.tv_post_gift_diamond)).setText(Utility.formatDecimal(this.shareReward.rewardPoints, false));
        } else if (shareReward.rewardBalance > 0) {
            ((TextView)findViewById(R.id.tv_post_gift_chip)).setText(Utility.formatDecimal(this.shareReward.rewardBalance, false));
            findViewById(R.id.tv_post_gift_diamond_layout).setVisibility(View.GONE);
            findViewById(R.id.tv_post_gift_plus).setVisibility(View.GONE);
        } else if (shareReward.rewardPoints > 0) {
            ((TextView)findViewById(R.id.tv_post_gift_diamond)).setText(Utility.formatDecimal(this.shareReward.rewardPoints, false));
            findViewById(R.id.tv_post_gift_chip_layout).setVisibility(View.GONE);
            findViewById(R.id.tv_post_gift_plus).setVisibility(View.GONE);
        } else {
            // Neither amount is positive, so the whole reward row is hidden and the heading
            // becomes a plain share prompt.
            findViewById(R.id.ll_share_reward).setVisibility(View.GONE);
            postMessage.setText("Share your win on Facebook!");
        }
        
        loadingIndicator = (ProgressBar)findViewById(R.id.pb_loading_indicator);
        // This is the same view as ll_share_reward, so it may already be GONE from the zero-reward
        // branch. In that case a successful gift send closes the dialog straight away.
        shareLayout = (LinearLayout)findViewById(R.id.ll_share_reward);
        shareButtonLayout = (LinearLayout)findViewById(R.id.ll_share_button);
        starsLine = (ImageView)findViewById(R.id.iv_stars_line);
        
        // The spinner is only shown while a gift send is in flight.
        loadingIndicator.setVisibility(View.GONE);
        
        shareButton = (ImageButton)findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before calling the listener, so any cancel that follows, including the one
                // just below, stays silent.
                preventCancelMessage = true;
                if (listener != null) {
                    listener.onShare(loggedIn);
                }
                
                // freeGiftsLayout is GONE when the reward type is not 1 or when gifts were already
                // sent; either way nothing is left to do, so the dialog closes.
                if (freeGiftsLayout.getVisibility() == View.GONE) {
                    cancel();
                } else {
                    // Gifts are still pending, so only the share parts are hidden and the dialog
                    // stays open for the send-gifts button.
                    shareLayout.setVisibility(View.GONE);
                    shareButtonLayout.setVisibility(View.GONE);
                    postMessage.setVisibility(View.GONE);
                    starsLine.setVisibility(View.GONE);
                }
            }
        });
        
        exitButton = findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        ((TextView)findViewById(R.id.tv_message)).setText(message);
        
        freeGiftsLayout = (LinearLayout)findViewById(R.id.ll_free_gifts);
        sendGiftsButton = (Button)findViewById(R.id.btn_send_free_gifts);
        sendGiftsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The item id comes from an integer resource. The result arrives in
                // sendGiftsCallback, which closes or trims the dialog.
                core.itemManager.sendItems(context.getResources().getInteger(R.integer.free_champagne_item_id), localActivityUserIds, sendGiftsCallback);
                // The button stays disabled until the request finishes, which prevents duplicate
                // sends; the failure path enables it again.
                sendGiftsButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });
        
        // Reward type 1 comes with free gifts to send
        if (this.shareReward.rewardType == 1) {
            ((ImageView)findViewById(R.id.iv_icon)).setImageResource(R.drawable.champagne_ic);
            ((ImageView)findViewById(R.id.iv_congrats)).setVisibility(View.VISIBLE);
        } else {
            // Only reward type 1 keeps the free-gifts section, and the share click and the send
            // callback test its visibility to decide whether to close.
            freeGiftsLayout.setVisibility(View.GONE); 
        }
        
        // An outside touch counts as a cancel, so it is reported like the exit button.
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a cancel without a prior share click is passed to the listener.
        if (listener != null && !preventCancelMessage) {
            listener.onCancel();
        }
    }
    
    /**
     * Handles the reply to the gift send that the send-gifts button starts.
     */
    private RemoteClient.Callback<PacketSendGifts> sendGiftsCallback = new RemoteClient.Callback<PacketSendGifts>() {
        @Override
        public void onSuccess(PacketSendGifts result)
                throws RemoteClient.FriendlyException {
            
            // A GONE share section means the share was already done, so both tasks are complete
            // and the dialog closes; otherwise only the gifts section is removed.
            if (shareLayout.getVisibility() == View.GONE) {
                cancel();
            } else {
                freeGiftsLayout.setVisibility(View.GONE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure cause) {

            // Enabling the button again lets the user retry the send after the error toast.
            sendGiftsButton.setEnabled(true);
            Toast.makeText(context, "Failed to send winner's champagne.", Toast.LENGTH_LONG).show();
            
            loadingIndicator.setVisibility(View.GONE);
        }
    };
}
