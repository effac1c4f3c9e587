/*
 * Creates and upgrades the user profile schema: a user table, a program table referencing users,
 * and a trigger table referencing programs. Deletes cascade from each parent table to its
 * children. Foreign keys are switched on at each writable open, because SQLite leaves them off per
 * connection by default and the cascades would not fire otherwise.
 */
package com.welvavex.mobile.android.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserProfileSQLiteOpenHelper extends SQLiteOpenHelper {

	public UserProfileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createUserTable(db);
		createProgramTables(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any database older than version 5 gets the two program tables and a server_id column.
		// Existing user rows receive -1 in that column.
		if (oldVersion < 5){
			createProgramTables(db);
			db.execSQL("ALTER TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE +
					" ADD COLUMN " + SQLiteUserProfileManager.SERVER_ID 
					+ " INTEGER DEFAULT -1;");
			
		}
	}
	
	private final void createUserTable(SQLiteDatabase db) {
    	String CREATE_USER_TABLE = "CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE + " ("+SQLiteUserProfileManager.ID
		+" INTEGER PRIMARY KEY, "
		+SQLiteUserProfileManager.USERNAME
		+" VARCHAR, "
		+SQLiteUserProfileManager.SYNCHRONIZED_DATE
		+" INTEGER, "
		+SQLiteUserProfileManager.SERVER_ID
		+" INTEGER);";
		
		db.execSQL(CREATE_USER_TABLE);
	}
	
	private final void createProgramTables(SQLiteDatabase db) {
		// Programs reference the user's _id rather than server_id. Deleting a user removes its
		// programs and, through the trigger table's own cascade, their triggers.
		String CREATE_PROGRAM_TABLE = "CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TABLE + " ("+SQLiteUserProfileManager.ID
		+" INTEGER PRIMARY KEY, "
		+SQLiteUserProfileManager.PROGRAM_NAME
		+" VARCHAR, "
		+SQLiteUserProfileManager.USER_ID
		+" INTEGER, "
		+"FOREIGN KEY("
		+SQLiteUserProfileManager.USER_ID
		+") REFERENCES "
		+SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE
		+"("+SQLiteUserProfileManager.ID+")"
		+" ON DELETE CASCADE);";
		
		db.execSQL(CREATE_PROGRAM_TABLE);
		
		// getProgram reads these columns by index, so the order _id, order, type, value,
		// program_id must stay as written.
		String CREATE_PROGRAM_TRIGGER_TABLE = "CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " ("+SQLiteUserProfileManager.ID
		+" INTEGER PRIMARY KEY, "
		+SQLiteUserProfileManager.TRIGGER_ORDER
		+" INTEGER, "
		+SQLiteUserProfileManager.TRIGGER_TYPE
		+" INTEGER, "
		+SQLiteUserProfileManager.TRIGGER_VALUE
		+" INTEGER, "
		+SQLiteUserProfileManager.PROGRAM_ID
		+" INTEGER, "
		+"FOREIGN KEY("
		+SQLiteUserProfileManager.PROGRAM_ID
		+") REFERENCES "
		+SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TABLE
		+"("+SQLiteUserProfileManager.ID+")"
		+" ON DELETE CASCADE);";
		
		db.execSQL(CREATE_PROGRAM_TRIGGER_TABLE);
	}
}
