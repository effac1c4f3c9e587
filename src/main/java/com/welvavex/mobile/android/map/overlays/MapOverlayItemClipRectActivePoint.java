package com.welvavex.mobile.android.map.overlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOverlayItemClipRectActivePoint extends OverlayItem {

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
	
}
