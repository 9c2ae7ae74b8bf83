/*
 * Builds and runs a wheel-spinning bonus game scene on libGDX, and lets the host drive it through
 * a delegate. createStage assembles the backgrounds, wheel, details panel, prize row and post-game
 * popup. It also routes horizontal swipes that start on the wheel back to the delegate. The public
 * methods either pass host data straight to those child actors or schedule animations: wheel moves
 * and popup fades are Universal Tween Engine tweens posted to the render thread and started on the
 * inherited tweenManager. createStage must run before any forwarding method, because they all
 * dereference the child actors it creates.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.AudioInterface;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.sprite.Wheel;
import ata.crayfish.casino.sprite.WheelDetails;
import ata.crayfish.casino.sprite.WheelPostGamePopup;
import ata.crayfish.casino.sprite.WheelPrizes;
import ata.crayfish.casino.utility.HorizontalSwipeListener;
import ata.crayfish.models.ItemInterface;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WheelGame extends CrayfishGame {

    /**
     * Upper bounds for the constructor's validation; a count outside 1..max is replaced by the
     * matching default below.
     */
    private static final int MAX_NUMBER_OF_SEGMENTS = 99;
    private static final int MAX_NUMBER_OF_PRIZES = 9;

    /**
     * Fallbacks used when a requested count is out of range, e.g. numSegments 0 or 100 becomes 12,
     * and numPrizes 10 becomes 3.
     */
    private final static int DEFAULT_NUMBER_OF_SEGMENTS = 12;
    private final static int DEFAULT_NUMBER_OF_PRIZES = 3;

    /**
     * Codes accepted by setItem's location argument to pick which container receives a decoded
     * item image.
     */
    public static final int WHEEL_LOCATION = 100;
    public static final int DETAILS_LOCATION = 101;
    public static final int PRIZES_LOCATION = 102;

    private Wheel wheel;
    private WheelDetails details;
    private WheelPrizes prizes;
    private WheelPostGamePopup postGamePopup;
    /**
     * Resting y positions for the wheel, computed in createStage and used as tween targets by
     * shiftWheelDown and shiftWheelUp.
     */
    private float wheelDownY;
    private float wheelUpY;

    private final WheelGameDelegate delegate;
    private final List<Color> colors;
    private final Color textColor;
    private final ImmutableMap<Integer, ItemInterface> itemsMap;

    private final int numSegments;
    private final int numPrizes;

    public WheelGame(WheelGameDelegate delegate, AudioInterface audio, int numSegments, int numPrizes,
                     ImmutableMap<Integer, ItemInterface> itemsMap, Color textColor,
                     List<Color> colors, float navbarHeight) {
        super(audio, navbarHeight);
        this.delegate = delegate;
        this.textColor = textColor;
        // The wheel gets a read-only view of the caller's colors, so it cannot modify that list;
        // null is kept as null and passed to Wheel unchanged.
        this.colors = colors != null ? Collections.unmodifiableList(colors) : null;
        // Invalid counts fall back silently rather than throwing, so a bad host value still yields
        // a playable wheel.
        this.numSegments = numSegments > 0 && numSegments <= MAX_NUMBER_OF_SEGMENTS
                ? numSegments : DEFAULT_NUMBER_OF_SEGMENTS;
        this.numPrizes = numPrizes > 0 && numPrizes <= MAX_NUMBER_OF_PRIZES
                ? numPrizes : DEFAULT_NUMBER_OF_PRIZES;
        this.itemsMap = itemsMap;
    }

    @Override
    protected List<TextureAtlas> createAtlas() {
        return Collections.singletonList(new TextureAtlas(Gdx.files.internal("pack/minigame/wheel.pack")));
    }

    @Override
    protected Stage createStage() {
        Stage stage = new Stage(getViewport());
        // Centering the camera on the origin makes (0,0) the middle of the viewport, which is why
        // every actor below is placed at minus half its size.
        stage.getViewport().getCamera().position.set(0,0,0);

        // Background
        Actor blackBackGround = new Image(getColorSprite(Gdx.graphics.getWidth(),
                Gdx.graphics.getHeight(), 0, 0, 0, 1));
        // The black fill is sized in screen pixels rather than viewport units and centered on the
        // origin, so it can show where the wood background does not reach.
        blackBackGround.setPosition(-(blackBackGround.getWidth() / 2), -(blackBackGround.getHeight() / 2));
        SpriteActor background = new SpriteActor(getTexture("wood_plain_bg"));
        background.setSize(getViewportWidth(), getViewportHeight());
        background.setPosition(-(background.getWidth() / 2), -(background.getHeight() / 2));

        // Wheel
        wheel = new Wheel(this, delegate, numSegments, textColor, colors);
        // The wheel starts just below the bottom edge. With viewport height 800 and wheel height
        // 400, y = -400 - 400 - 5 = -805 (wheelDownY). wheelUpY is then -805 + 200 = -605, leaving
        // the wheel's top at -205, so 195 units of it rise above the bottom edge.
        wheel.setPosition(-(wheel.getWidth() / 2),
                -getViewportHeight() / 2 - wheel.getHeight() - 5);
        wheelDownY = -getViewportHeight() / 2 - wheel.getHeight() - 5;
        wheelUpY = wheelDownY + wheel.getHeight() / 2;

        // Details
        details = new WheelDetails(this, delegate);
        details.setPosition(0, 0);

        // Prizes
        prizes = new WheelPrizes(this, delegate, numPrizes, itemsMap);
        prizes.setPosition(0, -40);

        // Post-game popup
        postGamePopup = new WheelPostGamePopup(this, delegate);
        postGamePopup.setPosition(0, 0);
        postGamePopup.setVisible(false);
        postGamePopup.setAlpha(0f);
        // Applies a free-spin flag that may have been set before the stage existed, since
        // setFreeSpinButtonEnabled skips the popup while it is null.
        postGamePopup.setFreeSpinButtonEnabled(isFreeSpinButtonEnabled);

        // Insertion order is draw order, so later actors render on top; the popup is added last so
        // it covers the wheel and prizes.
        stage.getRoot().addActor(blackBackGround);
        stage.getRoot().addActor(background);
        stage.getRoot().addActor(wheel);
        stage.getRoot().addActor(details);
        stage.getRoot().addActor(prizes);
        stage.getRoot().addActor(postGamePopup);

        GestureDetector gestureDetector = new GestureDetector(new HorizontalSwipeListener() {
            // Stage-space y of the last touch, used to ignore swipes that start above the wheel's
            // top edge. It starts at 500, so a swipe before any touch is reported is ignored
            // unless the wheel's top is above 500.
            private float lastY = 500;

            public void onSwipeRight(float velocity) {
                // Both swipe directions share this gate and forward the signed velocity unchanged,
                // so the delegate decides the spin direction.
                if (lastY > wheel.getY() + wheel.getHeight()) {
                    return;
                }

                delegate.onSwipeWheel(velocity);
            }

            public void onSwipeLeft(float velocity) {
                if (lastY > wheel.getY() + wheel.getHeight()) {
                    return;
                }

                delegate.onSwipeWheel(velocity);
            }

            public void pinchStop() {
            }

            public void onLastTouch(float x, float y) {
                // Converts a screen y, which counts down from the top in pixels, into
                // origin-centered stage units. For example, with screen height 1600, viewport
                // height 800 and y = 1200: (1600 - 1200) * 0.5 - 400 = -200.
                lastY = (Gdx.graphics.getHeight() - y) * (getViewportHeight() / Gdx.graphics.getHeight()) -
                        (getViewportHeight() / 2);
            }

            public boolean panStop(float pX, float pY, int pPointer, int pButton) {
                return false;
            }
        });
        // The stage sees each event first, and the gesture detector only gets events the stage
        // does not handle. Installing the multiplexer here replaces any input processor set
        // earlier.
        InputMultiplexer inputMultiplexer = new InputMultiplexer(stage, gestureDetector);
        Gdx.input.setInputProcessor(inputMultiplexer);

        return stage;
    }

    public void pause() {

    }

    public void resume() {

    }

    public void spinWheel(float offset) { wheel.spinWheel(offset); }

    public void stopWheel() {
        // The arm sound event is stopped before the wheel stops.
        audio.stopEventInstance("ArmSequence");
        wheel.stopWheel();
    }

    public void setBonusGame(ArrayList<? extends WheelGameChoice> choices, int gameId, float time) {
        wheel.setBonusGame(choices, gameId, time);
    }

    public void setResult(int resultWinAmount) {
        wheel.setResult(resultWinAmount);
    }

    public boolean isSpinning() {
        return wheel.isSpinning();
    }

    public boolean isReady() {
        return wheel.isReady();
    }

    public void setGeneralInfoText(String text) {
        details.setGeneralInfoText(text);
    }

    public void setPostGamePopupTitle(String text) {
        postGamePopup.setTitle(text);
    }

    public void setSpinAgainCost(String cost) {
        details.setSpinAgainCost(cost);
    }

    public void setGeneralInfoButtonVisibility(boolean visible) {
        details.setGeneralInfoButtonVisibility(visible);
    }

    public void fadeGeneralInfo(boolean fadeIn, float delay) {
        details.fadeGeneralInfo(fadeIn, delay);
    }

    public void setDetailsHeader(String text) { details.setDetailsHeader(text); }

    public void setDetailsText(String text) { details.setDetailsText(text); }

    public void setDetailsCost(String text) { details.setDetailsCost(text); }

    public void setDetailsButtonVisibility(boolean visible) { details.setDetailsButtonVisibility(visible); }

    public void fadeDetails(boolean fadeIn, float delay) {
        details.fadeDetails(fadeIn, delay);
    }

    public void setNextPrize(WheelGameChoice choice) { prizes.setNextPrize(choice); }

    public void resetAllPrizes() {
        // Resets prize slots 0 to numPrizes - 1 one by one, so it depends on the validated
        // numPrizes rather than on how many prizes the host has set.
        for (int i = 0; i < numPrizes; i++) {
            prizes.resetPrize(i);
        }
    }

    public void resetPrize(int gameId) { prizes.resetPrize(gameId); }

    public void resolveBomb(boolean isGoodBomb) { prizes.resolveBomb(isGoodBomb); }

    public void setBannerVisibility(boolean visible) { prizes.setBannerVisibility(visible); }

    public void setBannerText(String text) { prizes.setBannerText(text); }

    public void animateFinalWinning() { prizes.animateFinalWinning(); }

    public void runItemWinSound() {
        // Starts the win sound event at once. A posted runnable then builds a tween on the render
        // thread whose only job is to fire the cue after a 2000 delay on tweenManager.
        audio.startEventInstance("CoinsWin3.1");
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                BaseTween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        audio.triggerCue("CoinsWin3.1", 0);
                    }
                });
                tween.delay(2000);
                tween.start(tweenManager);
            }
        });
    }

    public void setItem(int index, int location, WheelGameChoice choice, byte[] imageBytes) {
        // The image bytes are decoded and padded into a square actor before the location is
        // checked, so the decoding happens even when the location leads to no placement.
        Actor i = getItemActor(imageBytes);

        // Place the item on the wheel or among the prizes, depending on the location
        switch (location) {
            case WHEEL_LOCATION:
                wheel.setWheelItem(index, i, choice);
                break;
            case PRIZES_LOCATION:
                prizes.setPrizeItem(index, i, choice);
                break;
            case DETAILS_LOCATION:
                break;
        }
    }

    private Actor getItemActor(byte[] imageBytes) {
        // Load the Pixmap from the image byte array
        Pixmap pixmap = new Pixmap(imageBytes, 0, imageBytes.length);

        // Calculate the size of the padded square region
        int max = Math.max(pixmap.getWidth(), pixmap.getHeight());
        int xOffset = 0;
        int yOffset = 0;

        // Centers the image on its shorter axis inside a max-by-max square. For a 60x100 image,
        // max = 100 and xOffset = round(40 / 2f) = 20; a square image gets both offsets 0.
        if (pixmap.getHeight() > pixmap.getWidth()) {
            xOffset = Math.round((max - pixmap.getWidth()) / 2f);
        } else {
            yOffset = Math.round((max - pixmap.getHeight()) / 2f);
        }

        Pixmap paddedPixmap = new Pixmap(max, max, Pixmap.Format.RGBA8888);
        paddedPixmap.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(),
                xOffset, yOffset, pixmap.getWidth(), pixmap.getHeight());

        // Create a texture from the padded Pixmap
        TextureRegion region = new TextureRegion(new Texture(paddedPixmap));

        // Dispose the Pixmap to free up memory
        pixmap.dispose();
        paddedPixmap.dispose();

        return new Image(region);
    }

    /**
     * The waiting-action path is one timeline of delays: the popup fades out and the wheel drops
     * immediately, general info fades out at 2500 and back in at 5500, and the wheel rises at
     * 6000. Any other state does nothing.
     */
    public void beginRound(int state, Integer respinCost) {
        if (state == WheelGameChoice.STATE_WAITING_ACTION) {
            // Animate out post-game screen
            fadeOutPostGamePopup();
            // Drop wheel for spinning
            shiftWheelDown(0f);
            // Fade out general info, then fade it back in
            details.fadeGeneralInfo(false, 2500);
            details.fadeGeneralInfo(true, 5500);
            // Raise wheel now that player can spin
            shiftWheelUp(6000);
        } else if (state == WheelGameChoice.STATE_PROMPT) {
            // In the prompt state the wheel settles 20 units below its raised position at the same
            // 2500 delay as the popup fade-in, so both move together.
            postGamePopup.setRespinCost(respinCost);
            shiftWheel(wheelUpY - 20, 2500);
            // Show post-game screen
            fadeInPostGamePopup(2500f);
        }
    }

    public void runNextSpinAnimation(int state, Integer respinCost) {
        if (state == WheelGameChoice.STATE_PROMPT) {
            animateFinalWinning();
        } else {
            shiftWheelDown(2000f);
            details.setGeneralInfoButtonVisibility(false);
        }
    }

    public void runBombWarningAnimation() {
        shiftWheelDown(2000);
        details.fadeDetails(false, 2500);
    }

    /**
     * The prizes parameter shadows the field, so the prize row has to be reached through
     * this.prizes. Only the defuse path raises the wheel and reloads its segments.
     */
    public void runBombResolveAnimation(ArrayList<? extends WheelGameChoice> prizes, boolean needsFreeSpin) {
        if (needsFreeSpin) {
            // Do bomb defuse animation
            this.prizes.resolveBomb(true);
            details.fadeDetails(true, 2000);
            shiftWheelUp(2500f);
            wheel.updateWheel(prizes, 3000f);
        } else {
            // Do bomb explode animation
            this.prizes.resolveBomb(false);
            details.setDetailsButtonVisibility(false);
        }
    }

    public void updateWheel(ArrayList<? extends WheelGameChoice> prizes, float time) {
        wheel.updateWheel(prizes, time);
    }

    public void runSpinAgainAnimation() {
        resetAllPrizes();
        details.setGeneralInfoButtonVisibility(false);
    }

    public void shiftWheelUp(float time) {
        shiftWheel(wheelUpY, time);
    }

    public void shiftWheelDown(float time) {
        shiftWheel(wheelDownY, time);
    }

    /**
     * Kept as a field so the value survives until createStage builds the popup, which may happen
     * after this setter is called.
     */
    private boolean isFreeSpinButtonEnabled = false;
    public void setFreeSpinButtonEnabled(boolean enabled) {
        isFreeSpinButtonEnabled = enabled;
        if (postGamePopup != null) {
            postGamePopup.setFreeSpinButtonEnabled(enabled);
        }
    }

    // Private methods

    private void shiftWheel(final float newY, final float time) {
        // Each move is posted to the render thread, where the tween is created and started on
        // tweenManager.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The tween keeps the wheel's current x and changes only y over 500. The time
                // argument is a start delay, not the duration.
                Tween tween = Tween.to(wheel, 1, 500);
                tween.target(wheel.getX(), newY);
                tween.delay(time);
                tween.start(tweenManager);
            }
        });
    }

    private void fadeInPostGamePopup(final float time) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Fade-in to full alpha over 800, starting after the given delay.
                Tween tween = Tween.to(postGamePopup, 4, 800);
                tween.target(1);
                tween.delay(time);
                tween.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        postGamePopup.setVisible(true);
                        prizes.setVisible(false);
                    }
                });
                // The BEGIN trigger makes the popup visible and hides the prizes only when the
                // delayed fade actually starts, not when it is scheduled.
                tween.setCallbackTriggers(TweenCallback.BEGIN);
                tween.start(tweenManager);
            }
        });
    }

    private void fadeOutPostGamePopup() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Fade-out to zero alpha starts without delay.
                Tween tween = Tween.to(postGamePopup, 4, 800);
                tween.target(0);
                tween.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        postGamePopup.setVisible(false);
                        prizes.setVisible(true);
                    }
                });
                // The COMPLETE trigger keeps the popup visible while it fades, and brings the
                // prizes back only after it reaches zero alpha.
                tween.setCallbackTriggers(TweenCallback.COMPLETE);
                tween.start(tweenManager);
            }
        });
    }

    /**
     * Callbacks to the host. onSwipeWheel receives the swipe velocity when the touch was on the
     * wheel.
     */
    public interface WheelGameDelegate {
        void onEndGame();
        void onReachedResult();
        void onDefuseBombPrompt(boolean boolDidReveal);
        void onSpinAgainPrompt(boolean boolDidReveal);
        void onSwipeWheel(float velocity);
        void onUpdateNavBarBalance();
        void onGetWheelItem(int gameID, int index, WheelGameChoice wheelGameChoice);
        void onFreeSpinRequest();
    }
}
