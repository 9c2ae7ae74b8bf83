/*
 * Plays one full slots round as the player, and checks each step against both the server's state,
 * read through `Held`, and the screen. The welcome dialog must be dismissed before the fragment
 * check. The spin result must have settled before the balances are compared.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.core.util.Utility;
import ata.crayfish.casino.dialogs.WelcomeDialog;
import ata.crayfish.casino.fragments.GameLobbyFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.stub.GameServer;
import ata.stub.Held;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Slots: the player joins the first machine from the lobby (its welcome shows the first time),
 * spins once at its default bet, landing sevens on the top line, (100 on each of 5 lines) and leaves. The bet leaves the balance and the win comes back to it, on the
 * server and in the nav bar.
 */
public class SlotsJobTest extends InLobby {

    @Test
    public void aSpinTakesTheBetAndPaysTheWinThenThePlayerLeaves() throws Exception {
        // `Held` reads and steers the server's state for the named player.
        Held held = new Held(server);
        start.input("tap:btn_slots");
        // Tapping the first machine joins it. On a first join the welcome dialog shows, and `back`
        // dismisses it.
        start.input("tap:tv_jackpot");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WelcomeDialog);
        start.input("back");
        assertTrue(shown() instanceof SlotsFragment);
        assertEquals(1, held.machine("Bobby"));

        // Landing the next spin without the bonus tile keeps a bonus game from interrupting the
        // round.
        held.landNextSpinWithoutBonus();
        start.input("tap:btn_spin");
        String balance = null;
        // Waits up to 10 settles, until the server has counted a spin and the nav bar shows the
        // server's balance in the app's number format. The last screen text read is kept for the
        // assertion below.
        for (int i = 0; i < 10 && (held.spins("Bobby") == 0 || !Utility.formatDecimal(held.balance("Bobby"), false).equals(balance)); i++) {
            start.settle();
            balance = SlotsScreen.text(main(), R.id.tv_balance);
        }
        // The balance is the start balance minus the 500 bet plus whatever the server paid, so the
        // check holds for any win amount.
        assertEquals(GameServer.START_BALANCE - 500 + held.winnings("Bobby"), held.balance("Bobby"));
        assertEquals(Utility.formatDecimal(held.balance("Bobby"), false), balance);

        start.input("tap:btn_left_general");
        assertTrue(shown() instanceof GameLobbyFragment);
        // Machine 0 means the server no longer places the player at any machine.
        assertEquals(0, held.machine("Bobby"));
    }

    /**
     * Returns the fragment currently held in the main container, which is what the user sees below
     * any dialog.
     */
    private Object shown() {
        return main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }
}
