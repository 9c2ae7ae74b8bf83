/*
 * Identical to BinaryRemoteClientTask except that a JsonRemoteClientDelegate does the work, so the
 * callback receives a JSONObject.
 */
package ata.core.clients;

import android.content.Context;

import org.json.JSONObject;

/**
 * Runs a remote call in the background and hands its JSON result to the callback.
 */
class JsonRemoteClientTask extends RemoteClientTask<JSONObject> {
	JsonRemoteClientTask(Context context, RemoteClient.Callback<JSONObject> callback,
			RemoteClient client) {
		super(new JsonRemoteClientDelegate(context, callback, client));
	}
}
