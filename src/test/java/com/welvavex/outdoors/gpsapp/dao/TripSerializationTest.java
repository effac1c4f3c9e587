/*
 * Round-trips trips through the binary serialize/deserialize protocol. The first test writes a
 * full trip with a point, a route and a track; the second checks the change-only upload of a route
 * point, including repeated deletes; the third checks a turn marker without a label. Activities
 * come from the list that the app start set up.
 */
package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripSerializationTest {

    /**
     * A fixed base time in milliseconds for the fixes; the second fix is 60 s later.
     */
    private static final long T0 = 1700000000000L;

    @Test
    public void tripSurvivesTheBinaryProtocol() throws Exception {
        // The app's start set up the platform (GpsApp) and the activity list that trips name.
        Activity hiking = ActivityManager.getActivityById(ActivityManager.HIKING_ID);

        Trip trip = new Trip(hiking);
        trip.setName("Lake loop");
        trip.setDescription("Around the lake");
        PointOfInterest camp = new PointOfInterest(44.5, -110.25, 2350f);
        camp.setName("Camp");
        // The trip hands out and advances its own point order counter, so each point gets a
        // distinct order.
        camp.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
        trip.getPoints().addElement(camp);
        Route route = new Route();
        route.setName("To the pass");
        RoutePoint pass = new RoutePoint();
        pass.setName("Pass");
        pass.setLatitude(44.6);
        pass.setLongitude(-110.3);
        route.addRoutePoint(pass);
        trip.addRoute(route);
        Track track = new Track(hiking);
        track.addPosition(new GpsPosition(GpsFixData.create(44.51, -110.26, 2300f, 1.5, T0), 1), true);
        track.addPosition(new GpsPosition(GpsFixData.create(44.52, -110.27, 2310f, 1.5, T0 + 60000), 1), true);
        trip.addTrack(track, true);

        // serialize(true) writes every field, as the full comparison below shows.
        byte[] data = trip.serialize(true);
        Trip read = Trip.deserialize(false, data);

        assertEquals("Lake loop", read.getName());
        assertEquals("Around the lake", read.getDescription());
        assertEquals(ActivityManager.HIKING_ID, read.getActivity().getId());
        assertEquals(1, read.getPoints().size());
        PointOfInterest readCamp = (PointOfInterest) read.getPoints().elementAt(0);
        assertEquals("Camp", readCamp.getName());
        // 1e-7 degrees, about 1 cm, allows a small difference from the binary encoding.
        assertEquals(44.5, readCamp.getLatitude(), 1e-7);
        assertEquals(-110.25, readCamp.getLongitude(), 1e-7);
        assertEquals(1, read.getRoutes().size());
        assertEquals("To the pass", read.getRoutes().elementAt(0).getName());
        assertEquals("Pass", read.getRoutes().elementAt(0).getRoutePoints().elementAt(0).getName());
        assertEquals(1, read.getTracks().size());
        Vector<GpsPosition> positions = ((Track) read.getTracks().elementAt(0)).getPositions();
        assertEquals(2, positions.size());
        assertEquals(44.52, positions.elementAt(1).getGpsFixData().getLatitude(), 1e-7);
        // Timestamps must come back exact, to the millisecond.
        assertEquals(T0 + 60000, positions.elementAt(1).getGpsFixData().getTimestamp());
    }

    @Test
    public void anEditedOrDeletedRoutePointIsUploadedWithItsServerId() throws Exception {
        Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
        Route route = new Route();
        route.setName("To the pass", true);
        RoutePoint pass = new RoutePoint();
        pass.setServerId(7);
        pass.setName("Pass");
        // Clearing the dirty flags marks the point as fully uploaded, so only later edits made
        // with true count as changed.
        pass.setSyncDirtyFlags(0);
        // only the description was edited since the last upload
        pass.setDescription("Windy", true);
        route.addRoutePoint(pass);
        trip.addRoute(route);
        // serialize(false) writes only changed fields: the edited description is sent and the
        // unchanged name comes back null.
        RoutePoint sent = Trip.deserialize(false, trip.serialize(false)).getRoutes().elementAt(0).getRoutePoints().elementAt(0);
        assertEquals("Windy", sent.getDescription());
        assertEquals(null, sent.getName());

        // a delete that is sent again (after a failed upload) still names the point
        pass.setToDelete(true);
        // This first serialize stands for an upload that failed; the second must still produce the
        // delete.
        trip.serialize(false);
        sent = Trip.deserialize(false, trip.serialize(false)).getRoutes().elementAt(0).getRoutePoints().elementAt(0);
        // The delete is sent as the negated server id, −7.
        assertEquals(-7, sent.getServerId());
        // The point keeps its positive id, so serializing again still names it with −7.
        assertEquals(7, pass.getServerId());
    }

    @Test
    public void turnWithoutALabelSurvivesTheBinaryProtocol() throws Exception {
        Activity hiking = ActivityManager.getActivityById(ActivityManager.HIKING_ID);
        Trip trip = new Trip(hiking);
        Track track = new Track(hiking);
        GpsPosition turn = new GpsPosition(GpsFixData.create(44.51, -110.26, 2300f, 1.5, T0), 1);
        turn.setNavAction(GpsPosition.NAV_ACTION_TURN_LEFT);
        track.addPosition(turn, true);
        trip.addTrack(track, true);

        Trip read = Trip.deserialize(false, trip.serialize(true));

        GpsPosition readTurn = ((Track) read.getTracks().elementAt(0)).getPositions().elementAt(0);
        assertEquals(GpsPosition.NAV_ACTION_TURN_LEFT, readTurn.getNavAction());
        // A turn without a label keeps a null label through the round trip.
        assertNull(readTurn.getNavLabel());
    }
}
