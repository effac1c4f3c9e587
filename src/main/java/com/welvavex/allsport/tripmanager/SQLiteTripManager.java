package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import java.util.ArrayList;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {

	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";

    public static final String TRIP_DB_TEAM_TABLE = "TRIP_DB_TEAM_TABLE";
    public static final String TRIP_DB_TRIP_TEAM_TABLE = "TRIP_DB_TRIP_TEAM_TABLE";
    public static final String TRIP_DB_TEAM_USER_TABLE = "TRIP_DB_TEAM_USER_TABLE";
	public static final String TRIP_DB_ROUTE_TABLE = "TRIP_DB_ROUTE_TABLE";
	public static final String TRIP_DB_ROUTEPOINT_TABLE = "TRIP_DB_ROUTEPOINT_TABLE";
	public static final String TRIP_DB_POI_TABLE = "TRIP_DB4_POI_TABLE";
	public static final String TRIP_DB_WEATHER_TABLE = "TRIP_DB4_WEATHER_TABLE";
	public static final String TRIP_DB_TRACK_TABLE = "TRIP_DB4_TRACK_TABLE";
	public static final String TRIP_DB_TRACKPOINT_TABLE = "TRIP_DB4_TRACKPOINT_TABLE";
	public static final String TRIP_DB_TRIP_TABLE = "TRIP_DB4_TRIP_TABLE";
	public static final String TRIP_DB_THUMBNAIL_TABLE = "TRIP_DB_THUMBNAIL_TABLE";
	public static final String TRIP_DB_PAGINATION_RECENT_TABLE = "TRIP_DB_PAGINATION_RECENT_TABLE";
	public static final String TRIP_DB_PAGINATION_POPULAR_TABLE = "TRIP_DB_PAGINATION_POPULAR_TABLE";
	public static final String TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE = "TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
    public static final String TRIP_DB_USER_TABLE = "TRIP_DB_USER_TABLE";
    public static final String TRIP_DB_TRIP_PACKAGE_TABLE = "TRIP_DB_TRIP_PACKAGE_TABLE";
    public static final String TRIP_DB_IMPORT_TRIP_TABLE = "TRIP_DB_IMPORT_TRIP_TABLE";

	/**
	 * Database file name and schema version passed to the open helper. Raising the version makes
	 * the helper run its upgrade.
	 */
	public static final String TRIP_DB = "TRIP_DB4";
	public static final int TRIP_DB_VERSION = 23;
	
	public static final String NAME = "name";
	public static final String DESCRIPTION = "desc";
	public static final String ID = "_id";
	public static final String TYPE = "type";
	public static final String DIST_TOTAL = "total_distance";
    public static final String DIST_ACTIVE = "active_distance";
	public static final String TIME_TOTAL = "total_time";
    public static final String TIME_UNACC = "unaccounted_time";
	public static final int DIST_ACTIVE_STAT_ID = 2;
	public static final int TIME_TOTAL_STAT_ID = 3;
	public static final int TIME_ACTIVE_STAT_ID = 4;
	public static final int TIME_RESTING_STAT_ID = 5;
	public static final int CAL_TOTAL_STAT_ID = 6;
	public static final int DIST_TOTAL_STAT_ID = 1;
	public static final int SPEED_AVG_STAT_ID = 7;
	public static final int PACE_AVG_STAT_ID = 8;
	public static final int RACE_WON_STAT_ID = 12;
	public static final int RACE_RESULTS_STAT_ID = 14;
	
	public static final String GPS_TIME = "gpstime";
	public static final String SERVER_ID = "server_id";
	public static final String OWNER_ID = "owner_id";
	public static final String SUMMARY = "summary";
	public static final String ACTIVITY = "activity";
	public static final String SUBTYPE = "subtype";
	public static final String REVISION_NUM = "revision_num";
	public static final String UPDATE_TIMESTAMP = "update_timestamp";
	public static final String MODE = "mode";
	public static final String TEAM_ID = "team_id";
	public static final String DIRTY_FLAGS = "dirty_flags";
	public static final String DIRTY_FLAGS_MEDIA = "dirty_flags_media";
	public static final String TRIP_ID = "trip_id";
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String GUID_STRING = "guid_string";
	public static final String LAST_SYNC_INDEX = "last_sync_index";
	
	public static final String ORDER_IN_TRIP = "order_in_trip";
	public static final String TEAM_SERVER_ID = "team_server_id";

	public static final String ORDER_IN_TRACK = "order_in_track";

	public static final String HEADING = "heading";
	public static final String SPEED = "speed";
	public static final String ALTITUDE = "altitude";
	public static final String ACCURACY = "accuracy";
	public static final String DELTA = "distance_from_last";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String POI_TYPE = "poi_type";
	public static final String POI_ID = "poi_id";
	public static final String ANIMAL_NAME = "animal_name";
	public static final String NO_GPS = "no_gps";
	
	public static final String NAV_ACTION = "nav_action_id";
	public static final String NAV_LABEL = "nav_label";
	public static final String ROUTE = "followed_route_id";
	public static final String ROUTE_ID = "route_id";
	public static final String PROGRAMM = "program";
	public static final String MEDIA_COUNT = "media_count";
	public static final String ORDER_IN_ROUTE = "order_in_route";
	public static final String SIZE = "size";
    public static final String SHARE_TRIP = "share_trip";
    public static final String SHARE_NET = "share_net";
    public static final String SHARE_FB = "share_facebook";
    public static final String SHARE_TWITTER = "share_twitter";
    public static final String FLAGS = "flags";
	
	public static final String TRAIL_HEAD = "trail_head";
	public static final String TRAIL_HEAD_LAT = "trail_head_lat";
	public static final String TRAIL_HEAD_LONG = "trail_head_long";
	
    public static final String COLOR = "color";
	
	//track stuff
	public static final String DISTANCE = "distance";
	public static final String TIME_RESTING = "resting_time";
	public static final String SPEED_AVG = "average_speed";
	public static final String CALORIES = "calories";
	public static final String RACE_WON = "race_won";
	public static final int RUN_TOTAL_STAT_ID = 11;
	public static final int RACE_LOST_STAT_ID = 13;
	public static final int GAIN_TOTAL_STAT_ID = 9;
	public static final int LOSS_TOTAL_STAT_ID = 10;
	public static final String ELEV_LOSS = "elevation_loss";
	public static final String ELEV_GAIN = "elevation_gain";
	
	public static final String DURATION = "duration";
	
	//IAP-related
	public static final String PAGI_IAP_USD_PRICE = "pagi_iap_usd_price";
    public static final String PAGI_IAP_NAME = "pagi_iap_name";
    public static final String PAGI_IAP_DESCRIPTION = "pagi_iap_description";
    public static final String PAGI_IAP_PRODUCT_ID = "pagi_iap_prod_id";
    public static final String PAGI_IAP_MEDIA_ID = "pagi_iap_media_id";
    public static final String PAGI_IAP_PRODUCT_TYPE = "pagi_iap_prod_type";
    public static final String PAGI_IAP_TAG1 = "pagi_iap_tag1";
    public static final String PAGI_IAP_TAG2 = "pagi_iap_tag2";
    public static final String PAGI_IAP_TAG3 = "pagi_iap_tag3";
    public static final String PAGI_IAP_PRODUCT_SKU = "pagi_iap_prod_sku";
    public static final String PAGI_IATP_COUNT = "pagi_iatp_count";
    
    public static final String PAGI_IATP_TRIP_DISTANCE = "pagi_iatp_trip_distance";
    public static final String PAGI_IATP_TRIP_DIFFICULTY = "pagi_iatp_trip_difficulty";
    public static final String PAGI_IATP_TRIP_NAME = "pagi_iatp_trip_name";

	//weather stuff
	public static final String CONDITION = "conditionId";
	public static final String DEW_POINT = "dewPoint";
	public static final String HEAT_INDEX = "heatIndex";
	public static final String HUMIDITY = "humidity";
	public static final String TEMPERATURE = "temperature";
	public static final String WIND_CHILL = "windChill";
	public static final String WIND_DIRECTION = "windDirection";
	public static final String WIND_SPEED = "windSpeed";
	public static final String ZOOM_LEVEL = "zoom_level";

	//trophy/medal stuff
	public static final String PRODUCT_ID = "product_id";
	public static final String TIMESTAMP = "timestamp";
	
	//media stuff
	public static final String CONTENT_TYPE = "content_type";
	public static final String FILE_NAME = "file_name";
	public static final String THUMBNAIL = "thumbnail";
	public static final String TO_DELETE = "to_delete";
	public static final String LOCATION = "location";
	public static final String MD5 = "md5";
	public static final String MEDIA_SERVER_ID = "server_media_id";
	public static final String AUTHOR = "author";
	public static final String COPYRIGHT = "copyright";
	//for videos
	public static final String YOUTUBE_ID = "youtube_id";
	//for images 
	public static final String PATH = "path";
	//for snapshots
	public static final String TRACK_ID = "track_id";
	public static final String POSITION = "position";
	
	public static final String HAS_MEDIA = "has_media";

	//index for paging the server's track points
	public static final String TRACK_POINTS_INDEX_LAST_UPDATED = "last_track_point_index";
	
	public static final String PRG_LABEL = "program_label";
	
    public static final String POINT_DEDUCTION_APPLIED = "point_deduction_applied";

    public static final String SURVEY_ALTITUDE = "survey_altitude";
    public static final String SURVEY_SOURCE = "survey_source";
    
    // App specific constants
    
    public static final String RACE_TRIP = "race_trip";

    private static final int RESULT_CODE_NONE = 0;
    private static final int RESULT_CODE_UPDATED = 1;
    private static final int RESULT_CODE_DELETED = 2;
    private static final int RESULT_CODE_INSERTED = 3;
		
	private final TripSQLiteOpenHelper openHelper;
	private SQLiteDatabase db;
	
	//"compiled" statements for speeding up inserts.
	private SQLiteStatement insertTrip;
	private SQLiteStatement insertTripPackageEntry;
	private SQLiteStatement insertWeather;
	private SQLiteStatement insertPOI;
	private SQLiteStatement insertTrack;
	private SQLiteStatement insertTrackPoint;
	private SQLiteStatement insertRoute;
	private SQLiteStatement insertRoutePoint;
	private SQLiteStatement insertThumbnail;
	private SQLiteStatement insertRecentPaginationEntry;
	private SQLiteStatement insertSearchResult;
	private SQLiteStatement insertPopularPaginationEntry;
	private SQLiteStatement updateTrophy;
	
	//Locks for compiled statements
	private final Object insertTripLock = new Object();
	private final Object insertWeatherLock = new Object();
	private final Object insertPOILock = new Object();
	private final Object insertTrackLock = new Object();
	private final Object insertTrackPointLock = new Object();
	private final Object insertRouteLock = new Object();
	private final Object insertRoutePointLock = new Object();
	private final Object insertThumbnailLock = new Object();
	private final Object updateTrophyLock = new Object();



	private FileObserver gpxFileObserver;

	private Context context;

	public SQLiteTripManager(Context context) {
		openHelper = new TripSQLiteOpenHelper(context, TRIP_DB, null, TRIP_DB_VERSION);
		// The database is opened writable once here and kept for the lifetime of this manager.
		db = openHelper.getWritableDatabase();

        this.context = context;
	}
	
	@Override
	public void saveTrip(Trip trip) {
		// An id of -1 means the trip has no local row yet, so it is inserted rather than updated.
		if (trip.getId() == -1) {
			// A trip that came from the server may already have a local copy. That copy's revision
			// number is carried over before the old row is dropped, so the new insert keeps the
			// same revision.
			if (trip.getServerId() != -1) {
				int id = getTripLocalIdByServerId(trip.getServerId());
				if (id != -1) {
					trip.setRevisionNumber(getTripRevisionNum(id));
					//a local copy of this server trip already exists, so replace it
					deleteTrip(id);
				}
			}
			insertTrip(trip);
		} else {
			// An update only happens if the row still exists. A trip with a stale local id is
			// silently not saved, but its size is still checked below.
			if (haveTripById(trip.getId())) {
				updateTrip(trip, false);
			}
		}

        // Runs after the insert or update so that a newly inserted trip is checked under the id it
        // was given.
        validateTripSize(trip);
	}

    /**
     * Warns the user at most once per trip and size band, and clears the flags once the trip
     * shrinks below both bands. The size is the trip's nested object count, with each item taken
     * as 100 bytes.
     */
    private void validateTripSize(Trip trip) {
        // Example: 1568000 / 100 = 15680 items is where the approaching-limit band starts, and
        // anything above 19600 items is too big.
        int bytes_per_item = 100;
        int approaching_limit_bytes = 1568000;
        int too_big_item_count = 19600;
        int trip_size = trip.getNestedObjectCount();

        String TOO_BIG_PREF_BASE = "warn_trip_too_big_";
        String TOO_F_BIG_PREF_BASE = "warn_trip_approaching_size_limit_";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Keys are per local trip id, so each trip keeps its own shown-once state. A trip still at
        // id -1 shares one pair of keys with every other unsaved trip.
        String pref_key = TOO_BIG_PREF_BASE + trip.getId();
        String pref_key_2 = TOO_F_BIG_PREF_BASE + trip.getId();

        // Send warning alerts depending on the size of the trip.
        if (trip_size > too_big_item_count) {
            // If we're above 19600 items, trip is too big
            if (!prefs.getBoolean(pref_key, false)) {
                // Show alert
                Intent it = new Intent("ACTION_SHOW_ALERT_DIALOG");
                it.putExtra("EXTRA_MESSAGE", String.format(context.getString(R.string.trip_too_big_msg), trip.getName()));

                LocalBroadcastManager.getInstance(context).sendBroadcast(it);

                // The flag is written only after the broadcast is sent, so the same alert is not
                // sent again on later saves while the trip stays in this band.
                prefs.edit().putBoolean(pref_key, true).commit();
            }
        } else if (trip_size * bytes_per_item >= approaching_limit_bytes) {
            // If we're at or above 15680 items, approaching size limit
            if (!prefs.getBoolean(pref_key_2, false)) {
                // Show alert
                Intent it = new Intent("ACTION_SHOW_ALERT_DIALOG");
                it.putExtra("EXTRA_MESSAGE", String.format(context.getString(R.string.trip_approaching_size_limit), trip.getName()));

                LocalBroadcastManager.getInstance(context).sendBroadcast(it);

                prefs.edit().putBoolean(pref_key_2, true).commit();
            }
        } else {
            // Back under both limits, so the flags are cleared. If the trip grows again, both
            // alerts can fire once more.
            if (prefs.contains(pref_key_2)) {
                prefs.edit().remove(pref_key_2).commit();
            }

            if (prefs.contains(pref_key)) {
                prefs.edit().remove(pref_key).commit();
            }
        }
    }

	public boolean haveTripById(int id) {
		boolean ret = false;
		
		Cursor c = null;
		try {
			// The id is an int, so it is concatenated straight into the query with no binding.
			c = db.rawQuery("SELECT * FROM " + TRIP_DB_TRIP_TABLE + " WHERE " + ID + " = " + id, null);
			ret = c.getCount() > 0 ? true : false;
		} finally {
			if (c != null)
                c.close();
		}
		
		return ret;
	}
	
	public void saveWeatherDataForTripId(CurrentWeather weatherData, int id, double latitude, double longitude) {
        // The statement is compiled once and shared, so binding, executing and clearing must
        // happen under this lock. Otherwise two threads could interleave their bindings.
        synchronized (this.insertWeatherLock) {
			db.beginTransaction();
			try {
				// Compiled lazily on first use and then reused for every later weather insert.
				if (insertWeather == null) {
					insertWeather = db.compileStatement(
												"INSERT INTO " + TRIP_DB_WEATHER_TABLE + " ( " +
														ID + "," +
														TRIP_ID + "," +
														LATITUDE + "," +
														LONGITUDE + "," +
														CONDITION + "," +
														DEW_POINT + "," +
														HEAT_INDEX + "," +
														HUMIDITY + "," +
														TEMPERATURE + "," +
														WIND_CHILL + "," +
														WIND_DIRECTION + "," +
														WIND_SPEED + ") " +
												"VALUES (?, ?, ?, ?, " +
												 "?, ?, ?, ?, " +
												 "?, ?, ?, ? " +
												 ");"
												 );
				}
				
				SQLiteStatement insertStmt = insertWeather;
				int index = 1;
				// A null _id lets SQLite assign the row id.
				insertStmt.bindNull(index++); //id is always null here
				insertStmt.bindLong(index++, id);
				insertStmt.bindDouble(index++, latitude);
				insertStmt.bindDouble(index++, longitude);
				insertStmt.bindLong(index++, weatherData.getConditionID());
				insertStmt.bindDouble(index++, weatherData.getDewPoint());
				insertStmt.bindDouble(index++, weatherData.getHeatIndex());
				insertStmt.bindDouble(index++, weatherData.getHumidity());
				insertStmt.bindDouble(index++, weatherData.getTemperature());
				insertStmt.bindDouble(index++, weatherData.getWindChill());

				// The wind direction may be null, so NULL is bound in that case. Either way
				// exactly one slot is used, which keeps the parameter positions aligned.
				if (weatherData.getWindDirection() != null)
					insertStmt.bindString(index++, weatherData.getWindDirection());
				else
					insertStmt.bindNull(index++);
				// The twelfth and last parameter, so the index is not advanced.
				insertStmt.bindDouble(index, weatherData.getWindSpeed());

				insertWeather.executeInsert();
				// Bindings are cleared after each insert so no values carry over into the next use
				// of the shared statement.
				insertWeather.clearBindings();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public Trip getTripFromDB(int id) {
		// The retrieveTrip flags differ only in the last argument. getFullTrip below passes false
		// where this method passes true.
		return this.retrieveTrip(null, id, false, true);
	}
	
	@Override
	public Trip getFullTrip(int id) {
		return this.retrieveTrip(null, id, false, false);
	}
	
	@Override
    public void removeGpsData(Trip trip) {
        // The track list is cleared under the trip's write lock, so readers never see it half
        // emptied.
        trip.writeLock();
        
        try {
			for (int i = 0; i < trip.getTracks().size(); i++) {
				Track currentTrackToDelete = (Track) trip.getTracks().elementAt(i);
				// Tracks with id -1 were never stored, so there is no row to delete for them.
				if (currentTrackToDelete.getId() != -1) {
					deleteTrack(currentTrackToDelete.getId());
				}
			}
			
			trip.getTracks().removeAllElements();
			// The trip is left with a fresh, empty current track rather than none.
			trip.setCurrentTrack(new Track());
        } finally {
            trip.writeUnlock();
        }
	}

	@Override
	public void removeTrackFromTrip(Track trackToRemove, Trip trip) {
		// Only tracks that have a row are deleted from the database. The track is removed from the
		// in-memory list either way.
		if (trackToRemove.getId() != -1) {
			deleteTrack(trackToRemove.getId());
		}
		
		trip.getTracks().removeElement(trackToRemove);
	}

	@Override
	public void removePOIFromTrip(PointOfInterest poiToRemove, Trip trip) {
		// Same rule as for tracks: a poi with id -1 has no row, but it is still taken out of the
		// trip's list.
		if (poiToRemove.getId() != -1) {
			deletePOI(poiToRemove.getId());
		}
		
		trip.getPoints().removeElement(poiToRemove);
	}

    public void deleteTripsExcludingServerIds(Vector<String> server_ids_to_exclude) {
        String sql = "";
        String server_ids[] = new String[server_ids_to_exclude.size()];

        // Server ids are bound as string parameters, one "?" per id. Every trip whose server id is
        // not in the list is deleted, including trips that are local only.
        sql += SERVER_ID + " NOT IN (";
        for (int i = 0; i < server_ids_to_exclude.size(); i++) {
            // Create dynamic SQL
            if (i != 0)
                sql += ", ";
            sql += "?";
            server_ids[i] = server_ids_to_exclude.elementAt(i).toString();
        }
        sql += ")";

        db.delete(TRIP_DB_TRIP_TABLE, sql, server_ids);
    }

    /**
	 * Compare the list of pois on the server to those cached in the
	 * local database and take action on any pois determined to have
	 * been deleted on the server (since they're still synced but no longer exist)
	 * @param server_pois pois found on the server
	 * @param trip_id local id of the trip
	 */
	public void updateDBGivenPoisFoundOnServer(Vector<?> server_pois, int trip_id) {
		// Local pois of this trip that are missing from the server list. Each one is either
		// scheduled for re-upload or deleted locally.
		final ArrayList<Integer> unfound_on_server = getIdsOfPoisNotFoundOnServer(server_pois, trip_id);
		if (unfound_on_server.isEmpty()) {
			return;
		}

		// A missing poi is re-uploaded only if it has local edits (data or media dirty) and is not
		// already marked for deletion. The ids are Integers taken from the database, so they are
		// concatenated straight into the clause with no binding.
		StringBuilder where_clause = new StringBuilder("(" + DIRTY_FLAGS + " != 0 OR ")
				.append(DIRTY_FLAGS_MEDIA + " != 0)").append(" AND ")
				.append(TO_DELETE + " = 0").append(" AND ")
				.append(ID + " IN ").append("(");
		for (int i = 0; i < unfound_on_server.size(); i++) {
			if (i != 0) {
				where_clause.append(",").append(unfound_on_server.get(i));
			} else {
				where_clause.append(unfound_on_server.get(i));
			}
		}
		where_clause.append(")");
		Debug.debugWrite("SQLTM:: find pois to reupload where " + where_clause);

		//check for things to reupload (user uploaded or user modified)
		//if we find some, blank out their server ids so they get uploaded again
		Cursor c = null;
		ArrayList<Integer> unfound_on_server_to_reupload = new ArrayList<Integer>();
		try {
			c = db.rawQuery("SELECT " + ID + " FROM " + TRIP_DB_POI_TABLE + " WHERE " + where_clause, null);
			unfound_on_server_to_reupload.ensureCapacity(c.getCount());

			while (c.moveToNext()) {
				unfound_on_server_to_reupload.add(c.getInt(0));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		//schedule the ones to reupload
		if (!unfound_on_server_to_reupload.isEmpty()) {
			// Every dirty bit is set by using Integer.MAX_VALUE, and the server id is reset to -1.
			// The next sync then treats these pois as new and uploads everything.
			ContentValues cv = new ContentValues(3);
			cv.put(DIRTY_FLAGS, Integer.MAX_VALUE);
			cv.put(DIRTY_FLAGS_MEDIA, Integer.MAX_VALUE);
			cv.put(SERVER_ID, -1);

			StringBuilder new_where_clause = new StringBuilder(ID + " IN ").append("(");
			for (int i = 0; i < unfound_on_server_to_reupload.size(); i++) {
				if (i != 0) {
					new_where_clause.append(",").append(unfound_on_server_to_reupload.get(i));
				} else {
					new_where_clause.append(unfound_on_server_to_reupload.get(i));
				}
			}
			new_where_clause.append(")");
			Debug.debugWrite("SQLTM:: update pois to reupload where " + new_where_clause);

			db.update(TRIP_DB_POI_TABLE, cv, new_where_clause.toString(), null);
		}

		ArrayList<Integer> unfound_on_server_to_delete = new ArrayList<Integer>();
		//if there are no reuploads we already have the list otherwise we have to find the entries
		//in the list that are not part of the reupload list
		if (unfound_on_server_to_reupload.isEmpty()) {
			unfound_on_server_to_delete = unfound_on_server;
		} else {
			// A nested linear scan, costing O(n*m). This is fine for the small lists of ids
			// expected per trip.
			for (Integer unfound_id : unfound_on_server) {
				boolean found = false;
				for (Integer unfound_to_reupload_id : unfound_on_server_to_reupload) {
					if (unfound_id.equals(unfound_to_reupload_id)) {
						found = true;
						break;
					}
				}

				if (!found) {
					unfound_on_server_to_delete.add(unfound_id);
				}
			}
		}

		//delete whatever is left
		if (!unfound_on_server_to_delete.isEmpty()) {
			StringBuilder new_where_clause = new StringBuilder(ID + " IN ").append("(");
			for (int i = 0; i < unfound_on_server_to_delete.size(); i++) {
				if (i != 0) {
					new_where_clause.append(",").append(unfound_on_server_to_delete.get(i));
				} else {
					new_where_clause.append(unfound_on_server_to_delete.get(i));
				}
			}
			new_where_clause.append(")");
			Debug.debugWrite("SQLTM:: delete pois where " + new_where_clause);

			db.delete(TRIP_DB_POI_TABLE, new_where_clause.toString(), null);
		}
	}
}
