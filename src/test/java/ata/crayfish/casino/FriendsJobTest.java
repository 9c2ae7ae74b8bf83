/*
 * Walks the guest through the friends screens, the reward inbox and the invite screen, while Held
 * sets up the other player's side on the server and reads back the results. Ace Annie's follow is
 * placed before the screen opens, so it shows up as a request; the accepted friend then sends
 * chips, so the inbox has something to collect and to return. The Facebook part comes last because
 * its login moves the app onto other screens, and the After method clears the SDK's token so later
 * tests start signed out.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ata.core.util.Utility;
import ata.stub.GameServer;
import ata.stub.Held;

import com.facebook.AccessToken;

import itembox.crayfish.x.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The friends job: a request from another player is accepted and the friend listed; a search
 * finds a player; chips are collected from and sent to the friend in the reward inbox; invites go
 * out as a text message and, once Facebook is linked, as Facebook requests.
 */
public class FriendsJobTest extends InLobby {

    @After
    public void signOutOfFacebook() {
        // The SDK keeps the token across tests in this process.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void friendsRequestsChipsAndInvites() throws Exception {
        Held held = new Held(server);
        held.follow("Ace Annie", "Bobby");
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_friends");
        // With no friends yet, the list shows the no_friend string.
        assertEquals(main().getString(R.string.no_friend), Shown.text(main(), R.id.tv_no_relation_text));
        start.input("tap:btn_requests");
        assertEquals("Ace Annie", Shown.text(main(), R.id.tv_username));
        // Accepting the request makes Bobby follow Annie back on the server.
        start.input("tap:btn_relational");
        assertTrue(held.follows("Bobby", "Ace Annie"));
        start.input("tap:btn_friends");
        assertEquals("Ace Annie", Shown.text(main(), R.id.tv_username));
        // Searching by the start of a name finds Max Spin.
        start.input("type:et_friends_search=Max");
        assertEquals("Max Spin", Shown.text(main(), R.id.tv_username));
        start.input("back");

        held.sendChips("Ace Annie", "Bobby");
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_collect_chips");
        // The first tap on the inbox row collects Annie's chips, 500 on top of the starting
        // balance.
        start.input("tap:btn_relational");
        long balance = GameServer.START_BALANCE + 500;
        assertEquals(balance, held.balance("Bobby"));
        // The same button then sends chips back, and the server holds them waiting between the two
        // players.
        start.input("tap:btn_relational");
        assertTrue(held.chipsWaiting("Bobby", "Ace Annie"));
        start.input("back");
        // Once the inbox is closed, the nav bar shows the balance that includes the collected
        // chips.
        assertEquals(Utility.formatDecimal(balance, false), Shown.text(main(), R.id.tv_balance));

        start.input("tap:btn_menu");
        start.input("tap:btn_menu_friends");
        start.input("tap:btn_invite");
        // performClick is called on the view directly; the next activity started is a SEND intent
        // whose text is the app's invite message.
        Shown.view(main(), R.id.btn_sms_contacts).performClick();
        Intent text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(CasinoApplication.sharedApplication.getInviteMessage(), text.getStringExtra(Intent.EXTRA_TEXT));

        // Facebook signs the user in, the account is linked with the connect reward, the app
        // restarts onto the invite tab, and the Facebook request to friends goes out.
        assertFalse(Shown.view(main(), R.id.btn_facebook) != null);
        start.input("tap:btn_fb_login");
        // Linking pays 2,500 on top of the balance that already includes the collected chips.
        assertEquals(balance + 2500, held.balance("Bobby"));
        // The returning player's offers come first.
        start.input("tap:tv_later");
        // Leaving the offers reaches the invite tab, which now has a Facebook button.
        start.input("tap:btn_exit");
        start.input("tap:btn_facebook");
        assertEquals("Requests sent", ShadowToast.getTextOfLatestToast());
    }
}
