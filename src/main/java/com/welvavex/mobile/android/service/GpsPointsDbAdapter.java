/*
 * Keeps GPS fixes in a local SQLite table and reads them back ordered by timestamp. The code needs
 * open before delete, fetch or close; createGpsPoint checks isOpen itself and returns -1 while the
 * database is closed. Altitude goes through Serialization.serializeDistance into an int column and
 * comes back through deserializeDistance as a float. The speed, heading and system timestamp of
 * each fix are stored alongside latitude and longitude.
 */
package com.welvavex.mobile.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

public class GpsPointsDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LONG = "long";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_HEADING = "heading";
    public static final String KEY_TIMESTAMP = "ts";
    public static final String KEY_ALT = "alt";

    private static final String TAG = "GpsPointsDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "gpsdata";
    private static final String DATABASE_TABLE = "gpspoints";
    /**
     * Raising this number makes onUpgrade drop the table, which loses every stored point.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Expands to "create table gpspoints (_id integer primary key autoincrement, lat double not
     * null,..." with one column per KEY_ constant.
     */
    private static final String CREATE_TABLE =
        ("create table ") +
        DATABASE_TABLE + (" (")+
        KEY_ROWID + (" integer primary key autoincrement, ") +
        KEY_LAT + (" double not null,") +
        KEY_LONG + (" double not null,")+
        KEY_SPEED + (" double not null,")+
        KEY_HEADING + (" int not null,")+
        KEY_TIMESTAMP + (" long not null, ") +
        KEY_ALT + (" int not null);");

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        	try {
        		db.execSQL(CREATE_TABLE);
        	} catch (Exception e) {
            	
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops the table and then recreates it with the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }    
    
    public GpsPointsDbAdapter(Context ctx) {
        this.mCtx = ctx;        
    }
        
    /**
     * Returns this, so callers can write db = db.open(); getWritableDatabase creates or upgrades
     * the file on first use and can throw SQLException.
     */
    public GpsPointsDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    public boolean isOpen() {
    	boolean isDbOpen = false;
    	// Returns false before open and after close.
    	if (mDb != null && mDb.isOpen()) {
    		isDbOpen = true;
    	}
    	return isDbOpen;
    }
    
    /**
     * Must follow open(), because mDb and mDbHelper are null before it.
     */
    public void close() {
        mDb.close();
        mDbHelper.close();
    }
        
    public long createGpsPoint(GpsFixData gpsFixData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LAT, gpsFixData.getLatitude());
        initialValues.put(KEY_LONG, gpsFixData.getLongitude());
        initialValues.put(KEY_SPEED, gpsFixData.getSpeed());
        initialValues.put(KEY_HEADING, gpsFixData.getHeading());
        // Stores the fix's system timestamp, which later sorts the rows and comes back as ts in
        // fetchAllGpsPoints.
        initialValues.put(KEY_TIMESTAMP, gpsFixData.getSystemTimestamp());
        if (gpsFixData.isAltitudeAvailable()) {
        	initialValues.put(KEY_ALT, Serialization.serializeDistance(gpsFixData.getAltitude()));	
        } else {
        	initialValues.putNull(KEY_ALT);
        }
        

        long rowId =-1;
        // With CONFLICT_IGNORE a conflicting row yields -1, the same value returned while the
        // database is closed.
        if (isOpen()) {// only insert while the db is open
        	rowId = mDb.insertWithOnConflict(DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        }       
        return rowId;
    }

    public boolean deleteGpsPoint(long rowId) {

        // The id is concatenated into the where clause; the result is true only if at least one
        // row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public void deleteAllGpsPoints() {
       // A null where clause deletes every row.
       mDb.delete(DATABASE_TABLE, null, null);
    }
    
    public Vector<GpsPosition> fetchAllGpsPoints() {
    	Vector<GpsPosition> allLocations = new Vector<GpsPosition>();
        Cursor cur = null;
        try {
        		cur = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, 
        					KEY_LAT, KEY_LONG, KEY_SPEED, KEY_HEADING, KEY_TIMESTAMP, KEY_ALT}, null, null, null, null, KEY_TIMESTAMP + " ASC");

        		int count = 0;
        		// An empty table makes moveToFirst false, so an empty Vector is returned.
        		if (cur.moveToFirst()) {
        			do {
        				
        					double lat =cur.getDouble(cur.getColumnIndex(KEY_LAT));
        					double lon =cur.getDouble(cur.getColumnIndex(KEY_LONG));
        					double speed = cur.getDouble(cur.getColumnIndex(KEY_SPEED));
        					int heading =cur.getInt(cur.getColumnIndex(KEY_HEADING));
        					long ts =cur.getLong(cur.getColumnIndex(KEY_TIMESTAMP));
        					double alt = Serialization.deserializeDistance(cur.getInt(cur.getColumnIndex(KEY_ALT)));
        					
        					// The altitude is narrowed to float; heading is set afterwards because
        					// this create overload takes no heading.
        					GpsFixData fix = GpsFixData.create(lat, lon, (float)alt, speed, ts);
        					fix.setHeading(heading);
        					allLocations.addElement(new GpsPosition(fix));
	    					Debug.debugWrite("fetch AllPoints point [" + count+"] lat "+lat + " lon="+lon + " ts="+ts + " systemTs="+fix.getSystemTimestamp());
        					count++;	
        			}while(cur.moveToNext());
        		}
        } finally {
        	// The cursor is closed even when a read throws.
        	if (cur != null)
        		cur.close();        	
        }  
        return allLocations;
    }
}
