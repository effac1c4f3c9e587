/*
 * Runs a search from the main screen against the stub server, then checks both the listed hits and
 * how the map moves when one is picked. Screens.search returns the result list, and its adapter
 * builds each row. The test finds a row by its place text, checks the row's details line, then
 * clicks it. A search for a name with no match must leave the list empty.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.search;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/**
 * The map's place search: a name typed in the search box goes to the replacement server's place list
 * (LoopbackApplication points the app at it), the hits are listed, and picking one centres the map there.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

	@Test
	public void typedNameListsMatchingPlacesAndPickingOneCentresTheMap() throws Exception {
		Activity main = startMainScreen();
		ListView results = search(main, "bear");
		ListAdapter adapter = results.getAdapter();
		// The stub's place list holds exactly two matches for this text.
		assertEquals(2, adapter.getCount());
		View bearLake = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Null means no recycled view is passed, so each call builds a new row from the
			// adapter.
			View row = adapter.getView(i, null, results);
			if ("Bear Lake".equals(((TextView) row.findViewById(R.id.geoname_place)).getText().toString()))
				bearLake = row;
		}
		assertEquals("lake, Larimer County, Colorado",
				((TextView) bearLake.findViewById(R.id.geoname_details)).getText().toString());

		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		// Checks that the map is not already within 0.01 degree of the target, so the assertions
		// after the click cannot pass by chance.
		assertTrue(Math.abs(mapView.getMapCenter().getLatitudeE6() / 1E6 - 40.3122) > 0.01);
		bearLake.performClick();
		// Centred within the map's pixel at its zoom
		IGeoPoint centre = mapView.getMapCenter();
		// A tolerance of 0.01 degree, because the centre is only as exact as one pixel at the
		// current zoom.
		assertEquals(40.3122, centre.getLatitudeE6() / 1E6, 0.01);
		assertEquals(-105.6459, centre.getLongitudeE6() / 1E6, 0.01);

		// A name that no place has lists nothing
		assertEquals(0, search(main, "Xyzzy").getAdapter().getCount());
	}
}
