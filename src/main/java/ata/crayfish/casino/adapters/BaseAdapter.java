package ata.crayfish.casino.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import ata.crayfish.casino.CasinoApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * We need to subclass ArrayAdapter for several reason:
 * 
 * 1. To provide a wrapper to clear().
 * 2. To obtain a reference to CasinoApplication (because almost every adapter needs it).
 * 3. To provide a addObjects() with a more desirable interface.
 */
public class BaseAdapter<T> extends ArrayAdapter<T> {
	/**
	 * A copy that is separate from ArrayAdapter's own list. Only the overridden methods below read
	 * or change it.
	 */
	protected List<T> objects;
	protected Context context;
	protected CasinoApplication core;
    
    public BaseAdapter(Context context, int resource, List<T> objects) {
    	super(context, resource, objects);
    	
    	this.context = context;
    	// A null list starts the adapter empty.
    	this.objects = objects==null ? new ArrayList<T>() : new ArrayList<T>(objects);
    	
    	core = CasinoApplication.sharedApplication;
    }
    
    /**
     * Add all objects, ignoring duplicates.
     * 
     * @param collection Collection of objects to add.
     */
    public void addObjects(List<T> collection) {
        // without using a hash set this has O(n*m)
        List<T> copy = new ArrayList<T>(collection);
        // Duplicates are found with equals() against items already present. Duplicates within the
        // collection itself are kept, and a null collection throws.
        copy.removeAll(objects);
        
        if (!copy.isEmpty()) {
            objects.addAll(copy);
            notifyDataSetChanged();
        }
    }
    
    @Override
	public final void add(T object) {
    	// Routed through addObjects so that adding an existing item does nothing.
    	addObjects(Collections.singletonList(object));
    }

    @Override
    public void remove(T object) {
        // Notifies even when the object was not present.
        objects.remove(object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public void clear() {
        objects.clear();
        notifyDataSetChanged();
    }
}
