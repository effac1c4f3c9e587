/*
 * Stores named record stores and their byte-array records in one SQLite database, behind the
 * RecordStore interface. openDB opens the database once, creates three tables and starts a
 * name-keyed cache of store instances that the other static methods read, so it has to run first.
 * Each store is a recordStore row; each of its records is an rsRecord row; and a record's bytes
 * are split into one or more rsData rows of at most MAX_RECORD_SIZE bytes. A record is written by
 * saveData, read back by getRecord, which joins its chunks in rsData id order, and deleted by
 * removing its chunks before its rsRecord row.
 */
package com.welvavex.mobile.android.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;

import java.util.HashMap;
import java.util.Vector;

public class SQLiteRecordStore implements RecordStore {
	public static final String DB_NAME = "rmsImitatorDb";

	// largest chunk of record data stored in a single rsData row
	public static final int MAX_RECORD_SIZE = 548000;
	/**
	 * Used only as the starting capacity of the openedRecordStores map; the number of stores is
	 * not limited by it.
	 */
	private static final int MAX_RECORD_STORES = 300;

	/**
	 * RECORD_ID, RSDATA_ID and RS_ID all name the "_id" primary key column, each in its own table.
	 */
	public static final String RECORD_ID = "_id";
	public static final String RS_ID_FK = "rs_id_fk";
	private static final String RECORD_ID_FK = "record_id_fk";
	private static final String RSDATA_ID = "_id";
	private static final String RS_ID = "_id";
	private static final String RS_NAME = "rsname";
	private static final String DATA = "data";
	private static final String SIZE = "size";

	private static final String RECORD_STORE_TABLE = "recordStore";
	private static final String RECORD_TABLE = "rsRecord";
	private static final String RSDATA_TABLE = "rsData";

	/**
	 * Set by the first openDB call that finds no open database, and kept after that.
	 */
	private static Context context;

	// recordStore table has id, name
	private static final String RECORD_STORE_TABLE_CREATE = "create table IF NOT EXISTS "
			+ RECORD_STORE_TABLE
			+ " ("
			+ RECORD_ID
			+ " integer primary key autoincrement,"
			+ " "
			+ RS_NAME
			+ " String not null"
			+ ");";

	// rsRecord table has id, rsstorefk
	private static final String RECORD_TABLE_CREATE = "create table IF NOT EXISTS "
			+ RECORD_TABLE
			+ " ("
			+ RECORD_ID
			+ " integer primary key autoincrement,"
			+ " "
			+ RS_ID_FK
			+ " integer not null REFERENCES "
			+ RECORD_STORE_TABLE
			+ " ("
			+ RECORD_ID
			+ ") "
			+ ");";

	// rsdata table has id, rsrecordfk, data, size
	private static final String RSDATA_TABLE_CREATE = "create table IF NOT EXISTS "
			+ RSDATA_TABLE
			+ " ("
			+ RSDATA_ID
			+ " integer primary key autoincrement,"
			+ " "
			+ RECORD_ID_FK
			+ " integer not null REFERENCES "
			+ RECORD_TABLE
			+ " ("
			+ RECORD_ID
			+ ") ,"
			+ " "
			+ DATA
			+ " blob not null,"
			+ " "
			+ SIZE + " integer not null" + ");";

	/**
	 * A single connection shared by every store instance and every static method; closeDB sets it
	 * back to null so that the next openDB opens the database again.
	 */
	private static SQLiteDatabase dbInstance = null;
	/**
	 * Caches one instance per store name, so opening the same name twice returns the same object
	 * and the same cursor field. openDB replaces it with a new map each time it opens the
	 * database.
	 */
	private static HashMap<String, SQLiteRecordStore> openedRecordStores;
	/**
	 * Holds the cursor from this store's latest enumerateRecords call; closeRecordStore closes
	 * only this one.
	 */
	private Cursor cursor = null;

	public static SQLiteDatabase openDB(Context c) throws RecordStoreException {

		if (dbInstance == null) {
			context = c;
			// A failure anywhere in this block is printed and not thrown. If the database opened
			// but a table could not be created, the handle is still returned.
			try {
				dbInstance = context.openOrCreateDatabase(DB_NAME,
						SQLiteDatabase.OPEN_READWRITE, null);
				openedRecordStores = new HashMap<String, SQLiteRecordStore>(
						MAX_RECORD_STORES);
				// The CREATE statements use IF NOT EXISTS, so running them on an existing database
				// keeps its data.
				SQLiteStatement s = dbInstance
						.compileStatement(RECORD_STORE_TABLE_CREATE);
				s.execute();
				s.close();

				s = dbInstance.compileStatement(RECORD_TABLE_CREATE);
				s.execute();
				s.close();

				s = dbInstance.compileStatement(RSDATA_TABLE_CREATE);
				s.execute();
				s.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (dbInstance == null) {
			throw new RecordStoreException(new Exception());
		}
		return dbInstance;
	}

	public static void closeDB() {
		if (openedRecordStores != null) {
			int len = openedRecordStores.size();
			// Takes a snapshot of the cached stores into an array and loops over that. The first
			// exception stops the loop, and the database is closed either way.
			SQLiteRecordStore[] stores = openedRecordStores.values().toArray(
					new SQLiteRecordStore[len]);
			try {
				for (int i = 0; i < len; i++) {
					SQLiteRecordStore rs = stores[i];
					if (rs != null) {
						rs.closeRecordStore();
					}
				}
			} catch (Exception e) {
				TLog.log("closeDB Exception " + e.toString());
			}
		}

		if (dbInstance != null) {
			dbInstance.close();
			dbInstance = null;
		}
	}

	// returns array with 3 stats
	// [0] - number of RS's
	// [1] - total number of records in all RS's
	// [2] - cummulative size of all RS's
	public static int[] getStats() {
		String[] stores = listRecordStores();
		int[] stats = new int[3];

		// stores is null when the database is not open or holds no stores, and then all three
		// stats stay 0.
		if (stores != null) {
			stats[0] = stores.length;

			for (int i = 0; i < stats[0]; i++) {
				try {
					// beware this will literally open and close all recordstores,
					// could be slow
					RecordStore rs = openRecordStore(stores[i], false);
					stats[1] += rs.getNumRecords();
					stats[2] += rs.getSize();
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return stats;
	}

	public static void deleteRecordStore(String recordStoreName)
			throws RecordStoreNotFoundException, RecordStoreException {

		SQLiteRecordEnumeration re = null;
		// Uses the cached instance if there is one. Otherwise the store is opened without creating
		// it, so an unknown name throws RecordStoreNotFoundException.
		SQLiteRecordStore rs = openedRecordStores.get(recordStoreName);

		if (rs == null) {

			try {
				rs = (SQLiteRecordStore) openRecordStore(recordStoreName, false);
			} catch (RecordStoreNotFoundException e) {
				throw new RecordStoreNotFoundException(new Exception());
			}
		}

		if (rs != null) {
			try {
				// collect all record ids of this RS first, then delete them one by one
				re = (SQLiteRecordEnumeration) rs.enumerateRecords(false);
				Vector<Integer> recordIDs = new Vector<Integer>(
						rs.getNumRecords());
				// All ids are read from the enumeration's cursor before any row is deleted, so the
				// deletes start only once the cursor has been fully read.
				while (re.hasNextElement()) {
					recordIDs.add(re.nextRecordId());
				}

				int cnt = recordIDs.size();

				// Each deleteRecord call runs its own transaction nested inside this one. On
				// Android, an inner transaction that is not marked successful makes the whole
				// outer transaction roll back. So one record with no rsData rows undoes every
				// delete made here.
				dbInstance.beginTransaction();
				int i = 0;
				try {
					for (i = 0; i < cnt; i++) {
						// rs.deleteRecord deletes the descendant rsData records,
						// then the associated rsRecord record
						rs.deleteRecord(recordIDs.get(i));
					}
				} catch (InvalidRecordIDException e) {
					TLog.log("Can't delete RS, invalid id for deleting record id "
							+ String.valueOf(recordIDs.get(i)));
					throw new InvalidRecordIDException(new Exception());
				}

				// finally delete the recordStore
				dbInstance.execSQL("DELETE FROM " + RECORD_STORE_TABLE + " WHERE " + RECORD_ID + " = " + rs.rsID);

				dbInstance.setTransactionSuccessful();
			} catch (Exception e) {
				TLog.log("deleteRS ex: " + e.toString());
				throw new RecordStoreException(e);
			} finally {
				// Runs on success and on failure alike: the transaction is ended, the enumeration
				// released, the store's cursor closed, and the name dropped from the cache.
				dbInstance.endTransaction();
				if (re != null) {
					re.destroy();
				}
				rs.closeRecordStore();
				openedRecordStores.remove(recordStoreName);
			}
		}
	}

	public static String[] listRecordStores() {
		// Returns names sorted by name. It returns null, not an empty array, when the database is
		// not open, holds no stores, or the query fails.
		String[] recordStores = null;
		Cursor c = null;
		try {
			if (dbInstance != null) {
				c = dbInstance.rawQuery("SELECT " + RECORD_ID + ", "
						+ RS_NAME + " FROM " + RECORD_STORE_TABLE
						+ " ORDER BY " + RS_NAME, null);
				int cntStores = c.getCount();
				if (cntStores != 0) {

					recordStores = new String[cntStores];
					int cnt = 0;
					while (c.moveToNext()) {
						String rsName = c.getString(1);
						recordStores[cnt++] = rsName;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return recordStores;
	}

	public static void dumpRMS() {
		Cursor c = null;
		try {
			// Logging aid. For every store it logs each record twice, first by id through
			// getRecord and then through the enumeration's nextRecord. Each store it opens stays
			// in the cache.
			c = dbInstance.rawQuery("SELECT " + RECORD_ID + ", " + RS_NAME
					+ " FROM " + RECORD_STORE_TABLE + " ORDER BY "
					+ RS_NAME, null);

			TLog.log(RECORD_STORE_TABLE + " has " + Integer.toString(c.getCount())
					+ " records. col count: "
					+ Integer.toString(c.getColumnCount()));

			while (c.moveToNext()) {
				String rsName = c.getString(1);
				TLog.log("id " + Integer.toString(c.getInt(0)) + " rsname: "
						+ rsName);

				SQLiteRecordStore rs = null;
				RecordEnumeration re = null;

				rs = (SQLiteRecordStore) SQLiteRecordStore.openRecordStore(rsName, false);

				if (rs != null) {
					int cnt = 1;

					try {
						re = rs.enumerateRecords(false);
						TLog.log(rsName + " numRecords: "
								+ Integer.toString(rs.getNumRecords()));
						while (re.hasNextElement()) {
							int recordId = re.nextRecordId();
							byte[] data = rs.getRecord(recordId);
							TLog.log(rsName + " cnt: "
									+ Integer.toString(cnt++)
									+ " size in bytes: "
									+ Integer.toString(data.length));
							// Only records under 1000 bytes are also logged as text, and that text
							// leaves out the last byte.
							if (data.length < 1000) {
								TLog.log("ID: " + Integer.toString(recordId) + " "
										+ new String(data, 0, data.length - 1));
							}
						}
					} catch (Exception ree) {
						TLog.log("enumerateRecords exception: "
								+ ree.toString());
					} finally {
						if (re != null) {
							re.destroy();
						}
					}

					re = null;
					try {
						re = rs.enumerateRecords(false);
						cnt = 1;
						TLog.log(rsName + " numRecords: "
								+ Integer.toString(rs.getNumRecords()));
						while (re.hasNextElement()) {
							byte[] data = re.nextRecord();
							TLog.log(rsName + " item #: "
									+ Integer.toString(cnt++) + " size in bytes: "
									+ Integer.toString(data.length));
							if (data.length < 1000) {
								TLog.log(new String(data, 0, data.length - 1));
							}
						}
					} catch (Exception ree) {
						TLog.log("enumerateRecords exception: " + ree.toString());
					} finally {
						if (re != null) {
							re.destroy();
						}
					}
				}
			}
			TLog.log("size of openedRecordStores: " + openedRecordStores.size());

		} catch (Exception ree) {
			TLog.log("dumpRMS: " + ree.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	public static RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary) throws RecordStoreNotFoundException,
			RecordStoreException {
		// A cached instance is returned without querying the table, whatever createIfNecessary
		// says.
		RecordStore rs = openedRecordStores.get(recordStoreName);

		Cursor c = null;
		if (rs == null) {
			try {
				String[] cols = { RECORD_ID };
				c = dbInstance.query(RECORD_STORE_TABLE, cols, RS_NAME + " = ?",
						new String[] { recordStoreName }, null, null, null);

				if (c.moveToFirst()) {
					// The name matched an existing row, so that row's id becomes the store's rsID.
					rs = createRecordStoreInstance(recordStoreName, c.getInt(0));
				} else if (createIfNecessary) {

					ContentValues content = new ContentValues();
					content.put(RS_NAME, recordStoreName);
					long id;
					try {
						id = dbInstance.insertOrThrow(RECORD_STORE_TABLE, "",
								content);
					} catch (SQLException se) {
						TLog.log("error createRS " + recordStoreName);
						throw new RecordStoreException(se);
					}

					int intId = (int) id;
					// insertOrThrow returns -1 when the row could not be inserted. That id is
					// checked here after it has been cast to int.
					if (intId != -1) {
						rs = createRecordStoreInstance(recordStoreName,
								(int) id);
					} else {
						TLog.log("ERROR openRecordStore can't insert row rsname: " + recordStoreName);
						throw new RecordStoreException(new Exception());
					}
				} else {
					throw new RecordStoreNotFoundException(new Exception());
				}

			} catch (RecordStoreNotFoundException rsnfe) {
				// RecordStoreException from the create path is not caught here and reaches the
				// caller unchanged.
				throw new RecordStoreNotFoundException(rsnfe);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return rs;
	}

	private static RecordStore createRecordStoreInstance(String recordStoreName,
			int id) {
		// Returns null if construction or caching throws; openRecordStore then returns that null.
		SQLiteRecordStore rs = null;
		try {
			rs = new SQLiteRecordStore(recordStoreName, id);
			openedRecordStores.put(recordStoreName, rs);
		} catch (Exception e) {
			TLog.log("createRecordStoreInstance ex " + e.toString()
					+ " for RS: " + recordStoreName);
			rs = null;
		}
		return rs;
	}

	private String rsName;
	private Integer rsID;

	// record ids handed out by this store are the row ids of the rsRecord table
	private SQLiteRecordStore(String recordStoreName, int rsID) {
		rsName = recordStoreName;
		this.rsID = rsID;
	}

	@Override
	public String getName() throws RecordStoreNotOpenException {
		try {
			return rsName;
		} catch (Exception e) {
			throw new RecordStoreNotOpenException(e);
		}
	}

	@Override
	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreFullException {
		// The value returned is the new rsRecord row id, which is the record id the caller later
		// passes to getRecord, setRecord and deleteRecord.
		int parentId = -1;
		try {
			ContentValues content = new ContentValues(2);
			// A null _id lets SQLite assign the next autoincrement id.
			content.putNull(RECORD_ID);
			content.put(RS_ID_FK, rsID);
			// The rsRecord insert and all its rsData chunks commit together. If any step fails,
			// the transaction ends without being marked successful, so no half-written record is
			// left.
			dbInstance.beginTransaction();

			try {
				long id = dbInstance.insertOrThrow(RECORD_TABLE, "", content);
				parentId = (int) id;

				if (saveData(parentId, data, offset, numBytes)) {
					dbInstance.setTransactionSuccessful();
				} else {
					throw new RecordStoreFullException(new Exception());
				}
			} catch (SQLException re) {
				throw new RecordStoreFullException(re);
			} finally {
				dbInstance.endTransaction();
			}

		} catch (SQLException re) {
			throw new RecordStoreFullException(re);
		} catch (Exception e) {
			throw new RecordStoreFullException(e);
		}
		return parentId;
	}

	private void putPartialData(int beg, int numBytes, byte[] data,
			ContentValues content) {
		// Copies numBytes bytes from data starting at beg. Bounds that fall outside data throw
		// IndexOutOfBoundsException, which setRecord turns into RecordStoreException.
		byte[] partialData = new byte[numBytes];
		System.arraycopy(data, beg, partialData, 0, numBytes);
		content.put(DATA, partialData);
	}

	@Override
	public void closeRecordStore() throws RecordStoreNotOpenException,
			RecordStoreException {
		try {
			// Closes only the enumeration cursor. The instance stays in openedRecordStores and can
			// still be used.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void deleteRecord(int parentRecordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		// Chunks are deleted before their parent row because rsData references rsRecord.
		dbInstance.beginTransaction();
		try {
			int rows = deleteDataRecords(parentRecordId);
			// A record id with no rsData rows is treated as unknown, and the transaction rolls
			// back.
			if (rows <= 0) {
				throw new InvalidRecordIDException(new Exception());
			}

			int rowParent = dbInstance.delete(RECORD_TABLE, RECORD_ID + "=?",
					new String[] { Integer.toString(parentRecordId) });

			// The transaction commits only if the parent row was removed as well. Otherwise the
			// chunk deletes are rolled back.
			if (rowParent != 0) {
				dbInstance.setTransactionSuccessful();
			}
		} finally {
			dbInstance.endTransaction();
		}
	}

	@Override
	public RecordEnumeration enumerateRecords(boolean keepUpdated)
			throws RecordStoreNotOpenException {
		// keepUpdated is not used. Each call replaces the cursor field, and ids come back in
		// ascending order, which is the order in which records were added.
		cursor = dbInstance.rawQuery("SELECT " + RECORD_ID + " FROM "
				+ RECORD_TABLE + " WHERE " + RS_ID_FK + " = ? ORDER BY "
				+ RECORD_ID, new String[] { Integer.toString(rsID) });
		return new SQLiteRecordEnumeration(cursor, this);
	}

	@Override
	public int getNextRecordID() throws RecordStoreNotOpenException,
			RecordStoreException {
		return 0;
	}

	@Override
	public int getNumRecords() throws RecordStoreNotOpenException {
		// Counts this store's rsRecord rows; rsID is an Integer and is written into the SQL as a
		// number.
		String sql = "select count(*) from " + RECORD_TABLE + " WHERE "
				+ RS_ID_FK + " = " + rsID;
		SQLiteStatement s = dbInstance.compileStatement(sql);
		int numRecords = (int) s.simpleQueryForLong();
		s.close();
		return numRecords;
	}

	public int getNumDataRecords(int parentRecordId)
			throws RecordStoreNotOpenException {
		// Counts the chunks of one record. A record never written, or one already deleted, gives
		// 0.
		String sql = "select count(*) from " + RSDATA_TABLE + " WHERE "
				+ RECORD_ID_FK + " = " + parentRecordId;
		SQLiteStatement c = dbInstance.compileStatement(sql);
		int numRecords = (int) c.simpleQueryForLong();
		c.close();
		return numRecords;
	}

	@Override
	public byte[] getRecord(int parentRecordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		byte[] data = null;
		// The number of chunks picks the path: 0 is an invalid id, 1 is read directly, and more
		// than one is joined in order.
		int cnt = getNumDataRecords(parentRecordId);
		if (cnt == 0) {
			throw new InvalidRecordIDException(new Exception());
		}
		if (cnt == 1) {
			Cursor c = null;
			try {
				String sql = "SELECT data FROM " + RSDATA_TABLE + " WHERE "
						+ RECORD_ID_FK + " = ? ORDER BY " + RSDATA_TABLE + "."
						+ RSDATA_ID;

				c = dbInstance.rawQuery(sql, new String[] { Integer
						.toString(parentRecordId) });
				if (c.getCount() > 0 && c.moveToNext()) {
					data = c.getBlob(0);
				} else {
					throw new InvalidRecordIDException(new Exception());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} else {
			// more than one rsData record, concatenate
			try {
				int beg = 0;

				int[] ids = new int[cnt];
				getDataRecordIds(parentRecordId, ids);
				// A buffer large enough for cnt full chunks is trimmed to the bytes actually read.
				// For example, chunks of 548000, 548000 and 104000 bytes fill 1,644,000 bytes of
				// room up to beg = 1,200,000, and the result is 1,200,000 bytes.
				byte[] temp = new byte[cnt * MAX_RECORD_SIZE];

				for (int i = 0; i < cnt; i++) {
					final int id = ids[i];
					byte[] partialData = getPartialData(id);
					System.arraycopy(partialData, 0, temp, beg,
							partialData.length);
					beg += partialData.length;
				}

				data = new byte[beg];

				System.arraycopy(temp, 0, data, 0, beg);
			} catch (Exception e) {
				TLog.log("getRecord exception: " + e.toString());
			}

		}
		return data;
	}

	private boolean saveData(int parentRecordId, byte[] data, int offset,
			int numBytes) {

		boolean success = false;
		int len = numBytes;

		// Chunking is decided by numBytes, starting at offset. For example, 1,200,000
		// bytes become three rsData rows of 548000, 548000 and 104000 bytes, inserted in that
		// order.
		if (len > MAX_RECORD_SIZE) {
			// we need to add multipel rsData records for one parent rsrecord
			int remainingLen = len;
			int beg = offset;
			int numBytes2 = 0;
			while (remainingLen > 0) {
				// make the last record the remaining amt
				// NOTE - chunks start at the offset param
				numBytes2 = Math.min(MAX_RECORD_SIZE, remainingLen);
				// A chunk that fails to insert stops the loop and returns false. Inside addRecord
				// or setLargeRecord this rolls back the chunks already inserted.
				success = saveDataRecord(parentRecordId, data, beg, numBytes2);
				if (!success) {
					break;
				}
				remainingLen -= numBytes2;
				beg += numBytes2;
			}

		} else {
			// A record of at most MAX_RECORD_SIZE bytes, including an empty one with numBytes 0,
			// becomes a single rsData row.
			success = saveDataRecord(parentRecordId, data, offset, numBytes);
		}

		return success;
	}

	private boolean saveDataRecord(int parentRecordId, byte[] data, int offset,
			int numBytes) {
		// save to the DB
		ContentValues content = new ContentValues(4);
		content.putNull(RSDATA_ID);
		content.put(RECORD_ID_FK, parentRecordId);
		// When the slice covers the whole array, the array is stored as given. Otherwise only the
		// slice is copied. SIZE records the byte count that getSize adds up.
		if (offset == 0 && numBytes == data.length) {
			content.put(DATA, data);
			content.put(SIZE, data.length);
		} else {
			byte[] partialData = new byte[numBytes];
			System.arraycopy(data, offset, partialData, 0, numBytes);
			content.put(DATA, partialData);
			content.put(SIZE, partialData.length);
		}

		// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value is
		// turned into the boolean result here.
		int rowId = (int) dbInstance.insert(RSDATA_TABLE, "", content);
		return rowId != -1;
	}

	@Override
	public int getSizeAvailable() throws RecordStoreNotOpenException {
		return 0;
	}

	@Override
	public int getSize() throws RecordStoreNotOpenException {

		// Adds up the SIZE of every chunk whose parent record belongs to this store. The store
		// filter sits in the ON clause, which for an inner join selects the same rows as a WHERE
		// clause.
		String sql = "select sum(size) from " + RSDATA_TABLE + " JOIN " + RECORD_TABLE
				+ " ON " + RECORD_TABLE + "." + RECORD_ID + " = " + RSDATA_TABLE + "." + RECORD_ID_FK + " AND " + RECORD_TABLE + "." + RS_ID_FK + " = " + rsID;
		SQLiteStatement s = dbInstance.compileStatement(sql);
		try {
			return (int) s.simpleQueryForLong();
		} finally {
			s.close();
		}
	}

	private int deleteDataRecords(int parentRecordId) {
		// Returns the number of chunk rows removed; callers read 0 as an unknown record id.
		int rows = dbInstance.delete(RSDATA_TABLE, RECORD_ID_FK + " =?",
				new String[] { Integer.toString(parentRecordId) });
		return rows;
	}

	@Override
	public int getTotalSize() throws RecordStoreNotOpenException {
		return 0;
	}

	@Override
	public void setRecord(int parentRecordId, byte[] data, int offset,
			int numBytes) throws InvalidRecordIDException,
			RecordStoreException, RecordStoreFullException {
		try {
			int cnt = getNumDataRecords(parentRecordId);
			// Only a record stored as exactly one rsData row is updated in place. Multi-chunk
			// records go through setLargeRecord, and ids with no data rows are invalid.
			if (cnt == 1) {

				ContentValues content = new ContentValues(3);

				try {
					if (offset == 0 && numBytes == data.length) {
						content.put(DATA, data);
						content.put(SIZE, data.length);
					} else {
						putPartialData(offset, numBytes, data, content);
						content.put(SIZE, numBytes);
					}
				} catch (IndexOutOfBoundsException ioe) {
					// Bounds that fall outside data surface here as RecordStoreException, and the
					// row is left unchanged.
					throw new RecordStoreException(ioe);
				}
				// The update matches on the parent id, and cnt is 1, so this rewrites that single
				// chunk and its SIZE.
				int rows = dbInstance.update(RSDATA_TABLE, content,
						RECORD_ID_FK + "=?",
						new String[] { Integer.toString(parentRecordId) });
				if (rows == 0) {
					throw new InvalidRecordIDException(new Exception());
				}
			} else if (cnt == 0) {
				throw new InvalidRecordIDException(new Exception());
			} else {
				setLargeRecord(parentRecordId, data, offset, numBytes);
			}
		} catch (InvalidRecordIDException rsie) {
			throw new InvalidRecordIDException(rsie);
		} catch (SQLException re) {
			// Database errors become RecordStoreFullException. Other failures, except an invalid
			// id, are logged and wrapped in RecordStoreException.
			throw new RecordStoreFullException(re);
		} catch (Exception e) {
			TLog.log("setRecord ex " + e.toString());
			throw new RecordStoreException(e);
		}
	}

	private void setLargeRecord(int parentRecordId, byte[] data, int offset,
			int numBytes) throws RecordStoreException {
		try {
			// have to delete all the rsdata for recordId, add new ones like in saveData
			dbInstance.beginTransaction();
			int rows = deleteDataRecords(parentRecordId);
			if (rows > 0) {
				try {
					if (saveData(parentRecordId, data, offset, numBytes)) {
						dbInstance.setTransactionSuccessful();
					}
				} catch (IndexOutOfBoundsException ioe) {
					TLog.log(" ex", ioe.toString());
					throw new RecordStoreException(ioe);
				}
			}
		} finally {
			dbInstance.endTransaction();
		}
	}

	public void getDataRecordIds(int parentRecordId, int[] ids)
			throws RecordStoreException {

		Cursor c = null;
		int indx = 0;
		try {
			// The ids come back in ascending _id order, which is the order saveData inserted them,
			// so the chunks get joined in the right sequence. The caller sizes ids from
			// getNumDataRecords.
			c = dbInstance.rawQuery("SELECT " + RSDATA_ID + " FROM " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = ? ORDER BY " + RSDATA_ID,
					new String[] { Integer.toString(parentRecordId) });
			while (c.moveToNext()) {
				ids[indx++] = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * recordId here is an rsData row id, not a record id, and the method returns null when no
	 * chunk has that id.
	 */
	public byte[] getPartialData(int recordId) {
		byte[] data = null;
		Cursor c = null;
		try {
			c = dbInstance.rawQuery("SELECT " + DATA + " FROM " + RSDATA_TABLE + " WHERE " + RSDATA_ID + " = ?",
					new String[] { Integer.toString(recordId) });
			if (c.moveToNext()) {
				data = c.getBlob(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}
}
