/*
 * Defines the SQLite schema for stored map bundles, their tile index and their download records,
 * and migrates older databases to it. A new database gets all three tables in full from onCreate,
 * so onUpgrade runs only for files created at a lower version. The two-argument constructor fixes
 * the version at 5 and builds the database file name. That number must stay in step with the
 * highest branch in onUpgrade, because SQLiteOpenHelper compares the stored version with it to
 * decide whether onUpgrade is called.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public class DigitalMapBundlesSQLiteOpenHelper extends SQLiteOpenHelper {

	public DigitalMapBundlesSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public DigitalMapBundlesSQLiteOpenHelper(Context context, String asAppSpecificDir) {
		super(context, getFilePathName(asAppSpecificDir), null, 5);
	}
	
	private static String getFilePathName(String asAppSpecificDir) {
		String fileName = "DMB_DB";
		String filePathName = fileName;
		// API 7 and below get the bare file name. From API 8 the name is prefixed with the given
		// directory, so "/data/x" becomes "/data/x/DMB_DB".
		if(Build.VERSION.SDK_INT > 7)
			filePathName = asAppSpecificDir+"/"+fileName;
		return filePathName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables are created in full here, so onUpgrade never runs for them. Each later column
		// must be added both in these builders and in a new onUpgrade branch.
		createDigitalMapBundleTilesTable(db);
		createDigitalMapBundlesTable(db);
		createDownloadInfoTable(db);
	}
	
	private void createDigitalMapBundlesTable(SQLiteDatabase db)
	{
		String create_dmbs_table = "CREATE TABLE DMB_DB_DMBS_TABLE (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"dmb_filename VARCHAR, "+
				"dmb_desc VARCHAR, "+
				"dmb_secret VARCHAR, "+
				"dmb_product_id INTEGER, "+
				"dmb_place_id INTEGER, "+
				"dmb_place_typed VARCHAR, "+
				"dmb_geo_region VARCHAR, "+
				"dmb_map_types VARCHAR, "+
				"dmb_min_zooms VARCHAR, "+
				"dmb_max_zooms VARCHAR, "+
				"dmb_validated INTEGER DEFAULT 0);"; 
		db.execSQL(create_dmbs_table);
	}
	
	private void createDigitalMapBundleTilesTable(SQLiteDatabase db)
	{
		String create_map_tiles_table = "CREATE TABLE DMB_DB_MAP_TILES_TABLE (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"dmb_file_id INTEGER, "+
				"mapfilename VARCHAR, "+
				"pos_in_zip BIGINT, "+
				"num_of_file BIGINT, "+
				"quadkey VARCHAR, "+
				"maptype VARCHAR );";
		// Tile lookups filter either by map file name with its bundle id, or by quadkey with
		// bundle id and map type. These two composite indexes cover those column orders.
		String create_map_file_idx = "CREATE INDEX map_file_name_idx1 ON DMB_DB_MAP_TILES_TABLE(mapfilename, dmb_file_id);";
		String create_quadkey_idx = "CREATE INDEX quadkey_idx1 ON DMB_DB_MAP_TILES_TABLE(quadkey, dmb_file_id, maptype);";
		db.execSQL(create_map_tiles_table);
		db.execSQL(create_map_file_idx);
		db.execSQL(create_quadkey_idx);
	}
	
	private void createDownloadInfoTable(SQLiteDatabase db) {
		// The composite primary key allows one row per place and download URL. Inserting the same
		// pair twice conflicts instead of adding a duplicate.
		String create_download_info_table = "CREATE TABLE DMB_DB_DOWNLOAD_INFO_TABLE (" +
											"dmb_place_id INTEGER, " +
											"dmb_download_url VARCHAR, " +
											"dmb_place_code VARCHAR, " +
											"dmb_place_name VARCHAR, " +
											"dmb_search_type VARCHAR, " +
											"dmb_parent_place_name VARCHAR, " +
											"dmb_download_id INTEGER, " +
											"dmb_size INTEGER DEFAULT 0, " +
											"dmb_file_path VARCHAR, " +
											"dmb_modified_date INTEGER, " +
											"PRIMARY KEY (dmb_place_id,dmb_download_url)" +
											");";
		db.execSQL(create_download_info_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int aiOldVersion, int aiNewVersion) {
        Log.i("TSOH", "onUpgrade: old=" + aiOldVersion + ", new=" + aiNewVersion);
        // Branches are cumulative. A version 1 file runs all three, while a version 4 file runs
        // only the last.
        if(aiOldVersion < 2) {
            db.execSQL("ALTER TABLE DMB_DB_DMBS_TABLE ADD COLUMN dmb_validated INTEGER DEFAULT 0;");
        }
        if(aiOldVersion < 4) {
        	// The table created here already contains dmb_modified_date. On an upgrade from
        	// version 3, the ALTER below then fails with a duplicate column error, which the catch
        	// absorbs.
        	createDownloadInfoTable(db);
        }
        if(aiOldVersion < 5) {
        	try {
        		db.execSQL("ALTER TABLE DMB_DB_DOWNLOAD_INFO_TABLE ADD COLUMN dmb_modified_date INTEGER;");
        	} catch (Exception e) {
        		//the column may already exist
        	}
        }
	}

}
