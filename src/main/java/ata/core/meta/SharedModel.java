package ata.core.meta;

import android.os.SystemClock;
import android.view.View;

import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

/**
 * A model shared between objects in the same virtual machine.  Only one instance of the
 * model should ever exist for a given ID.  When an instance of the model is requested, even asynchronously,
 * the instance returned will be the same once loaded.
 */
public abstract class SharedModel extends JsonModel {
	public enum State {
		PLACEHOLDER,
		REFRESHING,
		LOADED
	}
	
	/**
	 * Length of time to be fresh in milliseconds.
	 */
	private static final long STALENESS = 30000;
	
	/**
	 * Maps the class to its corresponding map of integer to weak reference.
	 */
	private static ConcurrentMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>> sharedModels;
	
	static {
		sharedModels = new ConcurrentHashMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>>();
	}
	
	@NotJson
	private int id;
	@NotJson
	protected State state = State.PLACEHOLDER;
	@NotJson
	private long lastRefreshedTime;
	
	public SharedModel() {}

	/**
	 * Begin loading the model from the server.  When it is loaded, it notifies observers that it
	 * has changed.
	 */
	public abstract void loadFromServer();
	
	public final int getId() {
		return id;
	}
	
	public boolean isPlaceholder() {
		return state == State.PLACEHOLDER;
	}
	
	public boolean isLoading() {
		return state == State.PLACEHOLDER || state == State.REFRESHING;
	}
	
	public boolean isPresentable() {
		return state == State.LOADED || state == State.REFRESHING;
	}
	
	/**
	 * @return Returns true if the entry has passed its stale limit
	 */
	public boolean isStale() {
		// Only LOADED models go stale. elapsedRealtime does not follow wall-clock changes. For
		// example, loaded at 100000, stale after 130000.
		return state == State.LOADED && SystemClock.elapsedRealtime() > (lastRefreshedTime + STALENESS);
	}
	
	/**
	 * Tells the view whether it should be visibile.
	 */
	public int presentability() {
		return isPresentable() ? View.VISIBLE : View.GONE;
	}
	
	/**
	 * Tells the view whether it should show its progress bar.
	 */
	public int progressBarVisibility() {
		return isLoading() ? View.VISIBLE : View.GONE;
	}
	
	/**
	 * Gets a model, returning the shared instance if it exists.  If it does not exist, then a new
	 * instance is created and begins loading from the server.
	 */
	public static <E extends SharedModel> E get(Class<E> clazz, int id) throws ModelException {
		E model = lookup(clazz, id);
		// Locking the shared instance keeps two callers from both acting on the same placeholder
		// at once.
		synchronized (model) {
			if (model.isPlaceholder()) {
				model.loadFromServer();
			}
			return model;
		}
	}
	
	/**
	 * If the model is a placeholder, initialize it from the given JSON and treat it at loaded from the server.
	 */
	public static <E extends SharedModel> E loadFromJSON(Class<E> clazz, int id, JSONObject json) throws ModelException {
		E model = lookup(clazz, id);
		synchronized (model) {
			// Already loaded or refreshing instances keep their data. The JSON is ignored for
			// them.
			if (model.isPlaceholder()) {
				model.loadFromJSON(json);
				model.loadedSuccessfully();
			}
			return model;
		}
	}
	
	/**
	 * Returns a model instance for the given ID, placeholder or not.  This will be an empty instance
	 * for the first call, but will return the loaded data after it is finished loading.
	 */
	public static <E extends SharedModel> E getPlaceholder(Class<E> clazz, int id) throws ModelException {
		return lookup(clazz, id);
	}
	
	protected static <E extends SharedModel> E lookup(Class<E> clazz, int id) throws ModelException {
		// One map per concrete class. putIfAbsent makes concurrent first lookups agree on a single
		// map.
		ConcurrentMap<Integer, WeakReference<SharedModel>> map = sharedModels.get(clazz);
		if (map == null) {
			map = new ConcurrentHashMap<Integer, WeakReference<SharedModel>>();
			ConcurrentMap<Integer, WeakReference<SharedModel>> existingMap = sharedModels.putIfAbsent(clazz, map);
			if (existingMap != null) {
				map = existingMap;
			}
		}
		
		SharedModel model = null;
		try {
			WeakReference<SharedModel> modelRef = map.get(id);
			if (modelRef != null) {
				model = modelRef.get();
				// The referent was collected. A new instance is swapped in only if the entry still
				// holds the dead reference.
				if (model == null) {
					// We didn't get it, so update the reference safely.
					model = clazz.newInstance();
					model.id = id;
					WeakReference<SharedModel> newModelRef = new WeakReference<SharedModel>(model);
					if (!map.replace(id, modelRef, newModelRef)) {
						// If it didn't get replaced, we assume that a new instance was created in the meantime.
						// We just can't have two instances around.
						// The model that is returned must be the one in the map.
						model = map.get(id).get();
					}
				}
			}
			
			// With no entry, putIfAbsent stores exactly one thread's instance. The others adopt
			// the stored one.
			if (model == null) {
				model = clazz.newInstance();
				model.id = id;
				WeakReference<SharedModel> newModelRef = new WeakReference<SharedModel>(model);
				WeakReference<SharedModel> existingModelRef = map.putIfAbsent(id, newModelRef);
				
				if (existingModelRef != null) {
					model = existingModelRef.get();
					// The stored instance was collected between the put and the get, so a fresh
					// one takes its place.
					if (model == null) {
						model = clazz.newInstance();
						model.id = id;
						newModelRef = new WeakReference<SharedModel>(model);
						map.put(id, newModelRef);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new ModelException(ErrorMessage.MODEL_CREATION.getMessage(clazz), e);
		} catch (InstantiationException e) {
			throw new ModelException(ErrorMessage.MODEL_INSTANCE_CREATION.getMessage(clazz), e);
		}
		
		return (E) model;
	}
	
	protected void setState(State state) {
		// Observers are notified only on an actual change.
		if (state != this.state) {
			this.state = state;
			setChanged();
			notifyObservers();
		}
	}
	
	protected void loadedSuccessfully() {
		loadedSuccessfully(null);
	}
	
	/**
	 * This always notifies, even when already LOADED, and restarts the staleness window.
	 */
	protected void loadedSuccessfully(Object extra) {
		state = State.LOADED;
		lastRefreshedTime = SystemClock.elapsedRealtime();
		setChanged();
		if (extra != null) {
			notifyObservers(extra);
		} else {
			notifyObservers();
		}
	}

	/**
	 * The state is left unchanged. Observers receive the Failure as the notification argument.
	 */
	protected void failedToLoad(RemoteClient.Failure failure) {
		setChanged();
		notifyObservers(failure);
	}
	
	/**
	 * An inner class, bound to the model it fills. A ModelException from loadFromJSON propagates
	 * and skips failedToLoad.
	 */
	public class BackgroundCallback implements RemoteClient.Callback<JSONObject> {
		@Override
		public void onSuccess(JSONObject result) throws ModelException {
			SharedModel.this.loadFromJSON(result);
			SharedModel.this.loadedSuccessfully();
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			SharedModel.this.failedToLoad(failure);
		}
	}
	
	public BackgroundCallback backgroundCallback() {
		return new BackgroundCallback();
	}
}
