package com.welvavex.allsport.tripmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {
    
    // ---------------------------------------------------------------------------------------------
        
    private SQLiteDatabase db;
        
    // ---------------------------------------------------------------------------------------------
    
    private final void inflatePOIs(Trip trip, boolean includeDeleted) {
        // Mark every cached POI invalid first. Each one found in the table is marked valid again,
        // and removeInvalidPois at the end drops the ones that no longer have a row.
        trip.invalidatePois();
        
        // Every column below is read by position in SELECT * order, so any change to the POI
        // table's column order breaks this method.
        String queryString = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + trip.getId();
        if (!includeDeleted) {
            queryString = queryString + " AND to_delete = 0";
        }
        
        Cursor poiCursor = db.rawQuery(queryString, null);
        
        // A row whose id matches a cached POI updates that object in place, under its write lock.
        // A row with an unknown id builds a new POI, which is only added to the trip once fully
        // read.
        while (poiCursor.moveToNext()) {
            int col = 0;
            int id = poiCursor.getInt(col++);
            col++; // column 1 is not read
            PointOfInterest poi = trip.findPoiWithId(id);
            boolean newPOI = false;
            
            if (poi == null) {
                poi = new PointOfInterest();
                poi.setId(id);
                newPOI = true;
            }
            else {
                poi.writeLock();
                poi.setValid(true);
            }
            
            try {
                poi.setServerId(poiCursor.getInt(col++));
                
                long timeStamp = poiCursor.getLong(col++);
                poi.setTimestamp(timeStamp);
                
                poi.setLatitude(poiCursor.getDouble(col++));
                poi.setLongitude(poiCursor.getDouble(col++));
                
                // The altitude column may be NULL; then the POI keeps whatever altitude it already
                // had. col is advanced inside the test, so the value is read back at col - 1.
                if (!poiCursor.isNull(col++))
                    poi.setAltitude((float) Serialization.deserializeDistance(poiCursor.getInt(col - 1)));
                
                poi.setOrderInTrip(poiCursor.getInt(col++));
                
                poi.setName(poiCursor.getString(col++));
                poi.setDescription(poiCursor.getString(col++));
                
                // has_media is looked up by name rather than by the running col, so reading it
                // does not move col.
                if (poiCursor.getInt(poiCursor.getColumnIndex("has_media")) == 1) {
                    trip.incrementMediaCount();
                    
                    Media media = new Media();
                    
                    media.setServerId(poiCursor.getInt(col++));
                    media.setAuthor(poiCursor.getString(col++));
                    media.setType(poiCursor.getString(col++));
                    media.setContentType(poiCursor.getString(col++));
                    media.setCopyright(poiCursor.getString(col++));
                    media.setTimestamp(timeStamp);
                    media.setFilename(poiCursor.getString(col++));
                    media.setSize(poiCursor.getInt(col++));
                    
                    String youTubeMediaID = poiCursor.getString(col++);
                    media.setYouTubeMediaID(youTubeMediaID);
                    
                    col++; // skip the column after the YouTube id
                    
                    media.setPoiId(id);
                    media.onInflatedFromLocalStorage();
                    
                    poi.setMedia(media);
                }
                else
                    col += 9; // skip the media columns up to the type column
                
                poi.setType(poiCursor.getInt(col++));
                poi.setSubType(poiCursor.getInt(col++));
                
                poi.setToDelete(poiCursor.getInt(col++) == 1);
                poi.setSyncDirtyFlags(poiCursor.getInt(col++));
                
                // The media dirty-flags column is present in every row. Without media it is
                // skipped so the POI flags that follow line up.
                if (poi.getMedia() != null) {
                    Media media = poi.getMedia();
                    media.setSyncDirtyFlags(poiCursor.getInt(col++));
                }
                else
                    col++; // skip media dirty flags if media is null
                
				poi.setFlags(poiCursor.getInt(col++));
                
                // A NULL mode column means no precision location. Mode and accuracy are always two
                // consecutive columns, so both branches must leave col two further on, ending at
                // the GUID column.
                boolean hasPrecisionLocation = !poiCursor.isNull(col);
                
                if (hasPrecisionLocation) {
                    int mode = poiCursor.getInt(col++);
                
                    boolean hasAccuracy = !poiCursor.isNull(col);
                    
                    PrecisionLocation precLoc = poi.getPrecisionLocation();
                    if (precLoc == null) {
                        double latitude = poi.getLatitude();
                        double longitude = poi.getLongitude();
                        double accuracy = hasAccuracy ? poiCursor.getDouble(col) : Double.NaN;
                        // The accuracy column is always consumed, even when it is NULL and NaN is
                        // stored, so the GUID column is reached either way.
                        col++; // past the accuracy column, set or not
                        // A new precision location counts as synced only when the POI has no
                        // pending sync flags, which is why the dirty flags are read before this
                        // block.
                        boolean synced = (poi.getSyncDirtyFlags() == 0);
                        
                        precLoc = new PrecisionLocation(latitude, longitude, mode, accuracy, synced);
                        
                        poi.setPrecisionLocation(precLoc);
                    }
                    else {
                        precLoc.setLatitude(poi.getLatitude(), false);
                        precLoc.setLongitude(poi.getLongitude(), false);
                        precLoc.setMode(mode, false);
                        precLoc.setAccuracy(hasAccuracy ? poiCursor.getDouble(col) : Double.NaN, false);   
                        col++; // past the accuracy column, set or not
                    }
                    
                    precLoc.onInflatedFromLocalStorage();
                }
                else
                    col += 2; // skip mode and accuracy if no precision location
                
                if (!poiCursor.isNull(col))
                    poi.setGUIDString(poiCursor.getString(col));
                
                poi.onInflatedFromLocalStorage();
                
                // New POIs are placed in the points list or the to-delete list by their stored
                // to_delete flag. Existing POIs are already in a list and are not added again.
                if (newPOI) {
                    if (!poi.isToDelete())
                        trip.getPoints().addElement(poi);
                    else
                        trip.getToDeletePoints().addElement(poi);
                }
            }
            finally {
                if (!newPOI)
                    poi.writeUnlock();
            }
        }
        
        poiCursor.close();
        
        trip.removeInvalidPois();
    }

    // ---------------------------------------------------------------------------------------------
    
    private final void inflateTracks(Trip trip, boolean includeDeleted) {
        // Uses the same scheme as POIs: invalidate all cached tracks, revalidate each one seen,
        // then drop the rest with removeInvalidTracks.
        trip.invalidateTracks();
        
        // Columns are read by position in SELECT * order, so the track table's column order must
        // match the reads below.
        String queryString = "SELECT * FROM TRIP_DB4_TRACK_TABLE WHERE trip_id = " + trip.getId();
        if (!includeDeleted) {
            queryString = queryString + " AND to_delete = 0";
        }        
        
        Cursor trackCursor = db.rawQuery(queryString, null);

        while (trackCursor.moveToNext()) {
            int col = 0;
            int id = trackCursor.getInt(col++);
            col++; // column 1 is not read
            Track track = trip.findTrackWithId(id);
            boolean newTrack = false;
            
            if (track == null) {
                track = new Track();
                track.setId(id);
                newTrack = true;
            }
            else {
                track.writeLock();
                track.setValid(true);
            }
            
            try {
                track.setName(trackCursor.getString(col++));
                track.setDescription(trackCursor.getString(col++));
                track.setDistance(trackCursor.getDouble(col++));
                track.setTotalTime(trackCursor.getInt(col++));
                track.setCalories(trackCursor.getInt(col++));
                track.setRestingTime(trackCursor.getInt(col++));
                track.setUnaccountedTime(trackCursor.getInt(col++));
                track.setActiveDistance(trackCursor.getDouble(col++));
                track.setPointReductionApplied(trackCursor.getInt(col++) == 1);
                track.setToDelete(trackCursor.getInt(col++) == 1);
                track.setServerId(trackCursor.getInt(col++));
                track.setSyncDirtyFlags(trackCursor.getInt(col++));
                track.setNextPointToSyncIdx(trackCursor.getInt(col++));
                col++; // column 15 is not read
                
                if (!trackCursor.isNull(col++))
                    track.setGUIDString(trackCursor.getString(col - 1));
                
                // For an existing track, its unsaved in-memory positions are kept while the stored
                // points are reloaded.
                inflateTrackPoints(track, id, !newTrack);
                
                // Active time is derived from the points, so it has to come after
                // inflateTrackPoints.
                track.calculateActiveTime();
                track.onInflatedFromLocalStorage();
                
                if (newTrack) {
                    if (!track.isToDelete())
                        trip.addTrack(track, false);
                    else
                        trip.addToDeleteTrack(track);
                }
            }
            finally {
                if (!newTrack)
                    track.writeUnlock();
            }
        }
        
        trackCursor.close();
        
        trip.removeInvalidTracks();
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private final void inflateTrackPoints(Track track, int trackId, boolean fromExistingTrack) {
        Cursor trackPointCursor = db.rawQuery("SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id=" + trackId + " ORDER BY order_in_track ASC", null);
        
        // When refreshing an existing track, this takes the write lock even if the caller already
        // holds it. That relies on the lock being re-entrant.
        Vector<GpsPosition> newPoints = null;
        if (fromExistingTrack) track.writeLock();        
        try {
            // For preserving new tracking points while refreshing.
            if (fromExistingTrack) {
                newPoints = new Vector<GpsPosition>();
                Vector<GpsPosition> positions =  track.getPositions();
                for (int i = track.getNextPositionIdxToSave(), tkSize = positions.size(); i < tkSize; i++)
                    newPoints.add(positions.elementAt(i));
                track.clearPositions();
            }

            while (trackPointCursor.moveToNext()) {
                // Column 2 onward holds type, timestamp, lat, lon, altitude, speed, nav action,
                // nav label and zoom, then one unused column, then mode and accuracy.
                int col = 2; // the first two columns are not read
                
                int type = trackPointCursor.getInt(col++);
                long timestamp = trackPointCursor.getLong(col++);
                double latitude = trackPointCursor.getDouble(col++);
                double longitude = trackPointCursor.getDouble(col++);
                int altitude = trackPointCursor.getInt(col++);
                double speed = trackPointCursor.getDouble(col++);
                String navAction = trackPointCursor.getString(col++);
                String navLabel = trackPointCursor.getString(col++);
                int zoomLevel = trackPointCursor.getInt(col++);
                trackPointCursor.getInt(col++); // value of column 11 is not used
                
                GpsFixData fixData = GpsFixData.create(latitude, longitude, altitude, speed, timestamp);
                GpsPosition position = new GpsPosition(fixData, type);
                position.setNavAction(navAction);
                position.setNavLabel(navLabel);
                position.setZoomLevel(zoomLevel);
                
                boolean hasPrecisionLocation = !trackPointCursor.isNull(col);
                
                if (hasPrecisionLocation) {
                    int mode = trackPointCursor.getInt(col++);
                    boolean hasAccuracy = !trackPointCursor.isNull(col);
                    // col only moves past the accuracy column when it is non-null; nothing is read
                    // after it, so the position of col no longer matters here.
                    double accuracy = hasAccuracy ? trackPointCursor.getDouble(col++) : Double.NaN;
                    
                    // Stored track points are treated as already synced.
                    PrecisionLocation precLoc = new PrecisionLocation(latitude, longitude, mode, accuracy, true);
                    position.setPrecisionLocation(precLoc);
                }
                
                track.addPosition(position, false, false, false);
            }            
            // The last loaded stored point becomes the last saved index. With no rows this is -1.
            // The unsaved points appended afterwards fall beyond it.
            track.setLastSavedPositionIdx(track.getPositions().size() - 1);

            if (fromExistingTrack) {
               for (GpsPosition tp : newPoints )
                  track.addPosition(tp, false, false, false);
            }
            
        } finally {
               if (fromExistingTrack) track.writeUnlock();
        }
  
        trackPointCursor.close();
    }

    // ---------------------------------------------------------------------------------------------
    
    public static final int getFlag(int flagIdx) {
        // Returns the bit mask for a flag index. For example, index 14 gives 16384, index 8 gives
        // 256 and index 9 gives 512.
        return (int) MathUtil.pow(2.0, flagIdx);
    }
    

    private double getMaxSpeed(int trip_id) {        
        double max = 0;
        
        // Covers points of tracks not marked to_delete in the trip. If there are no points, MAX
        // yields NULL, which getDouble reads as 0.
        Cursor mxSpdCursor = db.rawQuery("SELECT MAX(speed) FROM TRIP_DB4_TRACKPOINT_TABLE, TRIP_DB4_TRACK_TABLE WHERE TRIP_DB4_TRACKPOINT_TABLE.track_id = TRIP_DB4_TRACK_TABLE._id AND TRIP_DB4_TRACK_TABLE.to_delete = 0 AND TRIP_DB4_TRACK_TABLE.trip_id = " + trip_id, null);
        if (mxSpdCursor.moveToFirst())
            max = mxSpdCursor.getDouble(0);
        
        mxSpdCursor.close();
        
        return max;
    }
    
    /**
     * Returns 0 for an unknown statId. Every aggregate excludes trips whose flag bit 14 is set,
     * and BETWEEN includes both ends of the interval.
     */
    public double getStat(int statId, int activityId, int ownerId, long startTime, long endTime) {
        double returned = 0d;
        
        switch (statId) {
            case 1: // total distance
                returned = getTotalDistanceAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
            
            case 2: // active distance
                returned = getActiveDistanceAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
            
            case 3: // total time
                returned = getTotalTimeAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
            
            case 4: // active time
                // Active time is total time minus resting time minus unaccounted time, each summed
                // over the same trips.
                returned = getTotalTimeAtTimeInterval(activityId, ownerId, startTime, endTime) - getTotalRestingTimeAtTimeInterval(activityId, ownerId, startTime, endTime) - getTotalUnaccTimeAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
                
            case 5: // resting time
                returned = getTotalRestingTimeAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
            
            case 6: // calories
                returned = getTotalCaloriesAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
            
            case 7: // average speed
                returned = getAvgSpeedAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
            
            case 8: // average pace
                // A zero average speed leaves the pace at 0, so no division by zero happens.
                if (getAvgSpeedAtTimeInterval(activityId, ownerId, startTime, endTime) == 0)
                    break;
                
                // Pace is seconds per distance unit taken from the speed. For example, 12 per hour
                // gives 3600 / 12 = 300.
                returned = (1 / getAvgSpeedAtTimeInterval(activityId, ownerId, startTime, endTime)) * 3600;
                break;
                
            case 9: // elevation gain
                returned = getTotalElevGainAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
                
            case 10: // elevation loss
                returned = getTotalElevLossAtTimeInterval(activityId, ownerId, startTime, endTime);
                break;
                
            case 11: // number of trips
                returned = getNumOfTripsAtInterval(activityId, ownerId, startTime, endTime);
                break;

            case 12: // races won
                returned = getRaceWonCountAtInterval(activityId, ownerId, startTime, endTime);
                break;

            case 13: // races lost
                returned = getRaceLostCountAtInterval(activityId, ownerId, startTime, endTime);
                break;
                
            default:
                break;
        }
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private double getTotalDistanceAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        double returned = 0;
        
        // SUM over no rows is NULL, which getDouble and getInt read as 0, so an empty interval
        // gives 0. The same applies to the sums below.
        Cursor c = db.rawQuery("SELECT SUM(total_distance) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned =  c.getDouble(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private double getActiveDistanceAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        double returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(active_distance) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned =  c.getDouble(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalTimeAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(total_time) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalRestingTimeAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(resting_time) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);    
        
        c.close();
        
        return returned;
    }

    // ---------------------------------------------------------------------------------------------
    
    private int getTotalUnaccTimeAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;

        Cursor c = db.rawQuery("SELECT SUM(unaccounted_time) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }

    // ---------------------------------------------------------------------------------------------
    
    private int getTotalCaloriesAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(calories) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private double getAvgSpeedAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        double activeDistance = getActiveDistanceAtTimeInterval(activityId, ownerId, startTime, endTime);
        
        // Distance is divided by 1000 and time, in seconds, by 3600, so the result is per thousand
        // units per hour. For example, 5000 over 1800 s gives 5 / 0.5 = 10.
        activeDistance = activeDistance / 1000;
        
        // This goes through getStat(4) so that active time is calculated the same way as the
        // active time stat.
        double activeTime = getStat(4, activityId, ownerId, startTime, endTime);
        
        activeTime = activeTime / 3600;
         
        if (activeTime != 0)
            return activeDistance / activeTime;
        else
            return 0;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalElevGainAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(elevation_gain) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalElevLossAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(elevation_loss) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getNumOfTripsAtInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getRaceWonCountAtInterval(int activityId, int ownerId, long startTime, long endTime) {
        int returned = 0;
        
        int flag_race = getFlag(8);
        int flag_won = getFlag(9);
        
        // Counts non-excluded trips that have both the race bit (8) and the won bit (9) set.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0 AND flags & " + flag_race + " = " + flag_race + " AND flags & " + flag_won + " = " + flag_won, null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
}
