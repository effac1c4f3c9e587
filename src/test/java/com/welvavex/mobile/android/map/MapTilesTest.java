package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.SubMenu;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.providers.MapViewerMapCacheContentProvider;
import com.welvavex.stubs.server.MappingMethods;

/**
 * The map's tiles: the main screen's tile chain fetches a tile of the chosen map type from the replacement server
 * (Mapping.GetTile), keeps it in the tile cache, and serves it from there when the server is gone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTilesTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void tileOfTheChosenTypeComesFromTheServerThenFromTheCache() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		WelvavexMapTileProvider provider = (WelvavexMapTileProvider) mapView.getTileProvider();
		WelvavexMapType type = ((WelvavexMapTileSource) provider.getTileSource()).getMapType();
		int colour = MappingMethods.tileColor(TileSystem.getMapTypeString(type.getId())).getRGB();

		MapTile tile = new MapTile(Math.max(type.getMinZoom(), 10), 210, 387);
		assertEquals(colour, pixel(waitForTile(provider, tile)));

		// Kept in the tile cache on the SD card
		assertTrue(provider.tileWriter.buildFullPath(new WelvavexMapTile(tile, type)).isFile());
		// The server out of reach and the memory cache emptied: the tile comes from the tile cache on disk
		String url = ConfigurationManager.serverUrl.get();
		ConfigurationManager.serverUrl.set("127.0.0.1:1");
		try {
			provider.clearTileCache();
			assertEquals(colour, pixel(waitForTile(provider, tile)));
		} finally {
			ConfigurationManager.serverUrl.set(url);
		}
	}

	@Test
	public void premiumLayerChosenWhileUnpaidIsNotFetched() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		chooseFromMenu(main, R.string.map_viewer_menu_layers, main.getString(R.string.map_layer_lake_contours));
		WelvavexMapTileProvider layerProvider = mapView.secondaryTileProvider;
		WelvavexMapType layer = ((WelvavexMapTileSource) layerProvider.getTileSource()).getMapType();
		assertEquals('l', layer.getId());
		assertFalse(PurchaseManager.getInstance().isLakeContoursLayerAvailable());

		// The map tile at the same place comes from the server; the unpaid layer's tile is not fetched nor cached
		MapTile tile = new MapTile(10, 210, 387);
		layerProvider.getMapTile(tile);
		waitForTile((WelvavexMapTileProvider) mapView.getTileProvider(), tile);
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertNull(layerProvider.getMapTile(tile));
		assertFalse(layerProvider.tileWriter.buildFullPath(new WelvavexMapTile(tile, layer)).exists());
	}

	@Test
	public void mapTypeChosenFromTheMenuIsShownWithItsTiles() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		chooseFromMenu(main, R.string.map_viewer_menu_map_type, main.getString(R.string.map_type_aerial));
		WelvavexMapTileProvider provider = (WelvavexMapTileProvider) mapView.getTileProvider();
		assertEquals('a', ((WelvavexMapTileSource) provider.getTileSource()).getMapType().getId());
		assertEquals(MappingMethods.tileColor("Aerial").getRGB(), pixel(waitForTile(provider, new MapTile(10, 210, 387))));

		// A layer chosen from the menu is drawn over it from its own tiles
		chooseFromMenu(main, R.string.map_viewer_menu_layers, main.getString(R.string.map_layer_forest));
		assertEquals('z', ((WelvavexMapTileSource) mapView.secondaryTileProvider.getTileSource()).getMapType().getId());
		assertTrue(mapView.getOverlays().contains(mapView.getSecondaryTileOverlay()));
	}

	@Test
	public void tileCacheIsTrimmedPastItsLimit() throws Exception {
		long limit = ConfigurationManager.Maps.mapCacheSize.get();
		ConfigurationManager.Maps.mapCacheSize.set(4096);
		try {
			Activity main = startMainScreen(storage.newFolder("sdcard"));
			WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
			mapView.updateMaxAllowedSpace();
			WelvavexMapTileProvider provider = (WelvavexMapTileProvider) mapView.getTileProvider();
			WelvavexMapType type = ((WelvavexMapTileSource) provider.getTileSource()).getMapType();
			int zoom = Math.max(type.getMinZoom(), 12);
			for (int i = 0; i < 10; i++) {
				waitForTile(provider, new MapTile(zoom, 800 + i, 1500));
			}
			// Past its limit the cache drops its least recently used tiles: the first fetched is gone, the last kept
			assertTrue(provider.tileWriter.getUsedSpace() > 0);
			assertTrue(provider.tileWriter.getUsedSpace() < 4096);
			assertFalse(provider.tileWriter.buildFullPath(new WelvavexMapTile(new MapTile(zoom, 800, 1500), type)).exists());
			assertTrue(provider.tileWriter.buildFullPath(new WelvavexMapTile(new MapTile(zoom, 809, 1500), type)).isFile());
		} finally {
			ConfigurationManager.Maps.mapCacheSize.set(limit);
		}
	}

	/** Picks the item of this title in the options menu's sub-menu of this title, as a tap would. */
	private static void chooseFromMenu(Activity main, int subMenuTitle, String title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (main.getString(subMenuTitle).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				SubMenu sub = menu.getItem(i).getSubMenu();
				for (int j = 0; j < sub.size(); j++) {
					if (title.equals(String.valueOf(sub.getItem(j).getTitle()))) {
						assertTrue(main.onOptionsItemSelected(sub.getItem(j)));
						ShadowLooper.idleMainLooper();
						return;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static Drawable waitForTile(WelvavexMapTileProvider provider, MapTile tile) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		Drawable drawable = provider.getMapTile(tile);
		while ((drawable == null || ExpirableBitmapDrawable.isDrawableExpired(drawable)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			drawable = provider.getMapTile(tile);
		}
		assertNotNull("no tile", drawable);
		return drawable;
	}

	private static int pixel(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
	}

	/** The launcher intent, followed through the activities it starts, up to the main map screen. */
	static Activity startMainScreen(java.io.File sdCard) throws Exception {
		// A mounted SD card for the tile cache
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The platform makes the app's providers at process start (Robolectric only on first use) and tells them of the card
		Robolectric.setupContentProvider(MapViewerMapCacheContentProvider.class);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdCard)));
		ShadowLooper.idleMainLooper();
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
