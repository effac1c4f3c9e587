package com.welvavex.mobile.ui;

/**
 * Receives the outcome of an asynchronous job: object is the result (a trip, a count) or the
 * error, message a status tag or null.
 */
public interface CallbackHandler
{
	public boolean callbackAction( Object object, String message );
}
