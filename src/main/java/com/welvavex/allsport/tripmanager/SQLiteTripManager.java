/*
 * Persists trips and their nested data in one SQLite database and reconciles that data with lists
 * received from a server. The nested data covers POIs with their media columns, tracks with GPS
 * points, routes with route points, weather samples, thumbnails and teams. saveTrip, insertTrip
 * and updateTrip fan out to per-child insert and update methods, whose numeric result codes decide
 * whether a change is announced through notifyTripUpdate. retrieveTrip compares the stored
 * update_timestamp with the in-memory trip and re-inflates children into existing objects. The
 * sync helpers reset unmatched rows that carry local changes to server id -1 with every dirty bit
 * set, and delete unmatched rows that carry none. All methods share the db handle opened in the
 * constructor.
 */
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
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import java.io.InputStream;
import java.util.List;
import android.util.Log;
import com.welvavex.mobile.util.Flags;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Route;
import java.util.Iterator;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.mobile.geodetic.Tile;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.mobile.util.MathUtil;
import android.database.sqlite.SQLiteException;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import android.widget.Toast;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.tasks.GpxImportTask;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.dao.User;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * 
 * TMT Specific Class: <BR/>
 * Implement trip database by using SQLite. <BR/>
 * 
 * The SQLiteTripManager manages persistence to sqlite
 * 
 * Stores trips' tracks, track points and POI thumbnails in SQLite. The insert statements are
 * compiled on first use and then reused. Each statement has its own lock, because binding,
 * executing and clearing a shared statement must not interleave between threads.
 */
public class SQLiteTripManager extends TripManager {

	/**
	 * Name the thumbnail size columns that insertOrUpdateThumbnail writes. printThumbnailsTable
	 * reads them back at column positions 2 and 3.
	 */
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";

    /**
     * Table names. Most SQL in this class spells these names as literals (TRIP_DB4_TRIP_TABLE and
     * so on) instead of using the constants, so changing a value here alone does not retarget
     * those queries. The trip, POI, track, track point and weather tables carry DB4 in their value
     * while their constant names do not.
     */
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
	 * Database file name and schema version handed to TripSQLiteOpenHelper in the constructor.
	 * Raising the version makes the standard open helper run its upgrade hook on an existing
	 * database the next time it is opened.
	 */
	public static final String TRIP_DB = "TRIP_DB4";
	public static final int TRIP_DB_VERSION = 23;
	
	/**
	 * Column names shared by several tables. Every compiled insert in this class binds _id as NULL
	 * and then takes the row id returned by executeInsert as the object's local id.
	 */
	public static final String NAME = "name";
	public static final String DESCRIPTION = "desc";
	public static final String ID = "_id";
	public static final String TYPE = "type";
	public static final String DIST_TOTAL = "total_distance";
    public static final String DIST_ACTIVE = "active_distance";
	public static final String TIME_TOTAL = "total_time";
    public static final String TIME_UNACC = "unaccounted_time";
	/**
	 * Stat ids accepted by getStat, whose switch uses the same numbers as literals: 1 total
	 * distance, 2 active distance, 3 total time, 4 active time, 5 resting time, 6 calories, 7
	 * average speed, 8 pace, 9 elevation gain, 10 elevation loss, 11 trip count, 12 races won, 13
	 * races lost. RACE_RESULTS_STAT_ID (14) has no case there and yields 0.
	 */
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
	
	/**
	 * Trip-level columns. owner_id holds the owner's server id, and -1 or NULL there marks a trip
	 * that setServerOwnerIdForTripsNotOwnedByAnyone will later assign.
	 */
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
	/**
	 * Sync state columns. dirty_flags is a bit set where any non-zero value means unsynced
	 * changes, and the reupload paths write Integer.MAX_VALUE to set every non-sign bit at once.
	 * dirty_flags_media does the same for the media stored in a POI row.
	 */
	public static final String DIRTY_FLAGS = "dirty_flags";
	public static final String DIRTY_FLAGS_MEDIA = "dirty_flags_media";
	public static final String TRIP_ID = "trip_id";
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String GUID_STRING = "guid_string";
	/**
	 * Per-track column that receives Track.getNextPointToSyncIdx. updateDBGivenTracksFoundOnServer
	 * resets it to 0 together with server id -1.
	 */
	public static final String LAST_SYNC_INDEX = "last_sync_index";
	
	/**
	 * Stored for each POI from getOrderInTrip and restored by getPointOfInterest and inflatePOIs.
	 */
	public static final String ORDER_IN_TRIP = "order_in_trip";
	public static final String TEAM_SERVER_ID = "team_server_id";

	/**
	 * Sequence number of a track point inside its track. getNextOrderInTrack continues numbering
	 * after the largest stored value, and inflateTrackPoints sorts by it.
	 */
	public static final String ORDER_IN_TRACK = "order_in_track";

	/**
	 * Point measurement columns. Altitude columns hold the integer produced by
	 * Serialization.serializeDistance, or NULL when no altitude is available.
	 */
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
	
	/**
	 * Navigation texts of a track point. Both may be NULL and are bound only when the position
	 * carries them.
	 */
	public static final String NAV_ACTION = "nav_action_id";
	public static final String NAV_LABEL = "nav_label";
	public static final String ROUTE = "followed_route_id";
	public static final String ROUTE_ID = "route_id";
	public static final String PROGRAMM = "program";
	public static final String MEDIA_COUNT = "media_count";
	public static final String ORDER_IN_ROUTE = "order_in_route";
	public static final String SIZE = "size";
    /**
     * Sharing column names declared for the trip tables. None of the statements in this class
     * spell them out.
     */
    public static final String SHARE_TRIP = "share_trip";
    public static final String SHARE_NET = "share_net";
    public static final String SHARE_FB = "share_facebook";
    public static final String SHARE_TWITTER = "share_twitter";
    /**
     * Bit set on trips and POIs, tested in SQL as flags & getFlag(n). For example getFlag(14) is
     * 16384 and getFlag(10) is 1024.
     */
    public static final String FLAGS = "flags";
	
	/**
	 * Trail head text plus its coordinates, bound by insertTrip and read back by retrieveTrip at
	 * positions 15, 17 and 18.
	 */
	public static final String TRAIL_HEAD = "trail_head";
	public static final String TRAIL_HEAD_LAT = "trail_head_lat";
	public static final String TRAIL_HEAD_LONG = "trail_head_long";
	
    /**
     * Colour column name. No statement in this class spells it out.
     */
    public static final String COLOR = "color";
	
	//track stuff
	public static final String DISTANCE = "distance";
	/**
	 * Track and trip statistic columns. Resting and unaccounted time are subtracted from total
	 * time to get the active time in getStat.
	 */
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
	
	/**
	 * Duration column name. No statement in this class spells it out.
	 */
	public static final String DURATION = "duration";
	
	//IAP-related
	public static final String PAGI_IAP_USD_PRICE = "pagi_iap_usd_price";
    /**
     * Columns of the three pagination tables, bound by insertPaginationData in the order product
     * id, type, SKU, price, name, description, media id, three tags, child count, then the trip's
     * name, difficulty and distance.
     */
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
    
    /**
     * Columns describing the trip inside a pagination entry. They are taken from
     * InAppTripProduct.getTrip() when binding.
     */
    public static final String PAGI_IATP_TRIP_DISTANCE = "pagi_iatp_trip_distance";
    public static final String PAGI_IATP_TRIP_DIFFICULTY = "pagi_iatp_trip_difficulty";
    public static final String PAGI_IATP_TRIP_NAME = "pagi_iatp_trip_name";

	//weather stuff
	public static final String CONDITION = "conditionId";
	/**
	 * Weather columns written by saveWeatherDataForTripId. Wind direction is stored as text and
	 * may be NULL; the others are stored as numbers.
	 */
	public static final String DEW_POINT = "dewPoint";
	public static final String HEAT_INDEX = "heatIndex";
	public static final String HUMIDITY = "humidity";
	public static final String TEMPERATURE = "temperature";
	public static final String WIND_CHILL = "windChill";
	public static final String WIND_DIRECTION = "windDirection";
	public static final String WIND_SPEED = "windSpeed";
	/**
	 * Zoom level stored with each track point from GpsPosition.getZoomLevel.
	 */
	public static final String ZOOM_LEVEL = "zoom_level";

	//trophy/medal stuff
	public static final String PRODUCT_ID = "product_id";
	/**
	 * Timestamp column shared by trips, POIs, route points and track points. getPOIsInTile falls
	 * back to the trip's value when a POI's value is 0.
	 */
	public static final String TIMESTAMP = "timestamp";
	
	//media stuff
	public static final String CONTENT_TYPE = "content_type";
	/**
	 * Media columns live in the POI table itself, so a POI row carries at most one media item.
	 * has_media tells readers whether these columns hold a media item.
	 */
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
	/**
	 * Column names declared for snapshot data. No statement in this class spells them out.
	 */
	public static final String POSITION = "position";
	
	/**
	 * 1 when the POI row carries media, 0 when it does not. getPOIsInTile's media-type filter
	 * always also admits rows with 0.
	 */
	public static final String HAS_MEDIA = "has_media";

	//index for paging the server's track points
	public static final String TRACK_POINTS_INDEX_LAST_UPDATED = "last_track_point_index";
	
	/**
	 * Program label column name. No statement in this class spells it out.
	 */
	public static final String PRG_LABEL = "program_label";
	
    /**
     * Track column written as 1 or 0 from isPointReductionApplied and read back at track column
     * position 10.
     */
    public static final String POINT_DEDUCTION_APPLIED = "point_deduction_applied";

    /**
     * Survey columns declared for this database. No statement in this class spells them out.
     */
    public static final String SURVEY_ALTITUDE = "survey_altitude";
    public static final String SURVEY_SOURCE = "survey_source";
    
    // App specific constants
    
    public static final String RACE_TRIP = "race_trip";

    /**
     * The insert and update methods return these values as literals. Inserts return 3 on success,
     * updates return 1 when something was written, either returns 2 when the object was deleted on
     * the server, and both return 0 otherwise.
     */
    private static final int RESULT_CODE_NONE = 0;
    private static final int RESULT_CODE_UPDATED = 1;
    private static final int RESULT_CODE_DELETED = 2;
    private static final int RESULT_CODE_INSERTED = 3;
		
	/**
	 * Kept after construction so testDB can request further database handles. db itself is
	 * obtained from it once, in the constructor.
	 */
	private final TripSQLiteOpenHelper openHelper;
	/**
	 * The reference to the trip DB4 database object.
	 */
	private SQLiteDatabase db;
	
	//"compiled" statements for speeding up inserts.
	private SQLiteStatement insertTrip;
	/**
	 * The trip-package, pagination and search-result statements below are compiled and used
	 * without a lock object of their own. This differs from the statements that pair with the
	 * locks declared further down.
	 */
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
	/**
	 * Compiled on first use by updateTrophyPOI and kept for later calls; it is guarded by
	 * updateTrophyLock.
	 */
	private SQLiteStatement updateTrophy;
	
	//Locks for compiled statements
	private final Object insertTripLock = new Object();
	/**
	 * No lock exists for the pagination, trip-package or search-result statements. insertTrip
	 * holds insertTripLock while insertPoi, insertTrack and insertRoute take their own locks, and
	 * insertRoute then takes the route point lock. The lock order is therefore always trip, then
	 * child, then route point.
	 */
	private final Object insertWeatherLock = new Object();
	private final Object insertPOILock = new Object();
	private final Object insertTrackLock = new Object();
	private final Object insertTrackPointLock = new Object();
	private final Object insertRouteLock = new Object();
	private final Object insertRoutePointLock = new Object();
	private final Object insertThumbnailLock = new Object();
	private final Object updateTrophyLock = new Object();



	/**
	 * Kept as a field so the observer stays referenced while it watches; an Android FileObserver
	 * that gets garbage collected stops delivering events. setupGpxImportScanner creates it once.
	 */
	private FileObserver gpxFileObserver;

	/**
	 * Used for default preferences, local broadcasts, string resources, internal-storage files and
	 * toasts.
	 */
	private Context context;

	/**
	 * Opens the writable database once, with the helper creating or upgrading it if needed. Every
	 * method then uses this single handle until close() sets it to null.
	 */
	public SQLiteTripManager(Context context) {
		openHelper = new TripSQLiteOpenHelper(context, TRIP_DB, null, TRIP_DB_VERSION);
		db = openHelper.getWritableDatabase();

        this.context = context;
	}
	
	/**
	 * Chooses between insert and update by the trip's local id. A trip with id -1 is new locally.
	 * If it carries a server id that already has a local row, that row's revision number is copied
	 * onto the trip and the old row is deleted before the insert, so a re-download replaces the
	 * row instead of duplicating it. A trip that has an id is updated in full only while its row
	 * still exists. In every case the size check runs afterwards.
	 */
	@Override
	public void saveTrip(Trip trip) {
		if (trip.getId() == -1) {
			if (trip.getServerId() != -1) {
				int id = getTripLocalIdByServerId(trip.getServerId());
				if (id != -1) {
					// Read before deleteTrip removes the row. getTripRevisionNum falls back to 1
					// if the row cannot be found.
					trip.setRevisionNumber(getTripRevisionNum(id));
					//a local copy of this server trip already exists, so replace it
					deleteTrip(id);
				}
			}
			insertTrip(trip);
		} else {
			// A trip whose row was deleted in the meantime is neither updated nor re-inserted.
			if (haveTripById(trip.getId())) {
				updateTrip(trip, false);
			}
		}

        // Runs after the write, so a trip inserted just now already has the local id that forms
        // part of the preference keys.
        validateTripSize(trip);
	}

    /**
     * Warns once per trip when its nested object count nears or passes a limit, using preference
     * flags keyed by trip id. Example: 16,000 items is not above 19,600, but 16,000 × 100 =
     * 1,600,000 ≥ 1,568,000, so the approaching warning fires; 20,000 items fires the too-big
     * warning instead. Dropping below 15,680 items removes both keys so the warnings can fire
     * again. The multiplication cannot overflow, because counts above 19,600 take the first
     * branch.
     */
    private void validateTripSize(Trip trip) {
        int bytes_per_item = 100;
        int approaching_limit_bytes = 1568000;
        int too_big_item_count = 19600;
        // The count comes from the in-memory Trip object, not from the database count computed by
        // retrieveTripNestedObjCount.
        int trip_size = trip.getNestedObjectCount();

        String TOO_BIG_PREF_BASE = "warn_trip_too_big_";
        String TOO_F_BIG_PREF_BASE = "warn_trip_approaching_size_limit_";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Example keys for local trip 42: warn_trip_too_big_42 and
        // warn_trip_approaching_size_limit_42.
        String pref_key = TOO_BIG_PREF_BASE + trip.getId();
        String pref_key_2 = TOO_F_BIG_PREF_BASE + trip.getId();

        // Send warning alerts depending on the size of the trip.
        if (trip_size > too_big_item_count) {
            // If we're above 19600 items, trip is too big
            if (!prefs.getBoolean(pref_key, false)) {
                // Show alert
                Intent it = new Intent("ACTION_SHOW_ALERT_DIALOG");
                // No dialog is shown here. A local broadcast with this action is sent, and
                // whatever receiver is registered for it displays the message formatted with the
                // trip name.
                it.putExtra("EXTRA_MESSAGE", String.format(context.getString(R.string.trip_too_big_msg), trip.getName()));

                LocalBroadcastManager.getInstance(context).sendBroadcast(it);

                // commit() writes synchronously, so the flag is stored before the method returns
                // and an immediate second save does not repeat the alert.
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
            // Both keys are cleared only below both thresholds. A trip that shrinks from too big
            // to merely approaching keeps its too-big flag, and still gets the approaching warning
            // if it never had it.
            if (prefs.contains(pref_key_2)) {
                prefs.edit().remove(pref_key_2).commit();
            }

            if (prefs.contains(pref_key)) {
                prefs.edit().remove(pref_key).commit();
            }
        }
    }

	/**
	 * Existence test by local id. It counts the matching rows and closes the cursor in finally,
	 * returning false for ids that never existed or were deleted.
	 */
	public boolean haveTripById(int id) {
		boolean ret = false;
		
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TRIP_DB_TRIP_TABLE + " WHERE " + ID + " = " + id, null);
			ret = c.getCount() > 0 ? true : false;
		} finally {
			if (c != null)
                c.close();
		}
		
		return ret;
	}
	
	/**
	 * Inserts one weather sample for a trip at the given coordinates. The statement is compiled on
	 * first use inside the lock, then bound, executed and cleared under the same lock inside a
	 * transaction. Each call rebinds all twelve parameters, so values left behind by a call that
	 * threw are overwritten.
	 */
	public void saveWeatherDataForTripId(CurrentWeather weatherData, int id, double latitude, double longitude) {
        synchronized (this.insertWeatherLock) {
			db.beginTransaction();
			try {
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

				// Wind direction is text and may be missing; every other weather value is bound as
				// a number.
				if (weatherData.getWindDirection() != null)
					insertStmt.bindString(index++, weatherData.getWindDirection());
				else
					insertStmt.bindNull(index++);
				// This is the twelfth and last parameter, so the index is not advanced.
				insertStmt.bindDouble(index, weatherData.getWindSpeed());

				insertWeather.executeInsert();
				insertWeather.clearBindings();
				// Marked for commit only after the insert succeeded. If executeInsert throws,
				// endTransaction in finally rolls the transaction back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Loads the full trip and forces a read from the database. Passing true for bForceGetFromDB
	 * means the application's in-memory recording trip is never substituted.
	 */
	public Trip getTripFromDB(int id) {
		return this.retrieveTrip(null, id, false, true);
	}
	
	/**
	 * Loads the header and all children. Unlike getTripFromDB, it may return or refresh the
	 * application's in-memory recording trip when the id matches (see retrieveTrip).
	 */
	@Override
	public Trip getFullTrip(int id) {
		return this.retrieveTrip(null, id, false, false);
	}
	
	/**
	 * Deletes every stored track of the trip and empties its track list under the trip's write
	 * lock, then gives the trip a fresh, empty current track. Tracks with id -1 were never stored
	 * and are only dropped from memory.
	 */
	@Override
    public void removeGpsData(Trip trip) {
        trip.writeLock();
        
        try {
			for (int i = 0; i < trip.getTracks().size(); i++) {
				Track currentTrackToDelete = (Track) trip.getTracks().elementAt(i);
				if (currentTrackToDelete.getId() != -1) {
					deleteTrack(currentTrackToDelete.getId());
				}
			}
			
			trip.getTracks().removeAllElements();
			// Replaced rather than cleared, so the trip still has a current track object after the
			// purge.
			trip.setCurrentTrack(new Track());
        } finally {
            trip.writeUnlock();
        }
	}

	/**
	 * Deletes the stored row, if there is one, and then drops the object from the trip's list. No
	 * trip lock is taken here, unlike removeGpsData.
	 */
	@Override
	public void removeTrackFromTrip(Track trackToRemove, Trip trip) {
		if (trackToRemove.getId() != -1) {
			deleteTrack(trackToRemove.getId());
		}
		
		trip.getTracks().removeElement(trackToRemove);
	}

	/**
	 * Deletes the stored POI row, media included since media lives in the same row, and then drops
	 * the object from the trip's point list.
	 */
	@Override
	public void removePOIFromTrip(PointOfInterest poiToRemove, Trip trip) {
		if (poiToRemove.getId() != -1) {
			deletePOI(poiToRemove.getId());
		}
		
		trip.getPoints().removeElement(poiToRemove);
	}

    /**
     * Deletes every trip row whose server id is not in the given list, using one ? placeholder per
     * id. Example: ids [5, 9] give server_id NOT IN (?, ?) with arguments "5" and "9". With a
     * non-empty list, rows whose server_id is NULL are kept, because NOT IN on NULL yields NULL.
     * An empty vector produces NOT IN (), which SQLite treats as true for every row.
     */
    public void deleteTripsExcludingServerIds(Vector<String> server_ids_to_exclude) {
        String sql = "";
        String server_ids[] = new String[server_ids_to_exclude.size()];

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
		// Candidates are the trip's POIs whose server id is neither in the server list nor -1.
		// POIs never uploaded are therefore not touched by this method.
		final ArrayList<Integer> unfound_on_server = getIdsOfPoisNotFoundOnServer(server_pois, trip_id);
		if (unfound_on_server.isEmpty()) {
			return;
		}

		// Among the candidates, those with POI or media changes that are not marked for deletion
		// get reuploaded. For candidates 4 and 7 the clause reads: (dirty_flags != 0 OR
		// dirty_flags_media != 0) AND to_delete = 0 AND _id IN (4,7).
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
			// Setting both dirty bit sets to Integer.MAX_VALUE marks every part as changed. Server
			// id -1 is the value this class uses for a POI not yet on the server (compare the -1
			// checks in insertPoi).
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

		// The deletion set is the candidates minus the reuploaded ones, and when nothing was
		// reuploaded the candidate list is reused as is. Example: candidates [4, 7, 9] with 7
		// reuploaded leave [4, 9] to delete.
		ArrayList<Integer> unfound_on_server_to_delete = new ArrayList<Integer>();
		//if there are no reuploads we already have the list otherwise we have to find the entries
		//in the list that are not part of the reupload list
		if (unfound_on_server_to_reupload.isEmpty()) {
			unfound_on_server_to_delete = unfound_on_server;
		} else {
			// Linear scan of the reupload list for each candidate. Both lists hold at most the
			// trip's POI count.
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

			// Removes the rows outright. These POIs had no unsynced changes, or were already
			// marked for deletion.
			db.delete(TRIP_DB_POI_TABLE, new_where_clause.toString(), null);
		}
	}

	/**
	 * Gets the local IDs of the POIs of the given trip whose server ids were not found in the
	 * provided list of POIs received from the server.
	 * @param foundOnServer		A vector with POIs received from the server
	 * @param trip_id			The trip id these POIs belong to.
	 * @return					Local IDs of the POIs not found on the server.
	 */
	private ArrayList<Integer> getIdsOfPoisNotFoundOnServer(Vector<?> foundOnServer, int trip_id)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Server ids are written into the SQL as numbers, and -1 is always appended. This keeps
		// the list non-empty and excludes POIs never uploaded. Example: server POIs 10 and 11 for
		// trip 5 give trip_id = 5 AND server_id NOT IN (10,11,-1).
		StringBuilder where = new StringBuilder("trip_id = " + trip_id + " AND server_id NOT IN (");
		
		for (int i = 0; i < foundOnServer.size(); i++) {
			if (0 != i) {
				where.append(",").append(((PointOfInterest) foundOnServer.get(i)).getServerId());
			}
			else {
				where.append(((PointOfInterest) foundOnServer.get(i)).getServerId());
			}
		}

		
		// With no server POIs the list becomes (-1) alone, so every uploaded POI of the trip is
		// returned.
		if (foundOnServer.isEmpty()) {
			where.append(-1);
		} else {
			where.append(",").append(-1);
		}
		where.append(")");
		
		Debug.debugWrite("SQLTM:: getIdsOfPoisNotFoundOnServer where " + where);
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT _id FROM TRIP_DB4_POI_TABLE WHERE " + where, null);
			// ensureCapacity only presizes the list; the loop below still adds each row.
			ids.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return ids;
	}
	
	/**
	 * When trips are synchronized with the server, we receive a list of tracks that existed
	 * on the server for the given trip. This method compares the provided server list with
	 * what exists in the database for the given trip and performs some database operations
	 * if some tracks exist in the database but could not be found on the server.
	 * If those are dirty with changes, they will be marked for uploading again; the others
	 * are deleted, unless they are the track that is currently being recorded (if any).
	 * @param foundOnServer	An vector of Tracks found on server for this trip.
	 * @param trip_id		The id of the trip these tracks belong to.
	 */
	public void updateDBGivenTracksFoundOnServer(Vector<?> foundOnServer, int trip_id) 
	{
		// Candidates exclude tracks with server id -1 (see getIdsOfTracksNotFoundOnServer), so a
		// track that has not been uploaded yet is never reset or deleted here.
		ArrayList<Integer> idsNotFoundOnServer = getIdsOfTracksNotFoundOnServer(foundOnServer, trip_id);
		
		if (!idsNotFoundOnServer.isEmpty()) {
			// Those that are dirty with changes should be uploaded
			// If they have not changed then there is nothing to do they will be
			// deleted on the next step
			StringBuilder where = new StringBuilder(
					"dirty_flags != 0 AND to_delete = 0 "
					+ " AND _id IN (");
			
			for (int i = 0; i < idsNotFoundOnServer.size(); i++) {
				if (0 != i) {
					where.append(",").append(idsNotFoundOnServer.get(i));
				}
				else {
					where.append(idsNotFoundOnServer.get(i));
				}
			}
			where.append(")");
			
			Debug.debugWrite("SQLTM:: find tracks to reupload where " + where);
			Cursor c = null;
			ArrayList<Integer> toReupload = new ArrayList<Integer>();
			try {
				c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + where.toString(), null);
				toReupload.ensureCapacity(c.getCount());
				while (c.moveToNext()) {							
					toReupload.add(c.getInt(0));
				}
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			// mark those tracks for uploading again.
			if (!toReupload.isEmpty()) {
				// Like the POI case, but it also resets last_sync_index to 0 alongside server id
				// -1. The capacity 2 passed to ContentValues is only a size hint; all three values
				// are stored.
				ContentValues values = new ContentValues(2);
				values.put("dirty_flags", Integer.MAX_VALUE);
				values.put("server_id", -1);
				values.put("last_sync_index", 0);
				
				where = new StringBuilder("_id IN (");
				for (int i = 0; i < toReupload.size(); i++) {					
					if (0 != i) {
						where.append(",").append(toReupload.get(i));
					}
					else {
						where.append(toReupload.get(i));
					}							
				}
				
				// close query
				where.append(")");
				
				Debug.debugWrite("SQLTM:: update tracks to reupload where " + where);						
				
				db.update("TRIP_DB4_TRACK_TABLE", values, where.toString(), null);
			}
			
			ArrayList<Integer> toDelete = new ArrayList<Integer>();
			//When recording a track, the track is already there but points may have not been
			//uploaded yet. Don't remove the track being recorded.
			int recordingTrackId = getRecordingTrackId();
			if (toReupload.isEmpty()) {
				// No tracks uploaded again, need to delete all of them 
				// except the recording track 
				for (Integer id : idsNotFoundOnServer) {
					// id is an Integer, so equals(recordingTrackId) autoboxes the int and compares
					// the values.
					if (!id.equals(recordingTrackId)) {
						toDelete.add(id);
					}
				}
			}
			else {
				// there are uploaded tracks from previous step, need to delete
				// the rest except the recording track
				for (Integer id : idsNotFoundOnServer) {
					boolean reupload = false;
					for (Integer toReuploadId : toReupload) {
						if (id.equals(toReuploadId)) {
							reupload = true;
							break;
						}
					}
					// Same exemption as above: the track being recorded is kept even though the
					// server does not know it yet.
					if (!reupload && !(id.intValue() == recordingTrackId) ) {
						toDelete.add(id);
					}
				} 
			}
			
			//Create where clause to get all tracks to delete.
			if (!toDelete.isEmpty()) {
				where = new StringBuilder("_id IN (");
				
				for (int i = 0; i < toDelete.size(); i++) {					
					if (0 != i) {
						where.append(",").append(toDelete.get(i));
					}
					else {
						where.append(toDelete.get(i));
					}
				}
				
				// close query
				where.append(")");
				
				Debug.debugWrite("SQLTM:: delete tracks where " + where);
				
				// Deletes by local row id. The recording track and the tracks just reset for
				// reupload are not in this list.
				db.delete("TRIP_DB4_TRACK_TABLE", where.toString(), null);
			}
		}
	}
	
	/**
	 * Returns the local ids of the tracks of the given trip whose server ids are not in the
	 * received vector of tracks from the server.
	 * @param foundOnServer		A vector with tracks received from the server
	 * @param trip_id			The trip id these tracks belong to
	 * @return					A list of local track ids not found on the server.
	 */
	private ArrayList<Integer> getIdsOfTracksNotFoundOnServer(Vector<?> foundOnServer, int trip_id)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();		
		// Each server id is followed by a comma, and -1 closes the list, so the list is never
		// empty. Example: tracks 30 and 31 for trip 2 give trip_id = 2 AND server_id NOT IN
		// (30,31,-1).
		StringBuilder where = new StringBuilder("trip_id = "+trip_id+" AND server_id NOT IN (");
		
		for (int i = 0; i < foundOnServer.size(); i++) {
			where.append(((Track)foundOnServer.get(i)).getServerId()).append(",");
		}
		
		// close the query
		where.append(-1);
		where.append(")");
		
		Debug.debugWrite("SQLTM:: getIdsOfTracksNotFoundOnServer where " + where);
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + where.toString(), null);
			ids.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return ids;
	}
	
	/**
	 * Returns the id of the current recording track is any. -1 otherwise.
	 * @return The id of the track being recorded.
	 */
	private int getRecordingTrackId() {
		// Asks the application's activity recorder. A recorder that is absent or not recording, or
		// that has no current trip or track, yields -1.
		ActivityRecorder recorder = WelvavexBaseApplication.getInstance().getActivityRecorder();
		if (null != recorder && recorder.isRecording()) {
			Trip t = recorder.getCurrentTrip();
			if (null != t) {
				Track tr = t.getCurrentTrack();
				if (null != tr) {
					return tr.getId();
				}
			}
		}
		return -1;
	}
	
	/**
	* Updates local trips given a list of trips that was just received by the device.<br />
	* The goal is to update the dirty flags and server ids of the local trips.<br />
	* Dirty trips will be reuploaded, non-dirty trips will be deleted so they would
	* not be shown to the user anymore.
	* @param foundOnServer   Server ids of all trips just received from the server
	* @param owningTeams     Information about the teams the current user belongs to.
	*/
	public void updateLocalTripsGivenAllServerTrips(
			Vector<Integer> foundOnServer, List<Team> owningTeams) {
		// Candidates are trips whose server id is missing from the server list. When teams are
		// known, the candidates are also limited by team ownership (see
		// getIdsOfTripsNotFoundOnServer).
		ArrayList<Integer> notFoundOnServerIds = getIdsOfTripsNotFoundOnServer(foundOnServer, owningTeams);
		
		//It means that at least one existing local trip is not found on the server
		if (!notFoundOnServerIds.isEmpty()) {
			// Those that are dirty with changes should be uploaded
			// If they have not changed then there is nothing to do they will be deleted on the next step
			
			StringBuilder where = new StringBuilder(
					"SELECT _id, server_id FROM TRIP_DB4_TRIP_TABLE AS trp "
					+ "WHERE trp._id IN (");
			// Builds the reupload query over the candidates: trips with bit 14 clear that are
			// dirty themselves or own a dirty, not-deleted track, POI (media included), route or
			// route point. For candidates 3 and 8 it starts SELECT _id, server_id FROM
			// TRIP_DB4_TRIP_TABLE AS trp WHERE trp._id IN (3,8) AND trp.flags & 16384 = 0 AND
			// (trp.dirty_flags != 0 OR .... Trips with bit 14 set never qualify and fall through
			// to deletion.
			for (int i = 0; i < notFoundOnServerIds.size(); i++) {
				if (0 != i) {
					where.append(",").append(notFoundOnServerIds.get(i));
				}
				else {
					where.append(notFoundOnServerIds.get(i));
				}
			}
			where.append(")");
			where.append(" AND trp.flags & " + getFlag(14) + " = 0");
			where.append(" AND (");
			  where.append("trp.dirty_flags != 0");
			  where.append(" OR trp._id IN (SELECT trk.trip_id FROM TRIP_DB4_TRACK_TABLE AS trk");
			    where.append(" WHERE trk.dirty_flags != 0 AND trk.to_delete = 0)");
			  where.append(" OR trp._id IN (SELECT p.trip_id FROM TRIP_DB4_POI_TABLE AS p");
			    where.append(" WHERE (p.dirty_flags != 0 OR p.dirty_flags_media != 0) AND p.to_delete = 0)");
			  where.append(" OR trp._id IN (SELECT r.trip_id FROM TRIP_DB_ROUTE_TABLE AS r");
			   where.append(" WHERE (r.dirty_flags != 0 AND r.to_delete = 0)");
			    where.append(" OR r._id IN (SELECT rp.route_id FROM TRIP_DB_ROUTEPOINT_TABLE AS rp"); 
			    where.append(" WHERE rp.dirty_flags != 0 AND rp.to_delete = 0)").append(")");
			where.append(")");			
			Debug.debugWrite("SQLTM:: Get trips to reupload where clause: " + where);
			ArrayList<Integer> toReupload = new ArrayList<Integer>();
			Cursor c = null;
			
			try {
				c = db.rawQuery(where.toString(), null);
				toReupload.ensureCapacity(c.getCount());
				while (c.moveToNext()) {
					toReupload.add(c.getInt(0));
				}
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			// mark those trips (and nested records) for uploading again.
			if (!toReupload.isEmpty()) {
				// Set dirty_flags and reset server_ids, so that the trip is recognized as new and
				// Will be uploaded to the server.
				ContentValues cv = new ContentValues();
				// The trip row is reset to all dirty bits set, server id -1, revision 0 and no
				// owning team, and is given the current user as owner. It also gets a fresh update
				// timestamp, which the notifications below reuse.
				cv.put("dirty_flags", Integer.MAX_VALUE);
				cv.put("server_id", -1);
				cv.put("revision_num", 0);
				cv.put("team_server_id", -1);
				// The value from ConfigurationManager.userId.get() is narrowed to int, like the
				// owner ids stored elsewhere.
				cv.put("owner_id", (int) ConfigurationManager.userId.get());
				long timeStamp = System.currentTimeMillis();
				cv.put("update_timestamp", timeStamp);
				
				where = new StringBuilder(" IN (");
				// The fragment " IN (3,8)" built here is reused with different column prefixes:
				// _id for trips, trip_id for tracks, routes and POIs, and r.trip_id inside the
				// route-point subquery.
				int id;
				for (int i = 0; i < toReupload.size(); i++) {
					id = toReupload.get(i);
					if (0 != i) {
						where.append(",").append(id);
					}
					else {
						where.append(id);
					}							
				}
				where.append(")");
				
				Debug.debugWrite("SQLTM:: update trips to reupload where clause: " + where);						
				
				String whereClause = "_id" + where.toString();
				// Mark dirty all dirty trips that were not found on server
				db.update("TRIP_DB4_TRIP_TABLE",
						cv, 
						whereClause, 
						null);
				
				//Keep only the values that apply to the nested records
				cv.remove("revision_num");
				// After these removals only dirty_flags and server_id remain, and those are what
				// the nested tables receive. Nested rows already marked to_delete are left alone.
				cv.remove("team_server_id");
				cv.remove("owner_id");
				cv.remove("update_timestamp");
				
				// Mark dirty all tracks of the affected trips
				db.update("TRIP_DB4_TRACK_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0", 
						null);				
				// Mark dirty all single routes of the affected trips
				db.update("TRIP_DB_ROUTE_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0", 
						null);
				// Mark dirty all route points of the affected trips
				db.update("TRIP_DB_ROUTEPOINT_TABLE", 
						cv, 
						"to_delete = 0 AND route_id IN " +
							"(SELECT r._id FROM " + 
							"TRIP_DB_ROUTE_TABLE" + " AS r WHERE r.trip_id" +
							where.toString() +
							" AND r." + "to_delete" + " = 0)", 
						null);
				// Mark dirty all points of interest of the affected trips (media will be updated separately)
				db.update("TRIP_DB4_POI_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0 AND " + 
								"has_media" + " != 1", 
						null);
				//Mark dirty points of interest that have media, including their media
				cv.put("dirty_flags_media", Integer.MAX_VALUE);
				// POIs are split by has_media. Those without media get the two values only; those
				// with media also get dirty_flags_media, which is added to cv just before this
				// update.
				db.update("TRIP_DB4_POI_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0 AND " + 
							"has_media" + " = 1", 
						null);
				
				// Notifies after all updates, one call per reuploaded trip, with the shared
				// timestamp and onlyMeta false.
				for (int i = 0; i < toReupload.size(); i++) {
					id = toReupload.get(i);
					notifyTripUpdate(id, timeStamp, false);
				}

			}
			
			// Handle local trips that exist on the phone but were not found on the server
			// The strategy is to delete non-dirty trips so they are no longer shown to the user
			// and dirty are reuploaded.
			//Create the list of all trips to delete.
			ArrayList<Integer> toDelete = new ArrayList<Integer>();
			// Same subtraction as in the POI and track variants: every candidate not reuploaded is
			// deleted, including trips with bit 14 set.
			if (toReupload.isEmpty()) {
				toDelete = notFoundOnServerIds;
			}
			else {
				boolean foundInReuploaded;
				for (Integer id_NotFoundOnServer : notFoundOnServerIds) {
					foundInReuploaded = false;
					for (Integer toReuploadId : toReupload) {
						if (id_NotFoundOnServer.equals(toReuploadId)) {
							foundInReuploaded = true;
							break;
						}
					}
					if (!foundInReuploaded) {
						toDelete.add(id_NotFoundOnServer);
					}
				}
			}
			
			if (!toDelete.isEmpty()) {
				int deletedTripId;
				for (Integer id : toDelete) {
					deletedTripId = id.intValue();
					// Deleted one at a time, so only rows that actually disappeared are announced
					// through notifyTripDeletion with true.
					int affectedRowsCounter = db.delete("TRIP_DB4_TRIP_TABLE", 
							"_id" + " = ?", new String[] {id.toString()}); 
					if (affectedRowsCounter > 0) {
						notifyTripDeletion(deletedTripId, true);
					}
				} 
			}			
		}
	}
	
	/**
	 * Returns ids of local trips that were not found on the server.
	 * @param foundOnServer   Server ids of all trips just received from the server.
	 * @param owningTeams     Information about the teams the current user belongs to.
	 * @return A list of identifying trip's local ids (primary key from TRIP_DB4_TRIP_TABLE).
	 */
	private ArrayList<Integer> getIdsOfTripsNotFoundOnServer(Vector<Integer> foundOnServer, List<Team> owningTeams){
		
		//Teams information that we can get from user's account on the server.
		int teamCount = 0;
		
		// Holds local ids of trips that are neither among the server ids nor local-only; it is
		// filled from the query below.
		ArrayList<Integer> ids = new ArrayList<Integer>();

		// With at least one team, candidates are limited to two kinds of trip. The first is a trip
		// with no team (team_server_id NULL or -1) that the current user owns; the second is a
		// trip of one of the given teams. Example with teams 7 and 9 and user 55: AND
		// (((team_server_id IS NULL OR team_server_id = -1) AND owner_id = 55) OR team_server_id
		// IN (7,9)). Without teams no ownership filter applies.
		if(owningTeams != null){
			teamCount = owningTeams.size();
		}

		int serverIdCount = foundOnServer.size();
		// Base query: trips whose server id is not among those received. -1 is appended so that
		// trips never uploaded are excluded and the list is never empty. Example: server ids 100
		// and 101 give server_id NOT IN (100,101,-1).
		StringBuilder where = new StringBuilder("SELECT _id FROM " + 
				"TRIP_DB4_TRIP_TABLE" + " AS trp WHERE " +
				"server_id" + " NOT IN (");
				
		for (int i = 0; i < serverIdCount; i++) {
			if (0 != i)
				where.append(",");
			
			where.append(foundOnServer.get(i));
		}

		if(!foundOnServer.isEmpty())
			where.append(",");
		
		where.append(-1).append(")");
		
		//Add contingency for teams, (according to teams info from server).
		if(teamCount > 0) {
			where.append(" AND (((");
			where.append("team_server_id" + " IS NULL");
			where.append(" OR " + "team_server_id" + " = " + 
					-1);
			where.append(") AND " + "owner_id" + " = " + 
					ConfigurationManager.userId.get());
			where.append(") OR " + "team_server_id" + " IN (");
				for (int i=0;i<teamCount;i++){
					
					if (0 != i)
						where.append(",");
					Team t = owningTeams.get(i);
					where.append(t.getServerId());
				}
			where.append("))");
		}
		
		Debug.debugWrite("SQLTM:: Get trips that are not found on server: " + where);
		Cursor c = null;
		try {
			c = db.rawQuery(where.toString(), null);
			ids.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return ids;
	}

	/**
	 * Deletes, among the given local ids, only the trips whose bit 14 is set; ids of trips without
	 * that bit are ignored. Example: ids [3, 7] give flags & 16384 = 16384 AND _id IN (3, 7). An
	 * empty vector deletes nothing because no query runs.
	 */
	public final void removeTripsMarkedForDeletion(Vector<Integer> trip_ids) {
		if (trip_ids.size() > 0) {
			String clause = "flags" + " & " + getFlag(14) + 
				" = " + getFlag(14);
			clause += " AND " + "_id" + " IN (";
			for (int i = 0; i < trip_ids.size(); ++i) {
				if (i != 0) {
					clause += ", ";
				}
				clause += trip_ids.get(i).toString();
			}			
			clause += ")";
			db.delete("TRIP_DB4_TRIP_TABLE", clause, null);
		}
	}
	
	/**
	 * True when any trip row has this server id. The EXISTS query returns exactly one row holding
	 * 0 or 1.
	 */
	@Override
	public boolean exists(int serverId) {
		boolean result = false;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT EXISTS (SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
					" WHERE " + "server_id" + " = " + serverId + ")", null);
			if (c.moveToFirst()) {
				result = (c.getInt(0) == 1);
			}
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
		return result;
	}
	
	/**
	 * True when the user owns at least one trip carrying this product id.
	 */
	public boolean exists(long userID, int productId) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + "_id" + " FROM " + "TRIP_DB4_TRIP_TABLE" + " WHERE " + "owner_id" + " = " + userID
					+ " AND " + "product_id" + " = " + productId, null);
			if (c.getCount() > 0) {				
				return true;
			} 
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * True only when a local trip with this server id exists and its revision number differs from
	 * the server's. A trip absent locally gives false, so callers need exists(serverId) to detect
	 * trips that are new.
	 */
	public boolean isDifferentThanLocal(int trip_server_id,
			int server_revision_num) {
		boolean different = false;
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT EXISTS (SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
					" WHERE " + "server_id" + " = " + trip_server_id + " AND " + server_revision_num + 
					" != " + "revision_num" + ")"
					, null);   
			if (c.moveToFirst()) {
				different = (c.getInt(0) == 1);
			}
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
		return different;
	}
	
	/**
	 * Each entry is {bit index, wanted}. A wanted value of 0 requires the bit clear, 1 requires it
	 * set, and all conditions are joined with AND. Any other wanted value leaves a bare flags & n
	 * term, which SQL treats as true when the bit is set. Example: {{14, 0}, {10, 1}} gives WHERE
	 * flags & 16384 = 0 AND flags & 1024 = 1024;. An empty array returns every trip id.
	 */
	@Override
	public int[] getTripIdsByFlags(int[][] flag_value) {
		String where = "SELECT " + "_id" + " FROM " + "TRIP_DB4_TRIP_TABLE";
		for (int i = 0; i < flag_value.length; ++i) {
			where += (i == 0 ? " WHERE " : " AND ");
			where += "flags" + " & " + getFlag(flag_value[i][0]);
			if (flag_value[i][1] == 0) {
				where += " = 0";
			}
			else if (flag_value[i][1] == 1) {
				where += " = " + getFlag(flag_value[i][0]);
			}
		}
		where += ";";
		
		Cursor c = null;
		try {
			c = db.rawQuery(where, null);   
			// The array is sized from the row count before iterating, so the loop fills it
			// exactly.
			int[] result = new int[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				result[i] = c.getInt(0);
				++i;
			}
			return result;
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
	}
	
	/**
	 * Looks up the POI's stored file name and opens that file from the app's internal storage.
	 * Returns null when the POI does not exist or when opening the file throws. The caller owns
	 * the returned stream and must close it.
	 */
	@Override
	public InputStream getMedia(int poi_id) {
		String where = "SELECT " + "file_name" + " FROM " + "TRIP_DB4_POI_TABLE" + 
				" WHERE " + "_id" + " = " + poi_id;
		InputStream result = null;
		Cursor c = null;
		try {
			c = db.rawQuery(where, null);
			if (c.moveToFirst()) {
				try {					
					result = getFileFromInternalStorage(c.getString(0));
				}
				catch (Exception e) {
					Debug.debugWrite("SQLiteTM:: exception getting media: " + e);
					result = null;
				}
			}
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
		return result;
	}
	
	/**
	 * Delegates to insertOrUpdateThumbnail, which writes nothing if the POI row does not exist.
	 */
	@Override
	public void saveThumbnail(byte[] data, int id, int width, int height) {
		insertOrUpdateThumbnail(data, id, width, height);
	}

	/**
	 * Returns local ids of trips that need a sync pass. A trip qualifies when it is owned by the
	 * current user or one of the user's teams, has bit 11 clear, and meets one of these: bit 0
	 * clear, bit 14 set, the trip is dirty, or some child needs upload or deletion. A track counts
	 * only when marked to_delete, or when dirty and holding at least one point. POIs count when
	 * dirty, media-dirty or to_delete; routes count when dirty or to_delete.
	 */
	public int[] getTripsToSyncWithWeb() {

		int currentUserId = (int) ConfigurationManager.userId.get();
		ArrayList<Team> usersTeams = getTeamsForUser(currentUserId);
		StringBuilder teamIds = new StringBuilder();
		
		// The IN list is closed only when the user has teams. With no teams the query below omits
		// the team condition, so the unfinished builder is never used.
		teamIds.append("team_server_id" + " IN (");
		
		if(!usersTeams.isEmpty()) {
			boolean comma = false;
			for (Team team : usersTeams) {
				if(comma == true){
					teamIds.append(",");
				}
				else{
					comma = true;
				}
				teamIds.append(team.getServerId());
			}
			teamIds.append(")");
		}
		
		// Example with user 55 and teams 7 and 9: WHERE (owner_id=55 OR team_server_id IN (7,9))
		// AND trp.flags & 2048 = 0 AND (trp.flags & 1 = 0 OR trp.flags & 16384 = 16384 OR
		// trp.dirty_flags != 0 OR ...).
		String where = "SELECT trp." + "_id" + 
				" FROM " + "TRIP_DB4_TRIP_TABLE" + " AS trp" +
				" WHERE (" + "owner_id" + "=" + 
				currentUserId + (usersTeams.isEmpty()? "" : " OR " + teamIds.toString()) + ")" +
				" AND trp." + "flags" + 
				" & " + getFlag(11) + " = 0" +
				" AND (trp." + "flags" +
				" & " + getFlag(0) + " = 0" +
				" OR trp." + "flags" + 
				" & " + getFlag(14) + " = " +
				getFlag(14) + 
				" OR trp." + "dirty_flags" +
				" != 0" + 
				" OR trp." + "_id" + " IN (SELECT trk." +
				"trip_id" + " FROM " +
				"TRIP_DB4_TRACK_TABLE" + " AS trk" +
				" WHERE trk." + "to_delete" + 
				" = 1 OR (trk." +
				"dirty_flags" + 
				" != 0 AND EXISTS (SELECT * FROM " +
				"TRIP_DB4_TRACKPOINT_TABLE" + " AS trkpnt" +
				" WHERE trk." +
				"_id" + " = " +
				"trkpnt." + "track_id" + 
				")))" +
				" OR trp." + "_id" + " IN (SELECT p." +
				"trip_id" + " FROM " +
				"TRIP_DB4_POI_TABLE" + " AS p " +
				"WHERE p." + "dirty_flags" + 
				" != 0 OR p." + "to_delete" +
				" = 1 OR p." +	"dirty_flags_media" +
				" != 0)" +
				" OR trp." + "_id" + " IN (SELECT r." +
				"trip_id" + " FROM " +
				"TRIP_DB_ROUTE_TABLE" + " AS r " +
				"WHERE r." + "dirty_flags" +
				" != 0 OR r." + "to_delete" +
				" = 1)" +
				")";
		

		Cursor c = null;
		try {
			
			c = db.rawQuery(where, null);   
			int[] result = new int[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				result[i] = c.getInt(0);
				++i;
			}			
			return result;
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
	}	

	/**
	 * Same child tests as getTripsToSyncWithWeb, applied to one trip but without the owner, team,
	 * bit 11 and bit 14 conditions. True when bit 0 is clear, the trip is dirty, or a track, POI
	 * or route needs upload or deletion.
	 */
	public boolean isDirty(int trip_id) {
		String query = "SELECT trp._id FROM TRIP_DB4_TRIP_TABLE AS trp WHERE trp._id = " + trip_id
				+ " AND (trp.flags & " + getFlag(0) + " = 0 OR "
				+ "trp.dirty_flags != 0 OR "
				+ "trp._id IN (SELECT trk.trip_id "
				+ "FROM TRIP_DB4_TRACK_TABLE AS trk WHERE trk.to_delete = 1 OR (trk.dirty_flags "
						+ "!= 0 AND EXISTS (SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE "
								+ "AS trkpnt WHERE trk._id = trkpnt.track_id))"
									+ ") OR trp._id IN (SELECT p.trip_id "
											+ "FROM TRIP_DB4_POI_TABLE AS p WHERE p.dirty_flags != 0"
													+ " OR p.to_delete = 1 OR p.dirty_flags_media != 0)"
														+ " OR trp._id IN (SELECT r.trip_id FROM TRIP_DB_ROUTE_TABLE AS r WHERE r.dirty_flags != 0 OR r."
																+ "to_delete = 1))";
		int count = 0;
		Cursor c = null;
		try {
			c = db.rawQuery(query, null);
			count = c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return (count > 0);
	}

	/**
	 * Builds a readable report for the given local trip ids. Each block holds the trip's header
	 * values, then its POIs and tracks that pass the same dirty tests as isDirty. Blocks are
	 * numbered by position in the array, not by trip id. A trip id with no row still gets a block,
	 * just without the header line.
	 */
	public String getSyncLogForDirtyTrips(int[] dirtyTripIds) {
		// format: yyyy-MM-dd'T'HH:mm:ss.SSSZ
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		// Locale.US keeps the digits fixed whatever the device locale, and Z prints the zone
		// offset, for example +0100.
		StringBuilder sb = new StringBuilder().append("Trip Sync Log (").append(dateFormat.format(new Date(System.currentTimeMillis()))).append(")");
		for (int i = 0; i < dirtyTripIds.length; i++) {
			int id = dirtyTripIds[i];
			sb.append("\n\n\n --- Dirty Trip ").append(i).append(" ---\n\n");
			// --------------- Trip -----------------
			Cursor tripCursor = null;
			try {
				String query = "SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE _id = ?";
				tripCursor = db.rawQuery(query, new String[]{Integer.toString(id)});
				// Column indexes are looked up by name, so these reads do not depend on table
				// column order, unlike retrieveTrip.
				int tripSIdClmnIdx = tripCursor.getColumnIndex("server_id");
				int tripNameClmnIdx = tripCursor.getColumnIndex("name");
				int tripDirtyFlagClmnIdx = tripCursor.getColumnIndex("dirty_flags");
				int tripFlagClmnIdx = tripCursor.getColumnIndex("flags");
				int tripRevNumClmnIdx = tripCursor.getColumnIndex("revision_num");
				int tripTeamSIdClmnIdx = tripCursor.getColumnIndex("team_server_id");
				if (tripCursor.moveToFirst()) {
					sb.append(tripCursor.getString(tripNameClmnIdx))
					.append(" (id ").append(id)
					.append(" , sid ").append(tripCursor.getInt(tripSIdClmnIdx)).append(")")
					.append(" | DirtyFlag ").append(tripCursor.getInt(tripDirtyFlagClmnIdx))
					.append(" | Flag ").append(tripCursor.getInt(tripFlagClmnIdx))
					.append(" | RevNum ").append(tripCursor.getInt(tripRevNumClmnIdx))
					.append(" | TeamSId ").append(tripCursor.getInt(tripTeamSIdClmnIdx));
				}
			} finally {
				if (tripCursor != null) {
					tripCursor.close();
				}
			}
			// --------------- POIs -----------------
			Cursor poiCursor = null;
			try {
				String query = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id = ?"
						+ " AND (dirty_flags != 0 OR to_delete = 1 OR dirty_flags_media != 0)";
				poiCursor = db.rawQuery(query, new String[]{Integer.toString(id)});
				int idClmnIdx = poiCursor.getColumnIndex("_id");
				int sIdClmnIdx = poiCursor.getColumnIndex("server_id");
				int nameClmnIdx = poiCursor.getColumnIndex("name");
				int dirtyFlagClmnIdx = poiCursor.getColumnIndex("dirty_flags");
				int toDeleteClmnIdx = poiCursor.getColumnIndex("to_delete");
				int mediaDirtyFlagsClmnIdx = poiCursor.getColumnIndex("dirty_flags_media");
				int length = poiCursor.getCount();
				if (length > 0) {
					sb.append("\n\n\nDirty POIs:");
				}
				while (poiCursor.moveToNext()) {
					sb.append("\n").append(poiCursor.getString(nameClmnIdx))
					.append(" ( id ").append(poiCursor.getInt(idClmnIdx)).append(", sid ").append(poiCursor.getInt(sIdClmnIdx)).append(")")
					.append(" | DirtyFlag ").append(poiCursor.getInt(dirtyFlagClmnIdx))
					.append(" | ToDelete ").append(poiCursor.getInt(toDeleteClmnIdx))
					.append(" | MediaDirtyFlags ").append(poiCursor.getInt(mediaDirtyFlagsClmnIdx));
				}
			} finally {
				if (poiCursor != null) {
					poiCursor.close();
				}
			}
			// --------------- Tracks -----------------
			Cursor trackCursor = null;
			try {
				String query = "SELECT * FROM TRIP_DB4_TRACK_TABLE AS trk WHERE trip_id"
						+ " = ? AND (trk.to_delete = 1 OR (trk.dirty_flags != 0 AND EXISTS (SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE AS trkpnt"
						+ " WHERE trk._id = trkpnt.track_id)))";
				trackCursor = db.rawQuery(query, new String[]{Integer.toString(id)});
				int idClmnIdx = trackCursor.getColumnIndex("_id");
				int sIdClmnIdx = trackCursor.getColumnIndex("server_id");
				int nameClmnIdx = trackCursor.getColumnIndex("name");
				int dirtyFlagClmnIdx = trackCursor.getColumnIndex("dirty_flags");
				int toDeleteClmnIdx = trackCursor.getColumnIndex("to_delete");
				int lastSyncIdxClmnIdx = trackCursor.getColumnIndex("last_sync_index");
				int guidClmnIdx = trackCursor.getColumnIndex("guid_string");
				int length = trackCursor.getCount();
				if (length > 0) {
					sb.append("\n\n\nDirty Tracks:");
				}
				while (trackCursor.moveToNext()) {
					sb.append("\n").append(trackCursor.getString(nameClmnIdx))
					.append(" ( id ").append(trackCursor.getInt(idClmnIdx)).append(", sid ").append(trackCursor.getInt(sIdClmnIdx)).append(")")
					.append(" | DirtyFlag ").append(trackCursor.getInt(dirtyFlagClmnIdx))
					.append(" | ToDelete ").append(trackCursor.getInt(toDeleteClmnIdx))
					.append(" | LastSyncIdx ").append(trackCursor.getInt(lastSyncIdxClmnIdx));
					// The GUID is appended only when the column holds a value.
					if (!trackCursor.isNull(guidClmnIdx)) {
						sb.append(" | GUID ").append(trackCursor.getString(guidClmnIdx));
					}
				}
			} finally {
				if (trackCursor != null) {
					trackCursor.close();
				}
			}
			sb.append("\n\n --- END of Dirty Trip ").append(i).append(" ---");
		}
		return sb.toString();
	}


	/**
	 * Returns a String containing the contents of the stringArray
	 * @param stringArray Array of Strings
	 * @return String list from array
	 */
	public static String getStringForArray(String[] stringArray) {
		// Joins the strings with a comma and a space. null yields "null" and an empty array the
		// empty string. Example: {"a", "b"} gives "a, b".
		StringBuilder stringsBuilder = new StringBuilder("");
		if (stringArray != null) {
			boolean firstCommaSkipped = false;
			for (String string : stringArray) {
				if (firstCommaSkipped) {
					stringsBuilder.append(", ");
				} else {
					firstCommaSkipped = true;
				}
				stringsBuilder.append(string);
			}
		} else {
			stringsBuilder.append("null");
		}
		return stringsBuilder.toString();
	}

	/**
	 * Debug dump of every team row to the info log under tag STM.
	 */
	public void printTeamTable() {
		Log.i("STM", "************************************");
		Log.i("STM", "*             Team table           *");
		Log.i("STM", "************************************");
		Cursor c = null;
		try {
			String queryString = "SELECT * FROM TRIP_DB_TEAM_TABLE";
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				Log.i("STM", "Id: " + c.getInt(c.getColumnIndex("_id")) +
						" | sid: " + c.getInt(c.getColumnIndex("server_id")) +
						" | name: " + c.getString(c.getColumnIndex("name")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Debug dump of every team-to-user link row.
	 */
	public void printTeamUserTable() {
		String queryString = "SELECT * FROM TRIP_DB_TEAM_USER_TABLE";
		Log.i("STM", "************************************");
		Log.i("STM", "*             Team_User table      *");
		Log.i("STM", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				Log.i("STM", "Team Id: " + c.getInt(c.getColumnIndex("team_id")) +
						" | User Id: " + c.getInt(c.getColumnIndex("user_id")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Debug dump of every local user row.
	 */
	public void printUserTable() {
		String queryString = "SELECT * FROM TRIP_DB_USER_TABLE";
		Log.i("STM", "************************************");
		Log.i("STM", "*             User table           *");
		Log.i("STM", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				Log.i("STM", "Id: " + c.getInt(c.getColumnIndex("_id")) +
						" | sid: " + c.getInt(c.getColumnIndex("server_id")) +
						" | name: " + c.getString(c.getColumnIndex("name")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Debug dump of POI rows, limited to one trip when tripId is given. Values are read by column
	 * position: 1 trip id, 2 server id, 3 timestamp, 8 name, 9 desc, 15 file name, 21 to_delete,
	 * 22 dirty_flags, 23 dirty_flags_media. These positions match the column list of insertPoi,
	 * and the log tag embeds row id and server id.
	 */
	public void printPOIsTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB4_POI_TABLE" +
				(tripId != null ? " WHERE trip_id = " + tripId : "");
		Log.i("STM::PPT", "************************************");
		Log.i("STM::PPT", "*             POI table            *");
		Log.i("STM::PPT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(0);
				int sid = c.getInt(2);
				Log.i("STM::PPT_" + id + "|" + sid,
						"tripId: " + c.getInt(1) +
						" | dirtyFlags: " + c.getInt(22) +
						" | dirtyMediaFlags: " + c.getInt(23) +
						" | toDelete: " + c.getInt(21) +
						" | name: " + c.getString(8) +
						" | description: " + c.getString(9) +
						" | timeStamp: " + c.getLong(3) +
						" | filename: " + c.getString(15));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Mixes positional reads (1 flags, 3 owner, 5 name, 7 activity, 20 dirty_flags) with lookups
	 * by name. The positions follow the order retrieveTrip reads.
	 */
	public void printTripsTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB4_TRIP_TABLE" +
				(tripId != null ? " WHERE _id = " + tripId : "");
		Log.i("STM::PTT", "************************************");
		Log.i("STM::PTT", "*             Trip table            *");
		Log.i("STM::PTT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(0);
				int sid = c.getInt(2);
				Log.i("STM::PTT_" + id + "|" + sid,
						"flags: " + c.getInt(1) +
						" | ownerId: " + c.getInt(3) +
						" | owningTeamSid: " + c.getInt(c.getColumnIndex("team_server_id")) +
						" | dirtyFlags: " + c.getInt(20) +
						" | name: " + c.getString(5) +
						" | activity: " + c.getInt(7) +
						" | revNum: " + c.getInt(c.getColumnIndex("revision_num")) +
						" | timestamp: " + c.getInt(c.getColumnIndex("timestamp")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Runs one extra count query per track through getTrackPointsCount while its own cursor is
	 * still open.
	 */
	public void printTrackTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB4_TRACK_TABLE" +
				(tripId != null ? " WHERE trip_id = " + tripId : "");
		Log.i("STM::PTkT", "************************************");
		Log.i("STM::PTkT", "*             Track table           *");
		Log.i("STM::PTkT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int sid = c.getInt(c.getColumnIndex("server_id"));
				int pointsCount = getTrackPointsCount(id);
				Log.i("STM::PTkT_" + id + "|" + sid,
						"tripId: " + c.getInt(c.getColumnIndex("trip_id")) +
						" | dirtyFlags: " + c.getInt(c.getColumnIndex("dirty_flags")) +
						" | toDelete: " + c.getInt(c.getColumnIndex("to_delete")) +
						" | lastSyncIdx: " + c.getInt(c.getColumnIndex("last_sync_index")) +
						" | pointsCount: " + pointsCount +
						" | name: " + c.getString(c.getColumnIndex("name")) +
						" | type: " + c.getInt(c.getColumnIndex("type")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Counts by fetching every matching row and taking the cursor count. The track id is passed as
	 * a bound argument.
	 */
	public int getTrackPointsCount(int trackLocalId) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id = ?",
					new String[]{Integer.toString(trackLocalId)});
			return c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Debug dump of route rows, limited to one trip when tripId is given.
	 */
	public void printRouteTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB_ROUTE_TABLE" +
				(tripId != null ? " WHERE trip_id = " + tripId : "");
		Log.i("STM::PRT", "************************************");
		Log.i("STM::PRT", "*             Route table            *");
		Log.i("STM::PRT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int sid = c.getInt(c.getColumnIndex("server_id"));
				Log.i("STM::PRT_" + id + "|" + sid,
						"tripId: " + c.getInt(c.getColumnIndex("trip_id")) +
						" | dirtyFlags: " + c.getInt(c.getColumnIndex("dirty_flags")) +
						" | toDelete: " + c.getInt(c.getColumnIndex("to_delete")) +
						" | name: " + c.getString(c.getColumnIndex("name")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Debug dump of route point rows. Every numeric column, coordinates included, is read with
	 * getInt for the log line.
	 */
	public void printRoutePointTable(Integer routeId) {
		String queryString = "SELECT * FROM TRIP_DB_ROUTEPOINT_TABLE" +
				(routeId != null ? " WHERE route_id = " + routeId : "");
		Log.i("STM::PRPT", "************************************");
		Log.i("STM::PRPT", "*             Route Point table    *");
		Log.i("STM::PRPT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int sid = c.getInt(c.getColumnIndex("server_id"));
				Log.i("STM::PRPT_" + id + "|" + sid,
						"routeId: " + c.getInt(c.getColumnIndex("route_id")) +
						" | dirtyFlags: " + c.getInt(c.getColumnIndex("dirty_flags")) +
						" | toDelete: " + c.getInt(c.getColumnIndex("to_delete")) +
						" | name: " + c.getString(c.getColumnIndex("name")) +
						" | description: " + c.getString(c.getColumnIndex("desc")) +
						" | timestamp: " + c.getInt(c.getColumnIndex("timestamp")) +
						" | lat: " + c.getInt(c.getColumnIndex("latitude")) +
						" | lon: " + c.getInt(c.getColumnIndex("longitude")) +
						" | alt: " + c.getInt(c.getColumnIndex("altitude")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The blob is concatenated as a byte[], so the log shows the array reference rather than the
	 * thumbnail bytes.
	 */
	public void printThumbnailsTable() {
		Log.i("STM::PTT", "************************************");
		Log.i("STM::PTT", "*         Thumbnails table         *");
		Log.i("STM::PTT", "************************************");
		Cursor c = null;
		try {
			String queryString = "SELECT * FROM TRIP_DB_THUMBNAIL_TABLE";
			c = db.rawQuery(queryString, null);
			Log.i("STM::PTT", " cursor count: " + c.getCount());
			while (c.moveToNext()) {
				Log.i("STM::PPT", "id: " + c.getInt(0) +
						" | poi id: " + c.getInt(1) +
						" | width: " + c.getInt(2) +
						" | height: " + c.getInt(3) +
						" | Thumbnail bytes: " + c.getBlob(4));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Counts a trip's stored objects: non-deleted tracks, all points of those tracks, non-deleted
	 * POIs, non-deleted routes and the non-deleted points of those routes. Track and route ids are
	 * collected first and passed as ? arguments to the point queries. Example: 2 tracks with 100
	 * and 50 points, 3 POIs and 1 route with 4 points give 2 + 150 + 3 + 1 + 4 = 160.
	 */
	public int retrieveTripNestedObjCount(int tripId) {
		int tripNestedObjectsCount = 0;
		Cursor c = null;
		// --------------------- Tracks count -----------------------
		StringBuilder tracksIds = null;
		String[] tracksIdsArgs = null;
		int tracksCount = 0;
		try {
			String query = "SELECT _id FROM TRIP_DB4_TRACK_TABLE" +
					" WHERE trip_id = ?" + " AND to_delete = ?";
			c = db.rawQuery(query, new String[]{Integer.toString(tripId), Integer.toString(0)});
			tracksCount = c.getCount();
			// The placeholder list is built only when tracks exist. With none, tracksIds stays
			// null and the track point query below is skipped.
			if (tracksCount > 0) {
				tripNestedObjectsCount += tracksCount;
				tracksIds = new StringBuilder();
				tracksIdsArgs = new String[tracksCount];
				boolean first = true;
				int localTrackId = -1;
				int tracksIdsIdx = 0;
				while (c.moveToNext()) {
					if (first) {
						first = false;
					} else {
						tracksIds.append(",");
					}
					tracksIds.append("?");
					localTrackId = c.getInt(0);
					tracksIdsArgs[tracksIdsIdx] = Integer.toString(localTrackId);
					tracksIdsIdx++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
				// c is set back to null after each close, so a later finally block cannot close
				// the same cursor again if the next rawQuery throws before assigning.
				c = null;
			}
		}
		// --------------------- Trackpoints count -----------------------
		int tPointsCount;
		if (tracksIds != null) {
			try {
				String query = "SELECT _id FROM TRIP_DB4_TRACKPOINT_TABLE" +
						" WHERE track_id IN (" + tracksIds + ")";
				c = db.rawQuery(query, tracksIdsArgs);
				tPointsCount = c.getCount();
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
			tripNestedObjectsCount += tPointsCount;
		}
		// --------------------- POIs count -----------------------
		int poisCount;
		try {
			String query = "SELECT _id FROM TRIP_DB4_POI_TABLE" +
					" WHERE trip_id = ?" + " AND to_delete = ?";
			c = db.rawQuery(query, new String[]{Integer.toString(tripId), Integer.toString(0)});
			poisCount = c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		tripNestedObjectsCount += poisCount;
		// Reset here, outside the finally, because the POI block's finally does not clear the
		// variable.
		c = null;
		// --------------------- Routes count -----------------------
		StringBuilder routesIds = null;
		String[] routesIdsArgs = null;
		int routesCount = 0;
		try {
			String query = "SELECT _id FROM TRIP_DB_ROUTE_TABLE"
					+ " WHERE trip_id = ?" + " AND to_delete = ?";
			c = db.rawQuery(query, new String[]{Integer.toString(tripId), Integer.toString(0)});
			routesCount = c.getCount();
			if (routesCount > 0) {
				tripNestedObjectsCount += routesCount;
				routesIds = new StringBuilder();
				routesIdsArgs = new String[routesCount];
				boolean first = true;
				int localRouteId = -1;
				int routesIdsIdx = 0;
				while (c.moveToNext()) {
					if (first) {
						first = false;
					} else {
						routesIds.append(",");
					}
					routesIds.append("?");
					localRouteId = c.getInt(0);
					routesIdsArgs[routesIdsIdx] = Integer.toString(localRouteId);
					routesIdsIdx++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		// --------------------- RoutePoints count -----------------------
		int rPointsCount;
		// Unlike track points, route points are also filtered by to_delete = 0.
		if (routesIds != null) {
			try {
				String query = "SELECT _id FROM TRIP_DB_ROUTEPOINT_TABLE"
						+ " WHERE route_id IN (" + routesIds + ")"
						+ " AND to_delete = 0";
				c = db.rawQuery(query, routesIdsArgs);
				rPointsCount = c.getCount();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			tripNestedObjectsCount += rPointsCount;
		}
		return tripNestedObjectsCount;
	}

	/**
	 * Sets the owner and clears bit 12 of the stored flags in the same update. The flags are read
	 * first because ContentValues cannot express a bitwise update. If the trip row is missing, the
	 * update simply matches nothing.
	 */
	@Override
	public void setServerOwnerIdByTripId(int ownerServerId, int trip_id) {
		ContentValues newValues = new ContentValues();
		newValues.put("owner_id", Integer.valueOf(ownerServerId));
		// clear trip flag 12 together with the owner change
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT flags FROM TRIP_DB4_TRIP_TABLE WHERE _id = "
							+ trip_id, null);
			if(c.moveToFirst()){
				// Example: stored flags 4097 (bits 0 and 12 set) become 1.
				Flags tripFlags = new Flags(c.getInt(0));
				tripFlags.setFlag(12, false);
				newValues.put("flags", Integer.valueOf(tripFlags.getIntegerValue()));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		db.update("TRIP_DB4_TRIP_TABLE", newValues, "_id = " + trip_id, null);
	}

    /**
     * Gives every trip whose owner_id is NULL or -1 the given owner and clears bit 12, one update
     * per row. All updates run in one transaction, so if any of them throws, none is committed.
     */
    public void setServerOwnerIdForTripsNotOwnedByAnyone(int oid) {
        //assign every trip without an owner to the given owner and clear flag 12 on it
        db.beginTransaction();
        try {
            Cursor tripsCursor = null;
            try {
                tripsCursor = db.rawQuery("SELECT _id,flags FROM TRIP_DB4_TRIP_TABLE WHERE owner_id IS NULL OR owner_id = -1", null);
                while (tripsCursor.moveToNext()) {
                    //update owner id for each trip
                    ContentValues values = new ContentValues(2);
                    values.put("owner_id", oid);

                    Flags tempFlag = new Flags(tripsCursor.getInt(1));
                    tempFlag.setFlag(12, false);
                    values.put("flags", tempFlag.getIntegerValue());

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
        // Holds the trip's read lock for the whole insert so its fields and child lists are read
        // consistently. readLock returns a count that must be handed back to readUnlock.
        int readLocks = t.readLock();
        try {
            long trip_id;
            if (!t.isDeletedOnWeb()) {			//don't insert a trip that's flagged as deleted on web
                // insertTripLock guards the shared compiled statement. The child inserts called
                // below take their own statement locks while this one is held.
                synchronized (insertTripLock) {
                    // One transaction covers the trip row and all its POIs, tracks and routes. If
                    // any step throws, nothing of the trip is committed.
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
                        // 25 parameters in the column order of the statement above.
                        // update_timestamp, the last one, is the current time in milliseconds.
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
                        // Elevation values are converted to longs by
                        // Serialization.serializeDistance; retrieveTrip reverses this with
                        // deserializeDistance.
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

                        // executeInsert returns the new row id, or -1 when the insert failed.
                        trip_id = insertTrip.executeInsert();
                        insertTrip.clearBindings();

                        t.setId((int) trip_id);
                        // Only a real row id sets the index id and marks the trip as saved.
                        if (trip_id != -1) {
                            t.setIndexId((int) trip_id);				//ID is the same as index ID in SQL db
                            t.onSavedToLocalStorage();
                        }

                        // Children are inserted in list order, POIs first, then tracks, then
                        // routes, each with the new trip row id. Their result codes are not
                        // checked here.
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
                    Debug.debugWrite("SQLTM:: Trip with id " + t.getId() + " - sid " + t.getServerId() + " has been inserted to DB");
                }
            } else {
                Debug.debugWrite("SQLTM:: Trip w/ id " + t.getId() + " - sid " + t.getServerId() + "was deleted on web and will not be inserted to local db");
            }
        } finally {
            t.readUnlock(readLocks);
        }
    }

    /**
     * Writes a trip that already has a row; a trip deleted on the server is removed locally
     * instead. Otherwise only the fields reported by needsSaving* go into the update, plus
     * update_timestamp. Unless onlyUpdateMeta is set, every child is also inserted or updated. The
     * whole write is one transaction, and listeners are notified afterwards only if something
     * actually changed.
     */
    public final void updateTrip(Trip t, boolean onlyUpdateMeta) {
        int readLocks = t.readLock();
        try {
            if (t.isDeletedOnWeb()) {		//should delete this trip
                deleteTrip(t.getId());
                Debug.debugWrite("SQLTM:: Trip w/ id " + t.getId() + " - sid " + t.getServerId() + "was deleted on web and from local db");
            } else {
                // updateNeeded records whether the trip row or any child was written. The
                // timestamp is taken once, so the row and the notification carry the same value.
                boolean updateNeeded = false;
                long updatedTimeStamp = System.currentTimeMillis();

                db.beginTransaction();
                try {
                    if (t.needsSavingToLocalStorage()) {
                        // 30 is only an initial capacity hint for the ContentValues map.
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

                        // Added whenever any trip field is saved, so retrieveTrip can tell from
                        // the stored value that the row changed.
                        values.put("update_timestamp", updatedTimeStamp);

                        // Zero updated rows means the row is gone; the trip then stays marked as
                        // not saved.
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
                        // Iterator.remove drops a child that was deleted on the server from the
                        // live list during the loop itself.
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

                        // Children already marked for deletion live in separate lists and are
                        // written too, so their to_delete state reaches the database.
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

                    // Committed before notifying, so listeners that reload the trip see the new
                    // rows.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                Debug.debugWrite("SQLTM:: Trip with id " + t.getId() + " - sid " + t.getServerId() + " has been updated in DB");
                // When the trip row itself was written, the in-memory timestamp now equals the
                // stored one, which is what retrieveTrip compares before reloading.
                if (updateNeeded) {
                    t.setUpdateTimestamp(updatedTimeStamp);
                    notifyTripUpdate(t.getId(), updatedTimeStamp, onlyUpdateMeta);
                }
            }
        } finally {
            t.readUnlock(readLocks);
        }
    }

    /**
     * -1 is stored as NULL; retrieveTrip turns a NULL team back into -1 when reading.
     */
    public void updateTeamServerIdForTrip(int teamId, int tripId) {
        ContentValues teamServerIdCV = new ContentValues(1);
        if (teamId != -1) {
            teamServerIdCV.put("team_server_id", teamId);
        } else {
            teamServerIdCV.putNull("team_server_id");
        }

        db.update("TRIP_DB4_TRIP_TABLE", teamServerIdCV, "_id = ?", new String[]{Integer.toString(tripId)});
    }

    /**
     * Adds update_timestamp to the caller's ContentValues, so the caller's object is changed too,
     * then writes and notifies with onlyMeta true. The notification is sent without checking that
     * a row matched.
     */
    public final void updateTripMetadata(int trip_id, ContentValues values) {
        long updatedTS = System.currentTimeMillis();

        values.put("update_timestamp", updatedTS);

        db.update("TRIP_DB4_TRIP_TABLE", values, "_id = " + trip_id, null);
        notifyTripUpdate(trip_id, updatedTS, true);
    }

    /**
     * Notifies only when a row changed, so an unknown trip id produces neither a log line nor a
     * notification.
     */
    public final void updateTripRevisionNum(int trip_id, int newRevNum) {
        ContentValues values = new ContentValues(1);
        values.put("revision_num", newRevNum);
        if (db.update("TRIP_DB4_TRIP_TABLE", values, "_id = " + trip_id, null) > 0) {
            Debug.debugWrite("SQLTM:: Revision num " + newRevNum + " has been updated for trip w/ id " + trip_id);
            notifyTripRevisionChange(trip_id, newRevNum);
        }
    }

    //returns 1 if the trip is not found
    private final int getTripRevisionNum(int trip_id) {
        // saveTrip uses this to carry the revision over when a local copy of a server trip is
        // replaced.
        Cursor c = null;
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

    /**
     * Notifies listeners with false as the second argument, and only when a row was actually
     * deleted. updateLocalTripsGivenAllServerTrips passes true for its own deletions.
     */
    @Override
    public final void deleteTrip(int trip_id) {
        int rowsDeleted = db.delete("TRIP_DB4_TRIP_TABLE", "_id = " + trip_id, null);
        if (rowsDeleted > 0) {
            notifyTripDeletion(trip_id, false);
        }
    }


    /**
     * Inserts a route into the local storage and recurses to insert its route points
     *
     * @param route The route to insert
     * @param tripId The id of the trip that this route is part of
     * @return 3 if inserted, 2 if the route was deleted on the web, 0 on failure
     */
    public int insertRoute(Route route, long tripId) {
        // Returns 2 without touching the database for a route deleted on the server. Unlike
        // insertPoi and insertTrack, no duplicate server id check is made before inserting.
        int result = 0;

        if (!route.isDeletedOnWeb()) {
            synchronized (this.insertRouteLock) {
                if (this.insertRoute == null) {
                    this.insertRoute = this.db
                        .compileStatement("INSERT INTO TRIP_DB_ROUTE_TABLE ( _id,trip_id,name,desc,to_delete,server_id,dirty_flags) VALUES (?, ?, ?, ?, ?,  ?, ?);");
                }

                int bindingPos = 1;
                this.insertRoute.bindNull(bindingPos++); // _id
                this.insertRoute.bindLong(bindingPos++, tripId);
                if (route.getName() != null) {
                    this.insertRoute.bindString(bindingPos++, route.getName());
                } else {
                    this.insertRoute.bindNull(bindingPos++);
                }
                if (route.getDescription() != null) {
                    this.insertRoute.bindString(bindingPos++,
                        route.getDescription());
                } else {
                    this.insertRoute.bindNull(bindingPos++);
                }
                this.insertRoute.bindLong(bindingPos++, route.isToDelete() ? 1
                    : 0);
                // A route not on the server stores NULL rather than -1 in server_id. NULL never
                // satisfies NOT IN, so updateDBGivenRoutesFoundOnServer never selects such routes.
                if (route.getServerId() != -1) {
                    this.insertRoute.bindLong(bindingPos++, route
                        .getServerId());
                } else {
                    this.insertRoute.bindNull(bindingPos++);
                }
                this.insertRoute.bindLong(bindingPos++, route
                    .getSyncDirtyFlags());

                long routeId = this.insertRoute.executeInsert();
                this.insertRoute.clearBindings();

                // Route points are inserted only after the route has a row id to reference. Both
                // the visible and the to-delete points are written, and insertRoutePointLock is
                // taken while insertRouteLock is held.
                if (routeId != -1) {
                    route.setId((int) routeId);
                    route.onSavedToLocalStorage();

                    Vector<RoutePoint> points = route.getRoutePoints();
                    int count = points.size();
                    for (int i = 0; i < count; i++) {
                        RoutePoint point = points.get(i);
                        this.insertRoutePoint(point, routeId);
                    }

                    points = route.getToDeleteRoutePoints();
                    count = points.size();
                    for (int i = 0; i < count; i++) {
                        RoutePoint point = points.get(i);
                        this.insertRoutePoint(point, routeId);
                    }

                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                        + " - sid " + route.getServerId()
                        + " has been inserted to DB for trip " + tripId);

                    // 3 is returned whatever the individual point inserts returned.
                    result = 3;
                } else {
                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                        + " - sid " + route.getServerId()
                        + " could NOT be inserted to DB for trip " + tripId);
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                + " - sid " + route.getServerId()
                + "was deleted and won't be inserted to db");

            result = 2;
        }

        return result;
    }

    /**
     * Updates a route in the local storage and recurses to update
     * its route points if necessary
     *
     * @param route The route to update
     * @return 1 if something was written, 2 if the route was deleted on the web, 0 otherwise
     */
    public int updateRoute(Route route) {
        int result = 0;
        // Holds the route's read lock throughout; the value readLock returns is handed back to
        // readUnlock.
        int readHolds = route.readLock();
        try {
            if (route.isDeletedOnWeb()) {
                // No use inserting/updating the route if it was deleted
                this.deleteRoute(route.getId());

                result = 2;

                Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                    + " - sid " + route.getServerId()
                    + "was deleted on web and from local db");
            } else {
                boolean failure = false;
                boolean successfullySaved = false;

                // failure is set only when a changed route row could not be updated (zero rows
                // matched). In that case the points are not touched.
                if (route.needsSavingToLocalStorage()) {
                    ContentValues values = new ContentValues(30);

                    if (route.needsSavingServerId()) {
                        values.put("server_id",
                            route.getServerId());
                    }

                    if (route.needsSavingName()) {
                        if (route.getName() != null) {
                            values.put("name",
                                route.getName());
                        } else {
                            values.putNull("name");
                        }
                    }

                    if (route.needsSavingDescription()) {
                        if (route.getDescription() != null) {
                            values.put("desc",
                                route.getDescription());
                        } else {
                            values.putNull("desc");
                        }
                    }

                    if (route.needsSavingToDeleteFlag()) {
                        values.put("to_delete",
                            route.isToDelete() ? 1 : 0);
                    }

                    if (route.needsSavingSyncDirtyFlags()) {
                        values.put("dirty_flags",
                            route.getSyncDirtyFlags());
                    }

                    int affectedCount = this.db.update("TRIP_DB_ROUTE_TABLE", values,
                        "_id = ?",
                        new String[] { Integer.toString(route.getId()) });

                    if (affectedCount > 0) {
                        successfullySaved = true;
                        route.onSavedToLocalStorage();
                    } else {
                        failure = true;
                    }
                }

                if (!failure) {
                    boolean wroteSomething = false;

                    // Points are inserted or updated the same way as the trip's children. A point
                    // reported as deleted on the server (result 2) is removed from its list, and
                    // any non-zero result counts as a write.
                    Vector<RoutePoint> points = route.getRoutePoints();
                    Iterator<RoutePoint> iterator = points.iterator();
                    while (iterator.hasNext()) {
                        RoutePoint routePoint = iterator.next();
                        if (routePoint.getId() == -1) {
                            int ret = this.insertRoutePoint(routePoint, route.getId());
                            if (ret == 2) {
                                iterator.remove();
                            }
                            // Equivalent to wroteSomething |= ret != 0.
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        } else {
                            int ret = this.updateRoutePoint(routePoint);
                            if (ret == 2) {
                                iterator.remove();
                            }
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        }
                    }

                    points = route.getToDeleteRoutePoints();
                    iterator = points.iterator();
                    while (iterator.hasNext()) {
                        RoutePoint routePoint = iterator.next();
                        if (routePoint.getId() == -1) {
                            int ret = this.insertRoutePoint(routePoint, route.getId());
                            if (ret == 2) {
                                iterator.remove();
                            }
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        } else {
                            int ret = this.updateRoutePoint(routePoint);
                            if (ret == 2) {
                                iterator.remove();
                            }
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        }
                    }

                    if (wroteSomething) {
                        successfullySaved = true;
                    }

                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                        + " - sid " + route.getServerId()
                        + " has been updated in DB");
                }

                // The result is 1 when the route row or any point was written, so a change to a
                // single point is enough for updateTrip to announce the trip.
                if (successfullySaved) {
                    result = 1;
                }
            }
        } finally {
            route.readUnlock(readHolds);
        }

        return result;
    }


    /**
     * Deletes a route from the local storage, does NOT recurse to delete
     * its route points as well.
     *
     * @param routeId The id of the route to delete
     */
    public final void deleteRoute(int routeId) {
        // Only the route row is deleted; its point rows are left as they are, as the doc comment
        // states.
        this.db.delete("TRIP_DB_ROUTE_TABLE",
            "_id = " + routeId, null);
    }

    /**
     * Refreshes the local route data for a trip
     *
     * @param trip The trip object to refresh routes for
     * @param includeToDelete Whether to also load routes that were marked for deletion
     */
    private final void inflateRoute(Trip trip,
                                    boolean includeToDelete) {
        // Refreshes the trip's routes without replacing objects already present. All routes are
        // marked invalid; each row found either re-validates and overwrites its existing route
        // under that route's write lock, or creates a new one. Routes still invalid at the end are
        // removed. Columns are read by position: 0 _id, 1 trip_id, 2 dirty_flags, 3 to_delete, 4
        // name, 5 desc, 6 server_id.
        trip.invalidateRoutes();

        Cursor cursor;
        String query = "SELECT * FROM TRIP_DB_ROUTE_TABLE"
            + " WHERE trip_id"
            + " = " + trip.getId();

        // With includeToDelete false, routes pending deletion are not returned, stay invalid and
        // are removed from the trip.
        if (!includeToDelete) {
            query += " AND to_delete"
                + " = 0";
        }

        cursor = this.db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            int index = 0;

            int routeId = cursor.getInt(index++);
            Route route = trip.findRouteWithId(routeId);
            boolean newRoute = false;

            if (route == null) {
                route = new Route();
                route.setId(routeId);
                newRoute = true;
            } else {
                route.writeLock();
                route.setValid(true);
            }

            try {
                index++; // trip_id
                route.setSyncDirtyFlags(cursor.getInt(index++));
                route.setToDelete(cursor.getInt(index++) == 1);
                route.setName(cursor.getString(index++));
                route.setDescription(cursor.getString(index++));

                // A NULL server id, which insertRoute stores for routes not on the server, leaves
                // the route's current server id unchanged.
                if (!cursor.isNull(index)) {
                    route.setServerId(cursor.getInt(index++));
                } else {
                    index++;
                }

                // Points are refreshed while the route's write lock is held, using the same rule
                // for deleted points.
                this.inflateRoutePoint(route, includeToDelete);

                route.resetLastProcessedPointIdx();
                route.onInflatedFromLocalStorage();

                // Only new objects are added to a list; an existing route stays in whichever list
                // it was already in.
                if (newRoute) {
                    if (!route.isToDelete()) {
                        trip.addRoute(route);
                    } else {
                        trip.addToDeleteRoute(route);
                    }
                }
            } finally {
                if (!newRoute) {
                    route.writeUnlock();
                }
            }
        }

        cursor.close();
        trip.removeInvalidRoutes();
    }


    /**
     * Inserts a route point into the local storage
     *
     * @param point The route point to insert
     * @param routeId The id of the route that this point is part of
     * @return 3 if inserted, 2 if the point was deleted on the web, 0 on failure
     */
    public int insertRoutePoint(RoutePoint point,
                                long routeId) {
        // Returns 2 without touching the database for a point deleted on the server. The statement
        // has 13 parameters, bound in the order of its column list.
        int result = 0;

        if (!point.isDeletedOnWeb()) {
            synchronized (this.insertRoutePointLock) {
                if (this.insertRoutePoint == null) {
                    this.insertRoutePoint = this.db
                        .compileStatement("INSERT INTO TRIP_DB_ROUTEPOINT_TABLE ( _id,route_id,server_id,dirty_flags,to_delete,timestamp,latitude,longitude,altitude,name,desc,mode,accuracy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                }

                int bindingPos = 1;
                this.insertRoutePoint.bindNull(bindingPos++); // _id
                this.insertRoutePoint.bindLong(bindingPos++, routeId);
                // Server id -1 is stored as NULL, the same as for routes.
                if (point.getServerId() != -1) {
                    this.insertRoutePoint.bindLong(bindingPos++, point.getServerId());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }
                this.insertRoutePoint.bindLong(bindingPos++, point.getSyncDirtyFlags());
                this.insertRoutePoint.bindLong(bindingPos++, point.isToDelete() ? 1 : 0);
                this.insertRoutePoint.bindLong(bindingPos++, point.getTimestamp());
                this.insertRoutePoint.bindDouble(bindingPos++, point.getLatitude());
                this.insertRoutePoint.bindDouble(bindingPos++, point.getLongitude());

                // Altitude is stored as the serialized long, or NULL when unavailable.
                // inflateRoutePoint restores it only when the column is not NULL.
                if (point.isAltitudeAvailable()) {
                    this.insertRoutePoint.bindLong(bindingPos++, Serialization.serializeDistance(point
                        .getAltitude()));
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                if (point.getName() != null) {
                    this.insertRoutePoint.bindString(bindingPos++, point.getName());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                if (point.getDescription() != null) {
                    this.insertRoutePoint.bindString(bindingPos++, point.getDescription());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                // Mode and accuracy come from the precision location together. Without one, both
                // are NULL, which inflateRoutePoint reads as having no precision location.
                if (point.getPrecisionLocation() != null) {
                    this.insertRoutePoint.bindLong(bindingPos++,
                        point.getPrecisionLocation().getMode());
                    this.insertRoutePoint.bindDouble(bindingPos++, point
                        .getPrecisionLocation().getAccuracy());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                long pointId = this.insertRoutePoint.executeInsert();
                this.insertRoutePoint.clearBindings();

                if (pointId != -1) {
                    point.setId((int) pointId);
                    point.onSavedToLocalStorage();

                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                        + " - sid " + point.getServerId()
                        + " has been inserted to DB for route " + routeId);

                    result = 3;
                } else {
                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                        + " - sid " + point.getServerId()
                        + " could NOT be inserted to DB for route " + routeId);
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                + " - sid " + point.getServerId()
                + "was deleted on web and won't be inserted to db");

            result = 2;
        }

        return result;
    }


    /**
     * Updates a route point in the local storage
     *
     * @param point The route point to update
     * @return 1 if updated, 2 if the point was deleted on the web, 0 otherwise
     */
    public int updateRoutePoint(RoutePoint point) {
        // Returns 2 after deleting a point that was deleted on the server, 1 after a successful
        // update, and 0 otherwise.
        int result = 0;
        int readHolds = point.readLock();
        try {
            if (point.isDeletedOnWeb()) {
                // No use inserting/updating the route point if it was deleted
                this.deleteRoutePoint(point.getId());

                Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                    + " - sid " + point.getServerId()
                    + "was deleted on web and from local db");

                result = 2;
            } else {
                boolean successfullySaved = false;
                // Only fields reported as changed are written. The precision location's mode and
                // accuracy are not part of this update.
                if (point.needsSavingToLocalStorage()) {
                    ContentValues values = new ContentValues(30);

                    if (point.needsSavingServerId()) {
                        values.put("server_id",
                            point.getServerId());
                    }

                    if (point.needsSavingSyncDirtyFlags()) {
                        values.put("dirty_flags",
                            point.getSyncDirtyFlags());
                    }

                    if (point.needsSavingToDeleteFlag()) {
                        values.put("to_delete",
                            point.isToDelete() ? 1 : 0);
                    }

                    if (point.needsSavingTimestamp()) {
                        values.put("timestamp",
                            point.getTimestamp());
                    }

                    if (point.needsSavingLatitude()) {
                        values.put("latitude",
                            point.getLatitude());
                    }

                    if (point.needsSavingLongitude()) {
                        values.put("longitude",
                            point.getLongitude());
                    }

                    if (point.needsSavingAltitude()) {
                        if (point.isAltitudeAvailable()) {
                            values.put("altitude",
                                Serialization.serializeDistance(point.getAltitude()));
                        } else {
                            values.putNull("altitude");
                        }
                    }

                    if (point.needsSavingName()) {
                        if (point.getName() != null) {
                            values.put("name",
                                point.getName());
                        } else {
                            values.putNull("name");
                        }
                    }

                    if (point.needsSavingDescription()) {
                        if (point.getDescription() != null) {
                            values.put("desc",
                                point.getDescription());
                        } else {
                            values.putNull("desc");
                        }
                    }


                    int affectedCount = this.db.update("TRIP_DB_ROUTEPOINT_TABLE",
                        values,
                        "_id = ?",
                        new String[] { Integer.toString(point.getId()) });

                    // The point is marked saved only when a row matched; otherwise it stays
                    // unsaved and the result is 0.
                    if (affectedCount > 0) {
                        successfullySaved = true;
                        point.onSavedToLocalStorage();

                        Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                            + " - sid " + point.getServerId()
                            + " has been updated in DB");
                    }
                }

                if (successfullySaved) {
                    result = 1;
                }
            }
        } finally {
            point.readUnlock(readHolds);
        }

        return result;
    }


    /**
     * Deletes a route point from the local storage.
     *
     * @param pointId The id of the route point to delete
     */
    public final void deleteRoutePoint(int pointId) {
        this.db.delete("TRIP_DB_ROUTEPOINT_TABLE",
            "_id = " + pointId, null);
    }


    /**
     * Refreshes the local route point data for a route
     *
     * @param route The route to refresh points for
     * @param includeToDelete Whether to also load points that were marked for deletion
     */
    private final void inflateRoutePoint(Route route,
                                         boolean includeToDelete) {
        // Same invalidate, refresh and remove-invalid scheme as inflateRoute, applied to one
        // route's points. Columns by position: 0 _id, 1 route_id, 2 server_id, 3 dirty_flags, 4
        // to_delete, 5 timestamp, 6 latitude, 7 longitude, 8 altitude, 9 name, 10 desc, 11 mode,
        // 12 accuracy.
        route.invalidateRoutePoints();

        Cursor cursor;
        String query = "SELECT * FROM TRIP_DB_ROUTEPOINT_TABLE"
            + " WHERE route_id"
            + " = " + route.getId();

        if (!includeToDelete) {
            query += " AND to_delete"
                + " = 0";
        }

        cursor = this.db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            int i = 0;

            int pointId = cursor.getInt(i++);
            RoutePoint point = route.findRoutePointWithId(pointId);
            boolean newRoutePoint = false;

            if (point == null) {
                point = new RoutePoint();
                point.setId(pointId);
                newRoutePoint = true;
            } else {
                point.writeLock();
                point.setValid(true);
            }

            try {
                i++; // route_id

                if (!cursor.isNull(i)) {
                    point.setServerId(cursor.getInt(i++));
                } else {
                    i++;
                }

                point.setSyncDirtyFlags(cursor.getInt(i++));
                point.setToDelete(cursor.getInt(i++) == 1);

                point.setTimestamp(cursor.getLong(i++));
                point.setLatitude(cursor.getDouble(i++));
                point.setLongitude(cursor.getDouble(i++));

                if (!cursor.isNull(i)) {
                    point.setAltitude((float) Serialization.deserializeDistance(cursor
                        .getInt(i++)));
                } else {
                    i++;
                }

                point.setName(cursor.getString(i++));
                point.setDescription(cursor.getString(i++));

                // A non-NULL mode means a precision location was stored. Accuracy may still be
                // NULL, in which case it becomes NaN, and the location counts as synced when the
                // point has no dirty bits.
                boolean hasPrecLoc = !cursor.isNull(i);
                if (hasPrecLoc) {
                    int mode = cursor.getInt(i++);
                    boolean hasAccuracy = !cursor.isNull(i);
                    PrecisionLocation precLoc = new PrecisionLocation(point
                        .getLatitude(), point.getLongitude(), mode,
                        hasAccuracy ? cursor.getDouble(i++)
                            : Double.NaN,
                        point.getSyncDirtyFlags() == 0);
                    point.setPrecisionLocation(precLoc);
                }

                point.onInflatedFromLocalStorage();

                if (newRoutePoint) {
                    if (!point.isToDelete()) {
                        route.addRoutePoint(point);
                    } else {
                        route.addToDeleteRoutePoint(point);
                    }
                }
            } finally {
                if (!newRoutePoint) {
                    point.writeUnlock();
                }
            }
        }

        cursor.close();
        route.removeInvalidRoutePoints();
    }

    //This method inserts the current poi into the database.
	public final int insertPoi(final PointOfInterest currPOI, final long tripId)
	{
	    // Returns 2 for a POI deleted on the server, without touching the database. Returns 3
	    // after a successful insert. Returns 0 when the insert failed or the trip already has a
	    // row with this server id; in the latter case the POI keeps id -1.
	    int return_val = 0;
	    
	    ////////////////////////////////////////////////////////////////////////
	    //Check removal of POI instead of insertion
	    if (currPOI.isDeletedOnWeb())
	    {
	    	//POI has been deleted at the server.  We should not insert this POI
	    	//into local DB.
	    	return_val = 2; //DeletedOnWeb;
	        Debug.debugWrite("SQLTM:: POI w/ id " + currPOI.getId() 
	        		+ " - sid " + currPOI.getServerId() 
	        		+ "was deleted and will not be inserted to db");
	        return return_val;
	    }
	    
	    ////////////////////////////////////////////////////////////////////////
	    //Check insertion of POI
	    synchronized (insertPOILock)
	    {
			// Compiled on first use inside the lock. It has 28 parameters in the order of the
			// column list, and each call binds or skips exactly that many.
			if (insertPOI == null)
			insertPOI = db.compileStatement
			("INSERT INTO "	+ "TRIP_DB4_POI_TABLE" +	" ( "
				+	"_id"
				+	"," + "trip_id"
				+	"," + "server_id"
				+	"," + "timestamp"
				+	"," + "latitude"
				+	"," + "longitude"
				+	"," + "altitude"
				+	"," + "order_in_trip"
				+	"," + "name"
				+	"," + "desc"
				+	"," + "server_media_id"
				+	"," + "author"
				+	"," + "type"
                +   "," + "content_type"
				+	"," + "copyright"
				+	"," + "file_name"
				+	"," + "size"
				+	"," + "youtube_id"
				+   "," + "has_media"
                +   "," + "poi_type"
                +   "," + "subtype"
				+	"," + "to_delete"
				+	"," + "dirty_flags"
				+	"," + "dirty_flags_media"
				+	"," + "flags"
				+	"," + "mode"
				+	"," + "accuracy"
				+	"," + "guid_string"
				+ ") " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
				+ "  ?, ?, ?, ?, ?, ?, ?, ?);");
	        
	        // Duplicate guard: a POI from the server is inserted only if this trip has no row with
	        // its server id yet. A local-only POI (server id -1) is always inserted.
	        if (currPOI.getServerId() == -1 
	        		|| !isSameServerIDPresent(tripId, currPOI.getServerId(), "TRIP_DB4_POI_TABLE"))
	        {
	        	Debug.debugWrite("SQLTM:: POI w/ " 
	        			+ " Insert POI called! ");
	        	
	        	//Insert to local DB
		        int i = 1; //init bind at 1
		        insertPOI.bindNull(i++);  //this is id, SQLite will autoincrement
		        insertPOI.bindLong(i++, tripId);
		        // Unlike routes, a POI stores -1 rather than NULL when it has no server id. The
		        // sync queries' NOT IN (..., -1) lists therefore exclude it explicitly.
		        insertPOI.bindLong(i++, currPOI.getServerId()); 
		        insertPOI.bindLong(i++, currPOI.getTimestamp()); //TIME
		        insertPOI.bindDouble(i++, currPOI.getLatitude()); //LAT
		        insertPOI.bindDouble(i++, currPOI.getLongitude()); //LON
		        
		        if (currPOI.isAltitudeAvailable())
		        {
		            insertPOI.bindLong(i++, Serialization.serializeDistance(currPOI.getAltitude())); //ALT
		        }
		        else
		        {
		            insertPOI.bindNull(i++);
		        }
		
		        insertPOI.bindLong(i++, currPOI.getOrderInTrip()); //orderInTrip
		        
		        String name = currPOI.getName();
		        if (name != null)
		        {
		        	insertPOI.bindString(i++, name); //name
		        }
		        else
		        {
		        	insertPOI.bindNull(i++);
		        }
		        
		        String desc = currPOI.getDescription();
		        if (desc != null)
		        {
		        	insertPOI.bindString(i++, desc);
		        }
		        else
		        {
		        	insertPOI.bindNull(i++);
		        }
		           
		        //Bind media
		        Media currMedia = currPOI.getMedia();
		         
		        if (currMedia != null)
		        {
		        	insertPOI.bindLong(i++, currMedia.getServerId());
		            String author = currMedia.getAuthor();         
		            if (author != null)
		            {
		            	insertPOI.bindString(i++, author);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            String type = currMedia.getType();
		            if (type != null)
		            {
		            	insertPOI.bindString(i++, type);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            
                    String content_type = currMedia.getContentType();
                    if (content_type != null)
                    {
                        insertPOI.bindString(i++, content_type);
                    }
                    else
                    {
                        insertPOI.bindNull(i++);
                    }
                    
		            String copyright = currMedia.getCopyright();
		            if (copyright != null)
		            {
		            	insertPOI.bindString(i++, copyright);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            String fileName = currMedia.getFilename();
		            if (fileName != null)
		            {
		            	insertPOI.bindString(i++, fileName);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            insertPOI.bindLong(i++, currMedia.getSize()); //media size
		            String youtube_id = currMedia.getYouTubeMediaID();
		            if (youtube_id != null)
		            {
		            	insertPOI.bindString(i++, youtube_id);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            // has_media is 1 in this branch and 0 in the branch below. Both branches bind
		            // the same nine positions, so the later parameters stay aligned.
		            insertPOI.bindLong(i++, 1); //has media
		        }
		        else
		        {
		        	//no media
		        	insertPOI.bindLong(i++, -1);
		        	insertPOI.bindNull(i++);
		        	insertPOI.bindNull(i++);
		        	insertPOI.bindNull(i++);
		        	insertPOI.bindNull(i++);
                    insertPOI.bindNull(i++); //file name
		           
		            insertPOI.bindLong(i++, 0); //media size
		           
		            insertPOI.bindNull(i++);
		            insertPOI.bindLong(i++, 0); //no media
		        }
		        
		        insertPOI.bindLong(i++, currPOI.getType()); //POI type
		        insertPOI.bindLong(i++, currPOI.getSubType()); //POI subtype
		        insertPOI.bindLong(i++, (currPOI.isToDelete() ? 1 : 0)); //POI toDelete flag
		        insertPOI.bindLong(i++, currPOI.getSyncDirtyFlags()); //POI sync dirty flags
		        
		        // The media's own dirty bits go to dirty_flags_media; a POI without media stores 0
		        // there.
		        if (currMedia != null)
		        {
		        	insertPOI.bindLong(i++, currMedia.getSyncDirtyFlags());
		        }
		        else
		        {
		        	insertPOI.bindLong(i++, 0);
		        }
		        
		        insertPOI.bindLong(i++, currPOI.getFlags());	   
		        
		        //Precision Location
		        final PrecisionLocation pl = currPOI.getPrecisionLocation();
		        // Without a precision location the mode parameter is skipped instead of bound.
		        // Because the previous call ended with clearBindings, SQLite treats it as NULL.
		        if(pl != null)
		        {
		            insertPOI.bindLong(i++, pl.getMode());
		        }
		        else
		        {
		        	i++;
		        }
		        
		        // Accuracy is bound only when the location reports one; otherwise it is NULL,
		        // which inflatePOIs turns into NaN.
		        if(currPOI.getPrecisionLocation() != null && currPOI.getPrecisionLocation().hasAccuracy())
		        {
		            insertPOI.bindDouble(i++, currPOI.getPrecisionLocation().getAccuracy());
		        }
		        else
		        {
		        	insertPOI.bindNull(i++); //acc 			
		        }
		        
		        final String guidVal = currPOI.getGUIDString();
                if (guidVal != null)
                {
                	insertPOI.bindString(i++, guidVal); //guid
                }
                else
                {
                   	insertPOI.bindNull(i++);
                }
		        
			    // The row id from executeInsert, or -1 on failure, becomes the POI id. The media
			    // is marked saved together with the POI.
			    currPOI.setId((int)insertPOI.executeInsert());
			    insertPOI.clearBindings();
			    
			    if (currPOI.getId() != -1)
			    {
			        currPOI.onSavedToLocalStorage();
			        if (currMedia != null)
			        {
			        	currMedia.onSavedToLocalStorage();
			        }
			        return_val = 3; //inserted
			        Debug.debugWrite("SQLTM:: POI w/ id " + currPOI.getId() + " - sid " 
		        		+ currPOI.getServerId() 
		        		+ " has been inserted to DB for trip " + tripId);
			    }
			    else
			    {
			        return_val = 0; //Could Not be inserted
			        Debug.debugWrite("SQLTM:: POI w/ id " + currPOI.getId() + " - sid " 
			        		+ currPOI.getServerId() 
			        		+ " could not be inserted to DB for trip " + tripId);
			    }
			}
	    }
	    	   
	    return return_val;
    }
    
	/**
	 * Update POI
	 *
	 * @param POIToUpdate
	 * @return res (1 => update ok)
	 */
	public final int updatePOI(final PointOfInterest POIToUpdate)
	{
		// Returns 2 after deleting a POI that was removed on the server, 1 when the POI row or its
		// media was written, and 0 otherwise. The POI is marked saved at the end even when nothing
		// matched.
		int readLockCount = POIToUpdate.readLock();
		try
		{
			boolean res = false;
		
			//Check removal of POI instead of updation
			if (POIToUpdate.isDeletedOnWeb())
			{
				//POI has been deleted at the server.  Remove the POI from local DB
				deletePOI(POIToUpdate.getId());
				Debug.debugWrite("SQLTM:: POI w/ id " + POIToUpdate.getId() 
					+ " - sid " 
					+ POIToUpdate.getServerId() 
				 	+ "was deleted on web and from local db");
				return 2; //DeletedOnWeb;
			}
		  
	      	//update POI
			if (POIToUpdate.needsSavingToLocalStorage() || POIToUpdate.needsSavingPrecLoc())
			{
				// update in DB
				int ret_val = 0;
				// A change to the precision location alone is enough to run this update, because
				// it is tracked separately from the other fields.
				ContentValues val = new ContentValues(30);
				
				if (POIToUpdate.needsSavingServerId())
				{
					val.put("server_id", POIToUpdate.getServerId()); //server_id
				}
				if (POIToUpdate.needsSavingLatitude())
				{
					val.put("latitude", POIToUpdate.getLatitude()); //latitude
				}
				if (POIToUpdate.needsSavingLongitude())
				{
					val.put("longitude", POIToUpdate.getLongitude()); //longitude
				}
				
				if (POIToUpdate.needsSavingAltitude())
				{
	                if (POIToUpdate.isAltitudeAvailable())
	                {
	                	val.put("altitude", 
		                		Serialization.serializeDistance(POIToUpdate.getAltitude())); 
	                }
	                else
	                {
	                   val.putNull("altitude");
	                }
				}
				
				if (POIToUpdate.needsSavingOrderInTrip())
		        {
					val.put("order_in_trip", POIToUpdate.getOrderInTrip());
				}
				if (POIToUpdate.needsSavingName())
				{
					String name = POIToUpdate.getName();
					if (name != null)
					{
						val.put("name", POIToUpdate.getName());
					}
					else
					{
						val.putNull("name");
					}
				}
				if (POIToUpdate.needsSavingDescription())
				{
					String desc = POIToUpdate.getDescription();
					if (desc != null)
					{
						val.put("desc",
								POIToUpdate.getDescription());
					}
					else
					{
						val.putNull("desc");
					}
				}
				if (POIToUpdate.needsSavingType())
				{
					val.put("poi_type", POIToUpdate.getType());
				}
				
				if (POIToUpdate.needsSavingSubtype())
				{
					val.put("subtype", POIToUpdate.getSubType());
				}
				
				if (POIToUpdate.needsSavingToDeleteFlag())
				{
					val.put("to_delete",
							(POIToUpdate.isToDelete() ? 1 : 0)); 
				}
				
				if (POIToUpdate.needsSavingSyncDirtyFlags())
				{
					val.put("dirty_flags", POIToUpdate.getSyncDirtyFlags()); 
				}
				
				if (POIToUpdate.needsSavingFlags())
				{
					val.put("flags", POIToUpdate.getFlags());
				}
				// A removed precision location clears both columns. An existing one writes only
				// the parts it reports as changed.
				if (POIToUpdate.needsSavingPrecLoc())
				{
					PrecisionLocation pl = POIToUpdate.getPrecisionLocation();
					if (pl != null)
					{
						if (pl.needsSavingMode())
						{
							val.put("mode", pl.getMode());
						}
						if (pl.needsSavingAccuracy())
						{
							if (pl.hasAccuracy())
							{
								val.put("accuracy", pl.getAccuracy());
							}
							else
							{
								val.putNull("accuracy");
							}
						}
					}
					else
					{
						val.putNull("mode");
						val.putNull("accuracy");
					}
				}
				if (POIToUpdate.needsSavingGUIDString())
				{
					String guid = POIToUpdate.getGUIDString();
					if (guid != null)
					{
						val.put("guid_string", POIToUpdate.getGUIDString());
					}
					else
					{
						val.putNull("guid_string");
					}
				}
				// Skips the database call when no column changed, leaving ret_val at 0 and res
				// false.
				if (val.size() > 0)
				{
					 ret_val = db.update("TRIP_DB4_POI_TABLE", val, 
						    "_id" + " = ?",
						    new String[] { Integer.toString(POIToUpdate.getId()) });
				}
				res = (ret_val > 0 ? true : false);
			}
			
			// Media is written by updateMedia in a separate update of the same row. Either write
			// makes the result 1.
			if (POIToUpdate.needsSavingMedia())
			{
				//Update Media
				Media m = POIToUpdate.getMedia();
				int mediaRes = updateMedia(m, POIToUpdate.getId());
				if (res == true || mediaRes != 0)
				{
					res = true;
				}
			}
			POIToUpdate.onSavedToLocalStorage();
			Debug.debugWrite("SQLTM:: Poi w/ id " + POIToUpdate.getId() 
				+ " - sid " 
				+ POIToUpdate.getServerId() + " has been updated in DB");	 
			
			return (res == true ? 1 : 0);
		  
		}
		finally
		{
			POIToUpdate.readUnlock(readLockCount);
		}
	}
  
	/**
	 * Archives a set of trips (deletes all tracks and poi's and sets revision num to 0)
	 * @param tripIds a set of trip ids to archive
	 */
	public final void archiveTrips(final int[] tripIds)
	{
		// Deletes all POI and track rows of the given trips, then sets their revision to 0 and ORs
		// bit 10 (1024) into flags in SQL, leaving the other bits untouched. Route rows are not
		// deleted. Example: ids {4, 9} give the list (4, 9) and UPDATE ... SET revision_num = 0,
		// flags = flags |1024 WHERE _id IN (4, 9).
		String tripList = "(";
		for (int i = 0; i < tripIds.length; i++)
		{
			if (i != 0)
			{
				tripList += ", ";
			}
			tripList += tripIds[i];
		}
		tripList += ")";
		
		db.delete("TRIP_DB4_POI_TABLE", "trip_id" + " IN " + tripList, null);
		db.delete("TRIP_DB4_TRACK_TABLE", "trip_id" + " IN " + tripList, null);
		db.execSQL("UPDATE " + "TRIP_DB4_TRIP_TABLE" + " SET " + "revision_num" + " = 0, " 
				+ "flags" + " = " 
				+ "flags" + " |" +
				getFlag(10)
				+ " WHERE " + "_id" + " IN " + tripList);
	}

	/**
	 * update POI name and description for the extra row for trophy
	 */
	public final void updateTrophyPOI(final int poi_id, final String name, final String desc)
	{
		// Overwrites only the name and description of one POI row through a statement compiled
		// once and reused. null values store NULL, and an unknown id changes nothing.
		synchronized (updateTrophyLock)
		{
			updateTrophy = (updateTrophy == null 
				? db.compileStatement
				("UPDATE " + "TRIP_DB4_POI_TABLE" 
					+ " SET " 
					+ "name" + " = ? , "
					+ "desc" + " = ?  "
					+ "WHERE " 
					+ "_id" 
					+ " = ? ;")
				: updateTrophy);
		  
			int i = 1;
			if (name != null)
			{
				updateTrophy.bindString(i++, name); //name
			}
			else
			{
				updateTrophy.bindNull(i++);
			}
			if (desc != null)
			{
				updateTrophy.bindString(i++, desc); //desc
			}
			else
			{
				updateTrophy.bindNull(i++);
			}
			updateTrophy.bindLong(i++, poi_id); //id
			
			updateTrophy.execute();
			updateTrophy.clearBindings();
		}
	}
	
	/** used to update media in db for POI with id poi_id
	 * Currently this navigates to an update statement
     * @param m the media to be updated could be null if media doesn't exist anymore
     * @param poi_id the POI where this media is (to be) linked to
	 */
	public final int updateMedia(final Media m, final long poi_id)
	{
		// Writes a POI's media columns. With media, only the changed columns are written plus
		// has_media = 1, which is always present, so the update always runs. Without media, the
		// author, type, video id and file name are cleared, server_media_id is set to -1, and
		// has_media and dirty_flags_media are set to 0. Returns 1 when the row matched and 0 when
		// no POI has that id; the media is marked saved either way.
		int res = 1;
		ContentValues val = new ContentValues(30);
		
		if (m != null)
		{
			//if we made changes to this media then update it
			if (m.needsSavingToLocalStorage())
			{	
				if (m.needsSavingServerId())
				{
					val.put("server_media_id", m.getServerId()); //server id
				}
				if (m.needsSavingAuthor())
				{
					String author = m.getAuthor();
					if (author != null)
					{
						val.put("author", m.getAuthor());
					}
					else
					{
						val.putNull("author");
					}
				}
				
				if (m.needsSavingYouTubeId())
				{
					String yt_id = m.getYouTubeMediaID();
					if (yt_id != null)
					{
						val.put("youtube_id", m.getYouTubeMediaID());
					}
					else
					{
						val.putNull("youtube_id");
					}
				}
				if (m.needsSavingFilename())
				{
					String fileName = m.getFilename();
					if (fileName != null)
					{
						val.put("file_name", m.getFilename()); //filename
					}
					else
					{
						val.putNull("file_name");
					}
				}
				if (m.needsSavingContentType())
				{
					String content_type = m.getContentType();
					if (content_type != null)
					{
						val.put("content_type", m.getContentType());
					}
					else
					{
						val.putNull("content_type");
					}
				}
				if (m.needsSavingSyncDirtyFlags())
				{
					val.put("dirty_flags_media", m.getSyncDirtyFlags()); //media sync dirty flags
				}
			}	
			val.put("has_media", 1); //Has media
		}
		else
		{
			val.put("server_media_id", -1); //no media server id
			val.putNull("author"); 
			val.putNull("type"); 
			val.putNull("youtube_id"); 
			val.putNull("file_name");
			val.put("dirty_flags_media", 0); //media sync dirty flags
			
			
			val.put("has_media", 0); //No media
		}
		
		int ret_val = db.update("TRIP_DB4_POI_TABLE", val, 
		    "_id" + " = ?",
		    new String[] { Long.toString(poi_id) });
		    
		if (m != null)
		{
			m.onSavedToLocalStorage();
		}
		
		if (ret_val > 0)
		{
			if (m != null)
			{
				Debug.debugWrite("SQLTM:: Media w/ poiID " + poi_id
					+ " - sid " 
					+ m.getServerId() + " has been updated in DB");
			}
		}
		else
		{
			res = 0;
		}
		
		return res;		
	}
	
	/**
	 * Updates the filename of a media object NO LOCK
	 * @param name new name of media
	 * @param poi_id ID of poi
	 */
	public final void updateMediaFileName(final String name, final long poi_id)
	{
		// Writes only the file name of the POI row. getMedia later opens the file by this name.
		ContentValues val = new ContentValues(1);
		val.put("file_name", name); //filename
		
		db.update("TRIP_DB4_POI_TABLE", val, 
		    "_id" + " = " + poi_id, null);
	}
	
	/**
	 * Updates the YouTube id of a media object NO LOCK
	 * @param name new YouTubeID of media
	 * @param poi_id ID of poi
	 */
	public final void updateYouTubeId(final String name, final long poi_id)
	{
		// Writes only the video id column of the POI row.
		ContentValues val = new ContentValues(1);
		val.put("youtube_id", name); //YouTubeID
		
		db.update("TRIP_DB4_POI_TABLE", val, 
		    "_id" + " = " + poi_id, null);
	}
		
	/**
	 * Delete one POI from db
	 * @param id of POI to be deleted
	 */
	public final void deletePOI(final int id)
	{
		// Removes one POI row by local id; the POI's media lives in that same row and goes with
		// it.
		db.delete("TRIP_DB4_POI_TABLE", "_id" + " = " + id, null);
	}


	/**
	 * Reconciles a trip's routes with the server's list, then does the same for each server
	 * route's points. Local routes whose server id is missing from the list are found first. Those
	 * with local changes that are not marked for deletion get server id -1 and all dirty bits.
	 * Rows still carrying one of the found server ids are deleted afterwards; since the reset ran
	 * first, only routes without changes still match. Example: server routes 20 and 21 with local
	 * 20, 22 (dirty) and 23: route 22 is reset, route 23 deleted.
	 */
	public void updateDBGivenRoutesFoundOnServer(Vector<Route> routes, long trip_id)
	{
    	Cursor deletedOnServer;
    	// Routes without a server id store NULL (see insertRoute). NOT IN yields NULL for them, so
    	// they are never selected.
    	StringBuilder whereClause = new StringBuilder("trip_id = " + trip_id + " AND server_id NOT IN (");
		{
	    	int rsize = routes.size();
	    	for (int i = 0; i < rsize; i++)
	    	{
	    		whereClause.append(routes.get(i).getServerId() + ", ");
	    	}
	    	whereClause.append(-1);
	    	whereClause.append(")");
		}

		// Routes of this trip that the server no longer knows about
		Debug.debugWrite("SQLTM:: Find routes to reupload where " + whereClause);
		// The cursor is read twice: once for the reset and, after rewinding to position -1, once
		// for the delete.
		deletedOnServer = db.rawQuery("SELECT server_id FROM TRIP_DB_ROUTE_TABLE WHERE " + whereClause.toString(), null);
		{
			int updatedRoutes = 0;
			ContentValues values = new ContentValues(2);
			values.put("dirty_flags", Integer.MAX_VALUE);
			values.put("server_id", -1);

			StringBuilder wc = new StringBuilder("dirty_flags != 0 AND to_delete = 0 AND server_id IN (");
			while (deletedOnServer.moveToNext())
			{
				if (updatedRoutes++ != 0)
				{
					wc .append(", ");
				}
				wc .append(deletedOnServer.getInt(0));
			}
			wc.append(")");
			Debug.debugWrite("SQLTM:: Prepare routes for reupload where " + wc);
			// With an empty cursor, both lists become IN (), which SQLite accepts and which
			// matches nothing.
			db.update("TRIP_DB_ROUTE_TABLE", values, wc.toString(), null);
		}

		int updatedRoutes = 0;
		StringBuilder wc = new StringBuilder("server_id IN (");
		deletedOnServer.moveToPosition(-1);
		while (deletedOnServer.moveToNext())
		{
			if (updatedRoutes++ != 0)
			{
				wc .append(", ");
			}
			wc.append(deletedOnServer.getInt(0));
		}
		wc.append(")");
		deletedOnServer.close();
		Debug.debugWrite("SQLTM:: Delete routes where " + wc);
		// The delete matches on server id only, not on trip id.
		db.delete("TRIP_DB_ROUTE_TABLE", wc.toString(), null);
	
		{
			for(Route r: routes)
			{
				// Looks up the local id by server id. Routes that were just deleted or reset to -1
				// are not found and their points are skipped.
				int id = getRouteIdByRouteServerId(r.getServerId());
				if (id != -1)
				{
					updateDBGivenRoutePointsFoundOnServer(r.getRoutePoints(), id);
				}
			}			
		}
	}

	/**
	 * Returns the first local route with this server id, or -1 when there is none.
	 */
	private int getRouteIdByRouteServerId(int routeServerId) {
		Cursor c = null;
		try
		{
			c = db.rawQuery("SELECT _id FROM TRIP_DB_ROUTE_TABLE WHERE server_id = ?", new String[] {Long.toString(routeServerId)});
			if (c.moveToFirst())
			{
				return c.getInt(0);
			}
			return -1;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Same reset-then-delete scheme for one route's points. Point rows reset to server id -1 no
	 * longer match the delete that follows.
	 */
	private  void updateDBGivenRoutePointsFoundOnServer(Vector<RoutePoint> rPoints, long routeId) {

		Cursor deletedRemotely = null;
		StringBuilder whereClause = new StringBuilder("route_id = " + routeId + " AND server_id NOT IN (");		
		for (int i = 0; i < rPoints.size(); i++)
		{
			whereClause.append(rPoints.get(i).getServerId() + ", ");
		}
		whereClause.append(-1);
		whereClause.append(")");
		
		Debug.debugWrite("SQLTM::syncRoutePoints: get route points where " + whereClause);
		try
		{
			deletedRemotely = db.rawQuery("SELECT server_id FROM TRIP_DB_ROUTEPOINT_TABLE WHERE " + whereClause, null);
			ContentValues values = new ContentValues(2);
			values.put("dirty_flags", Integer.MAX_VALUE);
			values.put("server_id", -1);
			StringBuilder updateWhereClause = new StringBuilder("dirty_flags != 0 AND to_delete = 0 AND server_id IN (");
			int nb = 0;
			while (deletedRemotely.moveToNext())
			{
				if (nb++ != 0)
				{
					updateWhereClause.append(", ");
				}
				updateWhereClause.append(deletedRemotely.getInt(0));
			}
			updateWhereClause.append(")");
			Debug.debugWrite("SQLTM::syncRoutePoints: update route points where " + updateWhereClause);
			db.update("TRIP_DB_ROUTEPOINT_TABLE", values, updateWhereClause.toString(), null);

			StringBuilder deleteWhereClause = new StringBuilder("server_id IN (");    	
			nb = 0; deletedRemotely.moveToPosition(-1);
			while (deletedRemotely.moveToNext())
			{
				if (nb++ != 0)
				{
					deleteWhereClause.append(", ");
				}
				deleteWhereClause.append(deletedRemotely.getInt(0));
			}
			deleteWhereClause.append(")");
			Debug.debugWrite("SQLTM::syncRoutePoints: delete route points where " + deleteWhereClause);
			db.delete("TRIP_DB_ROUTEPOINT_TABLE", deleteWhereClause.toString(), null);

		}finally
		{
			if (deletedRemotely != null)
			{
				deletedRemotely.close();
			}
		}
	}
	
    /**
     * Deletes the trip's POIs whose server id is not in the list. No -1 is appended here, so POIs
     * with server id -1 match as well, and an empty list gives NOT IN (), which matches every POI
     * of the trip.
     */
    public final void deletePOIsNotInSet(ArrayList<Integer> poiServerIdToExclude, int trip_id)
    {
    	String whereClause = "trip_id = " + trip_id + " AND server_id NOT IN (";
		for (int i = 0; i < poiServerIdToExclude.size(); i++)
		{
			if (i != 0)
			{
				whereClause += ", ";
			}
			whereClause += poiServerIdToExclude.get(i).toString();
		}
		whereClause += ")";
		Debug.debugWrite("SQLTM:: deletePOIsNotInSet where " + whereClause);
		
		db.delete("TRIP_DB4_POI_TABLE", whereClause, null);
    }

    /**
     * Returns server ids of the trip's POIs that are missing from the list and have POI or media
     * changes, excluding those marked for deletion. Example: list [10] for trip 3 gives trip_id =
     * 3 AND (dirty_flags != 0 OR dirty_flags_media != 0) AND to_delete = 0 AND server_id NOT IN
     * (10).
     */
    public final ArrayList<Integer> getModifiedPoiServerIdsNotInSet(ArrayList<Integer> poiServerIdToExclude, int trip_id)
    {
		String whereClause = "trip_id = " + trip_id + " AND (dirty_flags != 0 OR dirty_flags_media != 0) AND to_delete = 0 AND server_id NOT IN (";
		for (int i = 0; i < poiServerIdToExclude.size(); i++)
		{
			if (i != 0)
			{
				whereClause += ", ";
			}
			whereClause += poiServerIdToExclude.get(i).toString();
		}
		whereClause += ")";
		Debug.debugWrite("SQLTM:: getModifiedPoisNotInSet where " + whereClause);

		Cursor c = db.rawQuery("SELECT server_id FROM TRIP_DB4_POI_TABLE WHERE " + whereClause, null);
		ArrayList<Integer> modifiedPoiServerIds = new ArrayList<Integer>(c.getCount());

    	try
    	{
    		while (c.moveToNext())
    		{
    			modifiedPoiServerIds.add(c.getInt(0));
    		}
    	}
    	finally
    	{
    		if (c != null)
    		{
    			c.close();
    		}
    	}
    	return modifiedPoiServerIds;
    }

    /**
     * Marks POIs, selected by server id, as new and fully dirty, media included. The match is not
     * limited to one trip.
     */
    public final void preparePoisForUpload(ArrayList<Integer> poisToUpload)
    {
		ContentValues values = new ContentValues(2);
		values.put("dirty_flags", Integer.MAX_VALUE);	
		values.put("dirty_flags_media", Integer.MAX_VALUE);
		values.put("server_id", -1);
		
		String whereClause = "server_id IN (";
    	for (int i = 0; i < poisToUpload.size(); i++)
		{
			if (i != 0)
			{
				whereClause += ", ";
			}
			whereClause += poisToUpload.get(i).toString();
		}
		whereClause += ")";
    	db.update("TRIP_DB4_POI_TABLE", values, whereClause, null);
    }

    /**
     * Returns full POIs of trips owned by userId that pass the optional filters and fall in the
     * requested map tile. SQL applies the subtype, media-type, excluded-trip, excluded-POI and
     * date filters. The tile test then runs in Java on each row's coordinates, and each match is
     * loaded again through getPointOfInterest.
     */
    public ArrayList<PointOfInterest> getPOIsInTile(long userId, int tile_x, int tile_y, int zoomLevel, int[] poiIdToExclude, int[] tripIdsToExclude, long[] dateRange, int[] subtypeFilter, boolean includePhotos, boolean includeAudio, boolean includeVideo)
    {
    	ArrayList<PointOfInterest> POIs = new ArrayList<PointOfInterest>();
   	
    	StringBuilder queryBuilder = new StringBuilder("SELECT ").append("_id").append(", ").append("latitude").append(", ").append("longitude").append(" FROM ").append("TRIP_DB4_POI_TABLE");
		// containsWhereClause decides whether the next condition starts with WHERE or AND. The
		// ownership condition at the end is always added.
		boolean containsWhereClause = false;
    	
    	if (subtypeFilter != null && subtypeFilter.length > 0)
    	{
    		queryBuilder.append(" WHERE ").append("subtype").append(" IN (");
    		containsWhereClause = true;
 
			for (int i = 0; i < subtypeFilter.length; i++)
			{
				if (i != 0)
				{
					queryBuilder.append(", ");
				}
				queryBuilder.append(Integer.toString(subtypeFilter[i]));
			}

			queryBuilder.append(")"); 		
    	}
    	
    	// When any media type is requested, the clause admits POIs whose type column equals one of
    	// the chosen Media type constants, plus POIs without media. With photos only it reads
    	// (type = 'X' OR has_media = 0), where X is the value of Media.TYPE_PHOTO.
    	if (includePhotos || includeAudio || includeVideo)
    	{
    		if (!containsWhereClause)
    		{
        		containsWhereClause = true;
    			queryBuilder.append(" WHERE (");
    		}
    		else
    		{
    			queryBuilder.append(" AND (");
    		}
    		
    		if (includePhotos)
    		{
    			queryBuilder.append("type").append(" = '").append(Media.TYPE_PHOTO).append("'");
    		}
    		if (includeAudio)
    		{
    			if (includePhotos)
    			{
    				queryBuilder.append(" OR ");
    			}
    			queryBuilder.append("type").append(" = '").append(Media.TYPE_AUDIO).append("'");
    		}
    		if (includeVideo)
    		{
    			if (includePhotos || includeAudio)
    			{
    				queryBuilder.append(" OR ");
    			}
    			queryBuilder.append("type").append(" = '").append(Media.TYPE_VIDEO).append("'");
    		}
    		
    		// Of course, also make sure we allow POIs which don't have any media
    		queryBuilder.append(" OR ").append("has_media").append(" = 0)");
    	}
    	
    	if (tripIdsToExclude != null && tripIdsToExclude.length > 0)
    	{
    		if (!containsWhereClause)
    		{
        		containsWhereClause = true;
    			queryBuilder.append(" WHERE ");
    		}
    		else
    		{
    			queryBuilder.append(" AND ");
    		}

    		queryBuilder.append("trip_id").append(" NOT IN (");
    		for (int i = 0; i < tripIdsToExclude.length; i++)
    		{
				if (i != 0)
				{
					queryBuilder.append(", ");
				}
				queryBuilder.append(Integer.toString(tripIdsToExclude[i]));
    		}
    		queryBuilder.append(")");
    	}

    	if (poiIdToExclude != null && poiIdToExclude.length > 0)
    	{
    		if (!containsWhereClause)
    		{
        		containsWhereClause = true;
    			queryBuilder.append(" WHERE ");
    		}
    		else
    		{
    			queryBuilder.append(" AND ");
    		}

    		queryBuilder.append("_id").append(" NOT IN (");
    		for (int i = 0; i < poiIdToExclude.length; i++)
    		{
				if (i != 0)
				{
					queryBuilder.append(", ");
				}
				queryBuilder.append(Integer.toString(poiIdToExclude[i]));
    		}
    		queryBuilder.append(")");
    	}
    	
    	// dateRange holds a start and an end, and a negative bound means that side is open; with
    	// both negative no date filter is added. A POI with timestamp 0 is tested against its
    	// trip's timestamp through the EXISTS subquery. Example {1000, 2000}: ((timestamp != 0 AND
    	// timestamp BETWEEN 1000 AND 2000) OR EXISTS (SELECT ... TRIP_DB4_TRIP_TABLE.timestamp
    	// BETWEEN 1000 AND 2000)).
    	if (dateRange != null)
    	{
    		// POIs without a timestamp are matched by the timestamp of the trip they belong to.
    		
    		StringBuilder existsClauseBuildier = new StringBuilder().append("EXISTS (SELECT ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" FROM ").append("TRIP_DB4_TRIP_TABLE").append(" WHERE ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" = ").append("TRIP_DB4_POI_TABLE").append(".").append("trip_id").append(" AND ").append("TRIP_DB4_POI_TABLE").append(".").append("timestamp").append(" = 0 AND ").append("TRIP_DB4_TRIP_TABLE").append(".").append("timestamp");

    		// The EXISTS text is left open after the trip timestamp column. Each branch appends
    		// its own comparison and the two closing parentheses that end the subquery and the
    		// whole condition.
    		if (dateRange[0] >= 0 && dateRange[1] >= 0)
    		{
    			if (!containsWhereClause)
    			{
    	    		containsWhereClause = true;
    				queryBuilder.append(" WHERE ");
    			}
    			else
    			{
    				queryBuilder.append(" AND ");
    			}

    			queryBuilder.append("((").append("timestamp").append(" != 0 AND ").append("timestamp").append(" BETWEEN ").append(dateRange[0]).append(" AND ").append(dateRange[1]).append(") OR ").append(existsClauseBuildier.toString()).append(" BETWEEN ").append(dateRange[0]).append(" AND ").append(dateRange[1]).append("))");
    		}
    		else if (dateRange[0] >= 0)
    		{
    			if (!containsWhereClause)
    			{
    	    		containsWhereClause = true;
    				queryBuilder.append(" WHERE ");
    			}
    			else
    			{
    				queryBuilder.append(" AND ");
    			}

    			queryBuilder.append("((").append("timestamp").append(" != 0 AND ").append("timestamp").append(" >= ").append(dateRange[0]).append(") OR ").append(existsClauseBuildier.toString()).append(" >= ").append(dateRange[0]).append("))");
    		}
    		else if (dateRange[1] >= 0)
    		{
    			if (!containsWhereClause)
    			{
    	    		containsWhereClause = true;
    				queryBuilder.append(" WHERE ");
    			}
    			else
    			{
    				queryBuilder.append(" AND ");
    			}

    			queryBuilder.append("((").append("timestamp").append(" != 0 AND ").append("timestamp").append(" <= ").append(dateRange[1]).append(") OR ").append(existsClauseBuildier.toString()).append(" <= ").append(dateRange[1]).append("))");
    		}
    	}

		if (!containsWhereClause)
		{
			queryBuilder.append(" WHERE ");
		}
		else
		{
			queryBuilder.append(" AND ");
		}
		
		// Filter out POIs not owned by the active user (i.e., the trip they're associated to)
		queryBuilder.append("EXISTS (SELECT ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" FROM ").append("TRIP_DB4_TRIP_TABLE").append(" WHERE ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" = ").append("TRIP_DB4_POI_TABLE").append(".").append("trip_id").append(" AND ").append("TRIP_DB4_TRIP_TABLE").append(".").append("owner_id").append(" = ").append(userId).append(")");
    	
    	String queryString = queryBuilder.toString();
    	
    	// Run the query
    	Log.i("SQLTM", "------------- queryString: " + queryString);
    	Cursor c = db.rawQuery(queryString, null);
    	try
    	{
            while (c.moveToNext())
            {
            	int idx = 0;
    			int id = c.getInt(idx++);
            	double lat = c.getDouble(idx++);
            	double lon = c.getDouble(idx++);
            	
            	// A Tile built from the row's coordinates and zoomLevel is compared by x() and y()
            	// with the requested tile. Every row passing the SQL filters is examined for each
            	// call.
            	Tile tile = new Tile(lat, lon, zoomLevel);
            	if (tile.x() == tile_x && tile.y() == tile_y)
            	{
            	        // Each match costs one more query.
            	        POIs.add(getPointOfInterest(id));
            	}
            }
    	}
        finally
        {
        	if (c != null)
        	{
        		c.close();
        	}
        }
    
        return POIs;
    }
    
   /**
    * Returns an open cursor over the whole POI row; the caller must close it.
    */
   public final Cursor getPoi(int poi_id)
   { 
	 return db.rawQuery("SELECT * FROM TRIP_DB4_POI_TABLE WHERE _id = " + poi_id, null);

   }
    	
	/**
	 * Includes POIs marked for deletion and loads each one with its own query through
	 * getPointOfInterest. The array is sized from the row count first.
	 */
	public final PointOfInterest[] getPOIsInTrip(int trip_id)
   {
    	Cursor c;
    	PointOfInterest[] pois;
    	c = db.rawQuery("SELECT _id FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + trip_id, null);
    	pois = new PointOfInterest[c.getCount()];
    	
    	for(int i = 0; c.moveToNext(); i++)
    	{ 
    		pois[i] = getPointOfInterest(c.getInt(0));
    	}
    	
    	c.close();
    	return(pois);
   }
    
	/**
	 * Builds a new POI from its row by column position, or returns null when the id is unknown.
	 * The media columns (positions 10 to 18) are read only when has_media is 1; otherwise they are
	 * skipped as a block of nine. Precision location and GUID are not read here, unlike in
	 * inflatePOIs.
	 */
	public final PointOfInterest getPointOfInterest(int poi_id)
	{
    	PointOfInterest poi = null;
    	
        Cursor poiCursor = db.rawQuery("SELECT * FROM TRIP_DB4_POI_TABLE WHERE _id = " + poi_id, null);
        
		if(poiCursor.moveToFirst())
		{
			poi = new PointOfInterest();
			int index = 0;
			int id = poiCursor.getInt(index++);
			poi.setId(id);
			// the second column is not read here
			index++;
			poi.setServerId(poiCursor.getInt(index++));
			
			long timeStamp = poiCursor.getLong(index++);
			poi.setTimestamp(timeStamp);
	    	poi.setLatitude(poiCursor.getDouble(index++));
	    	poi.setLongitude(poiCursor.getDouble(index++));
	    	// A NULL altitude leaves the POI's altitude unset; the index advances either way.
	    	if(!poiCursor.isNull(index))
	    	{
	    		poi.setAltitude((float) Serialization.deserializeDistance(poiCursor.getInt(index)));		    	
	    	}
	    	index ++;

	    	poi.setOrderInTrip(poiCursor.getInt(index++));
	    	poi.setName(poiCursor.getString(index++));
	    	poi.setDescription(poiCursor.getString(index++));
	    	
	    	int col = poiCursor.getColumnIndex("has_media");
	    	boolean mediaAvailable = (poiCursor.getInt(col) == 1);
	    	
	    	if (mediaAvailable)
	    	{
		    	Media media = new Media();
		    	
		    	media.setServerId(poiCursor.getInt(index++));
		    	media.setAuthor(poiCursor.getString(index++));
		    	media.setType(poiCursor.getString(index++));
		    	media.setContentType(poiCursor.getString(index++));				    	
		    	media.setCopyright(poiCursor.getString(index++));
		    	// The media takes the POI's timestamp.
		    	media.setTimestamp(timeStamp);
		    	media.setFilename(poiCursor.getString(index++));
		    	media.setSize(poiCursor.getInt(index++));
		    	media.setYouTubeMediaID(poiCursor.getString(index++));
		    	// the ninth media column is not read
		    	index++;
		    	media.setPoiId(id);

		    	poi.setMedia(media);
	    	}
	    	else
	    	{
	    		index += 9;
	    	}
	    	
	    	poi.setType(poiCursor.getInt(index++));
	    	poi.setSubType(poiCursor.getInt(index++));
	    	poi.setToDelete(poiCursor.getInt(index++) == 1);

	    	poi.setSyncDirtyFlags(poiCursor.getInt(index++));
	    	if (poi.getMedia() != null)
	    	{
		    	poi.getMedia().setSyncDirtyFlags(poiCursor.getInt(index++));
	    	}
	    	else
	    	{
	    		index++;
	    	}
	    	poi.setFlags(poiCursor.getInt(index++));
		}
        
		poiCursor.close();

		return poi;
	}
    
    /**
     * Builds a new Track from its row by column position (0 _id, 2 name through 14
     * last_sync_index), without points. Returns null for an unknown id.
     */
    private final Track getTrack(int iTrack_id) {
    	
    	Track iT = null;  	
		Cursor trackCursor = db.rawQuery("SELECT * FROM TRIP_DB4_TRACK_TABLE WHERE _id = " + iTrack_id, null);
		if(trackCursor.moveToFirst())
		{
			int index = 0;
			int tID = trackCursor.getInt(index++);
			
			iT = new Track();
			iT.setId(tID);
			// the second column is not read here
			index++;
			iT.setName(trackCursor.getString(index++));
			iT.setDescription(trackCursor.getString(index++));
			iT.setDistance(trackCursor.getDouble(index++));			
			iT.setTotalTime(trackCursor.getInt(index++));			
			iT.setCalories(trackCursor.getInt(index++));
			iT.setRestingTime(trackCursor.getInt(index++));
			iT.setUnaccountedTime(trackCursor.getInt(index++));
			iT.setActiveDistance(trackCursor.getDouble(index++));			
			iT.setPointReductionApplied(trackCursor.getInt(index++) == 1);
			iT.setToDelete(trackCursor.getInt(index++) == 1);
			iT.setServerId(trackCursor.getInt(index++));
			iT.setSyncDirtyFlags(trackCursor.getInt(index++));
			iT.setNextPointToSyncIdx(trackCursor.getInt(index++));
			// Active time is derived from the totals just read, so this call has to come after
			// them.
			iT.calculateActiveTime();
		}
		
		trackCursor.close(); 

    	return iT;
    }


/*--- SUBTYPE POI -----------------------------------------------------------------------------------------------*/

   public final Cursor getSubtypePoi(int poiSubtype, int user_id, int poi_id)
   {
        // Only subtype 8 is handled. For any other value no query runs and null is returned, so
        // callers must check before using the cursor. The join restricts the POI to trips owned by
        // user_id.
        Cursor cPoi = null;
   		switch(poiSubtype)
   		{
   			case 8:
   				cPoi = db.rawQuery("SELECT TRIP_DB4_POI_TABLE.* FROM TRIP_DB4_POI_TABLE, TRIP_DB4_TRIP_TABLE WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id AND subtype = " + poiSubtype + " AND owner_id = " + user_id + " AND TRIP_DB4_POI_TABLE._id = " + poi_id, null);   
   				break;
	   		default:
	   			break;
   		}
    	
        return cPoi;
   }
   
   /**
    * Same subtype rule as getSubtypePoi, returning every matching POI of the user's trips. The
    * caller closes the cursor.
    */
   public final Cursor getSubtypePois(int poiSubtype, int user_id)
   {
        Cursor cPoi = null;
   		switch(poiSubtype)
   		{
   			case 8:
   				cPoi = db.rawQuery("SELECT TRIP_DB4_POI_TABLE.* FROM TRIP_DB4_POI_TABLE, TRIP_DB4_TRIP_TABLE WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id AND subtype = " + poiSubtype + " AND owner_id = " + user_id, null);   
   				break;
	   		default:
	   			break;
   		}
    	
        return cPoi;
   }
   
   /**
    * Counts the trip's POIs with has_media = 1, including those marked for deletion.
    */
   public final int getMediaCount(int tripId)
   {
       Cursor c = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + tripId + " AND has_media =  1", null);
       int mediaCount = 0;

       if (c.moveToFirst()) 
       {
           mediaCount = c.getInt(0);
       }
       c.close();

       return mediaCount;
   }
		

	/** Gets the quantity of POIs of a certain type associated to a trip.
	 * @param trip_id ID of the trip to count POI from.
	 * @param type Type of POI to be counted.
	 * @return Quantity of POIs of the indicated type.
	 */
	public final int getMediaCount(int trip_id, String type) {		
		// Counts by the text in the media type column. POIs without media have NULL there and are
		// never counted.
		int cnt = 0; 
		Cursor c = db.rawQuery(	"SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE trip_id = " + trip_id
				+ " AND type = ?", new String[] { String.valueOf(type) });
		if (c.moveToFirst()) {
			cnt = c.getInt(0);
		}
		c.close();
		return cnt;
	}
	

	
	/** Gets the quantity of media-less POIs associated to a trip.
	 * @param trip_id ID of the trip to count POIs from.
	 * @return Quantity of media-less POIs.
	 */
	public final int getNonMediaCount(int trip_id) {		
		// Counts the trip's POIs with has_media = 0, including those marked for deletion.
		int cnt = 0;  
		Cursor c = db.rawQuery(	"SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE trip_id = " + trip_id
				+ " AND has_media = 0", null);
		if (c.moveToFirst()) {
			cnt = c.getInt(0);
		}
		c.close();
		return cnt;
	}
	


	/** Inserts (or updates) a thumbnail value for a given POI.
	 * @param thumbnail New value for the thumbnail.
	 * @param poi_id ID of the POI the thumbnail belongs to.
	 * @param width Width of the thumbnail.
	 * @param height Height of the thumbnail.
	 */
	public final void insertOrUpdateThumbnail(byte[] thumbnail, long poi_id, int width, int height) {
		// check that the POI exists before inserting or updating
		Cursor c = null;
		// Writes nothing when the POI row does not exist. Otherwise it inserts a thumbnail row if
		// thumbnailExists finds none for the POI, or updates the blob, width and height of the
		// existing row.
		try {
			c = db.rawQuery(	
					"SELECT _id FROM " 
					+ "TRIP_DB4_POI_TABLE" + " WHERE _id = " + poi_id
					, null);
			if (c.moveToFirst()) {
				// Check if the thumbnail exists			
				if (thumbnailExists(poi_id) == false) {
					// there is not a thumbnail in DB, we do an insert
					synchronized (insertThumbnailLock) {
						Debug.debugWrite("SQLTM:: inserting thumbnail for poi" + poi_id);					
						if (insertThumbnail == null) {							
							insertThumbnail = db.
								compileStatement("INSERT INTO " 
									+ "TRIP_DB_THUMBNAIL_TABLE"
									+ " ( " 
									+ "_id,poi_id,width,height,thumbnail" 									
									+ ") VALUES ("
									+ "?, ?, ?, ?, ?"
									+ ");");
							// params:
							// 1 - _id
							// 2 - poi_id
							// 3 - width
							// 4 - height
							// 5 - thumbnail														
						}
						
						SQLiteStatement cs = insertThumbnail;
						int p = 1;
									
						cs.bindNull(p++);
						// bind poi_id
						cs.bindLong(p++, poi_id);
						// bind width
						cs.bindLong(p++, width);
						// bind height
						cs.bindLong(p++, height);
						// bind thumbnail
						if(thumbnail != null){
							try{
								// If binding the blob throws, NULL is bound instead, so the row is
								// still inserted with its size.
								cs.bindBlob(p++, thumbnail);
							}catch(Exception e){		
								cs.bindNull(p++);
							}
						} else {
							cs.bindNull(p++);
						}
						
						insertThumbnail.executeInsert();
						insertThumbnail.clearBindings();
					}
				} else {
					ContentValues cv = new ContentValues(3);
					cv.put("thumbnail", thumbnail);
					cv.put("width", width);
					cv.put("height", height);
					// update the thumbnail
					db.update("TRIP_DB_THUMBNAIL_TABLE", cv, "poi_id = " + poi_id, null);
				}
			}
		} finally {		
			if (c != null)
				c.close();
		}		
	}

	
	
	/** Checks if a thumbnail exists for a given POI.
	 * @param poi_id ID of the POI to check.
	 * @return <code>true</code> if there is a thumbnail.
	 */
	public final boolean thumbnailExists(long poi_id) {		
		// The subquery also requires the POI row to exist, so a thumbnail row left behind for a
		// deleted POI does not count.
		boolean exists = false;
		Cursor c = db.rawQuery(	
				"SELECT EXISTS (SELECT * FROM " 
				+ "TRIP_DB_THUMBNAIL_TABLE" + " " 
				+ "WHERE poi_id IN (SELECT _id FROM " 
				+ "TRIP_DB4_POI_TABLE" + " " 
				+ "WHERE _id = " + poi_id + "))"
				, null);
		try {
			if (c.moveToFirst()) {
				exists = c.getInt(0) == 1 ? true : false;
			}
		} finally {		
			if (c != null)
				c.close();
		}
		return exists;
	}
	
	

	/** Writes data to a file in the application's internal storage.
	 * @param data Bytes to be written.
	 * @param filename Name of the file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void writeFileToInternalStorage(byte[] data, String filename) throws FileNotFoundException, IOException {	
		// Creates or overwrites the file in the app's files directory with the given mode. The
		// stream is closed in finally even if the write throws.
		FileOutputStream outStream = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);			
		try {
			outStream.write(data);
		} finally {
			if(outStream != null){
				outStream.close();
			}
		}
	}
	
	

	/** Opens a file from the application's internal storage.
	 * @param filename Name of the file.
	 * @return Stream to read the file from.
	 * @throws FileNotFoundException
	 */
	private InputStream getFileFromInternalStorage(String filename) throws FileNotFoundException {
		// Throws FileNotFoundException when no file with that name exists; getMedia catches it.
		return context.openFileInput(filename);
	}	
	
	
	
	/** Gets the thumbnail value of a given POI.
	 * @param poi_id ID of the POI.
	 * @return Thumbnail as a Bitmap.
	 */
	public final Bitmap getThumbnail(long poi_id) {		
		// Decodes the stored blob into a Bitmap. Any failure, including a NULL blob, is logged and
		// gives null.
		Bitmap img = null;
		Cursor c = db.rawQuery(	"SELECT t.* FROM " 
									+ "TRIP_DB_THUMBNAIL_TABLE" + " AS t"
									+ ", " + "TRIP_DB4_POI_TABLE" + " AS p "
									+ "WHERE p._id = "
									+ poi_id + " AND p._id = t.poi_id"
				, null);
		try {
			if (c.moveToFirst()) {	
				byte[] blob = c.getBlob(c.getColumnIndex("thumbnail"));  
				img = BitmapFactory.decodeByteArray(blob , 0 , blob.length);	
			}
		}  catch (Throwable e) {
			Log.w("SqliteTM>getThumbnail","Error retrieving from db: "+e);
		}finally {		
			if (c != null)
				c.close();
		}
		return img;
	}
	
	

	/** Inserts a Track into the DB.
	 * @param tk Track to be inserted.
	 * @param trip_id ID of the trip the track belongs to.
	 * @return 3 if inserted, 2 if skipped because it was deleted on web,
	 * 0 if it failed or the track is already present.
	 */
	private final int insertTrack(Track tk, long trip_id) {
		// Inserts the track row and then all its positions. Point numbering continues after the
		// highest order_in_track already stored for the new row id. Afterwards every position
		// counts as saved: the last saved index is size - 1, so -1 for an empty track.
		int retVal = 0;
		if (!tk.isDeletedOnWeb()) { 
			synchronized (insertTrackLock) {
				if (insertTrack == null) {	
					insertTrack = db.compileStatement(	
							"INSERT INTO " 
									+ "TRIP_DB4_TRACK_TABLE"
									+ " ( " 
									+ "_id,trip_id,name,desc,distance,"
									+ "total_time,calories,resting_time,unaccounted_time,active_distance"
									+ ",point_deduction_applied" 
									+ ",to_delete" 
									+ ",server_id" 
									+ ",dirty_flags"
									+ ",last_sync_index"
									+ ",guid_string"
									+ ") VALUES ("
									+ "?, ?, ?, ?, ?,   " // _id, trip_id, name, desc, distance
									+ "?, ?, ?, ?, ?,   " // total_time, calories, resting_time, unaccounted_time, active_distance
									+ "?, ?, ?, ?, ?,  " // point_deducted, to_delete, server_id, dirty_flags, last_sync_index
									+ "?" // guid_string
									+ ");");
					// params:
					// 1 - _id
					// 2 - trip_id
					// 3 - name
					// 4 - description
					// 5 - distance
					// 6 - total_time
					// 7 - calories
					// 8 - resting_time
					// 9 - unaccounted_time
					// 10 - active_distance
					// 11 - point_deducted
					// 12 - to_delete
					// 13 - server_id
					// 14 - dirty_flags
					// 15 - last_sync_index
					// 16 - guid_string
				}
				
				// if the track exists on DB don't insert
				if (tk.getServerId() == -1 
						|| !isSameServerIDPresent(trip_id, tk.getServerId(), "TRIP_DB4_TRACK_TABLE")) {
					//bind the trip
					SQLiteStatement cs;
					cs=insertTrack;					
					int p = 1;				
					cs.bindNull(p++);
					// bind trip id
					cs.bindLong(p++, trip_id);
					// bind name
					if (tk.getName() != null)
						cs.bindString(p++, tk.getName());
					else
						cs.bindNull(p++);
					// bind description
					if (tk.getDescription() != null)
						cs.bindString(p++, tk.getDescription());
					else
						cs.bindNull(p++);
					// bind distance
					cs.bindDouble(p++, tk.getDistance());
					// bind total time in seconds
					cs.bindLong(p++, tk.getTotalTime());
					// bind calories
					cs.bindLong(p++, tk.getCalories());
					// bind resting time
					cs.bindLong(p++, tk.getRestingTime());
					// bind unaccounted time
					cs.bindLong(p++, tk.getUnaccountedTime());
					// bind active distance
					cs.bindDouble(p++, tk.getActiveDistance());
					// bind point deducted
					cs.bindLong(p++, tk.isPointReductionApplied() ? 1 : 0);
					// bind to delete
					cs.bindLong(p++, tk.isToDelete() ? 1 : 0);
					// bind server id
					cs.bindLong(p++, tk.getServerId());
					// bind dirty_flags
					cs.bindLong(p++, tk.getSyncDirtyFlags());
					// bind last sync index
					cs.bindLong(p++, tk.getNextPointToSyncIdx());
					// bind the GUID
					if(tk.getGUIDString() != null){
						cs.bindString(p++, tk.getGUIDString());
					}else{
						cs.bindNull(p++);
					}
					
					// On -1 the track keeps id -1 and none of its points are written.
					long reval = insertTrack.executeInsert();
					insertTrack.clearBindings();
					if (reval != -1) {
						tk.setId((int)reval);
						tk.onSavedToLocalStorage();
						// bind the points in the track
						Vector<GpsPosition> points = tk.getPositions();
						// Example: if the new row already had points numbered 1 to 3, the first
						// position here would get 4 and the rest follow in order.
						long tpOrder = getNextOrderInTrack((int)reval);
						for (int i = 0; i < points.size(); ++i, ++tpOrder)
							insertTrackPoint(points.elementAt(i), tpOrder, reval);
						tk.setLastSavedPositionIdx(points.size() - 1);
						Debug.debugWrite("SQLTM:: "
								+ "Track w/ id " + tk.getId() + " - sid " + tk.getServerId() 
								+ " has been inserted to DB for trip " + trip_id);
						retVal = 3;
					} else {
						retVal = 0;
						Debug.debugWrite("SQLTM:: "
								+ "Track w/ id " + tk.getId() + " - sid " + tk.getServerId() 
								+ " could NOT be inserted to DB for trip " + trip_id);
					}
				}
			}
		} else {
			Debug.debugWrite("SQLTM:: "
					+ "Track w/ id " + tk.getId() + " - sid " + tk.getServerId() 
					+ " was deleted and will not be inserted to local DB");
			retVal = 2;
		}
		return retVal;
	}


	
	/** Inserts a Track Point into the DB.
	 * @param position Track Point to be inserted.
	 * @param trackpoint_order Order of the track point within the track.
	 * @param track_id ID of the track the point belongs to.
	 */
	private final void insertTrackPoint(GpsPosition position, long trackpoint_order, long track_id) {	
		// Inserts one position through a shared statement under its lock. Insert errors are logged
		// and swallowed, so a bad point does not stop the caller's loop, and the bindings are
		// cleared in finally either way.
		synchronized (insertTrackPointLock) {
			Debug.debugWrite("SQLTM:: insertTrackPoint track_id=" + track_id + ", order=" + trackpoint_order);
			if (insertTrackPoint == null) {
				insertTrackPoint = db.compileStatement("INSERT INTO "
								+ "TRIP_DB4_TRACKPOINT_TABLE"
								+ " ( " 
								+ "_id,track_id,type,timestamp,latitude"
								+ ",longitude,altitude,speed,nav_action_id,nav_label"
								+ ",zoom_level,order_in_track,mode,accuracy"								
								+ ") VALUES (" 
								+ "?, ?, ?, ?, ?, " //"_id,track_id,type,timestamp,latitude,"
								+ "?, ?, ?, ?, ?, " //"longitude,altitude,speed,nav_action_id,nav_label,"
								+ "?, ?, ?, ?"		//"zoom_level,order_in_track,mode,accuracy"								
								+");");
				// params:
				// 1 - _id
				// 2 - track_id
				// 3 - type
				// 4 - timestamp
				// 5 - latitude
				// 6 - longitude
				// 7 - altitude
				// 8 - speed
				// 9 - nav_action_id
				// 10 - nav_label
				// 11 - zoom_level
				// 12 - order in track
				// 13 - mode of position of precise loc
				// 14 - accuracy of position of precise loc				
			}
						
			SQLiteStatement cs = insertTrackPoint;
			int p = 1; 
			cs.bindNull(p++);
			// bind track_id
			cs.bindLong(p++, track_id);
			// bind type
			cs.bindLong(p++, position.getType());
			// Timestamp, coordinates, altitude and speed come from the GPS fix; type, navigation
			// texts and zoom come from the position itself.
			GpsFixData location = position.getGpsFixData();
			// bind timestamp
			cs.bindLong(p++, location.getSystemTimestamp());
			// bind latitude
			cs.bindDouble(p++, location.getLatitude());
			// bind longitude
			cs.bindDouble(p++, location.getLongitude());
			// bind alt
			if (location.isAltitudeAvailable())
				cs.bindLong(p++, Serialization.serializeDistance(location.getAltitude()));
			else
				cs.bindNull(p++);
			// bind speed
			cs.bindDouble(p++, location.getSpeed());
			// bind actionId if available
			if (position.getNavAction() != null)
				cs.bindString(p++, position.getNavAction());
			else
				cs.bindNull(p++);
			// bind label if available
			if (position.getNavLabel() != null)
				cs.bindString(p++, position.getNavLabel());
			else
				cs.bindNull(p++);
			// bind zoom level
			cs.bindLong(p++, position.getZoomLevel());
			// bind order in track
			cs.bindLong(p++, trackpoint_order);
			if(position.getPrecisionLocation() != null){
				cs.bindLong(p++, position.getPrecisionLocation().getMode());
				cs.bindDouble(p++, position.getPrecisionLocation().getAccuracy());
			} else {
				cs.bindNull(p++);
				cs.bindNull(p++);
			}
			
			try{
				insertTrackPoint.executeInsert();
			}
			catch(Exception e){
				Log.w("SqliteTM","Error inserting trackpoint(order="+trackpoint_order+") of track(id="+track_id+").");
				e.printStackTrace();
			}finally{
				insertTrackPoint.clearBindings();
			}			
		}
	}	
	


	/** Gets the next order value for a Track associated to a trip.
	 * @param track_id ID of the track.
	 * @return Next available order value.
	 */
	private final long getNextOrderInTrack(int track_id) {
		// Next free order value: the largest stored order_in_track of the track plus one. Example:
		// points numbered 1 to 5 give 6.
		long trackpoint_order = 1;
		Cursor c = db.rawQuery(	"SELECT MAX(order_in_track) FROM " 
				+ "TRIP_DB4_TRACKPOINT_TABLE" + " WHERE track_id = " + track_id
				, null);
		try {
			if (c.moveToFirst()) {
				trackpoint_order = c.getLong(0) + 1;
			}
		} finally {		
			c.close();
		}
		return trackpoint_order;
	}
	
	

	/** Updates a track in the Data Base.
	 * @param track Track to be updated.
	 * @return 1 if the track was updated, 0 if nothing was updated or the update failed,
	 * 2 if the track was deleted on web and removed from the DB.
	 */
	public final int updateTrack(Track track) {
		// Takes the track's write lock, not a read lock, because it changes the track's
		// saved-position state. Returns 2 after deleting a track removed on the server. Otherwise
		// it writes the changed fields, then the points, and returns 1 if anything was written.
		int retVal;
		track.writeLock();
		try {
			if (!track.isDeletedOnWeb()) { 
				boolean updated = false;		
				boolean failure = false;
				// Save basic information
				if (track.needsSavingToLocalStorage() == true) {
					ContentValues cv = new ContentValues(30);
									
					if (track.needsSavingName()) {
						if (track.getName() != null)
							cv.put("name", track.getName());
						else
							cv.putNull("name");
					}
					if (track.needsSavingDescription()) {
						if (track.getDescription() != null)
							cv.put("desc", track.getDescription());
						else
							cv.putNull("desc");
					}
					if (track.needsSavingDistance())
						cv.put("distance", (Double)track.getDistance());
					if (track.needsSavingTotalTime())
						cv.put("total_time", (Integer)track.getTotalTime());
					if (track.needsSavingCals())
						cv.put("calories", (Integer)track.getCalories());
					if (track.needsSavingRestingTime())
						cv.put("resting_time", (Integer)track.getRestingTime());
					if (track.needsSavingUnccntTime())
						cv.put("unaccounted_time", (Integer)track.getUnaccountedTime());
					if (track.needsSavingActiveDist())
						cv.put("active_distance", (Double)track.getActiveDistance());
					if (track.needsSavingPntReductionAppliedFlag())
						cv.put("point_deduction_applied", track.isPointReductionApplied() ? 1 : 0);
					if (track.needsSavingToDeleteFlag())
						cv.put("to_delete", track.isToDelete() ? 1 : 0);
					if (track.needsSavingServerId())
						cv.put("server_id", (Integer)track.getServerId());
					if (track.needsSavingSyncDirtyFlags())
						cv.put("dirty_flags", (Integer)track.getSyncDirtyFlags());
					if (track.needsSavingNextPntToSyncIdx())
						cv.put("last_sync_index", (Integer)track.getNextPointToSyncIdx());;
					if (track.needsSavingGUIDString()){
						if(track.getGUIDString() != null)
							cv.put("guid_string", track.getGUIDString());
						else
							cv.putNull("guid_string");
					}
					
					int t = db.update("TRIP_DB4_TRACK_TABLE", cv, "_id = ?", 
								new String[] {  Integer.toString(track.getId())   } );
					if (t > 0) {
						updated = true;
						track.onSavedToLocalStorage();
					} else {
						failure = true;
					}
				}
				
				// Save non-synced gps points
				if (!failure) {
					// When the positions changed as a whole, all stored points are deleted and the
					// saved index reset to -1. The loop below then writes positions again,
					// starting at whatever getNextPositionIdxToSave reports.
					if (track.isGpsDataChanged()) {
						// clear gps data changed
						track.setGpsDataChanged(false);
						// Delete all GPS points
						int t = deleteGpsPointsOfTrack(track.getId());
						// reset the last saved idx
						track.setLastSavedPositionIdx(-1);
						// Track was updated
						updated = updated || t > 0;
					}
					// Save points instead, only saving non synced ones.
					Vector<GpsPosition> points = track.getPositions();
					// Order numbers continue after the highest stored one. After a full delete the
					// query finds no rows for the track.
					long tpOrder = getNextOrderInTrack(track.getId());
					// points must contain ALL the points even when saving 
					//		only non synced ones
					int sz = points.size();
					int nextPIdxToSave = track.getNextPositionIdxToSave();
					// Example: 10 positions, getNextPositionIdxToSave returning 6 and stored
					// orders up to 6 lead to positions 6 to 9 being written with orders 7 to 10.
					// The last saved index then becomes 9.
					for (int i = nextPIdxToSave; i < sz; ++i, ++tpOrder) {
						insertTrackPoint(points.elementAt(i), tpOrder, track.getId());
					}
					track.setLastSavedPositionIdx(sz - 1);
					// Track was updated
					updated = updated || nextPIdxToSave < sz;
		
					Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() 
							+ " - sid " + track.getServerId() + " has been updated in DB");
				}
				retVal = updated ? 1 : 0;
			} else {
				deleteTrack(track.getId());			
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() 
						+ " was deleted on web and from local DB");
				retVal = 2;
			}
		} finally {
			track.writeUnlock();
		}
		return retVal;
	}
	
	
	
	/** Removes a Track from the DB.
	 * @param track_id ID of the Track to be removed.
	 */
	public final void deleteTrack(int track_id) {
		// Deletes the track row by local id. This method does not call deleteGpsPointsOfTrack.
		db.delete("TRIP_DB4_TRACK_TABLE", "_id = " + track_id, null);
	}
	
	
	
	/** Removes all Track Points bound to a Track from the DB.
	 * @param track_id ID of the Track whose points are to be removed.
	 * @return Number of removed points.
	 */
	private final int deleteGpsPointsOfTrack(int track_id) {
		// Returns the number of point rows removed; updateTrack uses it to decide whether anything
		// changed.
		return db.delete("TRIP_DB4_TRACKPOINT_TABLE", "track_id = " + track_id, null);
	}	

	

    /**
     * Deletes the trip's tracks whose server id is not in the list. No -1 is appended, so tracks
     * with server id -1 match as well, and an empty list matches every track of the trip.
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
	 * Returns server ids of the trip's dirty tracks, not marked for deletion, whose server id is
	 * not in the list.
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
     * Marks tracks, selected by server id across all trips, as new and fully dirty.
     * last_sync_index is left as it is here, unlike in updateDBGivenTracksFoundOnServer.
     */
    public final void prepareTracksForUpload(ArrayList<Integer> tracksToUpload) 
    {
        ContentValues values = new ContentValues(1);
        values.put("dirty_flags", Integer.valueOf(Integer.MAX_VALUE));
        values.put("server_id", Integer.valueOf(-1));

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
     * Returns an open cursor over the user's trips of one activity with bits 14 and 15 clear,
     * newest first. The return type is Object, so callers cast it to Cursor and must close it.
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

    /**
     * Same filters, limited to timestamps between the two bounds, both inclusive.
     */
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
     * Uses the defaults: sorted by timestamp, descending, not archived.
     */
    public final Object getAllTripsByTypeCursorForCabelas(int user_id) 
    {
        return getAllTripsByTypeCursorForCabelas(user_id, "timestamp", false, false);
    }

    /**
     * Cursor of the user's trips together with their media POI count. The LEFT JOIN counts POIs
     * with has_media = 1 per trip, and IFNULL turns trips without any into 0. archived selects
     * trips with bit 10 set, otherwise those with it clear. sortBy is pasted into ORDER BY
     * T.<sortBy>, so it must be a column of the trip table; sorting ignores case.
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

    /**
     * downloaded selects trips with bit 15 set or clear, bArchived trips with bit 10 set or clear,
     * and bit 14 must be clear. Example with user 55, not downloaded and not archived: owner_id=55
     * AND flags & 16384 = 0 AND flags & 32768 = 0 AND flags & 1024 = 0.
     */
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
    
    /**
     * Delegates without a team filter, which limits the result to the user's trips that belong to
     * no team. The archive bit is not tested.
     */
    public final Cursor getMyTrips(int user_id, String sortBy, boolean ascending, boolean downloaded)
    {
        return getMyTrips(Integer.valueOf(user_id), sortBy, ascending, downloaded, null);
    }
    
    /**
     * Builds the WHERE clause from optional parts. user_id adds the owner condition. A team filter
     * selects that team's trips; a user without a team filter selects trips with no team (NULL or
     * -1). With both parameters null only the flag conditions remain.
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
     * Returns trips owned by the user or by any of the user's teams. getTeamsForUser receives
     * user_id as a server id, and the IN list is used only when it is not empty.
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
    
    /**
     * Same media-count cursor as above, restricted to activity id 11 and with the archive choice
     * applied to bit 10.
     */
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
     * Trips of activity id 10 with bit 14 clear and the chosen archive state; bit 15 is not
     * tested.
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
    
    /**
     * Trips of activity id 10 with bits 14 and 10 clear that have at least one POI with media,
     * ordered by timestamp in the chosen direction.
     */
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
     * Returns the first trip with this product id, or -1.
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
     * Returns 0 when the trip is unknown.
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
    
    /**
     * Prints to standard output rather than the Android log.
     */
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
     * Returns the trip with this id, reusing objects where possible. A supplied tripIn in the
     * requested header mode whose update timestamp equals the stored one is returned unchanged.
     * Unless bForceGetFromDB is set, a call without tripIn uses the recording trip with the same
     * id, returning it directly when it has no row yet. The row is then read into the chosen
     * object, or a new Trip; with bHeaderOnly false, its POIs, routes and tracks are inflated,
     * deleted ones included.
     */
    public final Trip retrieveTrip(Trip tripIn, int trip_id, boolean bHeaderOnly, boolean bForceGetFromDB) 
    {
    	Trip trip = tripIn;
        Cursor c;
        long updateTimestampInDB = 0;
        // see if the trip we are looking at is already updated in memory.
        c = db.rawQuery("SELECT update_timestamp FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
        try {
            // A missing row leaves updateTimestampInDB at 0 and rules out the shortcut below.
            boolean bExistsInDB = c.moveToFirst();
            if (bExistsInDB) {
                updateTimestampInDB = c.getLong(0);
            }
    
            if ((trip != null) && (trip.isMetaDataOnly() == bHeaderOnly) && (bExistsInDB) &&
                    (trip.getUpdateTimestamp() == updateTimestampInDB)) {
                // the one in memory is the same 
                return trip;
            }

            if (!bForceGetFromDB) {
                Trip rt = WelvavexBaseApplication.getInstance().getInMemRecordingTrip();
                // Applies only when the caller passed no trip; a supplied object is never swapped
                // for the recording trip.
                if ((trip == null) && (rt != null) && (trip_id == rt.getId())) {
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
        // The recording trip changes between its periodic saves: as when the app refreshes it on a
        // trip update, it is saved first, so the refresh below keeps what it had not saved yet.
        if (trip != tripIn)
            saveTrip(trip);

        // trip in memory has not been updated yet or with a different timestamp than in DB
        c = db.rawQuery("SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
        try {
            if (c.moveToFirst()) {

                // A new Trip needs no lock because no other thread can see it yet. An existing one
                // is write-locked while its fields are overwritten.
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
                    // Positional reads run from column 1 (flags) to 24 (update_timestamp) and 25
                    // (team_server_id), following the trip table's column order. A column added
                    // before these would shift every later read.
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
                    // Elevation values were stored through Serialization.serializeDistance in
                    // insertTrip and are decoded here.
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
                    // column++ has already moved past the team column when it is read, hence
                    // column - 1.
                    if (!c.isNull(column++)) {
                        trip.setOwningTeamServerId(c.getInt(column - 1), false);
                    } else {
                        // a NULL owning team means the trip belongs to no team
                        trip.setOwningTeamServerId(-1, false);
                    }
                    trip.calculateActiveTime();
                    // Children are loaded only for a full trip. All three kinds include rows
                    // marked for deletion, which end up in the trip's to-delete lists.
                    if (!bHeaderOnly) {                    
                        inflatePOIs(trip, true);
                        inflateRoute(trip, true);        
                        inflateTracks(trip, true);
                        trip.calculateRelativeStats();
                    }
                    // Called last, after every field and child has been set.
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
     * Loads only the non-deleted POIs of a trip into a throwaway Trip and returns its list, so
     * nothing is merged into an existing trip.
     */
    public AdvancedVector getPois(int id) {
        Trip tp = new Trip();
        tp.setId(id);
        inflatePOIs(tp, false);
        return tp.getPoints();
    }

    // ---------------------------------------------------------------------------------------------
    
    private final void inflatePOIs(Trip trip, boolean includeDeleted) {
        // Same invalidate, refresh and remove-invalid scheme as inflateRoute, applied to the
        // trip's POIs. Columns by position: 0 _id, 2 server_id, 3 timestamp, 4–5 coordinates, 6
        // altitude, 7 order, 8 name, 9 desc, 10–18 the media block, 19 poi_type, 20 subtype, 21
        // to_delete, 22 dirty_flags, 23 dirty_flags_media, 24 flags, 25 mode, 26 accuracy, 27
        // guid_string.
        trip.invalidatePois();
        
        String queryString = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + trip.getId();
        if (!includeDeleted) {
            queryString = queryString + " AND to_delete = 0";
        }
        
        Cursor poiCursor = db.rawQuery(queryString, null);
        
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
                
                if (!poiCursor.isNull(col++))
                    poi.setAltitude((float) Serialization.deserializeDistance(poiCursor.getInt(col - 1)));
                
                poi.setOrderInTrip(poiCursor.getInt(col++));
                
                poi.setName(poiCursor.getString(col++));
                poi.setDescription(poiCursor.getString(col++));
                
                // Each POI with media also increments the trip's media count.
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
                
                if (poi.getMedia() != null) {
                    Media media = poi.getMedia();
                    media.setSyncDirtyFlags(poiCursor.getInt(col++));
                }
                else
                    col++; // skip media dirty flags if media is null
                
				poi.setFlags(poiCursor.getInt(col++));
                
                boolean hasPrecisionLocation = !poiCursor.isNull(col);
                
                // An existing precision location is updated in place through its setters, with
                // false as the second argument, so the same object is kept. A new one counts as
                // synced when the POI has no dirty bits.
                if (hasPrecisionLocation) {
                    int mode = poiCursor.getInt(col++);
                
                    boolean hasAccuracy = !poiCursor.isNull(col);
                    
                    PrecisionLocation precLoc = poi.getPrecisionLocation();
                    if (precLoc == null) {
                        double latitude = poi.getLatitude();
                        double longitude = poi.getLongitude();
                        double accuracy = hasAccuracy ? poiCursor.getDouble(col) : Double.NaN;
                        col++; // past the accuracy column, set or not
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
                
                // The GUID is the last column; a NULL value leaves the POI's GUID as it was.
                if (!poiCursor.isNull(col))
                    poi.setGUIDString(poiCursor.getString(col));
                
                poi.onInflatedFromLocalStorage();
                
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
        // Same scheme for tracks. Columns by position: 0 _id, 2 name, 3 desc, 4 distance, 5
        // total_time, 6 calories, 7 resting_time, 8 unaccounted_time, 9 active_distance, 10
        // point_deduction_applied, 11 to_delete, 12 server_id, 13 dirty_flags, 14 last_sync_index.
        // Column 15 is skipped and the GUID is read from 16.
        trip.invalidateTracks();
        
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
                
                // An existing track keeps its positions that have not been saved yet across the
                // reload (fromExistingTrack true).
                inflateTrackPoints(track, id, !newTrack);
                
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
        // Reloads a track's stored points in order_in_track order. For an existing track,
        // positions from getNextPositionIdxToSave onward are set aside, the list is cleared, the
        // stored points are added and the set-aside ones appended again. Example: 8 positions with
        // index 5 next to save and 5 stored rows end as the 5 stored points plus the 3 kept ones,
        // with last saved index 4.
        Cursor trackPointCursor = db.rawQuery("SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id=" + trackId + " ORDER BY order_in_track ASC", null);
        
        Vector<GpsPosition> newPoints = null;
        // For existing tracks inflateTracks already holds this write lock, so taking it again here
        // relies on the lock letting the same thread re-enter.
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
                int col = 2; // the first two columns are not read
                
                int type = trackPointCursor.getInt(col++);
                long timestamp = trackPointCursor.getLong(col++);
                double latitude = trackPointCursor.getDouble(col++);
                double longitude = trackPointCursor.getDouble(col++);
                float altitude = (float) Serialization.deserializeDistance(trackPointCursor.getInt(col++));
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
                    double accuracy = hasAccuracy ? trackPointCursor.getDouble(col++) : Double.NaN;
                    
                    // Precision locations of stored points are always created as synced.
                    PrecisionLocation precLoc = new PrecisionLocation(latitude, longitude, mode, accuracy, true);
                    position.setPrecisionLocation(precLoc);
                }
                
                track.addPosition(position, false, false, false);
            }            
            // All points just loaded count as saved. The re-appended ones come after this index
            // and stay unsaved.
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
        // Value of bit flagIdx, computed as 2 to that power and cast to int. Examples: 0 gives 1,
        // 10 gives 1024, 14 gives 16384 and 15 gives 32768.
        return (int) MathUtil.pow(2.0, flagIdx);
    }
    

    /**
     * Highest point speed across the trip's tracks not marked for deletion; 0 when the cursor has
     * no first row.
     */
    private double getMaxSpeed(int trip_id) {        
        double max = 0;
        
        Cursor mxSpdCursor = db.rawQuery("SELECT MAX(speed) FROM TRIP_DB4_TRACKPOINT_TABLE, TRIP_DB4_TRACK_TABLE WHERE TRIP_DB4_TRACKPOINT_TABLE.track_id = TRIP_DB4_TRACK_TABLE._id AND TRIP_DB4_TRACK_TABLE.to_delete = 0 AND TRIP_DB4_TRACK_TABLE.trip_id = " + trip_id, null);
        if (mxSpdCursor.moveToFirst())
            max = mxSpdCursor.getDouble(0);
        
        mxSpdCursor.close();
        
        return max;
    }
    
    /**
     * Dispatches on the stat id to one aggregate over the owner's trips of one activity, with
     * timestamps in [startTime, endTime] and bit 14 clear. Unknown ids return 0. Active time is
     * total time minus resting and unaccounted time. Pace is 3600 divided by the average speed and
     * stays 0 when the speed is 0; for example, a speed of 12 gives a pace of 300.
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
                // The average speed is computed twice here, and each computation runs its own set
                // of queries.
                if (getAvgSpeedAtTimeInterval(activityId, ownerId, startTime, endTime) == 0)
                    break;
                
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
        // An aggregate without GROUP BY always returns one row, so moveToFirst succeeds even when
        // no trip matches.
        double returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(total_distance) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned =  c.getDouble(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private double getActiveDistanceAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums active_distance with the same filters as the total distance query.
        double returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(active_distance) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned =  c.getDouble(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalTimeAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums total_time with the same filters; getStat subtracts resting and unaccounted time
        // from this to get active time.
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(total_time) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalRestingTimeAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums resting_time with the same filters.
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(resting_time) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);    
        
        c.close();
        
        return returned;
    }

    // ---------------------------------------------------------------------------------------------
    
    private int getTotalUnaccTimeAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums unaccounted_time with the same filters.
        int returned = 0;

        Cursor c = db.rawQuery("SELECT SUM(unaccounted_time) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }

    // ---------------------------------------------------------------------------------------------
    
    private int getTotalCaloriesAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums calories with the same filters.
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(calories) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private double getAvgSpeedAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Divides active distance by 1000 and active time by 3600. Example: 15,000 and 5,400 give
        // 15 / 1.5 = 10. Returns 0 when active time is 0, which also keeps getStat's pace case
        // from dividing by zero.
        double activeDistance = getActiveDistanceAtTimeInterval(activityId, ownerId, startTime, endTime);
        
        activeDistance = activeDistance / 1000;
        
        double activeTime = getStat(4, activityId, ownerId, startTime, endTime);
        
        activeTime = activeTime / 3600;
         
        if (activeTime != 0)
            return activeDistance / activeTime;
        else
            return 0;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalElevGainAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums the stored elevation gain integers as they are, without
        // Serialization.deserializeDistance.
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(elevation_gain) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getTotalElevLossAtTimeInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Sums the stored elevation loss integers as they are, without deserializing.
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT SUM(elevation_loss) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getNumOfTripsAtInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Counts matching trips rather than summing a column.
        int returned = 0;
        
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0", null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private int getRaceWonCountAtInterval(int activityId, int ownerId, long startTime, long endTime) {
        // Counts trips with both bit 8 (256) and bit 9 (512) set.
        int returned = 0;
        
        int flag_race = getFlag(8);
        int flag_won = getFlag(9);
        
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0 AND flags & " + flag_race + " = " + flag_race + " AND flags & " + flag_won + " = " + flag_won, null);
        if (c.moveToFirst())
            returned = c.getInt(0);
        
        c.close();
        
        return returned;
    }

    /**
     * Counts trips with bit 8 set and bit 9 clear, which is the complement of the won count within
     * bit 8.
     */
    private int getRaceLostCountAtInterval(final int activityId, final int ownerId, final long startTime, final long endTime) {
        int returned = 0;
        // flag 8: race, flag 14: hidden, flag 9: offline
        int flag_race = getFlag(8);
        String query = "SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE WHERE timestamp BETWEEN " + startTime + " AND " + endTime + " AND activity = " + activityId + " AND owner_id = " + ownerId + " AND flags & " + getFlag(14) + " = 0" + " AND flags & " + flag_race + " = " + flag_race + " AND flags & " + getFlag(9) + " = 0";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            returned = c.getInt(0);
        }
        c.close();
        return returned;
    }

    /**
     * An input of -1 returns -1 without running a query. When several local rows share the server
     * id, the first one returned is used.
     */
    @Override
    public int getTripLocalIdByServerId(int serverId) {
        int returned = -1;
        if (serverId != -1) {
            Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE server_id = " + serverId, null);
            if (c.moveToFirst()) {
                returned = c.getInt(0);
            }
            c.close();
        }
        return returned;
    }

    /**
     * An input of -1 returns -1 without a query, as does an unknown local id.
     */
    public int getTripServerIdByLocalId(int localId) {
        int returned = -1;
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
        // Writes search results into the temporary table in one transaction and gives each Trip
        // the new row id as both its id and index id. These ids belong to the search table, not
        // the trip table, and are looked up with getTripSearchResultById.
        db.beginTransaction();
        try {
            for (Trip trip : resultsToInsert) {
                // Compiled on first use; this statement has no lock object.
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

                int index = 1;
                insertSearchResult.bindNull(index++);
                insertSearchResult.bindLong(index++, trip.getFlags());
                insertSearchResult.bindLong(index++, trip.getServerId());
                insertSearchResult.bindLong(index++, trip.getServerOwnerId());
                insertSearchResult.bindLong(index++, trip.getTimeStamp());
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
                insertSearchResult.clearBindings();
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
        // The caller must close the returned cursor.
        String sql = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
        return db.rawQuery(sql, null);
    }

    /**
     * Deletes all rows in the TEMP_TRIP_SEARCH_RESULT_TABLE.
     */
    public final void clearTripSearchResults() {
        // A null where clause makes the delete remove every row.
        db.delete("TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE", null, null);
    }

    /**
     * Returns the number of rows in the TEMP_TRIP_SEARCH_RESULT_TABLE.
     *
     * @return an int representing the number of rows in the TEMP_TRIP_SEARCH_RESULT_TABLE
     */
    public final int getTripSearchResultCount() {
        // Counts by fetching every row and reading the cursor count.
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
        // Reads columns 1 to 19 by position, in the order insertTripResults binds them. Max speed
        // is queried from the track tables using this id.
        Trip trip = null;
        String sql = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE WHERE _id = " + id;
        Cursor tripCursor = db.rawQuery(sql, null);

        if (tripCursor.moveToFirst()) {
            trip = new Trip();

            trip.setId(id);
            trip.setIndexId(id);
            int index = 1;

            trip.setFlags(tripCursor.getInt(index++));
            trip.setServerId(tripCursor.getInt(index++));
            trip.setServerOwnerId(tripCursor.getInt(index++));
            trip.setTimeStamp(tripCursor.getLong(index++));
            trip.setName(tripCursor.getString(index++));
            trip.setSummary(tripCursor.getString(index++));
            trip.setActivity(ActivityManager.getActivityById(tripCursor.getInt(index++)));
            trip.setTotalDistance(tripCursor.getDouble(index++));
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
        // Compiles the three insert statements on first use, picks the one for stTableName and
        // inserts all products in one transaction. An unknown table name leaves the choice null,
        // and the loop then compiles a fresh insert into the recent table for this call.
        // bindString rejects null, so every string field must be non-null; an exception skips
        // setTransactionSuccessful and the whole batch rolls back.
        Debug.debugWrite("SQLTM:: inserting pagination data");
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
        // The table name is pasted into the SQL as given. The caller must close the cursor.
        String sql = "SELECT * FROM " + stTableName;
        return db.rawQuery(sql, null);
    }

    /**
     * Deletes all rows in the given Pagination Table.
     */
    public final void clearPaginationResults(String stTableName) {
        // Errors other than SQLiteException still propagate.
        try {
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
        // Counts by fetching every row. Any exception, such as a missing table, gives -1.
        Cursor c = null;
        try {
            String sql = "SELECT * FROM " + stTableName;
            c = db.rawQuery(sql, null);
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
        // After this, db is null and every other method would fail, so close must be the last
        // call. Calling it twice is harmless.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Returns an open cursor over all POI rows of the trip, deleted ones included; the caller
     * closes it.
     */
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
        // stTableName must name a table with trip_id and server_id columns; the POI and track
        // tables are the ones passed here. COUNT(*) always yields one row.
        boolean isRecordFound = false;
        final String query = "SELECT  COUNT(*) FROM " + stTableName +
                " WHERE  " +
                "trip_id= " + trip_id +
                " AND server_id=" + iServerID;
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
        // Does nothing when the user has no local row. Teams are matched by local id, then by
        // server id, and inserted otherwise; inserted teams and teams that came with an id are
        // linked to the user. Teams matched by server id get their id set but no new link.
        // Afterwards the user's links to teams outside the list are removed, teams left with no
        // link are deleted, and teams that came with an id get their server id and name updated.
        int userId = getUserIdByServerid(userServerId);

        if (userId != -1) {
            int unsuccessfulInsertCount = 0;
            ArrayList<Team> teamsThatNeedUpdates = new ArrayList<Team>();

            // If the supplied teams have a server id, check if we have a team for it
            // before trying to add a new team with the same server id.
            for (Team team : teams) {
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

                        // CONFLICT_IGNORE makes a rejected insert return -1 instead of throwing.
                        // Such teams are counted so the argument array below can be sized.
                        int insertedTeamId = (int) db.insertWithOnConflict("TRIP_DB_TEAM_TABLE", null, teamContentValues, SQLiteDatabase.CONFLICT_IGNORE);
                        if (insertedTeamId != -1) {
                            team.setId(insertedTeamId);
                            insertTeamUser(team.getId(), userId);
                        } else {
                            unsuccessfulInsertCount++;
                        }
                    }
                } else {
                    // we have team with an id already
                    teamsThatNeedUpdates.add(team);
                    insertTeamUser(team.getId(), userId);
                }
            }

            // One slot per team that ended up with an id, plus one for the user id. Example: 3
            // teams with one failed insert give 3 slots, two team ids and the user id.
            String[] selArgs = new String[teams.size() - unsuccessfulInsertCount + 1];
            StringBuilder selSB = new StringBuilder("team_id NOT IN (");

            int index = 0;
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
            selArgs[index] = Integer.toString(userId);

            // remove entries that we no longer need for the user
            db.delete("TRIP_DB_TEAM_USER_TABLE", selSB.toString(), selArgs);
            // Runs after the link cleanup, so teams left without any link row are removed for all
            // users, not only this one.
            db.delete("TRIP_DB_TEAM_TABLE", "_id NOT IN ( SELECT team_id FROM TRIP_DB_TEAM_USER_TABLE)", null);

            // update teams that have already been inserted
            for (Team team : teamsThatNeedUpdates) {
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
     * With CONFLICT_IGNORE, a row that violates a table constraint is skipped instead of raising
     * an exception.
     */
    public void insertTeamUser(int teamId, int userId) {
        ContentValues values = new ContentValues(2);
        values.put("team_id", teamId);
        values.put("user_id", userId);
        db.insertWithOnConflict("TRIP_DB_TEAM_USER_TABLE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }



    /**
     * Returns -1 for a user without a server id. With mustIncludeServerid, an existing row with
     * the same server id is updated and its id returned. Otherwise, or when no such row exists, a
     * row is inserted, returning its id or -1 if a constraint rejected it.
     */
    public int insertUser(boolean mustIncludeServerid, User u){
        if(u.getServerId() == -1){ // Invalid user
            return -1;
        }

        ContentValues vals = new ContentValues(6);
        vals.put("server_id", u.getServerId());
        if(u.getName() != null){
            vals.put("name", u.getName());
        }else{
            vals.putNull("name");
        }
        if(u.getUserName() != null){
            vals.put("user_name", u.getUserName());
        }else{
            vals.putNull("user_name");
        }
        if(u.getEmail() != null){
            vals.put("email", u.getEmail());
        }else{
            vals.putNull("email");
        }
        if(u.getPhoneNumber() != null){
            vals.put("phone", u.getPhoneNumber());
        }else{
            vals.putNull("phone");
        }

        int insertedId;
        if(mustIncludeServerid){
            int id = getUserIdByServerid(u.getServerId());
            if(id != -1){
                db.update("TRIP_DB_USER_TABLE", vals, "server_id = ?", new String[]{
                        Integer.toString(u.getServerId())
                });
                return id;
            }
        }
        vals.putNull("_id");
        insertedId = (int)db.insertWithOnConflict("TRIP_DB_USER_TABLE", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        return insertedId;
    }


    /**
     * True when a user row with this local id exists.
     */
    public boolean checkUserExistenceById(int id){
        boolean ret;
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE _id" +
                " = ?", new String[]{
                Integer.toString(id)
        });
        try{
            ret = (cursor.getCount() > 0);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return ret;
    }


    /**
     * Returns -1 when the server id has no local user. The return inside try still runs the
     * finally that closes the cursor.
     */
    public int getUserIdByServerid(int serverID){
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE server_id = ?",
                new String[]{
                    Integer.toString(serverID)
                });
        try{
            if(cursor.moveToFirst()){
                return cursor.getInt(0);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns the first local team with this server id, or -1.
     */
    public int getTeamIdByServerid(int serverID){
        int ret = -1;
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB_TEAM_TABLE WHERE server_id = ?",
                new String[]{
                    Integer.toString(serverID)
                });
        try{
            if(cursor.moveToFirst()){
                ret = cursor.getInt(0);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return ret;
    }
    
    
    /**
     * Builds a team and its members from a double LEFT JOIN, one row per member, and returns null
     * for an unknown team id. A team without members still yields one row with NULL user columns,
     * which the loop also turns into a User. Exceptions while reading a row are swallowed and that
     * row is skipped.
     */
    public Team getFullTeamById(int teamID){
        Team t = null;
        Cursor cursor = null;
        try{
            cursor = db
                    .rawQuery(
                            "SELECT t._id AS team_id, t.server_id as team_server_id, t.name as team_name, u.* FROM " +
                            "TRIP_DB_TEAM_TABLE AS t LEFT JOIN "+
                            "TRIP_DB_TEAM_USER_TABLE AS tu ON t._id = tu.team_id LEFT JOIN "+
                            "TRIP_DB_USER_TABLE AS u ON tu.user_id = u._id"+
                            " WHERE t._id = ?",new String[] {
                                Integer.toString(teamID)
                            });
            // move through rows
            if(cursor.moveToFirst()){
                t = new Team();
                t.setId(cursor.getInt(cursor.getColumnIndex("team_id")));
                t.setServerId(cursor.isNull(cursor.getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor.getColumnIndex("team_server_id")));
                t.setName(cursor.getString(cursor.getColumnIndex("team_name")));
                do{
                    try{
                        User u = new User();
                        u.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        u.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
                        u.setName(cursor.getString(cursor.getColumnIndex("name")));
                        u.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                        u.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        u.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone")));
                        t.addMember(u);
                    }catch(Exception e){
                    }
                } while(cursor.moveToNext());
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return t;
    }

    /**
     * Merges with the outTeam if send in. We merge records based on user-ids not the order of retrieval. if the user
     * is not in the DB while we merge we add the user to the team. If the user is in the DB while we merge we just
     * update the values that DB comes back with.
     * 
     * At the end we have to remove the invalid users from the team. The invalid users are the ones that have been
     * in the team and not in the DB anymore.
     */
    public Team getFullTeam(int teamID,Team outTeam){
        Team t = outTeam;
        Cursor cursor = null;
        try{
            cursor = db
                    .rawQuery(
                            "SELECT t._id AS team_id, t.server_id as team_server_id, t.name as team_name, u.* FROM " +
                            "TRIP_DB_TEAM_TABLE AS t LEFT JOIN "+
                            "TRIP_DB_TEAM_USER_TABLE AS tu ON t._id = tu.team_id LEFT JOIN "+
                            "TRIP_DB_USER_TABLE AS u ON tu.user_id = u._id"+
                            " WHERE t._id = ?",new String[] {
                                Integer.toString(teamID)
                            });
            // move through rows
            if(cursor.moveToFirst()){
                // An existing team object is reused: its members are invalidated, the ones found
                // are marked valid and refreshed, new ones are added, and the leftovers are
                // removed at the end.
                if(t != null){
                    t.invalidateMembers();
                }else{
                    t = new Team();
                }
                t.setId(cursor.getInt(cursor.getColumnIndex("team_id")));
                t.setServerId(cursor.isNull(cursor.getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor.getColumnIndex("team_server_id")));
                t.setName(cursor.getString(cursor.getColumnIndex("team_name")));
                do{
                    try{
                        boolean update = false;
                        // We merge based on user-ids not the order of retrieval
                        int userID = cursor.getInt(cursor.getColumnIndex("_id"));
                        User u = t.findMember(userID);
                        if(u != null){
                            update = true;
                            u.markAsValid();
                        }else{
                            u = new User();
                            u.setId(userID);
                        }
                        u.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
                        u.setName(cursor.getString(cursor.getColumnIndex("name")));
                        u.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                        u.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        u.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone")));
                        if(!update){
                            t.addMember(u);
                        }
                    }catch(Exception e){
                    }
                } while(cursor.moveToNext());
                // remove the members that are invalid
                t.removeInvalidMembers();
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return t;
    }    

    
    /**
     * Returns the teams that the user with the given server id belongs to.
     * 
     * @return teams of the user.
     */
    public ArrayList<Team> getTeamsForUser(long userServerId) {
        // The server id is first mapped to the local user id. An unknown user maps to -1, which
        // matches no link, so the list is empty. The int cast drops the high bits of the long.
        ArrayList<Team> list = new ArrayList<Team>();
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT * FROM " +
                            "TRIP_DB_TEAM_TABLE"+
                                    " WHERE _id"
                                    + " IN (SELECT team_id"
                                    + " FROM TRIP_DB_TEAM_USER_TABLE"
                                    + " WHERE user_id = ?)",
                            new String[] {Integer.toString(getUserIdByServerid((int)userServerId))});
            // move through rows
            while (cursor.moveToNext()) {
                Team t = new Team();
                t.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                t.setServerId(cursor.isNull(cursor
                        .getColumnIndex("server_id")) ? -1 : cursor
                        .getInt(cursor.getColumnIndex("server_id")));
                t.setName(cursor.getString(cursor.getColumnIndex("name")));
                list.add(t);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Imports new GPX files from the GPX folder now and starts GpxImportTask. It also installs one
     * file observer that repeats both whenever a file is created in or moved into that folder.
     * Calling it again rescans without creating a second observer.
     */
    public void setupGpxImportScanner(){
        final File gpxFolder = Utils.Files.getGpxFolder();
        scanForGpx(gpxFolder);
        // Perform the import now as well.
        new GpxImportTask().execute();
        if(gpxFileObserver == null){
            gpxFileObserver = new FileObserver(gpxFolder.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO) {
                // Runs on the FileObserver's own thread, so scanForGpx and its database writes
                // happen on that thread.
                public void onEvent(int i, String s) {
                    scanForGpx(gpxFolder);
                    new GpxImportTask().execute();
                }
            };
            gpxFileObserver.startWatching();
        }
    }


    /**
     * For each .gpx file (extension matched case-insensitively) not yet recorded by checksum, the
     * file is parsed into a Trip and saved. Its path and checksum are then recorded with the new
     * trip id, and a toast is shown. A file that fails to parse or save shows an error toast and
     * is not recorded, so the next scan tries it again. listFiles returns null for a missing
     * folder, which ends the scan.
     */
    public void scanForGpx(File pathOfRetrievedGpxFiles){
        File [] files = pathOfRetrievedGpxFiles.listFiles(new FilenameFilter(){
            public boolean accept(File dir, String filename){
                return filename.toLowerCase().endsWith(".gpx");
            }
        });

        if(files == null){
            return;
        }
        for (File f: files){
            if(hasBeenImported(f)){
                continue; // skip this file
            }

            FileInputStream fis = null;
            try{
                fis = new FileInputStream(f);
                Trip t = Trip.fromGPX(context, fis);
                saveTrip(t);
                insertToImportedTripsTable(f, t.getId());
                WelvavexBaseApplication.getInstance().toast(context.getString(R.string.gpx_imported_msg, f.getName()), Toast.LENGTH_LONG);
            }catch (Exception e)
            {
                e.printStackTrace();
                WelvavexBaseApplication.getInstance().toast(context.getString(R.string.error_import_gpx_msg, f.getName()), Toast.LENGTH_SHORT);
            }finally
            {
                if(fis != null){
                    try{
                        fis.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * The checksum bytes are stored through new String(byte[]), the same conversion
     * hasBeenImported uses, so the two compare equal. If the checksum cannot be computed, nothing
     * is recorded.
     */
    public void insertToImportedTripsTable(File f, int tripID){
        ContentValues values = new ContentValues();
        values.put("path", f.getAbsolutePath());
        try
        {
            byte[] md5 = Utils.getMD5Checksum(f);
            values.put("md5", new String(md5));
            values.put("trip_id", tripID);
            db.insert("TRIP_DB_IMPORT_TRIP_TABLE", null, values);
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Matches by checksum only, so the same file under another name counts as imported while an
     * edited file does not. Any error returns false.
     */
    public boolean hasBeenImported(File f){
        try
        {
            byte[] md5 = Utils.getMD5Checksum(f);
            boolean itDoes;
            Cursor cursor = db.rawQuery("SELECT * FROM TRIP_DB_IMPORT_TRIP_TABLE WHERE md5 = ?", new String[] {
                new String(md5)
            });
            try
            {
                itDoes = cursor.getCount() > 0;
            }finally
            {
                if(cursor != null){
                    cursor.close();
                }
            }
            return itDoes;

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

   
    /**
     * Reads every trip id from the given handle. closeDBBeforeIteratingRecords closes that handle
     * after the count but before the rows are read, and leaveCursorOpen skips closing the cursor.
     * Both callers here pass false for both.
     */
    private int[] getAllTripIds(SQLiteDatabase sd,
            boolean closeDBBeforeIteratingRecords,
            boolean leaveCursorOpen)
    {
        String queryString = "SELECT _id FROM TRIP_DB4_TRIP_TABLE";
        Cursor cursor = null;
        int [] tripIds = null;
        try {
            cursor = sd.rawQuery(queryString, null);
            tripIds = new int[cursor.getCount()];
            int idx = 0;
            if(closeDBBeforeIteratingRecords) sd.close();
            while(cursor.moveToNext())
            {
                tripIds[idx] = cursor.getInt(0);
                idx++;
            }
        } finally {
            if(cursor != null && !leaveCursorOpen){
                cursor.close();
            }
        }
        return tripIds;
    }
    
    /**
     * Throws when there are no trips, because nextInt needs a positive bound.
     */
    private int getRandomTripId() throws WelvavexException
    {
        int[] tripIds = getAllTripIds(db, false, false);
        if(tripIds.length <= 0)
        {
            throw new WelvavexException("No trip in DB!");
        }
        Random randomGenerator = new Random(System.currentTimeMillis());
        return tripIds[randomGenerator.nextInt(tripIds.length)];
    }

    /**
     * Builds an unsaved trip of fake data for testDB from the active location manager's fast fix.
     * The loop bounds call nextInt on every test, so each count is random rather than a single
     * uniform draw. Each maximum must be positive, because nextInt rejects 0.
     */
    private Trip generateBogusTrip(final int poiCountMax,final int trackCountMax,final int trackPointCountMax)
    {
        Random randomGenerator = new Random(System.currentTimeMillis());
        LocationManager lm = LocationManager.getActiveLocationManager();
        
        Trip newTrip = new Trip();
        newTrip.setActivity(new NavigationActivity(ResourceManager.getString("basicNavigation"),"img_icon_activity_basic_navigation", 26));
        
        int i;
        for(i = 0; i < randomGenerator.nextInt(trackCountMax); i++)
        {
            Track t = new Track();
            t.setName("Track" + i);
            for(int j = 0; j < randomGenerator.nextInt(trackPointCountMax); j++)
            {
                t.addPosition(new GpsPosition(lm.getFastFixPosition()), true);
            }
            newTrip.addTrackAndUpdateStats(t, false);
        }
        
        for(i = 0; i < randomGenerator.nextInt(poiCountMax); i++)
        {
            newTrip.addPoi(new GpsPosition(lm.getFastFixPosition()));
        }
        return newTrip;
    }
    
    /**
     * Stress test. It logs the database state and writes through two handles from the open helper.
     * It then runs two inserters, two updaters and four readers on background threads, plus a loop
     * on the calling thread, all until duractionInSecs have passed since the start. The calling
     * thread stays busy for that whole time.
     */
    public void testDB(int duractionInSecs)
    {
        printTripsTable(null);
        final long duration = duractionInSecs * 1000;
        final long startTime = System.currentTimeMillis();
        
        Log.i("testtripdb", "*********** Test begins... ***********");
        
        Log.i("testtripdb", "isDatabaseIntegrityOk: " + db.isDatabaseIntegrityOk());
        Log.i("testtripdb", "isWriteAheadLoggingEnabled: " + db.isWriteAheadLoggingEnabled());
        Log.i("testtripdb", "isOpen: " + db.isOpen());
        Log.i("testtripdb", "isReadOnly: " + db.isReadOnly());
        
        Log.i("testtripdb", "Start testing use of 2 DB objects...");
        
        Log.i("testtripdb", 
              "Creating 1st DB object...");
        // SQLiteOpenHelper hands back its already open database, so db1 and db2 are the same
        // cached object as db.
        SQLiteDatabase db1 = openHelper.getWritableDatabase();
        
        ContentValues valuesDb1 = new ContentValues();
        valuesDb1.put("name", "TripInsertedUsingDB1");
        Log.i("testtripdb", 
                "Inserting data into 1st DB object...");
        db1.insert("TRIP_DB4_TRIP_TABLE", null, valuesDb1);
        
        Log.i("testtripdb", 
                "Reading data from 1st DB object...");
        getAllTripIds(db1, false, false);

        
        Log.i("testtripdb", 
                "Creating 2nd DB object...");
        SQLiteDatabase db2 = openHelper.getWritableDatabase();
        
        ContentValues valuesDb2 = new ContentValues();
        valuesDb2.put("name", "TripInsertedUsingDB2");
        Log.i("testtripdb", 
        		"Inserting data into 2nd DB object...");
        db2.insert("TRIP_DB4_TRIP_TABLE", null, valuesDb2);
        
        Log.i("testtripdb", 
                "Reading data from 2nd DB object...");
        getAllTripIds(db2, false, false);
        
        Log.i("testtripdb", "**Start testing concurrent Inserts & Updates & Reads...");
        Log.i("testtripdb", "Start Insert thread 1...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	Trip newTrip = generateBogusTrip(50, 10, 2000);
                	saveTrip(newTrip);
                }
                Log.i("testtripdb", 
                        "Insert thread 1 stops.");
            }
        }.start();
        
        Log.i("testtripdb", 
                "Start Read thread 1...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
					try {
						retrieveTrip(null, getRandomTripId(), false, true);
					} catch (WelvavexException e) {
						// DB is empty
						e.printStackTrace();
					}
                }
                Log.i("testtripdb", 
                        "Read thread 1 stops.");
            }
        }.start();
        
        Trip retrievedTrip = null;
        // Retries until a trip can be loaded. While the database is empty, getRandomTripId keeps
        // throwing and the loop keeps going.
        while(retrievedTrip == null)
        {
        	try {
        		// Simply get a trip
            	retrievedTrip = retrieveTrip(null, getRandomTripId(), false, true);
				
			} catch (WelvavexException e) {
				// DB is empty
			}
        }
        final Trip tripFromDB = retrievedTrip;
        Log.i("testtripdb", 
                "Retrieved trip with " + tripFromDB.getPoints().size() + " POIs and " + tripFromDB.getTracks().size() + " tracks");
        
        Log.i("testtripdb", "Start Insert thread 2...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	Trip newTrip = generateBogusTrip(100, 10, 3000);
                	saveTrip(newTrip);
                }
                Log.i("testtripdb", 
                        "Insert thread 2 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Update thread 1...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	// Both update threads and the main loop update the same Trip object,
                	// exercising the trip's locks and the statement locks together.
                	updateTrip(tripFromDB, false);
                }
                Log.i("testtripdb", 
                        "Update thread 1 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Read thread 2...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
            		retrieveTrip(tripFromDB, tripFromDB.getId(), false, true);
                }
                Log.i("testtripdb", 
                        "Read thread 2 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Update thread 2...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	updateTrip(tripFromDB, false);
                }
                Log.i("testtripdb", 
                        "Update thread 2 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Read thread 3...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
					try {
						retrieveTrip(null, getRandomTripId(), false, true);
					} catch (WelvavexException e) {
						// DB is empty
						e.printStackTrace();
					}
                }
                Log.i("testtripdb", 
                        "Read thread 3 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Read thread 4...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
            		retrieveTrip(null, tripFromDB.getId(), false, true);
                }
                Log.i("testtripdb", 
                        "Read thread 4 stops.");
            }
        }.start();
        Log.i("testtripdb", "Perform Inserts, Updates, and Reads in the main thread");
        while((System.currentTimeMillis() - startTime) < duration)
        {
			try {
				Trip newTrip = generateBogusTrip(50, 10, 2000);
				saveTrip(newTrip);
				
				retrieveTrip(null, getRandomTripId(), false, true);
				
				updateTrip(tripFromDB, false);
				
				retrieveTrip(null, tripFromDB.getId(), false, true);
			} catch (WelvavexException e) {
				// DB is empty
				e.printStackTrace();
			}
        }
        
        Log.i("testtripdb", "************ Test ends **************");
    }
}
