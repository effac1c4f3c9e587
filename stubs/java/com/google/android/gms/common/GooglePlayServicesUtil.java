// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): says
// whether Google Play services can be used. On this machine the services the app uses are the
// project's stand-ins, which are always present: SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored here, while the real method inspects the Play services installed
		// on the device.
		return ConnectionResult.SUCCESS;
	}

	/** Missing, outdated or disabled services are the ones the user can put right. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}
}
