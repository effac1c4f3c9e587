/*
 * Walks an Android database cursor whose first column holds record ids, returning each id in turn
 * or the matching record bytes fetched from the owning SQLiteRecordStore.
 */
package com.welvavex.mobile.android.file;

import android.database.Cursor;

import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;

public class SQLiteRecordEnumeration implements RecordEnumeration {
	private Cursor cursor;
	private SQLiteRecordStore rs;

	public SQLiteRecordEnumeration(Cursor cursor, SQLiteRecordStore rs) {
		this.cursor = cursor;
		this.rs = rs;
	}

	@Override
	public void destroy() {
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public boolean hasNextElement() {
		// The cursor starts before its first row, so with rows present isLast is false until the
		// final id has been read; an empty cursor never has a next element.
		return (cursor.getCount() == 0 || cursor.isLast()) ? false : true;
	}

	@Override
	public byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
		// Each call moves the cursor one row, so nextRecord and nextRecordId share one position.
		return rs.getRecord(nextRecordId());
	}

	@Override
	public int nextRecordId() throws InvalidRecordIDException {
		if (cursor.moveToNext()) {
			return cursor.getInt(0);
		} else {
			// Running past the last row is reported as an invalid id rather than returning a
			// sentinel.
			throw new InvalidRecordIDException(new Exception());
		}
	}

	@Override
	public void reset() {
		cursor.requery();
	}

}
