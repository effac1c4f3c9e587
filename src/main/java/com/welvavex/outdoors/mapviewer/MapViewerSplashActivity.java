/*
 * Splash screen that, after the shared splash setup, starts Crashlytics through Fabric and tags
 * crash reports with the stored user id, name, email and server URL.
 */
package com.welvavex.outdoors.mapviewer;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.welvavex.mobile.android.SplashActivity;
import com.welvavex.mobile.config.ConfigurationManager;

import io.fabric.sdk.android.Fabric;

public class MapViewerSplashActivity extends SplashActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fabric must be initialized first, because the lines below use Crashlytics.getInstance().
		Fabric.with(this, new Crashlytics());

        Crashlytics.getInstance().core.setUserIdentifier("" + ConfigurationManager.userId.get());
        Crashlytics.getInstance().core.setUserName(ConfigurationManager.username.get());
        Crashlytics.getInstance().core.setUserEmail(ConfigurationManager.userEmail.get());

        Crashlytics.getInstance().core.setString("server", ConfigurationManager.serverUrl.get());
	}

}
