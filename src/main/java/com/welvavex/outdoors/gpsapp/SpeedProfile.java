/*
 * Plots speed, converted from km/h into the configured unit system, against time or against
 * distance converted from meters into the long-distance unit; only positions whose fix data has a
 * speed are plotted.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

public class SpeedProfile extends Profile{
	
	/**
	 * Starts x at 0.1 and y at 1, growing y in steps of 5, so speeds from 0 to 12 give a y axis of
	 * 0 to 20.
	 */
	public SpeedProfile(){
		defaultXScale = .1;
		defaultYScale = 1;
		
		yAxisInterval = 5;
	}
	
	public String getTitle(){
		return ResourceManager.getString("speed");
	}
	
	public String getXUnit(){
	
		// Time values carry no unit label.
		return overTime ? "" : GeodeticUtil.getUnitsForLongDistance(unitSystem);
	}

	public String getYUnit(){
		return GeodeticUtil.getUnitsForSpeed(unitSystem);
	}
	
	public double getXValue(GpsPosition point){
		if (overTime)
			return point.getTime();
		else{
			String unitStr = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			return GeodeticUtil.convert(point.getDistance(), GeodeticUtil.meters, unitStr);
		}
	}
	
	public double getYValue(GpsPosition point){
		String unitStr = GeodeticUtil.getUnitsForSpeed(unitSystem);
		return GeodeticUtil.convert(point.getGpsFixData().getSpeed(), GeodeticUtil.kilometersPerHour, unitStr);
	}
	
	public boolean hasYValue(GpsPosition point){
		return point.getGpsFixData().hasSpeed();
	}
}
