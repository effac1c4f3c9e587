/*
 * Tests the two place-search dialogs from the main map screen. Each test types a name, presses
 * search, then polls for up to 20 s, calling idle() on each pass, until the dialog closes, a
 * choice list shows or the no-results toast appears. The outcome is read from the active location
 * manager, or from the application's user-location store for the add-location dialog.
 */
package com.welvavex.mobile.android.dialogs;

import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;

/**
 * Place names geocoded by the server (Mapping.ForwardGeocode): the geocoding dialog makes the
 * place found the preferred location; the add-location dialog stores it among the saved
 * locations.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDialogsTest {

	@Test
	public void forwardGeocodedPlaceNameGivesTheServersPoint() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		ForwardGeocodingDialog dialog = new ForwardGeocodingDialog(main);
		search(dialog, "Estes Park");
		// A single match closes the dialog by itself; the wait fails if the dialog is still
		// showing after 20 s.
		waitUntilDismissed(dialog);

		AndroidLocationManager lm = (AndroidLocationManager) LocationManager.getActiveLocationManager();
		assertEquals("Estes Park, CO", lm.getPreferredLocationName());
		assertEquals("America/Denver", lm.getPreferredLocationTmz());
		GeodeticCoordinate point = lm.getPreferredLocation();
		// The place's time-zone name is stored next to its coordinates, which must match to within
		// 1E-6 degrees.
		assertEquals(40.3772, point.getLatitude(), 1E-6);
		assertEquals(-105.5217, point.getLongitude(), 1E-6);
	}

	@Test
	public void severalPlacesAreOfferedAndNoneIsSaidSo() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		AndroidLocationManager lm = (AndroidLocationManager) LocationManager.getActiveLocationManager();

		// A name of two places: both are listed, the one picked is taken
		ForwardGeocodingDialog dialog = new ForwardGeocodingDialog(main);
		search(dialog, "Springfield");
		// The list is the latest AlertDialog that is showing, with one entry per place; entries
		// are compared as their string values.
		AlertDialog list = waitForList();
		ListView listView = list.getListView();
		ListAdapter adapter = listView.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(String.valueOf(adapter.getItem(i)));
		assertEquals("[Springfield, IL, Springfield, MO]", names.toString());
		// Position 1 is the second entry, so the MO place is taken rather than the IL one.
		shadowOf(listView).performItemClick(1);
		idle();
		// Picking an entry also closes the search dialog.
		assertFalse(dialog.isShowing());
		assertEquals("Springfield, MO", lm.getPreferredLocationName());
		assertEquals(37.2090, lm.getPreferredLocation().getLatitude(), 1E-6);

		// A name the server doesn't know: the dialog says so and stays for another try
		dialog = new ForwardGeocodingDialog(main);
		search(dialog, "Atlantis");
		// Nothing closes here, so the test polls for the no-results toast instead, for up to 20 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (!main.getString(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline)
			idle();
		assertEquals(main.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// A failed search leaves the preferred location from the earlier pick untouched.
		assertEquals("Springfield, MO", lm.getPreferredLocationName());
	}

	@Test
	public void placePickedFromAListWithoutTheStateIsTheOneTaken() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		// "CO" finds the state, which has no town and is left out of the list, then two towns
		ForwardGeocodingDialog dialog = new ForwardGeocodingDialog(main);
		search(dialog, "CO");
		ListView listView = waitForList().getListView();
		// With the state left out, position 1 holds Boulder, and clicking it must make Boulder the
		// preferred location.
		assertEquals("Boulder, CO", String.valueOf(listView.getAdapter().getItem(1)));
		shadowOf(listView).performItemClick(1);
		idle();
		AndroidLocationManager lm = (AndroidLocationManager) LocationManager.getActiveLocationManager();
		assertEquals("Boulder, CO", lm.getPreferredLocationName());
		assertEquals(40.015, lm.getPreferredLocation().getLatitude(), 1E-6);
	}

	@Test
	public void addedLocationIsStoredAndListed() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		WelvavexBaseApplication app = (WelvavexBaseApplication) main.getApplication();
		AddLocationDialog dialog = new AddLocationDialog(main);
		// Given the application's user-location manager, the dialog stores its result there; the
		// last assertion shows the active location manager is not changed.
		dialog.setLocationManager(app.getUserLocationManager());
		search(dialog, "Moab");
		waitUntilDismissed(dialog);

		// Listed after the current-location entry (id 0, no name) that the store keeps first
		List<UserLocation> saved = app.getUserLocationManager().getPreferredLocations();
		assertEquals(2, saved.size());
		assertEquals(0, saved.get(0).getId());
		assertNull(saved.get(0).getName());
		UserLocation moab = saved.get(1);
		assertEquals("Moab, UT", moab.getName());
		assertEquals(38.5733, moab.getLatitude(), 1E-9);
		assertEquals(-109.5498, moab.getLongitude(), 1E-9);
		assertEquals("America/Denver", moab.getTimeZoneName());
		// A positive id is assigned when the place is stored.
		assertTrue(moab.getId() > 0);
		// Chosen as the preferred one, it is found again by its id
		app.getUserLocationManager().setPreferredLocation(moab);
		assertEquals("Moab, UT", app.getUserLocationManager().getPreferredLocation().getName());
		// The geocoding dialog's own preferred location is not touched
		assertNull(((AndroidLocationManager) LocationManager.getActiveLocationManager()).getPreferredLocationName());
	}

	// ------------------------------------------------------------------ the user's steps

	private static void search(Dialog dialog, String place) throws Exception {
		// The dialog is shown and the looper drained before its views are looked up; the click
		// only starts the search, and callers wait for its outcome.
		dialog.show();
		idle();
		((EditText) dialog.findViewById(R.id.find_location_entry)).setText(place);
		dialog.findViewById(R.id.search_button).performClick();
	}

	private static void waitUntilDismissed(Dialog dialog) throws Exception {
		// Polls on wall-clock time rather than looper time, since the answer comes from the
		// server; the failure message quotes the latest toast.
		long deadline = System.currentTimeMillis() + 20000;
		while (dialog.isShowing() && System.currentTimeMillis() < deadline)
			idle();
		assertFalse("still searching: " + ShadowToast.getTextOfLatestToast(), dialog.isShowing());
	}

	private static AlertDialog waitForList() throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		// Returns the latest dialog as soon as it is a showing AlertDialog; if none appears within
		// 20 s, the test fails with an AssertionError.
		while (System.currentTimeMillis() < deadline) {
			idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest instanceof AlertDialog && latest.isShowing())
				return (AlertDialog) latest;
		}
		throw new AssertionError("no list shown");
	}
}
