/*
 * Fetches the latest published version code for this app from the configured server in the
 * background. Back on the UI thread, it compares that code with the installed versionCode to
 * choose what to show. An equal version shows the what's-new dialog and saves the version in
 * shared preferences. A newer server version offers an update through the market, and an older one
 * goes straight to the activity's checkLogin. The dialog buttons that do not open the market also
 * call checkLogin, so login goes on after the user responds.
 */
package com.welvavex.mobile.android.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class UpgradeInfoTask extends AsyncTask<Object, Void, String>{
	/**
	 * The activity supplies resources, package info, the dialog context and the checkLogin
	 * follow-up.
	 */
	private WelvavexBaseActivity context;

	public UpgradeInfoTask(WelvavexBaseActivity context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String serverVersion = null;

		// Create classes to talk to the server
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);            

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Set the servername and protocol
		String serverName = ConfigurationManager.serverUrl.get();
		String protocolName = ConfigurationManager.protocolName; 

		// Create the GET request for the current version file on the server
		
		HttpGet httpGet = new HttpGet(protocolName + serverName + "/WebServices/Api/Resource/Files/"+context.getResources().getString(R.string.app_name_internal)+"/currentAndroidVersion.txt");
		// Set the user agent
		httpGet.setHeader("User-Agent", "trailapp android");
		httpGet.setHeader("Host", serverName);
		// Make the request
		try {
			// Any network error or timeout is caught here and leaves serverVersion null.
			HttpResponse dataResult = httpClient.execute(httpGet, new BasicHttpContext());
			if (dataResult != null) {
				// If the request returned ok
				if (dataResult.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only the body of a 200 response is used. It is expected to hold just the
					// integer version code, and surrounding whitespace is trimmed.
					String dataString = EntityUtils.toString(dataResult.getEntity());
					// Trim whitespaces around it
					dataString = dataString.trim();
					serverVersion = dataString;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		// null means the check failed, and onPostExecute then does nothing.
		return serverVersion;
	}

	protected void onPostExecute(String serverVersion) {
		Debug.debugWrite("runUpdateInfo serverVersion="+serverVersion);

		// When the fetch failed, no dialog appears and checkLogin is not called from here.
		if (serverVersion != null ) {
			int currentVersionCode = 0;
			int intServerVersion = 0;
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// Without package info the check stops here and checkLogin is not called.
				return;
			}
			currentVersionCode = packageInfo.versionCode;

			Debug.debugWrite("runUpdateInfo currentVersionCode="+currentVersionCode);
			try {
				// If the value cannot be parsed, intServerVersion stays 0, so any positive
				// installed version code takes the final else branch and only calls checkLogin.
				intServerVersion = Integer.parseInt(serverVersion);
			}catch (NumberFormatException e) {
				Debug.debugWrite("serverVersion="+serverVersion);
			}

			// For example, installed 41 with server 42 shows the update prompt; 42 with 42 shows
			// the release info; 43 with 42 calls checkLogin.
			if (currentVersionCode == intServerVersion) {
				//show release info
				showReleaseInfo();
			} else if (currentVersionCode<intServerVersion) {
				//show version info
				final Dialog prompt = new Dialog(context, R.style.DefaultDialogTheme);
				prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
				prompt.setContentView(R.layout.dialog_update_info);

				//No thanks
				Button cancelButton = (Button) prompt.findViewById(R.id.cancel_button);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.checkLogin();
						prompt.dismiss();
					}
				});
				//Yes, open the Android Market
				Button okButton = (Button) prompt.findViewById(R.id.ok_button);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						prompt.dismiss();

						// Navigate to the market 
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + context.getPackageName()));
						// Opens the store page for this package through a market URI. checkLogin
						// is not called on this path.
						context.startActivity(goToMarket);
					}
				});
				prompt.show();
			} else {
				context.checkLogin();
			}
		} 
	}


	protected void showReleaseInfo() {
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int currentVersionCode = pInfo.versionCode;
		
		//write the current version into prefs
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Saves the shown version under version_code; commit writes it synchronously before the
		// dialog opens.
		prefEditor.putInt("version_code", currentVersionCode);
		prefEditor.commit();
		
		final Dialog prompt = new Dialog(context, R.style.DefaultDialogTheme);
		prompt.setContentView(R.layout.dialog_version_info);
		// This dialog keeps its title bar for the title, unlike the update prompt, which asks for
		// no title.
		prompt.setTitle(context.getString(R.string.whats_new));

		//Close
		Button okButton = (Button) prompt.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing the release notes goes on to checkLogin.
				context.checkLogin();
				prompt.dismiss();
			}
		});
		prompt.show();
	}

}
