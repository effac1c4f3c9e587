package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {

    private SQLiteStatement insertPopularPaginationEntry;
    private SQLiteStatement insertRecentPaginationEntry;
    private SQLiteStatement insertSearchResult;
    private SQLiteStatement insertTripPackageEntry;

    private SQLiteDatabase db;

    /**
     * Counts this owner's trips for one activity whose timestamp lies in [startTime, endTime];
     * BETWEEN includes both ends. A trip counts only if its race bit is set and its hidden and
     * offline bits are both clear. The values are joined into the SQL text, so the result depends
     * only on the numbers given.
     */
    private int getRaceLostCountAtInterval(final int activityId, final int ownerId, final long startTime, final long endTime) {
        int returned = 0;
        // flag 8: race, flag 14: hidden, flag 9: offline
        int flag_race = getFlag(8);
        // "flags & race = race" needs the race bit set, while "flags & x = 0" needs bit x clear.
        // For example, with race bit 0x100 a row with flags 0x101 passes the race test.
        String query = "SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0" + " AND flags & " + flag_race + " = " + flag_race + " AND flags & " + getFlag(9) + " = 0";
        Cursor c = db.rawQuery(query, null);
        // With COUNT(*) the cursor always has one row, so returned stays 0 only if that row's
        // count is 0.
        if (c.moveToFirst()) {
            returned = c.getInt(0);
        }
        c.close();
        return returned;
    }

    @Override
    public int getTripLocalIdByServerId(int serverId) {
        // -1 means "no local trip" both as input and as result, so -1 is never looked up.
        int returned = -1;
        // Callers pass -1 for a trip with no server id; skipping the query keeps that from
        // matching any row.
        if (serverId != -1) {
            Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE server_id = " + serverId, null);
            if (c.moveToFirst()) {
                returned = c.getInt(0);
            }
            c.close();
        }
        return returned;
    }

    public int getTripServerIdByLocalId(int localId) {
        int returned = -1;
        // Same -1 convention as getTripLocalIdByServerId, in the other direction.
        if (localId != -1) {
            Cursor c = db.rawQuery("SELECT server_id FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + localId, null);
            if (c.moveToFirst()) {
                returned = c.getInt(0);
            }
            c.close();
        }
        return returned;
    }

    /**
     * Inserts a vector of trip results into the temporary TRIP_SEARCH_RESULT_TABLE. After insertion
     * the indexId of each Trip in the vector will be set to its table row id.
     *
     * @param resultsToInsert
     */
    public final void insertTripResults(final Vector<Trip> resultsToInsert) {
        // One transaction for the whole vector means all rows are committed together, or none are
        // if a bind or insert throws. It is also much faster than one implicit transaction per
        // row.
        db.beginTransaction();
        try {
            for (Trip trip : resultsToInsert) {
                // The statement is compiled once and kept in a field. It is reused on later calls
                // as long as db stays open.
                if (insertSearchResult == null) {
                    insertSearchResult = db.compileStatement(
                            "INSERT INTO TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE" +
                                    " (" +
                                    "_id," +
                                    "flags," +
                                    "server_id," +
                                    "owner_id," +
                                    "timestamp," +
                                    "name," +
                                    "summary," +
                                    "activity," +
                                    "total_distance," +
                                    "total_time," +
                                    "resting_time," +
                                    "unaccounted_time," +
                                    "elevation_gain," +
                                    "elevation_loss," +
                                    "calories," +
                                    "trail_head," +
                                    "desc," +
                                    "trail_head_lat," +
                                    "trail_head_long," +
                                    "active_distance) VALUES (" +
                                    "?, ?, ?, ?, ?, " +
                                    "  ?, ?, ?, ?, ?, " +
                                    "  ?, ?, ?, ?, ?, " +
                                    "  ?, ?, ?, ?, ?" +
                                    ");"
                    );
                }

                // Bind order must follow the column list above exactly: _id first, then flags
                // through active_distance, 20 in all. Adding a column means changing the SQL, this
                // sequence and getTripSearchResultById together.
                int index = 1;
                // A NULL _id lets SQLite assign the next row id, which executeInsert then returns.
                insertSearchResult.bindNull(index++);
                insertSearchResult.bindLong(index++, trip.getFlags());
                insertSearchResult.bindLong(index++, trip.getServerId());
                insertSearchResult.bindLong(index++, trip.getServerOwnerId());
                insertSearchResult.bindLong(index++, trip.getTimeStamp());
                // Text columns take NULL instead of a null string, since the statement cannot bind
                // a Java null as a string.
                if (trip.getName() != null) {
                    insertSearchResult.bindString(index++, trip.getName());
                } else {
                    insertSearchResult.bindNull(index++);
                }
                if (trip.getSummary() != null) {
                    insertSearchResult.bindString(index++, trip.getSummary());
                } else {
                    insertSearchResult.bindNull(index++);
                }
                insertSearchResult.bindLong(index++, trip.getActivity().getId());
                insertSearchResult.bindDouble(index++, trip.getTotalDistance());
                insertSearchResult.bindLong(index++, trip.getTotalTime());
                insertSearchResult.bindLong(index++, trip.getRestingTime());
                insertSearchResult.bindLong(index++, trip.getUnaccountedTime());
                // Elevation is stored as an integer through Serialization; getTripSearchResultById
                // reverses this with deserializeDistance.
                insertSearchResult.bindLong(index++, Serialization.serializeDistance(trip.getElevationGain()));
                insertSearchResult.bindLong(index++, Serialization.serializeDistance(trip.getElevationLoss()));
                insertSearchResult.bindLong(index++, trip.getCalories());
                if (trip.getTrailHead() != null) {
                    insertSearchResult.bindString(index++, trip.getTrailHead());
                } else {
                    insertSearchResult.bindNull(index++);
                }
                if (trip.getDescription() != null) {
                    insertSearchResult.bindString(index++, trip.getDescription());
                } else {
                    insertSearchResult.bindNull(index++);
                }
                insertSearchResult.bindDouble(index++, trip.getTrailHeadLatitude());
                insertSearchResult.bindDouble(index++, trip.getTrailHeadLongitude());
                insertSearchResult.bindDouble(index++, trip.getActiveDistance());

                long trip_id = insertSearchResult.executeInsert();
                // Bindings are cleared so that values from this trip are not carried into the next
                // row.
                insertSearchResult.clearBindings();
                // The new row id becomes both the id and the index id. getTripSearchResultById
                // sets both from the same row id when reading back.
                trip.setId((int) trip_id);
                trip.setIndexId((int) trip_id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a cursor to all rows in the TEMP_TRIP_SEARCH_RESULT_TABLE.
     *
     * @return a Cursor
     */
    public final Cursor getAllTripSearchResultsCursor() {
        String sql = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
        return db.rawQuery(sql, null);
    }

    /**
     * Deletes all rows in the TEMP_TRIP_SEARCH_RESULT_TABLE.
     */
    public final void clearTripSearchResults() {
        db.delete("TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE", null, null);
    }

    /**
     * Returns the number of rows in the TEMP_TRIP_SEARCH_RESULT_TABLE.
     *
     * @return an int representing the number of rows in the TEMP_TRIP_SEARCH_RESULT_TABLE
     */
    public final int getTripSearchResultCount() {
        // The count is taken from a full SELECT through the cursor, and the cursor is closed even
        // when the query throws.
        Cursor c = null;
        try {
            String sql = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
            c = db.rawQuery(sql, null);
            return c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns a Trip object populated with values in the TEMP_TRIP_SEARCH_RESULT_TABLE found at
     * the given id (row id).
     *
     * @param id the id of the row in TEMP_TRIP_SEARCH_RESULT_TABLE that corresponds to the trip
     *           that will be returned
     * @return the Trip whose table row corresponds to the given id (row id), or null if no Trip
     * is found
     */
    public final Trip getTripSearchResultById(final int id) {
        Trip trip = null;
        String sql = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE WHERE _id = " + id;
        Cursor tripCursor = db.rawQuery(sql, null);

        if (tripCursor.moveToFirst()) {
            trip = new Trip();

            // Both ids are set to the row id, to match what insertTripResults assigned.
            trip.setId(id);
            trip.setIndexId(id);
            // Column 0 is _id, so reading starts at 1. The order must match the INSERT in
            // insertTripResults.
            int index = 1;

            trip.setFlags(tripCursor.getInt(index++));
            trip.setServerId(tripCursor.getInt(index++));
            trip.setServerOwnerId(tripCursor.getInt(index++));
            trip.setTimeStamp(tripCursor.getLong(index++));
            trip.setName(tripCursor.getString(index++));
            trip.setSummary(tripCursor.getString(index++));
            trip.setActivity(ActivityManager.getActivityById(tripCursor.getInt(index++)));
            trip.setTotalDistance(tripCursor.getDouble(index++));
            // Max speed has no column in this table and is looked up separately by the same id. It
            // does not advance index.
            trip.setMaxSpeed(getMaxSpeed(id));
            trip.setTotalTime(tripCursor.getInt(index++));
            trip.setRestingTime(tripCursor.getInt(index++));
            trip.setUnaccountedTime(tripCursor.getInt(index++));
            trip.setElevationGain((float) Serialization.deserializeDistance(tripCursor.getInt(index++)));
            trip.setElevationLoss((float) Serialization.deserializeDistance(tripCursor.getInt(index++)));
            trip.setCalories(tripCursor.getInt(index++));
            trip.setTrailHead(tripCursor.getString(index++));
            trip.setDescription(tripCursor.getString(index++));
            trip.setTrailHeadLatitude(tripCursor.getDouble(index++));
            trip.setTrailHeadLongitude(tripCursor.getDouble(index++));
            trip.setActiveDistance(tripCursor.getDouble(index++));
            // Active time is derived from fields already set, so it must come after the times and
            // distances.
            trip.calculateActiveTime();
        }

        tripCursor.close();
        return trip;
    }

    /**
     * Inserts a vector of InAppTripProducts into the TRIP_DB_PAGINATION_RECENT_TABLE, TRIP_DB_PAGINATION_POPULAR_TABLE,
     * or TRIP_DB_TRIP_PACKAGE_TABLE depending on the value of the given string.
     *
     * @param stTableName
     * @param resultsToInsert
     */
    public final void insertPaginationData(String stTableName, final Vector<InAppTripProduct> resultsToInsert) {
        Debug.debugWrite("SQLTM:: inserting pagination data");
        // The three statements are compiled on first use and then cached in fields, whichever
        // table this call targets.
        SQLiteStatement insertPaginationEntry = null;

        if (insertRecentPaginationEntry == null) {
            insertRecentPaginationEntry = db.compileStatement(
                    "INSERT INTO TRIP_DB_PAGINATION_RECENT_TABLE" +
                            " ( " +
                            "_id," +
                            "pagi_iap_prod_id," +
                            "pagi_iap_prod_type," +
                            "pagi_iap_prod_sku," +
                            "pagi_iap_usd_price," +
                            "pagi_iap_name," +
                            "pagi_iap_description," +
                            "pagi_iap_media_id," +
                            "pagi_iap_tag1," +
                            "pagi_iap_tag2," +
                            "pagi_iap_tag3," +
                            "pagi_iatp_count," +
                            "pagi_iatp_trip_name," +
                            "pagi_iatp_trip_difficulty," +
                            "pagi_iatp_trip_distance)" +
                            " VALUES (" +
                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                            ");"
            );
        }
        if (insertPopularPaginationEntry == null) {
            insertPopularPaginationEntry = db.compileStatement(
                    "INSERT INTO TRIP_DB_PAGINATION_POPULAR_TABLE" +
                            " ( " +
                            "_id," +
                            "pagi_iap_prod_id," +
                            "pagi_iap_prod_type," +
                            "pagi_iap_prod_sku," +
                            "pagi_iap_usd_price," +
                            "pagi_iap_name," +
                            "pagi_iap_description," +
                            "pagi_iap_media_id," +
                            "pagi_iap_tag1," +
                            "pagi_iap_tag2," +
                            "pagi_iap_tag3," +
                            "pagi_iatp_count," +
                            "pagi_iatp_trip_name," +
                            "pagi_iatp_trip_difficulty," +
                            "pagi_iatp_trip_distance)" +
                            " VALUES (" +
                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                            ");"
            );
        }
        if (insertTripPackageEntry == null) {
            insertTripPackageEntry = db.compileStatement(
                    "INSERT INTO TRIP_DB_TRIP_PACKAGE_TABLE" +
                            " ( " +
                            "_id," +
                            "pagi_iap_prod_id," +
                            "pagi_iap_prod_type," +
                            "pagi_iap_prod_sku," +
                            "pagi_iap_usd_price," +
                            "pagi_iap_name," +
                            "pagi_iap_description," +
                            "pagi_iap_media_id," +
                            "pagi_iap_tag1," +
                            "pagi_iap_tag2," +
                            "pagi_iap_tag3," +
                            "pagi_iatp_count," +
                            "pagi_iatp_trip_name," +
                            "pagi_iatp_trip_difficulty," +
                            "pagi_iatp_trip_distance)" +
                            " VALUES (" +
                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                            ");"
            );
        }
        // A name other than the three table names leaves insertPaginationEntry null. The loop
        // below then compiles an insert into the recent table.
        if (stTableName.equals("TRIP_DB_PAGINATION_RECENT_TABLE")) {
            insertPaginationEntry = insertRecentPaginationEntry;
        } else if (stTableName.equals("TRIP_DB_PAGINATION_POPULAR_TABLE")) {
            insertPaginationEntry = insertPopularPaginationEntry;
        } else if (stTableName.equals("TRIP_DB_TRIP_PACKAGE_TABLE")) {
            insertPaginationEntry = insertTripPackageEntry;
        }

        db.beginTransaction();
        try {
            for (InAppTripProduct trip : resultsToInsert) {

                // This statement is compiled locally and not cached, so it is compiled again on
                // each call that needs it.
                if (insertPaginationEntry == null) {
                    insertPaginationEntry = db.compileStatement(
                            "INSERT INTO TRIP_DB_PAGINATION_RECENT_TABLE" +
                                    " ( " +
                                    "_id," +
                                    "pagi_iap_prod_id," +
                                    "pagi_iap_prod_type," +
                                    "pagi_iap_prod_sku," +
                                    "pagi_iap_usd_price," +
                                    "pagi_iap_name," +
                                    "pagi_iap_description," +
                                    "pagi_iap_media_id," +
                                    "pagi_iap_tag1," +
                                    "pagi_iap_tag2," +
                                    "pagi_iap_tag3," +
                                    "pagi_iatp_count," +
                                    "pagi_iatp_trip_name," +
                                    "pagi_iatp_trip_difficulty," +
                                    "pagi_iatp_trip_distance)" +
                                    " VALUES (" +
                                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                                    ");"
                    );
                }
                int index = 1;
                // A NULL _id lets SQLite assign the row id. The other 14 values follow the column
                // order of the INSERT text.
                insertPaginationEntry.bindNull(index++);
                insertPaginationEntry.bindLong(index++, trip.getProductId());
                insertPaginationEntry.bindString(index++, trip.getProductType());
                insertPaginationEntry.bindString(index++, trip.getProductSku());
                insertPaginationEntry.bindDouble(index++, trip.getUsdPrice());
                insertPaginationEntry.bindString(index++, trip.getName());
                insertPaginationEntry.bindString(index++, trip.getDescription());
                insertPaginationEntry.bindLong(index++, trip.getMediaObjectId());
                insertPaginationEntry.bindString(index++, trip.getTag1());
                insertPaginationEntry.bindString(index++, trip.getTag2());
                insertPaginationEntry.bindString(index++, trip.getTag3());
                insertPaginationEntry.bindLong(index++, trip.getChildCount());
                insertPaginationEntry.bindString(index++, trip.getTrip().getName());
                insertPaginationEntry.bindLong(index++, trip.getTrip().getDifficulty());
                insertPaginationEntry.bindDouble(index++, trip.getTrip().getTotalDistance());

                // The returned row id is not used here; rows are later read back in bulk through
                // getPaginationResultsCursor.
                insertPaginationEntry.executeInsert();
                insertPaginationEntry.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a Cursor to all rows in the given Pagination Table.
     *
     * @return a Cursor
     */
    public final Cursor getPaginationResultsCursor(String stTableName) {
        // The table name is joined into the SQL text as given.
        String sql = "SELECT * FROM " + stTableName;
        return db.rawQuery(sql, null);
    }

    /**
     * Deletes all rows in the given Pagination Table.
     */
    public final void clearPaginationResults(String stTableName) {
        try {
            // Passing a null where clause deletes every row in the table.
            db.delete(stTableName, null, null);
        } catch (SQLiteException ex) {
            // the table may not exist yet
            Debug.debugWrite("SQLTM::No PaginationResults table");
        }
    }

    /**
     * Returns the number of rows in the the given Pagination Table.
     *
     * @return an int representing the number of rows in the table, or -1 on error
     */
    public final int getPaginationCount(String stTableName) {
        Cursor c = null;
        try {
            String sql = "SELECT * FROM " + stTableName;
            c = db.rawQuery(sql, null);
            // Any failure, including a missing table, gives -1 instead of a count, so callers must
            // tell -1 apart from 0.
            return c.getCount();
        } catch (Exception ex) {
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Close the connection to the database
     */
    public final void close() {
        // db is set to null after closing, so a second close does nothing. Any other method called
        // after this fails on the null db.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public Cursor getAllPoints(int trip_id, String typeOfItem) {
        return db.rawQuery("SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id=" + trip_id, null);
    }

    /**
     * @param trip_id
     * @param iServerID
     * @param stTableName
     * @return true if a row with the given trip id and server id exists in the table
     */
    private boolean isSameServerIDPresent(final long trip_id, final int iServerID,final String stTableName) {
        boolean isRecordFound = false;
        final String query = "SELECT  COUNT(*) FROM " + stTableName +
                " WHERE  " +
                "trip_id= " + trip_id +
                " AND server_id=" + iServerID;
        // COUNT(*) always returns one row, so moveToFirst is not checked here.
        Cursor c = db.rawQuery(query, null);
        try {
            c.moveToFirst();
            isRecordFound = (c.getInt(0) > 0);
        } finally {
            c.close();
        }
        return isRecordFound;
    }

    /**
     * Inserts or updates the given teams for the user. Teams without a local id may be given
     * a valid server id, in which case an existing team with that server id is reused.
     *
     * @param teams
     * @param userServerId
     */
    public void insertOrUpdateTeamsForUser(final List<Team> teams, final int userServerId) {
        // Nothing is changed unless the user is already stored locally.
        int userId = getUserIdByServerid(userServerId);

        if (userId != -1) {
            int unsuccessfulInsertCount = 0;
            ArrayList<Team> teamsThatNeedUpdates = new ArrayList<Team>();

            // If the supplied teams have a server id, check if we have a team for it
            // before trying to add a new team with the same server id.
            for (Team team : teams) {
                // A team with id -1 has no local row yet. It is matched by server id first, so the
                // same server team is not added twice.
                if (team.getId() == -1) {
                    int teamId = -1;
                    if (team.getServerId() != -1) {
                        teamId = getTeamIdByServerid(team.getServerId());
                    }

                    if (teamId != -1) {
                        team.setId(teamId);
                    } else {
                        ContentValues teamContentValues = new ContentValues(3);
                        teamContentValues.putNull("_id");
                        if (team.getServerId() != -1) {
                            teamContentValues.put("server_id", team.getServerId());
                        } else {
                            teamContentValues.putNull("server_id");
                        }
                        String teamName = team.getName();
                        if (teamName != null) {
                            teamContentValues.put("name", teamName);
                        } else {
                            teamContentValues.putNull("name");
                        }

                        // With CONFLICT_IGNORE a constraint clash returns -1 instead of throwing.
                        // Such a team keeps id -1 and is counted as failed.
                        int insertedTeamId = (int) db.insertWithOnConflict("TRIP_DB_TEAM_TABLE", null, teamContentValues, SQLiteDatabase.CONFLICT_IGNORE);
                        if (insertedTeamId != -1) {
                            team.setId(insertedTeamId);
                            // Only teams with a new local row are linked to the user here. Teams
                            // found by server id get no link in this branch.
                            insertTeamUser(team.getId(), userId);
                        } else {
                            unsuccessfulInsertCount++;
                        }
                    }
                } else {
                    // we have team with an id already
                    teamsThatNeedUpdates.add(team);
                    // The link is inserted with CONFLICT_IGNORE, so an existing team-user pair is
                    // left as it is.
                    insertTeamUser(team.getId(), userId);
                }
            }

            // Every team still at id -1 is one counted as failed, so there is one slot per team
            // with an id, plus one for userId. For example, 5 teams with 1 failure give 4 ids and
            // 5 slots.
            String[] selArgs = new String[teams.size() - unsuccessfulInsertCount + 1];
            StringBuilder selSB = new StringBuilder("team_id NOT IN (");

            int index = 0;
            // Only teams with a local id go into the keep list. Their positions in selArgs follow
            // the same order as the "?" marks.
            for (Team t : teams)
                if (t.getId() != -1) {
                    if (index != 0) {
                        selSB.append(",");
                    }
                    selSB.append("?");
                    selArgs[index++] = Integer.toString(t.getId());
                }
            selSB.append(")");
            selSB.append(" AND user_id = ?");
            // userId goes in the last slot, matching the final "?" after the IN list.
            selArgs[index] = Integer.toString(userId);

            // remove entries that we no longer need for the user
            db.delete("TRIP_DB_TEAM_USER_TABLE", selSB.toString(), selArgs);
            // Teams that no user links to any more are deleted. This must run after the link
            // delete above, or those teams would still look in use.
            db.delete("TRIP_DB_TEAM_TABLE", "_id NOT IN ( SELECT team_id FROM TRIP_DB_TEAM_USER_TABLE)", null);

            // update teams that have already been inserted
            for (Team team : teamsThatNeedUpdates) {
                // Teams that already had an id get their server id and name overwritten, with null
                // values stored as NULL. The orphan delete above may already have removed their
                // row, and then the update changes nothing.
                ContentValues teamContentValues = new ContentValues(2);
                if (team.getServerId() != -1) {
                    teamContentValues.put("server_id", team.getServerId());
                } else {
                    teamContentValues.putNull("server_id");
                }

                String teamName = team.getName();
                if (teamName != null) {
                    teamContentValues.put("name", teamName);
                } else {
                    teamContentValues.putNull("name");
                }

                db.update("TRIP_DB_TEAM_TABLE", teamContentValues, "_id = ?", new String[]{Integer.toString(team.getId())});
            }
        }
    }

    /**
     * A pair that already exists is ignored, so calling this again for the same team and user adds
     * no second row.
     */
    public void insertTeamUser(int teamId, int userId) {
        ContentValues values = new ContentValues(2);
        values.put("team_id", teamId);
        values.put("user_id", userId);
        db.insertWithOnConflict("TRIP_DB_TEAM_USER_TABLE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }


}
