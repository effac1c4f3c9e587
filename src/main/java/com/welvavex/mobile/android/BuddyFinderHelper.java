/*
 * Keeps one process-wide instance that, once started, both publishes the user's positions to the
 * active channel and listens for changes there. startLocationUpdate attaches the stored value
 * listener to the channel location and subscribes to LocationManager, pushing the last good
 * position right away. Each later position is written as a map under the user's auth id.
 * stopLocationUpdate undoes both steps. The auth id must be set before anything is written.
 * Because the channel is reread from the preferences on every write, changing the code redirects
 * writes without a restart.
 */
package com.welvavex.mobile.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The buddy finder: users who share a channel code see each other's latest positions. Each channel
 * is a location in the Firebase database whose children are keyed by the signed-in user's auth id
 * and hold "alias", "latitude", "longitude" (Double) and "updatedAt" (ms). The screen name, the
 * custom auth token, the channel code and the age filter are the user's preferences.
 */
public class BuddyFinderHelper implements LocationListener {

	private static final String FIREBASE_URL = "https://buddyfinder.welvavex.example";

	private static BuddyFinderHelper instance;

	private String firebaseAuthId;
	/**
	 * Stays -1 until updateFilters reads a value, and -1 is also the fallback for a missing or
	 * non-numeric preference.
	 */
	private long updateFilter = -1;
	private ValueEventListener eventListener;
	/**
	 * The location the listener is attached to, or null when it is detached. startLocationUpdate
	 * attaches only while this is null, so the listener is never added twice.
	 */
	private Firebase listenedRef;
	/**
	 * Keeps the instance from registering with LocationManager more than once.
	 */
	private boolean updatingLocation = false;

	private BuddyFinderHelper() {
		updateFilters();
	}

	public static synchronized BuddyFinderHelper getInstance() {
		if (instance == null) {
			instance = new BuddyFinderHelper();
		}
		return instance;
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(WelvavexBaseApplication.getInstance());
	}

	/**
	 * @return the channel code the user joined, or null when the buddy finder is off.
	 */
	public String getActiveCode() {
		String code = getPrefs().getString(Constants.Pref.BUDDY_FINDER_CODE, null);
		// Blank and whitespace-only codes count as no channel. Otherwise the trimmed code is
		// returned, so " abc " and "abc" name the same channel.
		return (code == null || code.trim().length() == 0) ? null : code.trim();
	}

	/**
	 * @return the custom token the user signs in to the database with.
	 */
	public String getToken() {
		return getPrefs().getString(Constants.Pref.BUDDY_FINDER_FIREBASE_TOKEN, null);
	}

	private String getScreenName() {
		// Falls back to the app user's display name when no screen name was saved.
		return getPrefs().getString(Constants.Pref.BUDDY_FINDER_SCREEN_NAME, WelvavexBaseApplication.getInstance().getUserDisplayName());
	}

	/**
	 * @return the database location of the active channel, or null when there is none.
	 */
	public Firebase getCodeSpecificFirebaseRef() {
		String code = getActiveCode();
		if (code == null) {
			return null;
		}
		// A new reference is built on each call, so it always follows the current preference.
		return new Firebase(FIREBASE_URL).child(code);
	}

	public void setFirebaseAuthId(String authId) {
		firebaseAuthId = authId;
	}

	/**
	 * Rereads the age filter from the preferences: buddies whose last update is this many ms old or
	 * older are not shown; -1 shows all.
	 */
	public void updateFilters() {
		try {
			// The preference is stored as a string, so "600000" gives 600000. Any unparseable text
			// falls back to -1 in the catch block.
			updateFilter = Long.parseLong(getPrefs().getString(Constants.Pref.BUDDY_FINDER_UPDATE_FILTER, "-1"));
		} catch (NumberFormatException e) {
			updateFilter = -1;
		}
	}

	public long getUpdateFilter() {
		return updateFilter;
	}

	/**
	 * The listener told the channel's buddies; it is attached when location updates start.
	 */
	public synchronized void setEventListener(ValueEventListener listener) {
		// The old listener is detached from its location before it is replaced, so it stops
		// receiving changes. The new one is attached only on the next startLocationUpdate.
		detachEventListener();
		eventListener = listener;
	}

	/**
	 * Starts sharing the user's positions on the channel and listening to the buddies' ones.
	 */
	public synchronized void startLocationUpdate() {
		Firebase ref = getCodeSpecificFirebaseRef();
		if (ref == null) {
			return;
		}
		// Without a listener, positions are still shared. The listener is attached on a later call
		// once it has been set.
		if (eventListener != null && listenedRef == null) {
			listenedRef = ref;
			listenedRef.addValueEventListener(eventListener);
		}
		if (!updatingLocation) {
			updatingLocation = true;
			LocationManager.addListener(this);
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			// Publishes the last good position at once, so buddies see the user without waiting
			// for the next one.
			if (locationManager != null && locationManager.getLastGoodPosition() != null) {
				positionChanged(locationManager.getLastGoodPosition());
			}
		}
	}

	/**
	 * Stops sharing the user's positions and listening to the buddies.
	 */
	public synchronized void stopLocationUpdate() {
		if (updatingLocation) {
			updatingLocation = false;
			LocationManager.removeListener(this);
		}
		detachEventListener();
	}

	private void detachEventListener() {
		if (listenedRef != null && eventListener != null) {
			listenedRef.removeEventListener(eventListener);
		}
		// Cleared even when no listener was set, so the next start attaches to whatever channel is
		// current then.
		listenedRef = null;
	}

	/**
	 * Connection status changes are ignored, and only positions are shared.
	 */
	@Override
	public void gpsStatusChange(int newStatus, long waitingUntil) {
	}

	@Override
	public void positionChanged(GpsFixData newPosition) {
		Firebase ref = getCodeSpecificFirebaseRef();
		// Nothing is written until a channel, an auth id and a position all exist.
		if (ref == null || firebaseAuthId == null || newPosition == null) {
			return;
		}
		Map<String, Object> me = new HashMap<String, Object>();
		me.put("alias", getScreenName());
		me.put("latitude", Double.valueOf(newPosition.getLatitude()));
		me.put("longitude", Double.valueOf(newPosition.getLongitude()));
		me.put("updatedAt", Long.valueOf(System.currentTimeMillis()));
		// setValue replaces the whole child, so each write overwrites the previous position
		// instead of building up a history.
		ref.child(firebaseAuthId).setValue(me);
	}
}
