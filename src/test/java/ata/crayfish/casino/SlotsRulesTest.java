/*
 * Exercises the slots' edge cases against the server's state. Each test builds its own `Held`
 * through `joinFirstMachine` or `betMoreThanTheBalance` before it spins or bets. `spin` taps until
 * the server has counted the spins asked for, and `settle` then lets the result land. The
 * assertions read both the server, through `held`, and the screen or the latest showing dialog.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import ata.crayfish.casino.dialogs.OutOfChipsDiamondDialog;
import ata.crayfish.casino.dialogs.OutOfChipsQuickPurchaseDialog;
import ata.crayfish.casino.dialogs.OutOfChipsRegenDialog;
import ata.crayfish.casino.dialogs.UnlockMachineModal;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.widgets.ReviewChipsDialog;
import ata.stub.GameServer;
import ata.stub.Held;

import itembox.crayfish.x.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the slots rest on: a spin the server refuses, a balance that can't cover the bet, and
 * a machine that opens with the VIP level. The first machine's bet is 100 on each of 5 lines.
 */
public class SlotsRulesTest extends InLobby {

    /**
     * Set anew in each test by `joinFirstMachine` or `betMoreThanTheBalance`, and read by `spin`.
     */
    private Held held;

    private void joinFirstMachine() throws Exception {
        held = new Held(server);
        start.input("tap:btn_slots");
        start.input("tap:tv_jackpot");
        start.input("back");
    }

    /**
     * Taps Spin, again while the server has not counted the spin (a tap while the reels still turn
     * does nothing), and lets the reels stop. The reels land without the bonus tile, so no bonus
     * game opens.
     */
    private void spin(int spins) throws Exception {
        // Taps at most 8 times. Each tap is preceded by `landNextSpinWithoutBonus`, since any one
        // of them may be the tap the server counts. For example, `spin(1)` stops as soon as the
        // count reaches 1.
        for (int i = 0; i < 8 && held.spins("Bobby") < spins; i++) {
            held.landNextSpinWithoutBonus();
            start.input("tap:btn_spin");
        }
        // Settling after the last tap lets the reels stop and the spin's result reach the screen.
        start.settle();
    }

    @Test
    public void aSpinTheServerRefusesCostsNothingAndThePlayerWhoJoinsAgainPlaysOn() throws Exception {
        joinFirstMachine();
        // The server drops the player from the room while the client still shows the machine, so
        // the next spin is refused.
        held.leaveRoom("Bobby");
        start.input("tap:btn_spin");
        assertEquals("You are not in this room. Please join again.", ShadowToast.getTextOfLatestToast());
        // A refused spin is not counted and takes nothing from the balance.
        assertEquals(0, held.spins("Bobby"));
        assertEquals(GameServer.START_BALANCE, held.balance("Bobby"));

        // Leaving for the lobby and tapping the machine again joins the room anew.
        start.input("tap:btn_left_general");
        start.input("tap:tv_jackpot");
        assertEquals(1, held.machine("Bobby"));
        spin(1);
        assertEquals(1, held.spins("Bobby"));
    }

    /** The player has 2,300 chips (300 and a full freebie) and bets 500 on each of 5 lines. */
    private void betMoreThanTheBalance() throws Exception {
        held = new Held(server);
        // 300 chips plus the full freebie from the regen tap gives 2,300 chips.
        held.setBalance("Bobby", 300);
        start.input("tap:btn_regen");
        joinFirstMachine();
        // One tap of the bet button raises the total bet to 2500, which is more than the 2300
        // held, so the spin is refused and none is counted.
        start.input("tap:btn_bet");
        assertEquals("2500", text(R.id.tv_total_bet));
        start.input("tap:btn_spin");
        assertEquals(0, held.spins("Bobby"));
    }

    @Test
    public void aPlayerOutOfChipsIsOfferedChipsForAReview() throws Exception {
        betMoreThanTheBalance();
        assertTrue(dialog() instanceof ReviewChipsDialog);
        start.input("tap:btn_store");
        // 2300 plus 10000 chips from the review offer gives 12300, shown on screen with a
        // thousands separator.
        assertEquals(12300, held.balance("Bobby"));
        assertEquals("12,300", text(R.id.tv_balance));
    }

    @Test
    public void aPlayerOutOfChipsWhoDeclinesTheReviewIsOfferedChipsDownToTheFreebie() throws Exception {
        betMoreThanTheBalance();
        start.input("back");
        assertTrue(dialog() instanceof OutOfChipsQuickPurchaseDialog);
        start.input("back");
        assertTrue(dialog() instanceof OutOfChipsDiamondDialog);
        start.input("back");
        assertTrue(dialog() instanceof OutOfChipsRegenDialog);
        // Declining every offer leaves the balance untouched at 2300.
        assertEquals(2300, held.balance("Bobby"));
    }

    @Test
    public void reachingLevelThreeOpensTheSecondMachineToPlayAtOnce() throws Exception {
        joinFirstMachine();
        // With experience at 4500, the one spin below is expected to bring the player to level
        // three and unlock machine 2 on the server.
        held.setExperience("Bobby", 4500);
        spin(1);
        assertTrue(held.unlocked("Bobby", 2));
        // The unlock modal may come only after the spin's result has been handled, so the loop
        // waits up to 5 settles for it.
        for (int i = 0; i < 5 && !(shown() instanceof UnlockMachineModal); i++) {
            start.settle();
        }
        assertTrue(shown() instanceof UnlockMachineModal);
        start.input("tap:btn_play_now");
        assertEquals(2, held.machine("Bobby"));
        assertTrue(shown() instanceof SlotsFragment);
    }

    private Object shown() {
        return main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    /**
     * Returns the latest dialog only while it is showing, so a dismissed dialog counts as none.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String text(int id) {
        return SlotsScreen.text(main(), id);
    }
}
