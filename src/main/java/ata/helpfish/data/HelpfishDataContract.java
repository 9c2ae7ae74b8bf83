/*
 * Defines the content URIs, MIME type strings, table schemas and raw SQL for two SQLite tables,
 * tickets and messages, linked through the message ticket id. The URI builders nest paths as
 * ticket, ticket id, message, message id. The two id readers take the numeric segments back out by
 * position, so both sides must keep the same layout. The ticket list query is built from message
 * subqueries: one picks each ticket's latest non-system message and one counts unread messages,
 * and both are joined onto every ticket row.
 */
package ata.helpfish.data;

import android.net.Uri;
import android.provider.BaseColumns;

/* package */ class HelpfishDataContract {

    /* package */
    static final String AUTHORITY = "ata.crayfish.helpfish.data";

    /* package */
    static final String PATH_TICKET = "ticket";

    /* package */
    static final String PATH_MESSAGE = "message";

    /* package */
    static final String PATH_UNREAD_NUMBER = "unread_number";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    interface TicketEntry extends BaseColumns {

        String TABLE_NAME = "tickets";

        String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + PATH_TICKET;

        String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + AUTHORITY + PATH_TICKET;

        String COLUMN_STATUS = "status";

        String COLUMN_LAST_READ = "last_read";

        /**
         * Not a stored column: it is the alias of the count made by the unread subquery, so it
         * only exists in rows read through QUERY_WITH_LAST_MESSAGE.
         */
        String COLUMN_UNREAD_MESSAGES = "unread_messages";

        /**
         * The _id has no AUTOINCREMENT, so an id given on insert is kept as the row key; last_read
         * is compared with message timestamps to decide which messages count as unread.
         */
        String SQL_CREATE = ""
                + "CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY, "
                + COLUMN_STATUS + " INTEGER NOT NULL, "
                + COLUMN_LAST_READ + " INTEGER NOT NULL"
                + ");";

        String LOOK_UP = _ID + " = ?";

        /**
         * Prefix for the aliased last message columns, so _id comes back as last_message__id and
         * content as last_message_content, apart from the ticket's own _id and status.
         */
        String LAST_MESSAGE_PREFIX = "last_message_";

        /**
         * Returns every ticket row with its unread count and latest non-system message. Both joins
         * are LEFT OUTER, so a ticket with no such message still appears with NULL in every
         * last_message_ column, and a ticket with nothing unread gets NULL rather than 0 in
         * unread_messages.
         */
        String QUERY_WITH_LAST_MESSAGE = ""
                + "SELECT "
                + TABLE_NAME + ".*, "
                + "unread_messages." + COLUMN_UNREAD_MESSAGES + ", "
                // Message.
                // We have to add `AS` to columns in order to prevent conflicts since we use the same
                // prefix for last message columns.
                + "last_messages." + MessageEntry._ID + " AS " + LAST_MESSAGE_PREFIX + MessageEntry._ID + ", "
                + "last_messages." + MessageEntry.COLUMN_BACKEND_ID + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_BACKEND_ID + ", "
                + "last_messages." + MessageEntry.COLUMN_TICKET_ID + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TICKET_ID + ", "
                + "last_messages." + MessageEntry.COLUMN_TIMESTAMP + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP + ", "
                + "last_messages." + MessageEntry.COLUMN_STATUS + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_STATUS + ", "
                + "last_messages." + MessageEntry.COLUMN_TYPE + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TYPE + ", "
                + "last_messages." + MessageEntry.COLUMN_CONTENT + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_CONTENT + " "
                // FROM + last message JOIN (without system messages)
                + "FROM " + TABLE_NAME + " " + TABLE_NAME + " "
                + "LEFT OUTER JOIN (" + MessageEntry.QUERY_LAST_MESSAGES_PER_TICKET + ") last_messages "
                + "ON (" + TABLE_NAME + "." + _ID + " = last_messages." + MessageEntry.COLUMN_TICKET_ID + ") "
                // Unread messages number.
                + "LEFT OUTER JOIN (" + MessageEntry.QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET + ") unread_messages "
                + "ON (" + TABLE_NAME + "." + _ID + " = unread_messages." + MessageEntry.COLUMN_TICKET_ID + ")";

        /**
         * Same rows narrowed to one ticket, with the ticket id as the single argument.
         */
        String QUERY_WITH_LAST_MESSAGE_BY_ID = QUERY_WITH_LAST_MESSAGE
                + " WHERE " + TABLE_NAME + "." + _ID + " = ?";

        /**
         * Newest last message first; a ticket without one has a NULL timestamp, which SQLite sorts
         * as smallest, so it ends up last.
         */
        String QUERY_WITH_LAST_MESSAGE_ORDERED = QUERY_WITH_LAST_MESSAGE
                + "ORDER BY " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP + " DESC";

    }

    interface MessageEntry extends BaseColumns {

        String TABLE_NAME = "messages";

        String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + PATH_MESSAGE;

        String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + AUTHORITY + PATH_MESSAGE;

        String COLUMN_BACKEND_ID = "backend_id";

        String COLUMN_TICKET_ID = "ticket_id";

        String COLUMN_TIMESTAMP = "timestamp";

        String COLUMN_STATUS = "status";

        String COLUMN_TYPE = "type";

        String COLUMN_CONTENT = "content";

        /**
         * The backend_id is UNIQUE, so a second row with the same non-null backend id fails under
         * the default conflict rule, while any number of rows may hold NULL there.
         */
        String SQL_CREATE = ""
                + "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_BACKEND_ID + " INTEGER UNIQUE, "
                + COLUMN_TICKET_ID + " INTEGER NOT NULL, "
                + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
                + COLUMN_STATUS + " INTEGER NOT NULL, "
                + COLUMN_TYPE + " INTEGER NOT NULL, "
                + COLUMN_CONTENT + " TEXT NOT NULL "
                + ");";

        /**
         * Query that gets non system messages (type 3 is system).
         * LOOK UP: None.
         * PROJECTION: All.
         */
        String QUERY_NON_SYSTEM = "SELECT * FROM " + TABLE_NAME + " "
                + "WHERE " + COLUMN_TYPE + " != 3";

        /**
         * Query that gets the last messages per ticket (without system messages).
         * LOOK UP: None.
         * PROJECTION: All.
         */
        String QUERY_LAST_MESSAGES_PER_TICKET = ""
                + "SELECT t1.* "
                + "FROM (" + QUERY_NON_SYSTEM + ") t1 LEFT OUTER JOIN (" + QUERY_NON_SYSTEM + ") t2 "
                + "ON (t1." + COLUMN_TICKET_ID + " = t2." + COLUMN_TICKET_ID + " AND t1." + COLUMN_TIMESTAMP + " < t2." + COLUMN_TIMESTAMP + ") "
                + "WHERE t2." + _ID + " IS NULL";

        /**
         * Query that gets the number of unread messages per ticket (type 1 messages are not counted).
         * LOOK UP: None.
         * PROJECTION: All.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET = ""
                + "SELECT m." + COLUMN_TICKET_ID + ", COUNT(*) AS " + TicketEntry.COLUMN_UNREAD_MESSAGES + " "
                + "FROM " + TABLE_NAME + " m LEFT OUTER JOIN " + TicketEntry.TABLE_NAME + " t "
                + "ON (m." + COLUMN_TICKET_ID + " = t." + TicketEntry._ID + ") "
                // Filtering data.
                + "WHERE (m." + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ") "
                + "AND (m." + COLUMN_TYPE + " != 1) "
                // Group together.
                + "GROUP BY " + COLUMN_TICKET_ID;

        /**
         * Query that gets the total number of unread messages.
         * LOOK UP: None.
         * PROJECTION: COUNT(*)
         */
        String QUERY_UNREAD_MESSAGES_NUMBER = ""
                + "SELECT COUNT(*) "
                + "FROM " + TABLE_NAME + " m LEFT OUTER JOIN " + TicketEntry.TABLE_NAME + " t "
                + "ON (m." + COLUMN_TICKET_ID + " = t." + TicketEntry._ID + ") "
                // Filtering data.
                + "WHERE (m." + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ") "
                + "AND (m." + COLUMN_TYPE + " != 1)";

        /**
         * Arguments go in order ticket id, then message _id, the same two ids read from a ticket
         * message URI.
         */
        String LOOK_UP = COLUMN_TICKET_ID + " = ? AND " + _ID + " = ?";

        String LOOK_UP_BY_TICKET = COLUMN_TICKET_ID + " = ?";

        /**
         * Selection with an ORDER BY appended: oldest timestamp first, and messages sharing a
         * timestamp ordered by backend id.
         */
        String QUERY_BY_TICKET_ORDERED = COLUMN_TICKET_ID + " = ? ORDER BY " + COLUMN_TIMESTAMP + " ASC, " + COLUMN_BACKEND_ID + " ASC";

    }

    static Uri buildTicketsUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_TICKET)
                .build();
    }

    static Uri buildTicketUri(long ticketId) {
        return buildTicketsUri().buildUpon()
                .appendPath(Long.toString(ticketId))
                .build();
    }

    static Uri buildTicketMessagesUri(long ticketId) {
        return buildTicketUri(ticketId).buildUpon()
                .appendPath(PATH_MESSAGE)
                .build();
    }

    static Uri buildTicketMessageUri(long ticketId, long messageId) {
        return buildTicketMessagesUri(ticketId).buildUpon()
                .appendPath(Long.toString(messageId))
                .build();
    }

    static Uri buildMessagesUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MESSAGE)
                .build();
    }

    /**
     * Yields .../message/unread_number, whose second segment is not numeric, so the id readers
     * cannot parse it.
     */
    static Uri buildUnreadMessagesNumberUri() {
        return buildMessagesUri().buildUpon()
                .appendPath(PATH_UNREAD_NUMBER)
                .build();
    }

    /**
     * Segments of .../ticket/42/message/7 are ticket, 42, message, 7, so index 1 gives 42; a
     * non-numeric segment throws NumberFormatException and a shorter path
     * IndexOutOfBoundsException.
     */
    static long getTicketIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    /**
     * Index 3 gives 7 for the same URI; only ticket message URIs have that many segments.
     */
    static long getMessageIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

}
