package com.welvavex.mobile.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.ui.CallbackHandler;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Syncs the trips with the server in a worker thread (the trip manager refuses to sync on the main
 * thread). The listeners are told the outcome: (null, null) on success, or the list of problems.
 */
public class TripSyncService extends IntentService {

	private static final AtomicBoolean running = new AtomicBoolean(false);
	private static final CopyOnWriteArrayList<CallbackHandler> listeners = new CopyOnWriteArrayList<CallbackHandler>();

	public TripSyncService() {
		super("TripSyncService");
	}

	public static boolean isRunning() {
		return running.get();
	}

	public static void registerListener(CallbackHandler listener) {
		listeners.addIfAbsent(listener);
	}

	public static void removeListner(CallbackHandler listener) {
		listeners.remove(listener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Running from the request on, so a second request is not started meanwhile.
		running.set(true);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Object[] outcome = new Object[2];
		final AtomicBoolean reported = new AtomicBoolean(false);
		try {
			boolean teamSupported = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.Pref.User.TEAMS_ENABLE, false);
			AndroidOnlineTripManager tripManager = AndroidOnlineTripManager.getInstance();
			tripManager.registerTripSyncListener(new CallbackHandler() {
				@Override
				public boolean callbackAction(Object object, String message) {
					outcome[0] = object;
					outcome[1] = message;
					reported.set(true);
					return true;
				}
			});
			tripManager.syncTrips(teamSupported);
		} finally {
			running.set(false);
		}
		if (reported.get()) {
			for (CallbackHandler listener : listeners) {
				listener.callbackAction(outcome[0], (String) outcome[1]);
			}
		}
	}
}
