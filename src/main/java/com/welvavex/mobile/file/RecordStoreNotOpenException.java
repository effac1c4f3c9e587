/*
 * Record-store error for a store not open; both getMessage and toString hand back what t reports.
 */
package com.welvavex.mobile.file;

public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException(Throwable t) {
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
