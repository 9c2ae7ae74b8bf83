/*
 * Holds one tech-tree item as decoded from JSON, can be Java-serialized, and exposes its fields
 * through ItemInterface.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

/**
 * An item of the tech tree, sent to other users as a gift. Items are paid in points when
 * pointsCost is above 0, else in chips; items of type 1 also give balanceGift chips.
 */
public class Item extends Model implements Serializable, ItemInterface {
	/**
	 * Pinned so serialized items do not rely on a computed id; changing it makes items serialized
	 * earlier fail to load.
	 */
	private static final long serialVersionUID = 43L;

	// json members
	@JsonModel.Optional
	public int id;
	public String name;
	public String description;
	public long cost;
	public int pointsCost;
	public int type;
	public boolean popular;
	public int popularityIndex;
	public int sortIndex;
	public int sortType;
	public long balanceGift;
	public boolean active;

	public boolean isActive() {
		return active;
	}

	/**
	 * The header label of a sortType in the item lists.
	 */
	public static String getTypeString(int sortType) {
		// Any sortType outside 1 to 5, including 0, falls back to the generic label Items.
		switch (sortType) {
		case 1:
			return "Chips";
		case 2:
			return "Stickers";
		case 3:
			return "Premium";
		case 4:
			return "Seasonal";
		case 5:
			return "Special";
		default:
			return "Items";
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getBalanceGift() {
		return balanceGift;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getSortType() {
		return sortType;
	}

	@Override
	public int getId() {
		return id;
	}
}
