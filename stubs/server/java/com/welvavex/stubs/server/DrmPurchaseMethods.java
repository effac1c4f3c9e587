/*
 * Replacement of the app's web service (a stand-in that runs on loopback): Drm.InAppPurchase, the
 * registration of a purchase that the app made in the store.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drm.InAppPurchase: the app sends the store's receipt of a purchase with the product id it bought.
 * The server keeps the purchase for the session's account (or for its device, when the session is
 * anonymous, until Drm.ClaimDevicePurchases) and answers its expiration (0 for a product that never
 * ends). It records nothing unless the product is one of StaticFiles.PRODUCTS and the receipt names
 * its store item and shows the purchase completed; a receipt it already holds is answered with the
 * expiration it gave.
 */
public class DrmPurchaseMethods {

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
				purchase = ServerState.withReceipt(state.getPurchases(request.getSession()), receipt);
				if (purchase == null) {
					StaticFiles.Product product = StaticFiles.PRODUCTS.get(productId);
					if (product == null) {
						throw new ServiceException("InAppPurchaseIneligibleProductException", "Unknown product " + productId);
					}
					long purchaseTime = check(receipt, product);
					Calendar expires = Calendar.getInstance();
					expires.setTimeInMillis(purchaseTime);
					expires.add(Calendar.MONTH, product.months);
					long expiresMillis = product.months == 0 ? 0 : expires.getTimeInMillis();
					ServerState.Account account = request.getSession().getAccount();
					if (account != null) {
						purchase = state.recordPurchase(account, productId, product.name, product.type, expiresMillis, receipt);
					} else {
						purchase = state.recordDevicePurchase(request.getSession().getDeviceId(), productId, product.name,
								product.type, expiresMillis, receipt);
					}
				}
			}
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN)
					.integer(Serialization.serializeTime(purchase.expires))
					.toByteArray());
		});
	}

	/**
	 * @return the purchase time of a receipt of a completed purchase of the product's store item
	 * @throws ServiceException InAppPurchaseException for a missing or other receipt
	 */
	private static long check(String receipt, StaticFiles.Product product) throws ServiceException {
		Matcher sku = SKU.matcher(receipt != null ? receipt : "");
		Matcher time = PURCHASE_TIME.matcher(receipt != null ? receipt : "");
		Matcher purchaseState = PURCHASE_STATE.matcher(receipt != null ? receipt : "");
		if (!sku.find() || !product.sku.equals(sku.group(1)) || !time.find()) {
			throw new ServiceException("InAppPurchaseException", "The receipt is not one of " + product.sku);
		}
		if (!purchaseState.find() || !"0".equals(purchaseState.group(1))) {
			throw new ServiceException("InAppPurchaseException", "The purchase of " + product.sku + " is not completed");
		}
		return Long.parseLong(time.group(1));
	}
}
