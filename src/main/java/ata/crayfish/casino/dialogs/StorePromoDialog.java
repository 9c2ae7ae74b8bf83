/*
 * Shows a store promo popup with chip and diamond amounts, their pre-sale values and a multiplier.
 * It can add membership bonus text, and it shows the price and a countdown fed by the product's
 * promo listener callbacks. The price button passes the click to StorePromoDialogListener, while
 * the later button, the two cancel areas, back and an outside touch all cancel the dialog.
 * onCancel tells the listener and unregisters from the product. When the promo ends, the dialog
 * cancels itself and clears the cached promo product.
 */
package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.CrayfishProduct;

import itembox.crayfish.x.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StorePromoDialog extends Dialog implements DialogInterface.OnCancelListener, CrayfishProduct.PromoListener {
	public static final String TAG = StorePromoDialog.class.getCanonicalName();

	private Activity activity;
	private StorePromoDialogListener listener;
	private CasinoApplication core;
	private CrayfishProduct promo;
	private String price;
	private boolean preventCancelMessage = false;

	//Views
	private ImageView background;
	private TextView chipOldValueText;
	private TextView diamondOldValueText;
	private TextView membershipText;
	private TextView chipValueText;
	private TextView diamondValueText;
	private TextView chipsMultiplier;
	private TextView diamondsMultiplier;
	private TextView promoTimer;
	private TextView promoPrice;
	private Button promoButton;
	private View membershipArea;
	private TextView laterButton;

	public StorePromoDialog(Activity activity, StorePromoDialogListener listener, CrayfishProduct promo, String price) {
		super(activity, R.style.AppTheme_ProfileModal);
		this.activity = activity;
		this.listener = listener;
		this.promo = promo;
		this.price = price;
		this.core = CasinoApplication.sharedApplication;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_store_promo);

		background = (ImageView) findViewById(R.id.iv_background);
		chipOldValueText = (TextView) findViewById(R.id.tv_chip_value_old);
		diamondOldValueText = (TextView) findViewById(R.id.tv_diamond_value_old);
		chipsMultiplier = (TextView) findViewById(R.id.tv_chip_multiplier);
		diamondsMultiplier = (TextView) findViewById(R.id.tv_diamond_multiplier);
		chipValueText = (TextView) findViewById(R.id.tv_chip_value);
		diamondValueText  = (TextView) findViewById(R.id.tv_diamond_value);
		membershipArea = findViewById(R.id.rl_membership_area);
		membershipText = (TextView) findViewById(R.id.tv_membership_text);
		promoButton = (Button) findViewById(R.id.btn_promo_price);
		promoTimer = (TextView) findViewById(R.id.tv_promo_timer);
		promoPrice = (TextView) findViewById(R.id.tv_promo_price);
		laterButton = (TextView) findViewById(R.id.tv_later);

		core.assetManager.setDrawable(background, "promos/" + promo.promoPopupImage, R.drawable.popup_container);
		// The pre-sale value is the current amount divided by 1 + salePercent/100 in integer math,
		// e.g. 30,000 with salePercent 200 gives 30,000*100/300 = 10,000. Multiplying by 100L
		// first keeps precision and computes in long.
		long oldChipValue = (promo.productBalance * 100L) / (100 + promo.salePercent);
		long oldDiamondValue = (promo.productPoints * 100L) / (100 + promo.salePercent);

		// salePercent/100 is truncated and one is added: 200 gives "3X", but 150 gives 1.5, which
		// truncates to 1 and shows "2X".
		String multiplier = String.format("%dX", ((int) (promo.salePercent / 100.0f) + 1));
		chipsMultiplier.setText(multiplier);
		diamondsMultiplier.setText(multiplier);
		chipOldValueText.setText(Utility.formatDecimal(oldChipValue, false));
		diamondOldValueText.setText(Utility.formatDecimal(oldDiamondValue, false));
		chipValueText.setText(Utility.formatDecimal(promo.productBalance, false));
		diamondValueText.setText(Utility.formatDecimal(promo.productPoints, false));

		if (promo.membershipDays > 0) {

			if (core.currentUser.isMembershipActive()) {

				// For an active member, the bonus text appears only when now plus the promo days
				// in seconds (7 days is 604,800) would pass the current expiry; otherwise the area
				// is hidden.
				if ((promo.membershipDays * 24 * 60 * 60) + core.getCurrentServerTime() > core.currentUser.membershipExpireTime) {
					membershipArea.setVisibility(View.VISIBLE);
					membershipText.setText(String.format(activity.getString(R.string.plus_iap_active), getNewExpireDate(promo.membershipDays)));

				} else {
					membershipArea.setVisibility(View.GONE);
				}


			} else {
				// Non-members see the day count, using the singular string when it is exactly one
				// day.
				String extraMemberShipText = promo.membershipDays == 1 ? activity.getString(R.string.plus_iap_inactive_singular) : activity.getString(R.string.plus_iap_inactive);
				membershipArea.setVisibility(View.VISIBLE);
				membershipText.setText(String.format(extraMemberShipText, promo.membershipDays));

			}

		} else {
			membershipArea.setVisibility(View.GONE);

		}

        // The dialog registers for promo callbacks before the timer view is set up; a promoEndTime
        // of 0 hides the timer.
        promo.addPromoListener(this);
		if (promo.promoEndTime != 0) {
            promoTimer.setVisibility(View.VISIBLE);

		} else {
            promoTimer.setVisibility(View.GONE);

		}

        promoPrice.setText(price);
		promoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onButtonClicked(v);
			}
		});

		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		findViewById(R.id.rl_cancel_area_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		findViewById(R.id.rl_cancel_area_bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
	}

	//Get the date the membership expires, with a day-of-month suffix
	private String getNewExpireDate(int licenseDays) {

		// Time stays in int seconds here and is scaled by 1000L only when set on the calendar.
		int newTime = core.getCurrentServerTime() + (licenseDays * 24 * 60 * 60);
		final TimeZone tz = TimeZone.getDefault();
		Calendar day = new GregorianCalendar();
		day.setTimeInMillis(newTime * 1000L);

		final DateFormat training = new SimpleDateFormat("MMM d");
		training.setTimeZone(tz);
		training.setCalendar(day);

		String format = training.format(day.getTime());
		try {
			// The day number after the last space gets a suffix, e.g. "Mar 3" becomes "Mar 3rd".
			// If that text is not a number, the catch leaves the plain date.
			int lastSpace = format.lastIndexOf(' ');
			if (lastSpace != -1) {
				int mDay = Integer.parseInt(format.substring(lastSpace + 1));
				format = format + getDayOfMonthSuffix(mDay);
			}
		} catch (NumberFormatException ignored) {
		}
		return format;

	}

	/**
	 * The values 11 to 13 take "th"; otherwise the last digit decides, so 21 gives "st", 22 gives
	 * "nd", 23 gives "rd" and 24 gives "th".
	 */
	String getDayOfMonthSuffix(final int n) {
		if (n >= 11 && n <= 13) {
			return "th";
		}
		switch (n % 10) {
			case 1:  return "st";
			case 2:  return "nd";
			case 3:  return "rd";
			default: return "th";
		}
	}

	public interface StorePromoDialogListener {
		public void onButtonClicked(View v);
		public void onCancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is told and unregistration happens only when a listener exists and
		// preventCancelMessage is false.
		if (listener != null && !preventCancelMessage) {
			listener.onCancel();
			if (promo != null) {
                promo.removePromoListener(this);
            }
		}
	}

    @Override
    public void onPromoStarted() {
        // The first display is computed from promoEndTime minus server time, in seconds.
        long time = promo.promoEndTime - core.getCurrentServerTime();

        promoTimer.setText(Utility.formatHHMMSS(time));
    }

    @Override
    public void onPromoEnded() {
        // The dialog cancels itself only while showing and while its activity is not finishing. An
        // IllegalArgumentException from cancel returns early and skips the cache clear.
        if (isShowing() && !activity.isFinishing()) {
            try {
                cancel();
            }catch (IllegalArgumentException ignore){
                return;
            }
        }
        // The cached promo product is cleared even when the dialog was not showing.
        core.androidStoreManager.updateCachedPromoProduct(null);
    }

    @Override
    public void onPromoTick(long msRemaining) {
        promoTimer.setText(Utility.formatHHMMSS(msRemaining));
    }

}
