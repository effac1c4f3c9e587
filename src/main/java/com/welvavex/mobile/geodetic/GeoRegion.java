package com.welvavex.mobile.geodetic;

/**
 * Axis-aligned latitude/longitude box in degrees; it assumes west <= east and south <= north.
 */
public class GeoRegion {

    private double northLat;

    private double southLat;

    private double eastLng;

    private double westLng;

    public GeoRegion(double northLat, double southLat, double eastLng, double westLng) {
        super();
        this.northLat = northLat;
        this.southLat = southLat;
        this.eastLng = eastLng;
        this.westLng = westLng;
    }

    /**
     * True only for an exact zero-size box; there is no tolerance.
     */
    public boolean isAPoint() {
        return (northLat == southLat && eastLng == westLng);
    }

    public double getNorthBoundary() {
        return northLat;
    }

    public double getSouthBoundary() {
        return southLat;
    }

    public double getEastBoundary() {
        return eastLng;
    }

    public double getWestBoundary() {
        return westLng;
    }

    public GeodeticCoordinate getCenterPoint() {
        // Plain midpoint, so a box crossing the antimeridian gets a wrong centre, e.g. west 170,
        // east -170 gives 0.
        double centerLat = southLat + ((northLat - southLat) / 2.);
        double centerLng = westLng + ((eastLng - westLng) / 2.);
        return new GeodeticCoordinate(centerLat, centerLng);
    }

    /**
     * Grows this box in place to cover regionToAdd; a null argument leaves it unchanged.
     */
    public void expand(GeoRegion regionToAdd) {
        if (regionToAdd != null) {
            if (regionToAdd.getNorthBoundary() > northLat) {
                northLat = regionToAdd.getNorthBoundary();
            }

            if (regionToAdd.getSouthBoundary() < southLat) {
                southLat = regionToAdd.getSouthBoundary();
            }

            if (regionToAdd.getEastBoundary() > eastLng) {
                eastLng = regionToAdd.getEastBoundary();
            }

            if (regionToAdd.getWestBoundary() < westLng) {
                westLng = regionToAdd.getWestBoundary();
            }
        }
    }

    /**
     * Does not handle cases where it crosses the IDL or encompasses
     * the north/south pole.
     * @param location
     * @return true if the location lies within the region boundaries, else false
     */
    public boolean isInRegion(GeodeticCoordinate location) {
        boolean inRegion = false;
        // Bounds are inclusive, so points on an edge count as inside.
        if (location.getLatitude() <= northLat && location.getLatitude() >= southLat &&
                location.getLongitude() <= eastLng && location.getLongitude() >= westLng) {
            inRegion = true;
        }
        return inRegion;
    }

    /**
     * Does not handle cases where it crosses the IDL or encompasses
     * the north/south pole.
     * @param geoRegion
     * @return true if two regions are overlapping, else false
     */
    public boolean isOverlapping(GeoRegion geoRegion) {
        // Corner tests in both directions catch containment either way, and a final range test
        // catches two boxes crossing like a plus sign, with no corner inside the other.
        boolean inRegion = false;
        if (geoRegion != null) {
            GeodeticCoordinate topLeft = new GeodeticCoordinate(geoRegion.northLat, geoRegion.westLng);
            GeodeticCoordinate botRight = new GeodeticCoordinate(geoRegion.southLat, geoRegion.eastLng);
            GeodeticCoordinate topRight = new GeodeticCoordinate(geoRegion.northLat, geoRegion.eastLng);
            GeodeticCoordinate botLeft = new GeodeticCoordinate(geoRegion.southLat, geoRegion.westLng);
            inRegion = isInRegion(topLeft) || isInRegion(botRight) ||
                    isInRegion(topRight) || isInRegion(botLeft);
            if (!inRegion) {
                topLeft = new GeodeticCoordinate(northLat, westLng);
                botRight = new GeodeticCoordinate(southLat, eastLng);
                topRight = new GeodeticCoordinate(northLat, eastLng);
                botLeft = new GeodeticCoordinate(southLat, westLng);
                inRegion = geoRegion.isInRegion(topLeft) || geoRegion.isInRegion(botRight) ||
                        geoRegion.isInRegion(topRight) || geoRegion.isInRegion(botLeft);
            }
            if (!inRegion) {
                inRegion = geoRegion.southLat <= northLat && geoRegion.northLat >= southLat &&
                        geoRegion.westLng <= eastLng && geoRegion.eastLng >= westLng;
            }
        }

        return inRegion;
    }

    @Override
    public String toString() {
        return "NW: (" + northLat + ", " + westLng + ") SE: (" + southLat + ", " + eastLng + ")";
    }
}
