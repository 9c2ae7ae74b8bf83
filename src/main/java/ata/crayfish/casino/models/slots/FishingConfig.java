/*
 * Configures the fishing bonus game on top of the base tile game. Parts: a start sequence of
 * messages, a pick-choices screen with its own tiles, a map of fish tiles with motion and
 * animation names, background animations, and music. Each part is a nested static class exposed
 * through the fishing interface's getters. The fish tile getters shift the start and end
 * coordinates by fixed offsets, while the stored fields keep the unshifted values.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Configuration of the fishing bonus game.
 */
public class FishingConfig extends BaseBonusGameConfig implements ata.crayfish.casino.interfaces.slots.FishingConfig {
	public static class TileImpl extends Model implements ata.crayfish.casino.interfaces.slots.FishingConfig.Tile {
		public int startX;
		public int startY;
		public int endX;
		public int endY;
		public int dx;
		public int dy;
		/**
		 * A boxed Boolean, so the getter may return null as well as true or false.
		 */
		public Boolean randomStart;
		public String revealAnimation;
		public String motionAnimation;
		public String idleAnimation;
		public String audio;
		
		@Override
		public int getStartX() {
			// Integer division binds first, so the offset is 160 - 40 = 120; a stored startX of
			// 200 reads as 80.
			int newDeltaX = 160 - 80 / 2;
			return startX - newDeltaX;
		}
		
		@Override
		public int getStartY() {
			// The offset is 235 - 40 = 195; a stored startY of 300 reads as 105.
			int newDeltaY = 235 - 80 / 2;
			return startY - newDeltaY;
		}
		
		@Override
		public int getEndX() {
			// The same 120 shift as getStartX, so the horizontal distance between start and end is
			// unchanged.
			int newDeltaX = 160 - 80 / 2;
			return endX - newDeltaX;
		}
		
		@Override
		public int getEndY() {
			// The same 195 shift as getStartY; a stored endY of 195 reads as 0.
			int newDeltaY = 235 - 80 / 2;
			return endY - newDeltaY;
		}
		
		@Override
		public int getDx() {
			// dx and dy are returned as stored, with no offset applied.
			return dx;
		}
		
		@Override
		public int getDy() {
			return dy;
		}
		
		@Override
		public Boolean getRandomStart() {
			return randomStart;
		}
		
		@Override
		public String getRevealAnimation() {
			return revealAnimation;
		}
		
		@Override
		public String getMotionAnimation() {
			return motionAnimation;
		}
		
		@Override
		public String getIdleAnimation() {
			return idleAnimation;
		}
		
		@Override
		public String getAudio() {
			return audio;
		}
	}
	
	public static class BackgroundAnimationImpl extends Model implements ata.crayfish.casino.interfaces.slots.FishingConfig.BackgroundAnimation {
		public int xPos;
		public int yPos;
		/**
		 * Both flags are boxed, so either may be null when unset.
		 */
		public Boolean repeat;
		public Boolean backward;
		public String name;
		
		@Override
		public int getxPos() {
			return xPos;
		}
		
		@Override
		public int getyPos() {
			return yPos;
		}
		
		@Override
		public Boolean getRepeat() {
			return repeat;
		}
		
		@Override
		public Boolean getBackward() {
			return backward;
		}
		
		@Override
		public String getName() {
			return name;
		}
	}
	
	public static class StartSequenceImpl extends Model implements ata.crayfish.casino.interfaces.slots.FishingConfig.StartSequence {
		public ImmutableList<String> messages;
		public ImmutableList<Integer> textColor;
		
		@Override
		public ImmutableList<String> getMessages() {
			return messages;
		}
		
		@Override
		public ImmutableList<Integer> getTextColor() {
			return textColor;
		}
	}
	
	/**
	 * Gives one pick-screen choice its position, idle and reveal animations, and sound; its
	 * position has no offset applied.
	 */
	public static class PickChoiceImpl extends Model implements ata.crayfish.casino.interfaces.slots.FishingConfig.PickChoice {
		public int xPos;
		public int yPos;
		public String idleAnimation;
		public String revealAnimation;
		public String audio;
		
		@Override
		public int getxPos() {
			return xPos;
		}
		
		@Override
		public int getyPos() {
			return yPos;
		}
		
		@Override
		public String getIdleAnimation() {
			return idleAnimation;
		}
		
		@Override
		public String getRevealAnimation() {
			return revealAnimation;
		}
		
		@Override
		public String getAudio() {
			return audio;
		}
	}
	
	/**
	 * Holds the pick screen's own background, label colours, tile limit and tiles, separate from
	 * the fields of the same names in the base config.
	 */
	public static class PickChoicesImpl extends Model implements ata.crayfish.casino.interfaces.slots.FishingConfig.PickChoices {
		public String background;
		public ImmutableList<Integer> labelTextColor;
		public ImmutableList<Integer> winLabelTextColor;
		public int maxNumTiles;
		/**
		 * Keyed by integer, like the fish tiles map.
		 */
		public ImmutableMap<Integer, PickChoiceImpl> tiles;
		
		@Override
		public int getMaxNumTiles() {
			return maxNumTiles;
		}
		
		@Override
		public String getBackground() {
			return background;
		}
		
		@Override
		public ImmutableMap<Integer, PickChoiceImpl> getTiles() {
			return tiles;
		}
		
		@Override
		public ImmutableList<Integer> getLabelTextColor() {
			return labelTextColor;
		}
		
		@Override
		public ImmutableList<Integer> getWinLabelTextColor() {
			return winLabelTextColor;
		}
	}
	
	public StartSequenceImpl startSequence;
	public PickChoicesImpl pickChoices;
	
	/**
	 * Each tile describes the motion and animations of one fish.
	 */
	public ImmutableMap<Integer, TileImpl> tiles;
	
	/**
	 * The list of animations to show up in the background.
	 */
	public ImmutableList<BackgroundAnimationImpl> backgroundAnimations;
	
	/**
	 * The music for the bonus.
	 */
	public String music;
	
	@Override
	public StartSequence getStartSequence() {
		return startSequence;
	}
	
	@Override
	public PickChoices getPickChoices() {
		return pickChoices;
	}
	
	@Override
	public ImmutableMap<Integer, TileImpl> getTiles() {
		return tiles;
	}
	
	@Override
	public ImmutableList<BackgroundAnimationImpl> getBackgroundAnimations() {
		return backgroundAnimations;
	}
}
