package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import android.view.View;

import ata.core.util.Utility;
import ata.stub.GameServer;
import ata.stub.Held;

import itembox.crayfish.x.R;

import org.junit.Test;

/**
 * The store job: the store lists the server's bundles, and a bundle bought with diamonds pays its
 * chips. Chip packs for money go through Play Billing, which has no store behind it here: the
 * products cannot be priced, and a purchase of the returning player's promo, featured offer or
 * sale pack is refused and pays nothing.
 */
public class StoreJobTest extends InLobby {

    private static final String NO_STORE = "Unable to connect to Google Play Store";

    @Test
    public void bundlesPayAndPurchasesStayUnpaid() throws Exception {
        Held held = new Held(server);
        start.input("tap:btn_plus_chips");
        assertEquals(NO_STORE, Shown.toast());
        assertEquals("15K Chips", Shown.text(top(), R.id.tv_name));
        start.input("tap:btn_buy");
        long balance = GameServer.START_BALANCE + 15000;
        assertEquals(balance, held.balance("Bobby"));
        assertEquals(50, held.points("Bobby"));
        start.input("back");
        assertEquals(Utility.formatDecimal(balance, false), Shown.text(main(), R.id.tv_balance));
        assertEquals("50", Shown.text(main(), R.id.tv_points));

        // The player leaves and comes back: the app starts over from the launcher and logs in again.
        main().finish();
        CasinoApplication.sharedApplication.restart();
        start.launch();
        start.input("tap:btn_promo_price");
        assertEquals(NO_STORE, Shown.toast());
        start.input("tap:tv_later");
        assertEquals("Sale! Buy 90,000 chips and 15 diamonds for $4.99!", Shown.text(main(), R.id.tv_message));
        start.input("tap:btn_buy");
        assertEquals(NO_STORE, Shown.toast());
        assertEquals(balance, held.balance("Bobby"));
        assertEquals(View.VISIBLE, main().findViewById(R.id.rl_sales_tag).getVisibility());
    }
}
