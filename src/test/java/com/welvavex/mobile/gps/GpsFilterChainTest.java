/*
 * Feeds a synthetic walk straight into the device location manager and checks what its filter
 * chain passes on to listeners. Eight fixes carry small noise, plus one jump, one fix at 0,0 and
 * one fix with zero elevation. The listener and the track mode are registered before the fixes and
 * released afterwards, in reverse order.
 */
package com.welvavex.mobile.gps;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.welvavex.mobile.android.gps.AndroidLocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsFilterChainTest {

    /**
     * A fixed base time in milliseconds; each fix is stamped 10 s after the one before it.
     */
    private static final long T0 = 1700000000000L;

    @Test
    public void noisyTrackLosesItsJumpsAndKeepsElevation() throws Exception {
        // The device's location manager with the filter chain that GpsApp.initGpsFilters put on it at start.
        AndroidLocationManager device = (AndroidLocationManager) LocationManager.getActiveLocationManager();
        final List<GpsFixData> received = new ArrayList<GpsFixData>();
        LocationListener listener = new LocationListener() {
            public void gpsStatusChange(int newStatus, long waitingUntil) { }
            public void positionChanged(GpsFixData newPosition) { received.add(newPosition); }
        };
        LocationManager.addListener(listener);
        // Tracking, as a screen that shows the position asks for: the power-saving check that a fix starts keeps it,
        // instead of switching mode (and resetting the chain) between the fixes
        device.retainLocationTrackMode(listener);

        // A walk north at about 1.4 m/s, one fix every 10 s, with GPS noise of a few metres.
        double[] noise = { 0, 3e-5, -2e-5, 4e-5, -1e-5, 2e-5, 0, -3e-5 };
        for (int i = 0; i < 8; i++) {
            float elevation = 1500 + i;
            // 1.26e-4 degrees of latitude is about 14 m, which over 10 s matches the 1.4 m/s speed
            // set on each fix.
            double lat = 40.0 + i * 1.26e-4 + noise[i];
            double lon = -105.0 - noise[7 - i];
            if (i == 3) {
                lat += 0.05;        // a 5.5 km jump within 10 s
            } else if (i == 5) {
                lat = 0; lon = 0;   // a fix at 0,0
            } else if (i == 6) {
                elevation = 0;      // a fix without elevation
            }
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAltitude(elevation);
            fix.setSpeed(1.4f);
            fix.setAccuracy(5);
            fix.setTime(T0 + i * 10000L);
            // Calling onLocationChanged directly bypasses the platform provider, so the fixes pass
            // through exactly the chain the app installed.
            device.onLocationChanged(fix);
        }

        // 8 fixes minus the jump at i = 3 and the 0,0 fix at i = 5 leaves 6.
        assertEquals(6, received.size());
        for (GpsFixData fix : received) {
            assertEquals(40.0, fix.getLatitude(), 0.002);
        }
        // The fix without elevation takes the last known one.
        assertEquals(1504f, received.get(4).getAltitude(), 0f);
        assertEquals(1507f, received.get(5).getAltitude(), 0f);
        LocationManager.removeListener(listener);
        device.releaseLocationTrackMode(listener);
    }
}
