package com.welvavex.mobile.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.stubs.server.ServerState;

/**
 * Weight entry: an account without a weight is asked for it once signed in; the weight entered is
 * kept in kilograms and sent to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {

	private String weight, unitSystem;
	private boolean showWeightMessage;

	/** The login coordinator keeps the first application it was made with; each test runs a new one. */
	@Before
	public void loginManagerOfThisApplication() throws Exception {
		Field instance = LoginManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		LoginManager.instantiate(new LoginManager(RuntimeEnvironment.getApplication()));
		weight = ConfigurationManager.weight.get();
		unitSystem = ConfigurationManager.unitSystem.get();
		showWeightMessage = ConfigurationManager.showWeightMessage.get();
	}

	@After
	public void loggedOutAndSettingsBack() {
		if (ConfigurationManager.isUserLoggedIn.get())
			LoginManager.getInstance().logout();
		ConfigurationManager.weight.set(weight);
		ConfigurationManager.unitSystem.set(unitSystem);
		ConfigurationManager.showWeightMessage.set(showWeightMessage);
	}

	@Test
	public void weightAskedAfterLoginIsStoredInKilogramsAndSentToTheAccount() throws Exception {
		String user = "weigher" + System.nanoTime();
		ServerState.Account account = LoopbackApplication.server.getState().register(user, "secret1", user + "@example.org", 0, "metric");
		Application app = RuntimeEnvironment.getApplication();
		startMainScreen();
		shadowOf(app).clearNextStartedActivities();

		// Signing in to an account with no weight: the main screen asks for it
		LoginManager.getInstance().updateCredentials(user, "secret1");
		LoginManager.getInstance().login("test");
		waitFor(() -> ConfigurationManager.isUserLoggedIn.get());
		Intent asked = null;
		long deadline = System.currentTimeMillis() + 20000;
		while (asked == null && System.currentTimeMillis() < deadline) {
			idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && WeightActivity.class.getName().equals(next.getComponent().getClassName()))
				asked = next;
		}
		assertTrue("weight not asked for", asked != null);

		// 154 pounds, in English units
		WeightActivity screen = Robolectric.buildActivity(WeightActivity.class, asked).setup().get();
		((Spinner) screen.findViewById(R.id.unitsSpinner)).setSelection(0);
		((EditText) screen.findViewById(R.id.edit_weight)).setText("154");
		screen.findViewById(R.id.update_button).performClick();
		waitFor(() -> screen.isFinishing());

		assertEquals("english", ConfigurationManager.unitSystem.get());
		assertEquals(69.853, Double.parseDouble(ConfigurationManager.weight.get()), 1E-3);
		assertFalse(ConfigurationManager.showWeightMessage.get());
		// The account has it too
		assertEquals(69.853, account.getWeight(), 1E-3);
		assertEquals("english", account.getUnitSystem());
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met; last toast " + ShadowToast.getTextOfLatestToast());
	}

	static void idle() throws Exception {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The launcher intent, followed through the activities it starts, up to the main map screen. */
	static MapViewerMapActivity startMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		long deadline = System.currentTimeMillis() + 60000;
		while (!(activity instanceof MapViewerMapActivity) && System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				Thread.sleep(100);
				continue;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		assertTrue("main screen not reached: " + activity, activity instanceof MapViewerMapActivity);
		return (MapViewerMapActivity) activity;
	}
}
