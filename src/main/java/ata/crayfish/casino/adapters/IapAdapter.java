/*
 * Backs an in-app purchase store list whose rows are, in order, an optional promo row, an optional
 * membership text row, the bundles, then the products. getItem and getItemViewType share the same
 * position arithmetic through beforeBundles, and getView sends each row to one of four cell
 * builders by that type. The setters replace the promo, the membership text or the product list
 * and then notify registered observers so the list rebinds. Product and promo cells reuse inflated
 * views through holder objects stored as view tags, and price taps reach the IapDelegate only
 * while purchaseEnabled is true. The promo cell bound most recently stores its timer TextView,
 * which updateTimerText writes to later.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.ServerBundle;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class IapAdapter implements ListAdapter {

	/**
	 * Receives row taps: bundleClicked from the buy button of a bundle cell, productClicked from
	 * the price button of a product or non-sale promo cell.
	 */
	public interface IapDelegate {
		void bundleClicked(ServerBundle bundle);
		void productClicked(CrayfishProduct product);
	}

	/**
	 * Holds the observers the list view registers; every setter below calls notifyChanged on it so
	 * the list re-reads counts and rebinds rows.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	/**
	 * Both lists are kept by reference, so setResults and clear empty and refill the caller's own
	 * list objects.
	 */
	private final List<CrayfishProduct> products;
	private final List<ServerBundle> bundles;
	private final Context context;
	private final IapDelegate delegate;
	/**
	 * Starts true; a product tap sets it false and a delayed task sets it back to true 500 ms
	 * later, and setPurchaseEnabled can set it from outside.
	 */
	private boolean purchaseEnabled;
	/**
	 * When non-null this takes position 0 and shifts every later row down by one.
	 */
	private CrayfishProduct storePromo;
	/**
	 * Text for the membership row; a non-null value adds that row right after the promo row, or at
	 * position 0 when there is no promo.
	 */
	private String xplusDays=null;
	private CasinoApplication core;
	/**
	 * Null until a promo cell is bound; after that it points at that cell's promo timer or sale
	 * timer.
	 */
	private TextView timerText = null;

	/**
	 * The four type values must stay within 0 to 3, because getViewTypeCount returns 4 and the
	 * list uses them as indexes into its recycled view pools.
	 */
	final private int VIEW_BUNDLE = 0;
	final private int VIEW_PRODUCT = 1;
	final private int VIEW_PROMO = 2;
	final private int VIEW_MEMBERSHIP = 3;

	public IapAdapter(Context context, List<ServerBundle> bundles, List<CrayfishProduct> products, CrayfishProduct promo, IapDelegate delegate) {
		super();
		this.context = context;
		this.delegate = delegate;
		this.bundles = bundles;
		this.products = products;
		this.storePromo = promo;
		this.purchaseEnabled = true;
		core = CasinoApplication.sharedApplication;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Counts the header rows that come before the bundles, giving 0, 1 or 2.
	 */
	private int beforeBundles() {
		int beforeBundles = 0;

		if(storePromo != null)
			beforeBundles++;
		if(xplusDays!=null)
			beforeBundles++;

		return beforeBundles;
	}

	@Override
	public int getCount() {
		return bundles.size() + products.size() + beforeBundles();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public Object getItem(int position) {
		// Example with a promo, membership text, 2 bundles and 3 products: position 0 is the
		// promo, 1 is the text, 2 and 3 are bundles 0 and 1, and position 5 gives 5 - 2 = 3, which
		// is not below 2, so it returns products.get(5 - 2 - 2) = products.get(1).
		if(position < beforeBundles()) {
			// With only one header row present it sits at position 0, whichever of the two it is;
			// with both present, the promo comes first.
			if(storePromo != null && xplusDays==null) {
				return storePromo;
			} else if(storePromo == null && xplusDays != null) {
				return xplusDays;
			}

			return position == 0 ? storePromo : xplusDays;
		}

		if(bundles.size() > position - beforeBundles())
			return this.bundles.get(position - beforeBundles());

		return this.products.get(position - bundles.size() - beforeBundles());
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions; hasStableIds returns false, so the list does not rely on ids
		// surviving a data change.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
        switch (getItemViewType(position)) {
			case VIEW_BUNDLE:
				return getViewBundle(position, contentView, parent);
			case VIEW_PRODUCT:
				return getViewProduct(position, contentView, parent);
			case VIEW_PROMO:
				return getViewPromo(position, contentView, parent);
			case VIEW_MEMBERSHIP:
				return getViewMembership(position, contentView, parent);
			default:
				return null;
        }
	}

	@Override
	public int getItemViewType(int position) {
		// Has to match getItem row for row, because each cell builder casts getItem's result to
		// the class it expects for the type chosen here.
		if(position < beforeBundles()) {
			if(storePromo != null && xplusDays==null)
				return VIEW_PROMO;
			else if(storePromo == null && xplusDays!=null)
				return VIEW_MEMBERSHIP;

			return position == 0 ? VIEW_PROMO : VIEW_MEMBERSHIP;
		}

        if(this.bundles.size() > position - beforeBundles())
            return VIEW_BUNDLE;

        return VIEW_PRODUCT;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Header rows are not counted, so a list holding only a promo or membership row reports
		// empty while getCount returns 1 or 2.
		return products.size() + bundles.size() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Uses no holder, so the views are looked up on every bind; the click listener is replaced
	 * each time, so a recycled cell reports the bundle it currently shows.
	 */
	public View getViewBundle(int position, View contentView, ViewGroup parent) {
		if(contentView == null) {
			LayoutInflater inflater =
					(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.cell_bundle, parent, false);
		}

		TextView tvName = (TextView) contentView.findViewById(R.id.tv_name);
		TextView tvDescription = (TextView) contentView.findViewById(R.id.tv_description);
		TextView tvChipValue = (TextView) contentView.findViewById(R.id.tv_chip_value);
		Button btnBuy = (Button) contentView.findViewById(R.id.btn_buy);

		final ServerBundle bundle = (ServerBundle) getItem(position);
		tvName.setText(bundle.name);
		tvDescription.setText(bundle.description);
		tvChipValue.setText(ata.core.util.Utility.formatDecimal(bundle.balance, false));
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.bundleClicked(bundle);
			}
		});

		return contentView;
	}

	/**
	 * Caches the child views of one product cell so that rebinding a recycled cell skips the
	 * findViewById lookups.
	 */
	private static class ProductViewHolder {
		Button priceButton;
		ImageView chipIcon;
		ImageView chipOldIcon;
		TextView chipValueText;
		ImageView diamondIcon;
		ImageView diamondOldIcon;
		TextView diamondValueText;
		TextView plusText;
		TextView plusOldText;

		View oldValueArea;
		TextView chipOldValueText;
		TextView diamondOldValueText;

		View ribbonView;
		TextView ribbonText;

		View membershipView;
		TextView membershipText;

		View lablerView;
		TextView lablerText;

		View groupBonusView;
		TextView groupBonusChipText;
		TextView groupBonusPlusText;
		TextView groupBonusDiamondText;
		View groupBonusChipIcon;
		View groupBonusDiamondIcon;
	}

	/**
	 * Inflates and tags a holder only for a new cell, then sets every visibility explicitly on
	 * each bind so that state left over from the previous product in a recycled cell does not stay
	 * visible.
	 */
	public View getViewProduct(int position, View contentView, ViewGroup parent) {
		if(contentView == null) {
			LayoutInflater inflater =
					(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.cell_iap, parent, false);

			ProductViewHolder holder = new ProductViewHolder();
			holder.priceButton = (Button) contentView.findViewById(R.id.btn_price);
			holder.chipIcon = (ImageView) contentView.findViewById(R.id.iv_chip_icon);
			holder.chipOldIcon = (ImageView) contentView.findViewById(R.id.iv_chip_icon_old);
			holder.chipValueText = (TextView) contentView.findViewById(R.id.tv_chip_value);
			holder.diamondIcon = (ImageView) contentView.findViewById(R.id.iv_diamond_icon);
			holder.diamondOldIcon = (ImageView) contentView.findViewById(R.id.iv_diamond_icon_old);
			holder.diamondValueText = (TextView) contentView.findViewById(R.id.tv_diamond_value);
			holder.plusText = (TextView) contentView.findViewById(R.id.tv_plus);
			holder.plusOldText = (TextView) contentView.findViewById(R.id.tv_plus_old);

			holder.oldValueArea = contentView.findViewById(R.id.ll_old_value);
			holder.chipOldValueText = (TextView) contentView.findViewById(R.id.tv_chip_value_old);
			holder.diamondOldValueText = (TextView) contentView.findViewById(R.id.tv_diamond_value_old);

			holder.ribbonView = contentView.findViewById(R.id.rl_ribbon_container);
			holder.ribbonText = (TextView) contentView.findViewById(R.id.tv_ribbon_text);

			holder.membershipView = contentView.findViewById(R.id.rl_membership_container);
			holder.membershipText = (TextView) contentView.findViewById(R.id.tv_membership_text);

			holder.lablerView = contentView.findViewById(R.id.rl_labler_container);
			holder.lablerText = (TextView) contentView.findViewById(R.id.tv_labler_text);

			holder.groupBonusView = contentView.findViewById(R.id.rl_group_bonus);
			holder.groupBonusChipText = (TextView) contentView.findViewById(R.id.tv_chip_bonus);
			holder.groupBonusPlusText = (TextView) contentView.findViewById(R.id.tv_plus_bonus);
			holder.groupBonusDiamondText = (TextView) contentView.findViewById(R.id.tv_diamond_bonus);
			holder.groupBonusChipIcon = contentView.findViewById(R.id.iv_chip_icon_bonus);
			holder.groupBonusDiamondIcon = contentView.findViewById(R.id.iv_diamond_icon_bonus);

			contentView.setTag(holder);
		}

		ProductViewHolder holder = (ProductViewHolder) contentView.getTag();
		final CrayfishProduct product = (CrayfishProduct) getItem(position);

		// Old prices and the percentage label show only while the application's sale exists and
		// reports itself as on sale.
		final Sale sale = core.sale;
		boolean onSale = sale != null && sale.isOnSale();
		// Undoes the sale bonus to get the pre-sale amount. For example, a balance of 1500 at
		// salePercent 50 gives 1500 * 100 / 150 = 1000; integer division truncates, so 1000 at 33
		// gives 751.
		long originalChipAmount = product.productBalance*100/(100+product.salePercent);
		long originalDiamondAmount = product.productPoints*100/(100+product.salePercent);

		holder.priceButton.setText(product.localizedPrice);
		holder.priceButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while the flag is false. The delayed reset sets it back to true
				// after 500 ms whatever its value is then, so a repeat tap inside that window
				// opens no second purchase.
				if(purchaseEnabled && delegate != null) {
					purchaseEnabled = false;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							purchaseEnabled = true;
						}
					}, 500);
					delegate.productClicked(product);
				}
			}
		});

		// Plus signs.
		if (product.productBalance != 0 && product.productPoints != 0) {
			holder.plusText.setVisibility(View.VISIBLE);
			holder.plusOldText.setVisibility(View.VISIBLE);
		} else {
			holder.plusText.setVisibility(View.GONE);
			holder.plusOldText.setVisibility(View.GONE);
		}

		// Old value.
		boolean hasOldValue = onSale && (originalChipAmount != product.productBalance ||
				originalDiamondAmount != product.productPoints);
		holder.oldValueArea.setVisibility(hasOldValue? View.VISIBLE : View.GONE);

		// Chips.
			if(product.productBalance != 0) {
				holder.diamondValueText.setTextSize(24);
				holder.chipValueText.setText(ata.core.util.Utility.formatDecimal(product.productBalance, false));
				holder.chipValueText.setVisibility(View.VISIBLE);
				holder.chipIcon.setVisibility(View.VISIBLE);

				if (onSale && originalChipAmount != product.productBalance) {
					holder.chipOldValueText.setText(ata.core.util.Utility.formatDecimal(originalChipAmount, false));
					holder.chipOldValueText.setVisibility(View.VISIBLE);
					holder.chipOldIcon.setVisibility(View.VISIBLE);
					holder.oldValueArea.setVisibility(View.VISIBLE);
				} else {
					holder.chipOldValueText.setVisibility(View.GONE);
					holder.chipOldIcon.setVisibility(View.GONE);
				}
			} else {
				// if sale and diamonds, then shrink the text size to fit
				if (onSale && originalDiamondAmount != product.productPoints) {
					holder.diamondValueText.setTextSize(24);
				} else {
					holder.diamondValueText.setTextSize(32);
				}
				holder.chipValueText.setVisibility(View.GONE);
				holder.chipIcon.setVisibility(View.GONE);
				holder.chipOldValueText.setVisibility(View.GONE);
				holder.chipOldIcon.setVisibility(View.GONE);
			}

		// Diamonds.
		if(product.productPoints != 0) {
			holder.chipValueText.setTextSize(24);
			holder.diamondValueText.setText(ata.core.util.Utility.formatDecimal(product.productPoints, false));
			holder.diamondValueText.setVisibility(View.VISIBLE);
			holder.diamondIcon.setVisibility(View.VISIBLE);

			if (onSale && originalDiamondAmount != product.productPoints) {
				holder.diamondOldValueText.setText(ata.core.util.Utility.formatDecimal(originalDiamondAmount, false));
				holder.diamondOldValueText.setVisibility(View.VISIBLE);
				holder.diamondOldIcon.setVisibility(View.VISIBLE);
				holder.oldValueArea.setVisibility(View.VISIBLE);
			} else {
				holder.diamondOldValueText.setVisibility(View.GONE);
				holder.diamondOldIcon.setVisibility(View.GONE);
			}
		} else{
			// if sale and chips, then shrink the text size to fit
			if (onSale && originalChipAmount != product.productBalance) {
				holder.chipValueText.setTextSize(24);
			} else {
				holder.chipValueText.setTextSize(32);
			}
			holder.diamondValueText.setVisibility(View.GONE);
			holder.diamondIcon.setVisibility(View.GONE);
			holder.diamondOldValueText.setVisibility(View.GONE);
			holder.diamondOldIcon.setVisibility(View.GONE);
		}

		// Only types 2 and 3 get a ribbon, each with its own fixed label; any other type hides it.
		if(product.productType == 2) {
			holder.ribbonView.setVisibility(View.VISIBLE);
			holder.ribbonText.setText("POPULAR");
		} else if(product.productType == 3) {
			holder.ribbonView.setVisibility(View.VISIBLE);
			holder.ribbonText.setText("MOST VALUE");
		} else {
			holder.ribbonView.setVisibility(View.GONE);
		}

		// For an active member, the note shows only when this purchase would push expiry further
		// out. For example, 30 days adds 30 * 86400 = 2,592,000 seconds to the server time, and
		// that sum has to exceed the current expiry time.
		if(product.membershipDays > 0) {
			if(core.currentUser.isMembershipActive()) {
				if(core.getCurrentServerTime() + (product.membershipDays*24*60*60) > core.currentUser.membershipExpireTime ) {
					holder.membershipView.setVisibility(View.VISIBLE);
					holder.membershipText.setText(String.format(context.getString(R.string.plus_iap_active), getNewExpireDate(product.membershipDays)));
				} else {
					holder.membershipView.setVisibility(View.GONE);
				}
			} else {
				// A non-member sees the length of the membership instead, using the singular
				// string when the length is exactly 1 day.
				String expirationText = (product.membershipDays == 1) ? context.getString(R.string.plus_iap_inactive_singular) : context.getString(R.string.plus_iap_inactive);
				holder.membershipView.setVisibility(View.VISIBLE);
				holder.membershipText.setText(String.format(expirationText, product.membershipDays));
			}
		} else {
			holder.membershipView.setVisibility(View.GONE);
		}

		// The doubled percent sign prints a literal one, so a salePercent of 50 shows as "50%".
		if(onSale && product.salePercent > 0) {
			holder.lablerView.setVisibility(View.VISIBLE);
			holder.lablerText.setText(String.format("%d%%", product.salePercent));
		} else {
			holder.lablerView.setVisibility(View.GONE);
		}

		// The group bonus row needs the user to be a non-pending group member and at least one
		// positive bonus amount; each amount then shows on its own, and the plus shows only when
		// both are present.
		boolean inGroupBonus = core.currentUser.isNonPendingMemberOfUserGroup();

		if(!inGroupBonus || (product.groupBonusBalance <= 0 && product.groupBonusPoints <= 0)) {
			holder.groupBonusView.setVisibility(View.GONE);
		} else {
			holder.groupBonusView.setVisibility(View.VISIBLE);

			if (product.groupBonusBalance > 0) {
				holder.groupBonusChipIcon.setVisibility(View.VISIBLE);
				holder.groupBonusChipText.setVisibility(View.VISIBLE);
				holder.groupBonusChipText.setText(ata.core.util.Utility.formatDecimal(product.groupBonusBalance, false));
			}else{
				holder.groupBonusChipIcon.setVisibility(View.GONE);
				holder.groupBonusChipText.setVisibility(View.GONE);
			}

			if (product.groupBonusPoints > 0) {
				holder.groupBonusDiamondIcon.setVisibility(View.VISIBLE);
				holder.groupBonusDiamondText.setVisibility(View.VISIBLE);
				holder.groupBonusDiamondText.setText(ata.core.util.Utility.formatDecimal(product.groupBonusPoints, false));
			}else{
				holder.groupBonusDiamondIcon.setVisibility(View.GONE);
				holder.groupBonusDiamondText.setVisibility(View.GONE);
			}

			if(product.groupBonusBalance >0 && product.groupBonusPoints > 0) {
				holder.groupBonusPlusText.setVisibility(View.VISIBLE);
			} else{
				holder.groupBonusPlusText.setVisibility(View.GONE);
			}
		}

		return contentView;
	}

	/**
	 * Caches the child views of the promo cell; the containers whose visibility is set by id in
	 * getViewPromo are not cached here.
	 */
	private static class PromoViewHolder {
		ImageView background;
		Button priceButton;
		TextView chipValueText;
		TextView diamondValueText;
		TextView chipOldValueText;
		TextView diamondOldValueText;
		TextView salesBadge;
		TextView membershipText;
		TextView promoTimer;
		TextView saleTimer;
		View membershipArea;
	}

	/**
	 * Builds either a purchasable promo or a sale banner in the same layout, toggling the two
	 * groups of views on each bind so a recycled cell shows only the current mode.
	 */
	private View getViewPromo(int position, View contentView, ViewGroup parent) {
		if (contentView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.cell_promo_iap, parent, false);

			PromoViewHolder holder = new PromoViewHolder();
			holder.background = (ImageView) contentView.findViewById(R.id.iv_background);
			holder.priceButton = (Button) contentView.findViewById(R.id.btn_price);
			holder.chipValueText = (TextView) contentView.findViewById(R.id.tv_chip_value);
			holder.diamondValueText = (TextView) contentView.findViewById(R.id.tv_diamond_value);
			holder.chipOldValueText = (TextView) contentView.findViewById(R.id.tv_chip_value_old);
			holder.diamondOldValueText = (TextView) contentView.findViewById(R.id.tv_diamond_value_old);
			holder.salesBadge = (TextView) contentView.findViewById(R.id.tv_sales_badge);
			holder.membershipText = (TextView) contentView.findViewById(R.id.tv_membership_text);
			holder.membershipArea = contentView.findViewById(R.id.rl_membership_area);
			holder.promoTimer = (TextView) contentView.findViewById(R.id.tv_promo_timer);
			holder.saleTimer = (TextView) contentView.findViewById(R.id.tv_sale_timer);

			contentView.setTag(holder);
		}

		PromoViewHolder holder = (PromoViewHolder) contentView.getTag();
		final CrayfishProduct promo = (CrayfishProduct) getItem(position);

		// Promo type 4 is a sale banner rather than a purchasable promo.
		boolean isSale = promo.promoType == 4;

		holder.priceButton.setVisibility((isSale)? View.GONE : View.VISIBLE);
		holder.membershipArea.setVisibility((isSale)? View.GONE : View.VISIBLE);
		holder.promoTimer.setVisibility((isSale)? View.GONE : View.VISIBLE);
		holder.saleTimer.setVisibility((isSale)? View.VISIBLE : View.GONE);

		// Because sale section doesn't have these rules.
		contentView.findViewById(R.id.rl_sales_badge).setVisibility((isSale)? View.GONE : View.VISIBLE);
		contentView.findViewById(R.id.rl_btn_price).setVisibility((isSale)? View.GONE : View.VISIBLE);
		contentView.findViewById(R.id.ll_old_value).setVisibility((isSale)? View.GONE : View.VISIBLE);
		contentView.findViewById(R.id.ll_new_value).setVisibility((isSale)? View.GONE : View.VISIBLE);
		contentView.findViewById(R.id.iv_old_strike).setVisibility((isSale)? View.GONE : View.VISIBLE);

		if (!isSale) {
			// Overwrites the shared timer reference, so updateTimerText writes to this cell's
			// promo timer until another promo cell is bound.
			timerText = holder.promoTimer;
			core.assetManager.setDrawable(holder.background, "promos/"+promo.promoStoreImage, 0);

			// Find the original amounts
			long originalChipAmount = promo.productBalance * 100 / (100 + promo.salePercent);
			long originalDiamondAmount = promo.productPoints * 100 / (100 + promo.salePercent);

			// Set the sale multiplier badge
			int saleVol = (int) (promo.salePercent / 100.0f) + 1;
			String badgeText = String.format("%dX", saleVol);
			holder.salesBadge.setText(badgeText);

			// Set the current amounts
			holder.chipValueText.setText(ata.core.util.Utility.formatDecimal(promo.productBalance, false));
			holder.diamondValueText.setText(ata.core.util.Utility.formatDecimal(promo.productPoints, false));

			// Set the old amounts with strike-through
			holder.chipOldValueText.setText(ata.core.util.Utility.formatDecimal(originalChipAmount, false));
			holder.diamondOldValueText.setText(ata.core.util.Utility.formatDecimal(originalDiamondAmount, false));

			//Set the timer value
			if (promo.promoEndTime == 0) {
				holder.promoTimer.setVisibility(View.GONE);
			} else {
				holder.promoTimer.setVisibility(View.VISIBLE);
				holder.promoTimer.setText(Utility
						.formatHHMMSS(promo.promoEndTime - core.getCurrentServerTime()));
			}

			//set the membership text
			if (promo.membershipDays > 0) {
				if (core.currentUser.isMembershipActive()) {
					if (core.getCurrentServerTime() + (promo.membershipDays * 24 * 60 * 60) > core.currentUser.membershipExpireTime) {
						holder.membershipArea.setVisibility(View.VISIBLE);
						holder.membershipText.setText(String.format(context.getString(R.string.plus_iap_active), getNewExpireDate(promo.membershipDays)));
					} else {
						holder.membershipArea.setVisibility(View.GONE);
					}
				} else {
					String expirationText = (promo.membershipDays == 1) ? context.getString(R.string.plus_iap_inactive_singular) : context.getString(R.string.plus_iap_inactive);
					holder.membershipArea.setVisibility(View.VISIBLE);
					holder.membershipText.setText(String.format(expirationText, promo.membershipDays));
				}
			} else {
				holder.membershipArea.setVisibility(View.GONE);
			}

			holder.priceButton.setText(promo.localizedPrice);
			holder.priceButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the purchase flag but, unlike product cells, does not clear it, so
					// repeat taps on the promo are not held off for 500 ms.
					if (purchaseEnabled && delegate != null) {
						delegate.productClicked(promo);
					}
				}
			});
		} else {
			// The sale banner always shows its timer, computed from promoEndTime without checking
			// for 0.
			timerText = holder.saleTimer;
			holder.background.setImageResource(R.drawable.bg_sale_banner);
			holder.saleTimer.setText(Utility.formatHHMMSS(promo.promoEndTime - core.getCurrentServerTime()));
		}

		return contentView;
	}

	/**
	 * Shows the stored membership text, or an empty string when none is set.
	 */
	public View getViewMembership(int position, View contentView, ViewGroup parent) {
		if(contentView == null) {
			LayoutInflater inflater =
					(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.cell_membership, parent, false);
		}

		TextView tvMembership = (TextView) contentView.findViewById(R.id.tv_membership_text);
		tvMembership.setText((xplusDays== null) ? "" :  xplusDays);

		return contentView;
	}

	/**
	 * Adds the membership days to the current server time in seconds and formats the result as
	 * month and day in the default time zone and locale, then appends an English ordinal suffix.
	 * For example, a result of "Mar 3" becomes "Mar 3rd".
	 */
	private String getNewExpireDate(int days){
		int time = core.getCurrentServerTime();
		int newTime = time + (days*24*60*60);

		TimeZone tz = TimeZone.getDefault();
		Calendar c = new GregorianCalendar();
		String format = "MMM d";

		// The cast to long comes before the multiplication by 1000, so converting seconds to
		// milliseconds does not overflow int.
		c.setTimeInMillis(((long) newTime) * 1000);

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(tz);
		sdf.setCalendar(c);

		String text = sdf.format(c.getTime());

		try{
			// If the day part after the last space does not parse as a number, the exception is
			// swallowed and the date is returned without a suffix.
			int p = text.lastIndexOf(' ');
			if (p != -1) {
				text += getDayOfMonthSuffix(Integer.parseInt(text.substring(p + 1)));
			}
		} catch (NumberFormatException e) {}

		return text;
	}

	/**
	 * Covers 11 to 13 first because they end in 1 to 3 yet take "th"; otherwise the last digit
	 * decides, so 21 gives "st", 22 gives "nd" and 12 gives "th".
	 */
	String getDayOfMonthSuffix(int n) {
		if (n >= 11 && n <= 13) {
			return "th";
		}

		switch (n % 10) {
			case 1:
				return "st";
			case 2:
				return "nd";
			case 3:
				return "rd";
			default:
				return "th";
		}
	}

	/**
	 * Does nothing until a promo cell has been bound; after that it updates whichever timer view
	 * was bound last.
	 */
	public void updateTimerText(String text){
		if(timerText!=null)
			timerText.setText(text);
	}

	/**
	 * Also empties the bundle list and keeps only results whose promoId is null. The promo row and
	 * the membership row are left as they are.
	 */
	public void setResults(List<CrayfishProduct> results) {
		this.products.clear();
		this.bundles.clear();

		for(CrayfishProduct product : results) {
			if(product.promoId == null) {
				this.products.add(product);
			}
		}

		this.dataSetObservable.notifyChanged();
	}
	/**
	 * Passing null removes the promo row and moves the remaining rows up by one.
	 */
	public void setStorePromo(CrayfishProduct promo) {
		storePromo = promo;
		dataSetObservable.notifyChanged();
	}

	/**
	 * Passing null removes the membership row; any other value shows as the text of that row.
	 */
	public void setXplusString(String xplus){
		xplusDays = xplus;
		dataSetObservable.notifyChanged();
	}

	/**
	 * Leaves xplusDays as it is and notifies observers, so the list redraws at once.
	 */
	public void clear() {
		this.products.clear();
		this.bundles.clear();
		// After this only the membership row can remain, so getCount becomes 0 or 1.
		storePromo = null;
		this.dataSetObservable.notifyChanged();
	}

	/**
	 * Changes no data; the rebind makes each product cell check the user's group membership again
	 * and show or hide its group bonus row.
	 */
	public void updateWithGroups() {
		this.dataSetObservable.notifyChanged();
	}

	/**
	 * Gates taps on the price buttons of both product and promo cells; on product cells a tap's
	 * delayed reset can set it back to true after 500 ms.
	 */
	public void setPurchaseEnabled(boolean enabled) {
		this.purchaseEnabled = enabled;
	}
}
