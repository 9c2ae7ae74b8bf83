/*
 * Client wrapper that moves every request path into the per-game, versioned namespace and
 * otherwise forwards each call to the wrapped client unchanged. Every plain, binary and JSON call
 * variant goes through updatePath before delegating, so callers can keep using unprefixed or
 * "game/"-prefixed paths.
 */
package ata.crayfish;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrayfishClient implements Client {
	private final Client client;
	private final String game;

	public CrayfishClient(String game, Client client) {
		this.game = game;
		this.client = client;
	}
	
	/**
	 * Drops one leading "game/" and then adds the prefix: with game "g", "game/chat/send" and
	 * "chat/send" both become "game/v2/g/chat/send".
	 */
	private String updatePath(String path) {
		if (path.startsWith("game/")) {
			path = path.substring(5);
		}
		
		return "game/v2/" + game + "/" + path;
	}
	
	@Override
	public void performRemoteCall(String path, RemoteClient.Callback<JSONObject> callback) {
		String updatedPath = updatePath(path);
		// Callback, params and data pass through untouched; only the path changes.
		client.performRemoteCall(updatedPath, callback);
	}

	@Override
	public void performRemoteCall(String path, Bundle params, RemoteClient.Callback<JSONObject> callback) {
		String updatedPath = updatePath(path);
		client.performRemoteCall(updatedPath, params, callback);
	}

	@Override
	public void performRemoteCall(String path, Bundle params, Map<String, String> data, RemoteClient.Callback<JSONObject> callback) {
		String updatedPath = updatePath(path);
		client.performRemoteCall(updatedPath, params, data, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, RemoteClient.Callback<InputStream> callback) {
		String updatedPath = updatePath(path);
		client.performBinaryRemoteCall(updatedPath, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle params, RemoteClient.Callback<InputStream> callback) {
		String updatedPath = updatePath(path);
		client.performBinaryRemoteCall(updatedPath, params, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle params, Map<String, String> data, RemoteClient.Callback<InputStream> callback) {
		String updatedPath = updatePath(path);
		client.performBinaryRemoteCall(updatedPath, params, data, callback);
	}

	@Override
	public void performJSONRemoteCall(String path, Map<String, String> params, HashMap<String, Object[]> data, RemoteClient.Callback<JSONObject> callback) {
		String updatedPath = updatePath(path);
		client.performJSONRemoteCall(updatedPath, params, data, callback);
	}
	
}
