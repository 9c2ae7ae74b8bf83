/*
 * Opens the helpfish.db SQLite file for the data layer, creates both tables on first use and
 * rebuilds them when the version rises.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tickets and messages tables HelpfishDataContract describes.
 */
class HelpfishDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "helpfish.db";

    /**
     * Raising this runs onUpgrade on the next open, which drops every local ticket and message.
     */
    private static final int DATABASE_VERSION = 1;

    HelpfishDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HelpfishDataContract.TicketEntry.SQL_CREATE);
        db.execSQL(HelpfishDataContract.MessageEntry.SQL_CREATE);
    }

    /**
     * The server holds everything, so an old schema is dropped and the next full sync refills it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + HelpfishDataContract.TicketEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HelpfishDataContract.MessageEntry.TABLE_NAME);
        // Recreates both tables from the current contract, leaving them empty.
        onCreate(db);
    }
}
