package com.welvavex.outdoors.gpsapp.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.TripSaveListener;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Apart from getFullTrip, which takes write locks, and the synchronized
 * getAndIncrementNextPoiOrder, no method here takes a lock itself, so callers that share a trip
 * between threads must bracket their access with the lock methods below.
 */
public class Trip implements Serializable, NameDesc {

    /**
     * Sentinel for ids, owner ids and team ids that have not been assigned yet. readUnlock also
     * treats a hold count equal to this value as nothing to release.
     */
    public final static int UNINITIALIZED = -1;
    
    /**
     * Threshold for saveIfNecessary: a background save starts once the current track has grown by
     * at least this many positions since the last counted save, e.g. from 8 to 12 positions.
     */
    private final static int POINTS_BEFORE_SAVE = 4;
    
    /**
     * Bit indexes into the flags field, read through getFlag and written through setFlag or
     * setFlags. The whole set is written as the first field of every serialized trip, so these
     * indexes must stay stable across versions that exchange data.
     */
    public final static int FLAG_UPLOADED = 0;
    public final static int FLAG_MEDIA_UPLOADED = 1;
    public final static int FLAG_MEDIA_POINT_UPLOADED = 2;
    public final static int FLAG_SHARED_TWITTER = 3;
    public final static int FLAG_SHARE_TWITTER = 4;
    public final static int FLAG_SHARE_NET = 5;
    public final static int FLAG_SHARE_FB = 6;
    public final static int FLAG_SHARE_TRIP = 7;
    public final static int FLAG_RACE_TRIP = 8;
    public final static int FLAG_RACE_WON = 9;
    public final static int FLAG_NO_GPS_DATA_PERSISTED = 10;
    public final static int FLAG_UPLOAD_SKIPPED = 11;
    public final static int FLAG_SHARED_FB = 13;
    public final static int FLAG_OWNED_BY_ANONYMOUS = 12; // set while the trip has no server owner
    public final static int FLAG_TO_DELETE = 14;
    public final static int FLAG_RESTRICT_TRIP = 15;
    public final static int FLAG_NEEDS_ASSOCIATED_WITH_TEAM = 16; // the trip still has to be associated with its team

    /**
     * Bit indexes into syncDirtyFlags and saveDirtyFlags. Several values repeat numbers used by
     * the state bits above, but they address different Flags objects, so they never clash. In
     * serialize, FLAG_DIRTY_OTHER_FIELDS alone decides whether the timestamp, activity and the
     * numeric totals go into a delta upload.
     */
    public final static int FLAG_DIRTY_ACTIVITY = 8;
    public final static int FLAG_DIRTY_CAL = 20;
    public final static int FLAG_DIRTY_DESCRIPTION_TEXT = 14;
    public final static int FLAG_DIRTY_ELEV_GAIN = 18;
    public final static int FLAG_DIRTY_ELEV_LOSS = 19;
    public final static int FLAG_DIRTY_FLAGS = 5;
    public final static int FLAG_DIRTY_NAME = 1;
    public final static int FLAG_DIRTY_OTHER_FIELDS = 17;
    public final static int FLAG_DIRTY_PRODUCT_ID = 26;
    public final static int FLAG_DIRTY_REST_TIME = 11;
    public final static int FLAG_DIRTY_REVISION_NUM = 24;
    public static final int FLAG_DIRTY_SERVER_OWNER_ID = 6;    
    public final static int FLAG_DIRTY_SERVER_ID = 4;
    public final static int FLAG_DIRTY_SUMMARY = 2;
    public final static int FLAG_DIRTY_TEAM_SERVER_ID = 3;
    public final static int FLAG_DIRTY_TIMESTAMP = 7;
    public final static int FLAG_DIRTY_TOTAL_DISTANCE = 9;
    public final static int FLAG_DIRTY_TOTAL_TIME = 10;
    public final static int FLAG_DIRTY_UNCCNT_TIME = 13;
    public final static int FLAG_DIRTY_TO_TRAILHEAD = 12;
    public final static int FLAG_DIRTY_TO_SYNC_FLAGS = 23;
    public final static int FLAG_DIRTY_TRAILHEAD_LAT = 15;
    public final static int FLAG_DIRTY_TRAILHEAD_LONG = 16;
    public static final int FLAG_DIRTY_TRAIL_HEAD = 21;
    public final static int FLAG_DIRTY_ACTIVE_DIST = 22;
    public final static int FLAG_DIRTY_ANIMAL_NAME = 25;
    
    public static Long aTimestamp;
    public static int anId;
    public static int anIndexId;
    
    private String name;
    private String summary;
    private Activity activity;
    /**
     * Grows in updateDistance for every accepted leg, shrinks in deleteTrack and grows again in
     * addTrackAndUpdateStats; addPosition copies the running value into each stored position.
     */
    private double totalDistance;
    private double activeDistance; // distance covered while active
    /**
     * Highest fix speed seen by addPosition; getAverageSpeed also uses it as an upper cap.
     * setMaxSpeed changes it without marking anything dirty.
     */
    private double maxSpeed;
    /**
     * Set by start and continueRecording for navigation activities; addCurrentPosition then adds
     * exactly one start or continue POI at the next fix, and addPoi clears it again.
     */
    protected boolean addPOI;
    /**
     * Trip timestamp compared and persisted through setTimeStamp; updateTimestamp below is tracked
     * separately and never marks a dirty bit.
     */
    private long timestamp;
    private long updateTimestamp = 0;
    private int productId;
    /**
     * Local storage id; setIdAndTimeStamp and getIdAndTimeStamp read and write it in the
     * id|timestamp form.
     */
    private int id = -1;
    private int indexId = -1;
    /**
     * Id assigned by the server; serialize sends it only when it is greater than zero, and a value
     * below zero is one of the two conditions for sending the full trip.
     */
    private int serverId = -1;
    private int serverOwnerId = -1; // Server user Id.  
    private int owningTeamServerId = -1;
    
    //Revision number, currently used for deleting the trip from the web.
    private int revisionNumber = 0;
    
    //Marks a trip that has been deleted on the web.
    private boolean deletedOnWeb = false;
    
    /**
     * Which fields still have to be sent to the server; serialize consults single bits to build
     * delta uploads, and setSyncDirtyFlags(0) clears them after an upload or download.
     */
    private Flags syncDirtyFlags = new Flags();
    /**
     * Which fields still have to be written to local storage. It starts with every bit below bit
     * 31 set, so a new object counts as fully unsaved until onSavedToLocalStorage or
     * onInflatedFromLocalStorage replaces it with zero.
     */
    private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE); 
    /**
     * Persistent state bits indexed by the FLAG_ constants; setFlag, setFlags and setToDelete mark
     * FLAG_DIRTY_FLAGS in saveDirtyFlags whenever the integer value changes.
     */
    private Flags flags = new Flags();
    
    private String trailHead;

    /**
     * Laps of the trip. The current track is appended here by newLap, addTrack and deserialize,
     * but the constructors, createTrack and setCurrentTrack create or set a current track without
     * adding it.
     */
    private AdvancedVector tracks;
    /**
     * Children removed through deleteTrack, deletePoi or deleteRoute keep living in these lists so
     * a delta upload can still send their deletion and the find methods can still resolve them by
     * id.
     */
    private AdvancedVector tracksToDelete;
    private AdvancedVector points;
    private AdvancedVector pointsToDelete;
    private Vector<Route> routes;
    private Vector<Route> routesToDelete;
    /**
     * May or may not be an element of tracks; getNestedObjectCount and getPrevLap* depend on which
     * of the two holds.
     */
    private Track currentTrack; // GPS information is only added to the current track
    /**
     * Last position accepted by addPosition and the base point for the next distance leg; null
     * before the first fix and right after a resume.
     */
    private GpsPosition currentPosition;
    /**
     * GPS status changes recorded by addToStatusQueue while no usable fix exists;
     * addCurrentPosition turns each into a stored position when the next real fix arrives and then
     * empties the queue.
     */
    private Vector<GpsPosition> statusQueue = new Vector<GpsPosition>();
    /**
     * -1000 marks the order counter as not yet computed; getAndIncrementNextPoiOrder replaces it
     * on first use.
     */
    private int currentlyHighestPoiOrder = -1000;
    private boolean active = false;
    /**
     * Position count of the current track at the last save started by saveIfNecessary; every
     * switch to another current track resets it to 0.
     */
    private int lastSavedPointCount = 0;

    //fields for live or recording trip
    public long tripStartTime;
    public long tripTimer;
    /**
     * Total time captured by continueRecording; addPoi uses a value above zero to name the POI as
     * a continuation instead of a start.
     */
    private int totalTimeBeforeContinue;
    /**
     * Pause bookkeeping in seconds, updated by updateTripTime while paused: currentPausedTime is
     * the length of the running pause, previousPausedTime the part already added to
     * totalPausedTime.
     */
    private int currentPausedTime;
    private long pausedStartTime;
    private int previousPausedTime;
    private int totalPausedTime;
    /**
     * Total time recorded before the last start, so calculateTotalTime adds new elapsed time on
     * top of it.
     */
    private int initialTotalTime;
    private int totalTime;
    /**
     * Seconds spent moving. Unlike most totals it has no dirty bit, so setActiveTime and the
     * running updates do not mark the trip for saving.
     */
    private int activeTime;
    private int calories;
    private int difficulty;
    private String animalName;
    /**
     * Stored resting seconds; getRestingTime adds currentRestingTime, the length of a resting
     * stretch that is still going on.
     */
    private int restingTime;
    private double trailHeadLatitude;
    private double trailHeadLongitude;
    private String description;
    /**
     * Altitude of the last elevation change that passed the threshold in updateElevation; 0 means
     * no reference yet.
     */
    private float prevElevation;
    private int currentRestingTime;
    /**
     * Seconds stamped with position type 4 by updateTripTimeValues.
     */
    private int unaccountedTime;
    private float elevationGain;
    private float elevationLoss;
    /**
     * Number of POIs with media, counted while deserializing and by incrementMediaCount; it is not
     * part of the serialized fields.
     */
    private int mediaCount;

    private boolean isPaused;
    private boolean isTripStarted;
    /**
     * Volatile so a stop from one thread is seen by other threads reading isStopped.
     */
    private volatile boolean isStopped;
    /**
     * Set by resume so the first addPosition after a pause drops currentPosition and does not
     * count the gap as distance.
     */
    private boolean wasResumed;
    /**
     * True when deserialize skipped tracks, POIs and routes; getFullTrip then loads the complete
     * trip through TripManager.
     */
    private boolean metadataOnly;

    /**
     * The true argument makes the lock fair, so waiting threads acquire it roughly in arrival
     * order and a writer is not starved by a stream of readers.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    
    /**
     * Creates an empty trip used as the target of deserialization and GPX import. Nothing needs
     * syncing yet, every save bit is set, and the current track is created but not added to
     * tracks.
     */
    public Trip() {
        syncDirtyFlags = new Flags();
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        id = UNINITIALIZED;
        indexId = UNINITIALIZED;
        serverId = UNINITIALIZED;
        productId = UNINITIALIZED;
        owningTeamServerId = UNINITIALIZED;
        revisionNumber = 0;
        // serverOwnerId already holds UNINITIALIZED, so the owner-dirty bit stays clear, but the
        // call still sets FLAG_OWNED_BY_ANONYMOUS and with it FLAG_DIRTY_FLAGS.
        setServerOwnerId(UNINITIALIZED);
        
        tracks = new AdvancedVector();
        tracksToDelete = new AdvancedVector();
        points = new AdvancedVector();
        pointsToDelete = new AdvancedVector();
        routes = new Vector<Route>();
        routesToDelete = new Vector<Route>();
        currentTrack = new Track();
    }
    
    /**
     * Creates a trip for a new recording: every sync and save bit is set so the whole trip counts
     * as unsent and unsaved, and the configured user becomes the owner.
     */
    public Trip(Activity activity) {
        
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        id = UNINITIALIZED;
        indexId = UNINITIALIZED;
        serverId = UNINITIALIZED;
        owningTeamServerId = UNINITIALIZED;
        setRevisionNumber(0);
        // The configured user id is read as a long and narrowed to int.
        setServerOwnerId((int) ConfigurationManager.userId.get());
        
        tracks = new AdvancedVector();
        tracksToDelete = new AdvancedVector();
        points = new AdvancedVector();
        pointsToDelete = new AdvancedVector();
        routes = new Vector<Route>();
        routesToDelete = new Vector<Route>();

        // The time source depends on the configured application name: one matching this constant
        // stores plain System.currentTimeMillis, any other stores the local time zone value from
        // DateTime.
        if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
            setTimeStamp(System.currentTimeMillis());
        }
        else {
            setTimeStamp( DateTime.getCurrentTimeInLocalTimeZone() );
        }
        
        // The current track gets the activity, but it is not yet part of tracks; newLap or
        // addTrack has to add it.
        currentTrack =  new Track(activity);
    
        DateTime dateTime = new DateTime();
        // The default name joins the activity name, the day of the month and the month text with
        // single spaces.
        String uname = activity.getName() + " " + dateTime.getDayOfMonth() + " " + dateTime.getMonth(false, true);
        
        // Passing true marks the name sync-dirty as well, so the default name is uploaded with the
        // trip.
        setName(uname, true);
        setActivity(activity);
    }    
    

    /**
     * Counts every child object: POIs, tracks, the size of each track, the current track when it
     * is not in tracks, routes and the size of each route. Example: 2 POIs, tracks of sizes 10 and
     * 5 that include the current track and one route of size 3 give 2 + 2 + 15 + 1 + 3 = 23.
     */
    public int getNestedObjectCount()
    {
    	int count = this.points.size();
    	count += this.tracks.size();
    	
    	for (int i=0; i<tracks.size(); i++)
    	{
    		Track t = (Track)tracks.elementAt(i);
    		count += t.size();
    	}
    	
    	//make sure we haven't counted the currentTrack twice
    	if (!this.tracks.contains(this.currentTrack))
    		count += this.currentTrack.size();
    	
    	count+=this.routes.size();
    	for (Route r : routes)
    		count += r.size();
        
        return count;
    }

    /**
     * Set the server team ID that this trip is part of.
     */
    public void setOwningTeamServerId(int teamServerId, boolean conditionallyAddToTeam)
    {
        // Only a conditional call that moves the trip to a real, different team sets the
        // pending-association flag: from -1 to 42 sets it, repeating 42 does not, and passing -1
        // never does. The team id itself is updated without marking any dirty bit.
        if(conditionallyAddToTeam)
        {
            //a new, initialized team id marks the trip as one that still has to be
            //associated with the team in the background.
            if(teamServerId != UNINITIALIZED && teamServerId != owningTeamServerId)
            {
                setFlag(Trip.FLAG_NEEDS_ASSOCIATED_WITH_TEAM, true);
            }
        }
        
        if(owningTeamServerId!=teamServerId)
        {
            owningTeamServerId = teamServerId;
        }
    }
    
    public void onAssociatedWithTeamSuccessfully()
    {
        //the trip has been successfully associated with the team. No need to keep this flag as true.
        setFlag(Trip.FLAG_NEEDS_ASSOCIATED_WITH_TEAM, false);
    }
    
    /**
     * @return true if the trip has a team and still needs to be associated with it. 
     */
    public boolean needsAssocatedWithTeam()
    {
        return ((owningTeamServerId != UNINITIALIZED ) && (getFlag(Trip.FLAG_NEEDS_ASSOCIATED_WITH_TEAM)));
    }
    /**
     * Return the team of the server that owns this trip.
     */
    public int getOwningTeamServerId() {
        return owningTeamServerId;
    }
    
    // Tells the trip that this is active
    public void setActive(boolean active){
    	this.active = active;
    }
    
    // Gets if this trip is active
    public boolean isActive(){
        return active;
    }
    
    public ReentrantReadWriteLock getLock()
    {
        return lock;
    }
    
    /**
     * Any read holds this thread has are released first, because a ReentrantReadWriteLock thread
     * that holds the read lock would block forever waiting for the write lock. Callers further up
     * the stack lose their read protection; their later readUnlock finds no hold and only logs a
     * warning.
     */
    public void writeLock() 
    {
        //release the read holds of this thread first, a read lock cannot be upgraded to a write lock
        while(lock.getReadHoldCount() > 0)
        {
           lock.readLock().unlock();
        }
        
        lock.writeLock().lock();
    }
    
    /**
     * Must be called by the thread that holds the write lock; the library throws
     * IllegalMonitorStateException otherwise.
     */
    public void writeUnlock() 
    {
        lock.writeLock().unlock();
    }
    
    /**
     * Reports a developer issue when the calling thread holds neither a read nor a write hold on
     * this trip.
     */
    private void isLockAcquiredOrWarn()
    {
        if (lock != null && lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0)
        {
            Debug.notifyDeveloperIssue("Trip","Unsafe operation! You should acquire a read or write lock on this trip before invoking this method.", false);
        }
    }
    
    /**
     * Acquires a read lock on this trip.
     * @return The current read hold count, to be passed to readUnlock.
     */
    public int readLock() 
    {
        int readHoldCount = -1;
        
        {
            //establish a read hold
            lock.readLock().lock();
            //record the current hold count for the pairing readUnlock
            readHoldCount = lock.getReadHoldCount();
        }
        return readHoldCount;
    }
    
    /**
     * @param pairingReadHoldCount 
     *        The read hold count returned by the pairing call to readLock.
     */
    public void readUnlock(int pairingReadHoldCount)
    {
        if (pairingReadHoldCount == UNINITIALIZED)
        {
            return;
        }
       
        {
            int currentReadHoldCount = lock.getReadHoldCount();
            if (currentReadHoldCount > 0)
            {
                //the current hold now equals the original hold count: unlock
                if (pairingReadHoldCount == currentReadHoldCount)
                {
                    lock.readLock().unlock(); 
                }
                else if (pairingReadHoldCount < currentReadHoldCount)
                {
                    Debug.notifyDeveloperIssue("Trip", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
                }
                else
                {
                    Debug.notifyDeveloperIssue("Trip", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
                }
            }
            else
            {
                // A current count of zero is the state left after writeLock released this thread's
                // read holds.
                Log.w("Trip","readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
            }
        }
    }
    
    /**
     * Marks this trip to be deleted.
     */
    public void setToDelete(boolean toDelete)
    {
    	int oldVal = this.flags.getIntegerValue();
        this.flags.setFlag(Trip.FLAG_TO_DELETE, toDelete);
    	if(oldVal != this.flags.getIntegerValue()){
    		saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
    	}
    }
    
    /** Check if this trip is marked for deletion. **/
    public boolean isToDelete()
    {
        return getFlag(Trip.FLAG_TO_DELETE);
    }
    
    public boolean isDeletedOnWeb() {
        return deletedOnWeb;
    }
    
    /** Marks the trip as "deleted on the web". 
     *  <b>Note: It won't get serialized!!</b>
    */
    public void setDeletedOnWeb(boolean deletedOnWeb) {
        this.deletedOnWeb = deletedOnWeb;
    }
    
    /**
     * The POI is matched by identity first and, failing that, by a real id (not -1). A match is
     * flagged, moved to pointsToDelete so a delta upload can send its deletion, and removed from
     * points; the return right after remove keeps the index loop from skipping elements. Without a
     * match nothing changes.
     */
    public void deletePoi(PointOfInterest poiToDelete) {
        int size = points.size();
        for (int i = 0; i < size; i++) {
            Object poi = points.get(i);
            if (poiToDelete == poi) {
                
                poiToDelete.setToDelete(true);
                pointsToDelete.add(poiToDelete);
                points.remove(i);
                return;
            }
        }        
        //fall back to matching by id
        size = points.size();
        for (int i = 0; i < size; i++) {
            PointOfInterest poi = (PointOfInterest)points.get(i);
            if (poiToDelete.getId() != -1) {
                if (poiToDelete.getId() == (poi).getId()) {
                   
                    poi.setToDelete(true);
                    pointsToDelete.add(poi);
                    points.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * A track with a real id is moved to tracksToDelete so its deletion can be uploaded; a track
     * with id -1 was never stored under an id and is simply removed. The trip totals are then
     * reduced by the track's own totals.
     */
    public void deleteTrack(Track trackToDelete) {
        if (trackToDelete.getId() != -1) {
            int size = tracks.size();
            for (int i = 0; i < size; i++) {
                Object track = tracks.get(i);
                if (trackToDelete == track) {
                    
                   trackToDelete.setToDelete(true);
                   tracksToDelete.add(trackToDelete);
                   tracks.remove(i);
                   break;
                }
            }        
            //fall back to matching by id
            size = tracks.size();
            for (int i = 0; i < size; i++) {
                Track track = (Track)tracks.get(i);
                if (trackToDelete.getId() == track.getId()) {
                   
                    track.setToDelete(true);
                    tracksToDelete.add(track);
                    tracks.remove(i);
                    break;
                }
            }            
        }
        else {
            tracks.remove(trackToDelete);
        }
        
        /*
         * Reduce the trip values by the values of the deleted track
         */
        double distanceToSubtract = trackToDelete.getDistance();
        final int activeTimeToSubtract = trackToDelete.getActiveTime();
        final int timeToSubtract = trackToDelete.getTotalTime();
        final int calToSubtract = trackToDelete.getCalories();
        final int uccntToSubtract = trackToDelete.getUnaccountedTime();
        
        if (distanceToSubtract > 0) {
            if (getTotalDistance() - distanceToSubtract < 0) {
            }
            setTotalDistance(getTotalDistance() - distanceToSubtract);
            setSyncDirtyFlag(FLAG_DIRTY_TOTAL_DISTANCE, true);
        }
                
        // Time and calorie totals are clamped at zero: a totalTime of 3000 minus a track time of
        // 3600 becomes 0. The active time changes without any dirty bit, the others mark both save
        // and sync bits.
        if (activeTimeToSubtract > 0) {
            int at = activeTime - activeTimeToSubtract;
            if (at < 0) {
                at = 0;
            }
            setActiveTime(at);
        }
        
        if (timeToSubtract > 0) {
            int tt = totalTime - timeToSubtract;
            if (tt < 0) {
                tt = 0;
            }
            setTotalTime(tt);
            setSyncDirtyFlag(FLAG_DIRTY_TOTAL_TIME, true);
        }
        
        if (calToSubtract > 0) {
            int c = calories - calToSubtract;
            if (c < 0) {
                c = 0;
            }
            setCalories(c);
            setSyncDirtyFlag(FLAG_DIRTY_CAL, true);
        }
        
        if (uccntToSubtract > 0) {
            int ut = unaccountedTime - uccntToSubtract;
            if (ut < 0) {
                ut = 0;
            }
            setUnaccountedTime(ut);
            setSyncDirtyFlag(FLAG_DIRTY_UNCCNT_TIME, true);
        }
    }

    /**
     * Same matching rules as deletePoi: identity first, then a real id, and the matching route is
     * moved to routesToDelete.
     */
    public void deleteRoute(Route routeToDelete) {
        int size = routes.size();
        for (int i = 0; i < size; i++) {
            Route route = routes.get(i);
            if (routeToDelete == route) {
                
                routeToDelete.setToDelete(true);
                routesToDelete.add(routeToDelete);
                routes.remove(i);
                return;
            }
        }
        size = routes.size();
        //fall back to matching by id
        for (int i = 0; i < size; i++) {
            Route route = routes.get(i);
            if (routeToDelete.getId() != -1) {
                if (routeToDelete.getId() == route.getId()) {
                    
                    route.setToDelete(true);
                    routesToDelete.add(route);
                    routes.remove(i);
                    return;
                }
            }
        }        
    }

    public long getTimeStamp() {
        return timestamp;
    }
    
    /**
     * The needsSaving methods each report one bit of saveDirtyFlags so a storage layer can write
     * only changed fields; the bits stay set until onSavedToLocalStorage or
     * onInflatedFromLocalStorage clears them all.
     */
    public boolean needsSavingTimestamp()
    {
        return this.saveDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP);
    }
    
    public long getUpdateTimestamp() {
        return this.updateTimestamp;
    }
    
    /**
     * Stored without marking any dirty bit, so a change alone does not make
     * needsSavingToLocalStorage true.
     */
    public void setUpdateTimestamp(long updStamp) {
        this.updateTimestamp = updStamp;
    }
    
    /**
     * Marks the save bit only when the value differs, so storing the same timestamp again costs no
     * save.
     */
    public void setTimeStamp(long timestamp) {
        {
            if (this.timestamp != timestamp)
            {
            	this.timestamp = timestamp;
                saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_TIMESTAMP, true);
            }
        }
    }

    public int getId() {
        return this.id;
    }
    
    /**
     * setId and setIndexId mark no dirty bit; these ids are assigned by the storage side rather
     * than edited.
     */
    public void setId(int id) {
        this.id = id ;
    }
    
    public int getProductId() {
        return this.productId;
    }
    
    public boolean needsSavingProductId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_PRODUCT_ID);
    }
    
    /**
     * Like the other tracked setters, the save bit is set only on a real change.
     */
    public void setProductId(int productId) {
        {
            if (this.productId != productId) {
                this.productId = productId;
                saveDirtyFlags.setFlag(FLAG_DIRTY_PRODUCT_ID, true);
            }
        }
    }

    public int getIndexId() {
        return this.indexId;
    }
    
    public void setIndexId(int id) {
        indexId = id ;
    }
    
    public int getServerId() {
        return this.serverId;
    }
    
    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }    

    /**
     * Marks only the save bit; whether the id reaches the server is decided in serialize by its
     * sign, not by a sync bit.
     */
    public void setServerId(int serverId) {
        {
            if (this.serverId != serverId) {
                this.serverId = serverId;
                saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
            }
        }
    }

    public int getServerOwnerId() {
        return serverOwnerId;
    }
    
    public void setRevisionNumber(int revisionNumber) {
        {
            if (this.revisionNumber != revisionNumber) {
                this.revisionNumber = revisionNumber;
                saveDirtyFlags.setFlag(FLAG_DIRTY_REVISION_NUM, true);
            }
        }
    }
    
    public boolean needsSavingRevisionNum() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_REVISION_NUM);
    }
    
    /**
     * Marks the save bit on every call, since the value always changes.
     */
    public void incrementRevisionNumByOne() {
        revisionNumber++;
        saveDirtyFlags.setFlag(FLAG_DIRTY_REVISION_NUM, true);
    }
    
    public int getRevisionNumber() {
        return this.revisionNumber;
    }
    
    public boolean needsSavingServerOwnerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_OWNER_ID);
    }    
    
    /**
     * Keeps FLAG_OWNED_BY_ANONYMOUS in step with the owner: set while the owner is UNINITIALIZED,
     * cleared for any real user id. Through setFlag that can also mark FLAG_DIRTY_FLAGS even when
     * the owner id itself did not change.
     */
    public void setServerOwnerId(int userId) {
            if(this.serverOwnerId!=userId){
                this.serverOwnerId = userId;
                saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_OWNER_ID, true);
            }
            //set FLAG_OWNED_BY_ANONYMOUS
            if(this.serverOwnerId == UNINITIALIZED){
                setFlag(Trip.FLAG_OWNED_BY_ANONYMOUS, true);
            }
            else{
                setFlag(Trip.FLAG_OWNED_BY_ANONYMOUS, false);
            }
    }
    
    /**
     * Checks whether one of the internal flags (out of 32) is set
     * @param flag one of the FLAG_ attributes, e.g.
     * <ul>
     * <li>FLAG_UPLOADED</li>
     * <li>FLAG_MEDIA_UPLOADED</li>
     * <li>FLAG_SHARED_TWITTER</li>
     * <li>FLAG_SHARE_TWITTER</li>
     * <li>FLAG_SHARE_NET</li>
     * <li>FLAG_SHARE_FB</li>
     * <li>FLAG_SHARE_TRIP</li>
     * <li>FLAG_RACE_TRIP</li>
     * </ul>
     * @return true if the specified flag was set
     */
    public boolean getFlag(int flag)
    {
        return this.flags.getFlag(flag);
    }
    
    public boolean needsSavingFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_FLAGS);
    }
    
    /**
     * Sets an internal flag. 32 different binary single bit flags can be stored.
     * @param flagToSet See above for possible flags
     * @param value the new state of the flag
     */
    public void setFlag(int flagToSet, boolean value) {
    	int oldVal = this.flags.getIntegerValue();
        this.flags.setFlag(flagToSet, value);
    	if(oldVal != this.flags.getIntegerValue()){
    		saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
    	}
    }

    /**
     * Replaces the Flags object instead of mutating it, so a holder of the old object no longer
     * sees updates; the null check covers a call before the field is assigned.
     */
    public void setFlags(int flagBits) 
    {
        Flags oldFlags = flags;
        this.flags = new Flags(flagBits);
        if (oldFlags == null || oldFlags.getIntegerValue() != flagBits)
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
        }
    }

    /**
     * Return all flags as a integer value for lightweight serialization/export
     * @see Flags
     * @return A 32 bit integer containing all flags
     */
    public int getFlags()
    {
        return this.flags.getIntegerValue();
    }

    /**
     * The sync bits are persisted locally themselves, so replacing them with a different value
     * marks FLAG_DIRTY_TO_SYNC_FLAGS; setting 0 after an upload is such a change.
     */
    public void setSyncDirtyFlags(int flagBits)
    {
        Flags oldFlags = syncDirtyFlags;
        syncDirtyFlags = new Flags(flagBits);
        if (oldFlags == null || oldFlags.getIntegerValue() != flagBits)
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_SYNC_FLAGS, true);
        }
    }

    /**
     * Passing false clears the bit; both directions mark the save bit only when the integer
     * actually changes.
     */
    public void setSyncDirtyFlag(int flag, boolean dirty) 
    {
        int oldFlags = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(flag, dirty);
        if (oldFlags != syncDirtyFlags.getIntegerValue())
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_SYNC_FLAGS, true);
        }
    }
       
    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_SYNC_FLAGS);
    }
    
    /**
     * Flag bits used to indicate which trip fields need syncing.
     */
    public int getSyncDirtyFlags()
    {
        return this.syncDirtyFlags.getIntegerValue();
    }
    
    /**
     * @returns true if this trip should write itself out to local flash storage.
     */
    public boolean needsSavingToLocalStorage()
    {
        return (saveDirtyFlags.getIntegerValue() != 0);
    }
    
    /**
     * Replaces the save bits with zero; a later setter call sets its bit again, so the trip only
     * counts as saved until the next real change.
     */
    public void onSavedToLocalStorage()
    {
        saveDirtyFlags = new Flags(0);
    }
    
    /**
     * Setters called during deserialization mark save bits, so a trip just read from storage would
     * otherwise look unsaved.
     */
    public void onInflatedFromLocalStorage()
    {
        saveDirtyFlags = new Flags(0);
    }
    

    /******************* NAME DESCRIPTION ****************/
    @Override
    public String getName() {
        return this.name;
    }
    
    public boolean needsSavingName() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_NAME);
    }
    
    /**
     * Compares references first and then equals, which covers null on both sides: null to "A" and
     * "A" to null both store and mark, while "A" to an equal "A" does neither.
     */
    @Override
    public void setName(String name) {
        if (this.name != name) {
            if (this.name == null || !this.name.equals(name)) {
                this.name = name;
                saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_NAME, true);
            }
        }
    }

    /**
     * 
     * @param name The new name
     * @param isSyncDirty true if this operation also should mark that the name
     * has changed and needs syncing
     */
    public void setName(String name, boolean isSyncDirty) 
    {
        setName(name);
        setSyncDirtyFlag(FLAG_DIRTY_NAME, isSyncDirty);
    }
    
    public String getSummary() {
        return this.summary;
    }
    
    public boolean needsSavingSummary() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SUMMARY);
    }
    
    /**
     * Same comparison rules as setName.
     */
    public void setSummary(String summary) {
        if (this.summary != summary) {
            if (this.summary == null || !this.summary.equals(summary)) {
                this.summary = summary;
                saveDirtyFlags.setFlag(FLAG_DIRTY_SUMMARY, true);
            }
        }
    }
    
    public void setSummary(String summary, boolean isDirty) {
        setSummary(summary);
        setSyncDirtyFlag(FLAG_DIRTY_SUMMARY, isDirty);
    }
    
    public Activity getActivity() {
        return activity;
    }
    
    public boolean needsSavingActivityId() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_ACTIVITY);
    }
    
    /**
     * Sets the internal activity object that specifies what this trip is about
     * @see Activity for a list of available activities
     */
    public void setActivity(Activity atvt) {
        Activity oldAtvt = this.activity;
        this.activity = atvt;
        if (this.activity != oldAtvt) {
            if (oldAtvt == null || activity == null || oldAtvt.getId() != activity.getId()) {
                saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_ACTIVITY, true);
            }
        }
    }
    
    // WARNING: Accessing tracks should be done together
    // with readLock(), use findTrackWithId to access individual entries.
    public AdvancedVector getTracks() {
        return tracks;
    }
     
    /**
     * Return the vector of Tracks marked for deletion
     * @return extracted list of items marked for deletion
     */
    public AdvancedVector getToDeleteTracks() {
        return tracksToDelete;
    }
    
    /**
     * Try to resolve a tracks id to an actual track within 
     * this trip object
     * @param theId
     * @return the track or null if not found
     */
    public Track findTrackWithId(int theId)
    {
        if (theId != Trip.UNINITIALIZED)
        {
            int size = tracks.size();
            for (int i = 0; i < size; ++i)
            {
                Track track = (Track)tracks.elementAt(i);
                if (theId == track.getId())
                {
                    return track;
                }
            }
        }
        
        //resolve tracks marked as "to be deleted" too.
        if (theId != Trip.UNINITIALIZED)
        {
            int size = tracksToDelete.size();
            for (int i = 0; i < size; ++i)
            {
                Track track = (Track)tracksToDelete.elementAt(i);
                if (theId == track.getId())
                {
                    return track;
                }
            }
        }
        
        return null;
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }
    
    /**
     * The new track is not added to tracks here; the save counter restarts from zero.
     */
    public void setCurrentTrack(Track aTrack) 
    {
        this.currentTrack = aTrack;
        lastSavedPointCount = 0;
    }
    
    public GpsPosition getCurrentPosition() {
        return currentPosition;
    }
    
    public void setCurrentPosition(GpsPosition position) {
        this.currentPosition = position;
    }    

    /**
     * @return true if the trip's metadata has been uploaded or the full trip data
     */
    public boolean isUploaded() {
        return getFlag(Trip.FLAG_UPLOADED);
    }
    
    /**
     * Returns true only when the trip has a server id and at least one POI with media still lacks
     * a server id on the POI or on its media. When all such POIs are uploaded, the result comes
     * from bit FLAG_DIRTY_FLAGS of the sync-dirty flags.
     */
    public boolean isPartiallyUploaded()
    {
        boolean uploaded = false;

        if (this.serverId > 0) 
        {
            //check that the points with media have been uploaded as well
            Vector points= this.getPoints();
            for (int i = 0; i < points.size(); i++)
            {
                PointOfInterest temp = (PointOfInterest)points.elementAt(i);
                Media f = temp.getMedia();
                if (f!=null)
                {
                    int poiId = temp.getServerId();
                    int mediaId = f.getServerId();
                    // A POI whose own server id is 12 but whose media still has server id 0 is not
                    // ready and ends the loop with true.
                    boolean isPoiReady = ((poiId > 0) && (mediaId > 0));
                    if (!isPoiReady)
                    {
                        uploaded = true;
                        break;
                    }
                }
            }
            if (uploaded==false)
            {
                return syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_FLAGS);
            }
        }
        return uploaded;

    }
    
    /**
     * Builds the union of the track extents, the route extents and a box around all non-null POIs;
     * the result is null when there are none of these.
     */
    public GeoRegion getExtents() {
        GeoRegion theRegion = null;
        for (int i = 0; i < tracks.size(); i++) {
            if (theRegion == null) {
                theRegion = ((Track)tracks.elementAt(i)).getExtents();
            }
            else {
                theRegion.expand(((Track)tracks.elementAt(i)).getExtents());
            }
        }
        
        for (Route r : routes) {
            if (theRegion == null) {
                theRegion = r.getExtents();
            }
            else {
                theRegion.expand(r.getExtents());
            }
        }
        
        boolean initialPosition = true;
        double minLat = 0, maxLat = 0, minLong = 0, maxLong = 0;
        boolean changed = false;
        for (int i = 0; i < points.size(); i++) {
            PointOfInterest point = (PointOfInterest)points.elementAt(i);
            if (point == null) {
                continue;
            }
            
            if (initialPosition == true) {
                initialPosition = false;
                minLat = maxLat = point.getLatitude();
                minLong = maxLong = point.getLongitude();
            }
            else {
                if (point.getLatitude() < minLat) {
                    minLat = point.getLatitude();
                }
                if (point.getLatitude() > maxLat) {
                    maxLat = point.getLatitude();
                }
                if (point.getLongitude() < minLong) {
                    minLong = point.getLongitude();
                }
                if (point.getLongitude() > maxLong) {
                    maxLong = point.getLongitude();
                }
            }

            changed = true;
        }
        if (changed) {
            if (theRegion == null) {
                // GeoRegion takes the bounds in the order max latitude, min latitude, max
                // longitude, min longitude.
                theRegion = new GeoRegion(maxLat, minLat, maxLong, minLong);
            }
            else {
                theRegion.expand(new GeoRegion(maxLat, minLat, maxLong, minLong));
            }
        }
        
        return theRegion;
    }
    
    /**
     * Adds a start or continue POI at the given position
     * @param position The position of the POI
     */
    public void addPoi(GpsPosition position) {
        String poiName = "Start";
        String poiDesc = "Start of " + activity.getName();
        // totalTimeBeforeContinue is set by continueRecording and reset by stop; with three tracks
        // a continuation POI is named "Continue in Lap 3".
        if (totalTimeBeforeContinue > 0) {
            poiName = "Continue in Lap " + (getTracks().size());
            poiDesc = "Continue " + activity.getName();

        }
        GpsFixData fix = position.getGpsFixData();
       
        PointOfInterest poi =new PointOfInterest(fix.getLatitude(), fix.getLongitude());
        
        // The altitude is copied only when the new POI reports altitude as available.
        if (poi.isAltitudeAvailable()) {
            poi.setAltitude(fix.getAltitude());
        }
        
        poi.setTimestamp(fix.getSystemTimestamp());
        poi.setName(poiName);
        poi.setDescription(poiDesc);
        // Each added POI gets the next order value, so start and continue markers sort after the
        // POIs already in the trip.
        poi.setOrderInTrip(getAndIncrementNextPoiOrder());
        addPOI = false;
        points.addElement(poi);
    }
    
    
    /**
     * Queued GPS status changes are added first, each as a clone of the given
     * position carrying the status type and timestamp, then the given position
     * itself. Afterwards, the queue is emptied.
     * @param aPosition
     */
    public void addCurrentPosition(GpsPosition aPosition) {
    
        for (int i = 0; i < statusQueue.size(); i++) {
            GpsPosition position = statusQueue.elementAt(i);
            // Each queued status becomes its own cloned fix at the new fix's coordinates, carrying
            // the queued type and timestamp, so the status sits on the track at the place where
            // the next fix was taken.
            GpsPosition newPosition = new GpsPosition(GpsFixData.clone(aPosition.getGpsFixData()));
            newPosition.setType(position.getType());
            newPosition.getGpsFixData().setSystemTimestamp(position.getGpsFixData().getSystemTimestamp());
            addPosition(newPosition);
        }
        
        statusQueue.removeAllElements();
        addPosition(aPosition);
        // The start or continue POI is placed at the position that was just added.
        if (addPOI) {
            addPoi(aPosition);
        }
    }
    
       
    /**
     * Takes a GPS Position and stores it to the trip.
     */
    private void addPosition(GpsPosition aPosition) {

        //after a resume, the new position is not connected to the one before the pause
        if (wasResumed)
        {
            wasResumed = false;
            currentPosition = null;
        }

        // BAD_FIX is compared by reference; legs are measured only from a usable previous fix and
        // only for positions of type 1, 2 or 4.
        if (currentPosition != null && (currentPosition.getGpsFixData() != GpsFixData.BAD_FIX)){
            
            if ((aPosition.getType() == 1)
                    || (aPosition.getType() == 2)
                    || aPosition.getType() == 4) {

                updateDistance(aPosition);
                
                // lastElement throws NoSuchElementException on an empty track; the exception is
                // caught so the position is still stored without an elevation update.
                try
                {
                    //update elevation
                    updateElevation(aPosition, currentTrack.getPositions().lastElement());
                }
                catch(NoSuchElementException nse)
                {
                } 
                catch(Throwable t)
                {
                }
            } 
        }
        
		// Runs for every position, also the first and those of other types.
		if (aPosition.getGpsFixData().getSpeed() > this.maxSpeed) {
			this.maxSpeed = aPosition.getGpsFixData().getSpeed();
		}
        
        // Each stored position carries the cumulative distance and total time at the moment it was
        // added.
        aPosition.setDistance(totalDistance);
        aPosition.setTime(getTotalTime());
        
        if (currentTrack.getPositions().size() > 0)
        {
            GpsPosition prevPosition = null;
            try
            {
                prevPosition = currentTrack.getPositions().lastElement();
                
            }
            catch(NoSuchElementException nse)
            {
            } 
            catch(Throwable t)
            {
            }

            if (prevPosition != null)
            {
                long timestamp = aPosition.getGpsFixData().getSystemTimestamp();
                long prevTimestamp = prevPosition.getGpsFixData().getSystemTimestamp();
                // Timestamps are in milliseconds and the division truncates: fixes 2500 ms apart
                // give a delta of 2 seconds.
                int delta = (int)((timestamp - prevTimestamp) / 1000);	
                updateTripTimeValues(aPosition.getType(), delta);
                currentTrack.updateTrackTimeValues(aPosition.getType(), delta);
              
                // Refreshes the TripFieldManager fields after every time update.
                updateFields(this);
            }
        }
        
        // Add the point to the current track
        currentTrack.addPosition(aPosition, true, true, true);
        // Updated after the add so the next leg is measured from this position.
        currentPosition = aPosition;
        
        // The first position of the first track starts a background save, so a new recording is
        // stored as soon as it has data.
        if (tracks.size() == 1 && currentTrack.getPositions().size() == 1)
        {
            Debug.debugWrite("addPosition saving as tracks.size=" + tracks.size() + " and currentTrack.getPositions().size()=  " + currentTrack.getPositions().size());
            saveAsync(new TripSaveListener() {
                @Override
                public void saveComplete() {
                }
                @Override
                public void saveFailed() {
                }
            });
        }
    }
    
    
    /**
     * Holds the specified state, timestamp pair inside the trip
     * until the next actual position arrives.
     * @param state the position type
     * @param ts GPS Fix system time stamp
     */
    public void addToStatusQueue(int state, long ts) 
    {
        GpsPosition position = new GpsPosition(GpsFixData.clone(GpsFixData.BAD_FIX));
        position.setType(state);
        position.getGpsFixData().setSystemTimestamp(ts);
        statusQueue.addElement(position);
    }
    
    
    /**
     * Updates the distance measures with the distance between 
     * the given position and the current position
     * @param newPosition
     */
    private void updateDistance(GpsPosition newPosition) {
        
        
        double currentDistance = GeodeticUtil.getAccurateDistance(currentPosition.getGpsFixData(), newPosition.getGpsFixData());   
        totalDistance += currentDistance;
      
        if(currentDistance != 0){
        	saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_DISTANCE, true);
        }
        currentTrack.updateDistance(currentDistance);
        if (newPosition.getType() == 1) {
        	if(currentDistance != 0){
            	activeDistance += currentDistance;
            	saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST, true);
            }
            currentTrack.updateActiveDistance(currentDistance);
        }
        
    }

    /**
     * Updates the elevation gain and loss. To ignore small GPS elevation
     * jitter, small elevation changes are ignored.
     * @param newPosition
     * @param oldPosition
     */
    private void updateElevation(GpsPosition newPosition, GpsPosition oldPosition) {

        final int ELEVATION_THRESHOLD = 10; //m
        
        float newAltitude = newPosition.getGpsFixData().getAltitude();
        // A reference of 0 counts as unset and is seeded from the previous stored position, so an
        // accepted altitude of exactly 0 is replaced the same way.
        if(prevElevation==0)
            prevElevation=oldPosition.getGpsFixData().getAltitude();
        float delta = newPosition.getGpsFixData().getAltitude() - prevElevation;
        
        //consider the elevation only if its more than gps altitude error threshold m
        if (delta >= ELEVATION_THRESHOLD) {
            //elevation up
        	if(delta != 0){
            	elevationGain += delta;
            	saveDirtyFlags.setFlag(FLAG_DIRTY_ELEV_GAIN, true);
            }
            prevElevation = newAltitude; 
        }
        else if (delta <= (-1) * ELEVATION_THRESHOLD) {
            //down 
        	if(delta != 0){
            	elevationLoss += (-1) * delta;
            	saveDirtyFlags.setFlag(FLAG_DIRTY_ELEV_LOSS, true);
            }
            prevElevation = newAltitude; 
        }
    }
    
    /**
     * Stores a position with the distance it would have, without changing any trip total or
     * currentPosition; currentPosition must not be null.
     */
    public void addRedundantPosition(GpsPosition aPosition) {
        double currentDistance = GeodeticUtil.getAccurateDistance(currentPosition.getGpsFixData(), aPosition.getGpsFixData());                        
        aPosition.setDistance(totalDistance + currentDistance);
        aPosition.setTime(getTotalTime());
        currentTrack.addPosition(aPosition, true);
    }
    
    
    /**
     * Replaces the last redundant point of the current track; the track returns the previous
     * timestamp or -1 when there is none. After a resume the delta counts as normal time; while
     * resting it only sets currentRestingTime, so a point 40 s after the previous one makes
     * getRestingTime return the stored resting time plus 40.
     */
    public void updateRedundantPoint(GpsPosition aPosition, boolean resume, boolean resting) {
        
        // previous position can be a redundant point
        if (currentTrack != null) {
            
            double currentDistance = GeodeticUtil.getAccurateDistance(currentPosition.getGpsFixData(), aPosition.getGpsFixData());               
            aPosition.setDistance(totalDistance + currentDistance);
            aPosition.setTime(getTotalTime());
            long prevTimestamp = currentTrack.updateRedundantPoint(aPosition);
            if (prevTimestamp != -1) {
                long timestamp = aPosition.getGpsFixData().getSystemTimestamp();
                int delta = (int)((timestamp - prevTimestamp) / 1000);                                
                if (resume) {
                    updateTripTimeValues(aPosition.getType(), delta);
                    currentTrack.updateTrackTimeValues(aPosition.getType(), delta);
                    updateFields(this);
                }
                else if (resting) {
                	if(currentRestingTime != delta){
                		currentRestingTime = delta;
                		saveDirtyFlags.setFlag(FLAG_DIRTY_REST_TIME, true);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the delta to the total matching the position type: 1 to active time, 2 to resting time,
     * 4 to unaccounted time; other types change nothing.
     */
    private void updateTripTimeValues(int type, long delta) {
        
        if (type == 1) {
            activeTime += delta;
        }
        else if (type == 2) {
        	if(delta != 0){
        		restingTime += delta;
        		saveDirtyFlags.setFlag(FLAG_DIRTY_REST_TIME, true);
            }
            // Resting time is now in the stored total, so the running stretch starts again from
            // zero.
            currentRestingTime = 0;
        }
        else if (type == 4) {
            if(delta != 0)
            {
                unaccountedTime += delta;
                saveDirtyFlags.setFlag(FLAG_DIRTY_UNCCNT_TIME, true);
            }
        }
    }

    /**
     * Searches the live routes first and then those marked for deletion; UNINITIALIZED never
     * matches.
     */
    public Route findRouteWithId(int theId)
    {
        Route r = null;
        if (theId != Trip.UNINITIALIZED)
        {
            int size = routes.size();
            for (int i = 0; i < size; ++i)
            {
                r = routes.elementAt(i);
                if (theId == r.getId())
                {
                    return r;
                }
            }
        }
        //check the routes marked for deletion too
        if (theId != Trip.UNINITIALIZED)
        {
            int size = routesToDelete.size();
            for (int i = 0; i < size; ++i)
            {
                r = routesToDelete.elementAt(i);
                if (theId == r.getId())
                {
                    return r;
                }
            }
        }
        return null;
    }
    
    public Vector<Route> getToDeleteRoutes() {
        return routesToDelete;
    }
    
    public Vector<Route> getRoutes() {
        return routes;
    }
    
    /**
     * Routes are appended in the given order without any duplicate check.
     */
    public void addRoutes(Vector<Route> rs) {
        for (Route r : rs) {
            addRoute(r);    
        }
    }
    
    public void addRoute(Route r) {
        routes.addElement(r);
    }
    
    public void addToDeleteRoute(Route route) {
        routesToDelete.addElement(route);
    }

    /**
     * Adds to the last route; with no routes Vector.lastElement throws NoSuchElementException.
     */
    public void addRoutePoint(RoutePoint pt) {
        Route r = routes.lastElement();
        r.addRoutePoint(pt);        
    }

    /**
     * Routes with a real id are marked invalid so removeInvalidRoutes can drop those not marked
     * valid again in between; routes with id -1 are never marked and so survive.
     */
    public void invalidateRoutes() {
        for (int i = 0; i < routes.size(); i++) {
            Route r = routes.elementAt(i);
            if (r.getId() != -1) {
                r.setValid(false);
            }
            
        }        
        for (int i = 0; i < routes.size(); i++) {
            Route r = routes.elementAt(i);
            if (r.getId() != -1) {
                r.setValid(false);
            }
        }
    }
    
    /**
     * Iterator.remove keeps the iteration consistent while elements are dropped from both lists.
     */
    public void removeInvalidRoutes() {
        Iterator i = routes.iterator();
        while (i.hasNext()) {
            Route r = (Route)i.next();
            if (!r.isValid()) {
                i.remove();
            }
        }
        
        i = routesToDelete.iterator();
        while (i.hasNext()) {
            Route r = (Route)i.next();
            if (!r.isValid()) {
                i.remove();
            }
        }
    }
    
    /**
     * Same invalidate step for POIs, covering both the live list and pointsToDelete.
     */
    public void invalidatePois() {
        for (int i = 0; i < points.size(); i++) {
            PointOfInterest p = (PointOfInterest)points.elementAt(i);
            if (p.getId() != -1) {
                p.setValid(false);
            }
            
        }        
        for (int i = 0; i < pointsToDelete.size(); i++) {
            PointOfInterest p = (PointOfInterest)pointsToDelete.elementAt(i);
            if (p.getId() != -1) {
                p.setValid(false);
            }
        }
    }
    
    /**
     * Drops every POI still marked invalid from both lists.
     */
    public void removeInvalidPois() {
        Iterator i = points.iterator();
        while (i.hasNext()) {
            PointOfInterest p = (PointOfInterest)i.next();
            if (!p.isValid()) {
                i.remove();
            }
        }
        
        i = pointsToDelete.iterator();
        while (i.hasNext()) {
            PointOfInterest p = (PointOfInterest)i.next();
            if (!p.isValid()) {
                i.remove();
            }
        }
    }    
    
    /**
     * Same invalidate step for tracks, covering both the live list and tracksToDelete.
     */
    public void invalidateTracks() {
        for (int i = 0; i < tracks.size(); i++) {
            Track trk = (Track)tracks.elementAt(i);
            if (trk.getId() != -1) {
                trk.setValid(false);
            }
            
        }        
        for (int i = 0; i < tracksToDelete.size(); i++) {
            Track trk = (Track)tracksToDelete.elementAt(i);
            if (trk.getId() != -1) {
                trk.setValid(false);
            }
        }
    }
    
    /**
     * Drops every track still marked invalid from both lists.
     */
    public void removeInvalidTracks() {
        Iterator i = tracks.iterator();
        while (i.hasNext()) {
            Track trk = (Track)i.next();
            if (!trk.isValid()) {
                i.remove();
            }
        }
        
        i = tracksToDelete.iterator();
        while (i.hasNext()) {
            Track trk = (Track)i.next();
            if (!trk.isValid()) {
                i.remove();
            }
        }
    }    

    /**
     * Returns how many laps the user conducted in the trip
     * @return The number of tracks of this trip
     */
    public int getLapCount() {
        return tracks.size();
    }

    /**
     * Adds a track, optionally making it the current track
     */
    public void addTrack(Track track, boolean currentTrackFalse) {
        if (currentTrackFalse) {
            this.currentTrack = track;
            lastSavedPointCount = 0;
        }
        tracks.addElement(track);
    }
    
    /**
     * Only the distance is added to the trip totals; time and calories are left as they are.
     */
    public void addTrackAndUpdateStats(Track track, boolean currentTrackFalse) {
        
        addTrack(track, currentTrackFalse);
        
        if (track.getDistance() != 0.0) {
            setTotalDistance(totalDistance + track.getDistance());
        }
    }
    
    public void addToDeleteTrack(Track track) {
        tracksToDelete.addElement(track);
    }

    /**
     * Creates a new lap
     */
    public void newLap() {
        currentTrack.stop();
        currentTrack.setZoomLevels();
        currentTrack.setPointReductionApplied(true);
        saveAsync();
        currentTrack = new Track(activity);
        lastSavedPointCount = 0;
        // The new lap starts timing right away only while the trip is running and not paused;
        // otherwise resume starts it.
        if(isStarted() && !isPaused)
        	currentTrack.start(getCurrentTime());
        tracks.addElement(currentTrack);

        // Lap naming depends on the application type: type 1 uses a numbered lap string, type 2 a
        // unique track name, and any other type leaves the name unset.
        if ( ConfigurationManager.appType.get() == 1L) {
            currentTrack.setName(ResourceManager.getString("lap") + " " + tracks.size());
        }
        else if(ConfigurationManager.appType.get() == 2L) {
            currentTrack.setName(getNextDefaultTrackName());
        }
    }
    
    /**
     * Builds names from an optional prefix, the track format string and a counter that starts at
     * the number of tracks and rises until no track has that name. With an empty prefix, format F,
     * three tracks and one already named F 3, the result is F 4.
     */
    private String getNextDefaultTrackName()
    {
        String trackNameFormat = ResourceManager.getString("track");
        int postFix = tracks.size();
        String objectPrefix = ConfigurationManager.objectPrefix.get();
        String name;
        do {
            name = objectPrefix + (objectPrefix.length() > 0 ? " - " : "") + trackNameFormat + " " + postFix; 
            // A configured server URL containing vdev adds an extra suffix to each candidate
            // before the duplicate check.
            if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
                name += " Android";
            }
            postFix += 1;
        } while (hasTrackWithSameName(name));

        return name;
    }

    /**
     * Stored names are trimmed and compared without regard to case.
     */
    private boolean hasTrackWithSameName(String name) {
        for (int i = 0; i < tracks.size(); i++) {
            Track trk = (Track)tracks.elementAt(i);
            if (trk.getName() != null) {
                if (trk.getName().trim().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Return the split time [secs] of the given track:
     * the total time of this track and all tracks before it.
     * @return the split time
     */
    public int getSplitTime(Track currentTrack) {
        int toReturn = 0;

        int indexOfTrack = tracks.indexOf(currentTrack);
        if (indexOfTrack != -1) {
            for (int i = indexOfTrack; i >= 0; i--) {
                Track track = (Track)tracks.elementAt(i);
                toReturn += track.getTotalTime();
            }
        }
        
        return toReturn;
    }    
    
    public boolean isStarted() {
        return isTripStarted;
    }
    
    public boolean isStopped() {
        return isStopped;
    }
    
    /**
     * Begins a fresh recording run: the existing total time is kept as the base for
     * calculateTotalTime and the current track starts timing.
     */
    public void start() {
   
        initialTotalTime = getTotalTime();
        tripStartTime = System.currentTimeMillis();
        isStopped = false;
        isTripStarted = true;
        // getCurrentTime here is the new tripStartTime plus whatever tripTimer still holds, which
        // is 0 after stop.
        currentTrack.start(getCurrentTime());
        if (activity instanceof NavigationActivity) {
            addPOI = true;
        }
    }

    /**
     * Resumes recording of an existing trip; the continue POI is requested only for navigation
     * activities when addPOI is true.
     */
    public void continueRecording(boolean addPOI) {
        isStopped = false;
        isTripStarted = true;
        this.totalTimeBeforeContinue = getTotalTime();
        currentTrack.continueRecording(getCurrentTime());
        if (activity instanceof NavigationActivity && addPOI == true) {
            this.addPOI = true;
        }
        // Clearing the uploaded bit means new data counts as not uploaded; serialize still sends
        // only changed fields while the trip has a server id.
        setFlag(FLAG_UPLOADED, false);
    }

    /**
     * Replaces the current track without adding it to tracks.
     */
    public void createTrack(){
        currentTrack =  new Track(activity);
        lastSavedPointCount = 0;
    }

    
    /**
     * Pause length is measured from the current trip time by updateTripTime; wasResumed is cleared
     * so a leftover resume does not drop the next position's base.
     */
    public void pause() {
        isPaused = true;
        currentPausedTime = 0;
        pausedStartTime = getCurrentTime();
        wasResumed = false;
        currentTrack.pause();
    }
    
    /**
     * previousPausedTime restarts at 0 for the next pause; the current track is started if it was
     * created after the trip start and resumed otherwise.
     */
    public void resume() {
        isPaused = false;
        wasResumed = true;
        previousPausedTime = 0;
        //The case when a new track was created after the trip was started
        if(!currentTrack.isStarted()){
        	currentTrack.start(getCurrentTime());
        }
        else{
        	currentTrack.resume();
        }
    }
    
    /**
     * Clears the run state so a later start or continueRecording begins from zero timers; any
     * throwable from the track is swallowed.
     */
    public void stop() {
        try {
            isStopped = true;
            currentTrack.stop();
            tripStartTime = 0;
            totalTimeBeforeContinue = 0;
            addPOI = false;
            tripTimer = 0;
        } catch(Throwable t) {

        }
    }
    
    /**
     * Returns the current partial lap time, in secs
     */
    public int getCurrentLapTime() {
        return currentTrack.getTotalTime();
    }
    
    /**
     * Returns the second-to-last track's value, which is the previous lap only while the current
     * track is the last element of tracks; with one track or none it is 0.
     */
    public int getPrevLapTime() {
        if (tracks.size() <= 1) {
            return 0;
        }
        Track prevTrack = (Track)tracks.elementAt(tracks.size() - 2);
        return prevTrack.getTotalTime();
    }

    public double getCurrentLapDistance() {
        return currentTrack.getDistance();
    }
    
    public double getPrevLapDistance() {
        if (tracks.size() <= 1) {
            return 0;
        }
        Track prevTrack = (Track)tracks.elementAt(tracks.size() - 2);
        return prevTrack.getDistance();
    }    

    public double getCurrentLapAvgSpeed() {
        return currentTrack.getAverageSpeed();
    }
    
    public double getPrevLapAvgSpeed() {
        if (tracks.size() <= 1) {
            return 0;
        }
        Track prevTrack = (Track)tracks.elementAt(tracks.size() - 2);
        return prevTrack.getAverageSpeed();
    }    
    
    public int getCalories() {
        return this.calories;
    }
    
    public boolean needsSavingCal() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_CAL);
    }    
    
    /**
     * Marks only the save bit; callers that need an upload set the sync bit themselves, as
     * deleteTrack does.
     */
    public void setCalories(int calories) {
    	if(this.calories != calories){
    		this.calories = calories;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_CAL, true);
        }
    }

    public int getDifficulty() {
        return difficulty;
    }
    /**
     * Stored without any dirty bit; serialize never writes this value and sends -1 in its slot.
     */
    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }
    /**
     * Same comparison rules as setName, marking FLAG_DIRTY_ANIMAL_NAME on a real change.
     */
    public void setAnimalName(String animalName) {
        if (this.animalName != animalName) {
            if (this.animalName == null || !this.animalName.equals(animalName)) {
                this.animalName = animalName;
                saveDirtyFlags.setFlag(FLAG_DIRTY_ANIMAL_NAME, true);
            }
        }
    }
    
    public boolean needsSavingAnimalName() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ANIMAL_NAME);
    }
    
    public String getAnimalName() {
        return animalName;
    }
    
    
    /**
     * Overwrites the trip calories with the sum over tracks, so a current track that is not in
     * tracks adds nothing.
     */
    public void calculateCalories()
    {
    	//only the track values are summed up
        int calValue = 0;
        for (int i = 0; i < tracks.size(); i++) {
            calValue += ((Track)tracks.elementAt(i)).getCalories();
        }
        setCalories(calValue);        
    }
    
    public double getActiveDistance() {
        return activeDistance;
    }
    
    public boolean needsSavingActiveDist() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_ACTIVE_DIST);
    }    
    
    /**
     * Marks the save bit only on a real change.
     */
    public void setActiveDistance(double activeDistance) {
    	if(this.activeDistance != activeDistance){
    		this.activeDistance = activeDistance;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_ACTIVE_DIST, true);
        }
    }
    
    public double getTotalDistance() {
        return totalDistance;
    }
    
    public boolean needsSavingTotalDistance() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_TOTAL_DISTANCE);
    }    
    
    public void setTotalDistance(double distance) {
    	if(this.totalDistance != distance){
    		totalDistance = distance;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_TOTAL_DISTANCE, true);
        }
    }
    
    /**
     * Average speed over the active distance and time, capped at the max speed
     *@return average speed
     */
    public double getAverageSpeed() {        
        double speed = 0, distance = 0, time = 0;      
        
        if (getActiveDistance() == 0 || getActiveTime() == 0) {
            return 0;
        }
              
        try {   
            distance = getActiveDistance() / 1000;
            time = (double)getActiveTime() / 3600;
            speed = distance / time;
            
            if (maxSpeed > 0 && speed > maxSpeed) {
                speed = maxSpeed;
            }
        } catch(Throwable t) {
            Debug.debugWrite("TP::ex: " + t.toString());
        }
        
        return speed;
    }

    /**
     * Average pace, derived from the average speed
     *@return average pace
     */
    public double getAveragePace() {
        double pace = 0;
        double avgSpeed = getAverageSpeed();
        if (avgSpeed != 0) {
            pace = (1 / avgSpeed) * 3600;
        }
        return pace;
    }
    

    /**
     * Called periodically while recording. During a pause only the growth since the last tick is
     * added: ticks at 3 s and 5 s into a pause add 3 and then 2 to totalPausedTime.
     */
    public void updateTripTime() {
        long time =  System.currentTimeMillis();
        tripTimer = time - tripStartTime;
        currentTrack.updateTrackTime(time);
        if (isPaused) {
            currentPausedTime = (int)((time - pausedStartTime)/1000);
            totalPausedTime += currentPausedTime - previousPausedTime;
            previousPausedTime = currentPausedTime;
        }
    }

    /**
     * Adds directly to the paused total, e.g. for pauses measured outside updateTripTime.
     */
    public void addPausedTime(int time) {
        totalPausedTime += time;
    }

    /**
     * return the pause start time plus the current paused time [ms]
     */
    public long getCurrentPausedTime()
    {
        return pausedStartTime + currentPausedTime * 1000;
    }

    /**
     * return time [ms]
     */
    public long getCurrentTime() {
        return tripStartTime + tripTimer;
    }
    
    public int getTotalTime() {
        return totalTime;
    }
    
    public boolean needsSavingTotalTime() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_TOTAL_TIME);
    }
    
    /**
     * Marks the save bit only on a real change.
     */
    public void setTotalTime(int time) {
    	if(totalTime != time){
    		totalTime = time;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_TOTAL_TIME, true);
        }
    }

    /**
     * Updates only while the timer runs and the trip is not paused. Example: base 600 s, tripTimer
     * 125000 ms and 25 s paused give 600 + 125 - 25 = 700 s; negative results become 0.
     */
    public void calculateTotalTime() {
    	if (tripStartTime > 0 && !this.isPaused)
    	{
    		int oldTotalTime = totalTime;
    		totalTime = (initialTotalTime + (int)(tripTimer/1000)) - totalPausedTime;
			if (totalTime < 0)
				totalTime = 0;
			if (oldTotalTime != totalTime){
		        saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_TOTAL_TIME, true);
			}
    	}
    }
    
    /**
     * 
     * @return active time in secs
     */
    public int getActiveTime() 
    {
        return activeTime;
    }
   
    /**
     * No dirty bit is set, so this change alone does not trigger a save.
     */
    public void setActiveTime(int time) {
        this.activeTime = time;
    } 

    public int getMediaCount() {
        return mediaCount;
    }
    
    /**
     * The count is not persisted; deserialize rebuilds it from the POIs that have media.
     */
    public void incrementMediaCount() {
        mediaCount++;    
    }
    
    /**
     * Calculates the time spent on activity using the following formula
     * totalTime - restingTime - uaccountedTime
     * and updates the trip's active time, if this value
     * is larger than the current active time
     */
    public void calculateActiveTime() {
        int val = 
                getTotalTime() - getRestingTime() - getUnaccountedTime();
        if (val > activeTime) {
            activeTime = val;
        }

    }

    /**
     * Adds the track values onto the current trip values, so each call counts them again;
     * deserialize calls it on a fresh trip. The loop stops at the first track that throws.
     */
    public void deriveActiveDistanceAndTimeFromTracks()
    {
        Vector tracks = getTracks();
        for (int a = 0; a < tracks.size(); a++)
        {
            try
            {
                Track track = (Track)tracks.elementAt(a);
                
                 // update active time
                this.activeTime += track.getActiveTime();
                double trackActiveDistance = track.getActiveDistance();
                
                // update active distance
                if(trackActiveDistance != 0){
                	this.activeDistance += trackActiveDistance;
                	this.saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_ACTIVE_DIST, true);
                }                 
            }
            catch (Throwable t)
            {
                break;
            }
        }
    }
    
    /**
     * Includes the resting stretch still in progress, which is also what serialize sends.
     */
    public int getRestingTime() {
        return restingTime + currentRestingTime;
    }    

    public boolean needsSavingRestingTime() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_REST_TIME);
    }    
    
    /**
     * Replaces only the stored part; a running currentRestingTime is still added on top by
     * getRestingTime.
     */
    public void setRestingTime(int time) {
    	if(restingTime != time){
    		this.restingTime = time;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_REST_TIME, true);
        }
    }    
    
    public int getUnaccountedTime() {
        return unaccountedTime;
    }
    
    public boolean needsSavingUnccntTime() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_UNCCNT_TIME);
    }    
    
    /**
     * Marks the save bit only on a real change.
     */
    public void setUnaccountedTime(int time) {
    	if(unaccountedTime != time){
    		unaccountedTime = time;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_UNCCNT_TIME, true);
        }
    }

    public float getElevationGain() {
        return elevationGain;
    }
    
    public boolean needsSavingElevGain()
    {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_ELEV_GAIN);
    }
    
    /**
     * Marks the save bit only on a real change; the loss setter below follows the same rule.
     */
    public void setElevationGain(float elevation) {
    	if(elevationGain != elevation){
    		elevationGain = elevation;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_ELEV_GAIN, true);
        }
    }
        
    public float getElevationLoss() {
        return elevationLoss;
    }

    public boolean needsSavingElevLoss()
    {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_ELEV_LOSS);
    }    
    
    public void setElevationLoss(float elevation) {
    	if(elevationLoss != elevation){
    		elevationLoss = elevation;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_ELEV_LOSS, true);
        }
    }
    
    public double getMaxSpeed() {
        return maxSpeed;
    }
    /**
     * No dirty bit is set, unlike most other totals.
     */
    public void setMaxSpeed(double speed) {
        maxSpeed = speed;
    }
    
    /**
     * Moves the GeoFunctions basis to the centre of the trip extents; with no extents the basis
     * stays unchanged.
     */
    public void setBasis() {
        GeoRegion extent = getExtents();
        if (extent != null) {
            GeoFunctions.getGeoFunctions().updateBasis(extent.getCenterPoint());
        }
    }

    /**
     * Writes the trip values into the trip fields
     * @param trip
     */
    public static void updateFields(Trip trip) {
        UnitFormatter dataFormatter = new UnitFormatter();
        //total time
        TripFieldManager.getFieldById(1).setValue(dataFormatter.getTimeValue(trip.getTotalTime()));
        //resting time
        TripFieldManager.getFieldById(2).setValue(dataFormatter.getTimeValue(trip.getRestingTime()));
        //moving time
        TripFieldManager.getFieldById(3).setValue(dataFormatter.getTimeValue(trip.getActiveTime()));
        //pause time value
        TripFieldManager.getFieldById(4).setValue(dataFormatter.getTimeValue(trip.getUnaccountedTime()));
        //average speed & units
        TripFieldManager.getFieldById(7).setValue(dataFormatter.getSpeedValueWithoutUnit(trip.getAverageSpeed()), dataFormatter.getSpeedUnits());
        //average pace & units
        TripFieldManager.getFieldById(8).setValue(dataFormatter.getPaceValueWithoutUnit(trip.getAveragePace()), dataFormatter.getPaceUnits());
        //max speed
        TripFieldManager.getFieldById(9).setValue(dataFormatter.getSpeedValueWithoutUnit(trip.getMaxSpeed()), dataFormatter.getSpeedUnits());
        //calories
        TripField tripFieldCalories = TripFieldManager.getFieldById(10);
        long calPerDistance = ActivityFactors.getCaloriePerDistance(trip.activity.getId());
        // Calories show as available when the activity has a calorie-per-distance factor or the
        // trip already has calories, otherwise as N/A.
        if (calPerDistance > 0 || trip.getCalories() > 0)
        {
            tripFieldCalories.setAvailable(true);
            tripFieldCalories.setValue(String.valueOf(trip.getCalories()));
        }
        else
        {
            tripFieldCalories.setAvailable(false);
            tripFieldCalories.setValue("N/A");
        }

        //total distance
        TripFieldManager.getFieldById(11).setValue(dataFormatter.getDistanceValueWithoutUnit(trip.getTotalDistance()), dataFormatter.getDistanceUnits());
        //active distance
         TripFieldManager.getFieldById(12).setValue(dataFormatter.getDistanceValueWithoutUnit(trip.getActiveDistance()), dataFormatter.getDistanceUnits());
        //lap time
        TripFieldManager.getFieldById(13).setValue(dataFormatter.getTimeValue(trip.getCurrentLapTime()));
        //lap dist
        TripFieldManager.getFieldById(14).setValue(dataFormatter.getDistanceValueWithoutUnit(trip.getCurrentLapDistance()), dataFormatter.getDistanceUnits());
        //lap moving distance
        TripFieldManager.getFieldById(15).setValue
                                                    (dataFormatter.getDistanceValueWithoutUnit(trip.getCurrentTrack().getActiveDistance()), dataFormatter.getDistanceUnits());
        //lap avg speed
        TripFieldManager.getFieldById(16).setValue(dataFormatter.getSpeedValueWithoutUnit(trip.getCurrentLapAvgSpeed()), dataFormatter.getSpeedUnits());
        //prev lap time
        TripFieldManager.getFieldById(17).setValue(dataFormatter.getTimeValue(trip.getPrevLapTime()));
        //prev lap dist
        TripFieldManager.getFieldById(18).setValue(dataFormatter.getDistanceValueWithoutUnit(trip.getPrevLapDistance()), dataFormatter.getDistanceUnits());
        //prev avg speed
        TripFieldManager.getFieldById(19).setValue(dataFormatter.getSpeedValueWithoutUnit(trip.getPrevLapAvgSpeed()), dataFormatter.getSpeedUnits());
        //lap number        
        TripFieldManager.getFieldById(20).setValue(String.valueOf(trip.getLapCount()));
        //elevation gain
        TripFieldManager.getFieldById(22).setValue(dataFormatter.getElevationValueWithoutUnit(trip.getElevationGain()), dataFormatter.getElevationUnits());
        //elevation loss
        TripFieldManager.getFieldById(23).setValue(dataFormatter.getElevationValueWithoutUnit(trip.getElevationLoss()), dataFormatter.getElevationUnits());
        //elevation both 
        String gainLoss = "+" + dataFormatter.getElevationValueWithoutUnit(trip.getElevationGain()) + "/-" + dataFormatter.getElevationValueWithoutUnit(trip.getElevationLoss());
        TripFieldManager.getFieldById(35).setValue(gainLoss, dataFormatter.getElevationUnits());
        // elevation net 
        TripFieldManager.getFieldById(24).setValue(dataFormatter.getElevationValueWithoutUnit(trip.getElevationGain() - trip.getElevationLoss()), dataFormatter.getElevationUnits());
        
        //current time
        TripFieldManager.getFieldById(27).setValue(DateTime.getTimeOfDay(false));
        
        //number of points
        String s = new Integer(trip.getCurrentTrack().getPositions().size()).toString();
        // The point count is that of the current track only.
        TripFieldManager.getFieldById(26).setValue(s);


    }
    
    public void removeGpsData() {
        TripManager.getInstance().removeGpsData(this);
    }

    /**
     * For a metadata-only trip, loads the full trip from TripManager by indexId while holding this
     * trip's write lock. A result with id UNINITIALIZED means nothing usable was loaded, and this
     * trip is returned instead, after briefly locking and unlocking the loaded object.
     */
    public Trip getFullTrip() {
        Trip toReturn = this;
        if (metadataOnly) {
            toReturn.writeLock();
            Trip lockedTrip = toReturn;
            try {
                toReturn = TripManager.getInstance().getFullTrip(indexId);
            } finally {
                lockedTrip.writeUnlock();
            }
            if (toReturn.id == UNINITIALIZED) {
                toReturn.writeLock();
                lockedTrip = toReturn;
                toReturn = this;
                lockedTrip.writeUnlock();
            }
        }
        return toReturn;
    }
    
    /**
     * Unlike deleteTrack, which only edits the in-memory lists, this asks TripManager to remove
     * the track from the stored trip.
     */
    public void removeTrack(Track trackToRemove) {
        // have to remove the track from the persisted trip
        TripManager.getInstance().removeTrackFromTrip(trackToRemove, this);
    }
    
    public void removePOI(PointOfInterest poiToRemove) {
        // have to remove the POI from the persisted trip
        TripManager.getInstance().removePOIFromTrip(poiToRemove, this);
    }
        
    /**
     * Rewrites every stored position's cumulative distance and seconds since the first position,
     * running on across all tracks so later laps continue from earlier ones. It uses the GPS
     * timestamp, unlike addPosition, which uses the system timestamp.
     */
    public void calculateRelativeStats() {
         double distance = 0;
         GpsFixData prevLocation = null;

         long timeAtStartOfTrip = -1;
         // recalculate the distance and time relative to the start of the trip
         for (int i =0; i<tracks.size();i++){
           Track track = (Track)tracks.elementAt(i);
           Vector positions = track.getPositions();
            for (int j =0; j < positions.size(); j++) {
               GpsPosition position = (GpsPosition)positions.elementAt(j);
               GpsFixData curLocation = position.getGpsFixData();
               if (curLocation != null) {
                   // we have to define a basis for the distance to be calculated
                   if ( GeoFunctions.getGeoFunctions().getBasis() == null) {
                        GeoFunctions.getGeoFunctions().updateBasis(new GeodeticCoordinate(curLocation.getLatitude(), curLocation.getLongitude()));
                   }
                   if (prevLocation != null) {
                        distance = distance + GeodeticUtil.getAccurateDistance(prevLocation, curLocation);
                   }
                   
                   // reset the distance on position
                   position.setDistance(distance);
                   
                   
                   // get the time
                   if (timeAtStartOfTrip == -1) {
                       timeAtStartOfTrip = position.getGpsFixData().getTimestamp();
                   }
                   
                   long currentTime = position.getGpsFixData().getTimestamp();
                   
                   // A position 30000 ms after the first gets time 30.
                   position.setTime((int)((currentTime - timeAtStartOfTrip)/ 1000));
        
                   prevLocation = curLocation;
               }
               
            } 
         } 
    }

    /**
     * Save trip data in the background
     */
    public void saveAsync ()
    {
        saveAsync(null);
    }

    /**
     * Save trip data in the background and notify the listener
     */
    public void saveAsync (TripSaveListener listener)
    {
        TripSaveThread saver = new TripSaveThread(listener);
        Thread thread = new Thread(saver);
        thread.start();
    }

    /**
     * Save trip data if 4 or more positions were added since the last save.
     */
    public void saveIfNecessary()
    {
    	int pointCount = currentTrack.getPositions().size();
    	if (pointCount - lastSavedPointCount >= POINTS_BEFORE_SAVE)
    	{
    		lastSavedPointCount = pointCount;
    		saveAsync();
    	}
    }
    
    /**
     * Inner class so run can pass the enclosing trip to TripManager.saveTrip.
     */
    class TripSaveThread implements Runnable
    {
        private TripSaveListener listener = null;
        
        public TripSaveThread (TripSaveListener aListener)
        {
            listener = aListener;
        }
        
        @Override
        public void run()
        {
            try
            {
                // Exceptions from saving are caught and reported to the listener; errors are not
                // caught here.
                TripManager.getInstance().saveTrip(Trip.this);
            }
            catch (Exception e)
            {
                if (listener != null)
                {
                    listener.saveFailed();
                }
            }
            if (listener != null)
            {
                listener.saveComplete();
            }
        }
    }

    /**
     * Marks the trip uploaded, clears every sync bit and tells the uploaded children so.
     */
    public void onTripUploaded()
    {
        setFlag(Trip.FLAG_UPLOADED, true);
        setSyncDirtyFlags(0);
        for (int i = 0; i < points.size();i++)
        {
            PointOfInterest pnt = (PointOfInterest) points.elementAt(i);
            // Same rule serialize uses to decide which POIs to send: those with a server id or
            // without media, so a new POI with media stays pending here.
            if (pnt.getServerId() != Trip.UNINITIALIZED || pnt.getMedia() == null)
            {
                pnt.onUploadComplete();
            }
        }
        
        for (int i = 0; i < pointsToDelete.size();i++)
        {
            PointOfInterest pnt = (PointOfInterest) pointsToDelete.elementAt(i);
            pnt.onUploadComplete();
        }        
        
        // Tracks are marked uploaded unless the configured application name differs from the
        // constant and this trip is the one currently recording, so the recording trip's tracks
        // keep their pending state.
        if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get()) || (this.id != ConfigurationManager.currentlyRecordingTripId.get()))
        {
            for (int i = 0; i < tracks.size();i++)
            {
                Track pnt = (Track) tracks.elementAt(i);
                pnt.onUploadComplete();
            }
        }
        
        
        for (int i = 0; i < tracksToDelete.size();i++)
        {
            Track pnt = (Track) tracksToDelete.elementAt(i);
            pnt.onUploadComplete();
        }
        
        for (int i = 0; i < routes.size();i++)
        {
            Route r = routes.elementAt(i);
            r.onUploadComplete();
        }
       
        for (int i = 0; i < routesToDelete.size();i++)
        {
            Route r = routesToDelete.elementAt(i);
            r.onUploadComplete();
        }        
    }
    
    /**
     * The to-delete lists are left untouched here.
     */
    public void onFullTripDownloaded() {
        setFlag(Trip.FLAG_DIRTY_TOTAL_TIME, false);
        setFlag(Trip.FLAG_UPLOADED, true);
        setSyncDirtyFlags(0);
        for (int i = 0; i < points.size();i++) {
            PointOfInterest pnt = (PointOfInterest) points.elementAt(i);
            pnt.onDownloadComplete();
        }
        for (int i = 0; i < tracks.size();i++) {
            Track pnt = (Track) tracks.elementAt(i);
            pnt.onDownloadComplete();
        }        
        for (int i = 0; i < routes.size();i++) {
            Route r = routes.elementAt(i);
            r.onDownloadComplete();
        }
    }
    
    /** Will set meta flags only, which is useful if you get
     * trip information without track data.
     * <br>Note: This doesn't mark images or other embedded Serializable
     * objects.
     */
    public void onMetadataDownloaded() {
        setFlag(Trip.FLAG_DIRTY_TOTAL_TIME, true);
        setFlag(Trip.FLAG_UPLOADED, true);
        setSyncDirtyFlags(0);
    }
    
    /**
     * Takes data from a server Trip object & updates your local Trip obejct.
     * For instance, your local id should not change. 
     **/
    public void merge(Trip server)
    {
        Debug.debugWrite("Trip:: merging local version with server version sid " + this.serverId);
        // The server timestamp always wins.
        this.setTimeStamp(server.getTimeStamp());
        
        // Name and summary keep local values that still await upload; otherwise the server values
        // replace them.
        if (!syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_NAME)) 
        {
            this.setName(server.getName());
        }

        if (!syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_SUMMARY)) 
        {
            this.setSummary(server.getSummary());
        }
                
        // Activity and the numeric totals are always taken from the server.
        this.setActivity(server.getActivity());
        this.setTotalDistance(server.getTotalDistance());
        this.setMaxSpeed(server.getMaxSpeed());
        this.setTotalTime(server.getTotalTime());
        // setRestingTime replaces only the stored part, so a running local resting stretch is
        // still added by getRestingTime.
        this.setRestingTime(server.getRestingTime());
        this.setUnaccountedTime(server.getUnaccountedTime());
        this.setActiveTime(server.getActiveTime());
        this.setElevationGain(server.getElevationGain());
        this.setElevationLoss(server.getElevationLoss());
        this.setCalories(server.getCalories());

        // The trailhead text is guarded by FLAG_DIRTY_TO_TRAILHEAD, the bit setTrailHead(value,
        // true) sets, not by the save bit FLAG_DIRTY_TRAIL_HEAD.
        if (!syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_TO_TRAILHEAD)) 
        {
            this.setTrailHead(server.getTrailHead());
        }
        
        if (!syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_DESCRIPTION_TEXT)) 
        {
            this.setDescription(server.getDescription());
        }

        if (!syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_TRAILHEAD_LAT)) 
        {
            this.setTrailHeadLatitude(server.getTrailHeadLatitude());
        }

        if (!syncDirtyFlags.getFlag(Trip.FLAG_DIRTY_TRAILHEAD_LONG)) 
        {
            this.setTrailHeadLongitude(server.getTrailHeadLongitude());
        }

        // The animal name is always replaced by the server value, even when null.
        this.setAnimalName(server.getAnimalName());
    }
    
    private void deleteTracksNotInServer(Trip server) {
        
        // remove the local tracks that the server trip doesn't have
        for (int i = 0; i < tracks.size(); i++) {
            boolean isPresent = false;
            Track localTrack = (Track)tracks.get(i);
            for (int j = 0; j < server.tracks.size(); j++) {
                Track serverTrack = (Track)server.tracks.get(j);
                if (serverTrack.getId() == localTrack.getId()) {
                    isPresent = true;
                }
            }
            
            if (!isPresent) {
                tracks.remove(i);
            }
        }
    }
	
    /**
     * Serializes this trip & its sub objects to a byte array
     * @param serializeEverything If true, every piece of data will be included,
     * otherwise only the fields that need syncing
     * @return the serialized trip
     * @throws IOException
     */
    @Override
    public byte[] serialize(boolean serializeEverything) throws IOException {
        return serialize(serializeEverything, true);
    }    
    
    
    
    /**
     * Reads a GPX document into a new trip: metadata, tracks, waypoints and routes are dispatched
     * by element name and anything else is skipped whole. A trip without an activity gets the one
     * with id 26, then the relative stats and calories are recomputed.
     */
    public static Trip fromGPX(Context context, InputStream is) throws XmlPullParserException, IOException, ParseException  {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null); //namespace, property

            parser.nextTag();

        try {
            parser.require(XmlPullParser.START_TAG, null, "gpx");
        }
        catch (XmlPullParserException e) {
            // If the plain gpx check throws, a second check expects the root in namespace n0.
            parser.require(XmlPullParser.START_TAG, "n0", "gpx");
        }
        
        Trip trip = new Trip();
        
        // Iterates the direct children of the gpx root; the loop ends at the root's END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("metadata")) {
                readTripMetadata(trip, parser);
            }
            else if (name.equals("trk")) {
                readTrack(trip, parser);
            }
            else if (name.equals("wpt")) {
                readPoi(context, trip, parser);
            }
            else if (name.equals("rte")) {
                 readRoute(trip, parser);
            }
            else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "gpx");   
        
        if (trip != null) {
            // not all the sources have an activity associated with the trip
            if (trip.getActivity() == null) {
                trip.setActivity(ActivityManager.getActivityById(26));
            }
            trip.calculateRelativeStats();
            trip.calculateCalories();
        }

        return trip;
    }

    /**
     * Reads one rte element with its name, description and rtept children into a new route and
     * adds it to the trip.
     */
    private static void readRoute(Trip trip, XmlPullParser parser) throws IOException, XmlPullParserException {
        
        parser.require(XmlPullParser.START_TAG, null, "rte");
         
        Route route = new Route();
        
        while (parser.next() != XmlPullParser.END_TAG) {
          if (parser.getEventType() != XmlPullParser.START_TAG) {
              continue;
          }
          String name = parser.getName();
          
          if ("name".equals(name)) {
              String value = readContent(name, parser);
              if (value != null) {
                  route.setName(value);
              }
          } 
          else if ("desc".equals(name)) {
              String value = readContent(name, parser);
              if (value != null) {
                  route.setDescription(value);
              }
          } 
          else if ("rtept".equals(name)) {
              parser.require(XmlPullParser.START_TAG, null, "rtept");

              // we have a route point, get update the attributes
              String latitude = parser.getAttributeValue(null, "lat");
              String longitude = parser.getAttributeValue(null, "lon");              
              RoutePoint point = new RoutePoint();

              while (parser.next() != XmlPullParser.END_TAG) {
                  if (parser.getEventType() != XmlPullParser.START_TAG) {
                      continue;
                  }
                  name = parser.getName();

                  if ("name".equals(name)) {
                      String value = readContent(name, parser);
                      if (value != null) {
                          point.setName(value);
                      }
                  } 
                  else if ("desc".equals(name)) {
                      String value = readContent(name, parser);
                      if (value != null) {
                          point.setDescription(value);
                      }
                  } 
                  else {
                      skip(parser);
                  }
              }

              // The coordinates are set only when both attributes exist; otherwise the point keeps
              // its defaults and is still added.
              if (latitude != null && longitude != null) {
                  point.setLatitude(Double.parseDouble(latitude));
                  point.setLongitude(Double.parseDouble(longitude));
              }
              
              parser.require(XmlPullParser.END_TAG, null, "rtept");
              
              //update route
              route.addRoutePoint(point);
          } else {
              skip(parser);
          }
      }
        
        //update trip
        trip.addRoute(route);        

        parser.require(XmlPullParser.END_TAG, null, "rte");        

    }
    
    
    
    /**
     * Reads one wpt element into a POI; link, mediaPath, type and mediaObjectID values are
     * collected first and turned into a Media object once the whole element has been read.
     */
    private static void readPoi(Context context, Trip trip, XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "wpt");
        
        String latitude = parser.getAttributeValue(null, "lat");
        String longitude = parser.getAttributeValue(null, "lon");
        
        String mediaFilePath = null;
        String mediaType = null;
        String mediaObjectID = null;
        String linkHref = null;
        
        PointOfInterest poi = new PointOfInterest();
        
        // Coordinates are set only when both attributes are present.
        if (latitude != null && longitude != null) {
            poi.setLatitude(Double.parseDouble(latitude));
            poi.setLongitude(Double.parseDouble(longitude));
        }
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("name".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    poi.setName(value);
                }
            } 
            else if ("desc".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    poi.setDescription(value);
                }
            } 
            else if ("timestamp".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    poi.setTimestamp(Long.parseLong(value));
                }
            } 
            else if ("type".equals(name)) {
            	String value = readContent(name, parser);
            	if (value != null) {
            		poi.setSubTypeEnum(value);
            	}
            } 
            else if ("link".equals(name)) {
                // The link href is kept for media detection; a nested text becomes the description
                // only when the POI has none, and a nested type becomes the media type.
                parser.require(XmlPullParser.START_TAG, null, name);
                
                String value = readAttribute(name, "href", parser);
                if (value != null) {
                    linkHref = value;
                }
                
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if ("text".equals(name2)) {
                        value = readContent(name2, parser);
                        if (value != null && value.length() > 0) {
                            if (poi.getDescription() == null || poi.getDescription().length() == 0) {
                                poi.setDescription(value);
                            }
                        }
                    }
                    else if("type".equals(name2)) {
                    	value = readContent(name2, parser);
                    	if (value != null) {
                    		mediaType = value;
                    	}
                    }
                    else {
                        skip(parser);
                    }
                }

                parser.require(XmlPullParser.END_TAG, null, name);
            } 
            else if ("extensions".equals(name)) {
                // Extension children are matched by local name; ID sets the POI server id.
                parser.require(XmlPullParser.START_TAG, null, "extensions");
            	while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    if ("mediaPath".equals(name2)) {
                        mediaFilePath = readContent(name2, parser);
                    }
                    else if("ID".equals(name2)) {
                    	String value = readContent(name2, parser);
                    	if (value != null) {
                    		poi.setServerId(Integer.parseInt(value));
                    	}
                    }
                    else if("mediaObjectID".equals(name2)) {
                    	String value = readContent(name2, parser);
                    	mediaObjectID = value;
                    }                    
                    else {
                        skip(parser);
                    }
                }

                parser.require(XmlPullParser.END_TAG, null, "extensions");
            }
            else {
                skip(parser);
            }
        }
 
        // A link whose href contains the checked video-site host becomes media that keeps the
        // whole href as filename and the part after ?v= as media id, e.g. ...?v=abc123 gives
        // abc123; otherwise a mediaPath together with a type produces a local file reference.
        if (linkHref != null && linkHref.contains("www.youtube.com")) {
            Media media = new Media();
            poi.setMedia(media);
            poi.getMedia().setFilename(linkHref);
            poi.getMedia().setYouTubeMediaID(linkHref.substring(linkHref.lastIndexOf("?v=") + 3));
        }
        else if (mediaFilePath != null) {
            if(mediaType != null) {
            	Media m = null;
            	// Only the file name is kept: a mediaPath of x/y/pic.jpg with type image/jpeg maps
            	// to Media/Images/pic.jpg under the app's external files directory.
            	String filename = mediaFilePath.substring(mediaFilePath.lastIndexOf("/")+1);
            	if(mediaType.toLowerCase().contains("image")) {
            		m = new Media(context.getExternalFilesDir(null) + File.separator + "Media"+ File.separator+"Images"+  File.separator + filename, Media.TYPE_PHOTO);
            	}
            	else if(mediaType.toLowerCase().contains("audio")) {
            		m = new Media(context.getExternalFilesDir(null) + File.separator + "Media"+ File.separator+"Audio"+  File.separator + filename, Media.TYPE_AUDIO);
            	}
            	else if(mediaType.toLowerCase().contains("video")) {
            		m = new Media(context.getExternalFilesDir(null) + File.separator + "Media"+ File.separator+"Video"+  File.separator + filename, Media.TYPE_VIDEO);
            	}
            	else {
            		m = new Media(context.getExternalFilesDir(null) + File.separator + "Media"+ File.separator+"Others"+  File.separator + filename, "Other");
            	}
            	poi.setMedia(m);
            }
        }
        // A media object id applies only when media was created above; it sets the media server id
        // and content type.
        if(mediaObjectID != null && !mediaObjectID.isEmpty()) {
        	Media m = poi.getMedia();
        	if(m!=null) {
        		m.setServerId(Integer.parseInt(mediaObjectID));
        		m.setContentType(mediaType);
        	}
        }
        parser.require(XmlPullParser.END_TAG, null, "wpt");
        
        // Imported POIs get every sync bit set, so they count as fully unsent.
        poi.setSyncDirtyFlags(Integer.MAX_VALUE);
        
        //update trip 
        trip.points.addElement(poi);
    }    

    
    /**
     * Reads one trk element into a new track, adding every trkpt that has both coordinates, and
     * appends the track without making it current.
     */
    private static void readTrack(Trip trip, XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {

        Track track = new Track();
        
        while( parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("name".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    track.setName(value);
                }
            }
            else if ("trkseg".equals(name)) {
                
                parser.require(XmlPullParser.START_TAG, null, "trkseg");

                // These values are declared per segment, so a point lacking ele, time or speed
                // reuses the last value read in the same segment.
                String ele = null, time = null, speed = null;
                double totalDist = 0;
                int totalTime = 0;
                
                GpsFixData previousFix = null;
                long previousTimestamp = 0;
                
                while( parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                         continue;
                    }
                    String trkpt = parser.getName();
                    if ("trkpt".equals(trkpt)) {
                        parser.require(XmlPullParser.START_TAG, null, "trkpt");

                        String lat = parser.getAttributeValue(null, "lat");
                        String lon = parser.getAttributeValue(null, "lon");
                        while( parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();
                            if ("ele".equals(name)) {
                                ele = readContent(name, parser);
                                
                            }
                            else if ("time".equals(name)) {
                                time = readContent(name, parser);
                            }
                            else if("extensions".equals(name)) {
                                parser.require(XmlPullParser.START_TAG, null, "extensions");
                                while( parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if("TO:speed".equals(name)){
                                        speed = readContent(name, parser);
                                    }
                                    else {
                                        skip(parser);
                                    }
                                }
                                parser.require(XmlPullParser.END_TAG, null, "extensions");
                            }
                            else {
                                skip(parser);
                            }
                        }
                        if (lat != null && lon != null) {
                                                        
                            long timestamp = 0;
                            // ending with Z means Z=Zulu=GMT, so unfiltered date time format
                            if (time != null) {
                                // A trailing Z is removed and the rest is parsed with the pattern
                                // in UTC.
                                char lastChar = time.charAt(time.length() - 1);
                                if (lastChar == 'Z') {
                                    time = time.substring(0, time.length() - 1);
                                }
                                java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                timestamp = dateFormat.parse(time).getTime();
                            }
                            // The elevation is truncated to whole units; missing values become 0.
                            GpsFixData fix = GpsFixData.create(Double.parseDouble(lat), Double.parseDouble(lon), 
                                    (ele != null) ? (int)Double.parseDouble(ele) : 0, (speed != null) ? Double.parseDouble(speed) : 0 , timestamp);
                            
                            GpsPosition position = new GpsPosition(fix);
                            
                            // Distance and time add up per segment: points 5000 ms apart add 5 s,
                            // and the running totals are written to the track after every point.
                            if (previousFix != null) {
                                totalDist += GeodeticUtil.getAccurateDistance(previousFix, fix);
                                totalTime += (timestamp - previousTimestamp) / 1000;
                            }
                            
                            previousTimestamp = timestamp;
                            previousFix = fix;
                            
                            // The two false flags skip the per-position processing done for
                            // recorded positions.
                            track.addPosition(position, false, false);
                            // update record with cumulative total time
                            track.setTotalTime(totalTime);
                            // update record with cumulative total distance
                            track.setDistance(totalDist);
                        }
                        
                        parser.require(XmlPullParser.END_TAG, null, "trkpt");
                    }
                    else {
                        skip(parser);
                    }
                }
                
                parser.require(XmlPullParser.END_TAG, null, "trkseg");

            }
            else {
                skip(parser);
            }
        }

        //update trip obj
        trip.addTrack(track, false);
    }
    
    /**
     * Reads name, description, time and extensions from metadata into the trip; the trip timestamp
     * comes from the time element parsed in UTC.
     */
    private static void readTripMetadata(Trip trip, XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
        
        while( parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name = parser.getName();
            if ("name".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    trip.setName(value);
                }
            } 
            else if ("desc".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    trip.setDescription(value);
                }
            } 
            else if ("time".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    
                    char lastChar = value.charAt(value.length() - 1);
                    // Z stands for Zulu => GMT
                    if (lastChar == 'Z') {
                        value = value.substring(0, value.length() - 1);
                    }
                    java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));                              
                    
                    Date date = dateFormat.parse(value);
                    trip.setTimeStamp(date.getTime());
                }
            }
            else if ("extensions".equals(name)) {
                readTripExtensions(trip, parser);
            }
            else {
                skip(parser);
            }
        }
        
    }


    /**
     * Reads the trip extensions by element name; an empty activity element falls back to the
     * activity with id 26.
     */
    private static void readTripExtensions(Trip trip, XmlPullParser parser) throws IOException, XmlPullParserException {
        
        while( parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name = parser.getName();
            
            if ("TO:activity".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    trip.setActivity(ActivityManager.getActivityByName(value));
                }
                else {
                    trip.setActivity(ActivityManager.getActivityById(26));
                }
            }
            else if ("TO:totalDistance".equals(name)) {
                String value = readContent(name, parser);
                trip.setTotalDistance(Double.parseDouble(value));
            }
            else if ("TO:summary".equals(name)) {
                String value = readContent(name, parser);
                trip.setSummary(value);            
            }
            else if("TO:trailhead".equals(name)) {
                String value = readContent(name, parser);
                trip.setTrailHead(value);            
            }
            else if ("TO:revisionNumber".equals(name)) {
                String value = readContent(name, parser);
                trip.setRevisionNumber(Integer.parseInt(value));               
            }
            else if ("TO:durationTotal".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    trip.setTotalTime(com.welvavex.mobile.util.DateTime.parseTimeDuration(value));
                }
            }
            else if ("TO:durationActive".equals(name)) {
                String value = readContent(name, parser);
                if (value != null) {
                    trip.setActiveTime(com.welvavex.mobile.util.DateTime.parseTimeDuration(value));
                }
            }
            else {
                skip(parser);
            }
            
        }
    
    }
    
    
    /**
     * Returns the text of a simple element and leaves the parser on its END_TAG; an empty element
     * returns null.
     */
    private static String readContent(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        String ret = null;
        
        parser.require(XmlPullParser.START_TAG, null, name);
        
        if (parser.next() == XmlPullParser.TEXT) {
            ret = parser.getText();
            parser.nextTag();
        }
        
        parser.require(XmlPullParser.END_TAG, null, name);
             
        return ret;
    } 

    
    /**
     * Reads attr from the current start tag; the element name does not take part in the lookup.
     */
    private static String readAttribute(String name, String attr, XmlPullParser parser) throws IOException, XmlPullParserException {

        return parser.getAttributeValue(null, attr);

    }

    
    /**
     * Skips the current element and all its descendants by counting depth: for <a><b/></a>, b's
     * start raises it to 2, b's end lowers it to 1 and a's end to 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        
          if (parser.getEventType() != XmlPullParser.START_TAG) {
              throw new IllegalStateException();
          }
          int depth = 1;
          while (depth != 0) {
              switch(parser.next()) {
              case XmlPullParser.END_TAG:
                  depth--;
                  break;
              case XmlPullParser.START_TAG:
                  depth++;
                  break;
              }
          }
      }
    
    /**
     * Writes the trip as indented GPX: metadata with the trip extensions, one wpt per POI, one rte
     * per route and, when includeGpsPoints is true, one trk per track with its positions. Any
     * exception is printed and whatever was written so far is returned.
     */
    public String toGPX(Context context, boolean includeGpsPoints) {
        
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setPrefix(null, "http://www.topografix.com/GPX/1/1");
            serializer.startTag("http://www.topografix.com/GPX/1/1", "gpx");
            serializer.attribute(null, "xmlns:TO", "http://www.trimbleoutdoors.com/WebServices/Api/1/0");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", "Welvavex Outdoors - http://www.WelvavexOutdoors.com/");
            serializer.startTag(null, "metadata");
                serializer.startTag(null, "name");
                    if (this.name != null) {          
                        serializer.text(name);
                    }
                serializer.endTag(null, "name");
                serializer.startTag(null, "desc");
                    // Empty elements are still written when there is no name or description.
                    if (this.description != null && this.description.length() != 0) {                    
                        serializer.text(description);
                    }
                serializer.endTag(null, "desc");
                serializer.startTag(null, "link");
                    // The link gets an href and text only when the trip has a server id; otherwise
                    // an empty link element remains.
                    if(this.serverId!=Trip.UNINITIALIZED) {
                        serializer.attribute(null, "href", "http://www.trimbleoutdoors.com/ViewTrip/" + this.serverId);
                        serializer.startTag(null, "text");                            
                            serializer.text("View this Trip Online!");                        
                        serializer.endTag(null, "text");
                    }
                serializer.endTag(null, "link");
                serializer.startTag(null, "time");
                    // The trip timestamp is formatted by DateTime.
                    com.welvavex.mobile.util.DateTime dateTime = new com.welvavex.mobile.util.DateTime(this.timestamp);
                    serializer.text(dateTime.getDateFormatString(false));
                serializer.endTag(null, "time");
                serializer.startTag(null, "extensions");                        
                    serializer.startTag(null, "TO:app");
                        serializer.attribute(null, "name", "" + ConfigurationManager.applicationName);
                        if (!ConfigurationManager.model.isEmpty()) {
                            serializer.attribute(null, "device", ("" + ConfigurationManager.model));
                        }
                        if (!ConfigurationManager.appVersion.isEmpty()) {
                            serializer.attribute(null, "version", ("" + ConfigurationManager.appVersion));
                        }
                    serializer.endTag(null, "TO:app");
                    serializer.startTag(null, "TO:tripID");
                        serializer.text("" + this.serverId);
                    serializer.endTag(null, "TO:tripID");
                    serializer.startTag(null, "TO:totalDistance");
                        serializer.text("" + totalDistance);
                    serializer.endTag(null, "TO:totalDistance");
                    serializer.startTag(null, "TO:summary");
                        if (this.summary != null) {                    
                            serializer.text(summary);
                        }
                    serializer.endTag(null, "TO:summary");
                    serializer.startTag(null, "TO:trailhead");
                        if (this.trailHead != null) {                    
                            serializer.text(trailHead);
                        }
                    serializer.endTag(null, "TO:trailhead");
                    serializer.startTag(null, "TO:revisionNumber");
                        serializer.text("" + revisionNumber);
                    serializer.endTag(null, "TO:revisionNumber");
                serializer.endTag(null, "extensions");
            serializer.endTag(null, "metadata");
        
            // Each wpt always gets an extensions element closed after TO:ID, so every branch below
            // opens one.
            for (int i = 0; i < points.size(); i++) {
                PointOfInterest poi = (PointOfInterest)points.elementAt(i);
                serializer.startTag(null, "wpt");
                    serializer.attribute(null, "lat", "" + poi.getLatitude());
                    serializer.attribute(null, "lon", "" + poi.getLongitude());
                    if (poi.isAltitudeAvailable()) {
                        serializer.startTag(null, "ele");
                            serializer.text(Float.toString(poi.getAltitude()));
                        serializer.endTag(null, "ele");
                    }
                    serializer.startTag(null, "name");
                        serializer.text(poi.getName());
                    serializer.endTag(null, "name");
                    if (poi.getDescription() != null && poi.getDescription().length() > 0) {
                        serializer.startTag(null, "desc");
                            serializer.text(poi.getDescription());
                        serializer.endTag(null, "desc");
                    }
                    serializer.startTag(null, "timestamp");
                        serializer.text("" + poi.getTimestamp());
                    serializer.endTag(null, "timestamp");
                    
                    PrecisionLocation precLoc = poi.getPrecisionLocation();
                    Media media = poi.getMedia();
                    // Precision data is read first so the mode and accuracy can be written inside
                    // the same extensions element as the media entries.
                    if (precLoc != null || media != null) {
                        boolean modeAvailable = false;
                        boolean accuracyAvailable = false;

                        if (precLoc != null) {
                            if (precLoc.mode.getIntValue() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                                modeAvailable = true;
                            }
                            accuracyAvailable = precLoc.hasAccuracy();
                        }

                        media = poi.getMedia();
                        if (media != null) {
                            // Hosted video media links to its stored address; other media links to
                            // the server's media object address, with a text naming photo, video
                            // or audio.
                            if(media.getYouTubeMediaID() != null) {
                                serializer.startTag(null, "link");
                                    serializer.attribute(null, "href", media.getFilename());
                                serializer.endTag(null, "link");
                            }
                            else {
                                serializer.startTag(null, "link");
                                    serializer.attribute(null, "href", "http://" + ConfigurationManager.serverUrl + "/DrawMediaObjectData.aspx?mediaObjectId=" + media.getServerId());
                                    if(Media.TYPE_PHOTO == media.getType()) { 
                                        serializer.startTag(null, "text");
                                            serializer.text("Raw Photo");
                                        serializer.endTag(null, "text");
                                    }
                                    else if(Media.TYPE_VIDEO == media.getType()) {
                                        serializer.startTag(null, "text");
                                            serializer.text("Raw Video");
                                        serializer.endTag(null, "text");
                                    }
                                    else if(Media.TYPE_AUDIO == media.getType()) {
                                        serializer.startTag(null, "text");
                                            serializer.text("Raw Audio");
                                        serializer.endTag(null, "text");
                                    }
                                    if(media.getContentType() != null) {
                                        serializer.startTag(null, "type");
                                            serializer.text(media.getContentType());
                                        serializer.endTag(null, "type");                                
                                    }
                                serializer.endTag(null, "link");
                            }
                            serializer.startTag(null, "extensions");
                                serializer.startTag(null, "TO:mediaObjectID");
                                    serializer.text("" + poi.getMedia().getServerId());
                                serializer.endTag(null, "TO:mediaObjectID");
                                // The media path is the encoded trip name used as a folder plus
                                // the file name: a trip named My/Trip with a file pic.jpg gives
                                // My%2fTrip/pic.jpg.
                                String localFilename = encodeFilename(this.getName());
                                String imageFile = poi.getMedia().getFilename();
                                Uri uri = Uri.parse(imageFile);
                                // The stored file name is read as a URI and resolved to a file
                                // system path.
                                imageFile = getFileNameByUri(context, uri);
                                    File f = new File(imageFile);
                                     // The path is written only when the file exists on the
                                     // device.
                                     if (f != null && f.exists()) {
                                         serializer.startTag(null, "TO:mediaPath");
                                             serializer.text(localFilename + imageFile.substring(imageFile.lastIndexOf("/")));
                                         serializer.endTag(null, "TO:mediaPath");
                                     }                                
                        }
                        else {
                            // Precision data without media still needs the extensions element
                            // opened here.
                            serializer.startTag(null, "extensions");                                
                        }

                        if (modeAvailable) {
                            serializer.startTag(null, "TO:mode");
                                serializer.text("" + precLoc.mode.getIntValue());
                            serializer.endTag(null, "TO:mode");
                        }
                        if (accuracyAvailable) {
                            serializer.startTag(null, "TO:accy");
                                serializer.text("" + poi.getPrecisionLocation().accuracy);
                            serializer.endTag(null, "TO:accy");
                        }
                    }
                    else {
                        serializer.startTag(null, "extensions");
                    }
                    // extensions close out
                    serializer.startTag(null, "TO:ID");
                        serializer.text("" + poi.getServerId());
                    serializer.endTag(null, "TO:ID");
                    serializer.endTag(null, "extensions");
                serializer.endTag(null, "wpt");
            }
            
            
            // write out routes
            for (int i = 0; i < routes.size(); i++) {
                Route r = routes.elementAt(i);
                if (r != null) {
                    serializer.startTag(null, "rte");
                        serializer.startTag(null, "name");
                            serializer.text(r.getName());
                        serializer.endTag(null, "name");
                        serializer.startTag(null, "desc");
                            serializer.text(r.getDescription());
                        serializer.endTag(null, "desc");
                        for (RoutePoint rtePoint : r.getRoutePoints()) {
                            serializer.startTag(null, "rtept");
                                serializer.attribute(null, "lat", "" + rtePoint.getLatitude());
                                serializer.attribute(null, "lon", "" + rtePoint.getLongitude());
                                serializer.startTag(null, "name");
                                    serializer.text(rtePoint.getName());
                                serializer.endTag(null, "name");
                                serializer.startTag(null, "desc");
                                    serializer.text(rtePoint.getDescription());
                                serializer.endTag(null, "desc");
                                PrecisionLocation precLoc = rtePoint.getPrecisionLocation();
                                if (precLoc != null) {
                                    boolean modeAvailable = false;
                                    boolean accuracyAvailable = false;

                                    if (precLoc.mode.getIntValue() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                                        modeAvailable = true;
                                    }
                                    accuracyAvailable = precLoc.hasAccuracy();

                                    if (modeAvailable || accuracyAvailable)
                                    {
                                        serializer.startTag(null, "extensions");  
                                        if (modeAvailable) {
                                            serializer.startTag(null, "TO:mode");
                                                serializer.text("" + rtePoint.getPrecisionLocation().mode.getIntValue());
                                            serializer.endTag(null, "TO:mode");
                                        }
                                        if (accuracyAvailable) {
                                            serializer.startTag(null, "TO:accy");
                                                serializer.text("" + rtePoint.getPrecisionLocation().accuracy);
                                            serializer.endTag(null, "TO:accy");
                                        }
                                        // extensions close out
                                        serializer.endTag(null, "extensions");
                                    }
                                }
                            serializer.endTag(null, "rtept");                                
                        }
                    serializer.endTag(null, "rte");                           
                }
            }
            
            // write out tracks if requested
            if (includeGpsPoints) {
                for (int i = 0; i < tracks.size(); i++) {
                    Track t = (Track)tracks.elementAt(i);
                    if (t != null) {
                        serializer.startTag(null, "trk");

                            serializer.startTag(null, "name");
                                serializer.text(t.getName());                        
                            serializer.endTag(null, "name");

                            // a segment is only written for tracks with positions
                            boolean partOfSegment = false;
                            if (t.getPositions().size() != 0) {
                                serializer.startTag(null, "trkseg");
                                partOfSegment = true;
                            }

                            for (GpsPosition trkPoint : t.getPositions()) {

                                serializer.startTag(null, "trkpt");
                                    serializer.attribute(null, "lat", "" + trkPoint.getGpsFixData().getLatitude());
                                    serializer.attribute(null, "lon", "" + trkPoint.getGpsFixData().getLongitude());

                                    if (trkPoint.getGpsFixData().isAltitudeAvailable()) {
                                        serializer.startTag(null, "ele");
                                            serializer.text("" + trkPoint.getGpsFixData().getAltitude());
                                        serializer.endTag(null, "ele");
                                    }

                                    serializer.startTag(null, "type");
                                        serializer.text("" + trkPoint.getType());                                    
                                    serializer.endTag(null, "type");
                                    
                                    // With a speed the extensions element opens here and closes
                                    // after the precision entries; without one the precision block
                                    // opens and closes its own.
                                    boolean speedAvailable = false;
                                    if (trkPoint.getGpsFixData().hasSpeed()) {
                                        speedAvailable = true;
                                        serializer.startTag(null, "extensions");
                                        serializer.startTag(null, "TO:speed");
                                            serializer.text("" + trkPoint.getGpsFixData().getSpeed());
                                        serializer.endTag(null, "TO:speed");
                                    }
                                    PrecisionLocation precLoc = trkPoint.getPrecisionLocation();
                                    if (precLoc != null) {
                                        boolean modeAvailable = false;
                                        boolean accuracyAvailable = false;
                                        
                                        if (precLoc.mode.getIntValue() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                                            modeAvailable = true;
                                        }
                                        accuracyAvailable = precLoc.hasAccuracy();

                                        // If either mode or accuracy is known, both TO:mode and
                                        // TO:accy are written.
                                        if (modeAvailable || accuracyAvailable) 
                                        {
                                            if(speedAvailable == false)
                                                serializer.startTag(null, "extensions");                        

                                            serializer.startTag(null, "TO:mode");
                                                serializer.text("" + trkPoint.getPrecisionLocation().mode.getIntValue());
                                            serializer.endTag(null, "TO:mode");
                                            serializer.startTag(null, "TO:accy");
                                                serializer.text("" + trkPoint.getPrecisionLocation().accuracy);
                                            serializer.endTag(null, "TO:accy");

                                            if(speedAvailable == false)
                                                serializer.endTag(null, "extensions");                        
                                        }
                                    }
                                    if(speedAvailable == true)
                                        serializer.endTag(null, "extensions");                        

                                    serializer.startTag(null, "time");
                                        com.welvavex.mobile.util.DateTime ptTime = new com.welvavex.mobile.util.DateTime(trkPoint.getGpsFixData().getSystemTimestamp());
                                        serializer.text(ptTime.getDateFormatString(false));
                                    serializer.endTag(null, "time");                                
                                serializer.endTag(null, "trkpt");
                            }

                            if (partOfSegment) {
                                serializer.endTag(null, "trkseg");
                            }

                        serializer.endTag(null, "trk");                            
                    }
                }
            }
            serializer.endTag("http://www.topografix.com/GPX/1/1", "gpx");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writer.toString();
    }
    
    /**
     * Resolves a content URI through the MediaStore DATA column; when the query returns no cursor,
     * the URI string is returned as it is.
     */
    public static String getFileNameByUri(Context context, Uri uri)
    {
        String filepath = "";//default fileName
        String [] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getApplicationContext().getContentResolver()
                .query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filepath = cursor.getString(columnIndex);
            cursor.close();
        }
        else
        {
            filepath = uri.toString();
        }
        return filepath;
    }
    
    /**
     * Percent-encodes bytes unsafe in a file name: control and non-ASCII characters, /, % and a
     * leading dot. Example: .a/b% becomes %2ea%2fb%25, and a tab becomes %09 because values below
     * 0x10 get a padding zero.
     */
    private static String encodeFilename(String s) 
    {
        final char IRI_ESCAPE_CHAR = '%';
        final char FILE_SEPARATOR = '/';
        final char EXTENSION_SEPARATOR = '.';

        int len = s.length();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c >= 0x7f || c == FILE_SEPARATOR
                    || ((c == EXTENSION_SEPARATOR) && (i == 0))
                    || c == IRI_ESCAPE_CHAR) {
                sb.append(IRI_ESCAPE_CHAR);
                if (c < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Serializes this trip & its sub objects to a byte array
     * @param sendEverything If true, every piece of data will be included,
     * otherwise only the fields that need syncing
     * @param includeTracks A flag indicating whether the trip should include track data or not
     * @return the serialized trip
     * @throws IOException
     */
    public byte[] serialize(boolean sendEverything, boolean includeTracks) throws IOException {
        	
        ObjectOutputStream oos = new ObjectOutputStream();
        DataOutputStream out = new DataOutputStream(oos);

            // all fields are included for trips that haven't been uploaded yet
            boolean includeFullTrip = !getFlag(Trip.FLAG_UPLOADED) && serverId < 0;
            
            Debug.debugWrite("Trip" + this.id + ".serialize > flags = " + this.getFlags());        
            Debug.debugWrite("Trip" + this.id + ".serialize > syncflags = " + this.getSyncDirtyFlags());        

            try {
                oos.startObject((byte) 1);
                
                //----- FLAGS -----//        
                oos.addField();
                // The flags are written unconditionally.
                out.writeInt(flags.getIntegerValue());
                
                //----- IDs -----//
                {
                    if (serverId > 0) 
                    {
                        Debug.debugWrite("Trip.serialize > serverid=" + this.serverId);                    
                        oos.addField();
                        out.writeInt(serverId);
                    } 
                    else 
                    {
                        
                        oos.addField(false);
                        // Sending a trip without a server id to a URL containing vdev adds a
                        // suffix to the name and marks it sync-dirty as a side effect.
                        if (ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0)
                        {
                            setName(name + " from Android", true);
                        }                        
                    }
                }
                
                // <timestamp>
                boolean needToSend = (sendEverything || includeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS));

                oos.addField(needToSend);
                if(needToSend) {
                	Debug.debugWrite("Trip.serialize > timestamp=" + this.timestamp);
                	out.writeInt(Serialization.serializeTime(timestamp));            		
                }

                // <name>
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_NAME)));
                // Optional strings are marked absent when null, even if they would otherwise be
                // sent.
                oos.addField(needToSend && this.name != null);
                if (needToSend && name != null) {    		
                     Debug.debugWrite("Trip.serialize > name=" + this.name);
                     out.writeUTF(name);
                }            

                
                // <summary>
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_SUMMARY)));                
                oos.addField(summary != null && needToSend);
                if (summary != null && needToSend) {  		                
                     Debug.debugWrite("Trip.serialize > summary=" + this.summary);
                     out.writeUTF(summary);
                }
                // activity
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));
                oos.addField(needToSend); 
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > activity=" + activity.getId());
                	out.writeInt(activity.getId());
                }

                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));
                oos.addField(needToSend);
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > totalDistance=" + this.totalDistance);
                	out.writeInt(Serialization.serializeDistance(totalDistance));            		
                }            
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > maxSpeed=" + this.maxSpeed);
                	out.writeInt(Serialization.serializeSpeed(maxSpeed));            		
                }            
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > totalTime=" + this.totalTime);
                	out.writeInt(this.totalTime);            		
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > restingTime=" + this.getRestingTime());
                	out.writeInt(getRestingTime());
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);                
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > unccntTime=" + this.getUnaccountedTime());
                	out.writeInt(this.getUnaccountedTime());
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);                
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > elevationGain=" + this.elevationGain);
                	out.writeInt(Serialization.serializeDistance(elevationGain));
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);                
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > elevationLoss=" + this.elevationLoss);
                	out.writeInt(Serialization.serializeDistance(elevationLoss));
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(needToSend);                
                if(needToSend){
                	Debug.debugWrite("Trip.serialize > calories=" + this.calories);
                	out.writeInt(this.calories);            		
                }

                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_TO_TRAILHEAD)));
                oos.addField(trailHead != null && needToSend);                
                if(trailHead != null && needToSend){
                	Debug.debugWrite("Trip.serialize > trailHead=" + this.trailHead);
                	out.writeUTF(trailHead);
                }
                // difficulty placeholder
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));
                oos.addField(needToSend);                
                if (needToSend)
                {
                       out.writeInt(-1);                   	
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION_TEXT)));                
                oos.addField(description != null && needToSend);                
                if(description != null && needToSend){
                	Debug.debugWrite("Trip.serialize > description=" + this.description);
                    out.writeUTF(description);
                }
                // Trailhead coordinates are sent only when both are non-zero.
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LAT)));                
                oos.addField(hasTrailheadPositionData() && needToSend);                
                if(hasTrailheadPositionData() && needToSend){
                	Debug.debugWrite("Trip.serialize > trailHeadLatitude=" + this.trailHeadLatitude);
                	out.writeInt(Serialization.serializeCoordinate(this.trailHeadLatitude));
                }
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LONG)));                
                oos.addField(hasTrailheadPositionData() && needToSend);                
                if(hasTrailheadPositionData() && needToSend){
                	Debug.debugWrite("Trip.serialize > trailHeadLongitude=" + this.trailHeadLongitude);
                	out.writeInt(Serialization.serializeCoordinate(this.trailHeadLongitude));
                }
                
                // The owner id goes only into full uploads and only when one is set.
                needToSend = (sendEverything || includeFullTrip);
                oos.addField(serverOwnerId != UNINITIALIZED && needToSend);
                if (serverOwnerId != UNINITIALIZED && needToSend)
                {
                    Debug.debugWrite("Trip.serialize > serverOwnerId=" + this.serverOwnerId);
                    out.writeInt(this.serverOwnerId);
                }
                
                needToSend = (sendEverything || includeFullTrip || (syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS)));                
                oos.addField(this.animalName!=null && needToSend);
                if(this.animalName!=null && needToSend){
                    Debug.debugWrite("Trip.serialize > animalName=" + this.animalName);
                    out.writeUTF(this.animalName);
                }
                // Active distance is the last field, written only when sendEverything is true;
                // deserialize reads it only when fromLocal is true.
                if(sendEverything)
                {
                    oos.addField();
                    out.writeInt(Serialization.serializeDistance(activeDistance));                  
                }
                    
                // Children follow as separate objects after the trip object is closed.
                oos.endObject();      

                // Write Track objects
                if (includeTracks) {
                    // Every track is sent, also one without positions, which only logs an error.
                    for(int i=0;i<tracks.size();i++) {
                        final Track trk = (Track)tracks.elementAt(i);

                        if(trk.size()==0)
                            Log.e("Trip", "App is sending a zero-point track. Please fix this problem!");

                        out.write(trk.serialize(sendEverything));
                    }    		
                    
                    // Deleted tracks, POIs and routes are sent only in delta uploads, so the
                    // server can apply the deletions.
                    if (!sendEverything)
                    {
                        for(int i=0;i<tracksToDelete.size();i++) {
                            Track trk = (Track)tracksToDelete.elementAt(i);
                            out.write(trk.serialize(sendEverything));
                        }

                    }
                }
                
                Debug.debugWrite("Trip:: pointsSize= " + points.size());    		

                // Write POI objects
                for(int i=0;i<points.size();i++) {
                    PointOfInterest poi = (PointOfInterest) points.elementAt(i);
                    // A POI with media but no server id is left out of delta uploads; a full
                    // serialization sends every POI.
                    boolean sendVoiceTag = (poi.getServerId() != Trip.UNINITIALIZED || poi.getMedia() == null);
                    if(sendVoiceTag || sendEverything) {
                        out.write(poi.serialize(sendEverything));
                    }
                }

                if (!sendEverything)
                {
                    for(int i=0;i<pointsToDelete.size();i++) {
                        PointOfInterest poi = (PointOfInterest) pointsToDelete.elementAt(i);
                        out.write(poi.serialize(sendEverything));
                    }    		
                }
                
                // Write routes
                for (int i = 0; i < routes.size(); i++) {
                    Route r = routes.elementAt(i);
                    out.write(r.serialize(sendEverything));
                }

                if (!sendEverything)
                {
                    for (int i = 0; i < routesToDelete.size(); i++) 
                    {
                        Route r = routesToDelete.elementAt(i);
                        out.write(r.serialize(sendEverything));
                    }    		
                }
                // The trip-source object is always written last.
                byte [] tripSourcebytes = serializeTripSource();
                out.write(tripSourcebytes);
        } 
        catch(Throwable ce)
        {
            try
            {
                out.close();
                oos.close();
            }
            catch(IOException e)
            {
                Debug.debugWrite("T::S Error closing output stream: " + e);    			
            }
        	throw ce;
        }
        try
        {
            out.close();
            oos.close();
        }
        catch(IOException e)
        {
            Debug.debugWrite("T::S Error closing output stream: " + e);    			
        }

        // The bytes are taken after the streams are closed.
        return oos.toByteArray();
    }
    
    /**
     * Writes an object of type 9 with four optional strings: app name, carrier, device name and
     * manufacturer; a null value is marked absent.
     */
    private byte[] serializeTripSource() throws IOException
    {    
    	ObjectOutputStream oos = new ObjectOutputStream();
        DataOutputStream dataOut = new DataOutputStream(oos);
        
        oos.startObject((byte) 9);
                        
            //App id
            String appId = Application.getInstance().getName();
            Debug.debugWrite("Trip:: TYPE_TRIP_SOURCE=" + appId);    	
            oos.addField(appId != null);
            if(appId != null)
            {
            	dataOut.writeUTF(appId);	
            }
        
            //Carrier
            String carrierStr = Application.getPlatformProvider().getCarrier();
            Debug.debugWrite("Trip:: carrier=" + carrierStr);
            oos.addField(carrierStr != null);
            if(carrierStr != null)
            {
            	dataOut.writeUTF(carrierStr);
            }
        
            //Device Name
            String deviceNameStr = Application.getPlatformProvider().getDeviceName();
            Debug.debugWrite("Trip:: device=" + deviceNameStr);
            oos.addField(deviceNameStr != null);
            if(deviceNameStr != null)
            {
            	dataOut.writeUTF(deviceNameStr);
            }

            //Manufacturer name String
            String manufacturenNameStr = Application.getPlatformProvider().getManufacturerName();
            Debug.debugWrite("Trip:: man=" + manufacturenNameStr);            
            oos.addField(manufacturenNameStr != null);
            if(manufacturenNameStr != null)
            {
            	dataOut.writeUTF(manufacturenNameStr);
            }

        oos.endObject();

        return oos.toByteArray();
    }
    
    /**
     * A latitude or longitude of exactly 0 counts as not set.
     */
    private boolean hasTrailheadPositionData(){
    	return (this.trailHeadLatitude!=0 && this.trailHeadLongitude!=0);
    }
    
    public static Trip deserialize(boolean fromLocal, byte[] data)
    throws IOException
    {
        return deserialize(fromLocal,data,false);
    }
    
    /**
     * Checks that the data starts with a trip object of type 1 and closes both streams whether or
     * not reading succeeds.
     */
    public static Trip deserialize(boolean fromLocal, byte[] data, boolean metadataOnly)
    throws IOException
    {	
        Trip trip = new Trip();

       com.welvavex.mobile.util.PositionalInputStream pis =
               new com.welvavex.mobile.util.PositionalInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(pis);
        try 
        {
           Serialization.verifyType(ois, 1);

           trip = deserialize(ois, metadataOnly, fromLocal);

        }
        finally{
            try{
              ois.close();
              pis.close();
            }catch(IOException io){
                Debug.debugWrite("T::DS Error closing input stream: " + io);
            }
        }        
        return trip;
	
    }

    /**
     * Reads the trip fields in the order serialize writes them, then, unless metadataOnly is true,
     * the following tracks, POIs and routes. The setters mark save bits while reading, which
     * onInflatedFromLocalStorage clears.
     */
    public static Trip deserialize(ObjectInputStream objIn,
                                   boolean metadataOnly,
                                   boolean fromLocal)
    throws IOException, OutOfMemoryError
    {       
        Trip trip = new Trip();
        
        //1. begin collection
        objIn.startReadingObject();
	
        //1. read flags
        if(objIn.nextFieldPresent()){
            trip.setFlags(objIn.readInt()); 
        }
        
        //2. read serverid
        if(objIn.nextFieldPresent())
        {
        	int serverId = objIn.readInt();
            trip.setServerId(serverId);
        }
        
        //3. read timestamp
        if(objIn.nextFieldPresent()){        
            long modifiedTime = Serialization.deserializeTime(objIn.readInt());          
            trip.setTimeStamp(modifiedTime);

        }

        //4. read name
        if(objIn.nextFieldPresent()){
            trip.setName(objIn.readUTF());        	
        }	
        
        //5. read summary
        if(objIn.nextFieldPresent()){
            trip.setSummary(objIn.readUTF());        	
        }          
        
        //6. read activity & set it
        int nextActivityId = 26;
        if(objIn.nextFieldPresent())
        {
            nextActivityId = objIn.readInt();  
        }        
        // set activity
        trip.setActivity(ActivityManager.getActivityById(nextActivityId));


        //7. read total distance
        if(objIn.nextFieldPresent()){
            trip.setTotalDistance(Serialization.deserializeDistance(objIn.readInt()));
        }        

        //8. read max. speed
        if(objIn.nextFieldPresent()){
            trip.setMaxSpeed(Serialization.deserializeSpeed(objIn.readInt()));
        }        

        //9. read total time
        if(objIn.nextFieldPresent()){
            trip.setTotalTime(objIn.readInt());        	
        }

        //10. read resting time
        if(objIn.nextFieldPresent()){
            trip.setRestingTime(objIn.readInt());        	
        }

        //11. read unaccounted time
        if(objIn.nextFieldPresent()){
            trip.setUnaccountedTime(objIn.readInt());        	
        }
        
        //12. read elevation gain
        if(objIn.nextFieldPresent()){
            // Elevation values are truncated to whole units.
            trip.setElevationGain((int)Serialization.deserializeDistance(objIn.readInt()));
        }
        
        //13. read elevation loss
        if(objIn.nextFieldPresent()){
            trip.setElevationLoss((int)Serialization.deserializeDistance(objIn.readInt()));
        } 
        
        //14. read calories
        if(objIn.nextFieldPresent()){
            trip.setCalories(objIn.readInt());        	
        }         
        
        if(objIn.nextFieldPresent()){
            trip.setTrailHead(objIn.readUTF());        	
        }

        //skip the difficulty
        if(objIn.nextFieldPresent()){
            objIn.readInt();
        }
        if(objIn.nextFieldPresent()){
            trip.setDescription(objIn.readUTF());        	
        }
        //read trailhead latitude
        if(objIn.nextFieldPresent()){
            trip.setTrailHeadLatitude(Serialization.deserializeCoordinate(objIn.readInt()));
        }
        //read trailhead longitude
        if(objIn.nextFieldPresent()){
            trip.setTrailHeadLongitude(Serialization.deserializeCoordinate(objIn.readInt()));
        }        
        //read server owner id
        if(objIn.nextFieldPresent())
        {
            int serverOwnerId = objIn.readInt();  
            trip.setServerOwnerId(serverOwnerId);
        }
        //animal name
        if(objIn.nextFieldPresent()) {
        	String animalName = objIn.readUTF();
            trip.setAnimalName(animalName);
        }
        
        //active distance, only stored locally
        if (fromLocal)
        {
            if(objIn.nextFieldPresent()) {
                trip.setActiveDistance(Serialization.deserializeDistance(objIn.readInt()));
            }
        }
        
        //end collection
        objIn.doneReadingObject();

        //after reading the basic data check what follows.
        if (metadataOnly == false)
        {
            boolean done = false;

            while(done!=true)
            {
                // The loop peeks the next type: 2 is a track, 4 a POI, 20 a route.
                int typeId = objIn.peek();

                if(typeId == 2)
                {
                    objIn.read();
                    Track t;

                    t = Track.deserialize(objIn, fromLocal);
                    trip.addTrack(t, false);
                    // Every track read becomes current, so the last one ends up as the current
                    // track.
                    trip.currentTrack = t;
                    trip.lastSavedPointCount = 0;
                }
                else if(typeId == 4)
                {
                    objIn.read();
                    PointOfInterest poi = PointOfInterest.deserialize(objIn, fromLocal);

                    if (poi.getMedia() != null)
                    {
                        trip.incrementMediaCount();
                    }
                    trip.points.addElement(poi);
                }
                else if(typeId == 20)
                {
                    Log.i("Trip","Found a route in trip " + trip.getServerId());            	
                    objIn.read();
                    Route r = Route.deserialize(objIn);
                    trip.addRoute(r); 
                }
                else
                {
                    // Unknown types are skipped; any other known type ends the trip's children.
                    if (Serialization.isKnownType(typeId) != true)
                    {
                        objIn.skipObject();
                    }
                    else
                    {
                       done = true;
                    }
                }
                Util.checkForLowMemory();
            }
            trip.calculateRelativeStats();
            trip.calculateCalories();            
        }
        
        // Data from the server gets active time and distance summed from its tracks, since these
        // are not among the read fields.
        if (fromLocal == false)
        {
            trip.deriveActiveDistanceAndTimeFromTracks();
        }
        trip.calculateActiveTime();

        // Marks whether the children were skipped, which getFullTrip checks.
        trip.metadataOnly = metadataOnly;

        return trip;
    }
    
    /**
     * Runs garbage collection only when the low-memory setting is on.
     */
    public static void postDeserialization()
    {
        if (ConfigurationManager.Bugs.lowMemory.get())
        {
            System.gc();
        }       
    }
    
    /**
     * Accepts the id|timestamp form or a bare timestamp. Example: 17|123456 sets id 17 and
     * timestamp 123456; a bare 123456 takes indexVal as id. If the timestamp does not parse, the
     * current time is used, and in the id|timestamp form an id already parsed is kept.
     */
    public void setIdAndTimeStamp(String tripString, int indexVal)
    {
    	// new format is an id + '|' + timestamp
    	int index = tripString.indexOf('|');
    	
    	if (index != -1)
    	{
    		try
    		{
    			this.id = Integer.parseInt(tripString.substring(0, index));
    			long time = Long.parseLong(tripString.substring(index + 1));
    			this.setTimeStamp(time);
    		}
    		catch (NumberFormatException nfe)
    		{
    			this.setTimeStamp(System.currentTimeMillis());
    			Debug.debugWrite("Trip setIdAndTimeStamp new format nfex" + nfe.toString(), false);
    		}
    	}
    	else
    	{
    		//old format is the timestamp only
    		try
    		{
    			this.id= indexVal;
    			long time = Long.parseLong(tripString);
    			this.setTimeStamp( time );
    		}
    		catch (NumberFormatException nfe)
    		{
    			this.setTimeStamp(System.currentTimeMillis());
    			Debug.debugWrite("Trip setIdAndTimeStamp old format nfex" + nfe.toString(), false);
    		}
    	}
    }

    /**
     * Produces the id|timestamp form read by setIdAndTimeStamp, e.g. 17|123456.
     */
    public byte[] getIdAndTimeStamp()
    {
    	String tripDescription = new Integer(this.id).toString();
    	tripDescription += '|';
    	tripDescription += new Long(this.timestamp).toString();
    	
    	return tripDescription.getBytes();
    }

    public boolean isMetaDataOnly()
    {
        return metadataOnly;
    }

    public void setMetadataOnly(boolean metadataOnly)
    {
        this.metadataOnly = metadataOnly;
    }

    public AdvancedVector getPoints() 
    {
        return points;
    }

    public AdvancedVector getToDeletePoints() {
        return pointsToDelete;
        
    }

    /**
     * Tries to resolve points by id references.
     * @param poiId
     * @return NULL if not found, otherwise the real object.
     */
    public PointOfInterest findPoiWithId(int poiId)
    { 
        if (poiId != Trip.UNINITIALIZED)
        {
            int size = points.size();
            for (int i = 0; i < size; ++i)
            {
                PointOfInterest poi = (PointOfInterest)points.elementAt(i);
                if (poiId == poi.getId())
                {
                    return poi;
                }
            }
        }
        
        if (poiId != Trip.UNINITIALIZED )
        {
            int size = pointsToDelete.size();
            for (int i = 0; i < size; ++i)
            {
                PointOfInterest poi = (PointOfInterest)pointsToDelete.elementAt(i);
                if (poiId == poi.getId())
                {
                    return poi;
                }
            }
        }
        return null;
    }
	
	/**
	 * The first call finds the highest order in points and returns it plus one, or 0 when there
	 * are no points; later calls just add one. Example: orders 2 and 5 give 6, then 7.
	 */
	public synchronized int getAndIncrementNextPoiOrder(){
	    if(currentlyHighestPoiOrder == -1000){//not initialized yet
	        if(points.isEmpty()){
	            currentlyHighestPoiOrder = 0;
	        }
	        else{
	            for(int i=0; i<points.size(); i++){
	                PointOfInterest temp = (PointOfInterest)points.elementAt(i);
	                if(temp.getOrderInTrip()>currentlyHighestPoiOrder){
	                    currentlyHighestPoiOrder = temp.getOrderInTrip();
	                }
	            }
	            currentlyHighestPoiOrder++;
	        }
	    }
	    else{
	        currentlyHighestPoiOrder++;
	    }
    	    
	    return currentlyHighestPoiOrder;
	}
	
    @Override
    public String getDescription() {
        return this.description;
    }
    
    public boolean needsSavingDescription() {
        return saveDirtyFlags.getFlag(Trip.FLAG_DIRTY_DESCRIPTION_TEXT);
    } 
    
    /**
     * Same comparison rules as setName.
     */
    @Override
    public void setDescription(String description) {
        if (this.description != description) {
            if (this.description == null || !this.description.equals(description)) {
                this.description = description;
                saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_DESCRIPTION_TEXT, true);
            }
        }
    }
    public void setDescription(String Description, boolean isSyncDirty) {
        setDescription(Description);
        setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION_TEXT, isSyncDirty);
    }    
    
    public String getTrailHead() {
        return trailHead;
    }   
    
    public boolean needsSavingTrailHead() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TRAIL_HEAD);
    }    
    
    /**
     * Marks the save bit FLAG_DIRTY_TRAIL_HEAD; the overload below marks the different sync bit
     * FLAG_DIRTY_TO_TRAILHEAD.
     */
    public void setTrailHead(String Trailhead) {
        if (trailHead != Trailhead) {
            if (trailHead == null || !trailHead.equals(Trailhead)) {
                trailHead = Trailhead;
                saveDirtyFlags.setFlag(FLAG_DIRTY_TRAIL_HEAD, true);
            }
        }
    }
    public void setTrailHead(String Trailhead, boolean isSyncDirty) {
        setTrailHead(Trailhead);
        setSyncDirtyFlag(FLAG_DIRTY_TO_TRAILHEAD, isSyncDirty);
    }    

    /**
     * Returns trailhead latitude.
     * @return double value for latitude or 0 if not set
     */
    public double getTrailHeadLatitude() {
        return trailHeadLatitude;
    }
    
    public boolean needsSavingTrlHdLat() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LAT);
    }    
    
    /**
     * Marks the save bit only on a real change.
     */
    public void setTrailHeadLatitude(double tlatitude) {
    	if(this.trailHeadLatitude != tlatitude){
    		this.trailHeadLatitude = tlatitude;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_TRAILHEAD_LAT, true);
        }
    }
    public void setTrailHeadLatitude(double tlatitude, boolean isdirty) {
        setTrailHeadLatitude(tlatitude);
        setSyncDirtyFlag(Trip.FLAG_DIRTY_TRAILHEAD_LAT, isdirty);        
    }
    
    /**
     * Returns trailhead longitude.
     * @return double value for longitude or 0 if not set
     */
    public double getTrailHeadLongitude() {
        return trailHeadLongitude;
    }
    
    public boolean needsSavingTrlHdLon() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LONG);
    }    
    
    /**
     * Marks the save bit only on a real change.
     */
    public void setTrailHeadLongitude(double tlongitude) {
    	if(this.trailHeadLongitude != tlongitude){
    		this.trailHeadLongitude = tlongitude;
    		saveDirtyFlags.setFlag(Trip.FLAG_DIRTY_TRAILHEAD_LONG, true);
        }
    }
    public void setTrailHeadLongitude(double tlongitude, boolean dirty){
        setTrailHeadLongitude(tlongitude);
        setSyncDirtyFlag(Trip.FLAG_DIRTY_TRAILHEAD_LONG, dirty);        
    }
    
    /**
     * True as soon as one track has nav points.
     */
    public boolean hasNavPoints() {
        for(int i=0; i < tracks.size(); i++){
        	Track track = (Track) tracks.elementAt(i);
        	if (track.getNavPoints().size() > 0)
        	{
        	    return true;
        	}
        }
        return false;
    }
    
    /**
     * The index counts across all tracks' available nav points: with 3 and 5 points, index 4 is
     * element 1 of the second track. An index past the end gives null.
     */
    public GpsPosition getNavPointAtIndex(int index) {
    	// the index counts the nav points of all tracks
    	GpsPosition point = null;
    	int offset = 0;
		for (int i=0; i < tracks.size(); i++) {
			Track track = (Track)tracks.elementAt(i);
			Vector points = track.getAvailableNavPoints();
			if (index < offset + points.size()) {
				point = (GpsPosition) points.elementAt(index - offset);
				break;
			} else {
				offset += points.size();
			}
			
		}
		
    	return point;
    }
    // get the track to which this nav point belongs to
    public Track getTrackOfNavPoint(GpsPosition point) {
    	if (point != null)
    	{
    		Track track = null;
    		for (int i=0; i <tracks.size(); i++) {
    			Track tempTrack = (Track) tracks.elementAt(i);
    			Vector points = tempTrack.getAvailableNavPoints();
    			if (points.contains(point)){
    				return tempTrack;
    			}
    		}
    		return track;
    	}
    	return null;
    }
    
    //checks whether the trip has neither positions nor points
    public boolean isTripEmpty() {
    	Vector positions;
    	boolean isEmpty = true;

     	for(int i=0; i < tracks.size(); i++)
    	{
    		Track track = (Track)tracks.elementAt(i);
    		positions = track.getPositions();

    		if( positions.size() > 0 )
    		{
    			isEmpty = false;
    			break;    
    		}
    	}
     	
     	if (isEmpty) {
	       if (points.size() > 0) {
	        isEmpty = false;
	       }
     	}
     	
    	return isEmpty;
    }
    
    /**
     * Counts POIs without media and adds one: three such POIs give 4.
     */
    public int getNextPointId(){
    	
    	int id = 0;
    	for (int i =0; i < points.size(); i++) {
    		PointOfInterest pointOfInterest = (PointOfInterest)points.elementAt(i);
    	    if (pointOfInterest.getMedia() == null){
    	    	id++;
    	    }
    	}
    	
    	id++;
    	int retId = id;
    	return retId;
    }
    
  /**
   * The counted value is only logged; the result is the POI serial plus one, with the serial
   * seeded from the number of points when it is 0. Example: serial 0 and 5 points give 6.
   */
  public int getNextPointId(int type) {
    	
    	int id = 0;
    	for (int i =0; i < points.size(); i++) {
    		PointOfInterest pointOfInterest = (PointOfInterest)points.elementAt(i);
    	    if (pointOfInterest.getMedia() == null && pointOfInterest.getType() == type){
    	    	id++;
    	    }
    	}
    	
    	Debug.debugWrite("Trip.getNextMediaId=" + id);

   	 if(PointOfInterest.getSerialInTrip()==0)
   	 {
   		PointOfInterest.setSerialInTrip(points.size());
   	 }
    	
   	 return PointOfInterest.getSerialInTrip() + 1;   	
    	
    	
    }
    
    public int getNextMediaId(String type) {
    	return getNextMediaId(type, false);
    }
    
    /**
     * Counts media of the given type, only those on POIs with sub type 8 when trophy is true, and
     * adds one.
     */
    public int getNextMediaId(String type, boolean trophy) {
        
    	int id = 0;
        for (int i=0;i < points.size(); i++) 
        {
        	final PointOfInterest pointOfInterest = 
        	    (PointOfInterest)points.elementAt(i);
        	
        	final Media media = pointOfInterest.getMedia();

        	if ((media != null) 
        	        && (media.getType() != null)
            		)
        	{
        		if (media.getType().equals(type))
        		{
        		    //only count trophies that have a media ...
        		    if (trophy == true)
        		    {
        		        if(8 == pointOfInterest.getSubType())
        		        {
        		            ++id;
        		        }
        		    }
        		    else
        		    {
        		        ++id;
        		    }
        		}
        	}
        }
        
        id++;
        
        int retId = id;
        return retId;
    }

    public void setStartEndNavPoints() {
       
        for(int i=0; i < tracks.size(); i++){
        	Track track = (Track) tracks.elementAt(i);
        	track.setStartEndNavPoints();
        }
    }
    
    /**
     * Takes the system timestamp of the first track's first position, or the current time when
     * there is none.
     */
    public long getTripStartTimeFromPositions(){
        
        long time = System.currentTimeMillis();
        
        if(tracks.size() > 0 ){
            Track track = (Track)tracks.elementAt(0);
            if(track!=null && track.getPositions().size() > 0){
                GpsPosition position = track.getPositions().elementAt(0);
                if(position!=null){
                    time = position.getGpsFixData().getSystemTimestamp();
                }
            }            
        }
        
        return time;
    }
    
    /**
     * Turns this trip into an unsent copy: ids and revision are reset, every sync and save bit is
     * set, and every child, also those marked for deletion, is reset the same way.
     */
    public void makeThisNewTrip() {
        setFlag(Trip.FLAG_UPLOADED, false);
        
        id = Trip.UNINITIALIZED;
        indexId = Trip.UNINITIALIZED;
        serverId =Trip.UNINITIALIZED;
        revisionNumber = 0;
        metadataOnly = false;
        deletedOnWeb = false;
        lastSavedPointCount = 0;
        
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        
        for (Object o : tracks) {
            Track currTrack = (Track)o;
            currTrack.makeThisNewTrack();
        }
        for (Object o : tracksToDelete) {
            Track currTrack = (Track)o;
            currTrack.makeThisNewTrack();
        }
        for (Object o : points) {
            PointOfInterest currPt = (PointOfInterest)o; 
            currPt.makeThisNewPoi();
        }
        for (Object o : pointsToDelete) {
            PointOfInterest currPt = (PointOfInterest)o; 
            currPt.makeThisNewPoi();
        }        
        for (Route r : routes)
        {
            r.makeThisNewRoute();
        }
        
        for (Route r : routesToDelete)
        {
            r.makeThisNewRoute();
        }
    }
    
    @Override
    public String toString() {
    	
    	StringBuffer sb = new StringBuffer();
    	
        sb.append("\nName:");
        sb.append(getName());
        sb.append("\n");
        sb.append("Desc:");
        sb.append(getDescription());
        sb.append("\n");
        sb.append("ID:");
        sb.append(getId());
        sb.append("\n");
        sb.append("Total Time:");
        sb.append(getTotalTime());
        sb.append("\n");
        sb.append("Total Distance:");
        sb.append(getTotalDistance());
        sb.append("\n");
        sb.append("Speed:");
        sb.append(getMaxSpeed());
        sb.append("\n");
        sb.append("\nServer ID:");
        sb.append(getServerId());
        sb.append("\nTrack:");
        sb.append(this.tracks);
        sb.append("\nPOI:");
        sb.append(this.points);        
        return sb.toString();
    }
}
