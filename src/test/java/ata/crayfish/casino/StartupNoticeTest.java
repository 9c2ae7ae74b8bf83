/*
 * Starts its own game, media and helper servers instead of using the shared lobby setup. This lets
 * the test post the notice before the app launches and logs in. The same servers are stopped after
 * every test.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import ata.crayfish.casino.widgets.CrayfishStartupNoticeDialog;
import ata.helpfish.stub.HelpfishServer;
import ata.stub.GameServer;
import ata.stub.Held;
import ata.stub.MediaServer;
import ata.stub.Start;

import itembox.crayfish.x.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A notice the server posts shows first at login; once the player closes it, the way on opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupNoticeTest {

    private GameServer server;
    private MediaServer media;
    private HelpfishServer helpfish;

    @Before
    public void setUp() throws Exception {
        // The ports are fixed, so stopping all three servers in `tearDown`, which also runs after
        // a failure, frees them for the next test.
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
    public void aStartupNoticeShowsAtLoginAndThePlayerGoesOn() throws Exception {
        // The notice is posted before `launch`, so it is already on the server when the guest logs
        // in.
        new Held(server).postStartupNotice("The casino is open all night!", 0);
        Start start = new Start();
        start.launch();
        start.input("tap:btn_guest_login");

        Dialog notice = ShadowDialog.getLatestDialog();
        // Checks both that the latest dialog is the notice and that it is still showing, since a
        // closed dialog can still be the latest.
        assertTrue(notice instanceof CrayfishStartupNoticeDialog && notice.isShowing());
        assertEquals("The casino is open all night!", ((TextView) notice.findViewById(R.id.tv_message)).getText().toString());
        // Cancelling the notice lets the guest go on to onboarding.
        start.input("tap:btn_cancel");
        assertTrue(start.top() instanceof OnboardingActivity);
        // Closes the app that this test started itself.
        start.close();
    }
}
