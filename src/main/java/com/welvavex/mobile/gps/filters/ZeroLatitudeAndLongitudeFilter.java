package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Filter for changing any readings with 0 latitude and longitude to a bad fix
 */
public class ZeroLatitudeAndLongitudeFilter implements GpsFixFilter {

    /**
     * @see GpsFixFilter#getFilteredFix(GpsFixData)
     */
    public GpsFixData getFilteredFix(GpsFixData fixData) {

    	GpsFixData returnFix = fixData;
        // Only the exact point where both values are zero is rejected; a fix with just one zero
        // coordinate passes through.
        if (fixData.getLatitude() == 0 && fixData.getLongitude() == 0) {
        	returnFix = GpsFixData.BAD_FIX;
        }

        return returnFix;
    }

    /**
     * @see GpsFixFilter#reset()
     */
    public void reset() {

    }
}
