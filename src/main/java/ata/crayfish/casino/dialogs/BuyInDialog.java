/*
 * Lets the player pick a poker buy-in on a slider that runs from the rule set's minimum to its
 * maximum in steps of 50. create writes the PokerRuleSet as JSON into the fragment arguments, and
 * onCreateView parses it back, so the dialog can be rebuilt from its arguments alone. The amount
 * label and the OK button follow the slider through setBuyIn, which disables OK when the amount
 * exceeds the current user's balance. OK reports the chosen amount to the BuyinListener, and
 * Cancel or a cancel of the dialog reports onCancel.
 */
package ata.crayfish.casino.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import ata.common.widget.BaseDialogFragment;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.PokerRuleSet;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyInDialog extends BaseDialogFragment {
	private static final String TAG = BuyInDialog.class.getCanonicalName();
	private PokerRuleSet pokerRuleSet;
	
	/**
	 * The listener is optional; without one, both buttons just play their sound and close the
	 * dialog.
	 */
	public static abstract class BuyinListener {
		public abstract void onBuyInSelected(long buyIn);
		public abstract void onCancel();
	}

	private BuyinListener mListener;
	
	/**
	 * Size of one slider step in currency units; the slider's progress counts steps above
	 * minBuyIn.
	 */
	private int increment = 50;

	private static final String RULESET_KEY = "poker_rule_set";
	private Button btn_ok;
	private SeekBar buy_in_slider;
	private TextView buy_in_amount;
	private TextView buyin_min;
	private TextView buyin_max;
	
	private int soundBetChips;
	
	/**
	 * A conversion failure is rethrown unchecked, so a rule set that cannot be written as JSON
	 * fails here rather than when the view is built.
	 */
	public static BuyInDialog create(PokerRuleSet pokerRuleSet){
		Bundle args = new Bundle();
		
		try {
			args.putString(RULESET_KEY, pokerRuleSet.convertToJSON().toString());
		} catch (ModelException e) {
			throw new RuntimeException(e);
		}
		
		BuyInDialog dialog = new BuyInDialog();
		dialog.setArguments(args);
		return dialog;
	}
	
	public void setOnBuyInListener(BuyinListener listener){
		mListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_buy_in, container, false);
		
		try {
			// The rule set is parsed again on every view creation from the arguments set in
			// create; a JSON or model error ends in a RuntimeException.
			pokerRuleSet = Model.create(PokerRuleSet.class, 
					new JSONObject(getArguments().getString(RULESET_KEY)));
		} catch (ModelException e) {
			throw new RuntimeException(e);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setCanceledOnTouchOutside(true);

		btn_ok = (Button) v.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		buy_in_slider = (SeekBar) v.findViewById(R.id.sb_buy_in_slider);
		buy_in_amount = (TextView) v.findViewById(R.id.tv_buy_in_amount);
		buyin_min = (TextView) v.findViewById(R.id.tv_buyin_min);
		buyin_max = (TextView) v.findViewById(R.id.tv_buyin_max);
		
		// With equal bounds there is nothing to choose: the slider and its labels are hidden, the
		// computed max is 0 and the buy-in stays at minBuyIn.
		if (pokerRuleSet.minBuyIn == pokerRuleSet.maxBuyIn){
			buyin_min.setVisibility(View.GONE);
			buyin_max.setVisibility(View.GONE);
			buy_in_slider.setVisibility(View.GONE);
		}
		
		buyin_min.setText(String.format("$%s", pokerRuleSet.minBuyIn));
		buyin_max.setText(String.format("$%s", pokerRuleSet.maxBuyIn));
		
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int slider_val = buy_in_slider.getProgress();
				// Uses the same step-to-amount formula as setBuyIn. Example: step 9 with minBuyIn
				// 100 gives 9 * 50 + 100 = 550.
				long buy_in = slider_val * increment + (int)pokerRuleSet.minBuyIn;
				if(mListener != null)
					mListener.onBuyInSelected(buy_in);
				CasinoApplication.sharedApplication.mediaManager.startEventOneShot("BetFinal");
				dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onCancel();
				CasinoApplication.sharedApplication.mediaManager.playClick();
				dismiss();
			}
		});
		
		// Number of steps between the bounds. Example: minBuyIn 100 and maxBuyIn 1000 give (1000 -
		// 100) / 50 = 18. Integer division drops any remainder, so the top step lands below
		// maxBuyIn when the range is not a multiple of 50.
		buy_in_slider.setMax((int)(pokerRuleSet.maxBuyIn - pokerRuleSet.minBuyIn)/increment);
		// Starts at the middle step (18 / 2 = 9, which is 550 in the example above). The change
		// listener is not attached yet, so this plays no sound and the label and OK are set here.
		buy_in_slider.setProgress(buy_in_slider.getMax()/2);
		setBuyIn(buy_in_slider.getProgress() * increment + 
				(int)pokerRuleSet.minBuyIn);
		
		buy_in_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and programmatic changes alike, and the BuyIn sound plays on
                // every change.
                setBuyIn(progress * increment + 
                		(int)pokerRuleSet.minBuyIn);
                CasinoApplication.sharedApplication.mediaManager.startEventOneShot("BuyIn");
            }
        });
		
		return v;
	}
	
	/**
	 * An amount equal to the balance still enables OK; only a larger amount greys the label and
	 * disables the button.
	 */
	private void setBuyIn(int amount){
		buy_in_amount.setText(Integer.toString(amount));
        if (amount > ((CasinoApplication) core).currentUser.bankAccount.balance)
        {
            buy_in_amount.setTextColor(getResources().getColor(R.color.light_gray));
            btn_ok.setEnabled(false);
        } else
        {
            buy_in_amount.setTextColor(getResources().getColor(android.R.color.white));
            btn_ok.setEnabled(true);
        }
	}
	
	/**
	 * Also reports the dialog's own cancel event, so closing it without pressing a button still
	 * reaches the listener's onCancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(mListener != null)
			mListener.onCancel();
	}
}
