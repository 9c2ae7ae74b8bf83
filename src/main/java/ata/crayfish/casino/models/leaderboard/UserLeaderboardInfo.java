/*
 * Reports a user's standing on one leaderboard as rank, value and type. It also carries an
 * optional end time, name, neighbouring users and rewards.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class UserLeaderboardInfo extends Model {
	public int rank;
	public long value;
	public int type;
	
	public @JsonModel.Optional Long endDate;
	public @JsonModel.Optional String name;
	
	public @JsonModel.Optional ImmutableList<LeaderboardUser> neighbors;
	public @JsonModel.Optional ImmutableList<Integer> rewards;
}
