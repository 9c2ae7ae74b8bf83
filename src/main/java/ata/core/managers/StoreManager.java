/*
 * Declares the store operations an implementation must provide for a Product type: listing and
 * buying products, caching a VIP and a promo product, verifying a license and stopping billing.
 * Results of the remote operations arrive through RemoteClient callbacks rather than return
 * values, while the cache accessors return directly.
 */
package ata.core.managers;

import android.app.Activity;
import android.content.Context;

import ata.core.clients.RemoteClient;
import ata.core.models.Product;

import java.util.List;

import org.json.JSONObject;

public interface StoreManager<T extends Product> {

    void getProducts(Integer miles, RemoteClient.Callback<List<T>> callback);

    void purchaseProduct(String productId, Activity context, final RemoteClient.Callback<JSONObject> callback);

    T getCachedVIPProduct();

    void updateCachedVIPProduct(T product);

    T getCachedPromoProduct();

    void updateCachedPromoProduct(T product);

    void clearProductCache();

    void verifyLicense(Context context, String data, RemoteClient.Callback<Boolean> callback);

    Integer getUserId();

    void stopBillingService();
}
