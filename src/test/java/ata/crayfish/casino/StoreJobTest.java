/*
 * Runs the store from the lobby and checks each purchase against both the server's balance and the
 * screen. The first test buys with diamonds and then for money unpaid. It restarts through
 * `leaveAndStartAgain` for the login offers. The second test turns on paid answers before any
 * purchase.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import android.view.View;

import ata.core.util.Utility;
import ata.stub.GameServer;
import ata.stub.Held;
import ata.stub.PlayBilling;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The store job: the store lists the server's bundles, and a bundle bought with diamonds pays its
 * chips. Chip packs for money go through Play Billing, whose stand-in prices them and answers a
 * purchase unpaid: a pack, the returning player's promo or featured offer bought pays nothing. A
 * purchase the test itself makes paid pays its pack.
 */
public class StoreJobTest extends InLobby {

    /**
     * The exact toast the app shows when a purchase comes back unpaid.
     */
    private static final String UNPAID = "Unable to complete purchase. The payment did not go through.";

    @Test
    public void bundlesPayAndPurchasesStayUnpaid() throws Exception {
        Held held = new Held(server);
        start.input("tap:btn_plus_chips");
        // The first bundle listed is a 15K chips pack priced at $0.99.
        assertEquals("15K Chips", Shown.text(top(), R.id.tv_name));
        assertEquals("$0.99", Shown.text(top(), R.id.btn_price));
        // The buy button pays with diamonds: the balance rises by 15000 and the points become 50.
        start.input("tap:btn_buy");
        long balance = GameServer.START_BALANCE + 15000;
        assertEquals(balance, held.balance("Bobby"));
        assertEquals(50, held.points("Bobby"));
        // The price button goes through Play Billing, which answers unpaid, so the balance stays
        // where the diamond purchase left it.
        start.input("tap:btn_price");
        assertEquals(UNPAID, Shown.toast());
        assertEquals(balance, held.balance("Bobby"));
        start.input("back");
        // Back in the lobby, the nav bar shows the server's balance in the app's number format.
        assertEquals(Utility.formatDecimal(balance, false), Shown.text(main(), R.id.tv_balance));
        assertEquals("50", Shown.text(main(), R.id.tv_points));

        // The player leaves and comes back: the login brings the promo, the sale and the featured offer.
        leaveAndStartAgain();
        assertEquals("$9.99", Shown.text(top(), R.id.tv_promo_price));
        // Resets the toasts so the assertion below checks this purchase's toast and not the
        // identical earlier one.
        ShadowToast.reset();
        start.input("tap:btn_promo_price");
        assertEquals(UNPAID, Shown.toast());
        // "Later" closes the promo, and the sale message shows in its place.
        start.input("tap:tv_later");
        assertEquals("Sale! Buy 90,000 chips and 15 diamonds for $4.99!", Shown.text(main(), R.id.tv_message));
        ShadowToast.reset();
        start.input("tap:btn_buy");
        assertEquals(UNPAID, Shown.toast());
        assertEquals(balance, held.balance("Bobby"));
        // The sales tag stays visible because the sale was not bought.
        assertEquals(View.VISIBLE, main().findViewById(R.id.rl_sales_tag).getVisibility());
    }

    @Test
    public void aPaidPurchasePaysItsPack() throws Exception {
        Held held = new Held(server);
        // From here on, Play Billing answers purchases as paid.
        PlayBilling.setPaid(true);
        start.input("tap:btn_plus_chips");
        start.input("tap:btn_price");
        assertEquals("Purchase Completed", Shown.toast());
        // The first chip pack pays 10000 chips on the server.
        assertEquals(GameServer.START_BALANCE + 10000, held.balance("Bobby"));
        start.input("back");
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 10000, false), Shown.text(main(), R.id.tv_balance));
    }
}
