/*
 * Shows the group info box, whose main dynamic text is the happy hour multiplier currently in
 * effect. The multiplier is computed once in onCreate from HappyPeriod.defaultMultiplier and any
 * active sale. The exit button and a touch outside the dialog both cancel it.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.Sale;

import itembox.crayfish.x.R;

public class GroupInfoDialog extends Dialog
                            implements DialogInterface.OnCancelListener {

  private static final String TAG = GroupInfoDialog.class.getCanonicalName();

  private CasinoApplication core;
  private TextView happyHourMultiplier;

  public GroupInfoDialog(Context context) {
    super(context, R.style.AppTheme_ProfileModal);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_group_info);

    View.OnClickListener l = new View.OnClickListener() {
      public void onClick(View v) {
        cancel();
      }
    };

    findViewById(R.id.btn_exit).setOnClickListener(l);

    happyHourMultiplier = (TextView) findViewById(R.id.tv_group_infobox_happy_hour_multiplier);
    core = CasinoApplication.sharedApplication;
    double defaultMultiplier = HappyPeriod.defaultMultiplier;
    Sale sale = core.sale;
    // The sale's happyPeriodModifier applies only when a sale exists and is on; otherwise the
    // factor is 1.0.
    double currentHHMultiplier = (sale != null && sale.isOnSale()) ? core.sale.happyPeriodModifier : 1.0;
    // Rounded to a whole number for display. For example, a default of 2 with a modifier of 1.5
    // shows 3, and with no sale it shows 2.
    int displayedMultiplier = (int)Math.round(defaultMultiplier * currentHHMultiplier);
    happyHourMultiplier.setText(String.format(getContext().getString(R.string.group_infobox_happy_hour_teaser_2),
                                displayedMultiplier));
    setCanceledOnTouchOutside(true);
  }

  @Override
  public void onCancel(DialogInterface dialog) {}
}
