/*
 * Caches place search results in a local SQLite table and reads them back as cursors. The Context
 * constructor opens a writable database through GeoNamesSQLiteOpenHelper, which creates the table
 * on first use. Every other method works on the shared db field, so a manager built with the
 * no-argument constructor cannot be used until a database is set. insertGeoNames writes a batch
 * inside one transaction, the two getGeoNamesCursor overloads read all rows or rows whose name
 * contains a substring, deleteAllGeoNames empties the table, and close releases the database.
 */
package com.welvavex.mobile.android.geonames;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Vector;

public class GeoNamesManager
{
    /**
     * These two names are not final: the database name is read only when openDataBase runs, while
     * the table name is read each time SQL is built.
     */
    public static String GEONAMES_DB="GEONAMES_DB4";
    public static String GEONAMES_DB_TABLE="GEONAMES_DB4_TABLE";
    public static final int GEONAMES_DB_VERSION = 1; 
    public static final String ID = "_id";
    public static final String NAME = "geoname";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ALTITUDE = "altitude";
    public static final String GEONAME_ID = "geoname_id";
    public static final String STATE = "state";
    public static final String COUNTY = "county";
    public static final String FEATURE_NAME = "feature_name";

    private SQLiteDatabase db;
    /**
     * Compiled on the first inserted row and then reused for every later row and batch, so the
     * INSERT text is built only once per manager.
     */
    private SQLiteStatement insertSearchResult;
 
    /**
     * Returns every cached row with its columns in table order, with _id first, as Android cursor
     * adapters require a column of that name; the caller owns the cursor and should close it.
     */
    public Cursor getGeoNamesCursor()
    {
    	StringBuilder sql = new StringBuilder("SELECT ");
    	sql.append(ID);
    	sql.append(",");
    	sql.append(NAME);
    	sql.append(",");
    	sql.append(LATITUDE);
    	sql.append(",");
    	sql.append(LONGITUDE);
    	sql.append(",");
    	sql.append(ALTITUDE);    	
    	sql.append(",");
    	sql.append(GEONAME_ID);

    	sql.append(",");
    	sql.append(STATE);
    	
    	sql.append(",");
    	sql.append(COUNTY);

    	sql.append(",");
    	sql.append(FEATURE_NAME);
    	
    	sql.append(" FROM ");
    	sql.append(GEONAMES_DB_TABLE);

    	String sqlStr = sql.toString();

        return db.rawQuery(sqlStr, null);
    }
    
    /**
     * Wraps the constraint in % wildcards so that a name containing it anywhere matches; for
     * example "ber" becomes "%ber%" and matches "Berlin", since SQLite LIKE ignores ASCII case. A
     * null constraint becomes the literal pattern "%null%", and any % or _ inside the constraint
     * also acts as a wildcard.
     */
    public Cursor getGeoNamesCursor(CharSequence constraint)
    {
    	StringBuilder sql = new StringBuilder("SELECT ");
    	sql.append(ID);
    	sql.append(",");
    	sql.append(NAME);
    	sql.append(",");
    	sql.append(LATITUDE);
    	sql.append(",");
    	sql.append(LONGITUDE);
    	sql.append(",");
    	sql.append(ALTITUDE);    	
    	sql.append(",");
    	sql.append(GEONAME_ID);
    	
    	sql.append(",");
    	sql.append(STATE);
    	
    	sql.append(",");
    	sql.append(COUNTY);

    	sql.append(",");
    	sql.append(FEATURE_NAME);
    	
    	sql.append(" FROM ");
    	sql.append(GEONAMES_DB_TABLE);
    	sql.append(" WHERE ");
    	sql.append(NAME);
    	sql.append(" LIKE ?");

    	String sqlStr = sql.toString();

        // the constraint is bound as a parameter rather than concatenated into the SQL
        return db.rawQuery(sqlStr, new String[] { "%" + constraint + "%" });
    }
    
    /**
     * Removes every row but keeps the table, using a one-off statement that is closed right after
     * it runs.
     */
    public void deleteAllGeoNames()
    {
    	String sql = "DELETE FROM " + GEONAMES_DB_TABLE + " ;";
    	
    	SQLiteStatement deleteGeoNamesCacheSqlStmt = db.compileStatement(sql);
    	deleteGeoNamesCacheSqlStmt.execute();
    	deleteGeoNamesCacheSqlStmt.close();
    }
    
    /**
     * All rows go in one transaction: if any bind or execute throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back the whole batch. An empty vector commits nothing.
     */
    public final void insertGeoNames(Vector<GeoNameResult> searchResultList)
    {
    	db.beginTransaction();
    	
    	try
		{
        	for(GeoNameResult searchResult : searchResultList)
        	{
        		if(insertSearchResult == null)
        		{
        	    	StringBuilder insertStr = new StringBuilder("INSERT INTO ");
        	    	insertStr.append(GEONAMES_DB_TABLE);
        	    	insertStr.append(" (");	
        	    	insertStr.append(ID);    		
        	    	insertStr.append(",");

        	    	insertStr.append(NAME);    		
        	    	insertStr.append(",");

        	    	insertStr.append(LATITUDE);    		
        	    	insertStr.append(",");

        	    	insertStr.append(LONGITUDE);    		
        	    	insertStr.append(",");

        	    	insertStr.append(ALTITUDE);    		
        	    	insertStr.append(",");

        	    	insertStr.append(GEONAME_ID);    		
        	    	insertStr.append(",");

        	    	insertStr.append(STATE);    		
        	    	insertStr.append(",");

        	    	insertStr.append(COUNTY);    		
        	    	insertStr.append(",");
        	    	
        	    	insertStr.append(FEATURE_NAME);    		
        	    	
        	    	insertStr.append(")");
        	    	insertStr.append(" VALUES (?, ?, ?, ?, ?,?, ?, ?, ?);");

        	    	String insert = insertStr.toString();

        	    	insertSearchResult = db.compileStatement(insert);
        		}

        		int index = 1;
        		// Binding null to the INTEGER PRIMARY KEY column makes SQLite assign the next
        		// rowid, so _id is never taken from the result.
        		insertSearchResult.bindNull(index++);
        		insertSearchResult.bindString(index++, searchResult.getName());
        		insertSearchResult.bindDouble(index++, searchResult.getLatitude());
        		insertSearchResult.bindDouble(index++, searchResult.getLongitude());
        		insertSearchResult.bindLong(index++, searchResult.getAltitude());
        		insertSearchResult.bindLong(index++, searchResult.getGeonameid());
        		
        		// Country code, feature class and feature code fill the STATE, COUNTY and
        		// FEATURE_NAME columns in that order. A missing value is stored as SQL NULL rather
        		// than skipped, which keeps index in step with the nine placeholders.
        		if(searchResult.getCountryCode() != null)
        		{
        			insertSearchResult.bindString(index++, searchResult.getCountryCode());
        		}
        		else
        	    {
        			insertSearchResult.bindNull(index++);
        		}

        		if(searchResult.getFeatureClass() != null)
        		{
        			insertSearchResult.bindString(index++, searchResult.getFeatureClass());
        		}
        		else
        	    {
        			insertSearchResult.bindNull(index++);
        		}

        		if(searchResult.getFeatureCode() != null)
        		{
        			insertSearchResult.bindString(index++, searchResult.getFeatureCode());
        		}
        		else
        	    {
        			insertSearchResult.bindNull(index++);
        		}

        		
        		insertSearchResult.execute();
        		// Resets the bindings before the reused statement handles the next row.
        		insertSearchResult.clearBindings();
        	}

			db.setTransactionSuccessful();
		}
        finally
        {
        	db.endTransaction();
        }
    }

    public GeoNamesManager()
    {
    }

    public GeoNamesManager(Context ctx) 
    {
        openDataBase(ctx);
    }
 
    private final void openDataBase(Context ctx)
    {
		GeoNamesSQLiteOpenHelper geoNamesOpenHelper = new GeoNamesSQLiteOpenHelper(ctx, 
				GEONAMES_DB, null, GEONAMES_DB_VERSION);

        db = geoNamesOpenHelper.getWritableDatabase();
    }
    
    /**
     * Setting db to null makes a repeated close do nothing.
     */
    public final void close()
    {
        if(db != null)
        {
            db.close();
            db = null;
        }
    }
}
