/*
 * Runs a two-phase pick-and-keep bonus round as a scene2d group whose actors are placed around its
 * own origin, the centre of a full-screen backdrop. In the first phase the player taps closed
 * tiles until config.getTileReveals() picks are made; the picked indices are queued, the others
 * are dimmed, and a second message sequence starts. In the second phase revealNextTile,
 * readyToReveal, runRevealAnimation and finishedReveal open the queued tiles one at a time, and
 * each one is dragged or tapped onto an accept or reject box, or sent there automatically, after
 * which makeDecision adds prizes, multipliers or extra keeps. Parallel lists indexed by tile
 * position hold each tile's config, image, group, animation and prizes. When no reveals remain,
 * endMainPhase opens every unpicked tile and, after a delay, endYesNoGame reports the winnings and
 * clears the round. init must run before startYesNoGame.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.YesNoConfig;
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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.TreeSet;

/**
 * A Group, so every actor of the round, the backdrop included, is added to and removed from one
 * parent; the delegate receives animation errors, score updates and the final result.
 */
public class YesNoGame extends Group {
	/* Styling constants */
	private static final TweenEquation MOVEMENT_EQUATION = TweenEquations.easeNone;
	
	/* Static startup data */
	private BonusGameData bonusGameData; // Choices, prizes and multiplier for this round
	/**
	 * Supplies textures, colour sprites, audio, the viewport size and the tween manager that
	 * drives every Timeline here.
	 */
	CrayfishGame game;
	private YesNoConfig config; // Where graphics come from
	private BonusGameResult bonusGameResult; // Result reported when the game ends
	public static final String TAG = "ata.crayfish.casino.bonusgame.YesNoGame";
	/**
	 * Filled in init from config.getSpecialPrizes(): the row index is a special's type and the
	 * entry index is its value, giving the image name of each special prize.
	 */
	private ArrayList<ArrayList<String>> specialPrizeList = new ArrayList<ArrayList<String>>();
	
	/* Input data */
	private List<Tile> validTargets = new ArrayList<Tile>(), invalidTargets = new ArrayList<Tile>();
	/**
	 * Parallel to validTargets and invalidTargets; true once a box holds a tile, so drops and taps
	 * on it are ignored. Reject boxes are only marked when showRejected is set.
	 */
	private List<Boolean> validTargetTaken = new ArrayList<Boolean>(), invalidTargetTaken = new ArrayList<Boolean>();
	/**
	 * Group of each tile, indexed like selectionData, with null where a tile's config is null;
	 * indexOf on this list turns a touched group back into its tile index.
	 */
	ArrayList<Group> groups = new ArrayList<Group>();
	/**
	 * Config of each tile in ascending key order of config.getTiles(); the position here is the
	 * tile index used by every parallel list.
	 */
	private ArrayList<YesNoConfig.Tile> selectionData = new ArrayList<YesNoConfig.Tile>();
	/**
	 * Tile image actor of each tile, built with its index as id; showAllPrizes relies on that id
	 * to look up choicesSelected.
	 */
	private ArrayList<Tile> selections = new ArrayList<Tile>();
	/**
	 * Transparent closed-size hit areas, one per tile; finishedReveal removes a tile's area and
	 * adds an open-size one once it is revealed.
	 */
	private ArrayList<Actor> touchSprites = new ArrayList<Actor>();
	/**
	 * Scale the special prize tiles start at before showReward displays them.
	 */
	private static final float TILE_INITIAL_SCALE = .3f;
	
	/* Visual data */
	ArrayList<Tile> specialPrizes = new ArrayList<Tile>();
	/**
	 * prizes and specialPrizes are indexed in choice key order, with null where a choice has no
	 * win amount or no usable special; where a choice has both, readyToReveal, makeDecision and
	 * runRevealAnimation use the special.
	 */
	ArrayList<TextTile> prizes = new ArrayList<TextTile>();
	/**
	 * One Wardrobe per tile that plays its select, deselect, reveal and reject animations in place
	 * of the tile image.
	 */
	private ArrayList<Wardrobe> tileAnimations = new ArrayList<Wardrobe>();
	/**
	 * Started in init; config.getBackgroundRejectAnimation() is an index into this list, and that
	 * entry stays paused until reject resumes it.
	 */
	private ArrayList<Animation> backgroundAnimations = new ArrayList<Animation>();
	private DistanceFieldLabel txtActionsRemaining, lblActionsRemaining;
	private Actor background; /* Background image behind the tiles. */
	private Actor panel; /* Translucent panel behind the 'remaining' labels. */
	private Actor filler; /* Black full-screen backdrop behind everything else. */
	
	/* Game management data */
	private SlotsGame.SlotsGameDelegate delegate;
	/**
	 * The scale and alpha constants here are all 1.0, so the tweens that use them bring tiles back
	 * to full size and opacity.
	 */
	private static final float SELECTED_SCALE = 1.0f;
	private static final float CENTER_SCALE = 1.0f;
	private static final float UNSELECTED_ALPHA = 1.0f;
	private static final float UNSELECTED_SCALE = 1.0f;
	/**
	 * True only while a revealed tile waits to be dropped or tapped onto a box; clickTarget checks
	 * it and every decision path clears it.
	 */
	private boolean readyToDecide = false;
	/**
	 * True during the picking phase; the choice listener ignores touches and hintTile stops
	 * rescheduling once it is false.
	 */
	private boolean readyToChoose = false;
	/**
	 * Counts picks left in the picking phase, starting at config.getTileReveals(); when it reaches
	 * zero it is reset to bonusGameData.getNumChoices().get(1) and from then on counts tiles still
	 * to accept, raised by extra-choice specials.
	 */
	private int choicesRemaining = 0;
	/**
	 * Number of queued tiles not yet opened; revealNextTile lowers it before each reveal and
	 * makeDecision sets it to -1 when the round ends.
	 */
	private int revealsRemaining = 0;
	private ArrayList<Boolean> choicesSelected = new ArrayList<Boolean>();
	/**
	 * Picked tile indices in ascending order, filled when picking ends and polled once per reveal.
	 */
	private Queue<Integer> initialChoices = new LinkedList<Integer>();
	private int numRejected = 0, numSelected = 0;
	/**
	 * Multipliers won from accepted specials; updateLayout reports their product and
	 * calculateWinnings applies them.
	 */
	private ArrayList<Integer> multipliers = new ArrayList<Integer>();
	private long score;
	private long totalMultiplier;
	/**
	 * Set in init from 0 to 255 config triples divided by 255 with alpha 1; for example 255, 128,
	 * 0 gives 1.0, about 0.502 and 0.
	 */
	private Color winLabelTextColor = new Color(), labelTextColor = new Color(), prizeTextColor = new Color();
	/**
	 * Index of the tile being revealed and decided; makeDecision, clickTarget and readyToReveal
	 * all act on it, and it is -1 during picking.
	 */
	private int currentChoiceId = -1;
	/**
	 * Set by endYesNoGame and cleared by resetValues; while true, taps are refused, hints stop and
	 * startMainPhase ends the round at once.
	 */
	private boolean stopping = false;
	
	/**
	 * Overwritten in init: true exactly when the config gives a selected position.
	 */
	private boolean moveToCenter = true; // If true, the tiles should move to the center as soon as they're selected.
	/**
	 * Not assigned anywhere else in this class, so with its default of false a single reject box
	 * is built and it is never marked taken.
	 */
	private boolean showRejected = false; // If true, rejected lights should show at all.
	
	/**
	 * Drag positions and the drop hit test are both raised by this amount, so the hit test uses
	 * the point the tile is drawn at.
	 */
	private float DRAG_OFFSET = 20;
	
	/**
	 * Only stores the delegate; the round is built by init and shown by startYesNoGame.
	 */
	public YesNoGame(SlotsGame.SlotsGameDelegate gameDelegate) {
		delegate = gameDelegate;
	}
	
	/**
	 * Builds a round from the data and config without showing it. resetValues runs first and reads
	 * bonusGameData, so the assignments above must come before it. Texture and animation errors
	 * are collected through the delegate and shown together at the end.
	 */
	public void init(CrayfishGame game, BonusGameData bonusGameData, YesNoConfig config) throws SlotsGame.BonusGameCreationException {
		this.game = game;
		this.bonusGameData = bonusGameData;
		this.config = config;
		resetValues();
		
		// Fill the background with black.
		if (filler == null) {
			// Built only once and kept by resetValues, so later rounds reuse it; it is shifted by
			// half its size so the group's origin lies at its centre.
			Actor filler = new SpriteActor(game.getColorSprite(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), .0f, .0f, .0f, 1.0f));
			this.filler = filler;
			filler.setPosition(-filler.getWidth() / 2, -filler.getHeight() / 2);
			addActor(filler);
		}
		
		moveToCenter = config.getSelectedPositionX() != null;
		
		// Add background animations
		for (final YesNoConfig.BackgroundAnimation backgroundAnimation : config.getBackgroundAnimations()) {
			try {
				// Each background animation starts at once with its configured repeat, forward
				// unless getBackward() is true, and its playSound events are sent to audio as
				// one-shot events.
				final Animation newAnimation = new Animation(backgroundAnimation.getName(), Collections.EMPTY_SET, Collections.EMPTY_MAP);
				newAnimation.addListener(new Animation.KollageListener() {
					@Override
					public void animationEvent(String eventName, String[] args) {
						if ("playSound".equals(eventName)) {
							game.audio.startEventOneShot(args[0]);
						}
					}
					@Override
					public void animationComplete() {
					}
				});
				float x = backgroundAnimation.getxPos(), y = backgroundAnimation.getyPos();
				
				// Same -160 + 40 and -235 + 40 shift as the tile groups in startYesNoGame and the
				// drag return in touchUp, so animations and tiles share one frame.
				newAnimation.setX(x - 160 + 40);
				newAnimation.setY(y - 235 + 40);
				newAnimation.play(backgroundAnimation.getRepeat(), !backgroundAnimation.getBackward());
				backgroundAnimations.add(newAnimation);
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
			}
		}
		
		if (config.getBackgroundRejectAnimation() != null) {
			// The reject background animation is held paused here and resumed by reject.
			backgroundAnimations.get(config.getBackgroundRejectAnimation()).pause();
		}
		
		int i = 0;
		// Create a tile for each configured tile, in key order
		TreeSet<Integer> sortedTiles = new TreeSet<Integer>(config.getTiles().keySet());
		for (Iterator<Integer> iterator = sortedTiles.iterator(); iterator.hasNext();) {
			int key = iterator.next();
			selectionData.add(config.getTiles().get(key));
			final Tile tile = new Tile(game, i);
			// The configured image name loses its extension before lookup, so tile.png is looked
			// up as tile.
			Sprite s = game.getTexture(this.stripExtension(config.getTiles().get(key).getTileImage()));
			if (s == null) {
				// When no texture is found the tile has no sprite but still takes its place in
				// every list.
				delegate.addAnimationError(new AnimationException(2, config.getTiles().get(key).getTileImage()));
			} else {
				tile.setSprite(s);
			}
			selections.add(tile);
			// Starts empty; animations are played into it later by name.
			Wardrobe w = new Wardrobe();
			tileAnimations.add(w);
			i++;
		}
		
		// Splits prize names
		if (config.getSpecialPrizes() != null) {
			for (String specialPrizeRow : config.getSpecialPrizes()) {
				specialPrizeList.add(new ArrayList<String>());
				String filename;
				// Brackets and quotes are stripped and the row split on commas, so a list-style
				// row becomes its entries in order; an empty entry is kept as an empty string so
				// later entries keep their index, though String.split drops trailing empty ones.
				for (String row : specialPrizeRow.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
					if (row.isEmpty()) {
						specialPrizeList.get(specialPrizeList.size() - 1).add("");
					} else {
						filename = row;
						specialPrizeList.get(specialPrizeList.size() - 1).add(stripExtension(filename));
					}
				}
			}
		}
		
		winLabelTextColor.set(config.getWinLabelTextColor().get(0) / 255.0f, config.getWinLabelTextColor().get(1) / 255.0f, config.getWinLabelTextColor().get(2) / 255.0f, 1.0f);
		labelTextColor.set(config.getLabelTextColor().get(0) / 255.0f, config.getLabelTextColor().get(1) / 255.0f, config.getLabelTextColor().get(2) / 255.0f, 1.0f);
		prizeTextColor.set(config.getPrizeTextColor().get(0) / 255.0f, config.getPrizeTextColor().get(1) / 255.0f, config.getPrizeTextColor().get(2) / 255.0f, 1.0f);
		
		// Create the prizes for each choice
		choicesRemaining = config.getTileReveals();
		// Stage 1 choices; their keys are sorted the same way as the tile keys, and index i here
		// must describe the same tile as index i in selectionData.
		ImmutableMap<Integer, ? extends BonusGameData.BonusGameChoice> choices = bonusGameData.getChoices(1);
		sortedTiles = new TreeSet<Integer>(choices.keySet());
		int specialPrizeItem = 0;
		for (Iterator<Integer> iterator = sortedTiles.iterator(); iterator.hasNext();) {
			// Create special prizes in advance
			int key = iterator.next();
			// Only the first special of a choice is used. Type 1 value 2 gives id 100 and value 3
			// gives 101, type 2 value 2 gives 102 and value 3 gives 103, type 3 value 1 gives 104;
			// any other pair adds null.
			if (choices.get(key).getSpecials().size() > 0) {
				BonusGameData.BonusGameChoiceSpecial special = choices.get(key).getSpecials().get(0);
				specialPrizeItem = 0;
				
				// Determine which special prize the item is
				if (special.getType() == 1) {
					// Multiplier prize
					if (special.getValue() == 2) {
						specialPrizeItem = 100;
					} else if (special.getValue() == 3) {
						specialPrizeItem = 101;
					}
				} else if (special.getType() == 2) {
					// Expand the number of tiles to choose
					if (special.getValue() == 2) {
						specialPrizeItem = 102;
					} else if (special.getValue() == 3) {
						specialPrizeItem = 103;
					}
				} else if (special.getType() == 3) {
					if (special.getValue() == 1) {
						specialPrizeItem = 104;
					}
				}
				if (specialPrizeItem != 0) {
					final Tile tile = new Tile(game, specialPrizeItem);
					// The image name comes from row getType() and entry getValue() of
					// specialPrizeList under bonus_tiles/; type 2 value 3 reads the fourth entry
					// of the third row.
					Sprite s = game.getTexture("bonus_tiles/" + specialPrizeList.get(special.getType()).get(special.getValue()));
					if (s == null) {
						delegate.addAnimationError(new AnimationException(2, specialPrizeList.get(special.getType()).get(special.getValue())));
					} else {
						tile.setSprite(s);
					}
					tile.setScale(TILE_INITIAL_SCALE);
					tile.setVisible(false);
					specialPrizes.add(tile);
				} else {
					specialPrizes.add(null);
				}
			} else {
				specialPrizes.add(null);
			}
			// If there's a win value on the tile, create the label in advance
			if (choices.get(key).getWinAmount() != 0) {
				// Each prize tile gets its own BitmapFont loaded from the MiniGame font files,
				// drawn at half scale in the label colour, and starts hidden.
				TextTile prize = new TextTile(game, choices.get(key).getWinAmount());
				BitmapFont prizeFont = new BitmapFont(
						new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false),
						game.getTexture("fonts/MiniGame"),
						true);
				Label label = new Label("", new Label.LabelStyle(prizeFont, labelTextColor));
				label.setFontScale(.5f);
				prize.setLabel(label);
				prize.setVisible(false);
				prizes.add(prize);
			} else {
				prizes.add(null);
			}
		}
		
		/* Translucent panel behind the 'remaining' labels. */
		panel = new SpriteActor(game.getColorSprite((int)game.getViewportWidth(), (int)game.getViewportHeight() / 2 - 130, 0f, 0f, 0f, 0.4f, true));
		panel.setX(-game.getViewportWidth() / 2);
		panel.setY(-game.getViewportHeight() / 2);
		panel.setVisible(false);
		addActor(panel);
		
		// Create choice slots
		int tilesToReveal = bonusGameData.getNumChoices().get(1);
		// Each accept box is a hidden tile placed at its configured centre with its anchor as
		// origin; autoAccept and touchUp move tiles to its position plus that origin.
		for (Iterator<? extends YesNoConfig.TargetBox> iterator = config.getAcceptBoxes().iterator(); iterator.hasNext();) {
			YesNoConfig.TargetBox box = iterator.next();
			Tile tile = new Tile(game, 0);
			Sprite s = game.getTexture(box.getImage());
			if (s == null) {
				delegate.addAnimationError(new AnimationException(2, box.getImage()));
			} else {
				tile.setSprite(s);
			}
			tile.setPosition(box.getCenterX(), box.getCenterY());
			tile.setOrigin(box.getAnchorX(), box.getAnchorY());
			addActor(tile);
			tile.setVisible(false);
			tile.addListener(clickTarget);
			validTargets.add(tile);
			validTargetTaken.add(false);
		}
		// With showRejected set there is one reject box per tile to be rejected, for example 5
		// picks with 3 kept gives 2; otherwise one shared box.
		int rejectIndicators = 1;
		if (showRejected) {
			rejectIndicators = choicesRemaining - tilesToReveal;
		}
		for (int kk = 0; kk < rejectIndicators; kk++) {
			Tile tile = new Tile(game, kk);
			Sprite s = game.getTexture(config.getBoxReject().getImage());
			if (s == null) {
				delegate.addAnimationError(new AnimationException(2, config.getBoxReject().getImage()));
			} else {
				tile.setSprite(s);
			}
			float positionX = config.getBoxReject().getCenterX();
			float positionY = config.getBoxReject().getCenterY();
			if (config.getBoxReject().isVertical()) {
				// Boxes are spread around the configured centre with a step of tile height plus 5:
				// for 3 boxes, kk of 0, 1 and 2 shift by +1, 0 and -1 steps.
				positionY -= (tile.getHeight() + 5) * (kk - ((rejectIndicators - 1) / 2.0f));
			} else {
				positionX -= (tile.getHeight() + 5) * (kk - ((rejectIndicators - 1) / 2.0f));
			}
			tile.setPosition(positionX, positionY);
			addActor(tile);
			tile.setVisible(false);
			tile.addListener(clickTarget);
			invalidTargets.add(tile);
			invalidTargetTaken.add(false);
		}
		
		/* Labels showing how many choices remain. */
		lblActionsRemaining = new DistanceFieldLabel(game, "Mission-Gothic", 26, Color.WHITE);
		lblActionsRemaining.setAlignment(Align.center);
		lblActionsRemaining.setText(config.getChoiceTypeName() + " remaining:");
		lblActionsRemaining.setPosition((panel.getX() + panel.getWidth() / 2), panel.getY() + panel.getHeight() - 30f);
		lblActionsRemaining.setVisible(false);
		addActor(lblActionsRemaining);
		txtActionsRemaining = new DistanceFieldLabel(game, "MiniGame", 12, labelTextColor);
		txtActionsRemaining.setPosition(lblActionsRemaining.getX(), lblActionsRemaining.getY() - 24);
		txtActionsRemaining.setAlignment(Align.center);
		txtActionsRemaining.setVisible(false);
		addActor(txtActionsRemaining);
		// Sends the starting score, multiplier and count to the delegate.
		updateLayout();
		
		// Shows every error collected while building.
		delegate.showAnimationErrors();
	}
	
	/**
	 * Puts the built round on screen and runs the start message sequence; the tile groups stay
	 * hidden until it completes, then startMainPhase opens picking.
	 */
	public void startYesNoGame() {
		// Groups from an earlier start are emptied and detached first.
		for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
			Group tile = iterator.next();
			tile.clear();
			tile.remove();
		}
		groups.clear();
		
		// The background is created once and inserted just above the backdrop, so every other
		// actor draws over it.
		if (background == null) {
			Sprite s = game.getTexture("bonus_bg");
			if (s == null) {
				delegate.addAnimationError(new AnimationException(2, "bonus_bg"));
			} else {
				Actor bg = new SpriteActor(s);
				background = bg;
				background.setPosition(-background.getWidth() / 2, -background.getHeight() / 2);
				addActorAfter(filler, background);
			}
		}
		panel.setVisible(true);
		lblActionsRemaining.setVisible(true);
		txtActionsRemaining.setText(String.valueOf(choicesRemaining));
		txtActionsRemaining.setVisible(true);
		int i = 0;
		for (Iterator<YesNoConfig.Tile> iterator = selectionData.iterator(); iterator.hasNext();) {
			// Create overarching group for our clickable tile
			YesNoConfig.Tile tconfig = iterator.next();
			if (tconfig != null) {
				Group tile = new Group();
				// The group position is the config position shifted by -160 + 40 and -235 + 40,
				// the same shift used for background animations.
				tile.setPosition(tconfig.getxPos() - 160 + 40.0f, tconfig.getyPos() - 235 + 40.0f);
				
				// And a clickable area for the tile
				SpriteActor clickState = new SpriteActor(game.getColorSprite(config.getSizeClosed().getWidth(), config.getSizeClosed().getHeight(), 0, 0, 0, 0, true));
				clickState.setPosition(config.getSizeClosed().getOffsetX(), config.getSizeClosed().getOffsetY());
				tile.addActor(clickState);
				tile.addListener(choice);
				touchSprites.add(clickState);
				
				groups.add(tile);
				choicesSelected.add(false);
				
				tile.addActor(selections.get(i));
				tile.addActor(tileAnimations.get(i));
				
				selections.get(i).setTouchable(Touchable.disabled);
				tile.setVisible(false);
				tile.setScale(UNSELECTED_SCALE, UNSELECTED_SCALE);
				
				// When we've got the tile image, also add the special and prize sprites.
				if (specialPrizes.get(i) != null) {
					specialPrizes.get(i).setPosition(config.getRewardOffsetX(), config.getRewardOffsetY());
					tile.addActor(specialPrizes.get(i));
				}
				if (prizes.get(i) != null) {
					prizes.get(i).setPosition(config.getRewardOffsetX(), config.getRewardOffsetY());
					tile.addActor(prizes.get(i));
				}
				addActor(tile);
			} else {
				// A null tile config still takes a slot in each list, so indices stay aligned.
				touchSprites.add(null);
				groups.add(null);
				choicesSelected.add(false);
			}
			i++;
		}
		// Inserted right after the background, so these draw above it and behind the tile groups
		// already added.
		for(Animation anim : backgroundAnimations){
			addActorAfter(background, anim);
		}
		
		// After the start messages end, the tile groups appear and picking begins.
		showSequence(config.getStartSequence(), new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
					Group tile = iterator.next();
					if (tile != null) {
						tile.setVisible(true);
					}
				}
				startMainPhase();
			}
		});
	}
	
	/**
	 * Shows one or two messages centred on a dark 280 by 80 box, each fading in with a short scale
	 * bump and then fading out, then removes both actors and runs onComplete. Only the first
	 * message is formatted, with choicesRemaining as its argument, so a format specifier in it
	 * shows the pick count. Messages past the second are not shown.
	 */
	private void showSequence(final YesNoConfig.MessageSequence sequence, final TweenCallback onComplete) {
		Color c = new Color(1, 1, 1, 1);
		final DistanceFieldLabel txtStartSequence = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 24, c);
		final Actor bg;
		{
			SpriteActor background = new SpriteActor(game.getColorSprite(280, 80, 0f, 0f, 0f, .8f, true));
			bg = background;
			// Shifted by half its size so the box is centred on the origin like the label.
			bg.setPosition(-140, -40);
		}
		
		txtStartSequence.setText(String.format( sequence.getMessages().get(0), choicesRemaining));
		txtStartSequence.setPosition(0, 0);
		txtStartSequence.setAlignment(Align.center);
		// The label's starting scale is the value each bump returns to.
		final float endScaleX = txtStartSequence.getFontScaleX();
		final float endScaleY = txtStartSequence.getFontScaleY();
		Color labColor = txtStartSequence.getColor();
		// Starts at zero alpha so nothing shows before the timeline runs.
		txtStartSequence.setColor(labColor.r, labColor.g, labColor.b, 0);
		
		addActor(bg);
		addActor(txtStartSequence);
		if (sequence.getMessages().size() == 1) {
			// postRunnable builds and starts the timeline on the rendering thread; with one
			// message it is 400 in, three 80 steps to 1.12, 0.8 and 1 times the end scale, a 1200
			// hold, 250 out, then cleanup and onComplete.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					// Do bump effect on number of tiles to reveal
					Timeline t = Timeline.createSequence();
					Tween u = Tween.to(txtStartSequence, 5, 400);
					u.target(1.0f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * 1.12f, endScaleY * 1.12f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * .8f, endScaleY * .8f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * 1f, endScaleY * 1f);
					t.push(u);
					t.pushPause(1200);
					u = Tween.to(txtStartSequence, 5, 250);
					u.target(0f);
					t.push(u);

					// and exit
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							txtStartSequence.remove();
							bg.remove();
						}
					}));
					t.push(Tween.call(onComplete));
					t.start(game.tweenManager);
				}
			});
		} else {
			// Two messages follow the same pattern with a 2000 hold, after which the text is
			// swapped for the second message, which bumps again, holds 1000 and fades out before
			// cleanup and onComplete.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					// Do bump effect on number of tiles to reveal
					Timeline t = Timeline.createSequence();
					Tween u = Tween.to(txtStartSequence, 5, 400);
					u.target(1.0f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * 1.12f, endScaleY * 1.12f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * .8f, endScaleY * .8f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * 1f, endScaleY * 1f);
					t.push(u);
					t.pushPause(2000);
					u = Tween.to(txtStartSequence, 5, 250);
					u.target(0f);
					t.push(u);

					// Transition to the next message
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							txtStartSequence.setText(sequence.getMessages().get(1));
						}
					}));
					u = Tween.to(txtStartSequence, 5, 250);
					u.target(1f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * 1.12f, endScaleY * 1.12f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * .8f, endScaleY * .8f);
					t.push(u);
					u = Tween.to(txtStartSequence, 4, 80);
					u.target(endScaleX * 1f, endScaleY * 1f);
					t.push(u);
					t.pushPause(1000);
					u = Tween.to(txtStartSequence, 5, 250);
					u.target(0f);
					t.push(u);
					
					// and exit
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							txtStartSequence.remove();
							bg.remove();
						}
					}));
					t.push(Tween.call(onComplete));
					t.start(game.tweenManager);
				}
			});
		}
	}
	
	/**
	 * With no picks configured, or once stopping, the round goes straight to the end; otherwise
	 * picking opens and the hint loop starts.
	 */
	public void startMainPhase() {
		if (!(choicesRemaining > 0) || stopping) {
			endMainPhase();
		} else {
			//Message sequence completed; waiting for user input.
			readyToChoose = true;
			currentChoiceId = -1;
			hintTile();
		}
	}
	
	/**
	 * While picking is open, waits 5000 and then shakes a random tile image with seven 200-long
	 * tweens ending at 0. The timeline's END callback calls hintTile again, so the loop runs until
	 * readyToChoose is false or stopping is set.
	 */
	public void hintTile() {
		if (readyToChoose && !stopping) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run()
				{
					Timeline t = Timeline.createSequence();
					// After five seconds, shake a tile
					t.pushPause(5000);
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							if (readyToChoose) {
								Random r = new Random();
								// Any tile can be chosen, picked or not.
								int n = r.nextInt(selections.size());
								final Group tile = selections.get(n);
								// Shake the chosen tile
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run()
									{
										Timeline t = Timeline.createSequence();
										
										Tween u = Tween.to(tile, 3, 200);
										u.target(2.5f);
										t.push(u);
										u = Tween.to(tile, 3, 200);
										u.target(-2.5f);
										t.push(u);
										u = Tween.to(tile, 3, 200);
										u.target(2.5f);
										t.push(u);
										u = Tween.to(tile, 3, 200);
										u.target(-2.5f);
										t.push(u);
										u = Tween.to(tile, 3, 200);
										u.target(2.5f);
										t.push(u);
										u = Tween.to(tile, 3, 200);
										u.target(-2.5f);
										t.push(u);
										u = Tween.to(tile, 3, 200);
										u.target(0);
										t.push(u);
										t.start(game.tweenManager);
									}
								});
							}
						}
					}));
					t.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							// When this timeline ends, schedule the next hint.
							hintTile();
						}
					});
					t.setCallbackTriggers(TweenCallback.END);
					t.start(game.tweenManager);
				}
			});
		}
	}
	
	/**
	 * Picking-phase tap handler on every tile group: it toggles the touched tile and consumes the
	 * touch only while picking is open.
	 */
	public InputListener choice = new InputListener() {
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			if (stopping) {
				return false;
			}
			final Group tile = (Group)event.getListenerActor();
			if (readyToChoose) {
				// -1 means the touched actor is not a current tile group.
				int choiceId = groups.indexOf(tile);
				if(choiceId == -1)
					return false;
				toggleChooseTile(choiceId);
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Tap alternative to dragging while a revealed tile waits: a free accept box takes the current
	 * tile, otherwise a free reject box sends it to be rejected. It consumes the touch once
	 * deciding is open, even when neither box was free.
	 */
	public InputListener clickTarget = new InputListener() {
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			if (!readyToDecide) {
				return false;
			}
			Actor teTarget = event.getListenerActor();
			int curPos = validTargets.indexOf(teTarget);
			if (curPos != -1 && validTargetTaken.get(curPos) == false) {
				autoAccept(currentChoiceId, curPos);
			} else {
				curPos = invalidTargets.indexOf(teTarget);
				if (curPos != -1 && invalidTargetTaken.get(curPos) == false) {
					autoReject(currentChoiceId, curPos);
				}
			}
			return true;
		}
	};
	
	/**
	 * Flips a tile between picked and unpicked, playing the tile's own select or deselect
	 * animation, else the config default, else swapping the sprite. Each pick lowers
	 * choicesRemaining and each unpick raises it. When it reaches zero picking closes:
	 * choicesRemaining becomes the keep count, picked indices are queued, unpicked tiles get the
	 * disabled sprite at half group alpha, and after a 450 pause the second sequence shows the
	 * boxes and starts revealNextTile.
	 */
	private void toggleChooseTile(final int choiceId) {
		game.audio.startEventInstance("GeneralClick");
		if (choicesSelected.get(choiceId) == true) {
			if (selectionData.get(choiceId).getDeselectAnimation() != null) {
				// The animation replaces the tile image while it plays.
				selections.get(choiceId).setVisible(false);
				
				final YesNoConfig.AnimationConfig deselectAnimation = selectionData.get(choiceId).getDeselectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(deselectAnimation.getName(), null, null, deselectAnimation.getRepeat(), !deselectAnimation.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else if (config.getDefaultDeselectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				
				final YesNoConfig.AnimationConfig defaultDeselectAnimation = config.getDefaultDeselectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(defaultDeselectAnimation.getName(), null, null, defaultDeselectAnimation.getRepeat(), !defaultDeselectAnimation.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else {
				// Without any deselect animation the closed tile image is restored and the
				// wardrobe hidden.
				tileAnimations.get(choiceId).setVisible(false);
				selections.get(choiceId).setSprite(game.getTexture(stripExtension(selectionData.get(choiceId).getTileImage())));
				selections.get(choiceId).setVisible(true);
			}
			
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
					Tween u = Tween.to(groups.get(choiceId), 2, 250);
					u.target(UNSELECTED_SCALE, UNSELECTED_SCALE);
					t.push(u);
					t.start(game.tweenManager);
				}
			});
			choicesSelected.set(choiceId, false);
			choicesRemaining++;
			updateLayout();
		} else {
			if (selectionData.get(choiceId).getSelectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				
				final YesNoConfig.AnimationConfig selectAnimation = selectionData.get(choiceId).getSelectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(selectAnimation.getName(), null, null, selectAnimation.getRepeat(), !selectAnimation.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else if (config.getDefaultSelectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				
				final YesNoConfig.AnimationConfig defaultSelectAnimation = config.getDefaultSelectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(defaultSelectAnimation.getName(), null, null, defaultSelectAnimation.getRepeat(), !defaultSelectAnimation.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else {
				// Without any select animation the selected image name is used as it stands,
				// without stripExtension, unlike the closed image.
				selections.get(choiceId).setSprite(game.getTexture(selectionData.get(choiceId).getTileSelected()));
			}
			
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
					Tween u = Tween.to(groups.get(choiceId), 2, 250);
					u.target(SELECTED_SCALE, SELECTED_SCALE);
					t.push(u);
					t.start(game.tweenManager);
				}
			});
			choicesSelected.set(choiceId, true);
			choicesRemaining--;
			updateLayout();
			// Reached on the last pick; further toggles are refused because readyToChoose becomes
			// false.
			if (choicesRemaining <= 0) {
				readyToChoose = false;
				// From here on choicesRemaining counts tiles to keep, not picks left.
				choicesRemaining = bonusGameData.getNumChoices().get(1);
				// Indices are scanned in ascending order, so reveals run from the lowest picked
				// tile index up.
				for (int kk = 0; kk < selections.size(); kk++) {
					if (choicesSelected.get(kk) == true) {
						initialChoices.add(kk);
					} else {
						Sprite disabledSprite = game.getTexture(selectionData.get(kk).getTileDisabled());
						if (disabledSprite == null) {
							delegate.addAnimationError(new AnimationException(2, selectionData.get(kk).getTileDisabled()));
						} else {
							selections.get(kk).setSprite(disabledSprite);
						} 
						final int itemNumber = kk;
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								// Fade out unselected choices
								Timeline t = Timeline.createSequence();
								Tween u = Tween.to(selections.get(itemNumber), 4, 400);
								u.target(UNSELECTED_ALPHA);
								t.push(u);
								t.start(game.tweenManager);
							}
						});
					}
				}
				
				// Hide the remaining-choices panel
				panel.setVisible(false);
				lblActionsRemaining.setVisible(false);
				txtActionsRemaining.setVisible(false);
				
				for (int kk = 0; kk < groups.size(); kk++) {
					Group tile = groups.get(kk);
					// Unpicked groups show at half alpha until the second sequence restores full
					// colour.
					if (choicesSelected.get(kk) != true) {
						tileAnimations.get(kk).setVisible(false);
						tile.setVisible(true);
						tile.setColor(1, 1, 1, 0.5f);
					}
				}
				
				// Every picked tile is opened exactly once.
				revealsRemaining = initialChoices.size();
				
				Timeline t = Timeline.createSequence();
				
				// Run the second message sequence:
				// - enable unused tiles
				t.pushPause(450);
				t.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						showSequence(config.getSecondSequence(), new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
									Group tile = iterator.next();
									if (tile != null) {
										tile.setColor(1, 1, 1, 1);
									}
								}
								for (Iterator<Tile> iterator = validTargets.iterator(); iterator.hasNext();) {
									Tile tile = iterator.next();
									tile.setVisible(true);
								}
								for (Iterator<Tile> iterator = invalidTargets.iterator(); iterator.hasNext();) {
									Tile tile = iterator.next();
									tile.setVisible(true);
								}
								
								revealNextTile();
							}
						});
					}
				}));
				t.start(game.tweenManager);
			}
		}
		delegate.showAnimationErrors();
	}
	
	/**
	 * Runs once a tile has reached its reveal position: tells the delegate the round changed,
	 * starts the reveal, plays the tile's audio event or BonusRevealNormal, and then either plays
	 * the config's special reveal sound or sets the prize label to the win colour.
	 */
	private void readyToReveal() {
		delegate.onBonusGameDirty();
		
		// Play a generic first reveal.
		runRevealAnimation(currentChoiceId);
		String eventName = selectionData.get(currentChoiceId).getAudio();
		game.audio.startEventInstance(eventName == null ? "BonusRevealNormal" : eventName);
		
		if (specialPrizes.get(currentChoiceId) != null) {
			String audioEvent = config.getAudio().getRevealSpecial();
			game.audio.startEventInstance(audioEvent);
		} else if (prizes.get(currentChoiceId) != null) {
			prizes.get(currentChoiceId).setLabelColor(winLabelTextColor);
		}
	}
	
	/**
	 * Takes the next queued tile, makes it current and brings its group to the front, then either
	 * moves it to the selected position while scaling over 700, or only scales it over 150, and
	 * calls readyToReveal when that ends. The queue must not be empty: poll would return null and
	 * unboxing it throws.
	 */
	private void revealNextTile() {
		final int itemNumber = initialChoices.poll();
		currentChoiceId = itemNumber;
		// After this, revealsRemaining counts the tiles still queued behind this one.
		revealsRemaining--;
		
		readyToChoose = false;
		groups.get(itemNumber).toFront();
		if (moveToCenter) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
					t.beginParallel();
					// Move to center
					Tween u = Tween.to(groups.get(itemNumber), 1, 700);
					u.target(config.getSelectedPositionX(), config.getSelectedPositionY());
					t.push(u);
					// Scale up for initial selection
					u = Tween.to(groups.get(itemNumber), 2, 700);
					u.target(CENTER_SCALE, CENTER_SCALE);
					t.push(u);
					t.end();
					
					// At completion of tween animation:
					// - Show prizes.
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							readyToReveal();
						}
					}));
					t.start(game.tweenManager);
				}
			});
		} else {
			// Scale the tile up to 100% to reveal the prize.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
	
					// Scale up to 100%
					Tween u = Tween.to(groups.get(itemNumber), 2, 150);
					u.target(CENTER_SCALE, CENTER_SCALE);
					t.push(u);
					
					// At completion of tween animation:
					// - Show prizes.
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							readyToReveal();
						}
					}));
					t.start(game.tweenManager);
				}
			});
		}
	}
	
	/** Reveal completion handler. */
	final void finishedReveal(final int choiceId) {
		// Swaps the closed hit area for an open-size one and decides how the tile is placed: while
		// the tiles left to open are at least the keeps left, the player drags or taps it; when
		// fewer remain it goes to the first free accept box; with no keeps left it goes to the
		// first free reject box. Example with 5 picked and 3 to keep: the first reveal sees 4 and
		// 3 and waits for the player; after two rejects the third sees 2 and 3 and is accepted
		// automatically.
		touchSprites.get(choiceId).remove();
		// Add a clickable area over which the image will be dragged
		SpriteActor clickState = new SpriteActor(game.getColorSprite(config.getSizeOpen().getWidth(), config.getSizeOpen().getHeight(), 0, 0, 0, 0));
		// These offsets are divided by the asset DPI, unlike the closed area built in
		// startYesNoGame.
		clickState.setPosition(config.getSizeOpen().getOffsetX() / game.getAssetDPI(), config.getSizeOpen().getOffsetY() / game.getAssetDPI());
		groups.get(choiceId).addActor(clickState);
		if (choicesRemaining > 0 && revealsRemaining >= choicesRemaining) {
			// A tap square of 2 makes almost any movement count as a drag.
			dragListen.setTapSquareSize(2);
			groups.get(choiceId).addListener(dragListen);
			readyToDecide = true;
		} else if (choicesRemaining > 0) {
			for (int kk = 0; kk < validTargets.size(); kk++) {
				if (validTargetTaken.get(kk) != true) {
					autoAccept(choiceId, kk);
					break;
				}
			}
		} else if (revealsRemaining >= 0) {
			for (int kk = 0; kk < invalidTargets.size(); kk++) {
				if (invalidTargetTaken.get(kk) != true) {
					autoReject(choiceId, kk);
					break;
				}
			}
		}
		updateLayout();
	}
	
	/** Accept the target at the specified position. */
	private void autoAccept(final int choiceId, final int targetId) {
		// Marks the box taken at once so a second tap cannot claim it, stops dragging, then over
		// 500 moves the group to the box's position plus origin and records an accepted decision.
		readyToDecide = false;
		validTargetTaken.set(targetId, true);
		final Group tileGroup = groups.get(choiceId);
		tileGroup.removeListener(dragListen);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				final Actor target = validTargets.get(targetId);
				Timeline t = Timeline.createSequence();
				Tween u = Tween.to(tileGroup, 1, 500);
				u.target(target.getX() + target.getOriginX(), target.getY() + target.getOriginY());
				t.push(u);
				t.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						makeDecision(targetId, true);
					}
				}));
				t.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Plays the tile's reject animation, else the config default, in place of the image and prize,
	 * hides the group when it completes, optionally moves the animation to the reject box's final
	 * position over 1000, and resumes the background reject animation. With no reject animation
	 * the group is shrunk by a 400 tween and hidden. Score and counters are left to makeDecision.
	 */
	private void reject(final int choiceId) {
		final Group tile = groups.get(choiceId);
		YesNoConfig.AnimationConfig rejectAnimation = null;
		if (selectionData.get(choiceId).getRejectAnimation() != null) {
			rejectAnimation = (selectionData.get(choiceId).getRejectAnimation());
		} else if (config.getDefaultRejectAnimation() != null) {
			rejectAnimation = (config.getDefaultRejectAnimation());
		}
		if (rejectAnimation != null) {				
			if (prizes.get(choiceId) != null) {
				prizes.get(choiceId).setVisible(false);
			}
			selections.get(choiceId).setVisible(false);
			tileAnimations.get(choiceId).setVisible(true);
			
			final YesNoConfig.AnimationConfig curAnim = rejectAnimation;
			try {
				tileAnimations.get(choiceId).playAnimation(curAnim.getName(), null, null, curAnim.getRepeat(), !curAnim.getBackward());
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
				delegate.showAnimationErrors();
			}
			// The listener is added after play has started and hides the whole group when the
			// animation completes.
			tileAnimations.get(choiceId).addListener(new Animation.KollageListener()
			{
				@Override
				public void animationEvent(String eventName, String[] payload){}
				@Override
				public void animationComplete()
				{
					groups.get(choiceId).setVisible(false);
				}
			});
			
			if (config.getBoxReject().getFinalX() != null) {
				Tween u = Tween.to(tileAnimations.get(choiceId), 1, 1000);
				u.target(config.getBoxReject().getFinalX(), config.getBoxReject().getFinalY());
				u.start(game.tweenManager);
			}
			
			if (config.getBackgroundRejectAnimation() != null) {
				Animation a = backgroundAnimations.get(config.getBackgroundRejectAnimation());
				a.resume();
			}
		} else {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
					// Shrink the group away.
					Tween u = Tween.to(tile, 2, 400);
					u.target(0f, 0f);
					t.push(u);
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							tile.setVisible(false);
						}
					}));
					t.start(game.tweenManager);
				}
			});
		}
	}
	
	/** Automatically drag the tile at the specified position to the 'rejected' pile. */
	private void autoReject(final int tileIndex, final int targetIndex) {
		// Reject boxes are marked taken only when showRejected is set, so the single shared box
		// takes every reject. The group moves to the box's position without its origin, unlike
		// autoAccept, and then reject and an unaccepted decision follow.
		if (showRejected) {
			invalidTargetTaken.set(targetIndex, true);
		}
		readyToDecide = false;
		final Group tileGroup = groups.get(tileIndex);
		tileGroup.removeListener(dragListen);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Timeline t = Timeline.createSequence();
				Tween u = Tween.to(tileGroup, 1, 500);
				u.target(invalidTargets.get(targetIndex).getX(), invalidTargets.get(targetIndex).getY());
				t.push(u);
				t.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						reject(tileIndex);
						makeDecision(targetIndex, false);
					}
				}));
				t.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Make a tile accept/reject decision.  You can call this directly instead of calling
	 * autoAccept or autoReject, or you can call those functions and that will call this on your behalf.
	 * @param decision True if the tile was accepted, false if it was rejected.
	 */
	private void makeDecision(int targetIndex, Boolean decision) {
		// Applies the outcome to currentChoiceId; targetIndex only picks the box whose full image
		// is shown. An accepted tile adds a multiplier (ids 100 and 101 give 2 and 3), extra keeps
		// (102 and 103 add 2 and 3) or its prize tile id to score, uses up one keep and is
		// recorded in the result; id 104 changes nothing here. Then the next queued tile opens or
		// the round ends. decision must not be null, since comparing it with true unboxes it.
		if (decision == true) {
			String imageFull = config.getAcceptBoxes().get(targetIndex).getImageFull();
			if (imageFull != null) {
				validTargets.get(targetIndex).setSprite(game.getTexture(imageFull));
				if (tileAnimations.get(currentChoiceId) != null) {
					tileAnimations.get(currentChoiceId).setVisible(false);
					selections.get(currentChoiceId).setVisible(false);
				}
			}
		} else if (showRejected) {
			invalidTargets.get(targetIndex).setSprite(game.getTexture(config.getBoxReject().getImageFull()));
			if (tileAnimations.get(currentChoiceId) != null) {
				tileAnimations.get(currentChoiceId).setVisible(false);
				selections.get(currentChoiceId).setVisible(false);
			}
		}
		if (decision == true) {
			numSelected++;
			if (specialPrizes.get(currentChoiceId) != null) {
				String audioEvent = null;
				if (config.getAudio() != null) {
					audioEvent = config.getAudio().getRevealSpecial();
				}
				if (audioEvent == null) {
					audioEvent = "BonusRevealSpecial";
				}
				// Multipliers add up as a list: accepting ids 101 and then 100 stores 3 and 2, a
				// product of 6.
				switch (specialPrizes.get(currentChoiceId).id) {
				case 100:
					// Multiplier prize
					game.audio.startEventInstance(audioEvent);
					
					multipliers.add(2);
					break;
				case 101:
					// Multiplier prize
					game.audio.startEventInstance(audioEvent);
					
					multipliers.add(3);
					break;
				case 102:
					// Extra choices
					game.audio.startEventInstance(audioEvent);
					// With the decrement below, this leaves one more keep than before; 2 keeps
					// left becomes 3.
					choicesRemaining += 2;
					break;
				case 103:
					// Extra choices
					game.audio.startEventInstance(audioEvent);
					choicesRemaining += 3;
					break;
				default:
					break;
				}
			} else if (prizes.get(currentChoiceId) != null) {
				score += prizes.get(currentChoiceId).id;
			}
			choicesRemaining--;
			// Choice ids are reported counting from 1, so tile index 0 is sent as 1.
			bonusGameResult.choiceId.add(currentChoiceId + 1);
			updateLayout();
			
			if (choicesRemaining <= 0) {
				readyToDecide = false;
			}
		} else {
			numRejected++;
		}
		if(revealsRemaining > 0){
			// If there are still prizes to be revealed, reveal them.
			revealNextTile();
		} else {
			// -1 marks the round as over for finishedReveal.
			revealsRemaining = -1;
			endMainPhase();
		}
	}
	
	/**
	 * Opens every unpicked tile at once, then endYesNoGame runs from the tween manager after a
	 * 2500 delay.
	 */
	public void endMainPhase() {
        showAllPrizes();
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Tween u = (Tween)Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						endYesNoGame();
					}
				}).delay(2500);
				u.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Unpicked tiles have their image hidden and their reveal animation run; picked tiles are left
	 * as they are. A tile's id doubles as its index in choicesSelected.
	 */
	public void showAllPrizes() {
		// Reveal all remaining tiles
		for (Iterator<Tile> iterator = selections.iterator(); iterator.hasNext();) {
			final Tile tile = iterator.next();
			if (tile != null && choicesSelected.get(tile.id) != true) {
				tile.setVisible(false);
				runRevealAnimation(selections.indexOf(tile));
			}
		}
	}
	
	/**
	 * Update the remaining-choices label and report the current score and multiplier to the delegate.
	 * Call this after processing a reveal or decision.
	 */
	public void updateLayout() {
		// The multiplier sent to the delegate is the product of the won multipliers, 1 when there
		// are none and 6 for 2 and 3; it leaves out bonusGameData.getMultiplier(), and the local
		// variable leaves the field unchanged. Progress is always sent as 1/1.
		txtActionsRemaining.setText(String.valueOf(choicesRemaining));
		
		int totalMultiplier = 1;
		for (Iterator<Integer> iterator = multipliers.iterator(); iterator.hasNext();) {
			Integer list = iterator.next();
			totalMultiplier *= list;
		}
		
		String progress = String.valueOf(1) + "/" + String.valueOf(1);
		
		delegate.onBonusGameUpdate(score, totalMultiplier, progress);
	}
	
	/** Start a reveal animation for the chest. */
	public void runRevealAnimation(final int choiceId) {
		// Shows the tile's special or prize after config.getShowRewardDelay(), then chooses an
		// animation: the tile's selected-reveal animation or its default for picked tiles,
		// otherwise the tile's reveal animation or its default. With one, it plays in the wardrobe
		// and a listener added on the next frame calls finishedReveal when it completes; with
		// none, finishedReveal runs at once.
		ArrayList<YesNoConfig.Tile> configs = selectionData;
		if (specialPrizes.get(choiceId) != null) {
			final Tile reward = specialPrizes.get(choiceId);
			reward.showReward(config.getShowRewardDelay(), 100f, 80f);
		} else if (prizes.get(choiceId) != null) {
			final TextTile reward = prizes.get(choiceId);
			reward.showReward(config.getShowRewardDelay(), 100f, 80f);
		}
		
		final YesNoConfig.AnimationConfig cur;
		if (choicesSelected.get(choiceId) == true) {
			if (configs.get(choiceId).getSelectedRevealAnimation() != null) {
				cur = configs.get(choiceId).getSelectedRevealAnimation();
			} else {
				cur = (config.getDefaultSelectedRevealAnimation());
			}
		} else { 
			if (configs.get(choiceId).getRevealAnimation() != null) {
				cur = configs.get(choiceId).getRevealAnimation();
			} else {
				cur = (config.getDefaultRevealAnimation());
			}
		}
		if (cur != null) {
			selections.get(choiceId).setVisible(false);
			tileAnimations.get(choiceId).setVisible(true);
			try {
				tileAnimations.get(choiceId).playAnimation(cur.getName(), null, null, cur.getRepeat(), !cur.getBackward());
				
				final Wardrobe wardrobe = tileAnimations.get(choiceId);
				// When the current reveal animation completes, send an event allowing the next prize to be revealed
				
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						final Group group = groups.get(choiceId);
						wardrobe.addListener(new Animation.KollageListener()
						{
							public void animationEvent(String event, String[] payload){
								if("playSound".equals(event)){
									game.audio.startEventOneShot(payload[0]);
								}
							}
							public void animationComplete()
							{
								// Removing the listener first stops it firing for a later
								// animation in the same wardrobe; finishedReveal then runs through
								// a zero-delay tween call, from the tween manager's update rather
								// than inside the animation callback.
								wardrobe.removeListener(this);
								final int eventCopy = choiceId;
								Tween.call(new TweenCallback() {
									@Override
									public void onEvent(int type, BaseTween<?> source) {
										finishedReveal(eventCopy);
									}
								}).start(game.tweenManager);
							}
						});
						wardrobe.setTouchable(Touchable.disabled);
						// Adding the wardrobe again moves it to the end of the group's children,
						// above the tile image, and the reward actors are then raised above it.
						group.addActor(wardrobe);
						// And move the special sprites to the top of the group
						if (specialPrizes.get(choiceId) != null) {
							specialPrizes.get(choiceId).toFront();
						}
						if (prizes.get(choiceId) != null) {
							prizes.get(choiceId).toFront();
						}
					}
				});
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
				delegate.showAnimationErrors();
			}
		} else {
			// Without an animation the tile counts as revealed right away.
			finishedReveal(choiceId);
		}
	}
	
	/**
	 * Cuts at the last dot: tile.png gives tile, a.b.png gives a.b, and a name with no dot comes
	 * back unchanged.
	 */
	public String stripExtension(String filename) {
		int extensionPos = filename.lastIndexOf(".");
		String strippedName;
		if (extensionPos != -1) {
			strippedName = (filename.substring(0, extensionPos));
		} else {
			strippedName = (filename);
		}
		return strippedName;
	}
	
	/**
	 * Multiplies the score by every won multiplier and then by the round multiplier from
	 * bonusGameData, and stores the product of the won multipliers alone in the field
	 * totalMultiplier. Example: score 500 with multipliers 2 and 3 and a round multiplier of 2
	 * returns 6000 and sets totalMultiplier to 6. The score field itself is not changed.
	 */
	public long calculateWinnings() {
		long score = this.score;
		totalMultiplier = 1;
		for (Iterator<Integer> iterator = multipliers.iterator(); iterator.hasNext();) {
			Integer list = (Integer)iterator.next();
			score *= list;
			totalMultiplier *= list;
		}
		score *= bonusGameData.getMultiplier();
		return score;
	}
	/**
	 * Returns one of 1.00, 1.01 and so on up to 1.99: nextInt(100) gives 0 to 99, which is divided
	 * by 100 and added to 1.
	 */
	public float generateRandomFactor() {
		Random r = new Random();
		int n = r.nextInt(100);
		float result = (float)n / 100.0f + 1.0f;
		return result;
	}
	/**
	 * Detaches every per-round actor, gives the round a fresh result carrying bonusGameData's id,
	 * and clears the lists and counters so init can fill them again. The backdrop and background
	 * are kept for reuse. bonusGameData must already be set.
	 */
	public void resetValues() {
		if (panel != null) {
			panel.remove();
		}
		if (groups != null) {
			for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
				Group tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (selections != null) {
			for (Iterator<Tile> iterator = selections.iterator(); iterator.hasNext();) {
				Tile tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (touchSprites != null) {
			for (Iterator<Actor> iterator = touchSprites.iterator(); iterator.hasNext();) {
				Actor tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (specialPrizes != null) {
			for (Iterator<Tile> iterator = specialPrizes.iterator(); iterator.hasNext();) {
				Tile tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (prizes != null) {
			for (Iterator<TextTile> iterator = prizes.iterator(); iterator.hasNext();) {
				TextTile tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (backgroundAnimations != null) {
			for (Iterator<Animation> iterator = backgroundAnimations.iterator(); iterator.hasNext();) {
				Animation tile = iterator.next();
				if (tile != null) {
					tile.stop();
					tile.remove();
				}
			}
		}
		if (tileAnimations != null) {
			for (Iterator<Wardrobe> iterator = tileAnimations.iterator(); iterator.hasNext();) {
				Wardrobe tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (validTargets != null) {
			for (Iterator<Tile> iterator = validTargets.iterator(); iterator.hasNext();) {
				Actor tile = iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (invalidTargets != null) {
			for (Iterator<Tile> iterator = invalidTargets.iterator(); iterator.hasNext();) {
				Actor tile= iterator.next();
				if (tile != null) {
					tile.remove();
				}
			}
		}
		if (lblActionsRemaining != null) {
			lblActionsRemaining.remove();
		}
		if (txtActionsRemaining != null) {
			txtActionsRemaining.remove();
		}
		
		// A new object each round, so a result already handed to the delegate is not changed by
		// the next round.
		bonusGameResult = new BonusGameResult();
		bonusGameResult.bonusGameId = bonusGameData.getId();
		bonusGameResult.choiceId = new ArrayList<Integer>();
		stopping = false;
		validTargets.clear();
		invalidTargets.clear();
		validTargetTaken.clear();
		invalidTargetTaken.clear();
		specialPrizeList.clear();
		selectionData.clear();
		selections.clear();
		touchSprites.clear();
		groups.clear();
		choicesSelected.clear();
		initialChoices.clear();
		specialPrizes.clear();
		prizes.clear();
		backgroundAnimations.clear();
		tileAnimations.clear();
		
		// Reset the state
		readyToDecide = false;
		
		// Set the number of available choices
		choicesRemaining = 0;
		score = 0;
		numRejected = 0;
		numSelected = 0;
		multipliers.clear();
	}

	/**
	 * Drag handling for a revealed tile waiting on a decision: the group follows the pointer,
	 * raised by DRAG_OFFSET, and on release the point under it selects a free accept or reject
	 * box, or the tile goes back to its place.
	 */
	DragListener dragListen = new DragListener () {

		public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
			Group group = (Group)event.getListenerActor();
			// x and y are relative to the group, so adding them to its position brings the group's
			// origin under the pointer.
			group.setPosition(group.getX() + x, group.getY() + y + DRAG_OFFSET);
			return super.touchDown(event, x, y, pointer, button);
		}

		public void dragStart (InputEvent event, float x, float y, int pointer) {
			Group group = (Group) event.getListenerActor();
			group.setPosition(group.getX() + x, group.getY() + y + DRAG_OFFSET);
		}
		
		public void drag (InputEvent event, float x, float y, int pointer) {
			Group group = (Group)event.getListenerActor();
			group.setPosition(group.getX() + x, group.getY() + y + DRAG_OFFSET);
		}

		public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
			Group group = (Group)event.getListenerActor();
			int index = groups.indexOf(group);
			
			/* Find our target. First, disable our drag actor so that images under it can be found. */
			Touchable oldTouchable = group.getTouchable();
			// Without this the hit test would return the dragged group itself and no box could be
			// found.
			group.setTouchable(Touchable.disabled);
			boolean foundTarget = false;
			int targetId = 0;
			Actor target = null;
			Actor dropTarget = null;
			Stage stage = event.getStage();
			// The hit test uses the same raised point the tile is drawn at; when no touchable
			// actor is there, a second pass also counts untouchable ones.
			target = stage.hit(event.getStageX(), event.getStageY() + DRAG_OFFSET, true);
			if (target == null) {
				/* If that didn't find a target, also consider non-touchable actors. */
				target = event.getStage().hit(event.getStageX(), event.getStageY() + DRAG_OFFSET, false);
			}
			
			if (target != null) {
				// isAscendantOf matches the box itself or any child of it; only a free accept box
				// is claimed, and it is marked taken here.
				for (Iterator<Tile> iterator = validTargets.iterator(); iterator.hasNext();) {
					Tile listener = iterator.next();
					if (listener.isAscendantOf(target)) {
						targetId = validTargets.indexOf(listener);
						if (validTargetTaken.get(targetId) == false) {
							validTargetTaken.set(targetId, true);
							dropTarget = listener;
							foundTarget = true;
							break;
						}
					}
				}
				if (!foundTarget) {
					for (Iterator<Tile> iterator = invalidTargets.iterator(); iterator.hasNext();) {
						Actor listener = iterator.next();
						if (listener.isAscendantOf(target)) {
							targetId = invalidTargets.indexOf(listener);
							if (invalidTargetTaken.get(targetId) == false) { 
								// With showRejected false the reject animation starts here and
								// makeDecision below records the reject; with it true the box is
								// only marked taken and reject is not called.
								if (showRejected) {
									invalidTargetTaken.set(targetId, true);
								} else {
									reject(index);
								}
								dropTarget = listener;
								break;
							}
						}
					}
				}
			}

			group.setTouchable(oldTouchable);
			// No box under the tile: it tweens back over 300 to the selected position, or to its
			// home position with the same shift as in startYesNoGame, and stays draggable.
			if (dropTarget == null) {
				if (moveToCenter) {
					Tween u = Tween.to(group, 1, 300);
					u.target(config.getSelectedPositionX(), config.getSelectedPositionY());
					u.start(game.tweenManager);
				} else {
					int choiceId = groups.indexOf(group);
					YesNoConfig.Tile tile = selectionData.get(choiceId);
					Tween u = Tween.to(group, 1, 300);
					u.target(tile.getxPos() - 160 + 40.0f, tile.getyPos() - 235 + 40.0f);
					u.start(game.tweenManager);
				}
			} else {
				// Snaps onto the box's position plus origin and ends dragging; foundTarget is true
				// only for an accept box, so it also serves as the decision.
				group.setX(dropTarget.getX() + dropTarget.getOriginX());
				group.setY(dropTarget.getY() + dropTarget.getOriginY());
				group.removeListener(dragListen);
				readyToDecide = false;
				makeDecision(targetId, foundTarget);
			}
			super.touchUp(event, x, y, pointer, button);
		}
	};
	/* Finish the game and report the result to the delegate */
	public void endYesNoGame() {
		// Stops input and hints, computes the winnings first because that also sets
		// totalMultiplier, fills the result with the end text from the modal config, hands it to
		// the delegate and then clears the round.
		stopping = true;
		bonusGameResult.totalWinAmount = calculateWinnings();
		bonusGameResult.score = score;
		bonusGameResult.multiplier = totalMultiplier;
		bonusGameResult.modalStartBodyText = config.getModal().getEndBodyText();
		delegate.onEndBonusGame(bonusGameResult);
		resetValues();
	}
}
