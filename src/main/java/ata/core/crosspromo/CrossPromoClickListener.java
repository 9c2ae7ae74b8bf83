/*
 * The promo and the place of the click arrive in one call, the place as a plain int.
 */
package ata.core.crosspromo;

/**
 * Hears a click on a promoted game. clickedView tells where: 1 for the list, 2 for a banner.
 */
interface CrossPromoClickListener {
	void onGamePromoClick(CrossPromo promo, int clickedView);
}
