package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.Pair;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.crayfish.casino.interfaces.slots.WinLine;
import ata.crayfish.casino.slots.SlotsGame;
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
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group laid out around its own origin: every child is placed relative to (0, 0) at the centre.
 */
public class SlotMachine extends Group {
	private final float WIN_LINE_FADE_DURATION = 300; // Time to fade each win line in/out
	private final float STARBURST_FADE_DURATION = 500 ; // Time to fade the starburst in and out
	
	public ArrayList<Reel> reels = new ArrayList<Reel>();
	public ArrayList<SpriteActor> lines = new ArrayList<SpriteActor>();
	
	private ArrayList<Actor> pandoraWildTileSprites = new ArrayList<Actor>();
	
	private int numReels = 5;
	
	private boolean starburstRunning = false;
	
	// Maps for determining a Y position for a line that has been added to the slot machine
	private final int[] ABOVE_CENTER_LINES = new int[] {5, 11, 13, 15, 25, 27, 41, 47};
	/**
	 * Ids listed in neither array, other than 1 and 2, are drawn on the centre row.
	 */
	private final int[] BELOW_CENTER_LINES = new int[] {6, 12, 14, 16, 26, 40, 44, 49};
	
	// Outline color of the winning cells, indexed by line id
	private final int[][] LINE_COLOR_RGB = new int[][]{
		{ 0x43, 0xf5, 0x48 },
		{ 0x43, 0xcf, 0x42 },
		{ 0x43, 0xcf, 0x42 },
		{ 0xc6, 0xb1, 0x67 },
		{ 0xc6, 0xb1, 0x67 },
		{ 0x84, 0x35, 0xe9 },
		{ 0x84, 0x35, 0xe9 },
		{ 0x44, 0xde, 0xd7 },
		{ 0x44, 0xde, 0xd7 },
		{ 0xf9, 0x6b, 0x2a },
		{ 0xf9, 0x6b, 0x2a },
		{ 0x08, 0x86, 0x8e },
		{ 0x08, 0x86, 0x8e },
		{ 0x14, 0xba, 0x64 },
		{ 0x14, 0xba, 0x64 },
		{ 0x3e, 0xc4, 0x9b },
		{ 0x3e, 0xc4, 0x9b },
		{ 0x8c, 0x3b, 0xd8 },
		{ 0x8c, 0x3b, 0xd8 },
		{ 0xcb, 0x98, 0x78 },
		{ 0xcb, 0x98, 0x78 },
		{ 0x62, 0xe4, 0xa0 },
		{ 0x62, 0xe4, 0xa0 },
		{ 0xeb, 0x2a, 0x76 },
		{ 0xeb, 0x2a, 0x76 },
		{ 0x95, 0xb0, 0x46 },
		{ 0x95, 0xb0, 0x46 },
		{ 0xea, 0x47, 0x3f },
		{ 0xea, 0x47, 0x3f },
		{ 0xea, 0x47, 0x3f },
		{ 0xcc, 0x37, 0xd1 },
		{ 0xcc, 0x37, 0xd1 },
		{ 0x49, 0xec, 0x7f },
		{ 0x07, 0x72, 0xe4 },
		{ 0xde, 0x0e, 0x59 },
		{ 0x59, 0xdb, 0xc1 },
		{ 0x59, 0xdb, 0xc1 },
		{ 0xd1, 0x90, 0x85 },
		{ 0xd3, 0x44, 0x28 },
		{ 0xd3, 0x44, 0x28 },
		{ 0x68, 0x8e, 0xf1 },
		{ 0x86, 0xda, 0x4c },
		{ 0x04, 0xab, 0x8f },
		{ 0x04, 0xab, 0x8f },
		{ 0xde, 0x78, 0x31 },
		{ 0xf8, 0x36, 0x86 },
		{ 0x81, 0x30, 0xe4 },
		{ 0xc9, 0xb6, 0x48 },
		{ 0xeb, 0x26, 0x75 },
		{ 0x81, 0xfa, 0xbc },
	};
	
	private ArrayList<Reel.SpinListener> listeners = new ArrayList<Reel.SpinListener>();
	private final List<Actor> winningCellFrames = new ArrayList<Actor>();
	/**
	 * Restarts the starburst flash at the end of each round while free spins run, so clearing
	 * starburstRunning only ends the loop once the current round completes.
	 */
	private TweenCallback finishedStarburst = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			if(starburstRunning) {
				flashStarburst();
			}
		}
	};
	
	/**
	 * The pressed image is shown while the pointer hovers over the help button.
	 */
	private ClickListener helpListener = new ClickListener() {
		@Override
		public void enter(InputEvent event, float x, float y, int pointer,
				Actor fromActor) {
			helpButtonPressed.setVisible(true);
		}
		@Override
		public void exit(InputEvent event, float x, float y, int pointer,
				Actor toActor) {
			helpButtonPressed.setVisible(false);
		}
	};
	
	private CrayfishGame game;
	private SlotMachineConfig config;
	
	private Actor frame;
	private Actor starburst;
	
	private int numLines;
	
	// Free spin counter
	private DistanceFieldLabel freeSpinCounter;
	private DistanceFieldLabel pandoraMultiplier;
	
	private Actor helpButton;
	private Actor helpButtonPressed;
	
	public SlotMachine(final CrayfishGame game, SlotMachineConfig config, ClickListener listener) {
		this.game = game;
		this.config = config;
		
		// Solid fill 1.2 times the viewport, centred, so no edge shows around the machine.
		final SpriteActor bgActor = new SpriteActor(game.getColorSprite((int) (game.getViewportWidth()*1.2f), (int) (game.getViewportHeight()*1.2f), 0, 0, 0, 1.0f));
		bgActor.setPosition(-bgActor.getWidth()/2.f, -bgActor.getHeight()/2.f);
		addActor(bgActor);
		
		frame = new SpriteActor(game.getTexture("frame"));
		frame.setPosition(-frame.getWidth()/2.f, -frame.getHeight()/2.f - 25);
		frame.setOrigin(frame.getWidth()/2.f, frame.getHeight()/2.f);
		// Scaled about its centre to 1.1 times the viewport width.
		frame.setScale(1.1f*game.getViewportWidth() / (float)frame.getWidth());
		
		SpriteActor background = new SpriteActor(game.getTexture("bg"));
		background.setPosition(-background.getWidth()/2.f, -background.getHeight()/2.f + 17);
		background.setOrigin(background.getWidth()/2.f, background.getHeight()/2.f);
		background.setScale(game.getViewportWidth() / background.getWidth());
		background.setScaleY(1.1f);
		
		addActor(background);
		
		// Setup the various community bonus elements
		float communityBonusMy = frame.getY() + frame.getHeight();
		// Overlaps the frame top by 5 so no gap shows.
		communityBonusMy -= 5;
		float communityBonusPy = (game.getViewportHeight() + 50)/2;
		float communityBonusHeight = communityBonusPy - communityBonusMy;
		SpriteActor communityBonusBG = new SpriteActor(game.getTexture("community_bonus/community_bonus_bg"));
		// Uniform scale chosen so the height fills the band up to 25 above half the viewport
		// height. The origin is (0, 0), so the scaled width is used to centre it.
		communityBonusBG.setScale(communityBonusHeight / communityBonusBG.getHeight());
		communityBonusBG.setOrigin(0, 0);
		communityBonusBG.setPosition(-communityBonusBG.getWidth()*communityBonusBG.getScaleX()/2, communityBonusMy);
		
		
		// Setup the starburst sprite
		starburst = new SpriteActor(game.getTexture("free_spins/starburst"));
		starburst.setPosition(-starburst.getWidth()/2, -starburst.getHeight()/2);
		starburst.setVisible(false);
		addActor(starburst);
		
		// Setup the screen glare
		SpriteActor glare = new SpriteActor(game.getTexture("screen_glare"));
		glare.setPosition(-glare.getWidth()/2.f, -glare.getHeight()/2.f);
		glare.setOrigin(glare.getWidth()/2.f, glare.getHeight()/2.f);
		glare.setScale(frame.getScaleX() * 1.1f);
		addActor(glare);
		
		
		// Create the reels
		for (int i = 0; i < numReels; i++) {
			Reel reel = new Reel(game, config);
			
			// Position reels horizontally according to configured numReels 
			float xGap = (game.getViewportWidth() - reel.getWidth() * numReels)/ (numReels - 1);
			
			// Reels are laid out around x = 0. For 5 reels the factor i - 2 runs from -2 to 2, so
			// the middle reel sits at the centre; an even count is shifted by half a reel width.
			if (numReels % 2 == 0) {
				reel.setPosition((reel.getWidth() + xGap) * ((float)i - (float)Math.floor(numReels/2)) + reel.getWidth()/2, 5);
			} else {
				reel.setPosition((reel.getWidth() + xGap) * ((float)i - (float)Math.floor(numReels/2)), 5);
			}
			
			reels.add(reel);
			addActor(reel);
		} 
		
		// Add a listener to each reel so that a stopping reel also stops its neighbours,
		// and the machine's listeners are notified once no reel is spinning.
		for (int i = 0; i < numReels; i++) {
			final Reel prevReel = i == 0 ? null : reels.get(i-1);
			final Reel nextReel = i == numReels - 1 ? null : reels.get(i+1);
			final Reel reel = reels.get(i);
			
			// Stopping one reel stops its neighbours that are still spinning and not already
			// stopping, so a single stop spreads outward reel by reel. The machine's listeners run
			// only from the callback that finds no reel spinning.
			reel.addSpinListener(new Reel.SpinListener() {
				@Override
				public void onStop() {
					if (prevReel != null && prevReel.spinning && !prevReel.stopping) {
						prevReel.stop(false);
					}
					
					if (nextReel != null && nextReel.spinning && !nextReel.stopping) {
						nextReel.stop(false);
					}
					
					if (!isSpinning()) {
						for (Reel.SpinListener listener: listeners) {
							listener.onStop();
						}
					}
				}
			});
		}
		
		// Create the lines.
		numLines = config.getMaxLinesSupported();
		for (int i = 0; i < numLines; i++) {
			// Textures are named lines/line0 up to one less than getMaxLinesSupported, and lines
			// is indexed by line id.
			SpriteActor line = new SpriteActor(game.getTexture(String.format("lines/line%d", i)));
			line.setPosition(-line.getWidth()/2, -(float)line.getHeight()/2);
			line.setOriginX((float)line.getWidth()/2);
			line.setScaleX((float)game.getViewportWidth() / line.getWidth());
			line.setVisible(false);
			lines.add(line);
			addActor(line);
		}
		
		// Label showing the free spin count
		freeSpinCounter = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 120, new Color(0xfe/255.0f, 0xfa/255.0f, 0x8d/255.0f, 1));
		freeSpinCounter.setPosition(0, 0);
		freeSpinCounter.setAlignment(1);
		freeSpinCounter.setText("");
		freeSpinCounter.setVisible(false);
		addActor(freeSpinCounter);
		
		pandoraMultiplier = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 120, new Color(0x3f/255.0f, 0xef/255.0f, 0xff/255.0f, 1));
		pandoraMultiplier.setPosition(0, 0);
		pandoraMultiplier.setAlignment(1);
		pandoraMultiplier.setText("");
		pandoraMultiplier.setVisible(false);
		addActor(pandoraMultiplier);
		
		// Set z order 
		addActor(communityBonusBG);
		addActor(frame);
		
		// Add the help button on top of all reels and borders
		float buttonOffset = 10 + Gdx.graphics.getDensity() * 16;
		helpButton = new SpriteActor(game.getTexture("help_button"));
		helpButton.setPosition(background.getX(), background.getY() - buttonOffset);
		helpButton.addListener(listener);
		helpButton.addListener(helpListener);
		addActor(helpButton);
		
		// Setup pressed help button
		helpButtonPressed = new SpriteActor(game.getTexture("help_button_pressed"));
		helpButtonPressed.setPosition(helpButton.getX(), helpButton.getY());
		helpButtonPressed.setVisible(false);
		addActor(helpButtonPressed);
	}
	
	// Tells each reel to begin spinning
	public void startReels(float speedFactor) {
		// Calls made while any reel is still spinning are ignored, and the previous win frames
		// stay.
		if (!isSpinning()) {
			// Remove the frames of the previous win
			for (Actor frame : winningCellFrames) {
				removeActor(frame);
			}
			winningCellFrames.clear();
			
			for (int i = 0; i < numReels; i++) {
				// Each reel gets larger arguments than the one before: reel 0 gets (0, 160, 16)
				// and reel 4 gets (192, 384, 48).
				reels.get(i).spin(i * 48, 160 + i * 56, 16 + i * 8, speedFactor);
			}
		}
	}
	
	public void stopReels(boolean immediate) {
		if (immediate) {
			for (Reel reel: reels) {
				reel.stop(immediate);
			}
		}
		
		// Without immediate, only reel 0 is stopped here; the neighbour listeners then stop reel
		// 1, reel 2 and so on in turn. With immediate, every reel is stopped above and reel 0 is
		// stopped again.
		reels.get(0).stop(immediate);
	}
	
	/**
	 * Reports the frame's unscaled height, not the group's bounds.
	 */
	@Override
	public float getHeight() {
		return frame.getHeight();
	}
	
	/**
	 * Animates the lines that a user won, as well as the cells winning the player money
	 * @param winLines Lines that were won
	 * @param delegate Delegate notified of any animation errors
	 */
	public void animateWin(final List<? extends WinLine> winLines, final SlotsGame.SlotsGameDelegate delegate) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				for(final WinLine line : winLines) {
					//add lines that were won
					if (line.getLineId() >= 0) {
						// A negative line id draws no line, only the cell frames. Ids must be
						// below numLines, since lines is indexed by id.
						lines.get(line.getLineId()).setY(findYPos(line.getLineId()) + 10);
						lines.get(line.getLineId()).setVisible(true);
					}
					
					final ArrayList<Rectangle> rects = new ArrayList<Rectangle>(); 
					
					//run animation
					for (Pair<Integer, Integer> anim: line.getAnims()) {
						// first is the reel index, second the tile index on that reel. The
						// rectangle below is added even when the animation throws.
						Reel reel = reels.get(anim.first);
						try {
							reel.animateTile(anim.second);
						} catch (AnimationException e) {
							delegate.addAnimationError(e);
						}
						
						rects.add(reels.get(anim.first).getTileRectangle(anim.second)); 
					}
					
					// Used for drawing a frame around the winning tiles
					final Actor winFrame = new Actor() {
						private ShapeRenderer renderer = new ShapeRenderer();
						
						@Override
						public void draw(Batch batch, float parentAlpha) {
							// The batch is ended so ShapeRenderer can draw, and restarted
							// afterwards so later actors in the group still draw through it.
							batch.end();
							
							renderer.setProjectionMatrix(batch.getProjectionMatrix());
							renderer.setTransformMatrix(batch.getTransformMatrix());
							// Rectangles are relative to this actor; each rect is drawn with r.x
							// and r.y as its centre.
							renderer.translate(getX(), getY(), 0);
							renderer.begin(ShapeRenderer.ShapeType.Line);
							
							// Draw outline for winning cell
							if (line.getLineId() >= 0 && line.getLineId() < 50) {
								renderer.setColor(LINE_COLOR_RGB[line.getLineId()][0]/255f, LINE_COLOR_RGB[line.getLineId()][1]/255f, LINE_COLOR_RGB[line.getLineId()][2]/255f, parentAlpha);
							}
							Gdx.gl.glLineWidth(5);
							for (Rectangle r : rects) {
								renderer.rect(r.x - r.width/2, r.y - r.height/2, r.width, r.height);
							}
							
							renderer.end();
							batch.begin();
						}
						
						@Override
						public void setParent(Group parent) {
							super.setParent(parent);
							// The frame is removed for good when the next spin starts
							if (parent == null) {
								renderer.dispose();
							}
						}
					};
					winFrame.setPosition(0, 0);
					// Covers the group width and the height of reel 0.
					winFrame.setSize(getWidth(), reels.get(0).getHeight());
					winFrame.setVisible(false);
					addActor(winFrame);
					
					winningCellFrames.add(winFrame);
				}
				
				// Begin flashing winning cells
				flashWiningCells();
				flashWinLines();
				delegate.showAnimationErrors();
			}
		});
	}
	
	/**
	 * Flashes the winning cells on this slot machine by flashing their individual frames
	 */
	private void flashWiningCells() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					// Setup the sequence of winning cells
					Timeline t = Timeline.createSequence();
					
					// Add each tween
					for (final Actor cell : winningCellFrames) {
						// Create a timeline for each cell to make it blink n times
						Timeline cellTimeline = Timeline.createSequence();
						
						cellTimeline.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								cell.setVisible(true);
							}
						}));
						
						cellTimeline.pushPause(WIN_LINE_FADE_DURATION);
						
						cellTimeline.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								cell.setVisible(false);
							}
						}));
						
						// Each cell shows four times: 4 × 300 visible plus 3 × 300 hidden gaps,
						// 2100 per cell, one cell after another.
						cellTimeline.repeat(3, WIN_LINE_FADE_DURATION);
						t.push(cellTimeline);
					}
					
					// The whole pass over all cells runs four times.
					t.repeat(3, 0);
					t.start(game.tweenManager);
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Flashes all visible win lines
	 */
	private void flashWinLines() {
		for (final SpriteActor line : lines) {
			if (line.isVisible()) {
				// Set the alpha to zero so we fade in
				Color c = line.getColor();
				// Alpha is zeroed now, before the posted tween starts, so the line never shows at
				// full opacity before fading in.
				line.setColor(c.r, c.g, c.b, 0);
				
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						// Fade to 100% and back to 70% in a sequence
						Timeline sequence = Timeline.createSequence();
						Tween firstTransition = Tween.to(line, 4, WIN_LINE_FADE_DURATION);
						firstTransition.target(1.f);
						sequence.push(firstTransition);
						
						Tween secondTransition = Tween.to(line, 4, WIN_LINE_FADE_DURATION);
						secondTransition.target(0.7f);
						sequence.push(secondTransition);
						// Three rounds of the 1 and 0.7 fade; the sequence ends at 0.7, so the
						// COMPLETE callback brings the line back to 1.
						sequence.repeat(2, 0.f);
						
						sequence.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								Gdx.app.postRunnable(new Runnable() {
									
									@Override
									public void run() {
										Tween reset = Tween.to(line, 4, WIN_LINE_FADE_DURATION);
										reset.target(1.f);
										reset.start(game.tweenManager);
									}
								});		
							}
						});
						
						// Only COMPLETE triggers the callback, not each repeat.
						sequence.setCallbackTriggers(TweenCallback.COMPLETE);
						sequence.start(game.tweenManager);
					}
				});
			}
		}
	}
	
	// Stops the tile animations on every reel
	public void stopSlotMachineAnimation() {
		for (Reel r : reels) {
			r.stopAnimations();
		}
	}

	/**
	 * 
	 * Shows the first count win lines and hides the rest
	 */
	public void displayWinLines(int count) {
		// Counts above numLines show every line; zero or less hides them all.
		for (int i = 0; i < numLines; i++) {
			lines.get(i).setY(findYPos(i) + 10);
			lines.get(i).setVisible(i < count);
		}
	}
	
	/**
	 * 
	 *  Hides the win lines and stops the winning tile animations on every reel
	 */
	public void hideWinLines() {
		for (Actor line: lines) {
			line.setVisible(false);
		}
		
		for (Reel r : reels) {
			r.stopAnimations();
		}
	}
	
	/**
	 * Shows the help button as pressed for a duration
	 * @param duration Delay before the pressed state is hidden again
	 */
	public void disableHelp(final float duration) {
		// Shown at once; the posted tween hides it again after duration.
		helpButtonPressed.setVisible(true);
		
		Gdx.app.postRunnable(new Runnable() {			
			@Override
			public void run() {
				Tween t = Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						helpButtonPressed.setVisible(false);
					}
				});
				t.delay(duration);
				t.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * 
	 *  Tells each reel what the result is (for when actual spin result should be run)
	 */
	public void setSpinResult(ArrayList<ArrayList<Integer>> result, boolean bonusWin, boolean noWin) {
		// Running count of reels so far, including this one, whose result contains the bonus tile.
		// With bonus tiles on reels 0 and 2, reels 0 to 4 receive 1, 1, 2, 2, 2. The result must
		// hold at least numReels lists.
		int matchingCustomSymbols = 0;
		
		for (int i = 0; i < numReels; i++) {
			if (result.get(i).indexOf(config.getBonusTile()) != -1) {
				matchingCustomSymbols++;
			}

			reels.get(i).setResult(result.get(i),
					result.get(i).indexOf(config.getBonusTile()) != -1,
					matchingCustomSymbols, i, (i == numReels - 1),
					bonusWin, noWin);
		}
	}
	
	/**
	 * Stops reel spinning immediately and sets the result of each reel to the result
	 * @param result Tiles of each reel
	 */
	public void setSpinResultImmediate(ArrayList<ArrayList<Integer>> result){
		for (int i = 0; i < numReels; i++) {
			reels.get(i).setResultImmediate(result.get(i));
		}
	}
	
	// True while any reel is spinning
	public boolean isSpinning() {
		boolean atLeastOneSpinning = false;
		
		for (Reel reel: reels) {
			if (atLeastOneSpinning || reel.spinning) {
				atLeastOneSpinning = true;
			}
		}
		
		return atLeastOneSpinning;
	}
	
	/**
	 * Called so this slot machine has another listener when the Game Finishes spinning
	 * @param listener Notified once all reels have stopped
	 */
	public void addSpinListener(Reel.SpinListener listener) {
		listeners.add(listener);
	}
		
	/**
	 * Launches an animation when the user wins a JACKPOT
	 * @param delegate Delegate notified of any animation errors and of the animation's end
	 */
	public void doJackpotAnimation(final SlotsGame.SlotsGameDelegate delegate) {
		game.audio.startEventInstance("Fireworks");

		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				try {
					final Animation fireworks = new Animation("FIRE_WORKS", Collections.EMPTY_SET, Collections.EMPTY_MAP);
					fireworks.setPosition(0, helpButton.getY());
					fireworks.setScale(0.66f);
					fireworks.addListener(new Animation.KollageListener() {
						int repeatCount = 3;
						
						@Override
						public void animationEvent(String name, String[] args) {
						}
						
						@Override
						public void animationComplete() {
							// Counts down from 3, so the fireworks are removed, the sound stopped
							// and the delegate told of the end only on the third completion.
							if (--repeatCount == 0) {
								fireworks.stop();
								fireworks.remove();
								
								game.audio.stopEventInstance("Fireworks");
								
								delegate.onEndJackpotAnimation();
							}
						}
					});
					
					fireworks.play(true, true);
					addActor(fireworks);
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
					delegate.showAnimationErrors();
				}
			}
		});
	}
	
	/**
	 * Animates the starburst and firework that loops until stopFreeSpinAnimation is called
	 */
	public void startFreeSpinAnimation(final SlotsGame.SlotsGameDelegate delegate) {
		// Fade the starburst in and out until the free spin ends
		starburst.setVisible(true);
		starburstRunning = true;
		flashStarburst();
		
		// The help button is hidden for the whole free spin run and restored in
		// stopFreeSpinAnimation.
		helpButton.setVisible(false);
		helpButtonPressed.setVisible(false);
		
		// Play the fireworks animation until the free spins end
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				try {
					final Animation fireworks = new Animation("FIRE_WORKS", Collections.EMPTY_SET, Collections.EMPTY_MAP);
					fireworks.setPosition(0, helpButton.getY());
					fireworks.setScale(0.66f);
					fireworks.addListener(new Animation.KollageListener() {
						
						@Override
						public void animationEvent(String name, String[] args) {
						}
						
						@Override
						public void animationComplete() {
							// The free spin fireworks are removed only at the end of a cycle after
							// stopFreeSpinAnimation has cleared starburstRunning, so the current
							// cycle always finishes.
							if (!starburstRunning) {
								fireworks.stop();
								fireworks.remove();
							}
						}
					});
					
					fireworks.play(true, true);
					addActor(fireworks);
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
					delegate.showAnimationErrors();
				}
			}
		});
	}
	
	public void stopFreeSpinAnimation(final float delay) {
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween t = Tween.call(new TweenCallback() {
					
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						stopFreeSpinAnimation();
					}
				});
				
				t.delay(delay);
				t.start(game.tweenManager);
			}
		});
	}
	
	public void stopFreeSpinAnimation() {
		starburstRunning = false;
		starburst.setVisible(false);
		
		helpButton.setVisible(true);
		helpButtonPressed.setVisible(false);
	}
	
	public void countFreeSpins(final int count) {
		freeSpinCounter.setText(String.valueOf(count));
		// The starting font scale is kept so the bounce of 1.12 and 0.9 ends at the original size.
		final float endScaleX = freeSpinCounter.getFontScaleX();
		final float endScaleY = freeSpinCounter.getFontScaleY();
		Color c = freeSpinCounter.getColor();
		freeSpinCounter.setColor(c.r, c.g, c.b, 0);
		freeSpinCounter.setVisible(true);
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Timeline t = Timeline.createSequence();
				
				// Fade in
				Tween fade = Tween.to(freeSpinCounter, 5, 5 * 30);
				fade.target(1);
				t.push(fade);
				
				// Scale up
				Tween scale1 = Tween.to(freeSpinCounter, 4, 4 * 12.5f);
				scale1.target(endScaleX * 1.12f, endScaleY * 1.12f);
				t.push(scale1);
				
				// Scale down
				Tween scale2 = Tween.to(freeSpinCounter, 4, 4 * 12.5f);
				scale2.target(endScaleX * 0.9f, endScaleY * 0.9f);
				t.push(scale2);
				
				// Scale back
				Tween scale3 = Tween.to(freeSpinCounter, 4, 4 * 12.5f);
				scale3.target(endScaleX, endScaleY);
				t.push(scale3);
				
				// Pause
				t.pushPause(750);
				
				// Fade out
				Tween fadeOut = Tween.to(freeSpinCounter, 5, 5 * 30);
				fadeOut.target(0);
				t.push(fadeOut);
				
				t.push(Tween.call(new TweenCallback() {
					
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						freeSpinCounter.setVisible(false);						
					}
				}));
				
				t.start(game.tweenManager);
			}
		});
	}
	
	public void animatePandoraMultiplier(final Integer multiplier) {
		// Starts as plain "1"; the count steps then show "x1", "x2" and so on.
		pandoraMultiplier.setText(String.valueOf(1));
		pandoraMultiplier.setVisible(true);
		final float endScaleX = pandoraMultiplier.getFontScaleX();
		final float endScaleY = pandoraMultiplier.getFontScaleY();
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Timeline ticketCountTween = Timeline.createSequence();
				
				// Count up to the multiplier
				for (int i = 1; i <= multiplier; i++) {
					final int count = i;
					Timeline t = Timeline.createSequence();
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							pandoraMultiplier.setText("x" + String.valueOf(count));
						}
					}));
					
					// Duration is divided by (11 - i), so steps slow as the count rises: i = 1
					// gives 150/10 = 15, i = 10 gives 150/1 = 150. Only multipliers up to 10 keep
					// the divisor positive; a null multiplier fails on unboxing, and 0 or less
					// skips the count and plays only the glow.
					Tween fade = Tween.to(pandoraMultiplier, 5, (5 * 30) / (float)(11-i));
					fade.target(1);
					t.push(fade);
					
					Tween scale1 = Tween.to(pandoraMultiplier, 4, 4 * 12.5f / (11-i));
					scale1.target(endScaleX * 1.25f, endScaleY * 1.25f);
					t.push(scale1);
					
					Tween scale2 = Tween.to(pandoraMultiplier, 4, 4 * 12.5f / (11-i));
					scale2.target(endScaleX * 0.8f, endScaleY * 0.8f);
					t.push(scale2);
					
					// Scale back
					Tween scale3 = Tween.to(pandoraMultiplier, 4, 4 * 12.5f / (11-i));
					scale3.target(endScaleX, endScaleY);
					t.push(scale3);
					
					// Pause
					t.pushPause(150);
										
					ticketCountTween.push(t);
				}
				
				Timeline glow = Timeline.createSequence();
				
				// Pulse the scale to indicate glow
				Tween scale1 = Tween.to(pandoraMultiplier, 4, 4 * 12.5f);
				scale1.target(endScaleX * 1.25f, endScaleY * 1.25f);
				glow.push(scale1);
				
				Tween scale2 = Tween.to(pandoraMultiplier, 4, 4 * 12.5f);
				scale2.target(endScaleX * 0.8f, endScaleY * 0.8f);
				glow.push(scale2);
				
				// Scale back
				Tween scale3 = Tween.to(pandoraMultiplier, 4, 4 * 12.5f);
				scale3.target(endScaleX, endScaleY);
				glow.push(scale3);
				
				// Four pulses, 150 apart, after the count reaches the multiplier.
				glow.repeat(3, 150);
				ticketCountTween.push(glow);
				ticketCountTween.start(game.tweenManager);
			}
		});
	}
	
	public void animatePandoraWildTiles(final ArrayList<ArrayList<Integer>> result) {
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Timeline t = Timeline.createSequence();
				
				for (int i = 0; i < result.size(); i++) {
					for (int j = 0; j < result.get(i).size(); j++) {
						// -1 marks a wild tile. The Integer is unboxed for this comparison, so it
						// does not depend on object identity.
						if (result.get(i).get(j) == -1) {
							// Create an actor for the wild tile
							final SpriteActor wildTile = new SpriteActor(game.getTexture("diamond_mode/diamond_wild_tile"));
							
							final Reel reel = reels.get(i);
							// Row j counts downward from the top: with tile height 100, rows 0, 1
							// and 2 land at y = 60, -40 and -140.
							final float y = reel.getTileHeight()/2 - reel.getTileHeight()*j + reel.getTileHeight()/10;
							// For an odd reel count the half width term centres the tile over its
							// reel; for 5 reels, reel 2 gives x = -w/2.
							final float x = reel.getWidth() * ((float)i - (float)Math.floor(numReels/2)) - reel.getWidth()/2 * (numReels % 2);
							wildTile.setZIndex(500 - (j+i));
							addActor(wildTile);
							
							/* Animate the wild tile with timeline t.
							 *  - Start at a scale of 0
							 *  - Make the wild tile visible
							 *  - Scale up the wild tile
							 *  - Scale the wild tile back to full size
							 *  - Play a sound
							 *  - Move to the correct spot on the Reel 
							 */
							wildTile.setScale(0, 0);
							// Every wild tile starts from the same spot at scale 0 and then moves
							// to its own cell.
							wildTile.setPosition(-reel.getWidth() + reel.getWidth()/2 * (numReels % 2), -reel.getTileHeight()/2);
							pandoraWildTileSprites.add(wildTile);
							wildTile.setVisible(true);
							
							Timeline singleWildTileTimeline = Timeline.createSequence();
							
							// Scale up
							Tween scale1 = Tween.to(wildTile, 2, 100);
							scale1.target(1.25f, 1.25f);
							singleWildTileTimeline.push(scale1);
							
							// Scale back
							Tween scale2 = Tween.to(wildTile, 2, 50);
							scale2.target(1, 1);
							singleWildTileTimeline.push(scale2);
							
							
							singleWildTileTimeline.push(Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									game.audio.startEventOneShot("FacefarmNotify");
								}
							}));
							
							Tween move1 = Tween.to(wildTile, 1, 250);
							move1.target(x, y);
							singleWildTileTimeline.push(move1);
														
							// Later rows wait longer: row 0 after 50, row 2 after 150, on top of
							// the tiles already queued in t.
							singleWildTileTimeline.delay((j + 1) * 50);
							
							t.push(singleWildTileTimeline);
						}
					}
				}
				
				
				t.start(game.tweenManager);
			}
		});
	}
	
	public void clearPandoraAnimations() {
		for (Actor wildTile : pandoraWildTileSprites) {
			wildTile.setVisible(false);
			removeActor(wildTile);
		}
		pandoraWildTileSprites.clear();
		
		pandoraMultiplier.setVisible(false);
	}
	
	/**
	 * Finds the y position for a line so that the win line is displayed in the
	 * center or near the border of a row.
	 */
	private float findYPos(int lineId) {
		
		if (lineId == 1) {
			// One tile height above the center row
			return -lines.get(lineId).getHeight()/2 + reels.get(0).getTileHeight();
		} else if (lineId == 2) {
			// One tile height below the center row
			return -lines.get(lineId).getHeight()/2 - reels.get(0).getTileHeight();
		}
		
		if (isAboveCenter(lineId)) {
			return -lines.get(lineId).getHeight()/2 + reels.get(0).getTileHeight() / 2;
		}
		
		if (isBelowCenter(lineId)) {
			return -lines.get(lineId).getHeight()/2 - reels.get(0).getTileHeight() / 2;
		}
		
		// Put the line in the center row
		return -lines.get(lineId).getHeight()/2;		
	}
	
	/**
	 * Fades the starburst in and out until free spins end
	 */
	private void flashStarburst() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Fade the starburst in and out
				Timeline starburstTimeline = Timeline.createSequence();
				Tween fadeOut = Tween.to(starburst, 4, STARBURST_FADE_DURATION);
				fadeOut.target(0.5f);
				starburstTimeline.push(fadeOut);
				
				Tween fadeIn = Tween.to(starburst, 4, STARBURST_FADE_DURATION);
				fadeIn.target(1);
				starburstTimeline.push(fadeIn);
				
				// repeat(3) plays the 0.5 and 1 fade four times, 8 × 500 per round before the
				// callback decides whether to loop again.
				starburstTimeline.repeat(3, 0f);			
				starburstTimeline.setCallback(finishedStarburst);
				starburstTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
				starburstTimeline.start(game.tweenManager);
			}
		});	
	}
	
	private boolean isAboveCenter(int lineNum) {
		for (int i: ABOVE_CENTER_LINES) {
			if (i == lineNum) return true;
		}
		
		return false;
	}
	
	private boolean isBelowCenter(int lineNum) {
		for (int i: BELOW_CENTER_LINES) {
			if (i == lineNum) return true;
		}
		
		return false;
	}
}
