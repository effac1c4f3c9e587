package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.Iterator;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {

    private SQLiteStatement insertRoute;
    private SQLiteStatement insertTrack;
    private SQLiteStatement insertTrip;
    private final Object insertTripLock = new Object();
    private SQLiteDatabase db;

    /**
     * Runs in one transaction so either every unowned trip gets the new owner or none does.
     */
    public void setServerOwnerIdForTripsNotOwnedByAnyone(int oid) {
        //assign every trip without an owner to the given owner and clear flag 12 on it
        db.beginTransaction();
        try {
            Cursor tripsCursor = null;
            try {
                // Both NULL and -1 count as "no owner", so the query matches either form.
                tripsCursor = db.rawQuery("SELECT _id,flags FROM TRIP_DB4_TRIP_TABLE WHERE owner_id IS NULL OR owner_id = -1", null);
                while (tripsCursor.moveToNext()) {
                    //update owner id for each trip
                    ContentValues values = new ContentValues(2);
                    values.put("owner_id", oid);

                    // Only bit 12 is cleared; every other flag bit read from the row is kept as it
                    // was.
                    Flags tempFlag = new Flags(tripsCursor.getInt(1));
                    tempFlag.setFlag(12, false);
                    values.put("flags", tempFlag.getIntegerValue());

                    // Updates by _id while the cursor is still open over the same table; the
                    // cursor is closed in the inner finally before the transaction ends.
                    db.update("TRIP_DB4_TRIP_TABLE",
                        values,
                        "_id = " + tripsCursor.getInt(0),
                        null);
                }
            } finally {
                if (tripsCursor != null) {
                    tripsCursor.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a trip, together with its points, tracks and routes, into the database.
     * 
     * @param t trip to be inserted
     */
    public void insertTrip(Trip t) {
        // The read lock is held for the whole insert so the trip's fields and child lists stay
        // consistent while they are bound; the count it returns must be handed back to readUnlock.
        int readLocks = t.readLock();
        try {
            long trip_id;
            // A trip flagged as deleted on the web is skipped entirely, so no row and no children
            // are written for it.
            if (!t.isDeletedOnWeb()) {			//don't insert a trip that's flagged as deleted on web
                // Serializes inserts because the cached insertTrip statement is shared state; two
                // threads binding into it at once would mix their values.
                synchronized (insertTripLock) {
                    db.beginTransaction();
                    try {
                        if (insertTrip == null) {
                            //_id is bound as null so the database assigns it
                            insertTrip = db.compileStatement("INSERT INTO TRIP_DB4_TRIP_TABLE (_id,flags,server_id,owner_id," +
                                    "timestamp,name,summary,activity,total_distance,total_time,resting_time,unaccounted_time,elevation_gain,elevation_loss,calories,trail_head,desc," +
                                    "trail_head_lat,trail_head_long,active_distance,dirty_flags,revision_num,animal_name,product_id,update_timestamp) " +
                                    "VALUES (?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?);");
                        }
                        int idx = 1;
                        // _id is bound as null so SQLite assigns the row id; every later bind
                        // depends on this fixed order matching the 25-column list, so adding a
                        // column means changing the SQL and this sequence together.
                        insertTrip.bindNull(idx++);
                        insertTrip.bindLong(idx++, t.getFlags());
                        insertTrip.bindLong(idx++, t.getServerId());
                        insertTrip.bindLong(idx++, t.getServerOwnerId());
                        insertTrip.bindLong(idx++, t.getTimeStamp());

                        if (t.getName() != null) {insertTrip.bindString(idx++, t.getName());}
                        else {insertTrip.bindNull(idx++);}

                        if (t.getSummary() != null) {insertTrip.bindString(idx++, t.getSummary());}
                        else {insertTrip.bindNull(idx++);}

                        insertTrip.bindLong(idx++, t.getActivity().getId());
                        insertTrip.bindDouble(idx++, t.getTotalDistance());
                        insertTrip.bindLong(idx++, t.getTotalTime());
                        insertTrip.bindLong(idx++, t.getRestingTime());
                        insertTrip.bindLong(idx++, t.getUnaccountedTime());
                        insertTrip.bindLong(idx++, Serialization.serializeDistance(t.getElevationGain()));
                        insertTrip.bindLong(idx++, Serialization.serializeDistance(t.getElevationLoss()));
                        insertTrip.bindLong(idx++, t.getCalories());

                        if (t.getTrailHead() != null) {insertTrip.bindString(idx++, t.getTrailHead());}
                        else {insertTrip.bindNull(idx++);}

                        if (t.getDescription() != null) {insertTrip.bindString(idx++, t.getDescription());}
                        else {insertTrip.bindNull(idx++);}

                        insertTrip.bindDouble(idx++, t.getTrailHeadLatitude());
                        insertTrip.bindDouble(idx++, t.getTrailHeadLongitude());
                        insertTrip.bindDouble(idx++, t.getActiveDistance());
                        insertTrip.bindLong(idx++, t.getSyncDirtyFlags());
                        insertTrip.bindLong(idx++, t.getRevisionNumber());

                        if (t.getAnimalName() != null) {insertTrip.bindString(idx++, t.getAnimalName());}
                        else {insertTrip.bindNull(idx++);}

                        insertTrip.bindLong(idx++, t.getProductId());
                        insertTrip.bindLong(idx++, System.currentTimeMillis());

                        trip_id = insertTrip.executeInsert();
                        // The compiled statement is cached and reused for every trip, so bindings
                        // are cleared after each insert to keep one trip's values from leaking
                        // into the next.
                        insertTrip.clearBindings();

                        // executeInsert returns -1 on failure, and that -1 is still stored as the
                        // trip id; only a real row id marks the trip as saved.
                        t.setId((int) trip_id);
                        if (trip_id != -1) {
                            t.setIndexId((int) trip_id);				//ID is the same as index ID in SQL db
                            t.onSavedToLocalStorage();
                        }

                        // Children are inserted with the returned id even when it is -1, and
                        // inside the same transaction, so they commit or roll back together with
                        // the trip row.
                        AdvancedVector v = t.getPoints();
                        int i = 0;
                        while (i < v.size()) {
                            insertPoi((PointOfInterest) v.elementAt(i), trip_id);
                            ++i;
                        }

                        v = t.getTracks();
                        i = 0;
                        while (i < v.size()) {
                            insertTrack((Track) v.elementAt(i), trip_id);
                            ++i;
                        }

                        Vector<Route> routes = t.getRoutes();
                        for (Route route : routes) {
                            insertRoute(route, trip_id);
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // Logged after endTransaction, so this message appears even when the
                    // transaction was rolled back.
                    Debug.debugWrite("SQLTM:: Trip with id " + t.getId() + " - sid " + t.getServerId() + " has been inserted to DB");
                }
            } else {
                Debug.debugWrite("SQLTM:: Trip w/ id " + t.getId() + " - sid " + t.getServerId() + "was deleted on web and will not be inserted to local db");
            }
        } finally {
            t.readUnlock(readLocks);
        }
    }

    public final void updateTrip(Trip t, boolean onlyUpdateMeta) {
        int readLocks = t.readLock();
        try {
            // A trip deleted on the web is removed locally rather than updated, and nothing else
            // in this method runs for it.
            if (t.isDeletedOnWeb()) {		//should delete this trip
                deleteTrip(t.getId());
                Debug.debugWrite("SQLTM:: Trip w/ id " + t.getId() + " - sid " + t.getServerId() + "was deleted on web and from local db");
            } else {
                boolean updateNeeded = false;
                // Taken once so the row, the trip object and the listeners all get the same
                // timestamp.
                long updatedTimeStamp = System.currentTimeMillis();

                db.beginTransaction();
                try {
                    // Only fields whose needsSaving flag is set are written, so unchanged columns
                    // keep their stored values; update_timestamp is always written when any save
                    // happens.
                    if (t.needsSavingToLocalStorage()) {
                        ContentValues values = new ContentValues(30);

                        if (t.needsSavingFlags()) {
                            values.put("flags", t.getFlags());
                        }
                        if (t.needsSavingServerId()) {
                            values.put("server_id", t.getServerId());
                        }
                        if (t.needsSavingServerOwnerId()) {
                            values.put("owner_id", t.getServerOwnerId());
                        }
                        if (t.needsSavingName()) {
                            if (t.getName() != null) {
                                values.put("name", t.getName());
                            } else {
                                values.putNull("name");
                            }
                        }
                        if (t.needsSavingSummary()) {
                            if (t.getSummary() != null) {
                                values.put("summary", t.getSummary());
                            } else {
                                values.putNull("summary");
                            }
                        }
                        if (t.needsSavingTotalDistance()) {
                            values.put("total_distance", t.getTotalDistance());
                        }
                        if (t.needsSavingTotalTime()) {
                            values.put("total_time", t.getTotalTime());
                        }
                        if (t.needsSavingRestingTime()) {
                            values.put("resting_time", t.getRestingTime());
                        }
                        if (t.needsSavingUnccntTime()) {
                            values.put("unaccounted_time", t.getUnaccountedTime());
                        }
                        if (t.needsSavingElevGain()) {
                            values.put("elevation_gain", Serialization.serializeDistance(t.getElevationGain()));
                        }
                        if (t.needsSavingElevLoss()) {
                            values.put("elevation_loss", Serialization.serializeDistance(t.getElevationLoss()));
                        }
                        if (t.needsSavingCal()) {
                            values.put("calories", t.getCalories());
                        }
                        if (t.needsSavingDescription()) {
                            if (t.getDescription() != null) {
                                values.put("desc", t.getDescription());
                            } else {
                                values.putNull("desc");
                            }
                        }
                        if (t.needsSavingActiveDist()) {
                            values.put("active_distance", t.getActiveDistance());
                        }
                        if (t.needsSavingTrailHead()) {
                            if (t.getTrailHead() != null) {
                                values.put("trail_head", t.getTrailHead());
                            } else {
                                values.putNull("trail_head");
                            }
                        }
                        if (t.needsSavingSyncDirtyFlags()) {
                            values.put("dirty_flags", t.getSyncDirtyFlags());
                        }
                        if (t.needsSavingAnimalName()) {
                            if (t.getAnimalName() != null) {
                                values.put("animal_name", t.getAnimalName());
                            } else {
                                values.putNull("animal_name");
                            }
                        }
                        if (t.needsSavingProductId()) {
                            values.put("product_id", t.getProductId());
                        }

                        if (t.needsSavingActivityId()) {
                            values.put("activity", t.getActivity().getId());
                        }

                        values.put("update_timestamp", updatedTimeStamp);

                        // onSavedToLocalStorage is called only when a row was actually matched; if
                        // the trip id has no row, its save flags stay set for a later attempt.
                        int rowUpdated = db.update("TRIP_DB4_TRIP_TABLE", values, "_id = ?", new String[]{Integer.toString(t.getId())});
                        if (rowUpdated > 0) {
                            updateNeeded = true;
                            t.onSavedToLocalStorage();
                        }
                    }

                    //each child not yet in the local db (id -1) is inserted, the others are updated;
                    //result code 2 drops the child from its list, any non-zero result marks the trip as updated
                    if (!onlyUpdateMeta) {
                        int temp;
                        AdvancedVector v = t.getPoints();
                        // The loops remove through the iterator rather than the list, so the list
                        // can shrink while it is being walked.
                        for (Iterator<?> iterator = v.iterator(); iterator.hasNext(); ) {
                            PointOfInterest poi = (PointOfInterest) iterator.next();
                            if (poi.getId() == -1) {		//the POI is not in local db, add it
                                temp = insertPoi(poi, t.getId());
                            } else {			//POI is already in local db, update it
                                temp = updatePOI(poi);
                            }
                            if (temp == 2) {
                                iterator.remove();
                            }
                            if (temp != 0) {
                                updateNeeded = true;
                            }
                        }

                        // Children queued for deletion go through the same insert-or-update path,
                        // so their deleted state is persisted; a result of 2 drops them from the
                        // queue.
                        for (Iterator<?> iterator1 = t.getToDeletePoints().iterator(); iterator1.hasNext(); ) {
                            PointOfInterest poi = (PointOfInterest) iterator1.next();
                            if (poi.getId() == -1) {		//POI is not in local db, add it
                                temp = insertPoi(poi, t.getId());
                            } else {
                                temp = updatePOI(poi);
                            }
                            if (temp == 2) {
                                iterator1.remove();
                            }
                            if (temp != 0) {
                                updateNeeded = true;
                            }
                        }

                        AdvancedVector tracks = t.getTracks();
                        for (Iterator<?> iterator1 = tracks.iterator(); iterator1.hasNext(); ) {
                            Track track = (Track) iterator1.next();
                            if (track.getId() == -1) {		//track is not in local db, add it
                                temp = insertTrack(track, t.getId());
                            } else {
                                temp = updateTrack(track);
                            }
                            if (temp == 2) {
                                iterator1.remove();
                            }
                            if (temp != 0) {
                                updateNeeded = true;
                            }
                        }

                        for (Iterator<?> iterator1 = t.getToDeleteTracks().iterator(); iterator1.hasNext(); ) {
                            Track track = (Track) iterator1.next();
                            if (track.getId() == -1) {		//track is not in local db, add it
                                temp = insertTrack(track, t.getId());
                            } else {
                                temp = updateTrack(track);
                            }
                            if (temp == 2) {
                                iterator1.remove();
                            }
                            if (temp != 0) {
                                updateNeeded = true;
                            }
                        }

                        Vector<Route> routes = t.getRoutes();
                        Iterator<Route> iterator = routes.iterator();
                        while (iterator.hasNext()) {
                            Route route = iterator.next();
                            if (route.getId() == -1) {		//route is not in local db, add it
                                temp = insertRoute(route, t.getId());
                            } else {
                                temp = updateRoute(route);
                            }
                            if (temp == 2) {
                                iterator.remove();
                            }
                            if (temp != 0) {
                                updateNeeded = true;
                            }
                        }

                        iterator = t.getToDeleteRoutes().iterator();
                        while (iterator.hasNext()) {
                            Route route = iterator.next();
                            if (route.getId() == -1) {		//route is not in local db, add it
                                temp = insertRoute(route, t.getId());
                            } else {
                                temp = updateRoute(route);
                            }
                            if (temp == 2) {
                                iterator.remove();
                            }
                            if (temp != 0) {
                                updateNeeded = true;
                            }
                        }
                    }

                    // The transaction commits whether or not any row changed; updateNeeded only
                    // decides whether listeners are notified.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                Debug.debugWrite("SQLTM:: Trip with id " + t.getId() + " - sid " + t.getServerId() + " has been updated in DB");
                // Listeners are told of the change only after the transaction has ended, and only
                // if the trip row or a child actually changed.
                if (updateNeeded) {
                    t.setUpdateTimestamp(updatedTimeStamp);
                    notifyTripUpdate(t.getId(), updatedTimeStamp, onlyUpdateMeta);
                }
            }
        } finally {
            t.readUnlock(readLocks);
        }
    }

    public void updateTeamServerIdForTrip(int teamId, int tripId) {
        ContentValues teamServerIdCV = new ContentValues(1);
        // A team id of -1 is stored as NULL, not as -1.
        if (teamId != -1) {
            teamServerIdCV.put("team_server_id", teamId);
        } else {
            teamServerIdCV.putNull("team_server_id");
        }

        db.update("TRIP_DB4_TRIP_TABLE", teamServerIdCV, "_id = ?", new String[]{Integer.toString(tripId)});
    }

    /**
     * The caller's ContentValues is changed in place: update_timestamp is added to it. Listeners
     * are notified even if no row matched the id.
     */
    public final void updateTripMetadata(int trip_id, ContentValues values) {
        long updatedTS = System.currentTimeMillis();

        // Stamping here means every metadata update moves the trip's update time forward.
        values.put("update_timestamp", updatedTS);

        db.update("TRIP_DB4_TRIP_TABLE", values, "_id = " + trip_id, null);
        notifyTripUpdate(trip_id, updatedTS, true);
    }

    public final void updateTripRevisionNum(int trip_id, int newRevNum) {
        ContentValues values = new ContentValues(1);
        values.put("revision_num", newRevNum);
        // Listeners hear of the new revision only when a row was actually changed, so an unknown
        // trip id stays silent.
        if (db.update("TRIP_DB4_TRIP_TABLE", values, "_id = " + trip_id, null) > 0) {
            Debug.debugWrite("SQLTM:: Revision num " + newRevNum + " has been updated for trip w/ id " + trip_id);
            notifyTripRevisionChange(trip_id, newRevNum);
        }
    }

    //returns 1 if the trip is not found
    private final int getTripRevisionNum(int trip_id) {
        Cursor c = null;
        // 1 is the fallback when no row has this id.
        int revNum = 1;
        try {
            c = db.rawQuery("SELECT revision_num FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
            if (c.moveToFirst()) {
                revNum = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return revNum;
    }

    @Override
    public final void deleteTrip(int trip_id) {
        // Only the trip row is deleted here; listeners are notified only when a row was actually
        // removed.
        int rowsDeleted = db.delete("TRIP_DB4_TRIP_TABLE", "_id = " + trip_id, null);
        if (rowsDeleted > 0) {
            notifyTripDeletion(trip_id, false);
        }
    }

}
