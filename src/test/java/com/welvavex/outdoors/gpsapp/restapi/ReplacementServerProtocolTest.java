/*
 * Drives the app's REST request classes against a replacement server on loopback, with a hand-made
 * Application and a proxied PlatformProvider standing in for the Android app. setUp starts a fresh
 * server, opens the SQLite settings store, installs both objects, then blanks the session and
 * credentials, so every test begins unauthenticated. Requests pick up their token through
 * TestApplication.getAuthToken, which logs in or gets an anonymous token when the key has expired.
 * Tests seed the server through its ServerState, run a request synchronously with execute(false),
 * then check the request's result, the settings it wrote, or the server's state.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InAppPurchaseException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.exceptions.SDCardDecryptException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.stubs.server.MappingMethods;
import com.welvavex.stubs.server.ReplacementServer;
import com.welvavex.stubs.server.ServerState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own REST request classes against the replacement server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerProtocolTest {

	/**
	 * Returned by the proxy's getDeviceId; the tests record device purchases under the same id, so
	 * the server can match them to this device.
	 */
	private static final String DEVICE_ID = "device-7";

	/**
	 * Replaced in every setUp and stopped in tearDown, so no server state carries over from one
	 * test to the next.
	 */
	private ReplacementServer server;

	/**
	 * The application object of the REST code. Its token rule is LoginManager.getAuthToken's: when
	 * the session key has expired, log in with the stored credentials, or else get an anonymous token.
	 * (LoginManager itself needs the whole Android application.)
	 */
	private static class TestApplication extends Application {
		TestApplication() {
			super(null, null);
		}

		public String getName() { return "MapViewer"; }
		public String getDisplayName() { return "MapViewer"; }
		public String getVersion() { return "1.0"; }
		public String getFullVersion() { return "1.0 (1)"; }
		public boolean isProduction() { return true; }
		public void onNetworkRequest() { }
		public void onNetworkComplete() { }

		public String getAuthToken() throws WelvavexException {
			return getAuthToken("none");
		}

		/**
		 * Synchronized on the application, so two calls can't both see an expired key and log in
		 * twice; the token comes back through ConfigurationManager.sessionKey, where the request
		 * is expected to store it, not through the request object.
		 */
		public synchronized String getAuthToken(String forMethodName) throws WelvavexException {
			if (ConfigurationManager.isSessionKeyExpired()) {
				RestAPIMethod request;
				// Both credentials must be non-empty to log in: username "hiker" with an empty
				// password still takes the anonymous branch.
				if (ConfigurationManager.username.get().length() != 0 && ConfigurationManager.password.get().length() != 0) {
					GetLoginAuthToken login = new GetLoginAuthToken(null);
					login.setForMethodName(forMethodName);
					request = login;
				} else {
					GetAnonymousAuthToken anonymous = new GetAnonymousAuthToken(null);
					anonymous.setForMethodName(forMethodName);
					request = anonymous;
				}
				// Runs synchronously, so the stored session key can be read right after it
				// returns.
				request.execute(false);
				// Only a credentials failure is rethrown as is; any other failure shows up just as
				// a missing key below.
				if (request.getException() instanceof InvalidCredentialsException) {
					throw (InvalidCredentialsException) request.getException();
				}
				// A request that failed without storing a key ends here as the plain "No session
				// key" error.
				if (ConfigurationManager.sessionKey.isEmpty()) {
					throw new WelvavexException("No session key");
				}
			}
			return ConfigurationManager.sessionKey.get();
		}
	}

	/** The device as the REST code sees it; settings are kept in the app's SQLite record store. */
	private static PlatformProvider platform() {
		// A dynamic proxy answers only the methods the REST code needs; every other method falls
		// through to the default case.
		return (PlatformProvider) Proxy.newProxyInstance(PlatformProvider.class.getClassLoader(),
				new Class<?>[] { PlatformProvider.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContext":
						return RuntimeEnvironment.getApplication();
					case "openRecordStore":
						// Settings are stored in the real SQLite record store, opened in setUp
						// before this provider is installed.
						return SQLiteRecordStore.openRecordStore((String) args[0], (Boolean) args[1]);
					case "getDeviceId":
						return DEVICE_ID;
					case "getUA":
					case "getManufacturerName":
					case "getDeviceName":
					case "getCarrier":
						return "robolectric";
					default:
						// A null answer to a method returning primitive boolean would throw
						// NullPointerException when unboxed, so those get FALSE.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	@Before
	public void setUp() throws Exception {
		// The URL set below uses whatever port getPort reports, so the test never relies on a
		// fixed port.
		server = ReplacementServer.start(0);
		SQLiteRecordStore.openDB(RuntimeEnvironment.getApplication());
		Application.setPlatformProvider(platform());
		// The application singleton of an earlier test is dropped before this one is set, then the
		// settings are initialised for the app's configuration.
		Application.deleteInstance();
		Application.setInstance(new TestApplication());
		ConfigurationManager.init(ConfigurationManager.GpsAppConfigName);
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getPort());
		ConfigurationManager.protocolName = "http://";
		// No key, a -1 stamp and empty credentials: the first authorized call takes getAuthToken's
		// anonymous branch.
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.sessionKeyTimeStamp.set(-1L);
		ConfigurationManager.username.set("");
		ConfigurationManager.password.set("");
	}

	@After
	public void tearDown() {
		server.stop();
		SQLiteRecordStore.closeDB();
	}

	private static void logIn(String username, String password) {
		ConfigurationManager.username.set(username);
		ConfigurationManager.password.set(password);
	}

	@Test
	public void anonymousTokenThenAuthorizedCall() {
		// Seeds a purchase for this device before any token exists, so the call below must get an
		// anonymous token first and then be authorized with it.
		server.getState().recordDevicePurchase(DEVICE_ID, 2001, "Colorado", "DigitalMapBundlesState", 0, "receipt-1");

		DrmGetInAppPurchases purchases = new DrmGetInAppPurchases(null);
		purchases.execute(false);

		assertFalse(purchases.isFailed());
		// The key is stored only as a side effect of the token step inside the purchases request.
		assertFalse(ConfigurationManager.sessionKey.isEmpty());
		assertEquals(1, purchases.getPurchases().size());
		InAppPurchase purchase = purchases.getPurchases().get(0);
		assertEquals(2001, purchase.getProductId());
		assertEquals("Colorado", purchase.getProductName());
		assertEquals("DigitalMapBundlesState", purchase.getProductType());
	}

	@Test
	public void loginWithRightAndWrongPassword() {
		RegisterUser register = new RegisterUser(null, "hiker", "secret", "hiker@example.com");
		register.execute(false);
		assertFalse(register.isFailed());
		// RegisterUser stores the new account's id; the server account is then given weight 72.5
		// and "Metric", which login must copy back into the settings.
		int userId = (int) ConfigurationManager.userId.get();
		server.getState().update(server.getState().getAccount("hiker"), 72.5, "Metric", null);

		logIn("hiker", "secret");
		// Clearing the id proves the login itself wrote it back.
		ConfigurationManager.userId.set(-1);
		GetLoginAuthToken login = new GetLoginAuthToken(null);
		login.execute(false);
		assertFalse(login.isFailed());
		assertEquals(userId, (int) ConfigurationManager.userId.get());
		// The server's "Metric" comes back lower-cased as "metric", and 72.5 is kept as the string
		// "72.5".
		assertEquals("metric", ConfigurationManager.unitSystem.get());
		assertEquals("72.5", ConfigurationManager.weight.get());

		// The same account with a wrong password must fail with InvalidCredentialsException rather
		// than a generic error.
		logIn("hiker", "wrong");
		GetLoginAuthToken wrong = new GetLoginAuthToken(null);
		wrong.execute(false);
		assertTrue(wrong.isFailed());
		assertTrue(wrong.getException() instanceof InvalidCredentialsException);
	}

	@Test
	public void expiredTokenIsRenewedAndTheCallRetriedOnce() throws Exception {
		server.getState().register("hiker", "secret", "old@example.com", 70, "english");
		logIn("hiker", "secret");
		// This first update only gets a logged-in session key to compare against.
		new AccountUpdate(null, null).execute(false);
		String firstKey = ConfigurationManager.sessionKey.get();

		// The server now rejects the stored key; the update must still succeed, with a new key,
		// and the email must have changed on the server.
		server.getState().expireTokens();
		AccountUpdate update = new AccountUpdate(null, "new@example.com");
		update.execute(false);

		assertFalse(update.isFailed());
		assertNotEquals(firstKey, ConfigurationManager.sessionKey.get());
		assertEquals("new@example.com", server.getState().getAccount("hiker").getEmailAddress());
	}

	@Test
	public void tileOfTheMapTypeThroughGetTile() throws Exception {
		GetTile tile = new GetTile(null, 3, 5, 4, 't');
		tile.execute(false);

		assertFalse(tile.isFailed());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(tile.getTileData()));
		assertEquals(256, image.getWidth());
		assertEquals(256, image.getHeight());
		// The map type 't' is expected to come back in the colour the server draws for "Topo",
		// read at the centre pixel of the 256×256 tile.
		assertEquals(MappingMethods.tileColor("Topo").getRGB(), image.getRGB(128, 128));
	}

	@Test
	public void purchaseIsKeptOnlyForAReceiptThatShowsItCompleted() throws Exception {
		// The receipt is left open so each request can close it with or without a purchaseState
		// field.
		String receipt = "{\"orderId\":\"o-1\",\"productId\":\"elitemonthly2\",\"purchaseTime\":"
				+ System.currentTimeMillis();
		// Without purchaseState the server refuses the receipt, and the request reports
		// InAppPurchaseException.
		DrmInAppPurchase noState = new DrmInAppPurchase(null, 996, "elitemonthly2", true, receipt + "}", "");
		noState.execute(false);
		assertTrue(noState.getException() instanceof InAppPurchaseException);

		// With purchaseState 0 the same purchase is accepted.
		DrmInAppPurchase completed = new DrmInAppPurchase(null, 996, "elitemonthly2", true, receipt + ",\"purchaseState\":0}", "");
		completed.execute(false);
		assertFalse(completed.isFailed());
	}

	@Test
	public void bundleLinksFollowTheAccessRuleAndAnswerTheFilesThemselves() throws Exception {
		// An expiry one second in the past: the county bundle must report no access.
		long past = System.currentTimeMillis() - 1000;
		server.getState().recordDevicePurchase(DEVICE_ID, 2003, "Larimer County", "DigitalMapBundlesCounties", past, null);
		DrmGetDownloadUrl expired = new DrmGetDownloadUrl(4);
		expired.execute(false);
		assertFalse(expired.getDirectDownloadInfo().hasAccess);

		// A purchase that never ends (expires 0), with the Platinum of the county's state
		server.getState().recordDevicePurchase(DEVICE_ID, 2003, "Larimer County", "DigitalMapBundlesCounties", 0, null);
		server.getState().recordDevicePurchase(DEVICE_ID, 3002, "Colorado Platinum", "PlatinumDiscountedMembership",
				System.currentTimeMillis() + 60000, null);
		DrmGetDownloadUrl links = new DrmGetDownloadUrl(4);
		links.execute(false);
		DrmGetDownloadUrl.DirectDownloadInfo info = links.getDirectDownloadInfo();
		assertTrue(info.hasAccess);
		// Each link is fetched from the server, and the size the request reported must equal the
		// bytes actually downloaded.
		assertEquals(new URL(info.topoUrl.url).openStream().readAllBytes().length, info.topoUrl.size);
		assertEquals(1, info.privateLandInfo.size());
		assertEquals("CO-LARIMER", info.privateLandInfo.get(0).placeCode);
		assertEquals(new URL(info.privateLandInfo.get(0).url).openStream().readAllBytes().length, info.privateLandInfo.get(0).size);
		// The total is the sum of the topo file and the one private-land file, e.g. 1000 + 200
		// gives 1200.
		assertEquals(info.topoUrl.size + info.privateLandInfo.get(0).size, info.totalSize);
	}

	@Test
	public void cardActivationRefusesAnUnknownKey() throws Exception {
		server.getState().register("hiker", "secret", "hiker@example.com", 70, "english");
		// The server knows only KNOWN-KEY, tied to product 2002.
		server.getState().addSdCard("KNOWN-KEY", 2002, "Utah", "DigitalMapBundlesState");
		logIn("hiker", "secret");

		ActivateSDCard unknown = new ActivateSDCard(null, "OTHER-KEY");
		unknown.execute(false);
		// An unknown key is reported as SDCardDecryptException.
		assertTrue(unknown.getException() instanceof SDCardDecryptException);

		ActivateSDCard known = new ActivateSDCard(null, "KNOWN-KEY");
		known.execute(false);
		assertFalse(known.isFailed());
		ServerState.Account account = server.getState().getAccount("hiker");
		// Activation adds the card's product to the logged-in account as its first purchase.
		assertEquals(2002, account.getPurchases().get(0).productId);
	}
}
