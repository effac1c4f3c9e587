/*
 * Checks that startup registers the device for push. DeviceApplication sets ANDROID_ID "device-17"
 * before the app starts. The test then polls the server for up to 20 seconds, every 50 ms, until
 * the registration for this device and app carries the same non-empty token that the app stored,
 * and finally checks the platform and the supported types.
 */
package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.provider.Settings;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.stubs.server.MessagingMethods;

/**
 * The app registers for push when it starts: the push token it got is sent to the server
 * (Messaging.RegisterForPush) for this device and app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushRegistrationTest.DeviceApplication.class)
public class PushRegistrationTest {

	/** The app on a device with an id, as every device has (Robolectric's has none). */
	public static class DeviceApplication extends LoopbackApplication {
		@Override
		public void onCreate() {
			// Set before super.onCreate, because registration starts during startup and needs the
			// id then.
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "device-17");
			super.onCreate();
		}
	}

	@Test
	public void startSendsThePushTokenToTheServer() throws Exception {
		MessagingMethods messaging = MessagingMethods.of(LoopbackApplication.server);
		String appName = Application.getInstance().getName();
		MessagingMethods.PushRegistration registration = null;
		long deadline = System.currentTimeMillis() + 20000;
		// On timeout the loop just ends; the asserts then fail on a missing registration or on a
		// token that does not match.
		while (System.currentTimeMillis() < deadline) {
			registration = messaging.getRegistration("device-17", appName);
			String token = ConfigurationManager.pushMessageToken.get();
			if (registration != null && token.length() != 0 && token.equals(registration.token))
				break;
			Thread.sleep(50);
		}
		assertNotNull("no push registration reached the server", registration);
		assertEquals(ConfigurationManager.pushMessageToken.get(), registration.token);
		assertEquals("GoogleC2DM", registration.platform);
		assertEquals("OpenMessage", registration.supportedTypes);
	}
}
