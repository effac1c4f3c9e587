// Stand-in for the Google Play billing helper's Inventory: the purchases of the billing stand-in's
// account and the details of the items asked about (see IabHelper).
package com.welvavex.mobile.android.inapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The details of an item asked about, or null. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	List<String> getAllOwnedSkus(String itemType) {
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : mPurchaseMap.values()) {
			if (purchase.mItemType.equals(itemType)) {
				skus.add(purchase.getSku());
			}
		}
		return skus;
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.mSku, details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
