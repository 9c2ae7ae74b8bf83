/*
 * Sends the two registration requests to the game server: asking for a verification code for a
 * phone number, and creating a user through an OAuth-style create_user call. Both pass their
 * result to the caller's callback as a raw JSONObject.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;

import com.google.common.collect.Lists;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationManager extends BaseRemoteManager {
    public RegistrationManager(Client client) {
        super(client);
    }

    public void generateVerificationCode(String phoneNumber,
                                                RemoteClient.Callback<JSONObject> callback) {
        Bundle extraData = new Bundle();
        // The phone number goes out under the generic key "detail", together with a fixed channel
        // id.
        extraData.putInt("channel_id", 18);
        extraData.putString("detail", phoneNumber);
        client.performRemoteCall("game/registration/generate_verification_code/", extraData, callback);
    }

    public void createUser(final String grantType, final Bundle grantTypeBundle,
                           final String version, final String username,
                           final RemoteClient.Callback<JSONObject> callback) {
        // Scheduled on the worker pool with zero delay, so the request extras are built and the
        // call is started off the calling thread.
        ATAApplication.WORKERS.schedule(new Runnable() {
            @Override
            public void run() {
                Bundle extraData = new Bundle();
                extraData.putString("client_information", Utility.getClientInformationMap());
                extraData.putInt("channel_id", 16);
                extraData.putString("client_version", Utility.getAppVersion());
                extraData.putString("version", version);
                // scope is sent as the JSON array string ["all"].
                extraData.putString("scope", new JSONArray(Lists.newArrayList("all")).toString());
                extraData.putString("client_id", ATAApplication.sharedApplication.getPackageName());
                extraData.putString("client_secret", "YOUR_CLIENT_SECRET");
                extraData.putString("grant_type", grantType);
                // Keys from grantTypeBundle are merged after the fixed fields and replace any with
                // the same name. username is written last, so it wins over a username key in that
                // bundle.
                extraData.putAll(grantTypeBundle);
                extraData.putString("username", username);
                client.performRemoteCall("game/registration/oauth/create_user/", extraData, callback);
            }
        }, 0, TimeUnit.SECONDS);
    }
}
