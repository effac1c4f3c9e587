/*
 * Exercises land ownership (plat) markers, the points-file reader behind them, the Platinum
 * coverage screen and a bundle's custom KML overlay, all against the stub server. The tests build
 * their own inputs: a points file from PlatMethods, a zipped bundle with encrypted metadata and a
 * nested KMZ, and a server account with purchases in ServerState. The map-level tests sync
 * purchases and bundles and wait for each sync to end. They then draw the map into bitmaps with
 * the helpers at the end and read pixels, overlay items and popup text. Sign-in state set in
 * ConfigurationManager is shared, and it is cleared after every test.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.chooseFromMenu;
import static com.welvavex.outdoors.mapviewer.Screens.signOut;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.PlatCoverageActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.overlays.MultiplePlatMarker;
import com.welvavex.mobile.android.map.overlays.PlatMarker;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.stubs.server.PlatMethods;
import com.welvavex.stubs.server.ServerState;
import com.welvavex.util.platlib.LookupPointListResult;
import com.welvavex.util.platlib.NameValue;
import com.welvavex.util.platlib.NameValueMarkerAttributes;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

/**
 * Land ownership (plat) and custom overlays on the map: the markers of a points file for the tiles on
 * screen, clustered, with the owner's table on a tap; the Platinum offer's counties from the server; a custom
 * overlay of a bundle shown as a KML overlay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatAndKmlTest {

	/** Larimer County of the server's catalogue: its place and product. */
	private static final String LARIMER = "CO-LARIMER";
	/**
	 * Product of the county purchase made for the test account.
	 */
	private static final int LARIMER_PRODUCT = 2003;
	/**
	 * The spot every test builds around: it lies in the tile that holds the markers and at the
	 * centre of the bundle's box.
	 */
	private static final double LAT = 40.66, LON = -105.46;
	/**
	 * Zoom of the tile the plat markers are placed in, and of the map when it is shown.
	 */
	private static final int ZOOM = 16;
	/** Game management unit 20 of the server's catalogue. */
	private static final String UNIT = "CO-GMU-20";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed, because the credentials set in the
		// plat test are shared.
		signOut();
	}

	@Test
	public void platMarkersShowForTheTilesOnScreenClusteredAndATapShowsTheOwnersTable() throws Exception {
		// A user of the server with Platinum and the county's land ownership data
		String name = "plat-" + System.nanoTime();
		ServerState.Account account = LoopbackApplication.server.getState().register(name, "secret", null, 70, "english");
		// One year from now in milliseconds; the 365L literal makes the product a long, since
		// 365*24*60*60*1000 = 31,536,000,000 is past Integer.MAX_VALUE.
		long year = System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000;
		// The county purchase carries the plat layer as one bit: 1 shifted left by the layer's
		// constant.
		account.getPurchases().add(new ServerState.Purchase(900001, LARIMER_PRODUCT, "Larimer County",
				"DigitalMapBundlesCounties", System.currentTimeMillis(), year, "r1", -1, 1 << PurchaseManager.PREMIUM_LAYER_PLAT, 0));
		account.getPurchases().add(new ServerState.Purchase(900002, 3001, "Colorado Platinum", "PlatinumMembership",
				System.currentTimeMillis(), year, "r2", -1, 0, 0));
		// Signs the device in as the new account, so the purchase sync below reads this account's
		// purchases.
		ConfigurationManager.username.set(name);
		ConfigurationManager.password.set("secret");
		ConfigurationManager.isUserLoggedIn.set(true);
		ConfigurationManager.userId.set(account.getUserId());

		// The county's points file on the device: three owners close together in one quarter of a zoom-16 tile,
		// one each in two other quarters
		File sdCard = storage.newFolder("sdcard");
		// Set before the bundle directory is looked up and before the screen starts, so both refer
		// to this test's folder.
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// World pixel of LAT/LON at ZOOM; integer division by TileSize gives the tile's column and
		// row.
		Pixel tile = TileSystem.LatLongToPixelXY(LAT, LON, ZOOM);
		int tileX = tile.x / TileSystem.TileSize, tileY = tile.y / TileSystem.TileSize;
		// Quarter q0 gets three markers 0.0001 degree apart, q1 and q3 get one each, and the
		// fourth quarter stays empty.
		GeodeticCoordinate q0 = quarterCentre(tileX, tileY, 0, 0), q1 = quarterCentre(tileX, tileY, 1, 0),
				q3 = quarterCentre(tileX, tileY, 1, 1);
		List<PlatMethods.Marker> markers = Arrays.asList(
				new PlatMethods.Marker(q0.getLatitude(), q0.getLongitude(), "Parcel 1", "Owner", "Ann Aspen", "Address", "1 Elk Rd"),
				new PlatMethods.Marker(q0.getLatitude() + 0.0001, q0.getLongitude(), "Parcel 2", "Owner", "Bo Birch", "Address", "2 Elk Rd"),
				new PlatMethods.Marker(q0.getLatitude(), q0.getLongitude() + 0.0001, "Parcel 3", "Owner", "Cy Cedar", "Address", "3 Elk Rd"),
				new PlatMethods.Marker(q1.getLatitude(), q1.getLongitude(), "Parcel 4", "Owner", "Di Dogwood", "Address", "4 Elk Rd",
						"Acres", "40"),
				new PlatMethods.Marker(q3.getLatitude(), q3.getLongitude(), "Parcel 5", "Owner", "Ed Elm", "Address", "5 Elk Rd"));
		File bundles = MapBundleDownloadHelper.getMapBundleDir();
		// Named after the place code with the .tnvb suffix, in the bundle directory where the sync
		// is to find it.
		try (OutputStream out = new FileOutputStream(new File(bundles, LARIMER + ".tnvb"))) {
			out.write(PlatMethods.pointsFile(LARIMER, "Larimer County", null, markers));
		}

		Activity main = startMainScreen(sdCard);
		PurchaseManager.getInstance().syncPurchasesInCurrentThread(null);
		// A sync set off at start-up must finish before another one is asked for.
		waitFor(() -> !DigitalMapBundlesManager.getDmbSyncInProgress());
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		dmbm.syncDigitalMapBundles(false, false, null);
		// Done once the sync has ended and exactly one points file covers the tile's quadkey at
		// zoom 16.
		waitFor(() -> !DigitalMapBundlesManager.getDmbSyncInProgress()
				&& dmbm.getPointsFilesForQuadkey(TileSystem.TileXYToQuadKey(tileX, tileY, ZOOM), 0).size() == 1);

		// The land ownership layer on, the map at the tile
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		// Zoom and centre are set before the layer is turned on, so the first tiles the layer
		// loads include the marker tile.
		mapView.getController().setZoom(ZOOM);
		mapView.getController().setCenter(new GeoPoint(LAT, LON));
		chooseFromMenu(main, R.string.map_viewer_menu_layers, main.getString(R.string.map_layer_land_ownership));
		assertNotNull("no plat layer", mapView.platDataOverlay);

		// Drawn: the tiles on screen load their markers; the three close ones are one cluster
		waitFor(() -> {
			draw(mapView);
			return mapView.platDataOverlay.size() == 3;
		});
		PlatMarker single = null;
		MultiplePlatMarker cluster = null;
		for (int i = 0; i < mapView.platDataOverlay.size(); i++) {
			// Items keep their marker behind a non-public accessor, so it is read by reflection.
			PlatMarker marker = platMarker(mapView.platDataOverlay.getItem(i));
			if (marker instanceof MultiplePlatMarker)
				cluster = (MultiplePlatMarker) marker;
			else if ("Parcel 4".equals(marker.getTitle()))
				single = marker;
		}
		assertNotNull(cluster);
		assertEquals(3, cluster.getNumberOfMarkers());
		assertNotNull(single);

		// A tap on the single marker shows its owner's table
		tap(mapView, single);
		// The last popup the application shadow recorded; null if the tap opened none.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup", popup);
		assertTrue(popup.isShowing());
		List<String> texts = new ArrayList<String>();
		texts(popup.getContentView(), texts);
		// Texts in view order: the title, then each field name with a colon followed by its value,
		// including the extra Acres row.
		assertEquals(Arrays.asList("Parcel 4", "Owner:", "Di Dogwood", "Address:", "4 Elk Rd", "Acres:", "40"), texts);
	}

	@Test
	public void pointsFileReaderFollowsQuadsAndRejectsWhatIsNotAPointsFile() throws Exception {
		File file = storage.newFile("points.tnvb");
		List<PlatMethods.Marker> markers = Arrays.asList(new PlatMethods.Marker(LAT, LON, "A", "Owner", "Ann"),
				new PlatMethods.Marker(LAT + 0.01, LON + 0.01, "B", "Owner", "Bo"));
		try (OutputStream out = new FileOutputStream(file)) {
			// Quad limits {8, 3} are written into the header, and the reader must return them
			// exactly as given.
			out.write(PlatMethods.pointsFile(LARIMER, "Larimer County", new int[] { 8, 3 }, markers));
		}
		PreGeneratedPointsFile points = new PreGeneratedPointsFile(file.getPath());
		assertTrue(points.open());
		try {
			assertEquals(LARIMER, points.getPlaceCode());
			assertTrue(Arrays.equals(new int[] { 8, 3 }, points.getHeaderInfo().limitOfMarkersPerQuad));
			// The prefix names the file's top quad, so a lookup on it covers every marker.
			String prefix = points.getQuadKeyPrefix();
			LookupPointListResult all = points.lookupPointListForQuadKey(prefix);
			assertEquals(2, all.numberOfMarkers);
			// Down the quads to where the two markers part: every next level splits the run it came from
			LookupPointListResult list = all;
			LookupPointListResult[] next;
			while (true) {
				next = points.nextQuadLevelAfter(list);
				assertNotNull(next);
				int sum = 0, nonEmpty = 0;
				for (LookupPointListResult quad : next) {
					sum += quad.numberOfMarkers;
					if (quad.numberOfMarkers > 0) {
						nonEmpty++;
						list = quad;
					}
				}
				assertEquals(2, sum);
				if (nonEmpty == 2)
					break;
			}
			// The chain of a quad: a marker's next is the following one; the last has none
			NameValueMarkerAttributes first = points.unpackNameValueLayerMarker(all.firstMarkerReference);
			NameValueMarkerAttributes second = points.unpackNameValueLayerMarker(first.nextMarkerRef);
			assertEquals(0, second.nextMarkerRef);
			// Compared as sets, because the test does not fix the order of the chain.
			assertEquals(new java.util.HashSet<String>(Arrays.asList("A", "B")),
					new java.util.HashSet<String>(Arrays.asList(first.title, second.title)));
			NameValue[] rows = points.extractNameValueForMarkerRefNumber(second.markerRef);
			assertEquals("Owner", rows[0].name);
			// The owner row must belong to whichever marker came second in the chain.
			assertEquals("B".equals(second.title) ? "Bo" : "Ann", rows[0].value);
			// The deepest level has no next one; a quad elsewhere has no markers; a reference past the end no marker
			assertNull(points.lookupPointListForQuadKey(quadKey(LAT - 5, LON + 5, prefix.length())));
			// The zoom-23 quad of LAT/LON holds only marker A, since B is 0.01 degree away, and no
			// level lies below it.
			LookupPointListResult leaf = points.lookupPointListForQuadKey(quadKey(LAT, LON, 23));
			assertEquals(1, leaf.numberOfMarkers);
			assertNull(points.nextQuadLevelAfter(leaf));
			assertNull(points.extractNameValueForMarkerRefNumber(3));
		} finally {
			// Closed in finally, so the file handle is released even when an assertion fails.
			points.close();
		}
		// Not a points file: no handle, no header
		File other = storage.newFile("other.tnvb");
		try (OutputStream out = new FileOutputStream(other)) {
			// A KML fragment rather than a points file: open must refuse it and leave no header.
			out.write("<kml/>".getBytes("UTF-8"));
		}
		PreGeneratedPointsFile bad = new PreGeneratedPointsFile(other.getPath());
		assertTrue(!bad.open());
		assertNull(bad.getHeaderInfo());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // the coverage image is decoded from a file
	public void platinumCoverageShowsTheStateTheImageAndTheCountiesTheServerGives() throws Exception {
		startMainScreen(storage.newFolder("sdcard"));
		// As the bundles pane's Platinum banner starts it for Colorado of the server's catalogue
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlatCoverageActivity.class)
				.putExtra(PlatCoverageActivity.EXTRA_PLACE_CODE, "Colorado").putExtra(PlatCoverageActivity.EXTRA_PLACE_ID, 2);
		// setup() takes the activity through create, start and resume with the intent's extras.
		Activity coverage = Robolectric.buildActivity(PlatCoverageActivity.class, intent).setup().get();
		// The title is the activity's format string filled in with the state's abbreviation.
		assertEquals(String.format(coverage.getString(R.string.off_the_grid_maps_platinum_coverage), "CO"),
				String.valueOf(((TextView) coverage.findViewById(R.id.title)).getText()));
		TextView counties = (TextView) coverage.findViewById(R.id.county_list);
		View image = coverage.findViewById(R.id.image);
		// Both arrive asynchronously from the server: the county text must equal the stub's entry
		// for place 2, and the image must have a background.
		waitFor(() -> PlatMethods.PLAT_COUNTIES.get(2).equals(String.valueOf(counties.getText())) && image.getBackground() != null);
		// Pixel (10, 10) of the decoded image must match the stub's coverage colour.
		assertEquals(PlatMethods.COVERAGE_COLOR.getRGB(),
				((android.graphics.drawable.BitmapDrawable) image.getBackground()).getBitmap().getPixel(10, 10));
	}

	@Test
	// A JVM loads a native library (here minizip's) in one class loader only, and Robolectric gives each
	// configuration a class loader of its own: this test runs in the one of the other tests of bundles.
	@Config(shadows = BundlesTest.SystemDownloads.class)
	public void customOverlayOfABundleShowsItsPolygonOnTheMapAndItsFillToggles() throws Exception {
		// A bundle of a game management unit on the device, with its boundary (polygon.kmz)
		File sdCard = storage.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A box extending 0.05 degree each way around LAT/LON; it serves as both the bundle's
		// bounds and the polygon's corners.
		double north = LAT + 0.05, south = LAT - 0.05, east = LON + 0.05, west = LON - 0.05;
		File bundle = new File(MapBundleDownloadHelper.getMapBundleDir(), UNIT + ".tdmb");
		// The bundle is a zip holding an encrypted .metadata entry that describes the unit,
		// followed by polygon.kmz, which is itself a zip holding doc.kml.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
			zip.putNextEntry(new ZipEntry(".metadata"));
			zip.write(new Encryptor().encryptString("<MapPackMetaData><Name>Unit 20</Name><PlaceCode>" + UNIT + "</PlaceCode>"
					+ "<PlaceID>6</PlaceID><PlaceType>GameManagementUnit</PlaceType><ProductId>2005</ProductId><Secret>s</Secret>"
					+ "<MapTypeSettings><MapTypeSetting><MapType>Topo</MapType><MinZoom>11</MinZoom><MaxZoom>11</MaxZoom>"
					+ "</MapTypeSetting></MapTypeSettings><LatLongs><BottomLat>" + south + "</BottomLat><TopLat>" + north
					+ "</TopLat><RightLng>" + east + "</RightLng><LeftLng>" + west + "</LeftLng></LatLongs></MapPackMetaData>"));
			zip.putNextEntry(new ZipEntry("polygon.kmz"));
			// The KMZ is built in memory and closed, which writes its zip directory, before its
			// bytes are copied in as one entry.
			java.io.ByteArrayOutputStream kmz = new java.io.ByteArrayOutputStream();
			try (ZipOutputStream doc = new ZipOutputStream(kmz)) {
				doc.putNextEntry(new ZipEntry("doc.kml"));
				// KML coordinates are longitude,latitude, and the ring repeats its first corner to
				// close.
				doc.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
						+ "<Placemark><name>Unit 20</name><Polygon><outerBoundaryIs><LinearRing><coordinates>" + west + "," + north
						+ "\n" + east + "," + north + "\n" + east + "," + south + "\n" + west + "," + south + "\n" + west + "," + north
						+ "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>").getBytes("UTF-8"));
			}
			zip.write(kmz.toByteArray());
		}
		Activity main = startMainScreen(sdCard);
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		waitFor(() -> !DigitalMapBundlesManager.getDmbSyncInProgress());
		dmbm.syncDigitalMapBundles(false, false, null);
		// Waits until the sync lists the unit as on the device and has finished.
		waitFor(() -> dmbm.isOnDevice(UNIT, false) && !DigitalMapBundlesManager.getDmbSyncInProgress());

		// "View" of the bundles list: its boundary on the map, and the custom overlays of its file in the pane
		((MapViewerMapActivity) main).showKMLOverlay(UNIT);
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		waitFor(() -> mapView.overlayKML != null && mapView.getOverlays().contains(mapView.overlayKML));
		waitFor(() -> main.findViewById(R.id.digitalSearchResultsList) != null
				&& ((android.widget.ListView) main.findViewById(R.id.digitalSearchResultsList)).getAdapter().getCount() == 1);
		// searched by code or name
		android.widget.ListView overlays = (android.widget.ListView) main.findViewById(R.id.digitalSearchResultsList);
		TextView search = (TextView) main.findViewById(R.id.digitalSearchEditText);
		// Text matching neither the code nor the name empties the list, and part of the code
		// brings the entry back.
		search.setText("no such unit");
		waitFor(() -> overlays.getAdapter().getCount() == 0);
		search.setText("GMU-20");
		waitFor(() -> overlays.getAdapter().getCount() == 1);

		// Drawn as its outline; the fill button fills it
		View fill = main.findViewById(R.id.kml_fill_button);
		assertEquals(View.VISIBLE, fill.getVisibility());
		// The centre pixel lies inside the polygon, so filling changes it, and a second click
		// restores the outline's pixel.
		int outline = centrePixel(mapView);
		fill.performClick();
		int filled = centrePixel(mapView);
		assertTrue(outline != filled);
		fill.performClick();
		assertEquals(outline, centrePixel(mapView));
	}

	// ---------------------------------------------------------------- helpers

	/** The pixel at the map's centre, the map drawn twice so that what was loading has come. */
	private static int centrePixel(View view) throws Exception {
		// Runs posted work, draws once, waits, then draws again, so that content still loading
		// after the first pass shows in the second.
		ShadowLooper.idleMainLooper();
		draw(view);
		Thread.sleep(200);
		return draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	private static String quadKey(double lat, double lon, int zoom) {
		Pixel pixel = TileSystem.LatLongToPixelXY(lat, lon, zoom);
		return TileSystem.TileXYToQuadKey(pixel.x / TileSystem.TileSize, pixel.y / TileSystem.TileSize, zoom);
	}

	/** The centre of a quarter (dx, dy in 0..1) of a tile at ZOOM. */
	private static GeodeticCoordinate quarterCentre(int tileX, int tileY, int dx, int dy) {
		int quarter = TileSystem.TileSize / 2;
		return TileSystem.PixelXYToLatLong(tileX * TileSystem.TileSize + dx * quarter + quarter / 2,
				tileY * TileSystem.TileSize + dy * quarter + quarter / 2, ZOOM);
	}

	/** The view drawn as its parent draws it (the map's position is the view's scroll). */
	private static Bitmap draw(View view) {
		// At least 1x1, because Bitmap.createBitmap rejects a zero size, which a view that has not
		// been laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bitmap;
	}

	private static PlatMarker platMarker(OverlayItem item) throws Exception {
		// getDeclaredMethod finds only methods declared on the item's own class, not inherited
		// ones; setAccessible allows calling a non-public method.
		java.lang.reflect.Method get = item.getClass().getDeclaredMethod("getPlatMarker");
		get.setAccessible(true);
		return (PlatMarker) get.invoke(item);
	}

	/** A finger's tap on the marker's icon. */
	private static void tap(WelvavexMapView mapView, PlatMarker marker) {
		Point point = new Point();
		// Map pixels minus the top-left of the screen rect give view coordinates, and y is moved
		// up by half the icon's intrinsic height.
		mapView.getProjection().toMapPixels(new GeoPoint(marker.getLatitude(), marker.getLongitude()), point);
		float x = point.x - mapView.getProjection().getScreenRect().left;
		float y = point.y - mapView.getProjection().getScreenRect().top - marker.getIcon().getIntrinsicHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// as the map's gesture detector hands a single tap to the layer
		assertTrue("tap not taken", mapView.platDataOverlay.onSingleTapUp(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0), mapView));
		ShadowLooper.idleMainLooper();
	}

	private static void texts(View view, List<String> out) {
		// Depth-first in child order, so the list follows the order of the popup's layout.
		if (view instanceof TextView)
			out.add(String.valueOf(((TextView) view).getText()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
