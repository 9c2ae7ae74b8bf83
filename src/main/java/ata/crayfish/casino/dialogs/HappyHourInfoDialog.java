/*
 * Offers the group happy hour purchase. Members of a group see a price button backed by a store
 * product and a countdown while happy hour runs; everyone else sees a join-group button that opens
 * the group lobby. updateButtons rebuilds this state, and it runs on create, whenever a group or
 * happy period update arrives, and when the countdown ends. The dialog listens for those updates
 * only between show() and cancel().
 */
package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

import java.util.List;

public class HappyHourInfoDialog extends Dialog implements LoginUser.GroupUpdateListener {

  private static final String TAG = HappyHourInfoDialog.class.getCanonicalName();

  private CasinoApplication core;

  private RelativeLayout happyHourTimerContainer;
  private ProgressBar loadingIndicator;
  private TextView happyHourTimerText;
  private TextView happyHourMultiplier;
  private Button happyHourPurchaseButton;

  private CrayfishProduct happyHourProduct;

  private Activity activity;

  /**
   * Only one countdown runs at a time; setTimer cancels the previous one before creating a new
   * one.
   */
  private CountDownTimer happyHourTimer;

  public HappyHourInfoDialog(Activity activity) {
    super(activity, R.style.AppTheme_ProfileModal);
    this.activity = activity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    core = CasinoApplication.sharedApplication;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_happy_hour_info);

    happyHourPurchaseButton = (Button) findViewById(R.id.btn_happy_hour_purchase);
    loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator_happy_hour);
    happyHourTimerContainer = (RelativeLayout) findViewById(R.id.rl_happy_hour_timer);
    happyHourTimerText = (TextView) findViewById(R.id.tv_group_happy_hour_timer);
    happyHourMultiplier = (TextView) findViewById(R.id.tv_diamonds_happy_hour_multiplier);

    findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancel();
      }
    });

    // Needs core and every view above to be bound, because it reads the current user and updates
    // the button, spinner and timer views.
    updateButtons();
    setCanceledOnTouchOutside(true);
  }

  private void updateButtons() {
    // Only non-pending group members get the purchase path; pending members and non-members get
    // the join-group button.
    if (core.currentUser.isNonPendingMemberOfUserGroup()) {
      // The button stays disabled with the spinner showing until a product price is known.
      loadingIndicator.setVisibility(View.VISIBLE);
      happyHourPurchaseButton.setEnabled(false);
      happyHourPurchaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          loadingIndicator.setVisibility(View.VISIBLE);
          happyHourPurchaseButton.setEnabled(false);
          core.androidStoreManager.purchase(activity, happyHourProduct, purchaseCallback);

        }
      });

      // The product is fetched only once; later calls reuse the cached product and just refresh
      // the price text.
      if (happyHourProduct == null) {
        // 8 is the store's product category for happy hour products
        core.androidStoreManager.getProducts(8, getProductCallback);
      } else {
        setButtonPrice();
      }
    } else {
      happyHourTimerContainer.setVisibility(View.GONE);
      loadingIndicator.setVisibility(View.GONE);
      happyHourPurchaseButton.setEnabled(true);
      happyHourPurchaseButton.setText(R.string.join_group);
      happyHourPurchaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (activity instanceof MainActivity)
            ((MainActivity)activity).showGroupLobby();
          cancel();
        }
      });
    }

    // Uses the same sale-adjusted, rounded multiplier as the group info dialog.
    double defaultMultiplier = HappyPeriod.defaultMultiplier;
    Sale sale = core.sale;
    double currentHHMultiplier = (sale != null && sale.isOnSale()) ? core.sale.happyPeriodModifier : 1.0;
    int displayedMultiplier = (int)Math.round(defaultMultiplier * currentHHMultiplier);
    happyHourMultiplier.setText(String.format(getContext().getString(R.string.group_infobox_happy_hour_teaser_2), displayedMultiplier));

    // Runs on every call, so the countdown is restarted or hidden to match the user's current
    // state.
    setTimer();
  }

  private void setTimer() {
    if (happyHourTimer != null) {
      happyHourTimer.cancel();
    }
    // The countdown appears only for a non-pending group member whose happy hour is active.
    if (core.currentUser.isNonPendingMemberOfUserGroup() && core.currentUser.isHappyHourActive()) {
      happyHourTimerContainer.setVisibility(View.VISIBLE);


      // remainingTime() is multiplied by 1000 for the timer's milliseconds, and the timer ticks
      // once per second.
      happyHourTimer = new CountDownTimer(core.currentUser.happyPeriod.remainingTime()*1000, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
          if (core != null && core.currentUser != null && happyHourTimerText != null) {
            // Reads remainingTime() on each tick instead of millisUntilFinished, so the text
            // follows the happy period as it is now.
            happyHourTimerText.setText(Utility.formatHHMMSS(core.currentUser.happyPeriod.remainingTime()));
          } else {
            cancel();
          }
        }

        @Override
        public void onFinish() {
          // When time runs out, the button and timer state is rebuilt, which hides the countdown
          // if happy hour has ended.
          updateButtons();
        }
      };
      happyHourTimer.start();
    } else {
      happyHourTimerContainer.setVisibility(View.GONE);
    }
  }
  /**
   * Picks the first product with a positive groupHappyPeriod. If none matches, it logs, shows a
   * toast, and leaves the button disabled.
   */
  private RemoteClient.Callback<List<CrayfishProduct>> getProductCallback = new RemoteClient.Callback<List<CrayfishProduct>>() {
    @Override
    public void onSuccess(List<CrayfishProduct> response) throws RemoteClient.FriendlyException {
      for (CrayfishProduct p:response) {
        if (p.groupHappyPeriod > 0) {
          happyHourProduct = p;
          setButtonPrice();
          return;
        }
      }
      Log.e(TAG, "No Happy Hour product found.");
      Toast.makeText(getContext(), "Cannot retrieve Happy Hour product.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(RemoteClient.Failure error) {
      Log.e(TAG, error.toString());
      Toast.makeText(getContext(), error.friendlyMessage, Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Requires happyHourProduct to be set. While happy hour is active, the price gets an "EXTEND! "
   * prefix, as in "EXTEND! $0.99".
   */
  private void setButtonPrice() {
    String prefix = "";
    if (core.currentUser.isHappyHourActive())
      prefix = "EXTEND! ";
    happyHourPurchaseButton.setText(prefix + happyHourProduct.localizedPrice);
    loadingIndicator.setVisibility(View.GONE);
    happyHourPurchaseButton.setEnabled(true);
  }

  private RemoteClient.Callback<PurchaseResult> purchaseCallback = new RemoteClient.Callback<PurchaseResult>() {
    @Override
    public void onSuccess(PurchaseResult response) throws RemoteClient.FriendlyException {
      // A non-null result closes the dialog; a null result re-enables the button so the user can
      // try again.
      if (response != null) {
        cancel();
      } else {
        loadingIndicator.setVisibility(View.GONE);
        happyHourPurchaseButton.setEnabled(true);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure error) {
      Log.e(TAG, error.toString());
      Toast.makeText(getContext(), error.friendlyMessage, Toast.LENGTH_LONG).show();
    }
  };

  @Override
  public void notifyUserGroupUpdated() {
    updateButtons();
  }

  @Override
  public void notifyUserHappyPeriodUpdated() {
    updateButtons();
  }

  /**
   * super.show() runs onCreate on the first show, which sets core before it is used to register
   * the listener.
   */
  @Override
  public void show() {
    super.show();
    core.currentUser.addGroupUpdateListener(this);
  }

  /**
   * Unregisters before cancelling so that no update reaches a closed dialog.
   */
  @Override
  public void cancel() {
    core.currentUser.removeGroupUpdateListener(this);
    super.cancel();
  }
}
