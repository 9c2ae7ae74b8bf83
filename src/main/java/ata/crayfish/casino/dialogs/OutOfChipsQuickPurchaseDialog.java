/*
 * Shows a quick-purchase offer when the player lacks chips or diamonds: it fetches the store's
 * products, picks one against the shortfall, and fills the layout from that product. Diamonds are
 * the measured currency whenever diamondsNeeded is positive, otherwise chips. The shared sale and
 * the chosen product's promotion push events back in: each end of a sale or promotion re-runs the
 * product choice, and ticks drive the countdown label. Buy and store actions report to the
 * listener and suppress the cancel report, while every other dismissal reports a cancelled
 * purchase.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.listeners.OutOfChipsDialogListener;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.models.CrayfishProduct;

import itembox.crayfish.x.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class OutOfChipsQuickPurchaseDialog extends Dialog implements DialogInterface.OnCancelListener, Sale.SaleListener, CrayfishProduct.PromoListener {

    public static final String TAG = OutOfChipsQuickPurchaseDialog.class.getCanonicalName();

    /**
     * Shared application state, read here for the sale, the store manager, the current user,
     * server time and string resources.
     */
    private CasinoApplication core = CasinoApplication.sharedApplication;
    
    private OutOfChipsDialogListener listener;
    private ProgressBar loadingIndicator;
    private Button buyButton;
    private TextView saleTimer;
    private View saleContainer;
    
    private CrayfishProduct product;
    /**
     * Shortfalls passed in by the caller; a positive diamondsNeeded switches the product
     * comparison and the prompt to diamonds, and chipsNeeded is then not consulted.
     */
    private long chipsNeeded;
    private long diamondsNeeded;
    
    /**
     * Set just before the buy or store actions cancel the dialog, so onCancel does not also report
     * onPurchaseCancel.
     */
    private boolean preventCancelMessage;
    
    public OutOfChipsQuickPurchaseDialog(Context context, OutOfChipsDialogListener listener, long chipsNeeded, long diamondsNeeded) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
        this.chipsNeeded = chipsNeeded;
        this.diamondsNeeded = diamondsNeeded;
        preventCancelMessage = false;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_out_of_chips_quick_purchase);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        buyButton = (Button) findViewById(R.id.btn_buy);
        saleTimer = (TextView) findViewById(R.id.tv_sale_timer);
        saleContainer = findViewById(R.id.ll_sale_container);
        
        // Stays disabled until configure has a product to show, so a tap cannot reach onBuyNow
        // before a product is chosen.
        buyButton.setEnabled(false);
        
        buyButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                preventCancelMessage = true;
                if(listener != null) {
                    listener.onBuyNow(product);
                }
                cancel();
            }
            
        });
        
        findViewById(R.id.btn_to_store).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                preventCancelMessage = true;
                if(listener != null) {
                    listener.onStore();
                }
                cancel();
            }
            
        });
        
        findViewById(R.id.btn_no_thanks).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Leaves preventCancelMessage false, so onCancel reports onPurchaseCancel; the
                // exit button below behaves the same way.
                cancel();
            }
            
        });
        
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        // Back presses and taps outside the window also route through onCancel, the same as the
        // no-thanks and exit buttons.
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);
        
        // Hides the sale countdown until a sale or promo tick arrives.
        updateTimer(0, false);
        // During an active sale the product is not fetched here; the choice waits for the sale
        // callbacks onSaleStarted or onSaleEnded, which call chooseProduct.
        if(core.sale != null && core.sale.isOnSale()) {
            core.sale.addSaleListener(this);
        } else {
            chooseProduct();
        }
    }
    
    /**
     * Amount a product grants in the currency being measured: points when diamonds are short,
     * balance when chips are.
     */
    private long getProductBalanceOrPoints(CrayfishProduct product) {
        return diamondsNeeded > 0 ? product.productPoints : product.productBalance;
    }
    
    private long getNeededBalanceOrPoints() {
        return diamondsNeeded > 0 ? diamondsNeeded : chipsNeeded;
    }
    
    /**
     * Fetches the store list asynchronously and keeps two candidates: bestProduct, the cheapest
     * product granting strictly more than the shortfall, and betterProduct, the largest grant with
     * the cheaper one winning ties, used only if nothing covers the shortfall. With 500 chips
     * needed and products of 400, 1000 and 2000 chips priced 1, 5 and 10, the 1000 one is chosen;
     * with 5000 needed none qualifies and the 2000 one is chosen.
     */
    private void chooseProduct() {
        loadingIndicator.setVisibility(View.VISIBLE);
        
        // Detaches from the previous product so its promo events stop re-triggering a choice once
        // another product may replace it.
        if(product != null) {
            product.removePromoListener(this);
        }
        
        core.androidStoreManager.getProducts(new RemoteClient.Callback<List<CrayfishProduct>>() {

            @Override
            public void onSuccess(List<CrayfishProduct> products) throws RemoteClient.FriendlyException {
                CrayfishProduct betterProduct = null;
                CrayfishProduct bestProduct = null;
                for(CrayfishProduct p : products) {
                    // Skip products whose promotion has already expired
                    if(p.promoId == null || p.promoEndTime == 0 || p.promoEndTime >= (core.getCurrentServerTime())) {
                        // Reaching here means the product has no promo id, no promo end time (0),
                        // or an end time at or after the current server time.
                        long balance = getProductBalanceOrPoints(p);
                        int cost = p.price;
                        
                        // The largest-grant fallback is only tracked until a product covering the
                        // shortfall appears; after that it can no longer be picked.
                        if(bestProduct == null) {
                            if(betterProduct != null) {
                                long currentBetterProductBalance = getProductBalanceOrPoints(betterProduct);
                                if(currentBetterProductBalance < balance) {
                                    betterProduct = p;
                                } else if(currentBetterProductBalance == balance) {
                                    if(p.price < betterProduct.price) {
                                        betterProduct = p;
                                    }
                                }
                            } else {
                                betterProduct = p;
                            }
                        }
                        // Strictly greater: a product granting exactly the shortfall does not
                        // count as covering it, and among those that do, the first one at the
                        // lowest price is kept.
                        if(balance > getNeededBalanceOrPoints()) {
                            if(bestProduct == null || bestProduct.price > cost) {
                                bestProduct = p;
                            }
                        }
                    }
                }
                
                // An empty list, or one where every promo has expired, leaves both candidates null
                // and falls through to the toast below.
                product = bestProduct == null ? betterProduct : bestProduct;
                
                if(product == null) {
                    Toast.makeText(getContext(), "Cannot retrieve products from store.", Toast.LENGTH_LONG).show();
                } else {
                    // Listens for the new product's promo ticks and end, so the timer and the
                    // choice follow this product.
                    product.addPromoListener(OutOfChipsQuickPurchaseDialog.this);                
                    configure();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                Log.e(TAG, failure.friendlyMessage.toString());
                Toast.makeText(getContext(), "Cannot retrieve products from store.", Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * When hidden, the sale row uses INVISIBLE rather than GONE, so it keeps its space and the
     * layout does not shift as ticks start and stop.
     */
    private void updateTimer(long timeLeft, boolean showContainer) {
        if(showContainer) {
            saleContainer.setVisibility(View.VISIBLE);
            saleTimer.setText(Utility.formatHHMMSS(timeLeft));
        } else {
            saleContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Fills the layout from the chosen product and ends by enabling the buy button and hiding the
     * loading indicator, so it must only run once product is set. Each section is shown or hidden
     * by the product's values.
     */
    private void configure() {
        // Set Prompt
        TextView promptText = (TextView) findViewById(R.id.tv_prompt);
        // The format string receives the word diamonds or chips, following the same diamondsNeeded
        // test as the product choice.
        promptText.setText(String.format(core.getString(R.string.out_of_chips_prompt), diamondsNeeded > 0 ? "diamonds" : "chips"));
        
        // Set Membership bar
        if(product.membershipDays > 0) {
            // Non-members always see the bar for a membership product; members see it only if the
            // product would push their expiry later.
            if (!core.currentUser.isMembershipActive()) {
                findViewById(R.id.rl_membership_container).setVisibility(View.VISIBLE);
                
                // A single day uses the singular string; both strings take the day count as their
                // format argument.
                String membershipText = (product.membershipDays == 1) 
                    ? core.getString(R.string.plus_iap_inactive_singular)
                    : core.getString(R.string.plus_iap_inactive);
                
                TextView inactiveMembershipText = (TextView) findViewById(R.id.tv_membership_text);
                inactiveMembershipText.setText(String.format(membershipText, product.membershipDays));
            }
            else if(
                (product.membershipDays * 3600 * 24 + core.getCurrentServerTime())
                > core.currentUser.membershipExpireTime
            ) {
                // Days become seconds through 3600 * 24; for example, 7 days adds 604800 to the
                // server time, and the bar shows only if that lands after membershipExpireTime.
                findViewById(R.id.rl_membership_container).setVisibility(View.VISIBLE);
                
                TextView activeMembershipText = (TextView) findViewById(R.id.tv_membership_text);
                activeMembershipText.setText(String.format(core.getString(R.string.plus_iap_active), getNewExpireDate(product.membershipDays)));
            }
        }
        
        // Set Labeler
        if(product.salePercent >= 100) {
            findViewById(R.id.rl_labler_container).setVisibility(View.VISIBLE);
            
            // A sale of 100 percent or more is shown as a multiplier: the integer part of
            // salePercent / 100, plus one, so 100 gives 2X and 250 gives 3X.
            String chipMultiplier = String.format("%dX", (int) (product.salePercent / 100f) + 1);
            TextView multiplierText = (TextView) findViewById(R.id.tv_chip_multiplier);
            multiplierText.setText(chipMultiplier);
            
            findViewById(R.id.rl_sale_container).setVisibility(View.GONE);
        } else if(product.salePercent > 0) {
            // Sales from 1 to 99 percent show the plain percent label and hide the multiplier
            // frame instead.
            findViewById(R.id.rl_labler_container).setVisibility(View.VISIBLE);
            
            TextView chipMultiplier = (TextView) findViewById(R.id.tv_labler_text);
            chipMultiplier.setText(String.format("%d%%", product.salePercent));

            findViewById(R.id.fl_chip_multiplier).setVisibility(View.GONE);
        }
        
        // Old Values
        if(product.salePercent > 0) {
            // Recovers the pre-sale amount with integer division: 15000 chips at 50 percent gives
            // 1500000 / 150 = 10000. A result of 0 hides that currency's old value and icon.
            long oldChips = (product.productBalance * 100) / (product.salePercent + 100);
            long oldDiamonds = (product.productPoints * 100) / (product.salePercent + 100);
            
            if(oldChips > 0) {
                TextView chipOld = (TextView) findViewById(R.id.tv_chip_value_old);
                chipOld.setText(Utility.formatDecimal(oldChips, false));
            } else {
                findViewById(R.id.iv_chip_icon_old).setVisibility(View.GONE);
                findViewById(R.id.tv_chip_value_old).setVisibility(View.GONE);
            }
            
            if(oldDiamonds > 0) {            
                TextView diamondOld = (TextView) findViewById(R.id.tv_diamond_value_old);
                diamondOld.setText(Utility.formatDecimal(oldDiamonds, false));
            } else {
                findViewById(R.id.iv_diamond_icon_old).setVisibility(View.GONE);
                findViewById(R.id.tv_diamond_value_old).setVisibility(View.GONE);
            }
            
            // The plus sign between the two old amounts shows only when both are positive.
            if(oldChips <= 0 || oldDiamonds <= 0) {
                findViewById(R.id.tv_plus_old).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.rl_old_value_cotainer).setVisibility(View.GONE);    
        }
        
        // Chips
        if(product.productBalance > 0) {
            TextView chipsText = (TextView) findViewById(R.id.tv_chip_value);
            chipsText.setText(Utility.formatDecimal(product.productBalance, false));
        } else {
            findViewById(R.id.iv_chip_icon).setVisibility(View.GONE);
            findViewById(R.id.tv_chip_value).setVisibility(View.GONE);
        }
        
        // Diamonds
        if(product.productPoints > 0) {
            TextView diamondsText = (TextView) findViewById(R.id.tv_diamond_value);
            diamondsText.setText(Utility.formatDecimal(product.productPoints, false));
        } else {
            findViewById(R.id.iv_diamond_icon).setVisibility(View.GONE);
            findViewById(R.id.tv_diamond_value).setVisibility(View.GONE);
        }
        
        // Same rule as for the old amounts: the plus appears only when the product grants both
        // currencies.
        if(product.productBalance <= 0 || product.productPoints <= 0) {
            findViewById(R.id.tv_plus).setVisibility(View.GONE);
        }
        
        // Setup Bonus Stuff
        if(core.currentUser.isNonPendingMemberOfUserGroup() && (product.groupBonusPoints > 0 || product.groupBonusBalance > 0)) {
                // Bonus Chips/Diamonds
                // Bonus Chips
                if(product.groupBonusBalance > 0) {
                    // This branch runs only for non-pending group members when the product carries
                    // a chip or diamond group bonus; otherwise the whole bonus container is
                    // hidden.
                    TextView bonusChipsText = (TextView) findViewById(R.id.tv_chip_value_bonus);
                    bonusChipsText.setText(Utility.formatDecimal(product.groupBonusBalance, false));
                } else {
                    findViewById(R.id.iv_chip_icon_bonus).setVisibility(View.GONE);
                    findViewById(R.id.tv_chip_value_bonus).setVisibility(View.GONE);
                }
                
                // Bonus Diamonds
                if(product.groupBonusPoints > 0) {
                    TextView bonusDiamondsText = (TextView) findViewById(R.id.tv_diamond_value_bonus);
                    bonusDiamondsText.setText(Utility.formatDecimal(product.groupBonusPoints, false));
                } else {
                    findViewById(R.id.iv_diamond_icon_bonus).setVisibility(View.GONE);
                    findViewById(R.id.tv_diamond_value_bonus).setVisibility(View.GONE);
                }
                
                if(product.groupBonusBalance <= 0 || product.groupBonusPoints <= 0) {
                    findViewById(R.id.tv_plus_bonus).setVisibility(View.GONE);
                }
        } else {
            // Nullify Group Bonus
            findViewById(R.id.rl_group_bonus_container).setVisibility(View.GONE);
        }
        
        // Configure buy button
        buyButton.setText(product.localizedPrice);
        buyButton.setEnabled(true);
        
        // Stop loading
        loadingIndicator.setVisibility(View.GONE);
    }
    
    private String getNewExpireDate(int days) {
        int currentTime = core.getCurrentServerTime();
        int newTime = currentTime + (days * 3600 * 24);
        
        TimeZone tz = TimeZone.getDefault();
        
        Calendar calendar = new GregorianCalendar();
        // Server time is in seconds; multiplying by 1000L makes the millisecond value a long, so
        // the product does not overflow int.
        calendar.setTimeInMillis(newTime * 1000L);
        
        DateFormat df = new SimpleDateFormat("MMM d");
        df.setTimeZone(tz);
        df.setCalendar(calendar);
        
        String dateString = df.format(calendar.getTime());
        
        try {
            // The day number follows the last space of the "MMM d" output; if it does not parse as
            // an integer, the date is returned without a suffix.
            int lastSpaceIndex = dateString.lastIndexOf(' ');
            
            if(lastSpaceIndex != -1) {
                dateString = dateString + getDayOfMonthSuffix(Integer.parseInt(dateString.substring(lastSpaceIndex + 1)));
            }
        } catch (NumberFormatException e) {
        }
        
        return dateString;        
    }
    
    private String getDayOfMonthSuffix(int n) {
        // 11, 12 and 13 take "th" despite their last digit; otherwise the last digit decides, so
        // 1, 21 and 31 get "st", 22 gets "nd" and 23 gets "rd".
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

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only dismissals that did not come from the buy or store buttons report a cancelled
        // purchase.
        if(listener != null && !preventCancelMessage) {
            listener.onPurchaseCancel();
        }
    }
    
    @Override
    public void cancel() {
        if(core.sale != null) {
            core.sale.addSaleListener(OutOfChipsQuickPurchaseDialog.this);
        }
        // The base cancel dispatches to onCancel through the listener registered in onCreate.
        super.cancel();
    }

    @Override
    public void onSaleStarted() {
        // A starting sale can change what products grant and cost, so the product is chosen again.
        chooseProduct();
    }

    @Override
    public void onSaleEnded() {
        // Re-chooses the product when the sale ends and hides the countdown.
        chooseProduct();
        updateTimer(0, false);
    }

    @Override
    public void onSaleTick(long seconds) {
        // Each tick shows the remaining seconds and makes the sale row visible.
        updateTimer(seconds, true);
    }

    @Override
    public void onPromoEnded() {
        // An ended promo can leave the chosen product expired, so the choice runs again; the
        // filter in chooseProduct now skips that product.
        chooseProduct();
        updateTimer(0, false);
    }

    @Override
    public void onPromoTick(long seconds) {
        // Promo ticks write to the same row and label as sale ticks.
        updateTimer(seconds, true);
    }

    @Override
    public void onPromoStarted() {
        // Nothing here
    }
}
