/*
 * Snapshot of a slot room's state loaded through the Model base: instance, room-type and
 * last-action ids, all players, bet and line settings, and free spins, with optional pandora,
 * leaderboard, jackpot, tournament and goal fields.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.models.packets.PacketSlotsPlayers;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class SlotRoomView extends Model {
    public int instanceId;
    public int roomTypeId;
    public int lastActionId;
    public ImmutableList<PacketSlotsPlayers> allUsers;
    public int betAmount;
    public int numLines;
    public int freeSpins;

    @JsonModel.Optional public Long pandoraProgress;
    @JsonModel.Optional public ImmutableList<UserLeaderboardInfo> leaderboardInfo;
    @JsonModel.Optional public Jackpot jackpot;
    @JsonModel.Optional public UserLeaderboardInfo tournamentInfo;
    @JsonModel.Optional public int goalProgress;
    @JsonModel.Optional public int goalTarget;
    /**
     * Kept as a raw JSONObject rather than a typed model, so code that reads it must pick out keys
     * and handle JSONException itself.
     */
    public JSONObject itemsCollected;
}
