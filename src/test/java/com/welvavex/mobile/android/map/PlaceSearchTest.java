package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;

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
		assertEquals(2, adapter.getCount());
		View bearLake = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, results);
			if ("Bear Lake".equals(((TextView) row.findViewById(R.id.geoname_place)).getText().toString()))
				bearLake = row;
		}
		assertEquals("lake, Larimer County, Colorado",
				((TextView) bearLake.findViewById(R.id.geoname_details)).getText().toString());

		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		assertTrue(Math.abs(mapView.getMapCenter().getLatitudeE6() / 1E6 - 40.3122) > 0.01);
		bearLake.performClick();
		// Centred within the map's pixel at its zoom
		IGeoPoint centre = mapView.getMapCenter();
		assertEquals(40.3122, centre.getLatitudeE6() / 1E6, 0.01);
		assertEquals(-105.6459, centre.getLongitudeE6() / 1E6, 0.01);

		// A name that no place has lists nothing
		assertEquals(0, search(main, "Xyzzy").getAdapter().getCount());
	}

	/** Types the text in the search box, presses the search button and waits for the answer. */
	private static ListView search(Activity main, String text) throws Exception {
		if (main.findViewById(R.id.search_menu).getVisibility() != View.VISIBLE)
			main.findViewById(R.id.search_button).performClick();
		((EditText) main.findViewById(R.id.searchEditText)).setText(text);
		View button = main.findViewById(R.id.buttonSearch);
		button.performClick();
		long deadline = System.currentTimeMillis() + 20000;
		while (!button.isEnabled() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("no answer to the search", button.isEnabled());
		return (ListView) main.findViewById(R.id.SearchResultsList);
	}

	/** The launcher intent, followed through the activities it starts, up to the main map screen. */
	private static Activity startMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		long deadline = System.currentTimeMillis() + 60000;
		while (!(activity instanceof MapViewerMapActivity) && System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				Thread.sleep(100);
				continue;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		assertTrue("main screen not reached: " + activity, activity instanceof MapViewerMapActivity);
		return activity;
	}
}
