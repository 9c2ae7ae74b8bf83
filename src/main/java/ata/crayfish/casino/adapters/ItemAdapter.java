/*
 * Lists Items under sticky headers grouped by sortType, keeping only items whose sortType is 1 to
 * 5 both at construction and in addObjects. Each row shows the item's icon, loaded from "item_"
 * plus its id with a gift box fallback, its uppercased name and description, and a price in points
 * with a diamond icon when pointsCost is positive, otherwise in chips. The header id is the
 * sortType, and addObjects sorts by sortType then sortIndex so each group stays contiguous under
 * one header.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Item;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ItemAdapter extends BaseAdapter<Item> implements StickyListHeadersAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = ItemAdapter.class.getCanonicalName();
	
	/**
	 * Inclusive range: sortType 1 or 5 passes, 0 or 6 is dropped.
	 */
	private static Predicate<Item> displayedItems = new Predicate<Item>() {
		@Override
		public boolean apply(Item input) {
			return input.sortType >= 1 && input.sortType <= 5;
		}
	};
	
	private CasinoApplication core;
	
	public ItemAdapter(Context context, List<Item> itemList) {
		// The filtered items go into a new list, so the caller's list is left as it was and later
		// additions go only to this adapter's copy.
		super(context, R.layout.cell_item, Lists.newArrayList(Iterables.filter(itemList, displayedItems)));
		core = CasinoApplication.sharedApplication;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once at inflation and cached in a ViewHolder on the tag; reused rows
		// read the holder back instead of searching again.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_item, parent, false);
			holder = new ViewHolder();
			
			holder.itemIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.tv_item_name);
			holder.descLabel = (TextView) convertView.findViewById(R.id.tv_item_desc);
			holder.currencyIcon = (ImageView) convertView.findViewById(R.id.iv_currency_icon);
			holder.priceLabel = (TextView) convertView.findViewById(R.id.tv_price);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Item item = getItem(position);
		core.assetManager.setDrawable(holder.itemIcon, "item_" + item.id, R.drawable.gift_box_large);
		holder.nameLabel.setText(item.name.toUpperCase());
		holder.descLabel.setText(item.description.toUpperCase());
		// Points take precedence: pointsCost 50 with cost 1000 shows a diamond and 50, while
		// pointsCost 0 with cost 1000 shows chips and 1000.
		if (item.pointsCost > 0) {
			holder.currencyIcon.setImageResource(R.drawable.diamond_ic);
			holder.priceLabel.setText(Utility.formatDecimal(item.pointsCost, true, true));
		} else {
			holder.currencyIcon.setImageResource(R.drawable.chips_ic);
			holder.priceLabel.setText(Utility.formatDecimal(item.cost, true, true));
		}
		
		return convertView;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.header_item, parent, false);
		}
		
		TextView label = (TextView) convertView.findViewById(R.id.tv_label);
		label.setText(Item.getTypeString(getItem(position).sortType).toUpperCase());
		
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getItem(position).sortType;
	}
	
	@Override
	public void addObjects(List<Item> items) {
		boolean contentChanged = false;
		for (Item item : items) {
			// Skips items already present or outside the displayed sortType range.
			if (!objects.contains(item) && displayedItems.apply(item)) {
				objects.add(item);
				contentChanged = true;
			}
		}
		if (contentChanged) {

			// Sorting happens only after an addition; the constructor does not sort, so its input
			// order is shown until addObjects adds a new item.
			Collections.sort(objects, new Comparator<Item>() {
				@Override
				public int compare(Item lhs, Item rhs) {
					int res;
					if (lhs.sortType < rhs.sortType) {
						res = -1;
					} else if (lhs.sortType > rhs.sortType) {
						res = 1;
					} else {
						// Ties on sortType fall back to sortIndex: type 1 index 9 comes before
						// type 2 index 3, which comes before type 2 index 7.
						res = ((Integer) lhs.sortIndex).compareTo(rhs.sortIndex);
					}
					return res;
				}
			});
			notifyDataSetChanged();
		}
	}
	
	private static class ViewHolder {
		ImageView itemIcon;
		TextView nameLabel;
		TextView descLabel;
		ImageView currencyIcon;
		TextView priceLabel;
	}
}
