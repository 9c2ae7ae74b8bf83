/*
 * Converts Ticket and Message objects to and from the provider's columns and sends each operation
 * through the ContentResolver to URIs built by HelpfishDataContract. Each write that returns a
 * model re-queries the row's URI through getFirstLine afterwards. As a result, a Ticket returned
 * this way carries the unread count and last message computed by the provider's query.
 * insertOrUpdate and insertOrIgnore depend on the provider raising SQLiteConstraintException when
 * an insert clashes.
 */
package ata.helpfish.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import rx.functions.Func1;

/**
 * Data layer providing insert/update etc methods for the application on top of the ContentResolver.
 */
public class HelpfishData {

    private static final String TAG = "HelpfishData";

    private HelpfishData() {
    }

    /* Tickets */

    public static Ticket insert(Context context, Ticket ticket) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues cv = ticketToCV(ticket);

        // Errors from the insert pass out of here uncaught. On success, the returned ticket/# URI
        // is re-read so the result includes the unread count and last message.
        Uri uri = resolver.insert(HelpfishDataContract.buildTicketsUri(), cv);

        return getFirstLine(resolver, uri, HelpfishData::cursorToTicket);
    }

    public static void updateLastReadTimestamp(Context context, long tid, long lastRead) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = HelpfishDataContract.buildTicketUri(tid);


        // The stored ticket is read first so that last_read only moves forward. With 100 stored,
        // lastRead 90 writes nothing and lastRead 120 writes 120. The ticket must already exist.
        final Ticket ticket = getFirstLine(resolver, uri, HelpfishData::cursorToTicket);

        if (lastRead > ticket.lastReadTimestamp) {
            final ContentValues cv = new ContentValues();
            cv.put("last_read", lastRead);
            resolver.update(uri, cv, null, null);
        }

    }

    public static void update(Context ctx, Ticket t) {
        final ContentResolver resolver = ctx.getContentResolver();
        final Uri uri = HelpfishDataContract.buildTicketUri(t.id);

        // Writes _id, status and last_read from the model to the row named by t.id. The unread
        // count and last message are computed by queries and are never stored.
        resolver.update(uri, ticketToCV(t), null, null);
    }

    public static Ticket insertOrUpdate(Context context, Ticket ticket) {
        final ContentResolver resolver = context.getContentResolver();
        Uri uri = HelpfishDataContract.buildTicketsUri();

        ContentValues cv = ticketToCV(ticket);

        // The insert is tried first. A constraint clash, for example an existing _id, switches to
        // an update of ticket.id. Either way uri ends up naming the ticket row, which is then
        // re-read.
        try {
            uri = resolver.insert(uri, cv);
        } catch (SQLiteConstraintException e) {
            uri = HelpfishDataContract.buildTicketUri(ticket.id);
            resolver.update(uri, cv, null, null);
        }

        return getFirstLine(resolver, uri, HelpfishData::cursorToTicket);
    }

    /* Messages */

    public static Message insert(Context context, Message message) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues cv = messageToCV(message);

        // Posted under the ticket's messages URI, where the provider takes ticket_id from the
        // path. The returned ticket/#/message/# URI is re-read as a plain message row with
        // unprefixed columns.
        Uri uri = resolver.insert(HelpfishDataContract.buildTicketMessagesUri(message.ticketId), cv);

        return getFirstLine(resolver, uri, HelpfishData::cursorToMessage);
    }

    public static void insertOrIgnore(Context context, Message message) {
        ContentResolver resolver = context.getContentResolver();
        final ContentValues cv = messageToCV(message);
        Uri uri = HelpfishDataContract.buildTicketMessagesUri(message.ticketId);

        // Any SQLiteConstraintException is swallowed. A clash therefore leaves the stored row
        // unchanged, and the caller cannot tell whether the insert happened.
        try {
            resolver.insert(uri, cv);
        } catch (SQLiteConstraintException e) {
            // We were simply trying to insert a message that already existed - this is ok
        }
    }

    public static void update(Context context, Message m) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues cv = messageToCV(m);

        // The URI uses m.id as the local _id. Since messageToCV leaves out _id, and leaves out
        // backend_id when it is not positive, such an update keeps the stored backend_id.
        resolver.update(HelpfishDataContract.buildTicketMessageUri(m.ticketId, m.id), cv, null, null);
    }

    public static void delete(Context context, long tid, long mid) {
        final ContentResolver resolver = context.getContentResolver();
        Uri uri = HelpfishDataContract.buildTicketMessageUri(tid, mid);
        // The message is deleted only if it belongs to ticket tid.
        resolver.delete(uri, null, null);
    }

    /* General */

    /**
     * @return Total number of unread messages in all tickets
     */
    public static int getUnreadMessagesCount(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        // The count query always produces one row, and the total is read from column 0.
        return getFirstLine(resolver,
                HelpfishDataContract.buildUnreadMessagesNumberUri(), cursor -> cursor.getInt(0));
    }

    /**
     * Deletes everything.
     */
    public static void erase(Context ctx) {
        // Using the tickets collection URI makes the provider delete every ticket and every
        // message.
        ctx.getContentResolver().delete(HelpfishDataContract.buildTicketsUri(), null, null);
    }

    /**
     * Not supported; always throws.
     */
    public static void dumpDB(Context ctx) {
        throw new UnsupportedOperationException("This is only for debug purposes!");
    }

    /* Workers */

    /**
     * Return the first line of the given query, or null if there is none
     */
    private static <T> T getFirstLine(final ContentResolver resolver, final Uri uri,
                                      Func1<Cursor, T> fn) {
        // Only the first row is passed to fn. The cursor is closed in the finally block even if fn
        // throws, so fn must copy what it needs and must not keep the cursor.
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return fn.call(cursor);
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static ContentValues ticketToCV(final Ticket ticket) {
        final ContentValues cv = new ContentValues();
        // _id is written explicitly, so an insert keeps the caller's ticket id instead of
        // receiving a new row id.
        cv.put("_id", ticket.id);
        cv.put("status", ticket.status);
        cv.put("last_read", ticket.lastReadTimestamp);
        return cv;
    }

    static Ticket cursorToTicket(final Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        long lastReadTimestamp = cursor.getLong(cursor.getColumnIndex("last_read"));
        // Expects the columns of the provider's joined ticket queries, where unread_messages is
        // NULL for a ticket with nothing unread.
        int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_messages"));

        // The prefix turns _id into last_message__id, which matches the SQL alias. A ticket with
        // no qualifying message has this column NULL and gets a null lastMessage.
        Message lastMessage = cursorToMessage("last_message_", cursor);

        return new Ticket(id, status, lastReadTimestamp, unreadCount, lastMessage);
    }

    private static ContentValues messageToCV(final Message message) {
        final ContentValues cv = new ContentValues();

        // backend_id is only set once known
        if (message.backendId > 0) {
            cv.put("backend_id", message.backendId);
        }

        // _id is never written here: an insert receives a new row id, and an update addresses its
        // row through the URI.
        cv.put("ticket_id", message.ticketId);
        cv.put("timestamp", message.timestamp);
        cv.put("status", message.status);
        cv.put("type", message.type);
        cv.put("content", message.content);

        return cv;
    }

    static Message cursorToMessage(final Cursor cursor) {

        // Reads the unprefixed columns of a plain message row.
        return cursorToMessage("", cursor);
    }

    static Message cursorToMessage(String prefix, final Cursor cursor) {

        int idIndex = cursor.getColumnIndex(prefix + "_id");
        // A NULL id means the outer join found no message, so the method returns null instead of a
        // Message filled with zeros.
        if (cursor.isNull(idIndex)) return null;
        long id = cursor.getLong(idIndex);
        long backendId = cursor.getLong(cursor.getColumnIndex(prefix + "backend_id"));
        long ticketId = cursor.getLong(cursor.getColumnIndex(prefix + "ticket_id"));
        long timestamp = cursor.getLong(cursor.getColumnIndex(prefix + "timestamp"));
        int status = cursor.getInt(cursor.getColumnIndex(prefix + "status"));
        int type = cursor.getInt(cursor.getColumnIndex(prefix + "type"));
        String content = cursor.getString(cursor.getColumnIndex(prefix + "content"));

        return new Message(id, backendId, ticketId, timestamp, status, type, content);
    }
}
