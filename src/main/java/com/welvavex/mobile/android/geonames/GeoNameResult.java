/*
 * Immutable value for one place-name search hit: every field is final and set once by the
 * constructor, and the getters only return them.
 */
package com.welvavex.mobile.android.geonames;

/**
 * One hit of a place-name search. The last three values may be null; GeoNamesManager stores them in
 * its state, county and feature name columns.
 */
public class GeoNameResult {

	private final String name;
	private final double latitude;
	private final double longitude;
	private final int altitude;
	private final int geonameid;
	private final String countryCode;
	private final String featureClass;
	private final String featureCode;

	/**
	 * Arguments follow the field order, latitude before longitude. Nothing is checked, so null
	 * names or codes pass through unchanged.
	 */
	public GeoNameResult(String name, double latitude, double longitude, int altitude, int geonameid, String countryCode, String featureClass, String featureCode) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.geonameid = geonameid;
		this.countryCode = countryCode;
		this.featureClass = featureClass;
		this.featureCode = featureCode;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getAltitude() {
		return altitude;
	}

	public int getGeonameid() {
		return geonameid;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getFeatureClass() {
		return featureClass;
	}

	public String getFeatureCode() {
		return featureCode;
	}
}
