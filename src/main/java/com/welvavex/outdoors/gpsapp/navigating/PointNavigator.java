/*
 * Guides the user toward one point of interest or route point. After start registers it with
 * LocationManager, each usable fix updates the current fix, the distance to the target and an
 * arrival flag, and every fix then rewrites a set of trip fields by numeric id. Arrival plays a
 * tone and sends one ordered NAVIGATION_FINISH broadcast carrying the target's name and
 * coordinates. The flag only rearms once the user is clearly outside the arrival radius again.
 * stop removes the listener.
 */
package com.welvavex.outdoors.gpsapp.navigating;

import android.content.Context;
import android.content.Intent;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class PointNavigator implements LocationListener {

	private GpsFixData gpsFixDataToNavigate;
	private GpsFixData currentFix;
	private Object pointToNavigate;
	/**
	 * Set on entering the arrival radius and cleared only beyond radius plus 10, so onPointReached
	 * fires once per approach.
	 */
	private volatile boolean arrived = false;
	private Context appContext;
	
	/**
	 * Copies the distance computed in positionChanged and stays 0 until the first usable fix.
	 */
	private double distanceToEnd = 0;
	
	public PointNavigator(Context context, PointOfInterest pointToNavigate) {
		super();
		this.pointToNavigate = pointToNavigate;
		this.gpsFixDataToNavigate = GpsFixData.FromGeodeticCoordinate(pointToNavigate);
		appContext = context;
	}
	
	public PointNavigator(Context context, RoutePoint pointToNavigate) {
		super();
		this.pointToNavigate = pointToNavigate;
		this.gpsFixDataToNavigate = GpsFixData.FromGeodeticCoordinate(pointToNavigate);
		appContext = context;
	}
	
	public void start() {
		LocationManager.addListener(this);
	}
	
	public void stop() {
		LocationManager.removeListener(this);
	}
	
	/**
	 * With no fix these getters return sentinels: 0 for the distance here and -1 for the bearing
	 * below, which updateFields prints as "-1.0".
	 */
	private long getDistance() {
		return (currentFix!=null) ? GeodeticUtil.getDistance(currentFix, gpsFixDataToNavigate) : 0;	
	}

	private double getBearing() {
		return (currentFix!=null) ? GeodeticUtil.findTC(currentFix, gpsFixDataToNavigate) : -1;
	}
	
	public int getHeading() {
		return (currentFix!=null) ? currentFix.getHeading() : 0;
	}
	
	public Object getCurrentlyNavigatedPoint() {
		return pointToNavigate;
	}

	private String getDirection() {
		return (currentFix!=null) ? GeodeticUtil.findDirectionString(currentFix, gpsFixDataToNavigate) : null;
	}

	public void updateFields(boolean is2DPrecision) {
		UnitFormatter fm = new UnitFormatter();
		TripFieldManager.getFieldById(28).
		setValue(fm.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(31).
		setValue(fm.getDistanceValue(distanceToEnd));
		TripFieldManager.getFieldById(30).
		setValue(String.format("%2.1f", getBearing()));
		TripFieldManager.getFieldById(33).
		setValue(String.format("%2.1f", (float) getHeading()));
		TripFieldManager.getFieldById(32).
		setValue(getLocation(is2DPrecision));
		// With no fix there is no direction, so TripField.BLANK is written instead of null.
		String direction = getDirection();
		if (direction != null){
			TripFieldManager.getFieldById(29).setValue(direction);
		}
		else{
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		}
	}

	private String getLocation(boolean is2DPrecision) {
		String result = "";
		if (currentFix != null) {
			result = currentFix.formatLocationWithCurrentLocationFormat(is2DPrecision);
		}
		return result;
	}

	/**
	 * Only the two constructors set pointToNavigate, so one of the branches always adds the
	 * point's label and coordinates to the broadcast.
	 */
	private void onPointReached() {
		SoundGenerator.playLapTone();
		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		if (pointToNavigate instanceof PointOfInterest) {
			PointOfInterest poi = (PointOfInterest)pointToNavigate;
			it.putExtra("EXTRA_NAVIGATOR_TYPE",
					"NAVIGATOR_TYPE_POINT");
			it.putExtra("extra_previous_point_label", poi.getName());
			it.putExtra("extra_previous_point_lat", poi.getLatitude());
			it.putExtra("extra_previous_point_lon", poi.getLongitude());
		}
		else if (pointToNavigate instanceof RoutePoint) {
			RoutePoint rp = (RoutePoint)pointToNavigate;
			it.putExtra("EXTRA_NAVIGATOR_TYPE",
					"NAVIGATOR_TYPE_ROUTE_POINT");
			it.putExtra("extra_previous_point_label", rp.getName());
			it.putExtra("extra_previous_point_lat", rp.getLatitude());
			it.putExtra("extra_previous_point_lon", rp.getLongitude());
		}
		appContext.sendOrderedBroadcast(it, null);
	}
	@Override
	public void positionChanged(final GpsFixData position) {
		
		// Null fixes and GpsFixData.BAD_FIX leave the previous fix and the arrival state
		// untouched, but the trip fields below are still refreshed from the old fix.
		if (position != null && !position.equals(GpsFixData.BAD_FIX)) {

			currentFix = position;
			
			long distance = GeodeticUtil.getDistance(currentFix, gpsFixDataToNavigate);
			distanceToEnd = distance;

			double radius = ConfigurationManager.arrivalRadius.getDouble();
			// Example with a radius of 20: a fix at 19 triggers arrival once, and values from 20
			// to 30 change nothing. Only a fix beyond 30 rearms it, so jitter around the edge does
			// not repeat the tone and broadcast.
			if (distance < radius) {
				if (!arrived) {
					onPointReached();
				}
				arrived = true;
			} else if (distance > radius+10){
				arrived = false;
			}
			
		}
		
		// True only when the fix reports a mode that is neither UNKNOWN nor MANUAL; the flag is
		// passed through to the location formatter.
		boolean is2DPrecision = false;		
    	if ( position != null && position.isModeAvailable() &&
    			(position.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) &&
    			(position.getMode() != PrecisionLocation.Mode.MANUAL.getIntValue()) ){
    		
    		is2DPrecision = true;
    	}
		updateFields(is2DPrecision);
	}


	public void gpsStatusChange(int status, long timestamp) { }

}
