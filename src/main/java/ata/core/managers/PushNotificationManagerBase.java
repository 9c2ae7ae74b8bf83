/*
 * Registers and unregisters a device push token with the server and sends notification settings
 * and acknowledgements, all as fire-and-forget calls under the base URL given at construction. The
 * token from the latest register or unregister call is remembered and sent with updateSettings, so
 * calling updateSettings before either sends an empty token.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;

public class PushNotificationManagerBase extends BaseRemoteManager {
    private static String API_URL;
    private static String TOKEN = "";


    public PushNotificationManagerBase(String apiUrl, Client client) {
        super(client);
        this.API_URL = apiUrl;
    }

    public void register(String token, String project) {

        Bundle map = new Bundle();
        map.putString("token", token);
        map.putString("fcm_project", project);

        this.TOKEN = token;

        client.performRemoteCall(this.API_URL + "/register/", map , new VoidCallback(null));
    }

    public void register(String token) {
        // Sends a null fcm_project value.
        register(token, null);
    }

    public void unregister(String token) {

        Bundle map = new Bundle();
        map.putString("token", token);

        this.TOKEN = token;

        client.performRemoteCall(this.API_URL + "/unregister/", map, new VoidCallback(null));
    }

    public void updateSettings(int settings) {
        Bundle map = new Bundle();
        map.putString("token", this.TOKEN);
        map.putInt("settings", settings);

        client.performRemoteCall(this.API_URL + "/update_settings/", map, new VoidCallback(null));
    }


    public void acknowledge(int batchId, int actionId) {
        Bundle map = new Bundle();
        map.putInt("batchId", batchId);
        map.putInt("actionId", actionId);

        // The reply is discarded; the server only needs the batch and action ids.
        client.performRemoteCall(this.API_URL + "/acknowledge/", map, new VoidCallback(null));
    }
}
