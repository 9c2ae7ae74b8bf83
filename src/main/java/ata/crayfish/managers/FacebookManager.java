/*
 * Links the account to Facebook by sending the given access token to the server's link command and
 * passing the raw JSON response to the callback.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import org.json.JSONObject;

public class FacebookManager extends BaseRemoteManager {
	private static final String TAG = "ata.crayfish.managers.FacebookManager";
	
	public FacebookManager(Client client){
		super(client);
	}
	
	public void facebookLink(String facebookAccessToken, RemoteClient.Callback<JSONObject> callback){
		Bundle params = new Bundle();
		params.putString("facebook_access_token", facebookAccessToken);
		
		//call facebook link
		client.performRemoteCall("game/link/facebook/", params, callback);
	}
}
