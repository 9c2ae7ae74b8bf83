/*
 * Drives the app through scripted input on top of InLobby and checks the stub server's state
 * through Held. The first test walks through the player's own profile: status, wall post and
 * avatar upload. It then visits another player to request friendship, send a gift and report a
 * photo. The second test sets the moderator flag, disables a player's messaging through the
 * avatar's action list, and checks that the server refuses that player's next message.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ata.crayfish.casino.fragments.ProfileFragment;
import ata.stub.GameServer;
import ata.stub.Held;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The profile job: the guest sets a status, posts on their wall and uploads an avatar; then on
 * another player's profile asks for friendship, sends a gift from the items dialog and reports
 * the player's photo. A moderator stops a player's messages.
 */
public class ProfileJobTest extends InLobby {

    @Test
    public void ownAndOthersProfile() throws Exception {
        Held held = new Held(server);
        start.input("tap:profile_bar");
        start.input("back");
        start.input("tap:profile_bar"); // opened again, it shows its header again
        assertEquals("1", Shown.text(main(), R.id.tv_vip_level));
        start.input("tap:rl_edit_status");
        start.input("type:et_status=Spinning all day");
        start.input("tap:btn_status_done");
        assertEquals("Spinning all day", held.status("Bobby"));
        // The saved status must show both on the server and in the profile header.
        assertEquals("Spinning all day", Shown.text(main(), R.id.tv_status));

        start.input("tap:btn_post_to_wall");
        start.input("type:et_text_entered=Hello wall");
        start.input("tap:btn_menu");
        assertEquals(main().getString(R.string.wall_post_success), Shown.toast());
        assertEquals(3, ((StickyListHeadersListView) main().findViewById(R.id.lv_profile)).getAdapter().getCount());

        // The picker answers with a picture; the profile uploads it as the avatar.
        start.input("tap:avatar");
        // The picked image is written to the cache directory first, so the result handed to the
        // profile points at a real file.
        File file = new File(main().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Held.picture());
        }
        // Calls onActivityResult directly with request code 1, as the picker would answer, instead
        // of leaving the app.
        profile().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Three settles let the upload reach the server before uploadedAvatar is checked.
        Shown.settle(3);
        assertTrue(held.uploadedAvatar("Bobby") != null);
        start.input("back");

        start.input("tap:btn_menu");
        start.input("tap:btn_menu_friends");
        start.input("type:et_friends_search=Lucky");
        start.input("tap:rl_friend_cell");
        start.input("back");
        start.input("tap:rl_friend_cell");
        assertEquals("Lucky Lou", Shown.text(main(), R.id.tv_username));
        start.input("tap:btn_follow_unfollow");
        // The button's label turns into the request's cancel action once the request is sent.
        assertEquals("CANCEL REQUEST", Shown.text(main(), R.id.btn_follow_unfollow));

        long luckyBalance = held.balance("Lucky Lou");
        start.input("tap:btn_see_more");
        start.input("tap:tv_item_name");
        // The gift's price is read from the confirm button's label, and its thousands separators
        // are dropped below.
        String price = Shown.text(main(), R.id.btn_yes);
        start.input("tap:btn_yes");
        // This holds only because Bobby has spent nothing else since starting at START_BALANCE.
        assertEquals(GameServer.START_BALANCE - Long.parseLong(price.replace(",", "")), held.balance("Bobby"));
        assertTrue(held.balance("Lucky Lou") > luckyBalance);

        start.input("tap:avatar");
        start.input("tap:text1");
        start.input("tap:button1");
        assertEquals(List.of("Bobby: photo of Lucky Lou"), held.reports());
    }

    @Test
    public void moderatorStopsAPlayersMessages() throws Exception {
        Held held = new Held(server);
        // as the login of an account holding the moderator achievement sets it
        CasinoApplication.sharedApplication.isModerator = true;
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_friends");
        start.input("type:et_friends_search=Max");
        start.input("tap:rl_friend_cell");
        start.input("tap:avatar");
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The action list's fifth entry (index 4) must be Disable Messaging.
        assertEquals("Disable Messaging", actions.getAdapter().getItem(4));
        shadowOf(actions).performItemClick(4);
        Shown.settle(2);
        // The first reason's label is Spamming, while its report text below reads Spamming other
        // players.
        assertEquals("Spamming", Shown.text(main(), android.R.id.text1));
        // After recreation the reasons list must still be open, so the tap below can choose its
        // first entry.
        start.input("recreate"); // the device turns with the reasons open
        start.input("tap:text1");
        assertEquals("Messaging disabled.", Shown.toast());
        assertEquals(List.of("Bobby: messaging disabled: Spamming other players"), held.reports());
        try {
            held.message("Max Spin", "Bobby", "Buy my chips!");
            throw new AssertionError("A player without messaging sent a message");
        } catch (Exception refused) {
            // The server's refusal must carry exactly this message.
            assertEquals("Messaging has been disabled for you", refused.getMessage());
        }
    }

    /**
     * Returns the first visible ProfileFragment, so the test can hand it the picker's result; it
     * throws an AssertionError if no profile is visible.
     */
    private ProfileFragment profile() {
        for (Fragment fragment : main().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment && fragment.isVisible()) {
                return (ProfileFragment) fragment;
            }
        }
        throw new AssertionError("No profile shows");
    }
}
