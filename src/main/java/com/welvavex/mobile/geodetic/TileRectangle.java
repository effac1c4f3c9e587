/*
 * Builds tile coverage for a four-cornered area given in latitude and longitude, with one
 * TilePolygon per zoom level from maxZoomLevel down to minZoomLevel. Corners are projected to
 * pixels at the finest level, shifted across the antimeridian when needed and rasterized once.
 * Each coarser level comes from the previous one through getParent.
 */
package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.util.Enumeration;

public final class TileRectangle {
    private final TilePolygon[] rectangles;
    private final int maxZoomLevel;

    public TileRectangle(double lat0, double lon0, double lat1, double lon1, 
                         double lat2, double lon2, double lat3, double lon3, 
                         int maxZoomLevel, int minZoomLevel) {
        // Index 0 is maxZoomLevel and index i is i levels coarser. If minZoomLevel exceeds
        // maxZoomLevel, construction throws.
        rectangles = new TilePolygon[maxZoomLevel - minZoomLevel + 1];
        this.maxZoomLevel = maxZoomLevel;
        Pixel[] corners = new Pixel[] {
                TileSystem.LatLongToPixelXY(lat0, lon0, maxZoomLevel), 
                TileSystem.LatLongToPixelXY(lat1, lon1, maxZoomLevel), 
                TileSystem.LatLongToPixelXY(lat2, lon2, maxZoomLevel), 
                TileSystem.LatLongToPixelXY(lat3, lon3, maxZoomLevel)
        };
        antimeridianWrap(corners, maxZoomLevel);
        rectangles[0] = new TilePolygon(corners, maxZoomLevel);
        for (int i = 1; i < rectangles.length; i++) {
            rectangles[i] = rectangles[i - 1].getParent();
        }
    }

    public long size() {
        long size = 0;
        for (int i = 0; i < rectangles.length; i++) {
            size += rectangles[i].size();
        }
        return size;
    }

    /**
     * For example, with maxZoomLevel 15, level 12 reads index 3.
     */
    public long size(int levelOfDetail) {
        return rectangles[maxZoomLevel - levelOfDetail].size();
    }

    public Enumeration tiles() {
        return new TileEnumeration(rectangles);        
    }

    private void antimeridianWrap(Pixel[] corners, int levelOfDetail) {
        antimeridianWrap(corners, levelOfDetail, 0);
    }

    /**
     * When corners fall in both the western and eastern quarters, corners on the eastern half are
     * moved to negative x so the shape stays contiguous instead of spanning the map. TilePolygon
     * later folds these columns back. With max 1024, corners at 1000 and 20 turn 1000 into -24,
     * and array elements are replaced in place.
     */
    public static void antimeridianWrap(Pixel[] corners, int levelOfDetail, int border) {
        final long max = TileSystem.MapSize(levelOfDetail);
        int max1_2 = (int) (max >> 1);
        int max1_4 = max1_2 >> 1;
        int max3_4 = max1_4 + max1_2;
        boolean west = false;
        boolean east = false;
        for (int i = 0; i < corners.length; i++) {
            int x = corners[i].x;
            // A corner closer than twice border to the right edge counts as both west and east;
            // with border 0 this holds only past the edge.
            if (max - x < border * 2) {
                west = east = true;
                break;
            } else if (x < max1_4) {
                west = true;
            } else if (x > max3_4) {
                east = true;
            }
        }
        if (west && east) {
            for (int i = 0; i < corners.length; i++) {
                int x = corners[i].x;
                if (x > max1_2) {
                    x -= max;
                    int y = corners[i].y;
                    corners[i] = new Pixel(x, y);
                }
            }
        }
    }
}
