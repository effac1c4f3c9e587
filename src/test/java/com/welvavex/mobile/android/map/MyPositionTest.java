/*
 * Feeds a simulated GPS fix through Robolectric's shadow location manager and checks that the main
 * screen shows it. Permissions are granted and the GPS provider is enabled before the screen
 * starts. The test then pushes a fix and polls, draining the main looper, until the map's
 * my-location overlay reports a position. The same fix must also move the GPS indicator above zero
 * bars.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.GPSIndicator;

/**
 * My position: a fix from the device's location manager shows in the map's my-location overlay and lights the
 * GPS indicator of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPositionTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void locationFixShowsOnTheMapAndInTheGpsIndicator() throws Exception {
		// Granted before the screen starts, so any permission check made at start-up already sees
		// them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		GPSIndicator indicator = (GPSIndicator) main.findViewById(R.id.gps_indicator);
		// Zero bars before any fix, so the final check shows that the fix itself lit the
		// indicator.
		assertEquals(0, indicator.getBars());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.0150);
		fix.setLongitude(-105.2705);
		fix.setAltitude(1655);
		fix.setAccuracy(5);
		// Stamped with the current time, so the fix counts as current rather than stale.
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		// Polls for up to 10 s, 50 ms at a time; each round drains the main looper so that posted
		// location callbacks run. On timeout, the null check below fails with its message.
		long deadline = System.currentTimeMillis() + 10000;
		while (mapView.overlayLocation.getMyLocation() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		GeoPoint shown = mapView.overlayLocation.getMyLocation();
		assertNotNull("no position on the map", shown);
		// E6 values are integer micro-degrees, so dividing by 1E6 gives degrees (40015000 / 1E6 =
		// 40.015); the comparison allows 1e-4 of a degree.
		assertEquals(40.0150, shown.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(-105.2705, shown.getLongitudeE6() / 1E6, 1E-4);
		// One more drain, so that any indicator update posted after the fix has run.
		ShadowLooper.idleMainLooper();
		assertTrue(indicator.getBars() > 0);
	}
}
