/*
 * Robolectric tests that drive the main map screen through its ruler and follow-me buttons, then
 * check what the map draws or where it is centred. The ruler tests place the map and draw it off
 * screen so its projection is current. They then drag the ruler's two markers with synthetic touch
 * events and read the distance text the map draws, including after a unit change in settings and a
 * stop and restart of the screen. The follow-me test feeds GPS fixes through the shadow location
 * manager, polls until the location overlay holds each fix, and compares the map centre within a
 * tolerance scaled to the zoom level.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.mainController;
import static com.welvavex.outdoors.mapviewer.Screens.openSettings;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/**
 * The map's controls on the main screen: the ruler and follow-me.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControlsTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void rulerDraggedBetweenTwoPointsReadsTheirDistance() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		// Two points on the meridian 105°W, 0.0045° of latitude apart about 40°N: 499.7 m on the WGS84 ellipsoid
		GeoPoint south = new GeoPoint(40.0, -105.0);
		GeoPoint north = new GeoPoint(40.0045, -105.0);
		mapView.getController().setZoom(16);
		// 40.00225 is the midpoint of the two latitudes, so at zoom 16 both points sit equally
		// above and below the middle of the view.
		mapView.getController().setCenter(new GeoPoint(40.00225, -105.0));
		ShadowLooper.idleMainLooper();

		// Drawn as the screen would be before the user's touch (the projection comes from the last draw);
		// the crosshair reads out the centre
		IGeoPoint centre = mapView.getMapCenter();
		// The centre's E6 integers are turned back into degrees and formatted as the crosshair
		// does, and that exact string must be among the texts drawn.
		assertTrue(textsDrawn(mapView).contains(new GeodeticCoordinate(centre.getLatitudeE6() / 1E6, centre.getLongitudeE6() / 1E6)
				.formatLocationWithCurrentLocationFormat(false)));
		main.findViewById(R.id.ruler_button).performClick();
		assertTrue(mapView.isRulerShown());
		// Seen on screen before the finger goes to it
		textsDrawn(mapView);
		// Marker 0 goes to the south point and marker 1 to the north one; each drag ends with a
		// redraw, so the second drag converts coordinates with a fresh projection.
		dragMarker(mapView, mapView.overlayRuler.getItem(0), south);
		dragMarker(mapView, mapView.overlayRuler.getItem(1), north);

		String readOut = null;
		// Every drawn text is scanned, and the last one that starts with the ruler's label is
		// kept.
		for (String text : textsDrawn(mapView)) {
			if (text.startsWith(main.getString(R.string.ruler_distance))) {
				readOut = text;
			}
		}
		assertNotNull("no ruler read-out", readOut);
		// Shown in the default English units
		Matcher feet = Pattern.compile(": ([0-9.]+) ft$").matcher(readOut);
		assertTrue(readOut, feet.find());
		// Feet are converted back to metres with 0.3048 and compared within 4 m: a read-out of
		// 1639.4 ft gives 499.69 m.
		assertEquals(499.7, Double.parseDouble(feet.group(1)) * 0.3048, 4);

		// The ruler button again takes the ruler off the map
		main.findViewById(R.id.ruler_button).performClick();
		// Both the flag and the overlay list are checked, so the ruler overlay must be removed
		// from the map, not just hidden.
		assertTrue(!mapView.isRulerShown() && !mapView.getOverlays().contains(mapView.overlayRuler));
	}

	@Test
	public void openRulerTakesTheUnitSystemChangedInSettingsOnReturningToTheMap() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		main.findViewById(R.id.ruler_button).performClick();
		assertTrue(rulerReadOut(main, mapView), rulerReadOut(main, mapView).matches(".* (ft|mi)$"));

		// Settings > Unit system > Metric, as its list dialog picks it; then back to the map
		ListPreference units = (ListPreference) openSettings(main).findPreference("unitSystem");
		// The change listener is called directly, as the list dialog would call it, and must
		// accept the value; setValue then stores the value, which calling the listener alone does
		// not do.
		assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "metric"));
		units.setValue("metric");
		// The same activity goes from pause back to resume without being recreated, so mapView and
		// the open ruler are the same objects and must pick up the new units on return.
		mainController().pause().stop().restart().start().resume();
		assertTrue(rulerReadOut(main, mapView), rulerReadOut(main, mapView).matches(".* (m|km)$"));
	}

	/** The ruler's distance as the map draws it. */
	private static String rulerReadOut(Activity main, WelvavexMapView mapView) {
		for (String text : textsDrawn(mapView))
			if (text.startsWith(main.getString(R.string.ruler_distance)))
				return text;
		throw new AssertionError("no ruler read-out");
	}

	@Test
	public void followMeKeepsTheFedPositionCentred() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		// A fix is fed before follow-me is turned on, so the overlay already has a position to
		// centre on when the button is pressed.
		feed(locationManager, mapView, 40.0150, -105.2705);

		main.findViewById(R.id.followme_button).performClick();
		ShadowLooper.idleMainLooper();
		assertCentredOn(mapView, 40.0150, -105.2705);

		// The next fix moves the map with it
		feed(locationManager, mapView, 40.0250, -105.2505);
		assertCentredOn(mapView, 40.0250, -105.2505);

		// Follow-me off: the map stays where it is
		main.findViewById(R.id.followme_button).performClick();
		feed(locationManager, mapView, 40.0350, -105.2305);
		assertCentredOn(mapView, 40.0250, -105.2505);
	}

	private static void feed(LocationManager locationManager, WelvavexMapView mapView, double lat, double lon) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 50 ms for up to 10 s, running the main looper each time, until the overlay's
		// latitude is within 1e-5° of the fed one; only latitude is compared. Past the deadline
		// the method returns anyway, and the caller's centre assertion reports the miss.
		while ((mapView.overlayLocation.getMyLocation() == null
				|| Math.abs(mapView.overlayLocation.getMyLocation().getLatitudeE6() / 1E6 - lat) > 1E-5)
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	private static void assertCentredOn(WelvavexMapView mapView, double lat, double lon) {
		IGeoPoint centre = mapView.getMapCenter();
		// Within a pixel or two at the map's zoom
		double tolerance = 360.0 / (256 << mapView.getZoomLevel()) * 2;
		assertEquals(lat, centre.getLatitudeE6() / 1E6, tolerance);
		assertEquals(lon, centre.getLongitudeE6() / 1E6, tolerance);
	}

	/** Touches the marker and drags it so that it comes to rest on the point, as a finger would. */
	private static void dragMarker(WelvavexMapView mapView, OverlayItem marker, GeoPoint to) {
		Point from = screenPixels(mapView, marker.getPoint());
		Point target = screenPixels(mapView, to);
		// The dragged marker is held 1.5 marker widths above the finger
		int lift = (int) (marker.getDrawable().getIntrinsicWidth() * 1.5);
		long time = SystemClock.uptimeMillis();
		// The marker hangs below its point (hotspot at its top centre)
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from.x, from.y + 5, 0));
		// The finger passes the midpoint with half the lift applied, then reaches its final
		// position; the up event repeats that position so the drop happens there.
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (from.x + target.x) / 2, (from.y + target.y + lift) / 2, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, target.x, target.y + lift, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, target.x, target.y + lift, 0));
		ShadowLooper.idleMainLooper();
		textsDrawn(mapView);
	}

	private static Point screenPixels(WelvavexMapView mapView, IGeoPoint point) {
		Point p = mapView.getProjection().toMapPixels(point, null);
		// The projection's map pixel is shifted by half the view size less the scroll, which gives
		// the view coordinates that dispatchTouchEvent expects.
		p.offset(mapView.getWidth() / 2 - mapView.getScrollX(), mapView.getHeight() / 2 - mapView.getScrollY());
		return p;
	}

	/** The texts the map view draws on screen. */
	private static List<String> textsDrawn(WelvavexMapView mapView) {
		final List<String> texts = new ArrayList<String>();
		// An anonymous Canvas over a bitmap of the view's size records each string passed to this
		// drawText overload and still draws it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		// Translating by the negative scroll does what the parent does before drawing a scrolled
		// view, so the content lands inside the bitmap.
		canvas.translate(-mapView.getScrollX(), -mapView.getScrollY());
		mapView.draw(canvas);
		return texts;
	}
}
