/*
 * Drives the chat screen of the logged-in guest with scripted inputs and checks each step against
 * the views and against Held, which reads back what the game server stores. The test reads the
 * news and lobby tabs, sends two lobby lines (one by the send button, one by the Enter key),
 * reports another player's line, then creates a group and sends a line on the group tab. The steps
 * must run in this order because each input acts on the screen that the previous one left open.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.stub.Held;

import itembox.crayfish.x.R;

import java.util.List;

import org.junit.Test;

/**
 * The chat job: the casino chat shows what others said and takes the guest's message, the news
 * tab shows the casino's news, a message can be reported; a group member talks in the group chat.
 * The chat opens from the slot machine's chat bar, which calls MainActivity.showChatActivity.
 */
public class ChatJobTest extends InLobby {

    @Test
    public void globalAndGroupChat() throws Exception {
        Held held = new Held(server);
        main().showChatActivity();
        Shown.settle(1);
        start.input("tap:btn_chat_news");
        assertEquals("Welcome to the casino! Be kind in the chat.", Shown.text(main(), R.id.tv_chat_text));
        start.input("tap:btn_chat_lobby");
        assertEquals("Good luck, everyone!", Shown.text(main(), R.id.tv_chat_text));
        start.input("type:et_chat_message=Hello casino");
        // Typing the first message raises a dialog with the chat rules. button1 is the dialog's
        // positive button, and it must be tapped before the send tap can reach the chat screen.
        assertEquals("Please keep lobby and room chat friendly for everyone!", Shown.text(main(), android.R.id.message));
        start.input("tap:button1");
        start.input("tap:btn_chat_send");
        // The seeded Lucky Lou line comes first, so chat(0) is the lobby channel; the guest's
        // lines carry the name Bobby given at InLobby's login.
        assertEquals(List.of("Lucky Lou: Good luck, everyone!", "Bobby: Hello casino"), held.chat(0));
        start.input("type:et_chat_message=See you at the slots");
        // The Enter key on the field also sends, which the third entry in the list below proves.
        start.input("enter:et_chat_message");
        assertEquals(List.of("Lucky Lou: Good luck, everyone!", "Bobby: Hello casino", "Bobby: See you at the slots"), held.chat(0));
        ListView chat = Shown.view(main(), R.id.lv_chat_list);
        boolean shown = false;
        // Only the list rows currently laid out are checked, so the sent line must be visible on
        // screen and not just present in the adapter; the |= keeps the flag true once a match is
        // found.
        for (int i = 0; i < chat.getChildCount(); i++) {
            shown |= "Hello casino".equals(((TextView) chat.getChildAt(i).findViewById(R.id.tv_chat_text)).getText().toString());
        }
        assertTrue("the sent line shows in the list", shown);

        // A long press on another player's message reports it.
        View first = chat.getChildAt(0);
        // The listener is called directly at position 0, the seeded Lucky Lou line, because a
        // scripted input has no long press; button1 then confirms the report.
        chat.getOnItemLongClickListener().onItemLongClick(chat, first, 0, 0);
        start.input("tap:button1");
        assertEquals(1, held.reports().size());
        // The stored report names the player who wrote the line, not the player who reported it.
        assertTrue(held.reports().get(0).endsWith("by Lucky Lou"));
        // The chat is closed here and opened again once the group exists, so that the reopened
        // chat can offer its group tab.
        start.input("tap:btn_x_btn");

        // In a group, the chat has a group tab.
        CasinoApplication.sharedApplication.groupManager.createGroup("Spinners", "", true, new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void v) {}

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // A failed creation fails the test instead of leaving the group tab missing
                // without explanation.
                throw new AssertionError(failure.friendlyMessage);
            }
        });
        // Gives the create call's callback time to finish before the chat is opened again.
        Shown.settle(2);
        main().showChatActivity();
        Shown.settle(1);
        start.input("tap:btn_chat_group");
        start.input("type:et_chat_message=Hi team");
        start.input("tap:btn_chat_send");
        // The group channel's id is that of the group Bobby now belongs to; the group chat holds
        // only the new line.
        assertEquals(List.of("Bobby: Hi team"), held.chat(held.groupId("Bobby")));
        assertEquals("Hi team", Shown.text(main(), R.id.tv_chat_text));
    }
}
