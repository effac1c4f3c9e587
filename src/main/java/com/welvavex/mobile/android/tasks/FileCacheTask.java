/*
 * Downloads one URL into a cache file on a background thread and reports to an optional listener
 * on the main thread. doInBackground writes the body to a sibling .part file and renames it over
 * the target only after the whole stream is copied, so a failed or partial download leaves any
 * earlier cached copy as it was. Its result, Boolean.TRUE or a reason string, decides which
 * listener method onPostExecute calls.
 */
package com.welvavex.mobile.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL (or a path on the app's server) into a file of the app's cache directory. The
 * file is replaced only by a complete download; the listener, if any, hears success(cacheFile) or failure(this, reason).
 */
public class FileCacheTask extends AsyncTask<String, Void, Object> {

	private static final int TIMEOUT_MILLIS = 30000;

	protected Context context;
	protected File cacheFile;
	private SuccessFailListener listener;

	public FileCacheTask(Context context, String fileName, String cacheSubdirectory, SuccessFailListener listener) {
		this.context = context;
		this.cacheFile = new File(Utils.Files.getCacheDirectory(cacheSubdirectory), fileName);
		this.listener = listener;
	}

	/**
	 * Returns Boolean.TRUE when the file was stored, else the reason as a String.
	 */
	@Override
	protected Object doInBackground(String... urls) {
		// The temporary file sits in the same directory, for example map.png.part beside map.png,
		// so the final rename stays within one directory.
		File partFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// a path (no host) is on the app's own server
			String url = urls[0].startsWith("/") ? ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() + urls[0] : urls[0];
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return "HTTP " + status + " for " + urls[0];
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			// Nulled after a successful close, so the finally block does not close it a second
			// time.
			out = null;
			if (!partFile.renameTo(cacheFile)) {
				return "cannot store " + cacheFile;
			}
			return Boolean.TRUE;
		} catch (IOException e) {
			return e.toString();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
			// Removes leftovers on every path. After a successful rename the .part file no longer
			// exists, so this does nothing.
			partFile.delete();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			if (Boolean.TRUE.equals(result)) {
				listener.success(cacheFile);
			} else {
				listener.failure(this, (String) result);
			}
		}
	}
}
