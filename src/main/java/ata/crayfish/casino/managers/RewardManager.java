/*
 * Two parameterless reward calls. The freebie reply is reduced to success or failure by
 * VoidCallback, while the Facebook share reward passes the caller's JSONObject callback straight
 * to the client with no model wrapper.
 */
package ata.crayfish.casino.managers;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import org.json.JSONObject;

public class RewardManager extends BaseRemoteManager {

	public RewardManager(Client client) {
		super(client);
	}

	public void collectFreebie(RemoteClient.Callback<Void> callback) {
		client.performRemoteCall("game/reward/collect_freebie", new VoidCallback(callback));
	}
	
	public void claimFacebookShareReward(RemoteClient.Callback<JSONObject> callback) {
		client.performRemoteCall("game/reward/claim_facebook_share_reward", callback);
	}
}
