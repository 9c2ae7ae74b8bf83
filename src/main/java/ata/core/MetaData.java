package ata.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * 
 * The convenience class to store metadata (application-specific ints, strings, 
 * booleans etc in the manifest.
 * 
 * 
 */

public class MetaData {

	ApplicationInfo info;
	private final Resources res;

	/**
	 * 
	 * @param context
	 *            application's context that metadata is requested for
	 */
	public MetaData(Context context) {
		this.res = context.getResources();
		try {
			// Without GET_META_DATA, info.metaData is null and every getter below would throw.
			this.info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package name should always resolve, so this is turned into an
			// unchecked error.
			throw new IllegalStateException("core.getPackageName() doesn't exist!?");
		}
	}

	// region
	// for each metadata that we need extract, a method pair is defined. one
	// contains the key used to extract the metadata,
	// and the other performs the extraction. 'tag_*' should
	// be defined in the application and will point to a key
	// for metadata tags defined in the manifest's meta-data tags. 
	public String serverUrl() {
		// Manifest keys come from string resources, so they can be renamed without code changes.
		// If the manifest has no meta-data at all, info.metaData is null and these calls throw.
		String tag = res.getString(R.string.tag_server_url);
		// A missing key returns null here, 0 from getInt and false from getBoolean.
		return info.metaData.getString(tag);
	}
 
	public int serverPort() {
		String tag = res.getString(R.string.tag_server_port);
		// The port must be stored as an integer. A string value reads as 0.
		return info.metaData.getInt(tag);
	}
 
	public String mediaUrl() {
		String tag = res.getString(R.string.tag_media_url);
        return info.metaData.getString(tag);
	} 
	
	public String realm() {
		String tag = res.getString(R.string.tag_realm);
        return info.metaData.getString(tag);
	}

	public String techtreeVersion() {
		String tag = res.getString(R.string.tag_techtree_version);
		// ATAApplication parses this value as an int. A plain numeric manifest value is stored as
		// an integer, so the value is read whatever its type and turned into a string.
		Object value = info.metaData.get(tag);
		return value == null ? null : String.valueOf(value);
	}

	public boolean useTechTreeDatabase() {
		String tag = res.getString(R.string.tag_use_techtree_db);
		// A missing key means the database is not used.
		return info.metaData.getBoolean(tag);
	}

	public String gPlayKey() {
		String tag = res.getString(R.string.tag_gplay_key);
		return info.metaData.getString(tag);
	}

	public String gcmSenderId() {
		String tag = res.getString(R.string.tag_gcm_sender_id);
		return info.metaData.getString(tag);
	}

	public String facebookAppId() {
		String tag = res.getString(R.string.tag_facebook_app_id);
		return info.metaData.getString(tag);
	}

	public String crashlyticsApiKey() {
		String tag = res.getString(R.string.tag_crashlytics_api_key);
		return info.metaData.getString(tag);
	}
	// endregion

}
