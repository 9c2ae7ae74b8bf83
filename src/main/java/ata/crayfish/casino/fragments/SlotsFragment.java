/*
 * Runs one slot machine room screen. It loads the machine's config and builds a SlotsGame view,
 * sends spins to the server through SlotsManager and plays back the returned reels. It also pulls
 * other players' room actions through a GameUpdater and replays them one at a time on the main
 * looper. A one-second poll on a two-thread scheduled executor advances the jackpot, kicks idle
 * players and fakes a losing result when a spin answer is late. Bonus games, free spins, Pandora
 * modes, item collection, leaderboards and happy-hour timers all hang off one spin cycle: a spin
 * sets processingSpinResult, the reel stop listener runs postSpin, and modals come back through
 * returnToSlotsLayer, which clears viewingModal and resumes auto spin. Spin, bet and line state is
 * shared between the UI thread, postRunnable work and network callbacks, and callbacks hand UI
 * work to runOnUiThread and game work to postRunnable.
 */
package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.Pair;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.HappyHourInfoDialog;
import ata.crayfish.casino.dialogs.JackpotDialog;
import ata.crayfish.casino.dialogs.PandoraDialog;
import ata.crayfish.casino.dialogs.PandoraWinDialog;
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.casino.dialogs.WelcomeDialog;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.casino.models.slots.BaseBonusGameConfig;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.models.slots.BowlingConfig;
import ata.crayfish.casino.models.slots.FishingConfig;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.MultipleChoiceConfig;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotGameUpdate;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.models.slots.WinLine;
import ata.crayfish.casino.models.slots.YesNoConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.sprite.Reel;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.utility.GameUpdater;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.BonusHeaderBar;
import ata.crayfish.casino.widgets.ChatPreviewBar;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.DiamondProgressBar;
import ata.crayfish.casino.widgets.FreeChipsDialog;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.ReviewChipsDialog;
import ata.crayfish.casino.widgets.SlotLevelProgressBar;
import ata.crayfish.casino.widgets.TooltipView;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.GameAction;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.GenericUser;
import ata.crayfish.models.Item;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.ServerBundle;
import ata.crayfish.models.UserAchievement;
import ata.crayfish.models.packets.Gift;
import ata.crayfish.models.packets.PacketSlotsPlayers;
import ata.kollage.AnimationException;
import ata.kollage.Kollage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.files.FileHandle;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SlotsGame.SlotsGameDelegate, so the game calls back here for reel swipes, seat taps,
 * bonus-game progress and the end of the jackpot animation. The LoginUser.GroupUpdateListener side
 * is registered in onLoadView only for point-operated machines and is removed in onDestroyView.
 */
public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate,
                                                           LoginUser.GroupUpdateListener
{
	/**
	 * Has the same value as the back-stack name that every popBackStack call in this class
	 * computes, so those pops remove this fragment's entry.
	 */
	private static                         final String                       TAG                = SlotsFragment.class.getCanonicalName();

    /**
     * Created in onCreateView only after the machine config loads. The early returns there, for a
     * missing rule set, a too-new required version or a config failure, leave it null.
     */
    private           SlotsGame                       game;
    private           ProgressBar                     loadingIndicator;
    /**
     * Jackpot shown on the machine. It is seeded from the room when the game initializes and
     * replaced by a spin result's jackpot when one arrives. Between server copies, updateJackpot
     * advances it by rate units per elapsed server second.
     */
    private           Jackpot                         jackpot;
    /**
     * Last leaderboard info with a non-zero rank given to updateMachineLeaderboard.
     * onLeaderboardClick uses its type when no tournament is active, and getLeaderboardCallback
     * uses its presence to pick the rule-set title.
     */
    private           UserLeaderboardInfo             currentLeaderboard;
    /**
     * Active tournament for this rule set, looked up once in onCreateView. When set, it replaces
     * leaderboard info in every leaderboard update, keeps the Pandora control panel out and starts
     * a countdown to its end date.
     */
    private           SlotTournament                  tournament;
    /**
     * Result driving the current spin cycle: a server result from playCallback, a synthetic losing
     * result from deadSpin, or an empty result from prepareBonusGame. playCallback.onFailure sets
     * it to null, and the reel stop listener then only turns auto spin off.
     */
    private           SlotResult                      lastSlotResult;
    /**
     * Share reward offered in the community bonus modal. Spin results and bonus verification
     * replace it. A new biggest win with none present gets a default one with type 1 and zero
     * balance and points.
     */
    private           ShareReward                     shareReward;
    /**
     * True while a chain of runAction calls is draining the action queue. actionsAvailable starts
     * a chain only when this is false, and runAction clears it when the queue is empty, so at most
     * one chain runs at a time.
     */
    protected         boolean                         runningActions;
    /**
     * Set when an action of type 10 or 11 is queued, and cleared when runAction finds the queue
     * empty.
     */
    private           boolean                         tagging            = false;     //True If Tagging
    /**
     * Makes onBonusGameDirty count at most once per bonus. The first call decrements the stored
     * restore attempts and sets this flag; later calls return at once. playCallback resets it when
     * a new bonus arrives.
     */
    private           boolean                         bonusGameDirty;
    private           BonusGameData                   bonus;
    private           BonusGameResult                 bonusResult;
    /**
     * Set from each verified bonus result. returnFromBonusGame compares it with previousBiggestWin
     * to decide whether the bonus counts as a new biggest win.
     */
    private           long                            bonusGameWinAmount;             //Winnings from the bonus game when verifying
    /**
     * Local user's total winnings in this room. It is seeded from their player packet when the
     * game initializes, then raised by each spin's winAmount at reel stop and by each verified
     * bonus win, and it is the value passed to game.updateWinnings.
     */
    private           long                            runningTotalWinnings = 0;
    /**
     * Win type of the last result, parsed from the result's string field. The reel stop listener
     * runs the jackpot animation for 3, 4 and 5; updateMachine runs the win animation for 1 and
     * the big-win animation for 2. deadSpin sets it to 0.
     */
    private           int                             winType                = 0;     //Keep track of the current win type

    //Game Parameters
    private SlotRoomView  slotRoom;
    /**
     * Rule set for this machine: bet and line limits, point or chip operation, jackpot type,
     * Pandora modes and item collection. It comes from the constructor or from saved state in
     * onCreateView, and without one the fragment pops itself.
     */
    private SlotRuleSet   slotRuleSet;
    /**
     * Machine config loaded in onCreateView. Its numberOfTiles bounds every tile number in a spin
     * result, and its audio bundle names the spin, win and button events.
     */
    private SlotMachineConfig config;
    /**
     * Bet levels from the tech tree, sorted by ascending amount in computeBetLevels. The bet and
     * max-bet buttons step through them when present, and fall back to the rule set's min and max
     * bet when this is null.
     */
    private List<BetLevel> betLevels;
    /**
     * Index of the highest unlocked, active level whose amount is at most the machine's min bet.
     * The bet button wraps back to it after passing maxBetLevelIndex.
     */
    private int            minBetLevelIndex;
    /**
     * Index of the highest level whose amount fits the machine's max bet, whether unlocked or not.
     * playCallback scans the levels from minBetLevelIndex through this one to spot a spin that
     * unlocked a new bet level.
     */
    private int            configMaxBetLevelIndex;
    /**
     * Remaining free spins. Set from the room, from free-spin actions and from results while free
     * spins are awarded. spin() takes one per free spin and skips the funds check while the count
     * is positive.
     */
    private int            freeSpins;
    /**
     * Achievement from the last spin that matches some rule set's unlock achievement and level.
     * postSpin and returnToSlotsLayer show the unlock modal while it is set, and
     * showUnlockAchievementModal clears it.
     */
    private UserAchievement unlockAchievement;
    /**
     * Achievement from the last spin that matches a bet level's unlock.
     * showBetUnlockAchievementModal shows a message, clears it, and recomputes the bet levels and
     * the jackpot scale.
     */
    private UserAchievement betUnlockAchievement;

    //Game Speed Parameters
    protected final        Queue<SlotGameAction>      actions            = new LinkedList<>();
    /**
     * When true, the action drain is treated as catching up. actionsAvailable sets it when any
     * action is more than 10 server seconds old, and runAction clears it once the queue is empty.
     */
    protected              boolean                    instantActions     = true;
    /**
     * Minimum time the reels spin before a result stops them. playCallback waits this value times
     * getSpeedFactor(true), minus the time already spent. With a factor of 1.0 and 700 ms already
     * gone, the stop is posted after 1300 ms.
     */
    private                int                        reelSpinDuration   = 2000; //ms
    /**
     * Shorter minimum spin time, used instead of reelSpinDuration while awardFreeSpins is set.
     */
    private                int                        reelFreeSpinDuration = 1000; //ms
    /**
     * Set by onPause when the reels are spinning and cleared at reel stop. While it is set,
     * updaterPoll does not call deadSpin for a late result.
     */
    private                boolean                    pauseSpin          = false;
    /**
     * True during a free-spin run started by startFreeSpins. It shortens the reel time, makes
     * getSpeedFactor return 0.4 and makes playCallback copy freeSpins from each result.
     * endFreeSpins clears it.
     */
    private                boolean                    awardFreeSpins     = false;
    /**
     * True from the moment a spin is requested until postSpin or a failure clears it.
     * onSpinButtonClicked, autoSpinLogic and displayPandoraModal do nothing while it is set, which
     * keeps a second spin from starting mid-cycle.
     */
    private                boolean                    processingSpinResult = false;
    /**
     * True from spin() until a result is applied or deadSpin gives up. playCallback uses it to
     * tell a result for the current spin from one that arrives late.
     */
    private                boolean                    spinResultPending;
    /**
     * Results that arrived while no spin was pending. spin() takes the oldest one and feeds it to
     * playCallback instead of asking the server. The queue itself is created in onLoadView.
     */
    private                Queue<SlotResult>          spinResultPendingQueue;
    /**
     * Dead spins in a row. generateFailureTiles picks its tile layout by this count. A real result
     * resets it, and deadSpin resets it after the third with a slow-connection toast.
     */
    private                int                        numberOfFailedSpins ;
    private final          int                        MAX_FAILED_SPINS        = 3;
    /**
     * Server time in seconds of the last local action. updaterPoll measures both the idle kick and
     * the spin timeout from it, so spins, results and verifications all refresh it.
     */
    private                int                        lastActionTimeStamp;
    /**
     * Spin timeout in server seconds. updaterPoll calls deadSpin only while the time since the
     * last action is above this value and below this value plus 5; with whole seconds, that is 9
     * to 12 seconds after the spin.
     */
    private final          int                        SPIN_TIMEOUT       = 8;
    /**
     * Wall-clock milliseconds at which spin() started the reels. playCallback subtracts the time
     * elapsed since then from the minimum spin time.
     */
    private                long                       startReelTime      = 0;    //Start animating reels
    /**
     * Server time of the last jackpot advance. Zero means there has been no advance yet, so the
     * first updateJackpot call only records the time.
     */
    private                int                        lastJackpotUpdateTimestamp = 0;

    //Controls for jackpot animation
    private float jackpotScale = 1.0f;

    //Verification Parameters
    private final int NUM_VERIFICATION_RETRIES = 5;
    /**
     * Bonus verification retries left. initBonusGame reloads it with VERIFY_RETRY_COUNT, and each
     * failed verification while resumed spends one.
     */
    private int verificationRetryCount = NUM_VERIFICATION_RETRIES;

    // Bonus game progress if we leave it
    private boolean replayingBonus = false;

    //Pandora Parameters
    private int     pandoraMode              = 0;
    /**
     * Multiplier from the last result, used for Pandora mode 2. The tile animation gets its
     * absolute value, so -3 and 3 both animate as 3. displayPandoraWinModal passes it to the
     * dialog and then zeroes it.
     */
    private int     pandoraMultiplier        = 0;
    /**
     * Happy-period multiplier from the last result, scaled by the sale modifier when a sale is on
     * and truncated to int. For example, 2 with a modifier of 1.5 gives 3. It is 0 when the result
     * has none.
     */
    private int     pandoraHappyHourMultiplier = 0;

    /**
     * Handler that spaces out verification retries. With no looper argument it binds to the looper
     * of the thread that constructs the fragment.
     */
    private Handler          verifyRetryTimer = new Handler();
    /**
     * Top bar with the balance, the back button and achievement notices. Its balance auto update
     * is turned off in onCreateView, so this class calls updateBalance after withdrawals, wins and
     * purchases.
     */
    private NavBar           navBar;

    /**
     * User ids currently seated, kept in step with join and leave actions. onSeatClicked hands a
     * copy of them to ProfilePreviewDialog.
     */
    private Set<Integer>     players          = new HashSet<>();

    private boolean          pendingPublishReauthorization = false;

    /**
     * Runnable from the bonus win dialog, held while a replay request is in flight. A non-null
     * value makes further replay taps return, and replayCallback runs it on the UI thread and
     * clears it on both success and failure.
     */
    private Runnable replayDialogCallback = null;

    /**
     * Item collection actions waiting to animate. handleItemCollection adds to the list and
     * tryAnimateCollectItems drains it; both lock on the list because actions and animation
     * callbacks run on different threads.
     */
    private ArrayList<SlotGameAction> delayedItemCollects = new ArrayList<>();
    /**
     * Number of item collection animations still running. Each collect adds one and its completion
     * callback removes one. tryAnimateCollectItemReward waits until it reaches zero, and
     * resetItemRewards forces it to zero.
     */
    private Integer itemCollectAnimating                  = 0;

    /**
     * User ids shown in the previous leaderboard. updateMachineLeaderboard loads avatars only for
     * ids not in this list, then replaces it.
     */
    private ArrayList<Integer> neighbourIds                 = new ArrayList<>();
    /**
     * Kollage animation failures grouped by type. showAnimationErrors lists them in a dialog on
     * the devo realm and empties the map in every realm.
     */
    private Map<Integer, Set<String>> animationErrors       = new HashMap<>();

    /**
     * Set when the spin cycle hands over to a modal or a bonus game. postSpin then skips the
     * auto-spin reschedule and sets viewingModal instead. The reel stop listener clears it at the
     * start of the next stop.
     */
    private boolean leavingLayer                            = false;

    /**
     * True when the rule set has Pandora modes and a progress target and no tournament is active.
     * Only then is the diamond control panel inflated and buttonPandora and diamondProgressBar
     * assigned.
     */
    private boolean hasPandoraMode                          = false;

    /**
     * Rank from the previous leaderboard update. It starts very large so that the first rank
     * always counts as an improvement, which turns on the highlighted text color.
     */
    private int     lastRank                                = 9999999;

    /**
     * Base Widgets
     */
    private ImageButton buttonSpin;
    /**
     * Footer holding the inflated control panel. It is hidden during bonus games together with the
     * nav bar, level bar and chat bar, and shown again when the bonus ends.
     */
    private RelativeLayout actionFooter;
    private TextView bet;
    private BonusHeaderBar bonusGameHeader;
    private ImageButton buttonBet;
    private ImageButton buttonLines;
    private ImageButton buttonMaxBet;
    private View buttonPandora;
    private ChatPreviewBar chatBar;
    private DiamondProgressBar diamondProgressBar;
    private ImageView happyHourMultiplierChipsPayout;
    private TextView lastWin;
    private SlotLevelProgressBar levelBar;
    private TextView lines;
    private TextView totalBet;

    /**
     * Updater
     */
    private ScheduledExecutorService slotsWorkers = Executors.newScheduledThreadPool(2);

    /**
     * Game Instance Data
     */
    private Integer[] itemUserIDs;
    /**
     * Index into betLevels of the current bet. computeBetLevels sets it to the highest unlocked
     * level at or below the default bet.
     */
    private int betLevelIndex;
    /**
     * Best tournament value seen so far. updateMachineLeaderboard highlights the border only when
     * a new value beats it, and then stores the new value.
     */
    private long biggestTournamentValue;
    /**
     * Bet per line; the total bet is this value times currentLines. Free spins replace it with the
     * room's bet, and resetButtons restores lastBet.
     */
    private long currentBet;
    private int currentLines;
    private int happyHourMultiplier;
    /**
     * Localized price of the first product with a positive group happy period, fetched in
     * onCreateView. It is filled asynchronously, so it may still be null when the game initializes
     * and reads it.
     */
    private String happyHourProductLocalizedPrice;
    /**
     * Countdown that refreshes the leaderboard time each second. It is either a tournament timer
     * ending at the tournament end, or an unbounded timer for a leaderboard with an end date.
     * onStop cancels it and sets it to null.
     */
    CountDownTimer leaderboardTimeRemaining;
    /**
     * Index of the highest active, unlocked level whose amount is within the machine's max bet.
     * The bet button wraps after it, and max bet jumps to it.
     */
    private int maxBetLevelIndex;
    /**
     * When true, each finished spin cycle schedules another spin through autoSpinLogic.
     * enableAutoSpin and disableAutoSpin also keep the screen on or release it.
     */
    private boolean autoSpin = false;

    /**
     * Latest item reward action. Collection actions with an id at or above its id stay queued
     * until it has been shown. resetItemRewards clears it.
     */
    private SlotGameAction itemRewardAction;
    /**
     * True while a modal or reward sequence owns the screen. It blocks manual spins, auto spin and
     * immediate item animations; returnToSlotsLayer clears it.
     */
    private boolean viewingModal = false;
    /**
     * Local user's biggest slot win before the current spin. A larger win triggers the biggest-win
     * animation and a default share reward.
     */
    private long previousBiggestWin;
    /**
     * Handle of the one-second updaterPoll task. onPause cancels it, and onResume schedules a new
     * one when it is missing or cancelled.
     */
    private ScheduledFuture<?> pollFuture;
    /**
     * Set once a free-spin run has swapped in the room's bet and lines and disabled the controls.
     * It blocks manual and auto spins until resetButtons clears it.
     */
    private boolean freeSpinInitialized = false;
    /**
     * Bet saved before free spins take over, restored by resetButtons. displayPandoraWinModal also
     * overwrites it with the current bet.
     */
    private long lastBet;
    private int lastNumLines;
    /**
     * Last Pandora progress shown. displayPandoraModal enables the modes only when this has
     * reached the rule set's progress target.
     */
    private Long currentPandoraProgress = 0L;               //!< value for pandora progress

    // Actions
    protected GameAction lastAction;

	/**
	 * Value that verificationRetryCount is reset to each time a bonus game starts.
	 */
	private static final int VERIFY_RETRY_COUNT = 5;
	/**
	 * User id whose avatar is shown as the happy-hour starter. Passing the same id again skips the
	 * avatar fetch.
	 */
	private int happyHourStarterId;
    private BaseBonusGameConfig lastBonusGameConfig;       //!< config of the last bonus game, used for the end modal audio

    /**
     * Leaves slotRoom and slotRuleSet null. onCreateView then restores them from saved state or
     * pops the fragment.
     */
    public SlotsFragment() {
    }

	/**
	 * Normal entry point, taking the joined room and its rule set. onCreate records them as the
	 * user's current activity.
	 */
	public SlotsFragment( SlotRoomView slotRoom, SlotRuleSet slotRuleSet ){
		super();
		this.slotRoom = slotRoom;
        this.slotRuleSet = slotRuleSet;
	}

    /**
     * Handles the bundle list requested by onBroke when the user may be offered chips for rating
     * the app. It picks the bundle with the largest balance, so balances of 100, 500 and 300
     * select the 500 bundle, and offers it in ReviewChipsDialog. An empty list or a failure goes
     * straight to the free bundle check.
     */
    private RemoteClient.Callback<List<ServerBundle>> reviewBundleCallback = new RemoteClient.Callback<List<ServerBundle>>() {
        @Override
        public void onSuccess(final List<ServerBundle> bundles) throws RemoteClient.FriendlyException {

            if(!bundles.isEmpty())
            {
                ServerBundle max = bundles.get(0);
                // Starts with the first bundle and replaces it only with a strictly larger
                // balance, so ties keep the earlier bundle.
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
                                                                                  // Opens the market listing for this app, then buys
                                                                                  // the bundle and marks the app as rated. The
                                                                                  // purchase is sent even when no store activity can
                                                                                  // be opened.
                                                                                  Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                                                             Uri.parse("market://details?id="
                                                                                                                               + getActivity().getPackageName()));
                                                                                  try {
                                                                                      getActivity().startActivity(intent);
                                                                                  } catch (ActivityNotFoundException e) {
                                                                                      DebugLog.e(TAG, "Failed to open app store: " + e.getMessage());
                                                                                  }
                                                                                  // A successful purchase only refreshes the nav bar
                                                                                  // balance; a failure shows the server's friendly
                                                                                  // message.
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
                                                                                  // Declining the offer moves on to the free chips
                                                                                  // check. The stored flag makes onBroke skip this
                                                                                  // dialog from then on.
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

    /**
     * Last step of the broke flow. A free bundle shows FreeChipsDialog, whose store button opens
     * the in-app store through MainActivity; no free bundle shows the out-of-chips dialog.
     */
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

    /**
     * Shows the full leaderboard details requested by onLeaderboardClick. The title is the
     * tournament title when one is active, otherwise the rule-set title when a leaderboard was
     * shown, else a default. Nothing is shown once the fragment is no longer resumed.
     */
    RemoteClient.Callback<Leaderboard> getLeaderboardCallback = new RemoteClient.Callback<Leaderboard>() {

        public void onSuccess(Leaderboard leaderboard) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully get leaderboard details: " + leaderboard.toString());
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                String viewTitle = "LEADERBOARD";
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
    /**
     * Runs once a second on slotsWorkers while resumed, scheduled in onResume. It kicks an idle
     * player, fakes a losing result when a spin answer is late, and advances the jackpot; UI work
     * is handed to the UI thread.
     */
    private Runnable updaterPoll = new Runnable() {
        @Override
        public void run() {

            // The scheduled task can still fire between onPause and its cancellation, so a paused
            // fragment skips the whole poll.
            if (!isResumed()) {
                return;
            }

            if (game.isInitialized())
            {
                // The automatic disconnect from slots
                int idle = core.getCurrentServerTime() - lastActionTimeStamp;
                // Idle players are not kicked during a bonus game or a Pandora spin. The timestamp
                // is refreshed before leaving, so later polls do not send another leave while the
                // first one is in flight.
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
                        // Fires only within a five-second window after the timeout, and deadSpin
                        // clears spinResultPending, so a late spin is faked at most once. A paused
                        // spin waits until resume.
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
                // Shows the current jackpot scaled by jackpotScale; updateJackpot then advances it
                // by the time since the last advance and shows it again.
                game.updateJackpot((long)(jackpot.value * jackpotScale));
            }
            updateJackpot();
        }
    };
    
    /**
     * Receives new room actions from the GameUpdater worker thread. Each action is appended under
     * the queue lock and its id stored as the room's last action id, so the next update request
     * and a restarted updater resume after it. A drain starts only if none is running and the game
     * is initialized; actions that arrive before that stay queued until a later batch starts one.
     */
    private final GameUpdater.ActionListener<SlotGameAction> actionListener = new GameUpdater.ActionListener<SlotGameAction>() {
        @Override
        public void actionsAvailable(List<SlotGameAction> newActions) {
            synchronized (actions)
            {
                for (SlotGameAction action : newActions)
                {
                    // Any action more than 10 server seconds old marks the drain as catching up.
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
                    slotRoom.lastActionId = action.id;
                }

                // scheduleNextAction posts runAction through handler, and runAction proceeds only
                // on the main looper.
                if (!runningActions && !newActions.isEmpty() && game.isInitialized()) {
                    runningActions = true;
                    scheduleNextAction();
                }
            }
        }

        // Update failures only show a toast with the friendly message.
        @Override
        public void failure(RemoteClient.Failure failure) {
            Toast.makeText(activity, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            DebugLog.d(TAG, "actionListener failure");
        }
    };

    private Runnable nextActionRunnable = new Runnable() {
        @Override
        public void run() {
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

    /**
     * Answers a replay request from the bonus win dialog. Success stores the new bonus data, lets
     * the dialog close itself and restarts the bonus game. Failure closes the dialog and returns
     * to the reels as an unsuccessful bonus.
     */
    RemoteClient.Callback<BonusGameData> replayCallback = new RemoteClient.Callback<BonusGameData>() {
        @Override
        public void onSuccess(BonusGameData successBonus) throws RemoteClient.FriendlyException {			
            DebugLog.d(TAG, "Successfully replaying " + successBonus.toString());
            DebugLog.d("ASDF", "Replay request result: " + successBonus.toString());
            bonus = successBonus;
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
            returnFromBonusGame(false);
            replayingBonus = false;

        }
    };

    /**
     * Applies a spin result, either from the server or from spinResultPendingQueue. It validates
     * and parses the reels, picks the tile whose sound plays, hands the reels to the game and
     * posts the reel stop after the minimum spin time. The reel stop listener set up in
     * onCreateView continues the cycle from there.
     */
    RemoteClient.Callback<SlotResult> playCallback = new RemoteClient.Callback<SlotResult>() {

        @Override
        public void onSuccess(SlotResult result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully spun " + result.toString());
            DebugLog.d("ASDF", "Spin result: "    + result.toString());
            // A result that arrives while no spin is pending, for example after deadSpin already
            // faked one, is kept for the next spin instead of being shown now.
            if (!spinResultPending) {
                spinResultPendingQueue.offer(result);
                return;
            }
            // A result can carry a room update, which goes through the updater as if it had been
            // polled.
            if (result.slotGameUpdate != null && updater != null)
            {
                updater.processResult(result.slotGameUpdate);
            }
            JSONArray slotReels;
            final ArrayList<ArrayList<Integer>> reels = new ArrayList<>();
            lastSlotResult           = result;
            numberOfFailedSpins      = 0;
            spinResultPending        = false;
            bonus                    = null;

            // A won bonus game is written to the cache file together with the machine id. The
            // preference flags mark it available with one restore attempt, so it can be offered
            // again if play is interrupted; onBonusGameDirty later spends that attempt.
            if (result.bonusGame != null)
            {
                try {
                    JSONObject data = new JSONObject();
                    data.put("slot_machine_id", slotRuleSet.getId());
                    data.put("bonus_game", result.bonusGame);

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

                // bonus stays null when the result has no bonus, and that null is what later tells
                // the game no bonus was won.
                bonus = CrayfishUtility.decode(result.bonusGame, BonusGameData.class);
                bonusGameDirty = false;
            }


            //Handle Reel Data
            for (String reel : result.reels)
            {   
                // Each reel is a JSON array of tile numbers. A number at or above the config's
                // numberOfTiles fails the whole spin through onFailure; a reel that is not valid
                // JSON is only logged and left out.
                try{
                    slotReels = new JSONArray(reel);
                    ArrayList<Integer> tiles = new ArrayList<>();
                    for (int k = 0; k < slotReels.length(); k++)
                    {
                        // Tiles arrive as strings inside the JSON array and are parsed to ints.
                        int parsedTile = Integer.parseInt(slotReels.getString(k));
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
                // Picks the tile whose audio event plays after the win. Within a line, every
                // animated cell holding a non-wild tile with an event overwrites the choice, so
                // the last such cell wins; a wild cell only sets usedWild. If a line has only wild
                // hits and the wild has an event, the wild is chosen. The search stops at the
                // first line that yields a tile. For cells wild, 3, 3 where tile 3 has an event,
                // the result is tile 3 with usedWild set.
                for (WinLine line : result.winLines)
                {                     
                     for (int i = 0; i < line.getAnims().size(); i++)
                    {
                        Pair<Integer, Integer> anim = line.getAnims().get(i);
                        // anim.first is the reel index and anim.second is the row within that
                        // reel.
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
                    if (result.biggestWinTile == null && result.usedWild && config.getAudio().getTileEvents().containsKey(config.wildTile))
                    {
                        result.biggestWinTile = config.wildTile;
                    }
                    if (result.biggestWinTile != null)
                    {
                        break;
                    }
                }
            }
            
            lastActionTimeStamp = core.getCurrentServerTime();

            // The game receives the reels, whether a bonus was won, and whether the win type is 0.
            // During awarded free spins the counter shows the result's free spins plus one.
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    game.setSpinResult(reels, bonus != null, Integer.parseInt(result.winType) == 0);
                    if (awardFreeSpins)
                    {
                        freeSpins = lastSlotResult.freeSpins;
                        game.countFreeSpins(freeSpins + 1);
                    }
                }
            });

            winType = Integer.parseInt(lastSlotResult.winType);
            shareReward = lastSlotResult.shareReward;
            pandoraMultiplier = (lastSlotResult.pandoraMultiplier != null ? lastSlotResult.pandoraMultiplier : 0);
            // A happy-period multiplier of 2 during a sale with modifier 1.5 gives (int)(2 * 1.5)
            // = 3; with no sale the modifier is 1.0.
            pandoraHappyHourMultiplier = (lastSlotResult.happyPeriodMultiplier != null ? (int)(lastSlotResult.happyPeriodMultiplier * (core.sale == null || !core.sale.isOnSale() ? 1.0 : core.sale.happyPeriodModifier)) : 0);

            // The delay is negative when the result came back after the minimum time has passed;
            // postDelayed then runs the stop as soon as possible.
            long deltaTime         = System.currentTimeMillis() - startReelTime;
            long delayTime         = (long) ((awardFreeSpins? reelFreeSpinDuration : reelSpinDuration) * getSpeedFactor(true)) - deltaTime;

            View view = getView();
            // Without an attached view there is no handler, and this path does not stop the reels.
            final Handler h = view != null ? view.getHandler() : null;
            if (h != null) {
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pandora mode 1 runs the wild tile animation and mode 2 the multiplier
                        // animation instead of a plain stop. Any other or missing mode stops the
                        // reels directly.
                        if (lastSlotResult != null && lastSlotResult.pandoraMode != null) {
                            if (lastSlotResult.pandoraMode == 1) {
                                game.runPandoraWildTileAnimation(reels);  //Run Pandora Wild animation
                            } else if (lastSlotResult.pandoraMode == 2) {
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

            // Checks each earned achievement against every rule set's unlock and against the bet
            // levels from minBetLevelIndex to configMaxBetLevelIndex. Matches are remembered for
            // the unlock modals shown after the spin.
            List<UserAchievement> userAchievements = result.userAchievements;
            if (userAchievements != null) {
                for (UserAchievement achieve : userAchievements) {
                    List<SlotRuleSet> ruleSets = core.techTree.getSlotRuleSets();
                    core.techTree.getBetLevels();
                    for (SlotRuleSet ruleSet : ruleSets) {
                        if (achieve.id == ruleSet.getUnlockAchievementId() && achieve.level == ruleSet.getUnlockAchievementLevel()) {
                            unlockAchievement = achieve;
                            break;
                        }
                    }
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
        
		// Resets the spin state so that a new spin is possible. It clears processingSpinResult and
		// the Pandora values, fades out the spin sound, stops the reels and ends any free-spin run
		// while restoring the buttons. lastSlotResult becomes null, so the reel stop listener only
		// turns auto spin off.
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

    /**
     * Both outcomes clear the user's activity and pop the back stack through this fragment's
     * entry, flag 1 being the inclusive pop. An IllegalStateException from the fragment manager,
     * such as one thrown after state is saved, is only logged.
     */
    RemoteClient.Callback<JSONObject> leaveCallback = new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject successLeave) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully left room " + successLeave.toString());
            core.currentUser.setActivity(null);
            try {
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            } catch (IllegalStateException e) {
                DebugLog.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.d(TAG, "Failed to leave room " + failure.friendlyMessage);
            core.currentUser.setActivity(null);
            try {
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            } catch (IllegalStateException e) {
                DebugLog.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * Handles the server's check of a finished bonus game. Success adds the win to the spin's
     * winAmount and to the running total, shows the bonus win modal and updates the leaderboard
     * with the bonus amount. Failure retries with the same result.
     */
    private RemoteClient.Callback<BonusGameVerifyResult> bonusGameVerifyCallback = new RemoteClient.Callback<BonusGameVerifyResult>() {

        @Override
        public void onSuccess(BonusGameVerifyResult result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully verified bonus game result.");
            
            lastActionTimeStamp = core.getCurrentServerTime();
            shareReward = result.shareReward;
            bonusGameWinAmount = result.winAmount;

            if (lastSlotResult != null)
            {
                // Folding the bonus win into the spin result lets returnFromBonusGame show spin
                // and bonus winnings as one amount.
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
            	
                // While retries remain, the same verification is sent again after 10 ms, so there
                // are up to VERIFY_RETRY_COUNT retries per bonus start. When they run out, the
                // loading indicator is hidden, the game music resumes and the bonus ends as
                // unsuccessful. Failures while not resumed are dropped without a retry.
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

    /**
     * Kollage asset locator that reduces any path to its last segment and resolves that name among
     * one rule set's files, so "anims/reel.png" is looked up as "reel.png" for that machine.
     */
    private static class SlotsAssetLocator implements Kollage.CustomAssetLocator {
        private int rulesetId;

        public SlotsAssetLocator(int rulesetId) {
            this.rulesetId = rulesetId;
        }

        @Override
        public String getFilename(String name) {
            if (name.contains(File.separator)) {
                name = name.substring(name.lastIndexOf(File.separator) + 1);
            }

            return CasinoApplication.sharedApplication.assetManager.getFilename(name, this.rulesetId);
        }
    }

    /**
     * Builds the machine screen. It restores or checks the room and rule set, turns away machines
     * that need a newer app, points Kollage and Gdx file lookups at this machine's files and loads
     * the config. Then it picks the control panel, sets up the bet display and item collection,
     * and creates the SlotsGame and its updater. Most listeners are attached only in
     * onInitialized, once the game is ready. Every failure path leaves the room or pops the
     * fragment and returns the bare view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_slots, container, false);

        // After process death, the room and rule set come back from the JSON saved in
        // onSaveInstanceState; if either cannot be parsed, the fragment leaves.
        if (savedInstanceState != null) {
            try {
                this.slotRoom = Model.create(SlotRoomView.class, new JSONObject(savedInstanceState.getString("room")));
                this.slotRuleSet = Model.create(SlotRuleSet.class, new JSONObject(savedInstanceState.getString("ruleset")));
            } catch (Exception e) {
                DebugLog.e(TAG, "Exception restoring instance state", e);

                core.currentUser.setActivity(null);
                fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
                return rootView;
            }
        } else if (this.slotRuleSet == null) {
            DebugLog.e(TAG, "Cannot start slot machine without ruleset");

            core.currentUser.setActivity(null);
            fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            return rootView;
        }

        // A rule set whose required version number is above 253 is not played; the user is offered
        // an update and the fragment pops back.
        if (this.slotRuleSet.getRequiredAndroidVersion() > 253) {
            // Pop back to the lobby
            new CrayfishMessageDialog(this.getActivity(), true,
                    ViewUtils.getUpdateAppListener(this.activity),
                    "Update Needed!",
                    "This machine will be available soon! Check the Play Store for an update!",
                    "Okay",
                    "View").show();

            core.currentUser.setActivity(null);
            fm.popBackStack(SlotsFragment.class.getCanonicalName(), 1);
            return rootView;
        }

        // Set before the config and animations load, so that Kollage resolves names to this
        // machine's files.
        Kollage.provideCustomAssetLocator(new SlotsAssetLocator(this.slotRuleSet.id));

        currentBet = slotRuleSet.getDefaultBet();
        currentLines = slotRuleSet.getMaxLines();

        // A missing config file resets the machine's assets. On the devo realm a JSON syntax error
        // leaves and shows a dialog; every other failure is recorded in Crashlytics and leaves
        // with the load error message.
        try {
            config = getSlotMachineConfig();
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                // The config is gone. Reset the machine.
                core.assetManager.resetMachine(slotRuleSet);
            }

            if (core.metaData.realm().equals("devo") && e instanceof JSONException) {
                DebugLog.e(TAG, "JSON Exception: " + e.getMessage());
                leaveRoom(null);

                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setTitle("JSON Exception")
                        .setMessage("There is a syntax error in the JSON file.")
                        .setNeutralButton("OK", null).show();
            } else {
                DebugLog.e(TAG, "Failed to load slot configuration");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Slot Machine config not loaded: " + slotRuleSet.id + " " + e, e));

                leaveRoom(getResources().getString(R.string.error_slot_machine_load));
            }

            return rootView;
        }

        this.tournament = core.getActiveTournament(this.slotRuleSet.getId());

        actionFooter = (RelativeLayout)rootView.findViewById(R.id.rl_action_footer);

        // The Pandora panel needs modes, a progress target and no tournament. Otherwise the plain
        // panel with the happy-hour payout badge is used, and that is the only place
        // happyHourMultiplierChipsPayout is assigned.
        if (!slotRuleSet.getPandoraModes().isEmpty() && slotRuleSet.getPandoraProgressNeeded() != null && tournament == null) {
            hasPandoraMode = true;
            View controlPanel = inflater.inflate(R.layout.widget_slots_control_panel_diamond, null);
            actionFooter.addView(controlPanel);
            buttonPandora = rootView.findViewById(R.id.btn_pandora);
            this.diamondProgressBar = (DiamondProgressBar) rootView.findViewById(R.id.btn_pandora);
            this.diamondProgressBar.setPandoraProgressNeeded(slotRuleSet.getPandoraProgressNeeded());
            this.setPandoraProgress(this.slotRoom.pandoraProgress, true);
        } else {
            View controlPanel = inflater.inflate(R.layout.widget_slots_control_panel, null);
            this.happyHourMultiplierChipsPayout = (ImageView)controlPanel.findViewById(R.id.iv_happy_hour_multiplier_chips_payout);
            actionFooter.addView(controlPanel);

        }

        buttonSpin = (ImageButton)rootView.findViewById(R.id.btn_spin);
        buttonMaxBet = (ImageButton)rootView.findViewById(R.id.btn_max_bet);
        buttonLines = (ImageButton)rootView.findViewById(R.id.btn_lines);
        buttonBet = (ImageButton)rootView.findViewById(R.id.btn_bet);
        totalBet = (TextView)rootView.findViewById(R.id.tv_total_bet);
        lastWin = (TextView)rootView.findViewById(R.id.tv_last_win);
        lines = (TextView)rootView.findViewById(R.id.tv_lines);
        bet = (TextView)rootView.findViewById(R.id.tv_bet);
        navBar = (NavBar)rootView.findViewById(R.id.nav_bar);
        levelBar = (SlotLevelProgressBar)rootView.findViewById(ata.crayfish.R.id.progress_bar);
        chatBar = (ChatPreviewBar)rootView.findViewById(R.id.chat_preview_bar);
        bonusGameHeader = (BonusHeaderBar)rootView.findViewById(R.id.bonus_header_bar);
        actionFooter = (RelativeLayout)rootView.findViewById(R.id.rl_action_footer);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);

        // setSpinButtonResource goes through getActivity().runOnUiThread, so the activity must
        // already be attached here.
        setSpinButtonResource();

        // Point-operated machines get diamond bet buttons, with the bet button locked when max bet
        // is not above min bet. They also fetch the happy-hour product for its price and compute
        // the happy-hour multiplier. Chip machines show the diamonds balance in the nav bar
        // instead.
        if (slotRuleSet.isPointOperated()) {
            if (!(slotRuleSet.maxBet > slotRuleSet.minBet)) {
                buttonLines.setImageResource(R.drawable.button_lines_diamond);
                buttonBet.setImageResource(R.drawable.bet_diamond_locked);
                buttonBet.setEnabled(false);
                bet.setVisibility(View.INVISIBLE);
            } else {
                buttonLines.setImageResource(R.drawable.button_lines_diamond);
                buttonBet.setImageResource(R.drawable.button_bet_diamond);
            }

            core.androidStoreManager.getProducts(8,
                    new RemoteClient.Callback<List<CrayfishProduct>>() {
                        @Override
                        public void onSuccess(List<CrayfishProduct> crayfishProducts) throws RemoteClient.FriendlyException {
                            for (CrayfishProduct product : crayfishProducts) {
                                if (product.groupHappyPeriod > 0) {
                                    happyHourProductLocalizedPrice = product.localizedPrice;
                                    return;
                                }
                            }
                            Log.e(TAG, "No Happy Hour product found.");
                            Toast.makeText(context, "Cannot retrieve Happy Hour product.", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            Log.e(TAG, failure.toString());
                            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                        }
                    }
            );

            double baseMultiplier = HappyPeriod.defaultMultiplier;
            double sale = core.sale != null && core.sale.isOnSale() ? core.sale.happyPeriodModifier : 1;
            // For example, a default multiplier of 2 and a sale modifier of 1.5 round to 3;
            // without a sale the modifier is 1.
            happyHourMultiplier = (int)Math.round(baseMultiplier * sale);
        } else {
            navBar.showDiamonds();
        }

        navBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveRoom(null);
            }
        });
        navBar.setBalanceAutoUpdate(false);

        // The first machine ever joined is stored by id. Joining that machine again sends no
        // event, and joining any other sends the second-machine event.
        SharedPreferences prefs = core.getSharedPreferences("SlotsFragment", Context.MODE_PRIVATE);
        int firstMachineId = prefs.getInt("slots_first_machine_id", -1);
        if (firstMachineId == -1) {
            core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_joingame_first);
            prefs.edit().putInt("slots_first_machine_id", slotRuleSet.getId()).commit();
        } else if (firstMachineId != slotRuleSet.getId()) {
            core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_joingame_second);
        }

        // Item collection
        int numItemsCollected = 0;
        int myItemsCollected = 0;
        // Expands the room's map of item id to per-user counts into one slot per collected item
        // holding the collector's id, in map order and cut off at the config's maximum. With
        // capacity 5 and {"7": {"12": 2}}, the slots become 12, 12, null, null, null, and if user
        // 12 is the local user, myItemsCollected is 2.
        if (slotRuleSet.isItemCollect()) {
            itemUserIDs  = new Integer[config.getItemMaxCollect()];
            Arrays.fill(itemUserIDs, null);
        }

        JSONObject collected = slotRoom.itemsCollected;
        Iterator<String> itemKeys = collected.keys();
        while (itemKeys.hasNext()) {
            String itemId = itemKeys.next();
            try {
                JSONObject collectedItem = collected.getJSONObject(itemId);

                Iterator<String> userKeys = collectedItem.keys();
                while (userKeys.hasNext()) {
                    String userIdString = userKeys.next();
                    int count = collectedItem.getInt(userIdString);

                    int userId = Integer.parseInt(userIdString);
                    for (int i = 0; i < count; i++) {
                        if (numItemsCollected < itemUserIDs.length) {
                            itemUserIDs[numItemsCollected] = userId;
                            numItemsCollected++;
                        }
                    }

                    if (core.currentUser.getUserId() == userId) {
                        myItemsCollected += count;
                    }
                }
            } catch (JSONException ignored) { }
        }

        // Only jackpot type 3 scales the displayed jackpot by the share of the bet range the user
        // has unlocked; other types keep a scale of 1.
        if (slotRuleSet.getJackpotType() == 3) {
            jackpotScale = updateJackpotScale();
        }

        game = new SlotsGame(config, this, audio,
                slotRuleSet.getJackpotType(), slotRuleSet.isItemCollect(),
                numItemsCollected, myItemsCollected, core.getAssetDPI(), tournament != null);
        // Polls room updates every 2000 ms on slotsWorkers, asking for actions after the updater's
        // lastActionId; onStart seeds that id from the room.
        this.updater = new GameUpdater<SlotGameAction, SlotGameUpdate>(2000, slotsWorkers) {
            @Override
            public void run() {
                core.slotsManager.getUpdates(slotRoom.instanceId, SlotsFragment.this.updater.lastActionId, SlotsFragment.this.updater);
            }
        };

        View androidGameView = initializeForView(game);
        FrameLayout gameFrame = (FrameLayout)rootView.findViewById(R.id.slots_frame);
        gameFrame.addView(androidGameView);

        // Overrides Gdx.files so downloaded machine assets are used before the bundled ones
        Gdx.files = files = new DefaultAndroidFiles(core.getAssets(), getActivity(), false) {
            @Override
            public FileHandle internal(String fileName) {
                // Lookups use the file name without directories. A downloaded file for this
                // machine wins; otherwise the bundled asset is used.
                String filename = fileName;
                if (filename.contains(File.separator)) {
                    filename = filename.substring(fileName.lastIndexOf(File.separator) + 1);
                }

                File sharedFile = core.assetManager.getDownloadedFile(filename, slotRuleSet.getId());
                if (sharedFile != null) {
                    return new FileHandle(sharedFile);
                }

                return super.internal(fileName);
            }
        };

        // The starting display is the default bet on all lines, and the total is the plain
        // product; for example, 20 lines at 50 show 1000.
        lines.setText(String.valueOf(currentLines));
        bet.setText(Utility.formatDecimal(currentBet, true, true).toUpperCase());
        totalBet.setText(String.valueOf(currentLines * currentBet));
        bonusGameHeader.setVisibility(View.INVISIBLE);

        // Clears the spin timeout state for the new view.
        numberOfFailedSpins = 0;
        spinResultPending = false;

        if (tournament != null) {
            // Counts down in one-second ticks for the seconds left until the tournament ends. Each
            // tick and the finish redraw the leaderboard time from the end date, not from the tick
            // value.
            leaderboardTimeRemaining = new CountDownTimer(1000L * (tournament.endDate - core.getCurrentServerTime()), 1000L) {
                @Override
                public void onTick(long millisRemaining) {
                    updateMachineLeaderboardTimer(tournament.endDate);
                }

                @Override
                public void onFinish() {
                    updateMachineLeaderboardTimer(tournament.endDate);
                }
            };
            leaderboardTimeRemaining.start();
        }

        // Everything that needs a ready game runs here: seating the current players, goal
        // progress, initial reels, jackpot, happy hour, leaderboard, the reel stop listener and
        // the button listeners. Load errors and running out of memory leave the room with a
        // message.
        game.addInitializeListener(new CrayfishGame.InitializeListener() {
            @Override
            public void onInitialized() {
                // Seats every player with their total winnings and loads their avatar and gift;
                // the local user's total seeds runningTotalWinnings.
                for (PacketSlotsPlayers packetSlotsPlayers : slotRoom.allUsers) {
                    players.add(packetSlotsPlayers.payload.userId);
                    game.addUser(packetSlotsPlayers.payload, packetSlotsPlayers.payload.totalWinnings, packetSlotsPlayers.payload.userId == core.currentUser.getUserId());

                    initTile(packetSlotsPlayers.payload.userId, packetSlotsPlayers.payload.gift);

                    if (packetSlotsPlayers.payload.userId == core.currentUser.getUserId()) {
                        runningTotalWinnings = packetSlotsPlayers.payload.totalWinnings;
                    }
                }

                // Progress is the room's goal progress as a fraction of its target; for example,
                // 30 of 120 gives 0.25.
                game.updateProgress(((float)slotRoom.goalProgress / slotRoom.goalTarget));
                game.flashProgressLights();

                // Shows a fixed losing layout on the reels until the first real spin.
                game.setSpinResultImmediate(generateFailureTiles());
                jackpot = slotRoom.jackpot;
                updateJackpot();

                if (slotRuleSet.isPointOperated()) {
                    game.setHappyHourLocalizedPrice(happyHourProductLocalizedPrice);

                    // Make this slot machine aware of any sale events
                    if (core.sale != null) {
                        // Sale start sets the multiplier to round(default times modifier), and
                        // sale end sets it back to the default; both refresh the happy-hour timer.
                        core.sale.addSaleListener(new Sale.SaleListener() {

                            @Override
                            public void onSaleStarted() {
                                double baseMultiplier = HappyPeriod.defaultMultiplier;
                                double sale = core.sale.happyPeriodModifier;
                                happyHourMultiplier = (int)Math.round(baseMultiplier * sale);
                                game.setHappyHourMultiplier(happyHourMultiplier);
                                updateHappyHourTimer();
                            }

                            @Override
                            public void onSaleEnded() {
                                happyHourMultiplier = HappyPeriod.defaultMultiplier;
                                game.setHappyHourMultiplier(happyHourMultiplier);
                                updateHappyHourTimer();
                            }

                            @Override
                            public void onSaleTick(long secondsRemaining) { }

                        });
                    }

                    game.setHappyHourMultiplier(happyHourMultiplier);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateHappyHourTimer();
                    }
                });

                // A tournament seeds biggestTournamentValue before the first update, so the border
                // highlight needs a later improvement; -1 is passed as the new value.
                if (tournament != null) {
                    biggestTournamentValue = slotRoom.tournamentInfo.value;
                    updateMachineLeaderboard(slotRoom.tournamentInfo, -1);
                } else if (slotRoom.leaderboardInfo != null && slotRoom.leaderboardInfo.size() > 0) {
                    updateMachineLeaderboard(slotRoom.leaderboardInfo.get(0), -1);
                } else {
                    game.clearLeaderboard();
                }

                // Runs when the reels stop and continues the spin cycle. It adds the win to the
                // running total and runs the jackpot animations, then either hands over to the
                // bonus game or runs postSpin. Finally it updates the balance and last win on the
                // UI thread.
                game.addSpinListener(new Reel.SpinListener() {
                    @Override
                    public void onStop() {
                        // A null result means the spin failed, so only auto spin is turned off.
                        if (lastSlotResult == null) {
                            SlotsFragment.this.disableAutoSpin();
                            return;
                        }

                        game.clearPandoraAnimations();

                        SlotsFragment.this.leavingLayer = false;
                        pauseSpin = false;
                        runningTotalWinnings = runningTotalWinnings + lastSlotResult.winAmount;

                        // Win types 3 and 5 animate winAmount and type 4 animates winPointsAmount,
                        // each with the jackpot animation. Otherwise, a jackpot sent with the
                        // result replaces the local one.
                        if (winType == 3 || winType == 5) {
                            game.runJackpotAnimation();
                            game.runBigWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
                        } else if (winType == 4) {
                            game.runJackpotAnimation();
                            game.runBigWinAnimation(core.currentUser.userId, lastSlotResult.winPointsAmount);
                        } else if (lastSlotResult.jackpot != null) {
                            jackpot = lastSlotResult.jackpot;
                            updateJackpot();
                        }

                        // With a bonus won, any Pandora animation ends after 2.5 s and the bonus
                        // win animation starts. leavingLayer is set, so postSpin neither offers
                        // modals nor re-arms auto spin. Free spins end with the buttons restored
                        // only when none remain.
                        if (lastSlotResult.bonusGame != null) {
                            if (pandoraMode != 0) {
                                SlotsFragment.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SlotsFragment.this.game.endPandoraAnimation();
                                    }
                                }, 2500);
                            }

                            if (lastSlotResult.winAmount > 0) {
                                game.updateWinnings(core.currentUser.userId, runningTotalWinnings);
                            }

                            replayingBonus = false;
                            game.runBonusWinAnimation(core.currentUser.userId, lastSlotResult.winAmount, true);
                            SlotsFragment.this.leavingLayer = true;
                            SlotsFragment.this.endFreeSpins(freeSpins <= 0);
                            postSpin();

                        } else {
                            // Without a bonus, a Pandora spin shows its win dialog 2.5 s after
                            // postSpin.
                            postSpin();
                            if (pandoraMode != 0) {
                                SlotsFragment.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayPandoraWinModal(lastSlotResult.pandoraWinAmount, lastSlotResult.winAmount, 0l);
                                    }
                                }, 2500);
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (winType == 3 || winType == 5) {
                                    Animation twirl = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.twirl_spin_button);
                                    buttonSpin.startAnimation(twirl);
                                } else if (winType == 4) {
                                    Animation twirl = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.twirl_spin_button);
                                    buttonSpin.startAnimation(twirl);
                                }

                                // With a bonus, balance and last win are refreshed only for a
                                // positive spin win, and the rest waits for the bonus. A plain
                                // spin goes through updateMachine.
                                if (lastSlotResult.bonusGame != null) {
                                    if (lastSlotResult.winAmount > 0) {
                                        navBar.updateBalance();
                                        updateLastWin(lastSlotResult.winAmount);
                                    }
                                } else {
                                    updateMachine();
                                    updateLastWin(lastSlotResult.winAmount);
                                }
                            }
                        });
                    }
                });

                lastActionTimeStamp = core.getCurrentServerTime();
                freeSpins = slotRoom.freeSpins;

                // A bonus set through prepareBonusGame before the game was ready starts right
                // away.
                if (bonus != null) {
                    game.startBonusGame(0f);
                }

                // Hide loading indicator and enable auto spin (if applicable)
                new Handler(Looper.getMainLooper()).post(() -> {
                    loadingIndicator.setVisibility(View.GONE);
                    autoSpinLogic();
                });

                // A tap while auto spin is on only turns auto spin off; otherwise it spins once.
                buttonSpin.setOnClickListener(v -> activity.runOnUiThread(() -> {
                    if (autoSpin) {
                        core.mediaManager.startEventOneShot(config.getAudio().getSpinButtonPressed());
                        disableAutoSpin();
                    } else {
                        onSpinButtonClicked(false);
                    }
                }));

                // A long press toggles auto spin and starts the first auto spin at once.
                buttonSpin.setOnLongClickListener(v -> {
                    // Auto spin is not available in Pandora mode; a long press there spins once
                    activity.runOnUiThread(() -> {
                        if (autoSpin) {
                            core.mediaManager.startEventOneShot(config.getAudio().getSpinButtonPressed());
                            disableAutoSpin();
                        } else if (pandoraMode == 0) {
                            enableAutoSpin();
                            autoSpinLogic();
                        } else {
                            onSpinButtonClicked(false);
                        }
                    });
                    return true;
                });

                // Max bet goes through onSpinButtonClicked with isMaxbet set, which picks the
                // largest affordable bet before spinning.
                buttonMaxBet.setOnClickListener(v -> activity.runOnUiThread(() -> onSpinButtonClicked(true)));

                // The Pandora dialog opens only while the game is initialized, still and not
                // animating.
                if (hasPandoraMode) {
                    buttonPandora.setOnClickListener(view -> {
                        if (SlotsFragment.this.game.isInitialized() && !SlotsFragment.this.game.isSpinning() && !SlotsFragment.this.game.isAnimating()) {
                            displayPandoraModal();
                        }
                    });
                }

                // Cycles the lines upward and wraps past the maximum to the minimum. With min 5
                // and max 20, 20 becomes 1 and is raised to 5, and 7 becomes 8. Taps are ignored
                // while the reels spin or animate.
                buttonLines.setOnClickListener(v -> {
                    if (game.isInitialized() && !game.isSpinning() && !game.isAnimating()) {
                        core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_changebet);
                        core.mediaManager.startEventOneShot(config.getAudio().getBetButtonPressed());

                        currentLines = (currentLines % slotRuleSet.getMaxLines()) + 1;
                        if (currentLines < slotRuleSet.getMinLines()) {
                            currentLines = slotRuleSet.getMinLines();
                        }

                        lines.setText(String.valueOf(currentLines));
                        totalBet.setText(String.valueOf(currentLines * currentBet));
                        totalBet.setTextColor(getResources().getColor(android.R.color.white));
                        game.displayWinLines(currentLines);
                    }
                });

                buttonBet.setOnClickListener(v -> {
                    if (game.isInitialized() && !game.isSpinning() && !game.isAnimating()) {
                        core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_changebet);
                        core.mediaManager.startEventOneShot(config.getAudio().getBetButtonPressed());

                        // Steps to the next bet level and wraps from maxBetLevelIndex back to
                        // minBetLevelIndex, so indexes 1 to 3 cycle 1, 2, 3, 1.
                        if (betLevels != null) {
                            betLevelIndex++;
                            if (betLevelIndex > maxBetLevelIndex) {
                                betLevelIndex = minBetLevelIndex;
                            }

                            currentBet = betLevels.get(betLevelIndex).betAmount;
                        } else {
                            currentBet = ((currentBet - slotRuleSet.getMinBet()) %
                                    (slotRuleSet.getMaxBet() - slotRuleSet.getMinBet() + 1)) +
                                    slotRuleSet.getMinBet();
                        }

                        bet.setText(Utility.formatDecimal(currentBet, true, true).toUpperCase());
                        totalBet.setText(String.valueOf(currentLines * currentBet));
                        totalBet.setTextColor(getResources().getColor(android.R.color.white));
                    }
                });
            }

            // Walks the cause chain for a FileNotFoundException and resets the machine's assets if
            // one is found, then leaves the room with the load error, posted on the view's
            // handler.
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                DebugLog.e(e.getMessage());

                Throwable scan = e;
                while (scan != null) {
                    if (scan instanceof FileNotFoundException) {
                        // The config is gone. Reset the machine.
                        core.assetManager.resetMachine(slotRuleSet);
                        break;
                    }

                    scan = scan.getCause();
                }

                SlotsFragment.this.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        leaveRoom(getResources().getString(R.string.error_slot_machine_load));
                    }
                });
            }

            // Running out of memory during game setup is recorded and leaves the room with the
            // memory error message.
            @Override
            public void onOutOfMemory(OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                SlotsFragment.this.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        leaveRoom(getResources().getString(R.string.error_slot_machine_memory));
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Shows the happy-hour intro the first time any point-operated machine is played. Chip
     * machines with a community bonus or a jackpot and an intro text show the welcome dialog once
     * per machine id.
     */
    private void showWelcomeDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (slotRuleSet.isPointOperated() && !prefs.getBoolean("diamond_machine_played", false)) {
            prefs.edit().putBoolean("diamond_machine_played", true).apply();
            new HappyHourInfoDialog(getActivity()).show();
        }
        // Community bonus and jackpot machines greet with their intro once per machine.
        String welcomeKey = "welcome_shown_" + slotRuleSet.getId();
        if (!slotRuleSet.isPointOperated() && (slotRuleSet.isCommunityBonus() || slotRuleSet.getJackpotType() != 0)
                && slotRuleSet.getIntroDescription() != null && !prefs.getBoolean(welcomeKey, false)) {
            prefs.edit().putBoolean(welcomeKey, true).apply();
            new WelcomeDialog(getActivity(), slotRuleSet.getIntroDescription(),
                    slotRuleSet.isCommunityBonus() ? WelcomeDialog.COMMUNITY_BONUS : WelcomeDialog.JACKPOT).show();
        }
    }

    // Start animation to collect user icons
    private void tryAnimateCollectItems(final boolean actionOnWin) {
        // Animates every queued collection action whose id is below the pending reward action's
        // id, or all of them when no reward is pending. Each writes its collector into slot
        // total_items_collected minus 1 of itemUserIDs and raises the animation count. Its
        // completion lowers the count and tries the reward, so the reward plays after the last
        // collect finishes. A JSON error stops the pass and leaves the remaining actions queued.
        try {
            synchronized (delayedItemCollects) {
                Iterator<SlotGameAction> iterator = delayedItemCollects.iterator();
                while (iterator.hasNext()) {
                    SlotGameAction nextAction = iterator.next();
                    if (null != itemRewardAction && nextAction.id >= itemRewardAction.id) {
                        continue;
                    }
                    JSONObject json = nextAction.data;
                    final int newUserId = json.getInt("user_id");
                    int totalItemsCollected = json.getInt("total_items_collected");
                    itemUserIDs[totalItemsCollected - 1] = newUserId;
                    synchronized (itemCollectAnimating) {
                        itemCollectAnimating = itemCollectAnimating + 1;
                    }
                    game.collectItem(newUserId, totalItemsCollected, (core.currentUser.userId == newUserId), new Runnable() {
                        @Override
                        public void run() {
                            synchronized (itemCollectAnimating) {
                                itemCollectAnimating = itemCollectAnimating - 1;
                            }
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
     * Plays the item reward once the reels are still and no collect animation is running, and
     * returns false when it has to wait. If the local user won, viewingModal is set and the reward
     * modal follows the animation. Otherwise a toast announces the collection, and the items are
     * reset and the held collects animated.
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
     * Clears the item progress, the animation count, the reward action and every collector slot,
     * ready for the next round.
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

    /**
     * Finishes a spin after the reels stop. It shows win lines, clears processingSpinResult and
     * plays the chosen tile sound. It then offers at most one follow-up, in the order item reward,
     * machine unlock, bet unlock. Last, it schedules the next auto spin or marks a modal as open,
     * and refreshes Pandora progress.
     */
    public void postSpin() {
        if (lastSlotResult.winResults.length() > 0) {
            game.animateWin(lastSlotResult.winLines);
        }
        processingSpinResult = false;

        if (null != config.getAudio() && null != config.getAudio().getTileEvents()) {
            String spinWinSound = config.getAudio().getTileEvents().get(lastSlotResult.biggestWinTile);
            if (null != spinWinSound) {
                // The sound parameter is 1.0 when a wild took part in the win and 0.0 otherwise.
                core.mediaManager.startEventOneShot(spinWinSound, new float[]{(lastSlotResult.usedWild) ? 1.0f : 0.0f});
            }
        }

        // Any of the three modals sets leavingLayer, which makes the block below mark viewingModal
        // instead of scheduling auto spin; returnToSlotsLayer later clears it.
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
            // Auto spin waits 1500 ms after a spin with wins and 750 ms after one without.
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
        // The result's Pandora progress is shown animated after every spin.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPandoraProgress(lastSlotResult.pandoraProgress, false);
            }
        });
    }

    /**
     * For a spin without a bonus, updates the balance, winnings, win animation and leaderboard and
     * checks for a new biggest win. It then either continues free spins or ends them, showing the
     * community bonus total when the run paid out.
     */
    public void updateMachine() {
        navBar.updateBalance();

        postRunnable(new Runnable() {
            @Override
            public void run() {
                game.updateWinnings(core.currentUser.userId, runningTotalWinnings);

                switch (winType) {
                    case 1:
                        game.runWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
                        break;
                    case 2:
                        game.runBigWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
                        break;
                }
                // With no tournament and no leaderboard info, the board is cleared through the
                // null case of updateMachineLeaderboard.
                if (tournament != null) {
                    updateMachineLeaderboard(lastSlotResult.tournamentInfo, lastSlotResult.winAmount);
                } else if (null != lastSlotResult.leaderboardInfo && 0 < lastSlotResult.leaderboardInfo.size()) {
                    updateMachineLeaderboard(lastSlotResult.leaderboardInfo.get(0), lastSlotResult.winAmount);
                } else {
                    updateMachineLeaderboard(null, -1);
                }
            }
        });

        // A new biggest win animates, becomes the new mark and gets a default share reward if the
        // result had none.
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

        // With free spins left, the next one starts with the room's bet and lines. Otherwise the
        // run ends, and a positive free-spin total opens the community bonus modal, whose close
        // returns to the reels.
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
        // Null info or rank 0 means there is no leaderboard, so the board is cleared and no state
        // changes.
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

        // Takes a window of five neighbors centered on the user's position and inserts the user at
        // its rank offset; the position is the user's rank minus the first neighbor's rank,
        // clamped into the list. For rank 50 and 20 neighbors ranked 40 to 59, the window is
        // indices 8 to 12, ranks 48 to 52, and the user is inserted at index 2.
        if (null != leaderboardInfo.neighbors) {
            // Insert into neighbors
            int numNeighbors = 5;
            int newRankStart = (leaderboardInfo.rank - leaderboardInfo.neighbors.get(0).rank) - numNeighbors / 2;
            int newRankEnd = newRankStart + numNeighbors;
            // Clamping shifts the window rather than shrinking it. With fewer than five neighbors,
            // the second check makes the start 0 and the window covers the whole list.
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
            // A user ranked above every neighbor in the window goes first.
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
        // The maximum winnings shown are the first entry of the tournament rewards, or else of the
        // leaderboard rewards.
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

        // Text is highlighted when the rank number dropped since the last update: moving from 12
        // to 9 highlights, staying at 9 does not.
        boolean useTextColor = (leaderboardInfo.rank < lastRank);

        game.updateLeaderboard(usersList, rankList, valueList, useBorderColor, useTextColor);

        lastRank = leaderboardInfo.rank;
        if (null != tournament && biggestTournamentValue > this.biggestTournamentValue) {
            this.biggestTournamentValue = biggestTournamentValue;
        }

        // Only users new to the board get an avatar request.
        for (LeaderboardUser player : neighbors) {
            if (!neighbourIds.contains(player.userId)) {
                initTile(player.userId, null);
            }
        }

        neighbourIds = userIdList;

        // Non-tournament leaderboards with an end date get a one-second countdown that never
        // finishes on its own. It is created once and dropped in onStop.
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
        // Times are in server seconds. Under a day, the time left shows as HH:MM:SS. From a day up
        // it shows whole days rounded to the nearest, so 129600 s (1.5 days) gives (129600 +
        // 43200) / 86400 = 2 DAYS and 90000 s gives 1 DAY. An end in the past shows zero.
        long timeRemaining = endTime - core.getCurrentServerTime();
        if (timeRemaining < 0) {
            timeRemaining = 0;
        }

        if (timeRemaining < 86400) {
            game.updateLeaderboardTime(Utility.formatHHMMSS(timeRemaining));
        } else {
            int numDays = (int) ((timeRemaining + 43200) / 60 / 60 / 24);
            game.updateLeaderboardTime(numDays + ((numDays > 1) ? " DAYS" : " DAY"));
        }
    }

    /**
     * Does nothing for machines without Pandora mode. A null progress is stored as 0 but still
     * passed to the bar.
     */
    void setPandoraProgress(Long pandoraProgress, boolean instant) {
        if (!hasPandoraMode) {
            return;
        }
        diamondProgressBar.setPandoraProgress(pandoraProgress, instant);
        if (null == pandoraProgress) {
            currentPandoraProgress = 0L;
        } else {
            currentPandoraProgress = pandoraProgress;
        }
    }

    /**
     * Sets the bonus data and an empty result with no win lines. Once the game initializes,
     * onInitialized starts the bonus, and code reading lastSlotResult finds this empty result.
     */
    public void prepareBonusGame(BonusGameData bonus) {
        this.bonus = bonus;
        lastSlotResult = new SlotResult();
        lastSlotResult.winLines = new ArrayList<>();
    }

    /**
     * Runs the per-entry setup once logged in: welcome dialogs, the group listener for
     * point-operated machines, a fresh pending-result queue and the bet levels.
     */
    @Override
    public void onLoadView() {
        if (!core.isLoggedIn()) {
            return;
        }
        showWelcomeDialog();
        if (slotRuleSet.isPointOperated()) {
            core.currentUser.addGroupUpdateListener(this);
        }
        numberOfFailedSpins = 0;
        spinResultPending = false;
        spinResultPendingQueue = new LinkedList<>();
        computeBetLevels();
    }

    // Sorts the bet levels and picks the min, max and default indexes available to the user
    private void computeBetLevels() {
        // Example: levels 10, 50, 100 and 500, with the user holding the unlocks for 10, 50 and
        // 100, on a machine with min 50, default 100 and max 500. That gives min index 1, max
        // index 2, default index 2 and config max index 3. An index with no matching level keeps
        // its previous value.
        Collections.sort(betLevels = core.techTree.getBetLevels(), new Comparator<BetLevel>() {
            @Override
            public int compare(BetLevel first, BetLevel second) {
                return first.betAmount - second.betAmount;
            }
        });
        if (betLevels != null) {
            for (int i = 0; i < betLevels.size(); i++) {
                BetLevel level = betLevels.get(i);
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

    /**
     * Restarts the bonus game after a paid replay. It clears the previous result, restores the
     * normal bars, ends the old bonus scene, refreshes balance and last win, and starts the bonus
     * again.
     */
    private void replayBonus() {
        bonusResult = null;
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

    /**
     * Starts one spin if the game is ready and idle. It marks a result as pending, checks funds,
     * and starts the reels and spin sound. It then either replays a queued early result or asks
     * the server, and takes the cost locally: a free spin, the Pandora points plus chips, points,
     * or chips. The nav bar is refreshed right after.
     */
    private void spin() {
        spinResultPending = true;
        previousBiggestWin = core.currentUser.slotWinningsBiggest;
        if (game.isInitialized() && !game.isSpinning()) {
            long totalBetAmount = currentBet * currentLines;
            // A total bet above the balance ends in the broke flow unless free spins remain; the
            // balance is points for point-operated machines and chips otherwise. For example, 20
            // lines at 100 needs 2000.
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
                        game.startReels(getSpeedFactor(false));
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
                // The queued result goes through playCallback on handler, taking the same path as
                // a server answer; a FriendlyException becomes onFailure.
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
                    slotsManager.play(slotRuleSet.getId(), currentBet, currentLines, slotRoom.instanceId,
                            slotRoom.lastActionId, freeSpins > 0 ? 1 : 0, pandoraMode, playCallback);
                }

                if (freeSpins > 0) {
                    core.mediaManager.startEventOneShot("BigSpin");
                    freeSpins--;
                } else if (pandoraMode != 0) {
                    // A Pandora spin costs the mode's points from the rule set plus the normal
                    // chip bet.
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
            lastActionTimeStamp = core.getCurrentServerTime();
        }
    }

    /**
     * Offers the out-of-chips dialog with a chip cost and a point amount. A chip machine outside a
     * bonus uses max bet times max lines times 10, for example 100 x 20 x 10 = 20000, and no
     * points. A point machine uses cost 0 and points of max bet times max lines times 3, for
     * example 6000. A chip machine in a bonus uses cost 0 and 5 points.
     */
    private void showOutOfChips() {
        int balanceToAward = 0;
        boolean pointOperated = slotRuleSet.isPointOperated();
        boolean bonusPoint = pointOperated || game.runningBonusGame;
        long maxBetCost = bonusPoint ? 0 : slotRuleSet.maxBet * slotRuleSet.maxLines * 10;
        long pointsToAward = (bonusPoint) ? 5 : 0;
        if (pointsToAward > 0 && slotRuleSet.isPointOperated()) {
            pointsToAward = slotRuleSet.maxBet * slotRuleSet.maxLines * 3;
        }
        ViewUtils.showOutOfChipsDialog(this, core, navBar, (int) maxBetCost, (int) pointsToAward);
    }

    /**
     * Users with a bundle available who have not rated and never dismissed the rating offer get
     * the bundle list through reviewBundleCallback. Everyone else goes straight to the
     * out-of-chips dialog.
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

    /**
     * Requests the leaderboard for the tournament's type, or else the current leaderboard's type;
     * with neither, a tap does nothing.
     */
    @Override
    public void onLeaderboardClick() {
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

    /**
     * A seat with a user opens the profile preview, with view and message actions only under
     * MainActivity. An empty seat opens the in-game invite. Both turn off auto spin.
     */
    @Override
    public void onSeatClicked(final Integer userId) {
        if(userId != null) {
            core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_usertile);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableAutoSpin();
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

    /**
     * Help turns off auto spin, opens the machine's help screen and disables the game's help
     * button for 500 ms.
     */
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

    /**
     * A downward swipe on the reels acts as a single spin tap, with the same guards.
     */
    @Override
    public void onReelDownSwiped() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSpinButtonClicked(false);
            }
        });
    }

    /**
     * After the jackpot animation, win type 4 shows the jackpot dialog with points, and types 3
     * and 5 show it with chips. The jackpot display then takes the result's jackpot value, scaled.
     */
    @Override
    public void onEndJackpotAnimation() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * Returns the highest unlocked bet within the machine's range divided by its max bet; this
     * scale is used for type 3 jackpots. With levels 100, 500 and 1000, unlocks up to 500 and a
     * max bet of 1000, it returns 0.5. With nothing unlocked it returns 1 / max bet. Without tech
     * tree bet levels, it registers a recalculation after login.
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

    /**
     * Collects each failed animation name under its type, creating the set on first use.
     */
    @Override
    public void addAnimationError(AnimationException e) {
        Log.d(TAG, "Animation error.");
        if(animationErrors.get(e.getType()) == null) {
            animationErrors.put(e.getType(), new HashSet<String>());
        }
        animationErrors.get(e.getType()).add(e.getName());
    }

    /**
     * On the devo realm, collected errors are shown in a dialog grouped by type name and cleared
     * afterward; other realms just clear them.
     */
    @Override
    public void showAnimationErrors() {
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
     * Keeps the screen on under MainActivity while auto spin runs and switches the spin button
     * art; calling it again while already on does nothing.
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

    /**
     * The button art follows auto spin first, then Pandora mode, then falls back to the plain spin
     * image.
     */
    private void setSpinButtonResource() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * Spins for auto spin only when nothing else owns the machine: no free spins left, reels still
     * and not animating, no result in progress, no modal, the fragment resumed and no free-spin
     * run. A call made while blocked does nothing, and the next cycle's call tries again.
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

    /**
     * Handles a spin or max-bet tap with the same guards as auto spin, except for the free-spin
     * count. The first tap ever shows the auto-spin tooltip. Remaining free spins start a
     * free-spin run instead of a normal spin, and an armed Pandora mode forces max bet.
     */
    private void onSpinButtonClicked(boolean isMaxbet) {
        if (game.isInitialized() &&
            !game.isSpinning() &&
            !game.isAnimating() && !processingSpinResult && !viewingModal && isResumed() &&
            !freeSpinInitialized) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if(!sharedPreferences.getBoolean("reminder_autospin", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("reminder_autospin", true);
                editor.commit();
                ((TooltipView)getView().findViewById(R.id.tutorial_autospin)).showWithTimeout();
            }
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
                    // Max bet uses all lines when the chips cover the min bet on every line, with
                    // the largest bet level that covers every line. With 1500 chips, 20 lines and
                    // levels 10, 50 and 100, the lines become 20 and the bet 50, since 100 x 20 =
                    // 2000 is too much. Below 20 x 10 but at least min bet times min lines, the
                    // bet is the minimum and the lines are chips / min bet, so 150 chips give 15
                    // lines.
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
                        // Less than the min bet on the minimum number of lines goes to the broke
                        // flow.
                        if (chips < slotRuleSet.getMinBet()*slotRuleSet.getMinLines()) {
                            onBroke();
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

    /**
     * Records this room as the user's current activity and snapshots the biggest win. Skipped when
     * not logged in, or when the fragment was recreated without its room.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(core.isLoggedIn()) {
            if(slotRuleSet != null && slotRoom != null) {
                GameActivity activity = GameActivity.createActivity(GameChoice.SLOT_MACHINE, slotRuleSet.getId(), slotRoom.instanceId);
                core.currentLocalActivity = activity;
                core.currentUser.setActivity(activity);
                previousBiggestWin = core.currentUser.slotWinningsBiggest;
            }
        }
    }

    /**
     * Stops the worker threads, which ends both the updater polls and updaterPoll. It then clears
     * the local activity, signals the jackpot change, fades out the long-running sounds, and
     * unloads this machine's animation bundle.
     */
    @Override
    public void onDestroy() {
        if (slotsWorkers != null) {
            slotsWorkers.shutdownNow();
            slotsWorkers = null;
        }

        if(core.isLoggedIn()) {
            core.currentLocalActivity = null;
            core.slotsManager.signalJackpotChanged();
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
        if(config != null) {
            Kollage.unloadBundle("kollage/"+config.getAnimationFiles().getAnimation());
        }
        super.onDestroy();
    }

    /**
     * Seeds the updater from the room's last action id and starts listening for actions. The idle
     * timer restarts from now, so time spent away is not counted.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).interruptible = true;
        lastActionTimeStamp = core.getCurrentServerTime();
        if(slotRoom != null && updater != null) {
            updater.lastActionId = slotRoom.lastActionId;
            updater.addListener(actionListener);
        }
    }

    /**
     * Ends a free-spin run with the old bet restored, stops listening for actions, cancels the
     * leaderboard countdown and turns off auto spin.
     */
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

    /**
     * Cancels the one-second poll and marks a running spin as paused, so no dead spin is faked
     * while away.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pollFuture != null && !pollFuture.isCancelled()) {
            pollFuture.cancel(true);
        }
        if (game != null && game.isInitialized() && game.isSpinning()) {
            pauseSpin = true;
        }
        disableAutoSpin();
    }

    /**
     * Starts the one-second poll at once on resume unless one is already scheduled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pollFuture == null || pollFuture.isCancelled()) {
            pollFuture = slotsWorkers.scheduleAtFixedRate(updaterPoll, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Saves the room and rule set as JSON for onCreateView to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
     * Advances the jackpot by rate times the seconds since the last advance and shows it scaled.
     * Value 10000 at rate 5 after 3 seconds becomes 10015, shown as 5007 at scale 0.5.
     */
    private void updateJackpot() {
        if(jackpot != null) {
            if(lastJackpotUpdateTimestamp > 0) {
                int elapsedTime = core.getCurrentServerTime() - lastJackpotUpdateTimestamp;
                jackpot.value += jackpot.rate*(long)elapsedTime;
            }
            lastJackpotUpdateTimestamp = core.getCurrentServerTime();
            game.updateJackpot((long) (jackpot.value*jackpotScale));
        }
    }

    /**
     * Gives up on a late spin result. It builds a losing result with the current bank account, no
     * wins and win type 0, counts the failure, then shows fixed losing reels chosen by the failure
     * count and stops them. A server result that arrives later is queued by playCallback for the
     * next spin.
     */
    private void deadSpin() {
        DebugLog.e(TAG, "Taking too long to receive slots result.");
        spinResultPending = false;

        lastSlotResult = new SlotResult();
        lastSlotResult.bankAccount = core.currentUser.bankAccount;
        lastSlotResult.winResults = new JSONArray();
        lastSlotResult.winAmount = 0L;
        lastSlotResult.freeSpinsWinningsTotal = 0;
        lastSlotResult.winLines = new ArrayList<>();
        lastSlotResult.winType = Integer.toString(0);
        winType = 0;
        this.numberOfFailedSpins++;

        ArrayList<ArrayList<Integer>> reelSymbols = generateFailureTiles();

		// Each reel list becomes its JSON string, so the synthetic result carries reels in the
		// same form as a server result.
		String[] reelArr = new String[5];
		for (int i=0;i < reelSymbols.size(); i++) {
			reelArr[i] = new JSONArray(reelSymbols.get(i)).toString();
		}

        // The five list entries match the five reels built by generateFailureTiles.
        lastSlotResult.reels = ImmutableList.of(reelArr[0], reelArr[1], reelArr[2],
                reelArr[3], reelArr[4]);

        game.setSpinResult(reelSymbols, false, true);
        lastActionTimeStamp = core.getCurrentServerTime();

        if (getView() != null) {
            getView().getHandler().post(new Runnable() {
                public void run() {
                    game.stopReels(false);
                }
            });
        }
        bonus = null;

        // Every third failure in a row shows the slow-connection toast, and the count starts over.
        if (numberOfFailedSpins >= 3) {
        	this.numberOfFailedSpins = 0;
        	Toast.makeText(context, getResources().getString(R.string.error_slow_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fixed, non-winning set of reel symbols, chosen by the number of failed spins.
     */
    private ArrayList<ArrayList<Integer>> generateFailureTiles() {
    	ArrayList<Integer> reel1;
        ArrayList<Integer> reel2;
        ArrayList<Integer> reel3;
        ArrayList<Integer> reel4;
        ArrayList<Integer> reel5;
        // Point-operated and chip machines each have one layout for the first failure, one for the
        // second, and one for any other count, including 0 when the game first shows its reels.
        boolean isPointOperated = slotRuleSet.isPointOperated();
        if (isPointOperated) {
        	switch (this.numberOfFailedSpins) {
        	case 1:
        		reel1 = new ArrayList<Integer>(Arrays.asList(0, 6, 1));
        		reel2 = new ArrayList<Integer>(Arrays.asList(2, 3, 2));
        		reel3 = new ArrayList<Integer>(Arrays.asList(2, 2, 1));
        		reel4 = new ArrayList<Integer>(Arrays.asList(1, 0, 6));
        		reel5 = new ArrayList<Integer>(Arrays.asList(8, 1, 0));
        		break;
        	case 2:
        		reel1 = new ArrayList<Integer>(Arrays.asList(3, 1, 1));
        		reel2 = new ArrayList<Integer>(Arrays.asList(6, 0, 3));
        		reel3 = new ArrayList<Integer>(Arrays.asList(2, 5, 0));
        		reel4 = new ArrayList<Integer>(Arrays.asList(9, 1, 0));
        		reel5 = new ArrayList<Integer>(Arrays.asList(1, 0, 0));
        		break;
        	default:
        		reel1 = new ArrayList<Integer>(Arrays.asList(3, 0, 1));
        		reel2 = new ArrayList<Integer>(Arrays.asList(2, 6, 2));
        		reel3 = new ArrayList<Integer>(Arrays.asList(3, 5, 1));
        		reel4 = new ArrayList<Integer>(Arrays.asList(9, 1, 0));
        		reel5 = new ArrayList<Integer>(Arrays.asList(1, 0, 8));
        		break;
        	}
        } else {
        	switch (this.numberOfFailedSpins) {
        	case 1:
        		reel1 = new ArrayList<Integer>(Arrays.asList(0, 4, 4));
        		reel2 = new ArrayList<Integer>(Arrays.asList(1, 3, 2));
        		reel3 = new ArrayList<Integer>(Arrays.asList(1, 5, 1));
        		reel4 = new ArrayList<Integer>(Arrays.asList(1, 0, 6));
        		reel5 = new ArrayList<Integer>(Arrays.asList(5, 4, 0));
        		break;
        	case 2:
        		reel1 = new ArrayList<Integer>(Arrays.asList(4, 0, 5));
        		reel2 = new ArrayList<Integer>(Arrays.asList(1, 3, 2));
        		reel3 = new ArrayList<Integer>(Arrays.asList(1, 5, 1));
        		reel4 = new ArrayList<Integer>(Arrays.asList(4, 1, 0));
        		reel5 = new ArrayList<Integer>(Arrays.asList(1, 0, 0));
        		break;
        	default:
        		reel1 = new ArrayList<Integer>(Arrays.asList(5, 0, 1));
        		reel2 = new ArrayList<Integer>(Arrays.asList(2, 4, 4));
        		reel3 = new ArrayList<Integer>(Arrays.asList(1, 0, 1));
        		reel4 = new ArrayList<Integer>(Arrays.asList(1, 4, 5));
        		reel5 = new ArrayList<Integer>(Arrays.asList(3, 0, 1));
        		break;
        	}
        }

        ArrayList<ArrayList<Integer>> reelSymbols = new ArrayList<ArrayList<Integer>>();
        reelSymbols.add(reel1);
        reelSymbols.add(reel2);
        reelSymbols.add(reel3);
        reelSymbols.add(reel4);
        reelSymbols.add(reel5);
        return reelSymbols;
    }

    // Actions

    private void runAction() {
        // Only run actions on main looper
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }

        // Takes one action under the queue lock. An empty queue ends the drain, clearing
        // runningActions, instantActions and tagging.
        SlotGameAction action;
        synchronized(actions) {
            action = actions.poll();
            lastAction = action;
            if (action == null) {
                if (tagging) {
                    tagging = false;
                }
                runningActions = false;
                instantActions = false;
                DebugLog.i(TAG, "Out of actions");
                return;
            }
        }

        try {
            // Each handler ends by calling scheduleNextAction, which keeps the drain going one
            // action per handler post. Unknown types and actions that fail to parse are skipped
            // the same way.
            switch (action.type) {
            case 5:
                handleJoinUpdate(action);
                break;
            case 6:
                handleLeaveUpdate(action);
                break;
            case 2:
                handleWinUpdate(action);
                break;
            case 3:
                handleBigWinUpdate(action);
                break;
            case 4:
                handleBonusGameUpdate(action);
                break;
            case 8:
                handleAchievementUpdate(action);
                break;
            case 7:
                handleFreeSpin(action);
                break;
            case 9:
                handleResetProgressUpdate(action);
                break;
            case 121:
            	handleItemSentUpdate(action);
            	break;
            case 10:
            	handleItemCollection(action);
            	break;
            case 11:
            	handleItemReward(action);
            	break;
            default:
                scheduleNextAction();
                break;
            }
        } catch (JSONException err) {
            DebugLog.e(TAG, "Exception parsing update", err);
            scheduleNextAction();
        } catch (ModelException err) {
            DebugLog.e(TAG, "Exception parsing update", err);
            scheduleNextAction();
        }
    }

    /**
     * Other players' wins update their totals and play the win animation; the local user's own
     * wins come through the spin result instead. The room's goal progress takes the new value.
     */
    private void handleWinUpdate(SlotGameAction action) throws JSONException,
            ModelException {        
        final int userId = action.data.getInt("user_id");
        final int winAmount = action.data.getInt("win_amount");
        final long totalWinnings = action.data.getLong("total_winnings");
        final int newGoalProgress = action.data.getInt("goal_progress");

        postRunnable(new Runnable() {
            public void run() {
                if (userId != core.currentUser.userId) {
                    game.updateWinnings(userId, totalWinnings);
                    game.runWinAnimation(userId, winAmount);
                }
                game.updateProgress((float) slotRoom.goalProgress / slotRoom.goalTarget);
            }
        });
        slotRoom.goalProgress = newGoalProgress;

        scheduleNextAction();
    }
    
    /**
     * Same as handleWinUpdate, but other players get the big-win animation.
     */
    private void handleBigWinUpdate(SlotGameAction action) throws JSONException,
		        ModelException {        
		final int userId = action.data.getInt("user_id");
		final int winAmount = action.data.getInt("win_amount");
		final long totalWinnings = action.data.getLong("total_winnings");
		final int newGoalProgress = action.data.getInt("goal_progress");
		
		postRunnable(new Runnable() {
		   public void run() {
		       if (userId != core.currentUser.userId) {
		           game.updateWinnings(userId, totalWinnings);
		           game.runBigWinAnimation(userId, winAmount, false);
		       }
		       game.updateProgress((float) slotRoom.goalProgress / slotRoom.goalTarget);
		   }
		});
		slotRoom.goalProgress = newGoalProgress;
		
		scheduleNextAction();
	}    
    
    /**
     * A bonus win updates the winner's total for everyone but animates only for other players; a
     * local winner gets the last-win text.
     */
    private void handleBonusGameUpdate(SlotGameAction action)
            throws JSONException, ModelException {
        final int userId = action.data.getInt("user_id");
        final int winAmount = action.data.getInt("win_amount");
        final long totalWinnings = action.data.getLong("total_winnings");
        final int newGoalProgress = action.data.getInt("goal_progress");

        DebugLog.d("ASDF", "BONUS WINNER: User "+userId+" won $"+winAmount+", total: "+totalWinnings);
        slotRoom.goalProgress = newGoalProgress;
        postRunnable(new Runnable() {
            public void run() {
                game.updateWinnings(userId, totalWinnings);
                game.updateProgress((float) slotRoom.goalProgress / slotRoom.goalTarget);
                if (core.currentUser.getUserId() != userId) {
                	game.runBonusWinAnimation(userId, winAmount, false);
                }
            }
        });
        if (core.currentUser.getUserId() == userId) {
            updateLastWin(winAmount);
        }
        scheduleNextAction();
    }    
    
    /**
     * Seats a joining player, loads their avatar and gift, and adds their id to players.
     */
    private void handleJoinUpdate(SlotGameAction action) throws JSONException,
        ModelException {
        final PacketSlotsPlayers newUser = Model.create(PacketSlotsPlayers.class,
                action.data.getJSONObject("user"));
        DebugLog.d(TAG, action.toString());
        DebugLog.d("ASDF", "Handling player join: Player "+newUser.id);

        players.add(newUser.payload.userId);
        postRunnable(new Runnable() {
            public void run() {
                game.addUser(newUser.payload, newUser.payload.totalWinnings,
                        newUser.payload.userId == core.currentUser.getUserId());
                initTile(newUser.payload.userId, newUser.payload.gift);
            }
        });
        scheduleNextAction();
    }

    /**
     * Removes a leaving player's seat and id.
     */
    private void handleLeaveUpdate(SlotGameAction action) throws JSONException, ModelException {
        final int userId = action.data.getInt("user_id");
        players.remove(userId);
        postRunnable(new Runnable() {
            public void run() {
                game.removeUser(userId);
            }
        });
        scheduleNextAction();
    }

    /**
     * Free spin data is keyed by user id string, and only the local user's count, bet and lines
     * are read; a missing entry throws, and the action is skipped. A busy game only stores the bet
     * and lines on the room, and updateMachine or onSpinButtonClicked starts the run later from
     * them.
     */
    private void handleFreeSpin(SlotGameAction action) throws JSONException,
        ModelException {
        JSONObject freeSpinData = action.data.getJSONObject("free_spins");
        JSONObject betAmounts = action.data.getJSONObject("bet_amounts");
        JSONObject numLines = action.data.getJSONObject("num_lines");
        final int freeSpinCount =
                freeSpinData.getInt(Integer.toString(core.currentUser.getUserId()));
        final int betAmount =
                betAmounts.getInt(Integer.toString(core.currentUser.getUserId()));
        final int numLinesNum =
                numLines.getInt(Integer.toString(core.currentUser.getUserId()));

    	freeSpins = freeSpinCount;
    	if (game.isInitialized() == false || game.isSpinning() ||
    			game.isAnimating()) {
    		// The game is busy: only remember the free spin bet and lines
    		slotRoom.betAmount = betAmount;
    		slotRoom.numLines = numLinesNum;
    	} else {
    	    startFreeSpins(betAmount, numLinesNum, true);
    	}
    	scheduleNextAction();
	}

    /**
     * Only the local user's achievements whose set has type 0 show a notice.
     */
    private void handleAchievementUpdate(SlotGameAction action) throws JSONException,
        ModelException {
        int userId = action.data.getInt("user_id");
        int achievementSetId = action.data.getInt("achievement_id");
        int level = action.data.getInt("level");
        AchievementSet achievementSet = core.techTree.getAchievementSet(achievementSetId);

        // Only show the notice for the local user's achievements.
        if (userId == core.currentUser.getUserId() &&
                achievementSet != null && achievementSet.type == 0) {
            navBar.showAchievementNotice(achievementSetId, level);
        }

        scheduleNextAction();
    }

    /**
     * Resets the shared goal progress to empty for all players.
     */
    private void handleResetProgressUpdate(SlotGameAction action) throws JSONException,
            ModelException {
        action.data.getInt("user_id");
        slotRoom.goalProgress = 0;
        postRunnable(new Runnable() {
            public void run() {
                game.updateProgress(0.f);
            }
        });
        scheduleNextAction();
    }

    /**
     * Records a gift sent to a seated player and animates it from sender to recipient.
     */
    private void handleItemSentUpdate(SlotGameAction action) throws JSONException, ModelException {
        final int recipientId = action.data.getInt("recipient_id");
        final Gift newGift = Model.create(Gift.class, action.data.getJSONObject("gift"));

        core.itemManager.newGiftUpdate(recipientId, newGift);
        animateGift(recipientId, newGift);
        scheduleNextAction();
	}

    /**
     * Collections are held in delayedItemCollects and animated now only when the reels are still
     * and no modal is open; otherwise postSpin or returnToSlotsLayer animates them later.
     */
    private void handleItemCollection(SlotGameAction action) throws JSONException, ModelException {
    	synchronized (delayedItemCollects) {
        	delayedItemCollects.add(action);
    	}
    	if (!game.isSpinning() && !viewingModal) {
        	tryAnimateCollectItems(true);
    	}
    	scheduleNextAction();
	}

    /**
     * Stores the reward and, when the reels and modals allow, animates the held collections and
     * then the reward.
     */
    private void handleItemReward(SlotGameAction action) {
    	itemRewardAction = action;
    	if (!game.isSpinning() && !viewingModal) {
        	tryAnimateCollectItems(true);
        	tryAnimateCollectItemReward(true);
    	}
    	scheduleNextAction();
	}

    private boolean willShowItemModal() {
    	return getMyItemReward() != null;
    }

    /**
     * Returns the local user's entry in the reward's win_map only when it has a positive
     * win_amount. A missing entry or a JSON error gives null.
     */
    private JSONObject getMyItemReward() {
    	if (itemRewardAction == null) {
    		return null;
    	}
    	try {
        	JSONObject winMapData = itemRewardAction.data.getJSONObject("win_map");
        	if (winMapData.has(""+core.currentUser.userId)) {
        		JSONObject myReward = winMapData.getJSONObject(""+core.currentUser.userId);
        		if (myReward.getInt("win_amount") > 0) {
        			return myReward;
        		}
        	}
    	} catch (JSONException err) {
    		DebugLog.e(TAG, "Exception parsing item reward action");
    	}
    	return null;
    }
    // Helper methods
    private void leaveRoom(String error) {
        // Shows an optional message, gives back the back button and notification swipe, shows the
        // loading indicator and asks the server to leave; leaveCallback pops the fragment whatever
        // the outcome.
        if (error != null) {
        	Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
        ((MainActivity) getActivity()).enableNotificationSwipe(true);
        ((MainActivity) getActivity()).enableBackButton(true);
        if (loadingIndicator != null) {    
            loadingIndicator.setVisibility(View.VISIBLE);     
        }
        core.slotsManager.leaveRoom(slotRoom.instanceId, leaveCallback);
    }

    /**
     * Starts or continues a free-spin run unless the game is animating or a Pandora mode is set.
     * The first call saves the bet and lines, swaps in the free-spin ones, disables the controls
     * and stops the game music. Every call then spins after 1500 ms.
     */
    private void startFreeSpins(final int betAmount, final int numLinesNum, final boolean animated) {
        // Copies the flag before the UI runnable sets it, so the postRunnable work sees its value
        // at call time and plays the free-spin animation only on the call that started the run.
        final boolean awardFreeSpins = this.awardFreeSpins;
        if (this.game.isAnimating() == false && pandoraMode == 0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!awardFreeSpins) {
                        core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_communitybonus);
                        if (!freeSpinInitialized) {
                            ((MainActivity) getActivity()).keepScreenOn();
                            lastBet = currentBet;
                            lastNumLines = currentLines;
                            currentBet = betAmount;
                            currentLines = numLinesNum;
                            bet.setText(Utility.formatDecimal(betAmount, true, true).toUpperCase());
                            totalBet.setText(String.valueOf(betAmount * numLinesNum));
                            lines.setText(String.valueOf(numLinesNum));
                            buttonSpin.setEnabled(false);
                            buttonMaxBet.setEnabled(false);
                            buttonBet.setEnabled(false);
                            buttonLines.setEnabled(false);
                            if (animated) {
                                Animation spinAnim = AnimationUtils.loadAnimation(context.getApplicationContext(),
                                        R.anim.twirl_spin_button);
                                buttonSpin.startAnimation(spinAnim);
                            }
                            freeSpinInitialized = true;
                        }
                        core.mediaManager.stopEventInstance(getResources().getString(R.string.game_music),
                                0, MediaManager.StopMode.ALLOW_FADEOUT);
                        SlotsFragment.this.awardFreeSpins = true;
                    }
                    if (SlotsFragment.this.getView() != null) {
                        // Start the free spin after a short delay
                        getView().getHandler().postDelayed(new Runnable() {
                            public void run() {
                                spin();
                            }
                        }, 1500);
                    }
                }
            });
            postRunnable(new Runnable() {
                public void run() {
                    if (!awardFreeSpins) {
                        if (!freeSpinInitialized) {
                            game.hideWinLines();
                        }
                        game.triggerFreeSpinAnimation(animated);
                    }
                }
            });
        }
    }

    /**
     * While resumed and in a free-spin run, stops the free-spin animation and restarts the game
     * music. It restores bet, lines and buttons when returnControl is set, then ends the run.
     */
    private void endFreeSpins(final boolean returnControl) {
        if (isResumed()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (awardFreeSpins) {
                        if (game != null) {
                            game.stopFreeSpinAnimation();
                        }
                        core.mediaManager.startEventInstance(getResources().getString(R.string.game_music), 0, new float[0], null);
                        if (returnControl) {
                            resetButtons();
                        }
                        awardFreeSpins = false;
                    }
                }
            });
        }
    }

	/**
	 * Puts back the bet and lines saved when free spins took over, updates the room's lines,
	 * re-enables the controls and lets the screen turn off again.
	 */
	private void resetButtons() {
		currentBet = lastBet;
		slotRoom.numLines = lastNumLines;
		currentLines = lastNumLines;
		bet.setText(Utility.formatDecimal(currentBet, true, true).toUpperCase());
		long total = currentBet * lastNumLines;
		totalBet.setText(String.valueOf(total));
		lines.setText(String.valueOf(lastNumLines));

		buttonSpin.setEnabled(true);
		buttonMaxBet.setEnabled(true);
		buttonBet.setEnabled(true);
		buttonLines.setEnabled(true);

		if (freeSpinInitialized) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).stopKeepingScreenOn();
			}
			freeSpinInitialized = false;
		}
	}

	private void scheduleNextAction() {
		scheduleNextAction(0);
	}

	/**
	 * Runs runAction through handler after the delay, only if the fragment is still resumed.
	 */
	private void scheduleNextAction(int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isResumed()) {
					return;
				}
				runAction();
			}
		}, delay);
	}

	/**
	 * Spends one of the stored bonus restore attempts when the game calls this. It counts once per
	 * bonus, because bonusGameDirty stays set until the next bonus result.
	 */
	@Override
	public void onBonusGameDirty() {
		if (bonusGameDirty) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int retries = PreferenceManager.getDefaultSharedPreferences(context).getInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", retries - 1);
		editor.commit();
		bonusGameDirty = true;
	}

	/**
	 * The animation lasts the seconds left until the gift expires, never negative; unknown items
	 * are not animated. The image asset is named item_ followed by the item id.
	 */
	private void animateGift(int recipientId, Gift gift) {
		int animationTime = Math.max(0, gift.expireDate - core.getCurrentServerTime());
		Item item = core.techTree.getItem(gift.id);
		if (item == null) {
			return;
		}
		doAnimateGift(gift.userId, recipientId, "item_" + item.id, animationTime);
	}

	/**
	 * Fetches the item image and hands it to the game through postRunnable; a failed fetch shows
	 * nothing.
	 */
	private void doAnimateGift(final int senderId, final int recipientId, String url, final int duration) {
		core.assetManager.getAssetBitmap(url, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(final byte[] result) throws RemoteClient.FriendlyException {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						game.animateGift(senderId, recipientId, result, duration);
					}
				});
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {

			}
		});
	}

	/**
	 * Uses the same timing and asset naming as animateGift, but attaches the gift to one seat.
	 */
	private void setGift(int userId, Gift gift) {
		if (gift == null) {
			return;
		}
		int animationTime = Math.max(0, gift.expireDate - core.getCurrentServerTime());
		Item item = core.techTree.getItem(gift.id);
		if (item == null) {
			return;
		}
		doSetGift(userId, "item_" + item.id, animationTime);
	}

	private void doSetGift(final int userId, String url, final int duration) {
		core.assetManager.getAssetBitmap(url, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(final byte[] result) throws RemoteClient.FriendlyException {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						game.setGift(userId, result, duration);
					}
				});
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {

			}
		});
	}

	/**
	 * Shows the placeholder first, then replaces it with the fetched avatar recompressed as JPEG
	 * at quality 70. A gift is attached only after a successful avatar load. Bytes that cannot be
	 * decoded fall back to the placeholder.
	 */
	private void initTile(final int userId, final Gift gift) {
		game.setAvatar(userId, getDefaultPlaceholderData());
		core.avatarManager.getAvatar(userId, false, false, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(byte[] bytes) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully loaded avatar");
				Bitmap bitmap = createBitmap(bytes);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
					byte[] data = stream.toByteArray();
					game.updateAvatar(userId, data);
					if (gift != null) {
						setGift(userId, gift);
						core.itemManager.newGiftUpdate(userId, gift);
					}
				} else {
					onFailure(new RemoteClient.Failure("failed to create bitmap from data"));
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.d(TAG, "Failed to load avatar " + failure.friendlyMessage);
				byte[] defaultImage = getDefaultPlaceholderData();
				game.setAvatar(userId, defaultImage);
			}
		});
	}

	/**
	 * Loads the happy-hour starter's avatar with the same JPEG recompression and placeholder
	 * fallback as initTile, only when the starter changes.
	 */
	private void setHappyHourStarterUser(final int id) {
		if (id == happyHourStarterId) {
			return;
		}
		happyHourStarterId = id;
		core.avatarManager.getAvatar(happyHourStarterId, false, false, new RemoteClient.Callback<byte[]>() {
			@Override
			public void onSuccess(byte[] bytes) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully loaded avatar");
				Bitmap bitmap = createBitmap(bytes);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
					byte[] data = stream.toByteArray();
					game.setHappyHourStarterUser(id, data);
				} else {
					onFailure(new RemoteClient.Failure("failed to create bitmap from data"));
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.d(TAG, "Failed to load avatar " + failure.friendlyMessage);
				byte[] defaultImage = getDefaultPlaceholderData();
				game.setHappyHourStarterUser(id, defaultImage);
			}
		});
	}

	/**
	 * Machine configs are stored as the asset slot_machine_<id> for the rule set.
	 */
	private SlotMachineConfig getSlotMachineConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "slot_machine_%d", slotRuleSet.getId()), slotRuleSet.id, SlotMachineConfig.class);
	}

	/**
	 * Starts the bonus held in bonus, under MainActivity only. It hides the normal bars, shows the
	 * bonus header, locks the back button and notification swipe and resets verification retries,
	 * then dispatches on the bonus type. Unknown types end the bonus at once with an error toast.
	 */
	@Override
	public void initBonusGame() {
		if (getActivity() instanceof MainActivity && bonus != null) {
			core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_bonusgame);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bonusGameHeader.setBonusGameBet(String.valueOf(currentBet));
					verificationRetryCount = VERIFY_RETRY_COUNT;
					actionFooter.setVisibility(View.GONE);
					navBar.setVisibility(View.GONE);
					levelBar.setVisibility(View.GONE);
					chatBar.setVisibility(View.GONE);
					bonusGameHeader.setVisibility(View.VISIBLE);
					((MainActivity) getActivity()).enableNotificationSwipe(false);
					((MainActivity) getActivity()).enableBackButton(false);
				}
			});
			switch (bonus.getBonusGameType()) {
				case 0:
					initMultipleChoice();
					break;
				case 1:
					initPachinko();
					break;
				case 2:
					initFishing();
					break;
				case 5:
					initYesNo();
					break;
				case 6:
					initBowling();
					break;
				default:
					onEndBonusGame(null);
					break;
			}


		}
	}

	/**
	 * Mirrors score, multiplier and round into the header on the UI thread; displayBonusWinModal
	 * later reads them back.
	 */
	@Override
	public void onBonusGameUpdate(final long score, final long multiplier, final String round) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bonusGameHeader.setBonusGameScore(score);
				bonusGameHeader.setBonusGameMultiplier(multiplier);
				bonusGameHeader.setBonusGameRound(round);
			}
		});
	}

	/**
	 * A finished bonus is sent for verification with the original bonus JSON and whether it came
	 * from a free spin. A null result, which every init failure passes, returns to the reels as
	 * unsuccessful.
	 */
	@Override
	public void onEndBonusGame(BonusGameResult result) {
		if (result != null) {
			if (isResumed()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingIndicator.setVisibility(View.VISIBLE);
					}
				});
			}
			bonusResult = result;
			core.slotsManager.verifyBonusGame(result, bonus.getOriginalJson(), slotRoom.instanceId, wasFreeSpin(), bonusGameVerifyCallback);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, getResources().getString(R.string.bonus_error_create), Toast.LENGTH_LONG).show();
				}
			});
			((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.game_music), 1);
			returnFromBonusGame(false);
		}
	}

	/**
	 * Loads the config, switches to its music or the default bonus music, and remembers the config
	 * for the end-modal sound; any failure ends the bonus.
	 */
	public void initMultipleChoice() {
		try {
			MultipleChoiceConfig config = getMultipleChoiceConfig();
			if (config.music != null) {
				((MainActivity) getActivity()).changeMusic(config.music, false);
			} else {
				((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.bonus_music), false);
			}
			lastBonusGameConfig = config;
			game.initMultipleChoiceGame(bonus, config);
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load multiple choice game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}

	}

	/**
	 * Bonus type 1 is recorded as an error and ended at once.
	 */
	public void initPachinko() {
		FirebaseCrashlytics.getInstance().recordException(new AssertionError("WTF? Pachinko?"));
		onEndBonusGame(null);
	}

	public void initFishing() {
		try {
			FishingConfig config = getFishingConfig();
			if (config.music != null) {
				((MainActivity) getActivity()).changeMusic(config.music, false);
			} else {
				((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.bonus_music), false);
			}
			lastBonusGameConfig = config;
			game.initFishingGame(bonus, config);
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load fishing game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}
	}

	public void initYesNo() {
		try {
			YesNoConfig config = getYesNoConfig();
			if (config.music != null) {
				((MainActivity) getActivity()).changeMusic(config.music, false);
			} else {
				((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.bonus_music), false);
			}
			lastBonusGameConfig = config;
			game.initYesNoGame(bonus, config);
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load yesno game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}
	}

	/**
	 * Loads the bowling config twice, once for the end-modal sound and once for the game. A
	 * failure ends the bonus, and the music is not changed.
	 */
	public void initBowling() {
		try {
			lastBonusGameConfig = getBowlingConfig();
			game.initBowlingGame(bonus, getBowlingConfig());
		} catch (Exception e) {
			DebugLog.d(TAG, "Failed to load yesno game configuration");
			FirebaseCrashlytics.getInstance().recordException(e);
			onEndBonusGame(null);
		}
	}

	/**
	 * All bonus configs share the asset name bonus_game_<id>; the four getters differ only in the
	 * class the JSON is parsed into.
	 */
	private MultipleChoiceConfig getMultipleChoiceConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, MultipleChoiceConfig.class);
	}

	private FishingConfig getFishingConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, FishingConfig.class);
	}

	private YesNoConfig getYesNoConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, YesNoConfig.class);
	}

	private BowlingConfig getBowlingConfig() throws IOException, ModelException, JSONException {
		return core.assetManager.getAssetModel(String.format(Locale.US, "bonus_game_%d", bonus.getId()), slotRuleSet.id, BowlingConfig.class);
	}

	private boolean isSubsetOf(Collection<String> one, Collection<String> other) {
		for (String item : one) {
			if (!other.contains(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Restores the normal screen after a bonus on the UI thread, clears the bonus state and
	 * refreshes balance and last win. A free-spin total then opens the community bonus modal;
	 * otherwise control goes straight to returnToSlotsLayer. A successful bonus animates as a big
	 * win when it beats previousBiggestWin and as a post-bonus win otherwise; an unsuccessful one
	 * hides the win lines.
	 */
	public void returnFromBonusGame(final boolean successful) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bonusResult = null;
				bonus = null;
				bonusGameHeader.setVisibility(View.INVISIBLE);
				actionFooter.setVisibility(View.VISIBLE);
				navBar.setVisibility(View.VISIBLE);
				levelBar.setVisibility(View.VISIBLE);
				chatBar.setVisibility(View.VISIBLE);
				((MainActivity) getActivity()).enableNotificationSwipe(true);
				((MainActivity) getActivity()).enableBackButton(true);
				final boolean biggestWin = bonusGameWinAmount > previousBiggestWin;
				if (biggestWin && shareReward == null) {
					shareReward = new ShareReward();
					shareReward.rewardType = 1;
					shareReward.rewardBalance = 0;
					shareReward.rewardPoints = 0;
				}
				postRunnable(new Runnable() {
					 @Override
					 public void run() {
						 game.endBonusGames();
						 // Free spins left over from before the bonus resume without the
						 // spin-button twirl.
						 if (freeSpins > 0) {
							 startFreeSpins(slotRoom.betAmount, slotRoom.numLines, false);
						 }
					 }
				});
				navBar.updateBalance();
				boolean returnToSlotsLayer = false;
				if (lastSlotResult != null) {
					if (lastWin != null) {
						updateLastWin(lastSlotResult.winAmount);
					}
					if (lastSlotResult.freeSpinsWinningsTotal > 0 && getActivity() instanceof MainActivity) {
						boolean facebookConnected = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("facebook_linked", false);
						((MainActivity) getActivity()).showCommunityBonusModal(
								lastSlotResult.winAmount + lastSlotResult.freeSpinsWinningsTotal,
								null,
								shareReward,
								facebookConnected,
								new ModalListener() {
									@Override
									public void onModalClosed() {
										returnToSlotsLayer(successful);
									}
								}
						);
					} else {
						returnToSlotsLayer = true;
					}
					if (successful) {
						if (biggestWin) {
							Animation twirl = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.twirl_spin_button);
							buttonSpin.startAnimation(twirl);
							previousBiggestWin = lastSlotResult.winAmount;
						}
						postRunnable(new Runnable() {
							@Override
							public void run() {
								if (biggestWin) {
                                    game.newBiggestWinAnimation(lastSlotResult.winAmount);
									game.runBigWinAnimation(core.currentUser.userId, lastSlotResult.winAmount);
								} else {
									game.runPostBonusAnimation(core.currentUser.userId, lastSlotResult.winAmount);
								}
								game.animateWin(lastSlotResult.winLines);
							}
						});
					} else {
						postRunnable(new Runnable() {
							@Override
							public void run() {
								game.hideWinLines();
							}
						});
					}
					if (returnToSlotsLayer) {
						returnToSlotsLayer(successful);
					}
				} else {
					returnToSlotsLayer(false);
				}
			}
		});
	}

    //region PandoraHandlers
    public void returnToSlotsLayer(final boolean successful) {
        // Common return point after modals. With the reels still, a pending item reward, machine
        // unlock or bet unlock is shown and this returns early, since each of those calls back
        // here when closed. Only when nothing is left is viewingModal cleared; auto spin then
        // resumes after 1 s, or is turned off when unsuccessful.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!game.isSpinning()) {
                    if (willShowItemModal()) {
                        tryAnimateCollectItems(successful);
                        tryAnimateCollectItemReward(successful);
                        return;
                    } else if (unlockAchievement != null) {
                        showUnlockAchievementModal(successful);
                        return;
                    } else if (betUnlockAchievement != null) {
                        showBetUnlockAchievementModal(successful);
                        return;
                    } else {
                        //Animate collected items if no unlock achievement modal is shown
                        tryAnimateCollectItems(successful);
                        tryAnimateCollectItemReward(successful);
                    }
                }

                viewingModal = false;

                if (successful) {
                    if (autoSpin && getView() != null) {
                        getView().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                autoSpinLogic();
                            }
                        }, 1000);
                    }
                } else {
                    disableAutoSpin();
                }
            }
        });
    }

    /**
     * Sets the mode and marks a spin in progress. A non-zero mode starts the Pandora animation and
     * returns true; mode 0 resets the button art and returns false.
     */
    private boolean pandoraSpin(int mode) {
        pandoraMode = mode;
        processingSpinResult = true;

        if (pandoraMode != 0) {
            game.runPandoraAnimation();
            return true;
        } else {
            setSpinButtonResource();
            return false;
        }
    }

    /**
     * Reads the mode's point cost from the rule set, keyed by the mode number as a string. Without
     * enough points, the out-of-chips dialog shows and the mode resets to 0. Otherwise the mode is
     * armed, the button art switches and a tooltip shows for 2000 ms, so the next spin is a
     * Pandora spin.
     */
    private void initializePandoraMode(int mode) {
        int cost = 0;
        switch (mode) {
            case 1:
                cost = slotRuleSet.getPandoraModes().get(Integer.toString(1));
                break;
            case 2:
                cost = slotRuleSet.getPandoraModes().get(Integer.toString(2));
                break;
            default:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Pandora mode does not exist", Toast.LENGTH_LONG).show();
                        pandoraMode = 0;
                    }
                });
                return;
        }

        if (core.currentUser.bankAccount.points < cost) {
            ViewUtils.showOutOfChipsDialog(this, core, navBar, 0, cost);
            pandoraMode = 0;
            setSpinButtonResource();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            pandoraMode = mode;
            setSpinButtonResource();

            TooltipView tooltipView = (TooltipView) this.getView().findViewById(R.id.tutorial_pandora);
            tooltipView.showWithTimeout(2000, null);
        }
    }

    /**
     * Pending free spins take priority and start instead of the dialog. Otherwise, when idle, the
     * dialog offers the modes, enabled only when progress has reached the target.
     */
    public void displayPandoraModal() {
        disableAutoSpin();

        if (!freeSpinInitialized && freeSpins > 0) {
            startFreeSpins(slotRoom.betAmount, slotRoom.numLines, true);
        } else if (!freeSpinInitialized && game.isInitialized() && !game.isSpinning() && !game.isAnimating() && !processingSpinResult && this.isResumed() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableBackButton(true);
            new PandoraDialog(getActivity(), slotRuleSet.getPandoraModes(), currentPandoraProgress >= slotRuleSet.getPandoraProgressNeeded(), new PandoraDialog.PandoraWildListener() {
                @Override
                public void onPandoraWild() {
                    initializePandoraMode(1);
                }

                @Override
                public void onPandoraMultiplier() {
                    initializePandoraMode(2);
                }

                @Override
                public void onCancel() {
                    pandoraMode = 0;
                }
            }).show();
        }
    }

    /**
     * Shows the Pandora win dialog under MainActivity. When a bonus paid out, the normal bars
     * return and bonus scenes end first. Closing the dialog clears the mode, runs updateMachine
     * and postSpin, ends the bonus or the Pandora animation, and returns to the reels.
     */
    public void displayPandoraWinModal(Long pandoraWinAmount, long regularWinAmount, final long bonusWinnings) {

        if (getActivity() instanceof MainActivity) {
            lastBet = currentBet;

            if (bonusWinnings > 0) {
                //need to set state for adding/removing ui
                bonusGameHeader.setVisibility(View.INVISIBLE);
                actionFooter.setVisibility(View.VISIBLE);
                navBar.setVisibility(View.VISIBLE);
                levelBar.setVisibility(View.VISIBLE);
                chatBar.setVisibility(View.VISIBLE);

                //end bonus game needs to happen here
                game.endBonusGames();
            }
            updateLastWin(pandoraWinAmount);
            ((MainActivity) getActivity()).enableBackButton(true);
            new PandoraWinDialog(getActivity(), pandoraWinAmount, regularWinAmount, new PandoraWinDialog.PandoraWinDialogListener() {
                @Override
                public void onClose() {
                    pandoraMode = 0;
                    //updating machine after results
                    updateMachine();
                    postSpin();

                    if (bonusWinnings > 0) {
                        returnFromBonusGame(true);

                    } else {
                        game.endPandoraAnimation();
                        game.resetGameActors(0);
                    }
                    game.updateProgress((float) slotRoom.goalProgress/slotRoom.goalTarget);
                    setSpinButtonResource();
                    returnToSlotsLayer(true);
                    totalBet.setText(String.valueOf(currentBet * currentLines));
                    game.clearPandoraAnimations();
                }
            }, pandoraMultiplier, bonusWinnings, pandoraHappyHourMultiplier).show(); //new dialog
            pandoraMultiplier = 0;
        }
    }

    /**
     * Shows the bonus result modal under MainActivity. The replay button buys another run of the
     * same bonus when the user's points cover its replay cost. Closing goes to the Pandora win
     * dialog during a Pandora spin, or back to the reels with the bonus win added to Pandora
     * progress.
     */
    public void displayBonusWinModal(final long bonusGameWinAmount, final Long totalPandoraWinAmount, int activeHappyHourMultiplier) {
        if (getActivity() instanceof MainActivity) {
            BonusWinDialog.ReplayBonusListener replayListener = new BonusWinDialog.ReplayBonusListener() {
                @Override
                public void onReplayBonus(Runnable runnable) {
                    // A tap while a replay request is pending asks for no second one.
                    if (replayDialogCallback != null) {
                        return;
                    }
                    long points = core.currentUser.bankAccount.points;
                    if (bonus == null) {
                        returnFromBonusGame(true);
                    } else if (points >= bonus.getReplayCost()) {
                        replayDialogCallback = runnable;
                        core.slotsManager.replayBonus(bonus.getId(), slotRoom.instanceId, freeSpins > 0 ? 1 : 0, replayCallback);
                    } else {
                        ViewUtils.showOutOfChipsDialog(SlotsFragment.this, core, navBar, 0, bonus.getReplayCost());
                    }
                }
            };
            ((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.game_music), 1);
            int betComparison = Long.compare(bonus.getMultiplier(), slotRuleSet.getMaxBet());
            ((MainActivity) getActivity()).enableBackButton(true);

            // With no bonus config loaded, there is no end-modal sound.
            String endModalAudio = lastBonusGameConfig != null ? lastBonusGameConfig.getAudio().getEndModal() : null;

            //build the result text from the score and any multipliers applied
            String resultText = String.format(Locale.getDefault(), getString(R.string.bonus_game_result_base), bonusResult.score);
            // Each multiplier above 1 appends its own phrase: the bet multiplier, the bonus
            // multiplier and, on point-operated machines with an active happy hour, the happy-hour
            // multiplier.
            if (bonus.getMultiplier() > 1) {
                resultText = resultText + " " + String.format(Locale.getDefault(), getString(R.string.bonus_game_result_bet), bonus.getMultiplier());
            }
            if (bonusResult.multiplier > 1) {
                resultText = resultText + " " + String.format(Locale.getDefault(), getString(R.string.bonus_game_result_multiplier), bonusResult.multiplier);
            }
            if (slotRuleSet.isPointOperated() && activeHappyHourMultiplier > 1) {
                resultText = resultText + " " + String.format(Locale.getDefault(), getString(R.string.bonus_game_result_happy_hour), happyHourMultiplier);
            }

            ((MainActivity) getActivity()).showBonusWinModal(bonusResult.modalStartBodyText, bonusGameWinAmount, bonus.getReplayCost(), resultText,
                    bonusGameHeader.getGameBet(), bonusGameHeader.getGameScore(), bonusGameHeader.getGameMultiplier(),
                    bonusGameHeader.getGameRound(), endModalAudio, replayListener, new ModalListener() {
                @Override
                public void onModalClosed() {
                    if (pandoraMode != 0) {
                        if (lastSlotResult != null && lastSlotResult.pandoraWinAmount != null) {
                            displayPandoraWinModal(lastSlotResult.pandoraWinAmount, lastSlotResult.winAmount, bonusResult.totalWinAmount);
                        } else {
                            displayPandoraWinModal(totalPandoraWinAmount, 0, bonusResult.totalWinAmount);
                        }
                    } else {
                        returnFromBonusGame(true);
                        if (hasPandoraMode) {
                            if (lastSlotResult != null && lastSlotResult.pandoraProgress != null) {
                                // Outside a free-spin run, the new progress is the bonus win plus
                                // the spin's progress; during one it is 0.
                                Long progress = !awardFreeSpins ? bonusGameWinAmount + lastSlotResult.pandoraProgress : 0L;
                                setPandoraProgress(progress, false);
                            } else {
                                setPandoraProgress(bonusGameWinAmount, false);
                            }
                        }
                    }
                }
            });
        }
    }
    //endregion

    //region FreeSpin Modals
    private int wasFreeSpin() {
        // Sends 1 to the server when free spins remain or the last result had free-spin winnings,
        // and 0 otherwise.
        if (freeSpins > 0 || ( lastSlotResult != null && lastSlotResult.freeSpinsWinningsTotal > 0) ) {
            return 1;
        } else {
            return 0;
        }
    }
    //endregion

    //region Animation
    private float getSpeedFactor(boolean doNotIncludeLastWin) {
        // Free spins always run at 0.4. Otherwise the factor grows with the share of the balance
        // being bet: rate = total bet / balance, clamped to 0.001 through 0.1, and factor = 0.93 +
        // 3.75 x rate. A 1000 bet on a 100000 balance gives 0.9675; on a 5000 balance it hits the
        // cap of 1.305. With doNotIncludeLastWin, the last win is taken off the balance first. A
        // zero balance divides to infinity in float and is clamped to 0.1.
        if (awardFreeSpins) {
            return 0.4f;
        } else {
            float divisor = (currentBet * currentLines);

            float totalPoints = slotRuleSet.isPointOperated() ? core.currentUser.bankAccount.points : core.currentUser.bankAccount.balance;
            if (doNotIncludeLastWin && lastSlotResult != null) {
                totalPoints -= lastSlotResult.winAmount;
            }

            float betRate = divisor / totalPoints;
            betRate = Math.min(0.1f, Math.max(0.001f, betRate));

            float speedRate = 0.93f + 3.75f * betRate;
            return speedRate;
        }
    }
    //endregion

    //region Achievement Modals
    private void showUnlockAchievementModal(final boolean successful) {
        ((MainActivity) getActivity()).showUnlockMachineModal(unlockAchievement, new ModalListener() {
            @Override
            public void onModalClosed() {
                returnToSlotsLayer(successful);
            }
        });
        // Cleared right after showing, so returnToSlotsLayer moves on to the next follow-up when
        // the modal closes.
        unlockAchievement = null;
    }

    /**
     * Plays the reward sound, then after 1 s resets the item state and shows the local user's
     * reward modal with the count and win amount. Closing it refreshes the balance and returns to
     * the reels.
     */
    private void showItemRewardModal(final boolean successful) {
        if (itemRewardAction != null) {
            try {
                final JSONObject myItem = getMyItemReward();
                final int winAmount = myItem.getInt("win_amount");
                final int collected = myItem.getInt("count");
                core.mediaManager.startEventOneShot("CommunityBonus");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetItemRewards();
                        ((MainActivity) getActivity()).showItemRewardModal(collected, winAmount, config.getItemName(), String.format(Locale.US, "reward_item_large_%d.png", config.getItemId()), slotRuleSet.id, new ModalListener() {
                            @Override
                            public void onModalClosed() {
                                navBar.updateBalance();

                                returnToSlotsLayer(successful);
                            }
                        });
                    }
                }, 1000);

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Shows the new bet level notice, clears the pending unlock, recomputes the bet levels and
     * jackpot scale with the new unlock, and returns to the reels.
     */
    private void showBetUnlockAchievementModal(final boolean successful) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CrayfishMessageDialog messageDialog = new CrayfishMessageDialog(getActivity(), "New Bet Level!", "You've unlocked a new maximum bet for this machine!", "Okay");
                messageDialog.show();
                betUnlockAchievement = null;
                computeBetLevels();
                jackpotScale = updateJackpotScale();
                returnToSlotsLayer(successful);
            }
        });
    }
    //endregion

    //region Happyhour Timer work
    private void updateHappyHourTimer() {
        // Runs the happy-hour refresh on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                happyHourTimerWork();
            }
        });
    }

    /**
     * Applies only to point-operated machines and users who are non-pending group members. While
     * happy hour is active, it shows the payout badge for the multiplier, using the 2x art for any
     * value other than 3 or 4, and updates the timer and starter avatar. It then calls itself
     * again after one second. When happy hour is inactive, it hides the badge and shows dashes.
     */
    private void happyHourTimerWork() {
        if(slotRuleSet.isPointOperated() && core.currentUser.isNonPendingMemberOfUserGroup()) {
            if(core.currentUser.isHappyHourActive()) {
                if(happyHourMultiplierChipsPayout.getVisibility() != View.VISIBLE) {
                    happyHourMultiplierChipsPayout.setVisibility(View.VISIBLE);

                    int assetId = 0;
                    switch(happyHourMultiplier) {
                        case 2:
                            assetId = R.drawable.happy_hour_2x_chips_payout;
                            break;
                        case 3:
                            assetId = R.drawable.happy_hour_3x_chips_payout;
                            break;
                        case 4:
                            assetId = R.drawable.happy_hour_4x_chips_payout;
                            break;
                        default:
                            assetId = R.drawable.happy_hour_2x_chips_payout;
                            break;
                    }
                    happyHourMultiplierChipsPayout.setBackgroundResource(assetId);

                    AnimationDrawable chipsPayoutAnimationDrawable = (AnimationDrawable) happyHourMultiplierChipsPayout.getBackground();
                    chipsPayoutAnimationDrawable.start();
                }

                GenericUser m = new GenericUser() {
                    @Override
                    public int getUserId() {
                        return core.currentUser.happyPeriod.starterUserId;
                    }
                };

                game.updateHappyHourTimer(Utility.formatHHMMSS(core.currentUser.happyPeriod.endTime - core.getCurrentServerTime()), true);
                setHappyHourStarterUser(core.currentUser.happyPeriod.starterUserId);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateHappyHourTimer();
                    }
                }, 1000);
            } else {
                if(happyHourMultiplierChipsPayout.getVisibility() == View.VISIBLE) {
                    happyHourMultiplierChipsPayout.setVisibility(View.GONE);
                    AnimationDrawable chipsPayoutAnimationDrawable = (AnimationDrawable) happyHourMultiplierChipsPayout.getBackground();
                    chipsPayoutAnimationDrawable.stop();
                }
                game.updateHappyHourTimer("---", false);
            }
        }
    }

    //wait till group finishes updating then re-sync happy hour
    @Override
    public void notifyUserGroupUpdated() {
        updateHappyHourTimer();
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
        updateHappyHourTimer();
    }
    //endregion

    @Override
    public void onAnimateWin() { }

    /**
     * Removes the group listener added in onLoadView.
     */
    @Override
    public void onDestroyView() {
        core.currentUser.removeGroupUpdateListener(this);
        super.onDestroyView();
    }
}
