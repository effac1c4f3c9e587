/*
 * Builds and migrates the SQLite schema for saved locations, using table and column names from
 * SQLiteLocationManager. On creation it makes the table, inserts a placeholder row with id 0 and
 * logs the row count. Upgrading from a version below 2 empties the table, adds the time zone
 * column and re-inserts that row.
 */
package com.welvavex.mobile.android.locations;

import static com.welvavex.mobile.android.locations.SQLiteLocationManager.ID;
import static com.welvavex.mobile.android.locations.SQLiteLocationManager.LATITUDE;
import static com.welvavex.mobile.android.locations.SQLiteLocationManager.LOCATION_TABLE;
import static com.welvavex.mobile.android.locations.SQLiteLocationManager.LONGITUDE;
import static com.welvavex.mobile.android.locations.SQLiteLocationManager.NAME;
import static com.welvavex.mobile.android.locations.SQLiteLocationManager.TMZ;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocationSQLiteOpenHelper extends SQLiteOpenHelper {

	public LocationSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {		
		super(context, name, factory, version);
	}
	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table must exist before the placeholder insert runs.
		createLocationTable(db);
		addCurrentLocationEntry(db);	
		
		final String QUERY_STMT = "SELECT * FROM " + LOCATION_TABLE;
		Cursor count =db.rawQuery(QUERY_STMT, null);
		Log.d("loc", "count ="+ count.getCount());
		count.close();
		
		
	}
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);		
		
	}
	/**
	 * Only the id is set, so name, coordinates and time zone stay NULL in this row.
	 */
	private final void addCurrentLocationEntry(SQLiteDatabase db) {
		final String INSERT_STMT = "INSERT INTO " + LOCATION_TABLE + " ( " + ID
				+ ") " + "VALUES (" + 0 + ");";
		db.execSQL(INSERT_STMT);
		
	}
	private final void createLocationTable(SQLiteDatabase db) {
		final String CREATE_STMT = "CREATE TABLE " + LOCATION_TABLE + " " + "("
				+ ID + " INTEGER PRIMARY KEY, " + NAME + " VARCHAR, "
				+ LATITUDE + " REAL, " + LONGITUDE + " REAL, "
				+ TMZ + " VARCHAR " + ");";
		db.execSQL(CREATE_STMT);
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// LOCATION_DB_VERSION is 2, so this branch runs only when upgrading from version 1.
		if(oldVersion < 2)
		{
			// Every saved row is removed before the column is added, so existing user locations
			// are not kept.
			final String DELETE_STMT = "DELETE FROM " + LOCATION_TABLE;
			db.execSQL(DELETE_STMT);
	
			// ADD COLUMN appends the time zone column last, which keeps it at cursor index 4, the
			// same position the create statement gives it.
			final String ALTER_STMT = "ALTER TABLE " + LOCATION_TABLE +" ADD COLUMN " 
					+ TMZ + "  VARCHAR"; 
			db.execSQL(ALTER_STMT);
	
			addCurrentLocationEntry(db);	
			
		}
		
	}
	
	

}
