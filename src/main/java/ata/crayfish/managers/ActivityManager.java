/*
 * Fetches the list of game activities from the server and gives its cache a name and a lifetime.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.GameActivity;

import com.google.common.collect.ImmutableList;

public class ActivityManager extends CachingManager {

    public ActivityManager(Client client) {
        super(client);
    }

    public void getActivities(RemoteClient.Callback<ImmutableList<GameActivity>> cb) {
        // The response callback reads the "activities" key as GameActivity models.
        client.performRemoteCall("game/poll/get_activities/", Bundle.EMPTY, new BaseRemoteManager.ModelListCallback<>(cb, "activities", GameActivity.class));
    }

    @Override
    protected long cacheExpiry() {
        // 86400000 ms is 24 hours.
        return 86400000;
    }

    @Override
    protected String cacheName() {
        return "activity_preview_cache";
    }
}
