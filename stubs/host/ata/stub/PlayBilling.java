package ata.stub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the Play Store's billing service, as the client of Play Billing 4.0.0 that
 * BillingClient.newBuilder builds (Robolectric cannot instrument the library's own client, so
 * ShadowBuilder hands this one out). It connects, gives the details of each asked in-app SKU the
 * game server stand-in sells (android_store/get_products) and of no other, and holds no purchases.
 * Every purchase is unpaid: the purchases listener hears that the payment did not go through. Only
 * a test's own call of setPaid(true) makes purchases paid; then a purchase carries a signature the
 * game server stand-in redeems once (android_store/purchase_product). Answers come on the main
 * thread, as the service's do.
 */
public class PlayBilling extends BillingClient {

    private static volatile boolean paid;
    /** Each paid purchase not yet redeemed: its signature and the purchase's JSON it signs. */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    private final PurchasesUpdatedListener listener;

    PlayBilling(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Makes the purchases from now on paid (true) or unpaid; for a test's own call only. */
    public static void setPaid(boolean paid) {
        PlayBilling.paid = paid;
    }

    /** Whether the stand-in issued this purchase as paid and it was not redeemed before; redeems it. */
    static boolean redeem(String signedData, String signature) {
        return signedData != null && signature != null && issued.remove(signature, signedData);
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds at once with OK and binds no Play Store service, whereas the
        // library's client can also report the service unavailable or disconnected.
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /**
     * Does nothing here, while the library's client unbinds from the service and cannot be used
     * again afterwards.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported supported here, whatever its name, unlike the library, which
        // answers per feature.
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            JsonObject product = SkuType.INAPP.equals(params.getSkuType()) ? Slots.sold(sku) : null;
            if (product != null) {
                long cents = product.get("price").getAsLong();
                try {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                            .put("title", product.get("name").getAsString())
                            .put("description", product.get("description").getAsString())
                            .put("price", String.format("$%d.%02d", cents / 100, cents % 100))
                            .put("price_amount_micros", cents * 10000).put("price_currency_code", "USD").toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "The payment did not go through."), null));
            // Opening the flow reports OK here even though the purchase then fails, and no
            // purchase screen is shown.
            return result(BillingResponseCode.OK, "");
        }
        // zzj: the details the params were built with (the library's own accessor)
        SkuDetails details = params.zzj().get(0);
        String token = UUID.randomUUID().toString();
        // The signature is a random UUID rather than a signature over the JSON, so only redeem
        // here can check it.
        String signature = UUID.randomUUID().toString();
        try {
            String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", activity.getPackageName())
                    .put("productId", details.getSku()).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", token).put("quantity", 1)
                    .put("acknowledged", false).toString();
            issued.put(signature, json);
            List<Purchase> purchases = List.of(new Purchase(json, signature));
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Always empty, even after a paid purchase, unlike the library, which lists the purchases
        // the user owns.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        post(() -> consumeListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    // The app calls none of these.

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener confirmationListener) {
        throw new UnsupportedOperationException();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Robolectric's shadow of BillingClient.Builder: build() makes the stand-in. */
    @Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
    public static class ShadowBuilder {

        @RealObject
        private BillingClient.Builder builder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return builder;
        }

        /** The app's client; a new app (Robolectric keeps one sandbox for many tests) starts unpaid. */
        @Implementation
        protected BillingClient build() {
            paid = false;
            return new PlayBilling(listener);
        }
    }
}
