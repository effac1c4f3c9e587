/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the Drm.* methods
 * (the purchases recorded on the server, map card activation, claiming a device's purchases).
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;

import java.io.IOException;
import java.util.List;

/**
 * Drm.GetInAppPurchases, Drm.ActivateSDCard and Drm.ClaimDevicePurchases. The server holds no
 * purchase unless one is recorded (ServerState.recordPurchase) or a known card key is activated.
 */
public class DrmMethods {

	static void register(final ReplacementServer server) {
		final ServerState state = server.getState();

		server.register("Drm.GetInAppPurchases", true, (request, reply) -> {
			List<ServerState.Purchase> purchases = state.getPurchases(request.getSession());
			byte[][] objects = new byte[purchases.size()][];
			for (int i = 0; i < objects.length; i++) {
				objects[i] = serialize(purchases.get(i));
			}
			reply.binary(objects);
		});

		server.register("Drm.ActivateSDCard", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			String key = request.get("sdKey");
			if (key == null || key.length() == 0) {
				key = request.require("sdCode");
			}
			state.activateSdCard(account, key);
			reply.noContent();
		});

		server.register("Drm.ClaimDevicePurchases", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			state.claimDevicePurchases(account, request.require("deviceID"));
			reply.noContent();
		});
	}

	/**
	 * An InAppPurchase object (type 16) in the field order the app's InAppPurchase.deserialize reads:
	 * product id, created, expires, receipt, product name, product type, parent product id, premium
	 * layer flags, purchase id, merchant id.
	 */
	static byte[] serialize(ServerState.Purchase purchase) throws IOException {
		BinaryObject object = new BinaryObject(Serialization.TYPE_INAPP_PURCHASE)
				.integer(purchase.productId)
				.integer(Serialization.serializeTime(purchase.created))
				.integer(Serialization.serializeTime(purchase.expires));
		if (purchase.receipt != null) {
			object.utf(purchase.receipt);
		} else {
			object.absent();
		}
		return object.utf(purchase.productName)
				.utf(purchase.productType)
				.integer(purchase.parentProductId)
				.integer(purchase.premiumLayerFlags)
				.integer(purchase.purchaseId)
				.integer(purchase.merchantId)
				.toByteArray();
	}
}
