package com.welvavex.android.trimbleleap.framework.constants;

/**
 * This class is used to specify the possible types of external receiver mounts
 */
public class MountMode
{
    /**
     * Hand Held Mount.
     */
    public static final long HAND_HELD = 0;

    /**
     * Pole Mount.
     */
    public static final long POLE_MOUNT = 1;

    /**
     * MegaMount.
     */
    public static final long MEGA_MOUNT = 2;
}
