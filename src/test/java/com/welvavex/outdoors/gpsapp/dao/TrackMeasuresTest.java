package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A recorded track's measures: its perimeter and area as fixes come in, and its time without the
 * pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMeasuresTest {

	/** Degrees of latitude in 100 m. */
	private static final double LAT_100M = 100 / 111195.0;

	@Test
	public void perimeterAndAreaAreOfTheWholeTrackAsItGrows() {
		Track track = new Track(new Activity("Hiking", ActivityManager.OTHER_ID, false));
		double lon100m = LAT_100M / Math.cos(Math.toRadians(40));
		double[][] square = { { 40, -105 }, { 40, -105 + lon100m }, { 40 + LAT_100M, -105 + lon100m }, { 40 + LAT_100M, -105 } };
		// Read after each fix
		for (double[] corner : square) {
			track.addPosition(new GpsPosition(GpsFixData.FromGeodeticCoordinate(new PointOfInterest(corner[0], corner[1]))), true);
			track.getLengthInMeters();
			track.getAreaInSquareMeters();
		}
		// Three sides of a 100 m square, and the square's area
		assertEquals(300, track.getLengthInMeters(), 3);
		assertEquals(10000, track.getAreaInSquareMeters(), 200);
	}

	@Test
	public void eachPauseIsLeftOutOfTheTrackTime() {
		Track track = new Track(new Activity("Hiking", ActivityManager.OTHER_ID, false));
		long now = System.currentTimeMillis();
		track.start(now - 600000);
		// Paused for a minute, then for half a minute
		track.pause();
		track.updateTrackTime(now + 60000);
		track.resume();
		track.pause();
		track.updateTrackTime(System.currentTimeMillis() + 30000);
		track.resume();
		track.updateTrackTime(now + 120000);
		track.calculateTotalTime();
		assertEquals(720 - 90, track.getTotalTime(), 2);
	}
}
