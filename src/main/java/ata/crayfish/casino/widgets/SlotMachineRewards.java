/*
 * Displays up to three reward amounts in text views inflated from a fixed layout. setRewards fills
 * each view by index from the given list, formatting values with Utility.formatDecimal, and writes
 * "0" to any view the list does not reach or to all three when the list is null.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

import java.util.List;

public class SlotMachineRewards extends LinearLayout {

	private static final int NUM_REWARDS = 3;
	TextView rewardTextViews[] = new TextView[NUM_REWARDS];
	
	public SlotMachineRewards(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_slot_machine_rewards, this);
	
		rewardTextViews[0] = (TextView) findViewById(R.id.tv_reward_amount_1);
		rewardTextViews[1] = (TextView) findViewById(R.id.tv_reward_amount_2);
		rewardTextViews[2] = (TextView) findViewById(R.id.tv_reward_amount_3);	
	}	
	
	public void setRewards(List<Integer> rewards) {
		for (int i = 0; i < NUM_REWARDS; i++) {
			// A list of one value fills the first view and sets the other two to "0"; entries past
			// the third are ignored.
			if (rewards != null && i < rewards.size()) {
				rewardTextViews[i].setText(Utility.formatDecimal(rewards.get(i).intValue(), true, 5, 2));
			}
			else {
				rewardTextViews[i].setText("0");
			}
		}
	}
	
}
