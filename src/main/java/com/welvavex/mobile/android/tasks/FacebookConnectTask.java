/*
 * Runs the Facebook account link request on a background thread and reports to the user on the
 * main thread. doInBackground returns null on success, or the failure as an Exception.
 * onPostExecute uses that result either to flag Facebook as set up and start a social network
 * sync, or to show the failure's message.
 */
package com.welvavex.mobile.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.ConnectFacebook;

/**
 * Connects the signed-in Facebook user (params: Facebook user id, access token) to the Welvavex
 * account on the server. On success Facebook is marked as set up and the social network status is
 * synced; either way the user is told the outcome.
 */
public class FacebookConnectTask extends AsyncTask<String, Void, Exception> {

	private final Activity context;
	private final OutdoorsApplication app;

	public FacebookConnectTask(Activity context, OutdoorsApplication app) {
		this.context = context;
		this.app = app;
	}

	@Override
	protected Exception doInBackground(String... params) {
		ConnectFacebook connectFacebook = new ConnectFacebook(null, params[0], params[1], app.getFacebookAppId());
		// Runs in this background thread, so the outcome can be read right after.
		connectFacebook.executeInCurrentThread();
		if (connectFacebook.isFailed()) {
			Exception e = connectFacebook.getException();
			// A failure without an exception still yields an Exception, so onPostExecute never
			// takes it for success.
			return e != null ? e : new Exception(app.getString(R.string.errorUnexpected));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception failure) {
		if (failure == null) {
			ConfigurationManager.facebookSetup.set(true);
			app.syncSocialNetworks(null);
			Toast.makeText(context, app.getString(R.string.facebook) + ": " + app.getString(R.string.on), Toast.LENGTH_LONG).show();
		} else {
			// An exception may carry no message; the generic error text is shown instead.
			String message = failure.getMessage() != null ? failure.getMessage() : app.getString(R.string.errorUnexpected);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
