/*
 * Wraps an osmdroid tile with the map type it is requested for. Zoom, x and y are copied from the
 * given tile into both the superclass and package-visible fields. getGeoRegion turns those indices
 * into the latitude and longitude box the tile covers.
 */
package com.welvavex.mobile.android.map;

import com.welvavex.mobile.geodetic.GeoRegion;

import android.graphics.Point;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;

/**
 * An osmdroid tile that also carries the map type it is requested for. Equality stays that of
 * {@link MapTile} (zoom, x, y), so it keys the same in osmdroid's request and cache maps.
 */
public class WelvavexMapTile extends MapTile {

	final int x;
	final int y;
	final int zoomLevel;
	private final WelvavexMapType type;

	public WelvavexMapTile(MapTile osmTile, WelvavexMapType type) {
		super(osmTile.getZoomLevel(), osmTile.getX(), osmTile.getY());
		this.x = osmTile.getX();
		this.y = osmTile.getY();
		this.zoomLevel = osmTile.getZoomLevel();
		this.type = type;
	}

	public WelvavexMapType getType() {
		return type;
	}

	/**
	 * @return the ground the tile covers, from its north-west to its south-east pixel corner
	 */
	public GeoRegion getGeoRegion() {
		// TileXYToPixelXY gives a tile's top-left pixel, and the top-left pixel of tile (x+1, y+1)
		// is this tile's south-east corner. With 256 px tiles, tile (3,5) spans pixels (768,1280)
		// to (1024,1536).
		Point nw = TileSystem.TileXYToPixelXY(x, y, null);
		Point se = TileSystem.TileXYToPixelXY(x + 1, y + 1, null);
		GeoPoint northWest = TileSystem.PixelXYToLatLong(nw.x, nw.y, zoomLevel, null);
		GeoPoint southEast = TileSystem.PixelXYToLatLong(se.x, se.y, zoomLevel, null);
		// The values are passed as north latitude, south latitude, east longitude and west
		// longitude. They are degrees taken from the E6 integers, so any precision finer than a
		// millionth of a degree is lost.
		return new GeoRegion(northWest.getLatitudeE6() / 1E6, southEast.getLatitudeE6() / 1E6,
				southEast.getLongitudeE6() / 1E6, northWest.getLongitudeE6() / 1E6);
	}
}
