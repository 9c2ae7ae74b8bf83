/*
 * Wraps a list of leaderboard previews as a single packet model.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class PacketLeaderboardPreviews extends Model {
	public ImmutableList<LeaderboardPreview> leaderboardPreviews;
}
