/*
 * Decides whether a line vertex shows at a zoom level by comparing its distance from the chord
 * between its neighbours with the size of one map pixel in degrees.
 */
package com.welvavex.mobile.android.utilities;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/**
 * Drops vertices of a line that would not show at a zoom level: a point is kept only when it lies
 * at least one map pixel (256-pixel tiles) away from the straight line between its neighbours.
 */
public class SimplePointReducer {

    private static final int TILE_SIZE = 256;

    /**
     * @return true when pt deviates from the chord prev-next by at least one pixel at zoomLevel
     */
    public static boolean showAtZoomLevel(GeodeticCoordinate pt, GeodeticCoordinate prev, GeodeticCoordinate next, int zoomLevel) {
        // One pixel in degrees of longitude at this zoom: zoom 0 gives 360 / 256 = 1.40625, and
        // zoom 10 gives 360 / 262144, about 0.00137.
        double degreesPerPixel = 360.0 / (TILE_SIZE * Math.pow(2, zoomLevel));
        return distanceToChord(pt, prev, next) >= degreesPerPixel;
    }

    /**
     * Distance in degrees of x0 from the line through x1 and x2, or from x1 when the two coincide.
     */
    private static double distanceToChord(GeodeticCoordinate x0, GeodeticCoordinate x1, GeodeticCoordinate x2) {
        double dLat = x2.getLatitude() - x1.getLatitude();
        double dLon = x2.getLongitude() - x1.getLongitude();
        double length = Math.sqrt(dLat * dLat + dLon * dLon);
        if (length == 0) {
            double lat = x0.getLatitude() - x1.getLatitude();
            double lon = x0.getLongitude() - x1.getLongitude();
            return Math.sqrt(lat * lat + lon * lon);
        }
        // Cross-product distance in the latitude-longitude plane: prev (0, 0), next (0, 2) and pt
        // (1, 1) give dLat 0 and dLon 2, so |2 * (0 - 1) - (0 - 1) * 0| / 2 = 1 degree.
        return Math.abs(dLon * (x1.getLatitude() - x0.getLatitude()) - (x1.getLongitude() - x0.getLongitude()) * dLat) / length;
    }
}
