/*
 * Configures a tile-revealing bonus game: id, choice type name, background, label offsets and
 * colours, tile limit, special prize words, modal texts and sound names. Sound defaults come from
 * two places: the BonusAudio field initializers, and loadFromJSON, which replaces any sound still
 * null after loading with its default constant. getAudio never returns null. When audio is unset
 * it returns a new BonusAudio whose three reveal sounds hold their defaults but whose endModal
 * stays null, because that default is applied only in loadFromJSON.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class BaseBonusGameConfig extends Model implements ata.crayfish.casino.interfaces.slots.BaseBonusGameConfig {
	/**
	 * The special reveal and the special choice reveal share the same default sound name.
	 */
	public static final String DEFAULT_REVEAL_SPECIAL_SOUND = "BonusRevealSpecial";
	public static final String DEFAULT_REVEAL_SPECIAL_CHOICE_SOUND = "BonusRevealSpecial";
	public static final String DEFAULT_REVEAL_GAME_OVER_SOUND = "BonusRevealGameOver";
	public static final String DEFAULT_END_MODAL_SOUND = "GeneralLevelUp";
	
	/**
	 * Holds the body texts shown in the modals at the start and end of the bonus game.
	 */
	public static class BonusGameModal extends Model implements ata.crayfish.casino.interfaces.slots.BaseBonusGameConfig.BonusGameModal {
		public String startBodyText;
		public String endBodyText;
		
		@Override
		public String getStartBodyText() {
			return startBodyText;
		}
		
		@Override
		public String getEndBodyText() {
			return endBodyText;
		}
	}
	
	public static class BonusAudio extends Model implements ata.crayfish.casino.interfaces.slots.BaseBonusGameConfig.BonusAudio {
		/**
		 * The initializers cover objects built with new; loadFromJSON restores these defaults if
		 * loading leaves a field null.
		 */
		public String revealSpecial = DEFAULT_REVEAL_SPECIAL_SOUND;
		public String revealSpecialChoice = DEFAULT_REVEAL_SPECIAL_CHOICE_SOUND;
		public String revealGameOver = DEFAULT_REVEAL_GAME_OVER_SOUND;
		/**
		 * Has no initializer, so it gets DEFAULT_END_MODAL_SOUND only through loadFromJSON.
		 */
		public String endModal;
		
		@Override
		public String getRevealSpecial() {
			return revealSpecial;
		}
		
		@Override
		public String getRevealSpecialChoice() {
			return revealSpecialChoice;
		}
		
		@Override
		public String getRevealGameOver() {
			return revealGameOver;
		}
		
		@Override
		public String getEndModal() {
			return endModal;
		}
		
		@Override
		protected synchronized void loadFromJSON(JSONObject obj) throws ModelException {
			super.loadFromJSON(obj);
			
			revealSpecial = (revealSpecial != null) ? revealSpecial : DEFAULT_REVEAL_SPECIAL_SOUND;
			revealSpecialChoice = (revealSpecialChoice != null) ? revealSpecialChoice : DEFAULT_REVEAL_SPECIAL_CHOICE_SOUND;
			revealGameOver = (revealGameOver != null) ? revealGameOver : DEFAULT_REVEAL_GAME_OVER_SOUND;
			endModal = (endModal != null) ? endModal : DEFAULT_END_MODAL_SOUND;
		}
	}
	
	public int id;
	public String choiceTypeName;
	
	/**
	 * Position offsets of the text label on each tile.
	 */
	public int labelXOffset;
	public int labelYOffset;
	
	public BonusGameModal modal;
	
	public String background;
	public ImmutableList<Integer> labelTextColor;
	public ImmutableList<Integer> winLabelTextColor;
	
	/**
	 * Maximum number of tiles the user can reveal.
	 */
	public int maxNumTiles;
	
	/**
	 * Special prize key words.
	 */
	public ImmutableList<String> specialPrizes;
	
	/**
	 * May be null; getAudio substitutes a default object in that case.
	 */
	public BonusAudio audio;
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getChoiceTypeName() {
		return choiceTypeName;
	}
	
	@Override
	public BonusGameModal getModal() {
		return modal;
	}
	
	@Override
	public int getLabelXOffset() {
		return labelXOffset;
	}
	
	@Override
	public int getLabelYOffset() {
		return labelYOffset;
	}
	
	@Override
	public String getBackground() {
		return background;
	}
	
	@Override
	public ImmutableList<Integer> getLabelTextColor() {
		return labelTextColor;
	}
	
	@Override
	public ImmutableList<Integer> getWinLabelTextColor() {
		return winLabelTextColor;
	}
	
	@Override
	public int getMaxNumTiles() {
		return maxNumTiles;
	}
	
	@Override
	public ImmutableList<String> getSpecialPrizes() {
		return specialPrizes;
	}
	
	@Override
	public BonusAudio getAudio() {
		// Creates a fresh object on each call while audio is null, so changes made to the returned
		// default are not kept.
		return (audio != null) ? audio : new BonusAudio();
	}
}
