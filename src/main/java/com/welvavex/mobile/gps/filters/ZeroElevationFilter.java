package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Filter for changing any readings with 0 elevation to the last known elevation values.
 */
public class ZeroElevationFilter implements GpsFixFilter {

    private float lastAltitude;

    /**
     * Constructs filter.
     */
    public ZeroElevationFilter() {
        initialize();
    }

    /**
     * @see GpsFixFilter#getFilteredFix(GpsFixData)
     */
    public GpsFixData getFilteredFix(GpsFixData fixData) {
        // An altitude of exactly zero is treated as missing, and so is replaced by the last
        // nonzero value, or by zero before any such value is seen.
        float alt = fixData.getAltitude();
        if (alt == 0.0f) {
            // This modifies the caller's fix in place rather than returning a copy.
            fixData.setAltitude(lastAltitude);
        } else {
            lastAltitude = alt;
        }

        return fixData;
    }

    /**
     * @see GpsFixFilter#reset()
     */
    public void reset() {
        initialize();
    }

    /**
     * Initializes filter to new state.
     */
    private void initialize() {
        lastAltitude = 0.0f;
    }
}
