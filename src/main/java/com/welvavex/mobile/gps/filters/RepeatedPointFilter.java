/*
 * Suppresses a fix whose latitude and longitude exactly match the last distinct position and that
 * shows no positive speed, returning FIX_NOT_UPDATED in its place. The last position, the repeat
 * count and the initialized flag are kept between calls. reset clears the count and the flag, so
 * the next fix seeds the position again.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Filters GPS fix points that are repeated while not moving.  Suppresses at
 * most 10 consecutive repeated points.
 */
public class RepeatedPointFilter implements GpsFixFilter {
    private double lastLat;
    private double lastLong;
    private int count;
    private boolean initialized;

    public RepeatedPointFilter() {
        initialize();
    }

    public GpsFixData getFilteredFix(GpsFixData currentFix) {
        if (!initialized) {
            lastLat = currentFix.getLatitude();
            lastLong = currentFix.getLongitude();
            initialized = true;
        }else if (lastLat == currentFix.getLatitude() && lastLong == currentFix.getLongitude()) {
            // A repeat is held back only when speed is missing or not above zero. The negated
            // comparison also treats a NaN speed as not moving.
            if(!currentFix.hasSpeed() || !(currentFix.getSpeed() > 0.0)){
                // Once count reaches 10 it stays there, so every later repeat passes through until
                // the position changes, a positive speed arrives or reset runs.
                if (count < 10) {
                    count++;
                    currentFix = GpsFixData.FIX_NOT_UPDATED;
                }
            }else{
                count = 0;
            }
        }else{
            lastLat = currentFix.getLatitude();
            lastLong = currentFix.getLongitude();
            count = 0;
        }

        return currentFix;
    }

    /**
     * Reset this filter
     */
    public void reset() {
        initialize();
    }

    private void initialize() {
        count = 0;
        initialized = false;
    }


}
