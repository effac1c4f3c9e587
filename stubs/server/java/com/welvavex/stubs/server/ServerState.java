/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the in-memory state of
 * the server (accounts, sessions, purchases, SD card keys).
 */
package com.welvavex.stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Accounts and sessions live only as long as the server. The methods of the state are synchronized,
 * as the server answers calls on several threads.
 */
public class ServerState {

	/** Tokens are good for a day. */
	public static final long DEFAULT_TOKEN_LIFETIME = 24L * 60 * 60 * 1000;

	public static class Account {
		private final int userId;
		private final String username;
		private String password;
		private String emailAddress;
		private double weight;
		private String unitSystem;
		private final Set<String> connectedNetworks = new LinkedHashSet<String>();
		private final List<Purchase> purchases = new ArrayList<Purchase>();

		Account(int userId, String username, String password, String emailAddress, double weight, String unitSystem) {
			this.userId = userId;
			this.username = username;
			this.password = password;
			this.emailAddress = emailAddress;
			this.weight = weight;
			this.unitSystem = unitSystem;
		}

		public int getUserId() {
			return userId;
		}

		public String getUsername() {
			return username;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public double getWeight() {
			return weight;
		}

		public String getUnitSystem() {
			return unitSystem;
		}

		/** Names of the social networks linked to the account ("Facebook", "Twitter"). */
		public Set<String> getConnectedNetworks() {
			return connectedNetworks;
		}

		public List<Purchase> getPurchases() {
			return purchases;
		}
	}

	/**
	 * A session of an authToken: of an account after a login or registration, or of a device only
	 * (anonymous token).
	 */
	public static class Session {
		private final String token;
		private final Account account;
		private final String deviceId;
		private long expires;

		Session(String token, Account account, String deviceId, long expires) {
			this.token = token;
			this.account = account;
			this.deviceId = deviceId;
			this.expires = expires;
		}

		public String getToken() {
			return token;
		}

		/** @return the account, or null for an anonymous session */
		public Account getAccount() {
			return account;
		}

		public String getDeviceId() {
			return deviceId;
		}
	}

	/** A purchase as the client reads it (InAppPurchase). Times are epoch milliseconds; expires 0 = never. */
	public static class Purchase {
		public final int purchaseId;
		public final int productId;
		public final String productName;
		public final String productType;
		public final long created;
		public final long expires;
		public final String receipt;
		public final int parentProductId;
		public final int premiumLayerFlags;
		public final int merchantId;

		public Purchase(int purchaseId, int productId, String productName, String productType, long created, long expires,
				String receipt, int parentProductId, int premiumLayerFlags, int merchantId) {
			this.purchaseId = purchaseId;
			this.productId = productId;
			this.productName = productName;
			this.productType = productType;
			this.created = created;
			this.expires = expires;
			this.receipt = receipt;
			this.parentProductId = parentProductId;
			this.premiumLayerFlags = premiumLayerFlags;
			this.merchantId = merchantId;
		}
	}

	/** A map card key and the product that its activation grants. */
	private static class SdCard {
		final int productId;
		final String productName;
		final String productType;
		Account activatedBy;

		SdCard(int productId, String productName, String productType) {
			this.productId = productId;
			this.productName = productName;
			this.productType = productType;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, List<Purchase>> devicePurchases = new HashMap<String, List<Purchase>>();
	private final Map<String, SdCard> sdCards = new HashMap<String, SdCard>();
	private long tokenLifetime = DEFAULT_TOKEN_LIFETIME;
	private int nextUserId = 1000;
	private int nextPurchaseId = 1;

	// ---- accounts

	/**
	 * @throws ServiceException DuplicateUsernameException when the name is taken
	 */
	public synchronized Account register(String username, String password, String emailAddress, double weight,
			String unitSystem) throws ServiceException {
		if (accounts.containsKey(username.toLowerCase())) {
			throw new ServiceException("DuplicateUsernameException", "The username " + username + " is taken");
		}
		Account account = new Account(nextUserId++, username, password, emailAddress, weight, unitSystem);
		accounts.put(username.toLowerCase(), account);
		return account;
	}

	/**
	 * @throws ServiceException InvalidCredentialsException for an unknown name or a wrong password
	 */
	public synchronized Account login(String username, String password) throws ServiceException {
		Account account = username == null ? null : accounts.get(username.toLowerCase());
		if (account == null || !account.password.equals(password)) {
			throw new ServiceException("InvalidCredentialsException", "Invalid username or password");
		}
		return account;
	}

	public synchronized Account getAccount(String username) {
		return accounts.get(username.toLowerCase());
	}

	/** Changes the profile values that Account.Update sends; a null e-mail address is left as it was. */
	public synchronized void update(Account account, double weight, String unitSystem, String emailAddress) {
		account.weight = weight;
		account.unitSystem = unitSystem;
		if (emailAddress != null) {
			account.emailAddress = emailAddress;
		}
	}

	// ---- sessions

	public synchronized Session openSession(Account account, String deviceId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		Session session = new Session(token, account, deviceId, System.currentTimeMillis() + tokenLifetime);
		sessions.put(token, session);
		return session;
	}

	/**
	 * @throws ServiceException InvalidAuthTokenException for a token the server never issued,
	 *             ExpiredAuthTokenException for one whose time is over
	 */
	public synchronized Session checkToken(String token) throws ServiceException {
		Session session = token == null ? null : sessions.get(token);
		if (session == null) {
			throw new ServiceException("InvalidAuthTokenException", "Invalid auth token");
		}
		if (session.expires <= System.currentTimeMillis()) {
			throw new ServiceException("ExpiredAuthTokenException", "The auth token has expired");
		}
		return session;
	}

	/** Ends the time of every token issued so far. */
	public synchronized void expireTokens() {
		long now = System.currentTimeMillis();
		for (Session session : sessions.values()) {
			session.expires = Math.min(session.expires, now);
		}
	}

	// ---- purchases

	/** Records a purchase for an account. */
	public synchronized Purchase recordPurchase(Account account, int productId, String productName, String productType,
			long expires, String receipt) {
		Purchase purchase = newPurchase(productId, productName, productType, expires, receipt);
		account.purchases.add(purchase);
		return purchase;
	}

	/** Records a purchase made on a device without an account (claimed later by Drm.ClaimDevicePurchases). */
	public synchronized Purchase recordDevicePurchase(String deviceId, int productId, String productName,
			String productType, long expires, String receipt) {
		Purchase purchase = newPurchase(productId, productName, productType, expires, receipt);
		devicePurchasesOf(deviceId).add(purchase);
		return purchase;
	}

	private Purchase newPurchase(int productId, String productName, String productType, long expires, String receipt) {
		return new Purchase(nextPurchaseId++, productId, productName, productType, System.currentTimeMillis(), expires,
				receipt, -1, 0, 0);
	}

	private List<Purchase> devicePurchasesOf(String deviceId) {
		List<Purchase> list = devicePurchases.get(deviceId);
		if (list == null) {
			list = new ArrayList<Purchase>();
			devicePurchases.put(deviceId, list);
		}
		return list;
	}

	/** The purchases of the session's account, or of its device for an anonymous session. */
	public synchronized List<Purchase> getPurchases(Session session) {
		if (session.account != null) {
			return new ArrayList<Purchase>(session.account.purchases);
		}
		return new ArrayList<Purchase>(devicePurchasesOf(session.deviceId));
	}

	/**
	 * The access rule of every file and content the server sells: the session holds a purchase of one
	 * of the products that has not expired (expires 0 = never).
	 */
	public synchronized boolean hasAccess(Session session, int... productIds) {
		long now = System.currentTimeMillis();
		for (Purchase purchase : getPurchases(session)) {
			for (int productId : productIds) {
				if (purchase.productId == productId && (purchase.expires == 0 || purchase.expires > now)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Moves the purchases made on the device to the account, but for those it already holds (same receipt: same order). */
	public synchronized void claimDevicePurchases(Account account, String deviceId) {
		List<Purchase> list = devicePurchases.remove(deviceId);
		if (list != null) {
			for (Purchase purchase : list) {
				if (withReceipt(account.purchases, purchase.receipt) == null) {
					account.purchases.add(purchase);
				}
			}
		}
	}

	/** The purchase of the list that has this receipt, or null (none for no receipt). */
	static Purchase withReceipt(List<Purchase> purchases, String receipt) {
		for (Purchase purchase : purchases) {
			if (receipt != null && receipt.length() > 0 && receipt.equals(purchase.receipt)) {
				return purchase;
			}
		}
		return null;
	}

	// ---- SD card keys

	/** Makes a card key known to the server, with the product that its activation grants. */
	public synchronized void addSdCard(String key, int productId, String productName, String productType) {
		sdCards.put(key.toUpperCase(), new SdCard(productId, productName, productType));
	}

	/**
	 * Activates a card key for the account and records its product as a purchase.
	 * @throws ServiceException SDCardDecryptException for a key the server does not know,
	 *             SDCardAlreadyActivatedException for a key another account activated
	 */
	public synchronized Purchase activateSdCard(Account account, String key) throws ServiceException {
		SdCard card = sdCards.get(key.toUpperCase());
		if (card == null) {
			throw new ServiceException("SDCardDecryptException", "Unknown card key");
		}
		if (card.activatedBy != null && card.activatedBy != account) {
			throw new ServiceException("SDCardAlreadyActivatedException", "The card is activated by another account");
		}
		card.activatedBy = account;
		for (Purchase p : account.purchases) {
			if (p.productId == card.productId) {
				return p;
			}
		}
		return recordPurchase(account, card.productId, card.productName, card.productType, 0, null);
	}
}
