/*
 * Shows a community bonus win as a modal: a congratulation text, a description, the animated bonus
 * amount and, when a share reward is on offer, a share button promising the extra reward. Winnings
 * are the only value written to and restored from the saved-state bundle; the share listener,
 * share reward, login flag and modal listener come only from the full constructor. Continue, share
 * and the activity's back key all close the modal through onBackPressed, which pops the back stack
 * and tells the modal listener. Share then passes the login flag on to the share listener.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.BaseFragment;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.widgets.FacebookShareDialog;

import itembox.crayfish.x.R;

public class CommunityBonusModal extends BaseFragment implements MainActivity.BackPressable {
    private static final String TAG = CommunityBonusModal.class.getCanonicalName();
    
    private TextView congrats;
    private TextView description;
    private TextView bonus;
    private View btnContinue;
    private View btnShare;
    
    /**
     * Bundle key under which the winnings are saved and restored.
     */
    public final static String WINNINGS = "winnings";
    private long winnings;
    
    private FacebookShareDialog.FacebookShareDialogListener listener;
    private ShareReward shareReward;
    private boolean loggedIn;
    private ModalListener modalListener;
    
    /**
     * Constructor used to show the modal. The share button is offered only when listener and
     * shareReward are both present and the reward balance is above zero.
     */
    public CommunityBonusModal(long winnings, 
    		FacebookShareDialog.FacebookShareDialogListener listener, 
    		ShareReward shareReward, boolean loggedIn, ModalListener modalListener ) {
        super();
        this.winnings = winnings;
        this.listener = listener;
        this.shareReward = shareReward;
        this.loggedIn = loggedIn;
        this.modalListener = modalListener;
    }
    
    public CommunityBonusModal() {
        super();
        onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            winnings = savedInstanceState.getLong(WINNINGS);
                     
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.dialog_community_bonus, container, false);

        // Reads the same key as onCreate, here with an explicit default of 0, so a recreated view
        // always shows the saved amount.
        if(savedInstanceState != null)   
            winnings = savedInstanceState.getLong(WINNINGS, 0);
        
        RelativeLayout rl_bonus_win_panel = (RelativeLayout)v.findViewById(R.id.rl_bonus_win);
        ImageView iv_top_decor = (ImageView)v.findViewById(R.id.iv_top_decor);
        ImageView iv_bottom_decor = (ImageView)v.findViewById(R.id.iv_bottom_decor);
        
        // An OutOfMemoryError while setting the background or decor images is caught, so the view
        // is still built and returned; nothing else in the layout depends on these images.
        try {
            rl_bonus_win_panel.setBackgroundResource(R.drawable.default_bg);
            iv_top_decor.setImageResource(R.drawable.achievement_decor);
            iv_bottom_decor.setImageResource(R.drawable.achievement_decor_flip);
        } catch(OutOfMemoryError e) {
            // fall back to no background and decor images
            rl_bonus_win_panel.setBackgroundResource(0);
            iv_top_decor.setImageResource(0);
            iv_bottom_decor.setImageResource(0);
        }
             
        congrats = (TextView)v.findViewById(R.id.tv_achievement_congrats);
        description = (TextView)v.findViewById(R.id.tv_achievement_description);
        bonus = (TextView)v.findViewById(R.id.tv_achievement_bonus);
        btnContinue = v.findViewById(R.id.btn_continue);
        btnShare = v.findViewById(R.id.btn_fb_share);
        
        congrats.setVisibility(View.GONE);
        v.findViewById(R.id.achievement_amount).setVisibility(View.GONE);
        v.findViewById(R.id.iv_achievement_share_message_bounding_box).setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        
        // After this block the texts, the amount and the share views are all visible; the share
        // button and its message box may be hidden again by the reward check below.
        congrats.setVisibility(View.VISIBLE);
        description.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        v.findViewById(R.id.achievement_amount).setVisibility(View.VISIBLE);
        v.findViewById(R.id.iv_achievement_share_message_bounding_box).setVisibility(View.VISIBLE);
        
        congrats.setText(getActivity().getResources().getString(R.string.achievement_congrats));
        description.setText(getActivity().getResources().getString(R.string.achievement_community_bonus_description));
        
        ((AnimatedTextView)bonus).setLabel(winnings, 1, " BONUS");
        
        // All three conditions are needed because the click calls listener and the message shows
        // the reward amount. Example: a rewardBalance of 0 takes the else branch, which disables
        // the share button and hides it along with its message box.
        if(listener != null && shareReward != null && shareReward.rewardBalance > 0) {
	        ((TextView)v.findViewById(R.id.tv_achievement_share_message)).setText("Share and get".toUpperCase());
	        ((AnimatedTextView)v.findViewById(R.id.tv_achievement_share_bonus)).
	        	setLabel(shareReward.rewardBalance, 30, " more!", false);
	        btnShare.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View view)
	            {
	                // The modal closes first, so the modal listener hears of the close before the
	                // share flow starts with the login flag.
	                onBackPressed();
	                listener.onShare(loggedIn);
	            }
	        });
        } else {
        	btnShare.setEnabled(false);                
            v.findViewById(R.id.iv_achievement_share_message_bounding_box).setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }

        // Plays the same GeneralLevelUp event that BonusWinDialog uses when it has no sound of its
        // own.
        core.mediaManager.startEventOneShot("GeneralLevelUp");
        
        
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong(WINNINGS, winnings);
    }
    
    @Override
    public boolean onBackPressed()
    {
        // Always returns true after popping the back stack and notifying the optional modal
        // listener. Unlike BonusWinDialog, it plays no click sound.
        fm.popBackStack();
        if(modalListener != null)
            modalListener.onModalClosed();
        return true;
    }
}
