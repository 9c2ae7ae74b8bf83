/*
 * Submits free-text feedback as one remote call; the VoidCallback wrapper reports only success or
 * failure to the caller, with no response data.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

public class FeedbackManager extends BaseRemoteManager{
	private static final String TAG = "ata.crayfish.managers.FeedbackManager";
	
	public FeedbackManager(final Client client) {
		super(client);
	}
	
	public void sendFeedback(String feedback, RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putString("feedback", feedback);
		client.performRemoteCall("game/message/send_feedback/", params, new VoidCallback(callback));
	}
}
