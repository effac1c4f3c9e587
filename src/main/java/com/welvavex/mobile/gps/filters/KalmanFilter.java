/*
 * Feeds each fix's getLatSubMin/getLonSubMin values and speed to a stateful KalmanGpsProcessor.
 * When the processor accepts the position, the fix is rebuilt with its filtered lat/lon and
 * heading; otherwise the fix is returned unchanged. reset reinitialises the processor.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class KalmanFilter implements GpsFixFilter
{
	private static final int HR_TO_MIN = 60;
	private static final int MIN_TO_SEC = 60;
	private static final int HR_TO_SEC = HR_TO_MIN * MIN_TO_SEC;
	private static final long KM_TO_MM = 1000 * 1000;

	private KalmanGpsProcessor gpsProcessor;

	private int lastGoodHeading = 0;

	public KalmanFilter()
	{
		gpsProcessor = new KalmanGpsProcessor();
	}

	public GpsFixData getFilteredFix(GpsFixData fix)
	{
		GpsFixData result = null;
		// Speed is sent in millimetres per second, for example 36 km/h gives 1,000,000 * 36 / 3600
		// = 10000. A fix without speed sends 0.
		boolean posGood = gpsProcessor.processPosition(fix.getTimestamp(), fix.getLatSubMin(), fix
				.getLonSubMin(), fix.hasSpeed(),
				// KM_TO_MM / HR_TO_SEC converts km/hr to millimeters / sec
				(fix.hasSpeed() ? (int) ((KM_TO_MM * fix.getSpeed()) / HR_TO_SEC) : 0));

		if (!posGood)
		{
			result = fix;
		}
		else
		{
			// -720 means the processor has no heading, so the last good one is reused; it starts
			// at 0.
			int headingDeg = gpsProcessor.getHeadingDeg();

			// store last good heading
			if (headingDeg == -720)
			{
				headingDeg = lastGoodHeading;
			}
			lastGoodHeading = headingDeg;

			result = GpsFixData.create(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(),
					fix.getLatLonAccuracy(), fix.getAltitudeAccuracy(), fix.getSpeedAccuracy(), fix
							.getSatCount(), fix.getSpeed(), headingDeg, fix.getTimestamp(), fix
							.getQuality(), true, fix.hasSatCount(), fix.hasAltitudeAccuracy(), fix
							.hasLatLonAccuracy(), true, fix.getSystemTimestamp());

			// These values replace the raw lat/lon copied into the rebuilt fix.
			result.setLatitude(gpsProcessor.getFilteredLatSMin());
			result.setLongitude(gpsProcessor.getFilteredLonSMin());
		}

		return result;
	}

	public void reset()
	{
		gpsProcessor.initMonitor();
	}
}
