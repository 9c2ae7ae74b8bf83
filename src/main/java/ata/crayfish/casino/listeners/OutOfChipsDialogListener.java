/*
 * Callback set for an out-of-chips dialog; only onBuyNow carries data, namely the chosen product.
 */
package ata.crayfish.casino.listeners;

import ata.crayfish.models.CrayfishProduct;

public interface OutOfChipsDialogListener {
    void onStore();

    void onBuyNow(CrayfishProduct product);

    void onRegen();

    void onRegenCancel();

    void onDiamondMachine();

    void onDiamondCancel();

    void onPurchaseCancel();

    void onCollectChips();
}
