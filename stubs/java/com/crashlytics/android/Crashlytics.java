// Stand-in for Crashlytics (com.crashlytics.android): the crash-reporting kit. It records what the
// app reports (log lines, exceptions, user fields in its core) in memory and sends nothing.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	public final CrashlyticsCore core = new CrashlyticsCore();

	/** The kit started by Fabric.with; throws if Fabric was not started or not with this kit. */
	public static Crashlytics getInstance() {
		Crashlytics instance = Fabric.getKit(Crashlytics.class);
		if (instance == null) {
			throw new IllegalStateException("Crashlytics was not started with Fabric.with()");
		}
		return instance;
	}

	/** Records a log line with the next report; dropped when crash reporting was not started. */
	public static void log(String msg) {
		Crashlytics instance = startedInstance();
		if (instance != null) {
			instance.core.log(msg);
		}
	}

	/** Records a caught exception; dropped when crash reporting was not started. */
	public static void logException(Throwable throwable) {
		Crashlytics instance = startedInstance();
		if (instance != null) {
			instance.core.logException(throwable);
		}
	}

	private static Crashlytics startedInstance() {
		try {
			return getInstance();
		} catch (IllegalStateException e) {
			Log.w("Crashlytics", "Crash reporting is not started; the report is dropped");
			return null;
		}
	}
}
