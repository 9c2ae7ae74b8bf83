package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.interfaces.slots.SlotRuleSet;

public class GameChoice extends Model implements ata.crayfish.casino.interfaces.GameChoice {

	/**
	 * Same values as the constants in GameType. type() always returns DEFAULT_TYPE.
	 */
	public static int DEFAULT_TYPE = 0;
	public static int BLACKJACK_TABLE = 1;
	public static int SLOT_MACHINE = 2;
	public static int POKER_TABLE = 3;
	
	// json members
	public int ident;
	public int unlockAchievementId;
	public int unlockAchievmentLevel;
	public int minBet;
	public int maxBet;
	public boolean active;
	public boolean comingSoon;
	
	
	@Override
	public int type() {
		return DEFAULT_TYPE;
	}
	
	
	/**
	 * Checks if this particular slot set meets the achievement requirements for the user
	 * @param slotSet
	 * @return true/false: true if no unlock achievement or user has requisite achievment
	 */
	public static boolean unlocked(SlotRuleSet slotSet) {		
		// if no unlock achievement is required, it's always unlocked
		if (slotSet == null) {
			return true;
		}
		
		CasinoApplication theApp = CasinoApplication.sharedApplication;
		
		// if no matching unlock achievement is found by the app
		// assume it was unlocked and the client is not up to date
		if (theApp.techTree.getAchievementSet(slotSet.getUnlockAchievementId()) == null) {
			DebugLog.d("GameChoice", "No unlock achievement found for " + slotSet.getId());
			return true;
		}
		
		return theApp.currentUser.hasUserAchievement(slotSet.getUnlockAchievementId(), slotSet.getUnlockAchievementLevel());
	}

	/**
	 * Always 0. getMaxBet returns the loaded maximum.
	 */
	@Override
	public int maximumBet() {
		return 0;
	}

	@Override
	public int getUnlockAchievementId() {
		return unlockAchievementId;
	}
	
	@Override
	public int getUnlockAchievmentLevel() {
		return unlockAchievmentLevel;
	}

	@Override
	public int getIdent() {
		return ident;
	}

	@Override
	public int getMaxBet() {
		return maxBet;
	}

	@Override
	public int getMinBet() {
		return minBet;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public boolean isComingSoon() {
		return comingSoon;
	}
}
