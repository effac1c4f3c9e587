/*
 * Robolectric tests of map packs, each run against a stub server on its own port that the
 * configuration points to before the test and is restored from after it. The tests either drive
 * the pack editor through touches on the map and its sliders, or create packs directly through
 * MapPackManager. They then poll until the pack appears under its randomised name and its
 * downloaded tile count reaches its total. Tiles are checked through the map cache content
 * provider by set id, from this app and from a resolver of another installed package, and on disk
 * through the file names the provider returns. Shared helpers poll, draw the map off screen and
 * read cursors.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.listOf;
import static com.welvavex.outdoors.mapviewer.Screens.pixel;
import static com.welvavex.outdoors.mapviewer.Screens.signOut;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static com.welvavex.outdoors.mapviewer.Screens.waitForPane;
import static com.welvavex.outdoors.mapviewer.Screens.waitForTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.fragments.MapPackEditFragment;
import com.welvavex.outdoors.mapviewer.fragments.MapPackSummaryFragment;
import com.welvavex.outdoors.mapviewer.fragments.OffTheGridMapsFragment;
import com.welvavex.stubs.server.MapPackMethods;
import com.welvavex.stubs.server.MappingMethods;
import com.welvavex.stubs.server.ReplacementServer;
import com.welvavex.stubs.server.ServerState;

/**
 * Map packs: an area drawn on the map in the pack editor with map types and zoom ranges is saved,
 * its tiles come from the server (Mapping.GetTile) and are then shown from the pack with the
 * server stopped, and the pack is deleted from its summary; another app reads the packs and their
 * tiles through the map cache content provider; the packs' metadata syncs with the account on the
 * server (the JSON MapPack API). The LE flavour's refusal of map caching while unpaid is
 * PurchasesTest's. Each test has a server of its own, which the first test stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapPacksTest {
	private static final String AUTHORITY = "com.welvavex.outdoors.mapviewer.providers.mapviewermapcachecontentprovider";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * Read when JUnit creates the test instance, before ownServer replaces it, so
	 * backToTheSharedServer can put the shared address back.
	 */
	private final String serverUrl = ConfigurationManager.serverUrl.get();
	private ReplacementServer server;

	@Before
	public void ownServer() throws Exception {
		server = ReplacementServer.start(0);
		// Only the loopback address and the port read back from the started server are set.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getPort());
		ConfigurationManager.sessionKey.set("");
	}

	@After
	public void backToTheSharedServer() throws Exception {
		// Logout happens only if the test logged in; the server is stopped before the address is
		// restored and signOut runs.
		if (LoginManager.getInstance().isUserLoggedIn()) {
			LoginManager.getInstance().logout();
		}
		server.stop();
		ConfigurationManager.serverUrl.set(serverUrl);
		signOut();
	}

	@Test
	public void packDrawnInTheEditorIsDownloadedShownOfflineAndDeleted() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		MapPackManager packs = ((OutdoorsApplication) main.getApplication()).getMapPackManager();
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		mapView.getController().setZoom(12);
		mapView.getController().setCenter(new GeoPoint(40.5, -105.5));

		// The bundles pane's button opens the editor, which puts the area's rectangle on the map
		main.findViewById(R.id.map_viewer_tab_maps).performClick();
		waitForPane(main, OffTheGridMapsFragment.class);
		main.findViewById(R.id.button_create_mappack).performClick();
		MapPackEditFragment editor = waitForPane(main, MapPackEditFragment.class);
		// The editor starts with the map's type, its zoom range 11..11 while none is stored
		char first = main.getMapType().getId();
		draw(mapView);
		MapOverlayClipRect area = mapView.getOverlayClipRect();
		GeoPoint[] before = area.getCornerPoints();
		assertNotNull(before);

		// The rectangle's right edge dragged by its active point to the left: a narrower area
		int x = mapView.getWidth() * 4 / 5, y = mapView.getHeight() / 2;
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(mapView, MotionEvent.ACTION_MOVE, x - 10, y);
		touch(mapView, MotionEvent.ACTION_MOVE, x - 20, y);
		touch(mapView, MotionEvent.ACTION_UP, x - 20, y);
		idle();
		GeoPoint[] corners = area.getCornerPoints();
		// Corner 1 is the north-east corner and must move west; corner 0, the north-west one, must
		// stay within 10 micro-degrees.
		assertTrue(corners[1].getLongitudeE6() < before[1].getLongitudeE6());
		assertEquals(before[0].getLongitudeE6(), corners[0].getLongitudeE6(), 10);

		// Aerial added and its zoom range set with the sliders to 13..14; the size estimate follows
		editor.getView().findViewById(R.id.button_aerial).performClick();
		idle();
		// Each slide passes a first value (17, then 7) before settling, so the drag clears the
		// touch slop; the maximum goes to 14 and the minimum to 13.
		slide((SeekBar) editor.getView().findViewById(R.id.seekBarMax), 17, 14);
		slide((SeekBar) editor.getView().findViewById(R.id.seekBarMin), 7, 13);
		String name = "Pack " + UUID.randomUUID().toString().substring(0, 6);
		((EditText) editor.getView().findViewById(R.id.map_pack_name)).setText(name);
		TextView total = (TextView) editor.getView().findViewById(R.id.total_size_text);
		// The arrays run parallel by map type: types, then minimum zooms, then maximum zooms;
		// index 1 of the result is the size in bytes that the label shows.
		long estimate = packs.getEstimatedTileCountAndSize(corners, new char[] { first, 'a' }, new int[] { 11, 13 }, new int[] { 11, 14 })[1];
		// The label must equal the formatted estimate exactly, so a different area or zoom range
		// keeps this waiting.
		waitFor(() -> Formatter.formatShortFileSize(main, estimate).equals(total.getText().toString()));
		editor.getView().findViewById(R.id.button_save).performClick();
		waitForPane(main, OffTheGridMapsFragment.class);

		// The pack: the drawn area, the map types with their zoom ranges, all its tiles from the server
		int packId = waitForPack(packs, name);
		GeoPoint[] packCorners = packs.getBoundingRect(packId);
		// Saved corners must match the dragged ones to within 10 micro-degrees, that is 0.00001°.
		for (int i = 0; i < 4; i++) {
			assertEquals(corners[i].getLatitudeE6(), packCorners[i].getLatitudeE6(), 10);
			assertEquals(corners[i].getLongitudeE6(), packCorners[i].getLongitudeE6(), 10);
		}
		List<String> specs = new ArrayList<String>();
		Cursor c = packs.getSpecsCursor(packId);
		while (c.moveToNext()) {
			// Each spec becomes type, minimum zoom, a dash and maximum zoom, as in a13-14.
			specs.add(c.getString(c.getColumnIndex("type")) + c.getInt(c.getColumnIndex("min_zoom")) + "-" + c.getInt(c.getColumnIndex("max_zoom")));
		}
		c.close();
		assertEquals("[" + first + "11-11, a13-14]", specs.toString());
		// details returns the downloaded and total tile counts; the download is done once it has
		// stopped and the two counts are equal.
		waitFor(() -> !packs.isBeingDownloaded(packId) && details(packs, packId)[0] == details(packs, packId)[1]);
		assertTrue(details(packs, packId)[1] > 4);
		List<String[]> tiles = tiles(main.getContentResolver(), packId);
		// The provider must list exactly one row per tile counted in the pack, and each row's file
		// must exist.
		assertEquals(details(packs, packId)[1], tiles.size());
		for (String[] tile : tiles) {
			assertTrue(tile[2], new File(tile[2]).isFile());
		}

		// Its summary from the on-device list, with the server stopped: the map shows the pack's aerial tiles
		server.stop();
		main.onDeviceSelected(null);
		ListView list = listOf(main.findViewById(R.id.mapBundleList));
		// The row is rebuilt from the adapter on each poll, until one with the name exists and has
		// a click listener.
		waitFor(() -> row(list, name) != null && row(list, name).hasOnClickListeners());
		row(list, name).performClick();
		MapPackSummaryFragment summary = waitForPane(main, MapPackSummaryFragment.class);
		TextView summaryText = (TextView) summary.getView().findViewById(R.id.complete_summaryTxt);
		waitFor(() -> summaryText.getText().toString().contains("Map Tiles: " + tiles.size() + " of " + tiles.size()));
		main.updateMapType(main.getMapTypeForChar('a'));
		String[] aerial14 = null;
		for (String[] tile : tiles) {
			// A quadkey has one digit per zoom level, so a 14-character quadkey is a zoom-14 tile;
			// the last such aerial tile found is kept.
			if (tile[1].equals("a") && tile[0].length() == 14) {
				aerial14 = tile;
			}
		}
		// The quadkey is converted to tile x and y for a MapTile at zoom 14, and the map's tile
		// provider is polled for that tile.
		int[] xy = TileSystem.QuadKeyToTileXY(aerial14[0]);
		Drawable shown = waitForTile((WelvavexMapTileProvider) mapView.getTileProvider(), new MapTile(14, xy[0], xy[1]));
		// The pixel must equal the colour the stub server gives aerial tiles, which shows that the
		// pack's aerial tile is the one drawn.
		assertEquals(MappingMethods.tileColor("Aerial").getRGB(), pixel(shown));

		// Deleted from its summary: its rows and tile files are gone
		summary.getView().findViewById(R.id.button_delete).performClick();
		waitForPane(main, OffTheGridMapsFragment.class);
		// Deletion is complete once the pack's bounding rectangle reads back null; its provider
		// rows and its zoom-14 file must then be gone.
		waitFor(() -> packs.getBoundingRect(packId) == null);
		assertTrue(tiles(main.getContentResolver(), packId).isEmpty());
		assertFalse(new File(aerial14[2]).exists());
	}

	@Test
	public void packOfTheOpenTripTakesItsBoundsAndGoesWithTheTrip() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		MapPackManager packs = ((OutdoorsApplication) main.getApplication()).getMapPackManager();
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		String tripName = "Ridge " + UUID.randomUUID().toString().substring(0, 6);
		main.createActiveTrip(1, tripName, "");
		Trip trip = ((OutdoorsApplication) main.getApplication()).getRecordingTrip();
		trip.getPoints().addElement(new PointOfInterest(44.30, -108.30));
		trip.getPoints().addElement(new PointOfInterest(44.25, -108.20));
		// The recording trip is closed in finally, so it is ended even when an assertion fails.
		try {
			main.findViewById(R.id.map_viewer_tab_maps).performClick();
			waitForPane(main, OffTheGridMapsFragment.class);
			main.findViewById(R.id.button_create_mappack).performClick();
			MapPackEditFragment editor = waitForPane(main, MapPackEditFragment.class);
			draw(mapView);
			// Named after the trip; "use trip bounds" fits the area to the trip
			EditText name = (EditText) editor.getView().findViewById(R.id.map_pack_name);
			// The default name is the trip's name, a space and the maps string.
			assertEquals(tripName + " " + main.getString(R.string.maps), name.getText().toString());
			editor.getView().findViewById(R.id.use_trip_bounds).performClick();
			idle();
			draw(mapView);
			// The trip's two points span 44.25° to 44.30° north and -108.30° to -108.20° east;
			// corner 0 must be the north-west one and corner 2 the south-east one, each within
			// 0.002°.
			GeoPoint[] corners = mapView.getOverlayClipRect().getCornerPoints();
			assertEquals(44.30, corners[0].getLatitudeE6() / 1E6, 0.002);
			assertEquals(-108.30, corners[0].getLongitudeE6() / 1E6, 0.002);
			assertEquals(44.25, corners[2].getLatitudeE6() / 1E6, 0.002);
			assertEquals(-108.20, corners[2].getLongitudeE6() / 1E6, 0.002);
			idle();
			editor.getView().findViewById(R.id.button_save).performClick();
			int packId = waitForPack(packs, name.getText().toString());
			GeoRegion region = packs.getBoundingRegion(packId);
			assertEquals(44.30, region.getNorthBoundary(), 0.002);
			assertEquals(44.25, region.getSouthBoundary(), 0.002);
			assertEquals(-108.20, region.getEastBoundary(), 0.002);
			assertEquals(-108.30, region.getWestBoundary(), 0.002);
			waitFor(() -> !packs.isBeingDownloaded(packId) && details(packs, packId)[0] == details(packs, packId)[1]);

			// Deleting the trip deletes its pack
			packs.deleteMapPackForTrip(trip.getId(), null);
			assertNull(packs.getBoundingRect(packId));
		} finally {
			main.closeActiveTrip();
			idle();
		}
	}

	@Test
	public void purgedPackKeepsItsTilesListAndIsResumedFromItsSummary() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		MapPackManager packs = ((OutdoorsApplication) main.getApplication()).getMapPackManager();
		String name = "Purged " + UUID.randomUUID().toString().substring(0, 6);
		// Away from the map on screen, whose tiles the automatic cache shares
		GeoPoint[] corners = { new GeoPoint(45.02, -110.02), new GeoPoint(45.02, -109.98), new GeoPoint(44.98, -109.98),
				new GeoPoint(44.98, -110.02) };
		packs.createMapPack(name, -1, corners, new char[] { 't' }, new int[] { 12 }, new int[] { 13 });
		int packId = waitForPack(packs, name);
		// The downloaded and total counts are compared right after getMapPack without waiting, so
		// the tiles are expected to be in place when it returns.
		packs.getMapPack(packId, name, false, false);
		int count = details(packs, packId)[1];
		assertEquals(count, details(packs, packId)[0]);
		List<String[]> tiles = tiles(main.getContentResolver(), packId);

		// Purge: the files that no other set uses go (the map shown while the summary previews the pack
		// shares its tiles with the automatic cache), the pack keeps its tiles to fetch
		main.showMapPackSummaryFragment(packId, name);
		MapPackSummaryFragment summary = waitForPane(main, MapPackSummaryFragment.class);
		summary.getView().findViewById(R.id.button_purge).performClick();
		// The purge is done when the downloaded count reaches 0, while the provider still lists
		// every tile of the pack.
		waitFor(() -> details(packs, packId)[0] == 0);
		assertEquals(count, tiles(main.getContentResolver(), packId).size());
		int deleted = 0;
		for (String[] tile : tiles) {
			// A file has to be gone only if no other set lists the same file name, and at least
			// one file must have been removed.
			if (!usedByAnotherSet(main.getContentResolver(), packId, tile[2])) {
				assertFalse(new File(tile[2]).exists());
				deleted++;
			}
		}
		assertTrue(deleted > 0);

		// Opened again, the partial pack offers Resume, which fetches its tiles again
		main.showDigitalBundlesSummaryFragment();
		waitForPane(main, OffTheGridMapsFragment.class);
		main.showMapPackSummaryFragment(packId, name);
		summary = waitForPane(main, MapPackSummaryFragment.class);
		TextView summaryText = (TextView) summary.getView().findViewById(R.id.complete_summaryTxt);
		waitFor(() -> summaryText.getText().toString().contains("Map Tiles: 0 of " + count));
		TextView resume = (TextView) summary.getView().findViewById(R.id.button_pause);
		assertEquals(View.VISIBLE, resume.getVisibility());
		assertEquals(main.getString(R.string.resume), resume.getText().toString());
		assertEquals(View.GONE, summary.getView().findViewById(R.id.button_update).getVisibility());
		resume.performClick();
		waitForPane(main, OffTheGridMapsFragment.class);
		// Resuming is complete when no download is running and the downloaded count is back to the
		// full count; every file listed before the purge must then exist again.
		waitFor(() -> !packs.isBeingDownloaded(packId) && details(packs, packId)[0] == count);
		for (String[] tile : tiles) {
			assertTrue(new File(tile[2]).isFile());
		}
	}

	@Test
	public void anotherAppReadsMapSetsAndTilesFromTheProvider() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		MapPackManager packs = ((OutdoorsApplication) main.getApplication()).getMapPackManager();
		String name = "Shared " + UUID.randomUUID().toString().substring(0, 6);
		GeoPoint[] corners = { new GeoPoint(40.52, -105.52), new GeoPoint(40.52, -105.48), new GeoPoint(40.48, -105.48),
				new GeoPoint(40.48, -105.52) };
		// There is a single zoom level, 12, so each tile's quadkey has 12 characters.
		packs.createMapPack(name, -1, corners, new char[] { 't' }, new int[] { 12 }, new int[] { 12 });
		int packId = waitForPack(packs, name);
		packs.getMapPack(packId, name, false, false);

		// The provider is open to other apps
		ProviderInfo declared = main.getPackageManager().resolveContentProvider(AUTHORITY, 0);
		assertNotNull(declared);
		assertTrue(declared.exported);
		Application app = RuntimeEnvironment.getApplication();
		// A bare package is installed in the shadow package manager, so a context created for that
		// package can supply a resolver that queries as another app.
		PackageInfo reader = new PackageInfo();
		reader.packageName = "com.example.mapreader";
		reader.applicationInfo = new ApplicationInfo();
		reader.applicationInfo.packageName = reader.packageName;
		shadowOf(app.getPackageManager()).installPackage(reader);
		ContentResolver other = app.createPackageContext(reader.packageName, 0).getContentResolver();

		// Its map sets, the set's specs and tiles, and each tile's type
		Cursor sets = other.query(Uri.parse("content://" + AUTHORITY + "/map_set"), new String[] { "_id", "name", "lat1", "lon3" },
				"name = ?", new String[] { name }, null);
		assertTrue(sets.moveToFirst());
		assertEquals(packId, sets.getInt(0));
		// lat1 is the first corner's 40.52° stored as 40520000, and lon3 is the third corner's
		// -105.48° stored as -105480000.
		assertEquals(40520000, sets.getInt(2));
		assertEquals(-105480000, sets.getInt(3));
		sets.close();
		Cursor specs = other.query(Uri.parse("content://" + AUTHORITY + "/map_set_specs"), null, "set_id = ?",
				new String[] { String.valueOf(packId) }, null);
		assertTrue(specs.moveToFirst());
		assertEquals("t", specs.getString(specs.getColumnIndex("type")));
		specs.close();
		List<String[]> tiles = tiles(other, packId);
		assertTrue(tiles.size() >= 1);
		Cursor tile = other.query(Uri.parse("content://" + AUTHORITY + "/tiles"), new String[] { "_id", "quadkey", "size" },
				"set_id = ?", new String[] { String.valueOf(packId) }, null);
		assertTrue(tile.moveToFirst());
		assertEquals(12, tile.getString(1).length());
		// The size column must equal the length of the file that the tile's row names.
		assertEquals(new File(tiles.get(0)[2]).length(), tile.getLong(2));
		// A single tile's URI, the tiles table with the row id appended, reports a PNG item type.
		assertEquals("vnd.android.cursor.item/image/png",
				other.getType(ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/tiles"), tile.getLong(0))));
		tile.close();
	}

	@Test
	public void packsSyncWithTheAccountOnTheServer() throws Exception {
		MapViewerMapActivity main = startMainScreen(storage.newFolder("sdcard"));
		MapPackManager packs = ((OutdoorsApplication) main.getApplication()).getMapPackManager();
		String local = "Local " + UUID.randomUUID().toString().substring(0, 6);
		GeoPoint[] corners = { new GeoPoint(41.0, -106.0), new GeoPoint(41.0, -105.0), new GeoPoint(40.0, -105.0),
				new GeoPoint(40.0, -106.0) };
		// The local pack uses type 't' at zooms 10 to 13 over the square from 40° to 41° north and
		// -106° to -105° east.
		packs.createMapPack(local, -1, corners, new char[] { 't' }, new int[] { 10 }, new int[] { 13 });
		int localId = waitForPack(packs, local);

		// The account holds a pack made on another device
		String user = "packer" + UUID.randomUUID().toString().substring(0, 8);
		ServerState.Account account = server.getState().register(user, "secret1", user + "@example.com", 70, "metric");
		MapPackMethods store = MapPackMethods.of(server);
		MapPackMethods.MapPackRecord remote = new MapPackMethods.MapPackRecord();
		remote.uuid = UUID.randomUUID().toString();
		remote.name = "From another device";
		remote.zoom = 11;
		remote.updatedAt = "2026-01-02T03:04:05Z";
		remote.topLeftLat = 39.2;
		remote.topLeftLon = -104.9;
		remote.bottomRightLat = 39.1;
		remote.bottomRightLon = -104.8;
		remote.types.add("Aerial");
		List<MapPackMethods.MapPackRecord> sent = new ArrayList<MapPackMethods.MapPackRecord>();
		sent.add(remote);
		// The record is stored straight on the stub server under the account, as if another device
		// had uploaded it.
		store.putPacks(MapPackMethods.ownerOf(account), sent);

		// Logging in syncs: the local pack goes to the account, the account's pack comes to the device
		LoginManager.getInstance().updateCredentials(user, "secret1");
		LoginManager.getInstance().login("MapPacksTest");
		// Login triggers the sync; the wait ends once the account holds two packs and the remote
		// pack exists on the device.
		waitFor(() -> store.getPacks(MapPackMethods.ownerOf(account)).size() == 2 && findPack(packs, remote.name) != -1);
		// Index 1 is taken to be the uploaded pack, after the record that was already on the
		// account.
		MapPackMethods.MapPackRecord uploaded = store.getPacks(MapPackMethods.ownerOf(account)).get(1);
		assertEquals(local, uploaded.name);
		// The uploaded zoom 13 is the local pack's maximum, 't' goes up as Topo, and the corners
		// become top-left 41, -106 and bottom-right 40, -105.
		assertEquals(13, uploaded.zoom);
		assertEquals("[Topo]", uploaded.types.toString());
		assertEquals(41.0, uploaded.topLeftLat, 1e-6);
		assertEquals(-106.0, uploaded.topLeftLon, 1e-6);
		assertEquals(40.0, uploaded.bottomRightLat, 1e-6);
		assertEquals(-105.0, uploaded.bottomRightLon, 1e-6);
		int fetchedId = findPack(packs, remote.name);
		// Coming down, Aerial becomes type 'a', and the north and east bounds come from topLeftLat
		// 39.2 and bottomRightLon -104.8.
		assertEquals("a", new String(packs.getMapTypes(fetchedId)));
		assertEquals(6, packs.getMidZoomLevel(fetchedId, 'a'));
		GeoRegion region = packs.getBoundingRegion(fetchedId);
		assertEquals(39.2, region.getNorthBoundary(), 1e-6);
		assertEquals(-104.8, region.getEastBoundary(), 1e-6);

		// Deleting a pack from the list deletes it from the account too
		final Object[] result = new Object[2];
		// The callback stores the item and the error value; polling waits for the second value,
		// which must be Boolean.FALSE. After that, only the remote pack is left on the account and
		// the local pack is gone from the device.
		packs.deleteMapPack(localId, (item, error) -> {
			result[0] = item;
			result[1] = error;
		});
		waitFor(() -> result[1] != null);
		assertEquals(Boolean.FALSE, result[1]);
		assertEquals(1, store.getPacks(MapPackMethods.ownerOf(account)).size());
		assertEquals(remote.uuid, store.getPacks(MapPackMethods.ownerOf(account)).get(0).uuid);
		assertNull(packs.getBoundingRect(localId));
	}

	// ---------------------------------------------------------------- helpers

	/** Draws the map as the screen would (the rectangle is set up at its first draw). */
	private static void draw(WelvavexMapView mapView) {
		assertTrue(mapView.getWidth() > 0 && mapView.getHeight() > 0);
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
	}

	/**
	 * Shared by touch calls: ACTION_DOWN sets it and later events of the same gesture reuse it, so
	 * each gesture has to start with a down event.
	 */
	private static long downTime;

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Each event goes back to the pool that obtain took it from once it has been dispatched.
		event.recycle();
	}

	/** The slider's thumb dragged by a finger past the touch slop to a progress, then to another, and let go. */
	private static void slide(SeekBar bar, int via, int progress) throws Exception {
		// Each drag starts where the thumb stands now and keeps to the bar's mid-height.
		touch(bar, MotionEvent.ACTION_DOWN, at(bar, bar.getProgress()), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, at(bar, via), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, at(bar, progress), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, at(bar, progress), bar.getHeight() / 2f);
		idle();
		assertEquals(progress, bar.getProgress());
	}

	/** Where the slider's thumb stands at this progress. */
	private static float at(SeekBar bar, int progress) {
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		assertTrue(width > 0);
		// Progress maps linearly across the width inside the padding: with 16 px padding on a 400
		// px bar, min 0 and max 20, progress 14 lies at 16 + 368 × 14 / 20 = 273.6.
		return bar.getPaddingLeft() + width * (progress - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
	}

	/** The id of the map set of this name, or -1. */
	private static int findPack(MapPackManager packs, String name) {
		// Column 0 is read as the id and column 1 as the name; the cursor is closed in finally on
		// both exits.
		Cursor c = packs.getMapPacksCursorExcluding(-1);
		try {
			while (c.moveToNext()) {
				if (name.equals(c.getString(1))) {
					return c.getInt(0);
				}
			}
			return -1;
		} finally {
			c.close();
		}
	}

	private static int waitForPack(MapPackManager packs, String name) throws Exception {
		// Polls until the name appears, then looks it up once more to get the id.
		waitFor(() -> findPack(packs, name) != -1);
		return findPack(packs, name);
	}

	private static boolean usedByAnotherSet(ContentResolver resolver, int packId, String fileName) {
		// True when a row of a different set names the same file, which means the file is shared.
		Cursor c = resolver.query(Uri.parse("content://" + AUTHORITY + "/tiles"), new String[] { "_id" }, "filename = ? AND set_id != ?",
				new String[] { fileName, String.valueOf(packId) }, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/** Downloaded tiles and tiles of a pack. */
	private static int[] details(MapPackManager packs, int packId) {
		Cursor c = packs.getPackDetailsCursor(packId);
		try {
			// Fails the test if the pack has no details row.
			assertTrue(c.moveToFirst());
			return new int[] { c.getInt(0), c.getInt(1) };
		} finally {
			c.close();
		}
	}

	/** The quadkey, type and file of each tile of a pack, through a content resolver. */
	private static List<String[]> tiles(ContentResolver resolver, int packId) {
		List<String[]> tiles = new ArrayList<String[]>();
		// Columns are read by position, in the projection's order: quadkey, type, filename.
		Cursor c = resolver.query(Uri.parse("content://" + AUTHORITY + "/tiles"), new String[] { "quadkey", "type", "filename" },
				"set_id = ?", new String[] { String.valueOf(packId) }, null);
		while (c.moveToNext()) {
			tiles.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		return tiles;
	}

	/** The row of the list with this title, made as the list makes it, or null. */
	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView without a view to reuse builds a fresh row on each call, not the row on
			// screen; clicking it runs whatever listener the adapter attached.
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.title);
			// String.valueOf keeps a null text from throwing, and a row without a title view is
			// skipped.
			if (text != null && title.equals(String.valueOf(text.getText())))
				return row;
		}
		return null;
	}
}
