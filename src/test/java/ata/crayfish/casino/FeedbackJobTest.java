/*
 * Files a support ticket from the settings' help screen, has the HelpfishServer answer it, and
 * checks both the answer and the user's reply, on screen and in the server's ticket. shown()
 * gathers every visible text in the window, so the asserts find a message wherever the screen
 * places it. The steps depend on one another: the ticket opened by the first send is the one that
 * gets answered and replied to.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.helpfish.stub.HelpfishServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A support ticket through the help screen of the settings: the first message opens a ticket at
 * the Helpfish stand-in, the agent's answer shows in the ticket list and the ticket, and the
 * user's answer reaches the ticket.
 */
public class FeedbackJobTest extends InLobby {

    @Test
    public void ticketIsCreatedListedReadAndAnswered() throws Exception {
        start.input("tap:btn_left_general");
        start.input("tap:btn_help");
        start.input("type:text_message=My chips are gone");
        start.input("tap:button_send");
        // The first message creates exactly one ticket on the server, and the later steps use that
        // ticket.
        assertEquals(1, helpfish.getTickets().size());
        HelpfishServer.Ticket ticket = helpfish.getTickets().get(0);
        assertTrue(shown().contains("My chips are gone"));

        Thread.sleep(1100); // the API counts seconds: the answer comes after the question
        helpfish.answer(ticket.id, "We gave them back.");
        // Two backs leave the ticket and the help screen, so tapping help again loads the list
        // with the agent's answer in it.
        start.input("back");
        start.input("back");
        start.input("tap:btn_help");
        assertTrue(shown().contains("We gave them back."));
        assertTrue(shown().contains("Ticket #" + ticket.id));

        // Opens the ticket from its row in the list.
        start.input("tap:icon");
        assertTrue(shown().contains("We gave them back."));
        start.input("type:text_message=Thank you!");
        start.input("tap:button_send");
        // The ticket now holds three messages in order: the question, the answer and the reply.
        assertEquals(3, ticket.messages.size());
        assertEquals("Thank you!", ticket.messages.get(2).content);
        assertTrue(shown().contains("Thank you!"));
    }

    /** The texts the screen shows. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        collect(main().getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE together with its
     * whole subtree, so hidden screens add no text; any TextView counts, including buttons.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
