/*
 * Builds a full-screen overlay shown after a wheel round, with a title, a fixed subtitle and a row
 * of spin-again, free-spin and continue buttons whose clicks are passed to the WheelGameDelegate.
 * The constructor loads sprites through the nested Textures cache only while build() runs, then
 * empties that cache in a finally block, so its static fields hold nothing once construction ends,
 * even if build() throws. Callers then set the title and respin cost. setFreeSpinButtonEnabled
 * shows or hides the free-spin button and re-places spin-again. Every button goes through
 * setUpButton, which swaps its normal and pressed sprites on touch and fires its action on
 * release.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;
import ata.crayfish.tween.ActorAccessor;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.util.Locale;

public class WheelPostGamePopup extends Group {
    static { Tween.registerAccessor(WheelPostGamePopup.class, new ActorAccessor());}

    /**
     * Callback that setUpButton runs when a button is released.
     */
    private interface Action {
        void fire();
    }

    /**
     * Static, lazily filled sprite cache that is usable only between init and cleanUp. Each getter
     * loads its sprite on the first request and returns the stored Sprite afterwards, so during
     * one build() both green buttons receive the same Sprite objects.
     */
    private static class Textures {
        static CrayfishGame game;
        static Sprite containerBg;
        static Sprite greenButtonBg;
        static Sprite greenButtonPressedBg;
        static Sprite grayButtonBg;
        static Sprite grayButtonPressedBg;
        static Sprite diamondIcon;

        static void init(CrayfishGame g) { game = g; }

        static Sprite containerBg() {
            if (containerBg == null) {
                containerBg = getTexture("containers/text_container_bg");
            }
            return containerBg;
        }

        static Sprite greenButtonBg() {
            if (greenButtonBg == null) {
                greenButtonBg = getTexture("buttons/green_button");
            }
            return greenButtonBg;
        }

        static Sprite greenButtonPressedBg() {
            if (greenButtonPressedBg == null) {
                greenButtonPressedBg = getTexture("buttons/green_button_pressed");
            }
            return greenButtonPressedBg;
        }

        static Sprite grayButtonBg() {
            if (grayButtonBg == null) {
                grayButtonBg = getTexture("buttons/gray_button");
            }
            return grayButtonBg;
        }

        static Sprite grayButtonPressedBg() {
            if (grayButtonPressedBg == null) {
                grayButtonPressedBg = getTexture("buttons/gray_button_pressed");
            }
            return grayButtonPressedBg;
        }

        static Sprite diamondIcon() {
            if (diamondIcon == null) {
                diamondIcon = getTexture("icons/diamond_large");
            }
            return diamondIcon;
        }

        /**
         * Throws IllegalStateException whenever game is null, which is the case before init or
         * after cleanUp; a getter called outside the constructor's try block fails here.
         */
        static Sprite getTexture(String path) {
            if (game != null) {
                return game.getTexture(path);
            }
            throw new IllegalStateException("Is not initialized");
        }

        /**
         * Resets every field including game, so the next popup's constructor must call init again
         * and reloads all sprites.
         */
        static void cleanUp() {
            containerBg = null;
            greenButtonBg = null;
            grayButtonBg = null;
            greenButtonPressedBg = null;
            grayButtonPressedBg = null;
            diamondIcon = null;
            game = null;
        }
    }

    private static final String FONT_NAME = "Langdon";

    private static final float TEXT_SIZE_BIG = 22f;
    private static final float TEXT_SIZE_SMALL = 14f;

    private static final float CONTAINER_HEIGHT = 150f;

    /**
     * Vertical offsets from the popup's origin: the title at +75, the subtitle at +55 and the
     * button group at -40.
     */
    private static final float TITLE_SHIFT_Y = 75f;
    private static final float SUBTITLE_SHIFT_Y = 55f;
    private static final float BUTTONS_CONTAINER_SHIFT_Y = -40f;

    private static final float GREEN_BUTTON_WIDTH = 120f;
    private static final float GREEN_BUTTON_HEIGHT = 60f;
    private static final float GRAY_BUTTON_WIDTH = 120f;
    private static final float GRAY_BUTTON_HEIGHT = 40f;
    private static final float GREEN_BUTTON_MARGIN = 10f;

    private static final float GREEN_BUTTON_ITEMS_SHIFT_TO_THE_TOP = 8f;
    private static final float GREEN_BUTTON_ITEMS_MARGIN = 1f;
    private static final float DIAMOND_ICON_SIZE = 30f;

    private static final Color TEXT_COLOR_WHITE = Color.WHITE;
    private static final Color TEXT_COLOR_YELLOW = new Color(0.98039216f, 0.972549f, 0.50980395f, 1f);

    private final CrayfishGame game;
    private final WheelGame.WheelGameDelegate delegate;

    private Label titleLabel;
    /**
     * Kept so setFreeSpinButtonEnabled can recompute the button row's y from the background's
     * unscaled height after build() has finished.
     */
    private Actor containerBg;
    private Actor spinAgainButton;
    private Actor freeSpinButton;

    private Label respinCostLabel;

    public WheelPostGamePopup(CrayfishGame game, WheelGame.WheelGameDelegate delegate) {
        this.game = game;
        this.delegate = delegate;

        // init must come before build() because every Textures getter throws without it; finally
        // guarantees cleanUp runs even if build() fails part-way.
        try {
            Textures.init(game);
            build();
        } finally {
            Textures.cleanUp();
        }

        // Overrides the setVisible(false) set in buildButtonsContainer, so a new popup starts with
        // both green buttons side by side.
        setFreeSpinButtonEnabled(true);
    }

    /**
     * Width and height report the viewport size rather than the bounds of the children.
     */
    @Override
    public float getWidth() {
        return game.getViewportWidth();
    }

    @Override
    public float getHeight() {
        return game.getViewportHeight();
    }

    /**
     * Uppercases before display; a null title throws NullPointerException.
     */
    public void setTitle(String title) {
        titleLabel.setText(title.toUpperCase());
    }

    public void setRespinCost(int respinCost) {
        // Formats, for example, 25 as "X25", replacing the "x10" text that build gives the label.
        respinCostLabel.setText(String.format(Locale.getDefault(), "X%d", respinCost));
    }

    public void setFreeSpinButtonEnabled(boolean enabled) {
        freeSpinButton.setVisible(enabled);
        // Enabled: x = -10 - 120 = -130, so spin-again spans -130 to -10, mirroring free-spin at
        // 10 to 130 with a 20-unit gap around 0. Disabled: x = -60, which centres the 120-wide
        // button. The y value repeats the row position used in buildButtonsContainer.
        spinAgainButton.setPosition(enabled ? -GREEN_BUTTON_MARGIN - GREEN_BUTTON_WIDTH : -GREEN_BUTTON_WIDTH / 2,
                (containerBg.getHeight() - CONTAINER_HEIGHT) / 2);
    }

    /**
     * Mutates the group's own Color in place. In scene2d a Group multiplies its children's draw
     * alpha by this value, so the whole popup fades together.
     */
    public void setAlpha(float alpha) {
        Color color = getColor();
        color.a = alpha;
        this.setColor(color);
    }

    private void build() {
        titleLabel = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_BIG, TEXT_COLOR_WHITE);
        titleLabel.setAlignment(Align.center);
        titleLabel.setPosition(0, TITLE_SHIFT_Y);
        addActor(titleLabel);

        DistanceFieldLabel subtitleLabel = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_SMALL, TEXT_COLOR_YELLOW);
        subtitleLabel.setAlignment(Align.center);
        subtitleLabel.setText("WIN MORE CHIPS WITH EACH SPIN!");
        subtitleLabel.setPosition(0, SUBTITLE_SHIFT_Y);
        addActor(subtitleLabel);

        Actor buttonsContainer = buildButtonsContainer();
        buttonsContainer.setPosition(0, BUTTONS_CONTAINER_SHIFT_Y);
        addActor(buttonsContainer);
    }

    private Actor buildButtonsContainer() {
        Group container = new Group();

        // The background is centred on the group's origin, then stretched vertically to
        // CONTAINER_HEIGHT. A 100-high texture, for example, gets a y scale of 1.5.
        SpriteActor containerBg = new SpriteActor(Textures.containerBg());
        this.containerBg = containerBg;
        containerBg.setPosition(-containerBg.getWidth() / 2, -containerBg.getHeight() / 2);
        containerBg.setScale(1, CONTAINER_HEIGHT / containerBg.getHeight());
        container.addActor(containerBg);

        // Every button's y is (texture height - 150) / 2. For a 100-high background that gives
        // -25.
        spinAgainButton = buildSpinAgainButton();
        spinAgainButton.setPosition(-GREEN_BUTTON_MARGIN - GREEN_BUTTON_WIDTH,
                (containerBg.getHeight() - CONTAINER_HEIGHT) / 2);
        container.addActor(spinAgainButton);

        freeSpinButton = buildFreeSpinButton();
        freeSpinButton.setPosition(GREEN_BUTTON_MARGIN, (containerBg.getHeight() - CONTAINER_HEIGHT) / 2);
        // Starts hidden; the constructor then makes it visible through
        // setFreeSpinButtonEnabled(true).
        freeSpinButton.setVisible(false);
        container.addActor(freeSpinButton);

        Actor continueButton = buildContinueButton();
        // Centres the 120-wide gray button horizontally and sets it 150/4 + 40/2 = 57.5 units
        // below the green buttons' y.
        continueButton.setPosition(-GRAY_BUTTON_WIDTH / 2, (containerBg.getHeight() - CONTAINER_HEIGHT) / 2
                - CONTAINER_HEIGHT / 4 - GRAY_BUTTON_HEIGHT / 2);
        container.addActor(continueButton);

        return container;
    }

    private Actor buildSpinAgainButton() {
        Group button = new Group();

        SpriteActor stateNormal = new SpriteActor(Textures.greenButtonBg());
        // With the origin at the bottom-left, scaling stretches the sprite up and to the right, so
        // it fills a 120x60 box starting at the button's own (0,0).
        stateNormal.setOrigin(0, 0);
        stateNormal.setScale(GREEN_BUTTON_WIDTH / stateNormal.getWidth(),
                GREEN_BUTTON_HEIGHT / stateNormal.getHeight());
        button.addActor(stateNormal);

        SpriteActor statePressed = new SpriteActor(Textures.greenButtonPressedBg());
        statePressed.setOrigin(0, 0);
        statePressed.setScale(GREEN_BUTTON_WIDTH / statePressed.getWidth(),
                GREEN_BUTTON_HEIGHT / statePressed.getHeight());
        statePressed.setVisible(false);
        button.addActor(statePressed);

        DistanceFieldLabel textLabel = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_SMALL, TEXT_COLOR_WHITE);
        textLabel.setAlignment(Align.center);
        textLabel.setWrap(true);
        textLabel.setWidth(GREEN_BUTTON_WIDTH);
        // Places the caption at 60/2 + 9 = 39, in the upper part of the 60-high button.
        textLabel.setPosition(0, GREEN_BUTTON_HEIGHT / 2 + 9);
        textLabel.setText("SPIN AGAIN");
        button.addActor(textLabel);

        SpriteActor diamondIcon = new SpriteActor(Textures.diamondIcon());
        // With the origin at the top-right corner, scaling keeps that corner fixed. The corner
        // sits at (60 - 1, 30 + 8 - 1) = (59, 37), so the 30x30 icon ends up spanning roughly x
        // 29–59 and y 7–37.
        diamondIcon.setOrigin(diamondIcon.getWidth(), diamondIcon.getHeight());
        diamondIcon.setPosition(GREEN_BUTTON_WIDTH / 2 - diamondIcon.getWidth() - GREEN_BUTTON_ITEMS_MARGIN,
                GREEN_BUTTON_HEIGHT / 2 - diamondIcon.getHeight() + GREEN_BUTTON_ITEMS_SHIFT_TO_THE_TOP - GREEN_BUTTON_ITEMS_MARGIN);
        diamondIcon.setScale(DIAMOND_ICON_SIZE / diamondIcon.getWidth(), DIAMOND_ICON_SIZE / diamondIcon.getHeight());
        button.addActor(diamondIcon);

        respinCostLabel = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_BIG, TEXT_COLOR_WHITE);
        respinCostLabel.setAlignment(Align.left);
        respinCostLabel.setWrap(true);
        // Left-aligned at x = 61, just right of the icon's edge at 59, with zero height so the
        // text lines up from y = 26.
        respinCostLabel.setHeight(0);
        respinCostLabel.setWidth(GREEN_BUTTON_WIDTH / 2);
        respinCostLabel.setPosition(GREEN_BUTTON_ITEMS_MARGIN + 60, GREEN_BUTTON_HEIGHT / 2 - 4);
        respinCostLabel.setText("x10");
        button.addActor(respinCostLabel);

        setUpButton(button, stateNormal, statePressed, new Action() {
            @Override
            public void fire() {
                onSpinAgainClick();
            }
        });

        return button;
    }

    private Actor buildFreeSpinButton() {
        Group button = new Group();

        SpriteActor stateNormal = new SpriteActor(Textures.greenButtonBg());
        stateNormal.setOrigin(0, 0);
        stateNormal.setScale(GREEN_BUTTON_WIDTH / stateNormal.getWidth(),
                GREEN_BUTTON_HEIGHT / stateNormal.getHeight());
        button.addActor(stateNormal);

        SpriteActor statePressed = new SpriteActor(Textures.greenButtonPressedBg());
        statePressed.setOrigin(0, 0);
        statePressed.setScale(GREEN_BUTTON_WIDTH / statePressed.getWidth(),
                GREEN_BUTTON_HEIGHT / statePressed.getHeight());
        statePressed.setVisible(false);
        button.addActor(statePressed);

        DistanceFieldLabel textLabel1 = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_SMALL, TEXT_COLOR_WHITE);
        textLabel1.setAlignment(Align.center);
        textLabel1.setWrap(true);
        // The label is twice the button's width and shifted left by 60, so its centre lands at x =
        // 60, the button's middle, and text wider than the button is not wrapped.
        textLabel1.setWidth(GREEN_BUTTON_WIDTH * 2);
        textLabel1.setPosition(-GREEN_BUTTON_WIDTH / 2, GREEN_BUTTON_HEIGHT / 2 + 9);
        textLabel1.setText("WATCH A VIDEO FOR");
        button.addActor(textLabel1);

        // Same zero-height, y = 26 baseline as the respin cost label, but centred across the
        // button's 120-unit width.
        DistanceFieldLabel textLabel2 = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_BIG, TEXT_COLOR_YELLOW);
        textLabel2.setAlignment(Align.center);
        textLabel2.setWrap(true);
        textLabel2.setHeight(0);
        textLabel2.setWidth(GREEN_BUTTON_WIDTH);
        textLabel2.setPosition(0, GREEN_BUTTON_HEIGHT / 2 - 4);
        textLabel2.setText("FREE SPIN");
        button.addActor(textLabel2);

        setUpButton(button, stateNormal, statePressed, new Action() {
            @Override
            public void fire() {
                onFreeSpinClick();
            }
        });

        return button;
    }

    private Actor buildContinueButton() {
        Group button = new Group();

        SpriteActor stateNormal = new SpriteActor(Textures.grayButtonBg());
        stateNormal.setOrigin(0, 0);
        stateNormal.setScale(GRAY_BUTTON_WIDTH / stateNormal.getWidth(),
                GRAY_BUTTON_HEIGHT / stateNormal.getHeight());
        button.addActor(stateNormal);

        SpriteActor statePressed = new SpriteActor(Textures.grayButtonPressedBg());
        statePressed.setOrigin(0, 0);
        statePressed.setScale(GRAY_BUTTON_WIDTH / statePressed.getWidth(),
                GRAY_BUTTON_HEIGHT / statePressed.getHeight());
        statePressed.setVisible(false);
        button.addActor(statePressed);

        DistanceFieldLabel textLabel = new DistanceFieldLabel(game, FONT_NAME, TEXT_SIZE_SMALL, TEXT_COLOR_WHITE);
        textLabel.setWrap(true);
        // Uses the same widened-label centring as the free-spin caption, placed at 40/2 + 2 = 22
        // on the 40-high gray button.
        textLabel.setWidth(GREEN_BUTTON_WIDTH * 2);
        textLabel.setHeight(0);
        textLabel.setPosition(-GREEN_BUTTON_WIDTH / 2, GRAY_BUTTON_HEIGHT / 2 + 2);
        textLabel.setAlignment(Align.center);
        textLabel.setText("CONTINUE TO GAME");
        button.addActor(textLabel);


        setUpButton(button, stateNormal, statePressed, new Action() {
            @Override
            public void fire() {
                onContinueToGameClick();
            }
        });

        return button;
    }

    /**
     * false tells the delegate the player declined another spin; onSpinAgainClick sends true
     * through the same method.
     */
    private void onContinueToGameClick() {
        delegate.onSpinAgainPrompt(false);
    }

    private void onSpinAgainClick() {
        delegate.onSpinAgainPrompt(true);
    }

    private void onFreeSpinClick() {
        delegate.onFreeSpinRequest();
    }

    /**
     * Shared press behaviour for all three buttons. The pressed sprite replaces the normal one
     * while a touch is held.
     */
    private static void setUpButton(final Actor button,
                                    final Actor stateNormal,
                                    final Actor statePressed,
                                    final Action onClick) {
        button.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button1) {
                // Returning false for a hidden button means scene2d never delivers the matching
                // touchUp, so no action fires.
                if (!button.isVisible()) {
                    return false;
                }

                stateNormal.setVisible(false);
                statePressed.setVisible(true);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // touchUp ignores x and y, so the action fires wherever the pointer is released,
                // as long as touchDown accepted the touch.
                stateNormal.setVisible(true);
                statePressed.setVisible(false);
                // A null action only restores the normal sprite; all three builders pass a
                // non-null Action.
                if (onClick != null) {
                    onClick.fire();
                }
            }
        });
    }
}
