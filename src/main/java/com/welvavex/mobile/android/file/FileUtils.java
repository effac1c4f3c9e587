/*
 * Checks whether external storage is mounted for reading and writing and, when it is not, shows
 * the caller's title and message through Debug.toast.
 */
package com.welvavex.mobile.android.file;

import android.os.Environment;

import com.welvavex.mobile.debug.Debug;

/**
 * File helpers of the Android platform.
 */
public class FileUtils {

	/**
	 * Whether the external storage is mounted for reading and writing. When it is not and a title
	 * or message is given, they are shown to the user.
	 */
	public static boolean sdcardAvail(String title, String msg) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// title must not be null, and neither may msg when title is empty; two empty strings skip
		// the toast.
		if (!mounted && (title.length() > 0 || msg.length() > 0)) {
			Debug.toast(title, msg);
		}
		return mounted;
	}
}
