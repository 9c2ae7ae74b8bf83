package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.stub.GameServer;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import itembox.crayfish.x.R;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * The login paths other than the guest's: a second start with the stored refresh token, and
 * Facebook through its SDK, with a token the test sets to stand for a user signed in to Facebook.
 */
public class LoginPathsJobTest extends InLobby {

    /** The Facebook SDK keeps its token for the tests that follow. */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void aSecondStartLogsInWithTheStoredTokenStraightToTheLobby() throws Exception {
        String username = text(R.id.tv_username);
        leaveAndStartAgain();

        assertTrue(top() instanceof MainActivity);
        assertEquals(username, text(R.id.tv_username));
    }

    @Test
    public void facebookLoginLinksTheAccountAndFindsItOnANewInstall() throws Exception {
        String username = text(R.id.tv_username);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-bobby",
                CasinoApplication.sharedApplication.getString(R.string.facebook_app_id), "10001",
                Arrays.asList("public_profile", "user_friends"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 86400000L), new Date(), null));

        // with a Facebook session the second start logs in through Facebook, which links the
        // account and pays the connect reward
        leaveAndStartAgain();
        assertTrue(top() instanceof MainActivity);
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 2500, false), text(R.id.tv_balance));

        // a new install has no refresh token: the Facebook button finds the same account
        CasinoApplication.sharedApplication.getSharedPreferences("ata.core.accounts", Context.MODE_PRIVATE)
                .edit().clear().commit();
        leaveAndStartAgain();
        assertTrue(top() instanceof LoginActivity);
        start.input("tap:btn_facebook_login_splash");
        assertTrue(top() instanceof MainActivity);
        assertEquals(username, text(R.id.tv_username));
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }
}
