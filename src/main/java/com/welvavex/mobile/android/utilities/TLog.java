/*
 * Writes debug messages to the Android log under one fixed tag, joining an optional detail after a
 * space.
 */
package com.welvavex.mobile.android.utilities;

import android.util.Log;

/**
 * Trace log of the storage and media code, written to the Android log.
 */
public class TLog {

	private static final String TAG = "TLog";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Logs the two parts as one line.
	 */
	public static void log(String msg, String detail) {
		Log.d(TAG, msg + " " + detail);
	}
}
