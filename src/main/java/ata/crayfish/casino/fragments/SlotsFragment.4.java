package ata.crayfish.casino.fragments;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.HappyHourInfoDialog;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.widgets.BonusHeaderBar;
import ata.crayfish.casino.widgets.ChatPreviewBar;
import ata.crayfish.casino.widgets.DiamondProgressBar;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.SlotLevelProgressBar;
import ata.crayfish.models.GenericUser;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate, LoginUser.GroupUpdateListener {

    private void showWelcomeDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Shown once per install and only on point-operated machines. The flag is saved before the
        // dialog opens.
        if (slotRuleSet.isPointOperated() && !prefs.getBoolean("diamond_machine_played", false)) {
            prefs.edit().putBoolean("diamond_machine_played", true).apply();
            new HappyHourInfoDialog(getActivity()).show();
        }
    }

    // Start animation to collect user icons
    private void tryAnimateCollectItems(final boolean actionOnWin) {
        try {
            synchronized (delayedItemCollects) {
                Iterator<SlotGameAction> iterator = delayedItemCollects.iterator();
                while (iterator.hasNext()) {
                    SlotGameAction nextAction = iterator.next();
                    // Collects whose id is at or after the pending reward action belong to the
                    // next round. They stay queued, not removed, until resetItemRewards clears
                    // itemRewardAction.
                    if (null != itemRewardAction && nextAction.id >= itemRewardAction.id) {
                        continue;
                    }
                    JSONObject json = nextAction.data;
                    final int newUserId = json.getInt("user_id");
                    int totalItemsCollected = json.getInt("total_items_collected");
                    // total_items_collected counts from 1, so the third item lands in
                    // itemUserIDs[2].
                    itemUserIDs[totalItemsCollected - 1] = newUserId;
                    synchronized (itemCollectAnimating) {
                        // The counter is raised before the animation starts.
                        // tryAnimateCollectItemReward then waits until every collect callback has
                        // lowered it again.
                        itemCollectAnimating = itemCollectAnimating + 1;
                    }
                    game.collectItem(newUserId, totalItemsCollected, (core.currentUser.userId == newUserId), new Runnable() {
                        @Override
                        public void run() {
                            synchronized (itemCollectAnimating) {
                                itemCollectAnimating = itemCollectAnimating - 1;
                            }
                            // Every finished collect retries the reward. Only the last one gets
                            // past the itemCollectAnimating > 0 check.
                            tryAnimateCollectItemReward(actionOnWin);
                        }
                    });
                    iterator.remove();
                }
            }
        }
        catch (JSONException exception) {

        }
    }

    /**
     * Returns true only if the reward animation was started. It returns false while the reels
     * spin, when no reward action is pending, or while collects are still animating.
     */
    private boolean tryAnimateCollectItemReward(final boolean actionOnCollect) {
        if (game.isSpinning() || null == itemRewardAction) {
            // We still have to spin or there's no reward
            return false;
        }
        synchronized (itemCollectAnimating) {
            if (itemCollectAnimating > 0) {
                // Some items haven't been collected yet
                return false;
            }
        }

        // viewingModal is set before the animation when a modal will follow it. Otherwise a toast
        // announces the reward.
        if (willShowItemModal()) {
            viewingModal = true;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "All " + config.getItemName() + "s collected", Toast.LENGTH_LONG).show();
                }
            });
        }
        game.animateItemReward(itemUserIDs, new Runnable() {
            @Override
            public void run() {
                if (willShowItemModal()) {
                    showItemRewardModal(actionOnCollect);
                } else {
                    resetItemRewards();
                    tryAnimateCollectItems(actionOnCollect);
                }
            }
        });
        return true;
    }

    /**
     * This returns the item progress, the collect counter, the reward action and the collector IDs
     * to their empty state.
     */
    private void resetItemRewards() {
        game.setItemProgress(0, 0);
        synchronized (itemCollectAnimating) {
            itemCollectAnimating = 0;
        }
        itemRewardAction = null;

        for (int i = 0; i < itemUserIDs.length; i++) {
            itemUserIDs[i] = null;
        }
    }

    public void postSpin() {
        if (lastSlotResult.winResults.length() > 0) {
            game.animateWin(lastSlotResult.winLines);
        }
        processingSpinResult = false;

        if (null != config.getAudio() && null != config.getAudio().getTileEvents()) {
            String spinWinSound = (String) config.getAudio().getTileEvents().get(lastSlotResult.biggestWinTile);
            if (null != spinWinSound) {
                // The event parameter is 1.0 when a wild took part in the win and 0.0 otherwise.
                core.mediaManager.startEventOneShot(spinWinSound, new float[]{(lastSlotResult.usedWild) ? 1.0f : 0.0f});
            }
        }

        // Only one follow-up runs per spin, in priority order: item reward modal, then achievement
        // unlock, then bet unlock. Each of them sets leavingLayer, which cancels auto spin below.
        if (!leavingLayer) {
            if (willShowItemModal()) {
                tryAnimateCollectItems(true);
                tryAnimateCollectItemReward(true);
                leavingLayer = true;
            } else if (null != unlockAchievement) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUnlockAchievementModal(true);
                    }
                });
                leavingLayer = true;
            } else if (null != betUnlockAchievement) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBetUnlockAchievementModal(true);
                    }
                });
                leavingLayer = true;
            } else {
                tryAnimateCollectItems(true);
                tryAnimateCollectItemReward(true);
            }
        }

        if (!leavingLayer) {
            if (autoSpin && null != getView()) {
                getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoSpinLogic();
                    }
                }, (lastSlotResult.winResults.length() > 0) ? 1500 : 750);
            }
        } else {
            viewingModal = true;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPandoraProgress(lastSlotResult.pandoraProgress, false);
            }
        });
    }

    public void updateMachine() {
        navBar.updateBalance();

        postRunnable(new Runnable() {
            @Override
            public void run() {
                game.updateWinnings(core.currentUser.userId, runningTotalWinnings);

                // winType 1 runs the normal win animation and 2 the big win animation. Any other
                // value shows none.
                switch (winType) {
                    case 1:
                        game.runWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
                        break;
                    case 2:
                        game.runBigWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
                        break;
                }
                if (tournament != null) {
                    updateMachineLeaderboard(lastSlotResult.tournamentInfo, lastSlotResult.winAmount);
                } else if (null != lastSlotResult.leaderboardInfo && 0 < lastSlotResult.leaderboardInfo.size()) {
                    updateMachineLeaderboard(lastSlotResult.leaderboardInfo.get(0), lastSlotResult.winAmount);
                } else {
                    // Passing null clears the leaderboard display.
                    updateMachineLeaderboard(null, -1);
                }
            }
        });

        // previousBiggestWin is loaded from the user's record in spin(). Beating it animates the
        // new record and creates a default share reward once, of type 1 with no balance or points.
        if (lastSlotResult.winAmount > previousBiggestWin) {
            game.newBiggestWinAnimation(lastSlotResult.winAmount);
            previousBiggestWin = lastSlotResult.winAmount;

            if (shareReward == null) {
                shareReward = new ShareReward();
                shareReward.rewardType = 1;
                shareReward.rewardBalance = 0;
                shareReward.rewardPoints = 0;
            }
        }

        if (winType == 2) {
            final Animation shakeButton = AnimationUtils.loadAnimation(context.getApplicationContext(),
                    R.anim.twirl_spin_button);
            buttonSpin.startAnimation(shakeButton);
        }

        // While free spins remain the machine stays in free-spin mode. Otherwise the mode ends,
        // and if the free-spin run paid out, the community bonus modal opens. Setting leavingLayer
        // holds back the modals and auto spin that postSpin checks it for.
        if (freeSpins > 0) {
            startFreeSpins(slotRoom.betAmount, slotRoom.numLines, true);
        } else {
            endFreeSpins(true);
            if (lastSlotResult.freeSpinsWinningsTotal > 0 && getActivity() instanceof MainActivity) {
                leavingLayer = true;
                boolean facebookLinked = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("facebook_linked", false);
                ((MainActivity) getActivity()).showCommunityBonusModal(lastSlotResult.freeSpinsWinningsTotal,
                        null, shareReward, facebookLinked, new ModalListener() {
                            @Override
                            public void onModalClosed() {
                                returnToSlotsLayer(true);
                            }
                        });
            }
        }
    }

    // Given the new leaderboard info, updates leaderboard UI
    private void updateMachineLeaderboard(final UserLeaderboardInfo leaderboardInfo, long biggestTournamentValue) {
        // A rank of 0 means the user is unranked, so nothing is shown.
        if (null == leaderboardInfo || 0 == leaderboardInfo.rank) {
            game.clearLeaderboard();
            return;
        }

        currentLeaderboard = leaderboardInfo;
        ArrayList<LeaderboardUser> neighbors = null;

        LeaderboardUser currentuser = new LeaderboardUser();
        currentuser.userId = core.currentUser.getUserId();
        currentuser.rank = leaderboardInfo.rank;
        currentuser.value = leaderboardInfo.value;

        if (null != leaderboardInfo.neighbors) {
            // Insert into neighbors
            int numNeighbors = 5;
            // Centres a five-entry window on the user. The offset is the user's rank minus the
            // first neighbour's rank, so the index math relies on neighbour ranks being
            // consecutive. Example: first neighbour rank 10, user rank 20 gives a start of 10 - 2
            // = 8 and an end of 13.
            int newRankStart = (leaderboardInfo.rank - leaderboardInfo.neighbors.get(0).rank) - numNeighbors / 2;
            int newRankEnd = newRankStart + numNeighbors;
            // A window running off either end is shifted back inside rather than cut short. The
            // final clamp to 0 only matters when there are fewer than five neighbours.
            if (newRankStart < 0) {
                newRankEnd -= newRankStart;
                newRankStart = 0;
            }
            if (newRankEnd > leaderboardInfo.neighbors.size()) {
                newRankStart += leaderboardInfo.neighbors.size() - newRankEnd;
                newRankEnd = leaderboardInfo.neighbors.size();
            }
            if (newRankStart < 0) {
                newRankStart = 0;
            }
            neighbors = new ArrayList<>(leaderboardInfo.neighbors.subList(newRankStart, newRankEnd));
            // The user goes in at their rank's offset within the window, or at the front if they
            // rank above it. Example: window starting at rank 18 and user rank 20 gives index 2.
            if (leaderboardInfo.rank < neighbors.get(0).rank) {
                neighbors.add(0, currentuser);
            } else {
                neighbors.add(leaderboardInfo.rank - neighbors.get(0).rank, currentuser);
            }
        } else {
            neighbors = new ArrayList<>();
            neighbors.add(currentuser);
        }

        ArrayList<GenericUser> usersList = new ArrayList<>();
        ArrayList<Integer> userIdList = new ArrayList<>();
        ArrayList<Integer> rankList = new ArrayList<>();
        ArrayList<Long> valueList = new ArrayList<>();

        for (LeaderboardUser user : neighbors) {
            usersList.add(user);
            userIdList.add(user.userId);
            rankList.add(user.rank);
            valueList.add(user.value);
        }
        if (null != tournament) {
            updateMachineLeaderboardMaxWinnings(tournament.rewards.get(0));
        } else if (null != leaderboardInfo.rewards) {
            updateMachineLeaderboardMaxWinnings(leaderboardInfo.rewards.get(0));
        }
        boolean useBorderColor = false;

        // Check if it's a tournament and the user really did setup his best previous score so far
        if (null != tournament && biggestTournamentValue > this.biggestTournamentValue) {
            useBorderColor = true;
        }

        // A lower rank number means the user moved up.
        boolean useTextColor = (leaderboardInfo.rank < lastRank);

        game.updateLeaderboard(usersList, rankList, valueList, useBorderColor, useTextColor);

        lastRank = leaderboardInfo.rank;
        if (null != tournament && biggestTournamentValue > this.biggestTournamentValue) {
            this.biggestTournamentValue = biggestTournamentValue;
        }

        // Only users who were not in the previous window get their tile initialised. neighbourIds
        // is then replaced with the current window.
        for (LeaderboardUser player : neighbors) {
            if (!neighbourIds.contains(player.userId)) {
                initTile(player.userId, null);
            }
        }

        neighbourIds = userIdList;

        // The timer is created only once, on the view's thread, and ticks every second with no
        // practical end. It keeps the endDate of the leaderboard info it was first created with.
        if (null == leaderboardTimeRemaining && null != leaderboardInfo.endDate && 0 != leaderboardInfo.endDate && null != getView()) {
            // Start a countdown that keeps the leaderboard timer up to date
            getView().post(new Runnable() {
                @Override
                public void run() {
                    leaderboardTimeRemaining = new CountDownTimer(Long.MAX_VALUE, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            updateMachineLeaderboardTimer(leaderboardInfo.endDate);
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    leaderboardTimeRemaining.start();
                }
            });
        }
    }

    private void updateLastWin(long lastWinAmount) {
        if (lastWinAmount > 0) {
            lastWin.setText(Utility.formatDecimal(lastWinAmount, true, true).toUpperCase());
        } else {
            lastWin.setText("");
        }
    }

    private void updateMachineLeaderboardMaxWinnings(int maxWinnings) {
        game.updateMaxWinnings(maxWinnings);
    }

    // Given a time in epoch, translates to countdown string
    final void updateMachineLeaderboardTimer(long endTime) {
        // Times use the unit of getCurrentServerTime, which the 86400 threshold treats as seconds.
        // A past end time shows as zero.
        long timeRemaining = endTime - core.getCurrentServerTime();
        if (timeRemaining < 0) {
            timeRemaining = 0;
        }

        if (timeRemaining < 86400) {
            game.updateLeaderboardTime(Utility.formatHHMMSS(timeRemaining));
        } else {
            // Adding half a day rounds to the nearest day. Example: 1.6 days is 138240 s, plus
            // 43200 makes 181440, which gives 2 DAYS. 1.4 days gives 1 DAY.
            int numDays = (int) ((timeRemaining + 43200) / 60 / 60 / 24);
            game.updateLeaderboardTime(numDays + ((numDays > 1) ? " DAYS" : " DAY"));
        }
    }

    void setPandoraProgress(Long pandoraProgress, boolean animate) {
        if (!hasPandoraMode) {
            return;
        }
        diamondProgressBar.setPandoraProgress(pandoraProgress, animate);
        // The bar is passed null as is, but the stored progress becomes 0.
        if (null == pandoraProgress) {
            currentPandoraProgress = 0L;
        } else {
            currentPandoraProgress = pandoraProgress;
        }
    }

    public void prepareBonusGame(BonusGameData bonus) {
        this.bonus = bonus;
        // A fresh result keeps later reads of lastSlotResult from using the previous spin's data.
        lastSlotResult = new SlotResult();
    }

    @Override
    public void onLoadView() {
        if (!core.isLoggedIn()) {
            return;
        }
        showWelcomeDialog();
        if (slotRuleSet.isPointOperated()) {
            core.currentUser.addGroupUpdateListener(this);
        }
        // A fresh load starts with no failed spins and an empty queue of early results.
        numberOfFailedSpins = 0;
        spinResultPending = false;
        spinResultPendingQueue = new LinkedList<>();
        computeBetLevels();
    }

    // Sorts the bet levels and picks the min, max and default indexes available to the user
    private void computeBetLevels() {
        // The list is sorted by ascending bet amount. Each matching level then overwrites the
        // index, leaving the highest level at or below each limit. Example: amounts 100, 500 and
        // 1000 with a min bet of 500 give minBetLevelIndex 1.
        Collections.sort(betLevels = core.techTree.getBetLevels(), new Comparator<BetLevel>() {
            @Override
            public int compare(BetLevel first, BetLevel second) {
                return first.betAmount - second.betAmount;
            }
        });
        if (betLevels != null) {
            for (int i = 0; i < betLevels.size(); i++) {
                BetLevel level = betLevels.get(i);
                // The config maximum ignores unlock state. The other indexes count only active
                // levels the user has unlocked, and they keep their previous values if none
                // qualify.
                if (level.betAmount <= slotRuleSet.getMaxBet()) {
                    configMaxBetLevelIndex = i;
                }
                if (level.active
                        && core.currentUser.hasUserAchievement(level.unlockAchievementId, level.unlockAchievementLevel)) {
                    if (level.betAmount <= slotRuleSet.getMinBet()) {
                        minBetLevelIndex = i;
                    }
                    if (level.betAmount <= slotRuleSet.getMaxBet()) {
                        maxBetLevelIndex = i;
                    }
                    if (level.betAmount <= slotRuleSet.getDefaultBet()) {
                        betLevelIndex = i;
                    }
                }
            }
        }
    }

    private void replayBonus() {
        bonusResult = null;
        // The normal machine UI is restored before the bonus game restarts from 0.
        bonusGameHeader.setVisibility(View.INVISIBLE);
        actionFooter.setVisibility(View.VISIBLE);
        navBar.setVisibility(View.VISIBLE);
        levelBar.setVisibility(View.VISIBLE);
        chatBar.setVisibility(View.VISIBLE);
        game.endBonusGames();
        navBar.updateBalance();
        updateLastWin(lastSlotResult.winAmount);
        game.startBonusGame(0.0f);
        replayingBonus = true;
    }

    private void spin() {
        // This is marked before any early return, including when the game is not ready or the user
        // is broke.
        spinResultPending = true;
        previousBiggestWin = core.currentUser.slotWinningsBiggest;
        if (game.isInitialized() && !game.isSpinning()) {
            // Example: a bet of 50 on 20 lines costs 1000. Point-operated machines check points
            // instead of balance, and free spins skip the check entirely.
            long totalBetAmount = currentBet * currentLines;
            if (totalBetAmount > (slotRuleSet.isPointOperated() ? core.currentUser.bankAccount.points
                    : core.currentUser.bankAccount.balance) && freeSpins <= 0) {
                onBroke();
                processingSpinResult = false;
            } else if (pandoraMode != 0 && !pandoraSpin(pandoraMode)) {
                processingSpinResult = false;
            } else {
                if (getActivity() == null) {
                    return;
                }
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.hideWinLines();
                        game.startReels(getSpeedFactor(false) * 1.0f);
                    }
                });
                SlotMachineConfig.AudioBundle audio = config.audio;
                if (audio.spinStopParameter) {
                    core.mediaManager.setEventInstanceParameter(audio.spinEvent, 0, "Spin_Stop", 0.0f);
                }
                core.mediaManager.startEventInstance(config.audio.spinEvent, 0, new float[0], null);
                totalBet.setTextColor(getResources().getColor(R.color.coins_text));

                // Use a result that arrived earlier if there is one, otherwise ask the server
                final SlotResult pendingResult = spinResultPendingQueue.poll();
                if (pendingResult != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                playCallback.onSuccess(pendingResult);
                            } catch (RemoteClient.FriendlyException exception) {
                                playCallback.onFailure(new RemoteClient.Failure(exception.friendlyMessage));
                            }
                        }
                    });
                } else {
                    SlotsManager slotsManager = core.slotsManager;
                    // The free-spin flag is sent as 1 or 0.
                    slotsManager.play(slotRuleSet.getId(), currentBet, currentLines, slotRoom.instanceId,
                            slotRoom.lastActionId, freeSpins > 0 ? 1 : 0, pandoraMode, playCallback);
                }

                // The local balance is debited right away so the nav bar reflects the bet before
                // the result arrives. A free spin consumes one spin instead of being charged.
                if (freeSpins > 0) {
                    core.mediaManager.startEventOneShot("BigSpin");
                    freeSpins--;
                } else if (pandoraMode != 0) {
                    // Pandora mode charges the mode's point cost, looked up by the mode number as
                    // a string key, plus the normal bet from the coin balance.
                    core.currentUser.bankAccount.withdrawPoints(((Integer) slotRuleSet.getPandoraModes()
                            .get(Integer.toString(pandoraMode))).intValue());
                    core.currentUser.bankAccount.withdraw(totalBetAmount);
                    core.metricsManager.pingEvent(R.string.metrics_slots_spin_pandora);
                } else if (slotRuleSet.isPointOperated()) {
                    core.currentUser.bankAccount.withdrawPoints(totalBetAmount);
                } else {
                    core.currentUser.bankAccount.withdraw(totalBetAmount);
                }
                navBar.updateBalance();
                startReelTime = System.currentTimeMillis();
            }
            // Recorded whenever the game is ready and idle, even when the spin was refused.
            lastActionTimeStamp = core.getCurrentServerTime();
        }
    }

// ******************************************

    private SlotsGame game;
    RemoteClient.Callback<SlotResult> playCallback;
    private SlotRuleSet slotRuleSet;
    private SlotMachineConfig config;
    private BonusGameData bonus;
    private BonusGameResult bonusResult;
    private SlotRoomView slotRoom;

    private ShareReward shareReward;
    private UserAchievement unlockAchievement;
    private UserAchievement betUnlockAchievement;
    private SlotResult lastSlotResult;
    private SlotGameAction itemRewardAction;

    // Views
    private RelativeLayout actionFooter;
    private BonusHeaderBar bonusGameHeader;
    private ImageButton buttonSpin;
    private ChatPreviewBar chatBar;
    private DiamondProgressBar diamondProgressBar;
    private TextView lastWin;
    private SlotLevelProgressBar levelBar;
    private NavBar navBar;
    private TextView totalBet;

    // State variables
    private long runningTotalWinnings = 0L;
    private int winType = 0;
    private Long currentPandoraProgress = 0L;
    private boolean autoSpin = false;
    private boolean processingSpinResult = false;
    private boolean viewingModal = false;
    private long startReelTime;
    private boolean replayingBonus;
    private int pandoraMode;
    private int numberOfFailedSpins;

    // Slot Settings
    private int freeSpins;

    // Bet levels
    private int currentLines;
    private long currentBet;
    private int configMaxBetLevelIndex;
    private int minBetLevelIndex;
    private int maxBetLevelIndex;
    private int betLevelIndex;
    private List<BetLevel> betLevels;

    // Items
    private Integer[] itemUserIDs;
    private ArrayList<SlotGameAction> delayedItemCollects;
    private Integer itemCollectAnimating;

    // Leaderboard
    private SlotTournament tournament;
    private UserLeaderboardInfo currentLeaderboard;
    CountDownTimer leaderboardTimeRemaining;
    private long previousBiggestWin;
    private ArrayList<Integer> neighbourIds;
    private boolean leavingLayer;
    private boolean hasPandoraMode;

    // Previous tournament stats
    private int lastRank;
    private long biggestTournamentValue;

    private boolean spinResultPending;
    private Queue<SlotResult> spinResultPendingQueue;
    private int lastActionTimeStamp;

}
