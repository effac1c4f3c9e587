/*
 * Drives each flavour from its launcher intent to the main map screen and checks what the
 * application's start-up set up. start follows the activities with Screens.follow, idles the
 * looper for two seconds, then draws the map once so it asks for the tiles on screen. It collects
 * those tiles with VisibleTiles and waits for each to arrive before show prints the visible view
 * tree and saves a PNG of the window.
 */
package com.welvavex.outdoors.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.VisibleTiles;
import com.welvavex.mobile.android.map.WelvavexMapTileProvider;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.mobile.android.map.WelvavexMapView;

/**
 * The start: the app (LoopbackApplication: pointed at the replacement server on loopback) from its launcher intent
 * up to the main map screen.
 * Run one flavour with {@code mvn -B test -Dtest=MapViewerStartTest#mapViewer} (or {@code #mapViewerLE}): it prints
 * what shows and saves a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewerStartTest {
	@Test
	public void mapViewer() throws Exception {
		Activity main = start(MapViewerMapActivity.class, "mapviewer");
		// The main screen of this flavour is up only once its map pane is there.
		assertNotNull(main.findViewById(R.id.map_viewer_pane));

		// The splash waited for the application's start-up, which set up the stores, managers and map types.
		MapViewerApplication app = (MapViewerApplication) main.getApplication();
		// Start-up is complete only once it has made the stores, managers and map types: 6 map
		// types with Topo ('t') as the default, and 11 overlays.
		assertTrue(app.isInitialized());
		assertTrue(TripManager.getInstance() instanceof SQLiteTripManager);
		assertNotNull(PurchaseManager.getInstance());
		assertEquals("CO", PlacesManager.getInstance().getStateCodeByStateName("Colorado"));
		assertEquals(6, app.getAvailableMapTypes().size());
		WelvavexMapType topo = app.getAvailableMapTypes().get(app.getDefaultMapTypeIndex());
		assertEquals('t', topo.getId());
		assertEquals(app.getString(R.string.map_type_topo), topo.getName());
		assertEquals(11, app.getAvailableMapOverlays().size());
		assertEquals(app.getString(R.string.map_layer_land_ownership), app.getMapTypeUserFriendlyName('u'));
	}

	@Test
	@Config(application = LoopbackApplication.LE.class)
	public void mapViewerLE() throws Exception {
		start(MapViewerLEMapActivity.class, "mapviewer-le");
	}

	/** Starts the launcher activity, follows the activities it starts until the main screen is up, and shows it. */
	private static Activity start(Class<? extends Activity> mainClass, String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", intent);
		// Follows the activities the launcher starts until one of mainClass is reached, and uses
		// that activity.
		Activity activity = Screens.follow(intent, mainClass).get();
		// Two seconds of looper time let the screen settle and lay the map out to its size before
		// it is drawn.
		ShadowLooper.idleMainLooper(Duration.ofSeconds(2).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		WelvavexMapView map = WelvavexMapView.class.cast(activity.findViewById(R.id.map_view));
		assertNotNull(map);
		// The screen draws the map, asking for the tiles on screen; they have come before the screen is shown
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		List<MapTile> tiles = new ArrayList<MapTile>();
		// Only the tiles newly added to the visible set are collected; on this first update that
		// is every tile in view.
		new VisibleTiles().update(map, (added, retained, flush) -> tiles.addAll(added));
		for (MapTile tile : tiles)
			Screens.waitForTile((WelvavexMapTileProvider) map.getTileProvider(), tile);
		show(activity, name);
		return activity;
	}

	/** Prints the views that show, and saves the window as a PNG under target/screens/. */
	private static void show(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(decor, "");
		// A window not yet laid out has width 0, so the picture falls back to 480×800 rather than
		// failing on a zero-size bitmap.
		int width = decor.getWidth() > 0 ? decor.getWidth() : 480, height = decor.getHeight() > 0 ? decor.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that isn't visible is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without an id (id 0 or below) print no name, since there would be no resource
		// entry to look up.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
