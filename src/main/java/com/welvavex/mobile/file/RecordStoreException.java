package com.welvavex.mobile.file;

/**
 * Base of the record store exceptions (as J2ME RMS); wraps the throwable that caused it.
 */
public class RecordStoreException extends Exception {

    protected Throwable t;

    public RecordStoreException(Throwable t) {
        super(t);
        this.t = t;
    }

    @Override
    public String getMessage() {
        return t == null ? null : t.getMessage();
    }

}
