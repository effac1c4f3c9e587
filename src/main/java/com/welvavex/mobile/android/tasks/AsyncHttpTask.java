/*
 * Builds a GET URL from a base and an optional query map on an AsyncTask background thread, and
 * returns the open connection as the task's result. The connection is handed over only after its
 * status line has arrived; any I/O failure becomes a null result instead.
 */
package com.welvavex.mobile.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base of the tasks that GET a URL. The caller reads the returned connection and disconnects it.
 */
public abstract class AsyncHttpTask extends AsyncTask<Object, Void, Object> {

	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * params[0]: the URL; params[1], optional: a Hashtable<String, String> of query parameters,
	 * URL-encoded and appended. Returns the connection, or null when the request failed.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Object doInBackground(Object... params) {
		String url = (String) params[0];
		// A missing or null second parameter sends the URL unchanged. For example /p?a=1 with the
		// map {b=x y} becomes /p?a=1&b=x+y, because an existing ? makes the query join with &.
		// Hashtable order is undefined, so several parameters may appear in any order.
		if (params.length > 1 && params[1] != null) {
			StringBuilder query = new StringBuilder();
			try {
				for (Map.Entry<String, String> param : ((Hashtable<String, String>) params[1]).entrySet()) {
					query.append(query.length() == 0 ? "" : "&");
					query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				// Java always supports UTF-8, so this branch is not reached in practice.
				throw new IllegalStateException(e);
			}
			if (query.length() > 0) {
				url += (url.indexOf('?') == -1 ? "?" : "&") + query;
			}
		}
		return getResponse(url);
	}

	/**
	 * Sends a GET to the URL and returns the connection once the response status has arrived, or
	 * null when the request failed.
	 */
	protected HttpURLConnection getResponse(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("GET");
			// Reading the status sends the request and waits for the reply line, so connect and
			// read timeouts surface here as IOException and not later in the caller.
			connection.getResponseCode();
			return connection;
		} catch (IOException e) {
			Log.w("AsyncHttpTask", "GET " + url + " failed: " + e);
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}
}
