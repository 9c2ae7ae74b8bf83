/*
 * Shows a slot tournament popup with the tournament description, up to three reward amounts,
 * header images and a live countdown to the end time. It then offers either leaderboard and play
 * buttons or an unlock purchase button, depending on whether the user holds the machine's unlock
 * achievement. onCreate builds the views and starts a CountDownTimer, and onCancel stops it; the
 * exit, leaderboard, play and failed-purchase paths all call cancel(). A purchase reports back
 * through unlockCallback, which stores the returned achievements on the current user and swaps in
 * the regular buttons through showRegularButtons.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.PurchaseMachinePacket;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SlotTournamentDialog extends Dialog implements DialogInterface.OnCancelListener {

    private static final String TAG = SlotTournamentDialog.class.getCanonicalName();

    private final CasinoApplication core;
    private final SlotTournament tournament;

    private CountDownTimer timeRemaining;
    private ProgressBar loadingIndicator;

    private final MainActivity activity;

    public SlotTournamentDialog(MainActivity activity, SlotTournament tournament) {
        super(activity, R.style.AppTheme_ProfileModal);
        this.core = CasinoApplication.sharedApplication;
        this.activity = activity;
        this.tournament = tournament;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_slot_tournament);

        // The rule set is looked up by the tournament's machine id, and the machine counts as
        // unlocked when the user holds the rule set's unlock achievement at its unlock level.
        final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(tournament.slotMachineId);
        boolean isSlotUnlocked = core.currentUser.hasUserAchievement(ruleSet.unlockAchievementId, ruleSet.unlockAchievementLevel);

        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading);

        // endDate is in seconds, so it is scaled by 1000L to get the milliseconds Date expects.
        Date date = new Date(tournament.endDate * 1000L);
        final String hour = new SimpleDateFormat("h a").format(date).toUpperCase();

        final TextView descText = (TextView) findViewById(R.id.tv_desc);
        descText.setText(tournament.description.toUpperCase());

        // Remaining time is computed in seconds from server time and then turned into
        // milliseconds, e.g. endDate 10,000 and server time 9,400 gives 600 s, or 600,000 ms. The
        // timer then ticks once per second.
        long timeRemainingMs = (tournament.endDate - core.getCurrentServerTime()) * 1000L;

        timeRemaining = new CountDownTimer(timeRemainingMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The tick argument is ignored; updateTimer reads the server clock again, so the
                // text follows server time rather than the timer's own count.
                updateTimer();

            }

            @Override
            public void onFinish() {
                updateTimer();
            }
        }.start();

        // There are three fixed place slots, indexed 0 to 2 for first to third place.
        final TextView[] placeTvs = new TextView[3];
        final View[] containers = new View[3];

        placeTvs[0] = (TextView) findViewById(R.id.tv_place_1);
        placeTvs[1] = (TextView) findViewById(R.id.tv_place_2);
        placeTvs[2] = (TextView) findViewById(R.id.tv_place_3);

        containers[0] = (View) findViewById(R.id.ll_place_1);
        containers[1] = (View) findViewById(R.id.ll_place_2);
        containers[2] = (View) findViewById(R.id.ll_place_3);

        // A slot is shown only if a reward exists at that index. A list of two rewards shows
        // places one and two and hides the third, and an empty list hides all three.
        for (int i = 0; i < placeTvs.length; i++) {
            if (tournament.rewards.size() > i) {
                placeTvs[i].setText(Utility.formatDecimal(tournament.rewards.get(i), true, 5, 2));
                containers[i].setVisibility(View.VISIBLE);
            } else {
                containers[i].setVisibility(View.GONE);
            }
        }

        ImageView tournamentHeader = (ImageView) findViewById(R.id.iv_tournament_header);
        // The asset name comes from the machine id, so machine 7 loads "tournament_header_7".
        core.assetManager.setDrawable(tournamentHeader, ("tournament_header_" + tournament.slotMachineId), 0);

        ImageView slotHeader = (ImageView) findViewById(R.id.iv_slot_header);
        core.assetManager.setDrawable(slotHeader, ("slot_logos/slot_logo_" + tournament.slotMachineId), 0);

        // The layout must give this image an AnimationDrawable, because the cast on the next line
        // throws otherwise.
        ImageView hotImage = (ImageView) findViewById(R.id.iv_tournament_title);
        ((AnimationDrawable) hotImage.getDrawable()).start();

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlotTournamentDialog.this.cancel();
            }
        });

        // Unlocked machines get the leaderboard and play buttons; locked ones get the unlock panel
        // instead.
        if (isSlotUnlocked) {
            showRegularButtons();
        } else {

            //CONVERT TO UNLOCK
            findViewById(R.id.ll_button_container).setVisibility(View.GONE);
            findViewById(R.id.fl_unlock).setVisibility(View.VISIBLE);

            // A null price means the level has no purchase price, so the purchase message is
            // hidden and no buy listener is set.
            final Integer purchasePrice = core.techTree.getAchievementSet(ruleSet.unlockAchievementId).getPurchasePrice(ruleSet.unlockAchievementLevel);

            TextView btnText = (TextView) findViewById(R.id.btn_message);
            if (purchasePrice != null) {
                btnText.setText("PLAY NOW FOR "+purchasePrice);

                findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The balance is checked locally before any request. When it is short, the
                        // out-of-chips dialog receives the price; otherwise the spinner stays
                        // visible until unlockCallback hides it.
                        if (core.currentUser.bankAccount.points >= purchasePrice) {
                            loadingIndicator.setVisibility(View.VISIBLE);
                            core.slotsManager.purchaseSlotMachine(ruleSet.getId(), unlockCallback);
                        } else {
                            ViewUtils.showOutOfChipsDialog(activity, core, null, 0L, purchasePrice);
                        }

                    }
                });
            } else {
                findViewById(R.id.ll_purchase_message).setVisibility(View.GONE);
            }

        }

        setCanceledOnTouchOutside(true);
        // Registering this dialog as its own cancel listener is what stops the countdown when any
        // path cancels it.
        setOnCancelListener(this);
    }

    /**
     * The value is clamped at zero so that a final tick or finish after the end time never shows a
     * negative time.
     */
    private void updateTimer() {
        long timeRemainingSeconds = tournament.endDate - core.getCurrentServerTime();
        if (timeRemainingSeconds < 0)
            timeRemainingSeconds = 0;
        ((TextView) findViewById(R.id.tv_tournament_time_text)).setText(Utility.formatHHMMSS(timeRemainingSeconds));
    }

    /**
     * Called from onCreate for unlocked machines and from unlockCallback after a purchase; it
     * swaps the panels and attaches the two button listeners.
     */
    private void showRegularButtons() {
        findViewById(R.id.ll_button_container).setVisibility(View.VISIBLE);
        findViewById(R.id.fl_unlock).setVisibility(View.GONE);

        findViewById(R.id.btn_leaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request only starts here; the dialog cancels right after, so the result is
                // shown through the activity, not this dialog.
                core.leaderboardManager.getLeaderboard(2, tournament.leaderboardType, new RemoteClient.Callback<Leaderboard>() {
                    @Override
                    public void onSuccess(Leaderboard response) throws RemoteClient.FriendlyException {
                        activity.showLeaderboardDetails(tournament.title, response);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        Toast.makeText(activity, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                    }
                });

                SlotTournamentDialog.this.cancel();
            }
        });

        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule set is fetched again at click time rather than reusing the one from
                // onCreate.
                final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(tournament.slotMachineId);

                core.slotsManager.joinRoom(activity, ruleSet, null, null, new SlotsManager.SlotsCallback() {
                    @Override
                    public void onSuccess(SlotRoomView response) throws RemoteClient.FriendlyException {
                        activity.replaceMainFragmentAndClearTop(new SlotsFragment(response, ruleSet), 203);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        Toast.makeText(activity, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                // The dialog closes at once, without waiting for the join result.
                SlotTournamentDialog.this.cancel();
            }
        });
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the countdown so no further ticks update views of a closed dialog.
        timeRemaining.cancel();
        timeRemaining = null;
    }

    //Callback from purchase button
    RemoteClient.Callback<PurchaseMachinePacket> unlockCallback = new RemoteClient.Callback<PurchaseMachinePacket>() {
        // Each returned achievement is written into the user's map by id, replacing any older
        // entry. The later unlock checks then see the purchase, and the button panel changes
        // without reopening the dialog.
        @Override
        public void onSuccess(PurchaseMachinePacket response) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully purchased slot machine " + response.toString());
            loadingIndicator.setVisibility(View.GONE);
            for (UserAchievement ua : response.userAchievements) {
                core.currentUser.userAchievements.put(ua.id, ua);
            }

            showRegularButtons();
        }

        @Override

        public void onFailure(RemoteClient.Failure failure) {
            // On failure the spinner is hidden, the server's message is shown as a toast and the
            // dialog is closed.
            loadingIndicator.setVisibility(View.GONE);
            Log.d(TAG, "Failed to purchase " + failure.reason);
            Toast.makeText(getContext(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            SlotTournamentDialog.this.cancel();
        }

    };
}
