package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;

import java.util.Vector;

/**
 * This filter modifies the heading of a fix. The heading is calculated from the
 * most recent buffered fix that lies at least a minimum distance away; the
 * other fields of the fix are passed on unchanged.
 * 
 */
public class CalculatedHeadingFilter implements GpsFixFilter
{
	private static int MAX_BUFFER_SIZE = 50;

	int lastHeading = 0;
	int meterThreshold = 4;

	private Vector buffer = new Vector();

	public CalculatedHeadingFilter()
	{
	}

	public GpsFixData getFilteredFix(GpsFixData fix)
	{

		// find best value of all the old values for heading

		// pass down old values for altitude, and latlon

		// determine the reading of interest to calculate a new heading from

		// remove/add new values to the buffer

		GpsFixData bestFixForHeading = null;

		// iterate buffer from the end to beginning looking for first entry
		// that is the best heading to use to calculate fix

		for (int i = buffer.size() - 1; i >= 0; i--)
		{

			long meters = GeodeticUtil.getDistance((GpsFixData) buffer.elementAt(i), fix);

			// Nearer fixes give an unstable bearing, so only a point at least 4 m away is used.
			if (meters >= meterThreshold)
			{

				bestFixForHeading = (GpsFixData) buffer.elementAt(i);
				break;
			}
		}

		int heading = lastHeading;

		if (bestFixForHeading != null)
		{

			// remove old values that have been determined to be not useful

			GpsFixData currentItem = (GpsFixData) buffer.elementAt(0);

			// Drops everything older than the chosen point; the chosen point stays at index 0 for
			// the next call.
			while (currentItem != bestFixForHeading)
			{

				buffer.removeElement(currentItem);
				currentItem = (GpsFixData) buffer.elementAt(0);
			}

			// Adding 720 before the modulo keeps a negative bearing in 0..359, e.g. -90 gives 270.
			heading = ((int) GeoFunctions.findTc(bestFixForHeading.getLatitude(),
					bestFixForHeading.getLongitude(), fix.getLatitude(), fix.getLongitude()) + 720) % 360;

			lastHeading = heading;

		}

		while (buffer.size() >= MAX_BUFFER_SIZE)
		{
			buffer.removeElementAt(0);
		}

		buffer.addElement(fix);

		// Heading is always flagged valid; with no far enough point the previous heading,
		// initially 0, is reused.
		return GpsFixData.create(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(),
				fix.getLatLonAccuracy(), fix.getAltitudeAccuracy(), fix.getSpeedAccuracy(), fix
						.getSatCount(), fix.getSpeed(), heading, fix.getTimestamp(), fix
						.getQuality(), fix.hasSpeed(), fix.hasSatCount(), fix.hasAltitudeAccuracy(),
				fix.hasLatLonAccuracy(), true, fix.getSystemTimestamp());
	}

	/**
	 * Clears any currently queued data.
	 */
	public void reset()
	{
		// lastHeading is kept across reset.
		buffer = new Vector();
	}

}
