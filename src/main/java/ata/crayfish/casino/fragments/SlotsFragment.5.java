package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.HappyHourInfoDialog;
import ata.crayfish.casino.dialogs.JackpotDialog;
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.utility.GameUpdater;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.TooltipView;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.ServerBundle;
import ata.kollage.AnimationException;
import ata.kollage.Kollage;

import itembox.crayfish.x.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate, LoginUser.GroupUpdateListener {
    private static final String TAG = SlotsFragment.class.getCanonicalName();

    private SlotsGame game;

    private NavBar navBar;

    private TextView bet;
    private TextView lines;
    private TextView totalBet;

    private ImageButton buttonSpin;

    private ScheduledExecutorService slotsWorkers = Executors.newScheduledThreadPool(2);
    private ScheduledFuture<?> pollFuture;
    private Runnable updaterPoll;

    private SlotRoomView slotRoom;
    private SlotRuleSet slotRuleSet;
    private SlotTournament tournament;
    private UserLeaderboardInfo currentLeaderboard;

    private int winType = 0;
    private int freeSpins;
    private long previousBiggestWin;

    private boolean pauseSpin = false;
    private boolean autoSpin = false;
    private boolean freeSpinInitialized = false;
    private boolean processingSpinResult = false;
    private boolean viewingModal = false;
    private int lastActionTimeStamp;

    private Jackpot jackpot;
    private int lastJackpotUpdateTimestamp;
    private float jackpotScale;
    private int pandoraMode;

    private SlotMachineConfig config;

    private int currentLines;

    private long currentBet;

    private List<BetLevel> betLevels;

    private int betLevelIndex;
    private int maxBetLevelIndex;

    private SlotResult lastSlotResult;

    private Set<Integer> players;

    private Map<Integer, Set<String>> animationErrors;

    private RemoteClient.Callback<List<ServerBundle>> reviewBundleCallback;

    RemoteClient.Callback<Leaderboard> getLeaderboardCallback;

    private void showOutOfChips() {
        int balanceToAward = 0;
        boolean pointOperated = slotRuleSet.isPointOperated();
        boolean bonusPoint = pointOperated || game.runningBonusGame;
        // In point-operated rooms or during a bonus game, no chip cost is offered. Otherwise the
        // cost is ten full max-bet spins: maxBet 100 × 20 lines × 10 = 20000.
        long maxBetCost = bonusPoint ? 0 : slotRuleSet.maxBet * slotRuleSet.maxLines * 10;
        long pointsToAward = (bonusPoint) ? 5 : 0;
        // Point-operated rooms replace the flat 5 points with three full max-bet spins: 100 × 20 ×
        // 3 = 6000.
        if (pointsToAward > 0 && slotRuleSet.isPointOperated()) {
            pointsToAward = slotRuleSet.maxBet * slotRuleSet.maxLines * 3;
        }
        ViewUtils.showOutOfChipsDialog(this, core, navBar, (int) maxBetCost, (int) pointsToAward);
    }

    /**
     * A review bundle is offered only if one is available, the app is unrated and the dialog was
     * never dismissed. Otherwise the plain out-of-chips dialog is shown.
     */
    private void onBroke() {
        core.metricsManager.pingEvent(R.string.metrics_store_slotmachine_broke_start);
        if (core.currentUser.bundleAvailable && !Appirater.hasRated(context) && !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("review_chips_dialog_dismissed", false)) {
            core.bundleManager.getBundles(1, reviewBundleCallback);
        }else {
            showOutOfChips();
        }
    }

    CountDownTimer leaderboardTimeRemaining;

    private final GameUpdater.ActionListener actionListener;

    @Override
    public void onLeaderboardClick() {
        // A running tournament takes precedence over the regular leaderboard. If neither exists,
        // the click does nothing.
        if (tournament != null) {
            core.leaderboardManager.getLeaderboard(2,
                    tournament.leaderboardType, getLeaderboardCallback);
        }else if (currentLeaderboard != null) {
            core.leaderboardManager.getLeaderboard(2,
                    currentLeaderboard.type, getLeaderboardCallback);
        }
    }

    @Override
    public void onHappyHourDialogClick() {
        if(getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableAutoSpin();
                    HappyHourInfoDialog dialog = new HappyHourInfoDialog((MainActivity) getActivity());
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onSeatClicked(final Integer userId) {
        // A null userId means an empty seat, which opens the invite flow instead of a profile.
        if(userId != null) {
            core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_usertile);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableAutoSpin();
                    // Profile and message actions need MainActivity and run only while resumed. On
                    // other activities the listener is null.
                    final ProfilePreviewDialog.ProfilePreviewDialogListener userOptionsListener = getActivity() instanceof MainActivity ? new ProfilePreviewDialog.ProfilePreviewDialogListener() {
                        @Override
                        public void onViewProfile(int userId) {
                            if(isResumed()) {
                                ((MainActivity) getActivity()).showUserProfile(userId);
                            }
                        }

                        @Override
                        public void onSendMessage(final int userId) {
                            if(isResumed()) {
                                ((MainActivity) getActivity()).showConversation(userId);
                            }
                        }
                    } : null;
                    // The dialog takes a list, so the player set is copied into one.
                    List<Integer> player = new ArrayList<Integer>();
                    player.addAll(players);
                    final ProfilePreviewDialog dialog = new ProfilePreviewDialog(getActivity(), userId, userOptionsListener, player, 1);
                    dialog.show();
                }
            });
        }else if (getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableAutoSpin();
                    ((MainActivity)getActivity()).showInGameInvite();
                }
            });
        }
    }

    @Override
    public void onHelpClicked() {
        core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_help);
        if(getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableAutoSpin();
                }
            });
            ((MainActivity) getActivity()).showSlotsHelp(slotRuleSet.id);
            game.disableHelp(500);
        }
    }

    @Override
    public void onReelDownSwiped() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSpinButtonClicked(false);
            }
        });
    }

    @Override
    public void onEndJackpotAnimation() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // winType is parsed from a string, and parseInt throws if it is not numeric. Type
                // 4 shows the points amount with the flag true. Types 3 and 5 show the chip amount
                // with the flag false. Other types show no dialog but still refresh the jackpot.
                int winType = Integer.parseInt(lastSlotResult.winType);
                if(winType == 4) {
                    new JackpotDialog(getActivity(), lastSlotResult.winPointsAmount, true, null).show();
                }else if(winType == 3 || winType == 5) {
                    new JackpotDialog(getActivity(), lastSlotResult.winAmount, false, null).show();
                }
                game.updateJackpot((long) (lastSlotResult.jackpot.value*jackpotScale));
            }
        });
    }

    /**
     * Scale is the highest unlocked bet level inside [minBet, maxBet] divided by maxBet. With an
     * unlocked level of 50 and maxBet 200 the scale is 0.25. Levels must exceed 1 to count.
     * Without a tech tree the result is 1/maxBet, and the method runs again after login if the
     * fragment is resumed.
     */
    private float updateJackpotScale() {
        long unlockedBet = 1;
        if(core.techTree != null && core.techTree.getBetLevels() != null) {
            for(BetLevel level : core.techTree.getBetLevels()) {
                if(level.betAmount >= slotRuleSet.minBet && level.betAmount <= slotRuleSet.maxBet
                        && core.currentUser.hasUserAchievement(level.unlockAchievementId, level.unlockAchievementLevel) &&
                        level.betAmount > unlockedBet) {
                    unlockedBet = level.betAmount;
                }
            }
        }else {
            core.runAfterLogin(new Runnable() {
                public void run() {
                    if(isResumed()) {
                        updateJackpotScale();
                    }
                }
            });
        }
        return unlockedBet/((float) slotRuleSet.maxBet);
    }

    @Override
    public void addAnimationError(AnimationException e) {
        Log.d(TAG, "Animation error.");
        // Names are grouped by error type. The set drops repeated names.
        if(animationErrors.get(e.getType()) == null) {
            animationErrors.put(e.getType(), new HashSet<String>());
        }
        animationErrors.get(e.getType()).add(e.getName());
    }

    @Override
    public void showAnimationErrors() {
        // The dialog appears only in the "devo" realm. Errors are cleared in both branches, so
        // each batch is handled once.
        if(!animationErrors.isEmpty()) {
            if(core.metaData.realm().equals("devo")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = "Animation errors:";
                        for(Integer typeKey : animationErrors.keySet()) {
                            message += "\n" + AnimationException.getTypeName(typeKey) + ":";
                            for(String kollageName :animationErrors.get(typeKey)) {
                                message += "\n\t" + kollageName;
                            }
                        }
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setTitle("Animation errors")
                                .setMessage(message)
                                .setNeutralButton("OK", null)
                                .show();
                        animationErrors.clear();
                    }
                });
            }else {
                animationErrors.clear();
            }
        }
    }


    /**
     * The guard keeps keep-screen-on and stop-keeping-screen-on calls paired.
     */
    private void enableAutoSpin() {
        if(!autoSpin) {
            autoSpin = true;
            if(getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).keepScreenOn();
            }
            setSpinButtonResource();
        }
    }

    private void disableAutoSpin() {
        if(autoSpin) {
            autoSpin = false;
            if(getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).stopKeepingScreenOn();
            }
            setSpinButtonResource();
        }
    }

    private void setSpinButtonResource() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Auto-spin styling takes precedence over the diamond style.
                if(autoSpin) {
                    buttonSpin.setBackgroundResource(R.drawable.button_spin_x_plus_auto);
                }else if(pandoraMode != 0){
                    buttonSpin.setBackgroundResource(R.drawable.button_diamond_spin);
                }else {
                    buttonSpin.setBackgroundResource(R.drawable.button_spin_x_plus);
                }
            }
        });
    }

    /**
     * Runs only when nothing else is in progress. freeSpins must be zero, so auto-spin never fires
     * during free spins.
     */
    private void autoSpinLogic() {
        if (autoSpin && freeSpins == 0 && game.isInitialized() && !game.isSpinning() &&
            !game.isAnimating() && !processingSpinResult && !viewingModal && isResumed() &&
            !freeSpinInitialized) {
            processingSpinResult = true;
            core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_spin);
            if(slotRuleSet != null && currentBet == slotRuleSet.maxBet && currentLines == slotRuleSet.maxLines){
                core.metricsManager.pingEvent(R.string.metrics_slots_spin_auto_max);
            }
            core.metricsManager.pingEvent(R.string.metrics_slots_spin_auto);
            spin();
        }
    }

    private void onSpinButtonClicked(boolean isMaxbet) {
        if (game.isInitialized() &&
            !game.isSpinning() &&
            !game.isAnimating() && !processingSpinResult && !viewingModal && isResumed() &&
            !freeSpinInitialized) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The auto-spin tooltip is shown once. The flag is committed synchronously, so it is
            // stored before the tooltip appears.
            if(!sharedPreferences.getBoolean("reminder_autospin", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("reminder_autospin", true);
                editor.commit();
                ((TooltipView)getView().findViewById(R.id.tutorial_autospin)).showWithTimeout();
            }
            // Set before anything else, so repeated taps and auto-spin are ignored while this spin
            // is in flight.
            processingSpinResult = true;
            // force maxbet for diamond spin
            if (pandoraMode != 0) {
                isMaxbet = true;
            }
            if(isMaxbet) {
                core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_maxbet);
                core.metricsManager.pingEvent(R.string.metrics_slots_spin_max);
            }else {
                core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_spin);
            }
            core.metricsManager.pingEvent(R.string.metrics_slots_spin);
            core.mediaManager.startEventOneShot(config.getAudio().getSpinButtonPressed());
            // Free Spin
            if (freeSpins > 0) {
                startFreeSpins(slotRoom.betAmount, slotRoom.numLines, true);
            } else {
                if(isMaxbet) {
                    long chips;
                    if(slotRuleSet.isPointOperated()) {
                        chips = core.currentUser.bankAccount.points;
                    }else {
                        chips = core.currentUser.bankAccount.balance;
                    }
                    // Max bet spends the most the balance allows. With at least maxLines × minBet
                    // it plays every line and picks the bet; below that it picks lines at min bet.
                    // For example, maxLines 20, minBet 10, maxBet 100 and 900 chips: 200 is
                    // covered, 2000 is not, so all 20 lines are played at a lower level.
                    if (chips >= slotRuleSet.getMaxLines()*slotRuleSet.getMinBet()) {
                        // lines
                        currentLines = slotRuleSet.getMaxLines();
                        // wager
                        if (chips >= slotRuleSet.getMaxLines()*slotRuleSet.getMaxBet()) {
                            // Maxbet
                            if(betLevels != null) {
                                betLevelIndex = maxBetLevelIndex;
                                currentBet = betLevels.get(betLevelIndex).betAmount;
                            }else {
                                currentBet = slotRuleSet.getMaxBet();
                            }
                        } else {
                            if(betLevels != null) {
                                // Walks the bet levels down from the highest unlocked one and
                                // takes the first that covers every line. With levels 100, 50, 25
                                // and 10, 20 lines and 900 chips, 50 × 20 = 1000 is too much and
                                // 25 × 20 = 500 fits, so the bet is 25. If no level fits,
                                // currentBet keeps its old value.
                                for(int i = maxBetLevelIndex; i >= 0; --i) {
                                    BetLevel level = betLevels.get(i);
                                    if(chips >= level.betAmount*slotRuleSet.getMaxLines()) {
                                        currentBet = level.betAmount;
                                        break;
                                    }
                                }
                            }else {
                                currentBet = slotRuleSet.getMinBet();
                            }
                        }

                    } else {
                        if (chips < slotRuleSet.getMinBet()*slotRuleSet.getMinLines()) {
                            onBroke();
                            // Cleared on this path because no spin follows, so later taps are not
                            // blocked.
                            processingSpinResult = false;
                            return;
                        } else {
                            // Minbet
                            currentBet = slotRuleSet.getMinBet();
                            // as many lines as the balance covers at min bet
                            currentLines = (int)(chips/slotRuleSet.getMinBet());
                        }
                    }
                    lines.setText(String.valueOf(currentLines));
                    bet.setText(Utility.formatDecimal(currentBet, true, true).toUpperCase());
                    totalBet.setText(String.valueOf(currentLines*currentBet));
                }

                spin();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(core.isLoggedIn()) {
            // Activity tracking starts only when both room and ruleset are known.
            // previousBiggestWin snapshots the user's best win at entry.
            if(slotRuleSet != null && slotRoom != null) {
                GameActivity activity = GameActivity.createActivity(GameChoice.SLOT_MACHINE, slotRuleSet.getId(), slotRoom.instanceId);
                core.currentLocalActivity = activity;
                core.currentUser.setActivity(activity);
                previousBiggestWin = core.currentUser.slotWinningsBiggest;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the poll workers. The field is nulled, so the executor is not reused after
        // destruction.
        if (slotsWorkers != null) {
            slotsWorkers.shutdownNow();
            slotsWorkers = null;
        }

        if(core.isLoggedIn()) {
            core.currentLocalActivity = null;
            core.slotsManager.signalJackpotChanged();
            // Audio events are stopped with fade-out, so sounds still playing do not outlive the
            // screen.
            if(config != null) {
                core.mediaManager.stopEventInstance(config.audio.spinEvent,
                        0,
                        MediaManager.StopMode.ALLOW_FADEOUT);
                core.mediaManager.stopEventInstance(config.audio.bigWin,
                        0,
                        MediaManager.StopMode.ALLOW_FADEOUT);
                core.mediaManager.stopEventInstance(config.audio.bonusTileRamp,
                        0,
                        MediaManager.StopMode.ALLOW_FADEOUT);
            }
            if (game != null) {
                game.stopFreeSpinAnimation();
            }
        }
        // The animation bundle is unloaded even when the user is logged out.
        if(config != null) {
            Kollage.unloadBundle("kollage/"+config.getAnimationFiles().getAnimation());
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).interruptible = true;
        lastActionTimeStamp = core.getCurrentServerTime();
        // lastActionId is set from the room before the listener is registered, so updates continue
        // from the room's last known action. onStop removes the listener.
        if(slotRoom != null && updater != null) {
            updater.lastActionId = slotRoom.lastActionId;
            updater.addListener(actionListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity)getActivity()).interruptible = false;
        endFreeSpins(true);
        if(updater != null) {
            updater.removeListener(actionListener);
        }
        if(leaderboardTimeRemaining != null) {
            leaderboardTimeRemaining.cancel();
            leaderboardTimeRemaining = null;
        }
        disableAutoSpin();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pollFuture != null && !pollFuture.isCancelled()) {
            pollFuture.cancel(true);
        }
        // Records that a spin was under way when the fragment paused.
        if (game != null && game.isInitialized() && game.isSpinning()) {
            pauseSpin = true;
        }
        disableAutoSpin();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked first so a resume never schedules a second poller while one is still running.
        // The poller starts immediately and repeats every second. onPause cancels it.
        if (pollFuture == null || pollFuture.isCancelled()) {
            pollFuture = slotsWorkers.scheduleAtFixedRate(updaterPoll, 0, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Room and ruleset are saved as JSON under "room" and "ruleset". On a ModelException the
        // error is logged and the state is saved without them.
        if(slotRoom != null && slotRuleSet != null) {
            try {
                outState.putString("room", slotRoom.convertToJSON().toString());
                outState.putString("ruleset", slotRuleSet.convertToJSON().toString());
            } catch (ModelException e) {
                DebugLog.e(TAG, "Error saving instance state", e);
            }
        }
    }

    /**
     * The jackpot grows locally between server updates by rate × elapsed server seconds. Rate 3
     * over 10 seconds adds 30. The first call only records the timestamp. The displayed value is
     * scaled to the player's highest unlocked bet.
     */
    private void updateJackpot() {
        if(jackpot != null) {
            if(lastJackpotUpdateTimestamp > 0) {
                int elapsedTime = core.getCurrentServerTime() - lastJackpotUpdateTimestamp;
                // elapsedTime is widened to long before multiplying, so the product is computed in
                // long arithmetic.
                jackpot.value += jackpot.rate*(long)elapsedTime;
            }
            lastJackpotUpdateTimestamp = core.getCurrentServerTime();
            game.updateJackpot((long) (jackpot.value*jackpotScale));
        }
    }
}
