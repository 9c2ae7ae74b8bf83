/*
 * Handles this casino's Android store: it picks which product list to load and follows each
 * purchase with dialogs. getProducts asks the base class for the sale catalogue while the
 * application's current sale is active and for the default one otherwise. Before buying, purchase
 * works out whether the product adds more membership time than remains and what balance it grants.
 * On success it parses the server reply into a PurchaseResult and shows a membership dialog when
 * needed. It then chains into a bonus-game dialog when the result carries one and reports the
 * result to the caller.
 */
package ata.crayfish.casino.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.AndroidStoreManager;
import ata.core.meta.Model;
import ata.core.models.Product;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.dialogs.MembershipInfoDialog;
import ata.crayfish.casino.dialogs.PurchaseBonusDialog;
import ata.crayfish.casino.models.FeaturedProduct;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.ProductResults;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CrayfishAndroidStoreManager extends AndroidStoreManager<CrayfishProduct>
{
    private CasinoApplication core;
    private LoginUser user;

    /**
     * Product list identifiers passed to the base class's getProducts; getProducts chooses between
     * SALE and DEFAULT_PRODUCTS.
     */
    public static final int PROMO = 6;
    public static final int SALE = 7;
    public static final int DEFAULT_PRODUCTS = 1;
    public static final int HAPPY_HOUR = 8;

    private Map<Integer, ProductResults> productResultsCache;

    public CrayfishAndroidStoreManager(Client client, LoginUser user, Context context) {
        super(client, context, CrayfishProduct.class);

        this.core = CasinoApplication.sharedApplication;
        this.user = user;
    }

    @Override
    public Integer getUserId()
    {
        return user.getUserId();
    }

    public void getProducts(RemoteClient.Callback<List<CrayfishProduct>> callback)
    {
        Sale sale = core.sale;
        // A null sale counts as no sale, giving the default list.
        if (sale != null && sale.isOnSale())
        {
            super.getProducts(SALE, callback);
        }
        else
        {
            super.getProducts(DEFAULT_PRODUCTS, callback);
        }

    }

    public void purchase(final Activity act, Product product, final RemoteClient.Callback<PurchaseResult> callback) {
        final boolean membershipExtended;
        if (product instanceof CrayfishProduct) {
            long remainingTime = core.currentUser.membershipRemainingTimeSeconds();
            // Membership days are turned into seconds and compared with the seconds left. Example:
            // 30 days is 2,592,000 seconds, so with 1,000,000 seconds remaining the membership
            // dialog will be shown.
            membershipExtended = ((CrayfishProduct) product).membershipDays * 24 * 60 * 60 > remainingTime;
        } else {
            membershipExtended = false;
        }

        final long productBalance;
        // A product of neither type passes a balance of 0 to the bonus dialog.
        if (product instanceof CrayfishProduct) {
            productBalance = ((CrayfishProduct) product).productBalance;
        } else if (product instanceof FeaturedProduct) {
            productBalance = ((FeaturedProduct) product).productBalance;
        } else {
            productBalance = 0;
        }

        super.purchaseProduct(product.productId, act, new RemoteClient.Callback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                if (response != null) {
                    final PurchaseResult purchaseResult = Model.create(PurchaseResult.class, response);

                    final DialogInterface.OnCancelListener purchaseResultDialogListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            HappyPeriod happyPeriod = purchaseResult.happyPeriod;
                        }
                    };

                    // Runs when the membership dialog closes, or is called directly when no
                    // membership dialog is needed. A bonus game is shown only if the reply carries
                    // bonus JSON that decodes to non-null data. Otherwise the cancel listener runs
                    // with a null dialog.
                    MembershipInfoDialog.MembershipInfoDialogListener membershipListener = new MembershipInfoDialog.MembershipInfoDialogListener() {
                        @Override
                        public void onMembershipDialogClose() {
                            String bonusGameJson = purchaseResult.bonusGame;
                            if (bonusGameJson != null) {
                                BonusGameData bonusGameData = CrayfishUtility.decode(bonusGameJson, BonusGameData.class);
                                if (bonusGameData != null) {
                                    new PurchaseBonusDialog(act, bonusGameData, productBalance, purchaseResult.maxBonus, purchaseResultDialogListener).show();
                                    return;
                                }
                            }
                            purchaseResultDialogListener.onCancel(null);
                        }
                    };
                    if (membershipExtended) {
                        new MembershipInfoDialog(act, membershipListener).show();
                    } else {
                        membershipListener.onMembershipDialogClose();
                    }

                    // The caller is told of success right after the dialogs are shown, without
                    // waiting for the user to close them.
                    callback.onSuccess(purchaseResult);
                } else {
                    // A null reply is still reported as success, with a null result.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure reason) {
                callback.onFailure(reason);
            }
        });
    }

}
