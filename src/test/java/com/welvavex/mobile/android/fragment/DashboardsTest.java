/*
 * Drives the app's tool screens end to end under Robolectric. Each test starts the main screen,
 * then either records a trip or sets a waypoint by pushing simulated GPS fixes through the shadow
 * LocationManager. It then opens a tool through the Tools menu's jump dialog and reads the views
 * that tool fills. Fix times and the trip clock move together: every fix advances the shadow
 * system clock and a shared static clock by 60 s, and recordTrip waits for the trip's own clock to
 * tick before each fix. Opened tool screens are kept so @After can take them down before undoing
 * the preference and configuration changes and closing the trip.
 */
package com.welvavex.mobile.android.fragment;

import static com.welvavex.outdoors.mapviewer.Screens.createTrip;
import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.menuItem;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.widget.GridView;
import android.widget.ImageButton;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import org.robolectric.shadows.ShadowAlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.welvavex.mobile.android.ChartsActivity;
import com.welvavex.mobile.android.CompassActivity;
import com.welvavex.mobile.android.ComputerActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;

/**
 * The dashboards that the main screen's Tools menu entry opens: the profile charts and the trip
 * computer of a trip recorded from GPS fixes, and the compass pointing to the current waypoint.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardsTest {

	/**
	 * Converts metres to feet: 10 m × 3.2808 ≈ 32.81 ft.
	 */
	private static final double FEET_PER_METER = 1 / 0.3048;

	private MapViewerMapActivity main;

	/** Closes the trip opened here and clears the waypoint, as the app does when they are removed. */
	/** The tool screens opened, closed after each test so their listeners and updaters stop. */
	private final List<ActivityController<? extends Activity>> tools = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * Tool screens are taken down first, so their listeners stop before the trip they read is
	 * closed. Then the stored stats fields, the waypoint and the compass settings are put back,
	 * and the trip is closed before the recording id and pause flag are reset.
	 */
	@After
	public void closeTripAndWaypoint() {
		for (ActivityController<? extends Activity> tool : tools) {
			// setup left each tool resumed, so it goes through pause, stop and destroy in
			// lifecycle order.
			tool.pause().stop().destroy();
		}
		if (main != null) {
			// The fields picked in the computer test are stored under this key and would otherwise
			// carry into later tests of the same activity.
			PreferenceManager.getDefaultSharedPreferences(main).edit().remove(fieldsKey(main)).commit();
			main.setCurrentWaypointLocation(null);
			ConfigurationManager.useMagneticCompass.set(true);
			ConfigurationManager.magneticDeclination_x100.set(0);
			// Closed as the app closes it: its recorder stops taking fixes
			main.closeActiveTrip();
			ConfigurationManager.currentlyRecordingTripId.set(-1L);
			ConfigurationManager.currentlyRecordingTripPaused.set(false);
		}
	}

	@Test
	public void toolsMenuOpensTheChartsOfTheRecordedTripWithTheLicenceMessage() throws Exception {
		main = startMainScreen();
		// Only three of the five fixes must become positions; the chart checks compare point for
		// point with whatever was recorded.
		Trip trip = recordTrip(new double[] { 10, 30, 50, 40, 20 });
		List<GpsPosition> recorded = positions(trip);
		assertTrue("recorded " + recorded.size(), recorded.size() >= 3);

		ChartsActivity charts = (ChartsActivity) openTool(main, ChartsActivity.class);
		ChartView chart = (ChartView) charts.findViewById(R.id.chartView);
		ChartSeries series = chart.getSeries().get(0);
		// One point per recorded position: x the trip time, y the altitude in feet (english units)
		assertEquals(recorded.size(), series.getPoints().size());
		// The drawn range of y values is tracked so the axis scale can be checked below.
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < recorded.size(); i++) {
			ChartPoint p = series.getPoints().get(i);
			GpsPosition pos = recorded.get(i);
			assertEquals(pos.getTime(), p.getX(), 0.01);
			assertEquals(pos.getGpsFixData().getAltitude() * FEET_PER_METER, p.getY(0), 0.01);
			minY = Math.min(minY, p.getY(0));
			maxY = Math.max(maxY, p.getY(0));
		}
		// The first fix was at 10 m
		assertEquals(10 * FEET_PER_METER, series.getPoints().get(0).getY(0), 0.01);
		// Worked: 10 m is 32.8 ft and 50 m is 164.0 ft, a spread of about 131 ft, so the widening
		// applies. The maximum becomes 364.0 ft, and the minimum of 32.8 − 200 is held at 0.
		assertTrue(maxY - minY < 200);
		// A spread under 200 units is widened by 200 each way, never below 0
		assertEquals(0, series.getActualYAxis().getScale().getRealMinimum(), 1e-9);
		assertEquals(maxY + 200, series.getActualYAxis().getScale().getRealMaximum(), 1e-9);
		// The x axis starts at the first recorded fix's time, not at zero.
		assertEquals(recorded.get(0).getTime(), series.getActualXAxis().getScale().getRealMinimum(), 0.01);

		// Drawn: the filled elevation area in the chart line colour, the axis labels and the licence message
		RecordingCanvas canvas = new RecordingCanvas(chart.getWidth(), chart.getHeight());
		// The chart draws into a bitmap of its own size; RecordingCanvas keeps every path colour
		// and text passed to it.
		chart.draw(canvas);
		assertTrue(canvas.paths.toString(), canvas.paths.contains(charts.getResources().getColor(R.color.ChartLine)));
		assertTrue(canvas.texts.toString(), canvas.texts.contains("Please place proper license.lic to /assets folder."));
		// "0 ft" is the label at the bottom of the y axis, whose minimum is held at 0.
		assertTrue(canvas.texts.toString(), canvas.texts.contains("0 ft"));

		// The speed profile: a line of the fixes' speeds in mph
		ChartsFragment fragment = (ChartsFragment) charts.getSupportFragmentManager().findFragmentByTag("toolfragment");
		// The fragment is found by the tag the tool screen gives it. Turning elevation off and
		// calling updateChart rebuilds series 0 from the same positions.
		fragment.showElevation(false);
		fragment.updateChart();
		series = chart.getSeries().get(0);
		assertEquals(recorded.size(), series.getPoints().size());
		for (int i = 0; i < recorded.size(); i++) {
			// Every fix is fed at 3 m/s: 3 × 3600 / 1609.344 ≈ 6.71 mph.
			assertEquals(3.0 * 3600 / 1609.344, series.getPoints().get(i).getY(0), 0.01);
		}
		canvas = new RecordingCanvas(chart.getWidth(), chart.getHeight());
		chart.draw(canvas);
		assertTrue(canvas.texts.toString(), canvas.texts.contains("Please place proper license.lic to /assets folder."));
	}

	@Test
	public void computerShowsDistanceAndSpeedOfTheRecordedTrip() throws Exception {
		main = startMainScreen();
		// All four fixes share one altitude, so only horizontal movement adds to the distance.
		Trip trip = recordTrip(new double[] { 1600, 1600, 1600, 1600 });
		ComputerActivity computer = (ComputerActivity) openTool(main, ComputerActivity.class);
		// Lets the computer's first refresh post its values before they are read.
		idle();
		// Default fields of the trip's activity: distance first, then time, speed, average speed
		String distance = statValue(computer, R.id.TripViewStatsFirstRow, "Distance");
		// About 3 × 150 m of zig-zag, in miles
		double miles = Double.parseDouble(distance);
		// Worked: each leg moves 0.001° north (about 111 m) and 0.001° east or west (about 85 m at
		// 40° N), about 140 m in all. Three legs make about 420 m, or 0.26 mi.
		assertEquals(trip.getTotalDistance() * 0.000621371, miles, 0.01);
		// The range check catches a wrong total distance, which the comparison above would pass
		// because it reads that same total.
		assertTrue(distance, miles > 0.2 && miles < 0.4);
		// labels() lists every slot as label=value, so a failure shows the whole layout.
		assertEquals(labels(computer), "Pace", statLabel(computer, R.id.TripViewStatsSecondRowRight));

		// A tap on a slot offers every field; the one picked shows there and is kept for the activity
		computer.findViewById(R.id.TripViewStatsSecondRowRight).performClick();
		// The slot's click opens an alert dialog listing field names. The index of "Average Speed"
		// is looked up rather than fixed.
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = choices.getListView();
		int average = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Average Speed".equals(list.getAdapter().getItem(i).toString()))
				average = i;
		}
		assertTrue(average >= 0);
		// Clicking the row through the ListView shadow runs the dialog's item listener, which
		// relabels the slot and stores the choice.
		shadowOf(list).performItemClick(average);
		idle();
		assertEquals("Avg Speed", statLabel(computer, R.id.TripViewStatsSecondRowRight));
		String avgSpeed = statValue(computer, R.id.TripViewStatsSecondRowRight, "Avg Speed");
		// km/h to mph, one decimal
		assertEquals(Math.round(trip.getAverageSpeed() / 1.609344 * 10) / 10.0, Double.parseDouble(avgSpeed), 1e-9);
		assertTrue(avgSpeed, Double.parseDouble(avgSpeed) > 1);
		String stored = PreferenceManager.getDefaultSharedPreferences(computer).getString(fieldsKey(computer), "");
		// Only a fixed prefix of the stored list is compared; fieldsKey ties the list to the
		// trip's activity.
		assertEquals("11,1,7,", stored.substring(0, 7));
	}

	@Test
	public void compassShowsTheBearingToTheWaypointFromTheFedPosition() throws Exception {
		main = startMainScreen();
		// The waypoint lies 0.01° east of the fix fed below, on the same latitude.
		PointOfInterest camp = new PointOfInterest(40.0, -104.99);
		camp.setName("Camp");
		main.setCurrentWaypointLocation(camp);
		CompassActivity compass = (CompassActivity) openTool(main, CompassActivity.class);
		View pointer = compass.findViewById(R.id.bearing_view);
		assertEquals(View.VISIBLE, pointer.getVisibility());
		TextView bearing = (TextView) compass.findViewById(R.id.bearing_layout).findViewById(R.id.value_view);
		// Before any fix there is no position to bear from, so the placeholder shows.
		assertEquals("---", bearing.getText().toString());

		// Headings from the GPS course instead of the magnetic sensor
		ConfigurationManager.useMagneticCompass.set(false);
		// The fix carries a 45° course, which becomes the heading once the magnetic compass is
		// off.
		feedWithCourse(40.0, -105.0, 1600, 45);
		assertEquals("Camp", ((TextView) compass.findViewById(R.id.waypoint_name)).getText().toString());
		// Due east of the fix
		assertTrue(bearing.getText().toString(), bearing.getText().toString().startsWith("90.0, "));
		// The heading shown is the magnetic one: 45° true less the declination at the fix (about 8° east there)
		float declination = ConfigurationManager.magneticDeclination_x100.get() / 100f;
		assertTrue("declination " + declination, declination > 5 && declination < 11);
		// Worked: with 8.12° the text is 45 − 8.12 = 36.88, formatted as "36.9°". String.format
		// uses the default locale's decimal mark.
		assertEquals(String.format("%.1f", 45 - declination) + "°", ((TextView) compass.findViewById(R.id.compass_data)).getText().toString());
		TextView distance = (TextView) compass.findViewById(R.id.distance_layout).findViewById(R.id.value_view);
		// Distance is only checked for being present: any text except the placeholder passes.
		assertTrue(distance.getText().toString(), distance.getText().toString().length() > 0 && !"---".equals(distance.getText().toString()));

		// Clearing the waypoint hides the bearing pointer
		main.setCurrentWaypointLocation(null);
		// updatedWaypoint is called by hand so the compass rereads the cleared waypoint.
		compass.updatedWaypoint();
		assertEquals(View.GONE, pointer.getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	/** Opens a trip from My Trips' "+" and feeds one fix every 60 s, zig-zagging 150 m north and east. */
	private Trip recordTrip(double[] altitudes) throws Exception {
		// Creates the trip through My Trips; the application then holds it as the recording trip.
		createTrip(main, "Dashboard trip");
		Trip trip = main.getOutdoorsApplication().getRecordingTrip();
		assertNotNull(trip);
		for (int i = 0; i < altitudes.length; i++) {
			// The trip's clock ticks once a real second: a fix within the same tick takes the place of the one before
			long tick = trip.getCurrentTime();
			// waitFor polls until the trip's clock passes the tick read before, so each fix lands
			// in its own tick.
			waitFor(() -> trip.getCurrentTime() > tick);
			// Latitude rises 0.001° per fix while longitude alternates between -105.0 and
			// -104.999, giving the zig-zag.
			feed(40.0 + i * 0.001, -105.0 + (i % 2) * 0.001, altitudes[i]);
		}
		return trip;
	}

	/**
	 * Shared by all tests, so fix times only ever increase from the real time at class load.
	 */
	private static long clock = System.currentTimeMillis();

	private static void feed(double lat, double lon, double altitude) throws Exception {
		// A course of -1 leaves the fix without a bearing.
		feedWithCourse(lat, lon, altitude, -1);
	}

	private static void feedWithCourse(double lat, double lon, double altitude, float course) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAltitude(altitude);
		// Every fix has 5 m accuracy and 3 m/s speed; the speed profile check relies on the 3 m/s.
		fix.setAccuracy(5);
		fix.setSpeed(3);
		if (course >= 0)
			fix.setBearing(course);
		// The shadow clock and the fix time both move 60 s, so the elapsed-realtime stamp and the
		// fix time advance together.
		ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
		clock += 60000;
		fix.setTime(clock);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// The first idle drains the main looper, the sleep gives background work on the fix time
		// to run, and the second idle delivers what that work posted back.
		idle();
		Thread.sleep(200);
		idle();
	}

	private static List<GpsPosition> positions(Trip trip) {
		List<GpsPosition> out = new ArrayList<GpsPosition>();
		// The key from readLock must be handed back; finally releases the lock even if the loop
		// throws.
		int key = trip.readLock();
		try {
			for (int i = 0; i < trip.getTracks().size(); i++) {
				Vector<GpsPosition> v = ((Track) trip.getTracks().elementAt(i)).getPositions();
				for (GpsPosition pos : v) {
					// Null entries, positions without position data and those of type 3 are
					// skipped, so the list lines up with the points the chart plots.
					if (pos != null && pos.hasPositionData() && pos.getType() != 3)
						out.add(pos);
				}
			}
		} finally {
			trip.readUnlock(key);
		}
		return out;
	}

	/** Tools in the main screen's menu, then the icon of the given class's tool in the dialog, tapped: the tool's screen. */
	private Activity openTool(Activity host, Class<? extends Activity> tool) throws Exception {
		// tool_classes and tool_icons are parallel arrays: the icon at the class's index
		// identifies the tool's button in the dialog.
		CharSequence[] classes = host.getResources().getTextArray(R.array.tool_classes);
		TypedArray icons = host.getResources().obtainTypedArray(R.array.tool_icons);
		int icon = 0;
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].toString().equals(tool.getName()))
				icon = icons.getResourceId(i, 0);
		}
		// getResourceId defaults to 0 here, so 0 means the class was not in tool_classes.
		assertTrue(tool.getName() + " is not a tool", icon != 0);
		// Drains earlier started intents so the one read after the click is the tool's.
		while (shadowOf(host).getNextStartedActivity() != null)
			;
		assertTrue(host.onOptionsItemSelected(menuItem(host, "Tools")));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ToolJumpDialog && dialog.isShowing());
		GridView grid = (GridView) dialog.findViewById(R.id.ToolsView);
		ImageButton button = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageButton b = (ImageButton) grid.getChildAt(i).findViewById(R.id.ToolImage);
			// Buttons are told apart by the resource their drawable was created from, read through
			// the drawable's shadow.
			if (shadowOf(b.getDrawable()).getCreatedFromResId() == icon)
				button = b;
		}
		assertNotNull(tool.getName() + " not in the dialog", button);
		button.performClick();
		idle();
		assertFalse(dialog.isShowing());
		Intent started = shadowOf(host).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(tool.getName(), started.getComponent().getClassName());
		// setup takes the tool through create, start and resume with the intent the dialog sent.
		// The controller is kept for teardown.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(tool, started).setup();
		tools.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * The seven stat slots in layout order: the first row, then three left/right pairs.
	 */
	private static final int[] SLOTS = { R.id.TripViewStatsFirstRow, R.id.TripViewStatsSecondRowLeft, R.id.TripViewStatsSecondRowRight,
			R.id.TripViewStatsThirdRowLeft, R.id.TripViewStatsThirdRowRight, R.id.TripViewStatsFourthRowLeft,
			R.id.TripViewStatsFourthRowRight };

	private static String fieldsKey(Activity activity) {
		return "stats_fields_" + ((OutdoorsApplication) activity.getApplication()).getCurrentActivity().getId();
	}

	private static String statLabel(Activity activity, int slot) {
		// Each slot is a LinearLayout with its label TextView at child 0; the value is the first
		// child of the group at child 1.
		return ((TextView) ((LinearLayout) activity.findViewById(slot)).getChildAt(0)).getText().toString();
	}

	private static String labels(Activity activity) {
		StringBuilder b = new StringBuilder();
		for (int slot : SLOTS) {
			LinearLayout stat = (LinearLayout) activity.findViewById(slot);
			b.append(((TextView) stat.getChildAt(0)).getText()).append('=').append(((TextView) ((ViewGroup) stat.getChildAt(1)).getChildAt(0)).getText()).append(' ');
		}
		return b.toString();
	}

	private static String statValue(Activity activity, int slot, String label) {
		LinearLayout stat = (LinearLayout) activity.findViewById(slot);
		// Checks the label first, so a value is never read from the wrong field.
		assertEquals(label, ((TextView) stat.getChildAt(0)).getText().toString());
		return ((TextView) ((ViewGroup) stat.getChildAt(1)).getChildAt(0)).getText().toString();
	}

	/** A canvas that notes the texts drawn and the colours paths are drawn in. */
	static class RecordingCanvas extends Canvas {
		/**
		 * texts keeps the strings in draw order; paths keeps only the paint colour of each path.
		 */
		final List<String> texts = new ArrayList<String>();
		final List<Integer> paths = new ArrayList<Integer>();

		RecordingCanvas(int width, int height) {
			// Bitmap.createBitmap rejects a zero size, and a chart not yet laid out can measure 0
			// × 0, so each side is at least 1.
			super(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Records the text, then still draws it, so the chart renders as it would on a plain
			// canvas.
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			// Records the path's colour, then still draws it, so the chart renders as it would on
			// a plain canvas.
			paths.add(paint.getColor());
			super.drawPath(path, paint);
		}
	}
}
