/*
 * Creates and migrates the app's local SQLite trip database: trips with their tracks, track
 * points, POIs, thumbnails, weather, routes and route points, plus search-result, pagination,
 * team/user and pending-import tables. Android's SQLiteOpenHelper calls onCreate for a new file,
 * which builds every table directly, or onUpgrade for an older file, which applies numbered steps
 * cumulatively in ascending order from the stored version. onOpen then turns on foreign key
 * enforcement so the ON DELETE CASCADE clauses take effect. The stored Context supplies the
 * package name, application class name and string arrays that a few upgrade steps depend on.
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;

/**
 * Implements the SQLiteOpenHelper.
 *
 */
public class TripSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Kept for the upgrade steps, which read the package name, the application class name and the
     * animal resource arrays from it; table creation does not use it.
     */
    private Context myContext;

    /**
     * Passes name, factory and version straight to SQLiteOpenHelper; the version given here
     * becomes newVersion in onUpgrade and decides whether onCreate or onUpgrade runs.
     */
    public TripSQLiteOpenHelper(
        final Context context, final String name,
        final SQLiteDatabase.CursorFactory factory, final int version) {

        super(context, name, factory, version);

        myContext = context;
    }

    /**
     * Runs only when the database has no schema yet, and no upgrade steps follow it, so each
     * create method must already hold every column that onUpgrade would add; a column added by a
     * new upgrade step must also go into the matching create method or fresh installs will lack
     * it.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {

        createTripTable(db);
        createWeatherTable(db);
        createTrackTable(db);
        createTrackPointTable(db);
        createPOITable(db);
        createThumbnailTable(db);
        createTemporaryTripSearchResultTable(db);
        createPaginationTables(db);
        createRouteTable(db);
        createRoutePointTable(db);
        createTeamProjectTables(db);
        createImportTripTable(db);
    }

    /**
     * Each block runs when the stored version is older than its number, so a database several
     * versions behind passes through every later block in order; for example oldVersion 20 runs
     * the steps for 21, 22 and 23. Blocks without try/catch let an exception propagate and stop
     * the upgrade, while wrapped blocks only print the error and continue.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.debugWrite("TSOH:: onUpgrade: old=" + oldVersion + ", new=" + newVersion);

        // Existing points get order_in_track equal to their row id, so their insertion order
        // becomes their track order; the UPDATE must follow the ALTER because the column only
        // exists afterwards.
        if (oldVersion < 5) {
            // Add an 'order_in_track' column to the trackpoint table and initialize it to _id.
            db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN order_in_track INTEGER DEFAULT 0;");
            db.execSQL("UPDATE TRIP_DB4_TRACKPOINT_TABLE SET order_in_track = _id");
        }

        if (oldVersion < 6) {
            // Add 'has_media' and 'poi_type' columns to the POI table; POIs with a file name have media.
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN has_media INTEGER DEFAULT 0;");
            // Only POIs that already name a file get has_media = 1; the rest keep the column
            // default of 0.
            db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET has_media = 1 WHERE file_name IS NOT NULL;");

            // Every existing POI receives poi_type 1 through the column default.
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN poi_type INTEGER DEFAULT 1;");
            // The subtype defaults to -1
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN subtype INTEGER DEFAULT -1;");

            // Create the thumbnail table
            db.execSQL("CREATE TABLE TRIP_DB_THUMBNAIL_TABLE (_id INTEGER PRIMARY KEY, poi_id INTEGER, width INTEGER, height INTEGER, thumbnail BLOB, FOREIGN KEY(poi_id) REFERENCES TRIP_DB4_POI_TABLE(_id) ON DELETE CASCADE);");
        }

        // Uses the same create method as onCreate, so upgraded and fresh databases get the same
        // weather table.
        if (oldVersion < 7) {
            // Create the weather table.
            createWeatherTable(db);
        }

        // The markings here chain: trips are marked first, tracks and POIs are then marked by
        // looking up their trip's flags, and the media marking at the end reads the POI
        // dirty_flags just set, so reordering these statements would leave rows unmarked.
        if (oldVersion < 8) {
            /*
             * Add the dirty flags to trips and mark every trip without flag 0 as fully dirty.
             */
            db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
            // SQLite's & binds tighter than =, so the test is (flags & getFlag(0)) = 0; trips
            // without that bit get dirty_flags 2147483647, which is Integer.MAX_VALUE with all 31
            // low bits set, marking every dirty category at once.
            db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = 2147483647 WHERE flags & "
                    + SQLiteTripManager.getFlag(0) + " = 0;");

            /*
             * Track deletes, server ids and dirty flags for tracks.
             */
            db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN to_delete INTEGER DEFAULT 0;");
            // Existing tracks get server_id -1, the same value the version 9 delete step tests
            // with server_id != -1.
            db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN server_id INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
            // Tracks of the dirty trips are marked as fully dirty
            db.execSQL("UPDATE TRIP_DB4_TRACK_TABLE SET dirty_flags = 2147483647 WHERE trip_id IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE flags & "
                    + SQLiteTripManager.getFlag(0) + " = 0);");

            /*
             * Introduce the dirty flags for POIs
             */
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN to_delete INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
            // POIs of the dirty trips are marked as fully dirty
            db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET dirty_flags = 2147483647 WHERE trip_id IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE flags & "
                    + SQLiteTripManager.getFlag(0) + " = 0);");
            // The media of a POI is marked as fully dirty only if the POI itself is dirty
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN dirty_flags_media INTEGER DEFAULT 0;");
            // Depends on the POI update just above: only POIs whose dirty_flags became nonzero get
            // their media fully marked.
            db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET dirty_flags_media = 2147483647 WHERE dirty_flags != 0;");
        }

        // Removes trips that have the getFlag(0) bit set, a server id other than -1, and no
        // nonzero dirty flags on the trip, any of its tracks, or any of its POIs or POI media; a
        // trip with one dirty track, for example, is kept. This relies on the dirty columns added
        // by the version 8 step.
        if (oldVersion < 9) {
            /*
             * Delete trips with flag 0 that have a server id and no dirty data in the trip, its tracks or its POIs.
             */
            db.execSQL("DELETE FROM TRIP_DB4_TRIP_TABLE WHERE flags & " + SQLiteTripManager.getFlag(0) + " = "
                    + SQLiteTripManager.getFlag(0)
                    + " AND server_id != -1 AND dirty_flags = 0 AND _id NOT IN (SELECT trk.trip_id FROM TRIP_DB4_TRACK_TABLE AS trk WHERE trk.dirty_flags != 0) AND _id NOT IN (SELECT p.trip_id FROM TRIP_DB4_POI_TABLE AS p WHERE p.dirty_flags != 0 OR p.dirty_flags_media != 0)");

            /*
             * Add the column to track the revision numbers.
             */
            db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN revision_num INTEGER DEFAULT 0;");

            /*
             * Create the temporary trip search result table.
             */
            createTemporaryTripSearchResultTable(db);
        }

        // The animal migration, including the extra marking for one application class, runs inside
        // one transaction, so it commits only if setTransactionSuccessful is reached and otherwise
        // rolls back every row change made here.
        if (oldVersion < 10) {
            // Add the animal name column to the table
            db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN animal_name VARCHAR;");

            Cursor c = null;
            db.beginTransaction();
            try {
                // SQLite's LIKE ignores ASCII case by default, so summaries starting with
                // "animal:" also match; either way the prefix is seven characters long, which the
                // substring below removes.
                c = db.rawQuery("SELECT _id,summary FROM TRIP_DB4_TRIP_TABLE WHERE summary LIKE 'Animal:%'", null);

                while (c.moveToNext()) {
                    int trip_id = c.getInt(0);
                    // Strip the "Animal:" prefix and everything from the last ':' on
                    String extractedAnimalName = c.getString(1).substring(7);
                    // Example: a summary "Animal:Elk:Bull" becomes "Elk:Bull" after dropping seven
                    // characters, and cutting at the last ':' leaves "Elk"; a summary "Animal:Elk"
                    // has no further colon and stays "Elk".
                    int lastColon = extractedAnimalName.lastIndexOf(':');
                    if (lastColon >= 0) {
                        extractedAnimalName = extractedAnimalName.substring(0, lastColon);
                    }
                    // A name that matches no entry in the resource arrays is stored as the first
                    // enum entry.
                    String extractedAnimalEnum = getAnimalEnumFromName(extractedAnimalName);

                    // Move the animal into its own column and clear the summary
                    ContentValues values = new ContentValues(2);
                    values.put("animal_name", extractedAnimalEnum);
                    // Clearing summary leaves the animal stored only in animal_name.
                    values.putNull("summary");
                    db.update("TRIP_DB4_TRIP_TABLE", values,
                              "_id = " + trip_id,
                              null);
                }

                // Runs only when the application's class name equals one fixed class name,
                // ignoring case; besides marking tracks and POIs, it marks every trip fully dirty
                // and clears the getFlag(11) bit with AND NOT.
                if (myContext.getApplicationInfo().className.equalsIgnoreCase("com.welvavex.outdoors.cabelas.CabelasApplication")) {
                    // Set the dirty flags of every track and POI
                    ContentValues values = new ContentValues(1);
                    // Integer.MAX_VALUE is the same value as the 2147483647 literal used
                    // elsewhere, so tracks and POIs are marked fully dirty just like the trips
                    // below.
                    values.put("dirty_flags", Integer.valueOf(Integer.MAX_VALUE));
                    db.update("TRIP_DB4_TRACK_TABLE", values, null, null);
                    db.update("TRIP_DB4_POI_TABLE", values, null, null);
                    // Set every trip as fully dirty and clear flag 11
                    db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = 2147483647, flags = flags & ~"
                            + SQLiteTripManager.getFlag(11));
                }

                // Without this call endTransaction rolls back, so an exception in the loop or the
                // marking discards all changes of this step.
                db.setTransactionSuccessful();

            } finally {
                // endTransaction runs before the cursor is closed; c is still null when rawQuery
                // itself threw, which the null check allows for.
                db.endTransaction();

                if (c != null) {
                    c.close();
                }
            }
        }

        // product_id has no default, so existing trips read NULL.
        if (oldVersion < 11) {
            // Add the product ID column to the table
            db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN product_id INTEGER;");
        }

        // A database older than 11 has just had product_id added by the previous block, so this
        // ALTER fails with a duplicate column error; the catch keeps that from stopping the flags
        // column below, which sits in its own try for the same reason.
        if (oldVersion < 12) {
            try {
                // Add the product ID column to the table
                db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN product_id INTEGER;");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Add the POI Flags column to the table
                db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN flags INTEGER DEFAULT 0;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A failure while creating the pagination tables, such as one already existing, is printed
        // and the upgrade goes on to later steps.
        if (oldVersion < 13) {
            try {
                // Create the pagination tables
                createPaginationTables(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 14) {

            try {
                // No default is given, so existing tracks get NULL for last_sync_index.
                db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN last_sync_index INTEGER;");
                Debug.debugWrite("TNP -- Modified Track table to contain last sync index");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Not wrapped in a try, so an error here, such as the route table already existing, stops
        // the upgrade.
        if (oldVersion < 15) {
            // Create the route tables
            createRouteTable(db);
            createRoutePointTable(db);
        }

        // The ALTER and the timestamp update share one try, so if the ALTER fails the update is
        // skipped as well.
        if (oldVersion < 17) {
            try {
                // Add the update timestamp column to the table
                db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN update_timestamp INTEGER;");

                // Set the update timestamp of all trips to now
                ContentValues values = new ContentValues(1);
                // Every existing trip gets the same value, the wall-clock time in milliseconds at
                // the moment of upgrade.
                values.put("update_timestamp", Long.valueOf(System.currentTimeMillis()));
                db.update("TRIP_DB4_TRIP_TABLE", values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 18) {
            try {
                // Existing trips get team_server_id -1; if this ALTER throws, the team tables are
                // not created because they share the try.
                db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN team_server_id INTEGER DEFAULT -1;");
                createTeamProjectTables(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 19) {
            try {
                // guid_string has no default, so existing tracks hold NULL.
                db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN guid_string VARCHAR;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Order matters: the flags update reads the getFlag(3) bit of dirty_flags before the last
        // statement clears it, so swapping them would set getFlag(16) on no trip.
        if (oldVersion < 20) {
            // In the TNP app, set flag 16 on all trips whose dirty flags contain flag 3
            if (isTNPApp()) {
                // & binds tighter than != in SQLite, so the test is (getFlag(3) & dirty_flags) !=
                // 0.
                db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET flags = flags | " + SQLiteTripManager.getFlag(16) + " WHERE "
                        + SQLiteTripManager.getFlag(3) + " & dirty_flags != 0;");
            // Otherwise just clear the flag
            } else {
                db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET flags = flags & ~" + SQLiteTripManager.getFlag(16) + ";");
            }
            // Clear dirty flag 3 on all trips.
            db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = dirty_flags & ~" + SQLiteTripManager.getFlag(3)
                    + ";");
        }

        // Each table's pair of ALTERs has its own try, so a failure on one table does not skip the
        // others, though within a pair a failing first ALTER skips the second.
        if (oldVersion < 21) {
            try {
                // Add mode and accuracy to the track point table
                db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN mode INTEGER;");
                db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN accuracy REAL;");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Add mode and accuracy to the route point table
                db.execSQL("ALTER TABLE TRIP_DB_ROUTEPOINT_TABLE ADD COLUMN mode INTEGER;");
                db.execSQL("ALTER TABLE TRIP_DB_ROUTEPOINT_TABLE ADD COLUMN accuracy REAL;");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Add mode and accuracy to the POI table
                db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN mode INTEGER;");
                db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN accuracy REAL;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Neither statement here is wrapped, so a failure stops the upgrade.
        if (oldVersion < 22) {
            /*
             * Add a table to store the trips that are pending to be imported, with the path and MD5 of each file.
             */
            createImportTripTable(db);

            // Add the guid string column to the POI table.
            db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN guid_string VARCHAR;");
        }

        // Example: a track point altitude of 152 becomes 1520; the WHERE clause leaves NULL
        // altitudes as NULL.
        if (oldVersion < 23) {
            /*
             * Multiply all existing altitudes by 10 so they are in decimeters.
             *
             * This is for all altitude values (POIs, tracks and routes).
             */

            db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET altitude = altitude * 10 WHERE altitude IS NOT NULL;");

            db.execSQL("UPDATE TRIP_DB4_TRACKPOINT_TABLE SET altitude = altitude * 10 WHERE altitude IS NOT NULL;");

            db.execSQL("UPDATE TRIP_DB_ROUTEPOINT_TABLE SET altitude = altitude * 10 WHERE altitude IS NOT NULL;");
        }
    }

    /**
     * Compares the lower-cased package name with one fixed package name; the version 20 step
     * branches on the result.
     */
    private boolean isTNPApp() {
        return "com.welvavex.outdoors.tnm.android".equals(myContext.getPackageName().toLowerCase());
    }

    /**
     * Looks up the name in animal_type_strings and returns the entry at the same index in
     * animal_type_enum, so the two resource arrays must be parallel. A null or empty name, or one
     * with no exact case-sensitive match, returns the first enum entry; a name matching index 2
     * returns the enum at index 2, and the first match wins if names repeat.
     */
    private String getAnimalEnumFromName(String animal) {
        CharSequence[] animalNames = myContext.getResources().getTextArray(R.array.animal_type_strings);
        CharSequence[] animalEnums = myContext.getResources().getTextArray(R.array.animal_type_enum);

        // The default is taken before the null check, so every path that finds no match falls back
        // to it.
        String animalEnum = (String)animalEnums[0];
        if (animal == null || animal.length() == 0)
            return animalEnum;

        for (int i = 0; i < animalNames.length; i++) {
            if (animalNames[i].equals(animal)) {
                animalEnum = (String)animalEnums[i];
                break;
            }
        }
        return animalEnum;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()){
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Trip columns added by upgrade steps, such as dirty_flags, animal_name and team_server_id,
     * appear here with no declared defaults, so rows inserted without those values hold NULL.
     */
    private final void createTripTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TRIP_DB4_TRIP_TABLE (_id INTEGER PRIMARY KEY, flags INTEGER, server_id INTEGER, owner_id INTEGER, timestamp INTEGER, name VARCHAR, summary VARCHAR, activity INTEGER, total_distance REAL, total_time INTEGER, resting_time INTEGER, unaccounted_time INTEGER, elevation_gain INTEGER, elevation_loss INTEGER, calories INTEGER, trail_head VARCHAR, desc VARCHAR, trail_head_lat REAL, trail_head_long REAL, active_distance REAL, dirty_flags INTEGER, revision_num INTEGER, animal_name VARCHAR, product_id INTEGER, update_timestamp INTEGER, team_server_id INTEGER );");
    }

    /**
     * Each track belongs to a trip through trip_id and is deleted with that trip while foreign
     * keys are on.
     */
    private final void createTrackTable(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE TRIP_DB4_TRACK_TABLE (_id INTEGER PRIMARY KEY, trip_id INTEGER, name VARCHAR, desc VARCHAR, distance REAL, total_time INTEGER, calories INTEGER, resting_time INTEGER, unaccounted_time INTEGER, active_distance REAL, point_deduction_applied INTEGER, to_delete INTEGER, server_id INTEGER, dirty_flags INTEGER, last_sync_index INTEGER, type INTEGER, guid_string VARCHAR, FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * Points cascade from their track, and through it from the trip, so deleting a trip removes
     * its tracks and all their points.
     */
    private final void createTrackPointTable(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE TRIP_DB4_TRACKPOINT_TABLE (_id INTEGER PRIMARY KEY, track_id INTEGER, type INTEGER, timestamp INTEGER, latitude REAL, longitude REAL, altitude INTEGER, speed REAL, nav_action_id VARCHAR, nav_label VARCHAR, zoom_level INTEGER, order_in_track INTEGER, mode INTEGER, accuracy REAL, FOREIGN KEY(track_id) REFERENCES TRIP_DB4_TRACK_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * AUTOINCREMENT keeps SQLite from reusing ids of deleted routes; with UNIQUE ON CONFLICT
     * IGNORE, inserting a route whose server_id already exists is silently skipped instead of
     * raising an error, while rows with NULL server_id never conflict.
     */
    private final void createRouteTable(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE TRIP_DB_ROUTE_TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, dirty_flags INTEGER, to_delete INTEGER, name VARCHAR, desc VARCHAR, server_id INTEGER UNIQUE ON CONFLICT IGNORE, FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * Same id and server_id rules as routes; latitude and longitude are INTEGER columns here,
     * while track points and POIs store them as REAL.
     */
    private final void createRoutePointTable(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE TRIP_DB_ROUTEPOINT_TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, route_id INTEGER, server_id INTEGER UNIQUE ON CONFLICT IGNORE, dirty_flags INTEGER, to_delete INTEGER, timestamp INTEGER, latitude INTEGER, longitude INTEGER, altitude INTEGER, name VARCHAR, desc VARCHAR, mode INTEGER, accuracy REAL, FOREIGN KEY(route_id) REFERENCES TRIP_DB_ROUTE_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * POIs cascade from their trip, and each POI's thumbnails cascade from it in turn.
     */
    private final void createPOITable(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE TRIP_DB4_POI_TABLE (_id INTEGER PRIMARY KEY, trip_id INTEGER, server_id INTEGER, timestamp INTEGER, latitude REAL, longitude REAL, altitude INTEGER, order_in_trip INTEGER, name VARCHAR, desc VARCHAR, server_media_id INTEGER, author VARCHAR, type VARCHAR, content_type VARCHAR, copyright VARCHAR, file_name VARCHAR, size INTEGER, youtube_id VARCHAR, has_media INTEGER, poi_type INTEGER, subtype INTEGER, to_delete INTEGER, dirty_flags INTEGER, dirty_flags_media INTEGER, flags INTEGER, mode INTEGER, accuracy REAL, guid_string VARCHAR, FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * Same statement as in the version 6 upgrade step, so both paths give the same thumbnail
     * schema.
     */
    private final void createThumbnailTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TRIP_DB_THUMBNAIL_TABLE (_id INTEGER PRIMARY KEY, poi_id INTEGER, width INTEGER, height INTEGER, thumbnail BLOB, FOREIGN KEY(poi_id) REFERENCES TRIP_DB4_POI_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * Weather rows hang off a trip and are deleted with it.
     */
    private final void createWeatherTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TRIP_DB4_WEATHER_TABLE (_id INTEGER PRIMARY KEY, trip_id INTEGER, latitude REAL, longitude REAL, conditionId INTEGER, dewPoint REAL, heatIndex REAL, humidity REAL, temperature REAL, windChill REAL, windDirection VARCHAR, windSpeed REAL, FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * Has no foreign keys or dirty or sync columns, so its rows do not depend on the trip table.
     */
    private final void createTemporaryTripSearchResultTable(final SQLiteDatabase db) {
        // Holds the trip table columns up to active_distance
        db.execSQL("CREATE TABLE TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE (_id INTEGER PRIMARY KEY, flags INTEGER, server_id INTEGER, owner_id INTEGER, timestamp INTEGER, name VARCHAR, summary VARCHAR, activity INTEGER, total_distance REAL, total_time INTEGER, resting_time INTEGER, unaccounted_time INTEGER, elevation_gain INTEGER, elevation_loss INTEGER, calories INTEGER, trail_head VARCHAR, desc VARCHAR, trail_head_lat REAL, trail_head_long REAL, active_distance REAL );");
    }

    /**
     * Each pending import row records a file path and MD5, and is removed with its trip when
     * trip_id points at a trip that is deleted.
     */
    private void createImportTripTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TRIP_DB_IMPORT_TRIP_TABLE (_id INTEGER PRIMARY KEY, path VARCHAR, md5 VARCHAR, trip_id INTEGER, FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
    }

    /**
     * The three tables share one column layout, so a column change must be applied to all three.
     */
    private final void createPaginationTables(final SQLiteDatabase db) {
        // Create the TRIP_DB_PAGINATION_RECENT_TABLE table
        db.execSQL("CREATE TABLE TRIP_DB_PAGINATION_RECENT_TABLE (_id INTEGER PRIMARY KEY, pagi_iap_prod_id INTEGER, pagi_iap_prod_type VARCHAR, pagi_iap_prod_sku VARCHAR, pagi_iap_usd_price REAL, pagi_iap_name VARCHAR, pagi_iap_description VARCHAR, pagi_iap_media_id INTEGER, pagi_iap_tag1 VARCHAR, pagi_iap_tag2 VARCHAR, pagi_iap_tag3 VARCHAR, pagi_iatp_count INTEGER, pagi_iatp_trip_name VARCHAR, pagi_iatp_trip_difficulty INTEGER, pagi_iatp_trip_distance REAL );");

        // Create the TRIP_DB_PAGINATION_POPULAR_TABLE
        db.execSQL("CREATE TABLE TRIP_DB_PAGINATION_POPULAR_TABLE (_id INTEGER PRIMARY KEY, pagi_iap_prod_id INTEGER, pagi_iap_prod_type VARCHAR, pagi_iap_prod_sku VARCHAR, pagi_iap_usd_price REAL, pagi_iap_name VARCHAR, pagi_iap_description VARCHAR, pagi_iap_media_id INTEGER, pagi_iap_tag1 VARCHAR, pagi_iap_tag2 VARCHAR, pagi_iap_tag3 VARCHAR, pagi_iatp_count INTEGER, pagi_iatp_trip_name VARCHAR, pagi_iatp_trip_difficulty INTEGER, pagi_iatp_trip_distance REAL );");

        // Create the TRIP_DB_TRIP_PACKAGE_TABLE
        db.execSQL("CREATE TABLE TRIP_DB_TRIP_PACKAGE_TABLE (_id INTEGER PRIMARY KEY, pagi_iap_prod_id INTEGER, pagi_iap_prod_type VARCHAR, pagi_iap_prod_sku VARCHAR, pagi_iap_usd_price REAL, pagi_iap_name VARCHAR, pagi_iap_description VARCHAR, pagi_iap_media_id INTEGER, pagi_iap_tag1 VARCHAR, pagi_iap_tag2 VARCHAR, pagi_iap_tag3 VARCHAR, pagi_iatp_count INTEGER, pagi_iatp_trip_name VARCHAR, pagi_iatp_trip_difficulty INTEGER, pagi_iatp_trip_distance REAL );");
    }

    /**
     * TRIP_DB_TEAM_USER_TABLE names TRIP_DB_USER_TABLE before that table exists; SQLite resolves
     * foreign key targets only when they are enforced, so this creation order works. The composite
     * primary key allows each team and user pair once, and deleting either side removes the pair.
     */
    private final void createTeamProjectTables(final SQLiteDatabase db) {
        // Create the table to hold teams.
        db.execSQL("CREATE TABLE TRIP_DB_TEAM_TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER UNIQUE, name VARCHAR );");

        // Create the table to associate teams with the users that belong in those teams.
        db.execSQL("CREATE TABLE TRIP_DB_TEAM_USER_TABLE (team_id INTEGER REFERENCES TRIP_DB_TEAM_TABLE(_id) ON DELETE CASCADE, user_id INTEGER REFERENCES TRIP_DB_USER_TABLE(_id) ON DELETE CASCADE, PRIMARY KEY (team_id,user_id));");

        // Create the table to hold users.
        db.execSQL("CREATE TABLE TRIP_DB_USER_TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER UNIQUE, name VARCHAR, user_name VARCHAR, email VARCHAR, phone VARCHAR );");
    }
}
