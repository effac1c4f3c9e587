/*
 * Keeps one process-wide trip store, reached through a static instance that a concrete subclass
 * installs, and a registry of trip-change observers. Subclasses supply the storage work (save,
 * delete, lookups, thumbnails, media), while this base class keeps observers in a SparseArray
 * keyed by trip id, where key -1 means every trip. The registry holds weak references, so
 * observers can be garbage-collected without unregistering. Each notify method walks the -1 list
 * first and then the list for the given id. It calls each live observer that reports it is
 * actively observing, prunes cleared references and drops lists that end up empty. getInstance
 * returns null until setInstance has been called.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.util.SparseArray;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class TripManager {

    /**
     * Shared instance; null until setInstance runs, and replaced outright by any later call.
     */
    private static TripManager instance;
    /**
     * Trip id to weak observer references, with -1 holding observers of all trips. Lists are
     * emptied of dead references by the notify methods, and only those methods delete an emptied
     * key.
     */
    protected final SparseArray<ArrayList<WeakReference<TripChangeObserver>>> tripChangeObservers = new SparseArray<ArrayList<WeakReference<TripChangeObserver>>>();

    // Singleton methods
    public static void setInstance(TripManager inst) {
        instance = inst;
    }

    public static TripManager getInstance() {
        return instance;
    }

    public abstract boolean exists(int tripId);

    public abstract void saveTrip(Trip trip);

    public abstract void removeTrackFromTrip(Track trackToRemove, Trip trip);

    public abstract void removePOIFromTrip(PointOfInterest poiToRemove,
            Trip trip);

    public abstract void removeGpsData(Trip trip);

    public abstract Trip getFullTrip(int tripId);

    public abstract void saveThumbnail(byte[] data, int incomeImageWidth,
            int incomeImageHeight, int tripId);

    public abstract InputStream getMedia(int tripId);

    public abstract void deleteTrip(int tripId);

    public abstract int getTripLocalIdByServerId(int tripServerId);

    public abstract void setServerOwnerIdByTripId(int serverTripId, int ownerId);

    public abstract int[] getTripIdsByFlags(int[][] flags);

    // === Observers pattern === //

    public void registerTripChangeObserver(TripChangeObserver obvr,
            int tripToObserve) {
        // A null observer is ignored, so no weak reference to null is ever stored.
        if (obvr == null) {
            return;
        }

        ArrayList<WeakReference<TripChangeObserver>> obvrList = tripChangeObservers
                .get(tripToObserve);
        if (obvrList != null) {
            boolean alreadyObserving = false;
            // One pass prunes cleared references and checks identity (==, not equals), so an
            // observer appears at most once per key. The same observer registered under -1 and
            // under a specific id holds two entries and is called twice per event on that trip.
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();
            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver regObvr = obvrWeakRef.get();
                if (regObvr == null) {
                    iter.remove();
                } else if (regObvr == obvr) {
                    alreadyObserving = true;
                    // Leaving early means cleared references after the match stay until a later
                    // notify pass removes them.
                    break;
                }
            }

            if (!alreadyObserving) {
                obvrList.add(new WeakReference<TripChangeObserver>(obvr));
            }
        } else {
            // First registration for this key creates its list; key -1 is handled the same way.
            obvrList = new ArrayList<WeakReference<TripChangeObserver>>();
            obvrList.add(new WeakReference<TripChangeObserver>(obvr));
            tripChangeObservers.put(tripToObserve, obvrList);
        }

    }

    /**
     * Delivers an update to all-trip observers, then to observers of this id. Example: A under -1
     * and B under 5; notifyTripUpdate(5, ...) calls A then B, while notifyTripUpdate(7, ...) calls
     * only A. Observers that are not actively observing are skipped but stay registered.
     */
    public void notifyTripUpdate(int id, long timestamp,
            boolean localChangeOnly) {
        // Observers registered under -1 watch all trips
        ArrayList<WeakReference<TripChangeObserver>> obvrList = tripChangeObservers
                .get(-1);
        if (obvrList != null) {
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();
            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver obvr = obvrWeakRef.get();
                if (obvr != null) {
                    // Asked at every notification, so an observer can pause delivery without
                    // unregistering.
                    if (obvr.isActivelyObservingTripChange()) {
                        obvr.notifyTripUpdate(id, timestamp, localChangeOnly);
                    }
                } else {
                    // Removal goes through the iterator; removing from the list directly inside
                    // this loop would throw ConcurrentModificationException.
                    iter.remove();
                }
            }

            if (obvrList.isEmpty()) { // Clean the map of empty lists
                tripChangeObservers.delete(-1);
            }
        }

        // With id -1 this fetches the all-trips list again if it still exists, so those observers
        // get a second call.
        obvrList = tripChangeObservers.get(id);
        if (obvrList != null) {
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();
            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver obvr = obvrWeakRef.get();
                if (obvr != null) {
                    if (obvr.isActivelyObservingTripChange()) {
                        obvr.notifyTripUpdate(id, timestamp, localChangeOnly);
                    }
                } else {
                    iter.remove();
                }
            }

            if (obvrList.isEmpty()) { // Clean the map of empty lists
                tripChangeObservers.delete(id);
            }
        }
    }

    /**
     * Observers implement all four callbacks, but the manager calls the three notify methods only
     * after isActivelyObservingTripChange returns true.
     */
    public interface TripChangeObserver {
        public boolean isActivelyObservingTripChange();

        public void notifyTripDeletion(int id, boolean remoteChangeOnly);

        public void notifyTripRevisionChange(int tripId, int newRevisionNum);

        public void notifyTripUpdate(int id, long timestamp,
                boolean localChangeOnly);

    }

    /**
     * Same two-pass order as notifyTripUpdate, with remoteChangeOnly passed through unchanged.
     * Observers of the deleted id are not removed here; their list stays until its references are
     * cleared.
     */
    public void notifyTripDeletion(int id, boolean remoteChangeOnly) {
        ArrayList<WeakReference<TripChangeObserver>> obvrList = tripChangeObservers
                .get(-1);
        if (obvrList != null) {
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();
            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver obvr = obvrWeakRef.get();
                if (obvr != null) {
                    if (obvr.isActivelyObservingTripChange()) {
                        obvr.notifyTripDeletion(id, remoteChangeOnly);
                    }
                } else {
                    iter.remove();
                }
            }

            if (obvrList.isEmpty()) { // Clean the map of empty lists
                tripChangeObservers.delete(-1);
            }
        }

        obvrList = tripChangeObservers.get(id);
        if (obvrList != null) {
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();

            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver obvr = obvrWeakRef.get();
                if (obvr != null) {
                    if (obvr.isActivelyObservingTripChange()) {
                        obvr.notifyTripDeletion(id, remoteChangeOnly);
                    }
                } else {
                    iter.remove();
                }
            }

            if (obvrList.isEmpty()) { // Clean the map of empty lists
                tripChangeObservers.delete(id);
            }
        }
    }

    /**
     * Same two-pass order and pruning as the other notify methods, forwarding tripId and
     * newRevisionNum unchanged.
     */
    public void notifyTripRevisionChange(int tripId, int newRevisionNum) {
        ArrayList<WeakReference<TripChangeObserver>> obvrList = tripChangeObservers
                .get(-1);
        if (obvrList != null) {
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();

            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver obvr = obvrWeakRef.get();
                if (obvr != null) {
                    if (obvr.isActivelyObservingTripChange()) {
                        obvr.notifyTripRevisionChange(tripId, newRevisionNum);
                    }
                } else {
                    iter.remove();
                }
            }

            if (obvrList.isEmpty()) { // Clean the map of empty lists
                tripChangeObservers.delete(-1);
            }
        }

        obvrList = tripChangeObservers.get(tripId);
        if (obvrList != null) {
            Iterator<WeakReference<TripChangeObserver>> iter = obvrList
                    .iterator();

            while (iter.hasNext()) {
                WeakReference<TripChangeObserver> obvrWeakRef = iter.next();
                TripChangeObserver obvr = obvrWeakRef.get();
                if (obvr != null) {
                    if (obvr.isActivelyObservingTripChange()) {
                        obvr.notifyTripRevisionChange(tripId, newRevisionNum);
                    }
                } else {
                    iter.remove();
                }
            }

            if (obvrList.isEmpty()) { // Clean the map of empty lists
                tripChangeObservers.delete(tripId);
            }
        }
    }
}
