package ata.crayfish.casino.interfaces.slots;

import java.util.Map;

public interface SlotRuleSet {
	
	/**
	 * Codes returned by getJackpotType. JACKPOT_TYPE_NONE is 0, so a zero value reads as no
	 * jackpot.
	 */
	public static final int JACKPOT_TYPE_NONE = 0;
	public static final int JACKPOT_TYPE_CHIPS = 1;
	public static final int JACKPOT_TYPE_DIAMONDS = 2;
	public static final int JACKPOT_TYPE_CHIPS_SCALED = 3;

	int getId();

	/**
	 * Bounds on the bet. getDefaultBet is declared separately and is not tied to these bounds
	 * here.
	 */
	int getMinBet();

	int getMaxBet();

	int getMinLines();

	int getMaxLines();

	int getMinRequiredAssetVersion(boolean forceCheckStatus);

	int getMinRequiredAssetVersion();

	int getJackpotType();

	/**
	 * If this has a value and not set to zero this means slot is playable with
	 * required Android version. If this is zero slot can be played on any
	 * Android version.
	 */
	int getRequiredAndroidVersion();

	int getUnlockAchievementId();

	int getUnlockAchievementLevel();

	boolean isActive();

	boolean isComingSoon();

	boolean isBonusReplayable();

	boolean isCommunityBonus();

	boolean isItemCollect();
	/**
	 * Get a map of the different modes for this slot, e.g. standard, roaming, DBW, etc.
	 * 
	 * @return Map of mode names to achievement level required to play
	 */
	Map<String, Integer> getPandoraModes();
	
	/**
	 * Get the number of additional points needed to fully discharge the rule set.
	 * 
	 * @return Points needed to discharge
	 */
	Integer getPandoraProgressNeeded();

	/**
	 * This is declared apart from getJackpotType, so implementations must keep the two consistent
	 * on their own.
	 */
	boolean isJackpot();

	int getDefaultBet();

	boolean isPointOperated();

	String getIntroDescription();
	
	String getPayTableDescription();
}
