package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.tasks.GpxImportTask;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

/**
 * 
 * TMT Specific Class: <BR/>
 * Implement trip database by using SQLite. <BR/>
 * 
 */
public class SQLiteTripManager extends TripManager
{

    private final TripSQLiteOpenHelper    openHelper;
    private SQLiteDatabase                db;
    private FileObserver                  gpxFileObserver;
    private Context context;


    
    public int insertUser(boolean mustIncludeServerid, User u){
        // A server id of -1 marks a user with no server record; such a user is never written and
        // -1 is returned.
        if(u.getServerId() == -1){ // Invalid user
            return -1;
        }

        ContentValues vals = new ContentValues(6);
        vals.put("server_id", u.getServerId());
        if(u.getName() != null){
            vals.put("name", u.getName());
        }else{
            vals.putNull("name");
        }
        if(u.getUserName() != null){
            vals.put("user_name", u.getUserName());
        }else{
            vals.putNull("user_name");
        }
        if(u.getEmail() != null){
            vals.put("email", u.getEmail());
        }else{
            vals.putNull("email");
        }
        if(u.getPhoneNumber() != null){
            vals.put("phone", u.getPhoneNumber());
        }else{
            vals.putNull("phone");
        }

        int insertedId;
        // Only with this flag is an existing row looked up by server_id and overwritten in place,
        // returning its local _id. Without it a new row is always attempted, even if the same
        // server id is already stored.
        if(mustIncludeServerid){
            int id = getUserIdByServerid(u.getServerId());
            if(id != -1){
                db.update("TRIP_DB_USER_TABLE", vals, "server_id = ?", new String[]{
                        Integer.toString(u.getServerId())
                });
                return id;
            }
        }
        // A null _id lets SQLite assign the row id, so a local id carried on the User object is
        // never reused.
        vals.putNull("_id");
        // With CONFLICT_IGNORE a row blocked by a constraint is skipped, not raised, and -1 comes
        // back. Callers must treat -1 as "not stored", the same value as the invalid-user case
        // above.
        insertedId = (int)db.insertWithOnConflict("TRIP_DB_USER_TABLE", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        return insertedId;
    }


    public boolean checkUserExistenceById(int id){
        boolean ret;
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE _id" +
                " = ?", new String[]{
                Integer.toString(id)
        });
        try{
            ret = (cursor.getCount() > 0);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return ret;
    }


    public int getUserIdByServerid(int serverID){
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE server_id = ?",
                new String[]{
                    Integer.toString(serverID)
                });
        try{
            if(cursor.moveToFirst()){
                return cursor.getInt(0);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return -1;
    }

    public int getTeamIdByServerid(int serverID){
        int ret = -1;
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB_TEAM_TABLE WHERE server_id = ?",
                new String[]{
                    Integer.toString(serverID)
                });
        try{
            if(cursor.moveToFirst()){
                ret = cursor.getInt(0);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return ret;
    }
    
    
    public Team getFullTeamById(int teamID){
        Team t = null;
        Cursor cursor = null;
        try{
            cursor = db
                    .rawQuery(
                            "SELECT t._id AS team_id, t.server_id as team_server_id, t.name as team_name, u.* FROM " +
                            "TRIP_DB_TEAM_TABLE AS t LEFT JOIN "+
                            "TRIP_DB_TEAM_USER_TABLE AS tu ON t._id = tu.team_id LEFT JOIN "+
                            "TRIP_DB_USER_TABLE AS u ON tu.user_id = u._id"+
                            " WHERE t._id = ?",new String[] {
                                Integer.toString(teamID)
                            });
            // move through rows
            if(cursor.moveToFirst()){
                t = new Team();
                t.setId(cursor.getInt(cursor.getColumnIndex("team_id")));
                t.setServerId(cursor.isNull(cursor.getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor.getColumnIndex("team_server_id")));
                t.setName(cursor.getString(cursor.getColumnIndex("team_name")));
                // The LEFT JOINs return one row per member, so the team columns repeat on each row
                // and are read only once. A failure reading one user's columns drops that user
                // alone.
                do{
                    try{
                        User u = new User();
                        u.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        u.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
                        u.setName(cursor.getString(cursor.getColumnIndex("name")));
                        u.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                        u.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        u.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone")));
                        t.addMember(u);
                    }catch(Exception e){
                    }
                } while(cursor.moveToNext());
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return t;
    }

    /**
     * Merges with the outTeam if send in. We merge records based on user-ids not the order of retrieval. if the user
     * is not in the DB while we merge we add the user to the team. If the user is in the DB while we merge we just
     * update the values that DB comes back with.
     * 
     * At the end we have to remove the invalid users from the team. The invalid users are the ones that have been
     * in the team and not in the DB anymore.
     */
    public Team getFullTeam(int teamID,Team outTeam){
        Team t = outTeam;
        Cursor cursor = null;
        try{
            cursor = db
                    .rawQuery(
                            "SELECT t._id AS team_id, t.server_id as team_server_id, t.name as team_name, u.* FROM " +
                            "TRIP_DB_TEAM_TABLE AS t LEFT JOIN "+
                            "TRIP_DB_TEAM_USER_TABLE AS tu ON t._id = tu.team_id LEFT JOIN "+
                            "TRIP_DB_USER_TABLE AS u ON tu.user_id = u._id"+
                            " WHERE t._id = ?",new String[] {
                                Integer.toString(teamID)
                            });
            // move through rows
            if(cursor.moveToFirst()){
                // A caller's Team object is reused so references held elsewhere stay current. A
                // new Team is built only when none was passed in. If the team id is not found, the
                // passed object is returned untouched and null stays null.
                if(t != null){
                    t.invalidateMembers();
                }else{
                    t = new Team();
                }
                t.setId(cursor.getInt(cursor.getColumnIndex("team_id")));
                // A null team server id is stored as -1, the same marker insertUser uses for "no
                // server record".
                t.setServerId(cursor.isNull(cursor.getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor.getColumnIndex("team_server_id")));
                t.setName(cursor.getString(cursor.getColumnIndex("team_name")));
                do{
                    try{
                        boolean update = false;
                        // We merge based on user-ids not the order of retrieval
                        int userID = cursor.getInt(cursor.getColumnIndex("_id"));
                        User u = t.findMember(userID);
                        if(u != null){
                            update = true;
                            u.markAsValid();
                        }else{
                            u = new User();
                            u.setId(userID);
                        }
                        u.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
                        u.setName(cursor.getString(cursor.getColumnIndex("name")));
                        u.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                        u.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        u.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone")));
                        if(!update){
                            t.addMember(u);
                        }
                    }catch(Exception e){
                    }
                } while(cursor.moveToNext());
                // remove the members that are invalid
                t.removeInvalidMembers();
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return t;
    }    

    
    /**
     * Returns the teams that the user with the given server id belongs to.
     * 
     * @return teams of the user.
     */
    public ArrayList<Team> getTeamsForUser(long userServerId) {
        ArrayList<Team> list = new ArrayList<Team>();
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT * FROM " +
                            "TRIP_DB_TEAM_TABLE"+
                                    " WHERE _id"
                                    + " IN (SELECT team_id"
                                    + " FROM TRIP_DB_TEAM_USER_TABLE"
                                    + " WHERE user_id = ?)",
                            new String[] {Integer.toString(getUserIdByServerid((int)userServerId))});
            // move through rows
            while (cursor.moveToNext()) {
                Team t = new Team();
                t.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                t.setServerId(cursor.isNull(cursor
                        .getColumnIndex("server_id")) ? -1 : cursor
                        .getInt(cursor.getColumnIndex("server_id")));
                t.setName(cursor.getString(cursor.getColumnIndex("name")));
                list.add(t);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * The folder is scanned synchronously before the import task starts and before watching
     * begins, so files already present are handled once at startup. The observer is created only
     * once per manager, so repeated calls do not stack watchers.
     */
    public void setupGpxImportScanner(){
        final File gpxFolder = Utils.Files.getGpxFolder();
        scanForGpx(gpxFolder);
        // Perform the import now as well.
        new GpxImportTask().execute();
        if(gpxFileObserver == null){
            // CREATE and MOVED_TO cover files written into the folder and files moved in. onEvent
            // runs on the observer's own thread, not the UI thread, and rescans the whole folder
            // rather than only the named file.
            gpxFileObserver = new FileObserver(gpxFolder.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO) {
                public void onEvent(int i, String s) {
                    scanForGpx(gpxFolder);
                    new GpxImportTask().execute();
                }
            };
            gpxFileObserver.startWatching();
        }
    }


    /**
     * Files are recognised by a case-insensitive ".gpx" suffix, so "a.GPX" is included.
     */
    public void scanForGpx(File pathOfRetrievedGpxFiles){
        File [] files = pathOfRetrievedGpxFiles.listFiles(new FilenameFilter(){
            public boolean accept(File dir, String filename){
                return filename.toLowerCase().endsWith(".gpx");
            }
        });

        // listFiles returns null when the folder is missing or unreadable, and an empty scan is
        // then a no-op.
        if(files == null){
            return;
        }
        for (File f: files){
            // Duplicates are detected by content checksum, not by path. A renamed or copied file
            // with the same bytes is skipped, while an edited file at the same path is imported
            // again.
            if(hasBeenImported(f)){
                continue; // skip this file
            }

            FileInputStream fis = null;
            try{
                fis = new FileInputStream(f);
                Trip t = Trip.fromGPX(context, fis);
                // The import record is written only after the trip is saved. A file that fails to
                // parse or save is never recorded, so it is retried on every later scan. One bad
                // file does not stop the rest of the loop.
                saveTrip(t);
                insertToImportedTripsTable(f, t.getId());
                WelvavexBaseApplication.getInstance().toast(context.getString(R.string.gpx_imported_msg, f.getName()), Toast.LENGTH_LONG);
            }catch (Exception e)
            {
                e.printStackTrace();
                WelvavexBaseApplication.getInstance().toast(context.getString(R.string.error_import_gpx_msg, f.getName()), Toast.LENGTH_SHORT);
            }finally
            {
                if(fis != null){
                    try{
                        fis.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * The row links the file's path and checksum to the saved trip id. If the checksum cannot be
     * computed, nothing is inserted, and the file will be imported again next time.
     */
    public void insertToImportedTripsTable(File f, int tripID){
        ContentValues values = new ContentValues();
        values.put("path", f.getAbsolutePath());
        try
        {
            byte[] md5 = Utils.getMD5Checksum(f);
            values.put("md5", new String(md5));
            values.put("trip_id", tripID);
            db.insert("TRIP_DB_IMPORT_TRIP_TABLE", null, values);
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Any failure to read or hash the file answers false, so the file is treated as new and an
     * import is attempted.
     */
    public boolean hasBeenImported(File f){
        try
        {
            byte[] md5 = Utils.getMD5Checksum(f);
            boolean itDoes;
            Cursor cursor = db.rawQuery("SELECT * FROM TRIP_DB_IMPORT_TRIP_TABLE WHERE md5 = ?", new String[] {
                new String(md5)
            });
            try
            {
                itDoes = cursor.getCount() > 0;
            }finally
            {
                if(cursor != null){
                    cursor.close();
                }
            }
            return itDoes;

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

   
    /**
     * The result array is sized from the cursor's row count before iteration; an empty table gives
     * a zero-length array. When closeDBBeforeIteratingRecords is set, the passed database is
     * closed before the rows are read. When leaveCursorOpen is set, the cursor is not closed here
     * and the caller gets no reference to it.
     */
    private int[] getAllTripIds(SQLiteDatabase sd,
            boolean closeDBBeforeIteratingRecords,
            boolean leaveCursorOpen)
    {
        String queryString = "SELECT _id FROM TRIP_DB4_TRIP_TABLE";
        Cursor cursor = null;
        int [] tripIds = null;
        try {
            cursor = sd.rawQuery(queryString, null);
            tripIds = new int[cursor.getCount()];
            int idx = 0;
            if(closeDBBeforeIteratingRecords) sd.close();
            while(cursor.moveToNext())
            {
                tripIds[idx] = cursor.getInt(0);
                idx++;
            }
        } finally {
            if(cursor != null && !leaveCursorOpen){
                cursor.close();
            }
        }
        return tripIds;
    }
    
    /**
     * Picks one existing trip id at random; callers must handle the exception thrown when the trip
     * table is empty.
     */
    private int getRandomTripId() throws WelvavexException
    {
        int[] tripIds = getAllTripIds(db, false, false);
        if(tripIds.length <= 0)
        {
            throw new WelvavexException("No trip in DB!");
        }
        Random randomGenerator = new Random(System.currentTimeMillis());
        return tripIds[randomGenerator.nextInt(tripIds.length)];
    }

    /**
     * Each count is drawn below its maximum, so 10 allows 0 to 9 tracks. A maximum of 0 makes
     * Random.nextInt throw. Every position is the location manager's current fast fix, so all
     * points of a trip share a location.
     */
    private Trip generateBogusTrip(final int poiCountMax,final int trackCountMax,final int trackPointCountMax)
    {
        Random randomGenerator = new Random(System.currentTimeMillis());
        LocationManager lm = LocationManager.getActiveLocationManager();
        
        Trip newTrip = new Trip();
        newTrip.setActivity(new NavigationActivity(ResourceManager.getString("basicNavigation"),"img_icon_activity_basic_navigation", 26));
        
        int i;
        // The loop bound calls nextInt on each pass, so the number of iterations is not a single
        // draw from 0 to max-1.
        for(i = 0; i < randomGenerator.nextInt(trackCountMax); i++)
        {
            Track t = new Track();
            t.setName("Track" + i);
            for(int j = 0; j < randomGenerator.nextInt(trackPointCountMax); j++)
            {
                t.addPosition(new GpsPosition(lm.getFastFixPosition()), true);
            }
            newTrip.addTrackAndUpdateStats(t, false);
        }
        
        for(i = 0; i < randomGenerator.nextInt(poiCountMax); i++)
        {
            newTrip.addPoi(new GpsPosition(lm.getFastFixPosition()));
        }
        return newTrip;
    }
    
    /**
     * Stress run of saves, updates and reads from several threads at once against the shared
     * database. The seconds value is multiplied as an int, so 30 gives 30000 ms.
     */
    public void testDB(int duractionInSecs)
    {
        printTripsTable(null);
        final long duration = duractionInSecs * 1000;
        final long startTime = System.currentTimeMillis();
        
        Log.i("testtripdb", "*********** Test begins... ***********");
        
        Log.i("testtripdb", "isDatabaseIntegrityOk: " + db.isDatabaseIntegrityOk());
        Log.i("testtripdb", "isWriteAheadLoggingEnabled: " + db.isWriteAheadLoggingEnabled());
        Log.i("testtripdb", "isOpen: " + db.isOpen());
        Log.i("testtripdb", "isReadOnly: " + db.isReadOnly());
        
        Log.i("testtripdb", "Start testing use of 2 DB objects...");
        
        Log.i("testtripdb", 
              "Creating 1st DB object...");
        // Both handles come from the same helper, which tests inserting and reading through two
        // references obtained separately.
        SQLiteDatabase db1 = openHelper.getWritableDatabase();
        
        ContentValues valuesDb1 = new ContentValues();
        valuesDb1.put("name", "TripInsertedUsingDB1");
        Log.i("testtripdb", 
                "Inserting data into 1st DB object...");
        db1.insert("TRIP_DB4_TRIP_TABLE", null, valuesDb1);
        
        Log.i("testtripdb", 
                "Reading data from 1st DB object...");
        getAllTripIds(db1, false, false);

        
        Log.i("testtripdb", 
                "Creating 2nd DB object...");
        SQLiteDatabase db2 = openHelper.getWritableDatabase();
        
        ContentValues valuesDb2 = new ContentValues();
        valuesDb2.put("name", "TripInsertedUsingDB2");
        Log.i("testtripdb", 
        		"Inserting data into 2nd DB object...");
        db2.insert("TRIP_DB4_TRIP_TABLE", null, valuesDb2);
        
        Log.i("testtripdb", 
                "Reading data from 2nd DB object...");
        getAllTripIds(db2, false, false);
        
        Log.i("testtripdb", "**Start testing concurrent Inserts & Updates & Reads...");
        Log.i("testtripdb", "Start Insert thread 1...");
        new Thread() {
            public void run()
            {
                // Every worker stops at the same shared deadline, measured from startTime. A loop
                // iteration already in progress still finishes, so workers may outlive the
                // method's return.
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	Trip newTrip = generateBogusTrip(50, 10, 2000);
                	saveTrip(newTrip);
                }
                Log.i("testtripdb", 
                        "Insert thread 1 stops.");
            }
        }.start();
        
        Log.i("testtripdb", 
                "Start Read thread 1...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
					try {
						retrieveTrip(null, getRandomTripId(), false, true);
					} catch (WelvavexException e) {
						// DB is empty
						e.printStackTrace();
					}
                }
                Log.i("testtripdb", 
                        "Read thread 1 stops.");
            }
        }.start();
        
        Trip retrievedTrip = null;
        // This spins without pausing until some trip can be read. On an empty table it waits for
        // insert thread 1 to store the first trip.
        while(retrievedTrip == null)
        {
        	try {
        		// Simply get a trip
            	retrievedTrip = retrieveTrip(null, getRandomTripId(), false, true);
				
			} catch (WelvavexException e) {
				// DB is empty
			}
        }
        // Copied to a final local so the anonymous threads below can capture it. Update threads 1
        // and 2 and read thread 2 all act on this one trip object at the same time.
        final Trip tripFromDB = retrievedTrip;
        Log.i("testtripdb", 
                "Retrieved trip with " + tripFromDB.getPoints().size() + " POIs and " + tripFromDB.getTracks().size() + " tracks");
        
        Log.i("testtripdb", "Start Insert thread 2...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	Trip newTrip = generateBogusTrip(100, 10, 3000);
                	saveTrip(newTrip);
                }
                Log.i("testtripdb", 
                        "Insert thread 2 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Update thread 1...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	updateTrip(tripFromDB, false);
                }
                Log.i("testtripdb", 
                        "Update thread 1 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Read thread 2...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
            		retrieveTrip(tripFromDB, tripFromDB.getId(), false, true);
                }
                Log.i("testtripdb", 
                        "Read thread 2 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Update thread 2...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
                	updateTrip(tripFromDB, false);
                }
                Log.i("testtripdb", 
                        "Update thread 2 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Read thread 3...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
					try {
						retrieveTrip(null, getRandomTripId(), false, true);
					} catch (WelvavexException e) {
						// DB is empty
						e.printStackTrace();
					}
                }
                Log.i("testtripdb", 
                        "Read thread 3 stops.");
            }
        }.start();
        Log.i("testtripdb", "Start Read thread 4...");
        new Thread() {
            public void run()
            {
                while((System.currentTimeMillis() - startTime) < duration)
                {
            		retrieveTrip(null, tripFromDB.getId(), false, true);
                }
                Log.i("testtripdb", 
                        "Read thread 4 stops.");
            }
        }.start();
        Log.i("testtripdb", "Perform Inserts, Updates, and Reads in the main thread");
        // The main thread runs the same mix of operations until the deadline. An empty table only
        // skips the rest of that iteration.
        while((System.currentTimeMillis() - startTime) < duration)
        {
			try {
				Trip newTrip = generateBogusTrip(50, 10, 2000);
				saveTrip(newTrip);
				
				retrieveTrip(null, getRandomTripId(), false, true);
				
				updateTrip(tripFromDB, false);
				
				retrieveTrip(null, tripFromDB.getId(), false, true);
			} catch (WelvavexException e) {
				// DB is empty
				e.printStackTrace();
			}
        }
        
        Log.i("testtripdb", "************ Test ends **************");
    }
}
