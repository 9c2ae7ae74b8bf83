/*
 * Issues moderator actions that block a user from messaging or from uploading images, each with a
 * comment, and fetches preset comment texts for either action. The two actions report only success
 * or failure, while getQuickMessages turns the server's JSON object into an immutable map.
 */
package ata.crayfish.managers;

import android.os.Bundle;
import android.util.Log;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorManager extends BaseRemoteManager {
	public enum ModeratorBehavior {
		DISABLE_MESSAGING,
		DISABLE_UPLOAD_IMAGE
	}
	
	public ModeratorManager(Client client) {
		super(client);
	}
	
	public void disableMessaging(int disabledUserId, String comment, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
    	params.putInt("disabled_user_id", disabledUserId);
    	params.putString("comment", comment);
    	
		client.performRemoteCall("game/moderator/disable_messaging/", params, new VoidCallback(callback));
	}
	
	public void disableUploadImage(int disabledUserId, String comment, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("disabled_user_id", disabledUserId);
		params.putString("comment", comment);
		
		client.performRemoteCall("game/moderator/disable_upload_image/", params, new VoidCallback(callback));
	}
	
	public void getQuickMessages(ModeratorBehavior behavior, RemoteClient.Callback<ImmutableMap<String, String>> callback) {
		// Any value other than DISABLE_MESSAGING, including null, asks for the upload-image
		// messages.
		String actionStr = behavior == ModeratorBehavior.DISABLE_MESSAGING ? "disable_messaging" : "disable_upload_image";
		
		Bundle params = new Bundle();
		params.putString("action", actionStr);		
		client.performRemoteCall("game/moderator/get_quick_messages/", params, 
				new ChainCallback<ImmutableMap<String, String>>(callback) {
					@Override
					public ImmutableMap<String, String> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
						ImmutableBiMap.Builder<String, String> builder = new ImmutableBiMap.Builder<String, String>();

						Iterator<String> it = response.keys();
						while (it.hasNext()) {
							String nextKey = it.next();
							try {
								String nextValue = response.getString(nextKey);
								builder.put(nextKey, nextValue);
							} catch (JSONException e) {
								Log.e("Moderator Manager", "get_quick_message parsing error");
								e.printStackTrace();
							}
						}
						
						return builder.build();
					}
		});
	}
}
