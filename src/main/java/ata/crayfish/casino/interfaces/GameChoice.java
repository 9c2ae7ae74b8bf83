package ata.crayfish.casino.interfaces;

public interface GameChoice
{
	int type();
	
	boolean isActive();

	int getIdent();
	
	boolean isComingSoon();
	
	/**
	 * This is declared separately from getMaxBet, so an implementation may return different values
	 * from the two.
	 */
	int maximumBet();
	
	int getMinBet();

	int getMaxBet();

	/**
	 * Non-zero if this choice needs to be unlocked
	 */
	int getUnlockAchievementId();

	/**
	 * Non-zero level of achievement (e.g., slot level) required to unlock this choice
	 */
	int getUnlockAchievmentLevel();
}
