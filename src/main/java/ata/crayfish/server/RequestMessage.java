/*
 * Builds SUBSCRIBE and UNSUBSCRIBE request messages for a URI, with an optional JSON query, and
 * serializes them to a JSON string. The constructor is private, so instances come only from the
 * four static factories. asJSONString then writes method, uri, query and id into a single object.
 */
package ata.crayfish.server;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMessage {
	
	private static final String TAG = RequestMessage.class.getName();

	private String method;
	private String uri;
	private int id;
	private JSONObject query;

	//To subscribe to something
	public static RequestMessage subscriptionWithUri(String uri) {
		return new RequestMessage("SUBSCRIBE", uri, null);
	}
	public static RequestMessage subscriptionWithUri(String uri, JSONObject query) {
		return new RequestMessage("SUBSCRIBE", uri, query);
	}
	//To cancel a subscription
	public static RequestMessage unsubscriptionWithUri(String uri) {
	    return new RequestMessage("UNSUBSCRIBE", uri, null);
	}
	public static RequestMessage unsubscriptionWithUri(String uri, JSONObject query) {
        return new RequestMessage("UNSUBSCRIBE", uri, query);
    }

	private RequestMessage(String method, String uri, JSONObject query) {
		this.method = method;
		this.uri = uri;
		// Every message gets the same fixed id 9999, and no per-request numbering happens here.
		id = 9999;
		this.query = query;
	}

	public String asJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("method", method);
			json.put("uri", uri);
			// With a null query, as the one-argument factories pass, org.json removes the key, so
			// the output has no query field.
			json.put("query", query);
			json.put("id", id);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to convert request message to JSON " + e.toString());
		}
		return json.toString();
	}
}
