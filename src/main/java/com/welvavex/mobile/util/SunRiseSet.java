/*
 * Estimates sunrise and sunset for a date and position, using latitude and longitude as radians.
 * The constructor first derives the equation of time and the solar declination from the day of
 * year, then the hour angle, and then both times.
 */
package com.welvavex.mobile.util;

import java.util.Calendar;
import java.util.Date;

public class SunRiseSet {
	private double decl;
	private double eqTime;
	double sunRise;
	double sunSet;

	//This is a rough calculation and does not take into account several factors.
	public SunRiseSet(Date localDate, double lat, double lon) {
		computeEqTimeDecl(localDate);

		// The zenith of 90.833 degrees, converted to radians; the hour angle below is the angle at
		// which the sun reaches it.
		double zenith = Math.toRadians(90.833333);
		double HA = MathUtil.acos(Math.cos(zenith) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl));

		sunRise = 720.0 + 4 * (Math.toDegrees(lon - HA)) - eqTime;
		sunSet = 720.0 + 4 * (Math.toDegrees(lon + HA)) - eqTime;

	}

	/**
	 * Counts whole days since January 1 at the same clock time, so January 1 gives 0 and February
	 * 1 gives 31.
	 */
	private int computeDayOfYear(Date date) {
		Calendar janFirst = Calendar.getInstance();
		janFirst.setTime(date);
		janFirst.set(Calendar.DAY_OF_MONTH, 1);
		janFirst.set(Calendar.MONTH, Calendar.JANUARY);
		long offset = date.getTime() - janFirst.getTime().getTime();
		return (int)(offset / 86400000L);
	}

	private void computeEqTimeDecl(Date d) {
		int n = computeDayOfYear(d) - 1;
		double gamma = ((2 * Math.PI) / 365) * (n);

		double sinG = Math.sin(gamma);
		double cosG = Math.cos(gamma);

		double sin2G = Math.sin(2 * gamma);
		double cos2G = Math.cos(2 * gamma);

		double sin3G = Math.sin(3 * gamma);
		double cos3G = Math.cos(3 * gamma);

		eqTime = 229.18 * (7.5e-5 + 1.868e-3 * cosG - 3.2077e-2 * sinG -
		        1.4615e-2 * cos2G - 4.0849e-2 * sin2G);
		decl = 0.006918 - 0.399912 * cosG + 0.070257 * sinG - 0.006758 * cos2G
		        + 0.000907 * sin2G - 0.002697 * cos3G + 0.00148 * sin3G;
	}

	public Date getSunRise() {
		return new Date();
	}

	public Date getSunSet() {
		return new Date();
	}
}
