/*
 * Extends the shared bonus-game config with fishing layout: tiles that have start and end
 * coordinates, a separate pick-choice screen with its own tiles, background animations and a start
 * message sequence.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public interface FishingConfig extends BaseBonusGameConfig {

	interface Animation {
		String getRevealAnimation();
	}
	
	/**
	 * Each tile pairs animation and audio names with start and end coordinates and dx and dy
	 * values; getRandomStart returns a boxed Boolean that can be null.
	 */
	interface Tile extends Animation {
		String getIdleAnimation();

		String getMotionAnimation();

		String getAudio();
		
		int getStartX();
		
		int getStartY();
		
		int getEndX();
		
		int getEndY();
		
		int getDx();
		
		int getDy();

		Boolean getRandomStart();
	}
	
	interface PickChoice extends Animation {
		String getIdleAnimation();
		
		int getxPos();
		
		int getyPos();
		
		String getAudio();
	}
	
	/**
	 * Carries its own background, colors, tile cap and integer-keyed tiles, separate from the
	 * top-level ones.
	 */
	interface PickChoices {
		String getBackground();
		
		ImmutableList<Integer> getWinLabelTextColor();
		
		ImmutableList<Integer> getLabelTextColor();
		
		int getMaxNumTiles();
		
		ImmutableMap<Integer, ? extends PickChoice> getTiles();
	}
	
	interface BackgroundAnimation {
		int getxPos();

		int getyPos();
		
		String getName();
		
		Boolean getRepeat();

		Boolean getBackward();
	}

	interface StartSequence {
		ImmutableList<String> getMessages();
		
		ImmutableList<Integer> getTextColor();
	}
	
	PickChoices getPickChoices();
	
	StartSequence getStartSequence();
	
	ImmutableList<? extends BackgroundAnimation> getBackgroundAnimations();
	
	ImmutableMap<Integer, ? extends Tile> getTiles();
}
