/*
 * Holds a named place with coordinates, a time zone name and an optional type; an id of 0 marks
 * the device's current location.
 */
package com.welvavex.mobile.android.locations;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

public class UserLocation{
  private long id;
  private String name;
  private double latitude;
  private double longitude;
  private String timeZoneName;
  private String type;
  
  public UserLocation() {
  }

  public UserLocation(String name, double latitude, double longitude, String tmz) {
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    timeZoneName = tmz;
  }

  public UserLocation(long id, String name, double latitude, double longitude, String tmz) {
    // Chains to the four-argument constructor, then sets the id; the default constructor leaves id
    // 0, so such a location counts as current.
    this (name, latitude, longitude, tmz);
    this.id = id;
  }

  public UserLocation(long id, String name, double latitude, double longitude, String tmz, String type) {
    this(id, name, latitude, longitude, tmz);
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public boolean isCurrentLocation() {
    return id == 0;
  }

  public void setId(long id) {
    this.id = id;
  }
  
  public long getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public GeodeticCoordinate getLocation() {
    // Builds a new coordinate on every call from the stored latitude and longitude.
    return new GeodeticCoordinate(getLatitude(), getLongitude());
  }
  
  public double getLatitude() {
    return latitude;
  }
  
  public double getLongitude() {
    return longitude;
  }
  
  public String getTimeZoneName() {
    return timeZoneName;
  }

  public void setTimeZoneName(String timeZoneName) {
    this.timeZoneName = timeZoneName;
  }
}
