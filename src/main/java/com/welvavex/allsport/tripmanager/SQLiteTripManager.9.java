package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.ArrayList;

public class SQLiteTripManager extends TripManager
{
    private SQLiteDatabase db;

    /**
     * Deletes the tracks of trip_id whose server_id is not in the list. With an empty list SQLite
     * reads NOT IN () as true, so every track of the trip is removed.
     */
    public final void deleteTracksNotInSet(ArrayList<Integer> trackServerIdsToIgnore, int trip_id) {
        String whereClause = "trip_id = " + trip_id + " AND server_id NOT IN (";
        for (int i = 0; i < trackServerIdsToIgnore.size(); i++) {
            if (i != 0) {
                whereClause += ", ";
            }
            whereClause += trackServerIdsToIgnore.get(i).toString();
        }
        whereClause += ")";
        Debug.debugWrite("SQLTM:: deleteTracksNotInSet where " + whereClause);
        db.delete("TRIP_DB4_TRACK_TABLE", whereClause, null);
    }

	/**
	 * Lists the server_ids of tracks in trip_id that have pending changes, are not marked
	 * to_delete and are not in the exclusion list. An empty list excludes nothing.
	 */
	public final ArrayList<Integer> getModifiedTrackServerIdsNotInSet(ArrayList<Integer> trackServerIdsToExclude, int trip_id) 
	{

        String whereClause = "trip_id = " + trip_id + " AND dirty_flags != 0 AND to_delete = 0 " + " AND server_id NOT IN (";
        for (int i = 0; i < trackServerIdsToExclude.size(); i++) {
            if (i != 0) {
                whereClause += ", ";
            }
            whereClause += trackServerIdsToExclude.get(i).toString();
        }
        whereClause += ")";
        Debug.debugWrite("SQLTM:: getModifiedTrackServerIdsNotInSet where " + whereClause);

        Cursor c;
		c = db.rawQuery("SELECT server_id FROM TRIP_DB4_TRACK_TABLE WHERE " + whereClause, null);
	    ArrayList <Integer> modifiedTrackServerIds = new ArrayList<Integer> (c.getCount());
        try {
            while (c.moveToNext()) {
                modifiedTrackServerIds.add(Integer.valueOf(c.getInt(0)));
            }
		} finally {
            if (c != null) {
                c.close();
            }
        }
        return modifiedTrackServerIds;
    }

    /**
     * Marks the listed tracks for upload. Every bit of dirty_flags is set and server_id becomes
     * -1, so the tracks are no longer matched by their old server ids. Calling this again with the
     * same ids therefore changes nothing.
     */
    public final void prepareTracksForUpload(ArrayList<Integer> tracksToUpload) 
    {
        ContentValues values = new ContentValues(1);
        values.put("dirty_flags", Integer.valueOf(Integer.MAX_VALUE));
        values.put("server_id", Integer.valueOf(-1));

        // Rows are matched by their current server_id, before the update replaces it.
        String whereClause = "server_id IN (";
        for (int i = 0; i < tracksToUpload.size(); i++) {
            if (i != 0) {
                whereClause += ", ";
            }
            whereClause += tracksToUpload.get(i).toString();
        }
        whereClause += ")";
        db.update("TRIP_DB4_TRACK_TABLE", values, whereClause, null);
    }

    /**
     * Trips carrying flag 14 or flag 15 are left out, newest first.
     */
    public final Object getAllTripsByTypeCursor(int activityTypeId, int user_id) 
    {
        return db.rawQuery("SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE " + 
                "activity = " + activityTypeId + " AND " + 
                "owner_id = " + user_id + " AND " +  
                "flags & " + getFlag(14) + " = 0 AND " +  
                "flags & " + getFlag(15) + " = 0 ORDER BY " +
                "timestamp DESC", null);
    }

    public final Cursor getAllTripsBetweenInterval(int activityTypeId, int user_id, long timestamp_start, long timestamp_end) 
    {
        return db.rawQuery("SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE " +
                "activity = " + activityTypeId + " AND " + 
                "owner_id = " + user_id + " AND " +  
                "flags & " + getFlag(14) + " = 0 AND " +  
                "flags & " + getFlag(15) + " = 0 AND " +
                "timestamp BETWEEN " + timestamp_start + " AND " +  timestamp_end + " ORDER BY " +
                "timestamp DESC", null);
    }    

    /**
     * Defaults to sorting by timestamp, descending, over non-archived trips.
     */
    public final Object getAllTripsByTypeCursorForCabelas(int user_id) 
    {
        return getAllTripsByTypeCursorForCabelas(user_id, "timestamp", false, false);
    }

    /**
     * sortBy is inserted into the SQL as a column of T. mediacount is the number of POIs with
     * media, or 0 when the trip has none.
     */
    public final Cursor getAllTripsByTypeCursorForCabelas(int user_id, String sortBy, boolean ascending, boolean archived) 
    {
        return db.rawQuery("SELECT T._id as _id , T.name as name  , T." +
                "timestamp as timestamp ,  IFNULL(P.mc , 0)  as mediacount ,  T.animal_name, T.flags"
                + " FROM TRIP_DB4_TRIP_TABLE as T   " + 
                "LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM TRIP_DB4_POI_TABLE WHERE  has_media=1  GROUP BY trip_id)  as P ON  T._id= P."
                + "trip_id WHERE owner_id=" + user_id + " AND " +  
                "T.flags & " + getFlag(14) + " = 0" + " AND " +  
                "T.flags & " + getFlag(15) + " = 0" + " AND T." +
                (archived ? ("flags & " + getFlag(10) + " = " + getFlag(10)) : ("flags & " + getFlag(10) + " = 0"))
                + " ORDER BY T." + sortBy + " COLLATE NOCASE " + (ascending ? " ASC " : " DESC"), null);
    }

    public final Cursor getMyTrips(int user_id, String sortBy, boolean ascending, boolean downloaded, boolean bArchived) 
    {
        return db.rawQuery(
                        "SELECT _id, name, timestamp, flags FROM " +  
                        "TRIP_DB4_TRIP_TABLE WHERE owner_id=" + user_id 
                        + " AND flags & " + getFlag(14) + " = 0" + " AND " + 
                        "flags & " + getFlag(15) +  " = " + (downloaded ? getFlag(15) : 0)+
                        " AND " + ( bArchived? ("flags & " + getFlag(10) + " = " + getFlag(10)) :   ("flags & " + getFlag(10) + " = 0") )+
                        " ORDER BY " + sortBy + " COLLATE NOCASE " + (ascending ? " ASC " : " DESC"), null);

    }
    
    public final Cursor getMyTrips(int user_id, String sortBy, boolean ascending, boolean downloaded)
    {
        return getMyTrips(Integer.valueOf(user_id), sortBy, ascending, downloaded, null);
    }
    
    /**
     * A null user_id drops the owner condition. A null teamServerIdFilter with a user limits
     * results to trips with no team, where the team is NULL or -1. When both are null, only the
     * flag conditions remain.
     */
    public final Cursor getMyTrips(Integer user_id, String sortBy, boolean ascending, boolean downloaded, Integer teamServerIdFilter)
    {
        return db.rawQuery(
                "SELECT _id, name, timestamp, flags FROM " +
                "TRIP_DB4_TRIP_TABLE WHERE " +
                (user_id != null ? "owner_id=" + user_id : "") +
                (teamServerIdFilter != null ? (user_id != null ? " AND " : "") + "team_server_id = " + teamServerIdFilter.toString() :
                        (user_id != null ? " AND (team_server_id IS NULL OR team_server_id = -1)" : "")) +
                (user_id != null || teamServerIdFilter != null ? " AND " : "") + "flags & " + getFlag(14) + " = 0 AND " +
                "flags & " + getFlag(15) +  " = " + (downloaded ? getFlag(15) : 0) +
                " ORDER BY " + sortBy + " COLLATE NOCASE " + (ascending ? " ASC " : " DESC"), null);
    }
    
    /**
     * Returns the user's own trips plus trips of any team the user belongs to. With no teams, only
     * the owner condition is used.
     */
    public final Cursor getMyTripsAndTeamsTrips(int user_id, String sortBy, boolean ascending, boolean downloaded)
    {
        ArrayList<Team> userTeams = getTeamsForUser(user_id);
        StringBuilder teamsWhereClauseSelections = new StringBuilder("team_server_id IN (");
        if (!userTeams.isEmpty())
        {
            boolean comma = false;
            for (Team t: userTeams)
            {
                if (comma)
                    teamsWhereClauseSelections.append(",");
                else
                    comma = true;
                teamsWhereClauseSelections.append(t.getServerId());
            }
            // The closing parenthesis is added only for a non-empty team list, and the clause is
            // used only in that case.
            teamsWhereClauseSelections.append(")");
        }
        return db.rawQuery(
                "SELECT _id, name, timestamp, flags FROM " +
                        "TRIP_DB4_TRIP_TABLE WHERE (" +
                        "owner_id=" + user_id +
                        (userTeams.isEmpty() ? "" : (" OR " + teamsWhereClauseSelections.toString()))+ ") AND " +
                        "flags & " + getFlag(14) + " = 0 AND " +
                        "flags & " + getFlag(15) +  " = " + (downloaded ? getFlag(15) : 0) +
                        " ORDER BY " + sortBy + " COLLATE NOCASE " + (ascending ? " ASC " : " DESC"), null);
    }
    
    public final Cursor getHuntingTrips(int user_id, String sortBy, boolean ascending, boolean bArchived) 
    {
        return db.rawQuery("SELECT T._id as _id , T.name as name  , T." +
                "timestamp as timestamp ,  IFNULL(P.mc , 0)  as mediacount ,  T.animal_name" 
                +", T.activity, T.flags"
                + " FROM TRIP_DB4_TRIP_TABLE as T   " + 
                "LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM TRIP_DB4_POI_TABLE WHERE  has_media=1  GROUP BY trip_id)  as P ON  T._id= P."
                + "trip_id WHERE owner_id=" + user_id + " AND " +  
                "T.flags & " + getFlag(14) + " = 0" + " AND " +  
                "T.flags & " + getFlag(15) + " = 0"
                + " AND "
                + ( bArchived? ("T.flags & " + getFlag(10) + " = " + getFlag(10)) :   ("T.flags & " + getFlag(10) + " = 0") )
                + " AND "
                +  "T.activity = " + 11
                + " ORDER BY T." + sortBy + " COLLATE NOCASE " + (ascending ? " ASC " : " DESC"), null);
    }    
    
    /**
     * This query does not filter on flag 15, unlike the other trip lists.
     */
    public final Cursor getFishingTrips(int user_id, String sortBy, boolean ascending, boolean bArchived) 
    {
        return db.rawQuery("SELECT _id, name, timestamp, flags FROM " +  
                "TRIP_DB4_TRIP_TABLE WHERE owner_id=" + user_id 
                + " AND activity = " + 10 +
                " AND flags & " + getFlag(14) + " = 0" 
                + " AND " + 
                ( bArchived? ("flags & " + getFlag(10) + " = " + getFlag(10)) : 
                        ("flags & " + getFlag(10) + " = 0") )
                + " ORDER BY " + sortBy + " COLLATE NOCASE " + (ascending ? " ASC " : " DESC"), null);
    }
    
    public final Cursor getMediaFishingTrips(int user_id, boolean bSortByTimeStampAscending) 
    {
        return db.rawQuery("SELECT _id, name, timestamp" +  
                " FROM TRIP_DB4_TRIP_TABLE WHERE owner_id=" + user_id + " AND " +
                "activity = " + 10 + " AND " +
                "flags & " + getFlag(14) + " = 0 AND " + 
                "flags & " + getFlag(10) + " = 0 AND " +
                "_id IN (SELECT trip_id FROM TRIP_DB4_POI_TABLE WHERE has_media = 1)" +
                " ORDER BY timestamp" + (bSortByTimeStampAscending ? " ASC" : " DESC"), null);
    }    
    
    /**
     * Returns -1 when no trip has this product id, or the first row found when several do.
     */
    public final int getTripIdByProductId(int productID) 
    {
        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE product_id=" + productID, null);
        int id = -1;
        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex("_id"));
        } 
        c.close();
        return id;
    }
    
    /**
     * Returns 0 when the trip does not exist.
     */
    public final int getTripProductIdByTripId(int iTripId) 
    {
        int iProductId = 0;
        Cursor c = db.rawQuery("SELECT product_id FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + iTripId, null);
        if (c.moveToFirst()) {
            iProductId = c.getInt(0);
        } 
        c.close();
        return iProductId;
    }
    
    public void dumpAllTrips() {
        Cursor c = db.rawQuery("SELECT * FROM TRIP_DB4_TRIP_TABLE", null);
        try {
            while (c.moveToNext()) {
            	 System.out.print("dumpAllTrips: ID:" + c.getInt(c.getColumnIndex("_id")));
            	 System.out.print(" USER:" + c.getInt(c.getColumnIndex("owner_id")));
            	 System.out.print(" SERVER_ID:" + c.getInt(c.getColumnIndex("server_id")));
            	 System.out.println(" PRODUCT_ID:" + c.getInt(c.getColumnIndex("product_id")));        
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Returns the cached trip when it still matches the stored row. Otherwise it fills a trip from
     * the row, reusing the in-memory recording trip when it has the same id. If there is no row
     * and no in-memory trip, it returns tripIn unchanged, which may be null.
     */
    public final Trip retrieveTrip(Trip tripIn, int trip_id, boolean bHeaderOnly, boolean bForceGetFromDB) 
    {
    	Trip trip = tripIn;
        Cursor c;
        long updateTimestampInDB = 0;
        // see if the trip we are looking at is already updated in memory.
        c = db.rawQuery("SELECT update_timestamp FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
        try {
            boolean bExistsInDB = c.moveToFirst();
            if (bExistsInDB) {
                updateTimestampInDB = c.getLong(0);
            }
    
            // The cached copy is reused only if it has the same header-only state and its
            // update_timestamp equals the stored one. A header-only trip never satisfies a full
            // request, and a full trip never satisfies a header-only one.
            if ((trip != null) && (trip.isMetaDataOnly() == bHeaderOnly) && (bExistsInDB) &&
                    (trip.getUpdateTimestamp() == updateTimestampInDB)) {
                // the one in memory is the same 
                return trip;
            }

            // With bForceGetFromDB set, the recording trip is never used, so the result always
            // comes from the table.
            if (!bForceGetFromDB) {
                Trip rt = WelvavexBaseApplication.getInstance().getInMemRecordingTrip();
                // The recording trip is used only when no trip was passed in and the ids match.
                if ((trip == null) && (rt != null) && (trip_id == rt.getId())) {
                    // If the recording trip has no row yet, the second query would find nothing,
                    // so it is returned here as is.
                    if (!bExistsInDB) {
                        // In memory trip is not yet in the DB.
                        return rt;
                    }

                    trip = rt;                
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // trip in memory has not been updated yet or with a different timestamp than in DB
        c = db.rawQuery("SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
        try {
            if (c.moveToFirst()) {

                // A newly built Trip is not yet visible to other threads, so only a trip that was
                // passed in, or the recording trip, is write-locked while it is filled.
                boolean lockAcquired = false;
                if (trip == null) {
                    trip = new Trip();
                    trip.setId(trip_id);
                    trip.setIndexId(trip_id);
                } else {
                    trip.writeLock();
                    lockAcquired = true;
                }

                try {
                    // Reading starts at index 1 because column 0 is _id. Each read depends on the
                    // table's column order. Adding, removing or reordering a column shifts every
                    // value after it.
                    int column = 1;
                    trip.setFlags(c.getInt(column++));
                    trip.setServerId(c.getInt(column++));
                    trip.setServerOwnerId(c.getInt(column++));
                    trip.setTimeStamp(c.getLong(column++));
                    trip.setName(c.getString(column++));
                    trip.setSummary(c.getString(column++));  
                                        
                    trip.setActivity(ActivityManager.getActivityById(c.getInt(column++))); 
                    trip.setTotalDistance(c.getDouble(column++));
                    // max speed
                    trip.setMaxSpeed(getMaxSpeed(trip_id));
                    trip.setTotalTime(c.getInt(column++));
                    trip.setRestingTime(c.getInt(column++));
                    trip.setUnaccountedTime(c.getInt(column++));
                    trip.setElevationGain((float) Serialization.deserializeDistance(c.getInt(column++)));
                    trip.setElevationLoss((float) Serialization.deserializeDistance(c.getInt(column++)));
                    trip.setCalories(c.getInt(column++));
                    trip.setTrailHead(c.getString(column++));
                    trip.setDescription(c.getString(column++));
                    trip.setTrailHeadLatitude(c.getDouble(column++));
                    trip.setTrailHeadLongitude(c.getDouble(column++));
                    trip.setActiveDistance(c.getDouble(column++));
                    trip.setSyncDirtyFlags(c.getInt(column++));
                    trip.setRevisionNumber(c.getInt(column++));    
                    trip.setAnimalName(c.getString(column++));
                    trip.setProductId(c.getInt(column++));
		    trip.setUpdateTimestamp(c.getLong(column++));
                    // column is incremented inside the condition, so column - 1 is the team column
                    // being tested.
                    if (!c.isNull(column++)) {
                        trip.setOwningTeamServerId(c.getInt(column - 1), false);
                    } else {
                        // a NULL owning team means the trip belongs to no team
                        trip.setOwningTeamServerId(-1, false);
                    }
                    // Active time is derived from the time fields set above, so it must come after
                    // them.
                    trip.calculateActiveTime();
                    // Full loads also inflate POIs, route and tracks before the relative stats,
                    // which depend on them.
                    if (!bHeaderOnly) {                    
                        inflatePOIs(trip, true);
                        inflateRoute(trip, true);        
                        inflateTracks(trip, true);
                        trip.calculateRelativeStats();
                    }
                    trip.onInflatedFromLocalStorage();
                } finally {
                    if (lockAcquired) {
                        trip.writeUnlock();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return trip;
    }

    /**
     * Uses a temporary Trip only as a holder so POIs can be inflated for this id.
     */
    public AdvancedVector getPois(int id) {
        Trip tp = new Trip();
        tp.setId(id);
        inflatePOIs(tp, false);
        return tp.getPoints();
    }
}
