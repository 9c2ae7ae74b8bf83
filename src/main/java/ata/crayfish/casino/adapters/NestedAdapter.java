/*
 * Joins several child adapters end to end into one list. A global position maps to the first child
 * whose count it falls within, after subtracting the counts of the children before it. View types
 * are offset by the sum of the earlier children's type counts, so every child's types get distinct
 * global ids and ListView only recycles a view into the child that made it. notifyDataSetChanged
 * refreshes each child and gives it the parity of its first global row, so striped backgrounds
 * continue across child boundaries.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

public class NestedAdapter extends android.widget.BaseAdapter {
	/**
	 * Children must accept a parity so their stripes can start on either an odd or an even row.
	 */
	public static interface AlternatingBackgroundAdapter extends Adapter {
		void setParity(int parity);
	}

	private static final String TAG = NestedAdapter.class
			.getCanonicalName();

	protected Context context = null;
	protected List<AlternatingBackgroundAdapter> adapters = null;

	public NestedAdapter(Context context) {
		this.context = context;
		this.adapters = new ArrayList<AlternatingBackgroundAdapter>();
	}

	public void addAdapter(AlternatingBackgroundAdapter adapter) {
		adapters.add(adapter);
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (AlternatingBackgroundAdapter adapter : adapters) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (AlternatingBackgroundAdapter adapter : adapters) {
			total += adapter.getCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: child A has 3 items and 2 types, and child B has 5 items. Global position 4
		// becomes B's position 1, with type 2 plus B's own type. Negative or past-the-end
		// positions return -1, which matches Adapter.IGNORE_ITEM_VIEW_TYPE.
		int totalAdapterViewTypes = 0;
		
		for (AlternatingBackgroundAdapter adapter : adapters) {
			if (position < 0) {
				return -1;
			}
			if (position < adapter.getCount()) {
				return totalAdapterViewTypes + adapter.getItemViewType(position);
			}
			position -= adapter.getCount();
			totalAdapterViewTypes += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public Object getItem(int position) {
		for (AlternatingBackgroundAdapter adapter : adapters) {
			if (position < 0) {
				return null;
			}
			if (position < adapter.getCount()) {
				return adapter.getItem(position);
			}
			position -= adapter.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (AlternatingBackgroundAdapter adapter : adapters) {
			if (position < 0) {
				return -1;
			}
			if (position < adapter.getCount()) {
				return adapter.getItemId(position);
			}
			position -= adapter.getCount();
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (AlternatingBackgroundAdapter adapter : adapters) {
			if (position < 0) {
				return null;
			}
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			position -= adapter.getCount();
		}
		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		// Each child is notified before its count is read, so the parity uses current counts. A
		// child with 3 items starting at parity 0 gives the next child parity 1.
		int parity = 0;
		for (AlternatingBackgroundAdapter adapter : adapters) {
			if (adapter instanceof android.widget.BaseAdapter) {
				((android.widget.BaseAdapter)adapter).notifyDataSetChanged();
			}
			adapter.setParity(parity);
			parity = (parity + adapter.getCount()) % 2;
		}
		
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Invalidation only propagates; parities are not recomputed here.
		for (AlternatingBackgroundAdapter adapter : adapters) {
			if (adapter instanceof android.widget.BaseAdapter) {
				((android.widget.BaseAdapter)adapter).notifyDataSetInvalidated();
			}
		}
		super.notifyDataSetInvalidated();
	}
}
