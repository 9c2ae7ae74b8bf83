/*
 * Describes the display and audio settings shared by bonus games: background, label colors and
 * offsets, special prize names, start and end modal text, sound event names and a tile cap.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;

public interface BaseBonusGameConfig {

	public static final float COORDINATE_OFFSET = 40.0f;
	/**
	 * NORMAL, MULTIPLIER, EXTRA_CHOICES and STRIKES equal BonusGameChoiceSpecial's TYPE codes 0 to
	 * 3, while MULTIPLIER_TWO through STRIKE_ONE sit in the separate range at or above 100.
	 */
	public static final int NORMAL = 0;
	public static final int MULTIPLIER = 1;
	public static final int MULTIPLIER_TWO = 100;
	public static final int MULTIPLIER_THREE = 101;
	public static final int PLUS_TWO = 102;
	public static final int PLUS_THREE = 103;
	public static final int STRIKE_ONE = 104;
	public static final int EXTRA_CHOICES = 2;
	public static final int STRIKES = 3;
	public static final int PLAY_AGAIN = 6;

	public interface BonusGameModal {
		
		String getStartBodyText();
		
		String getEndBodyText();
	}
	
	public interface BonusAudio {
		String getEndModal();
		
		String getRevealSpecial();
		
		String getRevealSpecialChoice();
		
		String getRevealGameOver();
	}
	
	int getId();
	
	String getBackground();
	
	ImmutableList<Integer> getLabelTextColor();

	ImmutableList<Integer> getWinLabelTextColor();

	String getChoiceTypeName();
	
	int getLabelXOffset();
	
	int getLabelYOffset();

	ImmutableList<String> getSpecialPrizes();

	BonusGameModal getModal();

	BonusAudio getAudio();
	
	int getMaxNumTiles();
}
