package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;

/**
 * Configuration for Multiple Choice.
 *
 * 		
 * 		"bonusGameType": 0, 
   		"animationTile": {
			"frames": 13,
			"touchWidth": 300, 
			"touchHeight": 400,
			"baseName": "roundChoice"
		},
   		
   		"fadeBetweenRounds": true,
   		"roundDisplay": [{
			"background": "background-modal",
			"backgroundAnimations": [{
				//Background animation name
				"name": "background-animation",
				//If true, play able loops in front or loops in reverse.
				"repeat": false,
				//True if loop in reverse
				"backward": false,
				//y,x position in the background
				"xPos": 0,
				"yPos": 0
			}],
			"tiles": [{
				//Common tile animations for first round
				//Game start animation, looping animation, win/loose animation
				"bonusBloop": "bonus-bloop-normal",
				"idleAnimation": "bomb-loop-normal", //Name of animation 
				"revealAnimation": "bomb-reveal-normal", //The animation starts at game choice selected.
				"revealSound": "scatter-ding-two-bonus", //The sound for animation reveal  
				//Size in pixels of the mc tile image in the background. Used to find out which image was selected.
				//Is a companion object of animation tile
				//When the player selects on a tile in the first round tiles, the choice type id is always 0
				//Because the tiles are always animations.
				"xPos": 632, //Position of goodie tile image in background to pick.
				"yPos": 147,
			}]
		}],
 */
public interface MultipleChoiceConfig extends BaseBonusGameConfig {

	/**
	 * Repeat and backward are Boolean, so either may be null, and unboxing null throws
	 * NullPointerException.
	 */
	interface BackgroundAnimation {
		int getxPos();

		int getyPos();
		
		String getName();
		
		Boolean getRepeat();

		Boolean getBackward();
	}
	
	/**
	 * xPos and yPos place the tile in the round background; the example config uses 632 and 147.
	 */
	interface Tile {
		String getTileFrame();
		
		String getIdleAnimation();
		
		String getRevealAnimation();
		
		String getBonusBloop();

		String getRevealSound();
		
		int getxPos();

		int getyPos();
	}

	/**
	 * One frame and touch setup shared by all tiles; the example has 13 frames and a 300 by 400
	 * touch area.
	 */
	interface AnimationTile {
		String getBaseName();
		
		int getFrames();

		int getTouchWidth();

		int getTouchHeight();
	}

	interface RoundDisplay {
		String getBackground();
		
		ImmutableList<? extends BackgroundAnimation> getBackgroundAnimations();

		ImmutableList<? extends Tile> getTiles();
	}
	
	AnimationTile getAnimationTile();
	
	/**
	 * A primitive boolean, unlike the Boolean flags in BackgroundAnimation, so it always has a
	 * value.
	 */
	boolean getFadeBetweenRounds();

	/**
	 * A list of round displays, each with its own background, animations and tiles; the example
	 * holds one.
	 */
	ImmutableList<? extends RoundDisplay> getRoundDisplay();
}
