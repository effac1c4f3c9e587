/*
 * Unit test of VisibleTiles, which works out the tiles that a screen rectangle covers at a given
 * zoom and tells a listener what changed. The listener stores the last call's new tiles, retained
 * flags and flush flag, and counts its calls. Each update can then be checked against the one
 * before it.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;

/**
 * The tiles on screen that the tile-bound overlays are told of (their onMapTilesChange).
 */
@RunWith(RobolectricTestRunner.class)
public class VisibleTilesTest {

	/**
	 * The last values the listener received, overwritten on every call.
	 */
	private ArrayList<MapTile> newTiles;
	private ArrayList<Boolean> retained;
	private boolean flushed;
	/**
	 * Calls so far; an update that changes nothing must not increase this count.
	 */
	private int calls;

	private final VisibleTiles.Listener listener = new VisibleTiles.Listener() {
		@Override
		public void onMapTilesChange(ArrayList<MapTile> pNewTiles, ArrayList<Boolean> pRetained, boolean pFlush) {
			newTiles = pNewTiles;
			retained = pRetained;
			flushed = pFlush;
			calls++;
		}
	};

	@Test
	public void scrollingReportsTheTilesThatCameAndWentAndZoomingFlushes() {
		VisibleTiles visibleTiles = new VisibleTiles();

		// Zoom 3, a 512x256 screen at world pixels (256,256): the tile layer asks for tiles x 0..3, y 0..2
		visibleTiles.update(new Rect(256, 256, 768, 512), 3, listener);
		// The first update flushes, because there is no earlier set of tiles to compare with.
		assertTrue(flushed);
		assertEquals(12, newTiles.size());

		// A few pixels' move keeps the same tiles: nothing is reported
		visibleTiles.update(new Rect(266, 256, 778, 512), 3, listener);
		// The count still at 1 shows that the listener was not called at all for the small move.
		assertEquals(1, calls);

		// One tile to the right: column x=4 comes, column x=0 goes, in the order the tiles were given
		visibleTiles.update(new Rect(512, 256, 1024, 512), 3, listener);
		assertFalse(flushed);
		assertEquals(Arrays.asList(new MapTile(3, 4, 0), new MapTile(3, 4, 1), new MapTile(3, 4, 2)), newTiles);
		// One flag per old tile, row by row (y=0 with x 0 to 3, then y=1, then y=2), so the false
		// values at indices 0, 4 and 8 are the three x=0 tiles that left.
		assertEquals(Arrays.asList(false, true, true, true, false, true, true, true, false, true, true, true), retained);

		// Another zoom level: every tile on screen is new and the old ones go
		visibleTiles.update(new Rect(1024, 512, 1536, 768), 4, listener);
		assertTrue(flushed);
		assertTrue(retained.isEmpty());
		assertEquals(12, newTiles.size());
		assertTrue(newTiles.contains(new MapTile(4, 4, 2)));
	}
}
