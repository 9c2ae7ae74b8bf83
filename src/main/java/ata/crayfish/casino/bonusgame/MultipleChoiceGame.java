/*
 * Runs a multi-round pick-the-tiles bonus game as a scene2d Group. init builds, for every round,
 * parallel lists of selection tiles, idle animations, special-prize tiles, prize tiles and
 * background animations from the config and the bonus data. startMultipleChoiceGame shows round 0
 * and starts a repeating hint wiggle, and each click through the choice listener reveals one tile,
 * updating score, multipliers and choices left. When a round runs out of choices, showAllPrizes
 * and endRound chain through tween timelines back into startRound, which ends the game once rounds
 * or choices are gone or stopping is set. endMultipleChoiceGame reports the result to the delegate
 * and resetValues clears actors and state.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.sprite.TextTile;
import ata.crayfish.casino.sprite.Tile;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.kollage.AnimationException;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

/**
 * Player selects a number of prizes and receives their sum
 */
public class MultipleChoiceGame extends Group {
	public static final String TAG = "ata.crayfish.casino.bonusgame.MultipleChoiceGame";

	/**
	 * Scale given to tiles that have no idle animation and to special tiles while hidden;
	 * showAllPrizes puts special tiles back to scale 1.
	 */
	public static final float TILE_INITIAL_SCALE = 0.3f;

	private CrayfishGame game;
	private BonusGameData bonusGameData;
	private MultipleChoiceConfig config;

	/**
	 * Full-screen opaque black sprite behind everything; created on the first init only and kept
	 * across games.
	 */
	private SpriteActor filler;
	private SpriteActor background;
	/**
	 * One list per special-prize config string, later indexed by special type and then by special
	 * value to pick a sprite name.
	 */
	private ArrayList<ArrayList<String>> specialPrizeList = new ArrayList<>();
	/**
	 * Outer index is the round; inner index i is the same choice in every per-round list here and
	 * the i-th config tile of that round.
	 */
	private ArrayList<ArrayList<Tile>> selectionTiles = new ArrayList<>();
	private ArrayList<ArrayList<Animation>> idleAnimations = new ArrayList<>();
	private ArrayList<ArrayList<Tile>> specialPrizeTiles = new ArrayList<>();
	private ArrayList<ArrayList<TextTile>> prizeTiles = new ArrayList<>();
	/**
	 * Frozen per-round background animations, resumed by showTiles for their round only.
	 */
	private ArrayList<ArrayList<Animation>> backgroundAnimations = new ArrayList<>();

	private SpriteActor panel;
	/**
	 * Transparent black layer on top of every actor, tweened up and back down between rounds when
	 * fading is configured.
	 */
	private SpriteActor overlay;
	private DistanceFieldLabel txtRoundCounter;
	private DistanceFieldLabel lblActionsRemaining;
	private Label txtActionsRemaining;

	/**
	 * Set when a highlighted tile is revealed; if still false at the end, the replay cost is
	 * zeroed.
	 */
	private boolean replaySelected = false;
	/**
	 * The first replay highlight that finishes its flight is kept here; later ones are removed on
	 * arrival.
	 */
	private Tile replayTile = null;
	/**
	 * Click gate: cleared while a reveal plays and between rounds, set again by a delayed tween or
	 * by startRound.
	 */
	private boolean readyToChoose = false;
	/**
	 * Set by the round-ending special or by endMultipleChoiceGame; stops hints and clicks and
	 * makes startRound end the game.
	 */
	private boolean stopping = false;

	private Color winLabelTextColor = new Color();
	private Color labelTextColor = new Color();

	private BonusGameResult bonusGameResult;
	private SlotsGame.SlotsGameDelegate delegate;

	// Game state vars
	private ArrayList<Integer> multipliers;
	/**
	 * Sum of revealed prize tile ids, where a prize tile's id is its win amount.
	 */
	private long score;
	private long totalMultiplier;
	private int currentRound;
	/**
	 * Choices left per round, filled in ascending round-key order and changed by clicks and
	 * specials.
	 */
	private ArrayList<Integer> choicesRemaining;
	private int totalRounds;

	public MultipleChoiceGame (SlotsGame.SlotsGameDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Must run before startMultipleChoiceGame. Builds every round's actors up front, hidden, so
	 * later rounds only need showing; missing textures and failed animations are collected on the
	 * delegate and shown together at the end.
	 */
	public void init (CrayfishGame game, BonusGameData bonusGameData, MultipleChoiceConfig config)
		throws SlotsGame.BonusGameCreationException {
		this.game = game;
		this.bonusGameData = bonusGameData;
		this.config = config;

		// resetValues reads bonusGameData.getId(), so the fields must be assigned first; it also
		// clears lists left from a previous game so init can run again.
		resetValues();

		if (filler == null) {
			filler = new SpriteActor(
				game.getColorSprite(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0, 0, 0, 1));
			filler.setPosition(-filler.getWidth() / 2, -filler.getHeight() / 2);
			addActor(filler);
		}

		if (background == null) {
			// Only round 0's background is loaded here; updateLayout swaps the sprite for the
			// current round.
			Sprite sprite = game.getTexture(config.getRoundDisplay().get(0).getBackground());
			AnimationException animError;
			if (sprite == null) {
				animError = new AnimationException(
					2, config.getRoundDisplay().get(0).getBackground());
				delegate.addAnimationError(animError);
			}
			else {
				background = new SpriteActor(sprite);
				background.setPosition(-background.getWidth() / 2, -background.getHeight() / 2);
				addActor(background);
			}
		}

		// Each entry is stripped of brackets and quotes and split on commas, for example
		// ["","x2.png"] gives "" and "x2"; empty entries are kept so positions still line up with
		// special values.
		if (config.getSpecialPrizes() != null) {
			for (String specialPrizes : config.getSpecialPrizes()) {
				specialPrizeList.add(new ArrayList<String>());
				specialPrizes = specialPrizes.replace("[", "");
				specialPrizes = specialPrizes.replace("]", "");
				specialPrizes = specialPrizes.replace("\"", "");
				String[] prizesPerLevel = specialPrizes.split(",");
				for (String prize : prizesPerLevel) {
					if (prize.isEmpty()) {
						specialPrizeList.get(specialPrizeList.size() - 1).add("");
					}
					else {
						specialPrizeList.get(specialPrizeList.size() - 1).add(stripExtension(prize));
					}
				}
			}
		}

		// One round per numChoices entry.
		totalRounds = bonusGameData.getNumChoices().size();

		Integer numChoices;
		// Config colours are 0 to 255 RGB; dividing by 255 maps 255 to 1.0 and 128 to about 0.5,
		// with alpha fixed at 1.
		winLabelTextColor.set(config.getWinLabelTextColor().get(0) / 255f,
			config.getWinLabelTextColor().get(1) / 255f,
			config.getWinLabelTextColor().get(2) / 255f, 1);
		labelTextColor.set(config.getLabelTextColor().get(0) / 255f,
			config.getLabelTextColor().get(1) / 255f,
			config.getLabelTextColor().get(2) / 255f, 1);

		int key;
		// Sorting the keys fixes round order, so keys {3, 1} make key 1 round 0 and key 3 round 1,
		// each paired with roundDisplay at the same index.
		TreeSet<Integer> keys = new TreeSet<>(bonusGameData.getNumChoices().keySet());
		int index = 0;
		for (Iterator iterator = keys.iterator(); iterator.hasNext(); index++) {
			key = (Integer)iterator.next();
			choicesRemaining.add(bonusGameData.getNumChoices().get(key));
			specialPrizeTiles.add(new ArrayList<Tile>());
			prizeTiles.add(new ArrayList<TextTile>());
			selectionTiles.add(new ArrayList<Tile>());
			idleAnimations.add(new ArrayList<Animation>());
			backgroundAnimations.add(new ArrayList<Animation>());

			// Choice i of this round uses tiles.get(i), so the round's config needs at least as
			// many tiles as choices.
			List<? extends MultipleChoiceConfig.Tile> tiles = config.getRoundDisplay().get(index).getTiles();
			ImmutableMap<Integer, ? extends BonusGameData.BonusGameChoice> choices = bonusGameData.getChoices(key);
			ImmutableList<? extends MultipleChoiceConfig.BackgroundAnimation> backgroundAnimations =
				config.getRoundDisplay().get(index).getBackgroundAnimations();
			if (backgroundAnimations != null) {
				for (MultipleChoiceConfig.BackgroundAnimation backgroundAnimation : backgroundAnimations) {
					Animation animation;
					try {
						animation = new Animation(backgroundAnimation.getName(),
							Collections.EMPTY_SET, Collections.EMPTY_MAP);
						animation.addListener(new Animation.KollageListener() {
							@Override
							public void animationEvent (String name, String[] params) {
								if ("playSound".equals(name)) {
									game.audio.startEventOneShot(params[0]);
								}
							}

							@Override
							public void animationComplete () {

							}
						});
						// Config positions are shifted by -160/-240 and then +40, so xPos 200
						// becomes 80 and yPos 300 becomes 100.
						animation.setX((backgroundAnimation.getxPos() - 160) + 40);
						animation.setY((backgroundAnimation.getyPos() - 240) + 40);
						// Play and then pause, so the animation is set up but frozen until
						// showTiles resumes it for its round.
						animation.play(backgroundAnimation.getRepeat(), !backgroundAnimation.getBackward());
						animation.pause();
						this.backgroundAnimations.get(this.backgroundAnimations.size() - 1).add(animation);
					}
					catch (AnimationException e) {
						delegate.addAnimationError(e);
					}
				}
			}

			int i = 0;
			MultipleChoiceConfig.Tile animInfo;
			// Each choice key becomes the tile id; clicked stores it in choiceId and rejects it if
			// picked twice.
			for (Iterator iterator1 = choices.keySet().iterator(); iterator1.hasNext(); i++) {
				numChoices = (Integer)iterator1.next();
				animInfo = tiles.get(i);

				AnimationException animError;

				Tile tile = new Tile(game, numChoices);
				Sprite sprite = game.getTexture((stripExtension(animInfo.getTileFrame())));
				if (sprite == null) {
					animError = new AnimationException(2, animInfo.getTileFrame());
					delegate.addAnimationError(animError);
				}
				else {
					tile.setSprite(sprite);
				}
				// Same coordinate shift as the background animations; special and prize tiles copy
				// this position later.
				tile.setPosition((animInfo.getxPos() - 160) + 40, (animInfo.getyPos() - 240) + 40);
				tile.addListener(choice);
				// Hidden until showTiles brings this round on screen.
				tile.setVisible(false);
				selectionTiles.get(selectionTiles.size() - 1).add(tile);
				// A tile with an idle animation keeps full scale because the animation covers it;
				// otherwise it starts small and showTiles pops it in.
				if (animInfo.getIdleAnimation() != null) {
					try {
						Animation anim = new Animation(animInfo.getIdleAnimation(),
							Collections.EMPTY_SET, Collections.EMPTY_MAP);
						anim.addListener(new Animation.KollageListener() {
							@Override
							public void animationEvent (String name, String[] params) {
								if ("playSound".equals(name)) {
									game.audio.startEventOneShot(params[0]);
								}
							}

							@Override
							public void animationComplete () {
							}
						});
						anim.setVisible(false);
						idleAnimations.get(idleAnimations.size() - 1).add(anim);
						addActor(anim);
					}
					catch (AnimationException e) {
						delegate.addAnimationError(e);
						// A null placeholder keeps idleAnimations aligned by index with
						// selectionTiles.
						idleAnimations.get(idleAnimations.size() - 1).add(null);
						tile.setScale(TILE_INITIAL_SCALE);
					}
				}
				else {
					idleAnimations.get(idleAnimations.size() - 1).add(null);
					tile.setScale(TILE_INITIAL_SCALE);
				}

				addActor(tile);
				// Created after the selection tile is stored, because both create methods use
				// their own list's current size as the index into selectionTiles to copy the
				// position.
				Tile specialPrizeTile = createSpecialPrizeTile(choices, numChoices);
				specialPrizeTiles.get(specialPrizeTiles.size() - 1).add(specialPrizeTile);

				TextTile prizeTile = createPrizeTile(choices, numChoices);
				prizeTiles.get(prizeTiles.size() - 1).add(prizeTile);
			}
		}

		lblActionsRemaining = new DistanceFieldLabel(game, "Mission-Gothic", 14, Color.BLACK);
		Sprite sprite = game.getTexture("bonus_panel");
		if (sprite == null) {
			AnimationException animError = new AnimationException(2, "bonus_panel");
			delegate.addAnimationError(animError);
		}
		else {
			this.panel = new SpriteActor(sprite);
		}
		// Bottom-right corner with a 10 unit margin: a 320 wide viewport and a 100 wide panel give
		// x = 160 - 100 - 10 = 50.
		panel.setX((game.getViewportWidth() / 2) - panel.getWidth() - 10);
		panel.setY(10 - (game.getViewportHeight() / 2));
		addActor(panel);

		// With several rounds a round counter sits above a smaller choices count; a single round
		// has no counter and a larger count.
		if (totalRounds > 1) {
			txtRoundCounter = new DistanceFieldLabel(game, "Mission-Gothic", 20, Color.BLACK);
			txtRoundCounter.setPosition(panel.getX() + (panel.getWidth() / 2),
				panel.getY() + panel.getHeight() - 17.5f);
			txtRoundCounter.setAlignment(Align.center);
			txtRoundCounter.setText(String.format("Round %d", (currentRound + 1)));
			addActor(txtRoundCounter);

			lblActionsRemaining.setPosition(txtRoundCounter.getX(), txtRoundCounter.getY() - 16);
			txtActionsRemaining = new Label("", new Label.LabelStyle(
				new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"),
					false), game.getTexture("fonts/MiniGame"), false), labelTextColor));
			txtActionsRemaining.setFontScale(0.4f);
			txtActionsRemaining.setPosition(lblActionsRemaining.getX(), lblActionsRemaining.getY() - 11);
		}
		else {
			txtRoundCounter = null;
			lblActionsRemaining.setPosition(panel.getX() + (panel.getWidth() / 2),
				panel.getY() + panel.getHeight() - 20);
			txtActionsRemaining = new Label("", new Label.LabelStyle(
				new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"),
					false), game.getTexture("fonts/MiniGame"), false), labelTextColor));
			txtActionsRemaining.setFontScale(0.5f);
			txtActionsRemaining.setPosition(lblActionsRemaining.getX(), lblActionsRemaining.getY() - 17.5f);
		}
		lblActionsRemaining.setAlignment(Align.center);
		lblActionsRemaining.setText(config.getChoiceTypeName() + " remaining:");
		addActor(lblActionsRemaining);

		txtActionsRemaining.setAlignment(Align.center);
		txtActionsRemaining.setText(String.valueOf(choicesRemaining.get(currentRound)));
		addActor(txtActionsRemaining);
		updateLayout();

		// Added last so it is drawn above every other actor.
		overlay = new SpriteActor(game.getColorSprite(Gdx.graphics.getWidth(),
			Gdx.graphics.getHeight(),
			0, 0, 0, 1));
		overlay.setColor(new Color(0, 0, 0, 0));
		overlay.setPosition(-overlay.getWidth() / 2, -overlay.getHeight() / 2);
		overlay.setTouchable(Touchable.disabled);
		addActor(overlay);

		delegate.showAnimationErrors();
	}

	/**
	 * Returns null when the choice wins nothing; otherwise a hidden label tile whose id is the win
	 * amount, placed over the selection tile at this choice's index.
	 */
	private TextTile createPrizeTile (
		ImmutableMap<Integer, ? extends BonusGameData.BonusGameChoice> choices, Integer integer) {

		TextTile prize;

		if (choices.get(integer).getWinAmount() != 0) {
			prize =
				new TextTile(game, choices.get(integer).getWinAmount());
			Label label = new Label("", new Label.LabelStyle(
				new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"),
					false), game.getTexture("fonts/MiniGame"), false), labelTextColor));
			label.setFontScale(0.4f);
			prize.setLabel(label);
			// Type 6 as the first special marks this prize as a replay prize, drawn with a
			// highlight.
			if (!choices.get(integer).getSpecials().isEmpty()) {
				// Special type 6 marks a replay prize
				if (choices.get(integer).getSpecials().get(0).getType() == 6) {
					prize.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
					// A replay special sets the replay cost.
					// endMultipleChoiceGame sets it back to 0 unless a replay tile was picked.
					bonusGameData.setReplayCost(choices.get(integer).getSpecials().get(0).getValue());
				}
			}
			prize.setPosition(selectionTiles.get(selectionTiles.size() - 1)
					.get(prizeTiles.get(prizeTiles.size() - 1).size()).getX(),
				selectionTiles.get(selectionTiles.size() - 1)
					.get(prizeTiles.get(prizeTiles.size() - 1).size()).getY());
			prize.setVisible(false);
		}
		else {
			prize = null;
		}

		return prize;
	}

	/**
	 * Maps the first special to a key from 100 to 104, which the click listener switches on;
	 * returns null with no specials or for a type and value with no mapping, such as type 1 with
	 * value 4.
	 */
	private Tile createSpecialPrizeTile (
		ImmutableMap<Integer, ? extends BonusGameData.BonusGameChoice> choices, Integer integer) {
		Tile specialPrize = null;

		if (choices.get(integer).getSpecials().isEmpty()) {
			return specialPrize;
		}

		BonusGameData.BonusGameChoiceSpecial special = choices.get(integer).getSpecials().get(0);

		Sprite sprite;
		int specialKey = 0;
		boolean replayInSpecial = false;

		// A second special of type 6 adds a replay highlight on top of the first special's effect.
		if (choices.get(integer).getSpecials().size() > 1) {
			replayInSpecial = choices.get(integer).getSpecials().get(1).getType() == 6;
			if (replayInSpecial) {
				bonusGameData.setReplayCost(choices.get(integer).getSpecials().get(1).getValue());
			}
		}

		// Type 1 is a multiplier, type 2 extra choices, type 3 ends the round
		if (special.getType() == 1) {
			if (special.getValue() == 2) {
				specialKey = 100;
			}
			else if (special.getValue() == 3) {
				specialKey = 101;
			}
		}
		else if (special.getType() == 2) {
			if (special.getValue() == 2) {
				specialKey = 102;
			}
			else if (special.getValue() == 3) {
				specialKey = 103;
			}
		}
		else if (special.getType() == 3) {
			specialKey = 104;
		}

		if (specialKey != 0) {
			specialPrize = new Tile(game, specialKey);
			// Sprite name comes from the type's list at the value clamped to the last entry: type
			// 2 value 3 with three entries uses index 2.
			List<String> list = specialPrizeList.get(special.getType());
			sprite = game.getTexture("bonus_tiles/" +
				list.get(Math.min(special.getValue(), list.size() - 1)));
			if (sprite == null) {
				AnimationException animError = new AnimationException(
					2,
					list.get(Math.min(special.getValue(), list.size() - 1)));
				delegate.addAnimationError(animError);
			}
			else {
				specialPrize.setSprite(sprite);
			}
			if (replayInSpecial) {
				specialPrize.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
			}
			specialPrize.setPosition(
				selectionTiles.get(selectionTiles.size() - 1).get(
					specialPrizeTiles.get(specialPrizeTiles.size() - 1).size()).getX(),
				selectionTiles.get(selectionTiles.size() - 1).get(
					specialPrizeTiles.get(specialPrizeTiles.size() - 1).size()).getY());
			// Kept small and hidden until showAllPrizes or a click reveals it.
			specialPrize.setScale(TILE_INITIAL_SCALE);
			specialPrize.setVisible(false);
		}

		return specialPrize;
	}

	/**
	 * Start multiple choice game
	 */
	public void startMultipleChoiceGame () {
		startRound();
		hintTile();
	}

	/**
	 * Ends the game when no round is left, the round has no choices, or stopping is set; otherwise
	 * shows this round and accepts clicks.
	 */
	public void startRound () {
		if (currentRound >= totalRounds ||
			choicesRemaining.get(currentRound) <= 0 ||
			stopping) {
			endMultipleChoiceGame();
		}
		else {
			showTiles();
			readyToChoose = true;
		}
	}

	/**
	 * Hides this round's tiles, then chains on a timeline: pause, optional overlay fade up,
	 * resetActors and currentRound increment, optional fade back, then startRound to begin the
	 * next round or end the game.
	 */
	public void endRound () {
		// Hide the current round
		for (Tile tile : selectionTiles.get(currentRound)) {
			tile.setVisible(false);
		}
		for (Tile tile : specialPrizeTiles.get(currentRound)) {
			if (tile != null) {
				tile.fadeOut(200);
			}
		}
		for (TextTile prize : prizeTiles.get(currentRound)) {
			if (prize != null) {
				prize.fadeOut(200);
			}
		}
		for (Animation animation : backgroundAnimations.get(currentRound)) {
			if (animation != null) {
				animation.setVisible(false);
			}
		}

		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run () {
				Timeline outer = Timeline.createSequence();

				boolean endsRound = false;
				outer.pushPause(500);
				// Short-circuit keeps currentRound + 1 from being read on the last round; fading
				// is skipped when the game is about to end.
				if (currentRound == totalRounds - 1 ||
					choicesRemaining.get(currentRound + 1) == 0 || stopping) {
					endsRound = true;
				}

				Tween overlayTween;
				if (config.getFadeBetweenRounds() && !endsRound) {
					overlayTween = Tween.to(overlay, 4, 250);
					overlayTween.target(1);
					outer.push(overlayTween);
				}

				outer.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent (int i, BaseTween<?> baseTween) {
						resetActors();
						// resetActors must run before the increment because it removes the old
						// round's actors by currentRound.
						currentRound++;

						if (currentRound >= totalRounds ||
							choicesRemaining.get(currentRound) <= 0 ||
							stopping) {

						}
						else {
							// Only for a valid round, since updateLayout reads roundDisplay at
							// currentRound.
							updateLayout();
						}
					}
				}));

				if (config.getFadeBetweenRounds() && !endsRound) {
					outer.pushPause(1000);
					overlayTween = Tween.to(overlay, 4, 250);
					overlayTween.target(0);
					outer.push(overlayTween);
				}

				outer.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent (int i, BaseTween<?> baseTween) {
						startRound();
					}
				}));

				// Adds 500 ms before the timeline's own 500 ms pause, so about a second passes
				// before the round changes.
				outer.delay(500);

				outer.start(game.tweenManager);
			}
		});
	}

	/**
	 * Every 5000 ms, if clicks are open, wiggles one random tile of the current round through
	 * seven 200 ms tweens between 2.5 and -2.5, ending at 0.
	 */
	public void hintTile () {
		if (!stopping) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run () {
					Tween t = Tween.call(new TweenCallback() {
						@Override
						public void onEvent (int i, BaseTween<?> baseTween) {
							if (readyToChoose) {
								Random rand = new Random();
								final Group selectionTile = selectionTiles.get(currentRound).get(
									rand.nextInt(selectionTiles.get(currentRound).size()));
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run () {
										// Wiggle a random tile
										Timeline timeline = Timeline.createSequence();
										timeline.push(Tween.to(selectionTile,
											3, 200).target(2.5f));
										timeline.push(Tween.to(selectionTile,
											3, 200).target(-2.5f));
										timeline.push(Tween.to(selectionTile,
											3, 200).target(2.5f));
										timeline.push(Tween.to(selectionTile,
											3, 200).target(-2.5f));
										timeline.push(Tween.to(selectionTile,
											3, 200).target(2.5f));
										timeline.push(Tween.to(selectionTile,
											3, 200).target(-2.5f));
										timeline.push(Tween.to(selectionTile,
											3, 200).target(0));

										timeline.start(game.tweenManager);

									}
								});

							}
						}
					});

					Timeline timeline = Timeline.createSequence();
					timeline.pushPause(5000);
					timeline.push(t);
					// The end callback schedules the next hint, so hints loop until stopping is
					// set.
					timeline.setCallback(new TweenCallback() {
						@Override
						public void onEvent (int i, BaseTween<?> baseTween) {
							hintTile();
						}
					});
					timeline.setCallbackTriggers(TweenCallback.END);
					timeline.start(game.tweenManager);
				}
			});
		}
	}

	/**
	 * Tiles with an idle animation are made transparent under it; the others pop in with delay i
	 * times a random 0 to 80, so tile 3 waits 0 to 240.
	 */
	public void showTiles () {

		Random rand = new Random();

		for (int i = 0; i < selectionTiles.get(currentRound).size(); i++) {
			Tile animationFrame = selectionTiles.get(currentRound).get(i);

			Animation animation = idleAnimations.get(currentRound).get(i);

			String bloop = config.getRoundDisplay().get(currentRound).getTiles().get(i).getBonusBloop();

			if (animation != null) {
				runIdleAnimation(animationFrame, animation);
				animationFrame.setVisible(true);
				animationFrame.setColor(new Color(0, 0, 0, 0));
			}
			else {
				animationFrame.popIn(i * rand.nextInt(81), bloop);
			}
		}

		for (Tile specialFrame : specialPrizeTiles.get(currentRound)) {
			if (specialFrame != null) {
				// Inserting right after the background puts these actors below the selection
				// tiles, hidden behind them until revealed.
				addActorAfter(background, specialFrame);
			}
		}

		for (TextTile prize : prizeTiles.get(currentRound)) {
			if (prize != null) {
				addActorAfter(background, prize);
			}
		}

		for (Animation baseAnimation : backgroundAnimations.get(currentRound)) {
			if (baseAnimation != null) {
				addActorAfter(background, baseAnimation);
				baseAnimation.resume();
			}
		}

	}

	/**
	 * Takes the current round's actors off the group; endRound calls it before moving to the next
	 * round.
	 */
	public void resetActors () {

		for (Animation animation : idleAnimations.get(currentRound)) {
			if (animation != null) {
				animation.remove();
			}
		}

		for (Tile frame : selectionTiles.get(currentRound)) {
			frame.remove();
		}

		for (Tile specialPrize : specialPrizeTiles.get(currentRound)) {
			if (specialPrize != null) {
				specialPrize.remove();
			}
		}

		for (TextTile prize : prizeTiles.get(currentRound)) {
			if (prize != null) {
				prize.remove();
			}
		}

		for (Animation baseAnimation : backgroundAnimations.get(currentRound)) {
			if (baseAnimation != null) {
				baseAnimation.remove();
			}
		}
	}

	/**
	 * Ends a round by uncovering everything: still-playing idle animations stop and their tile
	 * flashes out, visible unpicked tiles flash out, and every special and prize is shown.
	 */
	public void showAllPrizes () {
		ArrayList<Tile> frames = selectionTiles.get(currentRound);
		ArrayList<Animation> animations = idleAnimations.get(currentRound);
		// Same length as frames because init stores one entry, possibly null, per tile.
		for (int i = 0; i < animations.size(); i++) {
			Animation animation = animations.get(i);
			Tile tile = frames.get(i);
			if (animation != null && animation.isVisible()) {
				animation.stop();
				animation.setVisible(false);
				tile.setVisible(true);
				tile.setColor(1, 1, 1, 1);
				tile.flashOut();
			}
			else {
				// Picked tiles were hidden or popped out by their reveal, so only unpicked ones
				// flash out here.
				if (tile.isVisible()) {
					tile.setVisible(true);
					tile.flashOut();
				}
			}
		}

		for (Tile specialTile : specialPrizeTiles.get(currentRound)) {
			if (specialTile != null) {
				specialTile.setScale(1f);
				specialTile.setVisible(true);
			}
		}

		for (Actor prize : prizeTiles.get(currentRound)) {
			if (prize != null) {
				prize.setVisible(true);
			}
		}
	}

	/**
	 * Clamps the round for display, so totalRounds 3 with currentRound 3 shows "3/3", multiplies
	 * the multipliers, [2, 3] giving 6, and pushes score, multiplier and label to the delegate.
	 */
	public void updateLayout () {

		int round = ((currentRound >= totalRounds) ? (totalRounds - 1) : currentRound);

		if (txtRoundCounter != null) {
			txtRoundCounter.setText(String.format("Round %d", (round + 1)));
		}

		if (choicesRemaining.size() > 0) {
			txtActionsRemaining.setText(String.valueOf(choicesRemaining.get(round)));
		}
		else {
			txtActionsRemaining.setText("");
		}

		int currentMultiplier = 1;
		for (Integer multiplier : multipliers) {
			currentMultiplier = currentMultiplier * multiplier;
		}

		String label = String.valueOf(round + 1) + "/" + String.valueOf(totalRounds);

		Sprite sprite = game.getTexture(config.getRoundDisplay().get(currentRound).getBackground());
		AnimationException animError;
		if (sprite == null) {
			animError = new AnimationException(
				2,
				config.getRoundDisplay().get(currentRound).getBackground());
			delegate.addAnimationError(animError);
		}
		else {
			background.setSprite(sprite);
		}

		delegate.onBonusGameUpdate(score, currentMultiplier, label);
	}

	/**
	 * Places a replay highlight over the revealed tile, then after delay shows it and tweens it
	 * over 1200 ms toward the viewport's left edge at the panel's vertical middle and toward 0.7,
	 * 0.7.
	 */
	private void animateBonusSelected (float delay, Actor prizeToHide) {

		final Tile tile = new Tile(game);
		tile.setSprite(game.getTexture("bonus_tiles/ReplayHighlight"));
		tile.setPosition(prizeToHide.getX(), prizeToHide.getY());
		tile.setVisible(false);
		addActorBefore(prizeToHide, tile);

		// Half the tile width plus 10 from the left edge: a 40 wide tile in a 320 wide viewport
		// gives 20 + 10 - 160 = -130.
		final float destX = (tile.getWidth() / 2 + 10) - game.getViewportWidth() / 2;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run () {
				Timeline replayBonusAnimation = Timeline.createSequence();
				replayBonusAnimation.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent (int i, BaseTween<?> baseTween) {
						tile.setVisible(true);
					}
				}));
				replayBonusAnimation.beginParallel();
				replayBonusAnimation.push(Tween.to(tile, 1, 1200f).
					target(destX, panel.getY() + (panel.getHeight() / 2)));
				replayBonusAnimation.push(Tween.to(tile, 2, 1200f).target(0.7f, 0.7f));
				replayBonusAnimation.end();
				replayBonusAnimation.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent (int i, BaseTween<?> baseTween) {
						// Only one flown highlight stays on screen; resetValues removes it.
						if (replayTile == null) {
							replayTile = tile;
						}
						else {
							removeActor(tile);
						}
					}
				}));
				replayBonusAnimation.delay(delay);
				replayBonusAnimation.start(game.tweenManager);
			}
		});
	}

	/**
	 * Deferred to the next frame; puts the animation on the tile and plays it looping.
	 */
	public void runIdleAnimation (final Tile frame, final Animation idleAnimation) {
		if (idleAnimation != null) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run () {
					idleAnimation.setPosition(frame.getX(), frame.getY());
					idleAnimation.play(true, true);
					idleAnimation.setVisible(true);
				}
			});
		}
	}

	public void stopIdleAnimation (final Animation idleAnimation) {
		if (idleAnimation != null) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run () {
					idleAnimation.stop();
					idleAnimation.setVisible(false);
				}
			});
		}
	}

	/**
	 * With a reveal animation name, hides the tile and plays a one-shot animation in its place
	 * that removes itself and refreshes the layout when done; without one, the tile pops out.
	 */
	public void runRevealAnimation (final Tile frame, final String revealAnimation) {
		if (revealAnimation != null) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run () {
					frame.setVisible(false);

					final Animation anim;
					try {
						anim = new Animation(revealAnimation,
							Collections.EMPTY_SET, Collections.EMPTY_MAP);
						anim.setPosition(frame.getX(), frame.getY());

						anim.addListener(new Animation.KollageListener() {
							@Override
							public void animationComplete () {
								anim.stop();
								anim.remove();

								Tween.call(new TweenCallback() {
									@Override
									public void onEvent (int i, BaseTween<?> baseTween) {
										// Run as a tween call so the layout update happens on the
										// tween manager's next update.
										updateLayout();
									}
								}).start(game.tweenManager);
							}

							@Override
							public void animationEvent (String name, String[] params) {
								if ("playSound".equals(name)) {
									game.audio.startEventOneShot(params[0]);
								}
							}
						});
						anim.play(false, true);
						MultipleChoiceGame.this.addActor(anim);
					}
					catch (AnimationException e) {
						// Shown immediately because this runs after init's batch of errors was
						// already shown.
						delegate.addAnimationError(e);
						delegate.showAnimationErrors();
					}
				}

			});
		}
		else {
			frame.popOut();
		}
	}

	public String stripExtension (String str) {
		// Get position of last '.'.

		int pos = str.lastIndexOf(".");

		// If there wasn't any '.' just return the string as is.

		if (pos == -1) return str;

		// Otherwise return the string, up to the dot.

		return str.substring(0, pos);
	}

	/**
	 * Score times each multiplier, then times the bonus data multiplier: score 50, [2, 3] and 2
	 * give 600, with totalMultiplier 6; totalMultiplier is only current after this runs.
	 */
	public long calculateWinnings () {

		long score = this.score;

		//Apply multipliers
		totalMultiplier = 1;
		for (Integer multiplier : multipliers) {
			score = score * multiplier;
			totalMultiplier = totalMultiplier * multiplier;
		}

		//Multiply by total multiplier
		score = score * bonusGameData.getMultiplier();
		return score;
	}

	/**
	 * Removes every actor built by init except filler, background and overlay, starts a fresh
	 * BonusGameResult and zeroes round, score, choices and multipliers; runs at the start of init
	 * and at the end of the game.
	 */
	public void resetValues () {

		if (panel != null) {
			panel.remove();
		}

		for (ArrayList<Tile> list : selectionTiles) {
			for (Tile tile : list) {
				if (tile != null) {
					tile.remove();
				}
			}
		}

		for (ArrayList<Animation> list : idleAnimations) {
			for (Animation animation : list) {
				if (animation != null) {
					animation.remove();
				}
			}
		}

		if (specialPrizeTiles != null) {
			for (ArrayList<Tile> list : specialPrizeTiles) {
				for (Tile specialPrizeTile : list) {
					if (specialPrizeTile != null) {
						specialPrizeTile.remove();
					}
				}
			}
		}

		if (prizeTiles != null) {
			for (ArrayList<TextTile> list : prizeTiles) {
				for (TextTile prizeTile : list) {
					if (prizeTile != null) {
						prizeTile.remove();
					}
				}
			}
		}

		if (backgroundAnimations != null) {
			for (ArrayList<Animation> list : backgroundAnimations) {
				for (Animation animation : list) {
					if (animation != null) {
						animation.remove();
					}
				}
			}
		}

		if (txtRoundCounter != null) {
			txtRoundCounter.remove();
		}

		if (lblActionsRemaining != null) {
			lblActionsRemaining.remove();
		}

		if (txtActionsRemaining != null) {
			txtActionsRemaining.remove();
		}

		bonusGameResult = new BonusGameResult();
		bonusGameResult.bonusGameId = bonusGameData.getId();
		bonusGameResult.choiceId = new ArrayList<Integer>();

		stopping = false;

		specialPrizeList.clear();
		selectionTiles.clear();
		specialPrizeTiles.clear();
		prizeTiles.clear();
		idleAnimations.clear();
		backgroundAnimations.clear();

		replaySelected = false;
		if (replayTile != null) {
			replayTile.remove();
			replayTile = null;
		}

		currentRound = 0;
		readyToChoose = false;
		choicesRemaining = new ArrayList<>();
		score = 0;
		multipliers = new ArrayList<>();
	}

	/**
	 * Sets stopping first so clicks and hints stop, fills the result, hands it to the delegate,
	 * then resets; resetValues replaces bonusGameResult with a new object, so the delegate keeps
	 * the one it received.
	 */
	public void endMultipleChoiceGame () {

		stopping = true;

		if (!replaySelected) {
			bonusGameData.setReplayCost(0);
		}

		// calculateWinnings must run before totalMultiplier is read, because it sets it.
		bonusGameResult.totalWinAmount = calculateWinnings();
		bonusGameResult.score = score;
		bonusGameResult.multiplier = totalMultiplier;
		bonusGameResult.modalStartBodyText = config.getModal().getEndBodyText();

		delegate.onEndBonusGame(bonusGameResult);

		resetValues();
	}

	/**
	 * Shared by every selection tile; handles one pick, applying its special or prize and then
	 * either reopening clicks or ending the round.
	 */
	public ClickListener choice = new ClickListener() {

		@Override
		public void clicked (InputEvent event,
			float x,
			float y) {

			if (!readyToChoose || stopping) {
				return;
			}

			// The delegate is told on each click that passes the gate, even one rejected just
			// below.
			delegate.onBonusGameDirty();

			Tile animationFrame = (Tile)event.getListenerActor();
			int index = selectionTiles.get(currentRound).indexOf(animationFrame);
			if (index == -1) {
				// If this is hit you probably just added this listener to a new kind of tile
				return;
			}

			// Don't allow picking the same tile twice
			if (bonusGameResult.choiceId.contains(animationFrame.id)) {
				return;
			}

			MultipleChoiceConfig.Tile animInfo = config.getRoundDisplay().get(
				currentRound).getTiles().get(index);

			// Blocks more clicks until the 500 ms tween reopens them or the next round starts.
			readyToChoose = false;

			bonusGameResult.choiceId.add(animationFrame.id);

			// Decremented before specials apply, so picking 102 with 1 choice left gives 0 + 2 =
			// 2.
			choicesRemaining.set(currentRound, choicesRemaining.get(currentRound) - 1);

			stopIdleAnimation(idleAnimations.get(currentRound).get(index));
			runRevealAnimation(animationFrame, animInfo.getRevealAnimation());

			if (animInfo.getRevealSound() != null) {
				game.audio.startEventOneShot(animInfo.getRevealSound());
			}
			// A special takes precedence: when a choice has one, its prize amount is not added to
			// the score.
			if (specialPrizeTiles.get(currentRound).get(index) != null) {
				Tile frame = specialPrizeTiles.get(currentRound).get(index);
				frame.showReward(500, 100, 80);
				String revealSoundSpecial = config.getAudio().getRevealSpecial();
				String revealSoundGameOver = config.getAudio().getRevealGameOver();

				switch (frame.id) {
					case 100:
						game.audio.startEventInstance(revealSoundSpecial);
						multipliers.add(2);
						break;
					case 101:
						game.audio.startEventInstance(revealSoundSpecial);
						multipliers.add(3);
						break;
					case 102:
						game.audio.startEventInstance(revealSoundSpecial);
						choicesRemaining.set(currentRound, choicesRemaining.get(currentRound) + 2);
						break;
					case 103:
						game.audio.startEventInstance(revealSoundSpecial);
						choicesRemaining.set(currentRound, choicesRemaining.get(currentRound) + 3);
						break;
					case 104:
						game.audio.startEventInstance(revealSoundGameOver);
						// Zero choices plus stopping end this round and then the game through
						// endRound and startRound.
						choicesRemaining.set(currentRound, 0);
						stopping = true;
						break;
				}

				if (frame.hasHighlight()) {
					replaySelected = true;
					animateBonusSelected(680, frame);
				}
			}
			else {
				TextTile prize = prizeTiles.get(currentRound).get(index);
				if (prize != null) {
					prize.setLabelColor(winLabelTextColor);
					prize.showReward(500, 100, 80);
					if (prize.hasHighlight()) {
						replaySelected = true;
						animateBonusSelected(680, prize);
					}
					score = score + prize.id;
				}
			}

			// Round over: after 1420 ms every prize is shown, and 1500 ms later endRound moves on.
			if (choicesRemaining.get(currentRound) <= 0) {
				Timeline outerTimeline = Timeline.createSequence();
				outerTimeline.pushPause(1420);
				outerTimeline.push(
					Tween.call(new TweenCallback() {
						@Override
						public void onEvent (int i, BaseTween<?> baseTween) {
							showAllPrizes();
						}
					}));

				outerTimeline.pushPause(1500);

				outerTimeline.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent (int i, BaseTween<?> baseTween) {
						endRound();
					}
				}));

				outerTimeline.start(game.tweenManager);
			}
			else {
				Tween t = Tween.call(new TweenCallback() {
					@Override
					public void onEvent (int i, BaseTween<?> baseTween) {
						readyToChoose = true;
						updateLayout();
					}
				});
				t.delay(500);
				t.start(game.tweenManager);
			}
		}
	};
}
