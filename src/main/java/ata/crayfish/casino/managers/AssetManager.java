/*
 * Keeps slot machine asset bundles and the master audio bundle on disk by unpacking zip streams
 * from the server into folders under the app data directory. It serves drawables, image bytes and
 * JSON models from those files, from packaged resources or from the server. A map from machine id
 * to asset version is read from SharedPreferences at construction and rewritten after each
 * successful machine download. That map decides whether a machine counts as downloaded and where
 * lookups read from. A request for a machine that is already downloading only joins its listener
 * set, and every listener hears the result before the set is cleared. Images pass through two LRU
 * caches keyed by resource name.
 */
package ata.crayfish.casino.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import ata.core.cache.LruCache;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.managers.CachingManager;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.CharStreams;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages any data files or resources that will be loaded from the file system.
 */
public class AssetManager extends CachingManager {
    private static final String TAG = "ata.crayfish.casino.managers.AssetManager";
    /**
     * Serves both as the name of the preferences file and as the key inside it that holds the
     * density bucket the stored versions were downloaded for.
     */
    private static final String DENSITY_KEY = "AssetManager.density";
    /**
     * Preferences file whose keys are machine ids as strings and whose values are the asset
     * version downloaded for each machine.
     */
    private static final String MACHINE_VERSION_PREFS = "AssetManager.machineVersions";
    private static final String MASTER_BANK_FOLDER = "master_banks";

    /**
     * Patterns formatted with a machine id; invalidateMachineCachedAssets drops each result from
     * both LRU caches and from the disk cache.
     */
    private static final String[] MACHINE_CACHED_ASSETS = {
            "lobby_icon_%d",
            "slot_logos/slot_logo_%d",
            "slot_logos/slot_logo_bg_%d"};

    private static final String MACHINE_FOLDER = "machines";
    /**
     * The leading slash is harmless, because File(parent, child) still places this folder under
     * appDataDir on this platform.
     */
    private static final String OLD_ASSET_FOLDER = "/assets/";

    private CasinoApplication core;
    /**
     * Holds the asset version last unpacked for each machine id. A machine absent from this map is
     * read from packaged resources or assets instead of from its download folder.
     */
    private Map<Integer, Integer> downloadedVersions;
    private String appDataDir;
    /**
     * Listeners waiting on each machine's in-flight download, guarded by synchronizing on this
     * instance. A present key means a download is already running. Guava's HashMultimap accepts
     * null values, so a null listener still marks the download, and every notification loop skips
     * nulls.
     */
    private Multimap<Integer, AssetListener> listeners = HashMultimap.create();
    private final String pathPrefix;
    /**
     * Used for the machine and audio bundle downloads; image fetches go through the inherited
     * performBinaryRemoteCall of the superclass built with cacheClient.
     */
    private Client client;

    /**
     * Raw image bytes keyed by resource name, filled by getAssetBitmap on a server fetch.
     */
    LruCache<String, byte[]> bitmapLruCache = new LruCache<>(50);
    /**
     * Decoded drawables keyed by resource name, filled by setDrawable's fetch callback.
     */
    LruCache<String, Drawable> drawableLruCache = new LruCache<>(50);

    public AssetManager(Client client, Client cacheClient, String pathPrefix) {
        super(cacheClient);
        this.pathPrefix = pathPrefix;
        core = CasinoApplication.sharedApplication;
        this.client = client;
        appDataDir = core.getApplicationInfo().dataDir;
        // Loaded before anything else because every lookup consults it; it comes back empty when
        // the density bucket has changed.
        downloadedVersions = readDownloadVersions();
        deleteOldAssets();
    }

    /**
     * Records the current density bucket next to the versions, so that readDownloadVersions can
     * tell whether the stored versions match this screen.
     */
    private void writeDownloadVersions(Map<Integer, Integer> versions) {
        SharedPreferences prefs = core.getSharedPreferences(DENSITY_KEY, Context.MODE_PRIVATE);

        // We use a SharedPreferences editor to save the preferences
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(DENSITY_KEY, getStringDPI());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefsEditor.apply();

        prefs = core.getSharedPreferences(MACHINE_VERSION_PREFS, Context.MODE_PRIVATE);

        // We use a SharedPreferences editor to save the preferences
        prefsEditor = prefs.edit();

        // Preference keys must be strings, so ids are stored as text and readDownloadVersions
        // parses them back with Integer.parseInt.
        for (Map.Entry<Integer, Integer> entry : versions.entrySet()) {
            prefsEditor.putInt(entry.getKey().toString(), entry.getValue());
        }

        prefsEditor.apply();
    }

    /**
     * Reads the downloaded versions from storage. Returns an empty map if the stored density
     * differs from the current one and the app's version code is above 10000, meaning the
     * assets have to be downloaded again.
     *
     * @return A map containing downloaded assets.
     */
    private Map<Integer, Integer> readDownloadVersions() {
        SharedPreferences prefs = core.getSharedPreferences(DENSITY_KEY, Context.MODE_PRIVATE);
        String densities = prefs.getString(DENSITY_KEY, "");
        try {
            // Example: versions saved on an hdpi device and read on an xhdpi device yield an empty
            // map, so every machine with a nonzero assetVersion counts as not downloaded. This
            // happens only when the installed version code exceeds 10000.
            if (!getStringDPI().equals(densities) &&
                    core.getPackageManager().getPackageInfo(core.getPackageName(), 0).versionCode > 10000) {
                // The density changed, redownload the assets.
                return new HashMap<>();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry only skips the density check, and the stored versions are
            // still read.
            e.printStackTrace();
        }

        prefs = core.getSharedPreferences(MACHINE_VERSION_PREFS, Context.MODE_PRIVATE);

        // Each entry is treated as a numeric key with an Integer value; any other key or value
        // type throws in the loop below.
        Map<String, ?> entries = prefs.getAll();
        Map<Integer, Integer> versions = new HashMap<>();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            versions.put(Integer.parseInt(entry.getKey()), (Integer) entry.getValue());
        }

        return versions;
    }

    /**
     * Deletes the files directly inside the old asset folder and then the folder itself, which
     * File.delete removes only once the folder is empty.
     */
    private void deleteOldAssets() {
        File dir = new File(appDataDir, OLD_ASSET_FOLDER);

        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Gets the "density" value.
     *
     * @return mdpi, hdpi or xhdpi as a string
     */
    private String getStringDPI() {
        // Example: an asset DPI of 2 or more maps to xhdpi, 1.5 maps to hdpi, and anything below
        // 1.5, such as 1.33, maps to mdpi.
        double density = core.getAssetDPI();

        if (density >= 2) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else {
            return "mdpi";
        }
    }

    /**
     * Gets the folder for a machine.
     *
     * @param slotMachineId The id of the machine you are looking for.
     * @return The path to the folder containing the machine's assets.
     */
    public String getMachineFolder(int slotMachineId) {
        // Example: machine 12 gives <dataDir>/machines/slot_machine_12/ with a trailing slash;
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s/%s/slot_machine_%d/", appDataDir, MACHINE_FOLDER, slotMachineId);
    }

    /**
     * Gets the folder for the master banks.
     *
     * @return The path to the folder containing the banks.
     */
    public String getMasterBankFolder() {
        return String.format(Locale.US, "%s/%s/", appDataDir, MASTER_BANK_FOLDER);
    }

    /**
     * Checks if the machine is downloaded.
     *
     * @param slotMachine The machine to check.
     * @return If the machine is downloaded.
     */
    public boolean isMachineDownloaded(SlotRuleSet slotMachine) {
        // An assetVersion of 0 counts as downloaded without any files. Otherwise the stored
        // version must be at least the required one: a stored 3 satisfies version 2 or 3 but not
        // 4.
        return slotMachine.assetVersion == 0 ||
                (downloadedVersions.containsKey(slotMachine.id) &&
                        slotMachine.assetVersion <= downloadedVersions.get(slotMachine.id));
    }

    /**
     * Downloads the assets of a slot machine unless they are already up to date.
     *
     * @param slotMachine The slot machine to set up.
     * @param listener    Listener to notify for download progress.
     */
    public void downloadMachine(SlotRuleSet slotMachine, AssetListener listener) {
        // Fast path without the lock: an up-to-date machine reports success at once and starts
        // nothing.
        if (downloadedVersions.containsKey(slotMachine.id) &&
                slotMachine.assetVersion <= downloadedVersions.get(slotMachine.id)) {
            if (listener != null) {
                listener.onUpgradeSuccess();
            }
            return;
        }

        // The check is repeated under the lock so that the up-to-date test and the listener
        // registration act as one step relative to other callers.
        synchronized (this) {
            if (downloadedVersions.containsKey(slotMachine.id) &&
                    slotMachine.assetVersion <= downloadedVersions.get(slotMachine.id)) {
                if (listener != null) {
                    listener.onUpgradeSuccess();
                }
                return;
            }

            // A download for this machine is already in flight, so the new listener just waits for
            // that result instead of starting another call.
            if (listeners.containsKey(slotMachine.id)) {
                listeners.put(slotMachine.id, listener);
                return;
            }

            // The first registration creates the key, even for a null listener, and the key marks
            // the download as running until success or failure clears it.
            listeners.put(slotMachine.id, listener);
        }

        // Started outside the lock; the remote callbacks take the lock again whenever they read
        // the listener set.
        downloadMachine(slotMachine);
    }

    /**
     * Requests the machine's zip bundle for android at the current density and streams its entries
     * into the machine folder. It then records the version and notifies every waiting listener.
     */
    private void downloadMachine(final SlotRuleSet slotMachine) {
        Bundle inArgs = new Bundle();
        inArgs.putInt("slot_machine_id", slotMachine.id);
        inArgs.putString("platform", "android");
        // The density is sent so that the bundle matches the bucket that readDownloadVersions
        // later compares against.
        inArgs.putString("density", getStringDPI());

        client.performBinaryRemoteCall("game/asset/get_machine_bundle", inArgs, new RemoteClient.ProcessingCallback<InputStream>() {
            // Entries are written one at a time and replace files of the same name. Only the
            // machine folder itself is created here, so the parent folders of an entry must
            // already exist for its file to open.
            @Override
            public void process(InputStream inputStream) throws IOException {
                // Make sure the directory exists
                new File(getMachineFolder(slotMachine.id)).mkdirs();
                // The canonical form resolves links and dot segments, so the prefix test below
                // compares real locations.
                String machineFolder = new File(getMachineFolder(slotMachine.id)).getCanonicalPath();

                // Set up the output file
                ZipInputStream zipStream = new ZipInputStream(inputStream);

                ZipEntry entry;
                byte[] buf = new byte[8192];

                int count;
                int total = 0;
                while ((entry = zipStream.getNextEntry()) != null) {
                    // Example: an entry named ../../x.png becomes x.png and is written directly
                    // into the machine folder.
                    String filename = entry.getName().replace("../", "");
                    File outFile = new File(getMachineFolder(slotMachine.id) + "/" + filename);
                    // Skip entries that would end up outside the machine folder
                    if (!outFile.getCanonicalPath().startsWith(machineFolder + File.separator)) {
                        continue;
                    }
                    FileOutputStream fos = new FileOutputStream(outFile);
                    while ((count = zipStream.read(buf)) != -1) {
                        // total counts the uncompressed bytes of all entries together, not per
                        // file.
                        total += count;
                        fos.write(buf, 0, count);

                        // Progress is reported after every buffer write, under the lock, because
                        // other callers may be adding listeners at the same moment.
                        synchronized (AssetManager.this) {
                            for (AssetListener listener : listeners.get(slotMachine.id)) {
                                if (listener != null) {
                                    listener.onUpgradeProgress((float) total / inputStream.available());
                                }
                            }
                        }
                    }
                    fos.close();

                    // A file ending in .bank is passed to mediaManager by name, to be unloaded if
                    // it is currently loaded.
                    if (filename.endsWith(".bank")) {
                        core.mediaManager.unloadBankByFileNameIfLoaded(filename);
                    }
                }
            }

            @Override
            public void onSuccess(InputStream response) throws RemoteClient.FriendlyException {
                // The version is recorded and persisted before any listener hears of success, so
                // an onUpgradeSuccess handler already sees isMachineDownloaded return true.
                downloadedVersions.put(slotMachine.id, slotMachine.assetVersion);
                writeDownloadVersions(downloadedVersions);
                synchronized (AssetManager.this) {
                    for (AssetListener listener : listeners.get(slotMachine.id)) {
                        if (listener != null) {
                            listener.onUpgradeSuccess();
                        }
                    }
                    // Removing the key ends the in-flight state, so a later downloadMachine call
                    // starts a fresh request if one is still needed.
                    listeners.removeAll(slotMachine.id);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                synchronized (AssetManager.this) {
                    for (AssetListener listener : listeners.get(slotMachine.id)) {
                        if (listener != null) {
                            listener.onUpgradeFailure();
                        }
                    }
                    // Failure also clears the key, so the next request for this machine retries,
                    // and the versions map is left untouched.
                    listeners.removeAll(slotMachine.id);
                }
            }
        });
    }

    /**
     * Downloads the audio bundle into the master bank folder, loads each bank file as it is
     * written, and reloads all banks before passing the stream to the caller. Unlike machine
     * downloads, concurrent calls are not merged and no version is recorded.
     */
    public void downloadMasterAudio(final RemoteClient.Callback<InputStream> callback) {
        client.performBinaryRemoteCall("game/asset/get_audio_bundle", Bundle.EMPTY, new RemoteClient.ProcessingCallback<InputStream>() {
            @Override
            public void process(InputStream inputStream) throws IOException {
                // Make sure the directory exists
                new File(getMasterBankFolder()).mkdirs();
                String bankFolder = new File(getMasterBankFolder()).getCanonicalPath();

                // Set up the output file
                ZipInputStream zipStream = new ZipInputStream(inputStream);

                ZipEntry entry;
                byte[] buf = new byte[8192];

                int count;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String filename = entry.getName().replace("../", "");
                    // getMasterBankFolder already ends with a slash, so the entry name is appended
                    // directly.
                    File outFile = new File(getMasterBankFolder() + filename);
                    // Skip entries that would end up outside the bank folder
                    if (!outFile.getCanonicalPath().startsWith(bankFolder + File.separator)) {
                        continue;
                    }
                    FileOutputStream fos = new FileOutputStream(outFile);
                    while ((count = zipStream.read(buf)) != -1) {
                        fos.write(buf, 0, count);
                    }
                    fos.close();

                    // Matches any name ending in bank, with or without a dot, whereas the machine
                    // download tests for .bank.
                    if (filename.endsWith("bank")) {
                        core.mediaManager.loadBank(getMasterBankFolder() + filename, filename, true);
                    }
                }
            }

            @Override
            public void onSuccess(InputStream response) throws RemoteClient.FriendlyException {
                // Banks are reloaded before the caller's callback runs.
                core.mediaManager.reloadAllBanks();
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Makes the machine count as not downloaded in memory and drops its cached images. Files stay
     * on disk, and the stored preferences are not rewritten here.
     */
    public void resetMachine(SlotRuleSet slotMachine) {
        downloadedVersions.remove(slotMachine.id);
        invalidateMachineCachedAssets(slotMachine.id);
    }

    /**
     * Example: machine 7 gives lobby_icon_7, slot_logos/slot_logo_7 and slot_logos/slot_logo_bg_7.
     * Each is removed from both LRU caches, and the disk cache entry at images/<density>/<key>.png
     * is invalidated.
     */
    public void invalidateMachineCachedAssets(int machineId) {
        String path;

        for (String key : MACHINE_CACHED_ASSETS) {
            key = String.format(Locale.US, key, machineId);

            bitmapLruCache.remove(key);
            drawableLruCache.remove(key);

            path = String.format(Locale.US, "images/%s/%s.png", getStringDPI(), key);
            invalidateCacheContent(path, Bundle.EMPTY);
        }
    }

    /**
     * Returns null when the file is absent, whether or not the machine has a recorded version.
     */
    public File getDownloadedFile(String filename, int machineId) {
        File file = new File(getMachineFolder(machineId), filename);
        return file.exists() ? file : null;
    }

    /**
     * Builds the path only when the machine has a recorded version, and does not check that the
     * file exists, unlike getDownloadedFile.
     */
    public String getFilename(String filename, int machineId) {
        return downloadedVersions.containsKey(machineId) ?
                getMachineFolder(machineId) + filename :
                null;

    }

    /**
     * Without a recorded version, the JSON comes from a raw resource named assetName; otherwise it
     * comes from assetName.json in the machine folder. An unknown resource name gives id 0, which
     * openRawResource rejects with Resources.NotFoundException.
     */
    public <T extends Model> T getAssetModel(String assetName, int slotRuleSetId, Class<T> modelClass) throws IOException, JSONException, ModelException {
        InputStream inputStream;
        if (!downloadedVersions.containsKey(slotRuleSetId)) {
            // Load it from resources
            String packageName = core.getPackageName();
            int resId = core.getResources().getIdentifier(assetName, "raw", packageName);
            inputStream = core.getResources().openRawResource(resId);
        } else {
            inputStream = new FileInputStream(new File(getMachineFolder(slotRuleSetId), assetName + ".json"));
        }

        return Model.create(modelClass, new JSONObject(CharStreams.toString(new InputStreamReader(inputStream))));
    }

    /**
     * Reads from the machine folder when assetPackId has a recorded version, and otherwise from
     * machines/assetName in the packaged assets. An IOException or running out of memory yields
     * null.
     */
    public Drawable getAssetDrawable(String assetName, int assetPackId) {
        try {
            InputStream is = downloadedVersions.containsKey(assetPackId) ?
                    new FileInputStream(new File(getMachineFolder(assetPackId), assetName)) :
                    core.getAssets().open(MACHINE_FOLDER + "/" + assetName);
            return Drawable.createFromStream(is, assetName);
        } catch (OutOfMemoryError oome) {
            DebugLog.e(TAG, oome.toString());
            return null;
        } catch (IOException e) {
            DebugLog.e(TAG, e.toString());
            return null;
        }
    }

    public void setDrawable(final ImageView imageView, final String resource) {
        setDrawable(imageView, resource, 0);
    }

    /**
     * Tries a packaged drawable named after the last path segment, then the drawable cache, then
     * image bytes through getAssetBitmap. A nonzero defaultId is shown only when getAssetBitmap
     * returns false.
     */
    public void setDrawable(final ImageView imageView, final String resource, int defaultId) {
        // The tag holds the latest resource requested for this view, so a late callback for an
        // older request does not overwrite it.
        imageView.setTag(R.string.tag_asset_key, resource);
        String strippedResource;

        // Starting the search one character before the end skips a trailing slash. Example:
        // promos/banner_1 becomes banner_1, and a/b/ becomes b/.
        int lslash = resource.lastIndexOf("/", resource.length() - 2);
        if (lslash >= 0) {
            strippedResource = resource.substring(lslash + 1);
        } else {
            strippedResource = resource;
        }

        // getIdentifier returns 0 when no drawable has that name, which sends the lookup on to the
        // caches.
        int resId = core.getResources().getIdentifier(strippedResource, "drawable", core.getPackageName());
        if (resId != 0) {
            imageView.setImageResource(resId);
            return;
        }

        // Try to load it from cache
        Drawable cached = drawableLruCache.get(resource);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }

        // Either try to load the asset from the server
        // (and handle memory & async semantics)
        // Or load the default, if the asset could not be requested
        if (!getAssetBitmap
                (
                        resource,
                        new RemoteClient.Callback<byte[]>()
                        {
                            @Override
                            public void onSuccess(final byte[] inputStream) throws RemoteClient.FriendlyException
                            {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // 160 is the baseline density, so an unscaled DPI of 2.0 gives an
                                // inDensity of 320, against which the bitmap is scaled.
                                opts.inDensity = (int) (core.getUnscaledDPI() * 160f);
                                final BitmapDrawable drawable = new BitmapDrawable
                                        (
                                                core.getResources(),
                                                BitmapFactory.decodeByteArray(inputStream, 0, inputStream.length, opts)
                                        );

                                // Cached even when the view has moved on to another resource, so a
                                // later request for this resource hits the cache.
                                drawableLruCache.put(resource, drawable);

                                // Check if we're still waiting on #resource
                                if ((resource).equals(imageView.getTag(R.string.tag_asset_key))) {
                                    imageView.setImageDrawable(drawable);
                                }
                            }

                            // A failure after the request was issued leaves the view as it was.
                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                            }
                        }
                ) && defaultId != 0) {
            Drawable drawable = core.getResources().getDrawable(defaultId);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * On a cache hit, the callback runs synchronously and the method returns true. Otherwise it
     * returns whatever the inherited performBinaryRemoteCall returns, and setDrawable treats false
     * as a cue to show its default.
     */
    public boolean getAssetBitmap(final String resource, final RemoteClient.Callback<byte[]> callback) {
        byte[] bytes = bitmapLruCache.get(resource);

        if (resource.contains("promo")) {
            DebugLog.e("Getting resource: " + resource);
        }

        if (bytes != null) {
            try {
                // A FriendlyException thrown by the callback itself is turned into a failure on
                // that same callback.
                callback.onSuccess(bytes);
            } catch (RemoteClient.FriendlyException e) {
                callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
            }
            return true;
        }

        if (resource.contains("promo")) {
            DebugLog.e("Cache miss: " + resource);
        }

        // Example: prefix p, density hdpi and resource slot_logos/slot_logo_5 give
        // p/images/hdpi/slot_logos/slot_logo_5.png.
        String path = String.format(Locale.US, "%s/images/%s/%s.png", pathPrefix, getStringDPI(), resource);
        return performBinaryRemoteCall(path, Bundle.EMPTY, false, new RemoteClient.Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] inputStream) throws RemoteClient.FriendlyException {
                // The bytes are cached before the caller's callback runs, so they stay cached even
                // if that callback throws.
                bitmapLruCache.put(resource, inputStream);

                if (resource.contains("promo")) {
                    DebugLog.e("Finished fetch: " + resource);
                }

                callback.onSuccess(inputStream);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

        });
    }

    @Override
    protected String cacheName() {
        return "asset_cache";
    }

    @Override
    protected long cacheExpiry() {
        // 1000 * 60 * 60 * 24 * 7 is 604,800,000 milliseconds, which fits in an int before being
        // widened to long.
        return 1000 * 60 * 60 * 24 * 7; // 1 week
    }

    /**
     * Callbacks for a machine download; a listener that joins a running download receives the same
     * progress and final result as the first.
     */
    public interface AssetListener {
        void onUpgradeProgress(float progress);

        void onUpgradeSuccess();

        void onUpgradeFailure();
    }
}
