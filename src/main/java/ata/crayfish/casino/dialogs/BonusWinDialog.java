/*
 * Shows the result of a bonus game as a modal: a start text, an animated balance, an end text, a
 * header bar with bet, round, multiplier and score, a back button and an optional paid replay
 * button. Values arrive through the full constructor. They are written to the saved-state bundle
 * and read back in onCreate, and onCreateView binds them to the inflated layout, runs the entry
 * animations and fires a one-shot sound. Replay passes ReplayBonusListener a Runnable that closes
 * the modal when run. Back, from the button or the activity, closes it and notifies ModalListener.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.common.widget.BaseDialogFragment;
import ata.common.widget.CustomFontButton;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.widgets.BonusHeaderBar;

import itembox.crayfish.x.R;

public class BonusWinDialog extends BaseDialogFragment implements MainActivity.BackPressable {
    /**
     * The implementation decides when to run the Runnable it receives; that Runnable pops the back
     * stack only while the fragment is still added, so running it after the modal is gone does
     * nothing.
     */
    public static abstract interface ReplayBonusListener {
        public abstract void onReplayBonus(Runnable run);
    }
    
    private static final String TAG = BonusWinDialog.class.getCanonicalName();
    /**
     * Each key is written in onSaveInstanceState and read in onCreate, so adding a saved value
     * means touching both methods.
     */
    private final static String START_TEXT = "START_TEXT";
    private final static String END_TEXT = "END_TEXT";
    private final static String BALANCE = "BALANCE";
    private final static String GAME_BET = "GAME_BET";
    private final static String GAME_SCORE = "GAME_SCORE";
    private final static String GAME_MULTIPLIER = "GAME_MULTIPLIER";
    private final static String GAME_ROUND = "GAME_ROUND";
    
    private ReplayBonusListener listener;
    private String startText;
    private String endText;
    private long replayCost;
    private long balance;
    
    private TextView txtStartText;
    private AnimatedTextView txtBalance;
    private TextView txtEndText;
    
    private LinearLayout btnReplay;
    private CustomFontButton btnBack;
    private ImageView dialogTop;
    private RelativeLayout dialogBottom;
    
    private BonusHeaderBar bonusHeaderBar;
    
    private String gameBet;
    private long gameScore;
    private long gameMultiplier;
    private String gameRound;
    
    private String endModalSound;
    
    private ModalListener modalListener;
    
    /**
     * Full constructor used to show the modal with live values. A null listener leaves the replay
     * button invisible, and a null endModalSound makes onCreateView play the GeneralLevelUp event
     * instead.
     */
    public BonusWinDialog(String startText, long balance, long replayCost,
            String endText, String gameBet, long gameScore, long gameMultiplier, 
            String gameRound, String endModalSound, 
            ReplayBonusListener listener, ModalListener modalListener) {
        this.startText = startText;
        this.balance = balance;
        this.replayCost = replayCost;
        this.endText = endText;
        this.listener = listener;
        this.modalListener = modalListener;
        
        this.gameBet = gameBet;
        this.gameScore = gameScore;
        this.gameMultiplier = gameMultiplier;
        this.gameRound = gameRound;
        this.endModalSound = endModalSound;
    }
    
    /**
     * No-argument constructor: empty texts, zero balance and cost, and no replay listener, so
     * onCreateView hides the replay row. Header values, sound and modal listener stay null or zero
     * unless onCreate restores the header values from a bundle.
     */
    public BonusWinDialog() {
        startText = "";
        balance = 0;
        replayCost = 0;
        endText = "";
        listener = null;
    }

    /**
     * The texts, balance and header values are written here. The replay cost and the listeners
     * keep whatever the constructor set.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(START_TEXT, startText);
        bundle.putString(END_TEXT, endText);
        bundle.putLong(BALANCE, balance);
        bundle.putString(GAME_BET, gameBet);
        bundle.putLong(GAME_SCORE, gameScore);
        bundle.putLong(GAME_MULTIPLIER, gameMultiplier);
        bundle.putString(GAME_ROUND, gameRound);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment gets a bundle; on first creation the constructor's values
        // stand. A key missing from the bundle reads back as a null string or a zero long.
        if (savedInstanceState != null) {
            startText = savedInstanceState.getString(START_TEXT);
            endText = savedInstanceState.getString(END_TEXT);
            balance = savedInstanceState.getLong(BALANCE);
            gameBet = savedInstanceState.getString(GAME_BET);
            gameScore = savedInstanceState.getLong(GAME_SCORE);
            gameMultiplier = savedInstanceState.getLong(GAME_MULTIPLIER);
            gameRound = savedInstanceState.getString(GAME_ROUND);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.dialog_bonus_win, container, false);
        
        final ProgressBar loadingIndicator = (ProgressBar)v.findViewById(R.id.pb_loading_indicator);
        loadingIndicator.setVisibility(View.GONE);
        
        dialogTop = (ImageView)v.findViewById(R.id.iv_bonus_win);
        dialogBottom = (RelativeLayout)v.findViewById(R.id.rl_bonus_win_panel);
        
        btnBack = (CustomFontButton)v.findViewById(R.id.btn_back);
        btnReplay = (LinearLayout)v.findViewById(R.id.ll_btn_replay);
        // INVISIBLE keeps the button's space in the layout, while the zero-cost check below uses
        // GONE, which also removes the space; either condition alone hides the replay row.
        if(listener == null) {
            btnReplay.setVisibility(View.INVISIBLE);
        }
        
        txtStartText = (TextView)v.findViewById(R.id.tv_modal_start_text);
        txtBalance = (AnimatedTextView)v.findViewById(R.id.tv_modal_balance);
        txtEndText = (TextView)v.findViewById(R.id.tv_modal_end_text);
        
        txtStartText.setText(startText);
        txtBalance.setLabel(balance, 30, "", false);
        txtEndText.setText(endText);
        
        bonusHeaderBar = (BonusHeaderBar)v.findViewById(R.id.bonus_header_bar);
        bonusHeaderBar.setBonusGameBet(gameBet);
        bonusHeaderBar.setBonusGameRound(gameRound);
        bonusHeaderBar.setBonusGameMultiplier(gameMultiplier);
        bonusHeaderBar.setBonusGameScore(gameScore);
        
        // The back button reuses onBackPressed, so the button and the activity's back key close
        // the modal and notify the modal listener in exactly the same way.
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        TextView txtReplayCost = (TextView)v.findViewById(R.id.tv_price);
        ImageView ivCurrencyIcon = (ImageView)v.findViewById(R.id.iv_currency_icon);
        
        if(replayCost == 0) {
            // hide the replay button
            v.findViewById(R.id.ll_btn_replay).setVisibility(View.GONE);
        } else {
            // The click handler is attached only in this branch. Example: a cost of 250 shows as
            // "250" beside the currency icon, while a cost of 0 leaves the row gone and without a
            // handler.
            txtReplayCost.setText(String.valueOf(replayCost));
            
            btnReplay.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    
                    // Both buttons are disabled as the replay is asked for. The listener asks for
                    // no second replay while one is pending.
                    loadingIndicator.setVisibility(View.VISIBLE);
                    btnReplay.setEnabled(false);
                    btnBack.setEnabled(false);
                    
                    // The listener gets no other handle on the dialog. The isAdded check stops a
                    // late run from popping the back stack after this fragment has already left
                    // its activity.
                    listener.onReplayBonus(new Runnable(){
                        @Override
                        public void run() {
                            if(isAdded()) {
                                fm.popBackStack();
                            }
                        }
                    });
                    
                    // Independently of the listener, the buttons come back and the spinner hides
                    // 500 ms after the click, whether or not the replay has completed. The isAdded
                    // check skips this if the modal was closed in the meantime.
                    getView().getHandler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            if(isAdded()) {
                                btnReplay.setEnabled(true);   
                                btnBack.setEnabled(true);
                                
                                loadingIndicator.setVisibility(View.GONE);
                            }
                        }
                    }, 500);
                }
                
            });
        }
        
        Animation dialogTopEntry = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.modal_pop_in_top);
        Animation dialogBottomEntry = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.modal_pop_in_bottom);
        
        // The sound fires on every view creation, including after recreation, and a null
        // endModalSound falls back to the GeneralLevelUp event.
        CasinoApplication app = (CasinoApplication)
                CasinoApplication.sharedApplication;
        
        // Gotta start the end modal sound event here
        app.mediaManager.startEventOneShot(endModalSound==null ? "GeneralLevelUp" : endModalSound);

        dialogTop.startAnimation(dialogTopEntry);        
        dialogBottom.startAnimation(dialogBottomEntry);
        
        return v;
    }
    
    @Override
    public boolean onBackPressed() {
        // Pops the back stack, notifies the modal listener if one was given, and plays the click
        // sound. It returns true on every call, so the back key is always reported as handled.
        fm.popBackStack();
        
        if(modalListener != null)
            modalListener.onModalClosed();
        
        CasinoApplication.sharedApplication.mediaManager.playClick();
                
        return true;
    }
    
}
