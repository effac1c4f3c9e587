/*
 * Follows waypoint, route and track targets on the main map screen, feeding fixes straight to the
 * app's location manager. A target is set directly on the activity, through the go-to dialog's
 * result, or through the action menu's go-to-beginning button. The tests then count the broadcasts
 * the shadow application recorded and the lap tones the shadow media player was asked to load.
 * Both counts build up over a test, so every check covers everything recorded since the test
 * began.
 */
package com.welvavex.mobile.android;

import static com.welvavex.outdoors.mapviewer.Screens.menuItem;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import org.robolectric.shadows.ShadowInstrumentation;

import com.welvavex.mobile.android.dialogs.DialogGotoPoint;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayWaypoint;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;

/**
 * Navigation: a waypoint, a route or a track chosen as the target is followed with the fixes the app's location
 * manager receives; reaching a point is announced through the ordered broadcasts the application listens to.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * The action sent once a target is finally reached; the test reads the last point's label and
	 * the navigator type from its extras.
	 */
	private static final String FINISH = "com.welvavex.mobile.android.NAVIGATION_FINISH";
	/**
	 * The action sent as each point is reached; the tests count only the intents that carry a
	 * previous-point label.
	 */
	private static final String REACHED = "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED";

	@Test
	public void goingToAWaypointAnnouncesArrivalOnce() throws Exception {
		Activity main = startMainScreen();
		Application app = main.getApplication();
		PointOfInterest poi = new PointOfInterest(40.0, -105.0);
		poi.setName("Trailhead");
		((OutdoorsBaseActivity) main).setCurrentWaypointLocation(poi);
		assertTrue(OutdoorsApplication.isNavigatingToPoint());
		assertEquals("Trailhead", ((OutdoorsBaseActivity) main).getCurrentWaypoint().getName());
		// The map shows the target
		boolean shown = false;
		for (Overlay o : ((WelvavexMapView) main.findViewById(R.id.map_view)).getOverlays())
			shown |= o instanceof MapOverlayWaypoint;
		assertTrue(shown);

		// 0.01 degree of latitude is about 1.11 km, so each 0.0001 degree is about 11 m.
		feed(40.01, -105.0); // about 1.1 km away
		feed(40.002, -105.0); // about 220 m
		assertEquals(0, broadcasts(app, FINISH).size());
		feed(40.0001, -105.0); // about 11 m: inside the default radius
		feed(40.00005, -105.0); // still inside: no second announcement
		// With the zero count above, this limits the default radius to between about 11 m and 220
		// m, and the fix at about 5.5 m must not finish a second time.
		List<Intent> finish = broadcasts(app, FINISH);
		assertEquals(1, finish.size());
		assertEquals("Trailhead", finish.get(0).getStringExtra("extra_previous_point_label"));
		assertEquals("NAVIGATOR_TYPE_POINT", finish.get(0).getStringExtra("EXTRA_NAVIGATOR_TYPE"));
		// lapTones starts at zero for this test instance, so this is the only lap tone played in
		// the test.
		assertEquals(1, lapTones);
	}

	@Test
	public void choosingAWaypointInTheGoToDialogStartsTheNavigation() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		Application app = main.getApplication();
		// An active trip is opened for the dialog to list, and the finally block closes it even
		// when an assertion fails.
		main.createActiveTrip(1, "Ridge Walk", "");
		PointOfInterest poi = new PointOfInterest(40.0, -105.0);
		poi.setName("Lookout");
		((OutdoorsApplication) app).getRecordingTrip().getPoints().addElement(poi);
		try {
			// "Go to point" in the map's menu opens the dialog
			assertTrue(main.onOptionsItemSelected(menuItem(main, main.getString(R.string.goto_waypoint))));
			// The menu item must start the go-to dialog for a result, and that same intent is
			// later passed to receiveResult.
			Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(DialogGotoPoint.class.getName(), started.getComponent().getClassName());
			Activity dialog = Robolectric.buildActivity(DialogGotoPoint.class, started).setup().get();

			// The open trip's waypoint row, then "go to" in its action bar
			View row = null;
			ViewGroup details = (ViewGroup) dialog.findViewById(R.id.tool_trip_details_content);
			for (View v : descendants(details))
				if (v.getId() == R.id.waypointName && "Lookout".equals(((TextView) v).getText().toString()))
					row = v;
			// The name view itself may not be clickable, so the loop climbs to the nearest
			// ancestor with an OnClickListener, which is the row a user taps.
			while (!row.hasOnClickListeners())
				row = (View) row.getParent();
			row.performClick();
			// The action bar and its popup window are private, so they are read by reflection; the
			// first child of the actions view is the go-to action.
			Object actionBar = field(dialog, DialogGotoPoint.class, "actionBar");
			ViewGroup actions = (ViewGroup) ((PopupWindow) field(actionBar, PopupActionBar.class, "actionBarWindow")).getContentView().findViewById(R.id.ActionsView);
			actions.getChildAt(0).performClick();
			assertTrue(dialog.isFinishing());
			assertEquals(2, shadowOf(dialog).getResultCode());

			// Back on the map: the navigation runs to the waypoint, and the map shows it
			shadowOf(main).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
			ShadowLooper.idleMainLooper();
			assertTrue(OutdoorsApplication.isNavigatingToPoint());
			assertEquals("Lookout", main.getCurrentWaypoint().getName());
			MapOverlayWaypoint shown = null;
			for (Overlay o : ((WelvavexMapView) main.findViewById(R.id.map_view)).getOverlays())
				if (o instanceof MapOverlayWaypoint)
					shown = (MapOverlayWaypoint) o;
			// The last MapOverlayWaypoint found must hold the chosen waypoint in its private
			// currentWaypoint field.
			assertEquals("Lookout", ((UserLocation) field(shown, MapOverlayWaypoint.class, "currentWaypoint")).getName());
			feed(40.0001, -105.0);
			assertEquals(1, broadcasts(app, FINISH).size());
		} finally {
			main.closeActiveTrip(false);
		}
	}

	/**
	 * Collects every view below the group in depth-first order, each child followed by its own
	 * descendants; the group itself is not included.
	 */
	private static List<View> descendants(ViewGroup group) {
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			out.add(group.getChildAt(i));
			if (group.getChildAt(i) instanceof ViewGroup)
				out.addAll(descendants((ViewGroup) group.getChildAt(i)));
		}
		return out;
	}

	/**
	 * getDeclaredField searches only the given class, so type must be the class that declares the
	 * field, not a subclass; the field is made accessible before it is read.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void routePointsAreAnnouncedInOrderThenTheFinish() throws Exception {
		Activity main = startMainScreen();
		Application app = main.getApplication();
		Route route = new Route();
		route.addRoutePoint(point("A", 40.0, -105.0));
		route.addRoutePoint(point("B", 40.01, -105.0));
		route.addRoutePoint(point("C", 40.02, -105.0));
		// The route is chosen through the action menu, as a tap on it would be, rather than set
		// directly.
		tapGoToBeginning(main, route);
		assertTrue(OutdoorsApplication.isNavigatingRoute());

		// This fix, about 1.1 km south of A, makes A the point navigated to without reaching it.
		feed(39.99, -105.0); // first fix picks A
		assertEquals("A", OutdoorsApplication.getNavigatingRoutePoint().getName());
		// Each following fix lands exactly on the next point, so A, B and C are reached in turn,
		// and reaching C, the last, finishes the route.
		feed(40.0, -105.0);
		feed(40.01, -105.0);
		feed(40.02, -105.0);
		List<String> reached = new ArrayList<String>();
		for (Intent it : broadcasts(app, REACHED)) {
			if (it.getStringExtra("extra_previous_point_label") != null)
				reached.add(it.getStringExtra("extra_previous_point_label"));
		}
		// Only labelled REACHED intents were collected, in send order, so the list holds just the
		// points arrived at.
		assertEquals("[A, B, C]", reached.toString());
		assertEquals(1, broadcasts(app, FINISH).size());
		assertEquals("You have arrived at C", ShadowToast.getTextOfLatestToast());
		// Each point reached played the lap tone from the raw resources
		assertEquals(3, lapTones);
		// After the finish, further fixes are ignored
		feed(40.0, -105.0);
		assertEquals(1, broadcasts(app, FINISH).size());
	}

	@Test
	public void trackPointsAreAnnouncedInOrderThenTheFinish() throws Exception {
		Activity main = startMainScreen();
		Application app = main.getApplication();
		Track track = new Track();
		// Each position carries a navigation label, and the announcements use that label where a
		// route uses a point name.
		track.addPosition(navPoint("Gate", 40.0, -105.0), false, false);
		track.addPosition(navPoint("Bridge", 40.01, -105.0), false, false);
		track.addPosition(navPoint("Summit", 40.02, -105.0), false, false);
		tapGoToBeginning(main, track);
		assertTrue(OutdoorsApplication.isNavigatingTrack());

		feed(39.99, -105.0);
		assertEquals("Gate", OutdoorsApplication.getNavigatingTrackPoint().getNavLabel());
		feed(40.0, -105.0);
		feed(40.01, -105.0);
		feed(40.02, -105.0);
		List<String> reached = new ArrayList<String>();
		for (Intent it : broadcasts(app, REACHED)) {
			if (it.getStringExtra("extra_previous_point_label") != null)
				reached.add(it.getStringExtra("extra_previous_point_label"));
		}
		assertEquals("[Gate, Bridge, Summit]", reached.toString());
		assertEquals(1, broadcasts(app, FINISH).size());
		assertEquals("You have arrived at Summit", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void arrivalRadiusFromTheSettingsIsRespected() throws Exception {
		Activity main = startMainScreen();
		Application app = main.getApplication();
		ConfigurationManager.arrivalRadius.set(200);
		PointOfInterest poi = new PointOfInterest(40.0, -105.0);
		poi.setName("Camp");
		((OutdoorsBaseActivity) main).setCurrentWaypointLocation(poi);
		feed(40.0025, -105.0); // about 280 m: outside
		assertEquals(0, broadcasts(app, FINISH).size());
		feed(40.0015, -105.0); // about 170 m: inside 200 m, outside the default
		assertEquals(1, broadcasts(app, FINISH).size());
	}

	/**
	 * Counts lap-tone loads in this test; JUnit creates a new instance for each test, so the count
	 * starts at zero each time.
	 */
	private int lapTones;

	/** The platform media player gets each tone's raw resource; count the lap tones. */
	@Before
	public void countTones() {
		// The lap tone is matched by the android.resource URI of R.raw.lap in this package, and
		// each load of an equal source adds one.
		final DataSource lap = DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.lap);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				if (source.equals(lap))
					lapTones++;
				// Every source gets a 200 ms duration and no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(200, 0);
			}
		});
	}

	/** The go-to menu of a route or track, as a tap on it opens it, and its "go to beginning" button. */
	private static void tapGoToBeginning(Activity main, Object routeOrTrack) {
		((TrackingBaseActivity) main).showActionMenuForTripOrNestedObject(routeOrTrack, null, null);
		// The looper is drained so the action menu fragment is added before it is looked up by its
		// tag.
		ShadowLooper.idleMainLooper();
		DialogFragment menu = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(Constants.Fragment.Tag.ActionMenuDialogFragment);
		assertNotNull(menu);
		menu.getView().findViewById(R.id.goto_beginning_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static GpsPosition navPoint(String label, double lat, double lon) {
		GpsPosition p = new GpsPosition(GpsFixData.FromGeodeticCoordinate(new PointOfInterest(lat, lon)));
		p.setNavLabel(label);
		return p;
	}

	private static RoutePoint point(String name, double lat, double lon) {
		RoutePoint p = new RoutePoint();
		p.setName(name);
		p.setLatitude(lat);
		p.setLongitude(lon);
		return p;
	}

	/**
	 * Static, so fix times keep rising across the tests run in this class; the clock starts from
	 * the wall clock.
	 */
	private static long clock = System.currentTimeMillis();

	/** A fix as the platform delivers it to the app's location manager, 100 s after the previous one (walking pace for the spurious-point filter). */
	private static void feed(double lat, double lon) {
		Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		clock += 100000;
		l.setTime(clock);
		((AndroidLocationManager) LocationManager.getActiveLocationManager()).onLocationChanged(l);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Filters every broadcast the shadow application has recorded so far by action, keeping their
	 * send order.
	 */
	private static List<Intent> broadcasts(Application app, String action) {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(it.getAction()))
				out.add(it);
		}
		return out;
	}
}
