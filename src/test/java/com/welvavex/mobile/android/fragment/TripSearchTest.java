/*
 * Exercises online trip search, trip details, the guide trip, trip packs and purchases against the
 * loopback server that LoopbackApplication runs. Each test either registers its own owner account
 * or adds store products on that server. Every name carries a per-instance tag, so searches never
 * match data from other tests. The tests drive the screens with Robolectric controllers and poll
 * with waitFor, because search and trip loading finish on background threads. @After removes the
 * recorded products and the owner's trips, then resets the search setting and the in-app test
 * store, so the shared server state starts each test the same way.
 */
package com.welvavex.mobile.android.fragment;

import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.inapp.IabHelper;
import com.welvavex.mobile.android.inapp.PackageViewActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.TripPurchaseActivity;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayItemPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.stubs.server.SearchMethods;
import com.welvavex.stubs.server.ServerState;
import com.welvavex.stubs.server.TripMethods;

/**
 * Online trip search and the trip store, through the replacement server (Search.*, Trip.GetTrip,
 * Drm.GetInAppTripProductsForTripPack, Drm.GetInAppProductContent): a text search lists the
 * server's shared trips that match, and opening one shows its details and map; taking it as the
 * guide trip puts it on the main map; a trip pack lists its trips from the server, and a trip that
 * is not paid for opens its locked preview, which an unpaid purchase leaves locked.
 * <p>
 * No MapViewer screen hosts TripSearchFragment or starts PackageViewActivity (nothing in the app
 * names them but each other), so the search is hosted in the main screen's window here, and the
 * pack screen is started with the extras TripProductListFragment.launchTripView gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSearchTest {

	/**
	 * Fresh for each test, since JUnit makes a new instance per test method. It is appended to
	 * every name and account so searches only find this test's trips.
	 */
	private final String tag = "" + System.nanoTime();
	private ServerState.Account owner;
	private final List<Integer> products = new ArrayList<Integer>();
	/**
	 * Every controller that start() or a test builds is added here.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

	@After
	public void cleanUp() {
		for (int id : products)
			SearchMethods.removeProduct(id);
		if (owner != null)
			TripMethods.clear(owner);
		// The search setting and the in-app test store go back to their starting values.
		ConfigurationManager.searchResultNum.set(0L);
		IabHelper.TestStore.reset();
	}

	@Test
	public void searchFindsTheSharedMatchingTripsAndOpensOneWithItsDetailsAndMap() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		// TripMethods adds the owner's trips straight into server state; only shared ones should
		// appear in results.
		owner = LoopbackApplication.server.getState().register("searchowner" + tag, "secret1", "o" + tag + "@example.org", 70, "metric");
		// Matches both search words and is shared: the single expected result.
		Trip ridge = trip("Marmot ridge " + tag, "Overlook " + tag, 40.01, -105.3, true);
		TripMethods.addTrip(owner, ridge);
		// matches the words but is not shared, and one shared that does not match
		TripMethods.addTrip(owner, trip("Marmot falls " + tag, "Pool", 40.02, -105.3, false));
		TripMethods.addTrip(owner, trip("Aspen loop " + tag, "Bench", 40.03, -105.3, true));

		TripSearchFragment search = showTripSearch(main);
		((EditText) search.getView().findViewById(R.id.searchEditText)).setText("marmot " + tag);
		// The search runs in the background, and the list's adapter is null until results arrive,
		// hence the wait.
		search.getView().findViewById(R.id.buttonSearch).performClick();
		ListView list = (ListView) search.getView().findViewById(R.id.SearchTripList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The first non-empty answer must hold exactly one trip. The unshared match and the shared
		// non-match are both left out.
		assertEquals(1, list.getAdapter().getCount());
		// getView with no convert view builds a fresh row whose click listener opens the trip, as
		// a row on screen would.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Marmot ridge " + tag, ((TextView) row.findViewById(R.id.tripName)).getText().toString());

		// The row opens the trip's details by its server id
		row.performClick();
		// The row starts TripDetailsActivity from the main screen. The intent is taken from the
		// shadow and started by hand.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(TripDetailsActivity.class.getName(), opened.getComponent().getClassName());
		TripDetailsActivity details = start(TripDetailsActivity.class, opened);
		// texts() walks the whole content tree, so it can be polled before the details are filled
		// in.
		waitFor(() -> texts(details.findViewById(R.id.detail_content), R.id.tripName).size() > 0);
		assertEquals("[Marmot ridge " + tag + "]", texts(details.findViewById(R.id.detail_content), R.id.tripName).toString());
		// the waypoints are listed as they are read
		waitFor(() -> texts(details.findViewById(R.id.detail_content), R.id.waypointName).size() > 0);
		assertEquals("[Overlook " + tag + "]", texts(details.findViewById(R.id.detail_content), R.id.waypointName).toString());
		// A trip on the server only offers no map switch; its summary saves it on the phone
		assertEquals(View.GONE, details.findViewById(R.id.view_type).getVisibility());
		// Pressing the summary's purchase button on a server trip saves it on the phone, which the
		// second opening relies on.
		findById(details.findViewById(R.id.detail_content), R.id.buttonPurchase).performClick();
		idle();

		// Opened again, the saved copy is offered; the local one has its map
		row = list.getAdapter().getView(0, null, list);
		// A fresh row again, built the same way as the first.
		row.performClick();
		TripDetailsActivity again = start(TripDetailsActivity.class, shadowOf(main).getNextStartedActivity());
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(choice);
		// The positive button picks the saved copy; only then does the map switch show.
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.findViewById(R.id.view_type).getVisibility() == View.VISIBLE);
		((ViewGroup) again.findViewById(R.id.view_type)).getChildAt(1).performClick();
		idle();
		// Choosing child 1 of the switch shows the map, whose POI overlay holds the trip's
		// waypoint.
		WelvavexMapView map = (WelvavexMapView) again.findViewById(R.id.map_view);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertTrue(poiNames(map).toString(), poiNames(map).contains("Overlook " + tag));
		// Worked: the trip runs from 40.01 to 40.02 N with its waypoint at 40.015, so a centre
		// within 0.01 of 40.01 puts the map on the trip.
		assertEquals(40.01, map.getMapCenter().getLatitudeE6() / 1E6, 0.01);
	}

	@Test
	public void foundTripSpanningLongitudesOpensWithItsMapZoomedToItsExtent() throws Exception {
		// A zoom that never returns would not see a timeout's interrupt: after two minutes the test's thread is stopped
		final Thread test = Thread.currentThread();
		// The watchdog sleeps 120000 ms and then stops the test thread. Interrupting it in finally
		// ends the sleep early; the exception is swallowed and the watchdog exits without stopping
		// anything.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(120000);
				test.stop();
			} catch (InterruptedException e) {
			}
		});
		watchdog.start();
		try {
			MapViewerMapActivity main = startMainScreen();
			owner = LoopbackApplication.server.getState().register("spanowner" + tag, "secret1", "s" + tag + "@example.org", 70, "metric");
			// The trip spans from the west col at -105.3 to the east col added below at -105.2,
			// which is 0.1° of longitude.
			Trip traverse = trip("Traverse " + tag, "West col " + tag, 40.0, -105.3, true);
			PointOfInterest east = new PointOfInterest(40.02, -105.2, 2000f);
			east.setName("East col " + tag);
			traverse.getPoints().addElement(east);
			// addTrip returns the server id that the intent below carries.
			int serverId = TripMethods.addTrip(owner, traverse);

			// A search result opens as TripSearchFragment starts it; its summary saves it on the phone
			Intent intent = new Intent(main, TripDetailsActivity.class);
			// Same extras a search row passes; serverId alone names the trip here.
			intent.putExtra("tripId", -1);
			intent.putExtra("serverId", serverId);
			intent.putExtra("productId", -1);
			TripDetailsActivity details = start(TripDetailsActivity.class, intent);
			// Waits for both waypoints, so the saved copy holds both cols.
			waitFor(() -> texts(details.findViewById(R.id.detail_content), R.id.waypointName).size() == 2);
			findById(details.findViewById(R.id.detail_content), R.id.buttonPurchase).performClick();
			idle();

			// Opened again as the saved copy, its map, once shown, holds the whole trip and not much more
			TripDetailsActivity again = start(TripDetailsActivity.class, intent);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> again.findViewById(R.id.view_type).getVisibility() == View.VISIBLE);
			((ViewGroup) again.findViewById(R.id.view_type)).getChildAt(1).performClick();
			idle();
			WelvavexMapView map = (WelvavexMapView) again.findViewById(R.id.map_view);
			// Bounds are in microdegrees. The box must reach west of -105300000 and east of
			// -105200000, and run from south of 40000000 to north of 40020000.
			org.osmdroid.util.BoundingBoxE6 box = map.getBoundingBox();
			assertTrue(box.toString(), box.getLonWestE6() <= -105300000 && box.getLonEastE6() >= -105200000);
			assertTrue(box.toString(), box.getLatSouthE6() <= 40000000 && box.getLatNorthE6() >= 40020000);
			// The map must not be zoomed far out: 4 × 100000 microdegrees is 0.4°, four times the
			// trip's 0.1° span.
			assertTrue(box.toString(), box.getLongitudeSpanE6() < 4 * 100000);
		} finally {
			// Ends the watchdog once the test body finishes, passed or failed.
			watchdog.interrupt();
		}
	}

	@Test
	public void tripDetailsMadeAgainByATurnOfTheDeviceShowTheTripOnce() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		Trip local = trip("Turned ridge " + tag, "Knob " + tag, 40.1, -105.3, false);
		// Saved on the phone, so tripId alone opens it without the server.
		TripManager.getInstance().saveTrip(local);
		Intent intent = new Intent(main, TripDetailsActivity.class);
		intent.putExtra("tripId", local.getId());
		// Built here rather than through start() because the controller itself is needed for
		// recreate.
		ActivityController<TripDetailsActivity> controller = Robolectric.buildActivity(TripDetailsActivity.class, intent).setup();
		controllers.add(controller);
		waitFor(() -> texts(controller.get().findViewById(R.id.detail_content), R.id.tripName).size() > 0);

		// Turned, the screen is made again from its saved state: one details pane, still of the trip
		controller.recreate();
		// recreate tears the screen down and rebuilds it from saved state; controller.get() now
		// returns the new instance.
		TripDetailsActivity turned = controller.get();
		idle();
		// Exactly one child: a restored fragment plus a newly added one would leave two.
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
		waitFor(() -> texts(turned.findViewById(R.id.detail_content), R.id.tripName).size() > 0);
		assertEquals("[Turned ridge " + tag + "]", texts(turned.findViewById(R.id.detail_content), R.id.tripName).toString());
	}

	@Test
	public void foundTripTakenAsGuideIsShownOnTheMainMap() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		owner = LoopbackApplication.server.getState().register("guideowner" + tag, "secret1", "g" + tag + "@example.org", 70, "metric");
		// A shared trip on the server; its waypoint must not be on the main map before the guide
		// is taken.
		int serverId = TripMethods.addTrip(owner, trip("Guide ridge " + tag, "Saddle " + tag, 40.05, -105.4, true));
		WelvavexMapView mainMap = (WelvavexMapView) main.findViewById(R.id.map_view);
		assertFalse(poiNames(mainMap).contains("Saddle " + tag));

		// A search result opens as TripSearchFragment starts it
		Intent intent = new Intent(main, TripDetailsActivity.class);
		intent.putExtra("tripId", -1);
		intent.putExtra("serverId", serverId);
		intent.putExtra("productId", -1);
		TripDetailsActivity details = start(TripDetailsActivity.class, intent);
		// Waits until the fragment found by its tag has loaded the trip, then presses the left
		// button that takes it as the guide.
		waitFor(() -> ((TripDetailsFragment) details.getSupportFragmentManager().findFragmentByTag("toolfragment")).getTrip() != null);
		details.findViewById(R.id.left_button).performClick();
		idle();

		// The trip is kept on the phone as the guide, and the main map is opened with it
		Trip guide = main.getOutdoorsApplication().guideTrip();
		assertNotNull(guide);
		assertEquals("Guide ridge " + tag, guide.getName());
		// Taking the guide finishes the details screen and starts the application's map activity
		// class.
		assertTrue(details.isFinishing());
		Intent toMap = shadowOf(details).getNextStartedActivity();
		assertEquals(main.getOutdoorsApplication().getMapActivityClass().getName(), toMap.getComponent().getClassName());
		// That intent is started as a new map screen, which must show the guide's waypoint and
		// track.
		MapViewerMapActivity mapScreen = start(MapViewerMapActivity.class, toMap);
		WelvavexMapView map = (WelvavexMapView) mapScreen.findViewById(R.id.map_view);
		assertTrue(poiNames(map).toString(), poiNames(map).contains("Saddle " + tag));
		// Any MapOverlayTrip among the overlays counts as the guide's track.
		boolean guideTrack = false;
		for (Overlay overlay : map.getOverlays())
			guideTrack |= overlay instanceof MapOverlayTrip;
		assertTrue(guideTrack);

		// A trip opened while the guide is set follows it
		mapScreen.createActiveTrip(ActivityManager.HIKING_ID, "Following " + tag, "");
		// The recorder appears in the background after createActiveTrip.
		waitFor(() -> mapScreen.getOutdoorsApplication().getActivityRecorder() != null);
		assertTrue(mapScreen.getOutdoorsApplication().getActivityRecorder().isRacingOrFollowing());
		// Closed so the trip does not keep recording after the test.
		mapScreen.closeActiveTrip();
		idle();
	}

	@Test
	public void packListsItsTripsFromTheServerAndAnUnpaidPurchaseLeavesTheTripLocked() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		Trip rim = trip("Canyon rim " + tag, "Rim viewpoint " + tag, 36.1, -112.1, false);
		// Two trip products and a pack holding both; the pack id is recorded for removal in
		// @After.
		int rimId = SearchMethods.addTripProduct("PremiumTrip", "trip_rim_" + tag, 2.99, "Canyon rim " + tag, "Along the rim", rim);
		int riverId = SearchMethods.addTripProduct("PremiumTrip", "trip_river_" + tag, 1.99, "River walk " + tag, "Down to the river",
				trip("River walk " + tag, "Beach", 36.2, -112.2, false));
		int packId = SearchMethods.addTripPack("PremiumTripPack", "pack_canyon_" + tag, 3.99, "Canyon pack " + tag, "Two canyon trips", rimId, riverId);
		products.add(packId);

		// The pack's screen, as a pack row of the store list opens it
		Intent intent = new Intent(main, PackageViewActivity.class);
		intent.putExtra("productId", packId);
		intent.putExtra("packageName", "Canyon pack " + tag);
		intent.putExtra("packageDescription", "Two canyon trips");
		intent.putExtra("packageSku", "pack_canyon_" + tag);
		intent.putExtra("packageType", "PremiumTripPack");
		intent.putExtra("packageTripCount", 2);
		intent.putExtra("packageMediaId", -1);
		intent.putExtra("packagePrice", 3.99);
		PackageViewActivity pack = start(PackageViewActivity.class, intent);
		ListView list = (ListView) pack.findViewById(R.id.triplist);
		// The pack's trips come from the server, so the list fills later; the test waits for both
		// rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		ListAdapter adapter = list.getAdapter();
		View first = adapter.getView(0, null, list);
		// Rows are numbered from 1 and show each trip's own price, $2.99 for the rim rather than
		// the pack's $3.99. The header shows the pack name in upper case.
		assertEquals("1. Canyon rim " + tag, ((TextView) first.findViewById(R.id.tripName)).getText().toString());
		assertEquals("$2.99", ((Button) first.findViewById(R.id.buttonPurchase)).getText().toString());
		assertEquals("CANYON PACK " + tag, ((TextView) pack.findViewById(R.id.productName)).getText().toString());
		assertEquals("2. River walk " + tag, ((TextView) adapter.getView(1, null, list).findViewById(R.id.tripName)).getText().toString());

		// The store's list of packs (Drm.GetInAppTripProducts; no MapViewer screen asks for it) holds the pack
		java.util.Vector<String> types = new java.util.Vector<String>();
		types.add("PremiumTripPack");
		// Asks the server directly for products of type PremiumTripPack.
		com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProducts storeList = new com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProducts(null, types, "name", 25, 0);
		storeList.execute(false);
		boolean listed = false;
		// The pack must come back marked as a pack, with two children and its name on the
		// product's trip.
		for (com.welvavex.outdoors.gpsapp.dao.InAppTripProduct product : storeList.getProducts())
			listed |= product.getProductId() == packId && product.isTripPack() && product.getChildCount() == 2
					&& ("Canyon pack " + tag).equals(product.getTrip().getName());
		assertTrue(listed);

		// Not paid for: the trip opens its purchase screen, a locked preview without the tracks
		first.performClick();
		// An unpaid trip's row starts TripPurchaseActivity, not the details screen.
		Intent opened = shadowOf(pack).getNextStartedActivity();
		assertEquals(TripPurchaseActivity.class.getName(), opened.getComponent().getClassName());
		TripPurchaseActivity purchase = start(TripPurchaseActivity.class, opened);
		View content = purchase.findViewById(R.id.detail_content);
		// Waits for the content to fill. The preview then lists only the trip's waypoint.
		waitFor(() -> texts(purchase.findViewById(R.id.detail_content), R.id.tripName).size() > 0);
		assertEquals("[Rim viewpoint " + tag + "]", texts(content, R.id.waypointName).toString());
		TripPurchaseFragment fragment = (TripPurchaseFragment) purchase.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The preview trip has no tracks, so locked content shows its waypoints only.
		assertEquals(0, fragment.getTrip().getTracks().size());
		Button buy = (Button) findById(content, R.id.buttonPurchase);
		assertEquals("$2.99", buy.getText().toString());
		assertEquals(View.VISIBLE, findById(content, R.id.lockInfo).getVisibility());

		// The store answers without a purchase: nothing unlocks
		buy.performClick();
		idle();
		// With no purchase made, the product stays unpaid, nothing is started, and the screen
		// stays open and locked.
		assertFalse(PurchaseManager.getInstance().isPurchased(rimId));
		assertNull(shadowOf(purchase).getNextStartedActivity());
		assertFalse(purchase.isFinishing());
		assertEquals(View.VISIBLE, findById(purchase.findViewById(R.id.detail_content), R.id.lockInfo).getVisibility());
	}

	@Test
	public void filtersAndPlaceSearchesKeepToTheirRules() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		owner = LoopbackApplication.server.getState().register("filterowner" + tag, "secret1", "f" + tag + "@example.org", 70, "metric");
		Trip shortTrip = trip("Filter short " + tag, "Spring", 41.0, -106.0, true);
		// 3000 m is under the 5 km filter; the other trips keep the 8000 m that trip() sets.
		shortTrip.setTotalDistance(3000);
		TripMethods.addTrip(owner, shortTrip);
		TripMethods.addTrip(owner, trip("Filter long " + tag, "Tarn", 41.5, -106.0, true));
		// Not shared, so no search below may return it, even near the search point.
		TripMethods.addTrip(owner, trip("Filter private " + tag, "Hut", 41.0, -106.01, false));
		TripSearchFragment search = showTripSearch(main);
		((EditText) search.getView().findViewById(R.id.searchEditText)).setText("filter " + tag);

		// "Under 5 km" chosen in the filters dialog searches again with it, and names it
		search.getView().findViewById(R.id.buttonFilters).performClick();
		AlertDialog filters = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((android.widget.Spinner) filters.findViewById(R.id.distSpinner)).setSelection(1);
		// The dialog's own search button applies the chosen distance and searches again.
		filters.findViewById(R.id.search_button).performClick();
		ListView list = (ListView) search.getView().findViewById(R.id.SearchTripList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Filter short " + tag, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tripName)).getText().toString());
		// The filter summary shows the chosen entry of select_search_distance.
		assertEquals(main.getResources().getStringArray(R.array.select_search_distance)[1],
				((TextView) search.getView().findViewById(R.id.filtersList)).getText().toString());

		// A trailhead distance needs the phone's position: without a fix nothing is searched
		search.getView().findViewById(R.id.buttonFilters).performClick();
		filters = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((android.widget.Spinner) filters.findViewById(R.id.trailHeadSpinner)).setSelection(1);
		filters.findViewById(R.id.search_button).performClick();
		idle();
		// With no location fix the search is refused with a toast, and the search button is left
		// enabled for another try.
		assertEquals(main.getString(R.string.error_cantSearchNoLocation), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(search.getView().findViewById(R.id.buttonSearch).isEnabled());

		// By area and near a point (the search radius, nearest first); never the trip not shared
		final List<Trip> found = new ArrayList<Trip>();
		// These searches go through TripSearchManager directly, outside the screen; collect() adds
		// their results to found.
		new com.welvavex.outdoors.gpsapp.onlinesearch.TripSearchManager().findTripsInArea(collect(found),
				new com.welvavex.mobile.geodetic.GeodeticCoordinate(41.6, -106.1), new com.welvavex.mobile.geodetic.GeodeticCoordinate(41.4, -105.9), 0, 24);
		// The area from 41.4 to 41.6 N and 106.1 to 105.9 W holds only the long trip, at 41.5 N,
		// 106.0 W.
		waitFor(() -> !found.isEmpty());
		assertEquals("[Filter long " + tag + "]", names(found).toString());
		found.clear();
		// Near 41.0 N, 106.02 W the short trip at 106.0 W is found, while the private one at
		// 106.01 W, though nearer, is not.
		new com.welvavex.outdoors.gpsapp.onlinesearch.TripSearchManager().findTripsNearPoint(collect(found),
				new com.welvavex.mobile.geodetic.GeodeticCoordinate(41.0, -106.02), 0, 24);
		waitFor(() -> !found.isEmpty());
		assertEquals("[Filter short " + tag + "]", names(found).toString());
	}

	/**
	 * The log search overlay (no MapViewer screen makes one): drawn on a map, it loads the waypoints
	 * of the phone's trips in the tiles on screen, leaving out the trips it is told to exclude.
	 */
	@Test
	public void logSearchOverlayLoadsTheWaypointsOfTheTilesOnScreenButNotOfExcludedTrips() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		// Zoom 12 centred on 40 N, 105 W is where both trips' waypoints lie, 0.005° north of their
		// trailheads.
		map.getController().setZoom(12);
		map.getController().setCenter(new org.osmdroid.util.GeoPoint(40.0, -105.0));
		Trip shown = trip("Log shown " + tag, "Shown " + tag, 40.0, -105.0, false);
		com.welvavex.outdoors.gpsapp.dao.TripManager.getInstance().saveTrip(shown);
		Trip excluded = trip("Log excluded " + tag, "Excluded " + tag, 40.0, -105.002, false);
		com.welvavex.outdoors.gpsapp.dao.TripManager.getInstance().saveTrip(excluded);

		com.welvavex.mobile.android.map.overlays.MapOverlayLogSearch logs = new com.welvavex.mobile.android.map.overlays.MapOverlayLogSearch(main,
				new int[] { excluded.getId() });
		map.getOverlays().add(logs);
		// At least 1 × 1, since the map may not be laid out yet and createBitmap rejects 0.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()),
				android.graphics.Bitmap.Config.ARGB_8888);
		// Drawing the map starts the overlay's load for the tiles shown; the load finishes on
		// another thread.
		map.draw(new android.graphics.Canvas(bitmap));
		waitFor(() -> logs.size() > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < logs.size(); i++)
			names.add(((MapOverlayItemPOI) logs.getItem(i)).getPoi().getName());
		assertTrue(names.toString(), names.contains("Shown " + tag));
		assertFalse(names.toString(), names.contains("Excluded " + tag));
	}

	/**
	 * Adds a search's results to the list. An empty result adds null instead, so a waitFor on a
	 * non-empty list still ends and the name check then fails with [null] rather than timing out.
	 */
	private static com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener collect(final List<Trip> into) {
		return new com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(com.welvavex.mobile.network.restapi.RestAPIMethod method) {
				@SuppressWarnings("unchecked")
				java.util.Vector<Trip> results = ((com.welvavex.outdoors.gpsapp.restapi.TripSearch) method).getResults();
				into.addAll(results);
				if (results.isEmpty())
					into.add(null);
			}

			@Override
			public void onRestAPIMethodCallFailure(com.welvavex.mobile.network.restapi.RestAPIMethod method, Exception e) {
				// A failed call throws an AssertionError carrying the cause.
				throw new AssertionError(e);
			}
		};
	}

	private static List<String> names(List<Trip> trips) {
		List<String> out = new ArrayList<String>();
		for (Trip trip : trips)
			out.add(trip == null ? null : trip.getName());
		return out;
	}

	// ---- helpers

	/** A trip with one waypoint and a short track starting at its trailhead. */
	private static Trip trip(String name, String waypoint, double lat, double lon, boolean shared) {
		// A hiking trip recorded as 8000 m whatever its track, with its trailhead, share flag and
		// one waypoint 0.005° north at 2000 m.
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName(name);
		trip.setSummary("A day out");
		trip.setDescription("Up and back");
		trip.setTotalDistance(8000);
		trip.setTrailHeadLatitude(lat);
		trip.setTrailHeadLongitude(lon);
		trip.setFlag(Trip.FLAG_SHARE_TRIP, shared);
		PointOfInterest poi = new PointOfInterest(lat + 0.005, lon, 2000f);
		poi.setName(waypoint);
		trip.getPoints().addElement(poi);
		Track track = new Track(trip.getActivity());
		// The track starts an hour back: two fixes ten minutes apart, climbing from 1900 m to 2100
		// m and moving 0.01° north.
		long t0 = System.currentTimeMillis() - 3600000;
		track.addPosition(new GpsPosition(GpsFixData.create(lat, lon, 1900f, 1.5, t0), 1), true);
		track.addPosition(new GpsPosition(GpsFixData.create(lat + 0.01, lon, 2100f, 1.5, t0 + 600000), 1), true);
		trip.addTrack(track, true);
		return trip;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		// setup brings the screen to resumed; idle then runs what it posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	private static List<String> poiNames(WelvavexMapView map) {
		List<String> names = new ArrayList<String>();
		// Gathers waypoint names from every POI overlay on the map, in overlay order.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof MapOverlayPOI) {
				MapOverlayPOI pois = (MapOverlayPOI) overlay;
				for (int i = 0; i < pois.size(); i++)
					names.add(((MapOverlayItemPOI) pois.getItem(i)).getPoi().getName());
			}
		}
		return names;
	}

	private static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<String>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View view, int id, List<String> out) {
		// A null root yields an empty list, so polls can run before a view exists.
		if (view == null)
			return;
		// Depth-first, parent before children, so the texts come out in layout order.
		if (view.getId() == id && view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), id, out);
	}

	private static View findById(View root, int id) {
		return root.findViewById(id);
	}

	/** The trip search pane, shown in a frame added to the main screen (nothing in the app opens it). */
	private static TripSearchFragment showTripSearch(MapViewerMapActivity main) {
		TripSearchFragment search = new TripSearchFragment();
		FrameLayout host = new FrameLayout(main);
		// A generated id lets the fragment transaction target the new frame.
		host.setId(View.generateViewId());
		((ViewGroup) main.findViewById(android.R.id.content)).addView(host);
		main.getSupportFragmentManager().beginTransaction().add(host.getId(), search).commit();
		// Runs the add now, so getView() is not null when the caller uses it.
		main.getSupportFragmentManager().executePendingTransactions();
		return search;
	}
}
