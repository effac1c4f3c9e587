package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This represents a logged point of interest on a trip.  The time and location
 * are stored in a {@link GeodeticCoordinate} and an optional text description can
 * be provided along with an optional name (For guided trip POI's).
 */
public class PointOfInterest extends GeodeticCoordinate implements Serializable {


    //The final id for the POI object
    private int id = -1;
    // The id of the POI object on the server
    private int serverId = -1;
    // The order of this POI in the trip
    private int orderInTrip = -1;

    private long timestamp;

    /** The user defined name of this POI  ex. Big Buck  */
    private String name;

    /** The user defined description of this POI ex. really big with loads of tynes  */
    private String description;

    /**
     * This is the UUID assigned to this poi from the first time it was
     * uploaded to server.
     */
    private String GUIDString;
    
    // Serial counter for POIs in a trip
    private static int serialInTrip = 0;

    // This variable stores if the POI has been marked
    // for deletion. When set it can still uploaded to
    // server. After it is uploaded, it will be deleted
    // from device.
    private boolean toDelete = false;
    
    // This variable stores if the POI has been marked
    // for deletion in server. The reason for it is
    // 1. Web can't figure out if the POI was already deleted.
    //    Because, the list it gets has ids of deleted and non-deleted POIs.
    // 2. Object can't be thrown away till the server confirms
    // 	  that it deleted the object. There is no guarantee
    //    that deletion will be reflected on server. Web stores 
    //    all the deleted POI ids in server and not the entire POI object.
    //    This does not entail Web guaranteeing that POI was deleted in server.

    private boolean deletedOnWeb = false;
    
    // This variable stores if this POI is part of a guided trip or not
    private boolean isGuidedTripPOI = false;
    
    // This is a flag for distinguish between Interior
    // Guided Trip POI or move instruction
    // POI. false means interior POI
    // true means move instruction POI.
    private boolean isMarkerMovePOI = false;
    
    /** This indicates if the location is valid and the POIs marker can be shown on the map */
    private boolean valid = true;

    /** This is a reentrant read-write lock. It is used to synchronize access to the fields of this POI. */ 
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * This specifies the type of the POI. It is deprecated and exists to maintain backwards compatibility with
     * older POI data. All new POIs should be of type TYPE_WAYPOINT, which is equal to 1.
     * This value should not be set by the Activities.
     */
    @Deprecated
    private int type = TYPE_WAYPOINT;

    //For backwards compatibility, a POI is considered a waypoint unless it is a bloodtrail
    @Deprecated
    public static final int TYPE_WAYPOINT = 1;
    /**
     * BloodTrail type POIs are deprecated and exists to maintain backwards compatibility with older POI data.
     */
    @Deprecated
    public static final int TYPE_BLOODTRAIL = 2;

    /**
     * This specifies the subtype of the POI. The valid subTypes are -1 for unknown, 1 to 6 for blood trail,
     * and all subtypes 7 and up for the extended POI set.
     */
    private int subType = -1;

    /**
     * This is distinct from the -1 that subType uses for unset. Both map to "Unknown" in poiTypes.
     */
    public static final int SUBTYPE_UNKNOWN = 0;

    public static final int SUBTYPE_BLOODTRAIL_SHOT = 1;
    public static final int SUBTYPE_BLOODTRAIL_HIT = 2;
    public static final int SUBTYPE_BLOODTRAIL_KILL = 3;
    public static final int SUBTYPE_BLOODTRAIL_TRACE = 4;
    public static final int SUBTYPE_BLOODTRAIL_MOD = 5;
    public static final int SUBTYPE_BLOODTRAIL_HEAVY = 6;

    public static final int SUBTYPE_TRAIL_HEAD = 7;
    public static final int SUBTYPE_TROPHY_PHOTO = 8;
    public static final int SUBTYPE_RAMP = 9;
    public static final int SUBTYPE_DOCK = 10;
    public static final int SUBTYPE_BUOY = 11;
    public static final int SUBTYPE_OBSTACLE_OR_REEF = 12;
    public static final int SUBTYPE_HOTSPOT = 13;
    public static final int SUBTYPE_CHANNEL = 14;
    public static final int SUBTYPE_BLIND = 15;
    public static final int SUBTYPE_CAMP = 16;
    public static final int SUBTYPE_FOODPLOT = 17;
    public static final int SUBTYPE_WATER_HOLE = 18;
    public static final int SUBTYPE_TREESTAND = 19;
    public static final int SUBTYPE_VEHICLE = 20;
    public static final int SUBTYPE_TRAIL_CAMERA = 21;
    public static final int SUBTYPE_TRAP  = 22;


    /**
     * This is a list of the text version of the Point of Intertests type in the order that matches the Sub type values
     */
    public static final String[] poiTypes = { "Unknown", "BloodTrailShot", "BloodTrailHit", "BloodTrailKill", "BloodTrailTrace", "BloodTrailModerate", "BloodTrailHeavy",
            "TrailHead", "TrophyPhoto", "BoatRamp", "Dock", "Buoy", "Obstacle", "FishingHotspot", "Channel", "Blind", "Camp", "FoodPlot", "WateringHole", "Stand",
            "Vehicle", "TrailCamera", "Trap"};

    private Media media;

    /**
     * for precision location
     */
    private PrecisionLocation precLoc;

    /**
     * These bits are used through setFlag and getFlag, which is separate from the dirty-flag
     * indices below.
     */
    public static final int FLAG_PHOTO_SHARE = 0x01;
    public static final int FLAG_PHOTO_SHARED = 0x02;
    public static final int UNINITIALIZED = -1;

    // flag constants representing the dirty flag status of the Timestamp, Lat, and Long
    public static final int FLAG_DIRTY_TIMESTAMP = 0;
    public static final int FLAG_DIRTY_LAT = 1;
    public static final int FLAG_DIRTY_LONG = 2;
    public static final int FLAG_DIRTY_ALT = 3;
    public static final int FLAG_DIRTY_ORDER = 4;
    public static final int FLAG_DIRTY_NAME = 5;
    public static final int FLAG_DIRTY_DESCRIPTION = 6;
    public static final int FLAG_DIRTY_MEDIA = 7;
    public static final int FLAG_DIRTY_SUBTYPE = 8;
    public static final int FLAG_DIRTY_SERVER_ID = 9;
    public static final int FLAG_DIRTY_TYPE = 10; //deprecated
    public static final int FLAG_DIRTY_TO_DELETE = 11;
    public static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 12;
    public static final int FLAG_DIRTY_FLAGS = 13;
    public static final int FLAG_DIRTY_PREC_LOC = 14; // for precision location
    public static final int FLAG_DIRTY_GUID_STRING = 15;

    /**
     * A number whose bits represent the flags pertaining to this point of interest and whether that value
     * is different from the synchronized value.
     */
    private Flags syncDirtyFlags;
    private Flags saveDirtyFlags;
    private Flags flags;

    /**
     * Creates a point of interest with no data. This does not have any location
     * data associated with it be default.  Use {@link #setLatitude(double)} and
     * {@link #setLongitude(double)} to add location if needed
     */
    public PointOfInterest() {
        super();
        this.syncDirtyFlags = new Flags();
        // New POIs begin with every save bit set so that the first save writes every field. Unlike
        // the located constructors, this one leaves sync flags clear.
        this.saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.flags = new Flags();
    }
    
    /**
     * Creates a point of interest with an associated latitude/longitude.
     * @param latitude The latitude of this POI
     * @param longitude The longitude of this POI
    */
    public PointOfInterest(double latitude, double longitude){
        super(latitude, longitude);
        // Every sync bit is set, so the first upload sends every field.
        this.syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.flags = new Flags(0);
	}

    /**
     * Creates a point of interest with an associated latitude/longitude/altitude.
     * @param latitude The latitude of this POI
     * @param longitude The longitude of this POI
     * @param altitude The altitude of this POI
    */
    public PointOfInterest(double latitude, double longitude, float altitude){
        super(latitude, longitude, altitude);
        this.syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.flags = new Flags(0);
    }
	
public boolean needsSavingGUIDString(){
        
        return this.saveDirtyFlags.getFlag(FLAG_DIRTY_GUID_STRING);
    }

	public void setGUIDString(String s) {
		// A change from one non-null GUID to another is reported but still applied.
		if(GUIDString != null && !GUIDString.equals(s)) {
			Log.e("POI","WARNING!!!!! GUID got changed in poi "+name);
			Log.e("POI","Old GUID: "+GUIDString);
			Log.e("POI","New GUID: "+s);
			new Exception().printStackTrace();
			Debug.notifyDeveloperIssue("POI","WARNING!!!!! GUID got changed in poi "+name, true);
		}
        // The reference check handles null-to-null. The flag is set only when the value really
        // changes, so reassigning the same GUID costs no save.
        if (GUIDString != s && (GUIDString == null || !GUIDString.equals(s))) {
        	this.GUIDString = s;
			saveDirtyFlags.setFlag(FLAG_DIRTY_GUID_STRING, true);}
	}
	
	public String getGUIDString() {
		return this.GUIDString;
	}

    /**
     * Make this POI a fresh POI that has no original from server
     */
    public void makeThisNewPoi() {
        // Every field is marked dirty, both for sync and for saving. This makes the next upload
        // send the full POI as a new one.
        this.syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        this.id = -1;
        this.serverId = -1;
        // A POI marked for deletion is treated as already deleted on the web. Once it becomes new
        // it has no server copy to delete.
        this.deletedOnWeb = this.toDelete;
        if (toDelete)
            toDelete = false;
        this.valid = true;
        if(media != null)
            this.media.makeThisNewMedia();
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Claim the write lock of this POI. All of the field operations need to be under lock.
     */
    public void writeLock() {
        // Any read holds this thread has are released before the write lock is taken. A
        // ReentrantReadWriteLock deadlocks when a thread that holds the read lock asks for the
        // write lock.
        if (this.lock == null) {
            Log.d("PointOfInterest", "writeLock: lock is null!");
        } else {
            // Release any reentrant read lock held.
            while (this.lock.getReadHoldCount() > 0) {
                this.lock.readLock().unlock();
            }
            
            this.lock.writeLock().lock();
        }
    }

    /**
     * Release the write lock of this POI. All of the field operations need to be under lock.
     */
    public void writeUnlock() {
        if (this.lock == null) {
            Log.d("PointOfInterest", "writeUnlock: lock is null!");
        } else {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Claim the read lock of this POI. The getters accessing fields need to be under lock.
     */
    public int readLock() {
        // Callers must pass the returned value to readUnlock.
        int currentReadHoldCount = -1;

        if (this.lock == null) {
            Log.d("PointOfInterest", "readLock: lock is null!");
        } else {
            // While this thread holds the write lock, no read hold is taken and -1 is returned.
            // readUnlock treats -1 as nothing to release.
            switch (this.lock.getWriteHoldCount()) {
                case 0:
                    // Acquire the reentrant read lock.
                    this.lock.readLock().lock();
                    currentReadHoldCount = this.lock.getReadHoldCount();
                    break;
                    
                default:
                    // The write lock of this POI is held and this thread does
                    // not need additional reentrant read hold as it can
                    // access the fields directly now. So, skip here.
                    break;
            }
        }

        return currentReadHoldCount;
    }

    /**
     * This provides a wrapper method for unlocking the POI's read lock.
     *
     * @param pairingReadHoldCount The currentReadHoldCount obtained from the
     * pairing readLock.
     */
    public void readUnlock( int pairingReadHoldCount ) {
        if (this.lock == null) {
            Log.d("PointOfInterest", "readUnlock: lock is null!");
        } else if (pairingReadHoldCount != -1) {
            int currentReadHoldCount = this.lock.getReadHoldCount();

            // A read hold is released only when the count matches the one returned by readLock. A
            // mismatch means nested holds were released out of order.
            if (currentReadHoldCount > 0) {
                if (pairingReadHoldCount == currentReadHoldCount) {
                    // pairingReadHoldCount denotes the number of this nested
                    // reentrant read hold seen prior to locking 
                    // Release its read lock.
                    this.lock.readLock().unlock();
                } else if (pairingReadHoldCount < currentReadHoldCount) {
                    //A nested reentrant read hold is not yet released properly.
                    Debug.notifyDeveloperIssue("PointOfInterest", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
                } else {
                    //Missing the call to lock.getReadHoldCount().
                    Debug.notifyDeveloperIssue("PointOfInterest", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
                }
            } else {
                // The thread did not acquire the read lock as a lock upgrade
                // has occured and thus the thread already holds a write lock.
                Log.i("PointOfInterest", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
            }
        }
    }

    /**
     * This sets the point of interest to be deleted from the device.
     *
     * @param toDelete true if this object is to be deleted
     */
    public void setToDelete(final boolean toDelete){
        if (this.toDelete != toDelete){
            this.toDelete = toDelete;
        	saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        // A POI that was never uploaded has no server copy, so deleting it counts as already
        // deleted on the web.
        if(toDelete && serverId == -1)
        	deletedOnWeb = true;
        
        if(this.media != null){
            media.setToDelete(toDelete);
        }
    }

    /**
     * Determine if the toDelete flag needs to be persisted.
     * @return true if the toDelete flag needs to be persisted
     */
    public boolean needsSavingToDeleteFlag(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
    }
    
    /**
     * This returns true if the point of interest is to be deleted from the device.
     *
     * @return true if the point of interest is to be deleted
     */
    public boolean isToDelete(){
        return toDelete;
    }
    
    /**
     * Determines if this POI has been deleted from Web
     * @return true if POI has been deleted from Web
     */
    public boolean isDeletedOnWeb(){
    	return deletedOnWeb;
    }
    
    /**
     * Sets the Web-deleted flag for this POI
     * @param b the value for the web-deleted flag
     */
    public void setDeletedOnWeb (boolean b){
    	this.deletedOnWeb = b;
    }

    /**
     * Determine if the type needs to be persisted.
     * @return true if the type needs to be persisted
     */
    // Note: type is no longer the deciding factor in POI type.
    // For backwards compatibility, type is persisted to local storage
    @Deprecated
    public boolean needsSavingType(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TYPE);
    }

    /**
     * This returns the deprecated type of this point of interest.
     *
     * @return current type of this point of interest
     */
    // Note: type is no longer the deciding factor in POI type.
    // For backwards compatibility, type is persisted to local storage
    @Deprecated
    public int getType(){
        return type;
    }

    /**
     * This sets the deprecated type of the point of interest.
     * @param type The type of this POI which
     */
    // Note: type is no longer the deciding factor in POI type.
    // For backwards compatibility, type is persisted to local storage
    @Deprecated
    public void setType(final int type){
        if(this.type != type){
            this.type = type;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TYPE, true);
        }
    }

    /**
     * This returns the formatted location of this point of interest, using
     * high precision when this POI has a high precision location.
     *
     * @return formatted latitude/longitude/altitude
     */
    public String formatLocationWithCurrentLocationFormat(){
        return formatLocationWithCurrentLocationFormat(isHighPrecision());
    }

    /**
     * Determine if the sub type needs to be persisted.
     * @return true if the sub type needs to be persisted
     */
    public boolean needsSavingSubtype(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SUBTYPE);
    }

    /**
     * Gets the subType of the point of interest
     * @return the subType
     *
     * @see #SUBTYPE_BLOODTRAIL_SHOT
     * @see #SUBTYPE_BLOODTRAIL_HIT
     * @see #SUBTYPE_BLOODTRAIL_KILL
     * @see #SUBTYPE_BLOODTRAIL_TRACE
     * @see #SUBTYPE_BLOODTRAIL_MOD
     * @see #SUBTYPE_BLOODTRAIL_HEAVY
     */
    public int getSubType() {
        return subType;
    }

    /**
     * This function is used to set the sub type without marking the subtype dirty.
     * @param subType
     */
    public void setSubType(final int subType){
        if (this.subType != subType){
            this.subType = subType;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SUBTYPE, true);
        }
    }
    /**
     * This function is used to set the sub type and mark it as dirty. This is used to indicate
     * a sync needs to happen for the Sub type.
     * @param subType
     */
    public void setSubType(final int subType, boolean dirty){
        // Unlike the name and position setters, this one also clears the sync flag when dirty is
        // false.
        setSubType(subType);
        setSyncDirtyFlag(FLAG_DIRTY_SUBTYPE, dirty);
    }
    /**
     * Determine if the name needs to be saved.
     * @return true if the name needs to be saved
     */
    public boolean needsSavingName(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
    }

    /**
     * Get the name of this point of interest
     * @return the POI's name
     */
    public String getName() {
        return name;
    }

    /**
     * This sets name of the point of interest
     */
    public void setName(final String _name) {
        // The reference check covers null-to-null. The flag is set only on a real change.
        if (name != _name && (name == null || !name.equals(_name))) {
            this.name = _name;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
        }
    }

    /**
     * This sets name of the point of interest and mark it as dirty
     */
    public void setName(final String _name, boolean dirty) {
        setName(_name);
        if (dirty){
            setSyncDirtyFlag(FLAG_DIRTY_NAME, dirty);
        }
    }
    /**
     * Determine if the description needs to be persisted.
     * @return true if the description needs to be persisted
     */
    public boolean needsSavingDescription(){

        return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
    }

    /**
     * Get the description of this point of interest
     * @return the POI's description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description for this point of interest
     * @param _description
     */
    public void setDescription(final String _description) {
        // The literal text "null", ignoring surrounding spaces, is stored as a null description.
        // It is flagged as changed even if the description was already null.
        if (_description != null && _description.trim().equals("null") ){
            this.description = null;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        } else if (description != _description &&
                (description == null || !description.equals(_description))) {
            this.description = _description;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        }
    }
    
    /**
     * Sets the description and mark as dirty for this point of interest
     * @param _description
     */
    public void setDescription(final String _description, boolean dirty) {
        setDescription(_description);
        if (dirty){
            setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, dirty);
        }
    }
    /**
     * Gets the timestamp for the creation of this POI
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp for the creation of this POI
     * @param timestamp the timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Sets the timestamp for the creation of this POI and update its sync dirty flag status
     * @param timestamp the timestamp
     */
    public void setTimestamp(long timestamp, boolean dirty) {
        setTimestamp(timestamp);
        setSyncDirtyFlag(FLAG_DIRTY_TIMESTAMP, dirty);
    }
    
    /**
     * Determine if the latitude needs to be persisted.
     * @return true if the latitude needs to be persisted
     */
    public boolean needsSavingLatitude(){

        return saveDirtyFlags.getFlag(FLAG_DIRTY_LAT);
    }

    /**
     * This sets the latitude of the point of interest.
     * @param lat - Latitude to set.
     */
    @Override
    public void setLatitude(double lat){
        if (this.latitude != lat){
            this.latitude = lat;
        	saveDirtyFlags.setFlag(FLAG_DIRTY_LAT, true);
        }
    }
    
    /**
     * Sets latitude and sync dirty flag together
     * @param latitude
     */
    public void setLatitude(double latitude, boolean dirty) {
        setLatitude(latitude);
        if (dirty){
            setSyncDirtyFlag(FLAG_DIRTY_LAT, dirty);
        }
    }
    
    /**
     * Determine if the longitude needs to be persisted.
     * @return true if the longitude needs to be persisted
     */
    public boolean needsSavingLongitude(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_LONG);
    }

    /**
     * This sets the longitude of the point of interest in
     * degrees -180 to 180.
     *
     * @param lon the longitude to set
     */
    @Override
    public void setLongitude(double lon){
        if (this.longitude != lon){
            this.longitude = lon;
            saveDirtyFlags.setFlag(FLAG_DIRTY_LONG, true);
        }
    }

    /**
     * Set longitude in dirty flag to indicate a sync needs to happen
     * @param longitude
     */
    public void setLongitude(double longitude, boolean dirty) {
        setLongitude(longitude);
        if (dirty){
            setSyncDirtyFlag(FLAG_DIRTY_LONG, dirty);
        }
    }

    /**
     * Determine if the altitude needs to be persisted.
     * @return true if the altitude needs to be persisted
     */
    public boolean needsSavingAltitude(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ALT);
    }
    
    /**
     * This sets the altitude of the point of interest in
     * meters.
     *
     * @param altitude the altitude to set
     */
    @Override
    public void setAltitude(float altitude){
        if (this.altitude != altitude) {
        	super.setAltitude(altitude);
        	saveDirtyFlags.setFlag(FLAG_DIRTY_ALT, true);
        }
    }
    
    /**
     * Sets the altitude and sync dirty flag
     * @param altitude
     */
    public void setAltitude(int altitude, boolean dirty) {
        // The int parameter is widened to float. The sync flag is always set to the dirty
        // argument, which may clear it.
        setAltitude(altitude);
        setSyncDirtyFlag(FLAG_DIRTY_ALT, dirty);
    }
    
    /**
     * This returns the id of this point of interest as recorded on this device.  This is done when parsed from the trip.
     * @return the call id value (-1 if not set or unknown)
     */
    public final int getId(){
        return id;
    }

    /**
     * This sets the id of this point of interest as recorded on this device
     * @param id The id of this POI as recorded on the device
     */
    public final void setId(final int id){
        this.id = id;
    }

    /**
     * This returns the set server id for this point of interest
     * @return id the assigned id of this POI on the server
     */
    public int getServerId(){
        return this.serverId;
    }
    
    /**
     * Returns true if the server id has to be saved to the phone
     */
    public boolean needsSavingServerId(){
    	return this.saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }
    
    /**
     * Sets the id of this point of interest on the server
     * @param _id The id of this POI on the server
     */
    public void setServerId(final int _id){
        if (serverId != _id){
            this.serverId = _id;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }
    
    /**
     * Determines if this POI needs to be persisted to local storage.
     * @return true if this POI needs to be persisted to local storage
     */
    public boolean needsSavingToLocalStorage(){
        // Any nonzero save bit means the POI must be written, including the bits for type, flags
        // and sync flags.
        return saveDirtyFlags.getIntegerValue() != 0;
    }

    /**
     * This is for Local storage use, it sets the flags representing the object fields needing
     * saving to local storage.
     * @param flags the flags to set.
     */
    public void setSaveDirtyFlags(int flags){
        this.saveDirtyFlags =  new Flags(flags);
    }

    /**
     * Should be called when this POI has been persisted to local storage
     */
    public void onSavedToLocalStorage() {
        this.saveDirtyFlags = new Flags(0);

        if (precLoc != null )
            precLoc.onSavedToLocalStorage();
    }

    /**
     * This should be called when this POI has been inflated from local storage. This way we don't think
     * that it needs re-saving.
     */
    public void onInflatedFromLocalStorage() {
        this.saveDirtyFlags = new Flags(0);
    }

    /**
     * This returns the flags that represent whether the field needs to be persisted to local storage.
     * @return the dirty flags of this point of interest
     */
    public int getSaveDirtyFlags(){
        return this.saveDirtyFlags.getIntegerValue();
    }
     /**
     * This returns true if the POI needs to be saved to local storage specifying the flags that
     * have changed
     * @return true if the POI sync dirty flags need to be persisted
     */
    public boolean needsSavingSyncDirtyFlags(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
    }

    /**
     * Gets the dirty flag status for the Field that was changed - mostly used to determine if the
     * the Location can be safely changed.
     * @param field The POI field that requires dirty status: 'FLAG_DIRTY_TIMESTAMP', 'FLAG_DIRTY_LAT' or 'FLAG_DIRTY_LONG'
     * @return true if the field has changed.
     *
     * @see #FLAG_DIRTY_TIMESTAMP
     * @see #FLAG_DIRTY_LAT
     * @see #FLAG_DIRTY_LONG
     */
    public boolean getSyncDirtyFlag(final int field){
        return syncDirtyFlags.getFlag(field);
    }

    /**
     * This sets the flag on the field that signals that it has changed and should be synced.
     *
     * @param field The POI field that requires dirty status: 'FLAG_DIRTY_TIMESTAMP', 'FLAG_DIRTY_LAT' or 'FLAG_DIRTY_LONG'
     * @param dirty true if the field is dirty
     *
     * @see #FLAG_DIRTY_TIMESTAMP
     * @see #FLAG_DIRTY_LAT
     * @see #FLAG_DIRTY_LONG
     */
    public void setSyncDirtyFlag(final int field, final boolean dirty) {
        int oldVal = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(field, dirty);
        // The sync flags are saved only when the bit actually changed. Re-setting the same value
        // does not mark the POI for saving.
        if(oldVal != syncDirtyFlags.getIntegerValue())
        	saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
    }

    /**
     * This function is to be used only for local storage. It sets the integer that represents the dirty
     * state of this poi.
     * @param dirtyFlags the flags that describe the changes that have been made to this poi.
     *
     */
	public void setSyncDirtyFlags(final int dirtyFlags){
		Flags oldFlags = this.syncDirtyFlags;
		this.syncDirtyFlags = new Flags(dirtyFlags);
		// The new flags object is kept even when the value is equal. Only a differing value marks
		// the sync flags for saving.
		if(oldFlags == null || oldFlags.getIntegerValue() != dirtyFlags)
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
    }

    /**
     * This returns the flags encoded as an int that determine whether different fields of this point of interest
     * are different from the corresponding synchronized field if any. If the field has not been synchronized, the POI is assumed to
     * have its fields dirty.
     * @return the dirty flags of this point of interest
     */
    public int getSyncDirtyFlags(){
        return this.syncDirtyFlags.getIntegerValue();
    }
    /**
     * This returns true if the POI's flags need to be saved to local storage
     * @return true if the POI flags need to be persisted
     */
    public boolean needsSavingFlags(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_FLAGS);
    }

    public boolean getFlag(int flagType){
        return flags.getFlag(flagType);
    }

    /**
     * Set a boolean flag based on the flag type
     * @param flagType - the integer constant that indicates the flag type
     * @param status - the value of the flag
     */
    public void setFlag(int flagType, boolean status){
        int oldVal = flags.getIntegerValue();
        flags.setFlag(flagType, status);
        if(oldVal != flags.getIntegerValue())
            saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
    }

    /**
     * Set all of the flags
     * @param flagsValue - the value of all the flags. Can be used in local storage.
     */
    public void setFlags(int flagsValue){
        Flags oldFlags = this.flags;
        flags = new Flags(flagsValue);
        if(oldFlags == null || oldFlags.getIntegerValue() != flagsValue)
            saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
    }

    public int getFlags(){
        return this.flags.getIntegerValue();
    }

    /**
     * This sets the custom defined order of this point of interest in the trip used by nav-along
     *
     * @param order the order of this point of interest in trip.  -1 for unknown/unset
     */
    public void setOrderInTrip(final int order){
        if(this.orderInTrip != order){
            this.orderInTrip = order;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ORDER, true);
        }
    }
    /**
     * This sets the custom defined order and marks it as dirty to indicate sync is needed.
     * @param order the order of this point of interest in trip.  -1 for unknown/unset
     */
    public void setOrderInTrip(final int order, boolean dirty) {
        setOrderInTrip(order);
        setSyncDirtyFlag(FLAG_DIRTY_ORDER, dirty);
    }
    
    /**
     * Returns true if the orderInTrip is dirty
     */
    public boolean needsSavingOrderInTrip(){
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ORDER);
    }

    /**
     * This returns the custom defined order of this point of interest used by nav-along
     *
     * @return  the order of this point of interest in trip.  -1 for unknown/unset
     */
    public int getOrderInTrip() {
        return orderInTrip;
    }

    public static int getSerialInTrip(){
        return serialInTrip;
    }

    public static void setSerialInTrip(int size) {
        serialInTrip = size;
    }

    /**
     * This is a static counter shared by every POI, not kept per trip instance.
     */
    public static void incrementSerialInTrip() {
        serialInTrip++;
    }
    
    /**
     * Set a new precision location if it is not the same as it's current one.
     * If it is the same, do nothing.
     * @param precLoc the new precision location
     */
    public void setPrecisionLocation(PrecisionLocation precLoc) {
        // This is a reference comparison, so an equal but distinct object still counts as a
        // change.
        if( this.precLoc != precLoc ) {
            this.precLoc = precLoc;
            saveDirtyFlags.setFlag(PointOfInterest.FLAG_DIRTY_PREC_LOC, true);
            // A removed precision location also counts as a change to sync
            setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, (precLoc==null || precLoc.getSyncDirtyFlags()!=0));
        }
    }

    public void updatePrecisionLocationSyncFlag() {
        if( this.precLoc != null ) {
            setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, (this.precLoc.getSyncDirtyFlags()!=0));
        }
    }
    
    
    /**
     * Returns the Precision Location of the POI
     * @return Precision Location, or null, if it has none
     */
    public PrecisionLocation getPrecisionLocation() {
        return this.precLoc;
    }
    
    /**
     * Determine if we think we are using the POI's High Precision Location
     * (as opposed to GPS output)
     * @return true if we are using HPGPS data
     */
    public boolean isHighPrecision() {
        return precLoc != null && precLoc.isHighPrecision();
    }
    
    /**
     * Determine if there is any PrecisionLocation data associated with this POI
     * @return true if there is some PrecisionLocation data
     */
    public boolean isModeAvailable() {
        return precLoc!=null && precLoc.isModeAvailable();
    }


    /**
     * Called when this POI has successfully been uploaded to the server.
     * This should clear data like public id's that need to be refreshed during downloads
     */
    public void onUploadComplete(){
        // setSyncDirtyFlags(0) marks the sync-flag field save-dirty whenever it changes, so the
        // cleared state gets persisted.
        this.setSyncDirtyFlags(0);
        // A deletion that has been uploaded becomes deletedOnWeb, and toDelete is cleared so the
        // POI is not sent again.
        this.deletedOnWeb = this.toDelete;
        if (toDelete){
        	toDelete = false;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        if(media != null)
            media.onUploadComplete();
    }

    public void onDownloadComplete(){
        this.setSyncDirtyFlags(0);
        if(media != null)
            media.onDownloadComplete();
    }

      /**
     * merges the server's copy of the user information and this local copy
     * if there are any differences
     * @param pointOfInterest the server's version of the POI
     */
    public void merge(PointOfInterest pointOfInterest) {
        
        Debug.debugWrite("POI:: merging local version with server version sid "+serverId);
        setServerId(pointOfInterest.getServerId());
        if ( pointOfInterest.getGUIDString() != null ) {
        	setGUIDString(pointOfInterest.getGUIDString());
        }
        
        // In merge, server values overwrite only fields with no pending local change. Locally
        // edited fields win until they have been uploaded.
        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP)){
            setTimestamp(pointOfInterest.getTimestamp());
        }
        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_LAT)) {
            setLatitude(pointOfInterest.getLatitude());
        }
        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_LONG)) {
             setLongitude(pointOfInterest.getLongitude());
        }
        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_ALT)) {
        	// Altitude from the server is taken only when it is available, so a server copy
        	// without altitude cannot erase a local one.
        	if(pointOfInterest.isAltitudeAvailable())
        		setAltitude(pointOfInterest.getAltitude());
        }
        
        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_NAME)) {
            setName(pointOfInterest.getName());
        }

        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION)) {
            setDescription(pointOfInterest.getDescription());
        }
        
        if(media != null && pointOfInterest.media != null)
            media.merge(pointOfInterest.media);

        if (!this.syncDirtyFlags.getFlag(FLAG_DIRTY_SUBTYPE)) {
            // The type and subtype are merged together under the subtype flag, because the two
            // encode the POI kind jointly.
            setSubType(pointOfInterest.getSubType());
            setType(pointOfInterest.getType());
        }
        
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC)) {
            // When both sides have a precision location they are merged. Otherwise the server's
            // object replaces the local one, and that object may be null.
            if (pointOfInterest.precLoc != null && this.precLoc != null) {
                this.precLoc.merge( pointOfInterest.precLoc);
            } else {
                // Passing null here removes the local precision location and marks it sync-dirty.
                setPrecisionLocation( pointOfInterest.precLoc);
            }
        }
    }

    /**
     * Any POI that is modified needs to be synced to the server. So
     * in case a NEW POI is added*, it needs to be synced. In case it
     * is MODIFIED, then the syncdirty flag is set and it is synced.
     *  *(NEW - is still not uploaded to server)
     *  
     * If a POI is marked for deletion, it needs to be uploaded to the server.
     * 
     * In case it is a new POI and marked for deletion, we don't have to worry about
     * it since the webapp can figure out if the POI was deleted. See method 
     * isDeletedOnWeb in this class for more details.
     * 
     * @return the serialized POI, or an empty array if there is nothing to include
     */
    @Override
	public byte[] serialize(boolean toLocal) throws IOException {
		Debug.debugWrite("POI" + id + "-" + serverId + ".serialize > syncflags = " + this.getSyncDirtyFlags());
    	Debug.debugWrite("POI" + id + "-" + serverId + ".serialize > toDelete = " + toDelete);
    	// Data is produced for a local save, for any pending sync change, or for a pending
    	// deletion. Otherwise an empty array is returned so callers can skip this POI.
    	boolean includeData = this.getSyncDirtyFlags() != 0 || toLocal;
    	if (this.toDelete){
    		includeData = true;
    	}
    	
    	byte[] poiSerialized;
    	
    	if (includeData){
			ObjectOutputStream oos = new ObjectOutputStream();
	        DataOutputStream dos = new DataOutputStream(oos);
	        
	        try {
	        	oos.startObject((byte) 4);
	        	
	        	// Only a positive serverId is written, so -1 (never uploaded) and 0 both go out as
	        	// an absent field. A positive id here means the server already knows this POI.
	        	if (this.serverId > 0) {
		        	// if this POI has been deleted, only the serverId ID is sent
		        	int serverId2String; 
		        	// A deletion sent to the server carries the negated server id in place of the
		        	// id. For example, server id 42 marked for deletion is written as -42. Local
		        	// saves keep the positive id so the record can be restored unchanged.
		        	if (this.toDelete && !toLocal){
		        		serverId2String = -serverId;
		        		Debug.debugWrite("Poi.serialize > serverId=" + serverId2String);
		            	oos.addField();
		            	dos.writeInt(serverId2String);
		        	} else {
		        		serverId2String = serverId;
		        		Debug.debugWrite("Poi.serialize > serverId=" + serverId2String);
		            	oos.addField();
		            	dos.writeInt(serverId2String);
		        	}
	        	} else {
		        	oos.addField(false);
		        	//  this poi does not have a serverId; tag its name when talking to the dev server
		        	if(ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0){
		            	this.setName(this.name + " from Android",true);
		            }
	        	}
	        	// ------ timestamp ------
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData){
	        		Debug.debugWrite("Poi.serialize > timestamp=" + this.timestamp);
	        		oos.addField();
		            dos.writeInt(Serialization.serializeTime(this.timestamp));
	        	} else {
	        		oos.addField(false);
	        	}
	        	/*
	        	*  A Poi's sync dirty flag has its first bit reserved for dirtiness of its timestamp. This is
	        	*  why we specify the index incrementally
	        	*/
	        	//	------ latitude ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData){
	        		Debug.debugWrite("Poi.serialize > latitude=" + this.latitude);
	            	oos.addField();
	            	dos.writeInt(Serialization.serializeCoordinate(this.latitude));
	        	} else {
		        	oos.addField(false);
	        	}
	        	//	------ longitude ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData){
	        		Debug.debugWrite("Poi.serialize > longitude=" + this.longitude);
	            	oos.addField();
	            	dos.writeInt(Serialization.serializeCoordinate(this.longitude));
	        	} else {
		        	oos.addField(false);
	        	}
	        	//	------ altitude ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData && this.isAltitudeAvailable()){
	        		Debug.debugWrite("Poi.serialize > altitude=" + this.altitude);
	            	oos.addField();
	            	dos.writeInt(Serialization.serializeDistance(this.altitude));
	        	} else {
		        	oos.addField(false);
	        	}
	        	//	------ orderInTrip ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData){
	        		Debug.debugWrite("Poi.serialize > orderInTrip=" + this.orderInTrip);
	            	oos.addField();
	            	dos.writeInt(this.orderInTrip);
	        	} else {
		        	oos.addField(false);
	        	}
	        	//	------ name ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData && this.name != null){
	        		Debug.debugWrite("Poi.serialize > name=" + this.name);
	            	oos.addField();
	            	dos.writeUTF(this.name);
	        	} else {
		        	oos.addField(false);
	        	}
	        	//	------ description ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData && this.description != null){
	        		Debug.debugWrite("Poi.serialize > description=" + this.description);
	            	oos.addField();
	            	dos.writeUTF(this.description);
	        	} else {
		        	oos.addField(false);
	        	}
	        	//	------ media ------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData){
	        		Debug.debugWrite("Poi.serialize > hasmedia=" + (this.media!=null));
	        		oos.addField();
	            	dos.writeBoolean(this.media!=null);
	        	} else {
		        	oos.addField(false);
	        	}
	        	// ------- id ---------
	        	if ( this.id != -1 && !this.toDelete && !toLocal && this.getSyncDirtyFlags() != 0){
        			Debug.debugWrite("Poi.serialize > id=" + this.id);
	    			oos.addField();
	    			dos.writeInt(this.id);
        		} else {
        			oos.addField(false);
        		}
	        	// ------- poiType -------
	        	//The POI might have been deleted. we do not want to sent the details of the POI
	        	includeData = toLocal || (this.syncDirtyFlags.getNextFlag() && !this.toDelete);
	        	if (includeData){
	        		Debug.debugWrite("Poi.serialize > pointOfInterestType=" + this.getPointOfInterestType());
	            	oos.addField();
	            	dos.writeUTF(this.getPointOfInterestType());
	        	} else {
		        	oos.addField(false);
	        	}
	        		        	
	        	// ------- GUIDString -------
	        	if ( toLocal || (!this.toDelete && this.getSyncDirtyFlags() != 0 && this.serverId <= 0)){
	    			oos.addField();
	    			if(this.GUIDString == null) {
	    				// Creating the GUID here also sets its save-dirty flag. The new value
	    				// therefore gets persisted, even though serialize is otherwise read-only
	    				// on the POI.
	    				UUID newGUI = UUID.randomUUID();
	    				this.setGUIDString(newGUI.toString());
	    			}
	    			dos.writeUTF(this.GUIDString);
	        	} else {
	    			oos.addField(false);
	        	}
	        	
	        	//Indicate that we are done serializing the Poi
	        	oos.endObject();
	            
				// Media and precision location are written as separate objects after endObject.
				// Deserialize reads them as trailing objects tagged 5 and 23.
				if (this.media != null && !this.toDelete){
					// Add the data to the buffer				
					dos.write(this.media.serialize(toLocal));
				}
				
				// Precision location is added only when its mode is known and either the save is
				// local or its sync flag is set. A deleted POI never carries it.
				if ( !toDelete &&  precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() && (toLocal || this.getSyncDirtyFlag(FLAG_DIRTY_PREC_LOC))) {
					dos.write( precLoc.serialize(toLocal) );
				}
	        
	        } finally {
	        	// The flag index must be reset even if writing fails. Otherwise the next serialize
	        	// would start reading at a later flag.
	        	syncDirtyFlags.resetFlagIndex();
	        	dos.close();
	        	oos.close();
	        }
	        
	        poiSerialized = oos.toByteArray();
	    } else{
	    	//no data to include as the sync dirty flags are not set.
	    	poiSerialized = new byte[0];
	    }
		return poiSerialized;
	}
    
    /**
     * Restores a point of interest from its serialized form, as written by
     * {@link #serialize(boolean)}, followed by any attached media and
     * precision location objects.
     * @param ois the ObjectInputStream of the serialized object
     * @param fromLocal true if the data is read from local storage
     * @return a point of interest restored from its serialized version
     * @throws IOException if there is a problem reading from the stream
     */
	public static PointOfInterest deserialize(ObjectInputStream ois, boolean fromLocal) throws IOException{
		// The no-argument constructor starts syncDirtyFlags at zero, so a restored POI begins with
		// nothing to sync. Each setter called below sets its save-dirty bit.
		PointOfInterest deserializedObject = new PointOfInterest();
        
        ois.startReadingObject();
        // Fields are read in the order serialize writes them. The media field only records whether
        // media existed; the media itself arrives as a trailing object.
        if (ois.nextFieldPresent())
        	deserializedObject.setServerId(ois.readInt());
        if (ois.nextFieldPresent())
        	deserializedObject.setTimestamp(Serialization.deserializeTime(ois.readInt()));
        if (ois.nextFieldPresent())
        	deserializedObject.setLatitude(Serialization.deserializeCoordinate(ois.readInt()));
        if (ois.nextFieldPresent())
        	deserializedObject.setLongitude(Serialization.deserializeCoordinate(ois.readInt()));
        // The altitude is cast to int, so any fractional meters are dropped. This goes through the
        // int overload, which also clears the altitude sync flag.
        if (ois.nextFieldPresent())
        	deserializedObject.setAltitude((int)Serialization.deserializeDistance(ois.readInt()));
        if (ois.nextFieldPresent())
        	deserializedObject.setOrderInTrip(ois.readInt());
        if (ois.nextFieldPresent())
        	deserializedObject.setName(ois.readUTF());
        if (ois.nextFieldPresent())
        	deserializedObject.setDescription(ois.readUTF());
        // The id is read in the same position serialize writes it, between media and poiType.
        if (ois.nextFieldPresent())
        	ois.readBoolean();
        if (ois.nextFieldPresent())
        	deserializedObject.setId(ois.readInt());
        // The poiType string is mapped back to a subtype. An unmatched string sets the bloodtrail
        // type and leaves the subtype unchanged.
        if (ois.nextFieldPresent()) {
            deserializedObject.setSubTypeEnum(ois.readUTF());
        }
        if (ois.nextFieldPresent())
        	deserializedObject.setGUIDString(ois.readUTF());

        ois.doneReadingObject(); //done reading the header object for Poi.
        
        // Read the trailing media (5) and precision location (23) objects, skipping unknown ones
        boolean doneDeserializingPoi = false;
        // The loop consumes objects tagged 5 and 23, skips tags that Serialization does not know,
        // and stops at the first known tag. That known object is left in the stream for the caller
        // to read.
        while (!doneDeserializingPoi) {
        	int nextTag = ois.peek();
        	if (nextTag == 5 ){
        		ois.read();
	            Media newMedia = Media.deserialize(ois, fromLocal);
	            // Media whose type is null is read and then dropped, so the stream still advances
	            // past it.
	            if( newMedia.getType() != null ) {
	                deserializedObject.setMedia(newMedia);
	            }
        	} else if (nextTag == 23) {
        	    ois.read();
        	    deserializedObject.precLoc = PrecisionLocation.deserialize(ois);
        	    // A precision location replaces the coordinates read from the header.
        	    deserializedObject.setLatitude(deserializedObject.precLoc.latitude);
        	    deserializedObject.setLongitude(deserializedObject.precLoc.longitude);
        	} else if ( !Serialization.isKnownType(nextTag) ) {
        	    ois.skipObject();
        	} else {
	        	doneDeserializingPoi = true;
	        }
        	Util.checkForLowMemory();
        }
		return deserializedObject;
	}

	@Override
	public String toString(){
	    String info = "POI:";
	    return info + 
	    		"Name:" + getName() + ", Desc: " + getDescription() + 
	    		", InOrder:" + getOrderInTrip() + ", Lat:" + getLatitude() +
	    		", Lon:" + getLongitude() + ", Time:" + getTimestamp() + ", ServerID:" + serverId;
	}

	public void setMedia(Media media) {
		if (this.media != media) {
			this.media = media;
			saveDirtyFlags.setFlag(FLAG_DIRTY_MEDIA, true);
		}
	}
	
	/**
	 * Returns whether the media needs saving, either because this POI's media
	 * reference changed or because the media itself needs saving.
	 * @return true if the media needs saving
	 */
	public boolean needsSavingMedia(){
	    // Media counts as needing a save when the reference changed or when the media reports
	    // unsaved changes of its own.
	    return saveDirtyFlags.getFlag(FLAG_DIRTY_MEDIA) ||
	            ( media != null && media.needsSavingToLocalStorage() );
	}
	
	public boolean needsSavingPrecLoc() {
	    return saveDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC) ||
            ( precLoc != null && precLoc.needsSavingToLocalStorage() );
	}
	
	public Media getMedia() {
		return this.media;
	}

	public boolean hasLocation() {
		// A coordinate of exactly 0.0 in either axis is treated as having no location, so points
		// on the equator or the prime meridian report none.
		return getLatitude() != 0.0 && getLongitude() != 0.0;
	}

	public String getPointOfInterestType(){
		String poiString = poiTypes[0];
		// Extended subtypes map directly to their name. Trail head and trophy photo map only when
		// the type is waypoint. Any other subtype under a non-waypoint type indexes poiTypes
		// directly.
		if (this.getSubType() == SUBTYPE_RAMP){
			poiString = poiTypes[SUBTYPE_RAMP];
		}else if (this.getSubType() == SUBTYPE_DOCK){
			poiString = poiTypes[SUBTYPE_DOCK];
		} else if (this.getSubType() == SUBTYPE_BUOY){
			poiString = poiTypes[SUBTYPE_BUOY];
		} else if (this.getSubType() == SUBTYPE_OBSTACLE_OR_REEF){
			poiString = poiTypes[SUBTYPE_OBSTACLE_OR_REEF];
		} else if (this.getSubType() == SUBTYPE_HOTSPOT){
			poiString = poiTypes[SUBTYPE_HOTSPOT];
		} else if (this.getSubType() == SUBTYPE_CHANNEL){
			poiString = poiTypes[SUBTYPE_CHANNEL];
		}else if (this.getSubType() == SUBTYPE_BLIND){
			poiString = poiTypes[SUBTYPE_BLIND];
		} else if (this.getSubType() == SUBTYPE_CAMP){
			poiString = poiTypes[SUBTYPE_CAMP];
		} else if (this.getSubType() == SUBTYPE_FOODPLOT){
			poiString = poiTypes[SUBTYPE_FOODPLOT];
		} else if (this.getSubType() == SUBTYPE_WATER_HOLE){
			poiString = poiTypes[SUBTYPE_WATER_HOLE];
		} else if (this.getSubType() == SUBTYPE_TREESTAND){
			poiString = poiTypes[SUBTYPE_TREESTAND];
		} else if (this.getSubType() == SUBTYPE_VEHICLE){
			poiString = poiTypes[SUBTYPE_VEHICLE];
		} else if (this.getSubType() == SUBTYPE_TRAIL_CAMERA){
			poiString = poiTypes[SUBTYPE_TRAIL_CAMERA];
		} else if (this.getSubType() == SUBTYPE_TRAP){
			poiString = poiTypes[SUBTYPE_TRAP];
		} else if (this.getType()== PointOfInterest.TYPE_WAYPOINT)
		{
			if(this.getSubType() == SUBTYPE_TRAIL_HEAD)
				poiString = poiTypes[SUBTYPE_TRAIL_HEAD];
			else if(this.getSubType() == SUBTYPE_TROPHY_PHOTO)
				poiString = poiTypes[SUBTYPE_TROPHY_PHOTO];
		}
		else
		{
			try 
			{
				// A subtype outside the array, such as -1, falls back to "Unknown" through the
				// caught exception.
				poiString =  poiTypes[this.getSubType()];
			} catch (IndexOutOfBoundsException e) {}
		}
		return poiString;
	}
	
	/**
	 * This sets the subType of the point of interest based on the matching string
	 * @param pointOfInterestType
	 */
	public void setSubTypeEnum(String pointOfInterestType) {
		// "Unknown" resets the subtype to -1, not SUBTYPE_UNKNOWN (0). Both values serialize back
		// as "Unknown".
		if (poiTypes[0].equalsIgnoreCase(pointOfInterestType))
		{
		    setType(TYPE_WAYPOINT);
		    setSubType(-1);
		}
		else if (poiTypes[SUBTYPE_TRAIL_HEAD].equalsIgnoreCase(pointOfInterestType))
		{
		    setType(TYPE_WAYPOINT);
		    setSubType(SUBTYPE_TRAIL_HEAD);
		}
		else if (poiTypes[SUBTYPE_TROPHY_PHOTO].equalsIgnoreCase(pointOfInterestType))
		{
		    setType(TYPE_WAYPOINT);
			setSubType(SUBTYPE_TROPHY_PHOTO);
		}
		else if (poiTypes[SUBTYPE_RAMP].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_RAMP);
		}
		else if (poiTypes[SUBTYPE_DOCK].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_DOCK);
		}
		else if (poiTypes[SUBTYPE_BUOY].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_BUOY);
		}
		else if (poiTypes[SUBTYPE_OBSTACLE_OR_REEF].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_OBSTACLE_OR_REEF);
		}
		else if (poiTypes[SUBTYPE_HOTSPOT].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_HOTSPOT);
		}
		else if (poiTypes[SUBTYPE_CHANNEL].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_CHANNEL);
		}
		else if (poiTypes[SUBTYPE_BLIND].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_BLIND);
		}
		else if (poiTypes[SUBTYPE_CAMP].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_CAMP);
		}
		else if (poiTypes[SUBTYPE_FOODPLOT].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_FOODPLOT);
		}
		else if (poiTypes[SUBTYPE_WATER_HOLE].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_WATER_HOLE);
		}
		else if (poiTypes[SUBTYPE_TREESTAND].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_TREESTAND);
		}
		else if (poiTypes[SUBTYPE_VEHICLE].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_VEHICLE);
		}
		else if (poiTypes[SUBTYPE_TRAIL_CAMERA].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_TRAIL_CAMERA);
		}
		else if (poiTypes[SUBTYPE_TRAP].equalsIgnoreCase(pointOfInterestType))
		{
			setSubType(SUBTYPE_TRAP);
		}
		else{
		    // Any name not matched above becomes a bloodtrail. If it matches no bloodtrail name
		    // either, the subtype is left unchanged.
		    setType(TYPE_BLOODTRAIL);
			if (poiTypes[SUBTYPE_BLOODTRAIL_SHOT].equalsIgnoreCase(pointOfInterestType))
			{
				setSubType(SUBTYPE_BLOODTRAIL_SHOT);
			}
			else if (poiTypes[SUBTYPE_BLOODTRAIL_HIT].equalsIgnoreCase(pointOfInterestType))
			{
				setSubType(SUBTYPE_BLOODTRAIL_HIT);
			}
			else if (poiTypes[SUBTYPE_BLOODTRAIL_KILL].equalsIgnoreCase(pointOfInterestType))
			{
				setSubType(SUBTYPE_BLOODTRAIL_KILL);
			}
			else if (poiTypes[SUBTYPE_BLOODTRAIL_TRACE].equalsIgnoreCase(pointOfInterestType))
			{
				setSubType(SUBTYPE_BLOODTRAIL_TRACE);
			}
			else if (poiTypes[SUBTYPE_BLOODTRAIL_MOD].equalsIgnoreCase(pointOfInterestType))
			{
				setSubType(SUBTYPE_BLOODTRAIL_MOD);
			}
			else if (poiTypes[SUBTYPE_BLOODTRAIL_HEAVY].equalsIgnoreCase(pointOfInterestType))
			{
				setSubType(SUBTYPE_BLOODTRAIL_HEAVY);
			}
		}
	}

    public void setGuidedTripPOI(boolean isGuideTripPOI) {
        this.isGuidedTripPOI = isGuideTripPOI;
    }

    public boolean isGuidedTripPOI() {
        return isGuidedTripPOI;
    }

    /**
     * Set if this POI is for showing marker move instructions
     * @param b
     */
    public void setMarkerMovePOI(boolean b) {
        isMarkerMovePOI = b;
    }
    
    /**
     * Returns if this POI for showing marker move instructions
     */
    public boolean isMarkerMovePOI() {
        return isMarkerMovePOI;
    }

	
}
