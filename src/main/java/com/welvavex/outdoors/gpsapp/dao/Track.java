package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.DPPolylineReducer;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Track class describes attributes and methods for tracking data.
 *
 * <p>
 * It is the callers' responsibility to call public writeLock()/writeUnlock() or
 * readLock()/readUnlock() before invoking unsynchronized methods.
 * <p>
 * Rules on when to acquire a write lock vs read lock:
 *      <br>
 *      1. Write lock should always be acquired when calling any of the attribute setter methods
 *      2. Read lock should always be acquired when calling any of the attribute getter methods
 */
public class Track implements Serializable,NameDesc {

    public static final int POINT_IDX_UNINITIALIZED=-1;
    public static final int UNINITIALIZED = -1;
    private int id=UNINITIALIZED; // Index number in the Settings RecordStore
    private int server_id = UNINITIALIZED; // Identifier of the residing server. -1 denotes local. Accessed under write lock

    private String name;
    private String description;

    private double maxSpeed;
    private double lengthInMeters;
    private double areaInSquareMeters;
    private double trackDistance;
    private int totalTime; // Duration in seconds
    private int activeTime; // Active duration in seconds
    private int unaccountedTime; // Sum of time difference between abruptly ended segments
    private int calories;
    private long trackStartTime;
    private int trackTimer;
    private boolean isPaused;
    private long pauseStartTime;
    private int pausedTime;
    private int currentRestingTime;
    private int restingTime;
    private boolean trackStopped; // Accessed under write lock

    // Accessed under write lock
    private double trackActiveDistance; // Sum of distances between 'active points', in meters
    private String GUIDString;

    private Vector<GpsPosition> positions;
    private Vector<GpsPosition> pseudoNavPoints;
    private Vector<GpsPosition> navPoints;

    private byte[] serializedPosition;
    private int lastSavedPositionIdx;
    private boolean valid = true;
    private boolean toDelete = false;
    private boolean deletedOnWeb; // Whether or not a live (not local) copy of this track exists on the webserver
    private boolean pointReductionApplied;
    private boolean gpsdataChanged;

    private Activity activity;
    private int lastProcessedPointIdx;

    // Index of the first point to be synced
    private int nextPointToSyncIdx;
    // This var is here since when inflating, we don't want to update nextPointToSync
    // until the sync (not local save) is complete
    private int tempNextPointToSyncIdx;

    /*
        Rules on when to acquire read/write lock:
            1. Write lock should always be acquired when calling any of the attribute setter methods
            2. Read lock should always be acquired when calling any of the attribute getter methods
    */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    // This flag denotes whether the track needs to be calculated for Area and Length
    private boolean areaComputable;

    /*
     *   Sync dirty flags
     */
    public static final int FLAG_DIRTY_NAME = 0;
    public static final int FLAG_DIRTY_DESCRIPTION = 1;
    public static final int FLAG_DIRTY_DISTANCE = 2;
    public static final int FLAG_DIRTY_TOTAL_TIME = 3;
    public static final int FLAG_DIRTY_CALS = 4;
    public static final int FLAG_NEW_POINTS = 5;

    /*
     *   Save dirty flags
     */
    // Sync dirty flags +
    public static final int FLAG_DIRTY_RESTING_TIME = 6;
    public static final int FLAG_DIRTY_UNACCNT_TIME = 7;
    public static final int FLAG_DIRTY_ACTIVE_DIST  = 8;
    public static final int FLAG_DIRTY_PNT_DEDUCT_APPLIED = 9;

    // Save dirty flags only +
    public static final int FLAG_DIRTY_TO_DELETE = 10;
    public static final int FLAG_DIRTY_SERVER_ID = 11;
    public static final int FLAG_DIRTY_TO_SYNC_FLAGS = 12;
    public static final int FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX = 13;
    public static final int FLAG_DIRTY_GUID_STRING = 14;

    /**
     * Sync flags record which fields must go to the server; save flags record which must be
     * written to local storage. The no-arg constructor starts sync flags clean, while the Activity
     * constructor marks every flag dirty so a new track is fully saved and uploaded.
     */
    private Flags syncDirtyFlags = new Flags();
    private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE);


    private static final int PSEUDO_NAV_POINTS_ZOOM_LEVEL = 11;


    public Track() {
        positions = new Vector<GpsPosition>();
        pseudoNavPoints = new Vector<GpsPosition>();
        navPoints = new Vector<GpsPosition>();
        nextPointToSyncIdx = 0;
        tempNextPointToSyncIdx = 0;
        lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
        lastSavedPositionIdx = POINT_IDX_UNINITIALIZED;
        areaComputable = true;
        gpsdataChanged = false;
    }


    public Track(Activity activity) {
        this();
        this.activity = activity;
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }


    /**
     * Callers must pair this with writeUnlock, normally in a finally block as
     * updateRoutePointsDependentValuesAsNecessary does.
     */
    public void writeLock(){
        if (lock==null) {
            Log.d("Track", "writeLock: lock is null!");
            return;
        }
        // try to avoid deadlock
        while (lock.getReadHoldCount()>0) {
            lock.readLock().unlock();
        }
        lock.writeLock().lock();
    }

    public void writeUnlock(){
        if (lock==null) {
            Log.d("Track", "writeUnlock: lock is null!");
            return;
        }
        lock.writeLock().unlock();
    }

    /**
     * Public read lock/unlock methods
     * readLock/readUnlock are reentrant with the same thread
     * readUnLock should be paired with the exact currentReadHoldCount returned by the last readlock call.
     */
    public int readLock(){
        if (lock==null) {
            Log.d("Track", "readLock: lock is null!");
            return -1;
        }
        int currentReadHoldCount= -1;
        // A thread holding the write lock already has exclusive access, so no read hold is taken
        // and -1 is returned; readUnlock treats -1 as nothing to release.
        if (lock.getWriteHoldCount()==0) { // Do nothing if same thread already holds a write lock
            lock.readLock().lock();
            // The returned hold count identifies this acquisition; readUnlock releases only when
            // the count matches, so nested read locks must be released innermost first.
            currentReadHoldCount = lock.getReadHoldCount();
        }
        return currentReadHoldCount;
    }

    public void readUnlock(int pairingReadHoldCount){
        if (lock==null) {
            Log.d("Track", "readUnlock: lock is null!");
            return;
        }
        if (pairingReadHoldCount==-1) {
            // This should happen only if lock had a write lock acquired when readlock() was called so just do nothing
            return;
        }
        int currentReadHoldCount = lock.getReadHoldCount();
        // A zero count here means writeLock released the reads in between, so there is nothing
        // left to unlock.
        if (currentReadHoldCount>0) {
            if (pairingReadHoldCount==currentReadHoldCount) {
                lock.readLock().unlock();
            } else if (pairingReadHoldCount<currentReadHoldCount) {
                // There was a nested reentrant read hold and it has not been released yet
                Debug.notifyDeveloperIssue("Track","readUnlock: a nested reentrant read hold is not yet released properly!",true);
            } else {
                // pairingReadHoldCount>currentReadHoldCount, which should not happen. So log it
                Debug.notifyDeveloperIssue("Track","readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!",true);
            }
        } else {
            Log.i("Track", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
            return;
        }
    }

    /**
     * Helper to detect unsafe operations.
     * Reports a developer issue when neither a read lock nor a write lock is held by the current thread.
     */
    private void isLockAcquiredOrWarn(){
        // Only reports; the calling operation still runs without a lock.
        if (lock!=null) {
            if (lock.getReadHoldCount()==0 && lock.getWriteHoldCount()==0) {
                Debug.notifyDeveloperIssue("Track","Unsafe operation! You should acquire a read or write lock on this track before invoking this method.",true);
            }
        }
    }



    /**
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }


    /**
     * @param valid the valid to set
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Set track to be deleted from the server when it is uploaded to sync.
     * @param toDelete whether or not this track should be deleted from the server
     */
    public void setToDelete(boolean toDelete) {
        // Only a change marks the flag dirty, so repeated calls with the same value cause no extra
        // save.
        if (this.toDelete != toDelete) {
            this.toDelete = toDelete;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        /*
         * This case means that the user deleted this local track that never existed on the web
         */
        if (toDelete && server_id == UNINITIALIZED) {
            this.deletedOnWeb = true;
        }
    }

    /**
     * Check whether the save dirty flag for deletion needs saving.
     * @return Whether the track was deleted since last save
     */
    public boolean needsSavingToDeleteFlag() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
    }

    /**
     * Check whether the track is to be deleted from the server.
     * @return whether this track should be deleted from the server on next sync
     */
    public boolean isToDelete() {
        return toDelete;
    }

    public boolean isDeletedOnWeb() {
        return deletedOnWeb;
    }

    public void setDeletedOnWeb(boolean deleted) {
        deletedOnWeb = deleted;
    }

    /**
     * To check if new GpsPosition are available for updating in KGM map and Graph view
     */
    public boolean isGpsDataChanged() {
        return gpsdataChanged;
    }

    public void onTrackUploadedSinceLastSync() {
        // The synced index only moves forward; a stale temp value from an earlier serialize cannot
        // roll it back.
        if (tempNextPointToSyncIdx > getNextPointToSyncIdx()) {
            setNextPointToSyncIdx(tempNextPointToSyncIdx);
        }
    }

    public void setNextPointToSyncIdx(int iIndex) {
        if (nextPointToSyncIdx != iIndex) {
            nextPointToSyncIdx = iIndex;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX, true);
        }
    }

    /**
     * Check whether the FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX flag is dirty and thus needs saving.
     * @return Whether the FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX flag is dirty
     */
    public boolean needsSavingNextPntToSyncIdx() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX);
    }

    public int getNextPointToSyncIdx() {
        return nextPointToSyncIdx;
    }

    private boolean hasNewPointsToSync() {
        return nextPointToSyncIdx < positions.size();
    }

    /**
     * Set the gpsdatachanged flag
     */
    public void setGpsDataChanged(boolean changed) {
        gpsdataChanged = changed;
    }

    /**
     * Add a new GpsPosition object to this track
     * @param position the new GpsPosition
     */
    public void addPosition(GpsPosition position, boolean isNewPosition) {
        addPosition(position, true, isNewPosition);
    }

    /**
     * Add a new GpsPosition object to this track
     * @param position the new GpsPosition
     * @param updateZoomLevels flag if zoom levels need to be updated for all route points
     */
    public void addPosition(GpsPosition position, boolean updateZoomLevels, boolean isNewPosition) {
        addPosition(position, updateZoomLevels,isNewPosition, false);
    }

    /**
     * Add a new GpsPosition object to this track and prevent duplicate point from being added.
     * @param position the new GpsPosition
     * @param updateZoomLevels flag if zoom levels need to be updated for all route points
     * @param isNewPosition flag if this is a new point added by the user for saving later on.
                         Once this is set to true, the site sync routine will add this position to the
                         server.
     * @param isPointRedundant flag specifying whether the point being added is redundant or not
     */
    public void addPosition(GpsPosition position, boolean updateZoomLevels, boolean isNewPosition, boolean isPointRedundant) {
        // Redundant points go through duplicate replacement so replacing a Stop point does not
        // leave two entries for the same moment.
        if (isPointRedundant) {
            addPositionPreventingDuplicate(position);
        } else {
            positions.addElement(position);
        }
        if (isNewPosition)
            setSyncDirtyFlag(FLAG_NEW_POINTS, true);
        if (position.isNavPoint())
            navPoints.addElement(position);
        // maxSpeed only rises here; clearPositions is the only place that resets it.
        if (position.getGpsFixData().getSpeed() > maxSpeed) {
            maxSpeed = position.getGpsFixData().getSpeed();
        }
        // Zoom levels are recomputed on every 100th point rather than each add, because the
        // reduction runs over the whole track.
        if (updateZoomLevels && positions.size() % 100 == 0) {
            setZoomLevels();
        }
    }

    /**
     * Method to check whether a previous added position and a new position are part of a duplicated point.
     * This method is used by addPositionPreventingDuplicate() method.
     * @param priorPosition   Pervious added position.
     * @param newPosition     New position to be compared.
     * @return                True if the two points are the same, otherwise false.
     */
    public static boolean checkDuplicate(GpsPosition priorPosition, GpsPosition newPosition) {
        GpsFixData priorGpsFixData = priorPosition.getGpsFixData();
        GpsFixData newPositionFix = newPosition.getGpsFixData();
        // Two positions count as duplicates when they share the same fix object and type, when
        // both fixes have the same system timestamp regardless of location, or when latitude,
        // longitude and type all match. A null fix on only one side is never a duplicate.
        return ((priorGpsFixData == newPositionFix) && (priorPosition.getType() == newPosition.getType())) ||
                //Unit tests have really artificial data, calling null this point as the same won't cover that case.
                //The idea behind this is that we will always have time stamp so we'll use it, otherwise use the
                //lat long, but if we find a situation where time is the same but lat long are different, we will
                //keep the distance.
                ((priorGpsFixData != null && newPositionFix != null) &&
                        ((priorGpsFixData.getSystemTimestamp() == newPositionFix.getSystemTimestamp()) ||
                                ((priorGpsFixData.getLatitude() == newPositionFix.getLatitude()) &&
                                 (priorGpsFixData.getLongitude() == newPositionFix.getLongitude())&&
                                  (priorPosition.getType() == newPosition.getType()))));
    }

    /**
     * Add a new GpsPosition object to this track, replacing the last position if it is a duplicate of the new one.
     * @param position the new GpsPosition
     */
    public void addPositionPreventingDuplicate(GpsPosition position) {
        if (!positions.isEmpty()) {
            GpsPosition priorPositionAdded = positions.lastElement();
            if (checkDuplicate(priorPositionAdded,position) ) {
                // Only the last element is compared, so the newest of two consecutive duplicates
                // is kept; earlier repeats elsewhere in the track are not detected.
                positions.remove(priorPositionAdded);
            }
        }
        positions.addElement(position);
    }

    /**
     * Determine number of point in this track
     * @return number of GpsPosition objects
     */
    public int size() {
        return positions.size();
    }

    /**
     * Remove all positions from this track
     */
    public void clearPositions() {
        positions.clear();
        navPoints.clear();
        maxSpeed = 0;
    }

    /**
     * Creates and set zoom levels for all points in this track, using the DPPolylineReducer.
     *
     * Running in its own thread
     */
    public void setZoomLevels() {
        // A snapshot is copied so the background thread iterates its own Vector while positions
        // keeps growing; the GpsPosition objects themselves are shared, so their zoom levels are
        // set on the live points.
        final Vector<GpsPosition> dpPoints = new Vector<GpsPosition>();
        dpPoints.addAll(positions);
        Thread zoomThread = new Thread() {
            public void run() {
                if (dpPoints.size() > 0) {
                    DPPolylineReducer encoder = new DPPolylineReducer();
                    encoder.setZoomLevel(dpPoints);
                }
            }
        };
        zoomThread.start();
    }

    /**
     * Update the total distance travel by a new leg
     *
     * Caller must acquire write lock
     *
     * @param distance the distance traveled by the new leg
     */
    public void updateDistance(double distance) {
        if (distance != 0) {
            trackDistance += distance;
            setSyncDirtyFlag(FLAG_DIRTY_DISTANCE,true);
            saveDirtyFlags.setFlag(FLAG_DIRTY_DISTANCE, true);
        }
    }

    /**
     * Update the total distance traveled by the new leg, disregarding non-active legs such as Stop or Resume
     *
     * Caller must acquire write lock
     *
     * @param activeDistance the active distance traveled by the new leg
     */
    public void updateActiveDistance(double activeDistance) {
        if (activeDistance != 0)  {
            trackActiveDistance += activeDistance;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST,true);
        }
    }

    /**
     * Deletes the last 'Stop' point (the last or second to last point) of this track and adds
     * the given redundant point in its place.
     *
     * Caller must acquire write lock
     *
     * @param redundantPoint the redundant replacement point for the point deleted
     * @return the timestamp of the point preceding the replaced one, or -1 if nothing was replaced
     */
    public long updateRedundantPoint(GpsPosition redundantPoint) {
        GpsPosition secondToLastPoint = null;
        GpsPosition lastPoint = null;
        GpsPosition referencePoint = null;
        long timeStampToDeduct = -1;

        try {
            // lastElement throws NoSuchElementException on an empty track, which is caught below
            // and returns -1.
            lastPoint = positions.lastElement();

            if (positions.size() >= 2) {
                secondToLastPoint = positions.elementAt(positions.size() - 2);
            }

            /*
             * 1. if the last point is a Stop point, remove this point and add the new point,
             *    then use the original second to last point as the reference point.
             * 2. else if the second to last point is a Stop point, remove it and add the new point,
             *    then use the original third to last point as the reference point.
             */
            if (lastPoint!=null && lastPoint.getType() == 5) {
                positions.removeElement(lastPoint);
                // If the replacement duplicates the new last element, that element is replaced, so
                // the reference index can point one position earlier than the comment says.
                addPositionPreventingDuplicate(redundantPoint);
                // After removing the last point and appending the replacement, size-2 is the
                // original second-to-last point. If the track held only the Stop point, this index
                // is -1 and the exception is swallowed, so -1 is returned.
                referencePoint = positions.elementAt(positions.size() - 2);//the original secondToLast
            } else if (secondToLastPoint!=null && secondToLastPoint.getType() == 5) {
                positions.removeElement(secondToLastPoint);
                addPositionPreventingDuplicate(redundantPoint);
                // Removing the second-to-last and appending shifts the original third-to-last to
                // size-3; with only two points this index is out of range and the method returns
                // -1.
                referencePoint = positions.elementAt(positions.size() - 3);//the original thirdToLast
            }
        } catch (NoSuchElementException nse) {
        } catch (Throwable t){
            Debug.debugWrite("TRA::URP caught: "+t.toString());
        }

        if (referencePoint != null) {
            // Set the point in time available for deduction
            timeStampToDeduct = referencePoint.getGpsFixData().getSystemTimestamp();
        }
        return timeStampToDeduct;
    }

    /**
     * Update the time values of the current Track.
     *
     * Caller must acquire write lock. As the lock is unlocked only after
     * all track time values are calculated, optimal performance to write a list of points is:
     * 1. writeLock, 2. Update time values for all points, 3. writeUnlock
     *
     *
     * @param trackTimeType the type (Active, Resting, etc) of this time slice
     * @param trackTimeValue in seconds
     */
    public void updateTrackTimeValues(
            int    trackTimeType,
            long   trackTimeValue)
    {
        switch(trackTimeType){
        case 1://Active
            // Active time is not marked save-dirty; it is derived again on load by
            // calculateActiveTime and the deserialization loop.
            activeTime += (int) trackTimeValue;
            break;
        case 2://Resting
            if (trackTimeValue != 0)  {
                // Resting time is a committed sum; currentRestingTime holds any in-progress rest
                // and is cleared once the rest interval is folded in.
                restingTime += trackTimeValue;
                saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME,true);
            }
            if (currentRestingTime != 0) {
                currentRestingTime = 0;
                saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME,true);
            }
            break;
        case 4:// the track does not have a graceful ending for ex. kill app, battery dies
            // Unaccounted Time
            if (trackTimeValue != 0)  {
                unaccountedTime += trackTimeValue;
                saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME,true);
            }
            break;
        case 5:// Manual Stop
        default:
            break;
        }
    }

    /**
     * Start a track.
     *
     * Caller must acquire write lock
     *
     * @param startTime
     */
    public void start(long startTime) {
        trackStartTime = startTime;
        reset();
    }

    /**
     * Start the track at the given time unless it has already started.
     * @param startTime
     */
    public void continueRecording(long startTime) {
        if (!isStarted()) {
            start(startTime);
        }
    }

    /**
     * Check whether a track has started.
     *
     * @return Whether the current track has started
     */
    public boolean isStarted() {
        return (trackStartTime > 0);
    }

    /**
     * Pause a running track.
     *
     * Caller must acquire write lock
     */
    public void pause() {
        isPaused = true;
        // Set back by the time already paused, so pausedTime goes on from the earlier pauses.
        pauseStartTime = System.currentTimeMillis() - pausedTime * 1000L;
    }

    /**
     * Resume a paused track.
     *
     * Caller must acquire write lock
     *
     */
    public void resume() {
        isPaused = false;
        pauseStartTime = 0;
    }

    /**
     * Update the time value for this track.
     *
     * Caller must acquire write lock
     *
     * @param trackTime
     */
    public void updateTrackTime(long trackTime) {
        // Track timer is whole seconds since start, truncated; for example 125,900 ms gives 125.
        trackTimer = (int) ((trackTime - trackStartTime) / 1000);
        if (isPaused) {
            // While paused, pausedTime is the earlier pauses plus the current one.
            pausedTime = (int) ((trackTime - pauseStartTime) / 1000);
        }
    }

    /**
     * Stop a track.
     *
     * Caller must acquire write lock
     *
     */
    public void stop() {
        try {
            trackStopped = true;
        } catch (Throwable e) {};
    }

    /**
     * Check whether a track has stopped.
     *
     * @return Whether the current track has stopped
     */
    public boolean isTrackStoped() {
        return trackStopped;
    }

    /**
     * Reset all values specific to recording
     *
     * Caller must acquire write lock
     *
     */
    private void reset() {
        activeTime = 0;
        if (currentRestingTime != 0) {
            currentRestingTime = 0;
            saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME,true);
        }

        if (restingTime != 0) {
            restingTime = 0;
            saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME,true);
        }
        // Reset trackStoped flag
        trackStopped = false;

        if (trackActiveDistance != 0) {
            trackActiveDistance = 0;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST,true);
        }

        if (trackDistance != 0) {
            trackDistance = 0;
            setSyncDirtyFlag(FLAG_DIRTY_DISTANCE,true);
            saveDirtyFlags.setFlag(FLAG_DIRTY_DISTANCE, true);
        }
        if (totalTime != 0) {
            totalTime = 0;
            setSyncDirtyFlag(FLAG_DIRTY_TOTAL_TIME,true);
            saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
        }
        if (unaccountedTime != 0) {
            unaccountedTime = 0;
            saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME, true);
        }
    }

    /**
     * Find out the bounds of this track as a GeoRegion.
     *
     * @return the GeoRegion extents; null if unable to calculate extents
     */
    public GeoRegion getExtents() {
        boolean first = true;
        double north = 0;
        double south = 0;
        double east = 0;
        double west = 0;

        boolean foundPosition = false;
        GeoRegion region = null;

        for (int i = 0; i < positions.size(); i++) {
            GpsPosition posn = positions.elementAt(i);

            if (posn != null) {
                if (posn.hasPositionData()) {
                    GpsFixData fix = posn.getGpsFixData();

                    if (first) {
                        first = false;
                        south = fix.getLatitude();
                        north = fix.getLatitude();
                        east = fix.getLongitude();
                        west = fix.getLongitude();
                    } else {
                        if (fix.getLatitude() < south) {
                            south = fix.getLatitude();
                        }

                        if (fix.getLatitude() > north) {
                            north = fix.getLatitude();
                        }

                        if (fix.getLongitude() < west) {
                            west = fix.getLongitude();
                        }

                        if (fix.getLongitude() > east) {
                            east = fix.getLongitude();
                        }
                    }

                    foundPosition = true;
                }
            }
        }

        if (foundPosition) {
            region = new GeoRegion(north, south, east, west);
        }

        return region;
    }

    /**
     * Check whether the GUID string has been modified
     *
     * @return Whether the save dirty flag for GUID string is enabled or not
     */
    public boolean needsSavingGUIDString() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_GUID_STRING);
    }

    /**
     * Set a GUID for this track
     *
     * @param GUIDString A valid 128 bit GUID regardless of what type it is
     */
    public void setGUIDString(String GUIDString) {


            if (this.GUIDString != null && !(this.GUIDString.equals(GUIDString))) {
                Log.e("Track", "WARNING!!!!! GUID got changed in track " + name);
                Log.e("Track", "Old GUID: " + this.GUIDString);
                Log.e("Track", "New GUID: " + GUIDString);
                new Exception().printStackTrace();
                Debug.notifyDeveloperIssue("Track","WARNING!!!!! GUID got changed in track " + name,true);
            }
        // The first check handles identity, including both null; the second compares contents so
        // an equal string does not mark the field dirty.
        if (this.GUIDString != GUIDString && (this.GUIDString == null || !this.GUIDString.equals(GUIDString))) {
            this.GUIDString = GUIDString;
            saveDirtyFlags.setFlag(FLAG_DIRTY_GUID_STRING, true);
        }

    }

    /**
     * Get the GUID for this track
     *
     * @return A valid 128 bit GUID string regardless of what type it is, or null if there is no GUID for this track
     */
    public String getGUIDString() {

        return GUIDString;
    }

    /**
     * @return the id
     */
    public final int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Get the sync dirty status for the specified field
     */
    public boolean getSyncDirtyFlag(int fieldId) {
        return syncDirtyFlags.getFlag(fieldId);
    }

    /** Sets the specified sync dirty flag ID to true or false */
    public void setSyncDirtyFlag(int fieldId, boolean isDirty) {
        // The save flag for sync flags is raised only when the stored bit set really changes.
        int oldVal = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(fieldId, isDirty);
        if (oldVal != syncDirtyFlags.getIntegerValue()) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_SYNC_FLAGS, true);
        }
    }

    public void setSyncDirtyFlags(int dirtyFlags) {
        Flags oldFlags = syncDirtyFlags;
        syncDirtyFlags = new Flags(dirtyFlags);
        if (oldFlags == null || oldFlags.getIntegerValue() != dirtyFlags) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_SYNC_FLAGS, true);
        }
    }

    /**
     * Get the set of dirty flags encoded as an integer.
     *
     * This value is encoded so that the 0th bit is the "name dirty" flag,
     * the 1st bit is the "description dirty" flag, and so forth, continuing to counter up as bits.
     *
     * @return A value that encodes the set of dirty flags
     */
    public int getSyncDirtyFlags() {
        return syncDirtyFlags.getIntegerValue();
    }


    /**
     * Check whether the FLAG_DIRTY_TO_SYNC_FLAGS flag is dirty and thus needs saving.
     * @return Whether the FLAG_DIRTY_TO_SYNC_FLAGS flag is dirty
     */
    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_SYNC_FLAGS);
    }

    /**
     * Check whether the current track needs saving in local storage.
     * @return Whether or not the track needs saving
     */
    public boolean needsSavingToLocalStorage() {
        return saveDirtyFlags.getIntegerValue() != 0;
    }

    /**
     * Acknowledge that this track has been saved in the local storage.
     *
     * To be called only by the DAO class. Restore all dirty flags to false.
     *
     */
    public void onSavedToLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }

    /**
     * Aknowledge that this track has been inflated from local storage.
     *
     * To be called only by the DAO class. Restore all save dirty flags to false.
     */
    public void onInflatedFromLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }

    /**
     * Get the server identifier for this track
     *
     * @return the server identifier, or -1 if the track is not located on the server
     */
    public int getServerId() {
        return server_id;
    }

    /**
     * Is the flag "server ID" dirty?
     * Needs local storage sync?
     * @return true iff the server id is dirty
     */
    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }


    /**
     * Set the server identifier for this track
     *
     * @param sid the service id for this trip on the server
     */
    public void setServerId(int sid) {
        if (this.server_id != sid) {
            this.server_id = sid;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }


    /**
     * Get the name of this track
     *
     * @return the track name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Is the name dirty? Needs local storage sync?
     * @return true iff the name is dirty
     */
    public boolean needsSavingName() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
    }

    /**
     * Set the name of this track
     *
     * @param name the trip name
     */
    @Override
    public void setName(String name) {
        // Setting a null name over a non-null one, or back, also counts as a change.
        if (this.name != name && (this.name==null || !this.name.equals(name))) {
            this.name = name;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
        }
    }
    /**
     * Set the name of this track
     *
     * @param name the trip name
     * @param dirty whether to make the sync dirty flag as dirty
     */
    public void setName(String name, boolean dirty){
        setName(name);
        if (dirty) {
            setSyncDirtyFlag(FLAG_DIRTY_NAME,dirty);
        }
    }

    /**
     * Get the description of this track
     *
     * @return the track description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return True iff the description flag is dirty and not saved yet
     */
    public boolean needsSavingDescription() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
    }

    /**
     * Set the description of this track
     *
     * @param desc the track description
     */
    @Override
    public void setDescription(String desc) {
        if (this.description != desc && (this.description==null || !this.description.equals(desc))) {
            this.description = desc;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        }
    }

    /**
     * Set the description of this track
     *
     * @param desc the track description
     * @param dirty whether to make the sync dirty flag as dirty
     */
    public void setDescription(String desc,boolean dirty){
        setDescription(desc);
        if (dirty) {
            setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, dirty);
        }
    }

    /**
     * Get the total time for this track in seconds
     *
     * @return the trip duration
     */
    public int getTotalTime() {
        return totalTime;
    }

    /**
     * @return True iff the FLAG_DIRTY_TOTAL_TIME is dirty and not saved yet
     */
    public boolean needsSavingTotalTime() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TOTAL_TIME);
    }

    /**
     * Set the total elapsed time in seconds for this track
     *
     * @param time the trip duration
     */
    public void setTotalTime(int time) {
        if (totalTime != time) {
            totalTime = time;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
        }
    }

    public void calculateTotalTime() {
        if (trackStartTime > 0 && !trackStopped && !isPaused) {
            // Total time is elapsed time minus the current pause: a 600 s timer with 60 s paused
            // gives 540. It is not updated while paused or stopped, so it holds the last running
            // value.
            int newTotalTime = trackTimer - pausedTime;
            if (totalTime != newTotalTime) {
                totalTime = newTotalTime;
                setSyncDirtyFlag(FLAG_DIRTY_TOTAL_TIME, true);
                saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
            }
        }
    }

    /**
     * @return Get the active time (excluding the resting time) in seconds for this track
     */
    public int getActiveTime() {
        return activeTime;
    }

    /**
     * Set the active time (excluding the resting time) in seconds for this track
     */
    public void setActiveTime(int time) {
        activeTime = time;
    }

    public void calculateActiveTime() {
        // Active Time is what is displayed for the general user in race or activity
        int newActiveTime = getTotalTime() - getRestingTime() - getUnaccountedTime();
        // Make sure we're not setting the active time lesser than what we currently have
        if (newActiveTime > activeTime) {
            activeTime = newActiveTime;
        }
    }

    /**
     * @return Get the resting time in seconds for this track.
     */
    public int getRestingTime() {
        return restingTime + currentRestingTime;
    }

    /**
     * @return Is the resting time dirty and needs saving?
     */
    public boolean needsSavingRestingTime() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_RESTING_TIME);
    }

    /**
     * Set the resting time in seconds for this track
     *
     * @param time the resting time for the track.
     */
    public void setRestingTime(int time) {
        if (restingTime != time) {
            restingTime = time;
            saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME,true);
        }
    }

    /**
     * Get the unaccounted time in seconds for this track.
     *
     * Unaccounted time is the segments where GPS does not report at all, for ex. app killed.
     */
    public int getUnaccountedTime() {
        return unaccountedTime;
    }

    /**
     * Is the unaccounted time dirty ie. true if it is dirty & needs syncing, false otherwise?
     */
    public boolean needsSavingUnccntTime() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_UNACCNT_TIME);
    }

    /**
     * Set the unaccounted time in seconds for this track.
     *
     * @param time the unaccounted time for the track.
     */
    public void setUnaccountedTime(int time) {
        if (unaccountedTime != time) {
            unaccountedTime = time;
            saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME,true);
        }
    }

    /**
     * Get the distance in meters for this track
     *
     * @return the trip distance
     */
    public double getDistance() {
        return trackDistance;
    }

    /**
     * Is the distance dirty? Needs local storage sync?
     * @return true iff the distance is dirty
     */
    public boolean needsSavingDistance() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_DISTANCE);
    }

    /**
     * Set the distance for this track
     *
     * @param dist The trip distance
     */
    public void setDistance(double dist) {
        if (this.trackDistance != dist) {
            this.trackDistance = dist;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DISTANCE , true);
        }
    }

    /**
     * Get the active distance in meters for this track
     *
     * @return the active trip distance
     */
    public double getActiveDistance() {
        return trackActiveDistance;
    }

    /**
     * Is the active distance dirty? Needs local storage sync?
     * @return true iff the active distance is dirty
     */
    public boolean needsSavingActiveDist() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ACTIVE_DIST);
    }

    /**
     * Set the active distance for this track
     *
     * @param activeDist the active trip distance
     */
    public void setActiveDistance(double activeDist) {
        if (this.trackActiveDistance != activeDist) {
            trackActiveDistance = activeDist;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST,true);
        }
    }

    /**
     * Gets the calories for this track.
     *
     * @return the calories for this track
     */
    public int getCalories() {
        return calories;
    }

    /**
     * Is the calories dirty? Needs local storage sync?
     * @return true iff the calories is dirty
     */
    public boolean needsSavingCals() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_CALS);
    }

    /**
     * Set the calories for this track
     *
     * @param calories the calories for this track
     */
    public void setCalories(int calories) {
        if (this.calories != calories) {
            this.calories = calories;
            saveDirtyFlags.setFlag(FLAG_DIRTY_CALS,true);
        }
    }

    /**
     * Set the calories for this track
     *
     * @param calories the calories for this track
     * @param dirty whether to make the sync dirty flag as dirty
     */
    public void setCalories(int calories,boolean dirty){
        setCalories(calories);
        // Unlike the name and description variants, this also clears the sync flag when dirty is
        // false.
        setSyncDirtyFlag(FLAG_DIRTY_CALS, dirty  );
    }

    /**
     * Calculate the calories burned from the track distance and the activity's calorie factor.
     */
    public void calculateCalories(boolean dirty) {
        // Calories stay unchanged when no activity is set, which is always the case for a track
        // built by deserialize.
        if ((activity != null)&&(trackDistance > 0)) {
            // Distance is scaled to millimeters as a long before multiplying, so the product with
            // the calorie factor stays in long range; for example 5000 m becomes 5,000,000 and is
            // then multiplied by the factor and divided by 10^11.
            int newValue = (int)((long)(trackDistance*1000)*ActivityFactors.getCaloriePerDistance(activity.getId())/100000000000L);
            if (calories != newValue) {
                calories = newValue;
                setSyncDirtyFlag(FLAG_DIRTY_CALS, dirty);
                saveDirtyFlags.setFlag(FLAG_DIRTY_CALS, true);
            }
        }
    }

    public double getAveragePace() {
        double pace = 0.0;
        double speed = getAverageSpeed();

        if (speed != 0.0) {
            // Speed is km/h, so this gives seconds per km; 10 km/h gives 360 s.
            pace = 1/speed * 3600; // 3600 seconds/hr
        }
        return pace;
    }

    public double getAverageSpeed() {
        double speed;
        // Zero distance or zero active time yields speed 0, which also avoids division by zero
        // here and in getAveragePace.
        if (getActiveDistance() == 0.0 || getActiveTime() == 0) {
            speed = 0.0;
        } else {
            double activeDistInKm = getActiveDistance() / 1000.0;
            double activeTimeInHours = getActiveTime() / 3600.0;
            speed = activeDistInKm / activeTimeInHours;
            // The km/h average is compared with maxSpeed from the fixes as-is, so the cap assumes
            // the fix speeds are in the same unit.
            if (maxSpeed > 0 && speed > maxSpeed) {
                speed =  maxSpeed;
            }
        }

        return speed;
    }

    /**
     * Called by a sync agent when an upload has been completed.
     */
    public void onUploadComplete() {
        // Reset all dirty flags since they've just been uploaded
        setSyncDirtyFlags(0);
        // Points added after serialize captured tempNextPointToSyncIdx are still unsent, so the
        // new-points flag is set again after clearing.
        if (hasNewPointsToSync()) {
            setSyncDirtyFlag(FLAG_NEW_POINTS, true);
        }

        // If this track was to be deleted from the server and we have called the webservice
        // to delete it, it no longer exists on the server.
        deletedOnWeb = toDelete;
        if (toDelete) {
            toDelete = false;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
    }

    /**
     * Called by a sync agent when a download has been completed.
     */
    public void onDownloadComplete() {
        // Reset all dirty flags since they've just been downloaded
        setSyncDirtyFlags(0);
        if (hasNewPointsToSync()) {
            setSyncDirtyFlag(FLAG_NEW_POINTS, true);
        }
    }

    /**
     * Merge data from a server version of this track into this local version of this track.
     *
     * @param fromServer the serverside version of this track
     */
    public void merge(Track fromServer) {
        Debug.debugWrite("Track:: merging local version with server version sid " + server_id);
        try {
            this.setServerId(fromServer.getServerId());
            if(fromServer.getGUIDString() != null){
                this.setGUIDString(fromServer.getGUIDString());
            }
            // getNextFlag walks the sync flags in bit order: name, description, distance, total
            // time, calories, then new points. A locally dirty field keeps the local value; a
            // clean one takes the server value.
            if (!syncDirtyFlags.getNextFlag()) {
                this.setName(fromServer.getName());
            }
            if (!syncDirtyFlags.getNextFlag()){
                this.setDescription(fromServer.getDescription());
            }
            // Distance, total time and calories are skipped without checking because the
            // new-points bit decides whether the server's track data and totals replace the local
            // ones.
            syncDirtyFlags.getNextFlag();
            syncDirtyFlags.getNextFlag();
            syncDirtyFlags.getNextFlag();
            // Only when there are no unsent local points are the server positions adopted;
            // otherwise local points and totals are kept untouched.
            if (!syncDirtyFlags.getNextFlag()) {

                if(!fromServer.getPositions().isEmpty()){

                    this.setDistance(fromServer.getDistance());
                    this.setTotalTime(fromServer.getTotalTime());
                    this.setCalories(fromServer.getCalories());

                    Vector<GpsPosition> p = positions;
                    // The server's Vector is adopted directly rather than copied, so later local
                    // appends also change fromServer's positions.
                    positions = fromServer.getPositions();
                    int serverPtsSize = positions.size();

                    this.navPoints = fromServer.navPoints;

                    int psize = p.size();
                    // Append the local points that have not been synced yet to the server's positions
                    for (int i = getNextPointToSyncIdx(); i < psize; i++) {
                        addPosition(p.get(i), true);
                    }
                    // Make the next point to sync after the last we got from the server
                    this.setNextPointToSyncIdx(serverPtsSize);
                }

                // Reset and recalculate values for times
                activeTime = 0;
                if (unaccountedTime != 0) {
                    unaccountedTime = 0;
                    saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME,true);
                }

                if (restingTime != 0) {
                    restingTime = 0;
                    saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME,true);
                }

                GpsPosition previousPosition = null;
                GpsPosition currentPosition = null;
                for (int i = 0; i < positions.size(); i++) {
                    if (previousPosition == null) {
                        previousPosition = positions.elementAt(i);
                    } else {
                        currentPosition = positions.elementAt(i);

                        // Each leg's time is credited by the type of the point ending it, with the
                        // difference truncated to whole seconds.
                        updateTrackTimeValues(
                                currentPosition.getType(),
                                (int) ((currentPosition.getGpsFixData().getSystemTimestamp() - previousPosition.getGpsFixData().getSystemTimestamp()) / 1000) // in seconds
                        );
                        // Set the previous to the current
                        previousPosition = currentPosition;
                    }
                }
                gpsdataChanged = true;
            }
            // Positions may have been replaced, so length, area and crossing state are recomputed
            // from the start on next use.
            lastProcessedPointIdx = -1;
            areaComputable = true;
        } finally {
            // getNextFlag keeps an internal cursor; resetting it in finally keeps the next merge
            // starting at the name bit even after an exception.
            syncDirtyFlags.resetFlagIndex();
        }
    }

    @Override
    public byte[] serialize(boolean forMove) throws IOException {
        Debug.debugWrite("Track"+ id + "-" + server_id+".serialize > syncDirtyflags = "+getSyncDirtyFlags());
        Debug.debugWrite("Track"+ id + "-" + server_id+".serialize > toDelete = "+toDelete);
        // Nothing is written unless some sync field is dirty, the track is being moved, or a
        // delete must be sent; an empty array is returned otherwise.
        boolean hasContent = (getSyncDirtyFlags()!=0) || forMove || toDelete;
        byte[] result = new byte[0];
        if (hasContent) {
            ObjectOutputStream oos = new ObjectOutputStream();
            DataOutputStream dos = new DataOutputStream(oos);

            try {
                oos.startObject((byte) 2);
                // appending " from Android" to the name of tracks new to a "vdev" server
                if (server_id <= 0 && ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0) {
                    this.setName(this.name+" from Android", true);
                }

                // name
                boolean includeName = (forMove || (syncDirtyFlags.getFlag(FLAG_DIRTY_NAME) && !toDelete));

                if (includeName  && name != null) {
                    Debug.debugWrite("Track.serialize > name="+name);
                    oos.addField();
                    dos.writeUTF(name);
                } else {
                    oos.addField(false);
                }

                // description
                boolean includeDescription = (forMove || (syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION) && !toDelete));

                if (includeDescription && description!=null) {
                    Debug.debugWrite("Track.serialize > description="+description);
                    oos.addField(); dos.writeUTF(description);
                } else {
                     oos.addField(false);
                }

                //write distance
                boolean includeDistance = (forMove || (syncDirtyFlags.getFlag(FLAG_DIRTY_DISTANCE) && !toDelete));

                if (includeDistance) {
                    Debug.debugWrite("Track.serialize > trackDistance="+trackDistance);
                    oos.addField();
                    dos.writeInt(Serialization.serializeDistance(trackDistance));
                } else {
                    oos.addField(false);
                }
                //write total time value

                boolean includableTotalTime = (forMove || (syncDirtyFlags.getFlag(FLAG_DIRTY_TOTAL_TIME) && !toDelete));

                if (includableTotalTime) {
                    Debug.debugWrite("Track.serialize > totalTime="+totalTime);
                    oos.addField(); dos.writeInt(totalTime);
                } else {
                    oos.addField(false);
                }

                //write calorie count

                boolean includeCalori = (forMove || (syncDirtyFlags.getFlag(FLAG_DIRTY_CALS) && !toDelete));

                if (includeCalori) {
                    Debug.debugWrite("Track.serialize > calories="+calories);
                    oos.addField(); dos.writeInt(calories);
                } else {
                    oos.addField(false);
                }

                // server id is only written if this track is initialized on the server
                // if this track should be deleted on the server, send a negative server id
                if (server_id > 0) {
                    if ((toDelete && !forMove)) {
                        Debug.debugWrite("Track.serialize > server_id=" + (-server_id));
                        oos.addField(); dos.writeInt(-server_id);
                    } else {
                        Debug.debugWrite("Track.serialize > server_id=" + server_id);
                        oos.addField(); dos.writeInt(server_id);
                    }
                } else {
                     oos.addField(false);
                }

                // id
                if (id != -1 && (!toDelete && !forMove && getSyncDirtyFlags() != 0)) {
                    Debug.debugWrite("Track.serialize > id="+id);
                    oos.addField(); dos.writeInt(id);
                } else {
                    oos.addField(false);
                }

                //bit_dirty_flags
                oos.addField(false);

                //guid string
                boolean includeGUIDString = (forMove || ((getSyncDirtyFlags() != 0) && (!toDelete) && (server_id <= 0)));

                if (includeGUIDString){
                    oos.addField();
                    if (this.GUIDString == null) {
                        // GUID wasn't specified, so we make a new, random one
                        UUID randomGUID = UUID.randomUUID();
                        // The generated GUID is stored and marked save-dirty, so a retried upload
                        // reuses the same GUID.
                        this.setGUIDString(randomGUID.toString());
                    }
                    dos.writeUTF(this.GUIDString);
                } else {
                    oos.addField(false);
                }

                // The move-only fields follow the shared ones; deserialize with forMove reads them
                // only in that mode, so both sides must agree on the flag.
                if (forMove) {
                    // Save and move-only fields
                    oos.addField();
                    dos.writeInt(getRestingTime());
                    oos.addField();
                    dos.writeInt(getUnaccountedTime());
                    oos.addField();
                    dos.writeInt(Serialization.serializeDistance(trackActiveDistance));
                    oos.addField();
                    dos.writeBoolean(pointReductionApplied);
                }

                oos.endObject();
                // Points are appended after the track object as separate objects, starting at the
                // first unsynced index.
                if (!toDelete && hasNewPointsToSync()) {
                    int i;
                    for (i = getNextPointToSyncIdx(); i < positions.size(); i++) {
                        GpsPosition thisPosition = positions.elementAt(i);
                        serializedPosition = thisPosition.serialize(forMove);
                        dos.write(serializedPosition);
                    }
                    // Set a temp variable to the current point synced
                    tempNextPointToSyncIdx = i;
                    serializedPosition = null;
                }
            } finally {
                try {
                    dos.close();
                    oos.close();
                } catch (IOException oisIOEx) {
                        Debug.debugWrite("T::S Error closing output stream: " + oisIOEx);
                }
            }

            // Bytes are taken after close; if writing threw, the exception propagates and nothing
            // is returned.
            result = oos.toByteArray();
        }

        return result;

    }

    public static Track deserialize(
            ObjectInputStream ois, boolean forMove
            ) throws IOException, OutOfMemoryError
    {
        // The no-arg constructor starts with clean sync flags and no activity, so a loaded track
        // does not upload itself and gets no calorie recalculation.
        Track t = new  Track();
        GpsPosition thisPosition;
        GpsPosition previousPosition = null;

        ois.startReadingObject();

        // name

        if (ois.nextFieldPresent()) {
            String name = ois.readUTF();
            t.setName(name);
        }

        // description

        if (ois.nextFieldPresent()) {
            String desc = ois.readUTF();
            t.setDescription(desc);
        }

        if (ois.nextFieldPresent()) {
            double dist = Serialization.deserializeDistance(ois.readInt());
            t.setDistance(dist);
        }

        if (ois.nextFieldPresent()) {
            int ttim = ois.readInt();
            t.setTotalTime(ttim);
        }

        if (ois.nextFieldPresent()) {
            int cals = ois.readInt();
            t.setCalories(cals);
        }

        if (ois.nextFieldPresent()) {
            int sidt = ois.readInt();
            t.setServerId(sidt);

        }

        if (ois.nextFieldPresent()) {
            int id = ois.readInt();
            t.setId(id);
        }

        if (ois.nextFieldPresent()){
            ois.readInt();
        }

        if (ois.nextFieldPresent()){
            String guiString = ois.readUTF();
            t.setGUIDString(guiString);
        }

        if (forMove) {
            // Save and move-only fields
            if (ois.nextFieldPresent()) {
                int rTime = ois.readInt();
                t.setRestingTime(rTime);
            }

            if (ois.nextFieldPresent()) {
                int uTime = ois.readInt();
                t.setUnaccountedTime(uTime);
            }

            if (ois.nextFieldPresent()) {
                int aDist = ois.readInt();
                t.setActiveDistance(Serialization.deserializeDistance(aDist));
            }

            if (ois.nextFieldPresent()) {
                boolean pntRedApplied = ois.readBoolean();
                t.setPointReductionApplied(pntRedApplied);
            }
        }

        ois.doneReadingObject();

        // Read the positions until an object of another known type is reached
        boolean doneReading = false;

        while(!doneReading){
            int objectType = ois.peek();

            // Object type 3 is a position following the track object; unknown types are skipped so
            // newer data can be read, and any other known type ends this track.
            if (objectType == 3) {
                ois.read(); // read (and skip) the type of the object

                thisPosition = GpsPosition.deserialize(ois, forMove);
                // Zoom levels are not updated per point here; setZoomLevels runs once after
                // reading all points.
                t.addPosition(thisPosition, false,false);

                // Accumulate the time and active distance values of the track
                if (thisPosition != null && previousPosition != null) {
                    long timeDiff = (thisPosition.getGpsFixData().getSystemTimestamp() - previousPosition.getGpsFixData().getSystemTimestamp()) / 1000; // in seconds

                    switch (thisPosition.getType()) {
                    case 1://Active
                        double activeDistDiff = GeodeticUtil.getAccurateDistance(previousPosition.getGpsFixData(), thisPosition.getGpsFixData());
                        if (activeDistDiff != 0) {
                            t.trackActiveDistance += activeDistDiff;
                            t.saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST, true);
                        }
                        // Active Time
                        t.activeTime += (int) timeDiff;
                        break;
                    case 2:
                        // Resting Time
                        if (timeDiff != 0) {
                            t.restingTime += timeDiff;
                            t.saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME, true);
                        }
                        break;
                    case 4:// the track does not have a graceful ending for ex. kill app, battery dies
                        // Unaccounted Time
                        if (timeDiff != 0) {
                            t.unaccountedTime += timeDiff;
                            t.saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME, true);
                        }
                        break;
                    }
                }
                previousPosition = thisPosition;
            }else if(!Serialization.isKnownType(objectType)) {
                ois.skipObject();

            }else{
               doneReading=true;
            }

            // Handle low memory for specific builds
            int MINIMUM_MEMORY_FOR_GPSPOSITION = 20;
            if (MINIMUM_MEMORY_FOR_GPSPOSITION <= 0) {
                Util.checkForLowMemory();
            }
        }

        // All previous points have been synced by deserialization
        t.setNextPointToSyncIdx(t.positions.size());
        t.setZoomLevels();
        t.calculateCalories(false);
        t.calculateActiveTime();

        return t;
    }

    public static void postDeserialization() {
        if (ConfigurationManager.Bugs.lowMemory.get()) {
            System.gc();
        }
    }

    /**
     * Set the index of the last position saved
     * @param value index of the last position
     */
    public void setLastSavedPositionIdx(int value) {
        lastSavedPositionIdx = value;
    }

    /**
     * Get the first position idx that hasn't been saved yet
     * @return The first position idx that hasn't been saved, or 0 if no positions have been saved
     */
    public int getNextPositionIdxToSave() {
        // Example: last saved index 9 gives 10; an uninitialized index gives 0.
        return (lastSavedPositionIdx == POINT_IDX_UNINITIALIZED) ? 0 : (lastSavedPositionIdx + 1);
    }

    /**
     * Get the list of GpsPositions
     * @return the list of GpsPositions
     */
    public Vector<GpsPosition> getPositions() {
        return this.positions;
    }

    /**
     * Get the list of navigation points
     * @return The list of navigation points, if any.
     */
    public Vector<GpsPosition> getNavPoints(){
        return navPoints;
    }

    /**
     * Get the list of active navigation points. If unavailable, creates a new list of navigation points.
     * @return the list of active navigation points, if any.
     */
    public  Vector<GpsPosition> getAvailableNavPoints(){
        // Real nav points take precedence; pseudo points are built only when the track has none.
        return getNavPoints().size()>0?getNavPoints():createPseudoNavPoints();
    }

    /**
     * Create and return a list of pseudo navigation points. If previously created, the old list is
     * returned immediately.
     * @return the list of pseudo navigation points
     */
    public Vector<GpsPosition> createPseudoNavPoints(){
        // Pseudo points are built once; later calls return the cached list even if positions have
        // grown.
        if (navPoints.size()==0 && pseudoNavPoints.size()==0 && positions.size()>0){
            int pointCounter = 2;
            positions.elementAt(0).setNavLabel(GpsPosition.AUTO_POINT+" 1");
            pseudoNavPoints.addElement(positions.elementAt(0));
            //point count starts from 2 since there could always be a start point
            for (int i = 1; i < positions.size()-1 ; i++) {
                GpsPosition current = positions.elementAt(i);
                if (current.getZoomLevel() <= PSEUDO_NAV_POINTS_ZOOM_LEVEL){
                    current.setNavLabel(GpsPosition.AUTO_POINT+" "+pointCounter);
                    pseudoNavPoints.addElement(current);
                    pointCounter++;
                }
            }
            // With a single position it is labelled twice and added twice to the list.
            positions.elementAt(positions.size()-1).setNavLabel(GpsPosition.AUTO_POINT+" "+pointCounter);
            pseudoNavPoints.addElement(positions.elementAt(positions.size()-1));
            Debug.debugWrite("Track:pseudoNavPoints: "+pseudoNavPoints.size()+",total:"+positions.size());
        }
        return pseudoNavPoints;
    }

    /**
     * Adds 'Start' and 'End' navigation points at first and last positions, if valid.
     * If the navigations points are already present, nothing happens.
     * If there are no regular navigation points at all, nothing happens.
     */
    public void setStartEndNavPoints(){
        // Do nothing if there are no real nav points set by the user
        if (navPoints.size()==0){
            return;
        }

        if (positions.size()>0) {
            GpsPosition firstPoint = positions.elementAt(0);
            if (!firstPoint.isNavPoint()){
                firstPoint.setNavAction(ResourceManager.getString("start"));
                firstPoint.setNavLabel(ResourceManager.getString("trackBegins"));
                navPoints.insertElementAt(firstPoint,0);
            }
        }

        // track start and stop cannot be same point.  therefor require there are at least two points
        if (positions.size()>1) {
            GpsPosition lastPoint = positions.lastElement();
            if (!lastPoint.isNavPoint()) {
                lastPoint.setNavAction(ResourceManager.getString("stop"));
                lastPoint.setNavLabel(ResourceManager.getString("trackEnds"));
                navPoints.insertElementAt(lastPoint,navPoints.size());
            }
        }
    }

    /**
     * Iterates and prints positions
     */
    public void printPositions(){
        long prevTime = trackStartTime;
        GpsPosition pos ;
        for (int i = 0; i < positions.size(); i++) {
            pos = positions.elementAt(i);
            Debug.debugWrite("posType:"+pos.getType());
            long currPointTimeDiff = pos.getGpsFixData().getSystemTimestamp() - prevTime;
            if (currPointTimeDiff != 0){
                currPointTimeDiff = currPointTimeDiff/1000; //get value in seconds
            }
            Debug.debugWrite("posTime:"+currPointTimeDiff);
            prevTime = pos.getGpsFixData().getSystemTimestamp();
        }
    }

    public void setPointReductionApplied(boolean applied) {
        if (this.pointReductionApplied != applied) {
            this.pointReductionApplied = applied;
            saveDirtyFlags.setFlag(FLAG_DIRTY_PNT_DEDUCT_APPLIED, true);
        }
    }

    public boolean needsSavingPntReductionAppliedFlag() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_PNT_DEDUCT_APPLIED);
    }

    public boolean isPointReductionApplied() {
        return pointReductionApplied;
    }


    public void setTrackTimer(int timer){
        this.trackTimer = timer;
    }

    public  String  getSingleLineDisplayTextInHtmlFormat(){
        UnitFormatter uf = new UnitFormatter();
        StringBuffer buffer = new StringBuffer("");
        buffer.append("<b>").append("Distance").append("</b>").append(": ").append(uf.getDistanceValue(this.getDistance())).append(" | ");
        buffer.append("<b>").append("Points").append("</b>").append(": ").append(this.getPositions().size()).append(" | ");
        buffer.append("<b>").append("Active Time").append("</b>").append(": ").append(uf.getTimeValue(this.getActiveTime()));
        return buffer.toString();
    }


    @Override
    public String toString() {
        return name+",sid:"+server_id+",id:"+id;
    }

    /**
     * helper method
     */
    private void calculateLengthInMeters(){
        // After an incremental update the legs from the last processed point on are added to the
        // length so far.
        int size = this.positions.size();
        int startIdx;
        if (lastProcessedPointIdx == POINT_IDX_UNINITIALIZED) {
            startIdx = 0;
            lengthInMeters = 0;
        } else {
            startIdx = lastProcessedPointIdx;
        }

        // At least two points are needed to form a leg; otherwise the length stays as it was.
        if (size - startIdx >= 2) {
            GpsPosition thispos = positions.get(startIdx);//start from last updated point.
            GpsFixData last = thispos.getGpsFixData();
            for(int i = startIdx+1; i < size; i++) {
                GpsPosition currentPos = positions.get(i);
                GpsFixData current = currentPos.getGpsFixData();
                lengthInMeters += GeodeticUtil.getDistance(last, current);
                last = current;
            }
        }
    }


    /**
     * helper method
     */
    private void calculateAreaInSquareMeters(){
        areaInSquareMeters = 0;
        if (this.canComputeArea()) {
            double meters1, meters2,
            bearing1, bearing2,
            //cartesian coordinates of location 1
            loc_1_x=0,
            loc_1_y=0,
            //cartesian coordinates of location 2
            loc_2_x,
            loc_2_y;

            int size = this.positions.size();
            // Only the absolute value of the sum is kept, so the area is summed over the whole
            // track each time, as triangles from the first point.
            int startIdx = 0;

            /*
             * The area of a triangular track is 0.  Therefore, we can start computing the area
             * from the 3rd point
             */
            GpsFixData first =this.positions.get(startIdx).getGpsFixData();
            GpsFixData last = this.positions.get(startIdx+1).getGpsFixData();
            for(int i = startIdx+2; i < size; i++) {
                GpsFixData current = this.positions.get(i).getGpsFixData();
                //get distance differences
                meters1 = GeodeticUtil.getDistance(first, last);
                meters2 = GeodeticUtil.getDistance(first, current);
                //get bearing for each points
                bearing1 = GeodeticUtil.getBearing(first, last);
                bearing2 = GeodeticUtil.getBearing(first, current);
                //translate polar coordinates to cartesian coordinates
                loc_1_x = Math.sin(bearing1) * meters1;
                ;
                loc_1_y = Math.cos(bearing1) * meters1;

                loc_2_x = Math.sin(bearing2) * meters2;
                ;
                loc_2_y = Math.cos(bearing2) * meters2;

                //Calculate and add to the area
                areaInSquareMeters += (loc_1_x * loc_2_y) - (loc_2_x * loc_1_y);
                last = current;
            }
            // The sum is signed by winding direction, so the absolute value makes clockwise and
            // counter-clockwise tracks give the same area.
            areaInSquareMeters = Math.abs(areaInSquareMeters) / 2;
        }
    }

    /**
     * Return whether this track's area can be computed or not.
     * A track that contains cross-overs cannot have its area computed.
     * This method sets areaComputable in order to ease further computation.
     *
     * @return True if the area can be computed and false if not.
     */
    private boolean canComputeArea() {
        int startIdx;
        if (lastProcessedPointIdx == POINT_IDX_UNINITIALIZED) {
            startIdx = 0;
        } else {
            startIdx = lastProcessedPointIdx + 1;
        }
        int size = positions.size();

        /*
         * A valid track should contain at least 3 points
         */
        if (size < 3) {
            // Fewer than three points never form an area, but areaComputable is left unchanged
            // here.
            return false;
        } else {
            /*
             * If the area is previously computable, then compute the area incrementally.  If not,
             * we've already determined that there are cross-overs, we don't need to continue the process
             */
            if (areaComputable && (startIdx < size-1)) {
                /*
                 * This is needed in order to do an incremental cross-over checking.
                 * We must always check the last point against all the points between it and
                 * the point one index before the last point processed.
                 */
                startIdx--;

                /*
                 * The formula to check for crossing-overs:
                 */
                for (int i = startIdx; i < size-1; i++) {
                	//shift by two points - as adjecent segments always intersect
                	if (i>=2){
                        GpsFixData latlon1 = positions.get(i).getGpsFixData();
                        // Zoom level 23 is used so that pixel coordinates are fine enough for the
                        // crossing test to resolve short GPS legs.
                        Pixel p0 = TileSystem.LatLongToPixelXY(latlon1.getLatitude(), latlon1.getLongitude(), 23);
                        GpsFixData latlon2 = positions.get(i+1).getGpsFixData();
                        Pixel p1 = TileSystem.LatLongToPixelXY(latlon2.getLatitude(), latlon2.getLongitude(), 23);

                        double s1_x = (p1.x - p0.x);
                        double s1_y = (p1.y - p0.y);

                        // In order to get a type of sequentially stable behaviour, we look at the points
                        // that are before the point we're looking at.
                        for (int j = i-1; j > 0; j--) {
                            GpsFixData latlon3 = positions.get(j).getGpsFixData();
                            Pixel p2 = TileSystem.LatLongToPixelXY(latlon3.getLatitude(), latlon3.getLongitude(), 23);
                            GpsFixData latlon4 = positions.get(j-1).getGpsFixData();
                            Pixel p3 = TileSystem.LatLongToPixelXY(latlon4.getLatitude(), latlon4.getLongitude(), 23);

                            double s2_x = (p3.x - p2.x);
                            double s2_y = (p3.y - p2.y);

                            // Segment intersection test in map pixel space: s and t are the
                            // parameters along the new segment p0→p1 and the earlier segment
                            // p2→p3; both inside [0,1] means the segments cross. Parallel segments
                            // make the shared denominator zero, giving NaN or infinity, which
                            // fails the range test and so counts as no crossing.
                            double s = (-s1_y * (p0.x - p2.x) + s1_x * (p0.y - p2.y)) / (-s2_x * s1_y + s1_x * s2_y);
                            double t = ( s2_x * (p0.y - p2.y) - s2_y * (p0.x - p2.x)) / (-s2_x * s1_y + s1_x * s2_y);

                            if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
                                // Intersecting sides of a polygon is not a valid track.
                                areaComputable = false;
                                break;
                            }
                        }
                	}
                    if (!areaComputable) {
                    	break;
                    }
                }
            }
        }
        return areaComputable;
    }

    /**
     * @return the area_m2
     */
    public double getAreaInSquareMeters() {
        updateRoutePointsDependentValuesAsNecessary();
        return areaInSquareMeters;
    }

    /**
     * @return the perimeter_m
     */
    public double getLengthInMeters() {
        updateRoutePointsDependentValuesAsNecessary();
        return lengthInMeters;
    }

    /**
     * After re-running point reduction on zoom level change, the track area
     * and length will need to be computed from the start of the track.
     */
    public void resetLastProcessedPointIdx() {
        lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
        areaComputable = true;
    }

    public void updateRoutePointsDependentValuesAsNecessary() {
        // This method takes the write lock itself; writeLock first drops any read holds of the
        // current thread, so a caller holding a read lock loses it here.
        writeLock();
        try {
            // An index beyond the end means positions was shortened (for example by point
            // reduction), so incremental state is invalid and both values are recomputed from the
            // first point.
            if (lastProcessedPointIdx > positions.size() - 1) {
                /*
                 * This happens when zoom level changes while looking at the map.
                 * Zoom level changes reduce the number of points of a track.
                 * Therefore, the area and length will need to be recomputed form the start
                 */
                lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
                areaComputable = true;
            }
            // Recomputation happens only when points were added since the last pass; the last
            // processed index is then moved to the final point so the next call is a no-op until
            // the track grows.
            if ((lastProcessedPointIdx == POINT_IDX_UNINITIALIZED) || (lastProcessedPointIdx != positions.size() - 1)) {
                /*
                 * Only compute the values if there are new points recorded into the track
                 * since the last time these values were calculated
                 */
                calculateLengthInMeters();
                calculateAreaInSquareMeters();
                lastProcessedPointIdx = positions.size() - 1;
            }
        } finally {
            writeUnlock();
        }
    }

    /**
     * Builds the HTML properties text of this track.
     * @param highlightedPoint the selected point whose distance is shown, or null to show the track properties only.
     * @return the HTML text
     */
   public  String getDisplayTextInHtmlFormat(GpsPosition highlightedPoint){
       UnitFormatter uf = new UnitFormatter();
       String areaStrings[] =  uf.getAreaStrings(getAreaInSquareMeters());
       StringBuffer buffer = new StringBuffer("");
       buffer.append("<b>").append("Perimeter:").append("</b>").append(" ").append(uf.getDistanceValue(getLengthInMeters())).append("<br>");
       buffer.append("<br><b>").append("Area:").append("</b>").append(" ");
       // This re-runs the crossing check after getAreaInSquareMeters already updated the state; it
       // reports the area as unavailable once any crossing was found.
       if (this.canComputeArea()) {
           buffer.append(areaStrings[0].replace("^2", "<sup>2</sup>")).append(" (").append(areaStrings[1].replace("^2", "<sup>2</sup>")).append(")").append("<br>");
       } else {
           buffer.append("Unavailable (track line crossover)").append("<br>");
       }
       if (highlightedPoint != null){
           double distance = highlightedPoint.getDistance();
           if (distance > 0){
               buffer.append("<br><b>").append("To this point:").append("</b>").append(" ").append(uf.getDistanceValue(highlightedPoint.getDistance())).append("<br>");
           }
       }
        buffer.append("<br><b>").append("Description:").append("</b>").append("<br>")
            .append(description==null?"":description).append("<br>");

        return buffer.toString();
    }


   /**
    * Resets the ids and sync state so that this track is treated as a new, unsynced track.
    */
   public void makeThisNewTrack(){
       syncDirtyFlags = new Flags(Integer.MAX_VALUE);
       saveDirtyFlags = new Flags(Integer.MAX_VALUE);
       deletedOnWeb = toDelete;
       if (toDelete){
        toDelete=false;
       }
       id = UNINITIALIZED;
       server_id = UNINITIALIZED;
       nextPointToSyncIdx=0;
       tempNextPointToSyncIdx=0;
       gpsdataChanged = false;
   }
}
