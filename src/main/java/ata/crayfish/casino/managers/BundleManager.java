/*
 * Wraps three server bundle operations: buying a bundle by id, listing bundles of a given type,
 * and a free-bundle check built on that listing. Results reach the caller through RemoteClient
 * callbacks, and the list is built from the reply's array field.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.models.ServerBundle;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleManager extends BaseRemoteManager {

    public BundleManager(Client client) {
        super(client);
    }

    /**
     * Only the bundle's id is sent; the reply goes to ModelCallback together with
     * PurchaseResult.class.
     */
    public void buyBundle(ServerBundle bundle, RemoteClient.Callback<PurchaseResult> callback) {
        Bundle args = new Bundle();
        args.putInt("bundle_id", bundle.id);
        client.performRemoteCall("game/bundle/buy_bundle/", args, new ModelCallback(callback, PurchaseResult.class));
    }

    public void getBundles(int bundleType, RemoteClient.Callback<List<ServerBundle>> callback) {
        Bundle args = new Bundle();
        args.putInt("bundle_type", bundleType);
        client.performRemoteCall("game/bundle/get_bundles/", args, new ChainCallback<List<ServerBundle>>(callback) {
            @Override
            public List<ServerBundle> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return JSONObjects.buildList(response.getJSONArray("array"), ServerBundle.class);
            }
        });
    }

    /**
     * Checks only bundles of type 0 and reports true if any of them has a pointsCost of 0, so an
     * empty list gives false. A failure from the listing is passed on unchanged.
     */
    public void isFreeBundleAvailable(final RemoteClient.Callback<Boolean> callback) {
        getBundles(0, new RemoteClient.Callback<List<ServerBundle>>() {
            @Override
            public void onSuccess(List<ServerBundle> response) throws RemoteClient.FriendlyException {
                boolean free = false;
                for (ServerBundle bundle : response) {
                    if (bundle.pointsCost == 0) {
                        free = true;
                    }
                }
                callback.onSuccess(free);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }
}
