/*
 * Drives a Leap location manager against a LeapReceiverService instance that Robolectric binds in
 * place of the receiver app. The manager is started and the main looper idled so the binding
 * completes, then the test checks that it became the active location manager. Satellites and then
 * a position are pushed through the service, and the resulting fix is read back field by field.
 * Disconnecting the receiver must turn location off. The finally block releases the track mode,
 * stops the manager and restores whichever manager was active before.
 */
package com.welvavex.mobile.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.welvavex.android.trimbleleap.framework.Datum;
import com.welvavex.android.trimbleleap.framework.IWelvavexLeapService;
import com.welvavex.android.trimbleleap.framework.LocationObject;
import com.welvavex.android.trimbleleap.framework.SatelliteInfo;
import com.welvavex.android.trimbleleap.framework.SatelliteInfoArray;
import com.welvavex.android.trimbleleap.framework.UTCTime;
import com.welvavex.android.trimbleone.LeapReceiverService;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

/**
 * The Leap receiver as the TNP app uses it (GpsApp creates the Leap location manager and starts
 * it): bound to the receiver's service, the manager becomes the active location manager once the
 * receiver is connected, and a position the receiver reports becomes its fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LeapLocationManagerTest {

	@Test
	public void boundToTheReceiverAReportedPositionBecomesAFix() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver's app is installed and its receiver connected
		LeapReceiverService receiver = Robolectric.buildService(LeapReceiverService.class).create().get();
		// The intent's action is the service interface's name and its package is the receiver
		// app's; it must match the intent the manager binds with, or start finds no service.
		Intent bind = new Intent(IWelvavexLeapService.class.getName()).setPackage("com.welvavex.android.trimbleone");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.welvavex.android.trimbleone", LeapReceiverService.class.getName()), receiver.onBind(bind));
		// The receiver is marked connected before the manager starts, so isLocationEnabled can be
		// asserted true right after the binding is delivered.
		receiver.setDeviceConnected(true);

		// Kept so the finally block can put it back, because a ready manager replaces the
		// process-wide active instance.
		LocationManager previous = LocationManager.getActiveLocationManager();
		LeapLocationManager leap = new LeapLocationManager(app);
		leap.init();
		Object screen = new Object();
		try {
			assertTrue(leap.start());
			// Service connection callbacks are posted to the main looper; without idling it the
			// manager is not yet bound.
			ShadowLooper.idleMainLooper();
			assertTrue(leap.isLocationEnabled());
			// Ready: it took over as the app's location manager
			assertSame(leap, LocationManager.getActiveLocationManager());

			// A screen wants positions; the receiver sees 7 satellites and reports a position
			leap.retainLocationTrackMode(screen);
			SatelliteInfo[] satellites = new SatelliteInfo[7];
			for (int i = 0; i < satellites.length; i++)
				satellites[i] = new SatelliteInfo(0, (byte) (i + 1), (byte) 40, 30 * i, (byte) 35, true);
			receiver.reportSatellites(new SatelliteInfoArray(satellites));
			receiver.reportPosition(new LocationObject(new Datum(0), 2, 40.2549, -105.616, 4345.5,
					3.0, 4.0, 0.0, 4.0f, 1.5f, 2300, 345600.0, 18, new UTCTime(124, 6, 2, 9, 30, 12.5)));
			ShadowLooper.idleMainLooper();

			GpsFixData fix = leap.getLastGoodPosition();
			assertNotNull(fix);
			assertEquals(40.2549, fix.getLatitude(), 1E-9);
			assertEquals(-105.616, fix.getLongitude(), 1E-9);
			// The reported altitude 4345.5 is truncated by the int cast, so 4345 is expected.
			assertEquals(4345, (int) fix.getAltitude());
			// Horizontal accuracy in millimetres, speed from the north/east/down velocities in km/h
			assertEquals(1500, fix.getLatLonAccuracy());
			// The velocities 3.0 north, 4.0 east and 0.0 down give sqrt(9 + 16 + 0) = 5 m/s, and 5
			// × 3.6 = 18 km/h; the 1.5f accuracy likewise becomes 1500 mm above.
			assertEquals(5.0 * 3.6, fix.getSpeed(), 1E-6);
			assertEquals(7, fix.getSatCount());
			assertEquals(2, fix.getMode());

			// The receiver disconnects: the manager is no longer ready
			receiver.setDeviceConnected(false);
			// Checked without idling the looper, so the disconnect must show at once.
			assertFalse(leap.isLocationEnabled());
		} finally {
			leap.releaseLocationTrackMode(screen);
			leap.stop();
			// Restoring the saved manager keeps later tests from seeing this test's manager as the
			// active one.
			LocationManager.setInstance(previous);
		}
	}
}
