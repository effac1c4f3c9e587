/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the Account.* methods
 * (tokens, login, registration, profile, server time).
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;

import java.io.IOException;

/**
 * Account.GetAnonymousAuthToken, Account.Login, Account.Register, Account.GetTimestamp and
 * Account.Update. Token replies are generic result objects (type 0) whose field 0 is the token.
 */
public class AccountMethods {

	static void register(final ReplacementServer server) {
		final ServerState state = server.getState();

		server.register("Account.GetAnonymousAuthToken", false, (request, reply) -> {
			String deviceId = deviceInfo(request.require("encryptedDeviceInfo"), "hardwareID");
			ServerState.Session session = state.openSession(null, deviceId);
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN).utf(session.getToken()).toByteArray());
		});

		server.register("Account.Login", false, (request, reply) -> {
			ServerState.Account account = state.login(request.get("username"), request.get("password"));
			ServerState.Session session = state.openSession(account, request.get("hardwareID"));
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN)
					.utf(session.getToken())
					.integer(Serialization.serializeWeight(account.getWeight()))
					.utf(account.getUnitSystem())
					.integer(account.getUserId())
					.toByteArray());
		});

		server.register("Account.Register", false, (request, reply) -> {
			ServerState.Account account = state.register(request.require("username"), request.require("password"),
					request.get("emailAddress"), weight(request), units(request, "english"));
			ServerState.Session session = state.openSession(account, request.get("hardwareID"));
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN)
					.utf(session.getToken())
					.integer(account.getUserId())
					.toByteArray());
		});

		server.register("Account.GetTimestamp", false, (request, reply) -> {
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN)
					.integer(Serialization.serializeTime(System.currentTimeMillis()))
					.toByteArray());
		});

		server.register("Account.Update", true, (request, reply) -> {
			ServerState.Account account = requireAccount(request);
			String email = request.get("emailAddress");
			state.update(account, weight(request), units(request, account.getUnitSystem()),
					email != null && email.length() != 0 ? email : null);
			reply.noContent();
		});
	}

	/**
	 * The account of the call's session.
	 * @throws ServiceException NotAuthorizedException for an anonymous session
	 */
	static ServerState.Account requireAccount(RestRequest request) throws ServiceException {
		ServerState.Account account = request.getSession().getAccount();
		if (account == null) {
			throw new ServiceException("NotAuthorizedException", request.getMethodName() + " needs a signed-in account");
		}
		return account;
	}

	private static double weight(RestRequest request) throws ServiceException {
		String weight = request.get("weight");
		if (weight == null || weight.length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(weight);
		} catch (NumberFormatException e) {
			throw new ServiceException("ParameterException", "Not a weight: " + weight);
		}
	}

	private static String units(RestRequest request, String otherwise) {
		String units = request.get("units");
		return units == null || units.length() == 0 ? otherwise : units;
	}

	/**
	 * A value of the device information that Account.GetAnonymousAuthToken sends encrypted: the
	 * text "&amp;key=value&amp;key=value..." (values not URL-encoded).
	 */
	private static String deviceInfo(String encrypted, String key) throws ServiceException {
		String info = ReplacementServer.decrypt(encrypted);
		for (String pair : info.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				return pair.substring(eq + 1);
			}
		}
		throw new ServiceException("MissingParameterException", "Missing device information: " + key);
	}
}
