/*
 * Imports a GPX file from the test resources as a trip, then checks its name, activity, waypoints,
 * route and track, including elevation, total time and distance. The activity list is installed
 * first, because the trip's activity is looked up by id during import.
 */
package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;

import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripGpxTest {

    @Test
    public void readsTrackWaypointsAndRouteFromGpx() throws Exception {
        Vector<Activity> activities = new Vector<Activity>();
        activities.add(new Activity("Basic Navigation", ActivityManager.OTHER_ID, false));
        // A single "other" activity is installed so the imported trip's activity resolves to
        // OTHER_ID.
        ActivityManager.setActivities(activities);

        InputStream in = getClass().getResourceAsStream("/gpx/ridge-loop.gpx");
        // The application context and the resource stream go straight to the GPX reader.
        Trip trip = Trip.fromGPX(RuntimeEnvironment.getApplication(), in);

        assertEquals("Ridge Loop", trip.getName());
        assertEquals(ActivityManager.OTHER_ID, trip.getActivity().getId());

        assertEquals(2, trip.getPoints().size());
        // Points are stored untyped, so waypoints are cast to PointOfInterest.
        PointOfInterest trailhead = (PointOfInterest) trip.getPoints().elementAt(0);
        assertEquals("Trailhead", trailhead.getName());
        assertEquals("Parking and water", trailhead.getDescription());
        assertEquals(40.01, trailhead.getLatitude(), 1e-9);
        assertEquals(-105.27, trailhead.getLongitude(), 1e-9);

        assertEquals(1, trip.getRoutes().size());
        Route route = trip.getRoutes().elementAt(0);
        assertEquals("Way up", route.getName());
        assertEquals(3, route.getRoutePoints().size());
        assertEquals("Saddle", route.getRoutePoints().elementAt(1).getName());

        assertEquals(1, trip.getTracks().size());
        Track track = (Track) trip.getTracks().elementAt(0);
        assertEquals("Morning walk", track.getName());
        assertEquals(3, track.getPositions().size());
        // The third track point's elevation is carried into its fix data unchanged.
        assertEquals(1725f, track.getPositions().elementAt(2).getGpsFixData().getAltitude(), 0f);
        // Two minutes between the first and the last point, about 280 m along the ground.
        assertEquals(120, track.getTotalTime());
        // Distance is in metres, allowed 10 m either way around 280.
        assertEquals(280, track.getDistance(), 10);
    }
}
