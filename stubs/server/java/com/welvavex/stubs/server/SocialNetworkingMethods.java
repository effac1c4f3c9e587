/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the SocialNetworking.*
 * methods.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * SocialNetworking.GetConnectedNetworks: a generic object whose field 0 is followed by the names of
 * the networks linked to the account (none for an anonymous session), up to the end of the reply.
 */
public class SocialNetworkingMethods {

	static void register(final ReplacementServer server) {
		server.register("SocialNetworking.GetConnectedNetworks", true, (request, reply) -> {
			ServerState.Account account = request.getSession().getAccount();
			List<String> networks = new ArrayList<String>();
			if (account != null) {
				synchronized (server.getState()) {
					networks.addAll(account.getConnectedNetworks());
				}
			}
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN).utfList(networks).toByteArray());
		});
	}
}
