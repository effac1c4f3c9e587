package com.welvavex.mobile.android.map.overlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOverlayItemClipRectActivePoint extends OverlayItem {

	/** Turn of the marker with the rectangle, in radians. */
	private float angle;

	/**
	 * 
	 * @param aTitle
	 *            The Title for the POI
	 * @param aGeoPoint
	 *            The location for the POI
	 */
	public MapOverlayItemClipRectActivePoint(String aTitle,
			GeoPoint aGeoPoint) {
		// Title only; no description.
		super(aTitle, null, aGeoPoint);
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * Moves the item to the given position (the item's own point takes its coordinates).
	 */
	public void moveTo(GeoPoint position) {
		getPoint().setCoordsE6(position.getLatitudeE6(), position.getLongitudeE6());
	}
	
}
