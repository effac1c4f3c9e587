/*
 * Base screen for the outdoor activities: it ties each screen's lifecycle to GPS tracking, trip
 * recording, waypoint navigation and app-wide prompts. onCreate resumes a suspended trip and, when
 * the recording service still runs, binds to it to take back its buffered positions.
 * onStart/onStop hold and release a location track mode, and onResume/onPause attach and detach
 * the GPS indicator listener, recorder listener and trip-update receiver. Navigation state is kept
 * in default SharedPreferences, which the waypoint methods read and rewrite. Alert dialogs run as
 * AlertDialogActivity with numeric request codes, and onActivityResult turns each answer into an
 * action.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.facebook.Session;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.TripPublishDialog;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.login.LoginRegisterActivity;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * Implements ServiceConnection only so that a bind made with this activity as the connection marks
 * the recording service as connected.
 */
public abstract class OutdoorsBaseActivity extends WelvavexBaseActivity implements ServiceConnection {
	protected TripRecordingService tripRecordingService = null;
	/**
	 * Static, so one flag is shared by every instance of every subclass; ensureRecordingService
	 * and onServiceConnected set it and stopTripRecordingService clears it, which keeps the
	 * service from being started or stopped twice.
	 */
	private static boolean connected = false;
	/**
	 * Both buttons of GPS dialog 79 reset this to true.
	 */
	private static boolean promptIfGpsDisabled = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity,
	 * not just while resumed.
	 */
	private BroadcastReceiver sdMountReceiver;
	protected LocationListener gpsListener;
	protected ServiceConnection tripRecordingServiceConnection;
	/**
	 * Callback registered with TripSyncService while a waypoint is being navigated; onPause
	 * removes it and sets it to null, so a later setCurrentWaypointLocation builds a new one.
	 */
	protected CallbackHandler currentPOIUpdater;
	/**
	 * Stays -1 until setNewMessageId is called; sent as "_id" to MessageViewActivity when request
	 * 87 returns result 2.
	 */
	protected int newMessageId = -1;

	public OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) this.getApplication();
	}

	/**
	 * Empty hook that subclasses override; onResume calls it with the application's recorder
	 * before asking the recorder to re-register for location.
	 */
	protected void registerRecordingListener(ActivityRecorder rec) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerForSdCardMount();
		// Only a trip suspended at the application level is resumed. The first branch relies on
		// the service's static recording flag and binds to reclaim its data. The second starts the
		// service when the application itself reports recording.
		if (getOutdoorsApplication().tripWasSuspended()) {
			getOutdoorsApplication().getRecordingTrip();
			if (TripRecordingService.isRecording) {
				getOutdoorsApplication().continueActiveTrip();
				initRecordingServiceConnection();
			}
			if (getOutdoorsApplication().isRecording()) {
				ensureRecordingService();
			}
		}
		// The post-splash checks run only when the launching intent says the splash was shown, so
		// they do not repeat on every screen.
		if (getIntent().getBooleanExtra("extra_splash_shown", false)) {
			postSplashSequence();
		}
		// The failure broadcast is handled in broadcastReceived, which re-checks GPS when the
		// reason is "gps_disabled".
		registerForLocalBroadcast("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED");
	}

	protected void onDestroy() {
		// Leaving a screen can lower the GPS track mode even while other screens are still open;
		// the switch is left to the application.
		OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
		if (sdMountReceiver != null)
			unregisterReceiver(sdMountReceiver);
		super.onDestroy();
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED".equals(action)) {
			String teamTrackingUpdateFailureReason = intent.getStringExtra("BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON");
			// The null check comes first because the failure reason extra may be missing; any
			// reason other than "gps_disabled" is ignored.
			if (teamTrackingUpdateFailureReason != null && teamTrackingUpdateFailureReason.equals("gps_disabled")) {
				checkGPSAvailability();
			}
		}
	}

	protected void postSplashSequence() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs on every post-splash sequence, so the stored time is overwritten with the latest
		// launch rather than kept from the first one.
		prefs.edit().putLong("app_install_date", System.currentTimeMillis()).commit();

		checkGPSAvailability();
		
		checkSdCardActivation();
		// Social networks are synced only for a logged-in user; the callback argument is null.
		if (getLoginManager().isUserLoggedIn())
			getOutdoorsApplication().syncSocialNetworks(null);
	}

	/**
	 * A trip deleted remotely only produces a dialog, so recording state is left alone. A local
	 * deletion clears the waypoint display, stops the recording service and drops to the most
	 * power-saving track mode.
	 */
	protected void onActiveTripDeleted(String name, boolean remote) {
		if (remote) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(OutdoorsBaseActivity.this);
			alertBuilder.setMessage(String.format(getString(R.string.trip_has_been_deleted_remotely), name));
			alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertBuilder.create().show();
		} else {
			updatedWaypoint();
			stopTripRecordingService();
			OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
		}
	}
	
	protected void checkGPSAvailability() {
		WelvavexBaseApplication.checkGPSAvailabilityOrWarn(this);
	}

	@Override
	public void promptLoginRegister() {
		// Passes -1 as the message resource; promptLoginRegister(int, boolean) forwards it
		// unchanged as "extra_message".
		promptLoginRegister(-1);
	}

	/*
	 * opens the login/register screen, optionally with a message
	 */
	public void promptLoginRegister(int msg_resid) {
		promptLoginRegister(msg_resid, false);
	}

	public void promptLoginRegister(int msg_resid, boolean hide_register_option) {
		// Skips starting the login screen when this activity is already finishing.
		if (!isFinishing()) {
			Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
			loginIntent.putExtra("extra_message", msg_resid);
			loginIntent.putExtra("extra_hide_register_option", hide_register_option);
			// CLEAR_TOP brings an existing login screen forward and drops the activities above it
			// instead of stacking another copy.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		}
	}

	/**
	 * syncs the digital map bundles
	 */
	public void checkSdCardActivation() {
		// Called from the post-splash sequence and again from the media-mount receiver each time
		// storage is mounted.
		getDigitalMapBundlesManager().syncDigitalMapBundles(true, true, null);
	}

	/*
	 * listen for sdcard mounting so map bundle activation is checked again
	 */
	protected void registerForSdCardMount() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media-mounted intents carry a file: data URI, so without this data scheme the filter
		// would never match them.
		filter.addDataScheme("file");
		sdMountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				checkSdCardActivation();
			}
		};
		registerReceiver(sdMountReceiver, filter);
	}

	protected void updateGPSIndicator() {
		// Any status other than 1 is treated as no fix, so the indicator is zeroed at once instead
		// of waiting for the next GPS callback.
		if (LocationManager.getActiveLocationManager().getGpsStatus() != 1) {
			runOnUiThread(new Runnable() {
				public void run() {
					GPSIndicator indicator = (GPSIndicator) findViewById(R.id.gps_indicator);
					if (indicator != null) {
						indicator.setGpsLevel(0);
					}
				}
			});
		}
		if (gpsListener == null) {
			// Built only once per activity and kept across pause/resume; onPause removes it and
			// onResume adds it back.
			gpsListener = new LocationListener() {
				private int gpsStatus = 0;

				@Override
				public void positionChanged(final GpsFixData position) {
					// Null and the BAD_FIX sentinel are skipped, so the indicator keeps its last
					// level until a usable fix or a status change arrives.
					if (position != null && position != GpsFixData.BAD_FIX) {
						runOnUiThread(new Runnable() {
							public void run() {
								GPSIndicator indicator = (GPSIndicator) findViewById(R.id.gps_indicator);
								if (indicator != null) {
									// View access is posted with runOnUiThread because the
									// location callbacks are not assumed to come on the UI thread;
									// a layout without gps_indicator is tolerated.
									indicator.setGpsLevel(position.getQuality());
								}
							}
						});
					}
				}

				@Override
				public void gpsStatusChange(int status, long timeUntilAvail) {
					if (status != 1) {
						runOnUiThread(new Runnable() {
							public void run() {
								GPSIndicator indicator = (GPSIndicator) findViewById(R.id.gps_indicator);
								if (indicator != null) {
									indicator.setGpsLevel(0);
								}
							}
						});
					} else if (gpsStatus != 1) {
					}
					// Remembers the last status so the next callback can compare against it.
					gpsStatus = status;
				}
			};
			LocationManager.addListener(gpsListener);
		}
	}

	/**
	 * return default LocationManager.TrackMode
	 * 
	 * Should be defined in children classes
	 */
	protected int defaultTrackMode() {
		// Subclasses override this; the value is used both to retain the mode in onStart and to
		// release it in onStop, with this activity as the owner.
		return 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Must stay paired with releaseTrackMode in onStop using the same mode and owner, or the
		// mode stays held after the screen is hidden.
		WelvavexBaseApplication.getLocationManager().retainTrackMode(defaultTrackMode(), this);
	}

	@Override
	protected void onStop() {
		WelvavexBaseApplication.getLocationManager().releaseTrackMode(defaultTrackMode(), this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateGPSIndicator();
		if (gpsListener != null)
			LocationManager.addListener(gpsListener);
		// The recorder may be null when no trip is active; otherwise it gets this screen's
		// listener and re-registers for location updates.
		ActivityRecorder rec = getOutdoorsApplication().getActivityRecorder();
		if (rec != null) {
			this.registerRecordingListener(rec);
			rec.reRegisterForLocation();
		}
		IntentFilter intentF = new IntentFilter("BROADCAST_TRIP_UPDATED");
		// Registered only while resumed; onPause unregisters it, so trip updates sent while paused
		// are not seen by this screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(tripUpdateLocalBroadcastReceiver, intentF);
	}

	private BroadcastReceiver tripUpdateLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean active = intent.getExtras().getBoolean("EXTRA_ACTIVE", false);
			boolean deleted = intent.getExtras().getBoolean("EXTRA_DELETED", false);
			boolean remote = intent.getExtras().getBoolean("EXTRA_REMOTE", false);
			// Only a deletion of the active trip matters here; updates to other trips or
			// non-deleting updates are ignored.
			if (active && deleted) {
				String name = intent.getExtras().getString("EXTRA_NAME");
				onActiveTripDeleted(name, remote);
			}
		}
	};

	@Override
	protected void onPause() {
		// Undoes each registration made in onResume and by waypoint navigation, so no callback
		// reaches a paused screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tripUpdateLocalBroadcastReceiver);
		if (gpsListener != null) {
			LocationManager.removeListener(gpsListener);
		}
		if (currentPOIUpdater != null) {
			TripSyncService.removeListner(currentPOIUpdater);
			currentPOIUpdater = null;
		}
		final ActivityRecorder rec = getOutdoorsApplication().getActivityRecorder();
		if (rec != null)
			rec.setRecordingListener(null);
		// Unbinds only when both a connection object and a bound service exist; any unbinding
		// exception is swallowed and the connection field is then left as is.
		if (tripRecordingServiceConnection != null && tripRecordingService != null) {
			try {
				unbindService(tripRecordingServiceConnection);
				tripRecordingServiceConnection = null;
			} catch (Exception e1) {
			}
		}
		// When the screen is already off, a check runs 10 seconds later. If the screen is still
		// off, a recorder that is not recording gives up track mode 1. When there is no recorder,
		// or it is recording, the application picks the most power-saving mode.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!pm.isScreenOn()) {
						if (rec != null && !rec.isRecording())
							WelvavexBaseApplication.getLocationManager().releaseTrackMode(1, rec);
						else
							OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
					}
				}
			}, 10000);
		}
		super.onPause();
	}
	
	/**
	 * Does nothing unless a recorder exists and is recording. It pauses first, lowers GPS use,
	 * stops the service, then saves the recording trip so the paused state is persisted.
	 */
	protected void pauseTracking() {
		final ActivityRecorder rec = getOutdoorsApplication().getActivityRecorder();
		if (rec != null && rec.isRecording()) {
			rec.pause();
			OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
			stopTripRecordingService();
			Trip t = getOutdoorsApplication().getRecordingTrip();
			TripManager.getInstance().saveTrip(t);
		}
	}

	/**
	 * Like pauseTracking, but ends the current lap and does not change the track mode.
	 */
	protected void stopTracking() {
		final ActivityRecorder rec = getOutdoorsApplication().getActivityRecorder();
		if (rec != null && rec.isRecording()) {
			rec.stopCurrentLap();
			stopTripRecordingService();
			Trip t = getOutdoorsApplication().getRecordingTrip();
			TripManager.getInstance().saveTrip(t);
		}
	}

	public void showAlertDialog(int actionId, int titleResource, String message, int positiveButton, int negativeButton) {
		showAlertDialog(null, actionId, titleResource, message, positiveButton, negativeButton);
	}

	/**
	 * A titleResource of -1 leaves the title out. The answer arrives in onActivityResult under
	 * actionId, routed through the fragment when one is given. Every call also broadcasts
	 * NAVIGATION_FINISH locally.
	 */
	public void showAlertDialog(Fragment fragment, int actionId, int titleResource, String message, int positiveButton, int negativeButton) {
		Intent intent = new Intent(this, AlertDialogActivity.class);
		if (titleResource != -1) {
			intent.putExtra("title", titleResource);
		}
		intent.putExtra("messageText", message);
		intent.putExtra("pos", positiveButton);
		intent.putExtra("neg", negativeButton);
		
		if (fragment == null)
			startActivityForResult(intent, actionId);
		else
			this.startActivityFromFragment(fragment, intent, actionId);
		Intent intent_navigation_finish = new Intent ("com.welvavex.mobile.android.NAVIGATION_FINISH");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent_navigation_finish);
	}

	public void showAlertDialog(int actionId, int titleResource, int messageResource, int positiveButton, int negativeButton) {
		showAlertDialog(null, actionId, titleResource, getString(messageResource), positiveButton, negativeButton);
	}

	/**
	 * The version without a title passes -1, so the dialog has no title.
	 */
	public void showAlertDialog(int actionId, int messageResource, int positiveButton, int negativeButton) {
		showAlertDialog(null, actionId, -1, getString(messageResource), positiveButton, negativeButton);
	}

	public void setNewMessageId(int newMessageId) {
		this.newMessageId = newMessageId;
	}

	/**
	 * Sources are tried in order: a saved waypoint name in preferences, then the route point being
	 * navigated, then the track point being navigated; with none of them it returns null. Saved
	 * coordinates are longs in millionths of a degree, so 47123456 becomes 47.123456.
	 */
	public UserLocation getCurrentWaypoint() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String waypointName = prefs.getString(getString(R.string.pref_cwp_name), null);
		UserLocation currentWaypoint = null;
		if (waypointName != null) {
			currentWaypoint = new UserLocation(prefs.getInt(getString(R.string.pref_cwp_id), 0), waypointName,
					prefs.getLong(getString(R.string.pref_cwp_lat), 0l) / 1E06, prefs.getLong(getString(R.string.pref_cwp_long), 0l) / 1E06, "",
					prefs.getString(getString(R.string.pref_cwp_type), null));
		} else if (OutdoorsApplication.getNavigatingRoutePoint() != null) {
			RoutePoint rp = OutdoorsApplication.getNavigatingRoutePoint();
			currentWaypoint = new UserLocation(rp.getId(), rp.getName(), rp.getLatitude(), rp.getLongitude(), "", "ROUTE_POINT");
		} else if (OutdoorsApplication.getNavigatingTrackPoint() != null) {
			GpsPosition pos = OutdoorsApplication.getNavigatingTrackPoint();
			// A track point has no id, so 0 is used with type "TRACK_POINT".
			currentWaypoint = new UserLocation(0L, pos.getNavLabel(), pos.getGpsFixData().getLatitude(), pos.getGpsFixData().getLongitude(), "", "TRACK_POINT");
		}
		return currentWaypoint;
	}

	public void onWaypointUpdated() {
		updatedWaypoint();
	}

	public void updatedWaypoint() {
	}

	// setting of current way point to navigate
	public void setCurrentWaypointLocation(Object waypoint) {
		if (waypoint == null) {
			setCurrentWaypointLocation(null, 0, 0.0, 0.0, null);
		} else if (waypoint instanceof PointOfInterest) {
			PointOfInterest wp = (PointOfInterest) waypoint;
			setCurrentWaypointLocation(wp.getName(), wp.getId(), wp.getLatitude(), wp.getLongitude(), "POI");
		} else if (waypoint instanceof User) {
			User wp = (User) waypoint;
			// A user's target is element 0 and element 1 of its last known location array, used as
			// latitude and longitude.
			setCurrentWaypointLocation(wp.getName(), wp.getId(), wp.getLastKnownLocation()[0], wp.getLastKnownLocation()[1], "USER");
		}
	}

	/**
	 * Removing before registering again keeps the single handler from being registered twice when
	 * the waypoint changes. Each TripSyncService callback then refreshes the waypoint through
	 * updateCurrentWaypoint.
	 */
	public void setCurrentWaypointLocation(String name, int id, double latitude, double longitude, String locationType) {
		// create a handler if this is the first setting of waypoint
		if (currentPOIUpdater == null) {
			currentPOIUpdater = new CallbackHandler() {

				@Override
				public boolean callbackAction(Object object, String message) {
					updateCurrentWaypoint();
					return true;
				}
			};
		} else {
			// remove the current callback if waypoint already exists we will
			// create a new one for the new waypoint
			TripSyncService.removeListner(currentPOIUpdater);
		}
		// register the handler with trip sync service
		TripSyncService.registerListener(currentPOIUpdater);
		OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), name, id, latitude, longitude, locationType);
		// Lets subclasses redraw after the application has stored the new target.
		updatedWaypoint();
	}

	/* detaches a waypoint poi when it has been deleted */
	protected void detachCurrentWaypoint() {
		if (currentPOIUpdater != null) {
			try {
				TripSyncService.removeListner(currentPOIUpdater);
			} catch (Exception e) {
			}
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt(getString(R.string.pref_cwp_id), 0);
		prefEditor.putString(getString(R.string.pref_cwp_name), "");
		prefEditor.commit();
		updatedWaypoint();
	}

	/*
	 * updates waypoint with poi parameter if it is the same
	 */
	protected void checkUpdateCurrentWaypoint(PointOfInterest poi) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int current = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		if (current != 0 && current == poi.getId()) {
			OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), poi.getName(), poi.getId(), poi.getLatitude(), poi.getLongitude(), "POI");
			updatedWaypoint();
		}
	}

	/**
	 * Asks with request 35; onActivityResult then detaches the waypoint on result 2 or clears it
	 * on result 3.
	 */
	protected void checkForDeletingCurrentWaypoint(PointOfInterest poi) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int current = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		// display current waypoint confirmation if same as location being
		// deleted
		if (current != 0 && current == poi.getId()) {
			showAlertDialog(35, R.string.title_confirm_deletion_point,
					getString(R.string.action_confirm_deletion_waypoint), R.string.continue_navigation, R.string.clear);
		}
	}

	/*
	 * updates the current target waypoint with values of POI, user or item of that type does not exist removed from the preferences
	 */
	protected void updateCurrentWaypoint() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final int current = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		if (current == 0) { // no current way point was available
			return;
		}
		String type = prefs.getString(getString(R.string.pref_cwp_type), null);
		if ("USER".equals(type)) {
			User sharingUser = null;
			Team team = TeamTrackingService.getCurrentlyTrackingTeam();
			// get the current tracking team and find the user with id of
			// current way point
			if (team != null) {
				ArrayList<User> users = team.getMembers();
				for (User user : users) {
					if (user.getId() == current)
						sharingUser = user;
				}
			}
			// if the user is found use its last known location, otherwise
			// remove the info from waypoint preferences
			if (sharingUser != null) {
				OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), sharingUser.getName(), sharingUser.getId(), sharingUser.getLastKnownLocation()[0], sharingUser
						.getLastKnownLocation()[1], type);
			} else {
				OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null, 0, 0, 0, null);
			}
		} else {
			// The cast requires the TripManager singleton to be the SQLite implementation, since
			// getPoi returns a database cursor.
			SQLiteTripManager tripManager = (SQLiteTripManager) TripManager.getInstance();
			Cursor poisMatching = tripManager.getPoi(current);
			try {
				if (poisMatching.moveToFirst()) {
					OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), poisMatching.getString(poisMatching.getColumnIndex("name")), poisMatching
							.getInt(poisMatching.getColumnIndex("_id")), poisMatching.getDouble(poisMatching.getColumnIndex("latitude")), poisMatching
							.getDouble(poisMatching.getColumnIndex("longitude")), type);
				}
			} finally {
				// Closed in finally so the cursor is released even if reading a column throws.
				poisMatching.close();
			}
		}

	}

	/**
	 * Request 31: result 2 in onActivityResult closes the active trip.
	 */
	public void showCloseTripPrompt() {
		showAlertDialog(31, R.string.close_trip_title, getString(R.string.close_trip_text), R.string.yes, R.string.no);
	}

	protected void showTripSyncStatus(boolean status) {
	}

	protected void closeActiveTrip() {
		closeActiveTrip(true);
	}

	/**
	 * Navigation is cleared and the recording config reset to id -1 and not paused before the
	 * recorder and service stop. The trip is saved and closed only if it still exists in the
	 * database.
	 */
	protected void closeActiveTrip(boolean showPublishDialog) {
		OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null);
		updatedWaypoint();
		final Trip trip = getOutdoorsApplication().getRecordingTrip();
		ConfigurationManager.currentlyRecordingTripId.set((long) -1);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		// reset demo trip ID so it will be restarted next time
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// In demo mode the demo trip id is set to -1 so the demo trip restarts next time.
		if (sp.getBoolean("DEMO_MODE", false)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("DEMO_TRIP_ID", -1);
			editor.commit();
		}
		final ActivityRecorder activityRecorder = getOutdoorsApplication().getActivityRecorder();
		if (activityRecorder != null) {
			activityRecorder.stop();
			activityRecorder.close();
		}
		stopTripRecordingService();
		final SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		if (trip != null && tm.haveTripById(trip.getId())) {
			tm.saveTrip(trip);
			getOutdoorsApplication().closeTrip();
			// The publish dialog appears only when asked for, when a recorder existed, and when
			// the network is up.
			if (showPublishDialog && activityRecorder != null && getOutdoorsApplication().isConnectedToNetwork()) {
				final TripPublishDialog tripPublishDialog = new TripPublishDialog(OutdoorsBaseActivity.this, getOutdoorsApplication(), trip);
				tripPublishDialog.setPublishListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flag 7 follows the share choice; flags 6 and 4 are set only when sharing
						// and the matching network is also chosen. The trip is saved before the
						// sync starts.
						trip.setFlag(7, tripPublishDialog.isShare());
						trip.setFlag(6, tripPublishDialog.isShare() && tripPublishDialog.isFacebook());
						trip.setFlag(4, tripPublishDialog.isShare() && tripPublishDialog.isTwitter());
						tm.saveTrip(trip);
						getOutdoorsApplication().syncTrips();
						tripPublishDialog.dismiss();
					}
				});
				tripPublishDialog.show();
			}
		}
	}

	/**
	 * Binds only when the service's static flag says it is recording. On connect the service's
	 * buffered positions are handed to the recorder and the binding is dropped. Without an
	 * application, recorder or recording flag, it unbinds and stops the service instead.
	 */
	protected void initRecordingServiceConnection() {
		Debug.debugWrite("CBA:initRecordingServiceConnection TRS.isRecording =" + TripRecordingService.isRecording);
		tripRecordingServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName classname) {
				tripRecordingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName classname, IBinder service) {
				OutdoorsApplication app = getOutdoorsApplication();
				if (app == null) {
					Debug.debugWrite("CBA:initRecordingServiceConnection application was null.. returning ");
					return;
				}
				final ActivityRecorder activityRecorder = app.getActivityRecorder();
				tripRecordingService = ((TripRecordingService.LocalBinder) service).getService();
				Debug.debugWrite("CBA:initRecordingServiceConnection tripRecordingService  " + tripRecordingService);
				Debug.debugWrite("CBA:initRecordingServiceConnection recorder  " + activityRecorder);
				Debug.debugWrite("CBA:initRecordingServiceConnection TripRecordingService.isRecording  " + TripRecordingService.isRecording);
				if (tripRecordingService != null && activityRecorder != null && TripRecordingService.isRecording) {
					// Buffered positions collected by the service while no screen was attached are
					// handed to the recorder so the trip resumes without a gap.
					Vector<GpsPosition> bufferd = tripRecordingService.reacquireRecording();
					activityRecorder.resumeRecording(bufferd);
					unbindService(tripRecordingServiceConnection);
				} else {
					Debug.debugWrite("CBA:initRecordingServiceConnection unbinding  tripRecordingServiceConnection ");
					try {
						unbindService(tripRecordingServiceConnection);
					} catch (Exception e) {
						Debug.debugWrite("initRecordingServiceConnection e while unbinding. : " + e.getMessage());
					};
					Intent tripRecordingIntent = new Intent(OutdoorsBaseActivity.this, TripRecordingService.class);
					OutdoorsBaseActivity.this.stopService(tripRecordingIntent);
				}
			}
		};
		if (TripRecordingService.isRecording) {
			Debug.debugWrite("CBA:initRecordingServiceConnection calling bindService()");
			bindService(new Intent(OutdoorsBaseActivity.this, TripRecordingService.class), tripRecordingServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The shared static flag means only the first call per process starts the service until
	 * stopTripRecordingService clears it; a start failure is logged and leaves the flag false.
	 */
	protected void ensureRecordingService() {
		Debug.debugWrite("CBA::ensureRecordingService connected=" + connected);
		if (!connected) {
			try {
				Intent tripRecordingIntent = new Intent(this, TripRecordingService.class);
				startService(tripRecordingIntent);
				connected = true;
			} catch (Exception e) {
				Debug.debugWrite("Exception creating trs service: " + e);
			}
		}
	}

	/**
	 * Stops only when the static flag is set; the connection is cleared and the flag dropped
	 * together, and a stop failure leaves both unchanged.
	 */
	protected void stopTripRecordingService() {
		Debug.debugWrite("CBA::stopTripRecordingService + connected=" + connected);
		if (connected) {
			try {
				Intent tripRecordingIntent = new Intent(this, TripRecordingService.class);
				stopService(tripRecordingIntent);
				tripRecordingServiceConnection = null;
				connected = false;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Debug.debugWrite("CBA onServiceConnected");
		connected = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the ones passed to showAlertDialog: 31 closes the trip, 35 handles
		// the waypoint question, 87 opens the new message. Unknown codes go to the superclass.
		switch (requestCode) {
		case 31:
			if (resultCode == 2) {
				closeActiveTrip();
			}
			break;
		case 98:
			getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
		case 35:
			if (resultCode == 2) {
				detachCurrentWaypoint();
			} else if (resultCode == 3) {
				OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null);
				updatedWaypoint();
			}
			break;
		case 87:
			if (resultCode == 2) {
				Intent messageViewIntent = new Intent(this, MessageViewActivity.class);
				messageViewIntent.putExtra("_id", newMessageId);
				startActivity(messageViewIntent);
			}
			break;
			// used for facebook login
		case 1234:
			// 1234 is the Facebook login request; the result is passed to the active session only
			// when one exists.
			Session session = Session.getActiveSession();
			if (session != null)
				session.onActivityResult(this, requestCode, resultCode, data);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected boolean isConnectedToNetwork() {
		return getOutdoorsApplication().isConnectedToNetwork();
	}

	/**
	 * clears the stored YouTube username, password and upload flag, and asks to reconnect if all of them were set
	 */
	public void startConditionalYouTubeResetAndReconnection() {
		// Each setting is tested before clearing, and clearing happens whichever of the three were
		// set. The dialog appears only when all three were set, and its answer under code 57 goes
		// to the superclass.
		boolean ytdUsernameSet = (ConfigurationManager.youtubeUserName.get().trim().length() > 0);
		boolean ytdPasswordSet = (ConfigurationManager.youtubePassword.get().trim().length() > 0);
		boolean ytdAccntConnected = ConfigurationManager.uploadToYoutube.get();
		Log.i("CH", "ytdUsernameSet = " + ytdUsernameSet + " - ytdPasswordSet = " + ytdPasswordSet + " - ytdAccntConnected = " + ytdAccntConnected);
		if (ytdUsernameSet) {
			ConfigurationManager.youtubeUserName.set("");
		}
		if (ytdPasswordSet) {
			ConfigurationManager.youtubePassword.set("");
		}
		if (ytdAccntConnected) {
			ConfigurationManager.uploadToYoutube.set(false);
		}
		if (ytdUsernameSet && ytdPasswordSet && ytdAccntConnected)// check whether old password and username is active
		{
			showAlertDialog(57, R.string.youtube, R.string.youtube_connection_changed_msg, R.string.yes, R.string.no);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the platform search request on these screens.
		return false;
	}

	// point and map item shown in the popup
	protected PointOfInterest popupPOI;
	protected OverlayItem popupOverlayItem;

	public void setPopupOverlayItems(PointOfInterest poi, OverlayItem overlayItem) {
		popupPOI = poi;
		popupOverlayItem = overlayItem;
	}
	@Override
	public Dialog onCreateDialog(int id) {
		// Dialog 79 is the GPS-disabled prompt: one button dismisses it, the other opens the
		// system location settings. Other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
		case 79:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.gps_title).setMessage(R.string.gps_disabled).setCancelable(true)
					.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							promptIfGpsDisabled = true;
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							promptIfGpsDisabled = true;
							dialog.dismiss();
							Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(settingsIntent);
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

}
