/*
 * Subscribes the fragment to java.util.Observable sources and passes their notifications to
 * Observes callbacks kept for each source. observe works only between onResume and onPause;
 * onPause unsubscribes from every source and clears the callbacks, so subclasses must call observe
 * again after each resume. update sends a RemoteClient.Failure payload to onFailure and anything
 * else, null included, to onUpdate. Every access to the map synchronizes on it, because
 * notifyObservers calls update on the caller's thread.
 */
package ata.core.activity;

import ata.core.clients.RemoteClient;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ObserverFragment extends Injector.InjectorFragment implements Observer {
	
	private static final String TAG = ObserverFragment.class.getCanonicalName();
	
	/**
	 * Compares keys by identity, so sources that are equal but distinct get separate callback
	 * sets.
	 */
	private final IdentityHashMap<Observable, Set<Observes<? extends Observable>>> currentlyObserving = new IdentityHashMap<Observable, Set<Observes<? extends Observable>>>();
	
	
	protected void observe(Observable observable, Observes<? extends Observable> observes){
		// Until the first onResume, and again after onPause, these calls do nothing.
		if(isPaused()){
			return;
		}
		synchronized(currentlyObserving){
			Set<Observes<? extends Observable>> set = currentlyObserving.get(observable);
			if(set == null){
				set = new HashSet<Observes<? extends Observable>>();
			}
			// Adding the same callback a second time changes nothing.
			if(!set.contains(observes)){
				currentlyObserving.put(observable, set);
				set.add(observes);
				observable.addObserver(this);
			}
		}
	}
	
	protected void stopObserving(Observable observable){
		synchronized (currentlyObserving) {
			observable.deleteObserver(this);
			currentlyObserving.remove(observable);
		}
	}
	
	@Override
	public void onPause() {
		synchronized (currentlyObserving) {
			for(Map.Entry<Observable, Set<Observes<? extends Observable>>> entry : currentlyObserving.entrySet()){
				entry.getKey().deleteObserver(this);
			}
			currentlyObserving.clear();
		}
		super.onPause();
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void update(Observable observable, Object data) {
		synchronized (currentlyObserving) {
			Set<Observes<? extends Observable>> set = currentlyObserving.get(observable);
			// A source that was removed but still notifies reaches this branch and is ignored.
			if(set == null) return;
			for(final Observes observes : set){
				if( data == null || !(data instanceof RemoteClient.Failure)){
					observes.onUpdate(observable, data);
				}else{
					observes.onFailure((RemoteClient.Failure) data);
				}
			}
		}
	}
	
	/**
	 * Inner class, so each callback belongs to one fragment instance.
	 */
	public abstract class Observes<T extends Observable>{
		public abstract void onUpdate(T observable, Object data);
		public void onUpdate(T observable) {
			onUpdate(observable, null);
		}
		
		public abstract void onFailure(RemoteClient.Failure failure);
	}
}
