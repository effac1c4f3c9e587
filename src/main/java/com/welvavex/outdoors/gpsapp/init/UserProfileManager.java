package com.welvavex.outdoors.gpsapp.init;

/**
 * Manage current user profile.
 * 
 */
public abstract class UserProfileManager {

    /**
     * Current manager instance.
     */
    private static UserProfileManager instance;

    /**
     * Save profile info.
     * 
     * @param userName
     * @param syncedDate
     *            date of bindery profile info.
     */
    public abstract void saveUserInfo(String userName, final int syncedDate);

    /**
     * Set manager instance.
     * 
     * @param instance
     */
    public static void setInstance(final UserProfileManager instance) {
        // Replaces any earlier manager; passing null clears it, so later getInstance calls return
        // null until another is set.
        UserProfileManager.instance = instance;
    }

    /**
     * @return the instance
     */
    public static UserProfileManager getInstance() {
        // Returns null until setInstance has been called; callers must set the instance before
        // use.
        return instance;
    }

    /**
     * @return last synchronisation date.
     */
    public abstract int getSyncedDate(final long userId);

    /**
     * @param userId
     * @return true if there is user profile info stored in persistance, false otherwise.
     */
    public abstract boolean exists(final long userId);

}
