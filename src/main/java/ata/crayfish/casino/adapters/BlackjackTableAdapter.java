/*
 * Lists blackjack tables, one row per BlackjackRuleSet, showing its minimum bet and buy-in limits
 * with a chip image looked up by the rule set's id. addObjects keeps only active rule sets that
 * are not already present and re-sorts the list by ascending id, so rows are in id order after
 * each addition.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.models.blackjack.BlackjackRuleSet;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlackjackTableAdapter extends BaseAdapter<BlackjackRuleSet> {
	private Context context;
	
	public BlackjackTableAdapter(Context context, List<BlackjackRuleSet> objects) {
		super(context, R.layout.cell_card_game, objects);
		this.context=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v=convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_card_game, parent, false);            
            // The shared card-game layout's poker chip texts are hidden once at inflation;
            // recycled rows keep them hidden.
            v.findViewById(R.id.tv_poker_chip_value_big).setVisibility(View.GONE);
            v.findViewById(R.id.tv_poker_chip_value_small).setVisibility(View.GONE);
        }
        BlackjackRuleSet rule=getItem(position);
        
        ((TextView)(v.findViewById(R.id.tv_blackjack_chip_value))).setText("$"+Utility.formatDecimal(rule.getMinBet(), true, true).toUpperCase());
        ((TextView)(v.findViewById(R.id.tv_min_bet))).setText("$"+Utility.formatDecimal(rule.getMinBet(), true, true));
        ((TextView)(v.findViewById(R.id.tv_min_buyin))).setText("$"+Utility.formatDecimal(rule.getMinBuyIn(), true, true));
        ((TextView)(v.findViewById(R.id.tv_max_buyin))).setText("$"+Utility.formatDecimal(rule.getMaxBuyIn(), true, true));
        
        ImageView icon = (ImageView)v.findViewById(R.id.iv_icon);
        
        // The drawable name is built from the id (id 3 gives "bj_chip3"); getIdentifier returns 0
        // when no such drawable exists.
        int resourceId = context.getResources().getIdentifier("bj_chip"+rule.getId(), "drawable", context.getPackageName());
        icon.setImageResource(resourceId);
        
        return v;
	}
	
	@Override
	public void addObjects(List<BlackjackRuleSet> collection) {
		if (collection==null) {
			return;
		}
		
		boolean added=false;
		
		for(BlackjackRuleSet r : collection) {
			// Duplicates are found with equals through contains, and inactive rule sets are
			// dropped.
			if (!objects.contains(r) && r.isActive()) {
				objects.add(r);
				added=true;
			}
		}
		
		if (added) {
			// sort in ascending order of id
			Collections.sort(objects, new Comparator<BlackjackRuleSet>() {
				@Override
			    public int compare(BlackjackRuleSet o1, BlackjackRuleSet o2) {
			    	if (o1.getId() < o2.getId()) {
			    		return -1;
			    	} else if (o1.getId() == o2.getId()) {
			    		return 0;
			    	} else {
			    		return 1;
			    	}
			    }
			});		

	        // Listeners are notified only when the list actually changed.
	        notifyDataSetChanged();
		}
	}
}
