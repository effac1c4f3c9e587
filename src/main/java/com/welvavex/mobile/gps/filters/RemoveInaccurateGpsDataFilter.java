package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;

/**
 * Discard all GPS data whose lat/lon accuracy is worse than the
 * configured filter percentage
 */
public class RemoveInaccurateGpsDataFilter implements GpsFixFilter {
    int mmAccuracy;
    private double PERCENTAGE_ACCURACY_IN_MILES = ConfigurationManager.Filters.percentageAccuracyInMiles.getDouble();

    /**
     * Compute what GPS fix's accuracy will satisfy the percentage accuracy specified
     * in the configuration file.
     */
    public RemoveInaccurateGpsDataFilter() {
        // Miles to millimetres: 5280 feet, 12 inches, 25.4 mm; 0.01 miles is about 16093 mm.
        double accuracy = PERCENTAGE_ACCURACY_IN_MILES * 5280 * 12 * 25.4;
        Double d = new Double(accuracy);
        // Truncated toward zero when converted to int.
        mmAccuracy = d.intValue();
    }

    public GpsFixData getFilteredFix(GpsFixData fix) {

        GpsFixData positionToReturn = GpsFixData.FIX_NOT_UPDATED;
        // Fixes failing the check return FIX_NOT_UPDATED rather than BAD_FIX.
        if (fix.getLatLonAccuracy() <= mmAccuracy) {
            positionToReturn = fix;
        }
        return positionToReturn;
    }

    public void reset() {
        //Nothing to do in a stateless filter
    }
}
