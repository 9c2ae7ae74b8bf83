package ata.helpfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import ata.helpfish.data.HelpfishContentProvider;
import ata.helpfish.data.TicketsLoader;
import ata.helpfish.data.model.Ticket;
import ata.helpfish.stub.HelpfishServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A ticket goes through HelpfishService to the stand-in API, an agent's answer comes back by a
 * sync into the content provider, and the ticket list loader reads it; a refused or unreachable
 * API reaches the caller as a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpfishServiceTest {

    private Application app;
    private HelpfishServer server;
    /**
     * Starts at -1 so the wait in setUp can tell the listener's first report of 0 apart from no
     * report at all.
     */
    private int unread = -1;
    private final OnNewMessagesNumberChangedListener listener = count -> unread = count;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(HelpfishContentProvider.class, "ata.crayfish.helpfish.data");
        // Port 0 takes a free port; getEndpoint carries that port into Helpfish.init.
        server = new HelpfishServer(0);
        Helpfish.init(app, server.getEndpoint(), "token", 7, "access");
        Helpfish.addOnNewMessagesNumberChangedListener(listener);
        // Waits until the startup round trip has reported 0 unread, so every later count comes
        // from the test's own actions.
        runServices(() -> unread == 0);
    }

    @After
    public void tearDown() {
        Helpfish.removeOnNewMessagesNumberChangedListener(listener);
        // Without removing the listener, a later test's counts would keep reaching this instance's
        // unread field.
        server.stop();
    }

    @Test
    public void createSyncAndList() throws Exception {
        Result created = createTicket("My chips are gone");
        assertNull(created.error);
        assertEquals(1, server.getTickets().size());
        assertEquals(created.ticket.id, server.getTickets().get(0).id);

        // The server stamps messages in whole seconds and lists tickets updated at or after
        // "since". Sleeping past one second gives the answer a later stamp than the question.
        Thread.sleep(1100); // the API counts seconds: the answer comes after the question
        server.answer(created.ticket.id, "We gave them back.");
        // sync only queues a service start; runServices starts it and then waits for the listener
        // to report 1.
        HelpfishService.sync(app, false);
        runServices(() -> unread == 1);

        List<Ticket> tickets = loadTickets();
        assertEquals(1, tickets.size());
        assertEquals(created.ticket.id, tickets.get(0).id);
        // Only the agent's answer is unread; the user's own first message on the same ticket does
        // not count.
        assertEquals(1, tickets.get(0).unreadMessages);
        assertEquals("We gave them back.", tickets.get(0).lastMessage.content);
        assertTrue(tickets.get(0).lastMessage.isAgentMessage());
        assertEquals(1, Helpfish.getUnreadMessagesNumber());
    }

    @Test
    public void anAnswerInTheSecondOfTheQuestionListsTheTicketOnce() throws Exception {
        Result created = createTicket("My chips are gone");
        server.answer(created.ticket.id, "We gave them back.");
        HelpfishServer.Ticket ticket = server.getTickets().get(0);
        // Giving the answer the question's timestamp puts both messages in the same second; the
        // test checks that this still yields one listed ticket.
        ticket.messages.get(1).timestamp = ticket.messages.get(0).timestamp;
        HelpfishService.sync(app, false);
        runServices(() -> loadTickets().stream().anyMatch(t -> "We gave them back.".equals(t.lastMessage.content)));

        List<Ticket> tickets = loadTickets();
        assertEquals(1, tickets.size());
        assertEquals("We gave them back.", tickets.get(0).lastMessage.content);
    }

    @Test
    public void failures() throws Exception {
        // The test expects the error text to equal the server's 400 detail for a message that
        // trims to empty, so the service has to pass that detail through to onFailed.
        assertEquals("The message may not be blank.", createTicket(" ").error);

        // With the server stopped the request cannot connect: failed must be set, ticket must stay
        // null, and nothing may be written to the provider.
        server.stop();
        Result result = createTicket("Anybody there?");
        assertNull(result.ticket);
        assertTrue(result.failed);
        assertTrue(loadTickets().isEmpty());
    }

    /**
     * Callbacks are posted to the main looper's Handler, so onResult and onFailed run only while
     * runServices idles that looper.
     */
    private static class Result extends HelpfishService.Receiver<Ticket> {
        Ticket ticket;
        String error;
        boolean failed;

        Result() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void onResult(Ticket result) {
            ticket = result;
        }

        @Override
        protected void onFailed(String errorMessage) {
            error = errorMessage;
            failed = true;
        }
    }

    private Result createTicket(String message) throws Exception {
        Result result = new Result();
        HelpfishService.createTicket(app, message, result);
        // Done as soon as either callback has fired.
        runServices(() -> result.ticket != null || result.failed);
        return result;
    }

    private List<Ticket> loadTickets() {
        // loadInBackground runs the query on this thread; try-with-resources closes the cursor
        // once its rows have been turned into tickets.
        try (Cursor cursor = new TicketsLoader(app).loadInBackground()) {
            return TicketsLoader.cursorToTicketsList(cursor);
        }
    }

    /**
     * Starts the services the app asked for, as Android would, and runs the main looper until done
     * holds; the service's own threads run by themselves.
     */
    private void runServices(BooleanSupplier done) throws Exception {
        Intent intent;
        // Drains every start the app queued, building each HelpfishService and handing it the
        // intent with flags 0 and start id 1, as the system would.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(HelpfishService.class, intent).create().startCommand(0, 1);
        }
        // At most 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so
        // posted callbacks run while the service's threads work.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here on a timeout, instead of later with state from before the wait.
        assertTrue(done.getAsBoolean());
    }
}
