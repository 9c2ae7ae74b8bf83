/*
 * Describes one slot tournament: its slot machine, title, description, leaderboard type, start and
 * end times, and an optional reward list.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class SlotTournament extends Model {
	public int id;
	public int slotMachineId;
	public String title;
	public String description;
	public int leaderboardType;
	public long startDate;
	public long endDate;
	public @JsonModel.Optional ImmutableList<Integer> rewards;
}
