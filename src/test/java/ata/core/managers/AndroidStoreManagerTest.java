/*
 * Checks that two purchases in a row through AndroidStoreManager are each answered once with the
 * unpaid-purchase refusal, and that neither makes any Client call. The Client is a dynamic proxy
 * that records the first argument of every call made on it. Each purchase is followed by draining
 * the main looper, so the first purchase is fully answered before the second starts.
 */
package ata.core.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.TestApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Buying through Play Billing when the payment does not go through (the billing stand-in's
 * answer): the purchase is refused, nothing reaches the game server to be paid, and the refusal
 * ends the purchase so the next one is not taken for a purchase still waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AndroidStoreManagerTest {

	@Test
	public void anUnpaidPurchaseIsRefusedAndDoesNotBlockTheNext() {
		final List<String> calls = new ArrayList<String>();
		// Every Client method lands in this handler, records its first argument and returns null.
		// An empty list at the end therefore means no Client method ran at all.
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] {Client.class},
				(proxy, method, args) -> {
					calls.add((String) args[0]);
					return null;
				});
		AndroidStoreManager<Product> store = new AndroidStoreManager<Product>(client, ATAApplication.sharedApplication, Product.class) {
			@Override
			public Integer getUserId() {
				return 7;
			}
		};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> answers = new ArrayList<String>();
		RemoteClient.Callback<JSONObject> callback = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				answers.add("paid");
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				answers.add(failure.friendlyMessage.toString());
			}
		};

		store.purchaseProduct("chips_1", activity, callback);
		// Draining the looper delivers the first purchase's answer before the second purchase
		// begins.
		shadowOf(Looper.getMainLooper()).idle();
		store.purchaseProduct("chips_2", activity, callback);
		shadowOf(Looper.getMainLooper()).idle();

		String unpaid = "Unable to complete purchase. The payment did not go through.";
		// Exactly two entries, both the refusal: each purchase was answered once, in order, and
		// neither was reported as paid.
		assertEquals(List.of(unpaid, unpaid), answers);
		assertEquals(List.of(), calls);
	}
}
