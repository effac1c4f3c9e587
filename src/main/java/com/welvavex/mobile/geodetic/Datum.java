package com.welvavex.mobile.geodetic;

import com.welvavex.util.geographiclib.GeographicUtils;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.coords.DatumTransformation;

/**
 * Encapsulates the Geographical Information for a given Datum.
 * 
 */
public class Datum {

    // TODO: Document Datum Parameter members
    public static final Datum WGS84 = new Datum("WGS84",
            6.378137e6, // Flattening for the WGS84 Ellipsoid is approx. 1/298.25722
            298.257223563, 0.00669437999013, 0.00673949674227, 0.0, 0.0,
            111132.952547919, -3.2009686873e4, -1.34660906e2,
            6.364902166302451e6, 5.02284937263e-3, 2.96075922849e-5, 0.0, 0.0,
            0.0);

    // --------------------------------------------------------
    // WARNING: Adding additional Datums below this point
    // =====================================================
    //
    // Why? The "fromName" method below translates a string name into one of
    // the known Datum constants. If a Datum is added here and that method
    // is NOT updated, then the Datum will always fall back to WGS84 (the default
    // if we can't determine the proper Datum from a provided String)
    //
    // --------------------------------------------------------

    public static final Datum NAD27 = new Datum("NAD27",
            6.3782064e6,
            294.9786982, 6.7686579976e-3, 6.81478494623e-3, -69.4, -3.7264639e-5,
            111132.089366339, -3.2365050851e4, -1.3767497e2, 6.364852729437174e6,
            5.07860352832e-3, 3.02705212218e-5, -8.0d, 160.0d, 176.0d);

    /**
     * Matched case-insensitively by fromName, so it must be unique among the Datum constants.
     */
    private String name;

    private double a;

    private double finv;

    private double e2;

    private double eprime2;

    private double deltaa;

    private double deltaf;

    private double aprime;

    private double fprime;

    private double gprime;

    private double r0;

    private double j1prime;

    private double j2prime;

    private double deltaX;

    private double deltaY;

    private double deltaZ;

    public String getName() {
        return name;
    }

    /**
     * Parameters are stored as given; nothing is derived or checked here.
     */
    public Datum(String name,
            double a, double finv, double e2, double eprime2, double deltaa,
            double deltaf, double aprime, double fprime, double gprime,
            double r0, double j1prime, double j2prime, double deltaX,
            double deltaY, double deltaZ) {
        this.name = name;
        this.a = a;
        this.finv = finv;
        this.e2 = e2;
        this.eprime2 = eprime2;
        this.deltaa = deltaa;
        this.deltaf = deltaf;
        this.aprime = aprime;
        this.fprime = fprime;
        this.gprime = gprime;
        this.r0 = r0;
        this.j1prime = j1prime;
        this.j2prime = j2prime;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
    }

    public double getA() {
        return a;
    }

    public double getAprime() {
        return aprime;
    }

    public double getDeltaa() {
        return deltaa;
    }

    public double getDeltaf() {
        return deltaf;
    }

    public double getE2() {
        return e2;
    }

    public double getEprime2() {
        return eprime2;
    }

    public double getFinv() {
        return finv;
    }

    public double getFprime() {
        return fprime;
    }

    public double getGprime() {
        return gprime;
    }

    public double getJ1prime() {
        return j1prime;
    }

    public double getJ2prime() {
        return j2prime;
    }

    public double getR0() {
        return r0;
    }

    /**
     * Only WGS84 and NAD27 are handled, and the direction is taken from destinationDatum alone;
     * any other destination throws.
     */
    public static GeodeticCoordinate shiftDatums_nasa_worldwind(
            Datum sourceDatum, Datum destinationDatum, GeodeticCoordinate c) {
        // Do nothing if datums being converted to are the same
        if (sourceDatum != destinationDatum) {
            if (destinationDatum == Datum.WGS84) {
                Position pos84 = DatumTransformation.convertNad27toWGS84(
                        Position.fromDegrees(c.getLatitude(), c.getLongitude(),
                                c.getAltitude()));

                // Altitude is dropped here: the result is built from latitude and longitude only.
                c = new GeodeticCoordinate(pos84.getLatitude().degrees,
                        pos84.getLongitude().degrees);
            } else if (destinationDatum == Datum.NAD27) {
                Position pos27 = DatumTransformation.convertWGS84toNad27(
                        Position.fromDegrees(c.getLatitude(), c.getLongitude(),
                                c.getAltitude()));

                c = new GeodeticCoordinate(pos27.getLatitude().degrees,
                        pos27.getLongitude().degrees);
            } else {
                // The message names sourceDatum although the unsupported value is
                // destinationDatum.
                throw new UnsupportedOperationException("Unknown datum: " + sourceDatum.toString());
            }

        }

        return c;
    }

    /**
     * Both datums must be WGS84 or NAD27; a failed conversion throws RuntimeException rather than
     * returning c.
     */
    public static GeodeticCoordinate geographicLib_shiftDatums(
            Datum sourceDatum, Datum destinationDatum, GeodeticCoordinate c) {
        // Do nothing if datums being converted to are the same
        if (sourceDatum != destinationDatum) {
            if (sourceDatum == Datum.WGS84 || sourceDatum == Datum.NAD27) {
                GeographicUtils.LatLon latlon = new GeographicUtils.LatLon();
                boolean result = false;

                if (destinationDatum == Datum.WGS84) {
                    result = GeographicUtils.nad27ToWgs84(c.getLatitude(),
                            c.getLongitude(), latlon);
                } else if (destinationDatum == Datum.NAD27) {
                    result = GeographicUtils.wgs84ToNad27(c.getLatitude(),
                            c.getLongitude(), latlon);
                } else {
                    throw new UnsupportedOperationException("Unknown datum: " + sourceDatum.toString());
                }

                if (result) {
                    // Altitude is not carried over into the shifted coordinate.
                    c = new GeodeticCoordinate(latlon.lat, latlon.lon);
                } else {
                    throw new RuntimeException("Unable to shift datums");
                }
            } else {
                throw new UnsupportedOperationException("Unknown datum: " + sourceDatum.toString());
            }
        }

        return c;
    }

    /**
     * Transforms input Geodetic Coordinate from given datum to another
     * 
     * @param sourceDatum
     *          Datum the coordinate is expressed in
     * @param destinationDatum
     *          Datum to transform the coordinate into
     * @param c
     *          Coordinate to transform
     * @return the transformed coordinate, or c unchanged if both datums are the same
     */
    @Deprecated
    public static GeodeticCoordinate shiftDatums(Datum sourceDatum,
            Datum destinationDatum, GeodeticCoordinate c) {

        // Do nothing if datums being converted to are the same
        if (sourceDatum != destinationDatum) {
            // Degree/radian factors, e.g. 45 degrees * D2R = 0.7854 rad.
            double D2R = Math.PI / 180;
            double R2D = 180 / Math.PI;

            double lat = c.getLatitude();
            double lon = c.getLongitude();
            float alt = c.getAltitude();

            // Use the parameters of the datum that is not WGS84
            Datum datumToUse = null;
            // The shift parameters always come from the non-WGS84 side; with two non-WGS84 datums,
            // sourceDatum's parameters are used.
            if (sourceDatum == Datum.WGS84) {
                datumToUse = destinationDatum;
            } else {
                datumToUse = sourceDatum;
            }

            double rlat = lat * D2R; // radian value of latitude
            double rlon = lon * D2R; // radian value of longitude

            double a = datumToUse.a;
            double e2 = datumToUse.e2;
            double finv = datumToUse.finv;
            double da = datumToUse.deltaa;
            double df = datumToUse.deltaf;
            double dX = datumToUse.deltaX;
            double dY = datumToUse.deltaY;
            double dZ = datumToUse.deltaZ;

            // Used to save on the number of calls to Math
            double sinlat = Math.sin(rlat);
            double coslat = Math.cos(rlat);

            // Used to save on the number of calls to Math
            double sinlon = Math.sin(rlon);
            double coslon = Math.cos(rlon);

            // Series expansion of 1/sqrt(1 - e2 sin^2 lat), the factor that gives the
            // prime-vertical radius nu.
            double t = e2 * sinlat * sinlat;
            t = 1 + (1 + 3 * t / 4) * t / 2;
            double nu = a * t;
            // Meridian radius; t*t stands in for the cube of the same factor.
            double rho = (1 - e2) * nu * t * t;
            double adffda = a * df + da / finv;

            double dlat = (-1 * dX * sinlat * coslon - dY * sinlat * sinlon + dZ
                    * coslat + 2 * sinlat * coslat * adffda)
                    / rho;

            double dlon = 0.0d;
            // At the poles cos(lat) is 0; the longitude shift is forced to 0 there to avoid
            // dividing by zero.
            if (coslat == 0.0d) {
                dlon = 0.0d;
            } else {
                dlon = (-1 * dX * sinlon + dY * coslon) / (nu * coslat);
            }

            double dalt = dX * coslat * coslon + dY * coslat * sinlon + dZ
                    * sinlat + sinlat * sinlat * adffda - da;

            // Shift value is in the reverse direction if
            // converting from WGS84
            if (sourceDatum == Datum.WGS84) {
                dlat = -dlat;
                dlon = -dlon;
                dalt = -dalt;
            }

            rlat = rlat + dlat;
            rlon = rlon + dlon;
            // Altitude is kept as a float, so a sub-millimetre dalt may be lost in rounding.
            alt = (float) (alt + dalt);

            // Should be converted back into degree format
            c = new GeodeticCoordinate(rlat * R2D, rlon * R2D, alt);
        }

        return c;
    }
    
    /**
     * Converts a string name to one of the known Datum constants.
     * 
     * @param datumName
     *          Name of the datum (known impls defined above)
     * @return datum
     *          Instance of Datum with the given name, or WGS84 if the name is not known
     */
    public static Datum fromName(String datumName) {
        // A null or unknown name gives WGS84, so new Datum constants must be added here or they
        // will never be returned.
        if (NAD27.getName().equalsIgnoreCase(datumName)) {
            return NAD27;
        }
        else {
            // Default return WGS84
            return WGS84;
        }
    }
}
