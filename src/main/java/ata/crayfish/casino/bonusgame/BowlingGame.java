/*
 * Runs a bowling-themed bonus round as a scene2d Group. The constructor builds a column of
 * background tiles, a character, and one clickable ball per lane, and splits each lane's win
 * amount into pins that add back up to it. The first click passes that lane to select, which plays
 * the swing. The character's "impact" event, or a failed swing animation, calls startRoll.
 * startRoll queues one timeline that rolls every ball through its pins while reveal adds each
 * pin's value to score, and it scrolls the group downward at the same time. When all of that
 * completes, endGame hands the result to the delegate; the round's progress lives in the fields
 * selected, touched, impact, count and score.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.BowlingConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.kollage.AnimationException;
import ata.kollage.Wardrobe;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BowlingGame extends Group {
    /**
     * Lanes in creation order; a lane's index is its 1-based choice key, and startRoll and the
     * impact handler animate every entry.
     */
    private final List<Lane> lanes = new ArrayList<Lane>();
    private final SlotsGame.SlotsGameDelegate delegate;
    private final CrayfishGame game;
    private final BowlingConfig config;
    private final BonusGameData data;
    /**
     * Summed height of the background tiles that loaded; it sets pin spacing, where each ball
     * stops and how far the camera scrolls.
     */
    private final float backgroundHeight;
    private final Wardrobe character;
    private Lane selected;
    /**
     * Set by the first ball click so that later clicks cannot select a second lane.
     */
    private boolean touched = false;
    /**
     * Guards the "impact" handler so only the first impact event starts the roll.
     */
    private boolean impact = false;
    /**
     * Number of pin reveals that have begun, counted across all lanes; it drives the reveal-ramp
     * audio parameter.
     */
    private int count = 0;
    /**
     * Running total of revealed pin values; pins in unselected lanes are zeroed in select, so only
     * the chosen lane adds to it.
     */
    private long score = 0;

    private static class Pin {
        public int value;
        public Wardrobe animation;
        public Label label;
    }

    private static class Lane {
        public Wardrobe ball;
        public int index;
        public Label label;
        public long value;
        public boolean win;
        public List<Pin> pins = new ArrayList<Pin>();
    }

    public BowlingGame(final SlotsGame.SlotsGameDelegate delegate, final CrayfishGame game,
                       BonusGameData data, final BowlingConfig config) throws SlotsGame.BonusGameCreationException {
        super();
        this.delegate = delegate;
        this.game = game;
        this.config = config;
        this.data = data;
        // Reports a zero score to the delegate before anything is revealed.
        delegate.onBonusGameUpdate(0, 1, "1/1");
        SpriteActor bg = new SpriteActor(game.getColorSprite(
                (int)game.getViewportWidth(), (int)(game.getViewportHeight()),
                0f, 0f, 0f, 1f, true));
        bg.setPosition(-bg.getWidth()/2, -bg.getHeight()/2);
        addActor(bg);
        float y = -game.getViewportHeight()/2;
        // Tiles stack downward from the top edge of the viewport, and a missing texture is logged
        // and takes no space. For example, with two 800-high tiles and a viewport 1000 high, y
        // goes -500, 300, 1100; the tiles sit at 500-800=-300 and -300-800=-1100, and
        // backgroundHeight becomes 1600.
        for(int i = 0; i < config.getNumBackgroundTiles(); ++i) {
            Sprite s = game.getTexture(String.format("bonus_bg-%d", i));
            if(s == null) {
                delegate.addAnimationError(new AnimationException(2, String.format("bonus_bg-%d", i)));
            } else {
                SpriteActor bgTile = new SpriteActor(s);
                y += bgTile.getHeight();
                bgTile.setPosition(-bgTile.getWidth()/2, -y);
                addActor(bgTile);
            }
        }
        y += game.getViewportHeight()/2;
        backgroundHeight = y;
        SpriteActor header = new SpriteActor(game.getTexture("bonus_header"));
        header.setPosition(-header.getWidth()/2, 120f);
        addActor(header);
        character = new Wardrobe();
        character.setPosition(-20f, -10f);
        try {
            character.playAnimation(config.getCharacter().getIdleAnimation(), true);
        } catch (AnimationException e) {
            delegate.addAnimationError(e);
        }
        addActor(character);
        long maxWin = 0;
        for(int i = 0; i < config.getMaxNumTiles(); ++i) {
            Lane lane = new Lane();
            lane.index = i + 1;
            // Choices are looked up by the 1-based key i+1, and maxWin keeps the largest amount so
            // the winning lane(s) can be flagged afterwards.
            maxWin = Math.max(maxWin, lane.value = data.getChoices(1).get(i + 1).getWinAmount());
            Wardrobe ball = new Wardrobe();
            try {
                ball.playAnimation(config.getBallConfig().getIdleAnimation(), true);
            } catch (AnimationException e) {
                delegate.addAnimationError(e);
            }
            // Lanes sit 90 units apart starting at -90, so three lanes are at -90, 0 and 90.
            float x = i*90 - 90;
            ball.setPosition(x, -150f);
            lane.ball = ball;
            addActor(ball);
            // add pins
            long remainingValue = lane.value / 5;
            long initialValue = remainingValue;
            while(remainingValue > 0) {
                Pin pin = new Pin();
                pin.value = (int)Math.min(remainingValue, Math.ceil(initialValue/5.0) +
                    Math.random()*initialValue*3.0/4.0);
                remainingValue -= pin.value;
                pin.value *= 5;
                lane.pins.add(pin);
            }
            long remainder = lane.value % 5;
            if(remainder > 0) {
                // Values below five produce no pins in the loop, so the remainder gets a pin of
                // its own; a value of zero produces no pins at all.
                if(lane.pins.isEmpty()) {
                    lane.pins.add(new Pin());
                }
                lane.pins.get(lane.pins.size() - 1).value += (int)remainder;
            }
            y = -100;
            // Divides backgroundHeight-700 into pins+1 equal gaps. For example, with
            // backgroundHeight 1900 and three pins, stride=300 and y goes 200, 500, 800, placing
            // the pins near -500, -800 and -1100, each shifted by up to a third of the stride.
            float stride = (backgroundHeight-700)/(lane.pins.size() + 1);
            for(Pin pin : lane.pins) {
                y += stride;
                Wardrobe pinAnimation = new Wardrobe();
                // pins are spaced evenly down the lane with a random jitter around each slot
                pinAnimation.setPosition(x, -300 - (float)(y + (-stride/3 +
                        Math.random()*stride*2.0/3.0)));
                try {
                    pinAnimation.playAnimation(config.getPinConfig().getIdleAnimation(), true);
                } catch (AnimationException e) {
                    delegate.addAnimationError(e);
                }
                pin.animation = pinAnimation;
                addActor(pinAnimation);
                Label.LabelStyle labelStyle = new Label.LabelStyle(
                        new BitmapFont(new BitmapFont.BitmapFontData(
                                Gdx.files.internal(String.format(Locale.US, "fonts/%s.fnt",
                                        config.getPinConfig().getPrizeFont())), false),
                                game.getTexture(String.format(Locale.US, "fonts/%s",
                                        config.getPinConfig().getPrizeFont())), false),
                        Color.WHITE);
                Label label = new Label("", labelStyle);
                label.setText(String.valueOf(pin.value));
                label.setBounds(pinAnimation.getX() -
                        pinAnimation.getAnimationWidth()/2, pinAnimation.getY() -
                        pinAnimation.getAnimationHeight()/2 + 20f,
                        pinAnimation.getAnimationWidth(), pinAnimation.getAnimationHeight());
                label.setAlignment(Align.center);
                // Labels start tiny and hidden; the reveal tweens later grow them to ten times
                // this scale.
                label.setFontScale(0.041666668f);
                label.setVisible(false);
                pin.label = label;
                addActor(label);
            }
            Label.LabelStyle labelStyle = new Label.LabelStyle(
                    new BitmapFont(new BitmapFont.BitmapFontData(
                            Gdx.files.internal(String.format(Locale.US, "fonts/%s.fnt",
                                    config.getPinConfig().getPrizeFont())), false),
                            game.getTexture(String.format(Locale.US, "fonts/%s",
                                    config.getPinConfig().getPrizeFont())), false),
                    Color.WHITE);
            Label label = new Label("", labelStyle);
            label.setText(String.valueOf(lane.value));
            label.setAlignment(Align.center);
            label.setFontScale(0.041666668f);
            label.setVisible(false);
            lane.label = label;
            addActor(label);
            lanes.add(lane);
            // Each listener holds its own lane; touched makes only the first click count.
            ball.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent e, float x, float y) {
                    if(!touched) {
                        BowlingGame.this.select(lane);
                        touched = true;
                    }
                }
            });
        }
        // Every lane tying the maximum is flagged as a win, which later selects the win or lose
        // music parameter.
        for(Lane lane : lanes) {
            if(lane.value == maxWin) lane.win = true;
        }

        game.audio.startEventInstance(config.getAudio().getMusic());

        // Errors collected from missing tiles and failed animations are shown once setup is done.
        delegate.showAnimationErrors();
    }

    private void select(final Lane lane) {
        selected = lane;
        delegate.onBonusGameDirty();
        game.audio.startEventOneShot(config.getAudio().getSelect());
        game.audio.startEventOneShot(config.getAudio().getSwing());
        // If the select or swing animation fails, no "impact" event can arrive, so skip lets the
        // method fire the impact itself at the end and the round does not stall.
        boolean skip = false;
        try {
            lane.ball.playAnimation(config.getBallConfig().getSelectedAnimation(), false);
            character.playAnimation(config.getCharacter().getSwingAnimation(), false);
        } catch(AnimationException e) {
            delegate.addAnimationError(e);
            skip = true;
        }
        final Animation.KollageListener listener = new Animation.KollageListener() {
            @Override
            public void animationComplete() {}

            @Override
            public void animationEvent(String name, String[] args) {
                if("impact".equals(name)) {
                    if (!impact) {
                        impact = true;
                        // On impact every ball, not just the selected one, plays its hit
                        // animation; a one-time listener then loops the roll animation and removes
                        // itself.
                        for(final Lane lane : lanes) {
                            try {
                                lane.ball.playAnimation(config.getBallConfig().getHitAnimation(), false);
                            } catch(AnimationException e) {
                                delegate.addAnimationError(e);
                            }
                            lane.ball.addListener(new Animation.KollageListener() {
                                @Override
                                public void animationComplete() {
                                    try {
                                        lane.ball.playAnimation(config.getBallConfig().getRollAnimation(), true);
                                    } catch(AnimationException e) {
                                        delegate.addAnimationError(e);
                                    }
                                    lane.ball.removeListener(this);
                                }

                                @Override
                                public void animationEvent(String s, String[] strings) {}
                            });
                        }
                        startRoll();
                    }
                }
            }
        };
        character.addListener(listener);
        // The chosen lane's labels are enlarged by half again before they are revealed.
        lane.label.setFontScale(lane.label.getFontScaleX() * 1.5f);
        for(Pin p : lane.pins) {
            p.label.setFontScale(p.label.getFontScaleX() * 1.5f);
        }
        // Pins of the other lanes still roll and reveal, but their values are zeroed and their
        // labels greyed, so their reveals add nothing to score.
        for(Lane l : lanes) {
            if(lane == l) continue;
            for(Pin p : l.pins) {
                p.value = 0;
                p.label.setColor(.8f, .8f, .8f, 1);
            }
        }
        // Calls the listener directly; the impact flag still stops a later real event from
        // starting a second roll.
        if(skip) listener.animationEvent("impact", null);
    }

    private void startRoll() {
        game.audio.triggerCue(config.getAudio().getMusic(), 0);
        Timeline rollTimeline = Timeline.createParallel();
        // Per lane, each parallel step pairs the roll to the next pin with the reveal of the pin
        // just reached. The ball's path is therefore roll1, then reveal1 with roll2, and so on up
        // to the final roll, after which come the lane label's growth and a 3750 pause.
        for(final Lane lane : lanes) {
            Timeline timeline = Timeline.createSequence();
            float startY = lane.ball.getY();
            Timeline innerline = Timeline.createParallel();
            for(Pin pin : lane.pins) {
                innerline.push(rollTo(lane.ball, pin, startY));
                timeline.push(innerline);
                // Later segments start from the pin just reached, so each segment's duration
                // covers only that segment's distance.
                startY = pin.animation.getY();
                innerline = Timeline.createParallel();
                innerline.push(reveal(pin));
            }
            // The same value is set for every lane: 0 when the selected lane holds the top prize,
            // 1 otherwise.
            game.audio.setParameter(config.getAudio().getMusic(), config.getAudio().getWinLoseParameter(),
                    selected.win ? 0 : 1);
            // The final roll runs from the last pin, or from the ball when the lane has no pins,
            // down to 200 above the bottom of the tiled background. The duration uses the same
            // distance/0.15 rate as rollTo.
            Tween roll = Tween.to(lane.ball, 1, (startY +
                    (backgroundHeight-game.getViewportHeight()/2 -
                    200f))/0.15f);
            roll.target(lane.ball.getX(),
                    -(backgroundHeight-game.getViewportHeight()/2 -
                            200f));
            roll.ease(Linear.INOUT);
            // When the ball stops, the lane total label is placed 60 above the ball's centre and
            // shown.
            roll.setCallback(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    game.audio.triggerCue(config.getAudio().getMusic(), 0);
                    try {
                        lane.ball.playAnimation(config.getBallConfig().getFinishAnimation(), false);
                    } catch(AnimationException e) {
                        delegate.addAnimationError(e);
                    }
                    lane.label.setBounds(lane.ball.getX() -
                            lane.ball.getAnimationWidth()/2, lane.ball.getY() -
                            lane.ball.getAnimationHeight()/2 + 60f,
                            lane.ball.getAnimationWidth(), lane.ball.getAnimationHeight());
                    lane.label.setVisible(true);
                }
            });
            innerline.push(roll);
            timeline.push(innerline);
            Tween revealNumber = Tween.to(lane.label, 4, 250f);
            revealNumber.target(lane.label.getFontScaleX()*10f,
                    lane.label.getFontScaleY()*10f);
            timeline.push(revealNumber);
            timeline.pushPause(3750f);
            rollTimeline.push(timeline);
        }
        // Scrolls the whole group up by backgroundHeight minus the viewport height over 7000, in
        // parallel with all lanes, so the view follows the balls down the lane.
        Tween camRoll = Tween.to(this, 1, 7000f);
        camRoll.target(getX(), backgroundHeight - game.getViewportHeight());
        camRoll.ease(Linear.INOUT);
        rollTimeline.push(camRoll);
        // The parallel timeline completes only after every lane sequence and the camera tween
        // finish, and then the round ends.
        rollTimeline.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                endGame();
            }
        });
        game.tweenManager.add(rollTimeline);
    }

    /**
     * Duration is the vertical drop divided by 0.15, so speed is constant: rolling from -150 to a
     * pin at -500 takes 350/0.15 ≈ 2333.
     */
    private Tween rollTo(Actor a, Pin pin, float start) {
        Tween roll = Tween.to(a, 1, (start - pin.animation.getY())/0.15f);
        roll.ease(Linear.INOUT);
        roll.target(pin.animation.getX(), pin.animation.getY());
        return roll;
    }

    private Tween reveal(final Pin pin) {
        Tween revealNumber = Tween.to(pin.label, 4, 250f);
        revealNumber.target(pin.label.getFontScaleX()*10f,
                pin.label.getFontScaleY()*10f);
        // Trigger 1 is the tween engine's BEGIN event, so the pin's value is counted and shown as
        // soon as its label starts growing, not when it finishes.
        revealNumber.setCallbackTriggers(1);
        revealNumber.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                if(i == 1) {
                    ++count;
                    score += pin.value;
                    delegate.onBonusGameUpdate(score, 1, "1/1");
                    // The first reveal starts the ramp sound; later reveals pass the running count
                    // as the ramp parameter and retrigger its cue, so each pin can sound higher
                    // than the last.
                    if (count == 1) {
                        game.audio.startEventInstance(config.getAudio().getRevealRamp());
                    } else {
                        game.audio.setParameter(config.getAudio().getRevealRamp(),
                                config.getAudio().getRampParameter(), count);
                        game.audio.triggerCue(config.getAudio().getRevealRamp(), 0);
                    }
                    pin.label.setVisible(true);
                    try {
                        pin.animation.playAnimation(config.getPinConfig().getHitAnimation(), false);
                        // After the hit animation the pin returns to its looping idle, and any
                        // "playSound" event from the animation plays the sound named in its first
                        // argument.
                        pin.animation.addListener(new Animation.KollageListener() {
                            @Override
                            public void animationComplete() {
                                try {
                                    pin.animation.playAnimation(config.getPinConfig().getIdleAnimation(), true);
                                } catch (AnimationException e) {
                                    delegate.addAnimationError(e);
                                }
                            }

                            @Override
                            public void animationEvent(String name, String[] args) {
                                if("playSound".equals(name)) {
                                    game.audio.startEventOneShot(args[0]);
                                }
                            }
                        });
                    } catch (AnimationException e) {
                        delegate.addAnimationError(e);
                    }
                }
            }
        });
        return revealNumber;
    }

    private void endGame() {
        BonusGameResult result = new BonusGameResult();
        result.bonusGameId = data.getId();
        // The chosen lane's 1-based index is reported as the single choice.
        result.choiceId = Collections.singletonList(selected.index);
        // The multiplier from the bonus data is applied here to the total win, while score stays
        // raw and result.multiplier is fixed at 1.
        result.totalWinAmount = score * data.getMultiplier();
        result.score = score;
        result.multiplier = 1L;
        result.modalStartBodyText = config.getModal().getEndBodyText();
        delegate.onEndBonusGame(result);
        delegate.showAnimationErrors();
    }
}
