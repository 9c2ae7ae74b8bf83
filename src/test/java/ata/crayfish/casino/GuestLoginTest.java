/*
 * Runs the guest login end to end on its own servers rather than through InLobby, so it can check
 * each screen along the way: the login activity, onboarding, then MainActivity. In the lobby it
 * compares the machine list with the tech tree's slot rule sets, and the nav bar's balance with
 * the game server's starting balance. The servers start before each test and stop after it; the
 * test closes its own Start.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.helpfish.stub.HelpfishServer;
import ata.stub.GameServer;
import ata.stub.MediaServer;
import ata.stub.Start;

import itembox.crayfish.x.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A guest login through the stand-ins: login, onboarding with a username, then the lobby with the
 * shipped tech tree's machines and the stand-in's starting balance in the nav bar.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

    private GameServer server;
    private MediaServer media;
    private HelpfishServer helpfish;

    @Before
    public void setUp() throws Exception {
        // Each server is started on its own port for this test and stopped in tearDown.
        server = GameServer.start(8443);
        media = MediaServer.start(80);
        helpfish = new HelpfishServer(8089);
    }

    @After
    public void tearDown() {
        server.stop();
        media.stop();
        helpfish.stop();
    }

    @Test
    public void guestLoginLeadsThroughOnboardingToTheLobby() throws Exception {
        Start start = new Start();
        start.launch();
        assertTrue(start.top() instanceof LoginActivity);
        start.input("tap:btn_guest_login");
        assertTrue(start.top() instanceof OnboardingActivity);
        start.input("type:et_username=Bobby");
        start.input("tap:btn_continue");

        Activity main = start.top();
        assertTrue(main instanceof MainActivity);
        start.input("tap:btn_slots");
        ListView lobby = main.findViewById(R.id.lv_game_lobby_select);
        // The adapter must hold one row for each slot rule set, there must be at least one, and at
        // least one row must be laid out on screen.
        int machines = CasinoApplication.sharedApplication.techTree.getSlotRuleSets().size();
        assertTrue(machines > 0);
        assertEquals(machines, lobby.getAdapter().getCount());
        assertTrue(lobby.getChildCount() > 0);
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE, false),
                ((TextView) main.findViewById(R.id.tv_balance)).getText().toString());
        start.close();
    }
}
