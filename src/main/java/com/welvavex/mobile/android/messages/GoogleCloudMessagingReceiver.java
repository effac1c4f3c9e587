package com.welvavex.mobile.android.messages;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.DeregisterForPush;
import com.welvavex.outdoors.gpsapp.restapi.RegisterForPush;

import java.io.IOException;

/**
 * Handles received push notifications
 */
public class GoogleCloudMessagingReceiver extends WakefulBroadcastReceiver {

	/**
	 * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The L suffix forces long arithmetic;
	 * in int this would overflow.
	 */
	private static final long THIRTY_DAYS_MILLIS = 30L*24*60*60*1000;
	
	private static final String LAST_PUSH_REG_DATE = "last_push_reg_date";
	private static final String LAT_APP_VERSION_CODE = "last_app_version_code";
	
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Register to Google Cloud Messaging and provide the registration ID to the server
	 */
	public static void register() {
		// gcm.register blocks on the network, so it runs on its own thread and not on the
		// caller's.
		new Thread() {
			@Override
			public void run() {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(WelvavexBaseApplication.getInstance().getApplicationContext());

				try {
					SharedPreferences gcmPrefs = getGCMPreferences();
					// check app version;
					int lastAppVersionCode = gcmPrefs.getInt(LAT_APP_VERSION_CODE, Integer.MIN_VALUE);
					int appVersionCode = WelvavexBaseApplication.getInstance().getAppVersionCode();
					boolean appUpdated = lastAppVersionCode != appVersionCode;
					
					if (appUpdated || ConfigurationManager.pushMessageToken.get().trim().length() == 0) {
						// App was updated or no push token is stored yet, register now
						String registrationId = gcm.register(SENDER_ID);
						Log.i("mydebug", "New registrationId received");
						
						// If it has been more than 30 days since we last registered push ID or the ID has changed, re register
						long lastRegistrationDate = gcmPrefs.getLong(LAST_PUSH_REG_DATE, System.currentTimeMillis() + THIRTY_DAYS_MILLIS);
						long millisSinceLastReg = System.currentTimeMillis() - lastRegistrationDate;
						long millisToExpiry = THIRTY_DAYS_MILLIS - millisSinceLastReg;
						
						// The server is told again only when the token changed or the last
						// registration is 30 days old or more.
						if (!ConfigurationManager.pushMessageToken.get().equals(registrationId) || millisToExpiry <= 0) {
							ConfigurationManager.pushMessageToken.set(registrationId);
							// The date is stored only after the server call succeeds; on failure the
							// stored token is cleared so that a later run registers again.
							new RegisterForPush(new RestAPISuccessFailureListener() {
								@Override
								public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
									getGCMPreferences().edit().putLong(LAST_PUSH_REG_DATE, System.currentTimeMillis()).commit();
								}
						
								@Override
								public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
									ConfigurationManager.pushMessageToken.set("");
									Log.w("GoogleCloudMessagingReceiver", "Error registering push notification", e);
								}
							}).execute();
						}
					}
					
					// always update last version - even if we didn't send any server notification as it is possible that different regId arrives on the same version code,
					// it should be transparent for the server
					gcmPrefs.edit().putInt(LAT_APP_VERSION_CODE, appVersionCode).commit();
				} catch (IOException e) {
					Log.w("GoogleCloudMessagingReceiver", "Error registering push notification", e);
				}
			}
		}.start();
	}
	
	/**
	 * Unregisters and notifies the server
	 */
	public static void unregister() {
		// Runs on the caller's thread, and gcm.unregister blocks. The server is told only if
		// unregister did not throw.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(WelvavexBaseApplication.getInstance().getApplicationContext());
		try {
			gcm.unregister();
			new DeregisterForPush(new RestAPISuccessFailureListener() {
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {

				}
		
				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
					Log.w("GoogleCloudMessagingReceiver", "Error un-registering push notification", e);
				}
			}).execute(true);
		} catch (IOException e) {
			Log.w("GoogleCloudMessagingReceiver", "Error un-registering push notification", e);	
		}
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GoogleCloudMessagingService will handle the intent
        try {
        	// Sends the broadcast on to GoogleCloudMessagingService inside this package.
        	ComponentName comp = new ComponentName(context.getPackageName(), GoogleCloudMessagingService.class.getName());
        	
            // Start the service because we are already in a Wake Lock
	        startWakefulService(context, (intent.setComponent(comp)));
	        
	        // we've done everything we want with the intent, 
	        // so ensure that no other broadcast receiver gets a crack 
	        // at handling it
	        setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
			Log.w("GoogleCloudMessagingReceiver", "Error handling push notification msg", e);	
		}
	}
	
	private static SharedPreferences getGCMPreferences() {
		Context appContext = WelvavexBaseApplication.getInstance().getApplicationContext();
		// Preferences private to this app, in a file named after this class.
		return appContext.getSharedPreferences(GoogleCloudMessagingReceiver.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
