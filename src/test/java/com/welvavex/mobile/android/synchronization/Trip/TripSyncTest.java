/*
 * Tests trip sync against the loopback server. startLoggedIn registers a new account, logs in and
 * throws away the sync the login starts. Each test then builds trips through the screens; runSync
 * finds the latest TripSyncService start, runs it and waits for its report, and storedTrip looks
 * up server-side trips by name. Names carry a nanoTime tag so runs do not collide. The @After
 * method logs out and clears the account's trips on the server.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import static com.welvavex.outdoors.mapviewer.Screens.answerAlert;
import static com.welvavex.outdoors.mapviewer.Screens.createTrip;
import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.openRow;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.tripNames;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static com.welvavex.outdoors.mapviewer.Screens.waitForPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.TripPublishDialog;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.media.MediaActivity;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.fragments.MyTripListFragment;
import com.welvavex.outdoors.mapviewer.fragments.TripDetailsFragment;
import com.welvavex.stubs.server.ServerState;
import com.welvavex.stubs.server.TripMethods;

/**
 * Trip sync with the account: the sync button of My Trips uploads the trips made
 * on the device and brings down the account's trips; a trip deleted on the device is deleted on
 * the server by the next sync; a trip closed and published reaches the server shared.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSyncTest {

	/**
	 * Set by startLoggedIn; still null if that method failed before registering, so cleanup skips
	 * it.
	 */
	private ServerState.Account account;

	@After
	public void loggedOutAndServerDataRemoved() {
		if (ConfigurationManager.isUserLoggedIn.get())
			LoginManager.getInstance().logout();
		if (account != null)
			TripMethods.clear(account);
	}

	@Test
	public void syncUploadsLocalTripsDownloadsTheAccountsAndDeletesOnTheServer() throws Exception {
		String tag = "" + System.nanoTime();
		MapViewerMapActivity main = startLoggedIn("sync" + tag);
		Trip onServer = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		onServer.setName("Web trip " + tag);
		PointOfInterest spring = new PointOfInterest(45.1, -110.2, 1800f);
		spring.setName("Spring");
		onServer.getPoints().addElement(spring);
		// Placed on the server directly, as a trip made elsewhere would be, with one waypoint at
		// 1800 m.
		int serverId = TripMethods.addTrip(account, onServer);

		String local = "Phone trip " + tag;
		createTrip(main, local);
		// A photo the camera wrote, kept by the media screen as a waypoint of the open trip
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "view" + tag + ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, new Intent(main, MediaActivity.class)).setup().get();
		// Hands the media screen the photo's Uri string and byte length directly, as if the camera
		// had just returned, so the photo becomes a waypoint of the open trip.
		media.photoTaken(Uri.fromFile(photo).toString(), (int) photo.length());
		closeTrip(main, local);
		Dialog publish = ShadowDialog.getLatestDialog();
		// Closing may show the publish dialog; it is dismissed, so the trip stays unshared.
		if (publish instanceof TripPublishDialog)
			publish.dismiss();
		main.onBackPressed();
		waitForPane(main, MyTripListFragment.class);

		// The button only asks for the sync service; runSync then runs it.
		main.findViewById(R.id.sync_button).performClick();
		runSync();
		TripMethods.StoredTrip uploaded = storedTrip(local);
		assertNotNull("not uploaded: " + local, uploaded);
		// with its waypoint, and the photo of it (sent as a JPEG of at most 300 k pixels)
		assertEquals(1, uploaded.trip.getPoints().size());
		// The photo's server id on the uploaded waypoint leads to the bytes that were sent; 16 by
		// 12 is 192 pixels, far under the limit, so they must decode at the original size.
		byte[] sent = TripMethods.getMediaData(((PointOfInterest) uploaded.trip.getPoints().elementAt(0)).getMedia().getServerId());
		Bitmap received = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(16, received.getWidth());
		assertEquals(12, received.getHeight());
		// The account's trips come down as their summaries, listed with the archived trips
		assertTrue(tripNames(main).toString(), tripNames(main).contains(local));
		((android.widget.RadioGroup) main.findViewById(R.id.trip_list_radio_group)).check(R.id.archived_trips_button);
		idle();
		assertTrue(tripNames(main).toString(), tripNames(main).contains("Web trip " + tag));
		assertTrue(com.welvavex.outdoors.gpsapp.dao.TripManager.getInstance().getTripLocalIdByServerId(serverId) != -1);
		((android.widget.RadioGroup) main.findViewById(R.id.trip_list_radio_group)).check(R.id.trips_button);
		idle();

		// Deleted on the device (confirmed): the next sync deletes it on the server
		openRow(main, local);
		waitForPane(main, TripDetailsFragment.class);
		main.findViewById(R.id.buttonDelete).performClick();
		// The left button of the alert confirms the delete.
		answerAlert(main, R.id.left_button);
		waitForPane(main, MyTripListFragment.class);
		runSync();
		// Only the deleted local trip is gone from the server; the trip made there is kept.
		assertNull(storedTrip(local));
		assertNotNull(storedTrip("Web trip " + tag));
	}

	@Test
	public void tripClosedAndPublishedReachesTheServerShared() throws Exception {
		String tag = "" + System.nanoTime();
		MapViewerMapActivity main = startLoggedIn("share" + tag);
		String name = "Shared walk " + tag;
		createTrip(main, name);
		closeTrip(main, name);

		Dialog dialog = ShadowDialog.getLatestDialog();
		// Closing must bring up the publish dialog, and it must be showing.
		assertTrue("no publish dialog: " + dialog, dialog instanceof TripPublishDialog && dialog.isShowing());
		((ToggleButton) dialog.findViewById(R.id.toggle_share)).setChecked(true);
		dialog.findViewById(R.id.button_send).performClick();
		assertTrue(((TripPublishDialog) dialog).isShare());
		runSync();
		TripMethods.StoredTrip stored = storedTrip(name);
		assertNotNull("not uploaded: " + name, stored);
		assertTrue(stored.isShared());
	}

	private TripMethods.StoredTrip storedTrip(String name) {
		for (TripMethods.StoredTrip stored : TripMethods.getTrips(account))
			if (name.equals(stored.trip.getName()))
				return stored;
		return null;
	}

	/** The main screen with an account of its own logged in (login itself is AccountTest's). */
	private MapViewerMapActivity startLoggedIn(String user) throws Exception {
		// A new account for each test, so storedTrip sees only this test's trips.
		account = LoopbackApplication.server.getState().register(user, "secret1", user + "@example.org", 70, "metric");
		MapViewerMapActivity main = startMainScreen();
		waitForPane(main, MyTripListFragment.class);
		LoginManager.getInstance().updateCredentials(user, "secret1");
		LoginManager.getInstance().login("test");
		// Wait until the login has finished and the stored user id is this account's.
		waitFor(() -> ConfigurationManager.isUserLoggedIn.get() && ConfigurationManager.userId.get() == account.getUserId());
		// the sync that the login starts is not the one under test
		idle();
		// Drains every service start queued so far, so runSync only sees starts that come after
		// this point.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			;
		return main;
	}

	/** Close in the trip's details. */
	private static void closeTrip(MapViewerMapActivity main, String name) throws Exception {
		openRow(main, name);
		waitForPane(main, TripDetailsFragment.class);
		main.findViewById(R.id.buttonCloseOpen).performClick();
		idle();
		// -1 means no trip is recording any more.
		assertEquals(-1L, ConfigurationManager.currentlyRecordingTripId.get());
	}

	/** Runs the trip sync service that the app asked for last and waits for its report. */
	private static void runSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent service = null;
		long deadline = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds, idling the main looper each time. It reads every started
		// service and keeps the last TripSyncService request; other services are discarded.
		for (Intent next; System.currentTimeMillis() < deadline; ) {
			idle();
			while ((next = shadowOf(app).getNextStartedService()) != null)
				if (TripSyncService.class.getName().equals(next.getComponent().getClassName()))
					service = next;
			if (service != null)
				break;
		}
		assertNotNull("no trip sync started", service);
		final List<Object> outcome = new ArrayList<Object>();
		CallbackHandler listener = new CallbackHandler() {
			public boolean callbackAction(Object object, String message) {
				// The report's object is stored as text; a null object becomes "null", which is
				// what the test expects.
				outcome.add(String.valueOf(object));
				return true;
			}
		};
		TripSyncService.registerListener(listener);
		try {
			Robolectric.buildService(TripSyncService.class, service).create().startCommand(0, 1);
			waitFor(() -> !outcome.isEmpty());
		} finally {
			// Removed in finally, so the listener does not outlive this call, even when the wait
			// times out.
			TripSyncService.removeListner(listener);
		}
		assertEquals("null", outcome.get(0));
	}
}
