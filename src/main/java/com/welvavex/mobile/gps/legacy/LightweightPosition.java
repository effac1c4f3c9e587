/*
 * Holds one position fix as plain values: latitude and longitude as whole numbers, a float
 * altitude, speed, heading, timestamp and satellite count. Flags record which of coordinates,
 * altitude and timestamp were actually supplied. Constructors set the flags, and only speed and
 * heading can change afterward.
 */
package com.welvavex.mobile.gps.legacy;

public class LightweightPosition {
	
	private boolean hasLatLon;
	private boolean hasAltitude;
	private boolean hasTimeStamp;	
	
	private long latitude;
	private long longitude;	
	
	private float altitude;
	
	private long speed;
	private long timestamp;
	private int travelDirection;
	private int numberOfSatsUsed;

	/**
	 * Each flag comes from the caller, so a flag may be false while its value is nonzero. Check
	 * hasLatLon, hasAltitude or hasTimeStamp before trusting the matching value.
	 */
	public LightweightPosition(long timestamp, boolean hasTimeStamp, long latitude, long longitude, boolean hasLatLong, 
			float altitude, boolean hasAltitude, long speed,
			int travelDirection, int numberOfSatsUsed) {
		this.timestamp = timestamp;
		this.hasTimeStamp = hasTimeStamp;
		this.longitude = longitude;
		this.latitude = latitude;
		this.hasLatLon = hasLatLong;
		this.altitude = altitude;
		this.hasAltitude = hasAltitude;
		this.speed = speed;		
		this.travelDirection = travelDirection;
		this.numberOfSatsUsed = numberOfSatsUsed;
	}
	
	/**
	 * Altitude and timestamp flags stay false; speed, heading and satellite count stay zero.
	 */
	public LightweightPosition(long latitude, long longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		hasLatLon = true;
	}
	
	public LightweightPosition(long latitude, long longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		hasLatLon = true;
		this.altitude = altitude;
		hasAltitude = true;
	}
	
	/**
	 * Every field keeps its Java default: all flags false, all numbers zero.
	 */
	public LightweightPosition() {
		
	}

	public long getLatitude() {
		return latitude;
	}

	public long getLongitude() {
		return longitude;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public boolean hasLatLon() {
		return hasLatLon;
	}
	
	public int getNumberOfSatsUsed() {
		return numberOfSatsUsed;
	}
	
	public float getAltitude() {
		return altitude;
	}
	
	public long getSpeed() {			
		return speed;
	}
	
	public int getTravelDirection() {
		return travelDirection;
	}
	
	public boolean hasAltitude() {
		return hasAltitude;
	}
	
	public boolean hasTimeStamp() {
		return hasTimeStamp;
	}
	
	/**
	 * Zero or negative speed counts as stopped, so speed 0 gives false and speed 1 gives true.
	 */
	public boolean isMoving() {		
		return speed > 0;
	}
	
	public void setTravelDirection(int travelDirection) {
		this.travelDirection = travelDirection;
	}
	
	public void setSpeed(int speedKPH) {
		this.speed = speedKPH;
	}
	

	
	
}
