/*
 * Summarises one leaderboard for a preview list: type, title, optional category, rewards, user
 * rank, slot machine id and top users. Equality and hashing use only leaderboardType, so previews
 * of the same type count as equal in sets and maps.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class LeaderboardPreview extends Model {
	public int leaderboardType;
	public String title;
	public @JsonModel.Optional String leaderboardCategory;
	public @JsonModel.Optional ImmutableList<Integer> leaderboardRewards;
	public @JsonModel.Optional String rewardsMessage;
	public @JsonModel.Optional Integer userRank;
	public ImmutableList<LeaderboardUser> leaderboardUsers;
	public @JsonModel.Optional Integer slotMachineId;
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		if (o == this) {
			return true;
		}
		
		if (!(o instanceof LeaderboardPreview)) {
			return false;
		}
		
		LeaderboardPreview other = (LeaderboardPreview) o;
		// Title, users and rewards are ignored; for example, two previews of type 3 with different
		// titles are equal.
		return leaderboardType == other.leaderboardType;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals: equal previews share a type and therefore a hash.
		return leaderboardType;
	}
}
