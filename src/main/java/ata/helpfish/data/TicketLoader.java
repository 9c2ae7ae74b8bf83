/*
 * Queries a single ticket by id through its content URI and reads the first row of the cursor as a
 * Ticket.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

/**
 * Loads one ticket with its last message and unread count.
 */
public class TicketLoader extends CursorLoader {

    public TicketLoader(Context context, long ticketId) {
        super(context, HelpfishDataContract.buildTicketUri(ticketId), null, null, null, null);
    }

    /**
     * @return the ticket, or null if there is no such ticket.
     */
    public static Ticket cursorToTicket(Cursor cursor) {
        // Only the first row is read; any further rows are ignored.
        if (cursor != null && cursor.moveToFirst()) {
            return HelpfishData.cursorToTicket(cursor);
        }
        return null;
    }
}
