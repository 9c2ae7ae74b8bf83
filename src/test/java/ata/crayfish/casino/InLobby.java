/*
 * Before every test of its subclasses, starts the game, media and help servers and logs in a guest
 * named Bobby; after each test, closes the app and then the servers. Subclasses drive the app
 * through start and read the screens through top and main, and they look up the player Bobby in
 * the server.
 */
package ata.crayfish.casino;

import android.app.Activity;

import ata.helpfish.stub.HelpfishServer;
import ata.stub.GameServer;
import ata.stub.MediaServer;
import ata.stub.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests of a job that starts in the lobby: the stand-ins run, and a guest has logged in
 * through the start, as a user would, and reached MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InLobby {

    protected GameServer server;
    protected MediaServer media;
    protected HelpfishServer helpfish;
    protected Start start;

    @Before
    public void logInAsGuest() throws Exception {
        server = GameServer.start(8443);
        media = MediaServer.start(80);
        helpfish = new HelpfishServer(8089);
        start = new Start();
        start.launch();
        start.input("tap:btn_guest_login");
        start.input("type:et_username=Bobby");
        start.input("tap:btn_continue");
    }

    @After
    public void stopServers() {
        start.close();
        server.stop();
        media.stop();
        helpfish.stop();
    }

    /** The activity or dialog's activity on top, as the user sees it. */
    protected Activity top() {
        return start.top();
    }

    /**
     * Casts the top activity, so it throws ClassCastException whenever another activity is on top.
     */
    protected MainActivity main() {
        return (MainActivity) start.top();
    }

    /** The user leaves the app and opens it again from the launcher (the start's restart). */
    protected void leaveAndStartAgain() throws Exception {
        start.restart();
    }
}
