/*
 * Stores application log entries in a local SQLite table, each with a timestamp, the application
 * version, a type code and the message text. Callers must call open before inserting, querying or
 * deleting, because those methods use the database handle that open sets, and must call close
 * afterwards. The nested helper creates the table on first use and migrates older schemas.
 */
package com.welvavex.mobile.debug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.Application;

public class LogsDBAdapter {

    // DataBase table name
    private static final String DATABASE_TABLE_LOG = "logs";
    /**
     * Raising this makes the helper run onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Logs";
    // Columns Names
    public static final String KEY_ROWID = "_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_VERSION = "version";
    public static final String KEY_TYPE = "type";
    public static final int TYPE_IMPORTANT = 0;
    public static final int TYPE_EXCEPTION = 1;
    public static final String KEY_MESSAGE = "message";
    /**
     * Column alias for the row count read back in hasLogExceptions.
     */
    private final String KEY_COUNT = "count";
    // Create logs table SQL statement
    private static final String CREATE_LOG_TABLE = "create table " + DATABASE_TABLE_LOG + " (" + KEY_ROWID
            + " integer primary key autoincrement, " + KEY_DATE + " integer not null, " + KEY_VERSION
            + " varchar, " + KEY_TYPE + " integer not null, " + KEY_MESSAGE + " blob not null);";
    // Context of Application Who uses us.
    private Context mContext;
    // Database fields
    private SQLiteDatabase mDb;
    private LogsHelper logsHelper;

    public class LogsHelper extends SQLiteOpenHelper {
        public LogsHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOG_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 tables lack the version column. Fresh installs get it from
            // CREATE_LOG_TABLE in onCreate, so only upgrades need this ALTER.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE_LOG + " ADD COLUMN " + KEY_VERSION + " VARCHAR;");
            }
        }
    }

    /**
     * Constructor - takes the context to allow the database to be opened/created
     *
     * @param context the Context within which to work
     */
    public LogsDBAdapter(Context context) {
        this.mContext = context;
    }

    public LogsDBAdapter open() throws SQLException {
        // Each open builds a new helper, which close then releases.
        logsHelper = new LogsHelper(mContext);
        mDb = logsHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        logsHelper.close();
    }

    public long insertExceptionLog(String exeption) {
        return insertLog(exeption, TYPE_EXCEPTION);
    }

    public long insertImportantLog(String important) {
        return insertLog(important, TYPE_IMPORTANT);
    }

    public Cursor getAllLogs() {
        // The caller owns the returned cursor and must close it.
        return mDb.rawQuery("SELECT * FROM " + LogsDBAdapter.DATABASE_TABLE_LOG, null);
    }

    public boolean hasLogExceptions() {
        boolean hasLogExceptions = false;
        Cursor cursor = mDb.rawQuery("SELECT count(*) as " + KEY_COUNT + " FROM " + LogsDBAdapter.DATABASE_TABLE_LOG
                + " WHERE " + KEY_TYPE + "=" + TYPE_EXCEPTION, null);
        // The count query returns a single row. A count above zero of type-1 rows means at least
        // one exception log exists.
        if (cursor.moveToFirst()) {
            hasLogExceptions = (cursor.getInt(cursor.getColumnIndex(KEY_COUNT)) > 0);
        }
        cursor.close();
        return hasLogExceptions;
    }


    // -------- Private Methods --------

    private long insertLog(String message, int type) {
        ContentValues values = new ContentValues();
        // Dates are epoch milliseconds, the unit that deleteLogsBefore compares against.
        values.put(KEY_DATE, System.currentTimeMillis());
        values.put(KEY_VERSION, Application.getInstance().getVersion());
        values.put(KEY_TYPE, type);
        values.put(KEY_MESSAGE, message);
        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(DATABASE_TABLE_LOG, null, values);
    }

    /**
     * Delete all logs that was created before date parameter
     *
     * @param date logs with a date lower than this are deleted
     */
    public void deleteLogsBefore(long date) {
        // The comparison is strictly less-than: passing now minus 86400000 removes entries older
        // than one day and keeps any entry stamped exactly at the cutoff.
        final String query = "delete from " + DATABASE_TABLE_LOG + " where date < " + date + " ;";
        mDb.execSQL(query);
    }

}
