package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class SQLiteLocationManager
{
	/**
	 * The column named _id is the integer primary key; "SELECT *" puts it at position 0.
	 */
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String TMZ = "tmz";
	
	
	public static final String LOCATION_TABLE = "LOCATION_TABLE";
	public static final String LOCATION_DB = "LOCATIONS";
	/**
	 * Must stay at 2 or higher for the helper's upgrade branch to add the tmz column to version 1
	 * databases.
	 */
	public static final int LOCATION_DB_VERSION = 2;

	
	/*
	 * The SQLiteDatabase instance...reference for database access operations.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Compiled on the first save and then reused. It is tied to db, so it cannot be used after
	 * close.
	 */
	private SQLiteStatement insertLocation;
	
	/*
	 * Opens the locations database for the given context.
	 */
	public SQLiteLocationManager(Context context){
		openDataBase(context);
	}
	
	/*
	 * Saves a UserLocation to the database. A new row, populated with the attribute values contained
	 * by the user location parameter, is entered into the LOCATION_TABLE. The unique id of the user location
	 * is set according to this new row's unique id in the table.
	 */
	public void saveLocation(final UserLocation userLocation){
		db.beginTransaction();
		try {
			
			if(insertLocation == null)
				insertLocation = db.compileStatement(
						"INSERT INTO " + LOCATION_TABLE + " ( " + ID + "," + NAME +
							"," + LATITUDE + "," + LONGITUDE + "," + TMZ + ") " + "VALUES (?, ?, ?, ?, ?);"
				);
			
			int count = 1;
			// Binding null to the INTEGER PRIMARY KEY lets SQLite assign the next rowid, and
			// executeInsert returns that rowid.
			insertLocation.bindNull	(count++);
			insertLocation.bindString(count++, userLocation.getName());
			insertLocation.bindDouble(count++, userLocation.getLatitude());
			insertLocation.bindDouble(count++, userLocation.getLongitude());
			// The placeholders are numbered 1 to 5, in the same order as the column list in the
			// insert.
			insertLocation.bindString(count++, userLocation.getTimeZoneName());
			
			long id = insertLocation.executeInsert();
			userLocation.setId(id);
			// Cleared so the next save starts from empty bindings.
			insertLocation.clearBindings();
			
			// Without this mark, endTransaction rolls back the insert even though the id has
			// already been set on userLocation.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/*
	 * Deletes a saved location from the database. The database row, from the LOCATION_TABLE that has a unique
	 * id matching the unique id of this location, is deleted.
	 */
	public final void deleteLocation(final long location_id){
		db.delete(LOCATION_TABLE, ID + " = " + location_id, null);
	}
	
	/*
	 * Gets a saved location from the database. This location is identified through its unique id, specified
	 * by the parameter. Returns null if no location is found with the unique id.
	 */
	public final UserLocation getLocation(final long location_id){
		UserLocation userLocation = null;
		final String QUERY_STMT = "SELECT * FROM " + LOCATION_TABLE + " WHERE " + ID + " = " + location_id;
		Cursor cursor = db.rawQuery(QUERY_STMT, null);
		
		// No matching row returns null. The cursor is closed on every path.
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return userLocation;
		}
		cursor.moveToFirst();
		
		// Values are read by column position, so this breaks if the table's column order changes.
		userLocation = new UserLocation(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4));
		cursor.close();
		
		return userLocation;
	}
	
	/*
	 * Gets the cursor from the SQLite database to perform the query for saved locations.
	 */
	public final Cursor getLocationsCursor(){
		// Sorted by name ascending. The id 0 row has a null name, so SQLite sorts it first. The
		// caller must close the returned cursor.
		final String QUERY_STMT = "SELECT * FROM " + LOCATION_TABLE + " ORDER BY " + NAME + " ASC";
		return db.rawQuery(QUERY_STMT, null);
	}

	/*
	 * Gets all the locations in the SQLite database. An arraylist of UserLocation items is returned. If
	 * no items are found in the database, then an empty arraylist is returned.
	 */
	public final ArrayList<UserLocation> getLocations(){
		Cursor cursor = getLocationsCursor();
		
		ArrayList<UserLocation> locations = null;
		if(cursor == null){
			locations = new ArrayList<UserLocation>();
			return locations;
		}
		
		locations = new ArrayList<UserLocation>(cursor.getCount());
		// moveToFirst is false when the table is empty, and an empty list is returned.
		if(!cursor.moveToFirst()){
			cursor.close();
		}
		else{
			do{
				locations.add(new UserLocation(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4)));
			}while(cursor.moveToNext());
			cursor.close();
		}

		return locations;
	}
	
	/*
	 * Opens the SQLiteDatabase instance for database access.
	 */
	private final void openDataBase(final Context context){
		LocationSQLiteOpenHelper openHelper = new LocationSQLiteOpenHelper(context, LOCATION_DB, null, LOCATION_DB_VERSION);
		db = openHelper.getWritableDatabase();
	}
	
	/*
	 * Close the database access to the LocationManager instance when it is no longer needed.
	 */
	public final void close(){
		if(db != null){
			db.close();
			// Set to null so a second close does nothing; any other method called after close
			// fails.
			db = null;
		}
	}
}
