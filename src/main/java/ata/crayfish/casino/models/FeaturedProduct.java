/*
 * Extends a product with hour, points, balance and sale-percent values, adding no logic.
 */
package ata.crayfish.casino.models;

import ata.core.models.Product;

public class FeaturedProduct extends Product {

	// json members
	public int hoursDecline;
	public int hoursAccept;
	public int productPoints;
	public int productBalance;
	public int salePercent;
}
