/*
 * Collects the new player's free chips in the lobby and checks three things: the balance on the
 * server, the balance in the nav bar, and the regen button switching from showing an amount to
 * showing a timer.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import android.view.View;

import ata.core.util.Utility;
import ata.stub.GameServer;
import ata.stub.Held;

import itembox.crayfish.x.R;

import org.junit.Test;

/**
 * Free chips: a new player's freebie is full; collecting it in the lobby adds its 2,000 chips, on
 * the server and in the nav bar, and the button then counts down to the next one.
 */
public class FreeChipsJobTest extends InLobby {

    @Test
    public void theFullFreebieIsCollectedInTheLobby() throws Exception {
        Held held = new Held(server);
        assertEquals("2,000", text(R.id.tv_regen_amount));

        start.input("tap:btn_regen");

        // The balance grows by exactly the 2,000 shown before the tap, starting from
        // GameServer.START_BALANCE.
        assertEquals(GameServer.START_BALANCE + 2000, held.balance("Bobby"));
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 2000, false), text(R.id.tv_balance));
        assertEquals(View.GONE, main().findViewById(R.id.tv_regen_amount).getVisibility());
        assertEquals(View.VISIBLE, main().findViewById(R.id.tv_regen_timer).getVisibility());
    }

    /**
     * Reads the view's text in the main activity through SlotsScreen.text.
     */
    private String text(int id) {
        return SlotsScreen.text(main(), id);
    }
}
