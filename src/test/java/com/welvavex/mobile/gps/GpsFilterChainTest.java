package com.welvavex.mobile.gps;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.filters.CalculatedHeadingFilter;
import com.welvavex.mobile.gps.filters.CalculatedSpeedFilter;
import com.welvavex.mobile.gps.filters.CoffeeFilter;
import com.welvavex.mobile.gps.filters.ElevationSpikeFilter;
import com.welvavex.mobile.gps.filters.KalmanFilter;
import com.welvavex.mobile.gps.filters.KalmanHelper;
import com.welvavex.mobile.gps.filters.LimitedHeadingFilter;
import com.welvavex.mobile.gps.filters.OutOfBoundGpsDataFilter;
import com.welvavex.mobile.gps.filters.RemoveInaccurateGpsDataFilter;
import com.welvavex.mobile.gps.filters.RepeatedPointFilter;
import com.welvavex.mobile.gps.filters.SpeedFirFilter;
import com.welvavex.mobile.gps.filters.SpeedSpikeFilter;
import com.welvavex.mobile.gps.filters.SpuriousPointFilter;
import com.welvavex.mobile.gps.filters.ZeroElevationFilter;
import com.welvavex.mobile.gps.filters.ZeroLatitudeAndLongitudeFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsFilterChainTest {

    private static final long T0 = 1700000000000L;

    /** A receiver that reports the fixes it is given, as the device's location manager does. */
    static class Receiver extends LocationManager {
        void report(GpsFixData fix) {
            positionChanged(fix, GPS_OK, true);
        }
        public void trySwitchingToMostPowerSavingMode() { }
        public void retainLocationTrackMode(Object o) { }
        public void releaseLocationTrackMode(Object o) { }
        public void destroy() { }
        public String getName() { return "test"; }
        protected boolean isAvailable() { return true; }
        protected void startSelf() { }
        protected void stopSelf() { }
    }

    /** The chain GpsApp.initGpsFilters (outdoors.gpsapp.android) puts on the device's location manager. */
    private static void initGpsFilters(LocationManager locationManager) {
        if (ConfigurationManager.Filters.coffeeFilter.get()) {
            locationManager.addFilter(new CoffeeFilter());
        }
        if (ConfigurationManager.Filters.elevationSpikeFilter.get()) {
            locationManager.addFilter(new ElevationSpikeFilter());
        }
        if (ConfigurationManager.Filters.headingLookbackFilter.get()) {
            locationManager.addFilter(new CalculatedHeadingFilter());
        }
        if (ConfigurationManager.Filters.kalmanFilter.get()) {
            locationManager.addFilter(new KalmanFilter());
            String gainstring = ".01|.3|.1|.1|.99|1.020408|.75";
            if (Application.getPlatformProvider().getProperty("Welvavex-FilterString") != null) {
                gainstring = Application.getPlatformProvider().getProperty("Welvavex-FilterString");
            }
            KalmanHelper.setGainString(gainstring);
        }
        if (ConfigurationManager.Filters.limitedHeadingFilter.get()) {
            locationManager.addFilter(new LimitedHeadingFilter());
        }
        if (ConfigurationManager.Filters.usesOutOfBoundGpsDataFilter.get()) {
            locationManager.addFilter(new OutOfBoundGpsDataFilter());
        }
        if (ConfigurationManager.Filters.repeatedPointFilter.get()) {
            locationManager.addFilter(new RepeatedPointFilter());
        }
        if (ConfigurationManager.Filters.removeInaccurateGpsDataFilter.get()) {
            locationManager.addFilter(new RemoveInaccurateGpsDataFilter());
        }
        if (ConfigurationManager.Filters.speedFilter.get()) {
            locationManager.addFilter(new SpeedFirFilter(new double[]{0.4, 0.3, 0.3}));
        }
        if (ConfigurationManager.Filters.speedLookbackFilter.get()) {
            locationManager.addFilter(new CalculatedSpeedFilter(ConfigurationManager.Filters.onlyFilterCalculatedSpeed.get()));
        }
        if (ConfigurationManager.Filters.speedSpikeFilter.get()) {
            locationManager.addFilter(new SpeedSpikeFilter());
        }
        locationManager.addFilter(new SpuriousPointFilter());
        locationManager.addFilter(new ZeroElevationFilter());
        locationManager.addFilter(new ZeroLatitudeAndLongitudeFilter());
    }

    @Test
    public void noisyTrackLosesItsJumpsAndKeepsElevation() throws Exception {
        Receiver receiver = new Receiver();
        initGpsFilters(receiver);
        LocationManager.initializeInstance(receiver);
        final List<GpsFixData> received = new ArrayList<GpsFixData>();
        LocationListener listener = new LocationListener() {
            public void gpsStatusChange(int newStatus, long waitingUntil) { }
            public void positionChanged(GpsFixData newPosition) { received.add(newPosition); }
        };
        LocationManager.addListener(listener);

        // A walk north at about 1.4 m/s, one fix every 10 s, with GPS noise of a few metres.
        double[] noise = { 0, 3e-5, -2e-5, 4e-5, -1e-5, 2e-5, 0, -3e-5 };
        for (int i = 0; i < 8; i++) {
            float elevation = 1500 + i;
            double lat = 40.0 + i * 1.26e-4 + noise[i];
            double lon = -105.0 - noise[7 - i];
            if (i == 3) {
                lat += 0.05;        // a 5.5 km jump within 10 s
            } else if (i == 5) {
                lat = 0; lon = 0;   // a fix at 0,0
            } else if (i == 6) {
                elevation = 0;      // a fix without elevation
            }
            receiver.report(GpsFixData.create(lat, lon, elevation, 1.4, T0 + i * 10000L));
        }

        assertEquals(6, received.size());
        for (GpsFixData fix : received) {
            assertEquals(40.0, fix.getLatitude(), 0.002);
        }
        // The fix without elevation takes the last known one.
        assertEquals(1504f, received.get(4).getAltitude(), 0f);
        assertEquals(1507f, received.get(5).getAltitude(), 0f);
        LocationManager.removeListener(listener);
    }
}
