/*
 * Builds a full-screen overlay for the wheel bonus game: a title image and two panels that start
 * hidden and fully transparent. One panel is a general-info panel with a wrapped message and a
 * continue/spin-again button pair; the other is a dark bottom details panel with an image, header,
 * text, diamond cost and a no/yes button pair. Callers change texts through the setters, toggle
 * each panel's button pair, and show or hide a panel with fadeGeneralInfo or fadeDetails, which
 * run a tween toward 0 or 1 on game.tweenManager. One shared listener routes a touch on any button
 * to its click method, which shows the pressed sprite, locks that button briefly and reports the
 * choice to the WheelGame delegate as a boolean. Positions are laid out around this group's
 * origin, using plus or minus half the viewport size as the edges.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Align;

/**
 * Extends Group so the header and both panels move, draw and receive input together; its reported
 * size is the viewport, not the bounds of its children.
 */
public class WheelDetails extends Group {

    public final static String TAG = "WheelGame";

    /**
     * Y of the bottom edge of the general-info text container, below this group's origin.
     */
    private final static float GENERAL_INFO_Y = -210.0f;

    /**
     * Top of the details panel: the highlight strip's top edge sits here, and the dark background
     * fills from the viewport bottom up to the strip.
     */
    private final static float DETAILS_MAX_Y = -40.0f;
    /**
     * Dividing x in the details panel: the bomb image ends 5 units left of it, while the header
     * and the diamond's left edge line up just right of it.
     */
    private final static float DETAILS_ITEM_MAX_X = -30.0f;
    /**
     * Target on-screen widths that the details image and details diamond are scaled to, whatever
     * their texture size.
     */
    private final static float DETAILS_ITEM_SIZE = 100.0f;
    private final static float DETAILS_CURRENCY_SIZE = 30.0f;

    private final static float GENERAL_INFO_TEXT_WIDTH = 240.0f;

    /**
     * Target size of the success button backgrounds; with centres at ±62.5, the two 115-wide
     * buttons leave a 10-unit gap.
     */
    private final static float SUCCESS_BUTTON_WIDTH = 115.0f;
    private final static float SUCCESS_BUTTON_HEIGHT = 30.0f;
    private final static float SUCCESS_CURRENCY_SIZE = 15.0f;

    /**
     * Target size of the no/yes backgrounds; with centres at ±45, the two 80-wide buttons leave a
     * 10-unit gap.
     */
    private final static float INFO_BUTTON_WIDTH = 80.0f;
    private final static float INFO_BUTTON_HEIGHT = 25.0f;

    private final static int DETAILS_HEADER_SIZE = 20;
    private final static int DETAILS_TEXT_SIZE = 12;
    private final static int DETAILS_CURRENCY_TEXT_SIZE = 24;

    private final static int SUCCESS_BUTTON_TEXT_SIZE = 14;
    private final static int INFO_BUTTON_TEXT_SIZE = 14;

    /**
     * Supplies textures, colour sprites, the viewport size and the tweenManager that every fade
     * and press delay runs on.
     */
    private CrayfishGame game;

    /**
     * Receives the player's answers; each click method calls it right away, before the press
     * feedback ends.
     */
    private WheelGame.WheelGameDelegate delegate;

    private SpriteActor header;

    /**
     * Starts hidden at alpha 0 and is only revealed through fadeGeneralInfo.
     */
    private Group generalInfo;
    private SpriteActor generalInfoContainer;
    private DistanceFieldLabel generalInfoText;

    // Success only

    private Group buttonContinue;
    /**
     * Normal and pressed backgrounds are stacked in the same spot; the click method shows the
     * pressed one over the normal one for the press delay.
     */
    private SpriteActor buttonContinueBackground;
    private SpriteActor buttonContinueBackgroundPressed;
    private DistanceFieldLabel buttonContinueText;

    private Group buttonSpinAgain;
    private SpriteActor buttonSpinAgainBackground;
    private SpriteActor buttonSpinAgainBackgroundPressed;
    private DistanceFieldLabel buttonSpinAgainText;
    private SpriteActor buttonSpinAgainCurrency;
    private DistanceFieldLabel buttonSpinAgainAmount;

    /**
     * Like generalInfo, this panel starts hidden and transparent and is revealed through
     * fadeDetails.
     */
    private Group details;
    private SpriteActor detailsHightlight;
    private SpriteActor detailsBackground;
    private SpriteActor detailsImage;
    private DistanceFieldLabel detailsHeader;
    private DistanceFieldLabel detailsText;
    private SpriteActor detailsCurrency;
    private DistanceFieldLabel detailsAmount;

    // Failure only

    private Group buttonNo;
    private SpriteActor buttonNoBackground;
    private SpriteActor buttonNoBackgroundPressed;
    private DistanceFieldLabel buttonNoText;

    private Group buttonYes;
    private SpriteActor buttonYesBackground;
    private SpriteActor buttonYesBackgroundPressed;
    private DistanceFieldLabel buttonYesText;

    /**
     * Builds every actor once up front; later calls only change texts, visibility and alpha.
     * Children are added in draw order, so the header, added last, draws above both panels.
     */
    public WheelDetails(final CrayfishGame game, WheelGame.WheelGameDelegate delegate) {
        this.game = game;
        this.delegate = delegate;

        // Header

        header = new SpriteActor(game.getTexture("daily_bonus_title"));
        // Centres the header horizontally on the origin and puts its top edge 35 units below y =
        // viewportHeight/2.
        header.setPosition(-header.getWidth()/2.0f, game.getViewportHeight()/2.0f - header.getHeight() - 35.0f);

        // ---------------------------------------------------------------------
        // General info

        generalInfo = new Group();

        generalInfoContainer = new SpriteActor(game.getTexture("containers/txt_container"));
        generalInfoContainer.setPosition(-generalInfoContainer.getWidth()/2.0f, GENERAL_INFO_Y);
        generalInfo.addActor(generalInfoContainer);

        generalInfoText = new DistanceFieldLabel(game, "Langdon", 22.0f, Color.WHITE);
        // The label box starts at -120, so its 240 width is centred on x = 0; its y is 10 above
        // the container's vertical middle.
        generalInfoText.setPosition(-GENERAL_INFO_TEXT_WIDTH/2.0f, GENERAL_INFO_Y + generalInfoContainer.getHeight()/2.0f + 10.0f);
        generalInfoText.setAlignment(Align.center);
        // Wrapping within the 240 width lets long messages from setGeneralInfoText break across
        // lines instead of running past the container.
        generalInfoText.setWrap(true);
        generalInfoText.setWidth(GENERAL_INFO_TEXT_WIDTH);
        generalInfoText.setText("YOU'VE WON SOME CHIPS. SPIN AGAIN!");
        generalInfo.addActor(generalInfoText);

        buttonContinue = new Group();

        buttonContinueBackground = new SpriteActor(game.getTexture("buttons/gray_button"));
        // Scaling happens around the origin. With the origin at the texture centre and the
        // position at minus half the size, the scaled 115 by 30 background stays centred on the
        // button group's origin.
        buttonContinueBackground.setOrigin(buttonContinueBackground.getWidth()/2.0f, buttonContinueBackground.getHeight()/2.0f);
        buttonContinueBackground.setPosition(-buttonContinueBackground.getWidth()/2.0f, -buttonContinueBackground.getHeight()/2.0f);
        buttonContinueBackground.setScale(SUCCESS_BUTTON_WIDTH / buttonContinueBackground.getWidth(), SUCCESS_BUTTON_HEIGHT / buttonContinueBackground.getHeight());
        buttonContinue.addActor(buttonContinueBackground);

        buttonContinueBackgroundPressed = new SpriteActor(game.getTexture("buttons/gray_button_pressed"));
        buttonContinueBackgroundPressed.setOrigin(buttonContinueBackgroundPressed.getWidth()/2.0f, buttonContinueBackgroundPressed.getHeight()/2.0f);
        buttonContinueBackgroundPressed.setPosition(-buttonContinueBackgroundPressed.getWidth()/2.0f, -buttonContinueBackgroundPressed.getHeight()/2.0f);
        buttonContinueBackgroundPressed.setScale(SUCCESS_BUTTON_WIDTH / buttonContinueBackgroundPressed.getWidth(), SUCCESS_BUTTON_HEIGHT / buttonContinueBackgroundPressed.getHeight());
        // The pressed sprite covers the normal one and is shown only while continueClicked's delay
        // runs.
        buttonContinueBackgroundPressed.setVisible(false);
        buttonContinue.addActor(buttonContinueBackgroundPressed);

        buttonContinueText = new DistanceFieldLabel(game, "Langdon", SUCCESS_BUTTON_TEXT_SIZE, Color.WHITE);
        buttonContinueText.setPosition(0.0f, -2.0f);
        buttonContinueText.setAlignment(Align.center);
        buttonContinueText.setText("CONTINUE TO GAME");
        buttonContinue.addActor(buttonContinueText);

        // Centre at x = -62.5, the mirror of the spin-again button at 62.5.
        buttonContinue.setPosition(-62.5f, -170.0f);
        buttonContinue.addListener(buttonClick);
        // Both success buttons start hidden; setGeneralInfoButtonVisibility shows or hides them as
        // a pair.
        buttonContinue.setVisible(false);

        generalInfo.addActor(buttonContinue);

        buttonSpinAgain = new Group();

        buttonSpinAgainBackground = new SpriteActor(game.getTexture("buttons/teal_button"));
        buttonSpinAgainBackground.setOrigin(buttonSpinAgainBackground.getWidth()/2.0f, buttonSpinAgainBackground.getHeight()/2.0f);
        buttonSpinAgainBackground.setPosition(-buttonSpinAgainBackground.getWidth()/2.0f, -buttonSpinAgainBackground.getHeight()/2.0f);
        buttonSpinAgainBackground.setScale(SUCCESS_BUTTON_WIDTH / buttonSpinAgainBackground.getWidth(), SUCCESS_BUTTON_HEIGHT / buttonSpinAgainBackground.getHeight());
        buttonSpinAgain.addActor(buttonSpinAgainBackground);

        buttonSpinAgainBackgroundPressed = new SpriteActor(game.getTexture("buttons/teal_button_pressed"));
        buttonSpinAgainBackgroundPressed.setOrigin(buttonSpinAgainBackgroundPressed.getWidth()/2.0f, buttonSpinAgainBackgroundPressed.getHeight()/2.0f);
        buttonSpinAgainBackgroundPressed.setPosition(-buttonSpinAgainBackgroundPressed.getWidth()/2.0f, -buttonSpinAgainBackgroundPressed.getHeight()/2.0f);
        buttonSpinAgainBackgroundPressed.setScale(SUCCESS_BUTTON_WIDTH / buttonSpinAgainBackgroundPressed.getWidth(), SUCCESS_BUTTON_HEIGHT / buttonSpinAgainBackgroundPressed.getHeight());
        buttonSpinAgainBackgroundPressed.setVisible(false);
        buttonSpinAgain.addActor(buttonSpinAgainBackgroundPressed);

        buttonSpinAgainText = new DistanceFieldLabel(game, "Langdon", SUCCESS_BUTTON_TEXT_SIZE, Color.WHITE);
        // Left-aligned row inside the 115-wide button, whose edges are at ±57.5: the text starts
        // at -42.5, the diamond at 13.5 and the cost at 33.5.
        buttonSpinAgainText.setPosition(-42.5f, -2.0f);
        buttonSpinAgainText.setAlignment(Align.left);
        buttonSpinAgainText.setText("SPIN AGAIN");
        buttonSpinAgain.addActor(buttonSpinAgainText);

        buttonSpinAgainCurrency = new SpriteActor(game.getTexture("icons/diamond"));
        buttonSpinAgainCurrency.setPosition(13.5f, -buttonSpinAgainCurrency.getHeight()/2.0f);
        buttonSpinAgainCurrency.setOrigin(buttonSpinAgainCurrency.getWidth()/2.0f, buttonSpinAgainCurrency.getHeight()/2.0f);
        // Resizes the diamond to 15 by 15 around its centre, so its visible box is centred where
        // the unscaled texture would be.
        buttonSpinAgainCurrency.setScale(SUCCESS_CURRENCY_SIZE / buttonSpinAgainCurrency.getWidth(), SUCCESS_CURRENCY_SIZE / buttonSpinAgainCurrency.getHeight());
        buttonSpinAgain.addActor(buttonSpinAgainCurrency);

        buttonSpinAgainAmount = new DistanceFieldLabel(game, "Langdon", SUCCESS_BUTTON_TEXT_SIZE, Color.WHITE);
        buttonSpinAgainAmount.setPosition(33.5f, -2.0f);
        buttonSpinAgainAmount.setAlignment(Align.left);
        // Initial cost text; setSpinAgainCost replaces it.
        buttonSpinAgainAmount.setText("10");
        buttonSpinAgain.addActor(buttonSpinAgainAmount);

        buttonSpinAgain.setPosition(62.5f, -170.0f);
        buttonSpinAgain.addListener(buttonClick);
        buttonSpinAgain.setVisible(false);

        generalInfo.addActor(buttonSpinAgain);

        Color color = generalInfo.getColor();
        // Keeps the RGB but sets alpha to 0, so the panel starts fully transparent; it is also
        // invisible, so it is not drawn until a fade-in makes it visible.
        generalInfo.setColor(color.r, color.g, color.b, 0.0f);
        generalInfo.setVisible(false);
        addActor(generalInfo);

        // ---------------------------------------------------------------------
        // Details

        details = new Group();

        // A solid opaque strip requested at viewport width by 3; its top edge is placed on
        // DETAILS_MAX_Y.
        detailsHightlight = new SpriteActor(game.getColorSprite((int)game.getViewportWidth(),(int)3 , 229.0f/255.0f, 78.0f/255.0f, 48.0f/255.0f, 1.0f, true));
        detailsHightlight.setPosition(-detailsHightlight.getWidth()/2, DETAILS_MAX_Y - detailsHightlight.getHeight());
        details.addActor(detailsHightlight);

        // The height is viewportHeight/2 + DETAILS_MAX_Y - strip height, and the background is
        // placed at -viewportHeight/2, so it fills from the viewport bottom up to the strip. With
        // an 800-high viewport and a 3-high strip it is 357 high, spanning -400 to -43, at 0.8
        // opacity.
        detailsBackground = new SpriteActor(game.getColorSprite((int)game.getViewportWidth(), (int)(game.getViewportHeight()/2 + DETAILS_MAX_Y - detailsHightlight.getHeight()), 0.0f, 0.0f, 0.0f, 0.8f, true));
        detailsBackground.setPosition(-detailsBackground.getWidth()/2, -game.getViewportHeight()/2);
        details.addActor(detailsBackground);

        detailsImage = new SpriteActor(game.getTexture("icons/bomb"));
        detailsImage.setOrigin(detailsImage.getWidth()/2.0f, detailsImage.getHeight()/2.0f);
        // Because scaling is about the centre, the image's visible centre is its position plus
        // half its size. For a 3-high strip that gives x = -30 - 55 = -85 and y = -43 - 20 - 50 =
        // -113, so a 100-wide image spans -135 to -35.
        detailsImage.setPosition(DETAILS_ITEM_MAX_X - detailsImage.getWidth()/2.0f - 50.0f - 5.0f, DETAILS_MAX_Y - detailsHightlight.getHeight() - 20.0f - detailsImage.getHeight()/2.0f - 50.0f);
        // A single-argument scale is uniform, so the texture keeps its aspect ratio and only the
        // width is forced to 100.
        detailsImage.setScale(DETAILS_ITEM_SIZE / detailsImage.getWidth());
        details.addActor(detailsImage);

        detailsHeader = new DistanceFieldLabel(game, "Langdon", DETAILS_HEADER_SIZE, new Color(243.0f/255.0f, 61.0f/255.0f, 48.0f/255.0f, 1.0f));
        // Starts 5 units right of DETAILS_ITEM_MAX_X and 30 below the strip's bottom.
        detailsHeader.setPosition(DETAILS_ITEM_MAX_X + 5.0f, DETAILS_MAX_Y - detailsHightlight.getHeight() - 30.0f);
        detailsHeader.setAlignment(Align.left);
        detailsHeader.setText("IT'S GONNA BLOW!!!");
        details.addActor(detailsHeader);

        detailsText = new DistanceFieldLabel(game, "Langdon", DETAILS_TEXT_SIZE, Color.WHITE);
        // The base span is W/2 + 10, the room from DETAILS_ITEM_MAX_X to 20 short of the right
        // viewport edge. The label is 5/3 of that span wide and starts a third of it left of -25.
        // For a 480-wide viewport the span is 250, so the width is about 416.7 and x about -108.3.
        detailsText.setWidth((game.getViewportWidth()/2 - DETAILS_ITEM_MAX_X - 20.0f) * 5.0f/3.0f);
        detailsText.setPosition(DETAILS_ITEM_MAX_X + 5.0f - (game.getViewportWidth()/2 - DETAILS_ITEM_MAX_X - 20.0f)/3.0f, DETAILS_MAX_Y - detailsHightlight.getHeight() - 45.0f);
        detailsText.setWrap(true);
        // Anchors the wrapped text at the top left, so extra lines grow downward from the given y.
        detailsText.setAlignment(Align.top, Align.left);
        detailsText.setText("You've landed on a bomb. Defuse the bomb to try again, or give up and lose everything?".toUpperCase());
        details.addActor(detailsText);

        detailsCurrency = new SpriteActor(game.getTexture("icons/diamond"));
        detailsCurrency.setOrigin(detailsCurrency.getWidth()/2.0f, detailsCurrency.getHeight()/2.0f);
        // The visible centre lands at x = -30 + 15 = -15, so the 30-wide scaled icon spans -30 to
        // 0; its y centre is 120 below the strip's bottom.
        detailsCurrency.setPosition(DETAILS_ITEM_MAX_X - detailsCurrency.getWidth()/2.0f + DETAILS_CURRENCY_SIZE/2.0f, DETAILS_MAX_Y - detailsHightlight.getHeight() - 105.0f - detailsCurrency.getHeight()/2.0f - 15.0f );
        detailsCurrency.setScale(DETAILS_CURRENCY_SIZE / detailsCurrency.getWidth());
        details.addActor(detailsCurrency);

        detailsAmount = new DistanceFieldLabel(game, "Langdon", DETAILS_CURRENCY_TEXT_SIZE, Color.WHITE);
        // getX() is the unscaled position, so this x also depends on the diamond's texture width.
        // For a 30-wide texture it is 5, just right of the icon's scaled edge at 0.
        detailsAmount.setPosition(detailsCurrency.getX() + DETAILS_CURRENCY_SIZE + 5.0f, detailsCurrency.getY() + 10.0f);
        detailsAmount.setAlignment(Align.left);
        detailsAmount.setText("10");
        details.addActor(detailsAmount);

        buttonNo = new Group();

        buttonNoBackground = new SpriteActor(game.getTexture("buttons/gray_button"));
        buttonNoBackground.setOrigin(buttonNoBackground.getWidth()/2.0f, buttonNoBackground.getHeight()/2.0f);
        buttonNoBackground.setPosition(-buttonNoBackground.getWidth()/2.0f, -buttonNoBackground.getHeight()/2.0f);
        buttonNoBackground.setScale(INFO_BUTTON_WIDTH / buttonNoBackground.getWidth(), INFO_BUTTON_HEIGHT / buttonNoBackground.getHeight());
        buttonNo.addActor(buttonNoBackground);

        buttonNoBackgroundPressed = new SpriteActor(game.getTexture("buttons/gray_button_pressed"));
        buttonNoBackgroundPressed.setOrigin(buttonNoBackgroundPressed.getWidth()/2.0f, buttonNoBackgroundPressed.getHeight()/2.0f);
        buttonNoBackgroundPressed.setPosition(-buttonNoBackgroundPressed.getWidth()/2.0f, -buttonNoBackgroundPressed.getHeight()/2.0f);
        buttonNoBackgroundPressed.setScale(INFO_BUTTON_WIDTH / buttonNoBackgroundPressed.getWidth(), INFO_BUTTON_HEIGHT / buttonNoBackgroundPressed.getHeight());
        buttonNoBackgroundPressed.setVisible(false);
        buttonNo.addActor(buttonNoBackgroundPressed);

        buttonNoText = new DistanceFieldLabel(game, "Langdon", INFO_BUTTON_TEXT_SIZE, Color.WHITE);
        buttonNoText.setPosition(0.0f, -2.0f);
        buttonNoText.setAlignment(Align.center);
        buttonNoText.setText("NO");
        buttonNo.addActor(buttonNoText);

        // Centred 10 units above the viewport bottom and mirrored by buttonYes at +45. Unlike the
        // success buttons these start visible, but the whole details panel starts hidden.
        buttonNo.setPosition(-45.0f, -game.getViewportHeight()/2 + 10.0f);
        buttonNo.addListener(buttonClick);
        details.addActor(buttonNo);

        buttonYes = new Group();

        buttonYesBackground = new SpriteActor(game.getTexture("buttons/green_button"));
        buttonYesBackground.setOrigin(buttonYesBackground.getWidth()/2.0f, buttonYesBackground.getHeight()/2.0f);
        buttonYesBackground.setPosition(-buttonYesBackground.getWidth()/2.0f, -buttonYesBackground.getHeight()/2.0f);
        buttonYesBackground.setScale(INFO_BUTTON_WIDTH / buttonYesBackground.getWidth(), INFO_BUTTON_HEIGHT / buttonYesBackground.getHeight());
        buttonYes.addActor(buttonYesBackground);

        buttonYesBackgroundPressed = new SpriteActor(game.getTexture("buttons/green_button_pressed"));
        buttonYesBackgroundPressed.setOrigin(buttonYesBackgroundPressed.getWidth()/2.0f, buttonYesBackgroundPressed.getHeight()/2.0f);
        buttonYesBackgroundPressed.setPosition(-buttonYesBackgroundPressed.getWidth()/2.0f, -buttonYesBackgroundPressed.getHeight()/2.0f);
        buttonYesBackgroundPressed.setScale(INFO_BUTTON_WIDTH / buttonYesBackgroundPressed.getWidth(), INFO_BUTTON_HEIGHT / buttonYesBackgroundPressed.getHeight());
        buttonYesBackgroundPressed.setVisible(false);
        buttonYes.addActor(buttonYesBackgroundPressed);

        buttonYesText = new DistanceFieldLabel(game, "Langdon", INFO_BUTTON_TEXT_SIZE, Color.WHITE);
        buttonYesText.setPosition(0.0f, -2.0f);
        buttonYesText.setAlignment(Align.center);
        buttonYesText.setText("YES");
        buttonYes.addActor(buttonYesText);

        buttonYes.setPosition(45.0f, -game.getViewportHeight()/2 + 10.0f);
        buttonYes.addListener(buttonClick);
        details.addActor(buttonYes);

        Color color2 = details.getColor();
        // Same transparent, hidden start as generalInfo, so fadeDetails can bring it in from alpha
        // 0.
        details.setColor(color2.r, color2.g, color2.b, 0.0f);
        details.setVisible(false);

        addActor(details);

        // ---------------------------------------------------------------------

        addActor(header);
    }

    @Override
    public float getWidth() {
        // Reports the viewport size rather than the children's bounds, so any code sizing this
        // group sees a full-screen actor.
        return game.getViewportWidth();
    }

    @Override
    public float getHeight() {
        return game.getViewportHeight();
    }

    public void setGeneralInfoText(String text) {
        // The text is upper-cased before display; a null text throws NullPointerException, as in
        // the other setters.
        generalInfoText.setText(text.toUpperCase());
    }

    public void setSpinAgainCost(String cost) {
        buttonSpinAgainAmount.setText(cost.toUpperCase());
    }

    /**
     * Toggles both success buttons together without changing the panel's own visibility or alpha.
     */
    public void setGeneralInfoButtonVisibility(boolean visible) {
        buttonContinue.setVisible(visible);
        buttonSpinAgain.setVisible(visible);
    }

    /**
     * A fade-in makes the panel visible first so the tween can be seen; a fade-out leaves it
     * visible until the tween completes and then hides it. The tween is built inside postRunnable,
     * so it starts on the render thread on a later frame, with delay added on top.
     */
    public void fadeGeneralInfo(final boolean fadeOut, final float delay) {
        if (!fadeOut) {
            generalInfo.setVisible(true);
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The target is 0 for fadeOut and 1 otherwise, reached over 500 units of
                // game.tweenManager's clock after the given delay.
                Tween tween = Tween.to(generalInfo, 4, 500.0f).target(fadeOut ? 0.0f : 1.0f).delay(delay);
                tween.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // Only a fade-out changes visibility here, at COMPLETE; a fade-in relies
                        // on the setVisible(true) done before posting.
                        if (fadeOut) {
                            generalInfo.setVisible(false);
                        }
                    }
                }).setCallbackTriggers(TweenCallback.COMPLETE);
                tween.start(game.tweenManager);
            }
        });
    }

    public void setDetailsHeader(String text) {
        detailsHeader.setText(text.toUpperCase());
    }

    public void setDetailsText(String text) {
        detailsText.setText(text.toUpperCase());
    }

    public void setDetailsCost(String cost) {
        detailsAmount.setText(cost.toUpperCase());
    }

    public void setDetailsButtonVisibility(boolean visible) {
        buttonNo.setVisible(visible);
        buttonYes.setVisible(visible);
    }

    /**
     * Same flow as fadeGeneralInfo applied to the details panel, including the deferred start and
     * hide-on-complete for a fade-out.
     */
    public void fadeDetails(final boolean fadeOut, final float delay) {
        if (!fadeOut) {
            details.setVisible(true);
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween tween = Tween.to(details, 4, 500.0f).target(fadeOut ? 0.0f : 1.0f).delay(delay);
                tween.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        if (fadeOut) {
                            details.setVisible(false);
                        }
                    }
                }).setCallbackTriggers(TweenCallback.COMPLETE);
                tween.start(game.tweenManager);
            }
        });
    }

    /**
     * One listener is shared by all four buttons. getListenerActor is the group the listener was
     * added to, not the touched child sprite, so the identity checks match wherever inside a
     * button the touch lands.
     */
    private InputListener buttonClick = new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Group targetGroup = (Group)event.getListenerActor();
            if (targetGroup == buttonContinue) {
                continueClicked();
            } else if (targetGroup == buttonSpinAgain) {
                spinAgainClicked();
            } else if (targetGroup == buttonNo) {
                noClicked();
            } else if (targetGroup == buttonYes) {
                yesClicked();
            }
            // Returning true claims the touch for this listener even when no branch matched.
            return true;
        }
    };

    /**
     * Removing the listener first means taps on this button are ignored until the callback re-adds
     * it 250 tween units later, so a quick double tap cannot report twice. The delegate is told
     * false at once, without waiting for the press feedback to end.
     */
    public void continueClicked() {
        buttonContinue.removeListener(buttonClick);
        buttonContinueBackgroundPressed.setVisible(true);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Tween.call makes a callback-only tween that fires once after its delay; building
                // it inside postRunnable starts it on the render thread.
                BaseTween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        buttonContinue.addListener(buttonClick);
                        buttonContinueBackgroundPressed.setVisible(false);
                    }
                }).delay(250.0f);
                tween.start(game.tweenManager);
            }
        });

        delegate.onSpinAgainPrompt(false);
    }

    /**
     * Same press-lock sequence as continueClicked, but reports true to onSpinAgainPrompt.
     */
    public void spinAgainClicked() {
        buttonSpinAgain.removeListener(buttonClick);
        buttonSpinAgainBackgroundPressed.setVisible(true);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                BaseTween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        buttonSpinAgain.addListener(buttonClick);
                        buttonSpinAgainBackgroundPressed.setVisible(false);
                    }
                }).delay(250.0f);
                tween.start(game.tweenManager);
            }
        });

        delegate.onSpinAgainPrompt(true);
    }

    /**
     * Press-lock sequence on the no button, reporting false to onDefuseBombPrompt.
     */
    public void noClicked() {
        buttonNo.removeListener(buttonClick);
        buttonNoBackgroundPressed.setVisible(true);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                BaseTween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        buttonNo.addListener(buttonClick);
                        buttonNoBackgroundPressed.setVisible(false);
                    }
                }).delay(250.0f);
                tween.start(game.tweenManager);
            }
        });

        delegate.onDefuseBombPrompt(false);
    }

    /**
     * Press-lock sequence on the yes button, reporting true to onDefuseBombPrompt.
     */
    public void yesClicked() {
        buttonYes.removeListener(buttonClick);
        buttonYesBackgroundPressed.setVisible(true);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                BaseTween tween = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        buttonYes.addListener(buttonClick);
                        buttonYesBackgroundPressed.setVisible(false);
                    }
                }).delay(250.0f);
                tween.start(game.tweenManager);
            }
        });

        delegate.onDefuseBombPrompt(true);
    }

}
