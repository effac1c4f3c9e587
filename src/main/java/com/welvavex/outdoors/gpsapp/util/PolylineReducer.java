/*
 * Gives one point a zoom level from its perpendicular distance, in raw latitude and longitude
 * degrees, to the chord between two other points. The breaks table is static and filled once when
 * the class loads, so every caller shares the same 23 thresholds.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/**
 * This class implements the polyline length variant algorithms to compute the zoom level.
 */
public class PolylineReducer {

    private static double minDistance = 0.00001;
    private static int MAX_ZOOM_LEVEL = 23;
    private static int zoomFactor = 2;
    private static int numLevels = MAX_ZOOM_LEVEL;
    /**
     * Static fields initialize in textual order, so numLevels is already 23 when this array is
     * sized.
     */
    private static double[] zoomLevelBreaks = new double[numLevels];

    static {
        for (int i = 0; i < numLevels; i++) {
            // Breaks run from 1e-5 * 2^22, about 41.94, at index 0 down to 1e-5 at index 22.
            zoomLevelBreaks[i] = (minDistance * MathUtil.pow(zoomFactor, numLevels - i - 1));
        }
    }

    public static int GetZoomLevel(GpsPosition x0, GpsPosition x1, GpsPosition x2) // (x1,x2) is the straight-line approximation
    {
        return ComputeZoomLevel(GetDistance(x0.getGpsFixData(), x1.getGpsFixData(), x2.getGpsFixData()));
    }

    private static double GetDistance(GpsFixData x0, GpsFixData x1, GpsFixData x2) // (x1,x2) is the straight-line approximation
    {
        if (x1.getLatitude() == x2.getLatitude() && x1.getLongitude() == x2.getLongitude()) {
        	final double firstPoint = MathUtil.pow(x2.getLatitude() - x0.getLatitude(), 2);
        	final double secondPoint = MathUtil.pow(x2.getLongitude() - x0.getLongitude(), 2);
            return Math.sqrt(firstPoint + secondPoint);
        } else {
            final double numerator = Math.abs(((x2.getLongitude() - x1.getLongitude()) * (x1.getLatitude() - x0.getLatitude())) - ((x1.getLongitude() - x0.getLongitude()) * (x2.getLatitude() - x1.getLatitude())));
            final double firstDenominatorPart = MathUtil.pow((x2.getLongitude() - x1.getLongitude()), 2);
            final double secondDenominatorPart = MathUtil.pow(x2.getLatitude() - x1.getLatitude(), 2);
            final double denominator = Math.sqrt(firstDenominatorPart + secondDenominatorPart);

            return numerator / denominator;
        }
    }

    private static int ComputeZoomLevel(double variantDistance) {
        int lev = 0;

        // Example: 0.001 stays below the breaks through index 15 (0.00128) and stops at 16
        // (0.00064), giving 16. Distances up to 1e-5 return 0, as do distances at or above the top
        // break.
        if (variantDistance > minDistance) {
            while (variantDistance < zoomLevelBreaks[lev]) {
                lev++;
            }
        }
        return lev;
    }

}
