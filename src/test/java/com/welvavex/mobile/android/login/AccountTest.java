/*
 * Exercises the account flows through the app's real screens against the loopback server's
 * ServerState, then checks ConfigurationManager's values and the server's accounts and tokens to
 * see what each screen left behind. Login state lives in ConfigurationManager items that all tests
 * in the process share. The @After method therefore logs out, and restartLoginState nulls the held
 * values so they are read again from storage. Usernames carry nanoTime, so tests sharing the
 * server never clash.
 */
package com.welvavex.mobile.android.login;

import static com.welvavex.outdoors.mapviewer.Screens.answerAlert;
import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.openSettings;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.MapViewerPreferenceActivity;
import com.welvavex.stubs.server.ServerState;

/**
 * Account: register from Settings, the session kept over a restart, log out from
 * Settings, log in from the login prompt; a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After
	public void loggedOut() {
		// Logs out only when a test left a user logged in, for example after a failed assertion.
		if (ConfigurationManager.isUserLoggedIn.get())
			LoginManager.getInstance().logout();
	}

	@Test
	public void registerKeepTheSessionOverARestartLogOutAndLogInAgain() throws Exception {
		String user = "hiker" + System.nanoTime();
		ServerState state = LoopbackApplication.server.getState();
		MapViewerPreferenceActivity settings = openSettings(startMainScreen());

		// Register from Settings
		Preference register = settings.findPreference("register");
		// The preference's click listener is called directly instead of clicking a view of the
		// settings list.
		register.getOnPreferenceClickListener().onPreferenceClick(register);
		// Registration is started for a result, so its intent is taken from the for-result queue.
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), started.intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume before any field is typed
		// into.
		RegisterActivity registration = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
		type(registration, R.id.edit_username, user);
		type(registration, R.id.edit_email, user + "@example.org");
		type(registration, R.id.edit_password, "secret1");
		type(registration, R.id.edit_password_confirm, "secret1");
		registration.findViewById(R.id.login_button).performClick();
		// (the registration's own dialog: the login's syncs may show their progress on the main screen after it)
		waitFor(() -> shadowOf(registration).getDialogById(RegisterActivity.DIALOG_REGISTRATION_COMPLETED) != null
				&& shadowOf(registration).getDialogById(RegisterActivity.DIALOG_REGISTRATION_COMPLETED).isShowing());
		AlertDialog done = (AlertDialog) shadowOf(registration).getDialogById(RegisterActivity.DIALOG_REGISTRATION_COMPLETED);
		assertEquals(registration.getString(R.string.registration_successful), shadowOf(done).getMessage().toString());
		// The positive button of the completed dialog finishes the registration with RESULT_OK.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(registration.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

		ServerState.Account account = state.getAccount(user);
		assertNotNull(account);
		assertEquals(user + "@example.org", account.getEmailAddress());
		// Registration leaves the new user logged in, with the server's user id.
		assertTrue(ConfigurationManager.isUserLoggedIn.get());
		assertEquals(account.getUserId(), ConfigurationManager.userId.get());
		String session = ConfigurationManager.sessionKey.get();
		// assertSame: the session key resolves to the very account object the server stores, not
		// just an equal one.
		assertSame(account, state.checkToken(session).getAccount());

		// A restart reads the login back from storage: still logged in with the same session
		restartLoginState();
		assertTrue(LoginManager.getInstance().isUserLoggedIn());
		// After the restart, the auth token handed out is the session key read back from storage.
		assertEquals(session, LoginManager.getInstance().getAuthToken("test"));
		MapViewerPreferenceActivity again = openSettings(startMainScreen());
		Preference login = again.findPreference("login");
		assertEquals(again.getString(R.string.logout_pref_title), login.getTitle().toString());
		assertEquals(String.format(again.getString(R.string.logged_in_summary), user), login.getSummary().toString());

		// Log out, once confirmed: the login data are cleared
		login.getOnPreferenceClickListener().onPreferenceClick(login);
		// answerAlert on left_button is the confirmation that lets the logout proceed.
		answerAlert(again, R.id.left_button);
		waitFor(() -> !ConfigurationManager.isUserLoggedIn.get()
				&& again.getString(R.string.login_pref_title).equals(login.getTitle().toString()));
		// The username and password are stored as empty strings, not null.
		assertEquals("", ConfigurationManager.username.get());
		assertEquals("", ConfigurationManager.password.get());
		// Purchases are synced again at once, under an anonymous session
		String after = ConfigurationManager.sessionKey.get();
		// After logout there is either no session, or one the server holds without an account.
		assertTrue(after.length() == 0 || state.checkToken(after).getAccount() == null);
		// -1 stands for no user id.
		assertEquals(-1L, ConfigurationManager.userId.get());
		// A second simulated restart shows the logout was stored, not just held in memory.
		restartLoginState();
		assertFalse(LoginManager.getInstance().isUserLoggedIn());

		// Log in from the login prompt of the screens
		MapViewerMapActivity main = startMainScreen();
		// The prompt starts LoginRegisterActivity plainly, so it is read from the started-activity
		// queue rather than the for-result one.
		main.promptLoginRegister();
		Intent prompt = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginRegisterActivity.class.getName(), prompt.getComponent().getClassName());
		LoginRegisterActivity choice = Robolectric.buildActivity(LoginRegisterActivity.class, prompt).setup().get();
		choice.findViewById(R.id.login_button).performClick();
		started = shadowOf(choice).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		type(loginScreen, R.id.edit_username, user);
		type(loginScreen, R.id.edit_password, "secret1");
		loginScreen.findViewById(R.id.login_button).performClick();
		waitFor(() -> loginScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
		// Finishing the login also finishes the choice screen that started it.
		assertTrue(choice.isFinishing());
		assertTrue(ConfigurationManager.isUserLoggedIn.get());
		assertEquals(user, ConfigurationManager.username.get());
		assertSame(account, state.checkToken(ConfigurationManager.sessionKey.get()).getAccount());
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndLeavesTheUserLoggedOut() throws Exception {
		String user = "walker" + System.nanoTime();
		LoopbackApplication.server.getState().register(user, "rightpass", user + "@example.org", 70, "metric");
		startMainScreen();
		// LoginActivity is started directly with an explicit intent, without going through the
		// prompt.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(loginScreen, R.id.edit_username, user);
		type(loginScreen, R.id.edit_password, "wrongpass");
		loginScreen.findViewById(R.id.login_button).performClick();
		String error = loginScreen.getString(R.string.error_InvalidCredentialsException);
		// The server's error comes back asynchronously and is shown as a toast, so the test waits
		// for that text.
		waitFor(() -> ShadowToast.showedToast(error));
		// The login screen stays open after the rejection.
		assertFalse(loginScreen.isFinishing());
		assertFalse(ConfigurationManager.isUserLoggedIn.get());
		// The rejected pair is not kept for a later automatic login
		assertFalse(LoginManager.getInstance().credentialsSet());
	}

	@Test
	public void connectedNetworkIsShownInSettingsAndDisconnected() throws Exception {
		String user = "tweeter" + System.nanoTime();
		ServerState.Account account = LoopbackApplication.server.getState().register(user, "secret1", user + "@example.org", 70, "metric");
		// The network is added to the server's account object directly, before the login that
		// brings it down.
		account.getConnectedNetworks().add("Twitter");
		MapViewerMapActivity main = startMainScreen();
		// Logging in brings the account's networks down
		LoginManager.getInstance().updateCredentials(user, "secret1");
		LoginManager.getInstance().login("test");
		// twitterSetup turns true once the login has brought the account's networks down.
		waitFor(() -> ConfigurationManager.twitterSetup.get());

		MapViewerPreferenceActivity settings = openSettings(main);
		android.preference.CheckBoxPreference twitter = (android.preference.CheckBoxPreference) settings.findPreference("twitterSetup");
		assertTrue(twitter.isChecked());
		// The summary is the network name, ": ", and the "on" string, all read from resources.
		assertEquals(settings.getString(R.string.twitter) + ": " + settings.getString(R.string.on), twitter.getSummary().toString());
		twitter.getOnPreferenceClickListener().onPreferenceClick(twitter);
		idle();
		// The click shows a confirmation dialog; it is the latest dialog once the looper has
		// idled.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ConfigurationManager.twitterSetup.get() && !twitter.isChecked());
		// Disconnecting emptied the server account's network list.
		assertTrue(account.getConnectedNetworks().isEmpty());
	}

	/** What a new process sees: the login values as stored, not as held in memory. */
	private static void restartLoginState() {
		// The seven items that make up the login state are all reset, so none keeps an in-memory
		// value.
		for (ConfigurationItem item : new ConfigurationItem[] { ConfigurationManager.isUserLoggedIn, ConfigurationManager.sessionKey,
				ConfigurationManager.sessionKeyTimeStamp, ConfigurationManager.username, ConfigurationManager.password,
				ConfigurationManager.userId, ConfigurationManager.userEmail })
			item.setValue(null);
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
