/*
 * Draws and sequences the slot machine's celebration overlays: a looping coin splash behind a free
 * spins label, a looping diamond banner, a five-letter bonus drop, a new-top-spin banner and a
 * big-win banner with its amount. The constructor creates every sprite hidden and adds it to this
 * group; the public run and stop methods show actors and build Universal Tween Engine tweens on
 * game.tweenManager, which later hide them again through shared callbacks. Public and private
 * boolean flags stop free spins, the bonus drop and the big win from overlapping. Each overload
 * taking a delay sets its triggered flag and only later calls the immediate overload.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Random;

/**
 * Actors are centered on the group origin by placing x at minus half their width; most banners
 * rest at y 100 while hidden and slide to y = -height/2 + 15 when shown, the same offset the
 * splash frames use.
 */
public class BonusPanel extends Group {

    /**
     * Frame counts must match the numbered textures loaded in the constructor and the list sizes,
     * since frame indices wrap modulo these values.
     */
    private final int NUM_COIN_SPLASH_FRAMES = 8;
    private final int NUM_PANDORA_SPLASH_FRAMES = 20;

    /**
     * Pause after showing each frame: 1000/16 = 62.5 tween time units, so a full 8-frame coin
     * cycle takes 500 units and a full 20-frame banner cycle takes 1250.
     */
    private final float COIN_SPLASH_DELAY = 1000 / 16f;

    private final float PANDORA_SPLASH_DELAY = 1000 / 16f;

    /**
     * Index of the next frame to show; previous is the frame shown last, hidden at the start of
     * the next step so only one frame is visible at a time.
     */
    private int currentCoinSplashFrame = 0;
    private int previousCoinSplashFrame = 0;

    private int currentPandoraSplashFrame = 0;
    private int previousPandoraSplashFrame = 0;

    /**
     * Filled once in the constructor in frame order; a frame's list index is its animation index.
     */
    private ArrayList<SpriteActor> coinSplashSprites = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> pandoraCoinSplashSprites = new ArrayList<SpriteActor>();

    /**
     * Nominal letter width used for horizontal spacing of the bonus letters; letterPadding adds
     * 10, giving a 53-unit pitch.
     */
    private final float LETTER_WIDTH = 43;
    private ArrayList<SpriteActor> bonusLetters = new ArrayList<SpriteActor>();

    private final int numLetters = 5;
    private final int letterPadding = 10;

    /**
     * Set only by initializeFreeSpins and cleared only by stopFreeSpins; the coin splash loop
     * checks it after each cycle to decide whether to continue.
     */
    private boolean runningFreeSpins = false;
    /**
     * The running flags for free spins, bonus and big win block one another in the start methods;
     * the pandora flag only controls whether the banner loop continues.
     */
    public boolean runningPandoraAnimation = false;
    public boolean runningBonusAnimation = false;
    /**
     * Each triggered flag is true from a delayed request until its tween fires and the immediate
     * overload clears it.
     */
    public boolean triggeredBonusAnimation = false;
    public boolean runningBigWinAnimation = false;
    public boolean triggeredBigWinAnimation = false;
    public boolean runningNewBiggestWinAnimation = false;
    public boolean triggeredNewBiggestWinAnimation = false;

    /**
     * Completion callback that drives the coin splash loop; first attached to the free spins label
     * tween, then to each cycle's timeline, so it reschedules itself until free spins stop.
     */
    public TweenCallback readyToAnimate = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // When free spins have been stopped, the else branch ends the loop, so frames can keep
            // cycling for up to one more 500-unit cycle after stopFreeSpins.
            if (runningFreeSpins) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // One sequence step hides the previous frame, shows the current one and
                        // pauses 62.5 units.
                        Timeline timeline = Timeline.createSequence();
                        timeline.push(Tween.call(hidePreviousCoinSplashSprite));
                        timeline.push(Tween.call(showCurrentCoinSplashSprite));
                        timeline.pushPause(COIN_SPLASH_DELAY);
                        // repeat(7, 0) plays the step 8 times in all, one pass over every coin
                        // frame, so each new cycle starts at frame 0 with frame 7 as the one to
                        // hide.
                        timeline.repeat(NUM_COIN_SPLASH_FRAMES - 1, 0);
                        // Completion re-enters this callback, which posts the next cycle rather
                        // than building it inside the finishing timeline.
                        timeline.setCallback(readyToAnimate);
                        timeline.setCallbackTriggers(TweenCallback.COMPLETE);
                        timeline.start(game.tweenManager);
                    }
                });
            } else {
                // Hiding both indices covers the frame left visible by the last step, which is
                // previousCoinSplashFrame; the indices reset so the next run starts from frame 0.
                coinSplashSprites.get(previousCoinSplashFrame).setVisible(false);
                coinSplashSprites.get(currentCoinSplashFrame).setVisible(false);

                previousCoinSplashFrame = 0;
                currentCoinSplashFrame = 0;
            }
        }
    };

    /**
     * Same self-rescheduling loop as readyToAnimate but over the 20 diamond banner frames, started
     * when the diamond banner's slide-in completes and kept going while runningPandoraAnimation is
     * true.
     */
    public TweenCallback animatePandoraBanner = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            if (runningPandoraAnimation) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Timeline timeline = Timeline.createSequence();
                        timeline.push(Tween.call(hidePreviousPandoraSplashSprite));
                        timeline.push(Tween.call(showCurrentPandoraSplashSprite));
                        timeline.pushPause(PANDORA_SPLASH_DELAY);
                        // repeat(19, 0) gives 20 steps, one pass over every banner frame, taking
                        // 1250 units per cycle.
                        timeline.repeat(NUM_PANDORA_SPLASH_FRAMES - 1, 0);
                        timeline.setCallback(animatePandoraBanner);
                        timeline.setCallbackTriggers(TweenCallback.COMPLETE);
                        timeline.start(game.tweenManager);
                    }
                });
            } else {
                // Reached after endPandoraAnimation clears the flag; hides the last shown frame
                // and rewinds to frame 0.
                pandoraCoinSplashSprites.get(previousPandoraSplashFrame).setVisible(false);
                pandoraCoinSplashSprites.get(currentPandoraSplashFrame).setVisible(false);

                previousPandoraSplashFrame = 0;
                currentPandoraSplashFrame = 0;
            }
        }
    };

    private TweenCallback pandoraCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            runningPandoraAnimation = false;
        }
    };

    private TweenCallback hidePreviousPandoraSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            pandoraCoinSplashSprites.get(previousPandoraSplashFrame).setVisible(false);
        }
    };

    private TweenCallback showCurrentPandoraSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // Shows the current frame, remembers it for hiding and advances with wrap-around: with
            // current 19, frame 19 is shown, previous becomes 19 and current becomes 20 % 20 = 0.
            pandoraCoinSplashSprites.get(currentPandoraSplashFrame).setVisible(true);
            previousPandoraSplashFrame = currentPandoraSplashFrame;
            currentPandoraSplashFrame = ++currentPandoraSplashFrame % NUM_PANDORA_SPLASH_FRAMES;
        }
    };

    private TweenCallback hidePreviousCoinSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            coinSplashSprites.get(previousCoinSplashFrame).setVisible(false);
        }
    };

    private TweenCallback showCurrentCoinSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // Frame advance for the coin loop; the pre-increment inside the modulo makes current 7
            // go to 8 % 8 = 0, so the index stays within 0..7.
            coinSplashSprites.get(currentCoinSplashFrame).setVisible(true);
            previousCoinSplashFrame = currentCoinSplashFrame;
            currentCoinSplashFrame = ++currentCoinSplashFrame % NUM_COIN_SPLASH_FRAMES;
        }
    };

    /**
     * Attached to every bonus letter tween, so it runs once as each of the five letters finishes;
     * each run clears the bonus flag and stops the BonusTileRamp audio event.
     */
    private TweenCallback bonusWinCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            runningBonusAnimation = false;
            game.audio.stopEventInstance("BonusTileRamp");
        }
    };

    /**
     * End of the new-top-spin sequence: hides the banner at its resting position and allows the
     * animation to run again.
     */
    private TweenCallback newBiggestWinCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            newTopSpin.setVisible(false);
            runningNewBiggestWinAnimation = false;
        }
    };

    /**
     * Hides all four backgrounds rather than only the one used, plus the amount label, then
     * releases the big-win guard.
     */
    private TweenCallback bigWinCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            bigWinA.setVisible(false);
            bigWinB.setVisible(false);
            bigWinC.setVisible(false);
            bigWinD.setVisible(false);
            bigWinAmount.setVisible(false);

            runningBigWinAnimation = false;
        }
    };

    private CrayfishGame game;
    private SlotMachineConfig config;

    private Actor freeSpinLabel;
    private Actor diamondBanner;
    private Actor newTopSpin;

    private Actor bigWinA;
    private Actor bigWinB;
    private Actor bigWinC;
    private Actor bigWinD;
    private DistanceFieldLabel bigWinAmount;

    /**
     * Variant codes accepted by runBigWinAnimation; each selects one background, and any other
     * value falls back to BIG_WIN_A.
     */
    public static final int BIG_WIN_A = 0;
    public static final int BIG_WIN_B = 1;
    public static final int BIG_WIN_C = 2;
    public static final int BIG_WIN_D = 3;

    /**
     * Creates and adds every actor hidden; the actors added later draw above earlier ones, so
     * banners and letters draw over the splash frames.
     */
    public BonusPanel(CrayfishGame game, SlotMachineConfig config) {
        this.game = game;
        this.config = config;

        // Texture names are numbered from 1, while list indices start at 0, so texture
        // coin_splash1 is frame 0.
        for (int i = 1; i <= NUM_COIN_SPLASH_FRAMES; i++) {
            SpriteActor sprite = new SpriteActor(game.getTexture(String.format("free_spins/coin_splash%d", i)));
            // Centers each frame on the origin, raised by 15 like the shown position of the
            // banners.
            sprite.setPosition(-sprite.getWidth() / 2, -sprite.getHeight() / 2 + 15);
            sprite.setVisible(false);
            coinSplashSprites.add(sprite);
            addActor(sprite);
        }

        for (int i = 1; i <= NUM_PANDORA_SPLASH_FRAMES; i++) {
            SpriteActor sprite = new SpriteActor(game.getTexture(String.format("diamond_mode/diamond_top_banner%d", i)));
            sprite.setPosition(-sprite.getWidth() / 2, -sprite.getHeight() / 2 + 15);
            sprite.setVisible(false);
            pandoraCoinSplashSprites.add(sprite);
            addActor(sprite);
        }

        freeSpinLabel = new SpriteActor(game.getTexture("free_spins/free_spins"));
        freeSpinLabel.setPosition(-freeSpinLabel.getWidth() / 2, 100);
        freeSpinLabel.setVisible(false);
        addActor(freeSpinLabel);

        diamondBanner = new SpriteActor(game.getTexture("diamond_mode/diamond_banner"));
        diamondBanner.setPosition(-diamondBanner.getWidth() / 2, 100);
        diamondBanner.setVisible(false);
        addActor(diamondBanner);

        // Letter textures are numbered from 0, matching the loop index.
        for (int i = 0; i < numLetters; i++) {
            SpriteActor letter = new SpriteActor(game.getTexture(String.format("bonus_panel/bonus%d", i)));
            // numLetters / 2 is integer division, giving 2, so the column offsets are (i - 2) *
            // 53: -106, -53, 0, 53, 106, each then centered by the texture's own width; letters
            // start at half the viewport height.
            letter.setPosition((i - (float) Math.floor(numLetters / 2)) * (LETTER_WIDTH + letterPadding) - letter.getWidth() / 2, game.getViewportHeight() / 2);
            letter.setVisible(false);
            bonusLetters.add(letter);
            addActor(letter);
        }

        newTopSpin = new SpriteActor(game.getTexture("bonus_panel/new_top_spin_bg"));
        newTopSpin.setPosition(-newTopSpin.getWidth() / 2, 100);
        newTopSpin.setVisible(false);
        addActor(newTopSpin);

        bigWinA = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_a"));
        bigWinA.setPosition(-bigWinA.getWidth() / 2.f, 100);
        bigWinA.setVisible(false);
        addActor(bigWinA);

        bigWinB = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_b"));
        bigWinB.setPosition(-bigWinB.getWidth() / 2.f, 100);
        bigWinB.setVisible(false);
        addActor(bigWinB);

        bigWinC = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_c"));
        bigWinC.setPosition(-bigWinC.getWidth() / 2, 100);
        bigWinC.setVisible(false);
        addActor(bigWinC);

        bigWinD = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_d"));
        bigWinD.setPosition(-bigWinD.getWidth() / 2, 100);
        bigWinD.setVisible(false);
        addActor(bigWinD);

        bigWinAmount = new DistanceFieldLabel(game, "Mission-Gothic", 16, Color.WHITE);
        // The label's x resolves to 10, since bigWinA's x is minus half its width; y 115 keeps it
        // 15 above the backgrounds' resting y.
        bigWinAmount.setPosition(bigWinA.getX() + bigWinA.getWidth()/2 + 10, 115);
        bigWinAmount.setAlignment(Align.left);
        bigWinAmount.setVisible(false);
        addActor(bigWinAmount);

    }

    /**
     * Defers the start by delay tween time units; postRunnable creates the tween on the libGDX
     * rendering thread on its next frame.
     */
    public void initializeFreeSpins(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        initializeFreeSpins();
                    }
                });
                tween.delay(delay);
                tween.start( game.tweenManager );
            }
        });
    }

    /**
     * Only starts when no free spins, bonus drop or big win is running; a blocked call does
     * nothing and is not queued.
     */
    public void initializeFreeSpins() {
        if (!runningFreeSpins && !runningBonusAnimation && !runningBigWinAnimation) {
            runningFreeSpins = true;
            game.audio.startEventInstance("CoinSplash");
            game.audio.startEventInstance("Fireworks");
            freeSpinLabel.setVisible(true);

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Tween tween = Tween.to(freeSpinLabel, 1, 500);
                    // Slides the label from its current position to the centered spot; on
                    // completion readyToAnimate starts the coin splash loop.
                    tween.target(-freeSpinLabel.getWidth() / 2, -freeSpinLabel.getHeight() / 2 + 15);
                    tween.setCallback(readyToAnimate);
                    tween.setCallbackTriggers(TweenCallback.COMPLETE);
                    tween.start( game.tweenManager );
                }
            });

        }
    }

    /**
     * Delayed stop using the same call-tween pattern as the delayed start.
     */
    public void stopFreeSpins(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        stopFreeSpins();
                    }
                });
                tween.delay(delay);
                tween.start( game.tweenManager );
            }
        });
    }

    /**
     * Ignored unless free spins are running, so repeated stops do not stop the audio events twice.
     */
    public void stopFreeSpins() {
        if (runningFreeSpins) {
            game.audio.stopEventInstance("CoinSplash");
            game.audio.stopEventInstance("Fireworks");
            freeSpinLabel.setVisible(false);
            // Parks the label above its shown position at y -height/2 + 150 rather than at 100;
            // resetActors returns it to 100.
            freeSpinLabel.setPosition(-freeSpinLabel.getWidth() / 2, -freeSpinLabel.getHeight() / 2 + 150);
            runningFreeSpins = false;
        }

    }

    /**
     * Sets triggeredBonusAnimation before the delay so the pending request is visible; the
     * immediate overload clears it even when its guard blocks the animation.
     */
    public void runBonusWinAnimation(final float delay) {
        triggeredBonusAnimation = true;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        runBonusWinAnimation();
                    }
                });
                tween.delay(delay);
                tween.start( game.tweenManager );
            }
        });
    }

    public void runBonusWinAnimation() {
        triggeredBonusAnimation = false;

        // Shares the guard with free spins and the big win; when blocked, the request is dropped.
        if (!runningFreeSpins && !runningBonusAnimation && !runningBigWinAnimation) {
            runningBonusAnimation = true;
            // Each letter is made visible now but tweened in its own posted runnable, so the final
            // variable captures the right letter for each closure.
            for (final SpriteActor letter : bonusLetters) {
                letter.setVisible(true);

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Tween tween = Tween.to(letter, 1, 300);
                        tween.target(letter.getX(), -letter.getHeight() / 2 + 15);
                        tween.ease(Sine.IN);
                        // Staggers the drops by list position: 0, 250, 500, 750 and 1000, so with
                        // 300-unit tweens the last letter lands at 1300.
                        tween.delay(bonusLetters.indexOf(letter) * 250);
                        tween.setCallback(bonusWinCallback);
                        tween.setCallbackTriggers(TweenCallback.COMPLETE);
                        tween.start( game.tweenManager );
                    }
                });
            }
        }
    }

    /**
     * Delayed form; the immediate overload clears triggeredNewBiggestWinAnimation when it runs.
     */
    public void runNewBiggestWinAnimation(final float delay) {
        triggeredNewBiggestWinAnimation = true;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        runNewBiggestWinAnimation();
                    }
                });
                tween.delay(delay);
                tween.start( game.tweenManager );
            }
        });
    }

    public void runNewBiggestWinAnimation() {
        triggeredNewBiggestWinAnimation = false;

        // Guarded only against itself, so it can run alongside free spins, the bonus drop or a big
        // win.
        if (!runningNewBiggestWinAnimation) {

            runningNewBiggestWinAnimation = true;
            newTopSpin.setVisible(true);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The parallel block starts the GeneralBigWin sound together with the 500-unit
                    // slide-in; after a 2000 pause the banner slides back to y 100, 3000 units in
                    // all before newBiggestWinCallback.
                    Timeline timeline = Timeline.createSequence();
                    timeline.beginParallel();
                    timeline.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            game.audio.startEventInstance("GeneralBigWin");
                        }
                    }));

                    Tween tween1 = Tween.to(newTopSpin, 1, 500);
                    tween1.target(newTopSpin.getX(), -newTopSpin.getHeight() / 2 + 15);
                    timeline.push(tween1);

                    timeline.end();
                    timeline.pushPause(2000);

                    Tween tween2 = Tween.to(newTopSpin, 1, 500);
                    tween2.target(newTopSpin.getX(), 100);
                    timeline.push(tween2);
                    timeline.setCallback(newBiggestWinCallback);
                    timeline.setCallbackTriggers(TweenCallback.COMPLETE);
                    timeline.start( game.tweenManager );
                }
            });

        }
    }

    /**
     * Delayed form of the variant overload; biggestWin and variant are captured as final for the
     * deferred call.
     */
    public void runBigWinAnimation(final long biggestWin, final int variant, final float delay) {
        triggeredBigWinAnimation = true;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        runBigWinAnimation(biggestWin, variant);
                    }
                });
                tween.delay(delay);
                tween.start( game.tweenManager );
            }
        });
    }

    /**
     * Has no guard and always sets the flag, plays the diamond start one-shot and starts the
     * looping run event from the machine config's audio settings.
     */
    public void runPandoraAnimation() {
        runningPandoraAnimation = true;
        diamondBanner.setVisible(true);

        game.audio.startEventOneShot(config.getAudio().getDiamondSpinStart());
        game.audio.startEventInstance(config.getAudio().getDiamondSpinRun());

        final Actor diamondPanel = diamondBanner;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline timeline = Timeline.createSequence();
                timeline.beginParallel();

                // The completion callback on the whole timeline hands off to animatePandoraBanner
                // once the 500-unit slide-in ends, starting the 20-frame loop.
                timeline.setCallback(animatePandoraBanner);
                Tween tween = Tween.to(diamondPanel, 1, 500);
                tween.target(diamondPanel.getX(), -diamondPanel.getHeight()/2 + 15);
                timeline.push(tween);
                timeline.end();
                timeline.setCallbackTriggers(TweenCallback.COMPLETE);
                timeline.start( game.tweenManager );
            }
        });
    }

    /**
     * Stops the run audio event and hides the banner; clearing the flag makes the frame loop hide
     * its last frame at the end of the current 1250-unit cycle.
     */
    public void endPandoraAnimation() {
        game.audio.stopEventInstance(config.getAudio().getDiamondSpinRun());

        diamondBanner.setVisible(false);
        // Parks the banner 150 above center; resetActors later moves it back to y 100.
        diamondBanner.setPosition(-diamondBanner.getWidth() / 2, -diamondBanner.getHeight() / 2 + 150);
        runningPandoraAnimation = false;
    }

    /**
     * Clears the triggered flag first, so a delayed request that is blocked by the guard is still
     * marked as handled.
     */
    public void runBigWinAnimation(final long amount, int variant) {
        triggeredBigWinAnimation = false;

        if (!runningBonusAnimation && !runningBigWinAnimation && !runningFreeSpins) {
            runningBigWinAnimation = true;
            Actor temp;
            // Maps the variant code to its background; values outside 0..3 use bigWinA.
            switch (variant) {
                case BIG_WIN_D:
                    temp = bigWinD;
                    break;
                case BIG_WIN_C:
                    temp = bigWinC;
                    break;
                case BIG_WIN_B:
                    temp = bigWinB;
                    break;
                case BIG_WIN_A:
                default:
                    temp = bigWinA;
                    break;
            }

            temp.setVisible(true);
            bigWinAmount.setVisible(true);
            // The amount text is set before the slide so the label already shows the new value
            // when it appears.
            bigWinAmount.setText(StringUtility.formatDecimal(amount, true, false));

            final Actor tempActor = temp;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Timeline timeline = Timeline.createSequence();
                    timeline.beginParallel();
                    timeline.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            game.audio.startEventInstance("GeneralBigWin2");
                        }
                    }));

                    Tween a = Tween.to(tempActor, 1, 500);
                    a.target(tempActor.getX(), -tempActor.getHeight()/2 + 15);
                    timeline.push(a);
                    Tween b = Tween.to(bigWinAmount, 1, 500);
                    // The amount ends 15 above the background's shown y (-height/2 + 30 against
                    // -height/2 + 15), keeping the same 15 offset it has at rest (115 against
                    // 100).
                    b.target(bigWinAmount.getX(), -tempActor.getHeight()/2 + 30);
                    timeline.push(b);
                    timeline.end();
                    // Holds the banner for 2000 units, then both actors slide back in parallel for
                    // 500, and bigWinCallback hides them, 3000 units in all.
                    timeline.pushPause(2000);
                    timeline.beginParallel();
                    Tween c = Tween.to(tempActor, 1, 500);
                    c.target(tempActor.getX(), 100);
                    timeline.push(c);
                    Tween d = Tween.to(bigWinAmount, 1, 500);
                    d.target(bigWinAmount.getX(), 115);
                    timeline.push(d);
                    timeline.end();
                    timeline.setCallback(bigWinCallback);
                    timeline.setCallbackTriggers(TweenCallback.COMPLETE);
                    timeline.start( game.tweenManager );

                }
            });
        }
    }

    /**
     * Picks a variant uniformly from 0..3 with nextInt(4), one per BIG_WIN constant, then
     * delegates to the delayed variant overload.
     */
    public void runBigWinAnimation(long amount, final float delay) {
        Random random = new Random();
        int variant = random.nextInt(4);

        runBigWinAnimation(amount, variant, delay);
    }

    /**
     * Puts actors back at their hidden resting positions; it changes only positions and
     * visibility, leaving the running and triggered flags, frame indices and the diamond banner
     * frames as they are.
     */
    public void resetActors() {

        for (SpriteActor sprite : coinSplashSprites) {
            sprite.setVisible(false);
        }

        freeSpinLabel.setPosition(-freeSpinLabel.getWidth() / 2, 100);
        freeSpinLabel.setVisible(false);

        for (int i = 0; i < numLetters; i++) {
            // Uses the same (i - 2) * 53 columns as the constructor but centers by LETTER_WIDTH
            // instead of each texture's width and parks letters at y 100 instead of half the
            // viewport height.
            bonusLetters.get(i).setPosition((i - (float) Math.floor(numLetters / 2)) * (LETTER_WIDTH + letterPadding) - LETTER_WIDTH/2, 100);
            bonusLetters.get(i).setVisible(false);
        }

        newTopSpin.setPosition(-newTopSpin.getWidth() / 2, 100);
        newTopSpin.setVisible(false);
        bigWinA.setPosition(-bigWinA.getWidth() / 2, 100);
        bigWinA.setVisible(false);

        bigWinB.setPosition(-bigWinB.getWidth() / 2, 100);
        bigWinB.setVisible(false);

        bigWinC.setPosition(-bigWinC.getWidth()/2, 100);
        bigWinC.setVisible(false);

        bigWinD.setPosition(-bigWinD.getWidth()/2, 100);
        bigWinD.setVisible(false);

        diamondBanner.setPosition(-diamondBanner.getWidth() / 2, 100);
        diamondBanner.setVisible(false);

        // Runs after bigWinA has been repositioned so the label's x again resolves to 10.
        bigWinAmount.setPosition(bigWinA.getX() + bigWinA.getWidth()/2 + 10, 115);
        bigWinAmount.setVisible(false);

    }
}
