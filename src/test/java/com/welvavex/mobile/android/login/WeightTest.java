/*
 * Registers an account with weight 0, logs in, and polls the started activities until the main
 * screen asks for the weight. It then enters 154 pounds in English units on WeightActivity and
 * checks both ConfigurationManager and the server's account. Weight, unit system and the
 * weight-message flag are process-wide ConfigurationManager items, so they are saved before each
 * test and put back after it.
 */
package com.welvavex.mobile.android.login;

import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.stubs.server.ServerState;

/**
 * Weight entry: an account without a weight is asked for it once signed in; the weight entered is
 * kept in kilograms and sent to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {

	private String weight, unitSystem;
	private boolean showWeightMessage;

	/** The weight settings as they were, put back after the test. */
	@Before
	public void keepSettings() throws Exception {
		weight = ConfigurationManager.weight.get();
		unitSystem = ConfigurationManager.unitSystem.get();
		showWeightMessage = ConfigurationManager.showWeightMessage.get();
	}

	@After
	public void loggedOutAndSettingsBack() {
		if (ConfigurationManager.isUserLoggedIn.get())
			LoginManager.getInstance().logout();
		// The settings are restored after the logout, so the next test starts with the values this
		// one found.
		ConfigurationManager.weight.set(weight);
		ConfigurationManager.unitSystem.set(unitSystem);
		ConfigurationManager.showWeightMessage.set(showWeightMessage);
	}

	@Test
	public void weightAskedAfterLoginIsStoredInKilogramsAndSentToTheAccount() throws Exception {
		String user = "weigher" + System.nanoTime();
		// A weight of 0 makes this an account without a weight.
		ServerState.Account account = LoopbackApplication.server.getState().register(user, "secret1", user + "@example.org", 0, "metric");
		Application app = RuntimeEnvironment.getApplication();
		startMainScreen();
		// Cleared so that an activity started by startMainScreen is not mistaken for the weight
		// screen.
		shadowOf(app).clearNextStartedActivities();

		// Signing in to an account with no weight: the main screen asks for it
		LoginManager.getInstance().updateCredentials(user, "secret1");
		LoginManager.getInstance().login("test");
		waitFor(() -> ConfigurationManager.isUserLoggedIn.get());
		Intent asked = null;
		// The weight screen follows the login's asynchronous work, so the test polls for up to 20
		// s. It idles on each pass and skips intents for any other activity.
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
		// 154 lb × 0.45359237 kg/lb = 69.853 kg, stored as a string in kilograms whatever units
		// were entered.
		assertEquals(69.853, Double.parseDouble(ConfigurationManager.weight.get()), 1E-3);
		// Entering a weight turns off the flag that asks for it.
		assertFalse(ConfigurationManager.showWeightMessage.get());
		// The account has it too
		assertEquals(69.853, account.getWeight(), 1E-3);
		assertEquals("english", account.getUnitSystem());
	}
}
