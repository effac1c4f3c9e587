package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

/**
 * Filter for removing spurious GPS points.
 */
public class SpuriousPointFilter implements GpsFixFilter {

    /**
     * Speeds are computed in whole meters per second, so a fix qualifies only if its truncated
     * speed is 66 or less.
     */
    private static final int MAX_SPEED = 67; // in meters per second; this is approximately 150 miles per hour
    private GpsFixData lastFix;
    private GpsFixData lastGoodFix;

    /**
     * @see GpsFixFilter#getFilteredFix(GpsFixData)
     */
    public GpsFixData getFilteredFix(GpsFixData fixdata) {
        GpsFixData returnData;

        if (lastFix == null) {
            // First point, so assume good
            lastFix = fixdata;
            lastGoodFix = fixdata;
            returnData = fixdata;
        } else {
            // Compare the current data to last "good" data to determine current speed
            long dist = GeodeticUtil.getDistance(fixdata, lastGoodFix);
            // Dividing by 1000 converts milliseconds to whole seconds, so fixes less than one
            // second apart give zero and are never accepted here.
            long timediff = (fixdata.getTimestamp() - lastGoodFix.getTimestamp()) / 1000;
            if (timediff > 0 && (dist / timediff) < MAX_SPEED) {
                // Valid speed compared to last good data, so assume valid data
                lastFix = fixdata;
                lastGoodFix = fixdata;
                returnData = fixdata;
            } else {
                // Invalid speed, so this might indicate bad data (but might also be first usable data
                // after losing fix for a while). Compare current data to previous sample:
                dist = GeodeticUtil.getDistance(fixdata, lastFix);
                // A second check against the previous raw fix lets a new stable track be accepted
                // after a run of rejected points, instead of comparing forever with a stale good
                // fix.
                timediff = (fixdata.getTimestamp() - lastFix.getTimestamp()) / 1000;
                if (timediff > 0 && (dist / timediff) < MAX_SPEED) {
                    // Looks ok compared to previous sample, so go with this one
                    lastFix = fixdata;
                    lastGoodFix = fixdata;
                    returnData = fixdata;
                } else {
                    // Bad data
                    lastFix = fixdata;
                    returnData = GpsFixData.FIX_NOT_UPDATED;
                }
            }
        }

        return returnData;
    }

    /**
     * @see GpsFixFilter#reset()
     */
    public void reset() {
        lastFix = null;
        lastGoodFix = null;
    }

}
