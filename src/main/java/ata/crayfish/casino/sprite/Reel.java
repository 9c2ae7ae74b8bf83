/*
 * Draws one vertical slot-machine reel as a scene2d group of tiles and animates its spins with the
 * tween engine. spin() runs a dislodge-then-drop timeline, after which spinCallback keeps looping
 * 200-unit passes from topPosition down to bottomPosition until stop() sets stopping. stopCallback
 * then paints the result given to setResult() onto the tiles, drives the bonus and spin-lock
 * audio, and eases the reel back to startPosition. endSpinCallback clears the spinning, stopping
 * and cancelled flags and notifies every SpinListener; without a result the reel settles without
 * repainting.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.kollage.Animation;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Reel extends Group {

    /**
     * Called from endSpinCallback once the settle tween has finished and the reel's flags are
     * already cleared.
     */
    public abstract static class SpinListener {
        public abstract void onStop();
    }

    /**
     * Used in plain units for spin positions and tile spacing, while sprites are cut from the
     * texture at TILE_SIZE times the asset DPI.
     */
    public static final int TILE_SIZE = 64;
    private static final String REEL_PREFERENCE = "Reel preference";
    private static final String RECT_ON_TILE_SHOWED = "rect on tile showed";
    /**
     * Equals the -1 result id that setTileSprites and animateTile treat as the wild tile.
     */
    public static final int PANDORA_WILD_TILE = -1;
    /**
     * Bonus tiles needed on other reels before a stopping reel adds suspense passes; it also
     * scales how many passes are added.
     */
    private static final int BONUS_SUSPENSE_PER_REEL = 2;
    private static final int BONUS_SUSPENSE = -1;

    /**
     * Tiles 0 to 7 sit 72 units apart from local y -432 up to 72; tiles 8 to 12 repeat the ids of
     * tiles 0 to 4 and sit above them from y 144 to 432.
     */
    private final ArrayList<Tile> tiles = new ArrayList<Tile>();
    /**
     * Indexed by tile id; a long tile's sprite is three tiles tall.
     */
    private final ArrayList<Sprite> tileSprites = new ArrayList<Sprite>();
    /**
     * Scales the dislodge, drop, start delay and settle durations; the 200-unit looping passes are
     * not scaled.
     */
    private float speedFactor;
    private float startPosition; // Position when not spinning.
    private float topPosition; // Position each spin pass restarts from.
    private float bottomPosition; // Target position of each spin pass.
    private final List<Animation> animations = new ArrayList<Animation>();
    private final List<Actor> rects = new ArrayList<Actor>();
    private Actor background;
    private int tilePadding = 8;
    private int rows = 3;
    private int bufferRows = 5;

    public boolean spinning = false;
    public boolean stopping = false;
    public boolean cancelled = false;
    private ArrayList<SpinListener> spinCallbacks = new ArrayList<SpinListener>();
    /**
     * Result ids from the top visible row down; while null, stopCallback only snaps the reel to
     * startPosition and repaints nothing.
     */
    private ArrayList<Integer> result = null;
    private boolean bonusOnReel = false;
    private int numBonus = 0;
    private int reelIndex;
    private boolean lastReel = true;
    private boolean bonusWin = false;
    private boolean noWin = false;
    /**
     * Counts looping passes made after stop() while bonus suspense applies; reset by setResult.
     */
    private int bonusSuspenseCounter = 0;

    private CrayfishGame game;
    public Vector2 tileSize;
    private SlotMachineConfig config;

    @Override
    public void setPosition(float x, float y) {
        // The resting y follows wherever the reel is placed while it is not spinning.
        super.setPosition(x, y);
        // Skipped while spinning so that moving the reel mid-spin does not shift the loop's
        // targets; for y 100 the top is 356 and the bottom -156.
        if (!spinning) {
            startPosition = y;
            topPosition = startPosition + (rows+1)*TILE_SIZE;
            bottomPosition = startPosition - (bufferRows-1)*TILE_SIZE;
        }
    }

    @Override
    public float getWidth() {
        return tiles.size() > 0 ? tiles.get(0).getWidth() : 0;
    }

    @Override
    public float getHeight() {
        // With 3 rows, 5 buffer rows and padding 8 this gives 8*64 + 8*2 = 528.
        return (tiles.size() > 0) ? (rows+bufferRows)*TILE_SIZE+tilePadding*(rows-1) : 0;
    }
    
    public float getTileHeight() {
        return (tiles.size() > 0) ? tiles.get(0).getHeight()+tilePadding : 0;
    }

    /**
     * Maps result row i, where 0 is the top visible row, to tiles[7-i]: row 0 is the tile at local
     * y 72, row 1 at 0, row 2 at -72, and i = -1 reaches tiles[8] above the window.
     */
    private Tile getTile(int i) {
        return tiles.get(bufferRows+rows-1-i);
    }

    private int numTiles;
    private List<Integer> standardTiles;

    public Reel(CrayfishGame game, SlotMachineConfig config) {
        this.game = game;
        this.tileSize = new Vector2(game.getAssetDPI()*TILE_SIZE, game.getAssetDPI()*TILE_SIZE);
        this.config = config;
        numTiles = config.getNumberOfTiles();
        ImmutableList<Integer> longTiles = config.getLongTiles();

        for (Tile tile : tiles) {
            tile.setVisible(true);
        }

        // Sprites are stacked vertically in the tiles texture and j counts rows used so far; with
        // tile 2 long, tiles 0 and 1 take rows 0 and 1, tile 2 rows 2 to 4, and tile 3 starts at
        // row 5.
        for (int i = 0, j = 0 ; i < numTiles; i++) {
            int tileHeight = longTiles.contains(i) ? 3 : 1;
            tileSprites.add(game.getTexture("tiles", 0, (int)tileSize.y*j, (int)tileSize.x, (int)tileSize.y*tileHeight));
            j += tileHeight;
        }

        // Random filler only uses single-height ids, since a long sprite needs its neighbours
        // hidden.
        standardTiles = new ArrayList<Integer>();
        for (int i = 0; i < numTiles; i ++) {
            if (!longTiles.contains(i)) standardTiles.add(i);
        }

        for (int i = 0; i < rows+bufferRows; i++) {
            SlotTile tile;
            int tileId = MathUtils.random(0, standardTiles.size()-1);
            tile = new SlotTile(game, standardTiles.get(tileId));
            tile.setSprite(tileSprites.get(tile.id));
            tile.setPosition(0, (TILE_SIZE + tilePadding)*(i-bufferRows-1));
            tiles.add(tile);
            this.addActor(tile);
        }

        // The extra tiles copy the five lowest tiles' ids and are placed above the top visible
        // row.
        for (int i = 0; i < bufferRows; i++) {
            SlotTile tile = new SlotTile(game, tiles.get(i).id);
            tile.setSprite(tileSprites.get(tile.id));
            tile.setPosition(0, (TILE_SIZE+tilePadding)*(rows+i-1));
            tiles.add(tile);
            this.addActor(tile);
        }

        // Same values setPosition derives for y 0.
        startPosition = 0;
        topPosition = startPosition + (rows+1)*TILE_SIZE;
        bottomPosition = startPosition - (bufferRows-1)*TILE_SIZE;

        this.setBounds(0, 0, this.getWidth(), this.getHeight());
    }

    private TweenCallback spinCallback = new TweenCallback() {
        public void onEvent(int arg0, BaseTween<?> arg1) {
            // Reset the reel position.
            Reel.this.setY(topPosition);
            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    boolean stop = stopping;
                    // Suspense applies when at least two bonus tiles landed on other reels; for
                    // reelIndex 3 the reel then stops only once the counter reaches 3*2-1 = 5, so
                    // it spins five more passes, while reelIndex 0 stops at once because its
                    // threshold is -1.
                    if (stop && numBonus - (bonusOnReel ? 1 : 0) >= BONUS_SUSPENSE_PER_REEL) {
                        bonusSuspenseCounter++;
                        if (bonusSuspenseCounter >= reelIndex * BONUS_SUSPENSE_PER_REEL - 1) {
                            stop = true;
                        } else {
                            stop = false;
                        }
                    }
                    Tween tween = Tween.to(Reel.this, 1, 200);
                    tween.ease(TweenEquations.easeNone);
                    tween.target(Reel.this.getX(), bottomPosition);
                    // Either ends the spin or schedules this same callback again, forming the
                    // loop.
                    tween.setCallback(stop ? stopCallback : spinCallback);
                    tween.setCallbackTriggers(TweenCallback.END);
                    tween.start(Reel.this.game.tweenManager);
                }
            });
        }
    };

    private TweenCallback endSpinCallback = new TweenCallback() {
        public void onEvent(int arg0, BaseTween<?> arg1) {
        	// Checked before cancelled is cleared below, so a cancelled stop does not vibrate.
        	if (Reel.this.game.audio.isVibrationEnabled() && !cancelled) Gdx.input.vibrate(25);

            // Cleared before listeners run so that they see the reel as idle.
            Reel.this.stopping = false;
            Reel.this.spinning = false;
            Reel.this.cancelled = false;
            for (SpinListener spinCallback : spinCallbacks) { 
                spinCallback.onStop();
            }
        }
    };

    private TweenCallback stopCallback = new TweenCallback() {
        public void onEvent(final int arg0, BaseTween<?> arg1) {
        	//If a result was set, set Sprite images including multi tile Tiles
            if (result != null && !cancelled) {
                Reel.this.setY(topPosition);
                Reel.this.setTileSprites(0);
            } else {
                Reel.this.setY(startPosition);
            }

            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    // Settles from wherever the reel was snapped to, overshooting elastically,
                    // over 110 units times speedFactor.
                    Tween tween = Tween.to(Reel.this, 1, speedFactor*110);
                    tween.ease(TweenEquations.easeOutElastic);
                    tween.target(Reel.this.getX(), startPosition);
                    tween.setCallback(Reel.this.endSpinCallback);
                    tween.setCallbackTriggers(TweenCallback.END);
                    tween.start(Reel.this.game.tweenManager);
                }
            });
            
            if (!cancelled) {
	            //Start or trigger Bonus sound
	            if (bonusOnReel) {
	            	if (numBonus == 1) {
	            		game.audio.setParameter(config.getAudio().getBonusTileRamp(), "Bonus_Tile_NPhase", 1);
	            		
	            		Integer machineNumber = config.getAudio().getMachineNumber();
	            		if (machineNumber != null) {
	            			game.audio.setParameter(config.getAudio().getBonusTileRamp(), "Machine_Number", machineNumber);
	            		}
	            		Integer crowd = config.getAudio().getCrowd();
	            		if (crowd != null) {
	            			game.audio.setParameter(config.getAudio().getBonusTileRamp(), "Crowd", crowd);
	            		}
	            		
	            		game.audio.startEventInstance(config.getAudio().getBonusTileRamp());
	            	} else if (numBonus == 2) {
	            		game.audio.setParameter(config.getAudio().getBonusTileRamp(), "Bonus_Tile_NPhase", 2);
	            		game.audio.triggerCue(config.getAudio().getBonusTileRamp(), 0);
	            	} else if (numBonus == 3 && bonusWin) {
	                    game.audio.setParameter(config.getAudio().getBonusTileRamp(), "Bonus_Tile_NPhase", 3);
	                    game.audio.triggerCue(config.getAudio().getBonusTileRamp(), 0);              		
	            	}
	            }
	        	
	        	//Stop Bonus Sound when finished if no bonus is triggered
	            if (lastReel && !bonusWin) {
	            	if (numBonus > 1 && noWin) {
	                    game.audio.setParameter(config.getAudio().getBonusTileRamp(), "Bonus_Tile_NPhase", 4);
	                    game.audio.triggerCue(config.getAudio().getBonusTileRamp(), 0); 
	            	} else {     	
	            		game.audio.stopEventInstance(config.getAudio().getBonusTileRamp());
			        } 
	            }
            
                //Then play Spin_Lock sounds
                if (reelIndex > 0) {
                	game.audio.stopEventInstance(config.getAudio().getSpinLock(reelIndex -1));
                }
                game.audio.startEventInstance(config.getAudio().getSpinLock(reelIndex));
                
                //..and finally if we're stopping the last reel, stop Spin.
                if (lastReel) {
                	// The spin event is either told to finish through its Spin_Stop parameter or
                	// stopped outright, as the machine's audio config chooses.
                	if (config.getAudio().useSpinStopParameter()) {
                		game.audio.setParameter(config.getAudio().getSpinEvent(), "Spin_Stop", 1);
                	} else {
                        game.audio.stopEventInstance(config.getAudio().getSpinEvent());
                	}
                }
            }
        }
    };

    /**
     * Marks the reel spinning at once but builds the tweens on the next frame: after
     * delay*speedFactor, it eases up by dislodgeDistance, then accelerates down to bottomPosition
     * over 800*speedFactor and hands over to spinCallback.
     */
    public void spin(final int delay, final int dislodgeDuration, final int dislodgeDistance, final float speedFactor) {
        spinning = true;
        this.speedFactor = speedFactor;
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Timeline tl = Timeline.createSequence();
                Tween returnTween = Tween.to(Reel.this, 1, dislodgeDuration*Reel.this.speedFactor);
                returnTween.ease(TweenEquations.easeOutQuad);
                returnTween.target(Reel.this.getX(), Reel.this.getY()+dislodgeDistance);
                tl.push(returnTween);
                Tween tween = Tween.to(Reel.this, 1, 800*Reel.this.speedFactor);
                tween.ease(TweenEquations.easeInExpo);
                tween.target(Reel.this.getX(), bottomPosition);
                tween.setCallback(spinCallback);
                tween.setCallbackTriggers(TweenCallback.END);
                tl.push(tween);
                tl.delay(delay*Reel.this.speedFactor);
                tl.start(Reel.this.game.tweenManager);
            }
        });
    }

    /**
     * Has effect on the next end of a looping pass; cancelled is stored even when idle and is only
     * cleared by endSpinCallback.
     */
    public void stop(boolean cancelled) {
        if (spinning) {
            stopping = true;
        }
        this.cancelled = cancelled;
    }

    public void addSpinListener(SpinListener callback) {
        spinCallbacks.add(callback);
    }

    /**
     * Shows a result without animating: records it with no bonus state, paints it and places the
     * reel at rest.
     */
    public void setResultImmediate(ArrayList<Integer> result) {
        setResult(result, false, 0, 4, false, false, true);
        setTileSprites(0);
        setY(startPosition);
    }

    /**
     * Paints result onto visible rows starting at row offset, hiding tiles covered by a three-row
     * long sprite; result must hold at least three entries when its first entry is a long tile.
     */
    private void setTileSprites(int offset) {
        // First clears leftovers of any earlier long tile by making every tile visible and turning
        // long ids into random standard ones.
        for (Tile tile : tiles) {
            tile.setVisible(true);
            if (config.getLongTiles().contains(tile.id)) {
                tile.id = standardTiles.get(MathUtils.random(0, standardTiles.size()-1));
                tile.setSprite(tileSprites.get(tile.id));
            }
        }
        
        //Update the tiles shown to the actual results
        for (int i = 0; i < result.size(); i++) {
            Tile currentTile = getTile(i+offset);
            //Set the tile id to the result id.
            currentTile.id = result.get(i);
            // A wild result gets a freshly loaded diamond sprite instead of one from tileSprites.
            if (currentTile.id == -1) {
            	currentTile.setSprite(new Sprite(game.getTexture("diamond_mode/diamond_wild_tile")));
            } else if (config.getLongTiles().contains(currentTile.id)) {
                // A long tile on the top row may have started above the window: if row 2 matches,
                // it starts here; if only row 1 matches, it starts one row up; otherwise two rows
                // up. For [5,5,2] with 5 long, the sprite goes on row -1 and rows 0 and 1 are
                // hidden.
                if (i == 0) {
                    if (result.get(2) == currentTile.id) {
                        currentTile.setSprite(tileSprites.get(currentTile.id));
                        getTile(i+1).setVisible(false);
                        getTile(i+2).setVisible(false);
                    } else if (result.get(1) == currentTile.id) {
                        getTile(i-1).id = currentTile.id;
                        getTile(i-1).setSprite(tileSprites.get(currentTile.id));
                        currentTile.setVisible(false);
                        getTile(i+1).setVisible(false);
                    } else {
                        getTile(i-2).id = currentTile.id;
                        getTile(i-2).setSprite(tileSprites.get(currentTile.id));
                        getTile(i-1).setVisible(false);
                        getTile(i-1).id = currentTile.id;
                        currentTile.setVisible(false);
                    }
                } else {
                    // Below the top row only the first row of a run draws the sprite, hiding the
                    // two rows beneath it.
                    if (result.get(i-1) != currentTile.id) {
                        currentTile.setSprite(tileSprites.get(currentTile.id));
                        getTile(i+1).setVisible(false);
                        getTile(i+2).setVisible(false);
                    }
                }
            } else {
                currentTile.setSprite(tileSprites.get(currentTile.id));
            }
        }
    }

    /**
     * Combines the tile's local position with the reel's, so the rectangle is in the parent's
     * coordinates.
     */
    public Rectangle getTileRectangle(int i) {
        final Actor tile = getTile(i);
        return new Rectangle(tile.getX()+getX(), tile.getY()+getY(), TILE_SIZE, TILE_SIZE);
    }

    /**
     * Replaces a tile that has a configured animation, or a wild tile, with that animation until
     * it has completed three times.
     */
    public void animateTile(final int index) {
        final Tile tile = getTile(index);
        final int id = tile.id;
        if (config.getTileAnimations().containsKey(id) || tile.id == -1) {
            // Rows below the head of a long tile redirect upward, so the long tile is animated
            // once from the row that carries its sprite.
            if (config.getLongTiles().contains(tile.id) && getTile(index - 1).id == tile.id) {
                animateTile(index - 1);
                return;
            }

            //Wild tiles use the diamond animation.
            String name = (tile.id == -1) ? "Diamond_Wild" : config.getTileAnimations().get(id);
            
            // Hidden tiles are covered by a long sprite and get no animation of their own.
            if (!tile.isVisible()) {
                return;
            }

            final Animation anim = new Animation(name, Collections.<String>emptySet(), Collections.<String, Integer>emptyMap());
            // Shifts the animation down by half the height beyond one tile; a 192-unit tile moves
            // it down 64.
            anim.setPosition(tile.getX(), tile.getY() - (tile.getHeight() - TILE_SIZE) / 2);
            addActor(anim);
            anim.addListener(new Animation.KollageListener() {
                // Counts completions of the looping animation; the tile returns only after the
                // third one.
                int countdown = 3;
                public void animationEvent(String arg0, String[] arg1) {}
                public void animationComplete() {
                    countdown -= 1;
                    if (countdown == 0) {
                        anim.stop();
                        anim.remove();
                        tile.setVisible(true);
                    }
                }
            });

            anim.play(true, true);
            animations.add(anim);
            // Hidden so that the animation is drawn in the tile's place.
            tile.setVisible(false);
        }
    }

    /**
     * Ends every animation started by animateTile, makes all tiles visible again and removes any
     * highlight rects.
     */
    public void stopAnimations() {
        for (Animation animation : animations) {
            animation.stop();
            animation.remove();
        }
        for (Tile tile : tiles) {
            tile.setVisible(true);
        }

        // turn off the rects 
        if (rects.size() > 0) {
            for (Actor rect : rects) {
                rect.remove();
            }
            rects.clear();
            
            // Records in preferences that highlight rects have been shown once any were removed.
            Preferences prefs = Gdx.app.getPreferences(REEL_PREFERENCE);
            prefs.putBoolean(RECT_ON_TILE_SHOWED, true);
            prefs.flush();
        }
    }

    /**
     * Must precede the stop for the result to show; numBonus, reelIndex and lastReel drive the
     * suspense passes and audio in the callbacks, and the suspense counter restarts here.
     */
    public void setResult(ArrayList<Integer> result, boolean bonusOnReel, Integer numBonus, Integer reelIndex, boolean lastReel, boolean bonusWin, boolean noWin) {
        this.result = result;
        this.bonusOnReel = bonusOnReel;
        this.numBonus = numBonus;
        this.reelIndex = reelIndex;
        this.lastReel = lastReel;
        this.bonusWin = bonusWin;
        this.noWin = noWin;
        this.bonusSuspenseCounter = 0;
    }
}
