/*
 * Exposes a parsed bonus game: its type code, id, source JSON, integer-keyed choice maps, replay
 * cost and multiplier. Each choice carries a win amount and a list of specials, and each special
 * is a type code plus an integer value.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableMap;

import java.util.List;

public interface BonusGameData {

	/**
	 * Codes returned by getBonusGameType run from 0 to 6 with no gaps.
	 */
	public static final int MULTIPLE_CHOICE = 0;
	public static final int PACHINKO = 1;
	public static final int FISHING = 2;
	public static final int PURCHASE_GAME = 3;
	public static final int WHEEL_GAME = 4;
	public static final int YES_NO = 5;
	public static final int BOWLING = 6;
	
	String getOriginalJson();

	int getBonusGameType();

	int getId();

	ImmutableMap<Integer, ? extends BonusGameChoice> getChoices(int choiceId);

	long getReplayCost();

	/**
	 * Replay cost is the only property this interface lets callers change.
	 */
	void setReplayCost(long replayCost);
	
	ImmutableMap<Integer, Integer> getNumChoices();
	
	long getMultiplier();

	/**
	 * Two categories: choiceSpecialType < 100 slotSpecialType >= 100
	 */
	interface BonusGameChoiceSpecial {

		public static final int TYPE_NORMAL = 0;
		public static final int TYPE_MULTIPLIER = 1;
		public static final int TYPE_EXTRA_CHOICES = 2;
		public static final int TYPE_STRIKE = 3;
		public static final int TYPE_PROMPT_POINTS = 4;
		public static final int TYPE_ITEM = 5;
		
		int getValue();

		int getType();
	}

	interface BonusGameChoice {
		List<? extends BonusGameChoiceSpecial> getSpecials();

		long getWinAmount();

	}
}
