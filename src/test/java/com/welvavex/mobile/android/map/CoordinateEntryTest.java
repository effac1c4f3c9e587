/*
 * Robolectric tests that set the location format and datum in ConfigurationManager, then check two
 * things: where the main screen's map centres after a coordinate search, and what position the
 * waypoint dialog returns. The settings are global, so each test saves them first and restores
 * them afterwards. Dialog tests open the dialog through openPositionDialog and press its left
 * button, usually through mark. They then read extra_lat and extra_long from the result intent,
 * and shownFields reads back what the dialog displays for the current format.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.search;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.DatumTransformation;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

/**
 * Coordinates typed in the map's search box go straight to the point they name; the waypoint dialog's
 * position entry (PositionEntryView in DialogPositionPrompt) reads a position in each location format
 * of the settings, in the datum of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateEntryTest {
	/**
	 * Read before each test and passed back to set with an int cast in restoreSettings.
	 */
	private long savedFormat;
	private String savedDatum;

	@Before
	public void saveSettings() {
		savedFormat = ConfigurationManager.locationFormat.get();
		savedDatum = ConfigurationManager.datum.get();
	}

	@After
	public void restoreSettings() {
		// Runs after every test, even a failing one, so one test's format or datum never carries
		// into the next.
		ConfigurationManager.locationFormat.set((int) savedFormat);
		ConfigurationManager.datum.set(savedDatum);
	}

	@Test
	public void typedUtmAndUsngCentreTheMapThere() throws Exception {
		ConfigurationManager.datum.set("WGS84");
		Activity main = startMainScreen();
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		mapView.getController().setZoom(15);

		// Zone 13's central meridian, 40 N (band T)
		ConfigurationManager.locationFormat.set(0);
		search(main, "13T 500000 4427757");
		assertCentre(mapView, 40.0, -105.0);
		// The toast shows the text was taken as a coordinate and not as a place search.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Centered at Lat:"));
		// A coordinate lists no places
		assertEquals(0, ((android.widget.ListView) main.findViewById(R.id.SearchResultsList)).getAdapter().getCount());
		// S is band S (32 to 40 N), unless UTM is shown with N/S (format 5): then the south, 40 S
		search(main, "13S 500000 4427757");
		assertCentre(mapView, 40.0, -105.0);
		ConfigurationManager.locationFormat.set(5);
		// 5572243 is 10000000 minus 4427757, the southern-hemisphere false northing mirrored, so
		// with N/S hemisphere letters the same distance names 40 S.
		search(main, "13S 500000 5572243");
		assertCentre(mapView, -40.0, -105.0);

		// The Washington Monument
		MGRSCoord expected = MGRSCoord.fromString("18SUJ2348306479", null);
		// The spaced form is parsed by the app, while the expected point comes from WorldWind
		// reading the compact form, so the two parsers are compared.
		search(main, "18S UJ 23483 06479");
		assertCentre(mapView, expected.getLatitude().degrees, expected.getLongitude().degrees);
	}

	@Test
	public void positionEntryReadsBackAPositionInEachFormat() throws Exception {
		ConfigurationManager.datum.set("WGS84");
		double lat = 39.1234567, lon = -105.6543219;
		// 0-2 D/DM/DMS, 3 UTM with band letter, 4 USNG, 5 UTM N/S, 6 MGRS (USNG/MGRS to the metre)
		double[] tolerance = { 1e-7, 1e-7, 1e-7, 1e-5, 2e-5, 1e-5, 2e-5 };
		String[] shown = new String[7];
		// Each format gets a fresh dialog at the same point, so any format change is picked up
		// when the dialog is built.
		for (int format = 0; format <= 6; format++) {
			ConfigurationManager.locationFormat.set(format);
			Activity dialog = openPositionDialog(lat, lon);
			shown[format] = shownFields(dialog);
			Intent result = mark(dialog);
			assertEquals("format " + format, lat, result.getDoubleExtra("extra_lat", 0), tolerance[format]);
			assertEquals("format " + format, lon, result.getDoubleExtra("extra_long", 0), tolerance[format]);
		}
		assertEquals("N 39.1234567 | W 105.6543219", shown[0]);
		// 0.1234567 degrees times 60 is 7.407 minutes, hence "7.40".
		assertTrue(shown[1], shown[1].startsWith("N 39 7.40"));
		// The leftover 0.407 minutes times 60 is 24.44 seconds.
		assertTrue(shown[2], shown[2].startsWith("N 39 7 24.44"));
		assertEquals("13S 443439 4330681", shown[3]);
		// Spaces are removed so only the characters are compared, whatever grouping the field
		// uses.
		assertEquals("13SDD4343930680", shown[4].replace(" ", ""));
		// Same easting and northing as format 3; only the letter after the zone changes, to the
		// hemisphere.
		assertEquals("13N 443439 4330681", shown[5]);
	}

	@Test
	public void nad27CoordinatesTypedOrEnteredAreShiftedToWgs84() throws Exception {
		ConfigurationManager.datum.set("NAD27");
		ConfigurationManager.locationFormat.set(0);
		// Typed in the search box: UTM on the Clarke 1866 ellipsoid, then the datum shift
		Activity main = startMainScreen();
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		mapView.getController().setZoom(17);
		search(main, "13T 500000 4427757");
		// Expected point: the UTM figures inverted on the Clarke 1866 ellipsoid, then shifted from
		// NAD27 to WGS84 by WorldWind.
		LatLon nad27 = UTMCoord.locationFromUTMCoord(13, AVKey.NORTH, 500000, 4427757, DatumTransformation.CLARKE1866_GLOBE);
		GeodeticCoordinate typed = Datum.shiftDatums_nasa_worldwind(Datum.NAD27, Datum.WGS84, new GeodeticCoordinate(nad27.getLatitude().degrees, nad27.getLongitude().degrees));
		// The map centre is in integer microdegrees, so dividing by 1E6 gives degrees.
		GeodeticCoordinate centre = new GeodeticCoordinate(mapView.getMapCenter().getLatitudeE6() / 1E6, mapView.getMapCenter().getLongitudeE6() / 1E6);
		assertTrue(metres(centre, typed) + " m", metres(centre, typed) < 6);
		// Read as WGS84 the same figures name 40 N 105 W, some 200 m away
		assertTrue(metres(centre, new GeodeticCoordinate(40.0, -105.0)) > 100);

		// Entered in the waypoint dialog: degrees, then the datum shift
		Activity dialog = openPositionDialog(39.0, -105.0);
		// The toggle set to true means north here and false means west below, giving 39.7, -104.5
		// in NAD27.
		typeDegrees(dialog, R.id.latitude_entry, "39.7", true);
		typeDegrees(dialog, R.id.longitude_entry, "104.5", false);
		Intent result = mark(dialog);
		GeodeticCoordinate entered = new GeodeticCoordinate(result.getDoubleExtra("extra_lat", 0), result.getDoubleExtra("extra_long", 0));
		// The datum shift (the NADCON grid through the native library) against WorldWind's Molodensky shift
		GeodeticCoordinate expected = Datum.shiftDatums_nasa_worldwind(Datum.NAD27, Datum.WGS84, new GeodeticCoordinate(39.7, -104.5));
		assertTrue(metres(entered, expected) + " m", metres(entered, expected) < 5);
		// A gap over 30 m from the unshifted figures shows that a datum shift was really applied.
		assertTrue(metres(entered, new GeodeticCoordinate(39.7, -104.5)) > 30);
	}

	@Test
	public void unparseableCoordinatesShowTheEntryErrors() throws Exception {
		ConfigurationManager.datum.set("WGS84");
		// USNG: I is no row letter; the dialog tells so and closes without a point
		ConfigurationManager.locationFormat.set(4);
		Activity dialog = openPositionDialog(39.0, -105.0);
		((EditText) dialog.findViewById(R.id.edit_text_usng)).setText("13S DI 43217 30486");
		// Pressing the left button tries to store the point.
		dialog.findViewById(R.id.left_button).performClick();
		assertEquals(dialog.getString(R.string.error_illegal_usng_format), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
		// A result code of 3 marks a failed entry, where mark expects 2 for success.
		assertEquals(3, shadowOf(dialog).getResultCode());

		// UTM: an easting beyond the zone; the dialog tells so and stays open
		ConfigurationManager.locationFormat.set(3);
		dialog = openPositionDialog(39.0, -105.0);
		((EditText) dialog.findViewById(R.id.east)).setText("950000");
		dialog.findViewById(R.id.left_button).performClick();
		assertEquals(dialog.getString(R.string.error_utm_not_set_correctly), ShadowToast.getTextOfLatestToast());
		// Unlike the USNG case, this error leaves the dialog open so the user can correct it.
		assertFalse(dialog.isFinishing());
	}

	/**
	 * Tolerance 2e-4 degrees is about 22 m of latitude, comparing in degrees after converting from
	 * microdegrees.
	 */
	private static void assertCentre(WelvavexMapView mapView, double lat, double lon) {
		IGeoPoint centre = mapView.getMapCenter();
		// Within a few pixels at zoom 15 (about 5 m each)
		assertEquals(lat, centre.getLatitudeE6() / 1E6, 2e-4);
		assertEquals(lon, centre.getLongitudeE6() / 1E6, 2e-4);
	}

	private static double metres(GeodeticCoordinate a, GeodeticCoordinate b) {
		// Flat-earth distance using 111320 m per degree, with longitude scaled by cos(latitude of
		// a); for example, 0.001 degrees of latitude gives 111.32 m. It is only meant for the
		// short gaps checked here.
		double north = (a.getLatitude() - b.getLatitude()) * 111320;
		double east = (a.getLongitude() - b.getLongitude()) * 111320 * Math.cos(Math.toRadians(a.getLatitude()));
		return Math.hypot(north, east);
	}

	/** The waypoint dialog as the map's "mark waypoint" opens it at a position. */
	private static Activity openPositionDialog(double lat, double lon) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The dialog class comes from the application, so the test follows whichever class it
		// supplies.
		Intent intent = new Intent(app, ((OutdoorsApplication) app).getPositionDialogClass());
		intent.putExtra("extra_is_new_point", true);
		intent.putExtra("extra_bool_location_provided", true);
		intent.putExtra("extra_lat", lat);
		intent.putExtra("extra_long", lon);
		// setup() takes the activity through create, start and resume. Idling the main looper then
		// runs any work it posted before the fields are read.
		Activity dialog = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private static Intent mark(Activity dialog) {
		dialog.findViewById(R.id.left_button).performClick();
		// Result code 2 means the point was accepted; on failure the latest toast becomes the
		// assertion message.
		assertEquals(ShadowToast.getTextOfLatestToast(), 2, shadowOf(dialog).getResultCode());
		return shadowOf(dialog).getResultIntent();
	}

	/**
	 * The row is the latitude or longitude entry layout. Only its degree field and direction
	 * toggle are set.
	 */
	private static void typeDegrees(Activity dialog, int row, String degrees, boolean positive) {
		View layout = dialog.findViewById(row);
		((EditText) layout.findViewById(R.id.deg)).setText(degrees);
		((ToggleButton) layout.findViewById(R.id.direction_button)).setChecked(positive);
	}

	/** The visible coordinate fields, as the user sees them. */
	private static String shownFields(Activity dialog) {
		// USNG's single field is checked first, then the UTM layout; if neither is visible, the
		// dialog shows degree rows.
		if (dialog.findViewById(R.id.edit_text_usng).getVisibility() == View.VISIBLE)
			return text(dialog.findViewById(R.id.edit_text_usng));
		if (dialog.findViewById(R.id.layoutUTM).getVisibility() == View.VISIBLE)
			return text(dialog.findViewById(R.id.grid)) + " " + text(dialog.findViewById(R.id.east)) + " " + text(dialog.findViewById(R.id.north));
		return row(dialog.findViewById(R.id.latitude_entry)) + " | " + row(dialog.findViewById(R.id.longitude_entry));
	}

	private static String row(View layout) {
		// Starts with the toggle's text, such as "N" or "W", then adds each visible field. D shows
		// one number, DM two and DMS three, matching the expected strings in the format test.
		StringBuilder sb = new StringBuilder(((ToggleButton) layout.findViewById(R.id.direction_button)).getText());
		for (int id : new int[] { R.id.deg, R.id.min, R.id.sec }) {
			if (layout.findViewById(id).getVisibility() == View.VISIBLE)
				sb.append(' ').append(text(layout.findViewById(id)));
		}
		return sb.toString();
	}

	private static String text(View v) {
		// Casts to EditText, so this is only used on edit fields.
		return ((EditText) v).getText().toString();
	}
}
