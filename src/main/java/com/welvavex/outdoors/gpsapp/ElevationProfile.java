/*
 * Supplies an elevation chart's axes: x is the position's time when overTime is set, otherwise its
 * distance converted from meters into the unit system's long-distance unit; y is altitude
 * converted from meters into its altitude unit.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

public class ElevationProfile extends Profile {
	
	/**
	 * Stored in meters; getElevationThreshold converts it into the current altitude unit on each
	 * call.
	 */
	private static final int ELEVATION_THRESHOLD = 300;   //meters
	
	public ElevationProfile() {
		defaultXScale = 0.1;
		defaultYScale = 10;
		yAxisInterval = 50;
	}

	public String getTitle() {
		return ResourceManager.getString("elevation");
	}
	
	public String getXUnit() {
		if(overTime) {
			return "";
		} else {
			return GeodeticUtil.getUnitsForLongDistance(unitSystem);
		}
	}
		
	public String getYUnit() {
		return GeodeticUtil.getUnitsForAltitude(unitSystem);
	}

	public double getElevationThreshold() {
		String units = GeodeticUtil.getUnitsForAltitude(unitSystem);
		return GeodeticUtil.convert(ELEVATION_THRESHOLD, GeodeticUtil.meters, units);
	}
	
	public double getXValue(GpsPosition point) {
		double xValue;
		if(overTime) {
			// Time is used unconverted, which is why getXUnit returns an empty string in this
			// mode.
			xValue =  point.getTime();
		} else {
			String units = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			xValue = GeodeticUtil.convert(point.getDistance(), GeodeticUtil.meters, units);
		}
		return xValue;
	}

	public double getYValue(GpsPosition point) {
		String units = GeodeticUtil.getUnitsForAltitude(unitSystem);
		return GeodeticUtil.convert(point.getGpsFixData().getAltitude(), GeodeticUtil.meters, units);
	}

	/**
	 * No position is filtered out for lacking a y value.
	 */
	public boolean hasYValue(GpsPosition point) {
		return true;
	}
}
