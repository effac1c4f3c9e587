/*
 * Creates and rebuilds the SQLite places table, whose table and column names come from
 * PlacesManager constants. onCreate and onUpgrade share createPlacesTable, so both give the same
 * layout. Raising the version wipes every stored place.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The places table of PlacesManager: one row per downloadable place (state, county, park, ...), and
 * rows that only tie a place code to a custom overlay file.
 */
public class PlacesSQLiteOpenHelper extends SQLiteOpenHelper {

	public PlacesSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
		// name is the database file, and version decides when SQLiteOpenHelper calls onUpgrade.
		// The database is only opened on the first getWritableDatabase or getReadableDatabase
		// call.
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file is new.
		createPlacesTable(db);
	}

	/**
	 * Older layouts are not kept: the table is made anew and the places are downloaded again by the
	 * next places sync.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// IF EXISTS keeps the drop from failing when the table is absent. The drop must come
		// before the create, because CREATE TABLE fails on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + PlacesManager.PLACES_DB_TABLE + ";");
		createPlacesTable(db);
	}

	/**
	 * _id is INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it out.
	 */
	private final void createPlacesTable(final SQLiteDatabase db) {
		// Every column but _id may be NULL, because a custom overlay row holds only the place code
		// and the file name.
		db.execSQL("CREATE TABLE " + PlacesManager.PLACES_DB_TABLE + " ("
				+ PlacesManager.ID + " INTEGER PRIMARY KEY, "
				+ PlacesManager.PLACE_ID + " INTEGER, "
				+ PlacesManager.PLACE_CODE + " VARCHAR, "
				+ PlacesManager.PLACE_NAME + " VARCHAR, "
				+ PlacesManager.PLACE_DESC + " VARCHAR, "
				+ PlacesManager.PLACE_FILENAME + " VARCHAR, "
				+ PlacesManager.MEDIAOBJECT_ID + " INTEGER, "
				+ PlacesManager.INAPPPRODUCT_ID + " INTEGER, "
				+ PlacesManager.PLACE_TYPE + " VARCHAR, "
				+ PlacesManager.PLACE_POPULAR + " INTEGER, "
				+ PlacesManager.PLACE_CENTER_LATITUDE + " REAL, "
				+ PlacesManager.PLACE_CENTER_LONGITUDE + " REAL, "
				+ PlacesManager.PLACE_ACTIVE + " INTEGER, "
				+ PlacesManager.PARENT_PLACE_ID + " INTEGER, "
				+ PlacesManager.PLACE_GMUUPDATEDDATE + " INTEGER, "
				+ PlacesManager.PLACE_PLATUPDATEDDATE + " INTEGER, "
				+ PlacesManager.PLAT_INAPPPRODUCT_ID + " INTEGER, "
				+ PlacesManager.PLAT_DISCOUNTED_INAPPPRODUCT_ID + " INTEGER);");
	}
}
