/*
 * Shifts a point from WGS84 to NAD27 and back with WorldWind's datum transformation, and proves
 * that no network request is made. The JVM-wide default ProxySelector is replaced for the
 * duration, so every connection attempt passes through it and is recorded. The previous selector
 * is restored in finally, so later tests see the normal proxy behaviour even if an assertion
 * fails.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.nasa.worldwind.geom.coords.DatumTransformation;
import gov.nasa.worldwind.terrain.CompoundElevationModel;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DatumTest {

    @Test
    public void shiftsBetweenWgs84AndNad27WithoutNetwork() {
        // Every URL connection the JVM opens asks the default ProxySelector first.
        final List<URI> requested = Collections.synchronizedList(new ArrayList<URI>());
        ProxySelector previous = ProxySelector.getDefault();
        // The replacement only records each request; it never blocks one, so an unexpected fetch
        // still shows up in the list instead of throwing inside the library.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // The app itself talks to the replacement server on loopback meanwhile.
                if (!"127.0.0.1".equals(uri.getHost()))
                    requested.add(uri);
                // NO_PROXY lets the connection go ahead directly, so only the recording changes
                // behaviour.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            GeodeticCoordinate wgs84 = new GeodeticCoordinate(40.0, -105.0, 1600f);
            GeodeticCoordinate nad27 = Datum.shiftDatums_nasa_worldwind(Datum.WGS84, Datum.NAD27, wgs84);
            // In Colorado NAD27 lies about 50 m east of WGS84 at nearly the same latitude.
            double east = (nad27.getLongitude() + 105.0) * 111320 * Math.cos(Math.toRadians(40));
            assertTrue("east shift " + east, east > 30 && east < 80);
            // A tolerance of 5 / 111320 degrees is about 5 m of latitude.
            assertEquals(40.0, nad27.getLatitude(), 5 / 111320.0);

            GeodeticCoordinate back = Datum.shiftDatums_nasa_worldwind(Datum.NAD27, Datum.WGS84, nad27);
            // Shifting back must return the start within 1e-6 degrees, about 0.1 m, so both
            // directions use the same transformation.
            assertEquals(40.0, back.getLatitude(), 1e-6);
            assertEquals(-105.0, back.getLongitude(), 1e-6);

            // The app's WorldWind configuration gives the datum globe a local elevation model with
            // no source to retrieve, so nothing was or will be fetched.
            CompoundElevationModel elevations = (CompoundElevationModel) DatumTransformation.CLARKE1866_GLOBE.getElevationModel();
            assertTrue(elevations.getElevationModels().isEmpty());
            assertEquals(Collections.emptyList(), requested);
        } finally {
            // Restoring the selector matters because ProxySelector.setDefault affects the whole
            // JVM and every later test.
            ProxySelector.setDefault(previous);
        }
    }
}
