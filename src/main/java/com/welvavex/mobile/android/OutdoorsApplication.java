/*
 * Serves as the shared application base for the outdoors map app, which concrete subclasses finish
 * by naming their activity classes. It builds the map type and overlay lists that screens read,
 * and it shows and clears notifications. It holds the one static navigator that may be active at a
 * time (point, route or track) and mirrors its target into default shared preferences. It tracks
 * the recording trip and activity recorder, opens and links a Facebook session, and starts trip
 * and social network syncs. Navigation and waypoint changes also arrive as broadcasts, through
 * receivers registered once in onCreate.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapTileProvider;
import com.welvavex.mobile.android.map.WelvavexMapTileSource;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.tasks.FacebookConnectTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.navigating.PointNavigator;
import com.welvavex.outdoors.gpsapp.navigating.RouteNavigator;
import com.welvavex.outdoors.gpsapp.navigating.TrackNavigator;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.tileprovider.MapTileProviderArray;

public abstract class OutdoorsApplication extends WelvavexBaseApplication {
	private static final String DEBUG_KEY = "308201e53082014ea00302010202044e5eae84300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303833313231353832385a170d3431303832333231353832385a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100d2d0b4cbdf4b2f31bd6d0b9bcd323f6f682d9d9fc667dcae9880662b8abd237a4cd3188eb6324de08cac5199b9bca79904309b4a474ddc5cc58d24bc0c1a912bb384ab4ccef4c8ec288700a2f52adcf27e25df8310e7e122a908b6103388af9809e9fa2cb8dcb31182c990976275b830a38df2e372e5a6b9dd270779283a500b0203010001300d06092a864886f70d0101050500038181002bf0508cf701fcfcb07dbb3005c712197cdac2ae5e8d30b3aae88c3fa45a1637c9918955d5f9687ab0bc024ff0429eaae7733b9bb60d4bc6aff7eeb3e48c29ad99f92cce68408d8e69cd7867d8bf3cef0b08ccfede90b758ca1c3004c71748d4700425c80c65a279a6223fb0f319ac0db6f7a447a002f9c6866b9dc776fb6971";
		
	/**
	 * Public flag that this class never reads or writes after setting it false.
	 */
	public boolean bloodInfoShown = false;

	/**
	 * At most one of these three navigators is live at a time, because every start path calls
	 * stopNavigating first. Being static, they are shared by all callers and outlive any one
	 * Activity.
	 */
	private static PointNavigator pointNavigator;
	private static RouteNavigator routeNavigator;
	private static TrackNavigator trackNavigator;
	/**
	 * Set by checkSuspendedTrip when a trip id is stored but no trip is loaded, and cleared again
	 * by closeTrip and continueActiveTrip.
	 */
	private static boolean tripWasSuspended; 
	private BroadcastReceiver currentPointReachedReceiver;
	private BroadcastReceiver navigationStoppedReceiver;

	/**
	 * Copy-on-write lists, so a screen iterating them works on a snapshot while initMaps adds and
	 * removes entries.
	 */
	protected CopyOnWriteArrayList<WelvavexMapType> availableMapTypes = new CopyOnWriteArrayList<WelvavexMapType>();
	protected CopyOnWriteArrayList<WelvavexMapType> availableMapOverlays = new CopyOnWriteArrayList<WelvavexMapType>();
	public static final int SHOW_STATS = 44;
	private BroadcastReceiver mUnmountReceiver;
	/**
	 * Cached map pack manager, kept null while external storage is unmounted or no pack is
	 * available; see getMapPackManager.
	 */
	protected MapPackManager mapPackManager;
	
	/**
	 * Subclasses return the concrete Activity classes, so shared code can build intents without
	 * knowing the app flavor.
	 */
	public abstract Class getMainActivityClass();
	public abstract Class getMapActivityClass();
	public abstract Class getMobileMapsActivityClass();
	public abstract Class getMyTripsActivityClass();
	public abstract Class getSettingsActivityClass();
	public abstract Class getMessageViewActivityClass();
	public abstract Class getMapOverlayActivityClass();
	public abstract Class getTripReviewActivityClass();
	public abstract Class getSplashActivityClass();

	/**
	 * Receivers are registered only after the base application has initialised.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setupBroadcastListeners();
	}

	@Override
	protected void initAppSpecifics() {
		//LOC: add here resources we want Welvavex library to use which are different from the basics
		ResourceManager.addResource("lap", "track");
	}
	
	@Override
	public void initMaps() {
		// The old entries go only once the new ones are in: the bundles' sync thread runs this again
		// while screens read the lists, which must never be empty.
		int oldTypes = availableMapTypes.size(), oldOverlays = availableMapOverlays.size();
		// With six old entries, the list grows to twelve here and subList(0, 6).clear() then
		// leaves only the six new ones. On the first call oldTypes is 0 and nothing is cleared.
		availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_topo), "Topo", 't', 2, 18, 16, 25));
		availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_aerial), "Aerial", 'a', 2, 19, 16));
		availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_hybrid), "Hybrid", 'h', 2, 19, 17));
		availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_outdoors), "Outdoors", 'k', 2, 19, 17));
		availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_street), "Streets", 's', 2, 19, 5));
		availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_ocycle), "OpenCycleMap", 'c', 2, 17, 12));
		availableMapTypes.subList(0, oldTypes).clear();
		
		// The first overlay has an empty server id and stands for no overlay, so index 0 of this
		// list means no overlay is drawn.
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.none), "", 'n', 0, 0));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_forest), "ForestRoads", 'z', 9, 18));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_public_land), "PublicLandOverlay", 'b', 2, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_land_ownership), "Plat", 'u', 9, 18));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_lake_contours), "LakeContours", 'l', 8, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_satellite), "WeatherIrSatellite", 'e', 2, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_doppler), "WeatherDopplerRadar", 'd', 2, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_doppler_ca), "WeatherCanadaDopplerRadar", 'q', 2, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_otemp), "WeatherOceanTemperature", 'g', 2, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_temp), "WeatherCurrentTemperature", 'f', 2, 20));
		availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_wind), "WeatherCurrentWindSpeed", 'w', 2, 20));
		availableMapOverlays.subList(0, oldOverlays).clear();
	}
	
	/**
	 * Returns the first overlay whose server id equals the argument. Entries with a null server id
	 * are skipped, and a null argument never matches, so the result is null.
	 */
	public WelvavexMapType getMapOverlayBySeverId(String overlayServerId) {
		for (WelvavexMapType mapOverlay : availableMapOverlays) {
			if ( (mapOverlay.getServerId() != null) && mapOverlay.getServerId().equals(overlayServerId)) {
				return mapOverlay;
			}
		}
		
		return null;
	}

	protected void setupBroadcastListeners() {
		// Logout arrives on the local broadcast channel and is handled in broadcastReceived.
		registerForLocalBroadcast("BROADCAST_ACTION_LOGOUT", 1);
		
		// The null checks keep a second call from registering the same receiver twice.
		if (currentPointReachedReceiver == null) {
			currentPointReachedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					/*
					 * store the receiving waypoint as the new current waypoint
					 */
					if (intent.getExtras() != null) {
						// Arriving at a point shows a long toast with its label, even when no next
						// point follows.
						String previousPointName = intent.getExtras().getString("extra_previous_point_label");
						if (previousPointName != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.you_have_arrived_at) + " " + previousPointName, Toast.LENGTH_LONG).show();
						}						
						String nextPointName = intent.getExtras().getString("extra_next_point_label");
						String navigatorType = intent.getExtras().getString("EXTRA_NAVIGATOR_TYPE");
						// For route and route-point navigators the stored current waypoint is left
						// unchanged; only other navigator types have their next point written
						// here.
						if ((nextPointName != null) &&
								!"NAVIGATOR_TYPE_ROUTE".equals(navigatorType) && 
								!"NAVIGATOR_TYPE_ROUTE_POINT".equals(navigatorType)){
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OutdoorsApplication.this);
							SharedPreferences.Editor prefEditor = prefs.edit();
							// The next point has no stored id, so -1 is written in its place.
							prefEditor.putInt(OutdoorsApplication.this.getString(R.string.pref_cwp_id), -1);
							prefEditor.putString(OutdoorsApplication.this.getString(R.string.pref_cwp_name), nextPointName);
							// Coordinates are kept as microdegrees in a long. For example
							// 45.123456 becomes 45123456, and the cast truncates toward zero.
							prefEditor.putLong(OutdoorsApplication.this.getString(R.string.pref_cwp_lat), (long)(intent.getExtras().getDouble("extra_next_point_lat")*1E6));
							prefEditor.putLong(OutdoorsApplication.this.getString(R.string.pref_cwp_long), (long)(intent.getExtras().getDouble("extra_next_point_lon")*1E6));
							prefEditor.commit();
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			// Priority 1 orders this receiver ahead of priority-0 receivers for the same ordered
			// broadcast.
			intentFilter.setPriority(1);
			
			registerReceiver(currentPointReachedReceiver, intentFilter);			
		}	
		
		if (navigationStoppedReceiver == null) {
			navigationStoppedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The navigator is cleared only when the sender asks for it. The track-mode
					// downgrade below runs on every finish broadcast either way.
					if (intent.getBooleanExtra("com.welvavex.mobile.android.EXTRA_BOOL_CLEAR_NAVIGATION", false)) {
						stopNavigating(OutdoorsApplication.this);
					}
					trySwitchingToTheMostPowerSavingLocationTrackMode();
				}
			};
			IntentFilter intentFilter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_FINISH");
			intentFilter.setPriority(1);
			
			registerReceiver(navigationStoppedReceiver, intentFilter);			
		}	
	}
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		// Both branches pass the broadcast to the base class. Logout first drops the guide trip so
		// it cannot carry over to the next user.
		if ("BROADCAST_ACTION_LOGOUT".equals(action)) {
			// logout accomplished; reset explicitly assigned guide trip
			resetGuideTrip();
			super.broadcastReceived(context, action, intent);
		}
		else {
			super.broadcastReceived(context, action, intent);
		}
	}
		
	/**
	 * A paused recorder counts as not recording, and so does a missing one.
	 */
	public boolean isRecording () {
		ActivityRecorder recorder = getActivityRecorder();
		return recorder != null && recorder.isRecording() && !recorder.isPaused();
	} 	
	
	/**
	 * The stored id is narrowed to int. A value of -1 means no trip is being recorded.
	 */
	private int getTripId() {
		return (int)ConfigurationManager.currentlyRecordingTripId.get();
	}
	
	/**
	 * Needs both a stored trip id and a loaded trip. A stored id alone is the suspended case in
	 * checkSuspendedTrip.
	 */
	public boolean tripActive() {
		return getTripId() != -1 && getRecordingTrip() != null;
	}
	
	@Override
	protected void checkSuspendedTrip() {
		// Only decides when no trip is held in memory. A stored id with no loaded trip marks the
		// trip as suspended until it is continued or closed.
		if (recordingTrip == null) {
			tripWasSuspended = getTripId() != -1;
		}
	}
	
	public boolean tripWasSuspended() {
		return tripWasSuspended;
	}
	
	/**
	 * Posts or replaces the notification under uniqueId; clearNotification removes it with the
	 * same id. iconIdOld is not used. The app name serves as both title and ticker, and messageId
	 * is a string resource.
	 */
	public void showNotification(int uniqueId, Intent notificationIntent, int messageId, int iconId, int iconIdOld) {
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Request code 0 and flags 0 mean that an intent equal to an earlier one, extras aside,
		// gets back the existing PendingIntent with its old extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification.Builder bldr = new Notification.Builder(this)
		.setSmallIcon(iconId)
		.setTicker(getString(R.string.app_name))
		.setWhen(System.currentTimeMillis())
		.setContentTitle(getString(R.string.app_name))
		.setContentText(getString(messageId))
		.setContentIntent(contentIntent)
		.setAutoCancel(true);
	    Notification notification;
	    // Build the notification to be used for pre-API 16 and post-API 16 devices
	    if (Build.VERSION.SDK_INT < 16) {
	    	notification = bldr.getNotification();
	    } else {
	        notification = bldr.build();
	    }
		mNotificationManager.notify(uniqueId, notification);
	}

	/**
	 * Same as the overload above, but the title comes as a ready string and the body as a string
	 * resource.
	 */
	public void showNotification(int uniqueId, Intent notificationIntent, String notificationTitle, int contentId, int iconId, int iconIdOld) {
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification.Builder bldr = new Notification.Builder(this)
		.setSmallIcon(iconId)
		.setTicker(getString(R.string.app_name))
		.setWhen(System.currentTimeMillis())
		.setContentTitle(notificationTitle)
		.setContentText(getString(contentId))
		.setContentIntent(contentIntent)
		.setAutoCancel(true);
	    Notification notification;
	    // Build the notification to be used for pre-API 16 and post-API 16 devices
	    if (Build.VERSION.SDK_INT < 16) {
	    	notification = bldr.getNotification();
	    } else {
	        notification = bldr.build();
	    }
		mNotificationManager.notify(uniqueId, notification);
	}
	
	/**
	 * Request code attached to the Facebook open request, so the login result can be told apart
	 * from other activity results.
	 */
	public static final int REQUEST_CODE_FACEBOOK = 1234;

	/**
	 * Subclasses override this to supply the application id that loginToFacebook sets on its
	 * session.
	 */
	public String getFacebookAppId() {
		return ""; // override return the app id for a facebook connection if you would like to use that feature.
	}
	
	public boolean isLoggedInToFacebook() {
		// Uses the active session if there is one, otherwise tries to restore one from the cache.
		Session fbSession = Session.getActiveSession();
		if(fbSession == null) {
			fbSession = Session.openActiveSessionFromCache(this);
		}
		if(fbSession != null) {
			fbSession.getExpirationDate().before(new Date(System.currentTimeMillis()-DateTime.daysToMilliseconds(1)));
		}
		return false;
	}
	
	/**
	 * Returns a session only when it is opened. An active or cached session that is closed or
	 * still opening yields null.
	 */
	public Session getFacebookSession() {
		Session fbSession = Session.getActiveSession();
		if(fbSession == null) {
			fbSession = Session.openActiveSessionFromCache(this);
		}
		if(fbSession == null || !fbSession.isOpened()) {
			return null;
		}
		return fbSession;
	}
	
	public void loginToFacebook(final Activity context) {
		// TODO check if we're already connecting and dont do it again
    	Session fbSession = new Session(this);
    	fbSession.setApplicationId(getFacebookAppId());
    	Session.setActiveSession(fbSession);

    	Session.OpenRequest fbOpenRequest = new Session.OpenRequest(context)
		.setRequestCode(REQUEST_CODE_FACEBOOK)
		.setPermissions("publish_actions") //TODO: figure out what permissions are good for our app
		.setCallback(new Session.StatusCallback() {
    		@Override
    		public void call(final Session session, SessionState state, Exception exception) {
    			// TODO check for exception
    			if(session != null && session.getAccessToken().length()>0) {
	    			// The user is fetched asynchronously. On success the user id and access token
	    			// go to FacebookConnectTask, and on error the message is shown as a toast on
	    			// the calling activity.
	    			Request fbRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser fbUser, Response response) {
							if(response.getError() != null) {
								Toast.makeText(context, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
							}
							else {
								new FacebookConnectTask(context,  OutdoorsApplication.this).execute(fbUser.getId(), session.getAccessToken());
							}
						}
	    			});
	    			fbRequest.executeAsync();    			
    			}
    		}
        });
		fbSession.openForPublish(fbOpenRequest);    	
    }
	
	/**
	 * Cancels the notification that showNotification posted under the same uniqueId.
	 */
	public void clearNotification(int uniqueId) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(uniqueId);
	}

	/**
	 * Returns the live list, not a copy, so callers see later initMaps replacements.
	 */
	public CopyOnWriteArrayList<WelvavexMapType> getAvailableMapTypes() {
		return availableMapTypes;
	}

	public CopyOnWriteArrayList<WelvavexMapType> getAvailableMapOverlays() {
		return availableMapOverlays;
	}

	/**
	 * Returns the position of the map type with id 't', which is 0 in the order initMaps builds.
	 * It also falls back to 0 when that type is missing or the list is empty.
	 */
	public int getDefaultMapTypeIndex() {
		int index = 0;
		for (WelvavexMapType mapType: availableMapTypes) {
			if (mapType.getId() == 't')
				return index;
			else
				index++;
		}
		return 0;
	}

	/**
	 * Returns -1 when no map type has the id, unlike getDefaultMapTypeIndex, which falls back to
	 * 0.
	 */
	public int getMapTypeIndexById(char mapTypeId) {
		int index = 0;
		for (WelvavexMapType mapType: availableMapTypes) {
			if (mapType.getId() == mapTypeId)
				return index;
			else
				index++;
		}
		return -1;
	}

	/**
	 * Looks in map types first, then in overlays, so an id present in both lists resolves to the
	 * map type's name.
	 */
	public String getMapTypeUserFriendlyName(char id) {
		//TODO put code to get map type/overlay name here from settings
		for (WelvavexMapType mapType: availableMapTypes) {
			if (mapType != null)
				if (id == mapType.getId())
					return mapType.getName();
		}

		for (WelvavexMapType mapType: availableMapOverlays) {
			if (mapType != null)
				if (id == mapType.getId())
					return mapType.getName();
		}

		// These two ids are named from resources even when the overlay list does not contain them,
		// for example before initMaps has run.
		if (id == 'u')
			return getString(R.string.map_layer_land_ownership);
		if (id == 'b')
			return getString(R.string.map_layer_public_land);
		
		// Any other unknown id is returned as its own character, so 'x' becomes "x".
		return Character.toString(id);
	}
		
	/**
	 * Ends the current trip: it marks the trip inactive, drops it from this object and the online
	 * trip manager, releases the recorder's track mode and resets the trip fields.
	 */
	public void closeTrip() {
		if (recordingTrip != null) {
			recordingTrip.setActive(false);
			Trip tmpTrip = null;
			// The reference is swapped under the trip's write lock, so holders of that lock finish
			// before the field is cleared. The unlock goes through tmpTrip because recordingTrip
			// is already null at that point.
			recordingTrip.writeLock();
			try {
				tmpTrip = recordingTrip;
				recordingTrip = null;
				AndroidOnlineTripManager.getInstance().setRecordingTrip(null);
			} finally {
				tmpTrip.writeUnlock();
			}
		}
		if (activityRecorder != null) {
			// Releases the track mode the recorder held, so location tracking can step down once
			// recording stops.
			getLocationManager().releaseTrackMode(1, activityRecorder);
			activityRecorder = null;
		}		
		tripWasSuspended = false;
		TripFieldManager.resetAllValues();
	}

	/**
	 * Clears only the suspended flag; the stored trip and recorder are left as they are.
	 */
	public void continueActiveTrip() {
		tripWasSuspended = false;
	}
		
	@Override
	public void setActivityRecorder(ActivityRecorder newRecorder) {
		super.setActivityRecorder(newRecorder);
		// A new recorder starts racing the guide trip at once when one is active, so the race
		// survives a change of recorder.
		if (guideTripActive())
			newRecorder.startRace(guideTrip, false);
	}
	
	/**
	 * Stops every kind of navigation. setCurrentWaypointLocation(null) already stops and nulls
	 * pointNavigator, so the final call finds nothing left to stop.
	 */
	public static void stopNavigating(Context appContext) {
		stopNavigatingTrack(appContext);
		stopNavigatingRoute();
		setCurrentWaypointLocation(appContext, null);
		setNavigatingRoutePoint(appContext, null);
	}

	/**
	 * A null point stops point navigation only. A non-null point first stops all navigation, then
	 * starts a new navigator that holds a location track mode until it is stopped.
	 */
	public static void setNavigatingRoutePoint(Context appContext, RoutePoint routePoint) {
		if (routePoint == null){
			if (pointNavigator != null) {
				pointNavigator.stop();
				LocationManager locationManager = LocationManager.getActiveLocationManager();
				if (locationManager != null) {
					// Every retainLocationTrackMode in this class is paired with a release for the
					// same navigator, so each stop must release before the reference is dropped.
					locationManager.releaseLocationTrackMode(pointNavigator);
				}
				pointNavigator = null;
			}
		} else {
			stopNavigating(appContext);
			pointNavigator = new PointNavigator(appContext, routePoint);
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.retainLocationTrackMode(pointNavigator);
			}
			pointNavigator.start();
		}
	}

	public static boolean isNavigatingToPoint() {
		return pointNavigator != null;
	}

	/**
	 * Point navigation wins over route navigation. If the point navigator targets something other
	 * than a RoutePoint, such as a waypoint set from a POI, the result is null and the route
	 * navigator is not consulted.
	 */
	public static RoutePoint getNavigatingRoutePoint() {
		if (pointNavigator != null) {
			Object currentPoint = pointNavigator.getCurrentlyNavigatedPoint();
			if (currentPoint instanceof RoutePoint) {
				return (RoutePoint) currentPoint;
			}
		} else {
			if (routeNavigator != null) {
				return routeNavigator.getCurrentlyNavigatedPoint();
			}
		}
		return null;
	}

	public static GpsPosition getNavigatingTrackPoint() {
		if (trackNavigator != null) {
			return trackNavigator.getCurrentlyNavigatedPoint();
		}
		return null;
	}

	/**
	 * A null route changes nothing; no navigation is stopped. Otherwise the route starts at
	 * initialPosition in the given direction.
	 */
	public static void startNavigatingRoute(Context appContext, Route route, boolean forward, int initialPosition) {
		if (route != null) {
			stopNavigating(appContext);
			routeNavigator = new RouteNavigator(appContext, route, forward);
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.retainLocationTrackMode(routeNavigator);
			}
			routeNavigator.start(initialPosition);
		}
	}

	/**
	 * Same pattern as startNavigatingRoute, but for a track. Unlike setFollowedTrack, it writes no
	 * preferences.
	 */
	public static void startNavigatingTrack(Context appContext, Track track, boolean forward, int initialPosition) {
		if (track != null) {
			stopNavigating(appContext);
			trackNavigator = new TrackNavigator(appContext, track, forward);
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.retainLocationTrackMode(trackNavigator);
			}
			trackNavigator.start(initialPosition);
		}
	}

	public static Route getNavigatingRoute() {
		if (routeNavigator != null) {
			return routeNavigator.getRoute();
		}
		return null;
	}

	public static void stopNavigatingRoute() {
		if (routeNavigator != null) {
			routeNavigator.stop();
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.releaseLocationTrackMode(routeNavigator);
			}
			routeNavigator = null;
		}
	}

	/**
	 * The route step and query methods below do nothing, or return false, when no route is being
	 * navigated.
	 */
	public static void moveToNextPointInRoute() {
		if (routeNavigator != null) {
			routeNavigator.moveToNext();
		}
	}

	public static void moveToPrevPointInRoute() {
		if (routeNavigator != null) {
			routeNavigator.moveToPrev();
		}
	}

	public static boolean canMoveToNextPointInRoute() {
		if (routeNavigator != null) {
			return routeNavigator.canMoveToNext();
		}
		return false;
	}

	public static boolean canMoveToPrevPointInRoute() {
		if (routeNavigator != null) {
			return routeNavigator.canMoveToPrev();
		}
		return false;
	}

	public static boolean isNavigatingRoute() {
		return routeNavigator != null;
	}

	/**
	 * Follows a track and persists its id, start position, go-to-point-only flag and direction, so
	 * the follow can be restored from preferences. navPointPos is only stored; the navigator
	 * itself starts with start() and no position.
	 */
	public static void setFollowedTrack(Context appContext, Track track, int navPointPos, boolean goToNavPointOnly, boolean forward) {
		if (track != null) {
			// stopNavigating also resets the followed-track preferences, which are then written
			// again below.
			stopNavigating(appContext);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt(appContext.getString(R.string.pref_followed_track_id), track.getId());
			prefEditor.putInt(appContext.getString(R.string.pref_nav_point_pos), navPointPos);
			prefEditor.putBoolean(appContext.getString(R.string.pref_goto_navpoint_only), goToNavPointOnly);
			prefEditor.putBoolean(appContext.getString(R.string.pref_followed_track_forward), forward);
			prefEditor.commit();
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (trackNavigator != null) {
				trackNavigator.stop();
				if (locationManager != null) {
					locationManager.releaseLocationTrackMode(trackNavigator);
				}
			}
			trackNavigator = new TrackNavigator(appContext, track, forward);
			if (locationManager != null) {
				locationManager.retainLocationTrackMode(trackNavigator);
			}
			trackNavigator.start();
		}
	}

	/**
	 * The preferences are reset even when no track navigator exists. -1 marks no followed track
	 * and no navigation point, and a null name clears the current waypoint.
	 */
	public static void stopNavigatingTrack(Context appContext) {
		if (trackNavigator != null) {
			trackNavigator.stop();
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.releaseLocationTrackMode(trackNavigator);
			}
			trackNavigator = null;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt(appContext.getString(R.string.pref_followed_track_id), -1);
		prefEditor.putInt(appContext.getString(R.string.pref_nav_point_pos), -1);
		prefEditor.putString(appContext.getString(R.string.pref_cwp_name), null);
		prefEditor.commit();
	}

	public static void moveToNextPointInTrack() {
		if (trackNavigator != null) {
			trackNavigator.moveToNext();
		}
	}

	public static void moveToPrevPointInTrack() {
		if (trackNavigator != null) {
			trackNavigator.moveToPrev();
		}
	}

	public static boolean canMoveToNextPointInTrack() {
		if (trackNavigator != null) {
			return trackNavigator.canMoveToNext();
		}
		return false;
	}

	public static boolean canMoveToPrevPointInTrack() {
		if (trackNavigator != null) {
			return trackNavigator.canMoveToPrev();
		}
		return false;
	}

	public static boolean isNavigatingTrack() {
		return trackNavigator != null;
	}

	/**
	 * Read from preferences, so the answer reflects the last setFollowedTrack call rather than the
	 * live navigator.
	 */
	public boolean isNavigatingToNavPoint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		return prefs.getBoolean(getString(R.string.pref_goto_navpoint_only), false);
	}

	/**
	 * Unpacks a POI or a User into the full overload. A user's last known location is read as
	 * latitude at index 0 and longitude at index 1. Any other non-null type is ignored and changes
	 * nothing.
	 */
	public static void setCurrentWaypointLocation(Context appContext, Object pointToNavigate) {
		if (pointToNavigate == null){
			setCurrentWaypointLocation(appContext, null, 0, 0.0, 0.0, null);
		} else if (pointToNavigate instanceof PointOfInterest) {
			PointOfInterest poi = (PointOfInterest)pointToNavigate;
			setCurrentWaypointLocation(appContext, poi.getName(), poi.getId(), poi.getLatitude(), poi.getLongitude(), "POI");
		} else if (pointToNavigate instanceof User) {
			User user = (User)pointToNavigate;
			setCurrentWaypointLocation(appContext, user.getName(), user.getId(), user.getLastKnownLocation()[0], user.getLastKnownLocation()[1], "USER");
		}
	}

	/**
	 * A null name clears only the waypoint name and stops point navigation; the stored id, type
	 * and coordinates stay. A non-null name stores the waypoint and starts a PointNavigator toward
	 * it.
	 */
	public static void setCurrentWaypointLocation(Context appContext, String locName, int id, double locLat, double locLong, String type){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor prefEditor = prefs.edit();
		if (locName == null) {
			prefEditor.putString(appContext.getString(R.string.pref_cwp_name), null);
			if (pointNavigator != null) {
				pointNavigator.stop();
				LocationManager locationManager = LocationManager.getActiveLocationManager();
				if (locationManager != null) {
					locationManager.releaseLocationTrackMode(pointNavigator);
				}
				pointNavigator = null;
				// The switch to a more power-saving track mode happens only when a point navigator
				// was actually stopped.
				trySwitchingToTheMostPowerSavingLocationTrackMode();
			}
		} else {
			// stopNavigating commits its own preference edits first. This editor commits
			// afterwards, so the waypoint values written here are the ones that remain.
			stopNavigating(appContext);
			prefEditor.putInt(appContext.getString(R.string.pref_cwp_id), id);
			prefEditor.putString(appContext.getString(R.string.pref_cwp_name), locName);
			prefEditor.putString(appContext.getString(R.string.pref_cwp_type), type);
			// Stored as microdegrees. For example -122.4194 becomes -122419400.
			prefEditor.putLong(appContext.getString(R.string.pref_cwp_lat), (long)(locLat*1E6));
			prefEditor.putLong(appContext.getString(R.string.pref_cwp_long), (long)(locLong*1E6));
			// The coordinates are rewrapped as a POI named after the location, so PointNavigator
			// gets one type whatever the source was. The third argument is 0.0F.
			PointOfInterest repackedPoint = new PointOfInterest(locLat, locLong, 0.0F);
			repackedPoint.setName(locName);
			pointNavigator = new PointNavigator(appContext, repackedPoint);
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.retainLocationTrackMode(pointNavigator);
			}
			pointNavigator.start();
		}
		prefEditor.commit();
	}

	/**
	 * Returns null whenever external storage is not mounted, and drops the cached manager in that
	 * case. An unavailable manager is discarded, so the next call builds and checks a fresh one.
	 */
	public MapPackManager getMapPackManager() {
    	if(mUnmountReceiver == null) {
        	mUnmountReceiver = new BroadcastReceiver() {  
				@Override
				public void onReceive(Context context, Intent intent) {
					// When media is ejected, the cached manager is dropped so it is rebuilt on the
					// next call.
					if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
						Log.i(DEBUG_TAG, "Media ejected!");
						mapPackManager = null;
					}
				}
        	};
    	}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mapPackManager = null;
		} else {
			if (mapPackManager == null) {
				mapPackManager = new MapPackManager(this.getApplicationContext());
				if (!mapPackManager.isAvailable()) {
					mapPackManager = null;
				}
			}
		}
		return mapPackManager;
	}
	
	/**
	 * Builds a new provider on every call, always for the default map type, whatever the user has
	 * selected.
	 */
	public MapTileProviderArray getMapTileProvider(Context context) {
		return (new WelvavexMapTileProvider(context, new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), this.getApplicationContext()), true));
	}

	public String getDeviceId_2() {
		try {
			// A SecurityException here, thrown when the telephony permission is missing, falls
			// through to the same fallback as a null id.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getDeviceId() != null)
				return tm.getDeviceId();
		} catch (SecurityException  e) {
		}
		// fall back to the Android id when the telephony id is unavailable
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Called when a product has been purchased.
	 * Default implementation does nothing; applications offering in-app purchases should override this method.
	 * @param productId the id of the product purchased by the user.
	 */
	public void productPurchased(int productId) {
		
	}

	/**
	 * No sync service is started while the trip manager is saving a trip. Otherwise the service is
	 * started, and a repeat start reaches the already running instance.
	 */
	public void syncTrips() {
		if(!AndroidOnlineTripManager.getInstance().isSavingTrip()) {
			Intent intent = new Intent(getApplicationContext(), TripSyncService.class);
			startService(intent);
		}
	}

	/**
	 * Both callbacks mark the social networks as updated, but only success sends the local
	 * completion broadcast. On failure the listener receives just the exception's message.
	 */
	public void syncSocialNetworks(final SuccessFailListener listener) {
		GetSocialNetworkStatus sns = new GetSocialNetworkStatus(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod sucessfulMethod) {
				OutdoorsApplication.this.setSocialNetworksUpdated();
				if(listener != null) {
					listener.success(sucessfulMethod);
				}
				LocalBroadcastManager.getInstance(OutdoorsApplication.this.getApplicationContext()).sendBroadcast(new Intent("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception) {
				OutdoorsApplication.this.setSocialNetworksUpdated();
				if(listener != null) {
					listener.failure(failedMethod, exception.getMessage());
				}
			}
		});
		// A throw from execute still marks the networks as updated, but the listener is not told.
		try{
			sns.execute();
		} catch (Throwable t) {
			setSocialNetworksUpdated();
		}
	}
	
	/**
	 * Compares the first signature of the named package with DEBUG_KEY as a char string. An
	 * unknown package name raises a RuntimeException instead of returning false.
	 */
	public boolean isDebugBuild(String pkg){
	  try {
	    PackageInfo pi = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
	    return pi.signatures[0].toCharsString().equals(DEBUG_KEY);
	  }
	  catch (PackageManager.NameNotFoundException e) { throw new RuntimeException(e); }
	}

	public boolean isConnectedToNetwork() {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		// Checks only whether wifi is enabled, not whether it is connected. With wifi enabled this
		// always returns true.
		if(wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) { // if wifi is enabled, we're good
			
			// MyTopo without wifi does not use the mobile data connection
			if(isMyTopoApp()) {
				return false;
			}
			else {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// Other apps count mobile data as a connection only in the DATA_CONNECTED state.
				if(tm.getDataState() != TelephonyManager.DATA_CONNECTED) {
					return false;
				}
				
			}
		}
		return true;		
		
	}

	/**
	 * Returns a new vector on each call, holding the same four product ids in a fixed order, so
	 * callers may change it freely.
	 */
	public Vector<String> getProductTypes() {
		Vector<String> productTypes = new Vector<String>();
		productTypes.add("BackpackerMagazinePremiumTrip");
		productTypes.add("BackpackerMagazineFeaturedPremiumTrip");
		productTypes.add("BackpackerMagazineTripPack");
		productTypes.add("BackpackerMagazineFeaturedTripPack");
		
		return productTypes;
	}
	
	/**
	 * Only delegates to the base class; subclasses can add teardown here.
	 */
	@Override
	public void onLastActivityDestroy() {
		super.onLastActivityDestroy();
	}
}
