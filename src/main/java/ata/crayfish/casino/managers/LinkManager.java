/*
 * Links the game account to Facebook by sending an access token to the server; the caller learns
 * only success or failure.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

public class LinkManager extends BaseRemoteManager
{

    public LinkManager(Client client) {
        super(client);
    }

    public void facebookLink(String facebookAccessToken, RemoteClient.Callback<Void> callback) {
        Bundle args = new Bundle();
        args.putString("facebook_access_token", facebookAccessToken);
        client.performRemoteCall("game/link/facebook", args, new VoidCallback(callback));
    }

}
