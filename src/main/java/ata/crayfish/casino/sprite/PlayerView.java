/*
 * Builds and animates one seat at a card table. The seat holds a player panel (prompt, avatar
 * frame, avatar and stack label), a bet panel, a short-lived action banner, a floating rake label
 * and a sit button. Most public setters hand their work to the libGDX render thread through
 * Gdx.app.postRunnable, so fields such as stack, occupied and user change on a later frame, not
 * when the call returns. The seat lifecycle runs sit, then bets and folds, then clearSeat. The
 * card-layout overrides give SeatView one position shared by every card, a fan of rotations and a
 * scale, all chosen by the user flag and the Position set through setPosition. Bets and rakes are
 * shown with Universal Tween Engine timelines that move rakeLabel between the stack label and the
 * bet panel or a rake point.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlayerView extends SeatView {

    /**
     * Card scale for seats other than the user's own; getCardScale uses 0.8 for the user.
     */
    public static final float CARD_SCALE = 0.2f;

    /**
     * Gift offset in this group's coordinates, applied in setGift after the gift is scaled to 20
     * by 20.
     */
    public static final float GIFT_POSITION_Y = -2.5f;

    public static final float GIFT_POSITION_X = 7.5f;


    /**
     * Base bet-panel tint at alpha 0.8; setBet applies it only when the panel goes from hidden to
     * visible.
     */
    private static final Color betColor = new Color(0.01f, 0.07f, 0.18f, 0.8f);

    private static final Color betHighlightColor = new Color(0.89f, 0.19f, 0.17f, 1);

    /**
     * Left versus right decides which side non-user cards sit on; top versus bottom decides
     * whether the bet panel goes below or above the player panel.
     */
    public enum Position {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
    }

    /**
     * Touch callbacks from the sit button, each given this seat's index. onPress fires on an
     * accepted touch down. onClick fires on release only if the pointer never left the button.
     * onRelease fires on every release after an accepted press.
     */
    public interface SeatListener {
        void onPress(int index);

        void onClick(int index);

        void onRelease(int index);
    }


    private CrayfishGame game;

    /**
     * Set true by sit and false by clearSeat, both on the render thread; setFolded does nothing
     * while it is false.
     */
    private boolean occupied;

    /**
     * Marks the seat owned by the local user; changes card placement and scale and how folding
     * treats the cards.
     */
    private boolean user;

    /**
     * Updated by setStack on the render thread; rakeIn reads it at call time to compute its
     * target.
     */
    private long stack;

    private long bet;

    private PromptView prompt;

    /**
     * Horizontal inset that centres the avatar frame in the 50-wide panel; it also serves as the
     * top margin for the avatars.
     */
    private final float avatarPadding;

    private Position position;

    private byte[] giftData;

    private Actor gift;

    private Timer giftTimer;

    private Vector2 dealerChipPosition;

    private final int index;

    // Scene2d

    private GameAvatar avatar;

    private GameAvatar avatar1;

    private Button sitButton;

    private boolean sitEnabled = true;

    /**
     * Iterated directly inside the touch handlers, so adding or removing listeners from inside a
     * callback would make the ArrayList iteration throw ConcurrentModificationException.
     */
    private List<SeatListener> seatListeners = new ArrayList<SeatListener>();

    /**
     * True only between an accepted touchDown and either exit or touchUp; it separates a click
     * from a press that was dragged off.
     */
    private boolean clicked = false;

    private Group playerPanel;

    private Label stackLabel;

    private Group betPanel;

    private Label betLabel;

    private Label rakeLabel;

    private Label actionLabel;

    private Group actionPanel;

    public Vector2 getDealerChipPosition() {
        return dealerChipPosition;
    }

    public void setDealerChipPosition(Vector2 dealerChipPosition) {
        this.dealerChipPosition = dealerChipPosition;
    }

    public PlayerView(CrayfishGame game, int index) {
        super(game);
        this.game = game;
        this.index = index;

        playerPanel = new Group();
        // A 50 by 63 panel placed at x -25, so it is centred on the seat origin; it starts fully
        // transparent until sit fades it in.
        playerPanel.setSize(50, 63);
        playerPanel.setPosition(-playerPanel.getWidth() / 2, -12);
        playerPanel.getColor().a = 0;
        this.addActor(playerPanel);

        // prompt (square, as wide as the player panel)
        prompt = new PromptView(game, playerPanel.getWidth(), playerPanel.getWidth());
        // The square prompt is 50 by 50, so y = 63 - 50 = 13 puts it flush with the panel's top
        // edge.
        prompt.setPosition(0, playerPanel.getHeight() - playerPanel.getWidth());
        prompt.setVisible(false);

        playerPanel.addActor(prompt);

        // avatar
        SpriteActor frame = new SpriteActor(game.getTexture("avatar_frame"));
        avatarPadding = (playerPanel.getWidth() - frame.getWidth()) / 2;
        // The frame is centred horizontally and inset from the top by the same padding.
        frame.setPosition(avatarPadding, playerPanel.getHeight() - frame.getHeight() - avatarPadding);

        playerPanel.addActor(frame);

        // stack
        stackLabel = new DistanceFieldLabel(game, "Mission-Gothic", 11, Color.YELLOW);
        stackLabel.setAlignment(Align.center);
        // The label is 60 wide, wider than the 50 panel, so x = (50 - 60) / 2 = -5 lets it
        // overhang 5 units on each side while staying centred.
        stackLabel.setPosition((playerPanel.getWidth() - 60) / 2, 6);
        stackLabel.setSize(60, stackLabel.getHeight());

        playerPanel.addActor(stackLabel);

        // bet
        betPanel = new Group();
        betPanel.setSize(playerPanel.getWidth(), 24);
        betPanel.addActor(new SpriteActor(game.getTexture("bet_bg")));
        betPanel.setVisible(false);
        this.addActor(betPanel);

        // action
        actionLabel = new DistanceFieldLabel(game, "Langdon", 12, Color.YELLOW);
        actionLabel.setAlignment(Align.center);
        actionLabel.setSize(40, 20);
        actionLabel.setPosition(0, 0);

        actionPanel = new Group();
        actionPanel.setSize(40, 20);
        actionPanel.addActor(new SpriteActor(game.getColorSprite((int) actionPanel.getWidth(), (int) actionPanel
                        .getHeight(), 0f, 0f, 0f, 0.95f, true)));
        // The banner starts invisible; showAction drives its opacity with a tween.
        actionPanel.getColor().a = 0;
        // centred vertically on the avatar frame
        actionPanel.setPosition(-actionPanel.getWidth() / 2, playerPanel.getY() + frame.getY() + frame.getHeight() / 2
                        - actionPanel.getHeight() / 2);
        actionPanel.addActor(actionLabel);

        this.addActor(actionPanel);

        // bet panel
        frame = new SpriteActor(game.getTexture("bet_chip"));
        // Padding centres the chip vertically within the 24-high bet panel and is reused as its
        // left margin.
        float padding = (betPanel.getHeight() - frame.getHeight()) / 2;
        frame.setPosition(padding, padding);

        betPanel.addActor(frame);

        betLabel = new DistanceFieldLabel(game, "Mission-Gothic", 14, Color.WHITE);
        betLabel.setAlignment(Align.left);
        // The label starts one padding to the right of the chip and fills the remaining width.
        betLabel.setPosition(frame.getWidth() + padding * 2, 7);
        betLabel.setSize(betPanel.getWidth() - betLabel.getX(), betPanel.getHeight() - padding * 2);

        betPanel.addActor(betLabel);

        // rake panel
        rakeLabel = new DistanceFieldLabel(game, "Mission-Gothic", 14, Color.WHITE);
        rakeLabel.setAlignment(Align.center);
        // Shares the stack label's size so the flying amount matches the stack text area it
        // travels to or from.
        rakeLabel.setSize(stackLabel.getWidth(), stackLabel.getHeight());
        rakeLabel.setVisible(false);

        addActor(rakeLabel);

        Button.ButtonStyle style = new Button.ButtonStyle();
        style.up = new SpriteDrawable(game.getTexture("button_sit"));
        style.down = new SpriteDrawable(game.getTexture("button_sit_pressed"));
        // The disabled look shows an empty seat, which appears while sitting is turned off or the
        // seat is taken.
        style.disabled = new SpriteDrawable(game.getTexture("empty_seat"));

        sitButton = new Button(style);

        sitButton.setPosition(-sitButton.getWidth() / 2, 10);

        sitButton.addListener(new InputListener() {
            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                super.exit(event, x, y, pointer, toActor);
                clicked = false;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning false refuses the touch, so this listener gets no touchUp for it and
                // no callbacks fire.
                if (sitButton.isDisabled())
                    return false;
                clicked = true;

                for (SeatListener listener : seatListeners) {
                    listener.onPress(index);
                }
                // Returning true makes scene2d send this pointer's touchUp to this listener.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (clicked) {
                    for (SeatListener listener : seatListeners) {
                        listener.onClick(index);
                    }
                }

                for (SeatListener listener : seatListeners) {
                    listener.onRelease(index);
                }

                clicked = false;
            }
        });

        addActor(sitButton);
    }

    /**
     * Overload that stores the seat's corner instead of moving the actor. Top seats put the bet
     * panel under the player panel (y = -12 - 24 = -36); bottom seats put it on top (y = -12 + 63
     * = 51).
     */
    public void setPosition(PlayerView.Position position2) {
        position = position2;

        switch (position2) {
        case TOP_LEFT:
        case TOP_RIGHT:
            betPanel.setPosition(-betPanel.getWidth() / 2, playerPanel.getY() - betPanel.getHeight());
            break;
        case BOTTOM_LEFT:
        case BOTTOM_RIGHT:
            betPanel.setPosition(-betPanel.getWidth() / 2, playerPanel.getY() + playerPanel.getHeight());
            break;
        }
    }

    @Override
    protected List<Vector2> getCardPositions(Collection<CardSprite> activeSprites) {

        Vector2 pos;

        if (user) {

            // For the user, the stage y comes from projecting (0, 95) through game.project and is
            // offset by half the viewport height before converting into this group's coordinates.
            float y = game.project(new Vector2(0, 95)).y;

            pos = this.stageToLocalCoordinates(new Vector2(0, -(game.getViewportHeight() / 2) + y));

        } else {
            switch (position) {
            case TOP_LEFT:
            case BOTTOM_LEFT:
                // Left-side seats put their cards 25 units right of the seat centre, right-side
                // seats 25 units left, both at y 30.
                pos = new Vector2(playerPanel.getWidth() / 2, 30);
                break;
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                pos = new Vector2(-playerPanel.getWidth() / 2, 30);
                break;
            default:
                pos = new Vector2(0, 0);
                break;
            }
        }

        List<Vector2> positions = new ArrayList<Vector2>();

        for (int i = 0; i < activeSprites.size(); i++) {
            positions.add(pos);
        }

        return positions;
    }

    /**
     * Fans the cards symmetrically about zero in 18-degree steps: start = (n - 1) * 9. Two cards
     * get 9 and -9. Three cards get 18, 0 and -18. One card gets 0.
     */
    @Override
    protected List<Float> getCardRotations(Collection<CardSprite> activeSprites) {
        List<Float> rotations = new ArrayList<Float>();

        float rotation = 18f;
        float startAngle = -(activeSprites.size() - 1) * -rotation / 2;

        for (int i = 0; i < activeSprites.size(); i++) {
            rotations.add(i * -rotation + startAngle);
        }

        return rotations;
    }

    @Override
    protected float getCardScale() {
        return user ? 0.8f : CARD_SCALE;
    }

    @Override
    protected float getDealDuration() {
        // Fixed value 52 * 8 = 416, returned for SeatView to use.
        return 52 * 8;
    }

    /**
     * Both the field and the label change on the render thread; a stack of 0 is shown as "ALL IN"
     * instead of a number.
     */
    public void setStack(final long stack2) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                stack = stack2;
                stackLabel.setText(stack2 == 0 ? "ALL IN" : StringUtility.formatDecimal(stack2, true, 1));
            }
        });
    }

    public long getStack() {
        return stack;
    }

    public void addSitListener(SeatListener listener) {
        seatListeners.add(listener);
    }

    public boolean removeSitListener(SeatListener listener) {
        return seatListeners.remove(listener);
    }

    /**
     * Fades the panel in and disables and fades out the sit button, so touchDown refuses further
     * presses. It then adds a default avatar and only then records occupancy and the user flag.
     */
    public void sit(final boolean user) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {

                playerPanel.addAction(Actions.fadeIn(0.14f));
                sitButton.addAction(Actions.fadeOut(0.14f));
                sitButton.setDisabled(true);

                // avatar offset depends on the asset DPI
                int dpiOffset = 0;

                int avatarSize = 81;

                avatar = new GameAvatar(game, false);

                // An asset DPI of 1 gives an offset of 20, 1.5 gives 10, and any other value keeps
                // 0; the same offset shifts the avatar right and up.
                if (game.getAssetDPI() == 1) {
                    dpiOffset = 20;
                } else if (game.getAssetDPI() == 1.5) {
                    dpiOffset = 10;
                }

                avatar.setPosition(avatarPadding - 36 + dpiOffset, playerPanel.getHeight() - avatarSize + dpiOffset - avatarPadding);

                playerPanel.addActor(avatar);

                occupied = true;

                PlayerView.this.user = user;
            }
        });
    }

    /**
     * clearCards runs right away on the calling thread, and through the override it also posts
     * setBet(0). The rest of the reset happens on a later frame.
     */
    public void clearSeat() {
        clearCards(false, null);

        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                occupied = false;

                betLabel.setText("");

                stack = 0;
                stackLabel.setText("");

                betPanel.setVisible(false);

                if (avatar != null) {
                    playerPanel.removeActor(avatar);
                    // The gift is removed only when an avatar exists, that is after sit or
                    // setAvatar has run at least once.
                    removeGift();
                }
                playerPanel.addAction(Actions.fadeOut(0.14f));
                sitButton.addAction(Actions.fadeIn(0.14f));
                // The button comes back enabled only if sitting is currently allowed by
                // setSitEnabled.
                sitButton.setDisabled(!sitEnabled);

                prompt.reset();

                user = false;
            }
        });
    }

    @Override
    public void clearCards(boolean instant, Runnable nextActionRunnable) {
        super.clearCards(instant, nextActionRunnable);
        setBet(0);
    }

    public void setSitEnabled(boolean enabled) {
        sitEnabled = enabled;
        // Takes effect immediately, on the caller's thread, even on an occupied seat where sit has
        // already disabled the button.
        sitButton.setDisabled(!sitEnabled);
    }

    public boolean getSitEnabled() {
        return sitEnabled;
    }

    /**
     * instant makes the opacity change take zero time. On an empty seat the posted runnable
     * returns early and nextActionRunnable is not run.
     */
    public void setFolded(final boolean fold, final boolean instant, final Runnable nextActionRunnable) {

        final float duration = instant ? 0 : 0.14f;

        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                if (!occupied)
                    return;

                if (fold) {
                    playerPanel.addAction(Actions.alpha(0.6f, duration));

                    if (!user) {
                        // Other players' cards are cleared, and clearCards takes over running the
                        // callback.
                        clearCards(instant, nextActionRunnable);

                    } else {
                        // fade out cards
                        for (CardSprite sprite : spriteMap.values()) {
                            // The user's own cards stay on the table but are faded, and the
                            // callback runs directly; it must be non-null on this path and on the
                            // unfold path.
                            sprite.fade();
                        }
                        nextActionRunnable.run();
                    }
                } else {
                    playerPanel.addAction(Actions.alpha(1f, duration));
                    nextActionRunnable.run();
                }
            }
        });
    }

    public void setAvatar(final byte[] imageData) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                if (avatar != null) {
                    playerPanel.removeActor(avatar);
                }

                // Replaces any existing avatar with one built from imageData, placed with a
                // different offset from the one sit uses.
                avatar = new GameAvatar(game, true, imageData, false);
                avatar.setPosition(avatarPadding + 22, playerPanel.getHeight() - 23 - avatarPadding);
                playerPanel.addActor(avatar);
            }
        });
    }

    public void updateAvatar(final byte[] imageData) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                // Only swaps the image on an existing avatar; it does nothing before sit or
                // setAvatar has created one.
                if (avatar != null) {
                    avatar.setAvatar(imageData, false);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. Any current gift and its timer are removed first. A duration of
     * zero or less stores the data but shows nothing.
     */
    public void setGift(byte[] data, int duration) {
        removeGift();

        giftData = data;

        if (duration <= 0)
            return;

        gift = GameAvatar.getGift(data);

        // Scales the gift to 20 by 20 units whatever its texture size; an 80-wide gift, for
        // example, gets scale 0.25.
        gift.setScaleX(20 / gift.getWidth());
        gift.setScaleY(20 / gift.getHeight());

        gift.setPosition(GIFT_POSITION_X, GIFT_POSITION_Y);

        addActor(gift);

        giftTimer = new Timer();
        // libGDX Timer delays are in seconds, so the int duration is the number of seconds before
        // the gift removes itself.
        giftTimer.scheduleTask(new Timer.Task() {
            public void run() {
                removeGift();
            }
        }, duration);
        giftTimer.start();
    }

    public void removeGift() {
        giftData = null;
        if (gift != null) {
            removeActor(gift);
            gift = null;
        }
        // Clearing the timer cancels the pending task, so a replaced gift's old timer cannot
        // remove the new one.
        if (giftTimer != null) {
            giftTimer.clear();
            giftTimer = null;
        }
    }

    /**
     * Builds but does not start a sequence: rakeLabel moves from rakePosition (stage coordinates)
     * to the stack label's corner, then a tween on this seat targets stack + amount. The caller
     * must start the returned timeline.
     */
    public Timeline rakeIn(final long amount, final Vector2 rakePosition) {

        // Converts the stack label's corner from player-panel space into this group's space, so it
        // matches the frame that rakeLabel is positioned in.
        final Vector2 localOrigin = playerPanel.localToAscendantCoordinates(this,
                        new Vector2(stackLabel.getX(), stackLabel.getY()));
        final Vector2 localPosition = stageToLocalCoordinates(rakePosition);

        rakeLabel.setPosition(localPosition.x, localPosition.y);

        Tween rakeTween = Tween.to(rakeLabel, 1, 500).target(localOrigin.x, localOrigin.y);
        rakeTween.setCallbackTriggers(TweenCallback.START | TweenCallback.END);
        rakeTween.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int arg0, BaseTween<?> arg1) {

                switch (arg0) {
                case TweenCallback.START:
                    // The amount is shown raw with String.valueOf while it moves, unlike the
                    // formatted stack and bet labels.
                    rakeLabel.setText(String.valueOf(amount));
                    rakeLabel.setVisible(true);
                    break;
                default:
                    rakeLabel.setVisible(false);
                    break;
                }
            }
        });

        Timeline timeline = Timeline.createSequence();
        timeline.push(rakeTween);

        Tween stackTween = Tween.to(PlayerView.this, 10, 500).target(stack + amount);
        timeline.push(stackTween);

        return timeline;
    }

    /**
     * Render-thread update with no animation. Zero hides the panel but keeps the old text.
     * Reapplying betColor only when the panel becomes visible keeps an earlier highlight while the
     * panel stays shown.
     */
    public void setBet(final long bet2) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                bet = bet2;

                if (bet2 == 0L) {
                    betPanel.setVisible(false);
                } else {
                    if (!betPanel.isVisible()) {
                        betPanel.setVisible(true);
                        betPanel.setColor(betColor);
                    }

                    betLabel.setText(StringUtility.formatDecimal(bet2, true, 1));
                }
            }
        });
    }

    /**
     * Unlike the one-argument form, this sets the bet field at once on the caller's thread. Zero
     * posts the hide and runs nextAction right away, possibly before the panel is hidden.
     */
    public void setBet(final long bet2, final long stack2, final boolean highlight, final Runnable nextAction) {
        bet = bet2;

        if (bet2 == 0L) {
            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    betLabel.setText("");
                    betPanel.setVisible(false);
                }
            });

            nextAction.run();
            return;
        }

        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                final Vector2 localOrigin = playerPanel.localToAscendantCoordinates(PlayerView.this,
                                new Vector2(stackLabel.getX(), stackLabel.getY()));

                rakeLabel.setPosition(localOrigin.x, localOrigin.y);

                // Inside the posted runnable the label is placed on the stack label and then moved
                // to the bet panel's corner.
                Tween rakeTween = Tween.to(rakeLabel, 1, 200).target(betPanel.getX(), betPanel.getY());
                rakeTween.setCallbackTriggers(TweenCallback.START | TweenCallback.END);
                rakeTween.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int arg0, BaseTween<?> arg1) {

                        switch (arg0) {
                        case TweenCallback.START:
                            betPanel.setVisible(true);
                            // The panel is shown and tinted when the movement starts, so the
                            // highlight is visible before the amount arrives.
                            setBetHighlight(highlight);
                            rakeLabel.setText(String.valueOf(bet2));
                            rakeLabel.setVisible(true);
                            break;
                        case TweenCallback.END:
                            rakeLabel.setVisible(false);
                            betLabel.setText(StringUtility.formatDecimal(bet2, true, 1));

                            // nextAction runs only once the flying label has arrived and the bet
                            // text is set.
                            nextAction.run();
                            break;
                        }
                    }
                });

                // A parallel timeline, so the stack tween toward stack2 runs alongside the label
                // movement, not after it.
                Timeline timeline = Timeline.createParallel();
                timeline.push(rakeTween);

                Tween stackTween = Tween.to(PlayerView.this, 10, 200).target(stack2);
                timeline.push(stackTween);

                timeline.start(game.tweenManager);
            }
        });
    }

    public void setBetHighlight(boolean highlight) {
        // Replaces the whole colour, alpha included, so the highlight is fully opaque and the base
        // tint is 0.8.
        betPanel.setColor(highlight ? betHighlightColor : betColor);
    }

    public long getBet() {
        return bet;
    }

    public void showAction(final String actionString) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                // The timeline runs fadeInTween to 1, an 800 pause, then fadeOutTween to 0, for
                // 600 + 800 + 600 = 2000 tween units in total.
                Timeline timeline = Timeline.createSequence();
                Tween fadeInTween = Tween.to(actionPanel, 4, 600).target(1);
                timeline.push(fadeInTween);

                timeline.pushPause(800);

                Tween fadeOutTween = Tween.to(actionPanel, 4, 600).target(0);
                timeline.push(fadeOutTween);

                // The text is set at START and cleared at COMPLETE, so the banner is never empty
                // while it is visible.
                timeline.setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE);

                timeline.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int arg0, BaseTween<?> arg1) {

                        switch (arg0) {
                        case TweenCallback.START:
                            actionLabel.setText(actionString);
                            break;
                        case TweenCallback.COMPLETE:
                            actionLabel.setText("");
                            break;
                        }
                    }
                });

                timeline.start(game.tweenManager);
            }
        });
    }

    public void preparePrompt() {
        prompt.prepare();

    }

    public void showPrompt(float timeoutSeconds) {
        prompt.prompt(timeoutSeconds);
    }

    public void hidePrompt() {
        // Hiding uses the same reset that clearSeat applies to the prompt.
        prompt.reset();
    }

}
