/*
 * Tests the digital map bundles pane against the loopback server. Each test starts the main screen
 * on a temporary sdcard folder, drives the pane's list by calling the activity's tab methods and
 * clicking row views, and acts as the system's download manager. The SystemDownloads shadow
 * answers the app's queries, while the test fetches the file from the server and broadcasts
 * completion. Purchases are recorded under the device id that DeviceApplication sets, which is
 * fresh for each test. The static shownList lets waitFor report the list's rows on a timeout.
 * tearDown clears it and restores the server URL, which one test points at an unreachable address.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.listOf;
import static com.welvavex.outdoors.mapviewer.Screens.pixel;
import static com.welvavex.outdoors.mapviewer.Screens.signOut;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitForTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.Screens.Condition;
import com.welvavex.stubs.server.BundleMethods;
import com.welvavex.stubs.server.ServerState;

/**
 * The digital map bundles pane: the places of the server's catalogue listed; a purchased bundle
 * downloaded through the system's download manager, shown on the map with the server out of reach, and
 * removed; a map card key the server doesn't know refused; a zip64 bundle read by the native minizip
 * library. Each test's app runs on a device of its own, so the server's device purchases are the test's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = BundlesTest.DeviceApplication.class, shadows = BundlesTest.SystemDownloads.class)
public class BundlesTest {

	/**
	 * The app on a new device (an id of its own), nobody signed in. The process-wide download helper and local
	 * broadcast manager keep the application (and its main looper) they were first made with, an earlier
	 * test's when tests share the process: they are made again for this one. The maps list's cache of download
	 * links, an earlier test's too, starts empty as in a new process.
	 */
	public static class DeviceApplication extends LoopbackApplication {
		/**
		 * Counts the applications created in this process, so device ids run bundles-1, bundles-2
		 * and so on.
		 */
		private static int devices;
		/**
		 * Read by the tests to record device purchases under this test's device.
		 */
		static String deviceId;

		@Override
		public void onCreate() {
			deviceId = "bundles-" + (++devices);
			// Written as ANDROID_ID before super.onCreate, so anything the app's start reads from
			// it is already this test's id.
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
			// The singletons are reset before super.onCreate, so the app's start makes new
			// instances bound to this application.
			ReflectionHelpers.setStaticField(MapBundleDownloadHelper.class, "instance", null);
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(OffTheGridMapsList.class, "directDownloadInfoCache")).clear();
			super.onCreate();
		}
	}

	/**
	 * The system's download manager as the app sees it: Robolectric's keeps the requests but doesn't
	 * filter a query by status nor give a download's file. A download is pending until the test completes it.
	 */
	@Implements(DownloadManager.class)
	public static class SystemDownloads extends ShadowDownloadManager {
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Query keeps its status filter in a private field, read here by reflection; null
			// means the query has no filter.
			Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
			// The base shadow's rows supply only the download ids; every other column is rebuilt
			// from the request.
			Cursor rows = super.query(query);
			MatrixCursor result = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI,
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
					DownloadManager.COLUMN_URI });
			while (rows.moveToNext()) {
				long id = rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID));
				ShadowDownloadManager.ShadowRequest request = Shadow.extract(getRequest(id));
				// A request the test never touched has status 0, which is reported as
				// STATUS_PENDING.
				int status = request.getStatus() == 0 ? DownloadManager.STATUS_PENDING : request.getStatus();
				// The filter is a bit mask. For example, a filter of STATUS_SUCCESSFUL |
				// STATUS_FAILED skips a pending row, because the two share no bit.
				if (statusFlags != null && (statusFlags & status) == 0)
					continue;
				// Paused rows give PAUSED_WAITING_TO_RETRY as the reason, the wait for the network
				// that downloadWaitingForTheNetworkIsKeptWhileItWaits sets up.
				int reason = status == DownloadManager.STATUS_PAUSED ? DownloadManager.PAUSED_WAITING_TO_RETRY : 0;
				// The local filename is always the destination path; a local URI is given only
				// once the download is successful.
				result.addRow(new Object[] { id, status, reason, request.getDestination().getPath(),
						status == DownloadManager.STATUS_SUCCESSFUL ? request.getDestination().toString() : null,
						request.getBytesSoFar(), request.getTotalSize(), request.getUri().toString() });
			}
			// The base cursor is closed, since only the MatrixCursor is handed back.
			rows.close();
			return result;
		}
	}

	/** Larimer County of the server's catalogue: its place, product and centre. */
	private static final String LARIMER = "CO-LARIMER";
	/**
	 * Product id the purchases are recorded with.
	 */
	private static final int LARIMER_PRODUCT = 2003;
	/**
	 * The point used to pick the tile that is checked on the map.
	 */
	private static final double LARIMER_LAT = 40.66, LARIMER_LON = -105.46;

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * The server URL as configured when the test instance is made, put back in tearDown.
	 */
	private final String serverUrl = ConfigurationManager.serverUrl.get();

	@After
	public void tearDown() {
		// Cleared so a later test's timeout message does not list this test's rows.
		shownList = null;
		ConfigurationManager.serverUrl.set(serverUrl);
		signOut();
	}

	@Test
	public void allTabListsThePlacesOfTheServersCatalogue() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		main.showDigitalBundlesSummaryFragment();
		// Idling runs the fragment transaction, so the list view exists before it is looked up.
		ShadowLooper.idleMainLooper();
		final ListView list = shownList = listOf(main.findViewById(R.id.mapBundleList));
		// The states of the catalogue's region, under the region itself (Places.xml of the server)
		waitFor(() -> row(list, "Rocky West " + main.getString(R.string.topo_maps)) != -1
				&& row(list, "Colorado " + main.getString(R.string.topo_maps)) != -1
				&& row(list, "Utah " + main.getString(R.string.topo_maps)) != -1, () -> main.allSelected(null));
		// Row 0 is the "states" header, above the states themselves.
		assertEquals(main.getString(R.string.states), title(list, 0));
	}

	@Test
	public void purchasedBundleIsDownloadedShownOnTheMapOfflineAndRemoved() throws Exception {
		// The purchase is recorded before the app starts, so the purchase sync in
		// startWithBundlesPane finds it.
		LoopbackApplication.server.getState().recordDevicePurchase(DeviceApplication.deviceId, LARIMER_PRODUCT,
				"Larimer County", "DigitalMapBundlesCounties", 0, "receipt-" + DeviceApplication.deviceId);
		MapViewerMapActivity main = startWithBundlesPane();
		final ListView list = shownList;
		final String title = "Larimer County " + main.getString(R.string.maps);

		// The purchased county, with its download links from the server (Drm.GetDownloadUrl)
		download(main, list, title);
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		final SystemDownloads system = Shadow.extract(downloads);
		// The app has enqueued one request for the county.
		waitFor(() -> DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER).length == 1);

		// The system fetches the file to where the request says, and tells the app
		long id = DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER)[0];
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(system.getRequest(id));
		File bundle = new File(request.getDestination().getPath());
		// The destination is CO-LARIMER plus the bundle extension, in the map bundle directory.
		assertEquals(new File(MapBundleDownloadHelper.getMapBundleDir(), LARIMER + BundleMethods.EXTENSION), bundle);
		fetch(request.getUri().toString(), bundle);
		// The status is set before the broadcast, so the app's query on completion sees the
		// download as successful, with a local URI.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		waitFor(() -> DigitalMapBundlesManager.getInstance().isOnDevice(LARIMER, false));

		// On the device tab under its state; "View" shows it on the topo map, whose tiles come from the bundle
		// with the server out of reach
		final String state = "Colorado " + main.getString(R.string.topo_maps);
		// The device tab is selected again every 2 s until Colorado is listed.
		waitFor(() -> row(list, state) != -1, () -> main.onDeviceSelected(null));
		// a county of a region's state is named with its state
		final String county = "Larimer County, CO";
		// The state row is clicked to open it until the county shows and no bundle sync is
		// running.
		waitFor(() -> row(list, county) != -1 && !DigitalMapBundlesManager.getDmbSyncInProgress(), () -> {
			if (row(list, state) != -1)
				rowView(list, state).performClick();

		});
		// With the server URL pointed at port 1 on loopback, the tile drawn below can only come
		// from the bundle.
		ConfigurationManager.serverUrl.set("127.0.0.1:1");
		// R.id.button is the row's "View" button.
		button(list, county, R.id.button).performClick();
		ShadowLooper.idleMainLooper();
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		WelvavexMapTileProvider provider = (WelvavexMapTileProvider) mapView.getTileProvider();
		WelvavexMapType type = ((WelvavexMapTileSource) provider.getTileSource()).getMapType();
		// 't' is the topo map type's id.
		assertEquals('t', type.getId());
		MapTile tile = tileAt(LARIMER_LAT, LARIMER_LON, BundleMethods.MAX_ZOOM);
		// The tile's pixel has the colour BundleMethods gives the bundle's tiles.
		assertEquals(BundleMethods.TILE_COLOR.getRGB(), pixel(waitForTile(provider, tile)));

		// Removing it deletes the file and its tiles are no longer there
		ConfigurationManager.serverUrl.set(serverUrl);
		// R.id.button2 is the row's remove button; removal is confirmed in the dialog it shows.
		button(list, county, R.id.button2).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !bundle.exists() && !DigitalMapBundlesManager.getInstance().isOnDevice(LARIMER, true)
				&& !DigitalMapBundlesManager.getDmbSyncInProgress());
		// With the file gone, no bundle gives a drawable for the tile.
		assertNull(DigitalMapBundlesManager.getInstance().getTileDrawableFromDMBs(new WelvavexMapTile(tile, type)));
	}

	@Test
	public void downloadWaitingForTheNetworkIsKeptWhileItWaits() throws Exception {
		LoopbackApplication.server.getState().recordDevicePurchase(DeviceApplication.deviceId, LARIMER_PRODUCT,
				"Larimer County", "DigitalMapBundlesCounties", 0, "receipt-" + DeviceApplication.deviceId);
		MapViewerMapActivity main = startWithBundlesPane();
		download(main, shownList, "Larimer County " + main.getString(R.string.maps));
		waitFor(() -> DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER).length == 1);
		long id = DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER)[0];
		SystemDownloads system = Shadow.extract(main.getSystemService(Context.DOWNLOAD_SERVICE));
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(system.getRequest(id))).setStatus(DownloadManager.STATUS_PAUSED);
		// The maps list checks the downloads every 2 s; one wait of the system for the network spans many checks
		for (int i = 0; i < 10; i++)
			MapBundleDownloadHelper.getInstance().ensureAllowedRetryCount();
		// After ten checks, the paused download is still recorded.
		assertEquals(1, DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER).length);
		// Cleared so that no later test finds the county still downloading.
		DigitalMapBundlesManager.getInstance().clearDownloadIds(LARIMER);
	}

	@Test
	public void eliteMemberIsOfferedTheDownloadOfEveryBundle() throws Exception {
		// 30 days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, past int's maximum
		// of 2,147,483,647, hence the long first factor.
		long month = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		LoopbackApplication.server.getState().recordDevicePurchase(DeviceApplication.deviceId, 996, "Elite", "EliteSubscription",
				month, "receipt-" + DeviceApplication.deviceId);
		MapViewerMapActivity main = startWithBundlesPane();
		final ListView list = shownList;
		final String state = "Colorado " + main.getString(R.string.topo_maps);
		final String title = "Larimer County, CO " + main.getString(R.string.maps);

		// Elite lists every place with its download (Drm.GetDownloadUrl): Colorado, its counties, Larimer County
		waitFor(() -> row(list, state) != -1, () -> main.purchasedSelected(null));
		rowView(list, state).performClick();
		waitFor(() -> row(list, main.getString(R.string.counties)) != -1);
		rowView(list, main.getString(R.string.counties)).performClick();
		// The county row has a visible download button, although only the subscription was
		// recorded.
		waitFor(() -> row(list, title) != -1 && button(list, title, R.id.button).getVisibility() == View.VISIBLE);
	}

	@Test
	public void platinumMembersCountyDownloadBringsTheLandOwnershipPointsFile() throws Exception {
		ServerState server = LoopbackApplication.server.getState();
		// 365 days in milliseconds is 31,536,000,000; the long factor keeps the product from
		// overflowing an int.
		long year = System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000;
		server.recordDevicePurchase(DeviceApplication.deviceId, LARIMER_PRODUCT, "Larimer County", "DigitalMapBundlesCounties", 0, null);
		server.recordDevicePurchase(DeviceApplication.deviceId, 3001, "Colorado Platinum", "PlatinumMembership", year, null);
		MapViewerMapActivity main = startWithBundlesPane();
		final ListView list = shownList;
		final String title = "Larimer County " + main.getString(R.string.maps);

		// The county's links carry its land ownership points file: both are downloaded
		download(main, list, title);
		// Two requests: the county's bundle and its land ownership points file.
		waitFor(() -> DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER).length == 2);

		// One of them is the county's points file, which the server serves
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		final SystemDownloads system = Shadow.extract(downloads);
		File points = storage.newFile("points.tnvb");
		for (long id : DigitalMapBundlesManager.getInstance().getDownloadIds(LARIMER)) {
			ShadowDownloadManager.ShadowRequest request = Shadow.extract(system.getRequest(id));
			// The points file is picked out by a destination ending in "/CO-LARIMER.tnvb".
			if (request.getDestination().getPath().endsWith("/" + LARIMER + ".tnvb"))
				fetch(request.getUri().toString(), points);
		}
		// The served file starts with the four ASCII bytes "TNVB".
		assertEquals("TNVB", new String(java.nio.file.Files.readAllBytes(points.toPath()), 0, 4, "US-ASCII"));
		// the process's bundle records outlive the test: no later test finds the county downloading
		DigitalMapBundlesManager.getInstance().clearDownloadIds(LARIMER);
	}

	@Test
	public void mapCardKeyTheServerDoesNotKnowIsRefusedAfterTheSplash() throws Exception {
		// The username carries the device id, so it is unique for each test.
		ServerState.Account account = LoopbackApplication.server.getState().register("card-" + DeviceApplication.deviceId,
				"secret", null, 70, "english");
		// signed in: no session yet (an earlier test's would be anonymous)
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.sessionKeyTimeStamp.set(-1L);
		ConfigurationManager.username.set(account.getUsername());
		ConfigurationManager.password.set("secret");
		// The user is marked as logged in by setting the items directly, without any login call.
		ConfigurationManager.isUserLoggedIn.set(true);
		ConfigurationManager.userId.set(account.getUserId());
		File sdCard = storage.newFolder("sdcard");
		// The key file goes in Downloads/WelvavexMapBundles on the card; mkdirs must succeed,
		// since the folder is new.
		File bundles = new File(new File(sdCard, Environment.DIRECTORY_DOWNLOADS), "WelvavexMapBundles");
		assertTrue(bundles.mkdirs());
		try (OutputStream out = new FileOutputStream(new File(bundles, "activationkey.txt"))) {
			out.write("NOT-A-CARD-KEY\n".getBytes("UTF-8"));
		}

		final MapViewerMapActivity main = startMainScreen(sdCard);
		// Checked after the splash (Drm.ActivateSDCard): refused, and the card gives no offline access. The check
		// is asked again while not done: a bundle sync already running takes the request without the card check.
		waitFor(() -> PurchaseManager.getInstance().getActivationKeyResult("NOT-A-CARD-KEY") == PurchaseManager.ACTIVATION_FAILED,
				() -> main.checkSdCardActivation());
		// A refused key gives no offline access to bundles.
		assertFalse(DigitalMapBundlesManager.getInstance().checkDMBOfflineAccess());
	}

	@Test
	public void zip64BundleIsIndexedAndItsTilesReadOnlyWithTheBundlesSecret() throws Exception {
		File sdCard = storage.newFolder("sdcard");
		// External storage is pointed at the temporary folder and mounted before getMapBundleDir
		// is called.
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapTile tile = tileAt(LARIMER_LAT, LARIMER_LON, 11);
		// The neighbouring tile to the east at the same zoom, stored under a different key.
		MapTile other = new MapTile(11, tile.getX() + 1, tile.getY());
		String secret = "bundle-secret";
		// More entries than a plain zip holds: java.util.zip writes zip64 records, and the tiles come last
		File bundle = new File(MapBundleDownloadHelper.getMapBundleDir(), "zip64" + BundleMethods.EXTENSION);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
			zip.putNextEntry(new ZipEntry(".metadata"));
			zip.write(new Encryptor().encryptString("<MapPackMetaData><Name>Zip64</Name><PlaceCode>ZIP64</PlaceCode>"
					+ "<PlaceID>99</PlaceID><ProductId>-1</ProductId><Secret>" + secret + "</Secret><MapTypeSettings>"
					+ "<MapTypeSetting><MapType>Topo</MapType><MinZoom>11</MinZoom><MaxZoom>11</MaxZoom></MapTypeSetting>"
					+ "</MapTypeSettings><LatLongs><BottomLat>40</BottomLat><TopLat>41</TopLat><RightLng>-105</RightLng>"
					+ "<LeftLng>-106</LeftLng></LatLongs></MapPackMetaData>"));
			// 65536 empty entries, plus the metadata and two tiles, are more than the 65535 that
			// the 16-bit count of a plain zip end record can hold.
			for (int i = 0; i < 65536; i++) {
				zip.putNextEntry(new ZipEntry("extra/" + i));
			}
			zip.putNextEntry(new ZipEntry(tileEntry(tile)));
			zip.write(tileBytes(tile, secret));
			zip.putNextEntry(new ZipEntry(tileEntry(other)));
			// This tile's key differs from the Secret in the metadata.
			zip.write(tileBytes(other, "another-secret"));
		}
		// An offline card key not yet activated gives access to the bundles on the device
		try (OutputStream out = new FileOutputStream(new File(MapBundleDownloadHelper.getMapBundleDir(), "activationkey.txt"))) {
			out.write("OFFLINE-CARD".getBytes("UTF-8"));
		}
		// The key is inserted as not yet activated, which is what grants offline access here.
		PurchaseManager.getInstance().insertActivationKey("OFFLINE-CARD");

		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		// Waits for any sync already running to end, so the sync started next sees the new file
		// and key.
		waitFor(() -> !DigitalMapBundlesManager.getDmbSyncInProgress());
		dmbm.syncDigitalMapBundles(false, false, null);
		waitFor(() -> dmbm.isOnDevice("ZIP64", false) && !DigitalMapBundlesManager.getDmbSyncInProgress());
		// A topo type, id 't', zooms 1 to 17, which covers the bundle's zoom 11.
		WelvavexMapType topo = new WelvavexMapType("Topo", "Topo", 't', 1, 17);
		Drawable drawable = dmbm.getTileDrawableFromDMBs(new WelvavexMapTile(tile, topo));
		assertNotNull(drawable);
		// 0xff00ff00 is the opaque green that tileBytes draws.
		assertEquals(0xff00ff00, pixel(drawable));
		// A tile that doesn't carry the bundle's secret isn't drawn
		assertNull(dmbm.getTileDrawableFromDMBs(new WelvavexMapTile(other, topo)));
	}

	/** The app started with a mounted card, its purchases synced and the bundles pane shown (its list: shownList). */
	private MapViewerMapActivity startWithBundlesPane() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		// Purchases are synced on this thread, so the pane shows them as soon as it opens.
		PurchaseManager.getInstance().syncPurchasesInCurrentThread(null);
		main.showDigitalBundlesSummaryFragment();
		ShadowLooper.idleMainLooper();
		// Kept in the static so that waitFor can report the rows on a timeout.
		shownList = listOf(main.findViewById(R.id.mapBundleList));
		return main;
	}

	/** Taps the download button of the row of this title on the purchased tab, once it has one, and confirms. */
	private static void download(MapViewerMapActivity main, ListView list, String title) throws Exception {
		// The purchased tab is selected again every 2 s until the row shows a visible download
		// button.
		waitFor(() -> row(list, title) != -1 && button(list, title, R.id.button).getVisibility() == View.VISIBLE,
				() -> main.purchasedSelected(null));
		button(list, title, R.id.button).performClick();
		// Idling shows the confirmation dialog that the click opens.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static MapTile tileAt(double lat, double lon, int zoom) {
		// Integer division of the pixel coordinates by TileSize gives the index of the tile that
		// contains the point.
		Pixel pixel = TileSystem.LatLongToPixelXY(lat, lon, zoom);
		return new MapTile(zoom, pixel.x / TileSystem.TileSize, pixel.y / TileSystem.TileSize);
	}

	private static String tileEntry(MapTile tile) {
		// The entry name is the topo folder, the tile path from the quad key, and the quad key
		// with ".map".
		String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), tile.getZoomLevel());
		return "MapPack/Topo" + WelvavexTileWriter.getTilePath(quadKey, "") + "/" + quadKey + ".map";
	}

	/** A green tile as bundles store them. */
	private static byte[] tileBytes(MapTile tile, String key) throws Exception {
		// A 256 by 256 bitmap filled with opaque green, stored as PNG inside a serialized tile.
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff00ff00);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		com.welvavex.mobile.ui.mapping.MapTile stored = new com.welvavex.mobile.ui.mapping.MapTile('t',
				TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), tile.getZoomLevel()));
		// The key is stored with the tile. The zip64 test asserts that a tile is drawn only when
		// its key matches the bundle's Secret.
		stored.keyData = key;
		stored.imgData = png.toByteArray();
		return stored.serialize(false);
	}

	/** What the system's download manager does with a request: the file at the URL, to the destination. */
	private static void fetch(String url, File destination) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
			// The status is checked once the stream is open, before any bytes are copied.
			assertEquals(200, connection.getResponseCode());
			in.transferTo(out);
		} finally {
			// Disconnects whether the copy succeeded or failed.
			connection.disconnect();
		}
	}

	/** The bundles list on screen, whose rows a timeout reports. */
	private static ListView shownList;

	private static void waitFor(Condition condition) throws Exception {
		// A wait with no action between polls.
		waitFor(condition, null);
	}

	/**
	 * Like Runnable, but may throw checked exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	/**
	 * Waits for the condition, doing the action first and again every two seconds while it doesn't hold: the
	 * list rebuilds itself on a thread and may drop a request that comes while it finishes a rebuild.
	 */
	private static void waitFor(Condition condition, Action action) throws Exception {
		// 30 s deadline. nextAction starts at 0, so the action runs on the first pass before the
		// condition is checked.
		long deadline = System.currentTimeMillis() + 30000;
		long nextAction = 0;
		while (true) {
			if (action != null && System.currentTimeMillis() >= nextAction) {
				action.run();
				// Idling after the action runs what it posted before the condition is checked.
				ShadowLooper.idleMainLooper();
				nextAction = System.currentTimeMillis() + 2000;
			}
			if (condition.holds())
				return;
			// Fails only once the deadline has passed; the message lists the shown rows and the
			// bundle sets, to show what the list held.
			assertTrue("timed out; rows: " + (shownList != null ? titles(shownList) : null) + ", bundles: "
					+ DigitalMapBundlesManager.userMapSets, System.currentTimeMillis() < deadline);
			// Sleeps 100 ms, then idles the main looper, so work posted from other threads runs
			// between checks.
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String title(ListView list, int position) {
		// A new row view is built from the adapter, with no view to recycle.
		View row = list.getAdapter().getView(position, null, list);
		// Header rows have lv_list_hdr; other rows have title.
		return String.valueOf(((android.widget.TextView) row.findViewById(R.id.lv_list_hdr) != null
				? ((android.widget.TextView) row.findViewById(R.id.lv_list_hdr)).getText()
				: ((android.widget.TextView) row.findViewById(R.id.title)).getText()));
	}

	/** The position of the row of this title, or -1. */
	private static int row(ListView list, String title) {
		// Linear search in adapter order; -1 when no row has this title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(title(list, i)))
				return i;
		}
		return -1;
	}

	private static View rowView(ListView list, String title) {
		// A new view is built for the row, and the callers' clicks go to it; callers find the row
		// with row() first.
		return list.getAdapter().getView(row(list, title), null, list);
	}

	private static View button(ListView list, String title, int id) {
		return rowView(list, title).findViewById(id);
	}

	/**
	 * Titles in adapter order, unsorted, used in waitFor's timeout message.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(title(list, i));
		return titles;
	}
}
