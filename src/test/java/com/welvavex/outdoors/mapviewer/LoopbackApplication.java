/*
 * Test application for both flavours: it resets, at the start of each onCreate, the static state
 * the app keeps across Robolectric tests in one JVM, then points the app's settings at a
 * replacement server on loopback. newProcess must run before super.onCreate, so the app's start-up
 * finds no singletons, settings, listeners or queued tasks left by an earlier test's application.
 * The app calls the initAppUrl hook itself; both flavours answer it with pointAtServer, which
 * starts one shared server for the JVM and writes its address into the settings. Failures of the
 * reflective resets are thrown as IllegalStateException.
 */
package com.welvavex.outdoors.mapviewer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.provider.Settings;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.stubs.server.ReplacementServer;

/**
 * The app as the tests and the start run it (robolectric.properties): pointed through its settings at the
 * replacement server on loopback, from the app's own URL hook, which runs before anything talks to the server.
 */
public class LoopbackApplication extends MapViewerApplication {
	/**
	 * Started once by pointAtServer and kept for the whole JVM; tests reach its static files and
	 * state through this field.
	 */
	public static ReplacementServer server;

	@Override
	public void onCreate() {
		// Before super.onCreate: the resets must come before the app's own start-up recreates what
		// they clear.
		newProcess(this);
		super.onCreate();
	}

	/**
	 * Robolectric makes a new application, with empty storage, for every test in one JVM: what a process holds
	 * (the platform singleton, the settings read from storage) starts anew, as it would on a device.
	 */
	static void newProcess(Application app) {
		// A device has an id (Robolectric's has none): this one, unless the test's application gave it its own
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "loopback-device");
		try {
			// The start-up of the earlier test's application ends first; then, as in a new process, none has run yet
			AtomicBoolean initialized = ReflectionHelpers.getStaticField(WelvavexBaseApplication.class, "initialized");
			// Waits up to 20 s, polling every 50 ms, for an earlier application's start-up to
			// finish; the flag is then cleared, so this start-up runs as if none had.
			long deadline = System.currentTimeMillis() + 20000;
			while (WelvavexBaseApplication.getInstance() != null && !initialized.get() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			initialized.set(false);
			// The earlier process's watch of the GPX folder ends with it (Robolectric's holds an inotify instance until closed)
			FileObserver gpx = TripManager.getInstance() instanceof SQLiteTripManager
					? ReflectionHelpers.getField(TripManager.getInstance(), "gpxFileObserver") : null;
			// Only a SQLiteTripManager has the GPX folder observer; its watcher thread is
			// interrupted and joined for at most 1 s each before the watch service is closed.
			if (gpx != null) {
				gpx.stopWatching();
				for (Thread watcher : Thread.getAllStackTraces().keySet())
					if ("ShadowFileObserver".equals(watcher.getName())) {
						watcher.interrupt();
						watcher.join(1000);
					}
				((WatchService) ReflectionHelpers.getField(Shadow.extract(gpx), "watchService")).close();
			}
			// These static fields would otherwise keep the earlier application's instances and
			// flags.
			ReflectionHelpers.setStaticField(WelvavexBaseApplication.class, "socialNetworksUpdated", false);
			ReflectionHelpers.setStaticField(AndroidOnlineTripManager.class, "instance", null);
			com.welvavex.mobile.Application.deleteInstance();
			SQLiteRecordStore.closeDB();
			// The login coordinator keeps the first application it was made with (its sync on login goes
			// to that application's map packs, trips, ...): this application's onCreate makes its own.
			Field login = LoginManager.class.getDeclaredField("instance");
			login.setAccessible(true);
			login.set(null, null);
			// The items stay registered and only their values are nulled, so the static item
			// fields the code holds stay the same objects, now with nothing held.
			Field instance = ConfigurationManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field items = ConfigurationManager.class.getDeclaredField("configurationItems");
			items.setAccessible(true);
			Field value = ConfigurationItem.class.getDeclaredField("value");
			value.setAccessible(true);
			for (Object item : ((Map<?, ?>) items.get(null)).values())
				value.set(item, null);
			// A new process has its own serial AsyncTask queue: a task an earlier test left waiting can't hold this one's
			Constructor<?> serial = Class.forName("android.os.AsyncTask$SerialExecutor").getDeclaredConstructor();
			serial.setAccessible(true);
			AsyncTask.setDefaultExecutor((Executor) serial.newInstance());
			Field connected = OutdoorsBaseActivity.class.getDeclaredField("connected");
			connected.setAccessible(true);
			connected.setBoolean(null, false);
			// Recorders of trips that earlier tests left open would still take every fix (a new process has none),
			Field listeners = com.welvavex.mobile.gps.LocationManager.class.getDeclaredField("listeners");
			listeners.setAccessible(true);
			// Goes through a copy of the vector, so a close that changes the listeners can't break
			// the loop; entries are weak references, and a cleared one gives null, which is
			// skipped.
			for (Object ref : ((Vector<?>) listeners.get(null)).toArray()) {
				Object listener = ((WeakReference<?>) ref).get();
				if (listener instanceof ActivityRecorder)
					((ActivityRecorder) listener).close();
			}
			// nor any listener of the earlier tests' screens and navigators
			((Vector<?>) listeners.get(null)).clear();
		} catch (ReflectiveOperationException | InterruptedException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void initAppUrl() {
		pointAtServer();
	}

	/**
	 * Static and synchronized, so two applications can't both find no server and start two.
	 */
	static synchronized void pointAtServer() {
		try {
			if (server == null)
				server = ReplacementServer.start(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The address is written on every call, since newProcess has cleared the settings held
		// since the last one.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getPort());
		ConfigurationManager.protocolName = "http://";
	}

	/** The LE flavour, pointed the same way. */
	public static class LE extends MapViewerApplicationLE {
		@Override
		public void onCreate() {
			newProcess(this);
			super.onCreate();
		}

		@Override
		protected void initAppUrl() {
			pointAtServer();
		}
	}
}
