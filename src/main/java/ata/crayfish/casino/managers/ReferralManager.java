/*
 * Sends referral data to the server. A typed referral code goes out, and the referrer in the reply
 * is recorded on the shared application before the caller hears of it. A list of Facebook ids goes
 * out with an access token, and that reply carries no data.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.packets.SubmitReferralCodePacket;

import java.util.ArrayList;

public class ReferralManager extends BaseRemoteManager {

	public ReferralManager(Client client) {
		super(client);
	}
	
	public void submitReferralCode(String referralCode, final RemoteClient.Callback<SubmitReferralCodePacket> callback) {
		Bundle params = new Bundle();
		params.putString("referral_code", referralCode);
		
		// The wrapper stores the referrer before the caller's onSuccess runs, so the caller
		// already sees it set. A FriendlyException thrown by the caller escapes this onSuccess,
		// and failures are forwarded unchanged.
		RemoteClient.Callback<SubmitReferralCodePacket> referralCallback = new RemoteClient.Callback<SubmitReferralCodePacket>() {
			@Override
			public void onSuccess(SubmitReferralCodePacket payload) throws RemoteClient.FriendlyException {
				CasinoApplication.sharedApplication.referral.referrer = payload.referrer;
				callback.onSuccess(payload);
			}
			
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				callback.onFailure(failure);
			}
		};
				
		client.performRemoteCall("game/distribution/submit_referral_code", 
				params, new ModelCallback<SubmitReferralCodePacket>(referralCallback, SubmitReferralCodePacket.class));
	}
	
	public void setFacebookReferrals(ArrayList<String> facebookIds, String accessToken,
			RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		// Every id goes into one string array list under the single key facebook_id[], rather than
		// into one key per id.
		params.putStringArrayList("facebook_id[]", facebookIds);
		params.putString("access_token", accessToken);
		client.performRemoteCall("game/distribution/set_facebook_referrals",
				params, new VoidCallback(callback));
	}
}
