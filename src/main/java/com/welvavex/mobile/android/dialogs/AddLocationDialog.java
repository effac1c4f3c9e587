/*
 * Saves a place resolved by the forward geocoding dialog as a UserLocation in the injected
 * UserLocationManager.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;

/**
 * Forward geocoding dialog whose result is stored as a user location,
 * using the supplied name.
 */
public class AddLocationDialog extends ForwardGeocodingDialog {
    /**
     * Must be set through setLocationManager before a named result arrives, because returnResult
     * uses it without a null check.
     */
    private UserLocationManager locationManager;

    public AddLocationDialog(Context context) {
    	super(context);
    }
    public AddLocationDialog(Context context, int style) {
    	super(context, style);
    }
    public AddLocationDialog(Context context, boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener) {
    	super(context, cancelable, cancelListener);
    }

    @Override
    protected void returnResult(String locName, double lat, double lon, String tmz) {
    	// A null name means nothing is stored and the coordinates are dropped; an empty name is
    	// still saved.
    	if (locName != null) {
    		locationManager.addLocation(new UserLocation(locName, lat, lon, tmz));
    	}
    }

    public void setLocationManager(UserLocationManager locationManager) {
        this.locationManager = locationManager;
    }
}
