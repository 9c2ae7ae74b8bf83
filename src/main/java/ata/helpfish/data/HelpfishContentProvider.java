/*
 * Serves tickets and their messages from a local SQLite database through content URIs under one
 * authority. A static UriMatcher maps each path to a code. The query, insert, update and delete
 * methods each switch on that code and throw UnsupportedOperationException for any code they do
 * not handle. In the id cases the ticket and message ids are parsed from the URI by
 * HelpfishDataContract and replace any caller selection. Ticket reads join each ticket with its
 * latest message of type other than 3 and with its unread count. Each query registers its cursor
 * for change notification on the query URI, and writes notify the written URI so that open cursors
 * can reload.
 */
package ata.helpfish.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HelpfishContentProvider extends ContentProvider {

	private static final int TEST = 1;

	/**
	 * Codes returned by uriMatcher; the operation switches compare against them, so each code must
	 * stay distinct.
	 */
	private static final int TICKETS = 100;
	private static final int TICKETS_ID = 101;
	private static final int MESSAGES = 1100;

	// support for nesting of resources
	private static final int TICKETS_MESSAGES = 200;
	private static final int TICKETS_MESSAGES_ID = 201;
	private static final int UNREAD_MESSAGES_NUMBER = 300;

	/**
	 * Built once in the static block. A '#' segment matches only digits, so a path such as
	 * ticket/abc gets no code.
	 */
	private static final UriMatcher uriMatcher; 
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("ata.crayfish.helpfish.data", "ticket", TICKETS);
		uriMatcher.addURI("ata.crayfish.helpfish.data", "ticket/#", TICKETS_ID);
		uriMatcher.addURI("ata.crayfish.helpfish.data", "ticket/#/message", TICKETS_MESSAGES);
		uriMatcher.addURI("ata.crayfish.helpfish.data", "ticket/#/message/#", TICKETS_MESSAGES_ID);
		// This path lies outside ticket/, so notifications sent on ticket URIs never reach its
		// observers; insert notifies it explicitly.
		uriMatcher.addURI("ata.crayfish.helpfish.data", "message/unread_number", UNREAD_MESSAGES_NUMBER);
    }
	/**
	 * Created in onCreate; every operation reaches the database through it.
	 */
	private HelpfishDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new HelpfishDbHelper(getContext());
		return true;
	}

	/**
	 * Collection paths map to cursor.dir types and single-row paths to cursor.item types. The
	 * unread-count path and unknown URIs get null.
	 */
	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)) {
		case TICKETS:
			return "vnd.android.cursor.dir/ata.crayfish.helpfish.dataticket";
		case TICKETS_ID:
			return "vnd.android.cursor.item/ata.crayfish.helpfish.dataticket";
		case TICKETS_MESSAGES:
			return "vnd.android.cursor.dir/ata.crayfish.helpfish.datamessage";
		case TICKETS_MESSAGES_ID:
			return "vnd.android.cursor.item/ata.crayfish.helpfish.datamessage";
		default:
			return null;
		}
	}

	/**
	 * Picks the SQL from the matched code. Ids from the URI are bound as string arguments, so in
	 * those cases a caller selection cannot widen the result.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		long ticketId;
		long messageId;
		switch(uriMatcher.match(uri)) {
		case TEST:
			cursor = dbHelper.getReadableDatabase().
					rawQuery("SELECT tickets.*, unread_messages.unread_messages, "
                                + "last_messages._id AS last_message__id, "
                                + "last_messages.backend_id AS last_message_backend_id, "
                                + "last_messages.ticket_id AS last_message_ticket_id, "
                                + "last_messages.timestamp AS last_message_timestamp, "
                                + "last_messages.status AS last_message_status, "
                                + "last_messages.type AS last_message_type, "
                                + "last_messages.content AS last_message_content " +
                            "FROM tickets tickets " +
                                "LEFT OUTER JOIN (SELECT t1.* " +
                                "FROM (SELECT * FROM messages WHERE type != 3) t1 " +
                                "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 " +
                                "ON (t1.ticket_id = t2.ticket_id AND t1.timestamp < t2.timestamp) " +
                                "WHERE t2._id IS NULL) last_messages ON (tickets._id = last_messages.ticket_id) " +
                                "LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m " +
                                "LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) " +
                                "WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) unread_messages ON (tickets._id = unread_messages.ticket_id)",
						null
							);
			break;
		// Yields one row with one column: the unread total over all tickets. A message counts when
		// it is newer than its ticket's last_read and its type is not 1. Example: last_read 100
		// with messages at 90, 110 (type 2) and 120 (type 1) gives 1. A message whose ticket row
		// is missing sees a NULL last_read, the comparison is not true, and it is not counted.
		case UNREAD_MESSAGES_NUMBER:
			cursor = dbHelper.getReadableDatabase().
					rawQuery(
							"SELECT COUNT(*) FROM " +
									"messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) " +
									"WHERE (m.timestamp > t.last_read) AND (m.type != 1)"
							, null
							);
			break;
		// The unfiltered list is ordered by the newest last message first. Tickets with no such
		// message have a NULL last_message_timestamp, which SQLite sorts below every value, so
		// they come last.
		case TICKETS:
			// Whether a selection is given decides the shape of the result. Without one, every
			// ticket row also carries unread_messages and last_message_* columns. last_messages
			// keeps, per ticket, the message of type other than 3 that has no later such message
			// in the same ticket. If two such messages share the latest timestamp, the one with
			// the higher _id is kept. unread_messages counts messages newer than
			// last_read whose type is not 1. A ticket with none gets NULL there, not 0, because of
			// the outer join.
			if (selection == null) {
                // Projection and sort order are ignored here.
                cursor = dbHelper.getReadableDatabase().
                        rawQuery(
                                "SELECT tickets.*, unread_messages.unread_messages, "
                                        + "last_messages._id AS last_message__id, "
                                        + "last_messages.backend_id AS last_message_backend_id, "
                                        + "last_messages.ticket_id AS last_message_ticket_id, "
                                        + "last_messages.timestamp AS last_message_timestamp, "
                                        + "last_messages.status AS last_message_status, "
                                        + "last_messages.type AS last_message_type, "
                                        + "last_messages.content AS last_message_content " +
                                "FROM tickets tickets " +
                                        "LEFT OUTER JOIN (SELECT t1.* " +
                                        "FROM (SELECT * FROM messages WHERE type != 3) t1 " +
                                        "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 " +
                                        "ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) " +
                                        "WHERE t2._id IS NULL) last_messages ON (tickets._id = last_messages.ticket_id) " +
                                        "LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m " +
                                        "LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) " +
                                        "WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) unread_messages ON (tickets._id = unread_messages.ticket_id)" +
                                "ORDER BY last_message_timestamp DESC", null
                        );
            } else {
                // A caller selection reads the tickets table alone, with the caller's projection
                // and order. These rows have no unread_messages or last_message_* columns, which
                // HelpfishData.cursorToTicket reads.
                cursor = dbHelper.getReadableDatabase().
                        query("tickets", projection, selection,
                                selectionArgs, null, null, sortOrder);
            }
			break;
		case TICKETS_ID:
			// Ignore selection here & get id from URI instead; projection is ignored too
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			// Returns the same joined columns as the unfiltered list, narrowed to one ticket. An
			// unknown id yields an empty cursor, not an error.
			cursor = dbHelper.getReadableDatabase()
					.rawQuery(
							"SELECT tickets.*, unread_messages.unread_messages, "
                                    + "last_messages._id AS last_message__id, "
                                    + "last_messages.backend_id AS last_message_backend_id, "
                                    + "last_messages.ticket_id AS last_message_ticket_id, "
                                    + "last_messages.timestamp AS last_message_timestamp, "
                                    + "last_messages.status AS last_message_status, "
                                    + "last_messages.type AS last_message_type, "
                                    + "last_messages.content AS last_message_content " +
									"FROM tickets tickets " +
                                    "LEFT OUTER JOIN (SELECT t1.* " +
                                    "FROM (SELECT * FROM messages WHERE type != 3) t1 " +
                                    "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 " +
                                    "ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) " +
                                    "WHERE t2._id IS NULL) last_messages ON (tickets._id = last_messages.ticket_id) " +
                                    "LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m " +
                                    "LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) " +
                                    "WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) unread_messages ON (tickets._id = unread_messages.ticket_id)" +
									" WHERE tickets._id = ?"
							, new String[]{Long.toString(ticketId)});
			break;
		case MESSAGES:
			cursor = dbHelper.getReadableDatabase().
					query("messages", projection, selection,
							selectionArgs, null, null, sortOrder);
			break;
		case TICKETS_MESSAGES:
			// Ignore selection & sort order.
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			
			// The ORDER BY is carried inside the selection string because sortOrder is passed as
			// null. SQLiteDatabase.query places it after the WHERE clause, which gives the oldest
			// messages first and, for equal timestamps, the lower backend_id first.
			cursor = dbHelper.getReadableDatabase().query(
					"messages",
					projection,
					"ticket_id = ? ORDER BY timestamp ASC, backend_id ASC",
					new String[]{Long.toString(ticketId)},
					null, null, null
					);
			break;
		case TICKETS_MESSAGES_ID:
			// Ignore selection & sort order.
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			messageId = HelpfishDataContract.getMessageIdFromUri(uri);
			
			// Both ids must match, so a message id placed under another ticket's URI finds
			// nothing.
			cursor = dbHelper.getReadableDatabase().query(
					"messages",
					projection,
					"ticket_id = ? AND _id = ?",
					new String[]{Long.toString(ticketId), Long.toString(messageId)},
					null, null, null
					);
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// notification
		setNotificationUri(cursor, uri);
		return cursor;
	}

	/**
	 * Returns the URI of the new row. insertOrThrow lets a constraint failure surface as
	 * SQLiteConstraintException, which HelpfishData.insertOrUpdate and insertOrIgnore catch.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;
		long id;
		long ticketId;
		switch(uriMatcher.match(uri)) {
		case TICKETS:
			id = dbHelper.getWritableDatabase()
                .insertOrThrow("tickets", null, values);
			// A non-positive row id is treated as a failed insert.
			if (id > 0)
				ret = HelpfishDataContract.buildTicketUri(id);
			else
				throw new SQLException("Failed to insert row into "+uri);
			break;
		case TICKETS_MESSAGES:
			// The ticket id from the path overrides any ticket_id already present in values,
			// because put replaces it; the caller's ContentValues object is changed.
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			
			// Inject ticketId into the columns to insert
			values.put("ticket_id", ticketId);
			id = dbHelper.getWritableDatabase()
					.insertOrThrow("messages", null, values);
			if (id > 0)
				ret = HelpfishDataContract.buildTicketMessageUri(ticketId, id);
			else
				throw new SQLException("Failed to insert row into "+uri);
			// The unread total depends on messages, but its URI is not under ticket/, so it needs
			// a separate notification.
			notifyChange(Uri.parse("content://ata.crayfish.helpfish.data/message/unread_number"));
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// notification
		notifyChange(uri);
		return ret;
	}

	/**
	 * Updates the single row named by the URI. The result is the number of rows SQLite matched, 0
	 * when the ids name no row, and only a positive count sends a notification.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int ret = -1;
		SQLiteDatabase db;
		long ticketId;
		switch(uriMatcher.match(uri)) {
		case TICKETS_ID:
			// Ignore selection here & get id from URI instead
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			db = dbHelper.getWritableDatabase();
			ret = db.update("tickets", values,
					"_id = ?",
					new String[]{Long.toString(ticketId)});
			break;
		case TICKETS_MESSAGES_ID:
			// Ignore selection here & get id from URI instead
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			// The ticket id is matched as well, so a message cannot be changed through another
			// ticket's URI.
			long messageId = HelpfishDataContract.getMessageIdFromUri(uri);
			db = dbHelper.getWritableDatabase();
			ret = db.update("messages", values,
					"ticket_id = ? AND _id = ?",
					new String[]{Long.toString(ticketId), Long.toString(messageId)});
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// Notification
		if (ret > 0)
			notifyChange(uri);
		return ret;
	}

	/**
	 * Deletes either one message, or tickets together with their messages. The caller's selection
	 * is ignored throughout.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = -1;
		SQLiteDatabase db;
		long ticketId;
		switch(uriMatcher.match(uri)) {
		case TICKETS: // careful! deletes all tickets and messages
			db = dbHelper.getWritableDatabase();
			// The where clause "1" makes SQLite report how many ticket rows were removed. All
			// messages are then deleted and their count is dropped, so the result counts tickets
			// only.
			ret = db.delete("tickets", "1", null);
			db.delete("messages", null, null);
			break;
		case TICKETS_ID: // also careful!
			db = dbHelper.getWritableDatabase();
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			ret = db.delete("tickets",
					"_id = ?",
					new String[]{Long.toString(ticketId)});
			// The ticket's messages are removed too; the result and the notification depend on the
			// ticket row alone.
			db.delete("messages",
					"ticket_id = ?",
					new String[]{Long.toString(ticketId)});
			break;
		case TICKETS_MESSAGES_ID:
			// Ignore selection here & get id from URI instead
			ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
			long messageId = HelpfishDataContract.getMessageIdFromUri(uri);
			db = dbHelper.getWritableDatabase();
			ret = db.delete("messages",
					"ticket_id = ? AND _id = ?",
					new String[]{Long.toString(ticketId), Long.toString(messageId)});
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		if (ret > 0)
			notifyChange(uri);
		return ret;
	}

	/**
	 * getContext() returns null until the provider is attached, so the notification is skipped in
	 * that case rather than failing.
	 */
	private void notifyChange(Uri uri) {
		Context ctx = getContext();
		if (ctx == null) return;
		ctx.getContentResolver().notifyChange(uri, null);
	}
	/**
	 * Same guard as notifyChange; without a context the cursor gets no observer.
	 */
	private void setNotificationUri(Cursor cursor, Uri uri) {
		Context ctx = getContext();
		if (ctx == null) return;
		cursor.setNotificationUri(ctx.getContentResolver(), uri);
	}

}
