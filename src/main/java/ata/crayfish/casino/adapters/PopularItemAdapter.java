/*
 * Shows popular items as cells with an icon, a currency symbol and a price, reusing recycled
 * views. Items with a positive pointsCost show the diamond icon and that cost; the others show the
 * chips icon and their cost.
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

import itembox.crayfish.x.R;

import java.util.List;

public class PopularItemAdapter extends BaseAdapter<Item> {
	private static final String TAG = PopularItemAdapter.class.getCanonicalName();
	
	private CasinoApplication core = CasinoApplication.sharedApplication;

	public PopularItemAdapter(Context context, List<Item> items) {
		super(context, R.layout.cell_popular_item, items);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_popular_item, parent, false);
		}
		
		ImageView itemIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
		ImageView currencyIcon  = (ImageView) convertView.findViewById(R.id.iv_currency_icon);
		TextView price = (TextView) convertView.findViewById(R.id.tv_price);

		Item item = getItem(position);
		// The icon is looked up by the key item_ followed by the id, with gift_box as the fallback
		// resource.
		core.assetManager.setDrawable(itemIcon, "item_" + item.id, R.drawable.gift_box);
		if (item.pointsCost > 0) {
			currencyIcon.setImageResource(R.drawable.diamond_ic);
			price.setText(Utility.formatDecimal(item.pointsCost, true, true));
		} else {
			currencyIcon.setImageResource(R.drawable.chips_ic);
			price.setText(Utility.formatDecimal(item.cost, true, true));
		}
		
		// The tag holds the item id as an Integer, replacing any earlier tag on a recycled cell.
		convertView.setTag(Integer.valueOf(item.id));
		return convertView;
	}
}
