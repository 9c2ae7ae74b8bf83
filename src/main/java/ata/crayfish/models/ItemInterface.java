/*
 * Read-only item contract: name, description, balance gift, sort type and id.
 */
package ata.crayfish.models;

public interface ItemInterface {

	public String getName();
	public long getBalanceGift();
	public String getDescription();
	public int getSortType();
	public int getId();

}
