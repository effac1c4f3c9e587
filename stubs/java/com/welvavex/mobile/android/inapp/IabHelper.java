// Stand-in for the Google Play in-app billing helper (IabHelper, over the Play Store's billing
// service). The Play Store cannot be reached from this machine; the store's side is kept in memory
// (IabHelper.TestStore) and it answers unpaid: setup succeeds, the account owns nothing, no item is
// offered, and a purchase flow ends without a purchase (user canceled). Only a test's own call to
// TestStore (the app never calls it) offers an item, records a purchase, or pays the next purchase
// flow of an item.
//
// No store signs receipts here, so purchases carry an empty signature and the public key given to
// the constructor checks nothing; the app's server judges the receipt it is sent.
package com.welvavex.mobile.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	boolean mSetupDone = false;
	boolean mDisposed = false;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Connects to the store; the listener is told the outcome. */
	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		// Setup finishes synchronously here, and the listener is called before startSetup returns.
		// The real helper binds to the Play billing service and reports from that connection's
		// callback.
		mSetupDone = true;
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	/** The store sells subscriptions. */
	public boolean subscriptionsSupported() {
		checkNotDisposed();
		// Always true in this stub. The real helper returns what the billing service reported
		// about subscription support during setup, and there a subscription purchase flow fails
		// when subscriptions are unsupported.
		return true;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Buys an item; extraData becomes the purchase's developer payload. The flow ends before this
	 * returns: with a purchase if a test paid for the item, else canceled, or failed if the account
	 * already owns it.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		// Unlike the real helper, nothing here marks an asynchronous operation as running, so a
		// second flow or consume started meanwhile does not throw. The activity and the request
		// code go unused.
		checkSetupDone("launchPurchaseFlow");
		IabResult result;
		Purchase purchase = null;
		synchronized (TestStore.class) {
			if (TestStore.ownedPurchase(sku) != null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
			} else if (TestStore.paidSkus.remove(sku)) {
				purchase = TestStore.newPurchase(itemType, sku, extraData);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No purchase was made: " + sku);
			}
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * Hands an activity result to the helper. Purchase flows end without starting the store's
	 * activity, so no result belongs to the helper: false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The account's purchases, and if asked the details of their items and of moreSkus. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		synchronized (TestStore.class) {
			for (Purchase purchase : TestStore.owned.values()) {
				inv.addPurchase(purchase);
			}
		}
		if (querySkuDetails) {
			for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
				int response = querySkuDetails(itemType, inv, moreSkus);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying prices of items).");
				}
			}
		}
		return inv;
	}

	/**
	 * Adds to the inventory the details of the offered items of the type among those it owns and
	 * moreSkus. Returns the store's response: 0 for OK.
	 */
	int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) {
		if (mDisposed || !mSetupDone) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		List<String> skus = inv.getAllOwnedSkus(itemType);
		if (moreSkus != null) {
			skus.addAll(moreSkus);
		}
		synchronized (TestStore.class) {
			for (String sku : skus) {
				SkuDetails details = TestStore.offers.get(sku);
				if (details != null && details.mItemType.equals(itemType)) {
					inv.addSkuDetails(details);
				}
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Uses up a one-time purchase, so that the item can be bought again. */
	public void consume(Purchase itemInfo) throws IabException {
		checkNotDisposed();
		checkSetupDone("consume");
		if (!ITEM_TYPE_INAPP.equals(itemInfo.mItemType)) {
			// This stub reports response 6 (BILLING_RESPONSE_RESULT_ERROR) here, while the real
			// helper uses its own negative code IABHELPER_INVALID_CONSUMPTION for this case.
			throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
		}
		synchronized (TestStore.class) {
			if (TestStore.owned.remove(itemInfo.mToken) == null) {
				throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + itemInfo.getSku() + ": not owned");
			}
		}
	}

	/** Consumes, then tells the listener (if any) the outcome. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		IabResult result;
		// Runs on the caller's thread and calls the listener before returning. The real
		// consumeAsync consumes on a background thread and calls the listener later through a
		// Handler of the calling thread.
		try {
			consume(purchase);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} catch (IabException e) {
			result = e.getResult();
		}
		if (listener != null) {
			listener.onConsumeFinished(purchase, result);
		}
	}

	/** Disconnects from the store; the helper cannot be used after this. */
	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The store's side, in memory for the whole process: the items offered, the account's
	 * purchases and the items whose next purchase flow is paid. Its public methods are for tests
	 * only; the app never calls them. Tests call reset() so that no state leaks between them.
	 */
	public static final class TestStore {
		static final Map<String, SkuDetails> offers = new HashMap<String, SkuDetails>();
		static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>(); // by purchase token
		static final Set<String> paidSkus = new HashSet<String>();
		private static int orderCount;

		private TestStore() {
		}

		/** Test only: the store offers the item at the price (US dollars). */
		public static synchronized void offer(String itemType, String sku, double usdPrice) {
			String type = ITEM_TYPE_SUBS.equals(itemType) ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
			offers.put(sku, new SkuDetails(type, sku, String.format(Locale.US, "$%.2f", usdPrice)));
		}

		/** Test only: the account owns a purchase of the item, made now with the given payload. */
		public static synchronized Purchase recordPurchase(String itemType, String sku, String developerPayload) {
			return newPurchase(itemType, sku, developerPayload);
		}

		/** Test only: the user pays in the next purchase flow of the item. */
		public static synchronized void payNextPurchase(String sku) {
			paidSkus.add(sku);
		}

		/** Test only: the store offers nothing, the account owns nothing, nothing is paid. */
		public static synchronized void reset() {
			offers.clear();
			owned.clear();
			paidSkus.clear();
		}

		static synchronized Purchase ownedPurchase(String sku) {
			for (Purchase purchase : owned.values()) {
				if (purchase.getSku().equals(sku)) {
					return purchase;
				}
			}
			return null;
		}

		/** A purchase made now, with its receipt, added to the account. */
		static synchronized Purchase newPurchase(String itemType, String sku, String developerPayload) {
			long now = System.currentTimeMillis();
			String token = UUID.randomUUID().toString();
			try {
				JSONObject receipt = new JSONObject();
				receipt.put("orderId", String.format(Locale.US, "LOCAL.%d.%d", now, ++orderCount));
				receipt.put("productId", sku);
				receipt.put("purchaseTime", now);
				receipt.put("purchaseState", 0);
				receipt.put("developerPayload", developerPayload != null ? developerPayload : "");
				receipt.put("purchaseToken", token);
				Purchase purchase = new Purchase(itemType, receipt.toString(), "");
				owned.put(token, purchase);
				return purchase;
			} catch (JSONException e) {
				throw new IllegalStateException("Cannot write a purchase receipt", e);
			}
		}
	}
}
