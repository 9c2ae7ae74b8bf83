package ata.crayfish.casino.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.Pair;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.models.slots.WinLine;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.utility.GameUpdater;
import ata.crayfish.casino.widgets.FreeChipsDialog;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.ReviewChipsDialog;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.ServerBundle;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment runs one slot machine room. It sends spins and applies their results to SlotsGame,
 * plays the room action feed, and handles bonus game verification and replay, leaderboards, idle
 * kicks and the out-of-chips offers.
 */
public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate,
                                                           LoginUser.GroupUpdateListener
{
	private static                         final String                       TAG                = SlotsFragment.class.getCanonicalName();

    private           SlotsGame                       game;
    private           ProgressBar                     loadingIndicator;
    private           Jackpot                         jackpot;
    private           UserLeaderboardInfo             currentLeaderboard;
    private           SlotTournament                  tournament;
    private           SlotResult                      lastSlotResult;
    private           ShareReward                     shareReward;
    protected         boolean                         runningActions;
    private           boolean                         tagging            = false;     //True If Tagging
    private           boolean                         bonusGameDirty;
    private           BonusGameData                   bonus;
    private           BonusGameResult                 bonusResult;
    private           long                            bonusGameWinAmount;             //Winnings from the bonus game when verifying
    private           long                            runningTotalWinnings = 0;
    private           int                             winType                = 0;     //Keep track of the current win type

    //Game Parameters
    private SlotRoomView  slotRoom;
    private SlotRuleSet   slotRuleSet;
    private SlotMachineConfig config;
    private List<BetLevel> betLevels;
    private int            minBetLevelIndex;
    private int            configMaxBetLevelIndex;
    private int            freeSpins;
    private UserAchievement unlockAchievement;
    private UserAchievement betUnlockAchievement;

    //Game Speed Parameters
    protected final        Queue<SlotGameAction>      actions            = new LinkedList<>();
    protected              boolean                    instantActions     = true;
    /**
     * This is the minimum visible spin time before the reels stop, scaled by the speed factor.
     */
    private                int                        reelSpinDuration   = 2000; //ms
    private                int                        reelFreeSpinDuration = 1000; //ms
    private                boolean                    pauseSpin          = false;
    private                boolean                    awardFreeSpins     = false;
    private                boolean                    processingSpinResult = false;
    private                boolean                    spinResultPending;
    private                Queue<SlotResult>          spinResultPendingQueue;
    private                int                        numberOfFailedSpins ;
    private final          int                        MAX_FAILED_SPINS        = 3;
    private                int                        lastActionTimeStamp;
    private final          int                        SPIN_TIMEOUT       = 8;
    private                long                       startReelTime      = 0;    //Start animating reels
    private                int                        lastJackpotUpdateTimestamp = 0;

    //Controls for jackpot animation
    private float jackpotScale = 1.0f;

    //Verification Parameters
    private final int NUM_VERIFICATION_RETRIES = 5;
    /**
     * This counts down from NUM_VERIFICATION_RETRIES as bonus verification retries are used.
     */
    private int verificationRetryCount = NUM_VERIFICATION_RETRIES;

    // Bonus game progress if we leave it
    private boolean replayingBonus = false;

    //Pandora Parameters
    private int     pandoraMode              = 0;
    private int     pandoraMultiplier        = 0;
    private int     pandoraHappyHourMultiplier = 0;

    /**
     * The handler binds to the looper of the thread that constructs the fragment, so retries run
     * on that thread.
     */
    private Handler          verifyRetryTimer = new Handler();
    private NavBar           navBar;

    private Set<Integer>     players          = new HashSet<>();

    private boolean          pendingPublishReauthorization = false;

    private Runnable replayDialogCallback = null;

    private ArrayList<SlotGameAction> delayedItemCollects = new ArrayList<>();
    private Integer itemCollectAnimating                  = 0;

    private ArrayList<Integer> neighbourIds                 = new ArrayList<>();
    private Map<Integer, Set<String>> animationErrors       = new HashMap<>();

    private boolean leavingLayer                            = false;

    private boolean hasPandoraMode                          = false;

    private int     lastRank                                = 9999999;

    public SlotsFragment() {
    }

    private RemoteClient.Callback<List<ServerBundle>> reviewBundleCallback = new RemoteClient.Callback<List<ServerBundle>>() {
        @Override
        public void onSuccess(final List<ServerBundle> bundles) throws RemoteClient.FriendlyException {

            // With no bundles the review dialog is skipped and the flow goes straight to the
            // free-chip check. A failure below does the same.
            if(!bundles.isEmpty())
            {
                // The bundle with the highest balance is offered. On ties the earliest one is
                // kept.
                ServerBundle max = bundles.get(0);
                for(final ServerBundle bundle : bundles)
                {
                  if(bundle.balance > max.balance)
                    max = bundle;
                }
                final ServerBundle maxBundle = max;

                ReviewChipsDialog dropChipsDialog = new ReviewChipsDialog(getActivity(),
                                                                          maxBundle,
                                                                          new FreeChipsDialog.FreeChipsDialogListener() {

                                                                              @Override
                                                                              public void onStore() {
                                                                                  // Opening the store also buys the bundle and marks
                                                                                  // rating as clicked. Both happen whether or not the
                                                                                  // store page was used.
                                                                                  Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                                                             Uri.parse("market://details?id="
                                                                                                                               + getActivity().getPackageName()));
                                                                                  getActivity().startActivity(intent);
                                                                                  CasinoApplication.sharedApplication.bundleManager.buyBundle(maxBundle, new RemoteClient.Callback<PurchaseResult>() {
                                                                                      @Override
                                                                                      public void onSuccess(PurchaseResult successPurchaseResult) throws RemoteClient.FriendlyException {
                                                                                      	navBar.updateBalance();
                                                                                      }

                                                                                      @Override
                                                                                      public void onFailure(RemoteClient.Failure failure) {
                                                                                          Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                                                                                      }
                                                                                  });
                                                                                  Appirater.setPrefRateClicked(getActivity(), true);
                                                                              }

                                                                              @Override
                                                                              public void onCancel() {
                                                                                  // Dismissing the review offer still falls through to
                                                                                  // the free-chip check, and the dismissal is saved.
                                                                                  core.bundleManager.isFreeBundleAvailable(isFreeBundleAvailableCallback);

                                                                                  // Record that the user dismissed the review chips dialog
                                                                                  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                                                  SharedPreferences.Editor editor = settings.edit();
                                                                                  editor.putBoolean("review_chips_dialog_dismissed", true);
                                                                                  editor.commit();
                                                                              }
                                                                          });
                dropChipsDialog.show();
            }
            else
            {
                // Review dialog did not show, proceed with free chips
                core.bundleManager.isFreeBundleAvailable(isFreeBundleAvailableCallback);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            core.bundleManager.isFreeBundleAvailable(isFreeBundleAvailableCallback);
        }
    };

    private RemoteClient.Callback<Boolean> isFreeBundleAvailableCallback = new RemoteClient.Callback<Boolean>() {
        @Override
        public void onSuccess(Boolean successIsFreeBundleAvailable) throws RemoteClient.FriendlyException {
            if(successIsFreeBundleAvailable) {
                FreeChipsDialog freeChipsDialog = new FreeChipsDialog(getActivity(), new FreeChipsDialog.FreeChipsDialogListener() {

                    @Override
                    public void onStore() {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).showIAPStore(getString(R.string.metrics_store_slotmachine_broke_store), 1);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                freeChipsDialog.show();
            } else{
                // Only when no free bundle is available does the out-of-chips flow show.
                showOutOfChips();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            if (isResumed()) {
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }

    };

    RemoteClient.Callback<Leaderboard> getLeaderboardCallback = new RemoteClient.Callback<Leaderboard>() {

        public void onSuccess(Leaderboard leaderboard) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully get leaderboard details: " + leaderboard.toString());
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                String viewTitle = "LEADERBOARD";
                // The title comes from the tournament first. Next comes the rule set, if a
                // leaderboard is current, and otherwise the fixed default.
                if (tournament != null) {
                    viewTitle = tournament.title;
                } else if (currentLeaderboard != null) {
                    viewTitle = slotRuleSet.title;
                }
                ((MainActivity)getActivity()).showLeaderboardDetails(viewTitle, leaderboard);
            }
        }

        public void onFailure(RemoteClient.Failure f) {
            DebugLog.e(TAG, "Failed to get leaderboard details: " + f.friendlyMessage);
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), f.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };
    private Runnable updaterPoll = new Runnable() {
        @Override
        public void run() {

            // The poll does nothing at all, not even jackpot updates, unless the fragment is
            // resumed.
            if (!isResumed()) {
                return;
            }

            if (game.isInitialized())
            {
                // The automatic disconnect from slots
                int idle = core.getCurrentServerTime() - lastActionTimeStamp;
                // The room is left for idleness only outside a bonus game and outside Pandora
                // mode. The timestamp is reset first so that the next poll does not trigger the
                // leave again.
                if (idle > core.leave_slot_room_idle_period  && !game.runningBonusGame && pandoraMode == 0) {
                    lastActionTimeStamp = core.getCurrentServerTime();

                    DebugLog.d(TAG, getResources().getString(R.string.slot_kicked));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Show the kick message only when hosted by MainActivity
                            if(getActivity() instanceof MainActivity){
                                leaveRoom(getResources().getString(R.string.slot_kicked));
                            }
                            else{
                                leaveRoom(null);
                            }
                        }
                    });
                }
            }

            if (spinResultPending)
            {
                if(game.isInitialized()) {
                    if (game.isSpinning() && !pauseSpin) {
                        // deadSpin fires only while the time since the last action is strictly
                        // between SPIN_TIMEOUT and SPIN_TIMEOUT + 5. Once that window has passed,
                        // the poll gives up on the spin.
                        if (core.getCurrentServerTime() - lastActionTimeStamp > SPIN_TIMEOUT && core.getCurrentServerTime() - lastActionTimeStamp < (SPIN_TIMEOUT+5)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deadSpin();
                                }
                            });
                        }
                    }
                }

            }
            //Update Jackpot whether or not we spin
            if (jackpot != null)
            {
                // The displayed jackpot is the server value times jackpotScale, truncated to a
                // long.
                game.updateJackpot((long)(jackpot.value * jackpotScale));
            }
            updateJackpot();
        }
    };
    
    private final GameUpdater.ActionListener<SlotGameAction> actionListener = new GameUpdater.ActionListener<SlotGameAction>() {
        @Override
        public void actionsAvailable(List<SlotGameAction> newActions) {
            // The queue is locked because it is also drained by the action runner. runningActions,
            // set under the same lock, keeps two schedule loops from starting.
            synchronized (actions)
            {
                for (SlotGameAction action : newActions)
                {
                    // Any action older than 10 server-time units switches playback to instant
                    // mode. Nothing here turns instant mode off again.
                    if (core.getCurrentServerTime() - action.timestamp > 10L)
                    {
                        instantActions = true;
                    }
                    
                    if (action.type == 10)
                    {
                        tagging = true;
                    }

                    if (action.type == 11)
                    {
                        tagging = true;
                    }

                    actions.add(action);
                    // lastActionId follows the newest action queued, in the order the list gave
                    // them.
                    slotRoom.lastActionId = action.id;
                }

                // Scheduling starts only if nothing is running, something arrived and the game is
                // initialized. Otherwise the actions wait in the queue.
                if (!runningActions && !newActions.isEmpty() && game.isInitialized()) {
                    runningActions = true;
                    scheduleNextAction();
                }
            }
        }

        @Override
        public void failure(RemoteClient.Failure failure) {
            Toast.makeText(activity, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            DebugLog.d(TAG, "actionListener failure");
        }
    };

    private Runnable nextActionRunnable = new Runnable() {
        @Override
        public void run() {
            // Actions run directly only in instant mode on the main thread. Every other case goes
            // back through the scheduler.
            if(instantActions && Looper.getMainLooper() == Looper.myLooper()){
                runAction();
            }
            else{
                scheduleNextAction();
            }
        }
    };

    private Runnable nullRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    RemoteClient.Callback<BonusGameData> replayCallback = new RemoteClient.Callback<BonusGameData>() {
        @Override
        public void onSuccess(BonusGameData successBonus) throws RemoteClient.FriendlyException {			
            DebugLog.d(TAG, "Successfully replaying " + successBonus.toString());
            DebugLog.d("ASDF", "Replay request result: " + successBonus.toString());
            bonus = successBonus;
            // The dialog callback runs once on the UI thread and is then cleared, on both success
            // and failure.
            if (replayDialogCallback != null)
            {
                activity.runOnUiThread(replayDialogCallback);
                replayDialogCallback = null;
            }

            replayBonus();
        }
        @Override
        public void onFailure(RemoteClient.Failure failure) {
			DebugLog.d(TAG, "Failed to get replay game" + failure.reason);
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            if (replayDialogCallback != null)
            {
                activity.runOnUiThread(replayDialogCallback);
                replayDialogCallback = null;
            }
            // A failed replay leaves the bonus game without a win and clears the replay flag
            // afterwards.
            returnFromBonusGame(false);
            replayingBonus = false;

        }
    };

    RemoteClient.Callback<SlotResult> playCallback = new RemoteClient.Callback<SlotResult>() {

        @Override
        public void onSuccess(SlotResult result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully spun " + result.toString());
            DebugLog.d("ASDF", "Spin result: "    + result.toString());
            // A result that arrives while no spin is waiting for one is only queued in
            // spinResultPendingQueue and returns early, so none of the state below is touched by
            // it.
            if (!spinResultPending) {
                spinResultPendingQueue.offer(result);
                return;
            }
            // Server-side room updates in the result reach the updater before any local spin state
            // changes.
            if (result.slotGameUpdate != null && updater != null)
            {
                updater.processResult(result.slotGameUpdate);
            }
            JSONArray slotReels;
            final ArrayList<ArrayList<Integer>> reels = new ArrayList<>();
            lastSlotResult           = result;
            // Clearing bonus here means a stale bonus from an earlier spin never carries into this
            // result. It is set again only when the result has one.
            numberOfFailedSpins      = 0;
            spinResultPending        = false;
            bonus                    = null;

            if (result.bonusGame != null)
            {
                try {
                    JSONObject data = new JSONObject();
                    data.put("slot_machine_id", slotRuleSet.getId());
                    data.put("bonus_game", result.bonusGame);

                    // The bonus game is cached together with its machine id, and flagged in
                    // preferences with the restore attempts set to 1. A write or JSON error is
                    // swallowed, and the bonus is still decoded below for this session.
                    File cacheFile = new File(core.getCacheDir(), "bonus_game_v2");
                    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(cacheFile));
                    out.write(data.toString());
                    out.flush();
                    out.close();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", true);
                    editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 1);
                    editor.commit();
                }
                catch (IOException | JSONException e) { }

                bonus = CrayfishUtility.decode(result.bonusGame, BonusGameData.class);
                bonusGameDirty = false;
            }


            //Handle Reel Data
            for (String reel : result.reels)
            {   
                try{
                    slotReels = new JSONArray(reel);
                    ArrayList<Integer> tiles = new ArrayList<>();
                    for (int k = 0; k < slotReels.length(); k++)
                    {
                        int parsedTile = Integer.parseInt(slotReels.getString(k));
                        // Every tile index must be below config.numberOfTiles. One out-of-range
                        // tile sends the whole result through onFailure, which stops the reels and
                        // ends free spins, even though the pending flag was already cleared above.
                        if (parsedTile >= config.numberOfTiles)
                        {
                            onFailure(new RemoteClient.Failure("Result tile number exceeds max number of tiles in config."));
                            return;
                        }
                        tiles.add(parsedTile);
                    }
                    reels.add(tiles);
                }
                catch (final JSONException e)
                {
                    DebugLog.d(TAG, "ERROR Parsing slot reel return");
                }
            }

			
            // Find the biggest winning tile
            if (config.getAudio() != null && config.getAudio().getTileEvents() != null)
            {
                for (WinLine line : result.winLines)
                {                     
                     // Within one win line the last non-wild tile that has an audio tile event
                     // wins, since each match overwrites the previous one. A wild sets usedWild,
                     // and usedWild then stays set for the following lines.
                     for (int i = 0; i < line.getAnims().size(); i++)
                    {
                        Pair<Integer, Integer> anim = line.getAnims().get(i);
                        int tile = reels.get(anim.first).get(anim.second);
                        if (tile != config.wildTile && config.getAudio().getTileEvents().containsKey(tile))
                        {
                            result.biggestWinTile = reels.get(anim.first).get(anim.second);
                        }
                        else if (tile == config.wildTile)
                        {
                            result.usedWild = true;
                        }
                    }
                    // The wild tile is used only when no other tile on this line qualified and the
                    // wild itself has a tile event.
                    if (result.biggestWinTile == null && result.usedWild && config.getAudio().getTileEvents().containsKey(config.wildTile))
                    {
                        result.biggestWinTile = config.wildTile;
                    }
                    // The search stops at the first win line that yields a tile, so earlier lines
                    // take priority over later ones.
                    if (result.biggestWinTile != null)
                    {
                        break;
                    }
                }
            }
            
            // Resetting the action time makes both the idle kick and the spin timeout count from
            // the moment the result arrived.
            lastActionTimeStamp = core.getCurrentServerTime();

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    // winType must parse as an integer, or parseInt throws inside the posted
                    // runnable. A winType of 0 is passed as the third flag.
                    game.setSpinResult(reels, bonus != null, Integer.parseInt(result.winType) == 0);
                    if (awardFreeSpins)
                    {
                        freeSpins = lastSlotResult.freeSpins;
                        // The game is given one more than the remaining free-spin count.
                        game.countFreeSpins(freeSpins + 1);
                    }
                }
            });

            winType = Integer.parseInt(lastSlotResult.winType);
            shareReward = lastSlotResult.shareReward;
            pandoraMultiplier = (lastSlotResult.pandoraMultiplier != null ? lastSlotResult.pandoraMultiplier : 0);
            // The happy-period multiplier is scaled by the sale modifier only while a sale is
            // active, and the cast truncates it. For example, 3 × 1.5 = 4.5 becomes 4. Without a
            // happy-period value the multiplier is 0.
            pandoraHappyHourMultiplier = (lastSlotResult.happyPeriodMultiplier != null ? (int)(lastSlotResult.happyPeriodMultiplier * (core.sale == null || !core.sale.isOnSale() ? 1.0 : core.sale.happyPeriodModifier)) : 0);

            long deltaTime         = System.currentTimeMillis() - startReelTime;
            // Reels keep spinning for at least the configured duration, scaled by the speed
            // factor, counted from startReelTime. For example, 2000 ms at factor 1.0 with 1200 ms
            // already elapsed waits 800 ms more. A negative delay runs the stop at once.
            long delayTime         = (long) ((awardFreeSpins? reelFreeSpinDuration : reelSpinDuration) * getSpeedFactor(true)) - deltaTime;

            View view = getView();
            final Handler h = view != null ? view.getHandler() : null;
            // With no view, or a view without a handler, this path never stops the reels or runs
            // the Pandora animations.
            if (h != null) {
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSlotResult != null && lastSlotResult.pandoraMode != null) {
                            if (lastSlotResult.pandoraMode == 1) {
                                game.runPandoraWildTileAnimation(reels);  //Run Pandora Wild animation
                            } else if (lastSlotResult.pandoraMode == 2) {
                                // A negative multiplier is passed to the animation as its absolute
                                // value.
                                if (pandoraMultiplier < 0)
                                    game.runPandoraMultiplierTileAnimation(-pandoraMultiplier); //Run Pandora Multiplier animation
                                else
                                    game.runPandoraMultiplierTileAnimation(pandoraMultiplier); //Run Pandora Multiplier animation
                            } else {
                                game.stopReels(false);
                            }
                        } else {
                            game.stopReels(false);
                        }
                    }
                }, delayTime);
            }

            List<UserAchievement> userAchievements = result.userAchievements;
            if (userAchievements != null) {
                for (UserAchievement achieve : userAchievements) {
                    List<SlotRuleSet> ruleSets = core.techTree.getSlotRuleSets();
                    core.techTree.getBetLevels();
                    // When several achievements match, the last one in the list is the one kept.
                    for (SlotRuleSet ruleSet : ruleSets) {
                        if (achieve.id == ruleSet.getUnlockAchievementId() && achieve.level == ruleSet.getUnlockAchievementLevel()) {
                            unlockAchievement = achieve;
                            break;
                        }
                    }
                    // Bet levels are checked from minBetLevelIndex through configMaxBetLevelIndex
                    // inclusive. Both indices must be valid for betLevels.
                    for (int i = minBetLevelIndex; i <= configMaxBetLevelIndex; i++) {
                        BetLevel betLevel = betLevels.get(i);
                        if (achieve.id == betLevel.unlockAchievementId && achieve.level == betLevel.unlockAchievementLevel) {
                            betUnlockAchievement = achieve;
                            break;
                        }
                    }
                }
            }

        }       
        
		// Spin failure resets all Pandora state, lets the spin sound fade out, stops the reels and
		// ends free spins. This leaves the machine ready for a new spin.
		@Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.d(TAG, "Failed to spin " + failure.reason);
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            processingSpinResult = false;
            lastSlotResult = null;
            pandoraMode = 0;
            pandoraMultiplier = 0;
            pandoraHappyHourMultiplier = 0;
            core.mediaManager.stopEventInstance(config.audio.spinEvent, 0, MediaManager.StopMode.ALLOW_FADEOUT);
            game.stopReels(true);
            endFreeSpins(true);
        }

    };

    RemoteClient.Callback<JSONObject> leaveCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject successLeave) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully left room " + successLeave.toString());
            core.currentUser.setActivity(null);
            try {
                // Flag 1 pops inclusively, so this fragment's own back-stack entry is removed too.
                // An IllegalStateException, thrown by the fragment manager after state is saved,
                // is only logged.
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            } catch (IllegalStateException e) {
                DebugLog.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.d(TAG, "Failed to leave room " + failure.friendlyMessage);
            // A failed leave still clears the user's activity and pops, so the user is never kept
            // in the room.
            core.currentUser.setActivity(null);
            try {
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            } catch (IllegalStateException e) {
                DebugLog.e(TAG, e.getMessage());
            }
        }
    };

    private RemoteClient.Callback<BonusGameVerifyResult> bonusGameVerifyCallback = new RemoteClient.Callback<BonusGameVerifyResult>() {

        @Override
        public void onSuccess(BonusGameVerifyResult result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully verified bonus game result.");
            
            lastActionTimeStamp = core.getCurrentServerTime();
            shareReward = result.shareReward;
            bonusGameWinAmount = result.winAmount;

            if (lastSlotResult != null)
            {
                // The verified bonus win is added to the triggering spin's win and to the running
                // total. The Pandora win is replaced only when the server sent one.
                lastSlotResult.winAmount = lastSlotResult.winAmount + result.winAmount;
                if(result.pandoraWinAmount != null){
                	lastSlotResult.pandoraWinAmount = result.pandoraWinAmount;
                }
            }

            runningTotalWinnings += result.winAmount;
            
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                displayBonusWinModal(result.winAmount,result.pandoraWinAmount, result.pandoraMultiplier);
            }
            
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    // A tournament takes priority over the machine leaderboard, and only the first
                    // leaderboard entry is used. With neither, the leaderboard display is cleared.
                    if (tournament != null)
                    {
                       updateMachineLeaderboard(result.tournamentInfo, bonusGameWinAmount);
                    }
                    else if (result.leaderboardInfo != null && result.leaderboardInfo.size() > 0)
                    {
                        updateMachineLeaderboard(result.leaderboardInfo.get(0), bonusGameWinAmount);
                    }
                    else
                    {
                        game.clearLeaderboard();
                    }
                }
            });            
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.d(TAG, "Failed to verify bonus game result: " + failure.friendlyMessage);

            if (isResumed())
            {
            	lastActionTimeStamp = core.getCurrentServerTime();
            	
                // Retries happen only while the fragment is resumed. Up to
                // NUM_VERIFICATION_RETRIES resends are made, 10 ms apart, and nothing in this
                // callback resets the count.
                if (verificationRetryCount > 0)
                {
                    --verificationRetryCount;
                    Toast.makeText(context, getResources().getString(R.string.bonus_warning_verify), Toast.LENGTH_SHORT).show();
                    verifyRetryTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            core.slotsManager.verifyBonusGame(bonusResult, bonus.originalJson, slotRoom.instanceId, wasFreeSpin(), bonusGameVerifyCallback);
                        }
                    }, 10);
                }
                else
                {
                	loadingIndicator.setVisibility(View.GONE);
                    DebugLog.e(TAG, "Unable to verify bonus game result");
                    Toast.makeText(context, getResources().getString(R.string.bonus_error_verify), Toast.LENGTH_LONG).show();
                    ((MainActivity)getActivity()).changeMusic( getResources().getString(R.string.game_music), 1);
                    returnFromBonusGame(false);
                }
            }
        }
    };
    
}
