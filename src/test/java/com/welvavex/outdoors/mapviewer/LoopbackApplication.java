package com.welvavex.outdoors.mapviewer;

import java.io.IOException;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.server.ReplacementServer;

/**
 * The app as the tests and the start run it (robolectric.properties): pointed through its settings at the
 * replacement server on loopback, from the app's own URL hook, which runs before anything talks to the server.
 */
public class LoopbackApplication extends MapViewerApplication {
	public static ReplacementServer server;

	@Override
	public void onCreate() {
		// The platform singleton is per process, and Robolectric makes a new application for every test.
		com.welvavex.mobile.Application.deleteInstance();
		super.onCreate();
	}

	@Override
	protected void initAppUrl() {
		pointAtServer();
	}

	static synchronized void pointAtServer() {
		try {
			if (server == null)
				server = ReplacementServer.start(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getPort());
		ConfigurationManager.protocolName = "http://";
	}

	/** The LE flavour, pointed the same way. */
	public static class LE extends MapViewerApplicationLE {
		@Override
		public void onCreate() {
			com.welvavex.mobile.Application.deleteInstance();
			super.onCreate();
		}

		@Override
		protected void initAppUrl() {
			pointAtServer();
		}
	}
}
