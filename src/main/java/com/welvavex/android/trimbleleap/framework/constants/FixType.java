package com.welvavex.android.trimbleleap.framework.constants;

/**
 * This class contains constants that define the type of fix obtained by the
 * external GPS receiver.
 */
public class FixType
{
    /**
     * pure GPS fix. This is the default case.
     */
    public static final long STANDALONE_GPS = 0X0;

    /**
     * SBAS/WAAS/EGNOS with 1 meter RMS or better. The notion of term SBAS also
     * includes MSAS and GAGAN systems.
     */
    public static final long SBAS = 0X1;

    /**
     * Assisted GPS fix.
     */
    public static final long A_GPS = 0X2;

    /**
     * DGPS other than RTK or SBAS (for example OmniSTAR VBSTM).
     */
    public static final long DGPS = 0X3;

    /**
     * RTK-fixed solution is available (e.g. OmniSTAR HP/XP).
     */
    public static final long RTK_FIXED = 0X4;

    /**
     * RTK-float solution is available or OmniSTAR VBS.
     */
    public static final long RTK_FLOAT = 0X5;

    /**
     * RTX fix.
     */
    public static final long RTX = 0X6;

    /**
     * No fix (Estimated position only available).
     */
    public static final long NOT_AVAILABLE = 0X7;

    /**
     * Autonomous (using averaged ephemeris parameters) using ground-based
     * correction for atmospheric delay estimation.
     */
    public static final long AUTONOMOUS = 0X8;

    /**
     * Pulse Per Second.
     */
    public static final long PPS = 0X9;

    /**
     * Estimated Position.
     */
    public static final long ESTIMATED = 0XA;

    /**
     * Manually entered position.
     */
    public static final long MANUAL_INPUT = 0XB;

    /**
     * Simulated position.
     */
    public static final long SIMULATED = 0XC;
}
