/*
 * Creates the SQLite table behind MessageManager, using its column names, and rebuilds it from
 * scratch on any schema version change.
 */
package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The message table of MessageManager. _id is the server's message id, so a message fetched twice
 * is stored once.
 */
public class MessageSQLiteOpenHelper extends SQLiteOpenHelper {

	public MessageSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		createMessageTable(db);
	}

	/**
	 * Older layouts are not kept: the table is made anew and the messages are fetched again from
	 * the server.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Every upgrade drops the stored messages, whatever oldVersion is, so the table stays
		// empty until messages are fetched again.
		db.execSQL("DROP TABLE IF EXISTS " + MessageManager.MESSAGE_DB_TABLE + ";");
		createMessageTable(db);
	}

	private final void createMessageTable(final SQLiteDatabase db) {
		// ID is INTEGER PRIMARY KEY, which SQLite uses as the rowid, so no two rows share it. The
		// date and read columns are stored as integers, and the sender, subject and text as
		// VARCHAR.
		db.execSQL("CREATE TABLE " + MessageManager.MESSAGE_DB_TABLE + " ("
				+ MessageManager.ID + " INTEGER PRIMARY KEY, "
				+ MessageManager.BASE_ID + " INTEGER, "
				+ MessageManager.FROM + " VARCHAR, "
				+ MessageManager.DATE + " INTEGER, "
				+ MessageManager.READ + " INTEGER, "
				+ MessageManager.SUBJECT + " VARCHAR, "
				+ MessageManager.TEXT + " VARCHAR, "
				+ MessageManager.USER_ID + " INTEGER);");
	}
}
