// Stand-in for the Google Play billing helper's SkuDetails: what the store says about one item
// offered for sale. Prices are US dollars written "$x.yy", as the callers parse them.
package com.welvavex.mobile.android.inapp;

public class SkuDetails {
	final String mItemType;
	final String mSku;
	private final String mPrice;

	SkuDetails(String itemType, String sku, String price) {
		mItemType = itemType;
		mSku = sku;
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
