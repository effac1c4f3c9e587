// Stand-in for the Google Play billing helper's Purchase: one purchase of the billing stand-in's
// account (see IabHelper), read from the receipt JSON. mItemType is always one of the constants
// IabHelper.ITEM_TYPE_INAPP / ITEM_TYPE_SUBS, because the callers compare it by identity.
package com.welvavex.mobile.android.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = IabHelper.ITEM_TYPE_SUBS.equals(itemType) ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
