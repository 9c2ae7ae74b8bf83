/*
 * Drives the lobby screens of the guest "Bobby" through the inherited start.input steps and checks
 * each result twice: on screen through Shown, and on the server through Held. Messages and follows
 * are seeded on the server before any screen opens, because the inbox and the friend picker show
 * what the server holds when they load.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import ata.stub.Held;

import itembox.crayfish.x.R;

import java.util.List;

import org.junit.Test;

/**
 * The private messages job: a message from another player shows in the inbox and its
 * conversation, where the guest answers; a new message goes to a friend picked from the list.
 */
public class PrivateMessagesJobTest extends InLobby {

    @Test
    public void inboxConversationAndNewMessage() throws Exception {
        // Held wraps the test's server, both to seed data directly and to read back what the app
        // sent.
        Held held = new Held(server);
        held.message("Lucky Lou", "Bobby", "Fancy a spin?");
        // Following in both directions comes before the UI opens; the new-message picker later
        // expects this player as the first name it lists.
        held.follow("Ace Annie", "Bobby");
        held.follow("Bobby", "Ace Annie");

        start.input("tap:btn_menu");
        start.input("tap:btn_menu_messages");
        assertEquals("Lucky Lou", Shown.text(main(), R.id.tv_username));
        assertEquals("Fancy a spin?", Shown.text(main(), R.id.tv_message_preview));
        // Tapping the inbox row's preview opens the conversation, which shows the same sender and
        // text again.
        start.input("tap:tv_message_preview");
        assertEquals("Fancy a spin?", Shown.text(main(), R.id.tv_message));
        assertEquals("Lucky Lou", Shown.text(main(), R.id.tv_username));
        start.input("type:et_pm_message=Sure, see you there");
        start.input("tap:btn_pm_send");
        // held.messages lists the conversation from the server, oldest first, as "sender: text",
        // so this checks what was stored, not what is drawn.
        assertEquals(List.of("Lucky Lou: Fancy a spin?", "Bobby: Sure, see you there"), held.messages("Bobby", "Lucky Lou"));
        // After a send, the input box is emptied.
        assertEquals("", Shown.text(main(), R.id.et_pm_message));
        // The keyboard's send key sends too; leaving with home and coming back lists each line once.
        start.input("type:et_pm_message=Good luck");
        start.input("enter:et_pm_message");
        assertEquals(List.of("Lucky Lou: Fancy a spin?", "Bobby: Sure, see you there", "Bobby: Good luck"), held.messages("Bobby", "Lucky Lou"));
        // The row count is taken before leaving, so a resume that appends the conversation again
        // would show up as a larger count.
        int rows = Shown.<ListView>view(main(), R.id.lv_messages).getAdapter().getCount();
        start.input("home");
        assertEquals(rows, Shown.<ListView>view(main(), R.id.lv_messages).getAdapter().getCount());
        // Back leaves the conversation for the inbox, where the new-message button is.
        start.input("back");

        start.input("tap:btn_new_message");
        assertEquals("Ace Annie", Shown.text(main(), R.id.tv_name));
        start.input("tap:tv_name");
        start.input("type:et_pm_message=Hi Annie");
        start.input("tap:btn_pm_send");
        // The new conversation holds only the one line just sent.
        assertEquals(List.of("Bobby: Hi Annie"), held.messages("Bobby", "Ace Annie"));
    }
}
