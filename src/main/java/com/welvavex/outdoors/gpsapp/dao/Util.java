package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

public class Util {
    /**
     * Lowest allowed amount of buffer. If buffer is not above this,
     * OutOfMemoryError is thrown.
     */
    public static final int LOW_MEMORY_BUFFER = 200000;

    /**
     * @throws OutOfMemoryError
     *             if the low memory check is enabled and free memory is not
     *             more than LOW_MEMORY_BUFFER, otherwise does nothing.
     */
    public static void checkForLowMemory() throws OutOfMemoryError {
        // Check runs only when the lowMemory configuration flag is on; otherwise this is a no-op.
        if (ConfigurationManager.Bugs.lowMemory.get()) {
            // Collect first so freeMemory reflects reclaimable space, not just garbage awaiting
            // collection.
            System.gc();
            // freeMemory counts only the currently allocated heap, not growth up to the maximum
            // heap size.
            if (Runtime.getRuntime().freeMemory() <= LOW_MEMORY_BUFFER) {
                Debug.debugWrite("out of mem error");
                throw new OutOfMemoryError();
            }
        }
    }
}
