package ata.crayfish.casino.fragments;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.PandoraDialog;
import ata.crayfish.casino.dialogs.PandoraWinDialog;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.models.slots.BaseBonusGameConfig;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.BonusHeaderBar;
import ata.crayfish.casino.widgets.ChatPreviewBar;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.SlotLevelProgressBar;
import ata.crayfish.casino.widgets.TooltipView;
import ata.crayfish.models.GenericUser;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UserAchievement;
import ata.kollage.Kollage;

import itembox.crayfish.x.R;
import java.io.File;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotsFragment extends GameFragment implements
        SlotsGame.SlotsGameDelegate,
        LoginUser.GroupUpdateListener {
    //data
    private SlotMachineConfig config;                      //!< slot machine information
    private SlotRuleSet slotRuleSet;                       //!< slot rules
    private SlotRoomView slotRoom;                         //!< current user slot stats
    private int currentLines;                           //!< current number of lines to play
    private long currentBet;                               //!< current bet amount to place

    private Long currentPandoraProgress = 0L;               //!< value for pandora progress
    /**
     * 0 means no Pandora mode, 1 is the wild option and 2 is the multiplier option, as chosen in
     * the Pandora dialog.
     */
    private int pandoraMode = 0;

    private ImageView happyHourMultiplierChipsPayout;      //!< titled chips payout
    private RelativeLayout actionFooter;                   //!< menu placed on bottom of the screen
    private BonusHeaderBar bonusGameHeader;               //!< header information for bonus game

    //slot UI variables
    private UserAchievement unlockAchievement;             //!< achievement unlocking a machine
    private UserAchievement betUnlockAchievement;          //!< achievement unlocking a new bet level
    private NavBar navBar;                                 //!< reference to navbar
    private TextView totalBet;                             //!< total bet text view
    private SlotLevelProgressBar levelBar;                 //!< level progress bar
    private ChatPreviewBar chatBar;                        //!< chat bar

    private boolean autoSpin = false;

    //Bonus game vars
    private boolean awardFreeSpins = false;
    private int freeSpins;
    private boolean freeSpinInitialized = false;
    private BaseBonusGameConfig lastBonusGameConfig;       //!< config of the last bonus game, used for the end modal audio
    private BonusGameData bonus;                           //!< handle on current bonus game

    private SlotsGame game;                                //!< the overall game responsible for background image

    /**
     * While this is true, the Pandora dialog cannot open.
     */
    private boolean processingSpinResult = false;
    private boolean viewingModal = false;

    private int happyHourMultiplier;

    private boolean hasPandoraMode;
    private int pandoraMultiplier;

    private long lastBet;

    private float jackpotScale;

    private SlotGameAction itemRewardAction;

    private SlotResult lastSlotResult;

    private BonusGameResult bonusResult;

    private int pandoraHappyHourMultiplier;

    private Runnable replayDialogCallback;

    //region PandoraHandlers
    public void returnToSlotsLayer(final boolean successful) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Modals are shown one at a time, in priority order. Each modal's close handler
                // calls back into this method, so every modal must clear its own trigger first or
                // it would show again. While the reels spin, no modals are shown and only the
                // state below is reset.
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

                // Auto-spin resumes 1000 ms later only after a successful return. Any failure
                // turns auto-spin off.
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

    private boolean pandoraSpin(int mode) {
        pandoraMode = mode;
        processingSpinResult = true;

        // processingSpinResult is set even for mode 0. The return value tells the caller whether a
        // Pandora animation started.
        if (pandoraMode != 0) {
            game.runPandoraAnimation();
            return true;
        } else {
            setSpinButtonResource();
            return false;
        }
    }

    private void initializePandoraMode(int mode) {
        int cost = 0;
        // Only modes 1 and 2 exist, and their costs are looked up by the mode number as a string
        // key. Any other mode shows a toast and resets to 0 on the UI thread.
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

        // Without enough points, the out-of-chips dialog opens and the mode falls back to 0.
        if (core.currentUser.bankAccount.points < cost) {
            ViewUtils.showOutOfChipsDialog(this, core, navBar, 0, cost);
            pandoraMode = 0;
            setSpinButtonResource();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            pandoraMode = mode;
            setSpinButtonResource();

            // The tutorial tooltip closes itself after 2000 ms.
            TooltipView tooltipView = (TooltipView) this.getView().findViewById(R.id.tutorial_pandora);
            tooltipView.showWithTimeout(2000, null);
        }
    }

    public void displayPandoraModal() {
        disableAutoSpin();

        // Pending free spins take priority over the Pandora choice. The dialog opens only when the
        // game is idle, the fragment is resumed and the host is MainActivity.
        if (!freeSpinInitialized && freeSpins > 0) {
            startFreeSpins(slotRoom.betAmount, slotRoom.numLines, true);
        } else if (!freeSpinInitialized && game.isInitialized() && !game.isSpinning() && !game.isAnimating() && !processingSpinResult && this.isResumed() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableBackButton(true);
            // The third argument tells the dialog whether enough progress has been collected to
            // pick a mode.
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

    public void displayPandoraWinModal(Long pandoraWinAmount, long regularWinAmount, final long bonusWinnings) {

        if (getActivity() instanceof MainActivity) {
            lastBet = currentBet;

            // The normal slot UI has to be restored before the bonus games end, because the win
            // dialog closes over the regular layout.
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
                    // Order on close: reset the mode, refresh the machine and post-spin state,
                    // leave the bonus or the Pandora animation, then rebuild the progress and spin
                    // button before re-entering the modal chain.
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
            // The multiplier has already been handed to the dialog, so it is reset here for the
            // next spin.
            pandoraMultiplier = 0;
        }
    }

    public void displayBonusWinModal(final long bonusGameWinAmount, final Long totalPandoraWinAmount, int activeHappyHourMultiplier) {
        if (getActivity() instanceof MainActivity) {
            BonusWinDialog.ReplayBonusListener replayListener = new BonusWinDialog.ReplayBonusListener() {
                @Override
                public void onReplayBonus(Runnable runnable) {
                    // The runnable is kept so the replay result can continue the bonus win dialog
                    // later.
                    replayDialogCallback = runnable;
                    long points = core.currentUser.bankAccount.points;
                    if (bonus == null) {
                        returnFromBonusGame(true);
                    } else if (points >= bonus.getReplayCost()) {
                        // The last argument flags a free-spin session as 1, otherwise 0, the same
                        // convention wasFreeSpin uses.
                        core.slotsManager.replayBonus(bonus.getId(), slotRoom.instanceId, freeSpins > 0 ? 1 : 0, replayCallback);
                    } else {
                        ViewUtils.showOutOfChipsDialog(SlotsFragment.this, core, navBar, 0, bonus.getReplayCost());
                    }
                }
            };
            ((MainActivity) getActivity()).changeMusic(getResources().getString(R.string.game_music), 1);
            int betComparison = Long.compare(bonus.getMultiplier(), slotRuleSet.getMaxBet());
            ((MainActivity) getActivity()).enableBackButton(true);

            String endModalAudio = lastBonusGameConfig != null ? lastBonusGameConfig.getAudio().getEndModal() : null;

            //build the result text from the score and any multipliers applied
            String resultText = String.format(Locale.getDefault(), getString(R.string.bonus_game_result_base), bonusResult.score);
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
                    // A bonus that ended during a Pandora spin closes through the Pandora win
                    // modal, which handles the bonus return itself. Otherwise the bonus is closed
                    // here and, if enabled, the Pandora progress is updated.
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
                                // When free spins were awarded, progress restarts at 0. Otherwise
                                // the bonus win adds to the progress of the last spin, e.g. 500 +
                                // 1200 = 1700.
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
        // Returns 1 or 0 rather than a boolean, so it can be passed straight to server calls as a
        // flag.
        if (freeSpins > 0 || ( lastSlotResult != null && lastSlotResult.freeSpinsWinningsTotal > 0) ) {
            return 1;
        } else {
            return 0;
        }
    }
    //endregion

    //region Animation
    private float getSpeedFactor(boolean doNotIncludeLastWin) {
        // Free spins always play at a fixed 0.4. Otherwise the speed grows with the share of the
        // bankroll staked: bet 100 × 20 lines = 2000 against 100000 chips gives a rate of 0.02, so
        // the speed is 0.93 + 3.75 × 0.02 = 1.005.
        if (awardFreeSpins) {
            return 0.4f;
        } else {
            float divisor = (currentBet * currentLines);

            float totalPoints = slotRuleSet.isPointOperated() ? core.currentUser.bankAccount.points : core.currentUser.bankAccount.balance;
            // Subtracting the last win measures the stake against the balance as it was before
            // that payout was credited.
            if (doNotIncludeLastWin && lastSlotResult != null) {
                totalPoints -= lastSlotResult.winAmount;
            }

            float betRate = divisor / totalPoints;
            // The clamp keeps the speed between 0.93375 and 1.305. A zero balance gives an
            // infinite rate, which clamps to 0.1, and a negative one clamps to 0.001.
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
        // This is cleared right after the modal opens, so the re-entry from onModalClosed moves on
        // to the next pending modal.
        unlockAchievement = null;
    }

    private void showItemRewardModal(final boolean successful) {
        if (itemRewardAction != null) {
            try {
                final JSONObject myItem = getMyItemReward();
                // The reward JSON must carry win_amount and count. The modal opens 1000 ms after
                // the reward sound starts.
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

    private void showBetUnlockAchievementModal(final boolean successful) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CrayfishMessageDialog messageDialog = new CrayfishMessageDialog(getActivity(), "New Bet Level!", "You've unlocked a new maximum bet for this machine!", "Okay");
                messageDialog.show();
                // This is cleared before returning to the slots layer; otherwise the modal chain
                // would show this dialog again. Bet levels and jackpot scale are recomputed
                // because the maximum bet just changed.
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
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                happyHourTimerWork();
            }
        });
    }

    private void happyHourTimerWork() {
        // This runs on the UI thread and reposts itself every 1000 ms while happy hour is active.
        // Once inactive, it does not repost, so the ticking stops until a group or happy-period
        // update restarts it.
        if(slotRuleSet.isPointOperated() && core.currentUser.isNonPendingMemberOfUserGroup()) {
            if(core.currentUser.isHappyHourActive()) {
                // The visibility check starts the animation only once per happy hour instead of on
                // every tick.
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
                        // Any multiplier other than 3 or 4 falls back to the 2x asset.
                        default:
                            assetId = R.drawable.happy_hour_2x_chips_payout;
                            break;
                    }
                    happyHourMultiplierChipsPayout.setBackgroundResource(assetId);

                    // The cast requires each payout background to be an animation drawable.
                    AnimationDrawable chipsPayoutAnimationDrawable = (AnimationDrawable) happyHourMultiplierChipsPayout.getBackground();
                    chipsPayoutAnimationDrawable.start();
                }

                GenericUser m = new GenericUser() {
                    @Override
                    public int getUserId() {
                        return core.currentUser.happyPeriod.starterUserId;
                    }
                };

                // The remaining time is measured against server time, so the device clock does not
                // affect it.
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

    @Override
    public void onDestroyView() {
        // The listener is removed before the view goes away, so group updates no longer reach a
        // destroyed view.
        core.currentUser.removeGroupUpdateListener(this);
        super.onDestroyView();
    }

    RemoteClient.Callback<BonusGameData> replayCallback;

    //region Custom Locator Class
    private static class SlotsAssetLocator implements Kollage.CustomAssetLocator {
        private int rulesetId;

        public SlotsAssetLocator(int rulesetId) {
            this.rulesetId = rulesetId;
        }

        @Override
        public String getFilename(String originalPath) {
            // lastIndexOf returns -1 when no separator is present, so the offset is applied only
            // when one exists. For example, "reels/a.png" becomes "a.png".
            int indexOfFilename = originalPath.lastIndexOf(File.separator);
            if(originalPath.contains(File.separator)) {
                indexOfFilename++; //if there is a seperator, make sure to not include it in the filename
                originalPath = originalPath.substring(indexOfFilename);
            }
            // The bare filename is resolved per ruleset, so machines can supply their own asset
            // under the same name.
            return CasinoApplication.sharedApplication.assetManager.getFilename(originalPath, this.rulesetId);
        }
    }
    //endregion
}
