/*
 * Sends the two sponsor video reward claims to the server through the inherited client; neither
 * request carries parameters.
 */
package ata.crayfish.casino.managers;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.sponsorpay.VideoRewardPacket;

import org.json.JSONObject;

public class VideoAdManager extends BaseRemoteManager {

    public VideoAdManager(Client client) {
        super(client);
    }

    /**
     * The reward claim is parsed into a VideoRewardPacket, while claimSpeedUp hands back the raw
     * JSON reply.
     */
    public void claimVideoReward(RemoteClient.Callback<VideoRewardPacket> callback) {
        client.performRemoteCall("game/sponsorpay/claim_video_reward",
                new ModelCallback(callback, VideoRewardPacket.class));
    }

    public void claimSpeedUp(RemoteClient.Callback<JSONObject> callback) {
        client.performRemoteCall("game/sponsorpay/claim_speed_up", callback);
    }

}
