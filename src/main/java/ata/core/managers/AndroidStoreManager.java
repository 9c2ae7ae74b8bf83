/*
 * Sells in-app products and subscriptions through the Google Play Billing client, while a remote
 * game server supplies the product catalogue and confirms purchases. Catalogue lists come from the
 * server and are matched against Play SKU details to get localized prices. They are kept per type
 * in productCache, and the prices are also saved in SharedPreferences, which are read back at
 * construction. Every billing call goes through executeRequest, which reconnects first when the
 * connection is down. A purchase keeps one pending callback in purchaseCallback until
 * onPurchasesUpdated takes it. License verification runs until the server confirms it once, after
 * which a preference flag skips it.
 */
package ata.core.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.licensing.LicenseChecker;
import ata.core.licensing.LicenseCheckerCallback;
import ata.core.licensing.Policy;
import ata.core.licensing.ResponseData;
import ata.core.models.Product;
import ata.core.util.DebugLog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T must extend Product because the code reads and writes its productId, isSubscription and
 * localizedPrice fields. The class also receives Play purchase results as the billing client's
 * listener.
 */
public abstract class AndroidStoreManager<T extends Product> extends BaseRemoteManager implements StoreManager<T>, PurchasesUpdatedListener {
	public static String TAG = "AndroidStoreManager";
	public static final String ANDROID_STORE_MANAGER_PREFS = "android_store_manager_prefs";

	private static final String GOOGLE_PRICE_CACHE = "AndroidStoreManager.priceCache";

	public static final String VERIFY_LICENSE_PREF_KEY = "verify_license";

	/**
	 * Passed to ModelListCallback so the server's JSON list can be built into T instances.
	 */
	private Class<T> productClass;
	/**
	 * Non-null while a purchase flow is pending. purchaseProduct refuses a second purchase until
	 * onPurchasesUpdated or a failure path sets it back to null.
	 */
	private Callback<JSONObject> purchaseCallback;

	/**
	 * Keyed by product type, including a null key when getProducts is called without a type. Only
	 * CacheCallback fills it, and it is emptied after every confirmed purchase and by
	 * clearProductCache.
	 */
	private Map<Integer, List<T>> productCache = new HashMap<Integer, List<T>>();
	private T storePromo;
	private T vipProduct;
	private Map<String, T> targetedOfferCache = new HashMap<String, T>();

	/**
	 * Boxed so that null means not yet checked. The first successful connection fills it, and
	 * later reconnects keep that value.
	 */
	private Boolean isSubscriptionSupported;
	/**
	 * Loaded once in the constructor. A product whose productId is found here gets its price
	 * without a Play query.
	 */
	private Map<String, String> localizedPriceCache;
	/**
	 * Starts true so that even a fully cached catalogue triggers one background price query.
	 * writePriceCache clears it after a successful query.
	 */
	private boolean cacheStale = true;
	private BillingClient billingClient;
	/**
	 * Set and cleared by the connection listener. executeRequest uses it to choose between running
	 * a request now and reconnecting first.
	 */
	private boolean isConnected = false;

	public AndroidStoreManager(Client client, Context context, Class<T> productClass) {
		super(client);
		this.productClass = productClass;

		// Read before the billing client is built, so cached prices are usable even if the Play
		// connection never comes up.
		localizedPriceCache = readPriceCache();

		BillingClient.Builder builder = BillingClient.newBuilder(context);
		builder.setListener(this);
		// The Play Billing library requires pending purchases to be enabled before the client is
		// built.
		builder.enablePendingPurchases();
		billingClient = builder.build();

		// After the first connection, purchases already owned of both types are passed through
		// onPurchasesUpdated as if they had just completed. Earlier purchases therefore still get
		// confirmed with the server and consumed or acknowledged. purchaseCallback is null at this
		// point, so no caller is told the outcome.
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				List<Purchase> purchaseList = new ArrayList<Purchase>();
				Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					purchaseList.addAll(result.getPurchasesList());
				}
				// onBillingSetupFinished has already set isSubscriptionSupported before it runs
				// this runnable.
				if (isSubscriptionSupported) {
					result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
					if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						purchaseList.addAll(result.getPurchasesList());
					}
				}
				onPurchasesUpdated(
						BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
						purchaseList
				);
			}
		}, null);
	}

	/**
	 * The connection is made asynchronously. On success, isConnected and subscription support are
	 * recorded before executeOnSuccess runs. On failure only the callback is told, the runnable is
	 * dropped, and isConnected stays false so the next request tries again.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess, final Callback<?> callback) {
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					isConnected = true;
					if(isSubscriptionSupported == null){
						isSubscriptionSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
					}
					if(executeOnSuccess != null){
						executeOnSuccess.run();
					}
				} else {
					if(callback != null) {
						callback.onFailure(new Failure("Unable to connect to Google Play Store"));
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A dropped connection only clears the flag. The next executeRequest starts a new
				// connection.
				isConnected = false;
			}
		});
	}

	/**
	 * The callback hears only about a failed connection; how the runnable's own work turns out is
	 * reported elsewhere.
	 */
	private void executeRequest(Runnable runnable, Callback<?> callback) {
		if(isConnected){
			runnable.run();
		}else{
			startServiceConnection(runnable, callback);
		}
	}

	/**
	 * A cached list is returned at once, but a fresh list is always fetched from the server as
	 * well. On a cache hit the fresh list is priced and stored with a null callback, and server
	 * failures are not passed on, so the caller's answer comes from the cache alone.
	 */
	@Override
	public void getProducts(final Integer type, final Callback<List<T>> callback) {
		// Decided before the remote call, so the inner callback knows which answer the caller
		// already received.
		final Boolean cacheHit = productCache.containsKey(type);
		if (cacheHit) {
			try {
				callback.onSuccess(productCache.get(type));
			} catch (FriendlyException e) {
				callback.onFailure(e.makeFailure());
			}
		}

		Bundle params = new Bundle();
        params.putString("package_name", ATAApplication.sharedApplication.getPackageName());
		// The type is sent both as product_type and as event_id; when type is null, neither key is
		// sent.
		if (type != null) params.putInt("product_type", type);
		if (type != null) params.putInt("event_id", type);
		params.putBoolean("has_batch_processing", true);

		client.performRemoteCall("game/android_store/get_products/", params, new ModelListCallback<T>(new Callback<ImmutableList<T>>() {

			@Override
			public void onSuccess(final ImmutableList<T> list) throws FriendlyException {
				applyLocalizedPrices(type, (List<T>) list, cacheHit ? null : callback);
			}

			@Override
			public void onFailure(final Failure failure) {
				if (!cacheHit) callback.onFailure(failure);
			}
		}, productClass));
	}

	/**
	 * Prices come from the stored cache when every product has one; the list is then priced in
	 * place and returned at once. The first product without a stored price sends the whole list to
	 * a Play query, and the caller gets the filtered result from there. Example: the cache holds A
	 * and B and the list is [A,B,C]; A and B get prices, then C starts a query for all three and
	 * the loop stops.
	 */
	private void applyLocalizedPrices(final Integer type, final List<T> list, final Callback<List<T>> callback) {
		for (T product : list) {
			if (localizedPriceCache.containsKey(product.productId)) {
				product.localizedPrice = localizedPriceCache.get(product.productId);
			} else {
				updateLocalizedPrices(list, new CacheCallback(type, callback));
				return;
			}
		}


		// The caller already receives the fully priced list. This refresh runs only while
		// cacheStale is true, so it repeats only until one query succeeds.
		if (cacheStale) updateLocalizedPrices(list, new CacheCallback(type, null));
		if (null != callback) { 
			try { 
				callback.onSuccess(list);
			} catch (FriendlyException e) {
				if (null != callback) {
					callback.onFailure(e.makeFailure());
				}
			}
		}
	}

	/**
	 * Play returns SKU details per type, so products are split by isSubscription and queried as
	 * INAPP first, then SUBS. The two queries are chained so both results are in the shared
	 * inventory before any pricing happens.
	 */
	private void updateLocalizedPrices(final List<T> list, final Callback<List<T>> callback) {
		final List<T> subscriptions = new ArrayList<T>();
		final List<T> inApps = new ArrayList<T>();
		for (T product : list) {
			if (product.isSubscription) {
				subscriptions.add(product);
			} else {
				inApps.add(product);
			}
		}

		// Lists.transform returns a lazy view, so the ids are copied into ArrayLists once here.
		final Function<Product, String> productIdFunction = new Function<Product, String>() {
			public String apply(Product product) {
				return product.productId;
			}
		};

		final ArrayList<String> inAppSkus = new ArrayList<String>(Lists.transform(inApps, productIdFunction));
		final ArrayList<String> subscriptionSkus = new ArrayList<String>(Lists.transform(subscriptions, productIdFunction));

		final ArrayList<SkuDetails> inventory = new ArrayList<>();
		querySkuDetailsAsync(inAppSkus, BillingClient.SkuType.INAPP, callback, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					inventory.addAll(skuDetailsList);
					querySkuDetailsAsync(subscriptionSkus, BillingClient.SkuType.SUBS, callback, new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								inventory.addAll(skuDetailsList);

								// Posted to the main looper so the price writes and the caller's
								// callback always run on the main thread.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										// An empty inventory counts as a failure, and the price
										// cache is left untouched.
										if (inventory.isEmpty()) {
                                            final String errorMessage = String.format("Unable to retrieve store items");
                                            DebugLog.wtf(new Exception(errorMessage));
                                            if (null != callback) {
                                                callback.onFailure(new Failure("Unable to retrieve store items"));
                                            }
											return;
										}
										// Every returned price is saved, and the same map is used
										// to price the list.
										Map<String, String> pricesBySku = writePriceCache(inventory);

										// Products that Play returned no price for are dropped. A
										// server list [A,B,C] with Play details only for A and C
										// yields [A,C], and CacheCallback stores that shorter
										// list.
										List<T> trueInventory = new ArrayList<T>();
										for (T product : list) {
											String price = pricesBySku.get(product.productId);
											if (price != null) {
												product.localizedPrice = price;
												trueInventory.add(product);
											}
										}

										if (null != callback) { 
											try { 
												callback.onSuccess(trueInventory);
											} catch (FriendlyException e) {
												callback.onFailure(e.makeFailure());
											}
										}
									}
								});

							} else {
								if (null != callback) {
									callback.onFailure(new Failure("Unable to retrieve subscription items."+billingResult.getDebugMessage()));
								}
							}
						}
					});
				} else {

						// A failed INAPP query ends the chain, so the SUBS query is never sent.
						final String errorMessage = String.format("Unable to retrieve IAP items. Error: %d; %s",billingResult.getResponseCode(), billingResult.getDebugMessage());
						DebugLog.wtf(new Exception(errorMessage));
						if (null != callback) {
							callback.onFailure(new Failure(errorMessage));
						}

				}
			}
		});
	}

	/**
	 * The callback receives only connection failures. The query's own result goes to the listener
	 * alone.
	 */
	final void querySkuDetailsAsync(final List<String> skuList, final String skuType, final Callback<?> callback, final SkuDetailsResponseListener listener){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList);
				params.setType(skuType);
				billingClient.querySkuDetailsAsync(params.build(), listener);
			}
		}, callback);
	}
	
	/**
	 * Values are cast to String, matching what writePriceCache stores.
	 */
	private Map<String,String> readPriceCache() {
		SharedPreferences sp = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, Context.MODE_PRIVATE);
		HashMap<String, String> priceMap = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			priceMap.put(e.getKey(), (String)e.getValue());
		}
		return priceMap;
	}

	/**
	 * Saves each SKU's formatted price, overwriting older entries, and clears cacheStale so
	 * applyLocalizedPrices stops scheduling refreshes. Entries for SKUs missing from details stay
	 * in the file.
	 */
	final Map<String, String> writePriceCache(List<SkuDetails> details) {
		Map<String, String> result = new HashMap<>();
		SharedPreferences sp = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		for (SkuDetails d : details) {
			if (d != null) {
				spEditor.putString(d.getSku(), d.getPrice());
				result.put(d.getSku(), d.getPrice());
			} else {
				spEditor.remove(d.getSku());
			}
		}
		// commit writes to disk synchronously, on the main thread when called from
		// updateLocalizedPrices.
		spEditor.commit();
		cacheStale = false;
		return result;
	}

	/**
	 * The promo is returned only once it has a price, which is filled from the price cache on
	 * first use. A promo with no price on it or in the cache gives null.
	 */
	@Override
	public T getCachedPromoProduct() {
		if (this.storePromo != null) {
			if (storePromo.localizedPrice != null) {
				return storePromo;
			} else if (localizedPriceCache.containsKey(storePromo.productId)) {
				storePromo.localizedPrice = localizedPriceCache.get(storePromo.productId);
				return storePromo;
			}
		}
		return null;
	}

	/**
	 * Uses the same rule as the promo, keyed by offer name; an unknown offer or one without a
	 * price gives null.
	 */
	public T getTargetedOfferProduct(String offer){
		T offerProduct = targetedOfferCache.get(offer);
		if(offerProduct != null){
			if(offerProduct.localizedPrice != null){
				return offerProduct;
			}else if(localizedPriceCache.containsKey(offerProduct.productId)){
				offerProduct.localizedPrice = localizedPriceCache.get(offerProduct.productId);
				return offerProduct;
			}
		}
		return null;
	}
	
	/**
	 * The caller's map replaces the cache as is. The Play query sets localizedPrice on these same
	 * offer objects, so getTargetedOfferProduct can return them once the query finishes.
	 */
	public void updateTargetedOfferProducts(Map<String, T> targetedOffers){
		this.targetedOfferCache = targetedOffers;
		updateLocalizedPrices(new ArrayList<T>(targetedOffers.values()), null);
	}

	/**
	 * Play is queried only when the product has no price on it or in the cache; passing null just
	 * clears the promo.
	 */
	@Override
	public void updateCachedPromoProduct(T product) {
		this.storePromo = product;
		if (product != null && product.localizedPrice == null && !localizedPriceCache.containsKey(product.productId)) {
			updateLocalizedPrices(Collections.singletonList(this.storePromo), null);
		}
	}	

	@Override
	public T getCachedVIPProduct() {
		if (this.vipProduct != null) {
			if (vipProduct.localizedPrice != null) {
				return vipProduct;
			} else if (localizedPriceCache.containsKey(vipProduct.productId)) {
				vipProduct.localizedPrice = localizedPriceCache.get(vipProduct.productId);
				return vipProduct;
			}
		}
		return null;
	}

	/**
	 * Uses the same rule as updateCachedPromoProduct, for the VIP product.
	 */
	@Override
	public void updateCachedVIPProduct(T product) {
		this.vipProduct = product;
		if (product != null && product.localizedPrice == null && !localizedPriceCache.containsKey(product.productId)) {
			updateLocalizedPrices(Collections.singletonList(this.vipProduct), null);
		}
	}

	/**
	 * Promo and VIP are cleared through their setters, which skip the Play query for null.
	 */
	@Override
	public void clearProductCache() {
		this.productCache.clear();
		this.updateCachedPromoProduct(null);
		this.updateCachedVIPProduct(null);
		this.targetedOfferCache.clear();
	}

	@Override
	public void purchaseProduct(final String sku, final Activity activity, final Callback<JSONObject> callback) {
		purchaseProduct(sku, activity, callback, false);
	}

	public void subscribeProduct(final String sku, final Activity activity, final Callback<JSONObject> callback) {
		purchaseProduct(sku, activity, callback, true);
	}

	/**
	 * The user check and the pending-purchase check come before purchaseCallback is claimed. Every
	 * failure after claiming resets it to null, so later purchases are not refused.
	 */
	private void purchaseProduct(final String sku, final Activity activity, final Callback<JSONObject> callback, boolean isSubscription) {
		if (getUserId() == null) {
			callback.onFailure(new Failure("Unable to connect to Google at this time. Please try again later."));
			return;
		}

		if (purchaseCallback != null) {
			callback.onFailure(new Failure("Already waiting on a purchase"));
			return;
		}

		purchaseCallback = callback;

		final String type;
		if (isSubscription) {
			if (!isSubscriptionSupported) {
				callback.onFailure(new Failure("Subscription not supported. Please upgrade Android."));
				purchaseCallback = null;
				return;
			}
			type = BillingClient.SkuType.SUBS;
		} else {
			type = BillingClient.SkuType.INAPP;
		}

		// A store that cannot be reached ends the purchase too, so it does not block the next one.
		Callback<Void> connectionCallback = new Callback<Void>() {
			@Override
			public void onSuccess(Void v) {}

			@Override
			public void onFailure(Failure failure) {
				purchaseCallback = null;
				callback.onFailure(failure);
			}
		};
		querySkuDetailsAsync(Arrays.asList(sku), type, connectionCallback, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Exactly one SKU detail must come back; zero or several are reported as a
				// product-details error.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() == 1) {
					BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
					params.setSkuDetails(skuDetailsList.get(0));
					BillingFlowParams flowParams = params.build();
					// After a successful launch, the outcome arrives later in onPurchasesUpdated,
					// which takes purchaseCallback.
					BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
					if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						callback.onFailure(new Failure("Error launching billing. " + launchResult.getDebugMessage()));
						purchaseCallback = null;
					}
				} else {
					callback.onFailure(new Failure("Error getting product details. " + billingResult.getDebugMessage()));
					purchaseCallback = null;
				}
			}
		});
	}

	/**
	 * Sends Play's signed purchase JSON and signature to the server. An empty signature skips the
	 * server and reports success with a null result. Without a user id the method returns and the
	 * callback is never called.
	 */
	public void confirmPurchase(final String signedData, final String signature, final Callback<JSONObject> callback) {
		if (getUserId() == null) {
			return;
		}
		Bundle params = new Bundle();
        params.putString("package_name", ATAApplication.sharedApplication.getPackageName());
		params.putString("signed_data", signedData);
		params.putString("signature", signature);
		if (signature.equals("")) {
			try {
				callback.onSuccess(null);
			} catch (FriendlyException e) {
				callback.onFailure(new Failure(e.getMessage(), e));
			}
		} else {
			client.performRemoteCall("game/android_store/purchase_product/", params, callback);
		}
	}


	/**
	 * The pending callback is taken and cleared first, so a new purchase can start while
	 * confirmations run. Updates not started by purchaseProduct, such as the constructor's replay,
	 * carry a null callback. Each PURCHASED item is confirmed separately through the same
	 * callback, so a batch of two reports twice; items in other states are skipped.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
		final Callback<JSONObject> callback = purchaseCallback;
		purchaseCallback = null;
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
			for(final Purchase purchase : purchases){
				if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
					confirmPurchase(purchase.getOriginalJson(), purchase.getSignature(), new ChainCallback<JSONObject>(callback) {
						@Override
						public JSONObject chain(JSONObject result) throws FriendlyException, JSONException {
							// Once the server confirms a purchase, all cached product lists are
							// dropped, and the next getProducts finds no cached answer.
							productCache.clear();

							// Items whose SKU list contains the literal string "subscription" are
							// acknowledged and kept. All others are consumed, which lets Play sell
							// them again. The results of both calls are ignored.
							if(purchase.getSkus().contains("subscription")) {
								executeRequest(new Runnable() {
									@Override
									public void run() {
										billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
											@Override
											public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

											}
										});
									}
								}, null);
							} else {
								executeRequest(new Runnable() {
									@Override
									public void run() {
										billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
											@Override
											public void onConsumeResponse(BillingResult billingResult, String s) {

											}
										});
									}
								}, null);
							}

							return result;
						}
					});
				}
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// A cancelled purchase is reported as a success with no result
			if (callback != null) {
				try {
					callback.onSuccess(null);
				} catch (FriendlyException e) {
					callback.onFailure(e.makeFailure());
				}
			}
		} else {
			if (callback != null) {
				callback.onFailure(new Failure("Unable to complete purchase. "+billingResult.getDebugMessage()));
			}
		}
	}

	/**
	 * The server decides, and the answer is read from the key "boolean". Only a true answer sets
	 * the prefs flag that makes verifyLicense return early from then on. A false answer is
	 * reported but not stored, so the check runs again next time.
	 */
	private void verifyApp(final String signedData, final String signature, final SharedPreferences prefs, final Callback<Boolean> callback) {
		String sData = signedData == null ? "" : signedData;
		String sSignature = signature == null ? "" : signature;
		Bundle params = new Bundle();
        params.putString("package_name", ATAApplication.sharedApplication.getPackageName());
		params.putString("signed_data", sData);
		params.putString("signature", sSignature);
		client.performRemoteCall("game/android_store/verify_app/", params, new Callback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) throws FriendlyException {
				try {
					boolean verified = result.getBoolean("boolean");
					callback.onSuccess(verified);
					if (verified) {
						prefs.edit().putBoolean(VERIFY_LICENSE_PREF_KEY, true).commit();
					}
				} catch (JSONException e) {
					callback.onFailure(new Failure(e.getMessage()));
				}
			}

			@Override
			public void onFailure(Failure failure) {
				callback.onFailure(failure);
			}
		});
	}

	/**
	 * Once the flag is set, the method returns without calling the callback. Otherwise nothing is
	 * judged on the device: the Policy always denies access and forwards the raw signed data to
	 * verifyApp. allow and applicationError do nothing, so the callback hears nothing on those
	 * paths.
	 */
	@Override
	public void verifyLicense(Context context, String base64PublicKey,
			final Callback<Boolean> callback) {
		final SharedPreferences prefs = context.getSharedPreferences(ANDROID_STORE_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(VERIFY_LICENSE_PREF_KEY, false)) {
			return;
		}

		LicenseChecker licenseChecker = new LicenseChecker(context, new Policy() {

			@Override
			public boolean allowAccess() {
				return false;
			}

			@Override
			public void processServerResponse(int response, ResponseData rawData) {
				// A response with no raw data gives nothing to forward from here.
				if (rawData == null) return;
				verifyApp(rawData.signedData, rawData.signature, prefs, callback);
			}
		}, base64PublicKey);
		
		licenseChecker.checkAccess(new LicenseCheckerCallback() {

			@Override
			public void allow(int reason) {}

			@Override
			public void dontAllow(int reason) {
				// With no data, verifyApp sends empty strings for both the signed data and the
				// signature.
				verifyApp(null, null, prefs, callback);
			}

			@Override
			public void applicationError(int errorCode) {}
		});

	}

	@Override
	public void stopBillingService() {
		billingClient.endConnection();
	}

	/**
	 * Stores the priced list under its type before passing it on; a failure leaves productCache
	 * untouched. The wrapped callback is null for background refreshes, so the list is then only
	 * stored.
	 */
	private class CacheCallback implements Callback<List<T>> {
		private final Callback<List<T>> callback;
		private final Integer type;

		public CacheCallback(final Integer type, final Callback<List<T>> callback) {
			this.type = type;
			this.callback = callback;
		}

		@Override
		public void onSuccess(final List<T> list) throws FriendlyException {
			productCache.put(type, list);
			if (null != callback) callback.onSuccess(list);
		}

		@Override
		public void onFailure(final Failure failure) {
			if (null != callback) callback.onFailure(failure);
		}
	}

}
