/*
 * Entry activity that records campaign data from the launching URI and then routes the user. On
 * the first run it marks the app as installed in the "GetIt" preferences. If a network is active
 * and one of two stock browser packages is installed, it then opens a registration URL in that
 * browser. In every other case it starts the splash activity that the application supplies.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.List;

public class LauncherActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the intent that started this activity
		Intent intent = getIntent();
		// Check for uri
		Uri uri = intent.getData();
		
		if (uri != null) {
			Log.d("LauncherActivity", "Starting uri: " + uri);
			// Campaign data reaches the tracker only when the activity was started with a data
			// URI. utm_source parameters take precedence over a plain referrer parameter.
			Tracker tracker = ((OutdoorsApplication) getApplication()).getTracker();
			if (uri.getQueryParameter("utm_source") != null) {
				Log.d("LauncherActivity", "Use campaign parameters if available.");
				tracker.setCampaignParamsOnNextHit(uri);
			} else if (uri.getQueryParameter("referrer") != null) {
				Log.d("LauncherActivity", "Use referrer parameter.");
				tracker.setReferrer(uri.getQueryParameter("referrer"));
			} else {
				Log.w("LauncherActivity", "Cannot track campaign.");
			}
		}

		// Get preferences
		SharedPreferences settings = getSharedPreferences("GetIt", 0);

		// Check if the application is already installed
		if (settings.getString("uid", null) == null) {
			// Mark the application as previously installed
			SharedPreferences.Editor editor = settings.edit();
			// The marker is an empty string, not null. The check above tests only for null, so any
			// stored value makes later launches skip this branch. commit writes synchronously
			// before any activity starts.
			editor.putString("uid", "");
			editor.commit();

			// Check connectivity
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, which the next line
			// checks.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (null != ni && ni.isConnectedOrConnecting()) {
				// Application GetItAppCode
				String GetItAppCode = getApplication().getResources().getString(R.string.app_name_getit);
				
				// Application AppSchema
				String AppSchema = getApplication().getResources().getString(R.string.app_name_internal).toLowerCase();
				// Application Entry Path
				String EntryPath = "://";

				// Get.it URL Optional Parameters
				String Delay = "0";
				String HideURLBar = "0";
				String BGColor = "000000";
				String BGImageURL = "";

				// Get.it URL
				String UrlGetIt = "http://get.it/register?"
						+ "app="
						+ GetItAppCode
						+ "&url="
						+ AppSchema
						+ EntryPath
						+ "&delay="
						+ Delay
						+ "&hideURL="
						+ HideURLBar
						+ "&bgcolor="
						+ BGColor
						+ "&bgurl=" + BGImageURL + "&sessionid=" + Calendar.getInstance().getTimeInMillis();

				// Branded Browser package name
				String BrandedBrowserPackage = "com.android.browser";
				// Standard Browser name
				String StandardBrowserPackage = "com.google.android.browser";

				// Lists the device's launcher activities so a browser can be picked by its package
				// name.
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				List<ResolveInfo> pkgAppsList = getPackageManager()
						.queryIntentActivities(
								mainIntent.addCategory(Intent.CATEGORY_LAUNCHER),
								0);

				ComponentName componentName = null;

				// The first entry from either browser package wins, and the loop stops there.
				for (ResolveInfo item : pkgAppsList) {
					// Set the default browser
					if (BrandedBrowserPackage.equals(item.activityInfo.packageName) || StandardBrowserPackage.equals(item.activityInfo.packageName)) {

						componentName = new ComponentName(item.activityInfo.packageName , item.activityInfo.name);
						break;
					}
				}

				// Without either browser the registration page is skipped and the splash starts,
				// but the first-run mark is already stored.
				if (null != componentName) {

					// The explicit component sends the URL to that browser, and
					// FLAG_ACTIVITY_NO_HISTORY keeps the browser activity off the back stack once
					// the user leaves it.
					startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(UrlGetIt))
									.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
									.setComponent(componentName));

				} else {
					// No known browser found, start normally
					startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getSplashActivityClass()));
				} //end else


			} else {
				// No internet conection
				startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getSplashActivityClass()));
			} //end else
		}
		else
		{
			// Application already installed, start normally
			startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getSplashActivityClass()));
		} //end else
	}
}
