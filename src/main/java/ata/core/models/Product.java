/*
 * Describes a purchasable product, with nested ProductItem entries for its regular, bonus and
 * original item lists, filled from JSON by Model.create. Both classes are parcelled as one string
 * from toString() and read back through openParcel. openParcel parses that string as a JSONObject,
 * so the parcel only round-trips if toString yields JSON that loadFromJSON accepts. Otherwise the
 * creator logs the error and returns null. isPromoActive checks the promo window against
 * ATAApplication's server time.
 */
package ata.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.ATAApplication;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class Product extends Model implements Parcelable {
	public String productId;
	public ImmutableList<ProductItem> productItemList;
	public String name;
	public String description;
	public int price;
	public long productBalance;
	public long productPoints;
	
	/**
	 * Raw type code. Use getProductType to get the enum value.
	 */
	@Optional
	public int productType;
	
	@Optional
	public ImmutableList<ProductItem> bonusGroupItems;
	
	@Optional
	public ImmutableList<ProductItem> bonusUserItems;

	@Optional
	public long originalPoints;

	@Optional
	public long originalBalance;

	@Optional
	public ImmutableList<ProductItem> originalItems;

	@Optional
	public long promoStartTime;

	@Optional
	public long promoEndTime;

	@Optional
	public String promoImageName;
	
	@Optional
	public String localizedPrice;
	
	@Optional
	public String balanceTag;
	
	@Optional
	public String pointsTag;
	
	@Optional
	public boolean isSubscription;
	
	@Optional
	public long recommendedPriority;

	public Product() {}
	
	public ProductType getProductType() {
		return ProductType.fromInt(productType);
	}
	
	public enum ProductType {
		REGULAR(1),
		PROMO(2),
		VIP(3),
		TARGETED_OFFER(5);
		
		public final int type;
		
		private ProductType(int type) {
			this.type = type;
		}
		
		/**
		 * Does a linear search over the declared codes and returns null when none matches. For
		 * example, 4 or 0 (an int field's default) gives null, so callers must handle null.
		 */
		public static ProductType fromInt(int type) {
			for (ProductType productType : ProductType.values()) {
				if (productType.type == type) {
					return productType;
				}
			}
			return null;
		}
	}
	
	/**
	 * Active only when a start time is set and lies strictly before server time, and the end is
	 * either 0 (open-ended) or strictly after it. With start 100 and end 200, server time 150
	 * gives true, while 100 or 200 gives false.
	 */
	public boolean isPromoActive() {
		ATAApplication app = ATAApplication.sharedApplication;
		if (promoStartTime == 0 || promoStartTime >= app.getCurrentServerTime()) {
			return false;
		} else if (promoEndTime != 0 && promoEndTime <= app.getCurrentServerTime()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Can return null if the parcelled string fails to parse or load, because openParcel catches
	 * the error.
	 */
	public static final Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel source) {
			return openParcel(Product.class, source);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};

	/**
	 * Builds a product in code. The fields not passed keep their defaults of 0, false or null.
	 */
	public Product(String productId, ImmutableList<ProductItem> productItemList, String name, String description, int price) {
		this.productId = productId;
		this.productItemList = productItemList;
		this.name = name;
		this.description = description;
		this.price = price;
	}

	public Product(String productId, ImmutableList<ProductItem> productItemList, String name, String description, int price, long promoStartTime, long promoEndTime, String promoImageName) {
		this.productId = productId;
		this.productItemList = productItemList;
		this.name = name;
		this.description = description;
		this.price = price;
		this.promoStartTime = promoStartTime;
		this.promoEndTime = promoEndTime;
		this.promoImageName = promoImageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay a single writeString, because openParcel reads exactly one string.
		dest.writeString(toString());
	}

	/**
	 * Declared static, so Model.create can build it with cls.newInstance() without an enclosing
	 * Product.
	 */
	public static class ProductItem extends Model implements Parcelable {
		public int itemCount;
		public int itemId;
		public String tag;
		
		/**
		 * Needed by Model.create, which instantiates through the no-argument constructor before
		 * loading JSON.
		 */
		public ProductItem() {}
		
		public ProductItem(int itemCount, int itemId, String tag) {
			this.itemCount = itemCount;
			this.itemId = itemId;
			this.tag = tag;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(toString());
		}
		
		public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {
			@Override
			public ProductItem createFromParcel(Parcel source) {
				return openParcel(ProductItem.class, source);
			}

			@Override
			public ProductItem[] newArray(int size) {
				return new ProductItem[size];
			}
		};
	}
}
