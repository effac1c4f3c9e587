/*
 * Runs the My Trips pane and the map screen through whole user flows: creating, renaming, deleting
 * and archiving trips, recording tracks from simulated GPS locations, marking, editing and
 * dragging waypoints, showing media and importing GPX files. Started activities are only recorded
 * under Robolectric, so local helpers build each dialog activity from its intent, press a button
 * and feed the result back to the main screen. The recording tests share the increasing timestamp
 * in fixTime and read stored trips back through TripManager to measure tracks. A
 * currentlyRecordingTripId of -1 means no trip is open.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import static com.welvavex.outdoors.mapviewer.Screens.createTrip;
import static com.welvavex.outdoors.mapviewer.Screens.findText;
import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.mediaThumbnails;
import static com.welvavex.outdoors.mapviewer.Screens.mainController;
import static com.welvavex.outdoors.mapviewer.Screens.openRow;
import static com.welvavex.outdoors.mapviewer.Screens.popupWindowViews;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.touch;
import static com.welvavex.outdoors.mapviewer.Screens.tripNames;
import static com.welvavex.outdoors.mapviewer.Screens.waitForPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayItemPOI;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.fragment.TripMediaFragment;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import org.osmdroid.api.IGeoPoint;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.Screens;

/**
 * My Trips in the main screen's pane: "+" creates a trip that opens as the active trip and is
 * listed; its details edit the name; delete, once confirmed, removes it from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {

	@Test
	public void createdTripIsListedRenamedAndDeletedAfterConfirmation() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		waitForPane(main, MyTripListFragment.class);
		// -1 here means no trip is open when the screen starts.
		assertEquals(-1L, ConfigurationManager.currentlyRecordingTripId.get());
		// Counted first so the later size checks hold whatever trips the list already has.
		int before = tripNames(main).size();

		main.findViewById(R.id.plus_button).performClick();
		waitForPane(main, CreateTripFragment.class);
		// Opened as the active trip right away
		long active = ConfigurationManager.currentlyRecordingTripId.get();
		assertTrue(active != -1);
		// The recording trip held by the application must carry the same id as the setting.
		assertNotNull(main.getOutdoorsApplication().getRecordingTrip());
		assertEquals(active, main.getOutdoorsApplication().getRecordingTrip().getId());
		((EditText) main.findViewById(R.id.name_entry_view)).setText("Lake loop");
		main.findViewById(R.id.done_button).performClick();
		waitForPane(main, MyTripListFragment.class);
		List<String> names = tripNames(main);
		// Exactly one new row, carrying the entered name.
		assertEquals(before + 1, names.size());
		assertTrue(names.toString(), names.contains("Lake loop"));

		// Details → edit → save under a new name
		openRow(main, "Lake loop");
		waitForPane(main, TripDetailsFragment.class);
		main.findViewById(R.id.edit_button).performClick();
		waitForPane(main, TripEditDetailsFragment.class);
		EditText name = (EditText) main.findViewById(R.id.TitleEditView);
		// The edit pane is prefilled with the current name.
		assertEquals("Lake loop", name.getText().toString());
		name.setText("Ridge loop");
		((EditText) main.findViewById(R.id.DescriptionEditView)).setText("Up the west ridge");
		main.findViewById(R.id.save_button).performClick();
		waitForPane(main, MyTripListFragment.class);
		names = tripNames(main);
		assertTrue(names.toString(), names.contains("Ridge loop"));
		// The rename replaces the row rather than adding one.
		assertFalse(names.contains("Lake loop"));

		// Delete asks first; cancelling keeps the trip, confirming removes it and closes it
		openRow(main, "Ridge loop");
		waitForPane(main, TripDetailsFragment.class);
		List<String> descriptions = new ArrayList<String>();
		// Walks the details view tree collecting every description text; exactly one, the text
		// saved above, is expected.
		collectTexts(main.findViewById(R.id.detail_content), R.id.descriptionText, descriptions);
		assertEquals("[Up the west ridge]", descriptions.toString());
		// right_button cancels: the pane stays on the details and the trip is still open.
		answerConfirmation(main, R.id.buttonDelete, R.id.right_button);
		waitForPane(main, TripDetailsFragment.class);
		assertTrue(ConfigurationManager.currentlyRecordingTripId.get() != -1);
		// left_button confirms: the list returns with the count back to before, and deleting the
		// open trip also closes it, so the id is -1 again.
		answerConfirmation(main, R.id.buttonDelete, R.id.left_button);
		waitForPane(main, MyTripListFragment.class);
		assertFalse(tripNames(main).contains("Ridge loop"));
		assertEquals(before, tripNames(main).size());
		assertEquals(-1L, ConfigurationManager.currentlyRecordingTripId.get());
	}

	@Test
	public void waypointMarkedOnTheOpenTripIsListedInItsDetails() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		createTrip(main, "Summit day");
		// The waypoint is placed at the map's centre, which is read just below to compare
		// positions.
		markWaypointAtMapCentre(main, "Trailhead");

		IGeoPoint centre = ((WelvavexMapView) main.findViewById(R.id.map_view)).getMapCenter();
		// Read back through TripManager by the id of the open trip; exactly one point is expected.
		Trip stored = TripManager.getInstance().getFullTrip(main.getOutdoorsApplication().getRecordingTrip().getId());
		assertEquals(1, stored.getPoints().size());
		PointOfInterest poi = (PointOfInterest) stored.getPoints().elementAt(0);
		assertEquals("Trailhead", poi.getName());
		// E6 values are integer microdegrees; dividing by 1E6 gives degrees, compared within 1E-4
		// degree, about 11 m of latitude.
		assertEquals(centre.getLatitudeE6() / 1E6, poi.getLatitude(), 1E-4);
		assertEquals(centre.getLongitudeE6() / 1E6, poi.getLongitude(), 1E-4);

		// The trip's details list the waypoint
		openRow(main, "Summit day");
		waitForPane(main, TripDetailsFragment.class);
		List<String> waypoints = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.detail_content), R.id.waypointName, waypoints);
		// The details list only this waypoint, by name.
		assertEquals("[Trailhead]", waypoints.toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void waypointMarkedOnTheOpenTripIsDrawnOnTheMapAtItsPoint() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		createTrip(main, "Cairn walk");
		// A fixed zoom of 15 makes the projection used for the pixel check below independent of
		// the starting zoom.
		map.getController().setZoom(15);
		markWaypointAtMapCentre(main, "Cairn");
		// The map dragged a little, so that the crosshair at its centre is off the waypoint
		IGeoPoint cairn = map.getMapCenter();
		// Scrolling 40 px each way moves the centre crosshair off the waypoint, so the pixel read
		// below can only come from the marker.
		map.scrollBy(40, 40);
		idle();

		// Drawn as the screen draws it: the waypoint's marker, in its placeholder colour, hangs above the point
		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// The map draws in scrolled coordinates; translating by the negative scroll puts the
		// visible area at the bitmap's origin.
		canvas.translate(-map.getScrollX(), -map.getScrollY());
		map.draw(canvas);
		android.graphics.Point point = map.getProjection().toMapPixels(cairn, null);
		// The formula treats the projected point as offset from the view's centre, so half the
		// view size is added and the scroll taken away; for a 480 px wide view scrolled by 40, a
		// point at x 0 lands at 200.
		int x = point.x + map.getWidth() / 2 - map.getScrollX(), y = point.y + map.getHeight() / 2 - map.getScrollY();
		Drawable marker = main.getResources().getDrawable(R.drawable.marker_waypoint);
		Bitmap icon = Bitmap.createBitmap(marker.getIntrinsicWidth(), marker.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		marker.setBounds(0, 0, icon.getWidth(), icon.getHeight());
		marker.draw(new Canvas(icon));
		// The marker's bottom sits on the point, so its middle is half the icon's height above;
		// that screen pixel must equal the icon's own middle pixel drawn off-screen.
		assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), screen.getPixel(x, y - icon.getHeight() / 2));
	}

	@Test
	public void trackRecordedWhileTheTripIsOpenIsSavedWhenItIsClosed() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		Application app = RuntimeEnvironment.getApplication();
		waitForPane(main, MyTripListFragment.class);
		// Drains services recorded at startup so the next getNextStartedService returns the one
		// started by opening the trip.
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
		// Opening the new trip must have started the recording service.
		assertEquals(TripRecordingService.class.getName(), service.getComponent().getClassName());

		// GPS fixes about 110 m apart going north
		for (int i = 0; i < 6; i++)
			feedFix(40.0 + i * 0.001);

		// The service, as the system starts it, shows the ongoing recording notification that opens the app
		TripRecordingService recording = Robolectric.buildService(TripRecordingService.class, service).create().startCommand(0, 1).get();
		android.app.Notification notification = shadowOf(recording).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(main.getString(R.string.recording_track), shadowOf(notification).getContentText().toString());
		// The notification's pending intent targets the application's main activity class.
		assertEquals(main.getOutdoorsApplication().getMainActivityClass().getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Closing the open trip from its details stops recording and keeps the track
		openRow(main, "Evening run");
		waitForPane(main, TripDetailsFragment.class);
		Button openClose = (Button) main.findViewById(R.id.buttonCloseOpen);
		// For the open trip the button reads Close; clicking it closes the trip.
		assertEquals(main.getString(R.string.close), openClose.getText().toString());
		openClose.performClick();
		idle();
		assertEquals(-1L, ConfigurationManager.currentlyRecordingTripId.get());
		// Closing drops the activity recorder and stops the recording service.
		assertNull(main.getOutdoorsApplication().getActivityRecorder());
		assertNotNull(shadowOf(app).getNextStoppedService());

		// The trip id comes from the details fragment now in the container.
		int tripId = ((TripDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getTripId();
		Trip stored = TripManager.getInstance().getFullTrip(tripId);
		assertEquals(1, stored.getTracks().size());
		Track track = (Track) stored.getTracks().elementAt(0);
		// Points on a straight line may be merged; the length stays that of the fixes fed
		assertTrue(track.getPositions().size() >= 2);
		// Six locations 0.001° apart give five steps of about 111 m, about 555 m in all, allowed
		// 30 m either way.
		assertEquals(555, track.getDistance(), 30);
		main.onBackPressed();
		waitForPane(main, MyTripListFragment.class);
		openRow(main, "Evening run");
		waitForPane(main, TripDetailsFragment.class);
		List<String> tracks = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.detail_content), R.id.trackName, tracks);
		assertEquals(1, tracks.size());
		// Its length is shown with the track
		List<String> stats = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.detail_content), R.id.trackStats, stats);
		// The stats text must start with the same formatted distance UnitFormatter gives for the
		// stored length.
		assertTrue(stats.toString(), stats.get(0).startsWith("Distance: " + new UnitFormatter().getDistanceValue(track.getDistance())));

		// Going to the track's end from the details opens the trip again and centres the map on the last fix
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		map.getController().setZoom(15);
		// Action 1 goes to the track's end; the trip was closed, so a toast reports the current
		// trip changed and its id is open again.
		tapPopupAction(main, findText(main.findViewById(R.id.detail_content), tracks.get(0)), 1);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.changed_current_trip_for_trackpoint)));
		assertEquals((long) tripId, ConfigurationManager.currentlyRecordingTripId.get());
		// The last location fed was 40.005, -105.0; 2E-4 degree of slack.
		assertEquals(40.005, map.getMapCenter().getLatitudeE6() / 1E6, 2E-4);
		assertEquals(-105.0, map.getMapCenter().getLongitudeE6() / 1E6, 2E-4);
		// and to its start
		tapPopupAction(main, findText(main.findViewById(R.id.detail_content), tracks.get(0)), 0);
		// Action 0 goes to the track's start, the first location fed at 40.0.
		assertEquals(40.0, map.getMapCenter().getLatitudeE6() / 1E6, 2E-4);
		// The trip's extent: the whole track in view
		map.getController().setZoom(3);
		main.findViewById(R.id.buttonExtents).performClick();
		idle();
		// The extent centres between 40.000 and 40.005, at 40.0025, zooming in from 3 past 12 so
		// both ends, 40005000 and 40000000 in E6, lie inside the bounding box.
		assertEquals(40.0025, map.getMapCenter().getLatitudeE6() / 1E6, 5E-4);
		assertTrue(map.getZoomLevel() > 12);
		assertTrue(map.getBoundingBox().getLatNorthE6() >= 40005000 && map.getBoundingBox().getLatSouthE6() <= 40000000);
	}

	@Test
	public void fixesWhileRecordingIsPausedAreLeftOutOfTheTrack() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		Application app = RuntimeEnvironment.getApplication();
		createTrip(main, "Ski tour");
		// Creating the trip started the recording service.
		assertNotNull(shadowOf(app).getNextStartedService());
		int tripId = main.getOutdoorsApplication().getRecordingTrip().getId();
		feedFix(40.000);
		feedFix(40.001);

		// Pause (options menu): the recording service stops and the menu offers to resume
		android.view.Menu menu = optionsMenu(main);
		// Menu.FIRST + 4 is the pause item; its title switches to resume while paused.
		android.view.MenuItem pause = menu.findItem(android.view.Menu.FIRST + 4);
		assertTrue(pause.isVisible());
		assertEquals(main.getString(R.string.pause), pause.getTitle().toString());
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 4);
		idle();
		// Pausing stops the recording service but keeps the recorder, which reports itself paused.
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.getOutdoorsApplication().getActivityRecorder().isPaused());
		assertEquals(main.getString(R.string.resume), optionsMenu(main).findItem(android.view.Menu.FIRST + 4).getTitle().toString());
		// These two locations, about 1 km further north, fall inside the pause.
		feedFix(40.005);
		feedFix(40.010);

		// Resume: recording goes on, with the service again
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 4);
		idle();
		// Resuming starts the service again and the recorder is no longer paused.
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(main.getOutdoorsApplication().getActivityRecorder().isPaused());
		feedFix(40.011);
		feedFix(40.012);
		main.closeActiveTrip();
		idle();
		// No menu entry without an open trip
		assertFalse(optionsMenu(main).findItem(android.view.Menu.FIRST + 4).isVisible());

		// All tracks are summed, so the result does not depend on whether the pause began a new
		// track; 333 is three 0.001° steps of about 111 m, within 40 m, while counting the 40.001
		// to 40.010 gap would add about 1 km.
		Trip stored = TripManager.getInstance().getFullTrip(tripId);
		double length = 0;
		for (Object track : stored.getTracks())
			length += ((Track) track).getDistance();
		// Walked while recording: up to the pause, and on from where it was resumed; not the kilometre in between
		assertEquals(333, length, 40);
	}

	@Test
	public void creatingATripEndsTheRecordingOfTheOpenOne() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		createTrip(main, "Morning walk");
		int first = main.getOutdoorsApplication().getRecordingTrip().getId();
		feedFix(40.000);
		feedFix(40.002);
		// Creating a second trip while the first is open ends the first one's recording.
		createTrip(main, "Afternoon walk");
		int second = main.getOutdoorsApplication().getRecordingTrip().getId();
		feedFix(40.010);
		feedFix(40.013);
		main.closeActiveTrip();
		idle();
		// Only the trip created last takes the fixes that came after it
		assertEquals(222, trackLength(first), 30);
		assertEquals(333, trackLength(second), 30);
	}

	@Test
	public void tripOpenedFromItsDetailsRecordsTheFixes() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		createTrip(main, "Canyon");
		int tripId = main.getOutdoorsApplication().getRecordingTrip().getId();
		openRow(main, "Canyon");
		waitForPane(main, TripDetailsFragment.class);
		// Close, then Open again
		main.findViewById(R.id.buttonCloseOpen).performClick();
		// The first click closes the trip and the second opens it again, each followed by idling
		// the main looper.
		idle();
		main.findViewById(R.id.buttonCloseOpen).performClick();
		idle();
		// A visible pause item titled Pause shows recording is running for the reopened trip.
		android.view.MenuItem pause = optionsMenu(main).findItem(android.view.Menu.FIRST + 4);
		assertTrue(pause.isVisible());
		assertEquals(main.getString(R.string.pause), pause.getTitle().toString());
		feedFix(40.000);
		feedFix(40.002);
		main.closeActiveTrip();
		idle();
		// 40.000 to 40.002 is about 222 m, allowed 30 m either way.
		assertEquals(222, trackLength(tripId), 30);
	}

	/** The length of the stored trip's tracks, in metres. */
	private static double trackLength(int tripId) {
		// Sums the distance of every track in the trip loaded by id.
		double length = 0;
		for (Object track : TripManager.getInstance().getFullTrip(tripId).getTracks())
			length += ((Track) track).getDistance();
		return length;
	}

	/**
	 * Shared by every feedFix call in this class and only ever moved forward.
	 */
	private static long fixTime = System.currentTimeMillis();

	/** A GPS fix going north along -105, 20 s after the previous one, as the device reports it. */
	static void feedFix(double latitude) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(-105.0);
		fix.setAltitude(1600);
		fix.setAccuracy(5);
		fix.setSpeed(3);
		// Each timestamp is at least 20 s after the previous one and never earlier than the wall
		// clock, so times keep increasing across tests; the elapsed-realtime clock advances by the
		// same 20 s.
		fixTime = Math.max(fixTime + 20000L, System.currentTimeMillis());
		fix.setTime(fixTime);
		ShadowSystemClock.advanceBy(20, TimeUnit.SECONDS);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivered through the shadow LocationManager, then the main looper is idled and the
		// thread sleeps 300 ms before returning.
		shadowOf(lm).simulateLocation(fix);
		idle();
		Thread.sleep(300);
	}

	static android.view.Menu optionsMenu(Activity activity) {
		// A fresh menu on each call, built through both create and prepare, so visibility and
		// titles show the state at the moment of the call.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void closedTripIsArchivedAfterConfirmationAndLeavesTheList() throws Exception {
		// Archiving is offered to a signed-in user (signing in is the account screens' job)
		ConfigurationManager.isUserLoggedIn.set(true);
		try {
			MapViewerMapActivity main = startMainScreen();
			createTrip(main, "Old loop");
			openRow(main, "Old loop");
			waitForPane(main, TripDetailsFragment.class);
			// waitForPane returns the fragment, whose trip id is kept for the storage check at the
			// end.
			int tripId = waitForPane(main, TripDetailsFragment.class).getTripId();
			// The open trip cannot be archived; once closed it can
			assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonArchive).getVisibility());
			main.findViewById(R.id.buttonCloseOpen).performClick();
			idle();
			assertEquals(View.VISIBLE, main.findViewById(R.id.buttonArchive).getVisibility());

			// right_button cancels and the details stay; left_button then confirms and the list
			// returns without the trip.
			answerConfirmation(main, R.id.buttonArchive, R.id.right_button);
			waitForPane(main, TripDetailsFragment.class);
			answerConfirmation(main, R.id.buttonArchive, R.id.left_button);
			waitForPane(main, MyTripListFragment.class);
			assertFalse(tripNames(main).toString(), tripNames(main).contains("Old loop"));
			// Kept on the device, only out of the list
			assertTrue(((SQLiteTripManager) TripManager.getInstance()).haveTripById(tripId));
		} finally {
			// Restores the login flag even when an assertion above fails.
			ConfigurationManager.isUserLoggedIn.set(false);
		}
	}

	@Test
	public void mediaOfATripShowInItsDetailsAndOpenInAViewer() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		createTrip(main, "Falls");
		// An audio note on the open trip (recording it is another screen's job)
		Trip trip = main.getOutdoorsApplication().getRecordingTrip();
		// A point at 40, -105 carrying an audio media item.
		PointOfInterest poi = new PointOfInterest(40.0, -105.0);
		poi.setName("Waterfall");
		poi.setMedia(new Media("falls.3gp", Media.TYPE_AUDIO));
		// The order is taken and the point added under the trip's write lock, then the trip is
		// saved through TripManager before the details are opened.
		trip.writeLock();
		try {
			poi.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
			trip.getPoints().addElement(poi);
		} finally {
			trip.writeUnlock();
		}
		TripManager.getInstance().saveTrip(trip);

		openRow(main, "Falls");
		waitForPane(main, TripDetailsFragment.class);
		// The media fragment is found by its tag and must be attached.
		Fragment media = main.getSupportFragmentManager().findFragmentByTag("tripMediaFragment");
		assertTrue(media instanceof TripMediaFragment && media.isAdded());
		List<View> thumbnails = mediaThumbnails(main);
		assertEquals(1, thumbnails.size());
		// Its thumbnail opens the note in a viewer through the screen (the host viewing media)
		thumbnails.get(0).performClick();
		// The thumbnail click records a view intent of audio type.
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("audio/*", viewer.getType());
	}

	@Test
	public void waypointTappedOnTheMapIsEditedZoomedToAndDraggedFromItsMenu() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		createTrip(main, "Pass walk");
		map.getController().setZoom(15);
		markWaypointAtMapCentre(main, "Camp");
		// The trip id is read after marking, for the onlyWaypoint lookups below.
		int tripId = main.getOutdoorsApplication().getRecordingTrip().getId();

		// Tapping the marker shows the waypoint's name above it; tapping the name opens its menu
		AlertDialog menu = openPoiMenu(main, map, "Camp");
		// The positive button is Go to; neutral acts as Edit and negative as Move below.
		assertEquals(main.getString(R.string.goto_label), menu.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// Edit opens the position prompt on the waypoint; a new name and typed coordinates replace its own
		menu.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent prompt = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogPositionPrompt.class.getName(), prompt.getComponent().getClassName());
		// Built and set up from the recorded intent; its name field shows the waypoint's current
		// name.
		Activity dialog = Robolectric.buildActivity(DialogPositionPrompt.class, prompt).setup().get();
		TextView name = (TextView) dialog.findViewById(R.id.name_entry).findViewById(R.id.entry_view);
		assertEquals("Camp", name.getText().toString());
		name.setText("Base camp");
		typeCoordinate(dialog.findViewById(R.id.latitude_entry), 40.1, true);
		// 105.2 with the hemisphere toggle off means west, stored as -105.2.
		typeCoordinate(dialog.findViewById(R.id.longitude_entry), 105.2, false);
		// left_button accepts the prompt and its result is passed back to the main screen.
		answer(main, prompt, dialog, R.id.left_button);
		PointOfInterest stored = onlyWaypoint(tripId);
		assertEquals("Base camp", stored.getName());
		assertEquals(40.1, stored.getLatitude(), 1E-6);
		assertEquals(-105.2, stored.getLongitude(), 1E-6);

		// The trip's details zoom the map to the waypoint
		openRow(main, "Pass walk");
		waitForPane(main, TripDetailsFragment.class);
		// Action 0 on the waypoint's row centres the map on it.
		tapPopupAction(main, findText(main.findViewById(R.id.detail_content), "Base camp"), 0);
		assertEquals(40.1, map.getMapCenter().getLatitudeE6() / 1E6, 2E-4);
		assertEquals(-105.2, map.getMapCenter().getLongitudeE6() / 1E6, 2E-4);

		// Move: the marker shows the move marker and a drag on the map puts the waypoint where the drag ends,
		// while the map itself stays put
		menu = openPoiMenu(main, map, "Base camp");
		// Move makes the waypoint the map's moveable item.
		menu.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		MapOverlayItemPOI item = (MapOverlayItemPOI) map.getCurrentMoveableItem();
		assertNotNull(item);
		// The same constant state shows the marker now comes from the marker_move resource.
		assertSame(main.getResources().getDrawable(R.drawable.marker_move).getConstantState(), item.getMarker(0).getConstantState());
		IGeoPoint centre = map.getMapCenter();
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		// The point 60 px right and 80 px below the centre, where the drag ends.
		IGeoPoint target = map.getProjection().fromPixels(x + 60, y + 80);
		// Drags from the centre through a midpoint to the target and lifts.
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_MOVE, x + 30, y + 40);
		touch(map, MotionEvent.ACTION_MOVE, x + 60, y + 80);
		touch(map, MotionEvent.ACTION_UP, x + 60, y + 80);
		idle();
		// The centre is unchanged: the drag moved the waypoint, not the map.
		assertEquals(centre.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(centre.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		stored = onlyWaypoint(tripId);
		assertEquals("Base camp", stored.getName());
		// Within the marker's height of the finger (the marker is lifted above it while dragged)
		double pixel = Math.abs(map.getProjection().fromPixels(x, y + 1).getLatitudeE6() - centre.getLatitudeE6()) / 1E6;
		// Latitude may be off by 60 pixels, since the marker is lifted above the finger, longitude
		// by 2; the waypoint must also have moved more than 20 pixels from 40.1.
		assertEquals(target.getLatitudeE6() / 1E6, stored.getLatitude(), 60 * pixel);
		assertEquals(target.getLongitudeE6() / 1E6, stored.getLongitude(), 2 * pixel);
		assertTrue(Math.abs(stored.getLatitude() - 40.1) > 20 * pixel);
		// Moving ends with the drag: the marker is a plain one again and the map pans again
		assertNull(map.getCurrentMoveableItem());
	}

	@Test
	public void waypointViewActionDismissesItsActionBar() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		createTrip(main, "Lookout");
		markWaypointAtMapCentre(main, "Bench");
		openRow(main, "Lookout");
		waitForPane(main, TripDetailsFragment.class);
		// Closes the trip so that viewing the waypoint has to reopen it.
		main.findViewById(R.id.buttonCloseOpen).performClick();
		idle();
		// Viewing the waypoint of the closed trip opens it again, and the action bar goes
		tapPopupAction(main, findText(main.findViewById(R.id.detail_content), "Bench"), 0);
		// The toast reports that the current trip was changed for the waypoint.
		assertTrue(ShadowToast.showedToast(main.getString(R.string.changed_current_trip_for_poi)));
		main.onBackPressed();
		// Back on the list, no popup window root may still hold the action bar.
		waitForPane(main, MyTripListFragment.class);
		for (View root : popupWindowViews())
			assertNull("action bar left on screen", root.findViewById(R.id.ActionsView));
	}

	/**
	 * GPX 1.1 text with the trip name in its metadata, one waypoint and a two-point track;
	 * replacing the metadata name yields a second, different file.
	 */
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
		// Files go into the GPX folder from Utils.Files, which the app watches.
		File folder = Utils.Files.getGpxFolder();
		write(new File(folder, "creek.gpx"), GPX);
		// Waits until the import toast names this file.
		waitForToast(main.getString(R.string.gpx_imported_msg, "creek.gpx"));
		// Back in the app after dropping the file, the list shows the imported trip
		leaveAndReturn();
		// The list is read after the lifecycle round trip.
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
		// The file that is not GPX reports an import error naming it.
		waitForToast(main.getString(R.string.error_import_gpx_msg, "broken.gpx"));
		write(new File(folder, "hill.gpx"), GPX.replace("Creek Walk", "Hill Climb"));
		// The differently named content imports as a new trip.
		waitForToast(main.getString(R.string.gpx_imported_msg, "hill.gpx"));
		leaveAndReturn();
		assertTrue(tripNames(main).toString(), tripNames(main).contains("Hill Climb"));
		// The copy with identical content must not add a second Creek Walk row.
		int creeks = 0;
		for (String name : tripNames(main))
			if (name.equals("Creek Walk"))
				creeks++;
		assertEquals(1, creeks);
	}

	/** Mark waypoint (options menu) opens the position prompt at the map's centre; it is saved under the name. */
	static void markWaypointAtMapCentre(MapViewerMapActivity main, String name) throws Exception {
		// Menu.FIRST is Mark waypoint; the prompt it starts is only recorded, so it is built from
		// the intent here.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST);
		Intent prompt = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogPositionPrompt.class.getName(), prompt.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DialogPositionPrompt.class, prompt).setup().get();
		((TextView) dialog.findViewById(R.id.name_entry).findViewById(R.id.entry_view)).setText(name);
		// left_button accepts and the result goes back to the main screen.
		answer(main, prompt, dialog, R.id.left_button);
	}

	/** Presses a button of a dialog activity and hands its result back to the screen that started it. */
	static void answer(Activity main, Intent started, Activity dialog, int button) throws Exception {
		// The button must finish the dialog; its result code and intent are then handed to the
		// main screen and the looper idled.
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		ShadowActivity ds = shadowOf(dialog);
		shadowOf(main).receiveResult(started, ds.getResultCode(), ds.getResultIntent());
		idle();
	}

	/** Degrees typed in the first field (minutes and seconds zero, whatever the format), with the hemisphere. */
	static void typeCoordinate(View entry, double degrees, boolean northOrEast) {
		((EditText) entry.findViewById(R.id.deg)).setText(String.valueOf(degrees));
		((EditText) entry.findViewById(R.id.min)).setText("0");
		((EditText) entry.findViewById(R.id.sec)).setText("0");
		((android.widget.ToggleButton) entry.findViewById(R.id.direction_button)).setChecked(northOrEast);
	}

	/**
	 * Fails unless the stored trip has exactly one point, then returns it.
	 */
	static PointOfInterest onlyWaypoint(int tripId) {
		Trip stored = TripManager.getInstance().getFullTrip(tripId);
		assertEquals(1, stored.getPoints().size());
		return (PointOfInterest) stored.getPoints().elementAt(0);
	}

	/** Taps the open trip's waypoint of that name on the map, then the name shown above it: the POI menu, titled with the name. */
	static AlertDialog openPoiMenu(MapViewerMapActivity main, WelvavexMapView map, String name) throws Exception {
		// Delegates to Screens, then checks the dialog's view tree shows the name.
		AlertDialog menu = Screens.openPoiMenu(main, map, name);
		assertNotNull("menu not titled " + name, findText(menu.getWindow().getDecorView(), name));
		return menu;
	}

	/** Taps a row of the details, then the action of that index in the popup action bar it shows. */
	static void tapPopupAction(MapViewerMapActivity main, View row, int index) throws Exception {
		// Climbs from the text to the view that is a direct child of entry_content, the row that
		// takes the click.
		while (!(row.getParent() instanceof ViewGroup && ((View) row.getParent()).getId() == R.id.entry_content))
			row = (View) row.getParent();
		row.performClick();
		idle();
		ViewGroup actions = null;
		// Searches every popup window root; the last one holding ActionsView is used.
		for (View root : popupWindowViews())
			if (root.findViewById(R.id.ActionsView) != null)
				actions = (ViewGroup) root.findViewById(R.id.ActionsView);
		assertNotNull("no action bar", actions);
		// The index follows the child order of the action bar.
		actions.getChildAt(index).performClick();
		idle();
	}

	private static void waitForToast(String text) throws Exception {
		// Polls for up to 20 s, idling the main looper before each check and sleeping 200 ms
		// between them.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (ShadowToast.showedToast(text))
				return;
			Thread.sleep(200);
		}
		// The failure names the latest toast shown, to tell a wrong text from no toast.
		throw new AssertionError("no toast " + text + ", last " + ShadowToast.getTextOfLatestToast());
	}

	/** The user switches to another app (to drop the file) and back. */
	private static void leaveAndReturn() throws Exception {
		// Pause, stop, restart, start and resume, in the order the activity would go through them.
		mainController().pause().stop().restart().start().resume();
		idle();
	}

	/** Moves the file into its folder whole, as the folder watch may read a file being written. */
	private static void write(File file, String text) throws Exception {
		// Written into the GPX folder's parent and renamed into the folder, so the folder never
		// holds a partly written file.
		File written = new File(file.getParentFile().getParentFile(), file.getName());
		FileOutputStream out = new FileOutputStream(written);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// The rename must succeed or the file never reached the folder.
		assertTrue(written.renameTo(file));
	}

	static void collectTexts(View view, int id, List<String> out) {
		// Depth-first, parents before children; only TextViews with the id are collected, in
		// layout order.
		if (view.getId() == id && view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), id, out);
	}

	/** Presses delete or archive, shows the alert it starts, presses the given button and hands its result back. */
	private static void answerConfirmation(MapViewerMapActivity main, int action, int button) throws Exception {
		// The action starts AlertDialogActivity, which is built from the recorded intent; the
		// chosen button must finish it and its result goes back to the main screen.
		main.findViewById(action).performClick();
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
}
