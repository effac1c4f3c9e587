/*
 * Creates the single table that GeoNamesManager reads and writes, when Android first opens a
 * database file that does not yet exist.
 */
package com.welvavex.mobile.android.geonames;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeoNamesSQLiteOpenHelper extends SQLiteOpenHelper
{
	public GeoNamesSQLiteOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createGenoNamesTable(db);			
	}

	/**
	 * Left empty, so raising the version that GeoNamesManager passes in changes nothing, and an
	 * existing table keeps its old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	private void createGenoNamesTable(SQLiteDatabase db)
	{
    	StringBuilder createStr = new StringBuilder("CREATE TABLE ");
    	createStr.append(GeoNamesManager.GEONAMES_DB_TABLE);
    	// INTEGER PRIMARY KEY makes _id an alias of the rowid, which is why inserts can bind null
    	// to it; the numbered comments give each column's cursor index in the full-column queries.
    	createStr.append(" (_id INTEGER PRIMARY KEY, ");	//0    		
    	createStr.append(GeoNamesManager.NAME);
    	createStr.append(" VARCHAR, ");	//1

    	createStr.append(GeoNamesManager.LATITUDE);
    	createStr.append(" REAL, ");	//2

    	createStr.append(GeoNamesManager.LONGITUDE);
    	createStr.append(" REAL, ");	//3

    	createStr.append(GeoNamesManager.ALTITUDE);
    	createStr.append(" INTEGER, ");	//4

    	createStr.append(GeoNamesManager.GEONAME_ID);
    	createStr.append(" INTEGER, ");	//5

    	createStr.append(GeoNamesManager.STATE);
    	createStr.append(" VARCHAR, ");	//6

    	createStr.append(GeoNamesManager.COUNTY);
    	createStr.append(" VARCHAR, ");	//7

    	createStr.append(GeoNamesManager.FEATURE_NAME);
    	createStr.append(" VARCHAR");	//8
    	
    	createStr.append(" );");
    	
    	String create = createStr.toString();
		db.execSQL(create);
    }

}
