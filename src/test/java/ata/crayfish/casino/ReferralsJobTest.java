/*
 * Links Facebook from the invite tab, then checks the screen it returns to and the balance with
 * the connect reward added. Next it sends referral codes straight through the application's
 * referralManager. submit waits for the callback by idling the main looper in short sleeps and
 * keeps the failure's friendly message in failure. Balances are compared as the formatted strings
 * the lobby shows, built with the app's own Utility.formatDecimal.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.fragments.FriendFragment;
import ata.crayfish.casino.models.packets.SubmitReferralCodePacket;
import ata.stub.GameServer;

import com.facebook.AccessToken;

import itembox.crayfish.x.R;

import org.junit.After;
import org.junit.Test;

/**
 * Links and referrals: a guest links Facebook from the invite tab of the friends screen, gets the
 * connect reward and comes back to the invite tab with the Facebook invite button; a referral code
 * pays its reward and names the referrer, a second one is refused.
 */
public class ReferralsJobTest extends InLobby {

    /**
     * The friendly message of the last failed submit; it is reset at the start of each submit, so
     * a success leaves it null.
     */
    private String failure;

    /** The Facebook SDK keeps its token for the tests that follow. */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebookLinkFromTheInviteTabAndAReferralCode() throws Exception {
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_friends");
        start.input("tap:btn_invite");
        start.input("tap:btn_fb_login");

        // After linking, the app returns to the friends screen, with the Facebook container
        // visible.
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof FriendFragment);
        assertEquals(View.VISIBLE, main().findViewById(R.id.rl_facebook_container).getVisibility());
        // The connect reward of 2500 is added to the starting balance and compared in the lobby's
        // formatting.
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 2500, false),
                ((TextView) main().findViewById(R.id.tv_balance)).getText().toString());

        // no screen asks for a referral code: the manager sends it (the first seeded player's)
        submit("R1001");
        assertEquals("Lucky Lou", CasinoApplication.sharedApplication.referral.referrer.username);
        // A referral adds 5000 on top of the connect reward.
        assertEquals(Utility.formatDecimal(GameServer.START_BALANCE + 2500 + 5000, false),
                ((TextView) main().findViewById(R.id.tv_balance)).getText().toString());
        // The same code a second time is refused with the server's message.
        submit("R1001");
        assertEquals("You have already used a referral code", failure);
    }

    private void submit(String code) throws Exception {
        failure = null;
        // A one-element array, because the anonymous callback can only write to effectively final
        // locals.
        final boolean[] done = {false};
        CasinoApplication.sharedApplication.referralManager.submitReferralCode(code,
                new RemoteClient.Callback<SubmitReferralCodePacket>() {
                    @Override
                    public void onSuccess(SubmitReferralCodePacket result) {
                        done[0] = true;
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure f) {
                        failure = f.friendlyMessage.toString();
                        done[0] = true;
                    }
                });
        // Polls up to 100 times, 50 ms apart, about 5 s, idling the main looper each time so
        // callbacks posted there can run.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if neither onSuccess nor onFailure ran in time.
        assertTrue(done[0]);
    }
}
