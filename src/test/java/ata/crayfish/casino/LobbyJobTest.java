/*
 * Checks the lobby's tournament promo, then buys the locked second machine with diamonds through
 * its purchase dialog. On the server it checks that the machine is unlocked, paid for and
 * selected; on screen it checks that the slots fragment is open.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.widgets.PurchaseSlotMachineDialog;
import ata.stub.Held;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Lobby: a promo cell shows the running tournament's prizes; in the machine list its slots button
 * opens, the second machine shows locked, to open at VIP level 3 or for 50 diamonds; the player
 * buys it with diamonds and is taken into it.
 */
public class LobbyJobTest extends InLobby {

    @Test
    public void aLockedMachineIsBoughtWithDiamondsAndOpens() throws Exception {
        Held held = new Held(server);
        assertEquals("50k", text(R.id.tv_prize_1));
        start.input("tap:btn_slots");
        assertEquals("LV3", text(R.id.tv_unlock_level));
        assertEquals("50", text(R.id.tv_slot_price));

        // Tapping the price opens the purchase dialog, and its buy button pays.
        start.input("tap:tv_slot_price");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseSlotMachineDialog);
        start.input("tap:btn_buy");

        assertTrue(held.unlocked("Bobby", 2));
        // Ten points remain after the price of 50, and the nav bar shows the same value below.
        assertEquals(10, held.points("Bobby"));
        // The server records machine 2 as the player's current machine.
        assertEquals(2, held.machine("Bobby"));
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof SlotsFragment);
        assertEquals("10", text(R.id.tv_points));
    }

    private String text(int id) {
        return SlotsScreen.text(main(), id);
    }
}
