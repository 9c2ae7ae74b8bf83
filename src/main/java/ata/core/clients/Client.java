/*
 * Each kind of call comes in overloads that add parameters and then headers. Form calls answer
 * with a JSONObject or a raw InputStream. The JSON-body call takes no Bundle; it sends a map of
 * field names to value arrays and answers with a JSONObject.
 */
package ata.core.clients;

import android.os.Bundle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A client of the ATA web services. Paths are relative to the server; parameters are sent as
 * form fields, or as a JSON body through performJSONRemoteCall. Results reach the callback.
 */
public interface Client {
	public void performRemoteCall(String path, RemoteClient.Callback<JSONObject> callback);

	public void performRemoteCall(String path, Bundle parameters,
			RemoteClient.Callback<JSONObject> callback);

	public void performRemoteCall(String path, Bundle parameters, Map<String, String> headers,
			RemoteClient.Callback<JSONObject> callback);

	public void performBinaryRemoteCall(String path, RemoteClient.Callback<InputStream> callback);

	public void performBinaryRemoteCall(String path, Bundle parameters,
			RemoteClient.Callback<InputStream> callback);

	public void performBinaryRemoteCall(String path, Bundle parameters,
			Map<String, String> headers, RemoteClient.Callback<InputStream> callback);

	/**
	 * body maps each field name to an array of values.
	 */
	public void performJSONRemoteCall(String path, Map<String, String> headers,
			HashMap<String, Object[]> body, RemoteClient.Callback<JSONObject> callback);
}
