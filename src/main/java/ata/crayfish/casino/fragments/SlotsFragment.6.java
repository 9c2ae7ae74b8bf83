package ata.crayfish.casino.fragments;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.GameAction;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.packets.Gift;
import ata.crayfish.models.packets.PacketSlotsPlayers;
import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate,
        LoginUser.GroupUpdateListener {

    private static final String TAG = SlotsFragment.class.getCanonicalName();

    // Members
    private long currentBet;
    private int currentLines;
    private long lastBet;
    private int lastNumLines;
    private int freeSpins;
    private int pandoraMode;

    // Views
    private TextView bet;
    private TextView lines;
    private TextView totalBet;
    private NavBar navBar;

    // Spin/bet buttons
    private ImageButton buttonSpin;
    private ImageButton buttonMaxBet;
    private ImageButton buttonBet;
    private ImageButton buttonLines;


    // Game
    private SlotsGame game;
    private int lastActionTimeStamp;
    private int numberOfFailedSpins;
    private SlotGameAction itemRewardAction;
    private ProgressBar loadingIndicator;

    // Actions
    protected GameAction lastAction;
    protected final Queue<SlotGameAction> actions = new LinkedList<SlotGameAction>();
    protected boolean runningActions;
    protected boolean instantActions = true;
    private boolean awardFreeSpins = false;
    private boolean freeSpinInitialized = false;
    private ArrayList<SlotGameAction> delayedItemCollects;

    // Flags
    private boolean spinResultPending;
    private boolean viewingModal = false;
    private boolean tagging = false;

    // Data
    private BonusGameData bonus;
    private SlotResult lastSlotResult;
    private SlotRoomView slotRoom;
    private SlotRuleSet slotRuleSet;
    private Set<Integer> players;

    private int winType = 0;

    private void deadSpin() {
        DebugLog.e(TAG, "Taking too long to receive slots result.");
        spinResultPending = false;

        // The substitute result has no winnings and carries the current bank account, so the
        // balance shown stays the same after a timed-out spin.
        lastSlotResult = new SlotResult();
        lastSlotResult.bankAccount = core.currentUser.bankAccount;
        lastSlotResult.winResults = new JSONArray();
        lastSlotResult.winAmount = 0L;
        lastSlotResult.freeSpinsWinningsTotal = 0;
        lastSlotResult.winLines = new ArrayList<>();
        lastSlotResult.winType = Integer.toString(0);
        winType = 0;
        // The count goes up before the tiles are picked, so the first failure uses case 1, the
        // second case 2 and the third the default set.
        this.numberOfFailedSpins++;

        ArrayList<ArrayList<Integer>> reelSymbols = generateFailureTiles();

		// generateFailureTiles always returns exactly five reels, so all five slots are filled;
		// ImmutableList.of rejects null elements and would throw if a slot were left empty.
		String[] reelArr = new String[5];
		for (int i=0;i < reelSymbols.size(); i++) {
			reelArr[i] = new JSONArray(reelSymbols.get(i)).toString();
		}

        lastSlotResult.reels = ImmutableList.of(reelArr[0], reelArr[1], reelArr[2],
                reelArr[3], reelArr[4]);

        game.setSpinResult(reelSymbols, false, true);
        lastActionTimeStamp = core.getCurrentServerTime();

        // With the view gone, the reels are not stopped; otherwise stopReels is posted to the
        // view's handler and runs on the main thread after the current work.
        if (getView() != null) {
            getView().getHandler().post(new Runnable() {
                public void run() {
                    game.stopReels(false);
                }
            });
        }
        // Clearing bonus means no bonus game follows a spin whose result never arrived.
        bonus = null;

        // Every third failure shows the slow-connection toast and restarts the count, so between
        // calls numberOfFailedSpins stays in 0..2.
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

        SlotGameAction action;
        // The queue is shared, so taking an action and recording it as lastAction happen under the
        // queue's lock.
        synchronized(actions) {
            action = actions.poll();
            lastAction = action;
            // An empty queue ends the chain and clears the running flags. The next queued action
            // needs a new start.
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
            // Each handler ends with scheduleNextAction, which keeps the chain going; unknown
            // types are skipped the same way.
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

    private void handleWinUpdate(SlotGameAction action) throws JSONException,
            ModelException {        
        final int userId = action.data.getInt("user_id");
        final int winAmount = action.data.getInt("win_amount");
        final long totalWinnings = action.data.getLong("total_winnings");
        final int newGoalProgress = action.data.getInt("goal_progress");

        // The runnable reads slotRoom.goalProgress when it runs, not now, so it shows whichever
        // value is current then. The cast gives a fraction; for example 30 / 120 is 0.25.
        postRunnable(new Runnable() {
            public void run() {
                // The local user's own win is not animated here.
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
    
    private void handleBonusGameUpdate(SlotGameAction action)
            throws JSONException, ModelException {
        final int userId = action.data.getInt("user_id");
        final int winAmount = action.data.getInt("win_amount");
        final long totalWinnings = action.data.getLong("total_winnings");
        final int newGoalProgress = action.data.getInt("goal_progress");

        DebugLog.d("ASDF", "BONUS WINNER: User "+userId+" won $"+winAmount+", total: "+totalWinnings);
        // Unlike plain wins, progress is set before posting, and winnings are updated for every
        // user, including the local one.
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
        // The local user gets updateLastWin instead of the bonus animation.
        if (core.currentUser.getUserId() == userId) {
            updateLastWin(winAmount);
        }
        scheduleNextAction();
    }    
    
    private void handleJoinUpdate(SlotGameAction action) throws JSONException,
        ModelException {
        final PacketSlotsPlayers newUser = Model.create(PacketSlotsPlayers.class,
                action.data.getJSONObject("user"));
        DebugLog.d(TAG, action.toString());
        DebugLog.d("ASDF", "Handling player join: Player "+newUser.id);

        // The player set changes right away, and the UI changes when the runnable runs. A
        // duplicate join leaves the set unchanged.
        players.add(newUser.payload.userId);
        postRunnable(new Runnable() {
            public void run() {
                game.addUser(newUser.payload, newUser.payload.totalWinnings,
                        newUser.payload.userId == core.currentUser.getUserId());
                initTile(newUser.id, newUser.payload.gift);
            }
        });
        scheduleNextAction();
    }

    private void handleLeaveUpdate(SlotGameAction action) throws JSONException, ModelException {
        final int userId = action.data.getInt("user_id");
        // Set has no remove-by-index, so the int is boxed and that user ID is removed.
        players.remove(userId);
        postRunnable(new Runnable() {
            public void run() {
                game.removeUser(userId);
            }
        });
        scheduleNextAction();
    }

    private void handleFreeSpin(SlotGameAction action) throws JSONException,
        ModelException {
        JSONObject freeSpinData = action.data.getJSONObject("free_spins");
        JSONObject betAmounts = action.data.getJSONObject("bet_amounts");
        JSONObject numLines = action.data.getJSONObject("num_lines");
        // Each map is keyed by user ID as a string. If the local user has no entry, getInt throws
        // and runAction skips the action.
        final int freeSpinCount =
                freeSpinData.getInt(Integer.toString(core.currentUser.getUserId()));
        final int betAmount =
                betAmounts.getInt(Integer.toString(core.currentUser.getUserId()));
        final int numLinesNum =
                numLines.getInt(Integer.toString(core.currentUser.getUserId()));

    	freeSpins = freeSpinCount;
    	// While the game is busy, only the bet and line count are stored in slotRoom. freeSpins is
    	// updated in both cases.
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

    private void handleItemSentUpdate(SlotGameAction action) throws JSONException, ModelException {
        final int recipientId = action.data.getInt("recipient_id");
        final Gift newGift = Model.create(Gift.class, action.data.getJSONObject("gift"));

        core.itemManager.newGiftUpdate(recipientId, newGift);
        animateGift(recipientId, newGift);
        scheduleNextAction();
	}

    private void handleItemCollection(SlotGameAction action) throws JSONException, ModelException {
    	// delayedItemCollects must be assigned before a collection action arrives, because
    	// synchronizing on null throws.
    	synchronized (delayedItemCollects) {
        	delayedItemCollects.add(action);
    	}
    	// While a spin or a modal is showing, collections stay queued for later.
    	if (!game.isSpinning() && !viewingModal) {
        	tryAnimateCollectItems(true);
    	}
    	scheduleNextAction();
	}

    private void handleItemReward(SlotGameAction action) {
    	// Only the latest reward is kept; a newer one replaces one that has not been handled.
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
     * Returns null when there is no reward action, no entry for the local user, a win_amount of
     * zero or less, or malformed JSON. willShowItemModal depends on this.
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

	RemoteClient.Callback<JSONObject> leaveCallback;
    // Helper methods
    private void leaveRoom(String error) {
        // A null error leaves the room without a toast. The host activity must be a MainActivity.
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

    private void startFreeSpins(final int betAmount, final int numLinesNum, final boolean animated) {
        // The flag is read once here, so both runnables act on the same value. Only the first call
        // does the setup and the animation; later calls only schedule the next spin.
        final boolean awardFreeSpins = this.awardFreeSpins;
        // Nothing happens while the game is animating or while pandoraMode is non-zero.
        if (this.game.isAnimating() == false && pandoraMode == 0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!awardFreeSpins) {
                        core.metricsManager.pingEventOnce(R.string.metrics_progress_slots_communitybonus);
                        // freeSpinInitialized limits the bet swap, button lock and twirl animation
                        // to one run.
                        if (!freeSpinInitialized) {
                            ((MainActivity) getActivity()).keepScreenOn();
                            // The normal bet and line count are saved before the free-spin values
                            // replace them. For example, a bet of 50 on 20 lines shows a total of
                            // 1000.
                            lastBet = currentBet;
                            lastNumLines = slotRoom.numLines;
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
                    // The free spin starts 1500 ms later, and only if the view still exists.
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

    private void endFreeSpins(final boolean returnControl) {
        // When the fragment is not resumed, the flag and music are left as they are.
        if (isResumed()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (awardFreeSpins) {
                        if (game != null) {
                            game.stopFreeSpinAnimation();
                        }
                        core.mediaManager.startEventInstance(getResources().getString(R.string.game_music), 0, new float[0], null);
                        // Buttons are re-enabled only when returnControl is true.
                        if (returnControl) {
                            resetButtons();
                        }
                        awardFreeSpins = false;
                    }
                }
            });
        }
    }
}
