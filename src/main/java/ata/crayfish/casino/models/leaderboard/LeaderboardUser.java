/*
 * Adds a boxed rank and value to the base user fields; either may be null.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.crayfish.models.SimpleUser;

/**
 * One row of a leaderboard: the user, their rank and the value they are ranked by.
 */
public class LeaderboardUser extends SimpleUser {
	public Integer rank;
	public Long value;
}
