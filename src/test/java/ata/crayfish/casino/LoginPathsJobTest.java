/*
 * Restarts the app within the same test to check logins that bypass the guest path. The first test
 * relies on InLobby's guest login having stored a token, so a restart lands in MainActivity under
 * the same name. The second test clears the game's account preferences and the SDK's token to act
 * as a new install, then logs in through Facebook three times: as a new player, by restart, and
 * after a second new install.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.stub.GameServer;

import com.facebook.AccessToken;

import itembox.crayfish.x.R;

import org.junit.After;
import org.junit.Test;

/**
 * The login paths other than the guest's: a second start with the stored refresh token, and
 * Facebook through its SDK, whose login the Facebook stand-in answers for the user signed in there.
 */
public class LoginPathsJobTest extends InLobby {

    /** The Facebook SDK keeps its token for the tests that follow. */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void aSecondStartLogsInWithTheStoredTokenStraightToTheLobby() throws Exception {
        // The name is read before the restart so it can be compared with the name after.
        String username = text(R.id.tv_username);
        leaveAndStartAgain();

        assertTrue(top() instanceof MainActivity);
        assertEquals(username, text(R.id.tv_username));
    }

    @Test
    public void facebookLoginMakesAPlayerNamedByFacebookAndFindsItOnANewInstall() throws Exception {
        // a new install: the Facebook button signs in through Facebook's login and makes a new
        // player named by the Facebook first_name, paid the connect reward
        newInstall();
        start.input("tap:btn_facebook_login_splash");
        // The Facebook path skips onboarding and lands in the lobby.
        assertTrue(top() instanceof MainActivity);
        String username = text(R.id.tv_username);
        // Only the first-name prefix and its space are fixed, so only the prefix is checked; the
        // name itself becomes the failure message.
        assertTrue(username, username.startsWith("Frankie "));
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 2500, false), text(R.id.tv_balance));

        // with a Facebook session the second start logs in through Facebook straight to the lobby
        leaveAndStartAgain();
        assertTrue(top() instanceof MainActivity);
        assertEquals(username, text(R.id.tv_username));

        // another new install: the Facebook button finds the same account
        newInstall();
        // With neither accounts nor a token, the restart stops at the login screen.
        assertTrue(top() instanceof LoginActivity);
        start.input("tap:btn_facebook_login_splash");
        assertTrue(top() instanceof MainActivity);
        assertEquals(username, text(R.id.tv_username));
        // The balance is unchanged, so the connect reward is not paid a second time to the account
        // that was found.
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 2500, false), text(R.id.tv_balance));
    }

    /** A new install keeps neither the game's accounts nor the Facebook SDK's session. */
    private void newInstall() throws Exception {
        // commit writes synchronously, so the restart reads the emptied store.
        CasinoApplication.sharedApplication.getSharedPreferences("ata.core.accounts", Context.MODE_PRIVATE)
                .edit().clear().commit();
        AccessToken.setCurrentAccessToken(null);
        leaveAndStartAgain();
    }

    private String text(int id) {
        // Reads from whichever activity is on top, so it works on the login screen and in the
        // lobby alike.
        return ((TextView) top().findViewById(id)).getText().toString();
    }
}
