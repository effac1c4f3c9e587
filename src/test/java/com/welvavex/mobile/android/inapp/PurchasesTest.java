/*
 * Runs the app's purchase paths end to end against the loopback server and a scripted billing
 * store, reading results both from the app's PurchaseManager and directly from the server's state.
 * Before each test the device gets a fixed id and a mounted SD card; after each, its server
 * purchases are moved to a throwaway account, the session is logged out and synced, and local
 * purchases, dates and notifications are cleared, so tests start unpaid in any order. Helpers poll
 * the main looper with 20 second deadlines for dialogs, notifications and sync completion. sync
 * runs a blocking sync on its own thread while the test thread keeps the looper moving.
 */
package com.welvavex.mobile.android.inapp;

import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static com.welvavex.outdoors.mapviewer.Screens.waitForPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerLEMapActivity;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.fragments.MapPackEditFragment;
import com.welvavex.outdoors.mapviewer.fragments.OffTheGridMapsFragment;
import com.welvavex.outdoors.mapviewer.providers.MapViewerMapCacheContentProvider;
import com.welvavex.stubs.server.ServerState;

/**
 * Purchases: unpaid, premium layers and the LE flavour's map caching stay locked and the maps pane
 * offers Elite (the upgrade message); a purchase paid in the billing stand-in goes through the app's
 * purchase flow, is registered with the replacement server (Drm.InAppPurchase), synced back
 * (Drm.GetInAppPurchases) and unlocks; the device's purchases move to the account at login
 * (Drm.ClaimDevicePurchases); an expired purchase locks the layer again.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	/** The device of these tests, so that the server's purchases of other tests' device stay apart. */
	private static final String DEVICE = "purchases-test-device";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/** A device with its own id, a new anonymous token for it, and a mounted SD card (map packs). */
	@Before
	public void device() throws Exception {
		// The secure Android id is set to DEVICE, the same id deviceId() hands to the server, so
		// server purchases looked up for this device belong to these tests alone.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// The stored session key is reset here and again in backToUnpaid, so no session carries
		// over from one test into the next.
		ConfigurationManager.sessionKey.set("");
		// The SD card is a fresh temporary folder per test, which the rule deletes afterwards, so
		// map packs of one test never reach another.
		java.io.File sdCard = storage.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The platform makes the app's map cache provider at process start (Robolectric on first use)
		Robolectric.setupContentProvider(MapViewerMapCacheContentProvider.class);
		// The mounted broadcast points at the same folder, and the looper is idled so its
		// receivers run before the test body starts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdCard)));
		ShadowLooper.idleMainLooper();
	}

	/** Every test leaves the process unpaid, logged out and the server without the device's purchases. */
	@After
	public void backToUnpaid() throws Exception {
		IabHelper.TestStore.reset();
		ServerState state = LoopbackApplication.server.getState();
		// Moving the device's server purchases to a new, unused account empties the device's list
		// for the next test without deleting records from the server.
		state.claimDevicePurchases(account(), deviceId());
		if (LoginManager.getInstance().isUserLoggedIn()) {
			LoginManager.getInstance().logout();
		}
		// Waits for any sync still running, including one the logout may start, before local
		// purchases are cleared, so a late sync does not write them back afterwards.
		waitForSync();
		ConfigurationManager.sessionKey.set("");
		SQLitePurchaseManager.getInstance().clearAllPurchases(-1);
		// The last sync time and the layer check time go back to zero together with the purchases,
		// so the next test begins from the same stored state.
		ConfigurationManager.lastPurchaseSyncDate.set(0L);
		ConfigurationManager.layerAuthCheckDateTime.set(0L);
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	@Test
	@Config(application = LoopbackApplication.LE.class)
	public void unpaidLayerAndMapCachingStayLockedAndEliteIsOffered() throws Exception {
		// The store offers carry the prices the maps pane must show: 29.99 becomes the "$29.99"
		// button text and 3.49 appears inside the Elite subtext.
		IabHelper.TestStore.offer(IabHelper.ITEM_TYPE_SUBS, "elitemonthly2", 3.49);
		IabHelper.TestStore.offer(IabHelper.ITEM_TYPE_INAPP, "platfull", 29.99);
		MapViewerMapActivity main = startMainScreen();
		assertTrue(main instanceof MapViewerLEMapActivity);
		PurchaseManager purchases = PurchaseManager.getInstance();
		assertFalse(purchases.isElite());
		assertFalse(purchases.checkLayerAuthorization('l'));
		assertFalse(purchases.isMapCachingAvailable());

		// The maps pane: the offer carries the store's prices; joining Elite shows the upgrade message
		main.findViewById(R.id.map_viewer_tab_maps).performClick();
		waitForPane(main, OffTheGridMapsFragment.class);
		assertEquals("$29.99", ((Button) main.findViewById(R.id.button_platinum_full)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.elite_subtext)).getText().toString().contains("$3.49"));
		main.findViewById(R.id.button_join_elite).performClick();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(upgrade);
		// Only containment of the upgrade message is asserted, so the dialog may add other text
		// around it.
		assertTrue(shadowOf(upgrade).getMessage().toString().contains(main.getString(R.string.sunset_msg)));
		upgrade.dismiss();

		// Creating a map pack (map caching) is refused with the same message; the editor stays closed
		main.findViewById(R.id.button_create_mappack).performClick();
		idle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog instance proves the refusal opened a new dialog rather than leaving
		// the dismissed upgrade one as the latest.
		assertNotSame(upgrade, refused);
		assertTrue(refused.isShowing());
		assertTrue(shadowOf(refused).getMessage().toString().contains(main.getString(R.string.sunset_msg)));
		// Still on the maps pane means the map pack editor was not opened; the next test expects
		// MapPackEditFragment here once Elite is held.
		waitForPane(main, OffTheGridMapsFragment.class);
	}

	@Test
	@Config(application = LoopbackApplication.LE.class)
	public void purchasePaidInTheStoreIsRegisteredWithTheServerAndUnlocks() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		PurchaseManager purchases = PurchaseManager.getInstance();
		assertFalse(purchases.checkLayerAuthorization('l'));

		// The test pays the store's next purchase of the monthly Elite subscription; the app buys it
		IabHelper.TestStore.payNextPurchase("elitemonthly2");
		// Taken before the purchase, so the expiry check below measures from no later than the
		// purchase's start.
		long before = System.currentTimeMillis();
		purchases.makePurchase(main, 996, "elitemonthly2", 2.99, true);

		// The completed purchase posts the notification that opens the maps screen
		Notification notification = waitForNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OffTheGridMapsActivity.class.getName(), opens.getComponent().getClassName());

		// The server keeps it for the device, for a month
		List<ServerState.Purchase> held = serverPurchasesOfDevice();
		assertEquals(1, held.size());
		assertEquals(996, held.get(0).productId);
		assertEquals("EliteSubscription", held.get(0).productType);
		// The expiry must be more than 27 days after the start, 27 × 86,400,000 = 2,332,800,000
		// ms, so any month of 28 to 31 days passes while a short trial period fails.
		assertTrue(held.get(0).expires > before + 27L * 24 * 60 * 60 * 1000);

		// Synced back: Elite unlocks the premium layer and map caching
		assertTrue(purchases.isElite());
		assertTrue(purchases.checkLayerAuthorization('l'));
		main.findViewById(R.id.map_viewer_tab_maps).performClick();
		waitForPane(main, OffTheGridMapsFragment.class);
		main.findViewById(R.id.button_create_mappack).performClick();
		waitForPane(main, MapPackEditFragment.class);
	}

	@Test
	public void bundleAndPlatinumOfTheCatalogueBoughtInTheStoreAreKept() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		PurchaseManager purchases = PurchaseManager.getInstance();
		// Colorado's bundle and its Platinum, products of the server's places catalogue
		IabHelper.TestStore.payNextPurchase("dmbstate");
		purchases.makePurchase(main, 2001, "dmbstate", 9.99);
		// Waiting for the first purchase to reach the server before paying the second fixes the
		// order of the server's list, which the index-based type checks below rely on.
		waitFor(() -> serverPurchasesOfDevice().size() == 1);
		IabHelper.TestStore.payNextPurchase("platfull");
		purchases.makePurchase(main, 3001, "platfull", 29.99);
		waitFor(() -> serverPurchasesOfDevice().size() == 2);

		List<ServerState.Purchase> held = serverPurchasesOfDevice();
		assertEquals("DigitalMapBundlesState", held.get(0).productType);
		assertEquals("PlatinumMembership", held.get(1).productType);
		// The local side is polled separately, because the server holding both purchases does not
		// mean the app has synced them yet.
		waitFor(() -> purchases.isPurchased(2001) && purchases.isPlatinum());
	}

	@Test
	public void expiredPurchaseLocksTheLayerAgain() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		PurchaseManager purchases = PurchaseManager.getInstance();
		// The expiry is rounded down to a whole second and put 2 to 3 seconds ahead; for a clock
		// at 10,500 ms it is (10 + 3) × 1000 = 13,000 ms.
		long expires = (System.currentTimeMillis() / 1000 + 3) * 1000;
		LoopbackApplication.server.getState().recordDevicePurchase(deviceId(), 2, "Lake Contours", "MapOverlay", expires, null);
		sync();
		assertTrue(purchases.checkLayerAuthorization('l'));

		// Busy-waits past the expiry instant, so both checks below run with the purchase already
		// expired.
		while (System.currentTimeMillis() <= expires) {
			Thread.sleep(100);
		}
		// The layer's authorization is checked again when its hour is over
		ConfigurationManager.layerAuthCheckDateTime.set(System.currentTimeMillis());
		// Asserted before any sync, so the lock must come from the locally stored expiry; the sync
		// after it must leave the layer locked as well.
		assertFalse(purchases.checkLayerAuthorization('l'));
		sync();
		assertFalse(purchases.checkLayerAuthorization('l'));
	}

	@Test
	public void devicePurchasesMoveToTheAccountAtLogin() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		ServerState state = LoopbackApplication.server.getState();
		long expires = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
		state.recordDevicePurchase(deviceId(), 2, "Lake Contours", "MapOverlay", expires, null);
		sync();
		assertTrue(PurchaseManager.getInstance().checkLayerAuthorization('l'));

		ServerState.Account account = logInAndMovePurchases(main);
		assertEquals(1, account.getPurchases().size());
		assertEquals(2, account.getPurchases().get(0).productId);
		// Empty because the device's purchase now belongs to the account, not because it was
		// deleted: the account holds exactly the one product 2.
		assertTrue(serverPurchasesOfDevice().isEmpty());
		waitForSync();
		// The synced user id must be the new account's, proving the sync after login ran under the
		// account rather than the device.
		assertEquals(account.getUserId(), ConfigurationManager.userId.get());
		assertTrue(PurchaseManager.getInstance().checkLayerAuthorization('l'));
	}

	@Test
	public void storePurchaseOfTheDeviceIsHeldOnceByTheAccountAfterLogin() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		IabHelper.TestStore.payNextPurchase("elitemonthly2");
		PurchaseManager.getInstance().makePurchase(main, 996, "elitemonthly2", 2.99, true);
		waitForNotification();
		assertEquals(1, serverPurchasesOfDevice().size());

		// At login the app registers the store's subscription for the account, and the device's copy moves there
		ServerState.Account account = logInAndMovePurchases(main);
		waitForSync();
		assertTrue(serverPurchasesOfDevice().isEmpty());
		assertEquals(1, account.getPurchases().size());
		assertTrue(PurchaseManager.getInstance().isElite());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Logs in to a new account of the server and answers yes when the screen asks to move the device's
	 * purchases to it; returns the account once it holds a purchase.
	 */
	private static ServerState.Account logInAndMovePurchases(MapViewerMapActivity main) throws Exception {
		// A random eight-character suffix gives each call a user name not yet registered, since
		// the server's state lives on between tests.
		String name = "buyer" + UUID.randomUUID().toString().substring(0, 8);
		ServerState.Account account = LoopbackApplication.server.getState().register(name, "secret1", name + "@example.com", 70,
				"metric");
		LoginManager.getInstance().updateCredentials(name, "secret1");
		LoginManager.getInstance().login("PurchasesTest");

		// Logged in, the screen asks to move the device's purchases to the account
		long deadline = System.currentTimeMillis() + 20000;
		AlertDialog prompt = null;
		// Polls for up to 20 seconds, running the looper each round, until the latest dialog is
		// showing with exactly the move message; String.valueOf keeps a dialog without a message
		// from throwing.
		while (System.currentTimeMillis() < deadline && prompt == null) {
			idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest.isShowing()
					&& main.getString(R.string.connect_purchases_msg).equals(String.valueOf(shadowOf(latest).getMessage()))) {
				prompt = latest;
			}
		}
		assertNotNull("no prompt to move the purchases", prompt);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		deadline = System.currentTimeMillis() + 20000;
		// Returns after 20 seconds even if nothing moved, so callers assert the account's purchase
		// count themselves.
		while (System.currentTimeMillis() < deadline && account.getPurchases().isEmpty()) {
			idle();
		}
		return account;
	}

	private static String deviceId() {
		return DEVICE;
	}

	private static List<ServerState.Purchase> serverPurchasesOfDevice() {
		ServerState state = LoopbackApplication.server.getState();
		// A session opened with null instead of an account, for the device alone, so only
		// purchases the device still holds are listed and ones moved to an account are not.
		return state.getPurchases(state.openSession(null, deviceId()));
	}

	/** A fresh account of the server, which takes the device's purchases when a test is done. */
	private static ServerState.Account account() throws Exception {
		String name = "cleanup" + UUID.randomUUID().toString().substring(0, 8);
		// Registered with no e-mail address; the account is only a place to move purchases to in
		// backToUnpaid and is never logged in to.
		return LoopbackApplication.server.getState().register(name, "secret1", null, 0, "metric");
	}

	/** A purchase sync, as the maps pane's refresh runs it, to its end. */
	private static void sync() throws Exception {
		// The sync blocks its calling thread; run on the test thread it would stop the main looper
		// that the loop below keeps running while the sync waits.
		Thread thread = new Thread() {
			public void run() {
				PurchaseManager.getInstance().syncPurchasesInCurrentThread(null);
			}
		};
		thread.start();
		// Idles until the sync thread ends, with no deadline, so a sync that never returns hangs
		// the test.
		while (thread.isAlive()) {
			idle();
		}
	}

	private static void waitForSync() throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		// A do-while runs the looper at least once, giving a sync that has just been queued a
		// chance to start before the in-progress flag is read; after 20 seconds it returns without
		// failing.
		do {
			idle();
		} while (PurchaseManager.getPurchaseSyncInProgress() && System.currentTimeMillis() < deadline);
	}

	private static Notification waitForNotification() throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			List<Notification> all = shadowOf(manager).getAllNotifications();
			if (!all.isEmpty()) {
				// Only the first notification is returned, so backToUnpaid cancels them all to
				// keep one test's notification from answering the next test's wait.
				return all.get(0);
			}
		}
		throw new AssertionError("no notification");
	}
}
