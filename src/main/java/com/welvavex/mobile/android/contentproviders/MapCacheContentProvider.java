package com.welvavex.mobile.android.contentproviders;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.mobile.android.map.FileEnumerator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.TileRectangle;

import java.io.File;
import java.util.Enumeration;

/**
 * <pre>
 * Content provider for the map cache.
 * 
 * The content provider works with 3 tables: the map sets' table, the map set
 * specs (incl. different map types) table, and the individual tiles table.
 * Both the map set specs and the tiles reference their map set.
 * </pre>
 * 
 */
public abstract class MapCacheContentProvider extends ContentProvider
{
	public static Uri CONTENT_URI;

	/**
	 * The tables below have _id as the first attribute
	 */
	public static final String ID = "_id";
	/**
	 * MAP_SET_DB_TABLE columns
	 */
	public static final String NAME = "name";
	public static final String TRIP_ID = "trip_id";
	public static final String APP_ID = "app_id";
	public static final String FLAGS = "flags";
	public static final String LAT1 = "lat1";
	public static final String LON1 = "lon1";
	public static final String LAT2 = "lat2";
	public static final String LON2 = "lon2";
	public static final String LAT3 = "lat3";
	public static final String LON3 = "lon3";
	public static final String LAT4 = "lat4";
	public static final String LON4 = "lon4";
	public static final String LAST_UPDATED = "last_updated";
	public static final String CLIENT_GUID = "server_id";
	public static final String TILE_COUNT = "tile_count";
	public static final String DOWNLOADED_COUNT = "downloaded_count";
	public static final String TOTAL_SIZE = "total_size";
	/**
	 * MAP_SET_SPECS_DB_TABLE columns
	 */
	public static final String SET_ID = "set_id";
	public static final String TYPE = "type";
	public static final String MIN_ZOOM = "min_zoom";
	public static final String MAX_ZOOM = "max_zoom";
	/**
	 * MAP_TILE_DB_TABLE columns
	 */
	public static final String QUADKEY = "quadkey";
	public static final String FILENAME = "filename";
	public static final String MIME_TYPE = "mime_type";
	public static final String SIZE = "size";
	public static final String TIMESTAMP = "timestamp";
	public static final String LAST_ACCESSED = "last_accessed";
	public static final String ZOOM_LEVEL = "zoom_level";
	
	public static final String AUTO_FILE_PATH = "auto_file_path";

	public String authority;

	private static final String MAP_SET_DB_TABLE = "MAP_SET_DB_TABLE";
	private static final String MAP_SET_SPECS_DB_TABLE = "MAP_SET_SPECS_DB_TABLE";
	private static final String MAP_TILE_DB_TABLE = "MAP_TILE_DB_TABLE";
	private static final String DB_NAME = "MAP_CACHE_DB";
	private static final String QUADKEY_TYPE_IDX1 = "quadkey_type_idx1";
	private static final String QUADKEY_TYPE_IDX2 = "quadkey_type_idx2";
	/** db version */
	private static final int DB_VERSION = 4;

	/** Path segments of the different URIs */
	public static final String URI_SEGMENT_MAP_SET = "map_set";
	public static final String URI_SEGMENT_MAP_SET_SPECS = "map_set_specs";
	public static final String URI_SEGMENT_TILES = "tiles";
	public static final String URI_SEGMENT_AUTO_TILES = "autotiles";

	/** Internal ints to represent different URI types */
	private static final int CODE_MAP_SET = 1;
	private static final int CODE_MAP_SET_ID = 2;
	private static final int CODE_MAP_SET_SPECS = 3;
	private static final int CODE_MAP_SET_SPECS_ID = 4;
	private static final int CODE_MAP_SET_TILE = 5;
	private static final int CODE_MAP_SET_TILE_ID = 6;
	private static final int CODE_MAP_SET_AUTO_TILE = 7;

	private UriMatcher uriMatcher;
	private final Object insertTileLock = new Object();
	private SQLiteStatement insertTile;
	private final Object insertAutoTileLock = new Object();
	private SQLiteStatement insertAutoTile;

	private DatabaseHelper dbHelper;

	/** We prefer bulk inserts to be in groups of not more than this */
	private static final int MAX_INSERTIONS_PER_TRANSACTION = 500;

	public MapCacheContentProvider()
	{
		super();
	}

	/**
	 * Returns the Welvavex directory on the external storage, which also holds
	 * the database file.
	 * @return File object that references the Welvavex directory
	 */
	public static File getWelvavexDir()
	{
		// The directory is computed once and cached until a media-mounted broadcast clears it.
		if (cachedWelvavexDir != null)
		{
			return cachedWelvavexDir;
		}

		cachedWelvavexDir = new File(Environment.getExternalStorageDirectory(), ".Welvavex");
		return cachedWelvavexDir;
	}

	public static File getWelvavexDefaultMapsDir()
	{
		return new File(getWelvavexDir(), "Maps");
	}

	public static File getWelvavexMapsDir(Context context)
	{
		if (cachedWelvavexMapDir != null)
		{
			return cachedWelvavexMapDir;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pathName = prefs.getString("custom_map_pack_path", null);
		if (null != pathName)
		{
			File customDir = new File(pathName);
			// A custom path that no longer exists is removed from the preferences, and the default
			// maps dir is used instead.
			if (customDir.exists())
			{
				cachedWelvavexMapDir = customDir;
			}
			else
			{
				setCustomWelvavexMapsDir(null, context);
				cachedWelvavexMapDir = getWelvavexDefaultMapsDir();
			}
		}
		else
		{
			cachedWelvavexMapDir = getWelvavexDefaultMapsDir();
		}

		Log.d("MapCacheContentProvider", "Welvavex maps dir's path: " + cachedWelvavexMapDir.getPath());
		Log.d("MapCacheContentProvider", "Welvavex maps dir's abs path: " + cachedWelvavexMapDir.getAbsolutePath());
		Log.d("MapCacheContentProvider", "Welvavex maps dir's parent name: " + cachedWelvavexMapDir.getParent());

		return cachedWelvavexMapDir;
	}
	
	/**
	 * 
	 * @param path a "tile path" (i.e. the full path of the tile file which goes in the "filename" column). If the path contains something like "WelvavexUserMaps/..." or ".Welvavex/Maps/..." then the part after it is extracted so the tile can be resolved in another maps directory
	 * @return the relative part of the path, or null if none of the known folders is found (or the path contains "WelvavexMapPacks")
	 */
	public static String extractTileRelativePath(String path)
	{
		String relativePath = null;
		String identifier = null;
		int beginIdx = -1;

		identifier = "WelvavexMapPacks";
		// Paths containing "WelvavexMapPacks" give null, because the else chain only runs when it
		// is absent.
		beginIdx = path.indexOf(identifier);

		if (beginIdx < 0)
		{
			// try the default maps dir
			identifier = ".Welvavex" + "/" + "Maps";
			beginIdx = path.indexOf(identifier);
			if (beginIdx >= 0)
			{
				// The returned part starts with the separator, for example
				// ".../.Welvavex/Maps/x/y.png" gives "/x/y.png".
				return path.substring(beginIdx + identifier.length());
			}
			else
			{
				// try default map cache location
				identifier = ConfigurationManager.applicationName.get() + "/MapPacks";
				beginIdx = path.indexOf(identifier);
				if (beginIdx >= 0)
				{
					return path.substring(beginIdx + identifier.length());
				}
				else
				{
					// WelvavexMapCache legacy folder
					identifier = "WelvavexMapCache";
					beginIdx = path.indexOf(identifier);
					if (beginIdx >= 0)
					{
						return path.substring(beginIdx + identifier.length());
					}
					else
					{
						// try WelvavexUserMaps which is another known name for custom folder
						identifier = "WelvavexUserMaps";
						beginIdx = path.indexOf(identifier);
						if (beginIdx >= 0)
						{
							return path.substring(beginIdx + identifier.length());
						}
					}
				}
			}
		}

		return relativePath;
	}
	/**
	 * Check if this given path's file exists, and return a file object if it does
	 * @param path It can be any tile path, not something that is already trimmed to only having the relative part
	 * @return This can be null. 
	 */
	public static File getTileFileForReading(String path)
	{
		File thisFile = new File(path);
		
		// A missing file is looked up again under the default maps dir using its relative part.
		// The result is null if neither path exists.
		if (!thisFile.exists())
		{
			String newPath = extractTileRelativePath(path);
			
			if (null != newPath)
			{
				// try default location
				File newFile = new File(MapCacheContentProvider.getWelvavexDefaultMapsDir(), newPath);
				if (newFile.exists())
				{
					thisFile = newFile;
				}
				else
				{
					thisFile = null;
				}
			}
			else
			{
				thisFile = null;
			}
		}
		
		return thisFile;
	}

	public static void setCustomWelvavexMapsDir(String absolutePath, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pathName = null;
		// A null or empty path clears the custom setting. The cache is reset only when the stored
		// value actually changes.
		if (null != absolutePath && absolutePath.length() > 0)
		{
			pathName = prefs.getString("custom_map_pack_path", null);
			if (!absolutePath.equals(pathName))
			{
				prefs.edit().putString("custom_map_pack_path", absolutePath).commit();
				cachedWelvavexMapDir = null;
			}
		}
		else
		{
			if (prefs.contains("custom_map_pack_path"))
			{
				prefs.edit().remove("custom_map_pack_path").commit();
				cachedWelvavexMapDir = null;
			}
		}
	}

	// Cached directories, reset when the media gets mounted again.
	private static File cachedWelvavexDir = null;
	private static File cachedWelvavexMapDir = null;

	/**
	 * <pre>
	 * Database helper. This will host the schema updates and other db setup 
	 * operations.
	 * </pre>
	 * 
	 * 
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Opens the database inside the given directory; on very old API
		 * levels the default database location is used instead.
		 * 
		 * @param ctx our context
		 * @param dbDir directory holding the database file
		 */
		public DatabaseHelper(Context ctx, String dbDir)
		{
			// API levels above 7 keep the database in dbDir on external storage. Older levels use
			// the default app database location.
			super(ctx, (Build.VERSION.SDK_INT > 7) ? dbDir + "/" + DB_NAME : DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createMapSetTable(db);
			createMapSetSpecsTable(db);
			createMapTileTable(db);
			createOnTileUpdateTriggers(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			// Enable foreign key constraints - mainly for ON DELETE CASCADE emulation
			if (!db.isReadOnly())
			{
				// SQLite leaves foreign keys off per connection, so without this the ON DELETE
				// CASCADE clauses would not remove specs and tiles.
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
			// Enabling application of Write-Ahead Logging
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				db.enableWriteAheadLogging();
			}
		}

		private void createMapSetTable(SQLiteDatabase db)
		{
			String schemaMapSetTable = "CREATE TABLE " + MAP_SET_DB_TABLE + " ("
					+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ NAME + " VARCHAR, "
					+ TRIP_ID + " INTEGER, "
					+ APP_ID + " VARCHAR, "
					+ FLAGS + " INTEGER, "
					+ LAT1 + " INTEGER, "
					+ LON1 + " INTEGER, "
					+ LAT2 + " INTEGER, "
					+ LON2 + " INTEGER, "
					+ LAT3 + " INTEGER, "
					+ LON3 + " INTEGER, "
					+ LAT4 + " INTEGER, "
					+ LON4 + " INTEGER, "
					+ CLIENT_GUID + " VARCHAR, "
					+ LAST_UPDATED + " INTEGER, "
					+ TILE_COUNT + " INTEGER DEFAULT 0, "
					+ DOWNLOADED_COUNT + " INTEGER DEFAULT 0, "
					+ TOTAL_SIZE + " INTEGER DEFAULT 0);";
			db.execSQL(schemaMapSetTable);
		}

		private void createMapSetSpecsTable(SQLiteDatabase db)
		{
			String schemaMapSpecsTable = "CREATE TABLE " + MAP_SET_SPECS_DB_TABLE + " ("
					+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SET_ID + " INTEGER, "
					+ TYPE + " VARCHAR(1), "
					+ MIN_ZOOM + " INTEGER, "
					+ MAX_ZOOM + " INTEGER, "
					+ FLAGS + " INTEGER, "
					+ "FOREIGN KEY(" + SET_ID + ") REFERENCES " + MAP_SET_DB_TABLE + "(" + ID + ") ON DELETE CASCADE" + ");";

			db.execSQL(schemaMapSpecsTable);
		}

		private void createMapTileTable(SQLiteDatabase db)
		{
			String schemaMapFilesTable = "CREATE TABLE " + MAP_TILE_DB_TABLE + " ("
					+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SET_ID + " INTEGER, "
					+ QUADKEY + " VARCHAR, "
					+ FILENAME + " VARCHAR, "
					+ MIME_TYPE + " VARCHAR, "
					+ SIZE + " INTEGER, "
					+ TIMESTAMP + " INTEGER, "
					+ LAST_ACCESSED + " INTEGER, "
					+ ZOOM_LEVEL + " INTEGER, "
					+ TYPE + " VARCHAR(1), "
					+ FLAGS + " INTEGER, "
					+ "FOREIGN KEY(" + SET_ID + ") REFERENCES " + MAP_SET_DB_TABLE + "(" + ID + ") ON DELETE CASCADE" + ");";
			db.execSQL(schemaMapFilesTable);

			createIndexesOnTileTable(db);
		}

		private void createIndexesOnTileTable(SQLiteDatabase db)
		{
			String indexMapTilesTable1 = "CREATE INDEX " + QUADKEY_TYPE_IDX1 + " ON " + MAP_TILE_DB_TABLE + "(" + QUADKEY + ", " + TYPE + ");";
			db.execSQL(indexMapTilesTable1);

			// not UNIQUE, a map set holds many tiles
			String indexMapTilesTable2 = "CREATE INDEX " + QUADKEY_TYPE_IDX2 + " ON " + MAP_TILE_DB_TABLE + "(" + SET_ID + ");";
			db.execSQL(indexMapTilesTable2);
		}

		/**
		 * Creates the triggers that keep the tile count, downloaded count and
		 * total size of the map sets in step with changes to their tiles.
		 * @param db
		 */
		private void createOnTileUpdateTriggers(SQLiteDatabase db)
		{
			// Fires only when a tile's set_id actually changes. The tile count moves from the old
			// set to the new one, and the downloaded count and total size move with it only while
			// filename and size are unchanged in the same statement. If those columns change in
			// the same update, their own triggers also fire.
			String tileSetTriggerOnUpdate = "CREATE TRIGGER update_tile_count_on_set_id_change" + " AFTER UPDATE OF " + SET_ID + " ON "
					+ MAP_TILE_DB_TABLE + " WHEN NEW." + SET_ID + " IS NOT OLD." + SET_ID
					+ " BEGIN "
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TILE_COUNT + " = " + TILE_COUNT + " + 1 WHERE " + ID + " = NEW." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TILE_COUNT + " = " + TILE_COUNT + " - 1 WHERE " + ID + " = OLD." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + DOWNLOADED_COUNT + " = " + DOWNLOADED_COUNT + " + 1 WHERE NEW." + FILENAME
					+ " = OLD." + FILENAME + " AND " + ID + " = NEW." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + DOWNLOADED_COUNT + " = " + DOWNLOADED_COUNT + " - 1 WHERE OLD." + FILENAME
					+ " = NEW." + FILENAME + " AND " + ID + " = OLD." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TOTAL_SIZE + " = " + TOTAL_SIZE + " + NEW." + SIZE + " WHERE NEW." + SIZE
					+ " = OLD." + SIZE + " AND " + ID + " = NEW." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TOTAL_SIZE + " = " + TOTAL_SIZE + " - OLD." + SIZE + " WHERE OLD." + SIZE
					+ " = NEW." + SIZE + " AND " + ID + " = OLD." + SET_ID + ";"
					+ " END";
			db.execSQL(tileSetTriggerOnUpdate);

			// A filename going from NULL to a value counts one more downloaded tile for the set.
			// Any other change, including a value going back to NULL or being replaced by another
			// value, subtracts one.
			String mapSetCountOnFilenameUpdate = "CREATE TRIGGER update_map_set_on_filename_change" + " AFTER UPDATE OF " + FILENAME + " ON "
					+ MAP_TILE_DB_TABLE + " WHEN NEW." + FILENAME + " IS NOT OLD." + FILENAME + " BEGIN "
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + DOWNLOADED_COUNT + " = " + DOWNLOADED_COUNT + " + 1 WHERE OLD." + FILENAME
					+ " IS NULL AND " + ID + " = NEW." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + DOWNLOADED_COUNT + " = " + DOWNLOADED_COUNT + " - 1 WHERE OLD." + FILENAME
					+ " IS NOT NULL AND " + ID + " = NEW." + SET_ID + ";" + " END";
			db.execSQL(mapSetCountOnFilenameUpdate);

			// Runs only when size changes and at least one side is non-zero. NEW.size is added and
			// OLD.size subtracted, with NULL sides skipped. For example, a size going from 0 to
			// 2048 adds 2048 to the set's total_size.
			String mapSetCountOnSizeUpdate = "CREATE TRIGGER update_map_set_on_tile_size_change" + " AFTER UPDATE OF " + SIZE + " ON "
					+ MAP_TILE_DB_TABLE + " WHEN NEW." + SIZE + " IS NOT OLD." + SIZE + " AND (NEW." + SIZE + " != 0 OR OLD." + SIZE + " != 0) BEGIN "
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TOTAL_SIZE + " = " + TOTAL_SIZE + " + NEW." + SIZE + " WHERE NEW." + SIZE
					+ " IS NOT NULL AND " + ID + " = NEW." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TOTAL_SIZE + " = " + TOTAL_SIZE + " - OLD." + SIZE + " WHERE OLD." + SIZE
					+ " IS NOT NULL AND " + ID + " = NEW." + SET_ID + ";" + " END";
			db.execSQL(mapSetCountOnSizeUpdate);

			// Keeps the set's counters in step when a tile row is deleted, including rows removed
			// by ON DELETE CASCADE from the map set while foreign keys are enabled. Tiles with a
			// NULL set_id are ignored.
			String mapSetCountsOnDelete = "CREATE TRIGGER update_map_set_on_tile_delete_change" + " AFTER DELETE ON " + MAP_TILE_DB_TABLE
					+ " WHEN OLD." + SET_ID + " IS NOT NULL BEGIN "
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TILE_COUNT + " = " + TILE_COUNT + " - 1 WHERE " + ID + " = OLD." + SET_ID
					+ ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + DOWNLOADED_COUNT + " = " + DOWNLOADED_COUNT + " - 1 WHERE OLD." + FILENAME
					+ " IS NOT NULL AND " + ID + " = OLD." + SET_ID + ";"
					+ /*        */" UPDATE " + MAP_SET_DB_TABLE + " SET " + TOTAL_SIZE + " = " + TOTAL_SIZE + " - OLD." + SIZE + " WHERE OLD." + SIZE
					+ " IS NOT NULL AND " + ID + " = OLD." + SET_ID + ";" + " END";
			db.execSQL(mapSetCountsOnDelete);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (oldVersion < 2)
				db.execSQL("ALTER TABLE MAP_SET_DB_TABLE ADD COLUMN server_id VARCHAR;");
			if (oldVersion < 3)
				db.execSQL("ALTER TABLE MAP_SET_DB_TABLE ADD COLUMN last_updated INTEGER;");
			// Version 4 adds the counters with a default of 0 and creates their triggers. Rows
			// that already exist get their counters computed from their existing tiles here.
			if (oldVersion < 4)
			{
				db.execSQL("ALTER TABLE MAP_SET_DB_TABLE ADD COLUMN tile_count INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE MAP_SET_DB_TABLE ADD COLUMN downloaded_count INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE MAP_SET_DB_TABLE ADD COLUMN total_size INTEGER DEFAULT 0;");
				db.execSQL("UPDATE " + MAP_SET_DB_TABLE + " SET "
						+ TILE_COUNT + " = (SELECT COUNT(*) FROM " + MAP_TILE_DB_TABLE + " t WHERE t." + SET_ID + " = " + MAP_SET_DB_TABLE + "." + ID + "), "
						+ DOWNLOADED_COUNT + " = (SELECT COUNT(t." + FILENAME + ") FROM " + MAP_TILE_DB_TABLE + " t WHERE t." + SET_ID + " = " + MAP_SET_DB_TABLE + "." + ID + "), "
						+ TOTAL_SIZE + " = (SELECT IFNULL(SUM(t." + SIZE + "), 0) FROM " + MAP_TILE_DB_TABLE + " t WHERE t." + SET_ID + " = " + MAP_SET_DB_TABLE + "." + ID + ");");
				createOnTileUpdateTriggers(db);
			}
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs)
	{
		long id;
		String table;

		switch (uriMatcher.match(uri))
		{
		// URI's /tiles, and /tiles/#
		case CODE_MAP_SET_TILE:
			table = MAP_TILE_DB_TABLE;
			break;
		case CODE_MAP_SET_TILE_ID:
			// An id URI overrides any caller selection, so only that one row is affected.
			id = ContentUris.parseId(uri);
			table = MAP_TILE_DB_TABLE;
			// the WHERE clause is replaced by the given ID
			where = ID + " = " + id;
			selectionArgs = null;
			break;

		// URI's /map_set_specs, and /map_set_specs/#
		case CODE_MAP_SET_SPECS:
			table = MAP_SET_SPECS_DB_TABLE;
			break;
		case CODE_MAP_SET_SPECS_ID:
			id = ContentUris.parseId(uri);
			table = MAP_SET_SPECS_DB_TABLE;
			where = ID + " = " + id;
			selectionArgs = null;
			break;

		// URI's /map_set, and /map_set/#
		case CODE_MAP_SET:
			table = MAP_SET_DB_TABLE;
			break;
		case CODE_MAP_SET_ID:
			id = ContentUris.parseId(uri);
			table = MAP_SET_DB_TABLE;
			where = ID + " = " + id;
			selectionArgs = null;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Deleting a map set cascades to its specs and tiles while foreign keys are enabled.
		count = db.delete(table, where, selectionArgs);
		// make sure to notify the content resolver
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		// Bulk inserts are not performed and always report 0 rows.
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) throws SQLException
	{
		Uri uriInserted = null;
		long id = -1; // result of the insert, it becomes the content URI id
		String table = null;

		boolean insertMapSetTiles = false;

		boolean insertAutoTiles = false;

		switch (uriMatcher.match(uri))
		{
		// URI's /tiles, and /tiles/#
		case CODE_MAP_SET_TILE:
			table = MAP_TILE_DB_TABLE;
			break;
		case CODE_MAP_SET_TILE_ID:
			throw new IllegalArgumentException("Invalid URI " + uri);
		case CODE_MAP_SET_SPECS:
			table = MAP_SET_SPECS_DB_TABLE;
			insertMapSetTiles = true;
			break;
		case CODE_MAP_SET_SPECS_ID:
			throw new IllegalArgumentException("Invalid URI " + uri);
		case CODE_MAP_SET:
			table = MAP_SET_DB_TABLE;
			break;
		case CODE_MAP_SET_ID:
			throw new IllegalArgumentException("Invalid URI " + uri);
		case CODE_MAP_SET_AUTO_TILE:
			insertAutoTiles = true;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (insertAutoTiles)
		{
			insertAutoTiles(values);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		else
		{
			// insert into associated table
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// insertOrThrow throws on failure, so the -1 check below is a second guard.
			id = db.insertOrThrow(table, null, values);
			if (id == -1)
			{
				throw new SQLException("Unable to insert values to " + uri);
			}
			// create the content URI
			uriInserted = ContentUris.withAppendedId(uri, id);
			
			// A specs row causes one tile row to be generated per quadkey in the set's area and
			// zoom range. Those rows start without a filename or size.
			if (insertMapSetTiles)
			{
				insertTiles(values);
			}
			else
			{
				// Plain tile inserts bypass the triggers, which only react to UPDATE and DELETE.
				// So the set's counters are adjusted here, and only when a set_id was supplied.
				if (MAP_TILE_DB_TABLE.equals(table))
				{
					Long mapSetId = values.getAsLong(SET_ID);
					String fileName = values.getAsString(FILENAME);
					Long size = values.getAsLong(SIZE);
					if (mapSetId != null)
					{
						updateMapSetCounts(mapSetId, 1, (fileName != null && fileName
								.length() > 0) ? 1 : 0, (size != null ? size.longValue() : 0));
					}
				}
			}

			getContext().getContentResolver().notifyChange(uri, null);
		}

		return uriInserted;
	}


	/**
	 * Inserts a tile row for every file found under the given path, with the
	 * map type and quadkey taken from the file name.
	 */
	private void insertAutoTiles(final ContentValues autoSpecsValues)
	{
		long hugeAutoSetId = autoSpecsValues.getAsLong(SET_ID);
		String hugeAutoFilePath = autoSpecsValues.getAsString(AUTO_FILE_PATH);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		FileEnumerator auto = new FileEnumerator(new File(hugeAutoFilePath));
		Enumeration<File> mapTiles = auto.getEnumeration();
		
		int insertionCounter = 0;
		long totalSize = 0;
		int downloadedCount = 0;
		boolean transBegun = false;
		try
		{
			while (mapTiles.hasMoreElements())
			{
				// A transaction opens on the 1st, 501st, 1001st... tile. The counter is
				// incremented after the test, so endTransaction below is true on the 500th,
				// 1000th... tile and closes the batch.
				if (insertionCounter++ % MAX_INSERTIONS_PER_TRANSACTION == 0)
				{
					db.beginTransaction();
					transBegun = true;
				}
				boolean endTransaction = (insertionCounter % MAX_INSERTIONS_PER_TRANSACTION) == 0;
				try
				{
					File currTile = mapTiles.nextElement();
					String quadkey = getQuadKey(currTile.getName());
					char type = getMapType(currTile.getName());
					long fileSize = currTile.length();
					String filePath = currTile.getAbsolutePath();
					insertAutoTile(db, hugeAutoSetId, quadkey, type + "", filePath, currTile.lastModified() + "", currTile.lastModified() + "", fileSize + "");
					totalSize += fileSize;
					if (filePath != null && filePath.length() > 0)
					{
						downloadedCount++;
					}
					if (endTransaction)
					{
						db.setTransactionSuccessful();
					}
				}
				finally
				{
					if (endTransaction)
					{
						transBegun = false;
						db.endTransaction();
					}
				}
			}
			// A final partial batch, for example the last 230 of 1230 tiles, is still open here
			// and is committed here. If an exception is thrown, the open batch is ended without
			// being marked successful, so it rolls back.
			if (transBegun)
			{
				db.setTransactionSuccessful();
			}
		}
		finally
		{
			if (transBegun)
			{
				db.endTransaction();
			}
		}

		// The counters are updated directly because the tile triggers only react to UPDATE and
		// DELETE, not INSERT. insertionCounter equals the number of files enumerated, even when
		// the last file's insert failed.
		updateMapSetCounts(hugeAutoSetId, insertionCounter, downloadedCount, totalSize);
	}
	
	private void updateMapSetCounts(long tileInsertionSetId, int tileInsertionCount, int tileDownloadedCount, long totalSize)
	{
		dbHelper.getWritableDatabase().execSQL(
				"UPDATE " + MAP_SET_DB_TABLE + " SET " + TILE_COUNT + " = " + TILE_COUNT + " + " + tileInsertionCount+ ", " + 
											 DOWNLOADED_COUNT + " = " + DOWNLOADED_COUNT + " + " + tileDownloadedCount + ", " +
											 TOTAL_SIZE + " = " + TOTAL_SIZE + " + " + totalSize + " WHERE " + ID + " = " + tileInsertionSetId + ";");
	}
	private char getMapType(String fileName)
	{
		return fileName.charAt(0);
	}
	
	private String getQuadKey(String fileName)
	{
		// The first character of the file name is the map type and the rest is the quadkey, for
		// example "a0231" gives type 'a' and quadkey "0231".
		return fileName.substring(1);
	}
	public void insertTiles(ContentValues mapSpecsValues)
	{
		long hugeSetId = mapSpecsValues.getAsLong(SET_ID);
		String type = mapSpecsValues.getAsString(TYPE);
		int minZoomLevel = mapSpecsValues.getAsInteger(MIN_ZOOM);
		int maxZoomLevel = mapSpecsValues.getAsInteger(MAX_ZOOM);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = null;
		Enumeration<String> quadKeys = null;
		try
		{
			c = db.rawQuery("SELECT " + LAT1 + ", " + LON1 + ", " + LAT2 + ", " + LON2 + ", " + LAT3 + ", " + LON3 + ", " + LAT4 + ", " + LON4
					+ " FROM " + MAP_SET_DB_TABLE + " WHERE " + ID + " = " + hugeSetId, null);
			if (c.moveToFirst())
			{
				// Only lat1 is tested for NULL, and the other corners are assumed to be set along
				// with it. TileRectangle is given maxZoom before minZoom.
				if (!(c.isNull(0)))
				{
					// corners are stored as microdegrees
					TileRectangle rect = new TileRectangle(c.getInt(0) / 1000000.0, c.getInt(1) / 1000000.0, c.getInt(2) / 1000000.0, c.getInt(3)
							/ 1000000.0, c.getInt(4) / 1000000.0, c.getInt(5) / 1000000.0, c.getInt(6) / 1000000.0, c.getInt(7) / 1000000.0,
							maxZoomLevel, minZoomLevel);
					quadKeys = rect.tiles();
				}
			}

		}
		finally
		{
			if (null != c)
			{
				c.close();
			}
		}

		int insertionCounter = 0;
		boolean transBegun = false;
		try
		{
			if (quadKeys != null)
			{
				while (quadKeys.hasMoreElements())
				{
					if (insertionCounter++ % MAX_INSERTIONS_PER_TRANSACTION == 0)
					{
						db.beginTransaction();
						transBegun = true;
					}
					// Same 500-row batching as insertAutoTiles. The first insert opens a
					// transaction, and every 500th commits and closes it.
					boolean endTransaction = (insertionCounter % MAX_INSERTIONS_PER_TRANSACTION) == 0;
					try
					{
						insertTile(hugeSetId, quadKeys.nextElement(), type, db);
						if (endTransaction)
						{
							db.setTransactionSuccessful();
						}
					}
					finally
					{
						if (endTransaction)
						{
							transBegun = false;
							db.endTransaction();
						}
					}
				}
				if (transBegun)
				{
					db.setTransactionSuccessful();
				}
			}
		}
		finally
		{
			if (transBegun)
			{
				db.endTransaction();
			}
		}

		// Nothing is inserted when the set has no corners, so the counts are left untouched in
		// that case. Generated tiles have no file yet, so only tile_count grows.
		if (quadKeys != null)
		{
			updateMapSetCounts(hugeSetId, insertionCounter, 0, 0);
		}

	}

	/**
	 * Inserts a downloaded tile using manual bindings of a precompiled
	 * statement.
	 * 
	 * @param db
	 *          Database we're writing into
	 * @param setId
	 *          Set ID that we insert tiles into
	 * @param quadKey
	 *          Quadkey for that tile
	 * @param type
	 *          Type of that map tile (it cannot be null)
	 */
	protected void insertAutoTile(SQLiteDatabase db, long setId, String quadKey, String type,String fileName, String timeStamp, String accessTimeStamp, String size)
	{
		synchronized (insertAutoTileLock)
		{
			if (insertAutoTile == null)
			{
				insertAutoTile = db
						.compileStatement("INSERT INTO "
								+ MAP_TILE_DB_TABLE
								+ "("
								+ SET_ID + "," + QUADKEY + "," + TYPE + ","
								+ FILENAME + "," + MIME_TYPE + ","
								+ TIMESTAMP + "," + LAST_ACCESSED + ","
								+ SIZE + "," + ZOOM_LEVEL+ ") VALUES (?,?,?,?,?,?,?,?,?);");
			}
			int count = 1;
			// Parameter order must match the column list in the compiled statement. The statement
			// is compiled against the db given on the first call and reused until the media is
			// ejected.
			insertAutoTile.bindLong(count++, setId);
			insertAutoTile.bindString(count++, quadKey);
			insertAutoTile.bindString(count++, type);
			insertAutoTile.bindString(count++, fileName);
			insertAutoTile.bindString(count++, "image/png");
			insertAutoTile.bindString(count++, timeStamp);
			insertAutoTile.bindString(count++, accessTimeStamp);
			insertAutoTile.bindString(count++, size);
			// the zoom level equals the quadkey length
			insertAutoTile.bindString(count, quadKey.length()+"");
			
			insertAutoTile.execute();
			insertAutoTile.clearBindings();
		}
	}

	/**
	 * Inserts a tile using manual bindings of a precompiled statement.
	 * 
	 * @param db
	 *          Database we're writing into
	 * @param setId
	 *          Set ID that we insert tiles into
	 * @param quadKey
	 *          Quadkey for that tile
	 * @param type
	 *          Type of that map tile (it cannot be null)
	 */
	protected void insertTile(long setId, String quadKey, String type, SQLiteDatabase db)
	{
		synchronized (insertTileLock)
		{
			if (insertTile == null)
			{
				// The statement is compiled against the first db passed in and reused under
				// insertTileLock until the media is ejected.
				insertTile = db.compileStatement("INSERT INTO " + MAP_TILE_DB_TABLE + "(" + SET_ID + "," + QUADKEY + ","
				+TYPE + ") VALUES (?,?,?);");
			}
			int count = 1;
			insertTile.bindLong(count++, setId);
			insertTile.bindString(count++, quadKey);
			insertTile.bindString(count, type);

			insertTile.execute();
			insertTile.clearBindings();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

		long id;

		switch (uriMatcher.match(uri))
		{
		// URI's /tiles, and /tiles/#
		case CODE_MAP_SET_TILE:
			qBuilder.setTables(MAP_TILE_DB_TABLE);
			break;
		case CODE_MAP_SET_TILE_ID:
			id = ContentUris.parseId(uri);
			qBuilder.setTables(MAP_TILE_DB_TABLE);
			// the given ID is added to the WHERE clause
			qBuilder.appendWhere(ID + " = " + id);
			break;

		// URI's /map_set_specs, and /map_set_specs/#
		case CODE_MAP_SET_SPECS:
			qBuilder.setTables(MAP_SET_SPECS_DB_TABLE);
			break;
		case CODE_MAP_SET_SPECS_ID:
			id = ContentUris.parseId(uri);
			qBuilder.setTables(MAP_SET_SPECS_DB_TABLE);
			qBuilder.appendWhere(ID + " = " + id);
			break;

		// URI's /map_set, and /map_set/#
		case CODE_MAP_SET:
			qBuilder.setTables(MAP_SET_DB_TABLE);
			break;
		case CODE_MAP_SET_ID:
			id = ContentUris.parseId(uri);
			qBuilder.setTables(MAP_SET_DB_TABLE);
			qBuilder.appendWhere(ID + " = " + id);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String groupBy = null;
		
		// Callers may put a GROUP BY at the end of the selection. Everything after it becomes the
		// groupBy argument. For example, "a = 1 GROUP BY type" splits into "a = 1 " and " type".
		if (null != where && where.contains("GROUP BY"))
		{
			int idx = where.indexOf("GROUP BY");
			groupBy = where.substring(idx + "GROUP BY".length());
			// assumes GROUP BY is the last clause
			where = where.substring(0, idx);
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = qBuilder.query(db, projection, where, selectionArgs, groupBy, null, sortOrder);
		if (c != null)
		{
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) throws SQLException
	{
		long id;
		String table;

		switch (uriMatcher.match(uri))
		{
		// URI's /tiles, and /tiles/#
		case CODE_MAP_SET_TILE:
			table = MAP_TILE_DB_TABLE;
			break;
		case CODE_MAP_SET_TILE_ID:
			id = ContentUris.parseId(uri);
			table = MAP_TILE_DB_TABLE;
			// the WHERE clause is replaced by the given ID
			where = ID + " = " + id;
			selectionArgs = null;
			break;

		// URI's /map_set_specs, and /map_set_specs/#
		case CODE_MAP_SET_SPECS:
			table = MAP_SET_SPECS_DB_TABLE;
			break;
		case CODE_MAP_SET_SPECS_ID:
			id = ContentUris.parseId(uri);
			table = MAP_SET_SPECS_DB_TABLE;
			where = ID + " = " + id;
			selectionArgs = null;
			break;

		// URI's /map_set, and /map_set/#
		case CODE_MAP_SET:
			table = MAP_SET_DB_TABLE;
			break;
		case CODE_MAP_SET_ID:
			id = ContentUris.parseId(uri);
			table = MAP_SET_DB_TABLE;
			where = ID + " = " + id;
			selectionArgs = null;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = 0;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			count = db.update(table, values, where, selectionArgs);
		}
		catch (SQLiteDiskIOException e)
		{
			Log.w("MCCP", "Exception updating table " + table + " values " + values + " where selection " + where, e);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns a ContentValues object containing the set ID of the tile, the filename of the tile, and the size in bytes
	 * @param tileId	This should be a specific file rowID in the DB.
	 * @return  null if there is no tile with the given ID
	 */
	private ContentValues getMapSetIdFilenameAndSizeByTileId(long tileId)
	{
		ContentValues mapSetIdFileNameAndSizeValues = null;
		Cursor c = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			c = db.rawQuery(
					"SELECT " + SET_ID + ", " + FILENAME + ", " + SIZE + " FROM " + MAP_TILE_DB_TABLE + " WHERE _id = ?", new String[] {String.valueOf(tileId)});
			// No matching row gives null. Columns that are NULL are left out of the returned
			// values.
			if (!c.moveToFirst())
				return null;
	
			mapSetIdFileNameAndSizeValues = new ContentValues(3);
			if (!c.isNull(0))
			{
				mapSetIdFileNameAndSizeValues.put(SET_ID, c.getLong(0));
			}
			if (!c.isNull(1))
			{
				mapSetIdFileNameAndSizeValues.put(FILENAME, c.getString(1));
			}
			if (!c.isNull(2))
			{
				mapSetIdFileNameAndSizeValues.put(SIZE, c.getLong(2));
			}	
		}
		finally
		{
			if (null != c)
			{
				c.close();
			}
		}
		
		return mapSetIdFileNameAndSizeValues;
	}

	@Override
	public String getType(Uri uri)
	{
		Cursor c;
		switch (uriMatcher.match(uri))
		{
		// URI's /tiles, and /tiles/#
		case CODE_MAP_SET_TILE:
			return null;
		case CODE_MAP_SET_TILE_ID:
			c = null;
			try
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				c = db.query(MAP_TILE_DB_TABLE, new String[] { MIME_TYPE }, ID + " = " + ContentUris.parseId(uri), null, null, null, null);
				if (!c.moveToFirst())
					return null;
				// The tile's stored mime_type is appended to the item base type. A missing row
				// gives null.
				return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + c.getString(0);
			}
			finally
			{
				if (null != c)
				{
					c.close();
				}
			}

			// URI's /map_set_specs, and /map_set_specs/#
		case CODE_MAP_SET_SPECS:
			return null;
		case CODE_MAP_SET_SPECS_ID:
			return null;

			// URI's /map_set, and /map_set/#
		case CODE_MAP_SET:
			return null;
		case CODE_MAP_SET_ID:
			return null;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate()
	{
		authority = getAuthority();
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addDataScheme("file");
		getContext().registerReceiver(mMountReceiver, iFilter);

		IntentFilter iFilter2 = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter2.addDataScheme("file");
		getContext().registerReceiver(mUnmountReceiver, iFilter2);

		Log.i("MapCacheContentProvider", "initializing with authority: " + authority);

		// Check if SD card is mounted before proceeding
		if ((authority == null) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return false;
		}

		initURIs();

		return true;
	}

	private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Closing here releases the database file on external storage before the media is
			// removed. A later getWritableDatabase call will reopen it.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
			{
				// close the database before the media goes away
				Log.i("MapCacheContentProvider", "unMountReceiver onReceive called!");
				if (dbHelper != null)
				{
					synchronized (insertTileLock)
					{
						if (insertTile != null)
						{
							insertTile.close();
							insertTile = null;
						}
					}
					synchronized (insertAutoTileLock)
					{
						if (insertAutoTile != null)
						{
							insertAutoTile.close();
							insertAutoTile = null;
						}
					}
					dbHelper.close();
					 Log.i("MapCacheContentProvider", "unMountReceiver onReceive dbClosed!");
				}
			}
		}
	};
	private BroadcastReceiver mMountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
			{
				Log.i("MapCacheContentProvider", "mMountReceiver onReceive called!");
				// Both directory caches are cleared so they are recomputed against the newly
				// mounted storage.
				cachedWelvavexDir = null;
				cachedWelvavexMapDir = null;
				initURIs();
			}
		}
	};
	private  void initURIs()
	{
		authority = getAuthority();
		// We also check if the SD card is mounted.
		if( (authority == null) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			 Log.i("MapCacheContentProvider", "initURIs NOT DONE!");
			return;
		}
		CONTENT_URI = Uri.parse("content://" + authority);

		//At this point, we know that the SD card was actually found.
		String path = getWelvavexDir().getAbsolutePath();
		// A trailing slash is removed so that dbDir + "/" + DB_NAME does not contain "//".
		if (path.charAt(path.length() - 1) == '/')
		{
			path = path.substring(0, path.length() - 1);
		}
		// A new helper, and so a new database connection, is created on every successful init,
		// including each media mount.
		dbHelper = new DatabaseHelper(getContext(), path);

		// URI's /map_set, and /map_set/#
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET, CODE_MAP_SET);
		uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET + "/#", CODE_MAP_SET_ID);

		// URI's /map_set_specs, and /map_set_specs/#
		uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET_SPECS, CODE_MAP_SET_SPECS);
		uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET_SPECS + "/#", CODE_MAP_SET_SPECS_ID);

		// URI's /tiles, and /tiles/#
		uriMatcher.addURI(authority, URI_SEGMENT_TILES, CODE_MAP_SET_TILE);
		uriMatcher.addURI(authority, URI_SEGMENT_TILES + "/#", CODE_MAP_SET_TILE_ID);
		// We also need to "eat" automatic insertion URIs for downloaded map sets
		uriMatcher.addURI(authority, URI_SEGMENT_AUTO_TILES, CODE_MAP_SET_AUTO_TILE);
		
		Log.i("MapCacheContentProvider", "initURIs  fininished successfully!");
	}
	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		super.attachInfo(context, info);
		Log.i("MapCacheContentProvider", "Provider w/ authority " + info.authority + "has been initialized.");
	}

	/**
	 * Returns the authority that we should be using for this content provider.
	 * 
	 * @return the authority string to be used for this provider.
	 */
	protected abstract String getAuthority();
}
