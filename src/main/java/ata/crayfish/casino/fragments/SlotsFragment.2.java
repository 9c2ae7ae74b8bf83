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
 * Fragment created when you enter a slot machine room
 * Main Fragment for slots game
 */
public class SlotsFragment extends GameFragment implements
        SlotsGame.SlotsGameDelegate, LoginUser.GroupUpdateListener {

    private static final String TAG = SlotsFragment.class.getCanonicalName();

    /**** INITIALIZED IN CONSTRUCTOR ****/
    /**
     * The slot room object associated with this fragment
     */
    private SlotRoomView slotRoom;
    /**
     * The rule set associated with this slot room.
     * It defines basic properties of a slot machine
     */
    private SlotRuleSet slotRuleSet;


    private BonusGameData bonus;

    private boolean bonusGameDirty;

    /**** INITIALIZATION STAGE ****/
    /**
     * The machine config object associated with this fragment
     */
    private SlotMachineConfig config;
    /**
     * This object contains the current jackpot information
     */
    private Jackpot jackpot;

    private SlotsGame game;

    private SlotTournament tournament;

    /******* GAME GLOBALS *******/
    /**
     * Whether or not tagging is active
     */
    private boolean tagging = false;
    /**
     * This int determines the animation of the win winType.
     */
    private int     winType = 0;
    /**
     * The current, or last bonus game result
     */
    private BonusGameResult
                    bonusResult;
	/**
	 * Pending room actions, guarded by synchronizing on this queue.
	 */
	protected final Queue<SlotGameAction> actions = new LinkedList<>();
    protected boolean
                    instantActions = true,
					runningActions;
    /**
     * A list of possible bet levels.
     */
    private List<BetLevel> betLevels;

    /**
     * Inclusive bounds into betLevels for bet unlock matching.
     */
    private int minBetLevelIndex;
    private int configMaxBetLevelIndex;

    private UserAchievement unlockAchievement;
    private UserAchievement betUnlockAchievement;

    private ShareReward shareReward;

    /**
     * Accumulates verified bonus game winnings.
     */
    private long runningTotalWinnings = 0L;
    /**
     * The timestamp of the last action in the room (spin,item collect etc)
     */
    private int lastActionTimeStamp;
    /**
     * The navigation bar associated with this fragment
     */
    private NavBar navBar;
    /**
     * Allows the animation controller to unpause the reel spin.
     */
    private boolean pauseSpin = false;
    /**
     * Indicates if a free spin was awarded.
     */
    private boolean awardFreeSpins = false;
    /**
     * A call to end the spin has been added to the UI thread queue.
     */
    private boolean processingSpinResult = false;
    /**
     * The result from the last spin.
     */
    private SlotResult lastSlotResult;
    /**
     * Progress bar to indicate loading on the server.
     */
    private ProgressBar loadingIndicator;
    /**
     * Limit on consecutive failed spins.
     */
    private final int
                    MAX_FAILED_SPINS = 3;

    /**
     * Consecutive number of failed spins.
     */
    private int numberOfFailedSpins;
    /**
     * How long to let a spin run before it counts as a dead spin.
     */
    private final int
                    SPIN_TIMEOUT = 8;        //(S)

    /**
     * Wall-clock ms when the reels started; used to work out how much spin time remains.
     */
    private long startReelTime = 0;

    /**
     * Spin durations in ms, scaled by getSpeedFactor(true).
     */
    private int reelSpinDuration = 2000;
    private int reelFreeSpinDuration = 1000;

    /**
     * Whether a spin result is still expected from the server.
     */
    private boolean spinResultPending;
    /**
     * Holds spin results that arrived while spinResultPending was false.
     */
    private Queue<SlotResult> spinResultPendingQueue;


    /**
     * Number of free spins remaining.
     */
    private int freeSpins;
    /**
     * The last time we updated the jackpot.
     */
    private int lastJackpotUpdateTimestamp = 0;

    /**
     * The scale at which the jackpot is shown.
     */
    private float jackpotScale = 1f;

    /**
     * The user's current slot arena leaderboard
     */
    private UserLeaderboardInfo currentLeaderboard;

    /**
     * How many times the client get retries when verifying the bonus game result.
     */
    private final int
                    NUM_VERIFICATION_RETRIES = 5;
    /**
     * Gets decremented as the client retries.
     */
    private int verificationRetryCount = NUM_VERIFICATION_RETRIES;

    /**
     * Amount from the last verified bonus game, used for the leaderboard update.
     */
    private long bonusGameWinAmount;

    /**
     * When replaying the bonus game we don't want to show the bonus game is about to start dialog again.
     */
    private boolean replayingBonus = false;

    /* Pandora Mode */
    /**
     * The current mode of pandora.
     */
    private int pandoraMode = 0;

    /**
     * The last pandora tile spin multiplier.
     */
    private int pandoraMultiplier = 0;

    private int pandoraHappyHourMultiplier = 0;

    /**
     * Schedules the retries of the bonus game verification.
     */
    private Handler verifyRetryTimer = new Handler();

    /****** FACEBOOK and FRIENDS *********/
    /**
     * Keeps track of ids of current users in group.
     */
    private Set<Integer> players = new HashSet<>();
    private boolean pendingPublishReauthorization = false;

    /**
     * An optional callback that gets executed with the replay call.
     */
    private Runnable replayDialogCallback = null;

	private ArrayList<SlotGameAction> delayedItemCollects = new ArrayList();
	private Integer itemCollectAnimating = 0;
    private ArrayList<Integer> neighbourIds = new ArrayList();


    private Map<Integer, Set<String>> animationErrors = new HashMap();
    /**
     * true if user moved to a different layer.
     */
    private boolean leavingLayer = false;

    private boolean hasPandoraMode = false;

    private int lastRank = 9999999;

	/**
	 * Only stores the room and rule set; everything else is set up later.
	 */
	public SlotsFragment( SlotRoomView slotRoom, SlotRuleSet slotRuleSet ){
		super();
		this.slotRoom = slotRoom;
        this.slotRuleSet = slotRuleSet;
	}

    private RemoteClient.Callback<List<ServerBundle>> reviewBundleCallback =
            new RemoteClient.Callback<List<ServerBundle>>()
            {

                @Override
                public void onSuccess( List<ServerBundle> result ) throws RemoteClient.FriendlyException
                {
                    // An empty list skips the review offer and goes straight to the free bundle
                    // check.
                    if (!result.isEmpty())
                    {
                        ServerBundle bestBundle = result.get(0);
                        for (ServerBundle sb : result)
                        {
                            // Strict comparison, so among equal balances the earliest bundle is
                            // kept.
                            if (sb.balance > bestBundle.balance) bestBundle = sb;
                        }
                        final ServerBundle bundle = bestBundle;
                        new ReviewChipsDialog(getActivity(), bundle, new FreeChipsDialog.FreeChipsDialogListener() {
                            @Override
                            public void onStore() {
                                // Opens this app's page in the Market app
                                final Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getActivity().getPackageName()));
                                getActivity().startActivity(rateIntent);
                                // The rate-clicked flag below is set right after this request is
                                // issued, not in its callback, so it does not depend on the
                                // purchase succeeding.
                                CasinoApplication.sharedApplication.bundleManager.buyBundle(bundle,
                                        new RemoteClient.Callback<PurchaseResult>() {

                                            @Override
                                            public void onSuccess( PurchaseResult result ) throws RemoteClient.FriendlyException {
                                                navBar.updateBalance();
                                            }

                                            @Override
                                            public void onFailure( RemoteClient.Failure failure ) {
                                                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                Appirater.setPrefRateClicked(getActivity(), true);
                            }

                            @Override
                            public void onCancel() {
                                // Dismissing the review offer still falls through to the free
                                // bundle check and records that the dialog was dismissed.
                                core.bundleManager.isFreeBundleAvailable(isFreeBundleAvailableCallback);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("review_chips_dialog_dismissed", true);
                                editor.commit();
                            }
                        }).show();
                    }
                    else
                    {
                        core.bundleManager.isFreeBundleAvailable(isFreeBundleAvailableCallback);
                    }
                }

                @Override
                public void onFailure( RemoteClient.Failure failure )
                {
                    core.bundleManager.isFreeBundleAvailable(isFreeBundleAvailableCallback);
                }
            };


    /**
     * Offers a free chips bundle if one is available, otherwise shows the out of chips message.
     */
    private RemoteClient.Callback<Boolean> isFreeBundleAvailableCallback =
            new RemoteClient.Callback<Boolean>()
            {

                @Override
                public void onSuccess( Boolean result ) throws RemoteClient.FriendlyException
                {
                    // When no free bundle is available, the out of chips message is shown instead.
                    if(result.booleanValue()) {
                        new FreeChipsDialog(getActivity(), new FreeChipsDialog.FreeChipsDialogListener() {
                            public void onCancel() {}
                            public void onStore() {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).showIAPStore(getString(R.string.metrics_store_slotmachine_broke_store), 1);
                                }
                            }
                        }).show();
                    }
                    else showOutOfChips();
                }

                @Override
                public void onFailure( RemoteClient.Failure failure )
                {
                    // Failures are reported only while the fragment is resumed.
                    if( isResumed() )
                    {
                        Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                }
            };

    /**
     * Gets the leaderboard details user's rank/size/reward
     */
    RemoteClient.Callback<Leaderboard> getLeaderboardCallback = new RemoteClient.Callback<Leaderboard>()
    {

        @Override
        public void onSuccess( Leaderboard result ) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully get leaderboard details: " + result.toString());
            if (isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                // Title order: tournament title, then the rule set title when a leaderboard is
                // set, then this default.
                String title = "LEADERBOARD";
                if (tournament != null)
                {
                    title = tournament.title;
                }
                else if (currentLeaderboard != null)
                {
                    title = slotRuleSet.title;
                }
                ((MainActivity)getActivity()).showLeaderboardDetails(title, result);
            }
        }

        @Override
        public void onFailure( RemoteClient.Failure failure )
        {
            DebugLog.e(TAG, "Failed to get leaderboard details: " + failure.friendlyMessage);
            if (isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Periodic check: idle kick, dead spin detection and jackpot refresh. It does nothing unless
     * the fragment is resumed.
     */
    private Runnable updaterPoll = new Runnable()
    {
        public void run()
        {
            if(!SlotsFragment.this.isResumed())
                return;

            if( game.isInitialized() )
            {
                // Leave room if inactive for longer than the idle period
                if( (core.getCurrentServerTime() - lastActionTimeStamp) > core.leave_slot_room_idle_period && !game.runningBonusGame && pandoraMode == 0)
                {
                    // The timestamp is reset before the leave is posted, so later polls do not
                    // post another leave while this one is pending.
                    lastActionTimeStamp = core.getCurrentServerTime();

                    DebugLog.d(TAG, getResources().getString(R.string.slot_kicked));
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getActivity() instanceof MainActivity) {
                                leaveRoom(getResources().getString(R.string.slot_kicked));
                            }
                            else {
                                leaveRoom(null);
                            }
                        }
                    });
                }
            }

            // A dead spin is posted only while a result is still expected, the reels spin
            // unpaused, and 9 to 12 whole server seconds have passed since the last action. With
            // lastActionTimeStamp 100, that is server times 109 to 112; outside that window no
            // dead spin is posted.
            if(spinResultPending && game.isInitialized() && game.isSpinning() && !pauseSpin && (core.getCurrentServerTime() - lastActionTimeStamp) > SPIN_TIMEOUT &&
                    (core.getCurrentServerTime() - lastActionTimeStamp) < (SPIN_TIMEOUT + 5))
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deadSpin();
                    }
                });
            }
            // The shown jackpot is scaled and truncated: a value of 1000 at scale 1.5 shows 1500.
            if(jackpot != null) game.updateJackpot((long) (jackpot.value * jackpotScale));
            updateJackpot();
        }
    };

    private final GameUpdater.ActionListener actionListener = new GameUpdater.ActionListener<SlotGameAction>()
    {

        @Override
        public void actionsAvailable( List<SlotGameAction> actions )
        {
            // The queue and runningActions are only changed under the queue's own lock.
            synchronized( SlotsFragment.this.actions )
            {
                for( SlotGameAction action : actions )
                {
                    // An action more than 10 seconds old switches to instant mode; nothing here
                    // switches it back.
                    if( ( core.getCurrentServerTime() - action.timestamp) > 10 ) SlotsFragment.this.instantActions = true;

					if(action.type == 10) tagging = true;

                    if(action.type == 11) tagging = true;

                    SlotsFragment.this.actions.add(action);
                    // After the loop this holds the id of the last action in list order.
                    slotRoom.lastActionId = action.id;
                }

                // Here `actions` is the incoming list, which shadows the field. Processing starts
                // only if no run is active and the game is initialized; otherwise the actions wait
                // in the queue.
                if(!runningActions && !actions.isEmpty()) {
                    if(game.isInitialized())
                    {
                        runningActions = true;
                        scheduleNextAction();
                    }
                }
            }
        }

        @Override
        public void failure( RemoteClient.Failure reason )
        {
            Toast.makeText(activity, reason.friendlyMessage, Toast.LENGTH_SHORT).show();
            DebugLog.d(TAG, "actionListener failure");
        }
    };

    private Runnable nextActionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Actions run inline only in instant mode on the main thread; in every other case the
            // runnable reschedules itself.
            if( instantActions && Looper.getMainLooper() == Looper.myLooper() ) runAction();
            else scheduleNextAction();
        }
    };

    private Runnable nullRunnable = new Runnable()
    {

        @Override
        public void run()
        {
        }
    };

    RemoteClient.Callback<BonusGameData> replayCallback = new RemoteClient.Callback<BonusGameData>()
	{
		@Override public void onSuccess( BonusGameData result ) throws RemoteClient.FriendlyException
		{
			DebugLog.d( TAG, "Successfully replaying " + result.toString() );
            DebugLog.d("ASDF", "Replay request result: " + result.toString());
			bonus = result;

            // The replay callback runs at most once, on the UI thread, and is cleared on both
            // success and failure.
            if( replayDialogCallback != null )
            {
                activity.runOnUiThread( replayDialogCallback );
                replayDialogCallback = null;
            }

            replayBonus();
		}

        @Override
		public void onFailure( RemoteClient.Failure reason )
		{
			DebugLog.d( TAG, "Failed to get replay game" + reason.reason );
			Toast.makeText( context, reason.friendlyMessage, Toast.LENGTH_SHORT ).show();

            if( replayDialogCallback != null )
            {
                activity.runOnUiThread( replayDialogCallback );
                replayDialogCallback = null;
            }

            // On failure the bonus game is left first, then the replay flag is cleared.
            returnFromBonusGame(false);
            replayingBonus = false;
		}
	};


    RemoteClient.Callback< SlotResult > playCallback = new RemoteClient.Callback< SlotResult >()
    {
        @Override
        public void onSuccess( final SlotResult result ) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully spun " + result.toString());
            DebugLog.d("ASDF", "Spin result: " + result.toString());

            // A result that arrives when none is expected is queued and left unapplied; the
            // updater does not see its slotGameUpdate either.
            if (!spinResultPending)
            {
                spinResultPendingQueue.offer(result);
                return;
            }

            if( result.slotGameUpdate != null && updater != null )
            {
                updater.processResult( result.slotGameUpdate );
            }

            // Convert JSON reels into arrays
            final ArrayList< ArrayList< Integer > > reels = new ArrayList< ArrayList< Integer > >();
            lastSlotResult = result;
            numberOfFailedSpins = 0;
            // Clearing the pending flag here stops updaterPoll from posting a dead spin for this
            // spin, and makes any later result go to the queue.
            spinResultPending = false;
            // Reset so a spin without a bonus game does not carry over the previous bonus;
            // setSpinResult is told there is a bonus only when this result decodes one.
            bonus = null;

            if( result.bonusGame != null )
            {
                try
                {
                    JSONObject cachedBGData = new JSONObject();
                    cachedBGData.put("slot_machine_id", slotRuleSet.getId());
                    cachedBGData.put("bonus_game", result.bonusGame);
                    // Persists the bonus game together with this machine's id. The preference
                    // flags mark it available with an attempt count of 1.
                    OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream(new File(core.getCacheDir(), "bonus_game_v2")) );
                    writer.write( cachedBGData.toString() );
                    writer.flush();
                    writer.close();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", true);
                    spe.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 1);
                    spe.commit();
                }
                catch( IOException | JSONException e ){ }

                bonus = CrayfishUtility.decode(result.bonusGame, BonusGameData.class);
                // A freshly decoded bonus starts clean.
                bonusGameDirty = false;
            }

            for( String reel : result.reels )
            {
                try
                {
                    JSONArray row = new JSONArray( reel );
                    ArrayList<Integer> tmpArray = new ArrayList<Integer>();

                    for( int u = 0; u < row.length(); ++u )
                    {
                        int t = Integer.parseInt( row.getString( u ) );
                        // If a tile number is invalid, discard entire spin
                        if( t >= config.numberOfTiles )
                        {
                            onFailure(new RemoteClient.Failure("Result tile number exceeds max number of tiles in config."));
                            return;
                        }
                        tmpArray.add( t );
                    }
                    reels.add( tmpArray );
                }
                catch( JSONException e )
                {
                    DebugLog.d( TAG, "ERROR Parsing slot reel return" );
                }
            }

            // Find the biggest win tile which we'll use to determine the win sound.
            if(config.getAudio() != null && config.getAudio().getTileEvents() != null)
            {
                // Within a win line, the last non-wild tile that has an audio event wins. The
                // search ends at the first win line after which a tile is known.
                for(WinLine winLine : result.winLines)
                {
                    for(int i = 0; i < winLine.getAnims().size(); i++)
                    {
                        Pair<Integer, Integer> pair = winLine.getAnims().get(i);
                        int tileId = reels.get(pair.first).get(pair.second);
                        if(tileId != config.wildTile && config.getAudio().getTileEvents().containsKey(tileId))
                        {
                            result.biggestWinTile = reels.get(pair.first).get(pair.second);
                        }
                        else if(tileId == config.wildTile)
                        {
                            result.usedWild = true;
                        }
                    }

                    // If only wild tiles were used in the win
                    if(result.biggestWinTile == null && result.usedWild && config.getAudio().getTileEvents().containsKey(config.wildTile)) {
                        result.biggestWinTile = config.wildTile;
                    }

                    // Stop looking if we know what the biggest win tile is.
                    if(result.biggestWinTile != null)
                    {
                        break;
                    }
                }
            }

            lastActionTimeStamp = core.getCurrentServerTime();

            postRunnable( new Runnable()
            {

                @Override
                public void run()
                {
                    game.setSpinResult( reels, (bonus != null), (Integer.parseInt(result.winType) == 0) );

                    if( awardFreeSpins )
                    {
                        freeSpins = lastSlotResult.freeSpins;
                        // Passes one more than the remaining count: 4 free spins left gives
                        // countFreeSpins(5).
                        game.countFreeSpins( freeSpins + 1 );
                    }
                }
            } );

            // Set the win type. This will inform the slots game what kind of win it was.
            winType = Integer.parseInt( lastSlotResult.winType );

            shareReward = lastSlotResult.shareReward;
            pandoraMultiplier = lastSlotResult.pandoraMultiplier != null ? lastSlotResult.pandoraMultiplier.intValue() : 0;
            // The multiplier is truncated to an int before the sale modifier is applied, and again
            // after. 2 with modifier 1.5 gives 3; 2 with 1.25 gives 2.
            pandoraHappyHourMultiplier = lastSlotResult.happyPeriodMultiplier != null ? (int)((double) lastSlotResult.happyPeriodMultiplier.intValue() * (core.sale != null && core.sale.isOnSale() ? core.sale.happyPeriodModifier : 1)) : 0;
            // Let the reels run for the rest of the spin duration before stopping them.
            long currentRunTime = System.currentTimeMillis() - startReelTime;
            // This is the remaining run time in ms. With 2000 ms, speed factor 1 and 1500 ms
            // already elapsed, the reels stop after 500 ms more. If the server took longer than
            // the duration, the value is negative and the stop is posted without further wait.
            long waitTime = (long)((float)(awardFreeSpins ? reelFreeSpinDuration : reelSpinDuration) * getSpeedFactor(true)) - currentRunTime;

            View rootView = getView();
            Handler viewHandler = rootView != null ? rootView.getHandler() : null;
            // Without a root view handler this path never stops the reels.
            if( viewHandler != null )
            {
                viewHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pandora mode happens in the middle of a spin, so don't stop the reels.
                        if (lastSlotResult != null && lastSlotResult.pandoraMode != null) {
                            if (lastSlotResult.pandoraMode == 1) {
                                game.runPandoraWildTileAnimation(reels);
                            } else if (lastSlotResult.pandoraMode == 2) {
                                // Only the magnitude is animated: -3 and 3 both run the animation
                                // with 3.
                                if (pandoraMultiplier < 0)
                                {
                                    game.runPandoraMultiplierTileAnimation(-pandoraMultiplier);
                                }
                                else
                                {
                                    game.runPandoraMultiplierTileAnimation(pandoraMultiplier);
                                }
                            } else
                            {
                                game.stopReels(false);
                            }
                        } else {
                            game.stopReels(false);
                        }
                    }
                }, waitTime);
            }

            // A later achievement in the list overwrites an earlier match. Bet levels are scanned
            // from minBetLevelIndex to configMaxBetLevelIndex inclusive.
            List<UserAchievement> achievements = result.userAchievements;
            if(achievements != null)
            {
                for(UserAchievement achievement : achievements)
                {
                    List<SlotRuleSet> ruleSets = core.techTree.getSlotRuleSets();
                    core.techTree.getBetLevels();
                    for( SlotRuleSet ruleSetModel : ruleSets )
                    {
                        if(achievement.id == ruleSetModel.getUnlockAchievementId()
                                && achievement.level == ruleSetModel.getUnlockAchievementLevel())
                        {
                            unlockAchievement = achievement;
                            break;
                        }
                    }
                    for( int i = minBetLevelIndex; i <= configMaxBetLevelIndex; i++ )
                    {
                        BetLevel betLevel = betLevels.get(i);
                        if(achievement.id == betLevel.unlockAchievementId
                                && achievement.level == betLevel.unlockAchievementLevel)
                        {
                            betUnlockAchievement = achievement;
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure( RemoteClient.Failure reason )
        {
            DebugLog.d( TAG, "Failed to spin " + reason.reason );
            Toast.makeText( context, reason.friendlyMessage, Toast.LENGTH_SHORT ).show();
            // Resets every per-spin pandora value so the next spin starts from zero, then stops
            // the spin sound and reels and ends free spins.
            processingSpinResult = false;
            lastSlotResult = null;
            pandoraMode = 0;
            pandoraMultiplier = 0;
            pandoraHappyHourMultiplier = 0;
            core.mediaManager.stopEventInstance(config.audio.spinEvent, 0, MediaManager.StopMode.ALLOW_FADEOUT);
            game.stopReels( true );
            endFreeSpins(true);
        }
    };

    RemoteClient.Callback< JSONObject > leaveCallback = new RemoteClient.Callback< JSONObject >()
    {
        @Override
        public void onSuccess( JSONObject result ) throws RemoteClient.FriendlyException
        {
            DebugLog.d( TAG, "Successfully left room " + result.toString() );
            // Success and failure both clear the user's activity and pop this fragment
            // inclusively.
            core.currentUser.setActivity( null );
            // Popping the back stack after the activity saved its state throws
            // IllegalStateException; it is only logged here.
            try {
                // 1 pops the named entry inclusively
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            }
            catch(IllegalStateException ise) {
                DebugLog.e(TAG, ise.getMessage());
            }
        }

        @Override
        public void onFailure( RemoteClient.Failure reason )
        {
            DebugLog.d( TAG, "Failed to leave room " + reason.friendlyMessage );
            core.currentUser.setActivity( null );
            try {
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            }
            catch(IllegalStateException ise) {
                DebugLog.e(TAG, ise.getMessage());
            }
        }
    };

    private RemoteClient.Callback<BonusGameVerifyResult> bonusGameVerifyCallback = new RemoteClient.Callback<BonusGameVerifyResult>()
    {

        @Override
        public void onSuccess( final BonusGameVerifyResult result ) throws RemoteClient.FriendlyException
        {
            DebugLog.d( TAG, "Successfully verified bonus game result." );
            // Counts as room activity so the idle check in updaterPoll does not kick the user.
            lastActionTimeStamp = core.getCurrentServerTime();

            shareReward = result.shareReward;
            // record the amount won in bonus game.
            bonusGameWinAmount = result.winAmount;

            // add the bonus win and the pandora win amount to the last spin's result.
            if( lastSlotResult != null )
            {
                // The bonus win is folded into the last spin's amount, while pandoraWinAmount is
                // replaced, and only when the server sends one.
                lastSlotResult.winAmount += result.winAmount;
                if( result.pandoraWinAmount != null ) {
                    lastSlotResult.pandoraWinAmount = result.pandoraWinAmount;
                }
            }

            // Counted even when there is no last spin result to add it to.
            runningTotalWinnings += result.winAmount;

            if( isResumed() )
            {
                loadingIndicator.setVisibility( View.GONE );
                displayBonusWinModal( result.winAmount, result.pandoraWinAmount, result.pandoraMultiplier );
            }

            postRunnable( new Runnable()
            {
                @Override
                public void run()
                {
                    // If there's a tournament, we want to show the rank for that.
                    if( tournament != null )
                    {
                        updateMachineLeaderboard( result.tournamentInfo, bonusGameWinAmount );
                    }
                    else if( result.leaderboardInfo != null && result.leaderboardInfo.size() > 0 )
                    {
                        updateMachineLeaderboard( result.leaderboardInfo.get(0), bonusGameWinAmount );
                    }
                    else
                    {
                        game.clearLeaderboard();
                    }
                }
            } );
        }

        @Override
        public void onFailure( RemoteClient.Failure reason )
        {
            DebugLog.d( TAG, "Failed to verify bonus game result: " + reason.friendlyMessage );
            // Retries and the give-up path run only while the fragment is resumed.
            if( isResumed() )
            {
                // Update the last action time stamp, Otherwise it'll eventually kick you in this case.
                lastActionTimeStamp = core.getCurrentServerTime();

                // Up to 5 retries, so 6 attempts in total, each 10 ms after the failure. The count
                // is not restored here after a success.
                if( verificationRetryCount > 0 )
                {
                    verificationRetryCount--;
                    Toast.makeText( context, getResources().getString( R.string.bonus_warning_verify), Toast.LENGTH_SHORT ).show();
                    // Try the verification again shortly.
                    verifyRetryTimer.postDelayed( new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Reads bonusResult and bonus when the retry runs, not when it was
                            // scheduled.
                            core.slotsManager.verifyBonusGame( bonusResult, bonus.originalJson, slotRoom.instanceId, wasFreeSpin(), bonusGameVerifyCallback );
                        }
                    }, 10L );
                }
                else
                {
                    loadingIndicator.setVisibility( View.GONE );
                    DebugLog.e( TAG, "Unable to verify bonus game result" );
                    Toast.makeText( context, getResources().getString( R.string.bonus_error_verify ), Toast.LENGTH_LONG ).show();
                    // Just return because we can't load it from the server at this point.
                    ((MainActivity)getActivity()).changeMusic( getResources().getString( R.string.game_music ), 1 );
                    returnFromBonusGame( false );
                }
            }
        }
    };
}
