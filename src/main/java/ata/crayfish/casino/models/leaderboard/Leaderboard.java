/*
 * Carries one leaderboard's ranked users. Every other field is marked JsonModel.Optional: rewards,
 * reward message, the requesting user's rank, value and neighbours, and a slot machine id.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class Leaderboard extends Model {
	public ImmutableList<LeaderboardUser> leaderboardUsers;
	public @JsonModel.Optional ImmutableList<Integer> leaderboardRewards;
	public @JsonModel.Optional String rewardsMessage;
	public @JsonModel.Optional Integer userRank;
	public @JsonModel.Optional Long userValue;
	public @JsonModel.Optional ImmutableList<LeaderboardUser> userNeighbors;
	/**
	 * Unlike the boxed optional fields, this is a primitive, so it is never null and an unset
	 * value stays 0.
	 */
	public @JsonModel.Optional int slotMachineId;
}
