/*
 * Holds the items found for one map tile, together with a flag the caller sets once they are
 * loaded. Every method that touches the list or the flag takes the instance lock. getItems hands
 * back a fresh list, so the caller can walk it while another thread adds or clears items.
 */
package com.welvavex.mobile.android.map;

import java.util.ArrayList;
import java.util.Collection;

import org.osmdroid.tileprovider.MapTile;

/**
 * The overlay items that belong to one map tile, loaded lazily: loader threads add items while the
 * UI thread reads them, so every access is synchronized and {@link #getItems()} returns a copy.
 * Equality is identity, so a list can tell whether this very bucket is still in it.
 */
public class TileItems<T> {

	private final MapTile mapTile;
	private final ArrayList<T> items = new ArrayList<T>();
	/**
	 * Changed only through setInflated. Clearing the items leaves it as it was, so callers keep
	 * the two in step.
	 */
	private boolean inflated;

	public TileItems(MapTile mapTile) {
		this.mapTile = mapTile;
	}

	public MapTile getMapTile() {
		return mapTile;
	}

	public synchronized boolean isInflated() {
		return inflated;
	}

	public synchronized void setInflated(boolean inflated) {
		this.inflated = inflated;
	}

	public synchronized void addAllItems(Collection<? extends T> newItems) {
		items.addAll(newItems);
	}

	public synchronized ArrayList<T> getItems() {
		return new ArrayList<T>(items);
	}

	public synchronized void clearItems() {
		items.clear();
	}
}
