/*
 * Describes a slot machine's client resources: sprite sheet, animation bundle, per-tile animation
 * names, long tiles, audio events including a spin lock for each reel, and the collectible item
 * settings with its maximum count.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public interface SlotMachineConfig {

	public interface AnimationBundle {

		String getAnimation();

		String getTexture();

		String getPack();
	}

	public interface AudioBundle {

		String getSpinEvent();

		/**
		 * Get spinlock event for the given reel index
		 * 
		 * @param reelIdx
		 *            0-indexed reel number
		 * @return spinlock event
		 */
		String getSpinLock(int reelIdx);

		String getCommunityBonus();

		String getSpinButtonPressed();

		String getBetButtonPressed();

		String getBonusNotifyStart();

		String getBonusTileRamp();

		/**
		 * Keyed by integer in the same way as getTileAnimations.
		 */
		ImmutableMap<Integer, String> getTileEvents();
		
		String getBigWin();
		
		String getDiamondSpinStart();
		
		String getDiamondSpinRun();

		/**
		 * These boxed Integer and Boolean returns can be null, unlike the primitive getters.
		 */
		Integer getMachineNumber();

		Integer getCrowd();

		Boolean useSpinStopParameter();
	}

	int getId();

	String getSpritesheet();

	AnimationBundle getAnimationFiles();

	AudioBundle getAudio();

	int getNumberOfTiles();

	int getMaxLinesSupported();

	ImmutableMap<Integer, String> getTileAnimations();

	int getBonusTile();

	int getItemId();

	String getItemName();

	int getItemMaxCollect();

	ImmutableList<Integer> getLongTiles();
}
