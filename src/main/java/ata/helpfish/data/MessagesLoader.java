/*
 * Queries one ticket's messages through the content URI HelpfishDataContract builds and turns the
 * resulting cursor into Message objects.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the messages of one ticket, oldest first.
 */
public class MessagesLoader extends CursorLoader {

    public MessagesLoader(Context context, long ticketId) {
        // Null projection, selection and sort order leave the columns and the order to the
        // provider behind the URI.
        super(context, HelpfishDataContract.buildTicketMessagesUri(ticketId), null, null, null, null);
    }

    public static List<Message> cursorToMessagesList(Cursor cursor) {
        List<Message> messages = new ArrayList<>();
        // A null or empty cursor yields an empty list, never null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                messages.add(HelpfishData.cursorToMessage(cursor));
            } while (cursor.moveToNext());
        }
        return messages;
    }
}
