/*
 * Supplies the promo list to a caller, either from the public loginPromos cache or, when that is
 * null, through a remote call whose reply is handled by a ModelListCallback built for Promo.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.Promo;

import com.google.common.collect.ImmutableList;

public class PromoManager extends BaseRemoteManager {

	public ImmutableList<Promo> loginPromos;

	public PromoManager(Client client) {
		super(client);
	}

	public void getPromos(RemoteClient.Callback<ImmutableList<Promo>> callback) {
		if (loginPromos != null) {
			try {
				callback.onSuccess(loginPromos);
				return;
			} catch (RemoteClient.FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure("Cached promos failed", e));
				loginPromos = null;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("channel_id", 16);
		// client_id is the app's own package name, taken from the shared application.
		bundle.putString("client_id", ATAApplication.sharedApplication.getPackageName());
		client.performRemoteCall("game/promo/get_promos/", bundle, new ModelListCallback<Promo>(callback, Promo.class));
	}

}
