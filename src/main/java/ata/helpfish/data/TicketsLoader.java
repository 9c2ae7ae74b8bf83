/*
 * Queries all tickets through the tickets content URI and turns each cursor row into a Ticket, in
 * cursor order.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every ticket with its last message and unread count, newest last message first.
 */
public class TicketsLoader extends CursorLoader {

    public TicketsLoader(Context context) {
        // Null arguments leave the columns and the order to the provider behind the URI.
        super(context, HelpfishDataContract.buildTicketsUri(), null, null, null, null);
    }

    public static List<Ticket> cursorToTicketsList(Cursor cursor) {
        List<Ticket> tickets = new ArrayList<>();
        // moveToFirst is false on an empty cursor, so the loop never reads a missing row; a null
        // cursor also gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                tickets.add(HelpfishData.cursorToTicket(cursor));
            } while (cursor.moveToNext());
        }
        return tickets;
    }
}
