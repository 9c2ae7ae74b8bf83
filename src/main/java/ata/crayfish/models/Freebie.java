package ata.crayfish.models;

import ata.core.meta.Model;
import ata.crayfish.CrayfishApplication;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Freebie times are server-clock seconds held as ints and compared with getCurrentServerTime().
 */
public class Freebie extends Model {

    /*******************
     * STATIC
     *******************/

    public static final int FREEBIE_STATUS_WAITING = 0;
    public static final int FREEBIE_STATUS_PARTIAL = 1;
    public static final int FREEBIE_STATUS_FULL = 2;

    /*******************
     * INTERFACES
     *******************/

    public static interface FreebieListener {
        public void updateFreebie();
    }

    /*******************
     * FIELDS
     *******************/

    public int nextFreebieStartTime;
    public int nextFreebieCollectTime;
    public int nextFreebieMaxTime;
    public long nextFreebieMaxAmount;
    public boolean isBoostedFreebie;
    
    public Set<FreebieListener> listeners;

    /*******************
     * METHODS
     *******************/

    /**
     * Sets properties from the JSON.
     * 
     * @param json
     */
    public void updateFromJson(JSONObject json) throws JSONException{
    	
        if (json.has("next_freebie_collect_time")) {
            nextFreebieCollectTime = json.getInt("next_freebie_collect_time");
        }
        
        if (json.has("next_freebie_start_time")) {
            nextFreebieStartTime = json.getInt("next_freebie_start_time");
        }
        
        if (json.has("next_freebie_max_amount")) {
            nextFreebieMaxAmount = json.getLong("next_freebie_max_amount");
        }
        
        if (json.has("next_freebie_max_time")) {
            nextFreebieMaxTime = json.getInt("next_freebie_max_time");
        }

        // Listeners hear only when the boosted flag is present, after all the time fields above
        // are applied. Creating the empty set here keeps the loop safe.
        if (json.has("is_boosted_freebie")) {
            isBoostedFreebie = json.getBoolean("is_boosted_freebie");
            
            if(listeners == null){
            	listeners = new HashSet<Freebie.FreebieListener>();
            }
            
            for(FreebieListener listener: listeners){
            	listener.updateFreebie();
            }
        }
    }

    /**
     * Returns the current status of this freebie. The status is measured by
     * considering the current time and the status fields of this.
     */
    public int getFreebieStatus() {
        // Checked from FULL downward, so FULL wins once max time passes, whatever the collect
        // time.
        int currentTime = CrayfishApplication.sharedApplication.getCurrentServerTime();

        if (currentTime >= nextFreebieMaxTime) {
            return FREEBIE_STATUS_FULL;
        }

        else if (currentTime >= nextFreebieCollectTime) {
            return FREEBIE_STATUS_PARTIAL;
        }

        else {
            return FREEBIE_STATUS_WAITING;
        }
    }

    /**
     * Returns the amount of chips a user will receive should he collect this
     * {@link Freebie} now. The amount is based on the time of the call.
     */
    public long getCollectionAmount() {
        // Example: a max amount of 1000 at 0.25 completion gives 250. The cast drops any fraction.
        return (long) (nextFreebieMaxAmount * getCompletionPercentage());
    }

    /**
     * Returns the current completion percentage of this {@link Freebie}.
     * 1.0f is completed.
     */
    public float getCompletionPercentage() {
        // Linear from start to max time, capped at 1.0. Example: start 1000, max 1600, now 1150
        // gives 150/600 = 0.25. Max time must be after start time, since equal times divide by
        // zero in float.
        int currentTime = CrayfishApplication.sharedApplication.getCurrentServerTime();

        // ensure this is not negative
        if (currentTime < nextFreebieStartTime) {
            return 0.0f;
        }

        return Math.min(1.0f,
                (float) (currentTime - nextFreebieStartTime)
                        / (nextFreebieMaxTime - nextFreebieStartTime));
    }

    /**
     * Returns the number of seconds remaining until the partial freebie amount
     * is received. If this amount has already been received, 0 is returned.
     */
    public int getSecondsUntilPartial() {
        // Clamped to 0 once the collect time has passed.
        return Math.max(0, nextFreebieCollectTime
                - CrayfishApplication.sharedApplication.getCurrentServerTime());
    }

    /**
     * Returns the number of seconds remaining until the full freebie amount is
     * received. If this amount has already been received, 0 is returned.
     */
    public int getSecondsUntilFull() {
        return Math.max(0, nextFreebieMaxTime - CrayfishApplication.sharedApplication.getCurrentServerTime());
    }
    
    /**
     * Returns false for null or for a listener already registered.
     */
    public boolean addFreebieListener(FreebieListener listener){
    	
    	if(listener == null){
    		return false;
    	}
    	
    	if(listeners == null){
    		listeners = new HashSet<FreebieListener>();
    	}
    	
    	return listeners.add(listener);
    }
    
    public boolean removeFreebieListener(FreebieListener listener){
    	// False when nothing is registered yet or the listener is not present.
    	return listeners != null && listeners.remove(listener);
    }
}
