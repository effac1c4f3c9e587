package com.welvavex.outdoors.mapviewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import org.osmdroid.api.IGeoPoint;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;

/**
 * My Trips in the main screen's pane: "+" creates a trip that opens as the active trip and is
 * listed; its details edit the name; delete, once confirmed, removes it from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {

	/** The recording service flag is per process; every test starts as a new process would. */
	@Before
	public void freshProcessState() throws Exception {
		java.lang.reflect.Field connected = OutdoorsBaseActivity.class.getDeclaredField("connected");
		connected.setAccessible(true);
		connected.setBoolean(null, false);
	}

	@Test
	public void createdTripIsListedRenamedAndDeletedAfterConfirmation() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		waitForPane(main, MyTripListFragment.class);
		assertEquals(-1L, (long) ConfigurationManager.currentlyRecordingTripId.get());
		int before = tripNames(main).size();

		main.findViewById(R.id.plus_button).performClick();
		waitForPane(main, CreateTripFragment.class);
		// Opened as the active trip right away
		long active = ConfigurationManager.currentlyRecordingTripId.get();
		assertTrue(active != -1);
		assertNotNull(main.getOutdoorsApplication().getRecordingTrip());
		assertEquals(active, main.getOutdoorsApplication().getRecordingTrip().getId());
		((EditText) main.findViewById(R.id.name_entry_view)).setText("Lake loop");
		main.findViewById(R.id.done_button).performClick();
		waitForPane(main, MyTripListFragment.class);
		List<String> names = tripNames(main);
		assertEquals(before + 1, names.size());
		assertTrue(names.toString(), names.contains("Lake loop"));

		// Details → edit → save under a new name
		openRow(main, "Lake loop");
		waitForPane(main, TripDetailsFragment.class);
		main.findViewById(R.id.edit_button).performClick();
		waitForPane(main, TripEditDetailsFragment.class);
		EditText name = (EditText) main.findViewById(R.id.TitleEditView);
		assertEquals("Lake loop", name.getText().toString());
		name.setText("Ridge loop");
		main.findViewById(R.id.save_button).performClick();
		waitForPane(main, MyTripListFragment.class);
		names = tripNames(main);
		assertTrue(names.toString(), names.contains("Ridge loop"));
		assertFalse(names.contains("Lake loop"));

		// Delete asks first; cancelling keeps the trip, confirming removes it and closes it
		openRow(main, "Ridge loop");
		waitForPane(main, TripDetailsFragment.class);
		answerDeleteConfirmation(main, R.id.right_button);
		waitForPane(main, TripDetailsFragment.class);
		assertTrue(ConfigurationManager.currentlyRecordingTripId.get() != -1);
		answerDeleteConfirmation(main, R.id.left_button);
		waitForPane(main, MyTripListFragment.class);
		assertFalse(tripNames(main).contains("Ridge loop"));
		assertEquals(before, tripNames(main).size());
		assertEquals(-1L, (long) ConfigurationManager.currentlyRecordingTripId.get());
	}

	@Test
	public void waypointMarkedOnTheOpenTripIsListedInItsDetails() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		waitForPane(main, MyTripListFragment.class);
		main.findViewById(R.id.plus_button).performClick();
		waitForPane(main, CreateTripFragment.class);
		((EditText) main.findViewById(R.id.name_entry_view)).setText("Summit day");
		main.findViewById(R.id.done_button).performClick();
		waitForPane(main, MyTripListFragment.class);

		// Mark waypoint (options menu) opens the position prompt at the map's centre
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST);
		Intent prompt = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogPositionPrompt.class.getName(), prompt.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DialogPositionPrompt.class, prompt).setup().get();
		TextView name = (TextView) dialog.findViewById(R.id.name_entry).findViewById(R.id.entry_view);
		name.setText("Trailhead");
		dialog.findViewById(R.id.left_button).performClick();
		assertTrue(dialog.isFinishing());
		ShadowActivity ds = shadowOf(dialog);
		assertEquals(2, ds.getResultCode());
		shadowOf(main).receiveResult(prompt, ds.getResultCode(), ds.getResultIntent());
		idle();

		IGeoPoint centre = ((WelvavexMapView) main.findViewById(R.id.map_view)).getMapCenter();
		Trip stored = TripManager.getInstance().getFullTrip((int) main.getOutdoorsApplication().getRecordingTrip().getId());
		assertEquals(1, stored.getPoints().size());
		PointOfInterest poi = (PointOfInterest) stored.getPoints().elementAt(0);
		assertEquals("Trailhead", poi.getName());
		assertEquals(centre.getLatitudeE6() / 1E6, poi.getLatitude(), 1E-4);
		assertEquals(centre.getLongitudeE6() / 1E6, poi.getLongitude(), 1E-4);

		// The trip's details list the waypoint
		openRow(main, "Summit day");
		waitForPane(main, TripDetailsFragment.class);
		List<String> waypoints = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.detail_content), R.id.waypointName, waypoints);
		assertEquals("[Trailhead]", waypoints.toString());
	}

	@Test
	public void trackRecordedWhileTheTripIsOpenIsSavedWhenItIsClosed() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		Application app = RuntimeEnvironment.getApplication();
		waitForPane(main, MyTripListFragment.class);
		while (shadowOf(app).getNextStartedService() != null)
			;
		main.findViewById(R.id.plus_button).performClick();
		waitForPane(main, CreateTripFragment.class);
		((EditText) main.findViewById(R.id.name_entry_view)).setText("Evening run");
		main.findViewById(R.id.done_button).performClick();
		waitForPane(main, MyTripListFragment.class);
		// Opening the trip starts the recording service
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(TripRecordingService.class.getName(), service.getComponent().getClassName());

		// GPS fixes about 110 m apart going north
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(40.0 + i * 0.001);
			fix.setLongitude(-105.0);
			fix.setAltitude(1600);
			fix.setAccuracy(5);
			fix.setSpeed(3);
			fix.setTime(time + i * 20000L);
			ShadowSystemClock.advanceBy(20, TimeUnit.SECONDS);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			idle();
			Thread.sleep(300);
		}

		// Closing the open trip from its details stops recording and keeps the track
		openRow(main, "Evening run");
		waitForPane(main, TripDetailsFragment.class);
		Button openClose = (Button) main.findViewById(R.id.buttonCloseOpen);
		assertEquals(main.getString(R.string.close), openClose.getText().toString());
		openClose.performClick();
		idle();
		assertEquals(-1L, (long) ConfigurationManager.currentlyRecordingTripId.get());
		assertNull(main.getOutdoorsApplication().getActivityRecorder());
		assertNotNull(shadowOf(app).getNextStoppedService());

		int tripId = ((TripDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getTripId();
		Trip stored = TripManager.getInstance().getFullTrip(tripId);
		assertEquals(1, stored.getTracks().size());
		Track track = (Track) stored.getTracks().elementAt(0);
		// Points on a straight line may be merged; the length stays that of the fixes fed
		assertTrue(track.getPositions().size() >= 2);
		assertEquals(555, track.getDistance(), 30);
		main.onBackPressed();
		waitForPane(main, MyTripListFragment.class);
		openRow(main, "Evening run");
		waitForPane(main, TripDetailsFragment.class);
		List<String> tracks = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.detail_content), R.id.trackName, tracks);
		assertEquals(1, tracks.size());
	}

	private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<metadata><name>Creek Walk</name><time>2024-07-02T09:00:00Z</time></metadata>\n"
			+ "<wpt lat=\"40.3000\" lon=\"-105.6000\"><name>Bridge</name></wpt>\n"
			+ "<trk><name>Along the creek</name><trkseg>\n"
			+ "<trkpt lat=\"40.3000\" lon=\"-105.6000\"><time>2024-07-02T09:00:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"40.3010\" lon=\"-105.6010\"><time>2024-07-02T09:02:00Z</time></trkpt>\n"
			+ "</trkseg></trk></gpx>\n";

	@Test
	public void gpxFileDroppedInTheGpxFolderBecomesAListedTrip() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		waitForPane(main, MyTripListFragment.class);
		assertFalse(tripNames(main).contains("Creek Walk"));
		File folder = Utils.Files.getGpxFolder();
		write(new File(folder, "creek.gpx"), GPX);
		waitForToast(main.getString(R.string.gpx_imported_msg, "creek.gpx"));
		// Back in the app after dropping the file, the list shows the imported trip
		leaveAndReturn();
		assertTrue(tripNames(main).toString(), tripNames(main).contains("Creek Walk"));
		openRow(main, "Creek Walk");
		waitForPane(main, TripDetailsFragment.class);
		List<String> waypoints = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.detail_content), R.id.waypointName, waypoints);
		assertEquals("[Bridge]", waypoints.toString());
		main.onBackPressed();
		waitForPane(main, MyTripListFragment.class);

		// The same file again under another name is not imported a second time; a file that is
		// no GPX imports nothing and leaves the rest alone
		write(new File(folder, "creek-copy.gpx"), GPX);
		write(new File(folder, "broken.gpx"), "not a gpx file");
		waitForToast(main.getString(R.string.error_import_gpx_msg, "broken.gpx"));
		write(new File(folder, "hill.gpx"), GPX.replace("Creek Walk", "Hill Climb"));
		waitForToast(main.getString(R.string.gpx_imported_msg, "hill.gpx"));
		leaveAndReturn();
		assertTrue(tripNames(main).toString(), tripNames(main).contains("Hill Climb"));
		int creeks = 0;
		for (String name : tripNames(main))
			if (name.equals("Creek Walk"))
				creeks++;
		assertEquals(1, creeks);
	}

	private static void waitForToast(String text) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (ShadowToast.showedToast(text))
				return;
			Thread.sleep(200);
		}
		throw new AssertionError("no toast " + text + ", last " + ShadowToast.getTextOfLatestToast());
	}

	/** The user switches to another app (to drop the file) and back. */
	private static void leaveAndReturn() throws Exception {
		mainController.pause().stop().restart().start().resume();
		idle();
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static void collectTexts(View view, int id, List<String> out) {
		if (view.getId() == id && view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), id, out);
	}

	/** Presses delete, shows the alert it starts, presses the given button and hands its result back. */
	private static void answerDeleteConfirmation(MapViewerMapActivity main, int button) throws Exception {
		main.findViewById(R.id.buttonDelete).performClick();
		ShadowActivity shadow = shadowOf(main);
		Intent alert = shadow.getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(AlertDialogActivity.class, alert).setup().get();
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		ShadowActivity ds = shadowOf(dialog);
		shadow.receiveResult(alert, ds.getResultCode(), ds.getResultIntent());
		idle();
	}

	private static void openRow(MapViewerMapActivity main, String tripName) throws Exception {
		ListView listView = (ListView) main.findViewById(R.id.trip_list_container);
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			if (tripName.equals(((TextView) row.findViewById(R.id.tripName)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + tripName);
	}

	static List<String> tripNames(Activity main) {
		List<String> names = new ArrayList<String>();
		ListView listView = (ListView) main.findViewById(R.id.trip_list_container);
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return names;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			names.add(((TextView) row.findViewById(R.id.tripName)).getText().toString());
		}
		return names;
	}

	static void idle() throws Exception {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static <T extends Fragment> T waitForPane(MapViewerMapActivity main, Class<T> type) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (type.isInstance(f) && f.isResumed())
				return type.cast(f);
		}
		throw new AssertionError("pane not shown: " + type.getSimpleName() + ", is "
				+ main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}

	/** The launcher intent, followed through the activities it starts, up to the main map screen. */
	static ActivityController<? extends Activity> mainController;

	static MapViewerMapActivity startMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		mainController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Activity activity = mainController.get();
		long deadline = System.currentTimeMillis() + 60000;
		while (!(activity instanceof MapViewerMapActivity) && System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				Thread.sleep(100);
				continue;
			}
			mainController = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			activity = mainController.get();
		}
		assertTrue("main screen not reached: " + activity, activity instanceof MapViewerMapActivity);
		return (MapViewerMapActivity) activity;
	}
}
