package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.widgets.PurchaseSlotMachineDialog;
import ata.stub.SlotsHeld;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Lobby: the second machine shows locked, to open at VIP level 3 or for 50 diamonds; the player
 * buys it with diamonds and is taken into it.
 */
public class LobbyJobTest extends InLobby {

    @Test
    public void aLockedMachineIsBoughtWithDiamondsAndOpens() throws Exception {
        SlotsHeld held = new SlotsHeld(server);
        assertEquals("LV3", text(R.id.tv_unlock_level));
        assertEquals("50", text(R.id.tv_slot_price));

        start.input("tap:tv_slot_price");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseSlotMachineDialog);
        start.input("tap:btn_buy");

        assertTrue(held.unlocked("Bobby", 2));
        assertEquals(10, held.points("Bobby"));
        assertEquals(2, held.machine("Bobby"));
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof SlotsFragment);
        assertEquals("10", text(R.id.tv_points));
    }

    /** The text of the first view of that id that shows. */
    private String text(int id) {
        return shown(main().getWindow().getDecorView(), id).getText().toString();
    }

    private static TextView shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
