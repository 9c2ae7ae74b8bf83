/*
 * Runs a pick-a-tile bonus round after a purchase and then shows the purchase result. onCreate
 * wires three tiles with random distinct images and click handlers, then init loads each tile's
 * win amount and the number of picks allowed. Each pick reveals the tile's amount and adds it to
 * score. The last pick sends the result to the server for verification and, after delays, shows
 * the values of the unpicked tiles. It then replaces this dialog with PurchaseResultDialog.
 * Verification and retries run separately from that timed sequence, and the result dialog does not
 * wait for them.
 */
package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.slots.SlotsGame;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

public class PurchaseBonusDialog extends Dialog {

    private static final String TAG = PurchaseBonusDialog.class.getCanonicalName();

    /**
     * items, itemsChosen and itemValues are parallel lists indexed by tile position 0 to 2.
     */
    private List<View> items = new ArrayList<>();
    /**
     * Stays 0 until init sets it, so taps before that are ignored.
     */
    private int choicesRemaining=0;
    private BonusGameData bonusGameData;
    private BonusGameResult bonusGameResult;
    private List<Boolean> itemsChosen = new ArrayList<>();
    private List<Long> itemValues = new ArrayList<>();
    private long score = 0L;

    private long purchase;
    private long maxValue;

    protected Context context;

    private List<Integer> bonusImages;
    private final int NUM_VERIFICATION_RETRIES = 5;
    /**
     * Counts down failed verifications: the first five failures each trigger a resend, and the
     * sixth shows the error toast, giving six attempts at most.
     */
    private int verificationRetryCount = NUM_VERIFICATION_RETRIES;
    private Handler verifyRetryTimer = new Handler();

    CasinoApplication core;

    private DialogInterface.OnCancelListener resultDialogListener;

    /**
     * The listener is not attached to this dialog; it is handed to the result dialog, so it fires
     * only when that dialog is cancelled.
     */
    public PurchaseBonusDialog(Context context, BonusGameData bonusGameData, long purchase, long maxValue, DialogInterface.OnCancelListener purchaseDialogListener) {
        super(context, R.style.AppTheme_ProfileModal);
        if(context instanceof Activity){
            this.setOwnerActivity((Activity)context);
        }

        this.core = CasinoApplication.sharedApplication;

        this.bonusGameData = bonusGameData;
        this.context = context;
        this.maxValue = maxValue;
        this.purchase = purchase;

        bonusImages = new ArrayList<>(Arrays.asList(R.drawable.bonus_tile1,R.drawable.bonus_tile2, R.drawable.bonus_tile3,R.drawable.bonus_tile4));

        resultDialogListener = purchaseDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase_bonus);

        items.add(findViewById(R.id.item1));
        items.add(findViewById(R.id.item2));
        items.add(findViewById(R.id.item3));


        // One flag and one value per tile; a tile with no entry in the choice map scores 0.
        itemsChosen.add(false);itemsChosen.add(false);itemsChosen.add(false);
        itemValues.add(0L);itemValues.add(0L);itemValues.add(0L);
        Random random = new Random();
        for (final View item : items) {
            final ImageView tileImage = ((ImageView) item.findViewById(R.id.iv_item_icon));
            // The image list shrinks from 4 to 3 to 2 as each drawn image is removed, so the three
            // tiles always get three different images.
            int n = random.nextInt(bonusImages.size());
            tileImage.setImageResource(bonusImages.get(n));
            if(bonusImages.size() > 0) {
                bonusImages.remove(n);
            }
            final int tileIndex = items.indexOf(item);
            final ImageView coinPop = (ImageView)item.findViewById(R.id.iv_coin_pop);
            final LinearLayout rewardLayout = (LinearLayout)item.findViewById(R.id.ll_reward);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps once the picks are used up or when this tile was already
                    // picked.
                    if(choicesRemaining>0 && !itemsChosen.get(tileIndex)) {
                        animateReveal(tileImage, coinPop, rewardLayout);
                        choicesRemaining--;

                        // record this tile as chosen
                        itemsChosen.set(tileIndex, true);
                        // Choice ids are 1-based tile numbers, matching the keys of the choice map
                        // used in init.
                        bonusGameResult.choiceId.add(tileIndex + 1);
                        score += itemValues.get(tileIndex);

                        // when all choices have been made
                        if (choicesRemaining == 0) {
                            // Verification starts at once on the final pick, while the reveal and
                            // result dialog follow on their own timers.
                            verifyResult();
                        }
                    }
                }
            });
        }

        // initialize winning values for the bonus game
        try {
            // Runs after the listeners are wired. On failure only a toast is shown, and if the
            // exception comes before choicesRemaining is set, every tap is ignored.
            init();
        } catch (SlotsGame.BonusGameCreationException e) {
            Log.e(TAG, "Failed to initialize bonus game: " + e.toString());
            Toast.makeText(context, context.getResources().getString(R.string.bonus_error_create), Toast.LENGTH_LONG).show();
        }
        setCanceledOnTouchOutside(false);
    }

    // close this dialog and show the purchase result
    private void postDialog(){
        // The balance passed on is read at this moment, not when the dialog opened.
        cancel();
        new PurchaseResultDialog(getContext(), core.currentUser.bankAccount.balance, purchase, score, resultDialogListener).show();

    }

    private void init() throws SlotsGame.BonusGameCreationException {

        bonusGameResult = new BonusGameResult();
        bonusGameResult.bonusGameId = bonusGameData.getId();
        bonusGameResult.choiceId = new ArrayList<>();

        // Picks allowed are capped by the three tiles, e.g. 5 choices offered for round 1 still
        // give 3 picks, and 2 choices give 2.
        choicesRemaining = Math.min(items.size(), bonusGameData.getNumChoices().get(1));

        Map<Integer, ? extends ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoice> choiceMap = bonusGameData.getChoices(1);

        // initialize winning values of battle 1
        for (Integer i : new TreeSet<>(choiceMap.keySet())){
            int index = i-1;

            ((TextView) items.get(index).findViewById(R.id.tv_collect_amount_anim)).setText(Utility.formatDecimal(choiceMap.get(i).getWinAmount(), true, true).toUpperCase());

            itemValues.set(index,choiceMap.get(i).getWinAmount());
        }
    }

    /**
     * Success only logs. Each failure waits 10 ms and resends the same result and original JSON
     * until the retry count runs out.
     */
    private RemoteClient.Callback<BonusGameVerifyResult> bonusGameVerifyCallback = new RemoteClient.Callback<BonusGameVerifyResult>() {
        @Override
        public void onSuccess(BonusGameVerifyResult result) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully verified bonus game result.");
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.d(TAG, "Failed to verify bonus game result: " + failure.friendlyMessage);
            if (verificationRetryCount > 0) {
                verificationRetryCount--;
                Toast.makeText(context, context.getResources().getString(R.string.bonus_warning_verify), Toast.LENGTH_SHORT).show();
                verifyRetryTimer.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        core.slotsManager.verifyBonusGame( bonusGameResult,
                                bonusGameData.getOriginalJson(),
                                PurchaseBonusDialog.this.bonusGameVerifyCallback
                        );
                    }
                }, 10L
                );
            } else {
                Log.e(TAG, "Unable to verify bonus game result");
                Toast.makeText(context, context.getResources().getString(R.string.bonus_error_verify), Toast.LENGTH_LONG).show();
            }
        }
    };
    // send the finished result to the server for verification
    private void verifyResult() {
        // get score
        bonusGameResult.score = bonusGameResult.totalWinAmount = score;

        // no multiplier/higher level game in this game mode
        bonusGameResult.multiplier = 1;

        // pass on selected choice to server to verify
        bonusGameResult.modalStartBodyText = "Done";
        core.slotsManager.verifyBonusGame(
                bonusGameResult,
                bonusGameData.getOriginalJson(),
                bonusGameVerifyCallback);

    }


    /**
     * Dims each unpicked tile to 20% opacity over 700 ms, holding the final state, and shows its
     * amount. It closes the dialog 2 s later, which is 3.5 s after the last pick.
     */
    private void animateRejections(){
        for(int i=0;i< items.size();i++) {
            boolean chosen = itemsChosen.get(i);
                if(!chosen){
                    View item = items.get(i);
                    ImageView tileImage = ((ImageView) item.findViewById(R.id.iv_item_icon));
                    LinearLayout rewardLayout = (LinearLayout)item.findViewById(R.id.ll_reward);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, .2f);
                    alphaAnimation.setDuration(700);
                    alphaAnimation.setFillAfter(true);
                    tileImage.startAnimation(alphaAnimation);
                    rewardLayout.setVisibility(View.VISIBLE);
                }
        }
        (new Handler()).postDelayed(new Runnable(){
            @Override
            public void run() {
                postDialog();
            }
        }, 2000);
    }

    /**
     * Plays the coin-pop frame animation and starts the sound event. onClick calls this before
     * decrementing choicesRemaining, so a value of 1 here marks the final pick.
     */
    private void animateReveal(ImageView tileImage, ImageView coin,  LinearLayout rewardLayout){

        coin.setImageResource(-1);
        coin.setImageResource(R.drawable.animation_coin_pop);
        ((AnimationDrawable)coin.getDrawable()).start();
        core.mediaManager.startEventInstance("CoinsWin3.1",0,new float[0], null);
        // The tile fades out over 300 ms. After 1.5 s the sound cue fires and, on the last pick,
        // the other tiles are revealed, and after 6 s the sound stops with a fade-out.
        final boolean lastPick = choicesRemaining == 1;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                core.mediaManager.triggerEventInstanceCue("CoinsWin3.1",0,0);
                if (lastPick) {
                    animateRejections();
                }
            }
        }, 1500);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                core.mediaManager.stopEventInstance("CoinsWin3.1",0, MediaManager.StopMode.ALLOW_FADEOUT);
            }
        }, 6000);

        // The amount is shown as the tile image fades to fully transparent, and fillAfter keeps
        // the image hidden afterwards.
        rewardLayout.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        tileImage.startAnimation(alphaAnimation);

    }

}
