package com.welvavex.mobile.android;

import android.app.Activity;

/**
 * This class stores the current activity.
 *
 */
public class AndroidActivity {
	/**
	 * Static and public, so it holds one activity per process; nothing here sets or clears it, so
	 * readers must allow for null.
	 */
	public static Activity CurrentActivity;
}
