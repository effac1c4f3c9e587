package com.welvavex.android.trimbleleap.framework.constants;

/**
 * This class is used to specify the satellite systems
 */
public class SatelliteSystem
{
    /**
     * GPS Constellation
     */
    public static final long GPS = 0;

    /**
     * GLONASS system
     */
    public static final long GLONASS = 1;

    /**
     * SBAS (WAAS/EGNOS/GAGAN/MSAS.)
     */
    public static final long SBAS = 2;

    /**
     * Galileo system
     */
    public static final long GALILEO = 3;

    /**
     * Beidou system
     */
    public static final long BEIDOU = 4;

    /**
     * QZSS system
     */
    public static final long QZSS = 5;
}
