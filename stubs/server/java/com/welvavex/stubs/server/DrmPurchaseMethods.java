/*
 * Replacement of the app's web service (a stand-in that runs on loopback): Drm.InAppPurchase, the
 * registration of a purchase that the app made in the store.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drm.InAppPurchase: the app sends the store's receipt of a purchase with the product id it bought.
 * The server keeps the purchase for the session's account (or for its device, when the session is
 * anonymous, until Drm.ClaimDevicePurchases) and answers its expiration. It records nothing unless
 * the receipt names the product's store item; a receipt it already holds is answered with the
 * expiration it gave.
 */
public class DrmPurchaseMethods {

	/** A product the server sells in the store: its store item (sku), name, type and term in months. */
	private static class Product {
		final String sku;
		final String name;
		final String type;
		final int months;

		Product(String sku, String name, String type, int months) {
			this.sku = sku;
			this.name = name;
			this.type = type;
			this.months = months;
		}
	}

	/** The products of the app's store items, by product id (the app's Constants.InAppPurchase). */
	private static final Map<Integer, Product> PRODUCTS = new HashMap<Integer, Product>();

	static {
		PRODUCTS.put(1, new Product("publiclandusyearly", "Public Land", "MapOverlay", 12));
		PRODUCTS.put(2, new Product("lakecontoursyearly", "Lake Contours", "MapOverlay", 12));
		PRODUCTS.put(7819, new Product("forestroadsyearly", "Forest Roads", "MapOverlay", 12));
		PRODUCTS.put(999, new Product("advweatheryearly", "Advanced Weather", "MapOverlay", 12));
		PRODUCTS.put(995, new Product("eliteyearly2", "Elite", "EliteSubscription", 12));
		PRODUCTS.put(996, new Product("elitemonthly2", "Elite", "EliteSubscription", 1));
		PRODUCTS.put(998, new Product("offlinemapsyearly", "Offline Maps", "MapToolsMapCaching", 12));
	}

	private static final Pattern SKU = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern PURCHASE_TIME = Pattern.compile("\"purchaseTime\"\\s*:\\s*(\\d+)");
	private static final Pattern PURCHASE_STATE = Pattern.compile("\"purchaseState\"\\s*:\\s*(\\d+)");

	static void register(final ReplacementServer server) {
		final ServerState state = server.getState();

		server.register("Drm.InAppPurchase", true, (request, reply) -> {
			int productId = request.requireInt("productId");
			String receipt = request.get("receipt");
			ServerState.Purchase purchase;
			synchronized (state) {
				purchase = held(state, request.getSession(), receipt);
				if (purchase == null) {
					Product product = PRODUCTS.get(productId);
					if (product == null) {
						throw new ServiceException("InAppPurchaseIneligibleProductException", "Unknown product " + productId);
					}
					long purchaseTime = check(receipt, product);
					Calendar expires = Calendar.getInstance();
					expires.setTimeInMillis(purchaseTime);
					expires.add(Calendar.MONTH, product.months);
					ServerState.Account account = request.getSession().getAccount();
					if (account != null) {
						purchase = state.recordPurchase(account, productId, product.name, product.type,
								expires.getTimeInMillis(), receipt);
					} else {
						purchase = state.recordDevicePurchase(request.getSession().getDeviceId(), productId, product.name,
								product.type, expires.getTimeInMillis(), receipt);
					}
				}
			}
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN)
					.integer(Serialization.serializeTime(purchase.expires))
					.toByteArray());
		});
	}

	/** The purchase of the session's account or device that has this receipt, or null. */
	private static ServerState.Purchase held(ServerState state, ServerState.Session session, String receipt) {
		if (receipt == null || receipt.length() == 0) {
			return null;
		}
		for (ServerState.Purchase purchase : state.getPurchases(session)) {
			if (receipt.equals(purchase.receipt)) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * @return the purchase time of a receipt of a completed purchase of the product's store item
	 * @throws ServiceException InAppPurchaseException for a missing or other receipt
	 */
	private static long check(String receipt, Product product) throws ServiceException {
		Matcher sku = SKU.matcher(receipt != null ? receipt : "");
		Matcher time = PURCHASE_TIME.matcher(receipt != null ? receipt : "");
		Matcher purchaseState = PURCHASE_STATE.matcher(receipt != null ? receipt : "");
		if (!sku.find() || !product.sku.equals(sku.group(1)) || !time.find()) {
			throw new ServiceException("InAppPurchaseException", "The receipt is not one of " + product.sku);
		}
		if (purchaseState.find() && !"0".equals(purchaseState.group(1))) {
			throw new ServiceException("InAppPurchaseException", "The purchase of " + product.sku + " is not completed");
		}
		return Long.parseLong(time.group(1));
	}
}
