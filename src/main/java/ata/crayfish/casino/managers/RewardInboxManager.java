/*
 * Reads a page of the reward inbox and collects single rewards by id. Each action is one remote
 * call, whose reply goes to a list wrapper built for RewardInbox or to a void wrapper.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.RewardInbox;

import com.google.common.collect.ImmutableList;

public class RewardInboxManager extends BaseRemoteManager {
	/**
	 * These are public reward type codes numbered 1 to 7, each distinct, and nothing in this class
	 * reads them.
	 */
	public static final int REWARD_TYPE_OTHER = 1;
	public static final int REWARD_TYPE_GIFT = 2;
	public static final int REWARD_TYPE_TOURNAMENT = 3;
	public static final int REWARD_TYPE_LEADERBOARD = 4;
	public static final int REWARD_TYPE_LOST_BONUS = 5;
	public static final int REWARD_TYPE_GROUP_PURCHASE_BONUS = 6;
	public static final int REWARD_TYPE_GROUP_SHARED_JACKPOT = 7;

	private static final String TAG = RewardInboxManager.class.getName();

	public RewardInboxManager(Client client) {
		super(client);
	}
	
	public void getRewardInbox(Integer limit, Integer offset, RemoteClient.Callback<ImmutableList<RewardInbox>> callback) {
		Bundle params = new Bundle();
		// A null limit or offset leaves its key out of the request entirely instead of sending a
		// value. For example, (20, null) sends only limit=20.
		if (limit != null) {
			params.putInt("limit", limit);
		}
		if (offset != null) {
			params.putInt("offset", offset);
		}
		client.performRemoteCall("game/reward_inbox/get_reward_inbox/", params,
				new ModelListCallback<RewardInbox>(callback, RewardInbox.class));
	}
	
	public void collectReward(int rewardId, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		// The reward's id is sent as reward_id, and the callback only learns of success or
		// failure.
		params.putInt("reward_id", rewardId);
		client.performRemoteCall("game/reward_inbox/collect_reward/", params, new VoidCallback(callback));
	}
}
