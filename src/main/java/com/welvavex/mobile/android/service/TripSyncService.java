/*
 * Runs trip synchronization on IntentService's worker thread and passes the single outcome to
 * registered listeners on the main thread. onStartCommand counts a request before it is queued.
 * onHandleIntent runs the trip manager, catches its report through a callback, and lowers the
 * count before posting the result, so isRunning already reads false when the listeners are told.
 * The listeners are static, so registrations outlive any one service instance.
 */
package com.welvavex.mobile.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.ui.CallbackHandler;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Syncs the trips with the account in a worker thread (the trip manager refuses to sync on the main
 * thread). When a sync ends, the listeners are told its outcome on the main thread, as the trip
 * manager reports it: (null, null) on success, or (ArrayList of WelvavexException, null) on
 * problems. The listeners of the screens take any call as the end of the sync.
 */
public class TripSyncService extends IntentService {

	/**
	 * Sync requests accepted and not yet finished; the sync runs while any is left.
	 */
	private static final AtomicInteger pendingSyncs = new AtomicInteger(0);
	/**
	 * Copy-on-write, so a listener may unregister itself while the main-thread loop is calling it.
	 */
	private static final CopyOnWriteArrayList<CallbackHandler> listeners = new CopyOnWriteArrayList<CallbackHandler>();

	private Handler mainHandler;

	public TripSyncService() {
		super("TripSyncService");
	}

	/**
	 * True from the moment a request reaches onStartCommand until its handling finishes. With two
	 * queued requests the count is 2, and it stays above 0 until both are done.
	 */
	public static boolean isRunning() {
		return pendingSyncs.get() > 0;
	}

	public static void registerListener(CallbackHandler listener) {
		listeners.addIfAbsent(listener);
	}

	public static void removeListner(CallbackHandler listener) {
		listeners.remove(listener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper, so results posted from the worker thread run on the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Running from the request on, so the screens start no second sync meanwhile.
		pendingSyncs.incrementAndGet();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// One-element arrays let the anonymous callback store results that this method reads after
		// syncTrips returns.
		final Object[] outcome = new Object[1];
		final boolean[] reported = new boolean[1];
		try {
			boolean teamSupported = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.Pref.User.TEAMS_ENABLE, false);
			AndroidOnlineTripManager tripManager = AndroidOnlineTripManager.getInstance();
			tripManager.registerTripSyncListener(new CallbackHandler() {
				@Override
				public boolean callbackAction(Object object, String message) {
					outcome[0] = object;
					reported[0] = true;
					return true;
				}
			});
			tripManager.syncTrips(teamSupported);
			if (!reported[0]) {
				// The trip manager only returns without a report when another sync holds it.
				outcome[0] = problems(new WelvavexException(getString(R.string.error_illegal_concurrent_sync)));
			}
		} catch (RuntimeException e) {
			// The trip manager reports before a failure leaves it, possibly as a success.
			outcome[0] = problems(new WelvavexException(e.getMessage(), null, e));
		} finally {
			// Lowered in finally, so a sync that throws a RuntimeException still ends the running
			// state.
			pendingSyncs.decrementAndGet();
		}
		mainHandler.post(new Runnable() {
			public void run() {
				for (CallbackHandler listener : listeners) {
					listener.callbackAction(outcome[0], null);
				}
			}
		});
	}

	private static ArrayList<WelvavexException> problems(WelvavexException problem) {
		ArrayList<WelvavexException> problems = new ArrayList<WelvavexException>();
		problems.add(problem);
		return problems;
	}
}
