/*
 * Extends the base bonus config with bowling settings: character, pin and ball animation names, a
 * background tile count and a richer audio set. It redeclares modal, maxNumTiles and audio, which
 * hide the base fields of the same names. getModal, getMaxNumTiles and getAudio read these new
 * fields, while the other inherited getters read the base fields. Character, Pin, Ball and
 * AudioConfig are inner, non-static classes, so each instance is tied to an enclosing
 * BowlingConfig.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

public class BowlingConfig extends BaseBonusGameConfig implements ata.crayfish.casino.interfaces.slots.BowlingConfig {
	/**
	 * Holds the bowler's idle and swing animation names.
	 */
	public class Character extends Model implements ata.crayfish.casino.interfaces.slots.BowlingConfig.Character {
		public String idleAnimation;
		public String swingAnimation;
		
		@Override
		public String getIdleAnimation() {
			return idleAnimation;
		}
		
		@Override
		public String getSwingAnimation() {
			return swingAnimation;
		}
	}
	
	/**
	 * Holds the font for a pin's prize text and the pin's idle and hit animations.
	 */
	public class Pin extends Model implements ata.crayfish.casino.interfaces.slots.BowlingConfig.Pin {
		public String prizeFont;
		public String idleAnimation;
		public String hitAnimation;
		
		@Override
		public String getPrizeFont() {
			return prizeFont;
		}
		
		@Override
		public String getIdleAnimation() {
			return idleAnimation;
		}
		
		@Override
		public String getHitAnimation() {
			return hitAnimation;
		}
	}
	
	/**
	 * Holds one animation name for each ball state, from idle and selected through roll and hit to
	 * finish.
	 */
	public class Ball extends Model implements ata.crayfish.casino.interfaces.slots.BowlingConfig.Ball {
		public String idleAnimation;
		public String selectedAnimation;
		public String hitAnimation;
		public String rollAnimation;
		public String finishAnimation;
		
		@Override
		public String getIdleAnimation() {
			return idleAnimation;
		}
		
		@Override
		public String getSelectedAnimation() {
			return selectedAnimation;
		}
		
		@Override
		public String getHitAnimation() {
			return hitAnimation;
		}
		
		@Override
		public String getRollAnimation() {
			return rollAnimation;
		}
		
		@Override
		public String getFinishAnimation() {
			return finishAnimation;
		}
	}
	
	/**
	 * Inherits BonusAudio's reveal-sound defaults and its null-replacing loadFromJSON; the six
	 * names added here get no defaults.
	 */
	public class AudioConfig extends BonusAudio implements ata.crayfish.casino.interfaces.slots.BowlingConfig.AudioConfig {
		public String music;
		public String select;
		public String swing;
		public String revealRamp;
		public String rampParameter;
		public String winLoseParameter;
		
		@Override
		public String getMusic() {
			return music;
		}
		
		@Override
		public String getSelect() {
			return select;
		}
		
		@Override
		public String getSwing() {
			return swing;
		}
		
		@Override
		public String getRevealRamp() {
			return revealRamp;
		}
		
		@Override
		public String getRampParameter() {
			return rampParameter;
		}
		
		@Override
		public String getWinLoseParameter() {
			return winLoseParameter;
		}
	}
	
	/**
	 * Hides the base field of the same name; getModal below returns this one, not the base value.
	 */
	public BonusGameModal modal;
	public int numBackgroundTiles;
	/**
	 * Also hides the base field, so getMaxNumTiles reports this value.
	 */
	public int maxNumTiles;
	public Character character;
	public Pin pinConfig;
	public Ball ballConfig;
	/**
	 * Hides the base audio field with the bowling audio type.
	 */
	public AudioConfig audio;
	
	@Override
	public int getNumBackgroundTiles() {
		return numBackgroundTiles;
	}
	
	@Override
	public int getMaxNumTiles() {
		return maxNumTiles;
	}
	
	@Override
	public Character getCharacter() {
		return character;
	}
	
	@Override
	public Pin getPinConfig() {
		return pinConfig;
	}
	
	@Override
	public Ball getBallConfig() {
		return ballConfig;
	}
	
	@Override
	public AudioConfig getAudio() {
		// Unlike the base getAudio, this substitutes no default, so it returns null when audio is
		// unset.
		return audio;
	}
	
	@Override
	public BonusGameModal getModal() {
		return modal;
	}
}
