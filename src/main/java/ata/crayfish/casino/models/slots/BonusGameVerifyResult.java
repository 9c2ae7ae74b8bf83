/*
 * Reports the outcome of verifying a bonus game: its win amount, bank account and share reward. It
 * also has optional pandora multiplier and win amount, leaderboard standings and tournament
 * standing.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.models.BankAccount;

import com.google.common.collect.ImmutableList;

public class BonusGameVerifyResult extends Model {
	/**
	 * Starts at 1 rather than 0 when the field is not set.
	 */
	public @JsonModel.Optional int pandoraMultiplier = 1;
	public @JsonModel.Optional Long pandoraWinAmount;
	public @JsonModel.Optional ImmutableList<UserLeaderboardInfo> leaderboardInfo;
	public long winAmount;
	
	public BankAccount bankAccount;
	
	public ShareReward shareReward;
	
	public @JsonModel.Optional UserLeaderboardInfo tournamentInfo;
}
