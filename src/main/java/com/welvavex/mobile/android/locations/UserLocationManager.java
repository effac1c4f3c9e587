/*
 * Wraps SQLiteLocationManager for storing, deleting and listing locations, and keeps the preferred
 * location's id in default shared preferences under "pref_location_id".
 */
package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;

import java.util.ArrayList;

public class UserLocationManager {
  private SQLiteLocationManager sqliteLocationManager;

  public UserLocationManager(Context context) {
    sqliteLocationManager = new SQLiteLocationManager(context);
  }

  public void addLocation(UserLocation location) {
    sqliteLocationManager.saveLocation(location);
  }

  public void deleteLocation(long id) {
    sqliteLocationManager.deleteLocation(id);
  }

  public ArrayList<UserLocation> getPreferredLocations() {
    return sqliteLocationManager.getLocations();
  }

  public Cursor getLocationsCursor() {
    return sqliteLocationManager.getLocationsCursor();
  }

  public UserLocation getPreferredLocation() {
    Context context = ((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // An unset preference reads as 0, the current-location id.
    long location_id = prefs.getLong("pref_location_id", 0);
    UserLocation userLocation = sqliteLocationManager.getLocation(location_id);

    // A saved id whose location no longer exists falls back to location 0 and resets the
    // preference; if location 0 is also missing the result is null.
    if (userLocation == null && location_id != 0) {
      userLocation = sqliteLocationManager.getLocation(0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("pref_location_id", 0);
      editor.commit();
    }
    return userLocation;
  }

  public void setPreferredLocation(long id) {
    Context context = ((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor prefEditor = prefs.edit();
    prefEditor.putLong("pref_location_id", id);
    prefEditor.commit();
  }

  public void setPreferredLocation(UserLocation location) {
    // A null location stores -1, so getPreferredLocation then falls back to location 0 whenever no
    // row is found for -1.
    setPreferredLocation(location == null ? -1 : location.getId());
  }
}
