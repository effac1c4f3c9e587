package com.welvavex.mobile.gps.legacy;

/**
 * Container class for the values associated with a datum.
 */
public class Datum {
    /**
     * The datum name
     */
    private String name;
    /**
     * WGS84 datum
     */
    public static final Datum WGS84 = new Datum("WGS84",	6378137.0,				298.257223563,	
            0.00669437999013,		0.00673949674227,		0.0,	0.0,				111132.952547919,	
            -32009.686873,			-134.660906,				6364902.166302451,	0.00502284937263,	
            0.0000296075922849,		0.0,				0.0,				0.0);
    /**
     * NAD27 datum 
     */
    public static final Datum NAD27 = new Datum("NAD27",		6378206.4,				294.9786982,	
            0.0067686579976,		0.00681478494623,		-69.4,	-3.7264639E-5,		111132.089366339,	
            -32365.050851,				-137.67497,				6364852.729437174,	0.00507860352832,	
            0.0000302705212218,	-8.0,				160.0,				176.0);

    /**
     * Semimajor axis
     */
    private double a;
    /**
     * 1/f
     */
    private double finv;
    /** 
     * # e^2
     */
    private double e2;
    /** 
     * # e^'^2
     */
    private double eprime2;
    /** 
     * # delta a in meters
     */
    private double deltaa;
    /** 
     * # delta f * 1/f
     */
    private double deltaf;
    /** 
     * # A'
     */
    private double aprime;
    /** 
     * # F'
     */
    private double fprime;
    /** 
     * # G'
     */
    private double gprime;
    /** 
     * # Radius in meters
     */
    private double r0;
    /** 
     * # J1'
     */
    private double j1prime;
    /** 
     * # J2'
     */
    private double j2prime;
    /** 
     * # delta X
     */
    private double deltaX;
    /** 
     * # delta Y
     */
    private double deltaY;
    /** 
     * # delta Z
     */
    private double deltaZ;

    /**
     * @return name of datum
     */
    public String getName() {
        return this.name;
    }

    /**
     * Basic constructor.
     * @param n the name of the datum
     * @param semimajorAxis is the semimajor axis of the datum
     * @param finv is the 1/f value of the datum
     * @param e2 is the e^2 value of the datum
     * @param e2squared is the e^'^2 value of the datum
     * @param deltaa is the delta a in meters
     * @param deltaf is the delta f * 1/f
     * @param aPrime is the A' value of the datum
     * @param fPrime is the F' value of the datum
     * @param gprime is the G' value of the datum
     * @param r0 is the radius in meters
     * @param jprime1 is the J1' value of the datum
     * @param jprime2 is the J2' value of the datum
     * @param deltaX is the delta X
     * @param deltaY is the delta Y;
     * @param deltaZ is the delta Z
     */
    public Datum(String n, double semimajorAxis, double finv, double e2, double e2squared, double deltaa,
            double deltaf, double aPrime, double fPrime, double gprime, double r0, double jprime1,
            double jprime2, double deltaX, double deltaY,
            double deltaZ) 
    {
        this.name = n;
        this.a = semimajorAxis;
        this.finv = finv;
        this.e2 = e2;
        this.eprime2 = e2squared;
        this.deltaa = deltaa;
        this.deltaf = deltaf;
        this.aprime = aPrime;
        this.fprime = fPrime;
        this.gprime = gprime;
        this.r0 = r0;
        this.j1prime = jprime1;
        this.j2prime = jprime2;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
    }

    /**
     * @return Semimajor axis
     */
    public double getA() {
        return this.a;
    }

    /**
     * @return A'
     */
    public double getAprime() {
        return this.aprime;
    }

    /**
     * @return Delta a in meters
     */
    public double getDeltaa() {
        return this.deltaa;
    }

    /**
     * @return Delta f * 1/f
     */
    public double getDeltaf() {
        return this.deltaf;
    }

    /**
     * @return E^2
     */
    public double getE2() {
        return this.e2;
    }

    /**
     * @return E'^2
     */
    public double getEprime2() {
        return this.eprime2;
    }

    /**
     * @return 1/f
     */
    public double getFinv() {
        return this.finv;
    }

    /**
     * @return F'
     */
    public double getFprime() {
        return this.fprime;
    }

    /**
     * @return G'
     */
    public double getGprime() {
        return this.gprime;
    }

    /**
     * @return J1'
     */
    public double getJ1prime() {
        return this.j1prime;
    }

    /**
     * @return J2'
     */
    public double getJ2prime() {
        return this.j2prime;
    }

    /**
     * @return Radius in meters
     */
    public double getR0() {
        return this.r0;
    }


    /**
     * Shifts a position from one datum to another.
     * @param sourceDatum Beginning datum
     * @param destinationDatum Ending datum
     * @param lwp the LightweightPosition to convert
     * @return the LightweightPosition converted from one datum to another 
     */
    public static LightweightPosition shiftDatums(Datum sourceDatum, Datum destinationDatum, LightweightPosition lwp) 
    {
        // Return input if the datums are the same
        if (sourceDatum == destinationDatum) 
        {
            return lwp;
        }

        double rlat, rlon;
        float ralt;
        double a, da, df, e2, finv, dX, dY, dZ;


        ralt = lwp.getAltitude();

        Datum datumToUse;

        // When converting from WGS84 to the destination Datum, use the inverse of the destination.
        // Otherwise, always use the source Datum.
        if (sourceDatum == WGS84)
        {
            datumToUse = destinationDatum;
        }
        else
        {
            datumToUse = sourceDatum;
        }

        // Positions are in the internal format of 6000000 units per degree, so they are divided by
        // that before converting to radians.
        final double D2R = Math.PI / 180;
        final double R2D = 180 / Math.PI;

        // Convert to radians:
        rlat = (lwp.getLatitude() / 6000000.0) * D2R;
        rlon = (lwp.getLongitude() / 6000000.0) * D2R;

        // Parameters:
        a = datumToUse.a;
        e2 = datumToUse.e2;
        finv = datumToUse.finv;
        da = datumToUse.deltaa;
        df = datumToUse.deltaf;
        dX = datumToUse.deltaX;
        dY = datumToUse.deltaY;
        dZ = datumToUse.deltaZ;

        //     Adjust for shift to WGS84
        double sinlat = Math.sin(rlat);
        double coslat = Math.cos(rlat);
        double sinlon = Math.sin(rlon);
        double coslon = Math.cos(rlon);

        double t = e2*sinlat*sinlat;
        // This is the same series approximation of the prime vertical radius used in the UTM
        // conversion.
        t = 1 + ((1+ ((3.0*t)/ 4.0)) * t/2.0);
        double nu = a * t;
        // Rho is the meridian radius of curvature, derived from nu and the same series term.
        double Rho = (1.0-e2) * nu * t * t;

        double adffda = a*df+da/finv;

        double dlat = (-dX*sinlat*coslon - dY*sinlat*sinlon + dZ*coslat + 2*sinlat*coslat*adffda) / Rho;

        double dlon;

        // At the poles the cosine is exactly zero, so the longitude shift is set to zero rather
        // than dividing by zero.
        if (coslat == 0)
        { 
            dlon = 0;
        }
        else
        {
            dlon = (-dX*sinlon + dY*coslon) / (nu * coslat);
        }

        // The altitude shift is computed alongside the others but added back into the altitude
        // value only.
        double dalt = (dX*coslat*coslon + dY*coslat*sinlon + dZ*sinlat + sinlat*sinlat*(adffda) - da);


        //lat + dlat, lon + dlon, and alt + dalt now give lat, lon and alt in WGS84. Invert
        if (sourceDatum == WGS84)
        { 
            // Reversing the shift to WGS84 turns it into a shift from WGS84 to the destination
            // datum.
            dlat = -dlat;
            dlon = -dlon;
            dalt = -dalt;
        }

        rlat = rlat + dlat;
        rlon = rlon + dlon;

        ralt = (float) (ralt + dalt);

        // Back to degrees
        double latitude = ( rlat * R2D );
        double longitude = ( rlon * R2D );


        // Every field except latitude, longitude and altitude is copied over from the input
        // position.
        lwp = new LightweightPosition(lwp.getTimestamp(), lwp.hasTimeStamp(), 
                ((long)(latitude*6000000.0)), ((long)(longitude*6000000.0)), lwp.hasLatLon(), ralt, lwp.hasAltitude(), lwp.getSpeed(), lwp.getTravelDirection(), lwp.getNumberOfSatsUsed());

        return lwp;
    }
};
