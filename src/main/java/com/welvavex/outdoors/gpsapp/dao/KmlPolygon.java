/*
 * Holds one KML polygon as an outer ring plus any number of inner rings, each a list of geodetic
 * coordinates, and computes the outer ring's bounding region.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;

import java.util.ArrayList;

public class KmlPolygon {
	
	private ArrayList<GeodeticCoordinate> outerBoundary;
	/**
	 * One list per innerBoundaryIs, in document order; the parser always appends to the last one.
	 */
	private ArrayList<ArrayList<GeodeticCoordinate>> innerBoundaries;
	
	public KmlPolygon() {
		outerBoundary = new ArrayList<GeodeticCoordinate>();
		innerBoundaries = new ArrayList<ArrayList<GeodeticCoordinate>>();
	}

	public ArrayList<GeodeticCoordinate> getOuterBoundary() {
		return outerBoundary;
	}

	public void setOuterBoundary(ArrayList<GeodeticCoordinate> outerBoundary) {
		this.outerBoundary = outerBoundary;
	}

	public void addOuterBoundaryCoordinate(GeodeticCoordinate outerCoordinate) {
		outerBoundary.add(outerCoordinate);
	}
	
	public ArrayList<ArrayList<GeodeticCoordinate>> getInnerBoundaries() {
		return innerBoundaries;
	}

	public void addInnerBoundary(ArrayList<GeodeticCoordinate> innerBoundary) {
		innerBoundaries.add(innerBoundary);
	}
	
	public void addNewInnerBoundary() {
		innerBoundaries.add(new ArrayList<GeodeticCoordinate>());
	}
	
	/**
	 * Returns null when no inner boundary has been opened yet.
	 */
	public ArrayList<GeodeticCoordinate> getLastInnerBoundary() {
		int idx = innerBoundaries.size() - 1;
		return idx >= 0 ? innerBoundaries.get(idx) : null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(
				"KmlPolygon [outerCoordinates= " + outerBoundary + "]");
		for (ArrayList<GeodeticCoordinate> c : innerBoundaries) {
			builder.append("\n[innerCoordinates= " + c + "]");
		}
		return builder.toString();
	}
	
	/**
	 * Starts from a zero-size region at the first outer point and expands it by each following
	 * point. Inner rings are not consulted, and an empty outer ring returns null. A new GeoRegion
	 * is built on each call, so callers may change it.
	 */
	public GeoRegion getExtents() {
		GeoRegion extents = null;
		for (GeodeticCoordinate c : outerBoundary) {
			if (extents == null) {
				extents = new GeoRegion( c.getLatitude(), 
						c.getLatitude(), c.getLongitude(), c.getLongitude());
			} else {
				GeoRegion bounds = new GeoRegion( c.getLatitude(), 
						c.getLatitude(), c.getLongitude(), c.getLongitude());
				extents.expand(bounds);
			}
		}
		return extents;
	}

}
