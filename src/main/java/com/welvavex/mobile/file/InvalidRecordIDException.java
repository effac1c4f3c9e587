/*
 * Record-store error for a bad record ID; both getMessage and toString hand back what t reports.
 */
package com.welvavex.mobile.file;

public class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException(Throwable t) {
        super(t);
    }

    @Override
    public String getMessage() {
        return t.getMessage();
    }

    @Override
    public String toString() {
        return t.toString();
    }

}
