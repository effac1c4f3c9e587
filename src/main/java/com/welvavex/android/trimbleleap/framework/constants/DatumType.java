package com.welvavex.android.trimbleleap.framework.constants;

/**
 * This class is used to specify the possible types of Datum.
 */
public class DatumType
{
    /**
     * Datum WGS84
     */
    public static final long WGS84 = 0;

    /**
     * Datum ITRF2008
     **/
    public static final long ITRF2008 = 1;
}
