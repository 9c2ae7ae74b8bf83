/*
 * Base for a cached data model that is refreshed from JSON and kept on disk with Java
 * serialization in the cache directory. update applies the JSON through the subclass's doUpdate on
 * the calling thread, then saves on a new background thread. save serializes the model under the
 * read lock into a temp file and swaps it in for the permanent file. It then records the model's
 * version in shared preferences under a key built from the app version.
 */
package ata.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTechTree extends Model implements Serializable {
    public static String TAG = AbstractTechTree.class.getSimpleName();
    private static final long serialVersionUID = 42L;
    public static final String TECH_TREE_PREFS = "tech_tree_prefs";

    public abstract String getVersion();

    public void update(JSONObject j) throws FriendlyException, JSONException {
        doUpdate(j);
        // The thread starts after doUpdate returns, but update does not wait for it, so it returns
        // before the file is written; a failed save is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    save(ATAApplication.sharedApplication.getCacheDir());
                } catch (FriendlyException e) { DebugLog.wtf(TAG, e); }
            }
        },"Tech tree saver").start();
    }

    /**
     * Shared by save and subclasses; save takes only the read lock, so it waits while any thread
     * holds the write lock.
     */
    @JsonModel.NotJson
    protected ReadWriteLock lock = new ReentrantReadWriteLock();
    
    protected abstract void doUpdate(JSONObject j) throws JSONException, FriendlyException;

    public void save(File cacheDir) throws FriendlyException {
        ObjectOutputStream out = null;
        try {
            final SharedPreferences prefs = ATAApplication.sharedApplication.getSharedPreferences(TECH_TREE_PREFS, Context.MODE_PRIVATE);
            // Both file names include the app version, so each app version writes its own cache
            // file.
            File temp = new File(cacheDir,"techtree-" + Utility.getAppVersion() + "-tmp");
            File perm = new File(cacheDir,"techtree-" + Utility.getAppVersion());
            out = new ObjectOutputStream(new FileOutputStream(temp));
            lock.readLock().lock();
            try {
                out.writeObject(this);
            } finally {
                lock.readLock().unlock();
            }
            // clear stored versions, then replace the permanent file with the temp file
            prefs.edit().clear().apply();

            if (perm.exists())
                perm.delete();
            // Only when the rename succeeds is the key for the current app version written,
            // holding getVersion().
            if (temp.renameTo(perm)) {
                prefs.edit().putString("version-" + Utility.getAppVersion(), this.getVersion()).apply();
            }
        } catch (FileNotFoundException exception) {
            DebugLog.e(ErrorMessage.TECH_TREE_NOT_FOUND.getMessage().toString(), exception);
            throw new FriendlyException(ErrorMessage.TECH_TREE_NOT_FOUND.getMessage(), exception);
        } catch (IOException | OutOfMemoryError exception) {
            DebugLog.e(ErrorMessage.TECH_TREE_CACHE_WRITE.getMessage().toString(), exception);
            throw new FriendlyException(ErrorMessage.TECH_TREE_CACHE_WRITE.getMessage(), exception);
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
        }
    }
    
    public abstract void removeCachedTechtreeFiles();
}
