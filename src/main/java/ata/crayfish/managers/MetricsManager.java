/*
 * Reports named usage events to the server. Once enabled, it limits selected events to a single
 * report across app sessions, remembering both the enable flag and each reported key in private
 * SharedPreferences.
 */
package ata.crayfish.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

public class MetricsManager extends BaseRemoteManager {
	private final static String ONESHOT_KEY = "metrics_enable_oneshot";

	private final SharedPreferences prefs;
	/**
	 * Loaded from preferences in the constructor so the setting survives restarts.
	 */
	private boolean enableOneShot;
	
    public MetricsManager(Client client) {
        super(client);
        prefs = ATAApplication.sharedApplication.getSharedPreferences("MetricsManager",
        		Context.MODE_PRIVATE);
        enableOneShot = prefs.getBoolean(ONESHOT_KEY, false);
    }
    
    /**
     * Enables events that are only pinged once, even across multiple app sessions.
     */
    public void enableOneShotEvents() {
    	enableOneShot = true;
    	prefs.edit().putBoolean(ONESHOT_KEY, true).commit();
    }
    
    /**
     * Record/count an event
     * 
     * @param key event name
     */
    public void pingEvent(String key) {
        Bundle params = new Bundle();
        params.putString("key", key);
        // The call is made without a caller callback, so no one is told whether it succeeded.
        client.performRemoteCall("game/metrics/android/event/", params, new VoidCallback(null));
    }
    
    public void pingEvent(int eventStringId) {
    	pingEvent(ATAApplication.sharedApplication.getString(eventStringId));
    }
    
    public void pingEventOnce(int eventId) {
    	if (!enableOneShot)
    		return;
    	
    	final String key = ATAApplication.sharedApplication.getString(eventId);
    	// Locking prefs stops two threads from both pinging before the key is saved. The key is
    	// stored under its own name, and only its presence is checked.
    	synchronized (prefs) {
	    	if (prefs.getString(key, null) == null) {
	    		pingEvent(key);
	    		prefs.edit().putString(key, key).commit();
	    	}
    	}
    }
}
