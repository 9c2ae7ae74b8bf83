/*
 * Runs a slot-machine screen on a libGDX stage. It loads the machine's sprite atlases and
 * animation bundle, builds the reel machine, bonus panel, community panel, leaderboard panel and
 * bonus mini-games as actors, and sends input and results back to a SlotsGameDelegate. The host
 * calls the public methods with spin results, leaderboard, avatar, gift and jackpot data, and most
 * of them forward to the panel or machine that owns that display. Three public flags (free spins,
 * bonus game, biggest win) are shared state that gate most animations, so sequences that overlap
 * don't fight over the panels. Timed sequences are Tween Engine timelines posted to the render
 * thread with Gdx.app.postRunnable and run on the inherited tweenManager, and most methods use the
 * actors that createStage builds.
 */
package ata.crayfish.casino.slots;

import ata.crayfish.AudioInterface;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.BowlingGame;
import ata.crayfish.casino.bonusgame.FishingGame;
import ata.crayfish.casino.bonusgame.MultipleChoiceGame;
import ata.crayfish.casino.bonusgame.YesNoGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.BowlingConfig;
import ata.crayfish.casino.interfaces.slots.FishingConfig;
import ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.crayfish.casino.interfaces.slots.WinLine;
import ata.crayfish.casino.interfaces.slots.YesNoConfig;
import ata.crayfish.casino.sprite.BonusPanel;
import ata.crayfish.casino.sprite.CommunityBonusPanel;
import ata.crayfish.casino.sprite.LeaderboardContextPanel;
import ata.crayfish.casino.sprite.Reel;
import ata.crayfish.casino.sprite.SlotMachine;
import ata.crayfish.casino.utility.VerticalSwipeListener;
import ata.crayfish.models.GenericUser;
import ata.kollage.AnimationException;
import ata.kollage.Kollage;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.List;

public class SlotsGame extends CrayfishGame {
    private BonusPanel bonusPanel;
    private CommunityBonusPanel communityBonusPanel;
    private LeaderboardContextPanel leaderboardContextPanel;
    private SlotMachine slotMachine;
    private MultipleChoiceGame multipleChoiceGame;
    private FishingGame fishingGame;
    private YesNoGame yesNoGame;
    private BowlingGame bowlingGame;
    private Stage scene;

    /**
     * Resting y of the bonus panel; the community and leaderboard panels rest 20 above the bonus
     * panel's y.
     */
    private float bonusPanelHeight = 122.5f;
    /**
     * True while the leaderboard panel is slid in and the community panel is slid out; it changes
     * only when none of the three running flags is set.
     */
    private boolean showingLeaderboardContext = false;
    /**
     * While any of these three flags is set, the leaderboard slide does nothing and several
     * community-panel animations are skipped.
     */
    public boolean runningFreeSpinAnimation = false;
    public boolean runningBonusGame = false;
    public boolean runningBiggestWin = false;

    /**
     * Runs when the short tween in resetGameActors ends, putting the tiles of all three panels
     * back in their start positions.
     */
    private TweenCallback resetActorsCallback = new TweenCallback() {
        @Override
        public void onEvent(int i, BaseTween<?> baseTween) {
            bonusPanel.resetActors();
            communityBonusPanel.resetTilePositions();
            leaderboardContextPanel.resetTilePositions();
        }
    };

    private SlotMachineConfig config;
    private SlotsGameDelegate delegate;
    private boolean isJackpot;
    private int jackpotType;
    private boolean isItemCollect;
    private int itemProgress;
    private int itemsCollected;
    private boolean isTournament;
    private boolean isHappyHour;

    /**
     * Any nonzero type turns on jackpot updates and is passed on to the community panel; for
     * example type 1 gives isJackpot true but isHappyHour false.
     */
    public SlotsGame(SlotMachineConfig config, SlotsGameDelegate delegate, AudioInterface audio, int type, boolean isItemCollect, int itemProgress, int itemsCollected, float density, boolean isTournament) {
        super(audio, density);
        this.config = config;
        this.delegate = delegate;
        this.isJackpot = type != 0;
        this.jackpotType = type;
        this.isItemCollect = isItemCollect;
        this.itemProgress = itemProgress;
        this.itemsCollected = itemsCollected;
        this.isTournament = isTournament;
        // jackpot type 2 is the happy hour jackpot
        this.isHappyHour = type == 2;
    }

    /**
     * The machine-specific atlas comes first and the shared one second; the spritesheet name from
     * the config fills the %s in the pack path.
     */
    protected List<TextureAtlas> createAtlas() {
        List<TextureAtlas> atlasList = new ArrayList<TextureAtlas>();
        atlasList.add(new TextureAtlas(Gdx.files.internal(String.format("pack/slots/%s.pack", config.getSpritesheet()))));
        atlasList.add(new TextureAtlas(Gdx.files.internal("pack/slots/common.pack")));

        return atlasList;
    }

    protected Stage createStage() {
        // A DPI of 1.5 or less selects density 1; anything higher, such as 2.0, selects density 2.
        Kollage.setAssetDensity(getAssetDPI() <= 1.5f ? 1 : 2);

        Kollage.loadBundle(
                "kollage/" + config.getAnimationFiles().getAnimation(),
                "kollage/" + config.getAnimationFiles().getTexture(),
                "kollage/" + config.getAnimationFiles().getPack());

        scene = new Stage(this.getViewport());
        // The camera sits at the origin, so actors placed at -width/2 are centred horizontally on
        // screen.
        scene.getViewport().getCamera().position.set(0, 0 ,0);
        // Only a downward swipe does anything; returning false from panStop leaves the event
        // unconsumed.
        GestureDetector gestureDetector = new GestureDetector(new VerticalSwipeListener() {
            @Override
            public boolean panStop(float x, float y, int pointer, int button) {
                return false;
            }

            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeDown() {
                delegate.onReelDownSwiped();
            }

            @Override
            public void pinchStop() {
            }
        });

        // The multiplexer offers each event to the stage first, so actor click listeners see it
        // before the gesture detector does.
        InputMultiplexer input = new InputMultiplexer(scene, gestureDetector);
        Gdx.input.setInputProcessor(input);

        bonusPanel = new BonusPanel(this, config);
        bonusPanel.setPosition(-bonusPanel.getWidth() / 2, bonusPanelHeight);

        // This listener is shared by both panels' tiles; taps on hidden tiles are ignored, and an
        // empty seat reports a null user id.
        ClickListener seatListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                PlayerTile tile = (PlayerTile)event.getListenerActor();
                if(tile.isShown()) {
                    if(tile.getUser() != null) {
                        delegate.onSeatClicked(tile.getUser().getUserId());
                    } else {
                        delegate.onSeatClicked(null);
                    }
                }
            }
        };

        ClickListener leaderboardArrowListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The arrow toggles between the two panels, starting at once.
                showLeaderboardContextPanel(!showingLeaderboardContext, 0f);
            }
        };

        ClickListener leaderboardMoreListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delegate.onLeaderboardClick();
            }
        };

        ClickListener happyHourListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delegate.onHappyHourDialogClick();
            }
        };

        communityBonusPanel = new CommunityBonusPanel(this, jackpotType, isItemCollect, itemProgress, itemsCollected, config.getItemId(), config.getItemMaxCollect(), isTournament, seatListener, leaderboardArrowListener, happyHourListener);
        communityBonusPanel.setPosition(0, bonusPanel.getY() + 20);

        leaderboardContextPanel = new LeaderboardContextPanel(this, seatListener, leaderboardArrowListener, leaderboardMoreListener, isTournament);
        // The leaderboard panel starts one viewport width to the right, off screen, at the
        // community panel's height; showLeaderboardContextPanel swaps the two horizontally.
        leaderboardContextPanel.setPosition(getViewportWidth(), bonusPanel.getY() + 20);

        slotMachine = new SlotMachine(this, config, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delegate.onHelpClicked();
            }
        });
        slotMachine.setPosition(-slotMachine.getWidth() / 2, -25);

        // These three mini-games are built once and only hidden between bonuses; the bowling game
        // is instead built fresh in initBowlingGame.
        multipleChoiceGame = new MultipleChoiceGame(delegate);
        fishingGame = new FishingGame(delegate);
        yesNoGame = new YesNoGame(delegate);

        multipleChoiceGame.setVisible(false);
        fishingGame.setVisible(false);
        yesNoGame.setVisible(false);

        // Actors added later draw on top, so the mini-games lie beneath the machine and panels,
        // which startBonusGame hides before a mini-game is shown.
        scene.getRoot().addActor(multipleChoiceGame);
        scene.getRoot().addActor(fishingGame);
        scene.getRoot().addActor(yesNoGame);

        scene.getRoot().addActor(slotMachine);
        scene.getRoot().addActor(bonusPanel);
        scene.getRoot().addActor(communityBonusPanel);
        scene.getRoot().addActor(leaderboardContextPanel);

        return scene;
    }

    public void pause() {
        Kollage.clearContext();
    }

    public void resume() {
        // Both panels are assigned in createStage, so this one check covers a resume that arrives
        // before the stage exists.
        if(communityBonusPanel != null) {
            communityBonusPanel.refreshDynamicContent();
            leaderboardContextPanel.refreshDynamicContent();
        }
    }

    public void startReels(float speedFactor) {
        slotMachine.startReels(speedFactor);
        // A new spin slides the leaderboard away immediately.
        showLeaderboardContextPanel(false, 0f);
    }

    public void stopReels(boolean allAtOnce) {
        slotMachine.stopReels(allAtOnce);
    }

    public void stopSlotMachineAnimation() {
        slotMachine.stopSlotMachineAnimation();
    }

    public void animateWin(List<? extends WinLine> winLines) {
        slotMachine.animateWin(winLines, delegate);
        delegate.onAnimateWin();
    }

    public void displayWinLines(int line) {
        slotMachine.displayWinLines(line);
    }

    public void hideWinLines() {
        slotMachine.hideWinLines();
    }

    public void disableHelp(float delay) {
        slotMachine.disableHelp(delay);
    }

    public void countFreeSpins(int numberOfFreeSpins) {
        slotMachine.countFreeSpins(numberOfFreeSpins);
    }

    public void setSpinResult(ArrayList<ArrayList<Integer>> spinResult, boolean bonusWin, boolean noWin) { slotMachine.setSpinResult(spinResult, bonusWin, noWin); }

    public void setSpinResultImmediate(ArrayList<ArrayList<Integer>> spinResult) {
        slotMachine.setSpinResultImmediate(spinResult);
    }

    public void addSpinListener(Reel.SpinListener listener) {
        slotMachine.addSpinListener(listener);
    }

    /**
     * Reports false before createStage has built the machine.
     */
    public boolean isSpinning() {
        if(slotMachine == null) {
            return false;
        }

        return slotMachine.isSpinning();
    }

    /**
     * userNeighborhood, ranks and scores are read as parallel lists, so ranks must hold at least
     * one entry per user.
     */
    public void updateLeaderboard(final List<GenericUser> userNeighborhood, final List<Integer> ranks, final List<Long> scores, final boolean animate, boolean pulseArrow) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline t = Timeline.createSequence();

                // With animate the rank update waits 1500 before it applies; without it, it
                // applies on the first tween update.
                t.pushPause(animate ? 1500f : 0f);
                t.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        for(int x = 0; x < userNeighborhood.size(); x++) {
                            int userId = userNeighborhood.get(x).getUserId();
                            communityBonusPanel.updateRank(userId, ranks.get(x));
                        }
                    }
                });

                t.start(tweenManager);
            }
        });

        if(pulseArrow) {
            communityBonusPanel.pulseArrow(100f);
        }

        // Both slides are scheduled at once: the first sets the flag to shown, so the second is
        // not skipped and queues a hide. The panel slides in at 1000 and out at 4000; if it was
        // already showing, only the hide at 4000 happens.
        if(animate && !runningFreeSpinAnimation && !runningBonusGame && !runningBiggestWin) {
            showLeaderboardContextPanel(true, 1000f);
            showLeaderboardContextPanel(false, 4000f);
            leaderboardContextPanel.setUsers(userNeighborhood, ranks, scores, true);
        } else {
            leaderboardContextPanel.setUsers(userNeighborhood, ranks, scores, false);
        }

        // The arrow is shown after every update, whichever branch ran.
        showArrow(true);
    }

    public void updateMaxWinnings(int maxWinnings) {
        if(leaderboardContextPanel != null) {
            leaderboardContextPanel.setMaxWinnings(maxWinnings);
        }
    }

    /**
     * Empties the leaderboard, hides the arrow and slides the community panel back without delay.
     */
    public void clearLeaderboard() {
        leaderboardContextPanel.clearLeaderboard();

        showArrow(false);
        showLeaderboardContextPanel(false, 0f);
    }

    public void updateLeaderboardTime(String displayTime) {
        if(leaderboardContextPanel != null) {
            leaderboardContextPanel.updateTime(displayTime);
        }
    }

    public void updateWinnings(int index, long winnings) {
        communityBonusPanel.updateWinnings(index, winnings);
    }

    public void setAvatar(int userId, byte[] avatar) {
        communityBonusPanel.setAvatar(userId, avatar, false);
        leaderboardContextPanel.setAvatar(userId, avatar, false);
    }

    public void updateAvatar(int userId, byte[] avatar) {
        communityBonusPanel.updateAvatar(userId, avatar);
        leaderboardContextPanel.updateAvatar(userId, avatar);
    }

    public void updateProgress(float progress) {
        // While the bonus panel's Pandora animation runs, progress updates are dropped rather than
        // queued.
        if(!bonusPanel.runningPandoraAnimation) {
            communityBonusPanel.updateProgress(progress);
        }
    }

    public void flashProgressLights() {
        communityBonusPanel.flashProgressLights();
    }
    public void addUser(GenericUser user, long score, boolean showAnimation) {
        communityBonusPanel.addUser(user, score, showAnimation);
    }

    public void removeUser(int userId) {
        // Removal is animated only outside free spins.
        communityBonusPanel.removeUser(userId, !runningFreeSpinAnimation);
    }

    public void animateGift(int senderId, int recipientId, byte[] gift, int seconds) {
        // The leaderboard is slid away first so the community panel, where the gift animates, is
        // on screen.
        showLeaderboardContextPanel(false, 0f);
        communityBonusPanel.animateGift(senderId, recipientId, gift, seconds);
    }

    public void setGift(int userId, byte[] gift, int seconds) {
        communityBonusPanel.setGift(userId, gift, seconds);
    }

    public void runWinAnimation(int userId, long userWinnings) {
        // The sound always plays; the panel animation is skipped during free spins or a bonus
        // game.
        audio.startEventInstance("RewardCollect");
        if(!runningFreeSpinAnimation && !runningBonusGame) {
            communityBonusPanel.runWinAnimation(userId, userWinnings);
        }
    }

    public void runPostBonusAnimation(int userId, long userWinnings) {
        if(!runningFreeSpinAnimation && !runningBonusGame) {
            communityBonusPanel.runPostBonusAnimation(userId, userWinnings);
        }
    }

    public void updateJackpot(long jackpot) {
        // Jackpot values are ignored when the game was created with type 0.
        if(isJackpot) {
            communityBonusPanel.updateJackpot(jackpot);
        }
    }

    public void setHappyHourLocalizedPrice(String localizedPrice) {
        communityBonusPanel.setHappyHourLocalizedPrice(localizedPrice);
    }

    public void setHappyHourMultiplier(int multiplier) {
        communityBonusPanel.setHappyHourMultiplier(multiplier);
    }

    public void updateHappyHourTimer(String time, boolean isSecondsOnly) {
        // Timer updates apply only when the jackpot type is the happy hour one.
        if(isHappyHour) {
            communityBonusPanel.updateHappyHourTimer(time, isSecondsOnly);
        }
    }

    public void setHappyHourStarterUser(int userId, byte[] avatar) {
        communityBonusPanel.setHappyHourStarterUser(userId, avatar);
    }

    public void showArrow(boolean show) {
        communityBonusPanel.showArrow(show);
    }

    /**
     * Nothing happens when the requested state is already current. While any running flag is set
     * the call is dropped and the state stays as it was. Showing moves the community panel to x =
     * -viewportWidth and the leaderboard to 0; hiding moves them back, both over 500 and in
     * parallel after the delay.
     */
    private void showLeaderboardContextPanel(final boolean show, final float delay) {
        if(show == showingLeaderboardContext) {
            return;
        }

        if(!runningFreeSpinAnimation && !runningBonusGame && !runningBiggestWin) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Timeline t = Timeline.createSequence();
                    t.pushPause(delay);
                    t.beginParallel();

                    Tween c = Tween.to(communityBonusPanel, 1, 500).target(show ? -getViewportWidth() : 0, communityBonusPanel.getY());
                    t.push(c);
                    Tween l = Tween.to(leaderboardContextPanel, 1, 500).target(!show ? getViewportWidth() : 0, leaderboardContextPanel.getY());
                    t.push(l);

                    t.end();

                    t.start(tweenManager);
                }
            });

            // The flag changes before the posted tween runs, so a second call in the same frame
            // already compares against the new state.
            showingLeaderboardContext = show;
        }
    }

    /**
     * Slides the community panel 150 above its current y over 500, then hides it if free spins or
     * a big-win animation is running or triggered at the moment the slide ends.
     */
    private void moveCommunityBonusPanel(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline t = Timeline.createSequence();
                t.pushPause(delay);

                Tween tween = Tween.to(communityBonusPanel, 1, 500).target(0, communityBonusPanel.getY() + 150);
                t.push(tween);
                t.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        if(runningFreeSpinAnimation ||
                            bonusPanel.runningNewBiggestWinAnimation ||
                            bonusPanel.runningBigWinAnimation ||
                            bonusPanel.triggeredNewBiggestWinAnimation ||
                            bonusPanel.triggeredBigWinAnimation) {
                            communityBonusPanel.setVisible(false);
                        }
                    }
                }));
                t.start(tweenManager);
            }
        });
    }

    /**
     * After the delay, the panel stays hidden if free spins, a big win, a bonus animation or a
     * bonus game is active. Otherwise it is placed 140 above its resting y and made visible;
     * either way it then tweens down to rest over 500. With the bonus panel at 122.5, it drops
     * from 282.5 to 142.5.
     */
    private void resetCommunityBonusPanel(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline t = Timeline.createSequence();
                t.pushPause(delay);
                t.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        if(runningFreeSpinAnimation || bonusPanel.runningBigWinAnimation ||
                                bonusPanel.triggeredBigWinAnimation || bonusPanel.runningBonusAnimation || runningBonusGame) {
                            communityBonusPanel.setVisible(false);
                        } else {
                            communityBonusPanel.setPosition(0f, bonusPanel.getY() + 160);
                            communityBonusPanel.setVisible(true);
                        }
                    }
                }));
                Tween tween = Tween.to(communityBonusPanel, 1, 500).target(0, bonusPanel.getY() + 20);
                t.push(tween);
                t.start(tweenManager);
            }
        });
    }

    /**
     * Ignored if free spins or a bonus game is already running. With a community bonus, the panel
     * slides up after 1000 and free spins start after 1500; without one, the panel is hidden at
     * once and free spins start immediately.
     */
    public void triggerFreeSpinAnimation(boolean hasCommunityBonus) {
        if(!runningFreeSpinAnimation && !runningBonusGame) {
            runningFreeSpinAnimation = true;

            if(hasCommunityBonus) {
                audio.startEventInstance("CommunityBonus");
                communityBonusPanel.startFreeSpinAnimation();
                slotMachine.startFreeSpinAnimation(delegate);
                moveCommunityBonusPanel(1000f);
                bonusPanel.initializeFreeSpins(1500f);
            } else {
                communityBonusPanel.setVisible(false);
                slotMachine.startFreeSpinAnimation(delegate);
                bonusPanel.initializeFreeSpins(0f);
            }
        }
    }

    public void stopFreeSpinAnimation() {
        if(runningFreeSpinAnimation) {
            runningFreeSpinAnimation = false;

            // When a bonus animation was triggered, the machine and bonus panel stop after 2500
            // and the community panel is not reset in this branch.
            if(bonusPanel.triggeredBonusAnimation) {
                slotMachine.stopFreeSpinAnimation(2500f);
                bonusPanel.stopFreeSpins(2500f);
            } else {
                slotMachine.stopFreeSpinAnimation();
                bonusPanel.stopFreeSpins();
                resetCommunityBonusPanel(0f);
            }
        }
    }

    /**
     * Schedules the panel slide up at 2000, the new-biggest-win animation at 2500 and the big-win
     * amount at 5500. The panel reset and the clearing of runningBiggestWin both happen at 9000,
     * so the leaderboard stays blocked until the panel is back.
     */
    public void newBiggestWinAnimation(long winnings) {
        if(!runningFreeSpinAnimation && !runningBonusGame) {
            runningBiggestWin = true;

            moveCommunityBonusPanel(2000f);
            bonusPanel.runNewBiggestWinAnimation(2500f);
            bonusPanel.runBigWinAnimation(winnings, 5500f);
            resetCommunityBonusPanel(9000f);

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Tween c = Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            runningBiggestWin = false;
                        }
                    });
                    c.delay(9000f);
                    c.start(tweenManager);
                }
            });
        }
    }

    public void runBigWinAnimation(int userId, long winnings) {
        runBigWinAnimation(userId, winnings, true);
    }

    /**
     * Does nothing during a bonus game. With the sound flag set, the big-win event starts now and
     * its cue is triggered 1500 later; otherwise the plainer reward sound plays.
     */
    public void runBigWinAnimation(int userId, long winnings, boolean addBigWinSound) {
        if(!runningBonusGame) {
            if(addBigWinSound) {
                audio.startEventInstance(config.getAudio().getBigWin());

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Tween c = Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                audio.triggerCue(config.getAudio().getBigWin(), 0);
                            }
                        });
                        c.delay(1500f);
                        c.start(tweenManager);
                    }
                });
            } else {
                audio.startEventInstance("RewardCollect");
            }

            // The community-panel part of the animation is skipped during free spins.
            if(!runningFreeSpinAnimation) {
                communityBonusPanel.runBigWinAnimation(userId, winnings);
            }
        }
    }

    public void clearPandoraAnimations() {
        slotMachine.clearPandoraAnimations();
    }

    public void runPandoraAnimation() {
        // Moves the bonus tile and hides the community panel with no delay before the bonus
        // panel's Pandora animation starts.
        communityBonusPanel.runBonusTileMove(0f, 0f);
        communityBonusPanel.hideCommunityBonusPanel();
        bonusPanel.runPandoraAnimation();
    }

    /**
     * The wild tiles animate first and the reels stop, one by one rather than all at once, 2000
     * later.
     */
    public void runPandoraWildTileAnimation(final ArrayList<ArrayList<Integer>> result) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
               Timeline t = Timeline.createSequence();
               t.push(Tween.call(new TweenCallback() {
                   @Override
                   public void onEvent(int i, BaseTween<?> baseTween) {
                       slotMachine.animatePandoraWildTiles(result);
                   }
               }));
               t.pushPause(2000f);
               t.push(Tween.call(new TweenCallback() {
                   @Override
                   public void onEvent(int i, BaseTween<?> baseTween) {
                       stopReels(false);
                   }
               }));
               t.start(tweenManager);
            }
        });
    }

    /**
     * Same order as the wild-tile sequence, with a longer 3000 pause before the reels stop.
     */
    public void runPandoraMultiplierTileAnimation(final Integer multiplier) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline t = Timeline.createSequence();
                t.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        slotMachine.animatePandoraMultiplier(multiplier);
                    }
                }));
                t.pushPause(3000f);
                t.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        stopReels(false);
                    }
                }));
                t.start(tweenManager);
            }
        });
    }

    public void runBonusWinAnimation(int userId, long userWinnings, boolean isFirstBonus) {
        // The coin sound plays in every case, including while a bonus game runs, when nothing else
        // happens.
        audio.startEventInstance("CoinsWin1");

        if(!runningFreeSpinAnimation && !runningBonusGame) {
            communityBonusPanel.runBonusWinAnimation(userId, userWinnings);

            // For a first bonus: the tile moves and the panel hides from 2000, the bonus panel
            // animates at 3500, the bonus game starts at 5500 and the actors reset at 7000.
            if(isFirstBonus) {
                audio.startEventInstance(config.getAudio().getBonusNotifyStart());
                communityBonusPanel.runBonusTileMove(2000f, 1500f);
                communityBonusPanel.hideCommunityBonusPanel(2000f);
                bonusPanel.runBonusWinAnimation(3500f);

                startBonusGame(5500f);
                resetGameActors(7000f);
            }
        } else {
            // Reached during free spins: the panel is hidden at once and each step runs 500
            // earlier than in the normal path.
            if(isFirstBonus && !runningBonusGame) {
                audio.startEventInstance(config.getAudio().getBonusNotifyStart());
                communityBonusPanel.setVisible(false);
                bonusPanel.runBonusWinAnimation(3000f);
                startBonusGame(5000f);
                resetGameActors(6500f);
            }
        }
    }

    public void runJackpotAnimation() {
        // Runs only for jackpot games and never during free spins; the delegate is passed so the
        // machine can report the end of the animation.
        if(isJackpot && !runningFreeSpinAnimation) {
            slotMachine.doJackpotAnimation(delegate);
        }
    }

    /**
     * Free spins and the biggest-win flag are not part of this check; only the bonus panel's
     * animation flags and the bonus game count.
     */
    public boolean isAnimating() {
        return bonusPanel.runningBigWinAnimation ||
                bonusPanel.runningNewBiggestWinAnimation ||
                bonusPanel.runningBonusAnimation ||
                bonusPanel.runningPandoraAnimation ||
                runningBonusGame;
    }

    public void endPandoraAnimation() {
        bonusPanel.endPandoraAnimation();
        // Brings the community panel back immediately unless one of the states checked in
        // resetCommunityBonusPanel still holds.
        resetCommunityBonusPanel(0f);
    }

    /**
     * A short 100 tween after the delay returns the community panel to rest, then
     * resetActorsCallback restores the tiles.
     */
    public void resetGameActors(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.to(communityBonusPanel, 1, 100)
                        .target(0, bonusPanel.getY() + 20)
                        .delay(delay)
                        .setCallback(resetActorsCallback)
                        .setCallbackTriggers(TweenCallback.END)
                        .start(tweenManager);
            }
        });
    }

    public void startBonusGame(final float delay) {
        // The leaderboard must be hidden before the flag is set, because
        // showLeaderboardContextPanel does nothing while runningBonusGame is true.
        showLeaderboardContextPanel(false, 0f);
        // Set at once rather than after the delay, so other animations are blocked from this call
        // on.
        runningBonusGame = true;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween c = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        communityBonusPanel.setVisible(false);
                        slotMachine.setVisible(false);
                        bonusPanel.setVisible(false);

                        // After hiding the machine and panels, the delegate is asked to set up the
                        // bonus game, which leads to one of the init methods below.
                        delegate.initBonusGame();
                    }
                });
                c.delay(delay);
                c.start(tweenManager);
            }
        });
    }

    public void initMultipleChoiceGame(BonusGameData bonusGameData, MultipleChoiceConfig config) {
        // If init throws, the game is never made visible and the delegate is told the bonus ended
        // with a null result; the yes/no and fishing versions below work the same way.
        try {
            multipleChoiceGame.init(this, bonusGameData, config);
            multipleChoiceGame.setVisible(true);
            multipleChoiceGame.startMultipleChoiceGame();
        } catch(BonusGameCreationException e) {
            delegate.onEndBonusGame(null);
        }
    }

    public void initYesNoGame(BonusGameData bonusGameData, YesNoConfig config) {
        try {
            yesNoGame.init(this, bonusGameData, config);
            yesNoGame.setVisible(true);
            yesNoGame.startYesNoGame();
        } catch(BonusGameCreationException e) {
            delegate.onEndBonusGame(null);
        }
    }

    public void initFishingGame(BonusGameData bonusGameData, FishingConfig config) {
        try {
            fishingGame.init(this, bonusGameData, config);
            fishingGame.setVisible(true);
            fishingGame.startFishingGame();
        } catch(BonusGameCreationException e) {
            delegate.onEndBonusGame(null);
        }
    }

    public void initBowlingGame(BonusGameData bonusGameData, BowlingConfig config) {
        try {
            // A new bowling game is built for each bonus and added last, so it draws above every
            // other actor.
            bowlingGame = new BowlingGame(delegate, this, bonusGameData, config);
            scene.getRoot().addActor(bowlingGame);
        } catch(BonusGameCreationException e) {
            delegate.onEndBonusGame(null);
        }
    }

    public void endBonusGames() {
        multipleChoiceGame.setVisible(false);
        fishingGame.setVisible(false);
        yesNoGame.setVisible(false);
        // The bowling game is removed and the field cleared, so the next bowling bonus builds a
        // new one.
        scene.getRoot().removeActor(bowlingGame);
        bowlingGame = null;

        communityBonusPanel.setVisible(true);
        slotMachine.setVisible(true);
        bonusPanel.setVisible(true);

        // The flag is cleared only after the machine and panels are visible again.
        runningBonusGame = false;
    }

    public void collectItem(int itemId, int itemAmount, boolean hasReward, Runnable endState) {
        communityBonusPanel.collectItem(itemId, itemAmount, hasReward, endState);
    }

    public void setItemProgress(int amountCollected, int maxCollect) {
        communityBonusPanel.setItemProgress(amountCollected, maxCollect);
    }

    public void animateItemReward(Integer[] itemReward, Runnable endOfFlow) {
        communityBonusPanel.animateItemReward(itemReward, endOfFlow);
    }

    /**
     * Thrown by mini-game setup; toString returns only the details text.
     */
    public static class BonusGameCreationException extends Exception {
        private String details = "";

        public BonusGameCreationException(String details) {
            this.details = details;
        }

        public String toString() {
            return this.details;
        }
    }

    /**
     * Callbacks from the game to its host, covering taps, animation errors and the bonus-game
     * lifecycle; onSeatClicked receives null for an empty seat.
     */
    public interface SlotsGameDelegate {
        void addAnimationError(AnimationException exception);
        void showAnimationErrors();
        void onAnimateWin();
        void onSeatClicked(Integer userId);
        void onHelpClicked();
        void onReelDownSwiped();

        void onEndBonusGame(BonusGameResult result);
        void onBonusGameDirty();
        void onBonusGameUpdate(long score, long winnings, String details);
        void initBonusGame();
        void onEndJackpotAnimation();
        void onLeaderboardClick();
        void onHappyHourDialogClick();
    }
}
