package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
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
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotGameUpdate;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.sprite.Reel;
import ata.crayfish.casino.utility.GameUpdater;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.BonusHeaderBar;
import ata.crayfish.casino.widgets.ChatPreviewBar;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.DiamondProgressBar;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.SlotLevelProgressBar;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.packets.PacketSlotsPlayers;
import ata.kollage.Kollage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.files.FileHandle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slot machine screen. It binds the control panel, builds the game from the ruleset's machine
 * config and wires spin, bet and line controls once the game reports it is initialized. Any
 * failure while loading clears the user's activity and leaves the screen.
 */
public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate, LoginUser.GroupUpdateListener {

    private static final String TAG = SlotsFragment.class.getCanonicalName();

    /**
     * Base Widgets
     */
    private ImageButton buttonSpin;
    private RelativeLayout actionFooter;
    private ProgressBar loadingIndicator;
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
    private NavBar navBar;
    private TextView totalBet;


    /**
     * Updater
     */
    private ScheduledExecutorService slotsWorkers = Executors.newScheduledThreadPool(2);

    /**
     * Game Instance Data
     */
    private int lastActionTimeStamp;
    private Set<Integer> players;
    private Integer[] itemUserIDs;
    private int betLevelIndex;
    private List<BetLevel> betLevels;
    private long biggestTournamentValue;
    private BonusGameData bonus;
    private long currentBet;
    private int currentLines;
    private int freeSpins;
    private SlotsGame game;
    private int happyHourMultiplier;
    private String happyHourProductLocalizedPrice;
    private Jackpot jackpot;
    private SlotResult lastSlotResult;
    CountDownTimer leaderboardTimeRemaining;
    private int maxBetLevelIndex;
    private int minBetLevelIndex;
    private int numberOfFailedSpins;
    private boolean spinResultPending;
    private SlotTournament tournament;
    private long runningTotalWinnings = 0L;
    private int winType = 0;
    private boolean pauseSpin = false;
    private boolean autoSpin = false;
    private float jackpotScale;
    private boolean replayingBonus;
    private int pandoraMode;
    private boolean leavingLayer;
    private boolean hasPandoraMode;


    /**
     * Configuration Data
     */
    private SlotRoomView slotRoom;
    private SlotRuleSet slotRuleSet;
    private SlotMachineConfig config;

    /**
     * Resolves Kollage asset names by bare filename within one ruleset, so the same name can map
     * to different files on different machines.
     */
    private static class SlotsAssetLocator implements Kollage.CustomAssetLocator {
        private int rulesetId;

        public SlotsAssetLocator(int rulesetId) {
            this.rulesetId = rulesetId;
        }

        @Override
        public String getFilename(String name) {
            // Only the part after the last separator is looked up, e.g. "reels/cherry.png" becomes
            // "cherry.png". A name without a separator is passed through unchanged.
            if (name.contains(File.separator)) {
                name = name.substring(name.lastIndexOf(File.separator) + 1);
            }

            return CasinoApplication.sharedApplication.assetManager.getFilename(name, this.rulesetId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_slots, container, false);

        // On recreation, the room and ruleset come back from the JSON strings saved under "room"
        // and "ruleset". If either cannot be parsed, the activity is cleared and this fragment's
        // back stack entry is popped inclusively (flag 1).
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

        // Registered before the config and game are built, so every Kollage asset lookup below
        // resolves against this ruleset's id.
        Kollage.provideCustomAssetLocator(new SlotsAssetLocator(this.slotRuleSet.id));

        // The screen starts at the ruleset's default bet with every line active.
        currentBet = slotRuleSet.getDefaultBet();
        currentLines = slotRuleSet.getMaxLines();

        // If the config cannot be loaded, the view is returned with no widgets bound and no game.
        // A missing file also resets the machine's downloaded assets. In the "devo" realm a JSON
        // error shows a dialog. Everywhere else the error is reported and the user leaves with a
        // localized message.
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

        // The diamond panel is used only when the ruleset has Pandora modes and a progress target,
        // and no tournament is running. Otherwise buttonPandora stays unset, which is why its
        // listener below is guarded by hasPandoraMode.
        if (!slotRuleSet.getPandoraModes().isEmpty() && slotRuleSet.getPandoraProgressNeeded() != null && tournament == null) {
            hasPandoraMode = true;
            View controlPanel = inflater.inflate(R.layout.widget_slots_control_panel_diamond, null);
            actionFooter.addView(controlPanel);
            buttonPandora = rootView.findViewById(R.id.btn_pandora);
            // buttonPandora and diamondProgressBar are the same view (btn_pandora), seen through
            // two types.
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

        setSpinButtonResource();

        if (slotRuleSet.isPointOperated()) {
            // When the ruleset allows no bet range (max not above min), the bet button is locked
            // and the bet text hidden.
            if (!(slotRuleSet.maxBet > slotRuleSet.minBet)) {
                buttonLines.setImageResource(R.drawable.button_lines_diamond);
                buttonBet.setImageResource(R.drawable.bet_diamond_locked);
                buttonBet.setEnabled(false);
                bet.setVisibility(View.INVISIBLE);
            } else {
                buttonLines.setImageResource(R.drawable.button_lines_diamond);
                buttonBet.setImageResource(R.drawable.button_bet_diamond);
            }

            // The first product with a positive groupHappyPeriod supplies the happy hour price.
            // The field is set only when this callback runs, so the game receives whatever value
            // it holds at initialization.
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

            // The multiplier is the default scaled by the sale modifier while a sale is active,
            // then rounded. For example, a default of 2 with a modifier of 1.25 gives round(2.5) =
            // 3.
            double baseMultiplier = HappyPeriod.defaultMultiplier;
            double sale = core.sale != null && core.sale.isOnSale() ? core.sale.happyPeriodModifier : 1;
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

        // Records the id of the first machine ever joined. The "second" event fires on joining any
        // other machine, and rejoining the first one fires nothing. commit() writes synchronously.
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
        if (slotRuleSet.isItemCollect()) {
            // One slot per collectable item, holding the id of the user who collected it.
            itemUserIDs  = new Integer[config.getItemMaxCollect()];
            Arrays.fill(itemUserIDs, null);
        }

        // Fills the slots in iteration order until they run out. Extra items are dropped from the
        // array but still count toward myItemsCollected. For example, {"7":{"12":2,"15":1}} with a
        // capacity of 2 gives [12, 12]. If the current user is 15, myItemsCollected is 1.
        // Malformed item entries are skipped.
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

        if (slotRuleSet.getJackpotType() == 3) {
            jackpotScale = updateJackpotScale();
        }

        game = new SlotsGame(config, this, audio,
                slotRuleSet.getJackpotType(), slotRuleSet.isItemCollect(),
                numItemsCollected, myItemsCollected, core.getAssetDPI(), tournament != null);
        // Polls this room instance for actions after the updater's lastActionId, on the two-thread
        // executor created above.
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
        Gdx.files = files = new AndroidFiles(core.getAssets()) {
            @Override
            public FileHandle internal(String fileName) {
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

        lines.setText(String.valueOf(currentLines));
        bet.setText(Utility.formatDecimal(currentBet, true, true).toUpperCase());
        // Total bet is lines times bet per line, e.g. 20 lines at 50 gives 1000.
        totalBet.setText(String.valueOf(currentLines * currentBet));
        bonusGameHeader.setVisibility(View.INVISIBLE);

        numberOfFailedSpins = 0;
        spinResultPending = false;

        if (tournament != null) {
            // Runs for the seconds left until endDate, converted to milliseconds, and ticks once a
            // second. If the end has already passed, the timer finishes at once. Both callbacks
            // redraw from endDate rather than from millisRemaining.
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

        game.addInitializeListener(new CrayfishGame.InitializeListener() {
            @Override
            public void onInitialized() {
                for (PacketSlotsPlayers packetSlotsPlayers : slotRoom.allUsers) {
                    players.add(packetSlotsPlayers.payload.userId);
                    game.addUser(packetSlotsPlayers.payload, packetSlotsPlayers.payload.totalWinnings, packetSlotsPlayers.payload.userId == core.currentUser.getUserId());

                    initTile(packetSlotsPlayers.payload.userId, packetSlotsPlayers.payload.gift);

                    if (packetSlotsPlayers.payload.userId == core.currentUser.getUserId()) {
                        // Seeds the running total from the server, so the winnings added on each
                        // stop continue from the room's stored figure.
                        runningTotalWinnings = packetSlotsPlayers.payload.totalWinnings;
                    }
                }

                // Goal progress is a fraction, e.g. 30 of 120 gives 0.25.
                game.updateProgress(((float)slotRoom.goalProgress / slotRoom.goalTarget));
                game.flashProgressLights();

                // Shows placeholder tiles on the reels until the first spin result arrives.
                game.setSpinResultImmediate(generateFailureTiles());
                jackpot = slotRoom.jackpot;
                updateJackpot();

                if (slotRuleSet.isPointOperated()) {
                    game.setHappyHourLocalizedPrice(happyHourProductLocalizedPrice);

                    // Make this slot machine aware of any sale events
                    if (core.sale != null) {
                        // The multiplier follows sale start and end while the screen is open.
                        // Ending a sale restores the plain default.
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

                // Leaderboard precedence: tournament info first, then the first leaderboard entry,
                // otherwise the board is cleared.
                if (tournament != null) {
                    biggestTournamentValue = slotRoom.tournamentInfo.value;
                    updateMachineLeaderboard(slotRoom.tournamentInfo, -1);
                } else if (slotRoom.leaderboardInfo != null && slotRoom.leaderboardInfo.size() > 0) {
                    updateMachineLeaderboard(slotRoom.leaderboardInfo.get(0), -1);
                } else {
                    game.clearLeaderboard();
                }

                game.addSpinListener(new Reel.SpinListener() {
                    @Override
                    public void onStop() {
                        // A stop with no result stops auto spin and skips all win handling.
                        if (lastSlotResult == null) {
                            SlotsFragment.this.disableAutoSpin();
                            return;
                        }

                        game.clearPandoraAnimations();

                        SlotsFragment.this.leavingLayer = false;
                        pauseSpin = false;
                        // Every win is added to the running total before any animation, so later
                        // updates show the new figure.
                        runningTotalWinnings = runningTotalWinnings + lastSlotResult.winAmount;

                        // Types 3 and 5 animate the chips win and type 4 the points win. The
                        // jackpot display is refreshed from the result only when none of these
                        // applies.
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

                        // In a bonus game, the Pandora animation ends 2500 ms after the stop.
                        // Winnings are pushed at once. The true passed to endFreeSpins means no
                        // free spins remain.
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
                            postSpin();
                            // Outside a bonus game, the Pandora win modal appears 2500 ms after
                            // the stop and reads lastSlotResult at that moment.
                            if (pandoraMode != 0) {
                                SlotsFragment.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayPandoraWinModal(lastSlotResult.pandoraWinAmount, lastSlotResult.winAmount, 0l);
                                    }
                                }, 2500);
                            }
                        }

                        // View changes must run on the UI thread. A bonus stop updates the balance
                        // only when it won something, while every other stop refreshes the whole
                        // machine.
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

                // A bonus already pending when the room loads is started immediately.
                if (bonus != null) {
                    game.startBonusGame(0f);
                }

                // Hide loading indicator and enable auto spin (if applicable)
                new Handler(Looper.getMainLooper()).post(() -> {
                    loadingIndicator.setVisibility(View.GONE);
                    autoSpinLogic();
                });

                // While auto spin is active, a tap cancels it instead of spinning.
                buttonSpin.setOnClickListener(v -> activity.runOnUiThread(() -> {
                    if (autoSpin) {
                        core.mediaManager.startEventOneShot(config.getAudio().getSpinButtonPressed());
                        disableAutoSpin();
                    } else {
                        onSpinButtonClicked(false);
                    }
                }));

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

                buttonMaxBet.setOnClickListener(v -> activity.runOnUiThread(() -> onSpinButtonClicked(true)));

                if (hasPandoraMode) {
                    // The Pandora modal opens only while the game is initialized and idle, as do
                    // the line and bet changes below.
                    buttonPandora.setOnClickListener(view -> {
                        if (SlotsFragment.this.game.isInitialized() && !SlotsFragment.this.game.isSpinning() && !SlotsFragment.this.game.isAnimating()) {
                            displayPandoraModal();
                        }
                    });
                }

                buttonLines.setOnClickListener(v -> {
                    if (game.isInitialized() && !game.isSpinning() && !game.isAnimating()) {
                        core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_changebet);
                        core.mediaManager.startEventOneShot(config.getAudio().getBetButtonPressed());

                        // Lines cycle up by one and wrap past the maximum, then are raised to the
                        // minimum. For example, with max 25 and min 5: 24 → 25 → 1 → 5 → 6.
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

                        // Bet levels step up by one and wrap from maxBetLevelIndex back to
                        // minBetLevelIndex.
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

            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                DebugLog.e(e.getMessage());

                // Walks the whole cause chain, so a missing config file wrapped in another
                // exception still resets the machine.
                Throwable scan = e;
                while (scan != null) {
                    if (scan instanceof FileNotFoundException) {
                        // The config is gone. Reset the machine.
                        core.assetManager.resetMachine(slotRuleSet);
                        break;
                    }

                    scan = scan.getCause();
                }

                // Leaving is posted to the view's handler so it runs on the UI thread.
                SlotsFragment.this.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        leaveRoom(getResources().getString(R.string.error_slot_machine_load));
                    }
                });
            }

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
}
