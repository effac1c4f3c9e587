/*
 * Declares a store of byte-array records keyed by integer record IDs, which are added, read,
 * replaced and deleted by ID, walked with a RecordEnumeration, and measured in bytes. Each method
 * declares RecordStoreNotOpenException for use on a store that is not open.
 */
package com.welvavex.mobile.file;

public interface RecordStore {

    /**
     * The offset and numBytes pair picks the slice of data to store, as in setRecord.
     */
    int addRecord(byte[] data, int offset, int numBytes)
            throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException;

    void closeRecordStore()
            throws RecordStoreNotOpenException, RecordStoreException;

    void deleteRecord(int recordId)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException;

    RecordEnumeration enumerateRecords(boolean keepUpdated)
            throws RecordStoreNotOpenException;

    String getName()
            throws RecordStoreNotOpenException;

    int getNextRecordID()
            throws RecordStoreNotOpenException, RecordStoreException;

    int getNumRecords()
            throws RecordStoreNotOpenException;

    byte[] getRecord(int recordId)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException;

    int getSize()
            throws RecordStoreNotOpenException;

    int getSizeAvailable()
            throws RecordStoreNotOpenException;

    int getTotalSize()
            throws RecordStoreNotOpenException;

    void setRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException;

}
