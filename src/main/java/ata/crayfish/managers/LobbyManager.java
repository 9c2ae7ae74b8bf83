/*
 * Polls the server for lobby activity previews and returns them to the callback as an immutable
 * list of GameActivity items taken from the response's previews field.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.GameActivity;

import com.google.common.collect.ImmutableList;

public class LobbyManager extends BaseRemoteManager {
	private static final String TAG = "ata.crayfish.managers.LobbyManager"; 
	
	public LobbyManager(final Client client) {
		super(client);
	}
	
	/**
	 * A null timestamp leaves the parameter out of the request.
	 */
	public void getPreviews(Integer timestamp, RemoteClient.Callback<ImmutableList<GameActivity>> callback) {
		Bundle params = new Bundle();
		if (timestamp != null)
			params.putInt("group_chat_last_timestamp", timestamp);
		
		client.performRemoteCall("game/poll/get_previews/", params, new ModelListCallback(callback, "previews", GameActivity.class));
	}
	
}
