/*
 * Sends a single remote request, game/achievement/collect_reward, with an achievement id, and
 * passes the reply to the caller through a ModelCallback built for AchievementPacket.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.AchievementPacket;

public class AchievementManager extends BaseRemoteManager {
    private static final String TAG = "ata.crayfish.casino.managers.AchievementManager";

    public AchievementManager(Client client) {
        super(client);
    }


    public void collectReward(int achievementId, RemoteClient.Callback<AchievementPacket> callback) {
        Bundle args = new Bundle();
        // The server reads the id under the key achievement_id.
        args.putInt("achievement_id", achievementId);

        client.performRemoteCall("game/achievement/collect_reward", args, new ModelCallback(callback, AchievementPacket.class));
    }
}
