/*
 * Runs a two-phase "pick then catch" bonus game as a scene2d Group, driven by a slots delegate,
 * the bonus data and a FishingConfig. init builds every actor from the config and bonus data, and
 * startFishingGame arms the pick phase. A touch on a pick choice reveals how many choices the
 * player gets, then showAllPrizes and initMainPhase run, and an intro text timeline leads into
 * startMainPhase. Each touch in the main phase stops all motion, reveals that fish's prize and
 * adjusts the score, multipliers or remaining choices, then resumes after a delay until choices
 * run out, when endMainPhase leads to endFishingGame and resetValues. The per-tile lists
 * selectionData, selections, groups, specialPrizes and prizes share one index, and the
 * readyToChoose, mainPhase and stopping flags gate input and the looping tweens on
 * game.tweenManager.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.FishingConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.sprite.TextTile;
import ata.crayfish.casino.sprite.Tile;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.kollage.AnimationException;
import ata.kollage.Wardrobe;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

/**
 * Fishing bonus game.
 */
public class FishingGame extends Group {
    public static final String TAG = FishingGame.class.getCanonicalName();

    /**
     * The multiplier for the speed of the bonus objects
     */
    private static final float SPEED_FACTOR = 1.0f;

    /**
     *  Initial scale of a tile
     */
    private static final float TILE_INITIAL_SCALE = 0.3f;

    /**
     * Easing equation
     */
    private static final TweenEquation MOVEMENT_EQUATION = TweenEquations.easeNone;

    /**
     * The Crayfish game
     */
    private CrayfishGame game;

    /**
     * Delegate
     */
        private SlotsGame.SlotsGameDelegate delegate;

    /**
     * The round result
     */
    private BonusGameResult bonusGameResult;

    /**
     * The bonus game data
     */
    private BonusGameData bonusGameData;

    /**
     * The bonus game configuration.
     */
    private FishingConfig config;

    /**
     * The game background
     */
    private Actor background;

    /**
     * The panel with the number of choices remaining
     */
    private Actor panel;

    /**
     * Label at the top of the panel
     */
    private DistanceFieldLabel lblActionsRemaining;

    /**
     * The number of choices remaining
     */
    private Label txtActionsRemaining;

    /**
     * Special prize texture names, by special type
     */
    private ArrayList<ArrayList<String>> specialPrizeList = new ArrayList<>();

    /**
     * Groups for the fish tiles
     */
    private ArrayList<Group> groups = new ArrayList<>();

    /**
     * Pick choice data
     */
    private ArrayList<FishingConfig.PickChoice> pickChoiceData = new ArrayList<>();

    /**
     * All the pick choice wardrobes
     */
    private ArrayList<Wardrobe> pickChoices = new ArrayList<>();

    /**
     * All the pick choice prize tiles
     */
    private ArrayList<TextTile> pickChoicePrizes = new ArrayList<>();

    /**
     * Main phase tile data
     */
    private ArrayList<FishingConfig.Tile> selectionData = new ArrayList<>();

    /**
     * Main phase tile wardrobes
     */
    private ArrayList<Wardrobe> selections = new ArrayList<>();

    /**
     * Special prizes as tiles
     */
    private ArrayList<Tile> specialPrizes = new ArrayList<>();

    /**
     * Normal prizes as tiles
     */
    private ArrayList<TextTile> prizes = new ArrayList<>();

    /**
     * Background animations
     */
    private ArrayList<Animation> backgroundAnimations = new ArrayList<>();

    /**
     * If the replay tile has been selected
     */
    private boolean replaySelected = false;

    /**
     * Replay tile
     */
    private Tile replayTile = null;

    /**
     * Whether this is ready to choose
     */
    private boolean readyToChoose = false;

    /**
     * Whether the pick phase is over
     */
    private boolean mainPhase = false;

    /**
     * The current number of remaining choices
     */
    private int choicesRemaining = 0;

    /**
     * Multipliers
     */
    private ArrayList<Integer> multipliers = new ArrayList<>();

    /**
     * Current score (not the same as the win amount; multipliers are applied to it)
     */
    private long score;

    /**
     * Total multiplier
     */
    private long totalMultiplier;

    /**
     * Fish tiles are stopping
     */
    private boolean stopping = false;

    /**
     * The win label color as a {@link Color} object
     */
    private Color pickChoiceWinLabelTextColor = new Color();
    /**
     * Filled in init from the pick-choice config's label colour, with each 0–255 channel divided
     * by 255 and alpha fixed at 1.
     */
    private Color pickChoiceLabelTextColor = new Color();
    /**
     * Applied to a normal prize's label when its fish is picked in the main phase, replacing the
     * labelTextColor the label was created with.
     */
    private Color winLabelTextColor = new Color();
    /**
     * Starting colour for every prize label, every pick-choice prize label and the
     * choices-remaining number, set in init before any of those labels are built.
     */
    private Color labelTextColor = new Color();

    /**
     * The index of the main phase tile pre-selected by the bonus data.
     */
    private Integer preSelectedTileId;

    /**
     * The index of the pre-selected choice board tile, originating from the preSelectedTileId and scaled to the bounds
     * of the number of choice board tiles.  Should be assigned as a pre-win for one of the tile choices.
     */
    private Integer bonusPickChoiceId;
    /**
     * Set when the player picks the pick choice at bonusPickChoiceId; initMainPhase then nulls the
     * pre-selected tile in all four per-tile lists, so it never appears as a fish.
     */
    private boolean bonusPickChoiceSelected;
    /**
     * Full-screen opaque black sprite, created once in init. resetValues never removes it, so it
     * stays as the bottom child, and each new background is inserted just after it.
     */
    private Actor filler;

    /*
        Listens for player inputs on the choice wardrobes
     */
    public InputListener choice = new InputListener() {
        // One listener is shared by every pick-choice wardrobe and every main-phase wardrobe. The
        // touched wardrobe is found from getListenerActor, and true is returned only when a choice
        // is accepted.
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Touches are dropped while a reveal is pending (readyToChoose false) or once the game
            // is stopping. The delegate is marked dirty as soon as this gate passes, even if the
            // touch is then rejected below.
            if (readyToChoose && !stopping) {
                delegate.onBonusGameDirty();

                if (mainPhase) {
                    Wardrobe selection = (Wardrobe)event.getListenerActor();
                    // The position in selections is used as the index into selectionData, groups,
                    // specialPrizes and prizes too, because init fills all of them in ascending
                    // key order.
                    int selectionIndex = selections.indexOf(selection);

                    // Ignore actors that aren't selections
                    if (selectionIndex == -1) return false;

                    // ignore if already clicked
                    if (bonusGameResult.choiceId.contains(selectionIndex + 1)) return false;

                    // Blocks further touches until the delayed startMainPhase call sets
                    // readyToChoose again.
                    readyToChoose = false;

                    // Use up a choice
                    choicesRemaining--;
                    // Shows the decremented count at once. The second updateLayout below then
                    // reflects any multiplier or choice change from the prize.
                    updateLayout();
                    // Kills every tween on the shared manager, which freezes all fish where they
                    // are and stops the previous prize's drift. It also hides any prize still
                    // showing from an earlier pick.
                    pauseTiles();

                    // Record the choice (1-based)
                    bonusGameResult.choiceId.add(selectionIndex + 1);

                    // The reveal's completion listener hides this wardrobe. resumeTiles and
                    // showAllPrizes later use that hidden state to tell picked fish from unpicked
                    // ones.
                    runRevealAnimation(selectionIndex);

                    // Play tile select SFX, if available
                    if (selectionData.get(selectionIndex).getAudio() != null) {
                        game.audio.startEventInstance(selectionData.get(selectionIndex).getAudio());
                    }

                    // The special prize is checked first, so a choice that has both a special
                    // prize and a win amount shows only the special one, and its win amount is not
                    // added to score.
                    if (specialPrizes.get(selectionIndex) != null) {
                        Tile specialPrize = specialPrizes.get(selectionIndex);
                        // Places the prize where the fish group stopped when pauseTiles froze it.
                        specialPrize.setPosition(groups.get(selectionIndex).getX(), groups.get(selectionIndex).getY());
                        specialPrize.showReward(500, 100, 80);

                        // Based on special prize type, make changes to gameplay
                        String specialRevealSfx = config.getAudio().getRevealSpecial();
                        String endGameRevealSfx = config.getAudio().getRevealGameOver();
                        // The ids come from init's mapping of the bonus data specials. 100 and 101
                        // add a x2 or x3 multiplier, and 102 and 103 add 2 or 3 choices: with 1
                        // choice left, the pick drops it to 0, then 102 raises it to 2. 104 zeroes
                        // the choices and sets stopping, so startMainPhase goes to endMainPhase
                        // and the repeating motion callbacks stop restarting.
                        switch (specialPrizes.get(selectionIndex).id) {
                            case 100:
                                game.audio.startEventInstance(specialRevealSfx);
                                multipliers.add(2);
                                break;
                            case 101:
                                game.audio.startEventInstance(specialRevealSfx);
                                multipliers.add(3);
                                break;
                            case 102:
                                game.audio.startEventInstance(specialRevealSfx);
                                choicesRemaining += 2;
                                break;
                            case 103:
                                game.audio.startEventInstance(specialRevealSfx);
                                choicesRemaining += 3;
                                break;
                            case 104:
                                game.audio.startEventInstance(endGameRevealSfx);
                                choicesRemaining = 0;
                                stopping = true;
                                break;
                        }

                        // A highlighted prize is a replay prize. replaySelected keeps its replay
                        // cost at the end, and a copy of the highlight flies to the panel after
                        // 680 ms.
                        if (specialPrize.hasHighlight()) {
                            replaySelected = true;
                            animateBonusSelected(680f, specialPrize);
                        }
                    } else if (prizes.get(selectionIndex) != null) {
                        TextTile prize = prizes.get(selectionIndex);
                        prize.setPosition(groups.get(selectionIndex).getX(), groups.get(selectionIndex).getY());
                        prize.setLabelColor(winLabelTextColor);
                        prize.showReward(500, 100, 80);

                        if (prize.hasHighlight()) {
                            replaySelected = true;
                            animateBonusSelected(680f, prize);
                        }

                        // The prize tile's id is the choice's win amount cast to int in init.
                        // Multipliers are applied to this running score only in calculateWinnings.
                        score += prizes.get(selectionIndex).id;
                    }

                    updateLayout();

                    // After 1920 ms startMainPhase either resumes motion and input, or ends the
                    // game if no choices are left or stopping is set.
                    BaseTween<Tween> continueGame = Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            startMainPhase();
                        }
                    });
                    continueGame.delay(1920);
                    continueGame.start(game.tweenManager);

                    return true;
                } else {

                    // Pick phase: the touched fish sets how many choices the main phase grants.
                    Wardrobe selection = (Wardrobe)event.getListenerActor();
                    int selectionIndex = pickChoices.indexOf(selection);

                    // Ignore actors that aren't pick choices
                    if (selectionIndex == -1) return false;

                    // pickChoicePrizes has one tile per index up to the config's max tile count,
                    // each placed over the pick-choice group with the same index.
                    TextTile prize = pickChoicePrizes.get(selectionIndex);

                    readyToChoose = false;

                    // If selection matches bonusPickChoiceId, mark to add on to resulting choice lists
                    // when tables are revealed
                    if (bonusPickChoiceId != null && selectionIndex == bonusPickChoiceId) {
                        bonusPickChoiceSelected = true;
                        bonusGameResult.choiceId.add(preSelectedTileId + 1);
                    }

                    // Play the special choice SFX, falling back to the default special reveal,
                    // then the tile select SFX if available.
                    String specialRevealChoiceSfx = null;
                    if (config.getAudio() != null) specialRevealChoiceSfx = config.getAudio().getRevealSpecialChoice();
                    // The config's special-choice sound is used if present, otherwise this fixed
                    // event name, so a sound always plays here.
                    if (specialRevealChoiceSfx == null) specialRevealChoiceSfx = "BonusRevealSpecial";
                    game.audio.startEventInstance(specialRevealChoiceSfx);
                    if (pickChoiceData.get(selectionIndex).getAudio() != null) {
                        game.audio.startEventInstance(pickChoiceData.get(selectionIndex).getAudio());
                    }

                    runRevealAnimation(selectionIndex);

                    // Set the number of choices remaining
                    prize.setLabelColor(pickChoiceWinLabelTextColor);
                    prize.showReward(500, 100, 80);
                    // Plain pick prizes carry numChoices, and the mapped one carries numChoices
                    // plus extraChoices minus one. With numChoices 3 and extraChoices 2, picking
                    // it sets 4 choices.
                    choicesRemaining = (int)prize.id;

                    // Show that this is the selected prize
                    if (prize.hasHighlight()) {
                        replaySelected = true;
                        animateBonusSelected(680f, prize);
                    }

                    // Schedule main phase
                    Timeline continueGame = Timeline.createSequence();
                    continueGame.pushPause(1620);
                    continueGame.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            showAllPrizes();
                        }
                    }));
                    continueGame.pushPause(1500);
                    continueGame.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            initMainPhase();
                        }
                    }));
                    continueGame.start(game.tweenManager);

                    return true;
                }
            }

            // False when gated, so the touch is not treated as handled.
            return false;
        }
    };

    /**
     * Initializes this object
     */
    public FishingGame(SlotsGame.SlotsGameDelegate delegate){
        // Only the delegate is stored here. init must run before startFishingGame or any touch,
        // since game, config and every list are filled there.
        this.delegate = delegate;
    }

    /**
     * Once configuration is loaded and is ready to use, this should be called for instantiation of the game.
     */
    public void init(CrayfishGame game, BonusGameData bonusGameData, FishingConfig config)
            throws SlotsGame.BonusGameCreationException {

        // These must be assigned before resetValues, which reads bonusGameData's id to build the
        // new result.
        this.game = game;
        this.bonusGameData = bonusGameData;
        this.config = config;

        // Reset game values
        resetValues();

        // The filler is made once and reused on later inits, because resetValues does not remove
        // it.
        if (filler == null) {
            // Create the filler screen
            filler = new SpriteActor(game.getColorSprite(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0.0f, 0.0f, 0.0f, 1.0f));
            filler.setPosition(-filler.getWidth() / 2.0f, -filler.getHeight() / 2.0f);
            addActor(filler);
        }

        // Drops the previous background, whether the intro or the main-phase one, before adding
        // the intro image again.
        if (background != null) background.remove();

        // Fill the background with an introductory image
        Sprite bgTexture = game.getTexture("bonus_bg_intro");
        // A missing texture is only recorded as an error. The collected errors are shown at the
        // end of init.
        if (bgTexture == null) delegate.addAnimationError( new AnimationException(2, "bonus_bg_intro"));
        else {
            background = new SpriteActor(bgTexture);
            background.setPosition(-background.getWidth() / 2.0f, -background.getHeight() / 2.0f);
            addActor(background);
        }

        // Create the background animations
        for (FishingConfig.BackgroundAnimation data : config.getBackgroundAnimations()) {
            try {
                // One animation is built per configured background animation. A failure is
                // recorded and skipped, so the others still load.
                final Animation backgroundAnimation = new Animation(data.getName(), Collections.<String>emptySet(), Collections.<String, Integer>emptyMap());
                backgroundAnimation.addListener(new Animation.KollageListener() {
                    @Override
                    public void animationEvent(String name, String[] payload) {
                        // The payload's first element is the audio event name to fire once.
                        if ("playSound".equals(name)) game.audio.startEventOneShot(payload[0]);
                    }

                    @Override
                    public void animationComplete() {
                        // Nothing to do
                    }
                });
                // Config coordinates are moved by the same fixed offsets as the pick-choice groups
                // below, so both use one coordinate shift.
                backgroundAnimation.setX(data.getxPos() - 160 + 40);
                backgroundAnimation.setY(data.getyPos() - 235 + 40);
                // Starting and then pausing at once loads and places the animation but keeps it
                // still. initMainPhase adds it to the stage, and resumeTiles shows and resumes it.
                backgroundAnimation.play(data.getRepeat(), !data.getBackward());
                backgroundAnimation.pause();
                backgroundAnimations.add(backgroundAnimation);
            } catch (AnimationException e) {
                delegate.addAnimationError(e);
            }
        }

        // Used for cycling order in for loop
        int count = 0;

        // Create the pick choice tiles
        for (int i : new TreeSet<Integer>(config.getPickChoices().getTiles().keySet())) {
            // Iterating a TreeSet of the keys gives ascending key order, so the list position
            // follows the key order rather than the map's own order. count tracks that position.
            pickChoiceData.add(config.getPickChoices().getTiles().get(i));

            Group fish = new Group();
            Wardrobe animation = new Wardrobe();

            fish.setPosition(pickChoiceData.get(count).getxPos() - 160 + 40, pickChoiceData.get(count).getyPos() - 235 + 40);

            // pickChoices and groups grow together, so index i means the same pick choice in both.
            // The wardrobe stays empty until startFishingGame plays its idle animation.
            pickChoices.add(animation);
            groups.add(fish);

            fish.addActor(animation);
            addActor(fish);

            count++;
        }

        // Convert color attributes of labels to a color object
        pickChoiceWinLabelTextColor.set(
                config.getPickChoices().getWinLabelTextColor().get(0) / 255f,
                config.getPickChoices().getWinLabelTextColor().get(1) / 255f,
                config.getPickChoices().getWinLabelTextColor().get(2) / 255f, 1);

        pickChoiceLabelTextColor.set(
                config.getPickChoices().getLabelTextColor().get(0) / 255f,
                config.getPickChoices().getLabelTextColor().get(1) / 255f,
                config.getPickChoices().getLabelTextColor().get(2) / 255f, 1);

        // Create the tile wardrobes for the main phase
        for (int i : new TreeSet<Integer>(config.getTiles().keySet())) {
            // Main-phase tile data is stored in ascending key order, the same order used for the
            // bonus choices below, which keeps the per-tile lists aligned.
            selectionData.add(config.getTiles().get(i));
            // Motion animations are loaded in the main phase
            Wardrobe animation = new Wardrobe();
            selections.add(animation);
        }

        // Each config entry is array-like text: brackets and quotes are stripped, it is split on
        // commas, and extensions are dropped. For example, ["a.png","b.png"] becomes a and b.
        // Inner empty entries are kept as "" so that positions match special values, but Java's
        // split drops trailing empty strings. The outer list is indexed by special type further
        // down.
        if (config.getSpecialPrizes() != null) {
            for (String list : config.getSpecialPrizes()) {
                specialPrizeList.add(new ArrayList<String>());
                for (String prize : list.replace("[", "").replace("]", "").replace("\"","").split(",")) {
                    if (prize.isEmpty()) specialPrizeList.get(specialPrizeList.size() - 1).add("");
                    else specialPrizeList.get(specialPrizeList.size() - 1).add(stripExtension(prize));
                }
            }
        }

        // Convert RGB to a Color
        winLabelTextColor.set(
                config.getWinLabelTextColor().get(0) / 255f,
                config.getWinLabelTextColor().get(1) / 255f,
                config.getWinLabelTextColor().get(2) / 255f, 1);

        // Convert RGB to a Color
        labelTextColor.set(
                config.getLabelTextColor().get(0) / 255f,
                config.getLabelTextColor().get(1) / 255f,
                config.getLabelTextColor().get(2) / 255f, 1);

        // Parse bonus data
        choicesRemaining = bonusGameData.getNumChoices().get(1);
        // The bonus choices under key 1, the same key used for numChoices just above.
        ImmutableMap<Integer, ? extends BonusGameData.BonusGameChoice> choices = bonusGameData.getChoices(1);

        // Extra choices granted by the pre-selected tile
        int extraChoices = 0;

        // Each choice, in ascending key order, adds exactly one element to specialPrizes and one
        // to prizes, a tile or null. This keeps both lists aligned with selectionData.
        for (int i : new TreeSet<Integer>(choices.keySet())) {
            if (choices.get(i).getSpecials().isEmpty()) specialPrizes.add(null);
            else {
                BonusGameData.BonusGameChoiceSpecial firstSpecial = choices.get(i).getSpecials().get(0);

                // Only the first special decides the prize
                BonusGameData.BonusGameChoiceSpecial special = firstSpecial;
                boolean highlightPrize = false;
                // A second special of type 6 marks the special prize for the replay highlight and
                // sets the bonus data's replay cost to that special's value.
                if (choices.get(i).getSpecials().size() > 1){
                    highlightPrize = choices.get(i).getSpecials().get(1).getType() == 6;
                    if (highlightPrize) {
                        bonusGameData.setReplayCost(choices.get(i).getSpecials().get(1).getValue());
                    }
                }

                int prizeID = 0;

                // Mapping from the first special: type 1 with value 2 or 3 gives 100 or 101, type
                // 2 with value 2 or 3 gives 102 or 103, and type 3 with value 1 gives 104. Any
                // other combination leaves 0, which stores null.
                if (special.getType() == 1){
                    if (special.getValue() == 2) prizeID = 100;
                    else if (special.getValue() == 3) prizeID = 101;
                } else if (special.getType() == 2) {
                    // Mark which tile was pre-chosen in the choice phase
                    preSelectedTileId = i - 1;

                    if (special.getValue() == 2) {
                        prizeID = 102;
                        extraChoices = 2;
                    } else if (special.getValue() == 3) {
                        prizeID = 103;
                        extraChoices = 3;
                    }
                } else if (special.getType() == 3){
                    if (special.getValue() == 1){
                        prizeID = 104;
                    }
                }

                if (prizeID != 0) {
                    Tile specialPrizeTile = new Tile(game, prizeID);

                    // Get the special prizes from the config file for this screen
                    List<String> specialPrizes = specialPrizeList.get(special.getType());
                    Sprite specialPrizeTexture = game.getTexture("bonus_tiles/" + specialPrizes.get(Math.min(special.getValue(), specialPrizes.size() - 1)));

                    if (specialPrizeTexture == null){
                        delegate.addAnimationError(new AnimationException(2, specialPrizes.get(Math.min(special.getValue(), specialPrizes.size() - 1))));
                    } else {
                        specialPrizeTile.setSprite(specialPrizeTexture);
                    }

                    if (highlightPrize) specialPrizeTile.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
                    // Starts small and hidden. showAllPrizes later sets scale 1 before showing it.
                    specialPrizeTile.setScale(TILE_INITIAL_SCALE);
                    specialPrizeTile.setVisible(false);

                    this.specialPrizes.add(specialPrizeTile);
                } else {
                    specialPrizes.add(null);
                }
            }

            // Only a non-zero win amount gets a normal prize tile. Its id holds the amount for
            // scoring.
            if (choices.get(i).getWinAmount() != 0) {
                TextTile tile = new TextTile(game, (int)choices.get(i).getWinAmount());
                // Each label builds its own BitmapFont from the MiniGame font file and texture.
                Label label = new Label("", new Label.LabelStyle(new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), game.getTexture("fonts/MiniGame"), false), labelTextColor));
                label.setFontScale(0.4f);
                tile.setLabel(label);
                // Highlight prizes that grant a replay
                if (!choices.get(i).getSpecials().isEmpty()) {
                    // A first special of type 6 marks a replay win. Every such choice overwrites
                    // the replay cost, so the last one in key order decides it.
                    if (choices.get(i).getSpecials().get(0).getType() == 6){
                        tile.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
                        // The replay cost is overwritten by every choice whose first special is a
                        // replay, so the last such choice in key order decides it.
                        bonusGameData.setReplayCost(choices.get(i).getSpecials().get(0).getValue());
                    }
                }
                tile.setVisible(false);
                prizes.add(tile);
            } else {
                prizes.add(null);
            }
        }

        // Maps the pre-selected main tile onto a pick choice. For example, tile index 12 with 5
        // pick tiles gives 2.
        if (preSelectedTileId != null) bonusPickChoiceId = preSelectedTileId % config.getPickChoices().getMaxNumTiles();

        // Each pick prize is placed on groups.get(i), so the max tile count must not exceed the
        // number of pick-choice groups built above.
        for (int i = 0; i < config.getPickChoices().getMaxNumTiles(); i++) {
            final TextTile tile;
            // The pick choice mapped from the pre-selected tile also shows its extra choices
            if (bonusPickChoiceId != null && i == bonusPickChoiceId) {
                // For example, with 5 base choices and 3 extra choices, this tile shows 7.
                tile = new TextTile(game, choicesRemaining + extraChoices - 1);
                // The mapped pick choice also gets the replay highlight when the pre-selected
                // tile's special prize carries one.
                if (specialPrizes.get(preSelectedTileId) != null && specialPrizes.get(preSelectedTileId).hasHighlight()) {
                    tile.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
                }
            } else {
                tile = new TextTile(game, choicesRemaining);
            }

            Label label = new Label("", new Label.LabelStyle(new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), game.getTexture("fonts/MiniGame"), false), labelTextColor));
            label.setFontScale(0.5f);
            tile.setLabel(label);

            tile.setPosition(groups.get(i).getX(), groups.get(i).getY());
            tile.setVisible(false);

            pickChoicePrizes.add(tile);
        }

        // Add the panel for the main choice phase
        Sprite panelTexture = game.getTexture("bonus_panel");
        // Without the panel texture, a bare Actor stands in. It is never added to the group, but
        // the later position and visibility calls on it still work.
        if (panelTexture == null){
            delegate.addAnimationError(new AnimationException(2, "bonus_panel"));
            panel = new Actor();
        } else {
            // Add this actor now and hide it
            panel = new SpriteActor(panelTexture);
            // Places the panel at the bottom-right corner in the centred coordinates, 10 units in
            // from each edge: x is half the width minus the panel width minus 10, and y is 10
            // minus half the height.
            panel.setX(game.getViewportWidth() / 2.0f - panel.getWidth() - 10);
            panel.setY(10 - game.getViewportHeight() / 2.0f);
            panel.setVisible(false);
            addActor(panel);
        }

        lblActionsRemaining = new DistanceFieldLabel(game, "Mission-Gothic", 14, Color.BLACK);
        lblActionsRemaining.setPosition(panel.getX() + panel.getWidth() / 2.0f, panel.getY() + panel.getHeight() - 20);
        lblActionsRemaining.setAlignment(Align.center);
        // The heading is built from the config's choice type name plus " remaining:".
        String lblActionsRemainingText = config.getChoiceTypeName()+" remaining:"; //Text changes depending on Choices available. Ex: "Picks remaining:"
        lblActionsRemaining.setText(lblActionsRemainingText);
        lblActionsRemaining.setVisible(false);
        addActor(lblActionsRemaining);

        // "hidden" label to indicate the number of choices the player has remaining
        txtActionsRemaining = new Label("", new Label.LabelStyle(new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), game.getTexture("fonts/MiniGame"), false), labelTextColor));
        txtActionsRemaining.setFontScale(0.5f);
        // Placed 17.5 units below the heading and centred, showing choicesRemaining as set by
        // updateLayout and initMainPhase.
        txtActionsRemaining.setPosition(lblActionsRemaining.getX(), lblActionsRemaining.getY() - 17.5f);
        txtActionsRemaining.setAlignment(Align.center);
        txtActionsRemaining.setVisible(false);
        addActor(txtActionsRemaining);

        // Sends the starting score of 0 and multiplier of 1 to the delegate.
        updateLayout();

        delegate.showAnimationErrors();
    }

    /**
     * Starts the fishing game
     */
    public void startFishingGame() {
        // Start the pick choice idle animations
        for (Wardrobe wardrobe : pickChoices) {
            try {
                // The wardrobe's data is found through its position in pickChoices, which matches
                // pickChoiceData. A failure is recorded and that fish gets no hit area or
                // listener.
                wardrobe.playAnimation(pickChoiceData.get(pickChoices.indexOf(wardrobe)).getIdleAnimation(), Collections.<String> emptySet(), Collections.<String, Integer> emptyMap(), true, true);
                // A fully transparent sprite the size of the animation, centred on it, gives the
                // wardrobe a touchable area for the choice listener.
                Actor a = new SpriteActor(game.getColorSprite((int) wardrobe.getAnimationWidth(), (int) wardrobe.getAnimationHeight(), 0, 0, 0, 0)); // transparent actor for touch detection
                a.setPosition(-a.getWidth() / 2.0f, -a.getHeight() / 2.0f);
                wardrobe.addActor(a);
                wardrobe.addListener(choice);
            } catch (AnimationException e) {
                delegate.addAnimationError(e);
            }
        }

        for (TextTile tile : pickChoicePrizes) {
            // Putting the prize tiles just after the background puts them behind the pick-choice
            // groups added in init, so they show once the fish hide.
            addActorAfter(background, tile);
        }

        readyToChoose = true;

        delegate.showAnimationErrors();
    }

    /**
     * Starts the main phase of the game
     */
    public void initMainPhase() {
        // Clean up old stuff
        for (Wardrobe wardrobe : pickChoices) {
            // Tears down the pick-phase actors. groups is cleared so the same list can hold the
            // main-phase fish groups.
            wardrobe.stopAnimation();
            wardrobe.clear();
            wardrobe.remove();
        }
        for (TextTile tile : pickChoicePrizes) {
            tile.remove();
        }
        for (Group group : groups) {
            group.clear();
            group.remove();
        }
        groups.clear();
        background.remove();

        // Fill the background with a game image
        Sprite bgTexture = game.getTexture("bonus_bg");
        if (bgTexture == null) delegate.addAnimationError( new AnimationException(2, "bonus_bg"));
        else {
            background = new SpriteActor(bgTexture);
            background.setPosition(-background.getWidth() / 2.0f, -background.getHeight() / 2.0f);
            // The main background goes just above the filler, so everything added afterwards draws
            // over it.
            addActorAfter(filler, background);
        }

        // Reveal panel
        panel.setVisible(true);
        lblActionsRemaining.setVisible(true);
        txtActionsRemaining.setText(String.valueOf(choicesRemaining));
        txtActionsRemaining.setVisible(true);

        // If there was a prechosen tile, cleanup the initial tile on the lane
        if (bonusPickChoiceSelected) {
            selectionData.set(preSelectedTileId, null);
            selections.set(preSelectedTileId, null);
            specialPrizes.set(preSelectedTileId, null);
            prizes.set(preSelectedTileId, null);
        }

        // Create the fish and their motion animations
        int count = 0;
        for (FishingConfig.Tile data : selectionData) {
            if (data == null) {
                // A null placeholder keeps groups aligned with selectionData. Later loops skip
                // null groups.
                groups.add(null);
                count++;
                continue;
            }
            Group fish = new Group();
            try {
                // Load motion animation here (so we don't have to load the wardrobes for non-displayed fish)
                selections.get(count).playAnimation(data.getMotionAnimation(), Collections.<String> emptySet(), Collections.<String, Integer> emptyMap(), true, true);
                Actor a = new SpriteActor(game.getColorSprite((int) selections.get(count).getAnimationWidth(), (int) selections.get(count).getAnimationHeight(), 0, 0, 0, 0)); // transparent actor for touch detection
                a.setPosition(-a.getWidth() / 2.0f, -a.getHeight() / 2.0f);
                selections.get(count).addActor(a);
                selections.get(count).addListener(choice);

                groups.add(fish);
                // Add the animation to the tile group
                fish.addActor(selections.get(count));

                // Force these off for intro sequence
                fish.setVisible(false);

                // Add the prizes (but not show)
                if (specialPrizes.get(count) != null) addActor(specialPrizes.get(count));
                if (prizes.get(count) != null) addActor(prizes.get(count));

                // Add the tile group to the stage
                addActor(fish);

                // Either starts off-screen on the side opposite its direction, or at the
                // configured start point used by resumeNonRandomTile.
                if (data.getRandomStart()) setRandomPosition(count);
                else groups.get(count).setPosition(data.getStartX(), data.getStartY());
            } catch (AnimationException e) {
                // On failure the group is still stored, to keep indices aligned, but it is never
                // added to the stage.
                groups.add(fish);
                delegate.addAnimationError(e);
            }
            count++;
        }

        // Add the background animations
        for (Animation bgAnim : backgroundAnimations) {
            // Background animations sit just above the background and below the fish.
            addActorAfter(background, bgAnim);
        }

        // Create the start up message
        Color color = new Color(
                config.getStartSequence().getTextColor().get(0) / 255f,
                config.getStartSequence().getTextColor().get(1) / 255f,
                config.getStartSequence().getTextColor().get(2) / 255f, 1);
        final DistanceFieldLabel txtStartSequence = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 24, color);
        // The first message is formatted with the choice count, so a message such as "You have %d"
        // becomes "You have 5".
        txtStartSequence.setText(String.format(config.getStartSequence().getMessages().get(0), choicesRemaining));
        txtStartSequence.setPosition(0, 0);
        txtStartSequence.setAlignment(Align.center);
        color = txtStartSequence.getColor();
        // The label starts with alpha 0, keeping its colour.
        txtStartSequence.setColor(color.r, color.g, color.b, 0);
        addActor(txtStartSequence);

        // Start the intro sequence
        final float endScaleX = txtStartSequence.getFontScaleX();
        final float endScaleY = txtStartSequence.getFontScaleY();

        // With one message, one sequence plays. With more, a second sequence shows the second
        // message unformatted before the fish appear.
        if (config.getStartSequence().getMessages().size() == 1) {
            // Posting the timeline runs it on the render thread in a later frame.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Timeline countIn = Timeline.createSequence();
                    // Steps run in order: 400 ms toward 1, three 80 ms steps to 1.12, 0.8 and 1
                    // times the end font scale, a 1000 ms hold, then 250 ms toward 0.
                    countIn.push(Tween.to(txtStartSequence, 5, 400).target(1));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX * 1.12f, endScaleY * 1.12f));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX * 0.8f, endScaleY * 0.8f));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX, endScaleY));
                    countIn.pushPause(1000);
                    countIn.push(Tween.to(txtStartSequence, 5, 250).target(0));
                    countIn.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            // The label is removed, the fish groups become visible and motion
                            // starts, all in the same callback, so fish never move unseen.
                            txtStartSequence.remove();
                            for (Actor group : groups) {
                                if (group != null) group.setVisible(true);
                            }

                            startMainPhase();
                        }
                    }));
                    countIn.start(game.tweenManager);
                }
            });
        } else {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Timeline countIn = Timeline.createSequence();
                    countIn.push(Tween.to(txtStartSequence, 5, 400).target(1));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX * 1.12f, endScaleY * 1.12f));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX * 0.8f, endScaleY * 0.8f));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX, endScaleY));
                    countIn.pushPause(1000);
                    countIn.push(Tween.to(txtStartSequence, 5, 250).target(0));
                    countIn.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            // Swaps in the second message after the first has gone to 0, so the
                            // change is never seen. The steps that follow repeat the first
                            // sequence.
                            txtStartSequence.setText(config.getStartSequence().getMessages().get(1));
                        }
                    }));
                    countIn.push(Tween.to(txtStartSequence,5, 250).target(1));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX * 1.12f, endScaleY * 1.12f));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX * 0.8f, endScaleY * 0.8f));
                    countIn.push(Tween.to(txtStartSequence, 4, 80).target(endScaleX, endScaleY));
                    countIn.pushPause(1000);
                    countIn.push(Tween.to(txtStartSequence, 5, 250).target(0));
                    countIn.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            txtStartSequence.remove();
                            for (Actor group : groups) {
                                if (group != null) group.setVisible(true);
                            }

                            startMainPhase();
                        }
                    }));
                    countIn.start(game.tweenManager);
                }
            });
        }

        delegate.showAnimationErrors();
    }

    /**
     * Start main game
     */
    public void startMainPhase() {
        // Also runs from the delay after each main-phase pick, where mainPhase is already true.
        mainPhase = true;
        // For example, after a 104 special, choicesRemaining is 0 and stopping is true, so this
        // goes straight to endMainPhase.
        if (choicesRemaining > 0 && !stopping) {
            resumeTiles();
            readyToChoose = true;
        } else {
            endMainPhase();
        }
    }

    /**
     * Ends the game and reveals all the items
     */
    public void endMainPhase() {
        // Reveal all the items
        showAllPrizes();

        // End the game after a delay
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                BaseTween<Tween> continueGame = Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        endFishingGame();
                    }
                });
                continueGame.delay(1500);
                continueGame.start(game.tweenManager);
            }
        });
    }

    /**
     * Resume all tiles both for intro and just after selections. Takes into consideration whether these tiles are set to
     * randomly start positioned or start off screen
     */
    public void resumeTiles() {
        // Tiles removed as pre-selected are skipped. A hidden wardrobe marks a picked fish, and a
        // visible one is still swimming.
        for (int i = 0; i < selectionData.size(); i++) {
            if (selectionData.get(i) == null) continue;

            if (!selections.get(i).isVisible()) {
                // drift the revealed prize along the tile's path and fade it out
                if (specialPrizes.get(i) != null && specialPrizes.get(i).isVisible()) {
                    final int tileIndex = i;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            Timeline reveal = Timeline.createSequence();
                            // Both tweens sit in one parallel block, so the fade-out call fires
                            // when the drift starts, not after it.
                            reveal.beginParallel();
                            Tween revealFade = Tween.to(specialPrizes.get(tileIndex), 1, 1500 * SPEED_FACTOR);
                            revealFade.target(selectionData.get(tileIndex).getDx() * 1.5f + specialPrizes.get(tileIndex).getX(), selectionData.get(tileIndex).getDy() * 1.5f + specialPrizes.get(tileIndex).getY());
                            revealFade.ease(MOVEMENT_EQUATION);
                            reveal.push(revealFade);
                            reveal.push(Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int _type, BaseTween<?> source) {
                                    specialPrizes.get(tileIndex).fadeOut(1 * SPEED_FACTOR * 1000, 500);
                                }
                            }));
                            reveal.end();
                            reveal.start(game.tweenManager);
                        }
                    });
                } else if (prizes.get(i) != null && prizes.get(i).isVisible()) { // same for a revealed normal prize
                    final int tileIndex = i;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            Timeline reveal = Timeline.createSequence();
                            reveal.beginParallel();
                            Tween revealFade = Tween.to(prizes.get(tileIndex), 1, 1500 * SPEED_FACTOR);
                            revealFade.target(selectionData.get(tileIndex).getDx() * 1.5f + prizes.get(tileIndex).getX(), selectionData.get(tileIndex).getDy() * 1.5f + prizes.get(tileIndex).getY());
                            revealFade.ease(MOVEMENT_EQUATION);
                            reveal.push(revealFade);
                            reveal.push(Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int _type, BaseTween<?> source) {
                                    prizes.get(tileIndex).fadeOut(1 * SPEED_FACTOR * 1000, 500);
                                }
                            }));
                            reveal.end();
                            reveal.start(game.tweenManager);
                        }
                    });
                }
            } else { // if the fish is still visible, resume its motion
                // Motion resumes from the group's current position, so a tile frozen by pauseTiles
                // carries on from where it stopped.
                if (selectionData.get(i).getRandomStart()){
                    resumeRandomTile(i);
                } else {
                    resumeNonRandomTile(i);
                }
            }
        }

        // Start the background animations
        for (Animation bgAnim : backgroundAnimations) {
            bgAnim.setVisible(true);
            bgAnim.resume();
        }
    }

    /**
     * Set the tile in motion (only for tiles that start randomly positioned off screen for intro and resume after
     * selection
     */
    public void resumeRandomTile(int index) {
        // Finds an end point by stepping dx and dy from the origin until both coordinates pass the
        // viewport edge plus one animation size. With an 800x600 viewport, a 100x80 animation, dx
        // 40 and dy 20, x reaches 520 while y is 260, and stepping goes on until y is 380 with x
        // at 760. If dx or dy is 0, no branch matches and the end stays at the origin.
        if (selectionData.get(index) == null) return;
        int dy;
        int dx;
        float endX = 0;
        float endY = 0;

        final FishingConfig.Tile tile = selectionData.get(index);
        final Group tileGroup = groups.get(index);

        final int tileIndex = index;

        // Set the final position of the tile depending on its direction of movement
        if (tile.getDx() > 0 && tile.getDy() > 0) {
            dx = tile.getDx();
            dy = tile.getDy();
            while (endX < game.getViewportWidth()/2.0f + selections.get(tileIndex).getAnimationWidth() || endY < game.getViewportHeight()/2.0f  + selections.get(tileIndex).getAnimationHeight()) {
                endX += dx;
                endY += dy;
            }
        } else if (tile.getDx() > 0 && tile.getDy() < 0) {
            dx = tile.getDx();
            dy = tile.getDy();
            while (endX < game.getViewportWidth()/2.0f + selections.get(tileIndex).getAnimationWidth() || endY > -game.getViewportHeight()/2.0f - selections.get(tileIndex).getAnimationHeight()) {
                endX += dx;
                endY += dy;
            }
        } else if (tile.getDx() < 0 && tile.getDy() > 0) {
            dx = tile.getDx();
            dy = tile.getDy();
            while (endX > -game.getViewportWidth()/2.0f - selections.get(tileIndex).getAnimationWidth() || endY < game.getViewportHeight()/2.0f  + selections.get(tileIndex).getAnimationHeight()) {
                endX += dx;
                endY += dy;
            }
        } else if (tile.getDx() < 0 && tile.getDy() < 0) {
            dx = tile.getDx();
            dy = tile.getDy();
            while (endX > -game.getViewportWidth()/2.0f - selections.get(tileIndex).getAnimationWidth() || endY > -game.getViewportHeight()/2.0f - selections.get(tileIndex).getAnimationHeight()) {
                endX += dx;
                endY += dy;
            }
        }

        // Calculate the required duration of movement depending on direction
        final float dxDuration = tile.getDx() != 0 ? Math.abs((endX - tileGroup.getX()) / tile.getDx()) : 0;
        final float dyDuration = tile.getDy() != 0 ? Math.abs((endY - tileGroup.getY()) / tile.getDy()) : 0;

        // Final copies let the posted Runnable use these values.
        final float fdxDuration = dxDuration;
        final float fdyDuration = dyDuration;

        final float fendX = endX;
        final float fendY = endY;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween motion = Tween.to(tileGroup, 1, Math.max(fdxDuration, fdyDuration) * 1000 * SPEED_FACTOR);
                motion.target(fendX, fendY);
                motion.ease(MOVEMENT_EQUATION);
                motion.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // At the end of each pass the fish jumps to a new random start and goes
                        // again, unless the game is stopping. A tween killed by pauseTiles does
                        // not complete, so the loop waits for resumeTiles.
                        if (!stopping){
                            setRandomPosition(tileIndex);
                            resumeRandomTile(tileIndex);
                        }
                    }
                });
                // Only completion fires the callback.
                motion.setCallbackTriggers(TweenCallback.COMPLETE);
                motion.start(game.tweenManager);
            }
        });
    }

    /**
     * Method used if tiles always start in the center and move off to the side regardless
     * @param index the tile index
     */
    public void resumeNonRandomTile(int index) {
        if (selectionData.get(index) == null) return;

        final int tileIndex = index;

        // Durations are in steps from the current position to the configured end. For example, x
        // from 0 to endX 600 with dx 50 is 12, giving a 12000 ms tween.
        final float dxDuration = selectionData.get(index).getDx() != 0 ? Math.abs((selectionData.get(index).getEndX() - groups.get(index).getX()) / selectionData.get(index).getDx()) : 0;
        final float dyDuration = selectionData.get(index).getDy() != 0 ? Math.abs((selectionData.get(index).getEndY() - groups.get(index).getY()) / selectionData.get(index).getDy()) : 0;

        Gdx.app.postRunnable(new Runnable() {

            // Copies the durations into the Runnable.
            float fdxDuration = dxDuration;
            float fdyDuration = dyDuration;
            @Override
            public void run() {

                Tween motion = Tween.to(groups.get(tileIndex), 1, Math.max(fdxDuration, fdyDuration) * 1000 * SPEED_FACTOR);
                motion.target(selectionData.get(tileIndex).getEndX(), selectionData.get(tileIndex).getEndY());
                motion.ease(MOVEMENT_EQUATION);
                motion.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // Unless stopping, the fish jumps back to its configured start and repeats
                        // the same path.
                        if (!stopping){
                            groups.get(tileIndex).setX(selectionData.get(tileIndex).getStartX());
                            groups.get(tileIndex).setY(selectionData.get(tileIndex).getStartY());
                            resumeNonRandomTile(tileIndex);
                        }
                    }
                });
                motion.setCallbackTriggers(TweenCallback.COMPLETE);
                motion.start(game.tweenManager);
            }
        });
    }

    /**
     * Generates a random starting position for the tile
     */
    public void setRandomPosition(int index) {
        if (selectionData.get(index) == null) return;
        final FishingConfig.Tile tile = selectionData.get(index);
        final Group tileGroup = groups.get(index);

        // Places the group past the viewport corner opposite its direction, by 1.0 to 1.99
        // animation sizes, with each axis drawing its own factor. For dx > 0 and dy > 0 on an
        // 800x600 viewport, a 100-wide animation and factor 1.5, x becomes -550. If dx or dy is 0,
        // no branch matches and the position is unchanged.
        if (tile.getDx() > 0 && tile.getDy() > 0) {
            tileGroup.setX(-game.getViewportWidth() / 2.0f - selections.get(index).getAnimationWidth() * generateRandomFactor());
            tileGroup.setY(-game.getViewportHeight() / 2.0f - selections.get(index).getAnimationHeight() * generateRandomFactor());
        } else if (tile.getDx() > 0 && tile.getDy() < 0) {
            tileGroup.setX(-game.getViewportWidth() / 2.0f - selections.get(index).getAnimationWidth() * generateRandomFactor());
            tileGroup.setY(game.getViewportHeight() / 2.0f + selections.get(index).getAnimationHeight() * generateRandomFactor());

        } else if (tile.getDx() < 0 && tile.getDy() > 0) {
            tileGroup.setX(game.getViewportWidth() / 2.0f + selections.get(index).getAnimationWidth() * generateRandomFactor());
            tileGroup.setY(-game.getViewportHeight() / 2.0f - selections.get(index).getAnimationHeight() * generateRandomFactor());
        } else if (tile.getDx() < 0 && tile.getDy() < 0) {
            tileGroup.setX(game.getViewportWidth() / 2.0f + selections.get(index).getAnimationWidth() * generateRandomFactor());
            tileGroup.setY(game.getViewportHeight() / 2.0f + selections.get(index).getAnimationHeight() * generateRandomFactor());
        }
    }

    /**
     * Pause moving tiles.
     */
    public void pauseTiles() {
        // Kill all tweens
        game.tweenManager.killAll();

        // Hide any revealed prize
        for (Tile tile : specialPrizes) {
            if (tile != null) {
                if (tile.isVisible()) {
                    // Zeroing alpha as well as hiding means a prize shown again starts from
                    // transparent.
                    Color c = tile.getColor();
                    tile.setColor(c.r, c.g, c.b, 0);
                    tile.setVisible(false);
                }
            }
        }

        // Hide any revealed prize
        for (TextTile tile : prizes) {
            if (tile != null) {
                if (tile.isVisible()) {
                    Color c = tile.getColor();
                    tile.setColor(c.r, c.g, c.b, 0);
                    tile.setVisible(false);
                }
            }
        }

        // Pause all background animations
        for (Animation animation : backgroundAnimations) {
            animation.pause();
        }
    }

    /**
     * Show all prizes
     */
    public void showAllPrizes() {
        // Main phase: picked wardrobes are already hidden, so only the unpicked ones run their
        // reveal.
        if (mainPhase) { // in main phase
            for (Wardrobe selection : selections) {
                // Any selection that wasn't picked should be revealed, using whatever the reveal animation is
                if (selection != null && selection.isVisible()) {
                    runRevealAnimation(selections.indexOf(selection));
                }
            }

            // The first tile's sound stands for the whole batch. It is skipped when the first tile
            // was removed as pre-selected.
            if (selectionData != null &&
                    selectionData.get(0) != null &&
                    selectionData.get(0).getAudio() != null) {
                game.audio.startEventOneShot(selectionData.get(0).getAudio());
            }

            int count = 0;
            for (Tile tile : specialPrizes) {
                if (tile != null) {
                    // Each prize goes to its fish's current position. groups may hold null only
                    // where the pre-selected tile was removed, and its prize is null there too.
                    tile.setPosition(groups.get(count).getX(), groups.get(count).getY());
                    tile.setScale(1.0f);
                    tile.setVisible(true);
                }
                count++;
            }

            count = 0;
            for (TextTile tile : prizes) {
                if (tile != null) {
                    tile.setPosition(groups.get(count).getX(), groups.get(count).getY());
                    tile.setVisible(true);
                }
                count++;
            }
        } else { // in selection phase
            // Pick phase: the first pick choice's sound plays once, unpicked pick choices reveal,
            // and every pick prize is shown, including the one already picked.
            if (pickChoiceData.get(0).getAudio() != null) {
                game.audio.startEventOneShot(pickChoiceData.get(0).getAudio());
            }

            for (Wardrobe option : pickChoices) {
                if (option.isVisible()) runRevealAnimation(pickChoices.indexOf(option));
            }

            for (TextTile tile : pickChoicePrizes) {
                tile.setVisible(true);
            }
        }
    }

    /**
     * Updates the UI.
     */
    public void updateLayout() {
        // Update the choices remaining label
        txtActionsRemaining.setText(String.valueOf(choicesRemaining));

        // Find the multiplier from all the multiplier items selected
        int multiplier = 1;
        // The product of the multipliers collected so far. For example, [2, 3] gives 6, and an
        // empty list gives 1.
        for (int i : multipliers) {
            multiplier = multiplier * i;
        }

        // The multiplier text is fixed at 1/1
        String multiplierText = String.valueOf(1) + "/" + String.valueOf(1);

        // Update the slots interface
        delegate.onBonusGameUpdate(score, multiplier, multiplierText);
    }

    /*
     *   Flies a replay highlight from the selected prize to the panel
     */
    private void animateBonusSelected(float delay, final Actor actor) {
        // Add highlight tile so we can swoop and shrink it as needed
        final Tile tile = new Tile(game, 0);
        // A separate id-0 highlight tile is drawn behind the prize actor, so the prize itself
        // stays in place while this copy flies.
        tile.setSprite(game.getTexture("bonus_tiles/ReplayHighlight"));
        tile.setPosition(actor.getX(), actor.getY());
        tile.setVisible(false);

        addActorBefore(actor, tile);

        // Lands at the left edge, 10 units in, at the panel's vertical centre, while a second
        // tween runs toward 0.7 over the same 1200 ms.
        final float destX = tile.getWidth() / 2 + 10 - game.getViewportWidth() / 2.0f;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline winning = Timeline.createSequence();
                winning.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        tile.setVisible(true);
                    }
                }));

                winning.beginParallel();
                Tween move = Tween.to(tile, 1, 1200 * SPEED_FACTOR);
                move.target(destX, panel.getY() + panel.getHeight() / 2);
                winning.push(move);
                Tween scale = Tween.to(tile, 2, (1200) * SPEED_FACTOR);
                scale.target(0.7f, 0.7f);
                winning.push(scale);
                winning.end();

                winning.push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // The first tile to land is kept as replayTile until resetValues removes
                        // it. Later tiles are removed on arrival, so at most one stays on screen.
                        if (replayTile == null){
                            replayTile = tile;
                        } else {
                            removeActor(tile);
                        }
                    }
                }));

                // The delay holds back the whole timeline, including making the tile visible.
                winning.delay(delay);
                winning.start(game.tweenManager);
            }
        });
    }

    /**
     * Run the reveal animation.
     *
     * @param choice the index of the choice to run the reveal animation for.
     */
    public void runRevealAnimation(final int choice) {
        ArrayList<Wardrobe> animList;
        ArrayList<? extends FishingConfig.Animation> animData;
        // The phase decides which wardrobes and data the index refers to, so the same index means
        // a different fish in each phase.
        if (mainPhase) { // in main game
            animList = selections;
            animData = selectionData;
        } else { // in selection phase
            animList = pickChoices;
            animData = pickChoiceData;
        }
        // An out-of-range index, a removed tile or a tile with no reveal animation does nothing.
        if (choice >= animList.size() || choice >= animData.size() || choice < 0) return;
        if (animList.get(choice) == null) return;
        if (animData.get(choice).getRevealAnimation() == null) return;

        final ArrayList<Wardrobe> animations = animList;
        final ArrayList<? extends FishingConfig.Animation> data = animData;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // A new listener is added on every call. When the reveal completes it hides the
                // wardrobe, which is how later steps know the fish was picked.
                animations.get(choice).addListener(new Animation.KollageListener() {
                    @Override
                    public void animationComplete() {
                        // Hide the selection when the animation is complete
                        animations.get(choice).setVisible(false);
                    }
                    @Override
                    public void animationEvent(String name, String[] payload) {
                        if ("playSound".equals(name)) {
                            game.audio.startEventOneShot(payload[0]);
                        }
                    }
                });
                try {
                    // A failed reveal is reported at once, because it happens outside init's
                    // batched error display.
                    animations.get(choice).playAnimation(data.get(choice).getRevealAnimation(), Collections.<String>emptySet(), Collections.<String, Integer>emptyMap(), false, true);
                } catch (AnimationException e) {
                    delegate.addAnimationError(e);
                    delegate.showAnimationErrors();
                }
            }
        });
    }

    /**
     * Strips the extension off a file name.
     *
     * @param file the file name
     * @return the file name with extension removed.
     */
    public String stripExtension (String file) {
        // Only the last dot counts: "fish.tile.png" gives "fish.tile", and a name with no dot is
        // returned unchanged.
        int index = file.lastIndexOf(".");
        if (index != -1) {
            return file.substring(0, index);
        }
        return file;
    }

    /**
     * Calculates the win amount from the score, the selected multipliers and the bonus game multiplier.
     * Also updates the total multiplier.
     *
     * @return the win amount
     */
    public long calculateWinnings() {
        // For example, score 500 with multipliers [2, 3] and a bonus multiplier of 2 gives 6000.
        // totalMultiplier becomes 6, because it leaves out the bonus multiplier. A long that
        // overflows wraps silently.
        long actualWinnings = score;

        totalMultiplier = 1;
        for (int multiplier : multipliers) {
            actualWinnings *= multiplier;
            totalMultiplier *= multiplier;
        }

        // Final bonus game multiplier
        actualWinnings *= bonusGameData.getMultiplier();

        return actualWinnings;
    }

    /**
     * generates a random start/end position factor
     * @return a random factor between 1.0 and 1.99
     */
    public float generateRandomFactor(){
        // nextInt(100) gives 0 to 99, so the factor runs from 1.00 to 1.99 in steps of 0.01. A new
        // Random is created on every call.
        return (((float)(new Random()).nextInt(100))/100f) + 1f;
    }

    /**
     * Reset all of the used values
     */
    public void resetValues(){
        // Clear all actors
        if (panel != null) panel.remove();

        if (groups != null){
            for (Group group : groups){
                if (group !=null) group.remove();
            }
        }

        if (pickChoices != null){
            for (Wardrobe wardrobe : pickChoices) {
                if (wardrobe != null){
                    wardrobe.stopAnimation();
                    wardrobe.clear();
                    wardrobe.remove();
                }
            }
        }

        if (pickChoicePrizes != null){
            for (TextTile tile : pickChoicePrizes) {
                if (tile != null) tile.remove();
            }
        }

        if (selections != null){
            for (Wardrobe wardrobe : selections) {
                if (wardrobe != null){
                    wardrobe.stopAnimation();
                    wardrobe.clear();
                    wardrobe.remove();
                }
            }
        }

        if (specialPrizes != null){
            for (Tile tile : specialPrizes) {
                if (tile != null) tile.remove();
            }
        }

        if (prizes != null){
            for (TextTile tile : prizes) {
                if (tile != null) tile.remove();
            }
        }

        if (backgroundAnimations !=null){
            for (Animation animation : backgroundAnimations) {
                if (animation != null){
                    animation.stop();
                    animation.remove();
                }
            }
        }

        if (lblActionsRemaining != null)lblActionsRemaining.remove();
        if (txtActionsRemaining != null) txtActionsRemaining.remove();

        // Clear values from bonus game result
        bonusGameResult = new BonusGameResult();
        // A fresh result object, so the one already passed to onEndBonusGame is not written to by
        // the next round. bonusGameData must already be set.
        bonusGameResult.bonusGameId = bonusGameData.getId();
        bonusGameResult.choiceId = new ArrayList<Integer>();

        // Reset values
        stopping = false;
        // The pre-selection mapping is cleared so the next init derives it again from the new
        // bonus data.
        bonusPickChoiceId = null;
        preSelectedTileId = null;
        bonusPickChoiceSelected = false;
        if (specialPrizeList != null) specialPrizeList.clear();
        if (pickChoiceData != null) pickChoiceData.clear();
        if (pickChoices != null) pickChoices.clear();
        if (pickChoicePrizes != null) pickChoicePrizes.clear();
        if (selectionData != null) selectionData.clear();
        if (selections != null) selections.clear();
        if (groups != null) groups.clear();
        if (specialPrizes != null) specialPrizes.clear();
        if (prizes != null) prizes.clear();
        if (backgroundAnimations != null) backgroundAnimations.clear();
        replaySelected = false;
        // The kept replay highlight is removed from the stage too, because it was added directly
        // to this group.
        if (replayTile != null){
            replayTile.remove();
            replayTile = null;
        }
        readyToChoose = false;
        mainPhase = false;
        choicesRemaining = 0;
        score = 0;
        if (multipliers != null) multipliers.clear();
    }

    /**
     * End the bonus game and report the result to the delegate
     */
    public void endFishingGame(){
        // Stops any motion callback still pending from restarting its fish.
        stopping = true;
        // The replay cost set in init survives only if a replay prize was actually revealed.
        if (!replaySelected) bonusGameData.setReplayCost(0);

        // calculateWinnings also sets totalMultiplier, so it must run before the multiplier is
        // copied below.
        bonusGameResult.totalWinAmount = calculateWinnings();
        bonusGameResult.score = score;
        bonusGameResult.multiplier = totalMultiplier;
        bonusGameResult.modalStartBodyText = config.getModal().getEndBodyText();

        delegate.onEndBonusGame(bonusGameResult);

        // Reset runs after the delegate has the result, clearing actors and state for the next
        // init.
        resetValues();
    }
}
