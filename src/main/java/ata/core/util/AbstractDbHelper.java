/*
 * Opens the app's bundled SQLite database, copying it from the APK assets into the app's databases
 * directory when it is missing, then checking its integrity. The constructor drives the steps in
 * order: check for the file or create it, copy from assets if it was missing, open it writable
 * with write-ahead logging off, and on a failed integrity check delete the file and throw. A
 * failed copy also deletes the partial file, so the next construction starts from a fresh copy.
 * Subclasses supply version storage through setVersion and getVersion.
 */
package ata.core.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ata.core.clients.RemoteClient.FriendlyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractDbHelper extends SQLiteOpenHelper {
    public static String TAG = AbstractDbHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "TechTree.sqlite";
    public static final int DATABASE_VERSION = 6;

    /**
     * Open handle set at the end of the constructor; removeInternalDatabase needs it to be
     * non-null.
     */
    public SQLiteDatabase db;
    
    public static String getDbPath(Context ctx) {
        return ctx.getApplicationInfo().dataDir + "/databases/"+DATABASE_NAME;
    }

    public static void deleteInternalDatabaseFile(Context ctx) {
        String dbPath = getDbPath(ctx);
        final File f = new File(dbPath);
        if (f.exists()) {
            f.delete();
        }
    }
    /**
     * Returns true only when the file already existed. With attemptCreate it creates the databases
     * directory and an empty file but still returns false, so the caller still copies the asset
     * over that empty file.
     */
    public static boolean internalDatabaseFileExists(Context ctx, boolean attemptCreate) {
        // check if cached DB file exists
        String dbPath = getDbPath(ctx);

        File f = new File(dbPath);
        if (f.exists())
            return true;

        if (attemptCreate) {
            // attempt to create the file and parent dir for it
            try {
                // The directory has to exist before copyDatabaseFromAssets opens a
                // FileOutputStream inside it; otherwise that open would fail with
                // FileNotFoundException.
                String dbDir = ctx.getApplicationInfo().dataDir + "/databases/";
                File parentDir = new File(dbDir);
                if (!parentDir.exists())
                    parentDir.mkdir();
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DebugLog.e("cached techtree db does not exist");
        return false;
    }

    // delete a corrupt db file on disk
    public void removeInternalDatabase() {
        // deleteDatabase also removes SQLite's side files, such as the journal, not only the main
        // file.
        SQLiteDatabase.deleteDatabase(new File(db.getPath()));
        DebugLog.e("deleted cached techtree db");
    }

    public AbstractDbHelper(Context ctx) throws FriendlyException {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

        // Make sure the database exists
        if (!internalDatabaseFileExists(ctx,true)) {
            copyDatabaseFromAssets(ctx);
        }
        // Called before getWritableDatabase so the connection opens without write-ahead logging.
        setWriteAheadLoggingEnabled(false);
        db = getWritableDatabase();
        // On failure the file is removed first, so the next construction finds it missing and
        // copies a fresh one from assets.
        if(!db.isDatabaseIntegrityOk())
        {
            removeInternalDatabase();
            throw new FriendlyException("Database failed integrity check.");
        }
    }

    public abstract void setVersion(int version);
    public abstract int getVersion();

    private void copyDatabaseFromAssets(Context ctx) throws FriendlyException {
        InputStream instream = null;
        OutputStream outstream = null;

        try {
            instream = ctx.getAssets().open("databases/" + DATABASE_NAME);
            outstream = new FileOutputStream(ctx.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME);

            byte[] buff = new byte[1024];
            int read;

            // read returns -1 at end of stream, which ends the loop. Each write copies only the
            // bytes read, e.g. 300 bytes from a final, partly filled 1024-byte buffer.
            while ((read = instream.read(buff)) > 0) {
                outstream.write(buff, 0, read);
            }

            outstream.flush();
            outstream.close();
            instream.close();
            // Setting the streams to null after closing them keeps the finally block from closing
            // them a second time.
            outstream = null;
            instream = null;
            DebugLog.e("copied bundled techtree db into cache");
        } catch (FileNotFoundException exception) {
            DebugLog.e("Could not find TechTree database file ", exception);
            // Removing the empty or partly written file means a later construction sees it missing
            // and retries the copy rather than opening a broken database.
            deleteInternalDatabaseFile(ctx);
            throw new FriendlyException("Could not find TechTree database file ", exception);
        } catch (IOException | OutOfMemoryError exception) {
            DebugLog.e("Could not copy TechTree database file ", exception);
            deleteInternalDatabaseFile(ctx);
            throw new FriendlyException("Could not copy TechTree database file ", exception);
        } finally {
            if (outstream != null) {
                try {
                    outstream.close();
                } catch (IOException e) { }
            }

            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) { }
            }
        }
    }
}
