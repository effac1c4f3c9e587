/*
 * Cursor over stored records: step through record bytes or record IDs, rewind with reset, release
 * with destroy.
 */
package com.welvavex.mobile.file;

public interface RecordEnumeration {

    void destroy();

    boolean hasNextElement();

    byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException;

    int nextRecordId() throws InvalidRecordIDException;

    void reset();

}
