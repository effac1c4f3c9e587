package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.MathUtil;

/**
 * Smooths position by blending a speed-based dead-reckoned step with the raw move, weighting by
 * speed.
 */
public class CoffeeFilter implements GpsFixFilter
{

	private GpsFixData lastRawFix = null;
	private GpsFixData lastFilteredFix = null;

	/**
	 * This method attempts to calculate a new lat/lon position to correct noise
	 * while driving. This filtering is based on speed and time between reports.
	 */
	public GpsFixData getFilteredFix(GpsFixData unfiltered)
	{
		if (unfiltered != GpsFixData.BAD_FIX)
		{

			double u, s, K;

			double lat_inc_deg;
			double lon_inc_deg;

			// geodetic constants
			double radius, fbn, e2;

			double rlat = Math.toRadians(unfiltered.getLatitude());
			double rlon = Math.toRadians(unfiltered.getLongitude());

			if (lastRawFix == null)
			{
				// The first fix after reset passes through unchanged and seeds the filtered
				// position.
				lat_inc_deg = Math.toDegrees(rlat);
				lon_inc_deg = Math.toDegrees(rlon);
			}
			else
			{
				// Last GPS location
				double rlat0 = Math.toRadians(lastRawFix.getLatitude());
				double rlon0 = Math.toRadians(lastRawFix.getLongitude());

				// current speed 
				u = unfiltered.getSpeed();

				// calculate weight based on speed
				if (u > 40) // K = .1 at speeds above 40 Km/h
				{
					K = .1;
				}
				else if (u > 15)
				{
					K = .42 - .008 * u;
				}
				else
				{
					K = .95 - .043 * u;
				}

				// delta time
				s = (unfiltered.getTimestamp() - lastRawFix.getTimestamp()) / 1000.0;

				// Datum in use: WGS84
				Datum curDatum = Datum.WGS84;

				//** Datum definitions **
				radius = curDatum.getA(); //Equatorial radius of earth
				e2 = curDatum.getE2();

				//** Datum definitions **

				// earth curvatures
				fbn = radius / Math.sqrt(1.0 - e2 * Math.sin(rlat) * Math.sin(rlat));
				// fbn is the prime vertical radius and rbn the meridian radius, converting radians
				// to meters north and east.
				double rbn = (1 - e2) * fbn / (1.0 - e2 * Math.sin(rlat) * Math.sin(rlat));

				//* Calculate Orientation to the new position in respect to last known location
				double Vn = (rlat - rlat0) * rbn;
				double Ve = (rlon - rlon0) * fbn * Math.cos(rlat);

				// Only the direction of the raw move is kept; its length is replaced by u * s.
				double ground_track = MathUtil.atan2(Ve, Vn);

				// Speed compensated and weighted adjusted to earth calculations in degrees and in respect to ground track
				Vn = u / 3.6 * s * Math.cos(ground_track);
				Ve = u / 3.6 * s * Math.sin(ground_track);

				// Last filtered location
				double rlat_old = Math.toRadians(lastFilteredFix.getLatitude());
				double rlon_old = Math.toRadians(lastFilteredFix.getLongitude());

				// Calculate compensated location based on lat & lon increments
				// increments based on raw current and last input minus current
				// and last filtered locations
				lat_inc_deg = Math.toDegrees(K * Vn / rbn + rlat_old + (1 - K)
						* (rlat - rlat_old));
				lon_inc_deg = Math.toDegrees(K * Ve / fbn / Math.cos(rlat_old) + rlon_old + (1
						- K)
						* (rlon - rlon_old));
			}

			lastRawFix = unfiltered;

			lastFilteredFix = GpsFixData.create(lat_inc_deg, lon_inc_deg, unfiltered.getAltitude(),
					unfiltered.getLatLonAccuracy(), unfiltered.getAltitudeAccuracy(), unfiltered
							.getSpeedAccuracy(), unfiltered.getSatCount(),
					unfiltered.getSpeed(), unfiltered.getHeading(), unfiltered.getTimestamp(),
					unfiltered.getQuality(), true, unfiltered.hasSatCount(), unfiltered
							.hasAltitudeAccuracy(), unfiltered.hasLatLonAccuracy(), true,
					unfiltered.getSystemTimestamp());
			unfiltered = lastFilteredFix;
		}

		return unfiltered;
	}

	public void reset()
	{
		// Clearing lastRawFix is enough; the next fix takes the first-fix branch and overwrites
		// lastFilteredFix.
		lastRawFix = null;
	}

}
