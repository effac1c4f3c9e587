/*
 * Walks the polygons array in order and returns every element of each polygon's tiles()
 * enumeration, skipping polygons with none. One element is always fetched ahead, so
 * hasMoreElements only checks it.
 */
package com.welvavex.mobile.geodetic;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class TileEnumeration implements Enumeration{
	
	private TilePolygon[] polygons;
	private int zoomIndex;
	private Enumeration polygonTileEnumeration;
	private Object next;
	
	public TileEnumeration(TilePolygon[] polygons) {
		this.polygons = polygons;
		this.zoomIndex = 0;
		polygonTileEnumeration = null;
		next = getNext();
	}

	public boolean hasMoreElements() {
		return next != null;
	}

	public Object nextElement() {
		if (next == null)
			throw new NoSuchElementException();
		Object current = next;
		next = getNext();
		return current;
	}
	
	private Object getNext() {
		// Null signals the end, so a null tile from any polygon also ends the enumeration.
		while (polygonTileEnumeration == null || !polygonTileEnumeration.hasMoreElements()){
			if (zoomIndex >= polygons.length)
				return null;
			polygonTileEnumeration = polygons[zoomIndex++].tiles();
		}			
		return polygonTileEnumeration.nextElement();
	}
}
