/*
 * Shows a horizontal row of wheel-game prize slots, each with a container, a hidden red overlay, a
 * "?" label, a prize actor, a hidden collect button and a hidden floating amount label, plus a
 * banner above the row. Choices arrive through setNextPrize, which fills the first empty slot, and
 * setPrizeItem then places the actor and plays a reveal animation on the render thread. A revealed
 * bomb sets bombDanger, and showBombDanger then repeats a red flashing round until resolveBomb
 * clears the flag. What happens next depends on the defused flag: on defuse the bomb slot is
 * animated back to "?" and emptied by resetPrize; otherwise every prize turns into an explosion
 * and the delegate's onEndGame runs after a delay. All the per-slot lists are indexed by slot
 * number and share that index across every method.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.models.ItemInterface;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;

public class WheelPrizes extends Group {
    public static final String TAG = "WheelGame";

    /**
     * bombDanger keeps the flashing loop in bombDangerCallback running while true; defused starts
     * true and is only read once bombDanger has been cleared by resolveBomb.
     */
    private boolean bombDanger = false;
    private boolean defused = true;

    private float prizePadding = 15f;

    private float BUTTON_WIDTH = 55f;
    private float BUTTON_HEIGHT = 22f;
    private float TEXT_SHIFT = 20;

    /**
     * Overwritten on each constructor pass, so the value kept is the last prize label's scale;
     * resetPrize restores every label to it after a reveal has shrunk the font to
     * SMALL_PRIZE_FONT_SCALE.
     */
    private float ORIGINAL_FONT_SCALE_X = 0;
    private float ORIGINAL_FONT_SCALE_Y = 0;
    private float SMALL_PRIZE_FONT_SCALE = 0.8f;

    private float PRIZE_SIZE = 60;
    private float CHIP_SIZE = 40;

    /**
     * Each list gets exactly numPrizes entries in the constructor and is never resized, so an
     * index valid for one list is valid for all of them; prizes and prizeValues hold null for an
     * empty slot.
     */
    private ArrayList<Group> prizeGroups = new ArrayList<>();
    private ArrayList<SpriteActor> prizeContainers = new ArrayList<>();
    private ArrayList<SpriteActor> redContainers = new ArrayList<>();
    private ArrayList<Actor> prizes = new ArrayList<>();
    private ArrayList<DistanceFieldLabel> prizesText = new ArrayList<>();
    private ArrayList<WheelGameChoice> prizeValues = new ArrayList<>();
    private ArrayList<Group> collectButtons = new ArrayList<>();
    private ArrayList<DistanceFieldLabel> animatedText = new ArrayList<>();

    private CrayfishGame game;
    private WheelGame.WheelGameDelegate delegate;
    private int numPrizes;
    ImmutableMap<Integer, ItemInterface> itemsMap;

    private Group banner;
    private DistanceFieldLabel bannerText;

    /**
     * Finds the slot by looking up the touched group in collectButtons, so this one listener
     * instance can be shared by every collect group.
     */
    public InputListener collectListener = new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Group listenerActor = (Group)event.getListenerActor();
            final int index = collectButtons.indexOf(listenerActor);
            // A group that is not a collect button returns false, so scene2d does not treat the
            // touch as handled.
            if (index == -1) {
                return false;
            }

            collectButtons.get(index).setVisible(false);
            // A plain win shows its unformatted amount and a type-5 special shows nothing; any
            // other special keeps whatever text the label already held.
            if (prizeValues.get(index).getSpecials() == null || prizeValues.get(index).getSpecials().size() == 0) {
                animatedText.get(index).setText(String.valueOf(prizeValues.get(index).getWinAmount()));
            } else if (prizeValues.get(index).getSpecials().get(0).getType() == 5) {
                animatedText.get(index).setText("");
            }

            animatedText.get(index).setVisible(true);
            Tween chipTween = Tween.to(animatedText.get(index), 1, 1000);
            chipTween.target(0, 100);
            chipTween.setCallback(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    animatedText.get(index).setVisible(false);
                    // Resets the label to its start point for a later collect: container x plus
                    // half its width is the column centre, the same x the constructor used, and
                    // -BUTTON_HEIGHT + 8 gives y = -14.
                    animatedText.get(index).setPosition(prizeContainers.get(index).getX() + prizeContainers.get(index).getWidth() / 2,
                            -BUTTON_HEIGHT + 8);
                }
            });
            chipTween.setCallbackTriggers(TweenCallback.COMPLETE);
            chipTween.start(game.tweenManager);

            // Dims the slot to alpha 0.7 to mark it as collected; resetPrize sets alpha back to 1
            // before it clears the slot.
            Color startColor = prizeGroups.get(index).getColor();
            prizeGroups.get(index).setColor(startColor.r, startColor.g, startColor.b, 0.7f);

            return true;
        }
    };

    /**
     * Runs when the last filled slot finishes one flashing round of showBombDanger, so it runs
     * once per round and not once per slot.
     */
    private TweenCallback bombDangerCallback = new TweenCallback() {
        @Override
        public void onEvent(int i, BaseTween<?> baseTween) {
            // While the bomb is unresolved, another round is started, so the flashing repeats
            // about every 1000 ms until resolveBomb clears bombDanger.
            if (bombDanger) {
                showBombDanger();
            } else if (defused) {
                for (int i2 = 0; i2 < numPrizes; i2++) {
                    if (isBomb(i2)) {
                        resetPrize(i2);
                        return;
                    }
                }
            } else {
                // Not defused: every filled slot's red overlay is set fully opaque, and each bomb
                // slot gets its own explosion pulse.
                for (int i3 = 0; i3 < numPrizes; i3++) {
                    if (prizeValues.get(i3) == null) {
                        break;
                    }
                    Color startColor = redContainers.get(i3).getColor();
                    redContainers.get(i3).setColor(startColor.r, startColor.g, startColor.b, 1);
                    if (isBomb(i3)) {
                        final int bombIndex = i3;

                        final float originalScaleX = prizes.get(i3).getScaleX();
                        final float originalScaleY = prizes.get(i3).getScaleY();

                        // The timeline is built and started inside a posted runnable, so it is
                        // created on the render thread between frames rather than inside the
                        // running tween callback.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Explosion animation
                                Timeline sequence = Timeline.createSequence();

                                // Seven 80 ms steps alternate between 1.2 and 0.8 times the
                                // captured scale and end at 1.2, for 560 ms in total; with a
                                // captured scale of 0.5 the steps are 0.6, 0.4, 0.6, 0.4, 0.6,
                                // 0.4, 0.6.
                                Tween growPrize = Tween.to(prizes.get(bombIndex), 2, 80);
                                growPrize.target(originalScaleX * 1.2f, originalScaleY * 1.2f);
                                sequence.push(growPrize);
                                Tween shrinkPrize = Tween.to(prizes.get(bombIndex), 2, 80);
                                shrinkPrize.target(originalScaleX * 0.8f, originalScaleY * 0.8f);
                                sequence.push(shrinkPrize);

                                Tween growPrize2 = Tween.to(prizes.get(bombIndex), 2, 80);
                                growPrize2.target(originalScaleX * 1.2f, originalScaleY * 1.2f);
                                sequence.push(growPrize2);
                                Tween shrinkPrize2 = Tween.to(prizes.get(bombIndex), 2, 80);
                                shrinkPrize2.target(originalScaleX * 0.8f, originalScaleY * 0.8f);
                                sequence.push(shrinkPrize2);

                                Tween growPrize3 = Tween.to(prizes.get(bombIndex), 2, 80);
                                growPrize3.target(originalScaleX * 1.2f, originalScaleY * 1.2f);
                                sequence.push(growPrize3);
                                Tween shrinkPrize3 = Tween.to(prizes.get(bombIndex), 2, 80);
                                shrinkPrize3.target(originalScaleX * 0.8f, originalScaleY * 0.8f);
                                sequence.push(shrinkPrize3);

                                Tween growPrize4 = Tween.to(prizes.get(bombIndex), 2, 80);
                                growPrize4.target(originalScaleX * 1.2f, originalScaleY * 1.2f);
                                sequence.push(growPrize4);

                                // The explosion callback fires only when the whole pulse sequence
                                // completes.
                                sequence.setCallback(explosionCallback);
                                sequence.setCallbackTriggers(TweenCallback.COMPLETE);
                                sequence.start(game.tweenManager);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Plays the sound event, swaps each revealed prize for an explosion sprite, hides the prize
     * labels, then schedules the end of the game.
     */
    private TweenCallback explosionCallback = new TweenCallback() {
        @Override
        public void onEvent(int i, BaseTween<?> baseTween) {
            game.audio.startEventInstance("AviationThunder");
            // Empty slots are skipped; each filled slot's old actor is detached and its list entry
            // replaced so later code sees the explosion.
            for (int i3 = 0; i3 < numPrizes; i3++) {
                if (prizes.get(i3) == null) {
                    continue;
                }
                SpriteActor explosion = new SpriteActor(game.getTexture("icons/explosion"));
                explosion.setOrigin(explosion.getWidth() / 2, explosion.getHeight() / 2);
                explosion.setPosition(prizeContainers.get(i3).getX() + prizeContainers.get(i3).getWidth() / 2 - explosion.getWidth() / 2,
                        prizeContainers.get(i3).getY() + prizeContainers.get(i3).getHeight() / 2 - explosion.getHeight() / 2);
                // The scale is PRIZE_SIZE over the sprite height, so a 120-pixel-high texture is
                // drawn at 0.5, or 60 pixels.
                explosion.setScale(PRIZE_SIZE / explosion.getHeight());
                prizes.get(i3).remove();
                prizes.set(i3, explosion);
                prizeGroups.get(i3).addActor(explosion);

                Color startPrizeTextColor = prizesText.get(i3).getColor();
                prizesText.get(i3).setColor(startPrizeTextColor.r, startPrizeTextColor.g, startPrizeTextColor.b, 0);
            }

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Done with explosion animation
                    Tween cleanupTween = Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            delegate.onEndGame();
                        }
                    });
                    // onEndGame is called 2000 ms after the explosions appear, through the shared
                    // tween manager.
                    cleanupTween.delay(2000);
                    cleanupTween.start(game.tweenManager);
                }
            });
        }
    };

    /**
     * numPrizes must be at least 1, since the banner is placed from prizeContainers.get(0) after
     * the loop.
     */
    public WheelPrizes(CrayfishGame game, WheelGame.WheelGameDelegate delegate, int numPrizes, ImmutableMap<Integer, ItemInterface> itemsMap) {
        this.game = game;
        this.delegate = delegate;
        this.numPrizes = numPrizes;
        this.itemsMap = itemsMap;

        for (int i = 0; i < numPrizes; i++) {
            Group prizeGroup = new Group();

            // Centres the row around zero using integer division: with 5 slots the offsets are -2
            // to 2, and with 4 slots numPrizes / 2 is 2, so the offsets are -2 to 1.
            float adjustedY = i - (float)Math.floor(numPrizes / 2);

            SpriteActor prizeContainer = new SpriteActor(game.getTexture("containers/prize_container"));
            // Each container's left edge is its column centre minus half its width; with a width
            // of 100 and padding of 15, offset -2 gives 115 × -2 - 50 = -280.
            prizeContainer.setPosition((prizeContainer.getWidth() + prizePadding) * adjustedY - prizeContainer.getWidth() / 2, 0);
            prizeContainers.add(prizeContainer);
            prizeGroup.addActor(prizeContainer);

            SpriteActor redContainer = new SpriteActor(game.getTexture("containers/prize_red_container"));
            redContainer.setPosition((redContainer.getWidth() + prizePadding) * adjustedY - redContainer.getWidth() / 2, 0);
            Color startRedColor = redContainer.getColor();
            // The red overlay starts at alpha 0 and is only shown by the bomb-danger tweens and
            // the non-defused branch of bombDangerCallback.
            redContainer.setColor(startRedColor.r, startRedColor.g, startRedColor.b, 0);
            redContainers.add(redContainer);
            prizeGroup.addActor(redContainer);

            DistanceFieldLabel prizeText = new DistanceFieldLabel(game, "Langdon", 30f, Color.WHITE);
            prizeText.setPosition((redContainer.getWidth() + prizePadding) * adjustedY, redContainer.getHeight() / 2);
            prizeText.setAlignment(1);
            prizeText.setText("?");
            // Recorded before any reveal changes the scale, so resetPrize can restore it.
            ORIGINAL_FONT_SCALE_X = prizeText.getFontScaleX();
            ORIGINAL_FONT_SCALE_Y = prizeText.getFontScaleY();
            prizesText.add(prizeText);
            prizeGroup.addActor(prizeText);

            prizeGroups.add(prizeGroup);
            addActor(prizeGroup);

            Group collectGroup = new Group();
            SpriteActor collectButton = new SpriteActor(game.getTexture("buttons/green_button"));
            collectButton.setPosition((redContainer.getWidth() + prizePadding) * adjustedY - collectButton.getWidth() / 2, -collectButton.getHeight());
            collectButton.setOrigin(collectButton.getWidth() / 2, collectButton.getHeight());
            collectButton.setScale(BUTTON_WIDTH / collectButton.getWidth(), BUTTON_HEIGHT / collectButton.getHeight());
            collectGroup.addActor(collectButton);
            DistanceFieldLabel collectButtonText = new DistanceFieldLabel(game, "Langdon", 12f, Color.WHITE);
            collectButtonText.setPosition((redContainer.getWidth() + prizePadding) * adjustedY, -BUTTON_HEIGHT + 8);
            collectButtonText.setAlignment(1);
            collectButtonText.setText("COLLECT");
            collectGroup.addActor(collectButtonText);
            // The collect group starts hidden, and the listener hides it again after a touch.
            collectGroup.setVisible(false);
            collectGroup.addListener(collectListener);
            collectButtons.add(collectGroup);
            addActor(collectGroup);

            DistanceFieldLabel animatedChipText = new DistanceFieldLabel(game, "Langdon", 10f, Color.WHITE);
            animatedChipText.setPosition((redContainer.getWidth() + prizePadding) * adjustedY, -BUTTON_HEIGHT + 8);
            animatedChipText.setAlignment(1);
            animatedChipText.setText("500");
            animatedChipText.setVisible(false);
            animatedText.add(animatedChipText);
            addActor(animatedChipText);

            // Placeholders keep the lists the same length; setNextPrize looks for these nulls to
            // find the first free slot.
            prizes.add(null);
            prizeValues.add(null);
        }

        banner = new Group();
        SpriteActor ribbon = new SpriteActor(game.getTexture("containers/wheel_ribbon"));
        // The ribbon sits directly above the containers, starting at their height, and the banner
        // text is a further 22.5 above the ribbon's y.
        ribbon.setPosition(-ribbon.getWidth() / 2, prizeContainers.get(0).getHeight());
        banner.addActor(ribbon);
        bannerText = new DistanceFieldLabel(game, "Langdon", 20f, new Color(0.99607843f, 0.9882353f, 0.5137255f, 1.0f));
        bannerText.setPosition(0, ribbon.getY() + 22.5f);
        bannerText.setAlignment(1);
        bannerText.setText("SWIPE TO SPIN AND WIN!");
        banner.addActor(bannerText);
        addActor(banner);
    }

    /**
     * Flies a copy of every prize label toward a fixed point and then asks the delegate to refresh
     * the balance; all actors are created inside a posted runnable on the render thread.
     */
    public void animateFinalWinning() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The copies are made before the timeline is built so the parallel tweens have
                // targets; their text and position are only filled in once the 1500 ms delay has
                // passed.
                final ArrayList<DistanceFieldLabel> doubleText = new ArrayList<>();
                for (DistanceFieldLabel text : prizesText) {
                    DistanceFieldLabel newText = new DistanceFieldLabel(game, "Langdon", 30f, Color.WHITE);
                    newText.setAlignment(1);
                    newText.setFontScale(SMALL_PRIZE_FONT_SCALE);
                    newText.setVisible(false);
                    addActor(newText);
                    doubleText.add(newText);
                }

                Timeline sequence = Timeline.createSequence();

                sequence.delay(1500);

                // Each copy takes the label's text at that moment, so a reveal that finishes
                // during the delay is still copied.
                sequence.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        for (int i3 = 0; i3 < prizesText.size(); i3++) {
                            DistanceFieldLabel oldText = prizesText.get(i3);
                            DistanceFieldLabel newText = doubleText.get(i3);
                            newText.setPosition(oldText.getX(), oldText.getY());
                            newText.setText(oldText.getText());
                            newText.setVisible(true);
                        }
                    }
                }));

                // All copies move together to (-20, 270) over 500 ms.
                sequence.beginParallel();
                for (DistanceFieldLabel text : doubleText) {
                    Tween textTween = Tween.to(text, 1, 500);
                    textTween.target(-20, 270);
                    sequence.push(textTween);
                }
                sequence.end();

                // After the copies arrive they are removed from this group, and only then is the
                // delegate asked to update the balance.
                sequence.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        for (DistanceFieldLabel text : doubleText) {
                            removeActor(text);
                        }
                        delegate.onUpdateNavBarBalance();
                    }
                }));

                sequence.start(game.tweenManager);
            }
        });
    }

    /**
     * Reports the width of the slot row alone, without the banner: (container width + 15) ×
     * numPrizes, e.g. (100 + 15) × 5 = 575.
     */
    @Override
    public float getWidth() {
        if (prizeContainers.get(0) != null) {
            return (prizeContainers.get(0).getWidth() + prizePadding) * numPrizes;
        }
        else {
            return 0;
        }
    }

    /**
     * Puts the choice in the first empty slot; if every slot is filled the call does nothing, and
     * a slot that resetPrize is still animating counts as filled until its animation ends.
     */
    public void setNextPrize(WheelGameChoice item) {
        for (int i2 = 0; i2 < numPrizes; i2++) {
            if (prizeValues.get(i2) == null) {
                prizeValues.set(i2, item);
                if (item.getSpecials() == null || item.getSpecials().size() == 0) {
                    setPrizeItem(i2, new SpriteActor(game.getTexture("icons/top_bar_chips")), item);
                } else if (item.getSpecials().get(0).getType() == 4) { //bomb danger
                    setPrizeItem(i2, new SpriteActor(game.getTexture("icons/bomb")), item);
                } else { // items
                    // For item specials no actor is made here; the slot index, the choice and the
                    // value 102 go to the delegate instead.
                    delegate.onGetWheelItem(i2, 102, item);
                }
                break;
            }
        }
    }

    /**
     * Work is posted to the render thread, so by the time it runs the slot may have been cleared
     * or refilled.
     */
    public void setPrizeItem(final int index, final Actor item, final WheelGameChoice itemChoice) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Stops a late call from drawing an outdated actor into a slot that has since been
                // reset or given another choice.
                if (!itemChoice.equals(prizeValues.get(index))) { // skip if the slot now holds a different choice
                    return;
                }

                // A slot with no actor yet gets the full reveal animation; a slot that already had
                // one just swaps the actor in.
                boolean noPriorValue = true;
                if (prizes.get(index) != null) {
                    prizes.get(index).remove();
                    noPriorValue = false;
                }

                Color itemColor = item.getColor();
                // The new actor starts transparent; either the grow tween or the else branch below
                // raises its alpha.
                item.setColor(itemColor.r, itemColor.g, itemColor.b, 0);
                item.setOrigin(item.getWidth() / 2, item.getHeight() / 2);
                item.setPosition(prizeContainers.get(index).getX() + prizeContainers.get(index).getWidth() / 2 - item.getWidth() / 2,
                        prizeContainers.get(index).getY() + prizeContainers.get(index).getHeight() / 2 - item.getHeight() / 2 + 10f);
                // Scales the longer side to CHIP_SIZE: an 80 × 60 actor gets 40 / 80 = 0.5 and is
                // drawn at 40 × 30.
                if (item.getHeight() > item.getWidth()) {
                    item.setScale(CHIP_SIZE / item.getHeight());
                } else {
                    item.setScale(CHIP_SIZE / item.getWidth());
                }
                prizes.set(index, item);
                prizeGroups.get(index).addActor(item);

                // Build the prize text and start the reveal animation
                final String collectString;
                // The shown text is the formatted win amount for a plain win, "BOMB!" for a bomb,
                // and otherwise the balance gift of the item whose id is the first special's value
                // in itemsMap.
                if (prizeValues.get(index).getSpecials() == null || prizeValues.get(index).getSpecials().size() == 0) {
                    collectString = StringUtility.formatDecimal(prizeValues.get(index).getWinAmount(), true);
                } else if (prizeValues.get(index).getSpecials().get(0).getType() == 4) {
                    collectString = "BOMB!";
                } else {
                    collectString = StringUtility.formatDecimal(itemsMap.get(prizeValues.get(index).getSpecials().get(0).getValue()).getBalanceGift(), true);
                }

                // The label fades out over 800 ms, its text is swapped, then the actor and label
                // fade in together over 800 ms, and the prize actions run only after all of this
                // ends.
                if (noPriorValue) {
                    Timeline sequence = Timeline.createSequence();

                    final Tween tumbleTween = Tween.to(prizesText.get(index), 5, 800);
                    tumbleTween.target(0);
                    sequence.push(tumbleTween);

                    sequence.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            prizesText.get(index).setText(collectString);
                            // Moves the label down by TEXT_SHIFT; resetPrize moves it back up by
                            // the same amount, so every reveal must be followed by at most one
                            // reset to keep the label in place.
                            prizesText.get(index).setPosition(prizesText.get(index).getX(), prizesText.get(index).getY() - TEXT_SHIFT);
                            prizesText.get(index).setFontScale(SMALL_PRIZE_FONT_SCALE);
                        }
                    }));

                    sequence.beginParallel();
                    Tween growTween = Tween.to(prizes.get(index), 4, 800);
                    growTween.target(1);
                    sequence.push(growTween);
                    Tween textTween = Tween.to(prizesText.get(index), 5, 800);
                    textTween.target(1);
                    sequence.push(textTween);
                    sequence.end();

                    sequence.setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            resolvePrizeActions(index);
                        }
                    });
                    sequence.setCallbackTriggers(TweenCallback.COMPLETE);

                    sequence.start(game.tweenManager);
                } else {
                    // No animation on a swap: the actor becomes opaque at once, and the label text
                    // from the earlier reveal is left unchanged.
                    item.setColor(itemColor.r, itemColor.g, itemColor.b, 1);
                }
            }
        });
    }

    /**
     * Only a bomb triggers anything: it raises the flag and starts the first flashing round.
     */
    public void resolvePrizeActions(int index) {
        if (isBomb(index)) {
            bombDanger = true;
            showBombDanger();
        }
    }

    /**
     * Both flags are read by bombDangerCallback at the end of the current round, so the outcome
     * appears only after that round's 1000 ms finishes.
     */
    public void resolveBomb(boolean didDefuse) {
        defused = didDefuse;
        bombDanger = false;
    }

    /**
     * Builds one 1000 ms timeline per filled slot, stopping at the first empty slot, so slots must
     * be filled from index 0 with no gaps.
     */
    public void showBombDanger() {
        for (int i2 = 0; i2 < numPrizes; i2++) {
            if (prizeValues.get(i2) == null) {
                break;
            }
            Timeline sequence = Timeline.createSequence();
            // A bomb slot fades its red overlay in and out while its actor grows to 1.5 times its
            // scale and back; any other slot only fades its overlay.
            if (isBomb(i2)) {
                float originalScaleX = prizes.get(i2).getScaleX();
                float originalScaleY = prizes.get(i2).getScaleY();

                sequence.beginParallel();
                Tween showRedTween = Tween.to(redContainers.get(i2), 4, 500);
                showRedTween.target(1);
                sequence.push(showRedTween);
                Tween zoomInOutTween = Tween.to(prizes.get(i2), 2, 500);
                zoomInOutTween.target(originalScaleX * 1.5f, originalScaleY * 1.5f);
                sequence.push(zoomInOutTween);
                sequence.end();

                sequence.beginParallel();
                Tween hideRedTween = Tween.to(redContainers.get(i2), 4, 500);
                hideRedTween.target(0);
                sequence.push(hideRedTween);
                Tween zoomInOutTween2 = Tween.to(prizes.get(i2), 2, 500);
                zoomInOutTween2.target(originalScaleX, originalScaleY);
                sequence.push(zoomInOutTween2);
                sequence.end();
            } else {
                Tween tween3 = Tween.to(redContainers.get(i2), 4, 500);
                tween3.target(1);
                sequence.push(tween3);

                Tween tween4 = Tween.to(redContainers.get(i2), 4, 500);
                tween4.target(0);
                sequence.push(tween4);
            }

            // Only the last filled slot's timeline carries the callback, either because it is the
            // final slot or because the next one is empty.
            if (numPrizes == i2 + 1 || prizeValues.get(i2 + 1) == null) {
                sequence.setCallback(bombDangerCallback);
                sequence.setCallbackTriggers(TweenCallback.COMPLETE);
            }

            final Timeline timeline = sequence;
            // Each timeline is started from a posted runnable, so all slots in a round begin
            // together on the render thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    timeline.start(game.tweenManager);
                }
            });
        }
    }

    /**
     * Animates a slot back to "?" and empties it; a slot with no actor is left as it is.
     */
    public void resetPrize(final int index) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (prizes.get(index) == null) {
                    return;
                }

                // Undoes the 0.7 dimming applied by the collect listener.
                Color startPrizeColor = prizeGroups.get(index).getColor();
                prizeGroups.get(index).setColor(startPrizeColor.r, startPrizeColor.g, startPrizeColor.b, 1);

                Timeline sequence = Timeline.createSequence();

                sequence.beginParallel();
                Tween shrinkTween = Tween.to(prizes.get(index), 4, 800);
                shrinkTween.target(0);
                sequence.push(shrinkTween);
                Tween textTween = Tween.to(prizesText.get(index), 5, 800);
                textTween.target(0);
                sequence.push(textTween);
                sequence.end();

                sequence.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        prizesText.get(index).setText("?");
                        // Reverses the reveal: the text goes back to "?", moves up by TEXT_SHIFT
                        // and returns to the scale captured in the constructor, then fades back
                        // in.
                        prizesText.get(index).setPosition(prizesText.get(index).getX(), prizesText.get(index).getY() + TEXT_SHIFT);
                        prizesText.get(index).setFontScale(ORIGINAL_FONT_SCALE_X, ORIGINAL_FONT_SCALE_Y);
                    }
                }));

                Tween prizeTween = Tween.to(prizesText.get(index), 5, 800);
                prizeTween.target(1);
                sequence.push(prizeTween);

                // The actor and choice are cleared only when the whole 1600 ms sequence completes,
                // so setNextPrize cannot reuse the slot while it is still animating.
                sequence.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        prizes.get(index).remove();
                        prizes.set(index, null);
                        prizeValues.set(index, null);
                    }
                });
                sequence.setCallbackTriggers(TweenCallback.COMPLETE);

                sequence.start(game.tweenManager);
            }
        });
    }

    public void setBannerVisibility(boolean visible) {
        banner.setVisible(visible);
    }

    /**
     * The text is always shown in upper case.
     */
    public void setBannerText(String text) {
        bannerText.setText(text.toUpperCase());
    }

    /**
     * A slot is a bomb only when it holds a choice whose first special has type 4; empty slots and
     * plain wins return false, and index must be below numPrizes.
     */
    public boolean isBomb(int index) {
        return prizeValues.get(index) != null && prizeValues.get(index).getSpecials() != null &&
                prizeValues.get(index).getSpecials().size() != 0 && prizeValues.get(index).getSpecials().get(0).getType() == 4;
    }
}
