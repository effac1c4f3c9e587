/*
 * Keeps user profiles, workout programs and each program's ordered triggers in a local SQLite
 * database opened through UserProfileSQLiteOpenHelper. The current user comes from
 * ConfigurationManager.userId, which is stored in the server_id column. Program rows instead
 * reference the user row's own _id. Inserting a user seeds four predefined programs. Saving a
 * program either inserts it with its triggers or rewrites its name and triggers, each inside one
 * transaction. Insert statements are compiled lazily and reused, so calls depend on db staying
 * open until close().
 */
package com.welvavex.mobile.android.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ProgramWorkout;

import java.util.Vector;

public class SQLiteUserProfileManager extends UserProfileManager {

	private SQLiteDatabase db;
	/**
	 * Database and table names
	 */
	public static final String USER_PROFILE_DB = "USER_PROFILE_DB4",
	USER_PROFILE_DB_USER_PROFILE_TABLE = USER_PROFILE_DB+"_USER_PROFILE_TABLE",
	USER_PROFILE_DB_PROGRAM_TABLE = "USER_PROFILE_DB_PROGRAM_TABLE",
	USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE = "USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE";
	
	/**
	 * Database Version
	 */
	public static final int USER_DB_VERSION = 5;
	
	/**
	 * Column Names 
	 */
	public static final String ID = "_id",
	//Shared columns at user_profiles and programs tables
	USER_ID = "user_id",
	//columns at USER_PROFILE_DB_USER_PROFILE_TABLE
	USERNAME = "username",
	SYNCHRONIZED_DATE = "synced_date",
	SERVER_ID = "server_id",
	//columns at USER_PROFILE_DB_PROGRAM_TABLE
	PROGRAM_NAME = "name",
	//columns at USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE
	PROGRAM_ID = "program_id",
	TRIGGER_ORDER = "trigger_order",
	TRIGGER_TYPE = "trigger_type",
	TRIGGER_VALUE = "trigger_value";
		
	/**
	 * Each statement is compiled on first use and reused afterwards. Bindings are cleared after
	 * every insert so no value carries into the next row.
	 */
	private SQLiteStatement insertUserRecord, insertProgram, insertTrigger;
	
	public SQLiteUserProfileManager (Context context) {
		openDataBase(context);
	}
	
	/**
	 * Picks insert or update by whether a row already holds the configured user id as server_id.
	 * The update path writes only the synced date, not the username.
	 */
	public void saveUserInfo(String username, int synced_date) {
		if(!exists(ConfigurationManager.userId.get())) {
			insertUserInfo(username, synced_date);
		}
		else {
			updateUserInfo(username, synced_date);
		}
	}
	/**
	 * Creates the current user with a synced date of -1 only when absent, which also seeds the
	 * default programs. An existing user is left untouched.
	 */
	public void ensureUser(String username) {
		if(!exists(ConfigurationManager.userId.get())) {
			insertUserInfo(username, -1);
		}
	}
	/**
	 * Returns -1 when no row has this server id. If several rows match, the first row the cursor
	 * returns is used.
	 */
	public int getSyncedDate(long server_id) {
		int syncedDate = -1;
		String SynchronizedDateSQL = "SELECT " + SYNCHRONIZED_DATE + 
							  	   " FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE +
								   " WHERE " + SERVER_ID + " = '" + server_id + "'";
		Cursor c = db.rawQuery(SynchronizedDateSQL, null);
		if (c.moveToFirst()) {
			syncedDate = c.getInt(0);
		}
		c.close();
		
		return syncedDate;
	}

	/**
	 * SELECT EXISTS always yields one row holding 1 or 0, so this is true only when at least one
	 * matching row is present.
	 */
	public boolean exists(long server_id) {
		boolean exist = false;
		String existSQL = "SELECT EXISTS " +
				"(SELECT * FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE +
				" WHERE " + SERVER_ID + " = '" + server_id + "')";
		Cursor c = db.rawQuery(existSQL, null);
		if(c.moveToFirst()) {
			exist = c.getInt(0) == 1;
		}
		c.close();
		return exist;
	}
	
		
	/**
	 * Maps a server id to the local _id that program rows store in user_id. That value is what
	 * saveProgramInfo, ensureDefaultPrograms and getProgramList expect.
	 */
	public long getIdForUser(long server_id) {
		// In case of an error, return -1
		long rowId = -1;
		
    	String getUserIdSQL = "SELECT " + ID + " FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE +
    	                      " WHERE " + SERVER_ID + " = " + server_id;
    	Cursor c = db.rawQuery(getUserIdSQL, null);
    	if (c.moveToFirst()) {
    		rowId = c.getInt(0);
    	}
    	c.close();
    	
		return rowId;
	}
	
    private final void insertUserInfo(String userName, int syncDate) {
    	if (insertUserRecord == null) {
    		insertUserRecord = db.compileStatement("INSERT INTO " + USER_PROFILE_DB_USER_PROFILE_TABLE + " (" + ID + "," + USERNAME + "," + SYNCHRONIZED_DATE + "," + SERVER_ID + ") VALUES (?, ?, ?, ?);");
    	}
    	int i = 1;
    	// Binding null to the INTEGER PRIMARY KEY makes SQLite assign the next row id, which
    	// executeInsert returns.
    	insertUserRecord.bindNull(i++);
    	insertUserRecord.bindString(i++, userName);
    	insertUserRecord.bindLong(i++, syncDate);
    	insertUserRecord.bindLong(i++, ConfigurationManager.userId.get());
    	long userId = insertUserRecord.executeInsert();
    	insertUserRecord.clearBindings();
    	// The new local row id, not the server id, is passed on, because programs reference the
    	// user's _id.
    	ensureDefaultPrograms(userId);
    }
    
    private final void updateUserInfo(String userName, int syncDate) {
        ContentValues values = new ContentValues();
        values.put(SYNCHRONIZED_DATE, syncDate);

        // Rows are matched by server id, so every row holding the configured user id gets the new
        // synced date.
        int affectedNum = db.update(USER_PROFILE_DB_USER_PROFILE_TABLE, values, SERVER_ID + " = " + ConfigurationManager.userId.get(), null);
        Debug.debugWrite("SQLUPM:: affectedNum= "+affectedNum);
    }
    
    /**
     * A user of -1, as getIdForUser returns when nothing matches, makes this a no-op. A program id
     * of -1 marks a program not yet stored.
     */
    public void saveProgramInfo(ProgramWorkout program, long user) {
    	if (user != -1) {
    		if (program.getId() == -1) {
    			insertProgramInfo(program, user);
    		}
    		else {
    			updateProgramInfo(program);
    		}
    	}
    }
    
    public void deleteProgramInfo(long program) {
    	// The helper enables foreign keys on writable opens, so ON DELETE CASCADE also removes
    	// this program's trigger rows.
    	db.delete(USER_PROFILE_DB_PROGRAM_TABLE, ID + " = " + program, null);
    }
    
    /**
     * The transaction writes the program row and all its triggers together or not at all. The new
     * row id is written back into the program, narrowed to int. Each trigger's list position
     * becomes its stored order; for example, the third trigger gets order 2.
     */
    private final void insertProgramInfo(ProgramWorkout program, long user) {
    	db.beginTransaction();
    	try {
	    	if (insertProgram == null) {
	    		insertProgram = db.compileStatement("INSERT INTO " + USER_PROFILE_DB_PROGRAM_TABLE + " (" + ID + "," + PROGRAM_NAME + "," + USER_ID + ") VALUES (?, ?, ?);");
	    	}
	    	int i = 1;
	    	insertProgram.bindNull(i++);
	    	insertProgram.bindString(i++, program.getName());
	    	insertProgram.bindLong(i++, user);
	    	long programId = insertProgram.executeInsert();
	    	program.setId((int)programId);
	    	insertProgram.clearBindings();
	    	Vector<ProgramTrigger> triggers = program.getTriggers();
	    	
	    	for (int k = 0 ; k < triggers.size() ; k++) {
	    		insertTrigger(triggers.elementAt(k), k, programId);
	    	}
	    	db.setTransactionSuccessful();
    	}
    	finally {
    		db.endTransaction();
    	}
    }
    
    private final void updateProgramInfo(ProgramWorkout program) {
    	db.beginTransaction();
    	try {
	    	ContentValues values = new ContentValues();
	        values.put(PROGRAM_NAME, program.getName());
	
	        // Rows are matched by the program's own _id, which insertProgramInfo or getProgram set
	        // earlier.
	        int affectedNum = db.update(USER_PROFILE_DB_PROGRAM_TABLE, values, ID + " = " + program.getId(), null);
	        Debug.debugWrite("SQLUPM:: affectedNum= "+affectedNum);
	        
	    	Vector<ProgramTrigger> triggers = program.getTriggers();
	    	for (int k = 0 ; k < triggers.size() ; k++) {
	    		ProgramTrigger trigger = triggers.elementAt(k);
	    		// A trigger id other than -1 means the trigger was already stored, so its row is
	    		// rewritten in place. A new trigger is inserted under this program instead.
	    		if (trigger.getId() != -1) {
			        values = new ContentValues();
			        // Order is taken from the current position, so a reordered list is persisted
			        // even for triggers that already existed.
			        values.put(TRIGGER_ORDER, k);
			        values.put(TRIGGER_TYPE, trigger.getTriggerType());
			        values.put(TRIGGER_VALUE, trigger.getTriggerValue());
			        
			        affectedNum = db.update(USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE, values, ID + " = " + trigger.getId(), null);
	    		}
	    		else {
	    			insertTrigger(triggers.elementAt(k), k, program.getId());
	    		}
	    	}
	    	db.setTransactionSuccessful();
    	}
    	finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Seeds programs only when this user owns none, so calling it again adds nothing. The
     * predefined sets are inserted in the order 1, 2, 4, 3, and this order fixes their ascending
     * _id order.
     */
    public final void ensureDefaultPrograms(long userOb) {
    	boolean empty = true;
    	Cursor cursor = db.rawQuery("SELECT EXISTS (SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE + " WHERE " + USER_ID + " = " + userOb + ")", null);
    	if (cursor.moveToFirst()) {
    		empty = cursor.getInt(0) != 1;
    	}
    	cursor.close();
    	if (empty) {
    		ProgramWorkout pw1 = new ProgramWorkout(ProgramWorkout.getProgramName(1), 
    				ProgramWorkout.getPredefinedTriggers(1));
    		insertProgramInfo(pw1, userOb);
    		ProgramWorkout pw2 = new ProgramWorkout(ProgramWorkout.getProgramName(2), 
    				ProgramWorkout.getPredefinedTriggers(2));
    		insertProgramInfo(pw2, userOb);
    		ProgramWorkout pw3 = new ProgramWorkout(ProgramWorkout.getProgramName(4), 
    				ProgramWorkout.getPredefinedTriggers(4));
    		insertProgramInfo(pw3, userOb);
    		ProgramWorkout pw4 = new ProgramWorkout(ProgramWorkout.getProgramName(3), 
    				ProgramWorkout.getPredefinedTriggers(3));
    		insertProgramInfo(pw4, userOb);
    	}
    }
    
    /**
     * Runs inside the caller's transaction. The assigned row id is stored on the trigger, so a
     * later updateProgramInfo updates this row instead of inserting it again.
     */
    private final void insertTrigger(ProgramTrigger trigger, int order, long programId) {
    	if (insertTrigger == null) {
    		insertTrigger = db.compileStatement("INSERT INTO " + USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " (" + ID +
    				"," + TRIGGER_ORDER + "," + TRIGGER_TYPE + "," + TRIGGER_VALUE + "," + PROGRAM_ID + ") VALUES (?, ?, ?, ?, ?);");
    	}
    	int i = 1;
    	insertTrigger.bindNull(i++);
    	insertTrigger.bindLong(i++, order);
    	insertTrigger.bindLong(i++, trigger.getTriggerType());
    	insertTrigger.bindLong(i++, trigger.getTriggerValue());
    	insertTrigger.bindLong(i++, programId);
    	trigger.setId((int)insertTrigger.executeInsert());
    	insertTrigger.clearBindings();
    }
    
    /**
     * The caller owns the returned cursor and must close it. Its columns follow the program table:
     * _id, name, user_id.
     */
    public Cursor getProgramList(long userOb) {
    	Cursor programs = db.rawQuery("SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE + " WHERE " + USER_ID + " = " + userOb, null);
    	return programs;
    }
    
    /**
     * Returns null when no program has this id. Columns are read by position, so this relies on
     * the helper's CREATE TABLE order: program _id then name, and trigger _id, order, type, value.
     * Triggers come back sorted by stored order, not by insertion.
     */
    public ProgramWorkout getProgram(long programId) {
    	ProgramWorkout program = null;
    	Cursor cursor = db.rawQuery("SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE + " WHERE " + ID + " = " + programId, null);
    	if (cursor.moveToFirst()) {
    		Cursor triggers = db.rawQuery("SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " WHERE " + PROGRAM_ID + " = " + cursor.getInt(0) + " ORDER BY " + TRIGGER_ORDER + " ASC", null);
    		Vector<ProgramTrigger> triggerObs = new Vector<ProgramTrigger>(triggers.getCount());
    		while(triggers.moveToNext()) {
    			ProgramTrigger trigger = new ProgramTrigger(triggers.getInt(2), triggers.getInt(3));
    			trigger.setId(triggers.getInt(0));
    			triggerObs.add(trigger);
    		}
    		triggers.close();
    		program = new ProgramWorkout(cursor.getString(1), triggerObs);
    		program.setId(cursor.getInt(0));
    	}
    	cursor.close();
    	return program;
    }
    
    private final void openDataBase(Context context) {
		// getWritableDatabase runs the helper's onCreate or onUpgrade first when the file is new
		// or its version is below USER_DB_VERSION.
		UserProfileSQLiteOpenHelper userProfileSQLiteOpenHelper = new UserProfileSQLiteOpenHelper(context, USER_PROFILE_DB, null, USER_DB_VERSION);
		
		db = userProfileSQLiteOpenHelper.getWritableDatabase();
	}

	/**
	 * Setting db to null makes any further call to close a no-op.
	 */
	public final void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
