package ata.apekit.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import ata.core.meta.JSONObjects;
import ata.crayfish.casino.managers.AssetManager;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.fmod.FMOD;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MediaManager {
	public static final String TAG = MediaManager.class.getCanonicalName();

	/**
	 * This type indicates which type of audio callback was made
	 */
	public enum CallbackType {
		/**
		 * An invalid CallbackType. Returned for values that match no other type
		 */
		INVALID(-1),
		/**
		 * Indicates that the event has started
		 */
		STARTED(0),
		/**
		 * Indicates that the event has stopped
		 */
		STOPPED(1),
		/**
		 * Indicates that the event has restarted
		 */
		RESTARTED(5);

		private final int value;

		CallbackType(int value) {
			this.value = value;
		}

		/**
		 * Only 0, 1 and 5 map to a type. Any other value, for example 2, yields INVALID, which
		 * onAudioCallback ignores.
		 */
		public static CallbackType getByValue(int value) {
			if (value == STARTED.value)
				return STARTED;
			else if (value == STOPPED.value)
				return STOPPED;
			else if (value == RESTARTED.value)
				return RESTARTED;
			else
				return INVALID;
		}
	}

	/**
	 * Used to provide a stopping mode when an event is stopped
	 */
	public enum StopMode {
		/**
		 * Allow the event to fade out when stopped
		 */
		ALLOW_FADEOUT(0),
		/**
		 * Terminate the event immediately when the stop method is called
		 */
		IMMEDIATE(1);

		private final int value;

		StopMode(int value) {
			this.value = value;
		}
	}

	/**
	 * Events are referred to by a unique integer value. This number avoids conflicts with multiple
	 * instances of the same event. In some cases, only a single instance of the event is needed. For
	 * those situations, use this value to save yourself having to generate a unique instance identifier.
	 */
	public static final int DEFAULT_EVENT_INSTANCE_IDENTIFIER = 0;

	/**
	 * Receives the started, stopped and restarted notifications of an event instance
	 */
	public abstract static class Callback {
		public void onEventStarted(String guid, String eventPath, int eventInstance) {
		}

		public void onEventStopped(String guid, String eventPath, int eventInstance) {
		}

		public void onEventRestarted(String guid, String eventPath, int eventInstance) {
		}
	}

	/**
	 * Passed to onAudioCallback() when an audio callback event is received
	 */
	public static class AudioCallbackEvent {
		/**
		 * The type of callback event that was received
		 */
		public final CallbackType type;
		/**
		 * The guid of the event that this callback is for
		 */
		public final String eventGuid;
		/**
		 * The path of the event
		 */
		public final String eventPath;
		/**
		 * The instance identifier for the event instance that this callback is for
		 */
		public final int identifier;

		public AudioCallbackEvent(CallbackType type, String guid, String eventPath, int identifier) {
			this.type = type;
			this.eventGuid = guid;
			this.eventPath = eventPath;
			this.identifier = identifier;
		}
	}

	private static AssetManager assetManager = null;
	private static Context mContext = null;
	private boolean isInitialized = false;

	private HashMap<String, SparseArray<Long>> eventInstances = new HashMap<String, SparseArray<Long>>();
	private HashMap<String, SparseArray<Callback>> eventCallbacks = new HashMap<String, SparseArray<Callback>>();
	private HashMap<String, String> loadedAudioBankGuids;
	private HashMap<String, String> loadedAudioBankPaths;
	private ImmutableMap<String, String> eventAliases;

	private HandlerThread updateLoop = new HandlerThread("MediaManager");
	private Handler updateHandler = null;

	/**
	 * Attempts to load the event alias map, then initializes the FMOD library and the FMOD system
	 *
	 * @param context
	 *            The android context used to call this function
	 * @param assetManager
	 *            Provides the folder of downloaded banks
	 */
	public MediaManager(Context context, AssetManager assetManager) {
		MediaManager.assetManager = assetManager;
		try {
			// The maps are created first so they exist even if reading the alias resource throws.
			loadedAudioBankGuids = new HashMap<String, String>();
			loadedAudioBankPaths = new HashMap<String, String>();
			InputStream eventsInputStream = context.getResources().openRawResource(R.raw.audio_lookup);
			eventAliases = JSONObjects.buildImmutableMap(new JSONObject(CharStreams.toString(new InputStreamReader(eventsInputStream))), null, String.class, String.class);
		} catch (Exception e){}

		// FMOD.init must receive the context before init calls cFMODInit.
		FMOD.init(context);
		init(context);
	}

	private native void cFMODRelease();

	static {
		// This runs once when the class loads, so the libraries are present before any native
		// method is called.
		System.loadLibrary("fmod");
		System.loadLibrary("fmodstudio");
		System.loadLibrary("audio");

		mContext = null;
	}

   /**
	* Private native functions. They perform the same functions as the corresponding public methods,
	* but fill in required parameters that are not exposed to public functions to make encapsulation
	* easier. They should never be called directly.
	*/
	private native void cFMODInit(int samplingRate, int frameBufferSize);
	private native void cUpdate();
	private native void cUnloadBank(String guid, boolean unloadSampleData);
	private native void cMixerResume();
	private native void cMixerSuspend();
	private native String cLoadBank(String bankPath, boolean loadSampleData);
	private native void cLoadBankSampleData(String guid);
	private native void cStartEventOneShot(String path, float[] parameters);
	private native void cStartEventInstance(String path, int instanceIdentifier, float[] parameters, boolean trackDestroy);
	private native void cStopEventInstance(String path, int instanceIdentifier, int stopMode);
	private native void cLoadEventSampleData(String path);
	private native void cUnloadEventSampleData(String path);
	private native void cSetEventInstanceParameterByIndex(String path, int instanceIdentifier, int index, float value);
	private native void cSetEventInstanceParameterByName(String path, int instanceIdentifier, String name, float value);
	private native void cTriggerEventInstanceCueByIndex(String path, int instanceIdentifier, int index);
	private native void cTriggerEventInstanceCueByName(String path, int instanceIdentifier, String name);
	private native String cLookupGuid(String path);
	private native void cSetVcaFaderLevel(String path, float faderLevel);
	private native void cSetBusMute(String path, boolean mute);
	private native void cSetBusFaderLevel(String path, float faderLevel);
	private native void cSetBusPaused(String path, boolean paused);

   /**
	* Initializes the FMOD system and starts the update loop that calls into FMOD every 50 ms
	*/
	public void init(Context context){
		// The constructor already calls init, so later calls return here. This matters because a
		// HandlerThread can be started only once; a second start throws
		// IllegalThreadStateException.
		if (isInitialized) return;
		// mContext is static and keeps the first context seen across all instances.
		if(mContext == null)
			mContext = context;
		int samplingRate = getOptimalSampleRate(context);
		int frameBufferSize = getOptimalBufferSize(context);
		// Passing 0, 0 asks for the default sample rate and buffer size. While
		// isLowLatencyFeatureAvailable returns false, this else branch is always taken.
		if(isLowLatencyFeatureAvailable() && frameBufferSize > 0 && samplingRate > 0){
			cFMODInit(samplingRate, frameBufferSize);
		} else {
			cFMODInit(0, 0);
		}

		// The flag is set before the loop starts because the runnable checks it on every tick.
		// Clearing it stops the loop from rescheduling.
		isInitialized = true;
        updateLoop.start();
        // getLooper blocks until the update thread has prepared its looper.
        updateHandler = new Handler(updateLoop.getLooper());
        updateHandler.post(new Runnable() {
            @Override public void run() {
                if (!isInitialized)
                    return;

                cUpdate();
                // The runnable reschedules itself, so cUpdate runs every 50 ms on the update
                // thread rather than the main thread.
                updateHandler.postDelayed(this, 50);
            }
        });
    }

   /**
	* Checks that the device has low latency features. Currently it always returns false
	*/
	private boolean isLowLatencyFeatureAvailable() {
		return false;
	}

   /**
	* Returns the optimal sampling rate for the device. If the android version doesn't have low latency
	* features, it will return 0. This is okay, the default FMOD sampling rate will be used
	*/
	private int getOptimalSampleRate(Context context) {
		// AudioManager.getProperty is available from API 17. Older devices fall through to 0.
		if (Build.VERSION.SDK_INT >= 17) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			// The property is null when the device does not report it, which also gives 0.
			if (sampleRateString != null)
				return Integer.parseInt(sampleRateString);
		}
		return 0;
	}

   /**
	* Returns the optimal buffer size for the device. If the android version doesn't have low latency
	* features, it will return 0. This is okay, the default FMOD buffer size will be used
	*/
	private int getOptimalBufferSize(Context context) {
		if (Build.VERSION.SDK_INT >= 17) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			String bufferSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (bufferSizeString != null)
				return Integer.parseInt(bufferSizeString);
		}
		return 0;
	}

   /**
	* Converts the alias name of the event to one that matches with the actual path of the event
	*/
	private String getEventPath(String event) {
		// Names without an alias pass through unchanged, so callers may give either an alias or a
		// full event path.
		String temp = eventAliases.get(event);
		if (temp != null)
			return temp;
		else
			return event;
	}

   /**
	* Resumes the suspended sound mixer
	*/
	public void resumeMixer() {
		if (!isInitialized)
			return;
		cMixerResume();
	}

   /**
	* Suspends the sound mixer
	*/
	public void suspendMixer() {
		if (!isInitialized)
			return;
		cMixerSuspend();
	}

   /**
	* Loads the default banks, preferring copies in the master bank folder over the bundled assets
	*/
	public void loadInitialBanks(){

		// Banks load in array order, so the two master banks come before the others.
		String [] banks = new String[]{
			"MasterBank.strings.bank",
			"MasterBank.bank",

			"Ambience.bank",
			"Bonus_Games.bank",
			"Interface.bank",
			"Sea.bank",
			"Shades.bank"
		};

		String folder = assetManager.getMasterBankFolder();

		for (int i = 0; i < banks.length; i++){
			String bank = banks[i];
			// The path is built by plain concatenation, so getMasterBankFolder is expected to end
			// with a path separator.
			File file = new File(folder + bank);
			if (file.isFile()) {
				loadBank(folder + bank, bank, true);
			} else {
				// With no downloaded copy, the bank bundled in the APK assets is used.
				loadBank("file:///android_asset/audio/Desktop/" + bank, bank, true);
			}
		}
	}

	public void reloadAllBanks(){
		String folder = assetManager.getMasterBankFolder();
		// This iterates a snapshot, because loadBank rewrites entries in loadedAudioBankPaths
		// during the pass. Each entry is read as it was before reloading began.
		HashMap<String,String> copy = new HashMap<String, String>(loadedAudioBankPaths);
		for (Map.Entry<String,String> entry: copy.entrySet()){
			String filename = entry.getKey();
			String path = entry.getValue();
			File file = new File(folder + filename);
			// A copy in the master bank folder takes precedence and is force-reloaded over the
			// bank already loaded.
			if (file.isFile()) {
				loadBank(folder + filename, filename, true);
			} else {
				loadBank(path, filename, false);
			}
		}
	}

   /**
	* Loads an audio bank from the specified path and check to see if the loaded bank is being
	* tracked or not. If it is being tracked, unload the original bank first and load the new bank.
	* Also stores the path and guid of the bank
	*
	* @param filePath
	*            The platform-specific path to where the bank is located
	* @param filename
	*            The file name the bank is tracked by
	* @param ignoreMutex
	*            If true, an already loaded bank is unloaded and loaded again; if false, it is kept
	*/
	public void loadBank(final String filePath, final String filename, final boolean ignoreMutex) {
		// Calls made before init are ignored, and the tracking maps are left unchanged.
		if (!isInitialized)
			return;
		// A file name maps to at most one loaded bank. With ignoreMutex true, the old bank and its
		// sample data are unloaded before the new load. With false, the existing bank and its
		// recorded path are kept untouched.
		if (loadedAudioBankGuids.containsKey(filename)) {
			if (ignoreMutex) {
				cUnloadBank(loadedAudioBankGuids.get(filename), true);
			} else {
				return;
			}
		}
		// The bank is loaded with loadSampleData false. Sample data is brought in per event
		// through loadEventSampleData.
		String guid = cLoadBank(filePath, false);
		// Both maps share the file name key, so a bank reloaded from another folder replaces its
		// earlier path and guid.
		loadedAudioBankPaths.put(filename, filePath);
		loadedAudioBankGuids.put(filename, guid);
	}

	public void unloadBankByFileNameIfLoaded(String filename) {
		// This does nothing when the file name is not tracked.
		String guid = loadedAudioBankGuids.get(filename);
		if (guid != null) {
			unloadBank(guid, filename, true);
		}
	}

   /**
	* Unloads an audio bank to save on memory
	*
	* @param bankGuid
	*            The guid of the audio bank that is being unloaded
	*/
	public void unloadBank(String bankGuid, String filePath, boolean unloadSampleData) {
		if (!isInitialized)
			return;
		cUnloadBank(bankGuid, unloadSampleData);
		// The maps are keyed by the tracking file name given to loadBank, so filePath here must be
		// that name and not the full bank path. Otherwise the native bank is unloaded but its
		// entries stay.
		loadedAudioBankPaths.remove(filePath);
		loadedAudioBankGuids.remove(filePath);
	}

   /**
	* Plays a sound effect in one-shot mode with no extra information returned about it. This is
	* intended to be used for things such as button pushes and auto-remove events. This is to allow
	* events that can play multiple times at once without issue
	*
	* @param event
	*            The path or alias of the event
	* @param parameters
	*            The parameter values to set on the event before starting
	*/
	public void startEventOneShot(String event, float[] parameters) {
		if (!isInitialized)
			return;
		cStartEventOneShot(getEventPath(event), parameters);
	}

	public void startEventOneShot(String event) {
		// An empty array means no parameters are set before the event starts.
		startEventOneShot(event, new float[0]);
	}

   /**
	* Starts an instance of this event with an identifier. This allows the event to be
	* stopped before it is completed and for getting information about it
	*
	* @param event
	*            The path to the event
	* @param identifier
	*            A unique identifier for this event instance - If you are only going to make a single
	*            instance of the event, DEFAULT_EVENT_INSTANCE_IDENTIFIER must be used
	* @param parameters
	*            The parameter values to set on the event instance before starting
	* @param callback
	*            The Callback to link the event instance to. If you do not wish to enable
	*            callbacks, this field must be set to null
	*/
	public void startEventInstance(String event, int identifier, float[] parameters, Callback callback) {
		if (!isInitialized)
			return;
		String eventPath = getEventPath(event);
		// Destroy tracking is requested only when a callback is supplied.
		cStartEventInstance(eventPath, identifier, parameters, callback != null);

		if (callback != null) {
			String guid = cLookupGuid(eventPath);
			if (guid != null) {
				// Guids are upper-cased wherever they are stored or looked up, so keys match
				// whatever case the native side returns.
				guid = guid.toUpperCase();

				SparseArray<Callback> callbacks = eventCallbacks.get(guid);
				if (callbacks == null) {
					callbacks = new SparseArray<Callback>();
					eventCallbacks.put(guid, callbacks);
				}
				// There is one callback per guid and identifier. Starting again with the same
				// identifier replaces the earlier callback. Starting with a null callback leaves
				// any earlier one registered.
				callbacks.put(identifier, callback);
			}
		}
	}

   /**
	* Stops the event instance with this identifier and drops its callback
	*
	* @param event
	*            The path to the event
	* @param identifier
	*            The unique identifier placed on the instance
	* @param mode
	*            What mode to use when stopping the event (immediate or allow fade out)
	*/
	public void stopEventInstance(String event, int identifier, StopMode mode) {
		if (!isInitialized)
			return;
		String eventPath = getEventPath(event);
		// Here 0 lets the event fade out and 1 stops it immediately.
		cStopEventInstance(eventPath, identifier, mode.value);

		// The callback is dropped as soon as the stop is requested. A STOPPED notification
		// delivered afterwards finds no callback and is not dispatched.
		String guid = cLookupGuid(eventPath);
		if (guid != null) {
			guid = guid.toUpperCase();

			SparseArray<Callback> callbacks = eventCallbacks.get(guid);
			if (callbacks != null)
				callbacks.remove(identifier);
		}
	}
	
	public void playClick(){
		startEventOneShot("GeneralClick");
	}

   /**
	* Loads the sample data of an event
	*
	* @param event
	*            The event to load the sample data for
	*/
	public void loadEventSampleData(String event) {
		if (!isInitialized)
			return;
		cLoadEventSampleData(getEventPath(event));
	}

   /**
	* Unloads sample data for an event
	*
	* @param event
	*            The event to unload the sample data for
	*/
	public void unloadEventSampleData(String event) {
		if (!isInitialized)
			return;
		cUnloadEventSampleData(getEventPath(event));
	}

   /**
	* Sets the parameter of a playing event instance by its index
	*
	* @param event
	*            The path to the event
	* @param identifier
	*            The unique identifier placed on the instance
	* @param index
	*            The index of the parameter to set
	* @param value
	*            The parameter value to set
	*/
	public void setEventInstanceParameter(String event, int identifier, int index, float value) {
		if (!isInitialized)
			return;
		cSetEventInstanceParameterByIndex(getEventPath(event), identifier, index, value);
	}

   /**
	* Sets the parameter of a playing event instance by its name
	*
	* @param event
	*            The path to the event
	* @param identifier
	*            The unique identifier placed on the instance
	* @param name
	*            The name of the parameter to set
	* @param value
	*            The parameter value to set
	*/
	public void setEventInstanceParameter(String event, int identifier, String name, float value) {
		if (!isInitialized)
			return;
		cSetEventInstanceParameterByName(getEventPath(event), identifier, name, value);
	}

   /**
	* Triggers a cue for a playing event instance by its index
	*
	* @param event
	*            The path to the event
	* @param identifier
	*            The unique identifier placed on the instance
	* @param index
	*            The index of the cue to trigger
	*/
	public void triggerEventInstanceCue(String event, int identifier, int index) {
		if (!isInitialized)
			return;
		cTriggerEventInstanceCueByIndex(getEventPath(event), identifier, index);
	}

   /**
	* Triggers a cue for a playing event instance by its name
	*
	* @param event
	*            The path to the event
	* @param identifier
	*            The unique identifier placed on the instance
	* @param name
	*            The name of the cue to trigger
	*/
	public void triggerEventInstanceCue(String event, int identifier, String name) {
		if (!isInitialized)
			return;
		cTriggerEventInstanceCueByName(getEventPath(event), identifier, name);
	}

   /**
	* Stores the pointer to an event instance under its guid and identifier
	*/
	protected void storeEventInstancePointer(String guid, int identifier, long pointer) {
		// This uses the same upper-cased guid key scheme as the callback map.
		guid = guid.toUpperCase();

		SparseArray<Long> instances = eventInstances.get(guid);
		if (instances == null) {
			instances = new SparseArray<Long>();
			eventInstances.put(guid, instances);
		}
		instances.put(identifier, pointer);
	}

   /**
	* Retrieves a pointer to an event instance, or 0 if it is not tracked
	*/
	protected long getEventInstancePointer(String guid, int identifier) {
		guid = guid.toUpperCase();

		SparseArray<Long> instances = eventInstances.get(guid);
		if (instances != null)
			return instances.get(identifier, 0l);
		else
			return 0;
	}

   /**
	* Stops tracking the pointer of an event instance
	*/
	protected void removeEventInstance(String guid, int identifier) {
		guid = guid.toUpperCase();

		SparseArray<Long> instances = eventInstances.get(guid);
		if (instances != null)
			instances.remove(identifier);
	}

   /**
	* Sets the volume of one of the defined VCA faders
	*
	* @param path
	*            The path to the VCA fader
	* @param volume
	*            The level to set the fader to
	*/
	public void setVcaFaderLevel(String path, float volume) {
		if (!isInitialized)
			return;
		cSetVcaFaderLevel(path, volume);
	}

   /**
	* Sets the mute status of the specified bus
	*
	* @param path
	*            The path to the bus to mute or unmute
	* @param isMuted
	*            If true, the bus will be muted - if false, the bus will be unmuted
	*/
	public void setBusMute(String path, boolean isMuted) {
		if (!isInitialized)
			return;
		cSetBusMute(path, isMuted);
	}

   /**
	* Sets the volume level of the specified bus
	*
	* @param path
	*            The path to the bus to set the volume of
	* @param volume
	*            The value to set the bus's volume to
	*/
	public void setBusFaderLevel(String path, float volume) {
		if (!isInitialized)
			return;
		cSetBusFaderLevel(path, volume);
	}

   /**
	* Sets if the specific bus is paused or not
	*
	* @param path
	*            The path to the bus to pause or unpause
	* @param paused
	*            If true, the bus will be paused. If false, it will be unpaused
	*/
	public void setBusPaused(String path, boolean paused) {
		if (!isInitialized)
			return;
		cSetBusPaused(path, paused);
	}

	protected static void postCallback(final String guid, final String path, final int instanceIdentifier, final int callbackType) {
		Looper mainLooper = Looper.getMainLooper();
		CallbackType type = CallbackType.getByValue(callbackType);

		new Handler(mainLooper).post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void onAudioCallback(AudioCallbackEvent event) {
		// This is upper-cased to match the keys written in startEventInstance.
		String guid = event.eventGuid.toUpperCase();
		String path = event.eventPath;
		int instanceIdentifier = event.identifier;
		SparseArray<Callback> callbacks = eventCallbacks.get(guid);
		if (callbacks != null) {
			Callback callback = callbacks.get(instanceIdentifier);
			if (callback != null) {
				switch (event.type) {
					case STARTED:
						callback.onEventStarted(guid, path, instanceIdentifier);
						break;
					case STOPPED:
						callback.onEventStopped(guid, path, instanceIdentifier);
						break;
					case RESTARTED:
						callback.onEventRestarted(guid, path, instanceIdentifier);
						break;
					case INVALID:
						break;
				}
			}
		}
	}
}
