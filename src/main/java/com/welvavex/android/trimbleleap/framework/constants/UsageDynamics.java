package com.welvavex.android.trimbleleap.framework.constants;

/**
 * This class is used to specify the possible types of Usage Dynamics
 */
public class UsageDynamics
{
    /**
     * Pedestrian (walking, human powered vehicles)
     */
    public static final long PEDESTRIAN = 0;

    /**
     * Vehicle (ground-based).
     */
    public static final long VEHICLE = 1;

    /**
     * High Dynamics (UAV etc.)
     */
    public static final long UAV = 2;
}
