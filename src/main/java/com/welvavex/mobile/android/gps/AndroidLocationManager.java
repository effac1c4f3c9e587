package com.welvavex.mobile.android.gps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.gps.Orientation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acquires/tracks GPS location and heading
 *
 */

public class AndroidLocationManager extends LocationManager implements LocationListener, SensorEventListener {

	private android.location.LocationManager androidLocationManager;

	/**
	 * Starts at a value no provider status uses, so the first onStatusChanged is always forwarded.
	 */
	private int gpsStatus = -99;

    /** 0 Idle (one min) */
	public static final int TRACK_MODE_IDLE = 0;
	/** 1 Distance triggered tracking */
	public static final int TRACK_MODE_LOCATION = 1;
	/** 2 */
	public static final int TRACK_MODE_OFF = 2;
	/** 3 A single shot update is to be taken */
	protected static final int TRACK_MODE_SINGLE_UPDATE = 3;

	/** Current track mode, one of the TRACK_MODE_XXX flags */
	protected int trackMode = TRACK_MODE_OFF;

	/** Lets other objects retain track modes.
	Each retainer is associated with a retained list based on the
	location track mode of interest.
	Use these list references to retain/release location track mode settings
	**/


	private static final HashMap<Integer, ArrayList<WeakReference<Object>>> trackModesRetainedLists = new HashMap<Integer, ArrayList<WeakReference<Object>>>();

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	protected long lastPowerSavingSwitchAttemptTime;

	protected static Criteria[] powerModes;

	/**
	 * Index matches the track mode: IDLE updates at most every 60 s and after moving 5 m; LOCATION
	 * every 1 s with no distance minimum.
	 */
	protected static final long TRACK_INTERVAL_IDLE = 60000; // 1 min
	private static final long TRACK_INTERVAL_RECORD = 1000;
	protected static final long[] trackIntervals = {TRACK_INTERVAL_IDLE, TRACK_INTERVAL_RECORD};
	private static final float TRACK_DISTANCE_IDLE = 5;
	private static final float TRACK_DISTANCE_RECORD = 0;
	private static final float[] trackDistances = {TRACK_DISTANCE_IDLE, TRACK_DISTANCE_RECORD};

	/* Set by a client that requests a single shot location update.
	 * This attribut should true only from the point that a single shot is
	 * requested until we get its value through onLocationChanged(). */
	protected static AtomicBoolean singleUpdateRequested = new AtomicBoolean(false);

	/**
	 * powerModes and the retained lists are static and built once, whatever the number of
	 * instances. Index 0 is low-power, medium accuracy for IDLE; index 1 is high-power, fine
	 * accuracy for LOCATION and single shots.
	 */
	protected void initTrackModes() {
		if (powerModes == null) {
			powerModes = new Criteria[2];
			Criteria power = new Criteria();
			power.setAccuracy(Criteria.ACCURACY_MEDIUM);
			power.setPowerRequirement(Criteria.POWER_LOW);
			power.setAltitudeRequired(false);
			power.setBearingRequired(false);
			powerModes[0] = power;
			Criteria accuracy = new Criteria();
			accuracy.setAccuracy(Criteria.ACCURACY_FINE);
			accuracy.setPowerRequirement(Criteria.POWER_HIGH);
			accuracy.setAltitudeRequired(true);
			accuracy.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
			accuracy.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			accuracy.setBearingRequired(true);
			powerModes[1] = accuracy;
			trackModesRetainedLists.put(TRACK_MODE_IDLE, new ArrayList<WeakReference<Object>>());
			trackModesRetainedLists.put(TRACK_MODE_LOCATION, new ArrayList<WeakReference<Object>>());
		}
	}

	protected Context appContext;

	/*
	 * Initialize LocationManager
	 */
	@Override
	public void init() {
		initTrackModes();
		appContext = ((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
		androidLocationManager = (android.location.LocationManager) appContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isGPSProviderEnabled() {
        return androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	public boolean isGPSProviderAvailableOnDevice() {
        LocationProvider gpsProvider = androidLocationManager.getProvider(
                android.location.LocationManager.GPS_PROVIDER
        );
        return (gpsProvider != null);
	}

    /* Use this method to check whether the app is able to get a location or not.
    * @return true if there is a location provider available on the device and that provider is enabled */
    public boolean isLocationEnabled() {
        return  (
                isGPSProviderEnabled() ||
                androidLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }


    @Override
    protected boolean isAvailable() {
        return isLocationEnabled();
    }

	/**
	 * Do any clean up required to stop GPS updates
	 */
	@Override
	protected void stopSelf() {
        setTrackMode(TRACK_MODE_OFF);
	}

	/**
	 * Do required start up stuff to start GPS updates
	 */
	@Override
	protected void startSelf() {
		trySwitchingToMostPowerSavingMode();
	}

	@Override
	public void destroy() {
		setTrackMode(TRACK_MODE_OFF);
	}

	@Override
	public void resetGPS() {
		// Going OFF clears singleUpdateRequested, so a previous single shot has to be requested
		// again, not just restored as a mode.
		int prevTrackMode = trackMode;
		setTrackMode(TRACK_MODE_OFF);
		if ( prevTrackMode == TRACK_MODE_SINGLE_UPDATE) {
			requestSingleShotLocationUpdate();
		}
		else {
			setTrackMode(prevTrackMode);
		}
	}

	/**
	 * @return The implementation name, as in stated in a strings resource
	 * that will identify this manager (e.g. android provider)
	 */
	@Override
	public String getName() {
		return appContext.getString(R.string.android_location_manager);
	}

    /**
     * A convenient method to request a single shot location update.
     * The single shot location update will be notified to the listeners of
     * BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE action.
     */
    public void requestSingleShotLocationUpdate() {
		// Only the first caller flips the flag, so concurrent callers request at most one single
		// shot until onLocationChanged or OFF clears it. In LOCATION mode fixes already arrive
		// every second, so the next good fix answers the request without a mode change.
		if (singleUpdateRequested.compareAndSet(false, true)) {
			if(trackMode != TRACK_MODE_LOCATION) {
					setTrackMode(TRACK_MODE_SINGLE_UPDATE);
			}
		}
    }

    @Override
    public void retainLocationTrackMode(Object retainer) {
        retainTrackMode(TRACK_MODE_LOCATION, retainer);
    }

    @Override
    public void releaseLocationTrackMode(Object retainer) {
        releaseTrackMode(TRACK_MODE_LOCATION, retainer);
    }


	public void retainTrackMode(int modeToRetain, Object retainer) {
		switch (modeToRetain) {
			case TRACK_MODE_IDLE:
				/* Add the retainer into the retained list for the given track mode */
				updateRetainedListForRequester(modeToRetain, retainer);
				/* If nobody retains TRACK_MODE_LOCATION, go to the given track mode "modeToRetain" */
				/* Avoid calling setTrackMode() if the GPS is already in TRACK_MODE_SINGLE_UPDATE */
				if (trackMode != TRACK_MODE_SINGLE_UPDATE && !inRetainedList(TRACK_MODE_LOCATION)) {
					setTrackMode(modeToRetain);
				}
				break;
			case TRACK_MODE_LOCATION:
				updateRetainedListForRequester(modeToRetain, retainer);
				// LOCATION always overrides the current mode, including a pending single shot.
				setTrackMode(TRACK_MODE_LOCATION);
				break;
			default:
				break;
		};
	}

	/**
	 * Collected retainers are pruned while scanning. A retainer already in the list is not added
	 * again, so one release removes it.
	 */
	private void updateRetainedListForRequester(int modeToRetain, Object retainer) {
		synchronized (trackModesRetainedLists) {
			ArrayList<WeakReference<Object>> retainedList = trackModesRetainedLists.get(modeToRetain);
			Iterator<WeakReference<Object>> iter = retainedList.iterator();
			boolean mustAdd = true;
			while (iter.hasNext()) {
				WeakReference<Object> retained = iter.next();
				Object retainedCaller = retained.get();
				if (retainedCaller == null) {
					iter.remove();
				} else if (retainedCaller == retainer) {
					mustAdd = false;
				}
			}
			if (mustAdd) {
				retainedList.add(new WeakReference<Object>(retainer));
				Log.i("AndroidLocationManager", "Retained mode " + modeToRetain + " for " + retainer.getClass().getName());
			}
		}
	}

	private boolean inRetainedList(int modeToRetain) {
		// The list holds only weak references. Requesting a collection first lets retainers that
		// are no longer referenced drop out, so they don't keep GPS on. This returns at the first
		// live retainer, so dead entries after it are not pruned.
		System.gc();
		synchronized (trackModesRetainedLists) {
			ArrayList<WeakReference<Object>> retainedList = trackModesRetainedLists.get(modeToRetain);
			Iterator<WeakReference<Object>> iter = retainedList.iterator();
			while (iter.hasNext()) {
				WeakReference<Object> retained = iter.next();
				Object retainedCaller = retained.get();
				if (retainedCaller == null) {
					iter.remove();
				}
				else {
					return true;
				}
			}
		}
		return false;
	}

	public void releaseTrackMode(int modeToRelease, Object retainer) {
		// Every entry matching the retainer is removed, along with any collected ones. Releasing a
		// retainer that is not in the list still triggers a power-saving switch.
		System.gc();
		synchronized (trackModesRetainedLists) {
			ArrayList<WeakReference<Object>> retainedList = trackModesRetainedLists.get(modeToRelease);
			Iterator<WeakReference<Object>> iter = retainedList.iterator();
			while (iter.hasNext()) {
				WeakReference<Object> retained = iter.next();
				Object retainedCaller = retained.get();
				if (retainedCaller == null) {
					iter.remove();
				} else if (retainedCaller == retainer) {
					iter.remove();
					Log.i("AndroidLocationManager", "Released mode " + modeToRelease + " for " + retainer.getClass().getName());
				}
			}
		}
		trySwitchingToMostPowerSavingMode();
	}

	@Override
	public void trySwitchingToMostPowerSavingMode() {
		trySwitchingToMostPowerSavingMode(false);
	}

	protected void trySwitchingToMostPowerSavingMode(final boolean ignoreSingleShot) {
		// Unless the single-shot mode is to be ignored, a pending shot or any live retainer keeps
		// GPS on. LOCATION wins over IDLE when both have retainers.
		if ((!ignoreSingleShot && trackMode == TRACK_MODE_SINGLE_UPDATE) || inRetainedList(TRACK_MODE_LOCATION) || inRetainedList(TRACK_MODE_IDLE)) {
			/* We end up here only if one of the following conditions is met
			1- GPS is in SINGLE_UPDATE mode and this method is called because the
			SINGLE_UPDATE fix is obtained
			2- There is at least one retainer for TRACK_MODE_LOCATION
			3- There is at least one retainer for TRACK_MODE_IDLE
			In this case, switch to the track mode of at least one retainer.
			*/

			if (!inRetainedList(TRACK_MODE_LOCATION)) {
				setTrackMode(TRACK_MODE_IDLE); /* Don't turn GPS off cause some retainers still need it */
			} else {
				setTrackMode(TRACK_MODE_LOCATION);
			}
		} else {
		/* There is no retainer. Turn off the GPS after ten second to pick up any retainer*/
			Timer offTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (((ignoreSingleShot && !singleUpdateRequested.get()) || trackMode != TRACK_MODE_SINGLE_UPDATE) &&
							!inRetainedList(TRACK_MODE_LOCATION) && !inRetainedList(TRACK_MODE_IDLE)) {
						setTrackMode(TRACK_MODE_OFF);
					}
				}
			};
			offTimer.schedule(task, 1000 * 10);
		}

	}

	public void dumpRetainedLists() {
		System.gc();
		synchronized (trackModesRetainedLists) {
			Log.i("AndroidLocationManager", "------------ TRACK_MODE_LOCATION ---------------");
			ArrayList<WeakReference<Object>> retainedList = trackModesRetainedLists.get(TRACK_MODE_LOCATION);
			for (WeakReference<Object> retained : retainedList) {
				Object retainedRequester = retained.get();
				if (retainedRequester == null) {
					Log.i("AndroidLocationManager", "retainedRequester: " + retainedRequester);
				}
				else {
					Log.i("AndroidLocationManager", "retainedRequester: " + retainedRequester.getClass().getName());
				}
			}
			Log.i("AndroidLocationManager", "------------ TRACK_MODE_IDLE ---------------");
			retainedList = trackModesRetainedLists.get(TRACK_MODE_IDLE);
			for (WeakReference<Object> retained : retainedList) {
				Object retainedRequester = retained.get();
				if (retainedRequester == null) {
					Log.i("AndroidLocationManager", "retainedRequester: " + retainedRequester);
				}
				else {
					Log.i("AndroidLocationManager", "retainedRequester: " + retainedRequester.getClass().getName());
				}
			}
		}
	}

	/**
	 * Sets the location update rate in the hardware
	 * @param newTrackMode
	 */
    protected void setTrackMode(int newTrackMode) {
    	Log.i("AndroidLocationManager", "TrackMode: " + newTrackMode);
    	// The same mode is ignored, so calling this twice never registers the listener twice; only a
    	// single shot is requested again. It is also why resetGPS passes through OFF to force a
    	// fresh registration.
    	if (trackMode != newTrackMode || newTrackMode == TRACK_MODE_SINGLE_UPDATE) {
	    	// Only IDLE (0) and LOCATION (1) reach the request below. OFF and SINGLE_UPDATE return
	    	// early, so trackMode is always a valid index into trackIntervals, trackDistances and
	    	// powerModes there. A new mode numbered above 1 needs its own case or array entries.
	    	trackMode = newTrackMode;
	    	switch(trackMode) {
				case TRACK_MODE_IDLE:
					super.setTracking(false);
					break;
				case TRACK_MODE_LOCATION:
					super.setTracking(true);
					break;
				case TRACK_MODE_OFF:
	                super.setTracking(false);
					androidLocationManager.removeUpdates(AndroidLocationManager.this);
					singleUpdateRequested.set(false);
					return;
				case TRACK_MODE_SINGLE_UPDATE:
					// This uses the same looper rule as the repeating request below. The
					// fine-accuracy criteria (powerModes[1]) are always used for a single shot.
					if (Looper.myLooper() != null) {
						androidLocationManager.requestSingleUpdate(powerModes[1], AndroidLocationManager.this, null);
					} else {
						/* No looper on this thread: request the update from a looper thread */
						new Thread() {
							public void run() {
								Looper.prepare();
								Handler timerHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										androidLocationManager.requestSingleUpdate(powerModes[1], AndroidLocationManager.this, null);
										return true;
									}
								});
								timerHandler.sendEmptyMessage(0);
								Looper.loop();
							}
						}.start();
					}
					return;
				default:
					break;
			}

			final int requestedMode = trackMode;
			try {
				// A null looper makes the platform deliver callbacks on the calling thread's
				// looper, so the calling thread must have one. Otherwise a new thread prepares a
				// looper and loops forever to host the callbacks. Each such call leaves one more
				// looping thread behind.
				if (Looper.myLooper() != null) {
					androidLocationManager.requestLocationUpdates(trackIntervals[trackMode], trackDistances[trackMode], powerModes[trackMode], AndroidLocationManager.this, null);
				} else {
					new Thread() {
						public void run() {
							Looper.prepare();
							Handler timerHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									if (trackMode == requestedMode) {
										androidLocationManager.requestLocationUpdates(trackIntervals[requestedMode], trackDistances[requestedMode], powerModes[requestedMode], AndroidLocationManager.this, null);
									}
									return true;
								}
							});
							timerHandler.sendEmptyMessage(0);
							Looper.loop();
						}
					}.start();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
    	}
    }

	/**
	 * Check if current device has "Allow mock location" setting-ON and
	 * other apps able to mock locations.
	 *
	 * @param context
	 * @return true if device has mock location setting-ON and location spoofing apps.
	 */
	public static boolean isUsingMockLocations(Context context) {
		// Both the setting and at least one other app requesting mock-location permission must be
		// present.
		return isMockSettingsON(context) && deviceHasLocationSpoofingApps(context);
	}

	/**
	 * Check if current device has "Allow mock location" setting-ON.
	 *
	 * @param context
	 * @return true if device has mock location setting-ON.
	 */
	private static boolean isMockSettingsON(Context context) {
		return !Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
	}

	/**
	 * Check if any package has ACCESS_MOCK_LOCATION permission with a package
	 * other than the current application package.
	 *
	 * @param context
	 * @return true if at least one such package is installed
	 */
	private static boolean deviceHasLocationSpoofingApps(Context context) {
		int packageWithMockLocationCount = 0;

		// First check if the installed packages have mock location permissions
		// and keep track of how many apps can perform mock locations.
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages =
				pm.getInstalledApplications(android.content.pm.PackageManager.GET_META_DATA);

		for (ApplicationInfo applicationInfo : packages) {
			try {
				PackageInfo packageInfo =
						pm.getPackageInfo(applicationInfo.packageName,
								PackageManager.GET_PERMISSIONS);
				String[] requestedPermissions = packageInfo.requestedPermissions;

				if (requestedPermissions == null) {
					continue;
				}
				for (int i = 0; i < requestedPermissions.length; i++) {
					// The app's own package is not counted, so only other apps that request the
					// permission make this true.
					if (requestedPermissions[i]
							.equals("android.permission.ACCESS_MOCK_LOCATION")
							&& !applicationInfo.packageName.equals(context.getPackageName())) {
						packageWithMockLocationCount++;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return (packageWithMockLocationCount > 0);
	}

	public void startCompass(Context context) {
		Debug.debugWrite( "ALM startCompass()" );
		if ( ConfigurationManager.useMagneticCompass.get() ) {
			SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			if ( sm != null ) {
				sm.registerListener( this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	public void stopCompass(Context context) {
		Debug.debugWrite( "ALM stopCompass()" );
		if ( ConfigurationManager.useMagneticCompass.get() ) {
			SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			if ( sm != null ) {
				sm.unregisterListener(this);
			}
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		/* Fixes less accurate than 45 meters are reported as bad fixes */
		if (location.getAccuracy() <= 45) {
			int heading = (int)location.getBearing();
			// When the compass is enabled and has a reading, it replaces the GPS bearing as the
			// heading.
			if ( ConfigurationManager.useMagneticCompass.get() ) {
				if(getOrientation() != null) {
					heading = (int)getOrientation().getCompassAzimuth();
				}
			}
			GpsFixData fix = createGpsFix(location);
			fix.setHeading(heading);
			super.positionChanged(fix, 1, true);
			// Fixes from any track mode satisfy a pending single shot, not only those from a
			// requestSingleUpdate call.
			if (singleUpdateRequested.get()) {
				/* Send local broadcast */
				Intent i = new Intent("BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE");
				i.putExtra("BROADCAST_EXTRA_SINGLE_SHOT_LOCATION", location);
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
				/* Request GPS hardware turned off */
				trySwitchingToMostPowerSavingMode(true);
				singleUpdateRequested.set(false);
			}
		}
		else {
			// A single-shot update is consumed by one callback, so a fix rejected for accuracy
			// must be re-requested or the shot would never complete. In LOCATION mode, repeating
			// updates keep arriving anyway.
			if (singleUpdateRequested.get() && trackMode != TRACK_MODE_LOCATION) {
				androidLocationManager.requestSingleUpdate(powerModes[1], this, null);
			}
			super.positionChanged(GpsFixData.BAD_FIX, -2, false);
		}

		// This re-evaluates retainers at most about once a minute. The timestamp is written inside
		// the thread after the switch, so fixes arriving before then may start further threads.
		if (System.currentTimeMillis() - lastPowerSavingSwitchAttemptTime > 1000 * 60) {
			new Thread() {
				public void run() {
					trySwitchingToMostPowerSavingMode();
					lastPowerSavingSwitchAttemptTime = System.currentTimeMillis();
				}
			}.start();
		}


	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter = false;
		if (currentBestLocation == null) {
			// A new location is confirmed better since there is no old location
			isBetter = true;
		}
		else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved.
			if (isSignificantlyNewer) {
				isBetter = true;
			}
			// If the new location is more than two minutes older, it must be worse
			else if (isSignificantlyOlder) {
				isBetter = false;
			}
			else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				}
				else if (isNewer && !isLessAccurate) {
					isBetter = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
	        return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	public GpsFixData getLastKnownPosition() {
		if (androidLocationManager != null) {
			// GPS is preferred, then network. Without either, the base class's last good position
			// is returned.
			Location location = androidLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
			if (location != null) {
				return createGpsFix(location);
			}
			try {
				location = androidLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					return createGpsFix(location);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return super.getLastGoodPosition();
	}

	public static Location gpsFixData2AndroidLocation(GpsFixData gpsFixData) {
		String providerName = gpsFixData.getProviderName();
		if ( providerName == null ) {
			// Location needs a provider name, so a fix without one gets a placeholder.
			providerName = "Unknown";
		}

		Location ret = new Location( providerName );

		ret.setLatitude( gpsFixData.getLatitude() );
		ret.setLongitude( gpsFixData.getLongitude() );

		if ( gpsFixData.isAltitudeAvailable() ) {
			ret.setAltitude( gpsFixData.getAltitude() );
		}

		if ( gpsFixData.hasLatLonAccuracy() ) {
			// This reverses createGpsFix: 12500 mm gives 12.5 m, and 36 km/h gives 10 m/s.
			ret.setAccuracy( gpsFixData.getLatLonAccuracy() / 1000.0f );
		}

		if ( gpsFixData.hasSpeed() ) {
			ret.setSpeed( (float)( gpsFixData.getSpeed() / 3.6 ) );	/*kph to meters per second*/
		}

		ret.setTime( gpsFixData.getTimestamp() );
		if ( gpsFixData.hasBearing() ) {
			ret.setBearing( gpsFixData.getHeading() );
		}

		return ret;
	}

	public static GpsFixData createGpsFix(Location location) {
		// Meters become millimeters and m/s becomes km/h. For example, accuracy 12.5 m gives 12500
		// and speed 10 m/s gives 36.0.
		GpsFixData fix = GpsFixData.create(location.getLatitude(), location.getLongitude(),
				(int)location.getAltitude(), (int)(location.getAccuracy() * 1000.0), 0, 0, 4, location.getSpeed() * 3.6,
				(int)location.getBearing(), location.getTime(),
				GpsFixData.qualityFromAccuracy((int)(location.getAccuracy() * 1000.0)),
				location.hasSpeed(), false, false, location.hasAccuracy(), location.hasBearing(), System.currentTimeMillis());
		fix.setProviderName(location.getProvider());
		return fix;
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (android.location.LocationManager.GPS_PROVIDER.equals(provider) ) {
			super.setGpsStatus(-7);
			ConfigurationManager.showGPSSettingsMessage.set(true);
			onUnavailable();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
			super.setGpsStatus(0);
			ConfigurationManager.showGPSSettingsMessage.set(false);
			onAvailable(false);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Repeated statuses are dropped. Any status other than AVAILABLE maps to -2.
		if (status == gpsStatus) {
			return;
		} else {
			gpsStatus = status;
		}
		if (status == android.location.LocationProvider.AVAILABLE) {
			super.setGpsStatus(1);
		} else if (status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
			super.setGpsStatus(-2);
		} else {
			super.setGpsStatus(-2);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) { // Magnetic Compass sensor
		// The orientation is replaced only when the azimuth moves more than 5 degrees, which damps
		// small jitter.
		if( orientation == null || Math.abs( orientation.getCompassAzimuth() - event.values[0]) > 5 ) {
			float magX = event.values[0];
			float magY = event.values[1];
			float magZ = event.values[2];
			orientation = new Orientation(magX, true, magY, magZ);
		}
	}

	public static boolean isDeviceGPSSettingsOn(){
		android.location.LocationManager lm = (android.location.LocationManager)((AndroidPlatformProvider)Application.getPlatformProvider()).getContext().getSystemService(Context.LOCATION_SERVICE);

		Debug.debugWrite("GPS_PROVIDER = "+lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
		return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	public String getPreferredLocationName(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		return sharedPref.getString("pref_location_name", null);
	}

	public String getPreferredLocationTmz(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		return sharedPref.getString("pref_location_tmz", null);
	}

	public GeodeticCoordinate getPreferredLocation(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		String locationName = sharedPref.getString( "pref_location_name", null);

		// The name decides presence. Coordinates default to 0,0 if only the name was stored.
		if(locationName != null){
			return new GeodeticCoordinate(sharedPref.getLong("pref_location_lat", 0L) / 1E06,
					sharedPref.getLong("pref_location_long", 0L) / 1E06);
		}

		return null;
	}

	public GeodeticCoordinate getLastPreferredLocation(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		String locationName = sharedPref.getString( "pref_last_location_name", null);

		if(locationName != null){
			return new GeodeticCoordinate(sharedPref.getLong("pref_last_location_lat", 0L) / 1E06,
					sharedPref.getLong("pref_last_location_long", 0L) / 1E06);
		}

		return null;
	}

	public void setPreferredLocation(String location, double latitude, double longitude, String tmz){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		if(location == null){
			// Clearing only removes the name. The stored coordinates and the last-location keys
			// stay, so getLastPreferredLocation still returns the previous choice.
			prefEditor.putString("pref_location_name", null);
		}else{
			prefEditor.putString("pref_location_name", location);
			// Coordinates are stored as micro-degrees in longs. For example, 33.421155 is stored
			// as 33421155 and read back by dividing by 1E06. The cast truncates past six decimals.
			prefEditor.putLong("pref_location_lat", (long) (latitude * 1E06));
			prefEditor.putLong("pref_location_long", (long) (longitude * 1E06));
			prefEditor.putString("pref_location_tmz", tmz);

			prefEditor.putString("pref_last_location_name", location);
			prefEditor.putLong("pref_last_location_lat", (long) (latitude * 1E06));
			prefEditor.putLong("pref_last_location_long", (long) (longitude * 1E06));
		}
		prefEditor.commit();
	}

	@Override
	public GpsFixData getFastFixPosition() {
		final long TEN_MINUTES = 10 * 60 * 1000;
		// Only fixes at most ten minutes old count; GPS is tried before network. Null means
		// neither provider has a recent fix.
		Location location = androidLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		if (location != null) {
			long diff = System.currentTimeMillis() - location.getTime();
			if (diff <= TEN_MINUTES) {
 				return createGpsFix(location);
			}
		}
		try {
			location = androidLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				long diff = System.currentTimeMillis() - location.getTime();
				if (diff <= TEN_MINUTES) {
					return createGpsFix(location);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* Returns the user's location on the following order:
	 * The user's preferred location, otherwise the recent last known location, otherwise
	 * the last preferred location, otherwise a default location.
	 * @return the location of the user
	 */
	public GeodeticCoordinate getUserLocation() {
		GeodeticCoordinate prefLoc = getPreferredLocation();
		if (prefLoc == null) {
			prefLoc = getFastFixPosition();
			if (prefLoc == null) {
				prefLoc = getLastPreferredLocation();
				if (prefLoc == null) {
					prefLoc = new GeodeticCoordinate(33.421155, -111.908855); //default location
				}
			}
		}
		return prefLoc;
	}
}
