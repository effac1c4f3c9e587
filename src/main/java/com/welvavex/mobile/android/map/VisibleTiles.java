/*
 * Works out which tiles osmdroid's tile loop would visit for a screen, and compares them with the
 * last set. It tells a Listener what changed. update(MapView) converts the projection's screen
 * rect to world pixels and calls update(Rect). That method skips the work when no edge crossed
 * into another tile and the zoom is unchanged. Otherwise it rebuilds the shared tiles list and
 * reports tiles that were added and tiles that were kept. All state is guarded by the instance
 * lock, and reset makes the next call start over.
 */
package com.welvavex.mobile.android.map;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileLooper;
import org.osmdroid.views.MapView;

/**
 * Keeps the list of map tiles that the map's tile layer requests for the screen, and reports its
 * changes: the tiles that came into view, whether each tile of the previous report is still in
 * view (in the order the tiles were reported), and whether the previous tiles are to be dropped
 * altogether (the zoom level changed). The tiles are those of osmdroid's own {@link TileLooper}.
 */
public class VisibleTiles {

	/**
	 * Receiver of the changes of the tiles on screen.
	 */
	public interface Listener {
		void onMapTilesChange(ArrayList<MapTile> newTiles, ArrayList<Boolean> tilesRetainedStates, boolean flushOldTiles);
	}

	private final ArrayList<MapTile> tiles = new ArrayList<MapTile>();
	private final Rect viewPort = new Rect();
	private final Rect lastViewPort = new Rect();
	private int zoomLevel = -1;

	/**
	 * Works out the tiles on the map view's screen and tells the listener if they changed.
	 * @return true if the listener was told of a change
	 */
	public synchronized boolean update(MapView mapView, Listener listener) {
		MapView.Projection pj = mapView.getProjection();
		int zoom = pj.getZoomLevel();
		// MapSize is the world's width in pixels at this zoom. The screen rect is shifted by half
		// of it so that its origin sits at the world's top left. For example, with 256 px tiles at
		// zoom 1 the world is 512 px wide, so a left edge of -100 becomes 156.
		int worldSize_2 = TileSystem.MapSize(zoom) >> 1;
		viewPort.set(pj.getScreenRect());
		viewPort.offset(worldSize_2, worldSize_2);
		return update(viewPort, zoom, listener);
	}

	/**
	 * @param pViewPort the screen in pixels of the whole map at this zoom level (origin at its top left)
	 * @return true if the listener was told of a change
	 */
	public synchronized boolean update(Rect pViewPort, int pZoomLevel, Listener listener) {
		// On the first call zoomLevel is still -1, which no real zoom matches, so the first call
		// always goes on.
		if (pZoomLevel == zoomLevel && sameTileRange(pViewPort, lastViewPort)) {
			return false;
		}
		final ArrayList<MapTile> visible = tilesOnScreen(pViewPort, pZoomLevel);
		// A zoom change also covers the first call and the call after reset. Tiles of the old zoom
		// are never compared with new ones; they are all dropped.
		final boolean flush = pZoomLevel != zoomLevel;
		final ArrayList<MapTile> added = new ArrayList<MapTile>();
		final ArrayList<Boolean> retained = new ArrayList<Boolean>();
		// When flushing, retained stays empty and every visible tile counts as new.
		if (flush) {
			added.addAll(visible);
			tiles.clear();
		} else {
			// retained has one entry per tile in the order the listener was given them, so the
			// listener can match entries by position.
			for (MapTile tile : tiles) {
				retained.add(visible.contains(tile));
			}
			for (MapTile tile : visible) {
				if (!tiles.contains(tile)) {
					added.add(tile);
				}
			}
			// Removing the tiles that left view keeps the order of the rest. The new tiles are
			// then appended, so the list stays in reported order.
			tiles.retainAll(visible);
		}
		tiles.addAll(added);
		zoomLevel = pZoomLevel;
		lastViewPort.set(pViewPort);
		// A redraw that crossed a tile edge but gained or lost no tile makes no listener call.
		if (added.isEmpty() && !retained.contains(Boolean.FALSE) && !flush) {
			return false;
		}
		listener.onMapTilesChange(added, retained, flush);
		return true;
	}

	/**
	 * Forgets the tiles reported so far, so the next update reports every tile on screen anew.
	 */
	public synchronized void reset() {
		tiles.clear();
		zoomLevel = -1;
	}

	/**
	 * Compares the tile row and column of each edge. The division is done in double and floored so
	 * that negative pixels round down. For example, -1/256 floors to tile -1, whereas integer
	 * division would give 0 and match tile 0.
	 */
	private static boolean sameTileRange(Rect a, Rect b) {
		final int size = TileSystem.getTileSize();
		return Math.floor((double) a.left / size) == Math.floor((double) b.left / size)
				&& Math.floor((double) a.top / size) == Math.floor((double) b.top / size)
				&& Math.floor((double) a.right / size) == Math.floor((double) b.right / size)
				&& Math.floor((double) a.bottom / size) == Math.floor((double) b.bottom / size);
	}

	/**
	 * @return the tiles that the tile layer requests for this screen, each once
	 */
	public static ArrayList<MapTile> tilesOnScreen(Rect pViewPort, int pZoomLevel) {
		final ArrayList<MapTile> result = new ArrayList<MapTile>();
		// The loop runs with no canvas and draws nothing; handleTile only collects tiles. The
		// contains check keeps any tile handed over more than once to a single entry.
		new TileLooper() {
			@Override
			public void initialiseLoop(int pZoomLevel, int pTileSizePx) {
			}

			@Override
			public void handleTile(Canvas pCanvas, int pTileSizePx, MapTile pTile, int pX, int pY) {
				if (!result.contains(pTile)) {
					result.add(pTile);
				}
			}

			@Override
			public void finaliseLoop() {
			}
		}.loop(null, pZoomLevel, TileSystem.getTileSize(), pViewPort);
		return result;
	}
}
