package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Filters out GPS fixes that have speed , altitude, heading values that are
 * outside the min & max range.
 */
public class OutOfBoundGpsDataFilter implements GpsFixFilter {
    private static int MIN_ALT = -86;
    private static int MAX_ALT = 6194;  // in meter  ~20k feet
    private static short MAX_INVALID_ALT_COUNT = 20;
    private static double MIN_SPEED = 0.0;
    public static double MAX_SPEED = 482.8;
    private static short MAX_INVALID_SPEED_COUNT = 5;
    private static int MIN_HEADING = 0;
    private static int MAX_HEADING = 360;
    private static short MAX_INVALID_HEADING_COUNT = 5;

    private float lastInBoundAlt;
    private double lastInBoundSpeed;
    private int lastinBoundHeading;

    private short invalidAltCount;
    private short invalidSpeedCount;
    private short invalidHeadingCount;

    public OutOfBoundGpsDataFilter() {
        initialize();
    }

    /**
     * Each field is checked in turn; an out-of-range value is replaced by the last in-range one
     * until its run of misses exceeds its limit, then the whole fix becomes BAD_FIX. Fixes are
     * modified in place.
     */
    public GpsFixData getFilteredFix(GpsFixData currentFix) {
        // ---- Check if speed is within normal range. ---- //
        double currentSpeed = currentFix.getSpeed();
        if (currentSpeed < MIN_SPEED || currentSpeed > MAX_SPEED
                || !currentFix.hasSpeed()) {
            // The counter is checked before incrementing, so MAX_INVALID_SPEED_COUNT + 1
            // substitutions happen before rejection; a missing speed counts as out of range.
            if (invalidSpeedCount > MAX_INVALID_SPEED_COUNT) {
                return GpsFixData.BAD_FIX;
            }
            // Before any in-range value the substitute is the 0 set by initialize.
            currentFix.setSpeed(lastInBoundSpeed);
            invalidSpeedCount++;
        } else {
            lastInBoundSpeed = currentSpeed;
            invalidSpeedCount = 0;
        }

        // ---- Check if altitude is within normal range. ---- //
        float currentAlt = currentFix.getAltitude();
        if (currentAlt < MIN_ALT || currentAlt > MAX_ALT) {
            if (invalidAltCount > MAX_INVALID_ALT_COUNT) {
                return GpsFixData.BAD_FIX;
            }
            currentFix.setAltitude(lastInBoundAlt);
            invalidAltCount++;
        } else {
            lastInBoundAlt = currentAlt;
            invalidAltCount = 0;
        }

        // ---- Check if heading is within normal range. ---- //
        int currentHeading = currentFix.getHeading();
        // MAX_HEADING is exclusive, so 360 is out of range.
        if (currentHeading < MIN_HEADING || currentHeading >= MAX_HEADING) {
            if (invalidHeadingCount > MAX_INVALID_HEADING_COUNT) {
                return GpsFixData.BAD_FIX;
            }
            currentFix.setHeading(lastinBoundHeading);
            invalidHeadingCount++;
        } else {
            lastinBoundHeading = currentHeading;
            invalidHeadingCount = 0;
        }
        return currentFix;
    }

    /**
     * Resets this filter to its initial state.
     */
    public void reset() {
        initialize();
    }

    /**
     * Initializes data fields for this filter.
     */
    private void initialize() {
        lastInBoundAlt = 0;
        lastInBoundSpeed = 0;
        lastinBoundHeading = 0;
        invalidAltCount = 0;
        invalidSpeedCount = 0;
        invalidHeadingCount = 0;
    }
}
