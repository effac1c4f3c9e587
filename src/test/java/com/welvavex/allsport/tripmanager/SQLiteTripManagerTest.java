/*
 * Runs one trip through the SQLite trip store under Robolectric: a hiking trip with one waypoint
 * and a one-fix track is saved, read back from the table, edited and saved again, then deleted.
 * Every stage reloads the trip by the id the first save assigned. The last checks show that
 * deleting the trip also removes its waypoints and track points.
 */
package com.welvavex.allsport.tripmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTripManagerTest {

    /**
     * A fixed time stamp for the first fix, so the stored system timestamp can be compared for
     * exact equality; the second fix comes 60000 ms later.
     */
    private static final long T0 = 1700000000000L;

    @Test
    public void storesLoadsUpdatesAndDeletesTripWithWaypointAndTrackPoint() throws Exception {
        // The trip store and the activity list that the app's start set up.
        SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
        Activity hiking = ActivityManager.getActivityById(ActivityManager.HIKING_ID);

        // The plain constructor, as the GPX import and the sync build trips.
        Trip trip = new Trip();
        trip.setActivity(hiking);
        trip.setName("Ridge loop");
        PointOfInterest camp = new PointOfInterest(44.5, -110.25, 1234.5f);
        camp.setName("Camp");
        // The trip hands out its next waypoint order and then advances it, so this first waypoint
        // takes the trip's initial order value.
        camp.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
        trip.getPoints().addElement(camp);
        Track track = new Track(hiking);
        track.addPosition(new GpsPosition(GpsFixData.create(44.51, -110.26, 812.5f, 1.5, T0), 1), true);
        trip.addTrack(track, true);

        tm.saveTrip(trip);
        // The id is read only after saveTrip, because the id checked and reused below is the one
        // the save gives the trip.
        int id = trip.getId();
        assertTrue(tm.haveTripById(id));

        // Loaded from the table, not from memory (as the sync does).
        Trip loaded = tm.retrieveTrip(null, id, false, true);
        assertEquals("Ridge loop", loaded.getName());
        assertEquals(ActivityManager.HIKING_ID, loaded.getActivity().getId());
        assertEquals(1, loaded.getPoints().size());
        PointOfInterest loadedCamp = (PointOfInterest) loaded.getPoints().elementAt(0);
        assertEquals("Camp", loadedCamp.getName());
        // Coordinates are compared to within 1e-9 degrees, and the float altitudes to within 0.01.
        assertEquals(44.5, loadedCamp.getLatitude(), 1e-9);
        assertEquals(-110.25, loadedCamp.getLongitude(), 1e-9);
        assertEquals(1234.5f, loadedCamp.getAltitude(), 0.01f);
        assertEquals(1, loaded.getTracks().size());
        Track loadedTrack = (Track) loaded.getTracks().elementAt(0);
        assertEquals(1, loadedTrack.getPositions().size());
        GpsFixData fix = loadedTrack.getPositions().elementAt(0).getGpsFixData();
        assertEquals(44.51, fix.getLatitude(), 1e-9);
        assertEquals(-110.26, fix.getLongitude(), 1e-9);
        assertEquals(812.5f, fix.getAltitude(), 0.01f);
        assertEquals(T0, fix.getSystemTimestamp());

        // Update: rename the trip and the waypoint, record one more track point.
        loaded.setName("Ridge loop, revised");
        loadedCamp.setName("High camp");
        GpsFixData next = GpsFixData.create(44.52, -110.27, 830.0f, 1.2, T0 + 60000);
        loadedTrack.addPosition(new GpsPosition(next, 1), true);
        // Saving the loaded trip again must update its rows in place: the reload still has one
        // waypoint and one track, and that track now holds two positions.
        tm.saveTrip(loaded);

        Trip reloaded = tm.retrieveTrip(null, id, false, true);
        assertEquals("Ridge loop, revised", reloaded.getName());
        assertEquals(1, reloaded.getPoints().size());
        assertEquals("High camp", ((PointOfInterest) reloaded.getPoints().elementAt(0)).getName());
        assertEquals(1, reloaded.getTracks().size());
        Vector<GpsPosition> points = ((Track) reloaded.getTracks().elementAt(0)).getPositions();
        assertEquals(2, points.size());
        // The first fix keeps its time stamp and stays first, so positions come back in the order
        // they were added.
        assertEquals(T0, points.elementAt(0).getGpsFixData().getSystemTimestamp());
        assertEquals(44.52, points.elementAt(1).getGpsFixData().getLatitude(), 1e-9);
        assertEquals(830.0f, points.elementAt(1).getGpsFixData().getAltitude(), 0.01f);

        // Delete: the trip row goes and its waypoints and track points with it.
        tm.deleteTrip(id);
        assertFalse(tm.haveTripById(id));
        assertNull(tm.retrieveTrip(null, id, false, true));
        assertEquals(0, tm.getPOIsInTrip(id).length);
        // The track id is still read from the in-memory track after its rows are gone.
        assertEquals(0, tm.getTrackPointsCount(loadedTrack.getId()));
    }
}
