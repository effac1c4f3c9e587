package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Rejects fixes with an out-of-range heading; a heading of 0 is replaced by a
 * calculated heading.
 */
public class LimitedHeadingFilter extends CalculatedHeadingFilter {
    /**
     * Headings in 1..359 pass unchanged, 0 is recomputed by the parent filter, and anything else
     * turns the fix into BAD_FIX.
     */
    @Override
    public GpsFixData getFilteredFix(GpsFixData currentFix) {

        int heading = currentFix.getHeading();
        if (heading >= 0 && heading < 360) {
            if (heading == 0) {
                currentFix = super.getFilteredFix(currentFix);
            }
        }else{
            currentFix = GpsFixData.BAD_FIX;
        }

        return currentFix;
    }
}
