// Stand-in for Fabric (io.fabric.sdk.android): starts the kits the app hands it and keeps them,
// one per kit class, for the kits' own getInstance(). It talks to no service.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
	private static Fabric singleton;

	private final Context context;
	private final Map<Class<? extends Kit>, Kit> kits = new HashMap<Class<? extends Kit>, Kit>();

	private Fabric(Context context) {
		this.context = context;
	}

	/**
	 * Starts the given kits for the app. A later call for the same app keeps the kits already
	 * started and adds only kits of other classes.
	 */
	public static synchronized Fabric with(Context context, Kit... kits) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (singleton == null || singleton.context != appContext) {
			singleton = new Fabric(appContext);
		}
		for (Kit kit : kits) {
			if (!singleton.kits.containsKey(kit.getClass())) {
				singleton.kits.put(kit.getClass(), kit);
			}
		}
		return singleton;
	}

	/** The started kit of the given class; throws if Fabric was not started. */
	public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
		if (singleton == null) {
			throw new IllegalStateException("Fabric must be started with Fabric.with() before its kits are used");
		}
		return kitClass.cast(singleton.kits.get(kitClass));
	}
}
