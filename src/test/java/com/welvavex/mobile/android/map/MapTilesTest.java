/*
 * Drives the main screen under Robolectric and checks the base map's tile chain from end to end.
 * Each test starts the main screen on its own temporary SD card and reaches the map view's tile
 * provider. It then asks for tiles through the shared Screens helpers, which wait until a tile is
 * ready. Tile contents are checked by colour: the stub server's MappingMethods gives each map type
 * its own colour, so one pixel tells which type was served. Settings the tests change in
 * ConfigurationManager are shared, so each test restores the old value in a finally block.
 */
package com.welvavex.mobile.android.map;

import static com.welvavex.outdoors.mapviewer.Screens.chooseFromMenu;
import static com.welvavex.outdoors.mapviewer.Screens.pixel;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitForTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.stubs.server.MappingMethods;

/**
 * The map's tiles: the main screen's tile chain fetches a tile of the chosen map type from the replacement server
 * (Mapping.GetTile), keeps it in the tile cache, and serves it from there when the server is gone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTilesTest {
	/**
	 * A fresh folder for every test, which JUnit removes afterwards; its sdcard subfolder is
	 * handed to startMainScreen, so cached tiles never carry from one test to the next.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void tileOfTheChosenTypeComesFromTheServerThenFromTheCache() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		WelvavexMapTileProvider provider = (WelvavexMapTileProvider) mapView.getTileProvider();
		WelvavexMapType type = ((WelvavexMapTileSource) provider.getTileSource()).getMapType();
		// Turns the current type's id into the server's name for that type, then into the colour
		// the stub draws for that name, packed as an RGB int that can be compared with a pixel.
		int colour = MappingMethods.tileColor(TileSystem.getMapTypeString(type.getId())).getRGB();

		// Zoom 10 unless the type's minimum is higher; for example, a minimum of 12 gives tile
		// (12, 210, 387), so the request is never below a zoom the type serves.
		MapTile tile = new MapTile(Math.max(type.getMinZoom(), 10), 210, 387);
		assertEquals(colour, pixel(waitForTile(provider, tile)));

		// Kept in the tile cache on the SD card
		assertTrue(provider.tileWriter.buildFullPath(new WelvavexMapTile(tile, type)).isFile());
		// The server out of reach and the memory cache emptied: the tile comes from the tile cache on disk
		String url = ConfigurationManager.serverUrl.get();
		// Port 1 on the loopback address, where no server is expected to answer, so the tile can
		// no longer come from the network.
		ConfigurationManager.serverUrl.set("127.0.0.1:1");
		try {
			// Empties the tiles held in memory; without this step the second wait would be
			// answered from memory, and the disk cache would go untested.
			provider.clearTileCache();
			assertEquals(colour, pixel(waitForTile(provider, tile)));
		} finally {
			// Restored even when an assertion fails, because the setting outlives the test.
			ConfigurationManager.serverUrl.set(url);
		}
	}

	@Test
	public void premiumLayerChosenWhileUnpaidIsNotFetched() throws Exception {
		Activity main = startMainScreen(storage.newFolder("sdcard"));
		WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
		chooseFromMenu(main, R.string.map_viewer_menu_layers, main.getString(R.string.map_layer_lake_contours));
		// The layer is served by the map view's second provider, which is separate from the base
		// map's provider.
		WelvavexMapTileProvider layerProvider = mapView.secondaryTileProvider;
		WelvavexMapType layer = ((WelvavexMapTileSource) layerProvider.getTileSource()).getMapType();
		assertEquals('l', layer.getId());
		// Guards that the purchase state really is unpaid; otherwise the checks below would prove
		// nothing.
		assertFalse(PurchaseManager.getInstance().isLakeContoursLayerAvailable());

		// The map tile at the same place comes from the server; the unpaid layer's tile is not fetched nor cached
		MapTile tile = new MapTile(10, 210, 387);
		// Asks for the layer's tile first, then waits for the base tile at the same place, as a
		// sign that the chain has had time to act on both requests.
		layerProvider.getMapTile(tile);
		waitForTile((WelvavexMapTileProvider) mapView.getTileProvider(), tile);
		// A fixed pause, followed by draining the main looper, lets any late layer result land
		// before the checks; a tile arriving after this point would go unseen.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		// Null means the provider holds no tile for that place.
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
		// Outdoors is fetched as itself, not as Streets
		chooseFromMenu(main, R.string.map_viewer_menu_map_type, main.getString(R.string.map_type_outdoors));
		// The provider is read again after every choice, so the check runs against the one in use
		// after the switch rather than an earlier reference.
		provider = (WelvavexMapTileProvider) mapView.getTileProvider();
		assertEquals(MappingMethods.tileColor("Outdoors").getRGB(), pixel(waitForTile(provider, new MapTile(10, 210, 387))));

		// A layer chosen from the menu is drawn over it from its own tiles
		chooseFromMenu(main, R.string.map_viewer_menu_layers, main.getString(R.string.map_layer_forest));
		// The forest layer is placed on the secondary provider, not the base one, and is drawn by
		// the secondary overlay checked next.
		assertEquals('z', ((WelvavexMapTileSource) mapView.secondaryTileProvider.getTileSource()).getMapType().getId());
		assertTrue(mapView.getOverlays().contains(mapView.getSecondaryTileOverlay()));
	}

	@Test
	public void tileCacheIsTrimmedPastItsLimit() throws Exception {
		// Saved so that the finally block can put it back, because the setting is shared by all
		// tests.
		long limit = ConfigurationManager.Maps.mapCacheSize.get();
		// A limit of 4096, small enough that ten tiles must overflow it, so trimming has to happen
		// during the loop.
		ConfigurationManager.Maps.mapCacheSize.set(4096);
		try {
			Activity main = startMainScreen(storage.newFolder("sdcard"));
			WelvavexMapView mapView = (WelvavexMapView) main.findViewById(R.id.map_view);
			// Asks the map view to take up the allowance now in the settings, before any tile is
			// fetched.
			mapView.updateMaxAllowedSpace();
			WelvavexMapTileProvider provider = (WelvavexMapTileProvider) mapView.getTileProvider();
			WelvavexMapType type = ((WelvavexMapTileSource) provider.getTileSource()).getMapType();
			// Columns 800 to 809 in row 1500 are ten neighbouring tiles fetched in order, so
			// column 800 is the least recently used and 809 the most recently used.
			int zoom = Math.max(type.getMinZoom(), 12);
			for (int i = 0; i < 10; i++) {
				waitForTile(provider, new MapTile(zoom, 800 + i, 1500));
			}
			// Past its limit the cache drops its least recently used tiles: the first fetched is gone, the last kept
			assertTrue(provider.tileWriter.getUsedSpace() > 0);
			// Used space above zero but under 4096 shows that the writer kept some tiles and still
			// trimmed to its limit.
			assertTrue(provider.tileWriter.getUsedSpace() < 4096);
			assertFalse(provider.tileWriter.buildFullPath(new WelvavexMapTile(new MapTile(zoom, 800, 1500), type)).exists());
			assertTrue(provider.tileWriter.buildFullPath(new WelvavexMapTile(new MapTile(zoom, 809, 1500), type)).isFile());
		} finally {
			ConfigurationManager.Maps.mapCacheSize.set(limit);
		}
	}
}
