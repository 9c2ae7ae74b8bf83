/*
 * Fetches leaderboard data from the server: either the previews for a scope or one full board for
 * a scope and a leaderboard type. Each reply is built into a model and passed to the caller's
 * callback.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.PacketLeaderboardPreviews;

public class LeaderboardManager extends BaseRemoteManager
{
    private static final String TAG = LeaderboardManager.class.getCanonicalName();

    /**
     * Values for the scope_type argument of both methods.
     */
    public static final int LEADERBOARD_SCOPE_LOCAL = 1;
    public static final int LEADERBOARD_SCOPE_GLOBAL = 2;
    public static final int LEADERBOARD_SCOPE_GROUP = 3;

    public LeaderboardManager(Client client) {
        super(client);
    }

    public void getLeaderboardPreviews(int scopeType, RemoteClient.Callback<PacketLeaderboardPreviews> callback)
    {
        Bundle args = new Bundle();
        args.putInt("scope_type", scopeType);
        client.performRemoteCall("game/leaderboard/get_leaderboard_previews", args, new ModelCallback<PacketLeaderboardPreviews>(callback, PacketLeaderboardPreviews.class));
    }

    /**
     * leaderboardType is sent as given; no constants for it are defined here.
     */
    public void getLeaderboard(int scopeType, int leaderboardType, RemoteClient.Callback<Leaderboard> callback)
    {
        Bundle args = new Bundle();
        args.putInt("scope_type", scopeType);
        args.putInt("leaderboard_type", leaderboardType);
        client.performRemoteCall("game/leaderboard/get_leaderboard", args, new ModelCallback<Leaderboard>(callback, Leaderboard.class));
    }

}
