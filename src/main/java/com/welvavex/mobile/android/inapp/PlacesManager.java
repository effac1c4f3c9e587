/*
 * Keeps a local SQLite table of places (states, counties, national parks, wilderness areas, game
 * management units and regions) and answers the app's lookups against it: cursors for browsing by
 * type and parent, purchase product ids, custom overlay filenames, and parent or region
 * relationships. One shared instance is registered through instantiate and read back through
 * getInstance. The constructor opens the database and loads a state name to code map from a raw
 * resource. checkPlacesValidity sends an HTTP HEAD with If-Modified-Since and, unless the server
 * answers 304, runs PlacesXMLTask on the same thread with this manager and the places URL. A
 * static AtomicBoolean lets only one sync run at a time and is cleared through onPlacesSyncDone,
 * while a lock guards the compiled insert statement that insertPlaces reuses.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.tasks.PlacesXMLTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlacesManager {

	/**
	 * The single shared instance; it stays null until instantiate runs, and getInstance returns it
	 * as is.
	 */
	private static PlacesManager					instance;

	/**
	 * True while a places sync runs. It is static, so all instances and threads share it.
	 * checkPlacesValidity claims it with compareAndSet, and onPlacesSyncDone or
	 * setPlacesSyncInProgress clears it.
	 */
	private static AtomicBoolean					placesSyncInProgress			= new AtomicBoolean();
	/**
	 * A caller that finds a sync already running sets this, and the running loop in
	 * checkPlacesValidity then makes one more pass. It is volatile so that the running thread sees
	 * a write from another thread.
	 */
	private static volatile boolean					runValidationCheckAgain			= false;

	/**
	 * Maps a state name to its state code. The constructor fills it from a raw resource. The
	 * initial capacity of 10 only sizes the table and does not limit it.
	 */
	private final Hashtable<String, String>			stateNameToStateCodeMap			= new Hashtable<String, String>(
															10);
	/**
	 * Created once in openDataBase; every query and write in this class gets its database from it.
	 */
	private PlacesSQLiteOpenHelper					openHelper;
	/**
	 * Compiled on the first row that insertPlaces writes and reused for later rows and calls. It
	 * is only touched while insertPlaceStatementLock is held.
	 */
	private SQLiteStatement							insertPlaceStatement;

	// essential db and table fields
	public static final String						PLACES_DB					= "PLACES_DB4";
	/**
	 * Schema version handed to PlacesSQLiteOpenHelper together with PLACES_DB.
	 */
	public static final int							PLACES_DB_VERSION			= 5;
	public static final String						PLACES_DB_TABLE				= "PLACES_DB4_TABLE";
	/**
	 * Row key column. insertPlaces binds NULL for it rather than a value from the place.
	 */
	public static final String						ID							= "_id";
	/**
	 * Place id from the places data, separate from _id. PARENT_PLACE_ID values refer to it, and
	 * most lookups here search by it.
	 */
	public static final String						PLACE_ID					= "place_id";
	/**
	 * Text code used as the key for overlay filenames, product lookups and parent lookups. The
	 * browse queries compare it with readable names such as 'Puerto Rico'.
	 */
	public static final String						PLACE_CODE					= "place_code";
	public static final String						PLACE_NAME					= "place_name";
	public static final String						PLACE_DESC					= "place_desc";
	/**
	 * Custom map overlay file for a place. The overlay queries treat a row as having an overlay
	 * when this column is not NULL.
	 */
	public static final String						PLACE_FILENAME				= "place_filename";

	public static final String						MEDIAOBJECT_ID				= "media_object_id";
	/**
	 * Standard product column. The product lookups read it unless the platinum flags select one of
	 * the two platinum columns.
	 */
	public static final String						INAPPPRODUCT_ID				= "inapp_product_id";
	public static final String						PLACE_TYPE					= "place_type";
	public static final String						PLACE_POPULAR				= "place_popular";

	public static final String						PLACE_CENTER_LATITUDE		= "place_lat";
	public static final String						PLACE_CENTER_LONGITUDE		= "place_lon";
	public static final String						PLACE_ACTIVE				= "place_active";

	public static final String						PARENT_PLACE_ID				= "parent_place_id";

	/**
	 * The GMU queries compare this value between a GMU and its parent, so they list only GMUs
	 * whose date is at least the parent's.
	 */
	public static final String						PLACE_GMUUPDATEDDATE		= "place_gmuupdateddate";
	public static final String						PLACE_PLATUPDATEDDATE		= "place_platupdateddate";

	// Platinum Product ID
	public static final String 						PLAT_INAPPPRODUCT_ID				= "plat_inapp_product_id";
	/**
	 * The second platinum product column. It is chosen only when both isPlatinum and isDiscounted
	 * are true.
	 */
	public static final String 						PLAT_DISCOUNTED_INAPPPRODUCT_ID		= "plat_discounted_inapp_product_id";

	// place types stored in the place_type column

	public static final String						SEARCH_BY_STATE				= "State";
	public static final String						SEARCH_BY_COUNTY			= "County";
	public static final String						SEARCH_BY_NATIONALPARK		= "NationalPark";
	public static final String						SEARCH_BY_WILDERNESS		= "Wilderness";
	public static final String						SEARCH_BY_GMU				= "GameManagementUnit";
	/**
	 * The children of a Region are States. When the parent is a Region, child queries are widened
	 * to the ids of those states.
	 */
	public static final String						SEARCH_BY_REGION			= "Region";

	/**
	 * Guards insertPlaceStatement so that two threads never bind or execute it at the same time.
	 */
	private final Object							insertPlaceStatementLock	= new Object();

	/**
	 * Constructor for PlacesManager.
	 */
	public PlacesManager(Context context) {

		// The database is opened before the map is loaded. The map load reads only a raw resource,
		// so the two steps do not depend on each other.
		openDataBase(context);
		initStateNameToStateCodeMap();
	}

	/**
	 * If instantiate has not run yet, this reports a developer issue and still returns null, so
	 * callers must handle a null result.
	 */
	public static PlacesManager getInstance() {
		if (instance == null) {
			WelvavexBaseApplication
					.notifyDeveloperIssue("PLM", "PlacesManager is not instantiated!", false);
		}

		return instance;
	}

	/**
	 * The first registration wins. Later calls leave the existing instance in place and only
	 * report a developer issue.
	 */
	public static void instantiate(PlacesManager placesManager) {
		if (instance == null) {
			instance = placesManager;
		}
		else {
			WelvavexBaseApplication
					.notifyDeveloperIssue("PLM",
							"Cannot instantiate PlacesManager more than once. An instance already exists!",
							false);
		}
	}

	// get place gmu updated date from place_id
	protected long getPlaceGmuUpdatedDate(int parentPlaceId) {
		// Returned as -1 when no row has this place_id.
		long returnedGmuUpdatedDate = -1;

		String sqlQuery = "SELECT " + PLACE_GMUUPDATEDDATE
				+ " FROM " + PLACES_DB_TABLE
				+ " WHERE " + PLACE_ID + " = ?";

		SQLiteDatabase database = openHelper.getReadableDatabase();
		String parentPlaceIdString = parentPlaceId + "";
		Cursor cursor = database.rawQuery(sqlQuery, new String[] { parentPlaceIdString });

		// If several rows share the id, only the first row's date is used.
		if (cursor.moveToFirst()) {
			returnedGmuUpdatedDate = cursor.getLong(0);
		}
		cursor.close();
		return returnedGmuUpdatedDate;
	}

	// Determine if a place has child places of a given type
	public boolean hasChildPlaces(int parentPlaceId, String searchBy) {
		boolean retVal = false;
		String parentPlaceIds="";
		
		// For a Region parent the children are looked up under its States. A region whose states
		// are ids 6 and 8 is turned into the list '6','8', so asking for County is true when
		// either state has counties.
		if(SEARCH_BY_REGION.equalsIgnoreCase(getPlaceType(parentPlaceId))){
			// A region with no states gives an empty list, and SQLite's IN () then matches
			// nothing, so the result is false.
			parentPlaceIds=getChildPlacesList(parentPlaceId, SEARCH_BY_STATE);
		}else{
			// A parent that is not a Region uses its own id. So does an unknown id, because
			// getPlaceType returns null for it.
			parentPlaceIds=parentPlaceId+"";
		}
		
		
		// The id list is placed directly into the SQL text. Only the type is bound as a parameter.
		String sqlQuery = "SELECT COUNT(*)"
				+ " FROM " + PLACES_DB_TABLE
				+ " WHERE " + PARENT_PLACE_ID + " IN (" + parentPlaceIds + ")"
				+ " AND " + PLACE_TYPE + " = ?";

		SQLiteDatabase database = openHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sqlQuery, new String[] { searchBy });
		if (cursor.moveToFirst()) {
			// Any count above zero means at least one child of the requested type exists.
			retVal = cursor.getLong(0) > 0 ? true : false;
		}
		cursor.close();
		return retVal;
	}

	// Find Child Place IDs for a parent place and return a string of the IDs
	public String getChildPlacesList(int parentPlaceId, String placeType) {
		// Builds a comma-separated list of single-quoted ids for an SQL IN clause. Ids 6 and 8
		// give '6','8', and no match gives an empty string.
		StringBuilder childPlaceIds = new StringBuilder();

		String sqlQuery = "SELECT " + PLACE_ID
				+ " FROM " + PLACES_DB_TABLE
				+ " WHERE " + PARENT_PLACE_ID + " = ?"
				+ " AND " + PLACE_TYPE + " = ?";

		SQLiteDatabase database = openHelper.getReadableDatabase();
		String parentPlaceIdString = parentPlaceId + "";
		Cursor cursor = database.rawQuery(sqlQuery, new String[] { parentPlaceIdString, placeType });

		while (cursor.moveToNext()) {
			// Each id is quoted and followed by a comma, so after the loop the text ends with one
			// extra comma.
			childPlaceIds.append("\'" + cursor.getInt(0) + "\',");
		}

		// Removes that trailing comma. The check keeps an empty result empty instead of failing on
		// index -1.
		if (childPlaceIds.length() > 0)
			childPlaceIds.deleteCharAt(childPlaceIds.length() - 1);

		cursor.close();

		return childPlaceIds.toString();
	}

	// Method to get the place for a given ID
	public Cursor getPlace(int placeId) {
		// The caller owns the returned cursor and must close it.
		SQLiteDatabase database = openHelper.getReadableDatabase();
		return database.rawQuery("SELECT * FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_ID + " = ?",
				new String[] { Integer.toString(placeId) });
	}

	// Method to help return the right places based on type and parent
	public Cursor getPlacesCursor(String type, int parentId) {
		// A null filter is turned into the match-all '%' by the three-argument version.
		return getPlacesCursor(type, parentId, null);
	}

	// Filtering Version of the above Method to help return the right places
	// based on type and parent
	public Cursor getPlacesCursor(String type, int parentId, String filter) {
		Cursor returnCursor;

		// A null or empty filter becomes '%'. Wrapped later as %%%, it still matches every name.
		if (filter == null || filter.length() == 0) {
			filter = "%";
		}

		// A parentId of zero or below means no parent. In that case every place of the type is
		// listed, through the filtering query by type.
		if (parentId <= 0) {
			returnCursor = getAllPlacesCursorByType(type, filter);
		}
		else {
			String parentIdString;

			// The same Region widening as in hasChildPlaces. A Region parent is replaced by its
			// States' ids.
			if(SEARCH_BY_REGION.equalsIgnoreCase(getPlaceType(parentId))){
				parentIdString=getChildPlacesList(parentId, SEARCH_BY_STATE);
			}else{
				parentIdString=parentId+"";
			}

			// The parenthesis opened after AND groups the type test, so an added OR cannot escape
			// the other conditions.
			StringBuilder whereClause = new StringBuilder("SELECT * FROM " + PLACES_DB_TABLE
					+ " WHERE " + PARENT_PLACE_ID + " IN (" + parentIdString + ")"
					+ " AND (" + PLACE_TYPE + " = ?");

			// We allow National Parks and Wilderness areas to be returned when
			// filtering
			// for National Parks
			if (SEARCH_BY_NATIONALPARK.equalsIgnoreCase(type)) {
				// A NationalPark search also returns Wilderness rows. The literal is written into
				// the SQL text, so it adds no bound argument.
				whereClause.append(" OR " + PLACE_TYPE + " = '" + SEARCH_BY_WILDERNESS + "'");
			}
			
			// Closes the type group, giving for example (place_type = ? OR place_type =
			// 'Wilderness').
			whereClause.append(")");

			// excluding Puerto Rico and USVI
			whereClause.append(" AND ");
			// Places with these two codes are left out of parent-scoped lists.
			whereClause.append(PLACE_CODE);
			whereClause.append(" != \'Puerto Rico\'");
			whereClause.append(" AND ");
			whereClause.append(PLACE_CODE);
			whereClause.append(" != \'U.S. Virgin Islands\'");

			// We need further filtering on gmuupdateddate for GMUs
			if (SEARCH_BY_GMU.equalsIgnoreCase(type)) {
				// Only GMUs whose updated date is at least the parent's are shown. The date is
				// read for parentId itself, even when a Region was widened to its states. If the
				// parent has no row the date is -1.
				long gmuupdateddate = getPlaceGmuUpdatedDate(parentId);
				String gmuupdateddateString = gmuupdateddate + "";
				whereClause.append(" AND " + PLACE_GMUUPDATEDDATE + " >= " + gmuupdateddateString);
			}

			// Added after the type test so the bind order stays type first, then filter. The GMU
			// date is concatenated into the text rather than bound.
			whereClause.append(" AND " + PLACE_NAME + " LIKE ?");

			// GROUP BY place_id collapses rows that share a place id into one, and the list is
			// sorted by name.
			whereClause.append(" GROUP BY " + PLACE_ID + " ORDER BY " + PLACE_NAME);

			SQLiteDatabase database = openHelper.getReadableDatabase();
			// Exactly two placeholders: the type, then the filter wrapped in % for a substring
			// match. "Lake" becomes %Lake%.
			returnCursor = database.rawQuery(whereClause.toString(), new String[] { type, "%" + filter + "%" });
		}

		return returnCursor;
	}

	// Returns all places of the given type; counties and GMUs also get their parent's name as state_name
	public Cursor getAllPlacesCursorByType(String type) {
		Cursor returnCursor;

		SQLiteDatabase database = openHelper.getReadableDatabase();

		if (SEARCH_BY_COUNTY.equalsIgnoreCase(type)) {
			// P is the child row and Q its parent, joined on P.parent_place_id = Q.place_id.
			// Counties without a matching parent row are dropped, and the parent's name comes back
			// as state_name.
			String placeTable = "P";
			returnCursor = database.rawQuery("SELECT " + placeTable + "." + ID + ", " + placeTable + "." + PLACE_ID
					+ ", " + placeTable + "." + PLACE_CODE + ", " + placeTable + "." + PLACE_NAME + ", " + placeTable
					+ "." + PLACE_DESC + ", Q." + PLACE_NAME + " AS state_name " + " FROM " + PLACES_DB_TABLE + " "
					+ placeTable + ", " + PLACES_DB_TABLE + " Q "
					+ " WHERE " + placeTable + "." + PARENT_PLACE_ID + "= Q.place_id AND "
					+ placeTable + "." + PLACE_TYPE + " = ?" +
					" GROUP BY " + placeTable + "." + PLACE_ID + " ORDER BY " + placeTable + "." + PLACE_NAME,
					new String[] { type });
		}
		else if (SEARCH_BY_GMU.equalsIgnoreCase(type)) {
			String placeTable = "P";
			// The same self-join. The GMU date rule is also applied against each GMU's own joined
			// parent, not a single date.
			returnCursor = database.rawQuery("SELECT " + placeTable + "." + ID + ", " + placeTable + "." + PLACE_ID
					+ ", " + placeTable + "." + PLACE_CODE + ", " + placeTable + "." + PLACE_NAME + ", " + placeTable
					+ "." + PLACE_DESC + ", Q." + PLACE_NAME + " AS state_name " +
					" FROM " + PLACES_DB_TABLE + " " + placeTable + ", " + PLACES_DB_TABLE + " Q "
					+ " WHERE " + placeTable + "." + PARENT_PLACE_ID + "= Q.place_id AND "
					+ placeTable + "." + PLACE_TYPE + " = ?" +
					" AND " + placeTable + "." + PLACE_GMUUPDATEDDATE + ">= Q." + PLACE_GMUUPDATEDDATE +
					" GROUP BY " + placeTable + "." + PLACE_ID + " ORDER BY " + placeTable + "." + PLACE_NAME,
					new String[] { type });
		}
		else {
			// Other types return every column. Unlike the filtering version, no place codes are
			// excluded here.
			returnCursor = database.rawQuery("SELECT *"
					+ " FROM " + PLACES_DB_TABLE
					+ " WHERE " + PLACE_TYPE + " = ?"
					+ " GROUP BY " + PLACE_ID + " ORDER BY " + PLACE_NAME,
					new String[] { type });
		}
		return returnCursor;
	}

	// Filtering version of the above method
	public Cursor getAllPlacesCursorByType(String type, String filter) {
		Cursor returnCursor;

		SQLiteDatabase database = openHelper.getReadableDatabase();

		if (SEARCH_BY_COUNTY.equalsIgnoreCase(type)) {
			String placeTable = "P";
			// The bind order is type, then the %filter% for the LIKE on the child's name.
			returnCursor = database.rawQuery("SELECT " + placeTable + "." + ID + ", " + placeTable + "." + PLACE_ID
					+ ", " + placeTable + "." + PLACE_CODE + ", " + placeTable + "." + PLACE_NAME + ", " + placeTable
					+ "." + PLACE_DESC + ", Q." + PLACE_NAME + " AS state_name " +
					" FROM " + PLACES_DB_TABLE + " " + placeTable + ", " + PLACES_DB_TABLE + " Q "
					+ " WHERE " + placeTable + "." + PARENT_PLACE_ID + "= Q.place_id AND "
					+ placeTable + "." + PLACE_TYPE + " = ?"
					+ " AND " + placeTable + "." + PLACE_NAME + " LIKE ?" +
					" GROUP BY " + placeTable + "." + PLACE_ID + " ORDER BY " + placeTable + "." + PLACE_NAME,
					new String[] { type, "%" + filter + "%" });
		}
		else if (SEARCH_BY_GMU.equalsIgnoreCase(type)) {
			String placeTable = "P";
			// Combines the name filter with the per-parent GMU date rule. The arguments stay type,
			// then filter.
			returnCursor = database.rawQuery("SELECT " + placeTable + "." + ID + ", " + placeTable + "." + PLACE_ID
					+ ", " + placeTable + "." + PLACE_CODE + ", " + placeTable + "." + PLACE_NAME + ", " + placeTable
					+ "." + PLACE_DESC + ", Q." + PLACE_NAME + " AS state_name " +
					" FROM " + PLACES_DB_TABLE + " " + placeTable + ", " + PLACES_DB_TABLE + " Q "
					+ " WHERE " + placeTable + "." + PARENT_PLACE_ID + "= Q.place_id AND "
					+ placeTable + "." + PLACE_TYPE + " = ?"
					+ " AND " + placeTable + "." + PLACE_NAME + " LIKE ?"
					+ " AND " + placeTable + "." + PLACE_GMUUPDATEDDATE + ">= Q." + PLACE_GMUUPDATEDDATE +
					" GROUP BY " + placeTable + "." + PLACE_ID + " ORDER BY " + placeTable + "." + PLACE_NAME,
					new String[] { type, "%" + filter + "%" });
		}
		else {
			// Only this branch excludes the two codes. The County and GMU branches of this method
			// keep them.
			returnCursor = database.rawQuery("SELECT *"
					+ " FROM " + PLACES_DB_TABLE
					+ " WHERE " + PLACE_TYPE + " = ?"
					+ " AND " + PLACE_NAME + " LIKE ?"
					+ " AND " + PLACE_CODE + " != \'Puerto Rico\'"
					+ " AND " + PLACE_CODE + " != \'U.S. Virgin Islands\'"
					+ " GROUP BY " + PLACE_ID + " ORDER BY " + PLACE_NAME,
					new String[] { type, "%" + filter + "%" });
		}
		return returnCursor;
	}

	/**
	 * Return all custom map overlays
	 */
	public Cursor getCustomOverlayPlaces() {
		// Returns only _id, code, name and type. Rows whose filename is NULL are excluded.
		return openHelper.getReadableDatabase().rawQuery(
				"SELECT _id, place_code, place_name, place_type"
						+ " FROM " + PLACES_DB_TABLE
						+ " WHERE " + PLACE_FILENAME + " NOT NULL ORDER BY " + PLACE_NAME,
				null);
	}

	/**
	 * Return filtered custom map overlays
	 * 
	 * @param codeOrName
	 *            Will be matched against the place code or name
	 */
	public Cursor getCustomOverlayPlaces(String codeOrName) {
		// Both placeholders receive the same %value%, so a match on either the name or the code
		// qualifies.
		return openHelper.getReadableDatabase().rawQuery(
				"SELECT _id, place_code, place_name, place_type"
						+ " FROM " + PLACES_DB_TABLE
						+ " WHERE " + PLACE_FILENAME + " NOT NULL"
						+ " AND (" + PLACE_NAME + " LIKE ? OR " + PLACE_CODE + " LIKE ?)"
						+ " ORDER BY " + PLACE_NAME,
				new String[] {
						"%" + codeOrName + "%",
						"%" + codeOrName + "%"
				});
	}

	/**
	 * Return custom map overlays whose filename matches the given pattern and whose code or name
	 * matches the filter
	 * 
	 * @param codeOrName
	 *            Will be matched against the place code or name
	 * @param state
	 *            Pattern matched against the place filename
	 */
	public Cursor getCustomOverlayPlaces(String codeOrName, String state) {
		// state is bound exactly as given, with no % added, so the caller supplies any wildcards.
		// A NULL filename never matches LIKE, so those rows drop out.
		return openHelper.getReadableDatabase().rawQuery(
				"SELECT _id, place_code, place_name, place_type"
						+ " FROM " + PLACES_DB_TABLE
						+ " WHERE " + PLACE_FILENAME + " LIKE ?"
						+ " AND (" + PLACE_NAME + " LIKE ? OR " + PLACE_CODE + " LIKE ?)"
						+ " ORDER BY " + PLACE_NAME,
				new String[] {
						state,
						"%" + codeOrName + "%",
						"%" + codeOrName + "%"
				});
	}

	/**
	 * Returns null when no row has the code. Otherwise it returns a Place with id, code, name and
	 * filename from the first match. The cursor is closed in finally even if a read throws.
	 */
	public Place getSelectedCustomOverlayPlace(String placeCode) {
		Cursor cursor = null;
		Place place = null;

		try {
			cursor = openHelper.getReadableDatabase().rawQuery(
					"SELECT place_id, place_code, place_name, place_filename"
							+ " FROM " + PLACES_DB_TABLE
							+ " WHERE " + PLACE_CODE + " = ?",
					new String[] { placeCode });

			if (cursor.moveToFirst()) {
				place = new Place();
				place.setPlaceId(cursor.getInt(cursor.getColumnIndex(PLACE_ID)));
				place.setPlaceCode(cursor.getString(cursor.getColumnIndex(PLACE_CODE)));
				place.setPlaceName(cursor.getString(cursor.getColumnIndex(PLACE_NAME)));
				place.setFilename(cursor.getString(cursor.getColumnIndex(PLACE_FILENAME)));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return place;
	}

	/**
	 * @param state
	 * @param filename
	 *            If null, the PLACE_FILENAME will be updated to null, allowing you to reset the place's custom map name without deleting the whole row
	 */
	public void insertOrUpdatePlaceFilename(String state, String filename) {
		// A null state does nothing at all.
		if (state != null) {
			ContentValues values = new ContentValues(2);

			if (filename != null) {
				values.put(PLACE_FILENAME, filename);
			}
			else {
				// putNull makes the update write NULL into the column instead of leaving the
				// column out.
				values.putNull(PLACE_FILENAME);
			}

			SQLiteDatabase database = openHelper.getWritableDatabase();

			// update the existing row; insert a new one if none matched
			int rowsUpdated = database.update(PLACES_DB_TABLE, values, PLACE_CODE + " = ?", new String[] { state });

			if (rowsUpdated <= 0) {
				values.put(PLACE_CODE, state);
				database.insert(PLACES_DB_TABLE, null, values);
			}
		}
	}

	/**
	 * Removes the custom map name association between a place and its custom map
	 * 
	 * @param placeCode
	 */
	public void clearFilenameByPlaceCode(String placeCode) {
		// Affects every row with this code. No match changes nothing and raises no error.
		ContentValues values = new ContentValues();
		values.putNull(PLACE_FILENAME);

		SQLiteDatabase database = openHelper.getWritableDatabase();
		database.update(PLACES_DB_TABLE, values, PLACE_CODE + " = ?", new String[] { placeCode });
	}

	public void clearCustomOverlays() {
		// Clears the filename on every row but keeps the rows themselves.
		openHelper.getWritableDatabase().execSQL("UPDATE " + PLACES_DB_TABLE + " SET " + PLACE_FILENAME + " = NULL;");
	}

	public int getProductIdForPlaceCode(String state) {
		// Returns the standard, non-platinum product id.
		return getProductIdForPlaceCode(state, false, false);
	}

	public int getProductIdForPlaceCode(String state, boolean isPlatinum, boolean isDiscounted) {
		int productId = -1;

		// The standard column is the default. Platinum picks the discounted or the full platinum
		// column, and isDiscounted has no effect unless isPlatinum is true.
		String product = INAPPPRODUCT_ID;
		if (isPlatinum) {
			if (isDiscounted) {
				product = PLAT_DISCOUNTED_INAPPPRODUCT_ID;
			}
			else {
				product = PLAT_INAPPPRODUCT_ID;
			}
		}

		// Returns -1 when state is null or no row has the code.
		if (state != null) {
			Cursor cursor = null;

			try {
				cursor = openHelper.getReadableDatabase().rawQuery(
						"SELECT " + product + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_CODE + " = ?",
						new String[] { state });

				if (cursor.moveToFirst()) {
					productId = cursor.getInt(0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return productId;
	}

	/**
	 * The same column choice as the code-based version, matched by place_id instead. Returns -1
	 * when there is no row.
	 */
	public int getProductIdForPlaceId(int placeId, boolean isPlatinum, boolean isDiscounted) {
		int productId = -1;
		Cursor cursor = null;

		String product = INAPPPRODUCT_ID;
		if (isPlatinum) {
			if (isDiscounted) {
				product = PLAT_DISCOUNTED_INAPPPRODUCT_ID;
			}
			else {
				product = PLAT_INAPPPRODUCT_ID;
			}
		}

		try {
			cursor = openHelper.getReadableDatabase().rawQuery(
					"SELECT " + product + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_ID + " = ?",
					new String[] { placeId + "" });

			if (cursor.moveToFirst()) {
				productId = cursor.getInt(0);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return productId;
	}

	/**
	 * Matches only the standard product column. It returns null when nothing matches, and the
	 * filename is selected but not copied into the Place.
	 */
	public Place getPlaceForProductId(int productId) {
		Cursor cursor = null;
		Place place = null;

		try {
			cursor = openHelper.getReadableDatabase().rawQuery(
					"SELECT place_id, place_code, place_name, place_filename"
							+ " FROM " + PLACES_DB_TABLE
							+ " WHERE " + INAPPPRODUCT_ID + " = ?", new String[] { productId + "" });

			if (cursor.moveToFirst()) {
				place = new Place();
				place.setPlaceId(cursor.getInt(cursor.getColumnIndex(PLACE_ID)));
				place.setPlaceCode(cursor.getString(cursor.getColumnIndex(PLACE_CODE)));
				place.setPlaceName(cursor.getString(cursor.getColumnIndex(PLACE_NAME)));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return place;
	}

	/**
	 * Returns null when no row has this id. Region checks rely on that to fall back to the plain
	 * id.
	 */
	public String getPlaceType(int placeId) {

		String placeType = null;

		String sqlQuery = "SELECT " + PLACE_TYPE
				+ " FROM " + PLACES_DB_TABLE
				+ " WHERE " + PLACE_ID + " = ?";

		SQLiteDatabase database = openHelper.getReadableDatabase();
		String placeIdString = placeId + "";
		Cursor cursor = database.rawQuery(sqlQuery, new String[] { placeIdString });

		if (cursor.moveToFirst()) {
			placeType = cursor.getString(0);
		}
		cursor.close();

		return placeType;

	}

	// Platinum is available everywhere except Alaska
	public boolean isPlatinumAvailable(String placeCode) {

		// The comparison ignores case, so "ALASKA" also returns false. Every other code returns
		// true.
		boolean retValue = true;

		if (placeCode.equalsIgnoreCase("Alaska")){
			retValue = false;
		}
		return retValue;
	}

	/**
	 * True when getRegionPlaceId finds a positive id; -1 and 0 both give false.
	 */
	public boolean isInRegion(String placeCode) {
		return getRegionPlaceId(placeCode) > 0;
	}

	public int getRegionPlaceId(String placeCode) {
		// Returns -1 when placeCode is null or when either level finds nothing.
		int placeId = -1;

		if (placeCode != null) {
			Cursor cursor = null;

			try {
				// Looks two levels up: the inner query finds the place's parent, and the outer
				// query returns that parent's own parent. A county under state 12 whose parent is
				// region 40 gives 40.
				cursor = openHelper.getReadableDatabase().rawQuery("SELECT " + PARENT_PLACE_ID + " FROM " + PLACES_DB_TABLE + " WHERE " +
						PLACE_ID + " IN (SELECT " + PARENT_PLACE_ID + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_CODE + " = ?)",
						new String[] { placeCode });

				if (cursor.moveToFirst()) {
					placeId = cursor.getInt(0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return placeId;
	}

	public int getPlaceIdForPlaceCode(String placeCode) {
		// Returns -1 when the code is null or unknown; otherwise the first matching row's
		// place_id.
		int placeId = -1;

		if (placeCode != null) {
			Cursor cursor = null;

			try {
				cursor = openHelper.getReadableDatabase().rawQuery(
						"SELECT " + PLACE_ID + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_CODE + " = ?",
						new String[] { placeCode });

				if (cursor.moveToFirst()) {
					placeId = cursor.getInt(0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return placeId;
	}
	
	public int getParentPlaceIdForPlaceCode(String placeCode) {
		// Returns -1 when the code is null or unknown; otherwise the stored parent id of the first
		// matching row.
		int placeId = -1;

		if (placeCode != null) {
			Cursor cursor = null;

			try {
				cursor = openHelper.getReadableDatabase().rawQuery(
						"SELECT " + PARENT_PLACE_ID + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_CODE + " = ?",
						new String[] { placeCode });

				if (cursor.moveToFirst()) {
					placeId = cursor.getInt(0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return placeId;
	}

	public String getParentPlaceCodeForPlaceCode(String placeCode) {
		String parentPlaceCode=null;
		// Two lookups: the parent id by code, then that parent's code. The result is null if
		// either step finds nothing.
		int parentPlaceID=getParentPlaceIdForPlaceCode(placeCode);

		if (parentPlaceID!=-1) {
			Cursor cursor = null;

			try {
				cursor = openHelper.getReadableDatabase().rawQuery(
						"SELECT " + PLACE_CODE + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_ID + " = ?",
						new String[] { new Integer(parentPlaceID).toString() });

				if (cursor.moveToFirst()) {
					parentPlaceCode = cursor.getString(0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return parentPlaceCode;
	}
	
	public String getParentStateCode(String placeCode) {
		String parentStateCode = null;
		String parentPlaceName = null;
		// The parent id is found by code. The parent's name is then read and turned into a code
		// through the state map.
		int parentPlaceID = getParentPlaceIdForPlaceCode(placeCode);

		if (placeCode != null) {
			Cursor cursor = null;

			try {
				cursor = openHelper.getReadableDatabase().rawQuery(
						"SELECT " + PLACE_NAME + " FROM " + PLACES_DB_TABLE + " WHERE " + PLACE_ID + " = ?",
						new String[] { parentPlaceID + "" });

				if (cursor.moveToFirst()) {
					parentPlaceName = cursor.getString(0);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		// Stays null when the parent row is missing. The map lookup also returns null when the
		// name is not in the map.
		if (parentPlaceName != null) {
			parentStateCode = getStateCodeByStateName(parentPlaceName);
		}

		return parentStateCode;
	}
	
	public void checkPlacesValidityAsync() {
		// Every call starts a new plain thread. Overlapping calls are sorted out by the flag
		// inside checkPlacesValidity.
		Thread checkPlacesValidityThread = new Thread() {

			@Override
			public void run() {
				checkPlacesValidity();
			}
		};

		checkPlacesValidityThread.start();
	}
	

	/**
	 * Method to check whether latest places xml is available or not.
	 * This method checks for the latest version of the Places xml by comparing time stamp 
	 * If a newer version is available, the xml is downloaded and loaded to the database.
	 */
	public void checkPlacesValidity() {
		// Only the caller that moves the flag from false to true runs the sync. Every other caller
		// goes to the else branch and waits.
		if (placesSyncInProgress.compareAndSet(false, true)) {
			// if we come here, it means that there was NO Places.xml sync in
			// progress. So kick one off.
			runValidationCheckAgain = true;

			// Repeats while another caller set runValidationCheckAgain during a pass, so a request
			// that arrives mid-sync still gets its own check.
			while (runValidationCheckAgain) {
				// Reset before the pass, so only requests that arrive during this pass trigger
				// another one.
				runValidationCheckAgain = false;

				boolean isModified = true; // this assumption will
											// be changed only when
											// we get a
											// HttpResponseCode
											// 304 with the HTTP
											// HEAD operation to
											// check for IF MODIFIED
											// SINCE

				try {
					// Ask the server whether the xml file has changed
					HttpClient client = new DefaultHttpClient();
					// The same URL is used later for the download, so the HEAD check and the fetch
					// target one file.
					String placesUrl = getPlacesUrl();
					Log.i("PlacesManager", "placesUrl: " + placesUrl);

					HttpHead httpHead = new HttpHead(new URI(placesUrl));

					// This contains the last date that the files were
					// downloaded
					long lastPlacesXmlDate = ConfigurationManager.lastPlacesXmlDateTime.get();

					// HTTP dates are in the form of
					// EEE, dd MMM yyyy HH:mm:ss GMT
					SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					// HTTP dates are in GMT, and Locale.US keeps the day and month names in
					// English whatever the device locale.
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					// The stored value is milliseconds since the epoch, which is what Date
					// expects.
					String modifiedSince = formatter.format(new Date(lastPlacesXmlDate));

					httpHead.addHeader("If-Modified-Since", modifiedSince);

					HttpResponse resp = client.execute(httpHead);

					// Only 304 counts as unchanged. A 200 or any other status leads to a download.
					if (resp.getStatusLine().getStatusCode() == 304) {
						isModified = false;
					}
				}
				catch (Exception e) {
					// The server may be unavailable or any number of other
					// things may go wrong

					// Can't check the timestamp if we can't get to the server,
					// so assume it was modified and try to download it
					isModified = true;
					e.printStackTrace();
				}

				// If the places xml was modified, then it needs to be
				// downloaded
				if (isModified) {
					try {
						// The task runs on this thread, so the loop waits for it before it checks
						// runValidationCheckAgain again.
						new PlacesXMLTask(this).executeInCurrentThread(getPlacesUrl());
					}
					catch (Exception e) {
						// A failed download still clears the in-progress flag, so later checks can
						// start.
						onPlacesSyncDone(true);
					}

				}
				else {
					// The file is unchanged, so the flag is cleared without downloading.
					onPlacesSyncDone(false);
				}
			}
		}
		else {
			// if we come here, it means that a Places sync was
			// already in progress. Make sure that it is completed.
			runValidationCheckAgain = true;

			// A second caller blocks here and polls every 250 ms until the running sync clears the
			// flag, so it returns only after that sync ends.
			while (placesSyncInProgress.get()) {
				try {
					Thread.sleep(250);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Gets the URL of the places xml on the server.
	 */
	private String getPlacesUrl() {
		// Built from the configured protocol and server host, then a fixed path to the places XML.
		return ConfigurationManager.protocolName +
				ConfigurationManager.serverUrl.get() +
				"/WebServices/Api/StaticXml/Files/Places.xml";
	}

	/**
	 * Called when the places sync process is complete
	 * 
	 * @param error
	 *            Indicates if there was an error during downloading the places xml
	 */
	public void onPlacesSyncDone(boolean error) {		
		// error is not read here. Both outcomes just clear the flag.
		placesSyncInProgress.set(false);
	}

	/**
	 * This method allows you to set whether the Places synchronization is or is not in progress.
	 * 
	 * Use this method with caution as it can leave the state of a Places synchronization in an unknown state.
	 * 
	 * @param placesSyncInProgress_
	 */
	public void setPlacesSyncInProgress(boolean placesSyncInProgress_) {
		// Writes the flag directly, bypassing compareAndSet. Setting it true makes later checks
		// wait until something clears it.
		placesSyncInProgress.set(placesSyncInProgress_);
	}

	/**
	 * Write the actual SQLite places database records to file, or to the debug log
	 */
	public void dumpPlaces(boolean toFile) {
		// pw stays null when toFile is false, when storage is not mounted, or when the file cannot
		// be created. Rows then go to Debug.debugWrite instead.
		PrintWriter pw = null;

		try {
			if (toFile) {
				String state = Environment.getExternalStorageState();

				// make sure there is media mounted
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					String welvavexRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Welvavex";
					Log.i("Places", "welvavexRootPath: " + welvavexRootPath);
					File welvavexRoot = new File(welvavexRootPath);

					try {
						boolean exists = welvavexRoot.exists();

						if (!exists) {
							exists = welvavexRoot.mkdirs();
						}

						if (exists) {
							File file = new File(welvavexRoot, "places");

							// Any earlier dump is deleted so each run starts with an empty file.
							if (file.exists()) {
								file.delete();
							}

							file.createNewFile();
							pw = new PrintWriter(file);
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			Cursor places = null;

			try {
				// Reads every column of every row. The columns are then found by name, so column
				// order in the table does not matter.
				places = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + PLACES_DB_TABLE, null);

				while (places.moveToNext()) {
					if (pw != null) {
						String s;

						s = "id " + places.getInt(places.getColumnIndex(ID));
						s += " | placeId " + places.getInt(places.getColumnIndex(PLACE_ID));
						s += " | placeCode " + places.getString(places.getColumnIndex(PLACE_CODE));
						s += " | placeName " + places.getString(places.getColumnIndex(PLACE_NAME));
						s += " | mediaId " + places.getInt(places.getColumnIndex(MEDIAOBJECT_ID));
						s += " | inAppId " + places.getInt(places.getColumnIndex(INAPPPRODUCT_ID));
						s += " | placeType " + places.getString(places.getColumnIndex(PLACE_TYPE));
						s += " | isPopular " + places.getInt(places.getColumnIndex(PLACE_POPULAR));
						s += " | lat " + places.getDouble(places.getColumnIndex(PLACE_CENTER_LATITUDE));
						s += " | lon " + places.getDouble(places.getColumnIndex(PLACE_CENTER_LONGITUDE));
						s += " | isActive " + places.getInt(places.getColumnIndex(PLACE_ACTIVE));
						s += " | parentId " + places.getString(places.getColumnIndex(PARENT_PLACE_ID));
						s += " | desc " + places.getString(places.getColumnIndex(PLACE_DESC));
						s += " | filename " + places.getString(places.getColumnIndex(PLACE_FILENAME));
						s += " | GmuUpdatedDate " + places.getLong(places.getColumnIndex(PLACE_GMUUPDATEDDATE));
						s += " | PlatUpdatedDate " + places.getLong(places.getColumnIndex(PLACE_PLATUPDATEDDATE));

						pw.println(s);
						pw.println("-----------");
					}
					else {
						// The debug branch writes one line per field, with a separator line after
						// each row.
						Debug.debugWrite("id " + places.getInt(places.getColumnIndex(ID)));
						Debug.debugWrite("placeId " + places.getInt(places.getColumnIndex(PLACE_ID)));
						Debug.debugWrite("placeCode " + places.getString(places.getColumnIndex(PLACE_CODE)));
						Debug.debugWrite("placeName " + places.getString(places.getColumnIndex(PLACE_NAME)));
						Debug.debugWrite("mediaId " + places.getInt(places.getColumnIndex(MEDIAOBJECT_ID)));
						Debug.debugWrite("inAppId " + places.getInt(places.getColumnIndex(INAPPPRODUCT_ID)));
						Debug.debugWrite("placeType " + places.getString(places.getColumnIndex(PLACE_TYPE)));
						Debug.debugWrite("isPopular " + places.getInt(places.getColumnIndex(PLACE_POPULAR)));
						Debug.debugWrite("lat " + places.getDouble(places.getColumnIndex(PLACE_CENTER_LATITUDE)));
						Debug.debugWrite("lon " + places.getDouble(places.getColumnIndex(PLACE_CENTER_LONGITUDE)));
						Debug.debugWrite("isActive " + places.getInt(places.getColumnIndex(PLACE_ACTIVE)));
						Debug.debugWrite("parentId " + places.getString(places.getColumnIndex(PARENT_PLACE_ID)));
						Debug.debugWrite("desc " + places.getString(places.getColumnIndex(PLACE_DESC)));
						Debug.debugWrite("filename " + places.getString(places.getColumnIndex(PLACE_FILENAME)));
						Debug.debugWrite("isActive " + places.getInt(places.getColumnIndex(PLACE_ACTIVE)));
						Debug.debugWrite("GmuUpdatedDate " + places.getLong(places.getColumnIndex(PLACE_GMUUPDATEDDATE)));
						Debug.debugWrite("PlatUpdatedDate " + places.getLong(places.getColumnIndex(PLACE_PLATUPDATEDDATE)));

						Debug.debugWrite("-----------");
					}
				}

			}
			finally {
				if (places != null) {
					places.close();
				}
			}
		}
		finally {
			// Closed in the outer finally, so the file is flushed and released even if reading a
			// row throws.
			if (pw != null) {
				pw.close();
			}
		}
	}

	public void deleteAllPlaces() {
		// Removes every row, including the overlay filenames stored on those rows.
		SQLiteDatabase database = openHelper.getWritableDatabase();
		String deleteString = "DELETE FROM " + PLACES_DB_TABLE + " ;";
		SQLiteStatement statement = database.compileStatement(deleteString);

		statement.execute();
		statement.close();
	}

	/**
	 * NOTE: do not call this method!! Go through the places parser instead.
	 * 
	 * @param placesList
	 */
	public final void insertPlaces(ArrayList<Place> placesList) {
		// The lock keeps two threads from binding the shared compiled statement at the same time.
		synchronized (insertPlaceStatementLock) {
			SQLiteDatabase database = openHelper.getWritableDatabase();

			// One transaction covers the whole list. All rows commit together, and an exception
			// before setTransactionSuccessful rolls back every row in this call.
			database.beginTransaction();
			try {

				for (Place place : placesList) {
					if (insertPlaceStatement == null) {
						// Compiled against the database open at the first call. Seventeen columns
						// are listed, matched by seventeen placeholders.
						insertPlaceStatement = database.compileStatement("INSERT INTO " + PLACES_DB_TABLE + " ("
								+ ID + ","
								+ PLACE_ID + ","
								+ PLACE_NAME + ","
								+ MEDIAOBJECT_ID + ","
								+ INAPPPRODUCT_ID + ","
								+ PLACE_TYPE + ","
								+ PLACE_POPULAR + ","
								+ PLACE_CENTER_LATITUDE + ","
								+ PLACE_CENTER_LONGITUDE + ","
								+ PLACE_ACTIVE + ","
								+ PARENT_PLACE_ID + ","
								+ PLACE_DESC + ","
								+ PLACE_CODE + ","
								+ PLACE_GMUUPDATEDDATE + ","
								+ PLACE_PLATUPDATEDDATE + ","
								+ PLAT_INAPPPRODUCT_ID + ","
								+ PLAT_DISCOUNTED_INAPPPRODUCT_ID
								+ " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
					}

					// Bind indexes start at 1 and must follow the column order above exactly.
					int counter = 1;

					// _id is bound NULL instead of taking a value from the place.
					insertPlaceStatement.bindNull(counter++);
					insertPlaceStatement.bindLong(counter++, place.getPlaceId());
					// Name, type and code are bound with bindString, which does not accept null,
					// so these fields must be set on every place.
					insertPlaceStatement.bindString(counter++, place.getPlaceName());
					insertPlaceStatement.bindLong(counter++, place.getMediaObjectId());
					insertPlaceStatement.bindLong(counter++, place.getInAppProductId());
					insertPlaceStatement.bindString(counter++, place.getPlaceType());
					insertPlaceStatement.bindLong(counter++, (place.isPopularPlace()) ? 1 : 0);
					insertPlaceStatement.bindDouble(counter++, place.getCenterLatitude());
					insertPlaceStatement.bindDouble(counter++, place.getCenterLongitude());
					insertPlaceStatement.bindLong(counter++, place.isActive() ? 1 : 0);
					insertPlaceStatement.bindLong(counter++, place.getParentPlaceId());
					// The description may be null, so it is bound as NULL when it is missing.
					if (place.getDescription() != null) {
						insertPlaceStatement.bindString(counter++, place.getDescription());
					}
					else {
						insertPlaceStatement.bindNull(counter++);
					}
					insertPlaceStatement.bindString(counter++, place.getPlaceCode());

					insertPlaceStatement.bindLong(counter++, place.getGmuUpdatedDate());
					insertPlaceStatement.bindLong(counter++, place.getPlatUpdatedDate());

					// false gives the standard platinum id and true gives the discounted one,
					// matching the last two columns in order.
					insertPlaceStatement.bindLong(counter++, place.getPlatInAppProductId(false));
					insertPlaceStatement.bindLong(counter++, place.getPlatInAppProductId(true));

					insertPlaceStatement.execute();
					// Clears the values so nothing from this row carries over to the next one.
					insertPlaceStatement.clearBindings();
				}

				// Marks the batch to commit. endTransaction in finally then commits it, or rolls
				// it back if this line was not reached.
				database.setTransactionSuccessful();

				Debug.debugWrite("PM:: Inserted " + placesList.size() + " places");
			}
			finally {
				database.endTransaction();
			}
		}
	}

	private final void openDataBase(Context context) {
		// Only builds the helper. The database file is not touched until the next line.
		openHelper = new PlacesSQLiteOpenHelper(context, PLACES_DB, null, PLACES_DB_VERSION);
		// Opening for writing here creates or upgrades the database during construction, not on
		// the first query.
		openHelper.getWritableDatabase();
	}

	public String getStateCodeByStateName(String stateName) {
		// The name must match exactly and with the same case. The code is returned upper-cased, or
		// null for an unknown name.
		String stateCode = stateNameToStateCodeMap.get(stateName);
		if (stateCode != null) {
			stateCode = stateCode.toUpperCase();
		}

		return stateCode;
	}

	private void initStateNameToStateCodeMap() {
		InputStream inputStream = null;
		try {
			// Reads through the application instance rather than the constructor's context, so the
			// application must exist first.
			inputStream = WelvavexBaseApplication.getInstance().getResources().openRawResource(R.raw.state_codes);

			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

			String line = null;

			while ((line = br.readLine()) != null) {
				// Each line must have at least two comma-separated fields. A later line with the
				// same name replaces the earlier code.
				String[] row = line.split(",");
				stateNameToStateCodeMap.put(row[1], row[0]); // each row is: code,name
			}

		}
		catch (IOException e) {
			// A read failure leaves the map partly filled, and lookups for names not loaded return
			// null.
			e.printStackTrace();
		}
		finally {
			if (inputStream != null) {
				try {
					// A failure while closing is ignored, since the map has already been loaded.
					inputStream.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
}
