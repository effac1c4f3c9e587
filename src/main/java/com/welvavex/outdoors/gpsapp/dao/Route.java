package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents a route
 */
public class Route implements Serializable {
    private static final int FLAG_DIRTY_NAME = 0;
    private static final int FLAG_DIRTY_DESCRIPTION = 1;
    private static final int FLAG_DIRTY_SERVER_ID = 2;
    private static final int FLAG_DIRTY_TO_DELETE = 3;
    private static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 4;

    private boolean valid = true;
    private boolean toDelete = false;
    private boolean deletedOnWeb = false;
    private int id = UNINITIALIZED;
    private int serverId = UNINITIALIZED;
    private String name;
    private String description;

    /** Route points locking mechanism */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private Vector<RoutePoint> routePoints = new Vector<RoutePoint>();
    //Route points to delete which will also be propagated to the server when synced
    private Vector<RoutePoint> routePointsToDelete = new Vector<RoutePoint>();

    public static final int POINT_IDX_UNINITIALIZED = -1;
    /**
     * Index of the last point taken into account when the length and area were last calculated.
     * POINT_IDX_UNINITIALIZED forces a recalculation on the next update.
     */
    private int lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;

    public static final int UNINITIALIZED = -1;

    private double lengthInMeters;
    private double areaInSquareMeters;
    
    private Flags syncDirtyFlags = new Flags();
    private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE);

    /**
     * Force this route to be brand new instead of being associated with a server side route entry or a local
     * route entry
     */
    public void makeThisNewRoute() {
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        id = UNINITIALIZED;
        serverId = UNINITIALIZED;
        valid = true;

        //A route flagged for deletion is considered deleted on the web and loses its deletion flag
        deletedOnWeb = toDelete;
        if (toDelete)
            toDelete = false;

        //Force all route points to be brand new
        for (RoutePoint rp : routePoints) {
            rp.makeThisNewRoutePoint();
        }

        for (RoutePoint rp: routePointsToDelete) {
            rp.makeThisNewRoutePoint();
        }
    }

    /**
     * Get Local unique route id
     * 
     * @return A unique identifier specific to the local device for the route
     */
    public final int getId() {
        return id;
    }

    /**
     * Set An internal (local) identifier for this route
     * @param id
     */
    public final void setId(int id) {
        this.id = id;
    }

    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }

    /**
     * Get Server unique route id
     * 
     * @return A unique identifier specific to the remote server machine for the route
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * Set the Server route Id
     * @param serverId
     */
    public void setServerId(int serverId) {
        if (this.serverId != serverId) {
            this.serverId = serverId;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }

    /**
     * Get number of route points in this route
     * @return the number of RoutePoints in this route
     */
    public int size() {
        return routePoints.size();
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Acquire write lock
     */
    public void writeLock() {
        // The lock field is final and always initialized, so these null checks never fire for a
        // constructed route.
        if (lock == null) {
            Log.d("Route", "writeLock: lock is null!");
            return;
        }
        /*
         * A read lock cannot be upgraded to a write lock, so all read holds of the
         * current thread are released before the write lock is acquired
         */
        while (lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        }
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        if (lock == null) {
            Log.d("Route", "writeUnlock: lock is null!");
            return;
        }
        lock.writeLock().unlock();
    }

    /**
     * Acquire a read lock and return the resulting read hold count, to be passed to readUnlock() so that
     * pairing errors can be identified.
     * 
     * @return The read hold count after acquiring the lock, or -1 if no read lock was acquired (the lock is
     * missing or the current thread holds the write lock)
     */
    public int readLock() {
        if (lock == null) {
            Log.d("Route", "readLock: lock is null!");
            return -1;
        }
        // ReentrantReadWriteLock lets the write holder also take the read lock, but returning -1
        // here makes the paired readUnlock() a no-op, so nested reads inside a write section cost
        // nothing.
        if (lock.getWriteHoldCount() > 0) {
            return -1;
        }
        lock.readLock().lock();
        return lock.getReadHoldCount();
    }

    public void readUnlock(int pairingReadHoldCount) {
        if (lock == null) {
            Log.d("Route", "readUnlock: lock is null!");
            return;
        }
        if (pairingReadHoldCount == -1) {
            //No read lock was acquired by the paired readLock() call
            return;
        }
        int currentReadHoldCount = lock.getReadHoldCount();
        if (currentReadHoldCount <= 0) {
            Log.i("Route", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
            return;
        }

        //Check if the pairing is indeed right
        if (pairingReadHoldCount == currentReadHoldCount) {
            lock.readLock().unlock();
        } else if (pairingReadHoldCount < currentReadHoldCount) {
            // The caller is releasing an outer hold while an inner one is still held, for example
            // passing 1 while the count is 2.
            Debug.notifyDeveloperIssue("Route", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
        } else {
            //This should never happen!
            Debug.notifyDeveloperIssue("Route",
                "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
        }
    }

    /**
     * Reports a developer issue when the calling thread holds neither a read nor a write lock on
     * this route.
     */
    private void isLockAcquiredOrWarn() {
        if (lock != null) {
            if (lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
                Debug.notifyDeveloperIssue("Route",
                    "Unsafe operation! You should acquire a read or write lock on this route before invoking this method.", true);
            }
        }
    }

    /**
     * Forces the length and area to be recalculated on the next update
     */
    public void resetLastProcessedPointIdx() {
        lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
    }
    /**
     * Updates points-based dependent values such as length & area when the number of route points changed
     * since the last calculation. Reset lastProcessedPointIdx to force an update on the next call.
     */
    public void updateRoutePointsDependentValuesAsNecessary() {
        writeLock();
        try {
            // The cache is keyed only on the last point index, so moving a point without changing
            // the count gives stale values until resetLastProcessedPointIdx() is called.
            if (lastProcessedPointIdx == -1 || lastProcessedPointIdx != routePoints.size() - 1) {
                calculateLengthInMeters();
                calculateAreaInSquareMeters();
                lastProcessedPointIdx = routePoints.size() - 1;
            }
        } finally {
            writeUnlock();
        }
    }

    /**
     * Calculate perimeter of this route
     */
    private void calculateLengthInMeters() {
        lengthInMeters = 0.0;
        int size = routePoints.size();
        if (size >= 2) {
            RoutePoint first = routePoints.get(0);
            RoutePoint last = first;
            for (int i = 1; i < size; i++) {
                RoutePoint rp = routePoints.get(i);
                lengthInMeters += GeodeticUtil.getDistance(last, rp);
                // Each point's distance from the first is cumulative along the path: points 100 m
                // apart get 100, 200, 300 and so on.
                rp.setDistanceFromFirst(lengthInMeters);
                last = rp;
            }
            
            // A closed route adds the closing segment from the last point back to the first. Since
            // the last point sits on the first, that segment is zero, so a closed square with five
            // points measures 4 sides.
            if(size >= 3 && isClosed()) {
                lengthInMeters += GeodeticUtil.getDistance(last, first);
            }
        }
    }

    /**
     * Calculate area of this route
     */
    private void calculateAreaInSquareMeters() {
        /*
         * Sums the cross products of the planar offsets of consecutive points from a fixed
         * pivot point (the second route point), computed from distance and bearing.
         */
        areaInSquareMeters = 0.0;
        int size = routePoints.size();
        // Fewer than three points enclose no area, so the result stays 0. The area is computed
        // whether or not the route is closed.
        if (size >= 3) {
            RoutePoint last = routePoints.get(2);
            // Using the second point as the pivot makes the first and last triangles degenerate,
            // but the shoelace sum over a closed ring is the same for any pivot.
            RoutePoint cea = routePoints.get(1);
            for (int i = 3; i < size; i++) {
                RoutePoint rp = routePoints.get(i);
                double sideA = GeodeticUtil.getDistance(cea, last);
                double sideB = GeodeticUtil.getDistance(cea, rp);
                
                double sideAAngleFromCea = GeodeticUtil.getBearing(cea, last);
                double sideBAngleFromCea = GeodeticUtil.getBearing(cea, rp);
                
                //Get delta x and delta y of side A and B on each axis
                //For X axis, we use sine since we are getting the opposite side aka distance in meters on the x axis
                //For Y axis, we use cosine since we are getting the adjacent side aka distance in meters on the y axis
                double sideAXLengthInMeters = sideA * Math.sin(sideAAngleFromCea); 
                double sideAYLengthInMeters = sideA * Math.cos(sideAAngleFromCea);
                
                //Now do the same to side B
                double sideBXLengthInMeters = sideB * Math.sin(sideBAngleFromCea);
                double sideBYLengthInMeters = sideB * Math.cos(sideBAngleFromCea);
                
                //Cross product of both offsets
                double triangleArea = sideAXLengthInMeters * sideBYLengthInMeters - sideBXLengthInMeters * sideAYLengthInMeters;
                areaInSquareMeters += triangleArea;
                last = rp;
            }
            
            //The sign depends on the order of the points, so only the absolute value is kept
            areaInSquareMeters = Math.abs(areaInSquareMeters) / 2.0;
        }
    }

    /**
     * Find and return the route point that has the associated id
     * @param theId
     * @return the associated RoutePoint for the id, or null if none matches
     */
    public RoutePoint findRoutePointWithId(int theId) {
        int holdCount = readLock();
        try {
            //An uninitialized id never matches
            if (theId == UNINITIALIZED) {
                return null;
            }            
            int routePointCount = routePoints.size();
            for (int i = 0; i < routePointCount; i++) {
                RoutePoint rp = routePoints.elementAt(i);
                if (theId == rp.getId()) {
                    return rp;
                }
            }

            return null;
        } finally {
            readUnlock(holdCount);
        }
    }

    /**
     * Marks or unmarks this route for deletion
     */
    public void setToDelete(boolean toDelete) {
        if (this.toDelete != toDelete) {
            this.toDelete = toDelete;            
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        // A route never sent to the server has nothing to delete remotely, so it counts as already
        // deleted on the web.
        if (toDelete && serverId == UNINITIALIZED)
        {
            //To cover the case when the route is needed to be deleted locally before being sent to server
            deletedOnWeb = true;
        }
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public boolean needsSavingToDeleteFlag() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
    }

    public void setDeletedOnWeb(boolean deletedOnWeb) {
        this.deletedOnWeb = deletedOnWeb;
    }

    public boolean isDeletedOnWeb() {
        return deletedOnWeb;
    }

    public boolean needsSavingName() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
    }

    /**
     * Get the name of this route
     * @return the name
     */
    public String getName() {
        return name;
    }

    /** Set the name for this route
     * @param name of route
     */
    public void setName(String name) {
        // The identity check handles two nulls and unchanged references; equals() handles equal
        // text. Only a real change sets the save flag.
        if (this.name != name && (this.name == null || !this.name.equals(name))) {
            this.name = name;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
        }
    }
    
    /**
     * Sets the name and sets its sync dirty flag to the given value, whether or not the name changed
     */
    public void setName(String name, boolean dirty){
        setName(name);
        setSyncDirtyFlag(FLAG_DIRTY_NAME, dirty);
    }    
    
    public void setDescription(String description){
        if (this.description != description && (this.description == null || !this.description.equals(description))) {
            this.description = description;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        }
    }    

    /**
     * Sets the description and sets its sync dirty flag to the given value, whether or not the description changed
     */    
    public void setDescription(String description, boolean dirty){
        setDescription(description);
        setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, dirty);
    }    
    
    /**
     * Return the description of this route
     * @return description or null if no description was set
     */
    public String getDescription() {
        return description;
    }
    
    public boolean needsSavingDescription() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
    }

    /**In square meters
     * Updates the dependent values first if necessary.
     */
    public double getAreaInSquareMeters() {
        updateRoutePointsDependentValuesAsNecessary();
        return areaInSquareMeters;
    }

    /**In meters
     * Updates the dependent values first if necessary.
     */
    public double getLengthInMeters() {
        updateRoutePointsDependentValuesAsNecessary();
        return lengthInMeters;
    }

    /**
     * Returns whether this route has at least three points and its first and last points are at the same position
     * 
     * @return true if the route is closed
     */
    public boolean isClosed() {
        boolean result = false;

        int holdCount = readLock();
        try {
            int routePointCount = routePoints.size();
            if (routePointCount < 3) {
                return result;
            }
            
            RoutePoint first = routePoints.elementAt(0);
            RoutePoint last = routePoints.elementAt(routePointCount - 1);
            // Exact double comparison: the first and last points must hold identical coordinates.
            result = first.getLatitude() == last.getLatitude() && first.getLongitude() == last.getLongitude();
        } finally {
            readUnlock(holdCount);
        }
        return result;
    }
    /**
     * Marks all route points that have a local id as invalid
     */
    public void invalidateRoutePoints() {
        // These loops run without taking the route lock; callers must hold it. Points with no
        // local id were never stored, so they are left valid and kept by
        // removeInvalidRoutePoints().
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint rp = routePoints.elementAt(i);
            if (rp.getId() != UNINITIALIZED) {
                rp.setValid(false);
            }
        }
        for (int i = 0; i < routePointsToDelete.size(); i++) {
            RoutePoint rp = routePointsToDelete.elementAt(i);
            if (rp.getId() != UNINITIALIZED) {
                rp.setValid(false);
            }
        }
    }

    /**
     * Removes the invalid route points from this route
     */
    public void removeInvalidRoutePoints() {
        for (Iterator<RoutePoint> iter = routePoints.iterator(); iter.hasNext();) {
            RoutePoint rp = iter.next();
            if (!rp.isValid()) {
                iter.remove();
            }
        }        
        for (Iterator<RoutePoint> iter = routePointsToDelete.iterator(); iter.hasNext();) {
            RoutePoint rp = iter.next();
            if (!rp.isValid()) {
                iter.remove();
            }
        }
    }
    

    /**
     * Adds a route point to be deleted to the list of points to be deleted
     * @param pointToDelete
     */
    public void addToDeleteRoutePoint(RoutePoint pointToDelete) {
        routePointsToDelete.add(pointToDelete);
    }

    
    /**
     * Adds a route point to this route
     * 
     * @param point Route point to add
     */
    public void addRoutePoint(RoutePoint point) {
        // Keeps the running length and per-point distance up to date incrementally, without taking
        // the lock and without touching area or lastProcessedPointIdx.
        if (routePoints.isEmpty()) {
            lengthInMeters = 0.0;
        }
        else {
            lengthInMeters += GeodeticUtil.getDistance(routePoints.lastElement(), point);
        }

        point.setDistanceFromFirst(lengthInMeters);
        routePoints.add(point);
    }

    /**
     * Get the route points in this route
     * @return Vector<RoutePoint> containing route points in this route
     */
    public Vector<RoutePoint> getRoutePoints() {
        return routePoints;
    }
    
    /**
     * Get the points to delete
     * @return Vector of points to delete
     */
    public Vector<RoutePoint> getToDeleteRoutePoints() {
        return routePointsToDelete;
    }    

    public boolean needsSavingToLocalStorage() {
        // Any set bit means some field still needs saving. A new route starts with every bit set,
        // so it is always saved at least once.
        return saveDirtyFlags.getIntegerValue() != 0;
    }
    
    public void onSavedToLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }
    
    public void onInflatedFromLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }

    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
    }

    /** Returns whether the field associated with the indicated flag has been modified locally
     * @param flag (FLAG_DIRTY_NAME, FLAG_DIRTY_DESCRIPTION)
     */
    public boolean getSyncDirtyFlag(int flag) {
        return syncDirtyFlags.getFlag(flag);
    }
    
    public void setSyncDirtyFlag(int flag, boolean dirty) {
        int oldVal = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(flag, dirty);
        // The save flag is set only when the bit actually changed.
        if (oldVal != syncDirtyFlags.getIntegerValue()) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }

    /**
     * A convenience function to set the sync dirty flags directly
     */
    public void setSyncDirtyFlags(int flags) {
        Flags oldFlags = syncDirtyFlags;
        
        syncDirtyFlags = new Flags(flags);
        
        // oldFlags is never null in the shown code, because the field is always assigned a Flags
        // instance.
        if (oldFlags == null || oldFlags.getIntegerValue() != flags) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }        
    }

    
    /**
     * Returns the dirty flag value for this feature
     */
    public int getSyncDirtyFlags() {
        return syncDirtyFlags.getIntegerValue();
    }
    
    /**
     * Return whether this route has been invalidated
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Sets the validation state of this route
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Invoked on the route when the user indicated route is uploaded
     */
    public void onUploadComplete() {
        setSyncDirtyFlags(0);
        
        // An uploaded deletion is now done on the server. The cleared toDelete must be persisted,
        // so its save flag is set.
        this.deletedOnWeb = toDelete;
        if (toDelete) {
            toDelete = false;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);            
        }
        
        int count = routePoints.size();
        for (int i = 0; i < count; i++) {
            RoutePoint currentPoint = routePoints.get(i);
            currentPoint.onUploadComplete();
        }
        
        count = routePointsToDelete.size();
        for (int i = 0; i < count; i++) {
            RoutePoint currentPoint = routePointsToDelete.get(i);
            currentPoint.onUploadComplete();
        }        
        
    }

    /**
     * Invoked on the route when the user indicated route is downloaded
     */
    public void onDownloadComplete() {
        setSyncDirtyFlags(0);

        int count = routePoints.size();
        for (int i = 0; i < count; i++) {
            RoutePoint currentPoint = routePoints.get(i);
            currentPoint.onDownloadComplete();
        }
    }
    
    /**
     * Merge this Route with the version fetched from the server
     * @param fromServer The instance of this Route as provided from the server
     */
    public void merge(Route fromServer) {
        Debug.debugWrite("Route:: merging local version with server version sid " + serverId);
        try {
            //First copy some attributes from the server version to the locally instantiated object
            if (!syncDirtyFlags.getNextFlag()) {
                setName(fromServer.getName(), false);
            }
            if (!syncDirtyFlags.getNextFlag()) {
                setDescription(fromServer.getDescription(), false);
            }

            //Merge local (temp) route points with the server route points list
            Vector<RoutePoint> initLocal = routePoints;   //Hold the local route points
            RoutePoint serverWP;
            RoutePoint localWP;
            RoutePoint rpToDelete;
            int sz=fromServer.routePoints.size();
            int i,j;
            
            //First process route points that need to be deleted from server
            for (Iterator<RoutePoint> iter = routePointsToDelete.iterator(); iter.hasNext();)
            {
                rpToDelete = iter.next();
                for (i=0; i<sz; i++)
                {
                    serverWP = fromServer.routePoints.get(i);
                    if (rpToDelete.getServerId() == serverWP.getServerId())
                    {
                        //Server route still contains this deleted point
                        break;
                    }
                    
                    // The deleted-on-web mark is only reached on the last pass without a match.
                    // With an empty server route the loop body never runs, so no pending deletion
                    // is marked even though the server holds none of them.
                    if (i==sz - 1)
                    {
                        //Server route does NOT contain this deleted point, it is already deleted on the web
                        rpToDelete.setDeletedOnWeb(true);
                    }
                }
            }
  

            //Replace the route points with the server ones
            routePoints = fromServer.routePoints;
            int initLocalSize = initLocal.size();
            sz = routePoints.size();
            
            for (i=0; i<sz; i++)
            {
                serverWP = routePoints.get(i);
                for (j=0; j<initLocalSize; j++)
                {
                    localWP = initLocal.get(j);
                    if (localWP.getServerId() == serverWP.getServerId()) {
                        localWP.merge(serverWP);
                        routePoints.set(i,localWP);
                        break;
                    }
                }
            }
            
            // The replaced points make cached length and area stale; the next getter recalculates
            // them.
            lastProcessedPointIdx = POINT_IDX_UNINITIALIZED; //Now the points have been reloaded, mark this route to be checked on the next update
        } finally {
            syncDirtyFlags.resetFlagIndex();
        }
    }

    /**
     * Convert this object into an array of bytes
     * @return byte[] of this object after it has been serialized
     * @throws IOException
     */
    @Override
    public byte[] serialize(boolean toLocal) throws IOException {
        byte[] routeBytes = null;
        
        boolean includeRoute;
        
        Debug.debugWrite("Route" + id+"-"+serverId + ".serialize > syncDirtyflags = "+ getSyncDirtyFlags());        
        Debug.debugWrite("Route" + id+"-"+serverId + ".serialize > toDelete = "+ toDelete);
        //A route is relevant to upload when some of its fields are marked as dirty or when marked
        //for deletion
        //Also when saving locally we must tell route points to save even if route's fields
        //have not been modified
        includeRoute = (getSyncDirtyFlags() != 0)  || toLocal || toDelete;
        
        if (includeRoute) {
    
            ObjectOutputStream oos = new ObjectOutputStream();
            DataOutputStream dos = new DataOutputStream(oos);
    
            try {
                // Type tag 20 marks a route record. deserialize() treats the points that follow,
                // tagged 21, as belonging to this route.
                oos.startObject((byte) 20);
    
                // A route that has no server id yet gets a suffix appended to its name and its
                // name marked sync dirty when the configured server URL contains "vdev"; this runs
                // before the name field is written, so the suffixed name is the one serialized.
                if (serverId <= 0 && ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0) {
                    setName(name+" from Android", true);
                }
                
                //Write name if it has been modified
                includeRoute = toLocal || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (includeRoute && name != null) {
                    Debug.debugWrite("Route.serialize > name=" + name);
                    oos.addField();
                    dos.writeUTF(name);
                }
                else {
                    oos.addField(false);
                }
    
                //Write description if it has been modified
                includeRoute = toLocal || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (includeRoute && description != null) {
                    Debug.debugWrite("Route.serialize > description=" + description);
                    oos.addField();
                    dos.writeUTF(description);
                }
                else {
                    oos.addField(false);
                }
                
                if (serverId > 0) {
                    // A negative server id on upload is what signals the deletion. Local saves
                    // keep the positive id.
                    if (toDelete && !toLocal) {
                        //Set the serverId to negative when marking the route for deletion
                        Debug.debugWrite("Route.serialize > serverId=" + -serverId);
                        oos.addField();
                        dos.writeInt(-serverId);
                    }
                    else {
                        Debug.debugWrite("Route.serialize > serverId=" + serverId);
                        oos.addField();
                        dos.writeInt(serverId);
                    }
                }
                else {
                    oos.addField(false);
                }
                
                // The local id is sent only with a normal dirty upload, not for deletions or local
                // saves.
                if (id != UNINITIALIZED && (!toDelete && !toLocal && getSyncDirtyFlags() != 0)) {
                    Debug.debugWrite("Route.serialize > id=" + id);
                    oos.addField();
                    dos.writeInt(id);
                }
                else {
                    oos.addField(false);
                }
                
                oos.endObject();
    
                // A route marked for deletion is written without its points.
                if (!toDelete) {
                    int waypointSize = routePoints.size();
                    for (int i = 0; i < waypointSize; i++) {
                        RoutePoint waypoint = routePoints.get(i);
                        byte[] serializedPosition = waypoint.serialize(toLocal);
                        dos.write(serializedPosition);
                    }
                    
                    waypointSize = routePointsToDelete.size();
                    for (int i = 0; i < waypointSize; i++) {
                        RoutePoint waypoint = routePointsToDelete.get(i);
                        byte[] serializedPosition = waypoint.serialize(toLocal);
                        dos.write(serializedPosition);
                    }
                }
            } finally {
                //When all fields in this route have been serialized, reset the flag index
                syncDirtyFlags.resetFlagIndex();
                dos.close();
                oos.close();
            }
            
            // The stream must be closed in the finally block before its bytes are taken here.
            routeBytes = oos.toByteArray();
        }
        else
        {
            //Route doesn't produce data to upload
            routeBytes = new byte[0];
        }
        return routeBytes;

    }

    /**
     * read an instance of this class from the specified ObjectInputStream
     */
    public static Route deserialize(ObjectInputStream ois) throws IOException, OutOfMemoryError {
        Log.i("Route", "Start deserialize");
        Route route = new Route();
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            // Fields are read in the order they are written; passing false clears the sync dirty
            // flag for each loaded field.
            route.setName(ois.readUTF(), false);
        }
        if (ois.nextFieldPresent()) {
            route.setDescription(ois.readUTF(), false);
        }
        if (ois.nextFieldPresent()) {
            route.setServerId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            route.setId(ois.readInt());
        }
        
        //Read all subsequent route points
        boolean doneReading = false;
        // Points follow the route record as separate objects. Reading stops at the first known
        // type other than 21, which is left unread for the caller, and unknown types are skipped.
        ois.doneReadingObject();
        while (!doneReading) {
            int objectType = ois.peek();
            if (objectType == 21) {
                Log.i("Route", "Found a waypoint in route " + route.getServerId());
                ois.read();
                RoutePoint deserializedWaypoint = RoutePoint.deserialize(ois);
                // Adding the points rebuilds each point's distance from the first as it goes.
                route.addRoutePoint(deserializedWaypoint);
            }
            else if (Serialization.isKnownType(objectType)) {
                doneReading = true;
            }
            else {
                ois.skipObject();
            }
        }
        Log.i("Route", "Leave deserialize");
        return route;
    }

    /**
     * Calculate and return the bounds of the route
     * @return the GeoRegion of the route's bounds or null if it has no points
     */
    public GeoRegion getExtents() {
        double nLatitude = 0.0;
        double sLatitude = 0.0;
        double eLongitude = 0.0;
        double wLongitude = 0.0;
        boolean initialPosition = true;
        boolean result = false;

        // The bounds are a plain min and max over latitude and longitude, so a route crossing the
        // ±180° meridian gets a box spanning the whole globe.
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint rp = routePoints.elementAt(i);

            if (initialPosition) {
                nLatitude = rp.getLatitude();
                sLatitude = rp.getLatitude();
                wLongitude = rp.getLongitude();
                eLongitude = rp.getLongitude();
                initialPosition = false;
            }
            else {
                if (rp.getLatitude() < sLatitude) {
                    sLatitude = rp.getLatitude();
                }

                if (rp.getLatitude() > nLatitude) {
                    nLatitude = rp.getLatitude();
                }

                if (rp.getLongitude() < wLongitude) {
                    wLongitude = rp.getLongitude();
                }

                if (rp.getLongitude() > eLongitude) {
                    eLongitude = rp.getLongitude();
                }
            }
            result = true;
        }

        if (result) {
            return new GeoRegion(nLatitude, sLatitude, eLongitude, wLongitude);
        }
        return null;
    }

    /**
     * Returns the perimeter, the area (for closed routes) and the description in html format.
     * @return the display text
     */
    public String getDisplayTextInHtmlFormat() {

        UnitFormatter uf = new UnitFormatter();
        // Getting the area first also refreshes the length if it is stale.
        String areaStrings[] = uf.getAreaStrings(getAreaInSquareMeters());
        
        StringBuffer buffer=new StringBuffer("");
        //Perimeter
        buffer.append("<br><b>").append("Perimeter:").append("</b>").append(" ").append( uf.getDistanceValue(getLengthInMeters())).append("<br>");
        
        //Area
        if (isClosed())
        {
            buffer.append("<br><b>").append("Area:").append("</b>").append(" ").
            append(areaStrings[0].replace("^2", "<sup>2</sup>")).
            append(" (").append(areaStrings[1].replace("^2", "<sup>2</sup>")).append(")").append("<br>");
        }
        
        //Description    
        buffer.append("<br><b>").append("Description:").append("</b>").append("<br>");
        buffer.append(description == null ? "" : description);
        buffer.append("<br>");        
        
        return buffer.toString();
    }    
    
    /**
     * Returns the perimeter, the area (for closed routes) and the number of points on a single line in html format.
     * @return the display text
     */
    public String getSingleLineDisplayTextInHtmlFormat() {

        UnitFormatter uf = new UnitFormatter();
        String areaStrings[] = uf.getAreaStrings(getAreaInSquareMeters());
        
        StringBuffer buffer=new StringBuffer("");
        //Perimeter
        buffer.append("<b>").append("Perimeter").append("</b>").append(": ").append(uf.getDistanceValue(getLengthInMeters()));

        //Area
        if (isClosed())
        {
            buffer.append(" | ").append("<b>").append("Area").append("</b>").append(": ").
            append(areaStrings[0].replace("^2", "<sup>2</sup>")).
            append(", ").append(areaStrings[1].replace("^2", "<sup>2</sup>"));
        }
        
        //Points
        buffer.append(" | ").append("<b>").append("Points").append("</b>").append(": ").append(routePoints.size());
        
        return buffer.toString();
    }
}
