package com.welvavex.mobile.android.map.overlays;

import android.graphics.drawable.Drawable;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlay item that can carry the PointOfInterest it was built from; getPoi is null for the other
 * constructors.
 */
public class MapOverlayItemPOI extends OverlayItem{
	protected PointOfInterest poi;
	/** Marker shown instead of the normal one while the item can be dragged. */
	protected Drawable mDragMarker;
	private boolean dragEnabled;
	/** 0 none, 1 audio, 2 photo, 3 video. */
	private int mediaType;


	/**
	 * 
	 * @param aTitle
	 *            The Title for the POI
	 * @param aDescription
	 *            A description for the POI
	 * @param aGeoPoint
	 *            The location for the POI
	 */
	public MapOverlayItemPOI(String aTitle, String aDescription,
			GeoPoint aGeoPoint) {
		super(aTitle, aDescription, aGeoPoint);
	}

	/**
	 * 
	 * @param aUid
	 *            a unique identifier for this item
	 * @param aTitle
	 *            The Title for the POI
	 * @param aDescription
	 *            A description for the POI
	 * @param aGeoPoint
	 *            The location for the POI
	 */
	public MapOverlayItemPOI(String aUid, String aTitle, 
			String aDescription, GeoPoint aGeoPoint) {
		super(aUid, aTitle, aDescription, aGeoPoint);
	}

	/**
	 * 
	 * @param aTitle
	 *            The Title for the POI
	 * @param aGeoPoint
	 *            The location for the POI
	 */
	public MapOverlayItemPOI(String aTitle, 
			GeoPoint aGeoPoint, Drawable markerDrawable, Drawable dragMarkerDrawable) {
		super(aTitle, null, aGeoPoint);
		// Markers are set directly on the inherited fields, bypassing setMarker.
		mMarker = markerDrawable;
		mDragMarker = dragMarkerDrawable;
	}
	
	
	public MapOverlayItemPOI(PointOfInterest poi, Drawable markerDrawable, Drawable dragMarkerDrawable){
		// Title is empty; position is taken from the POI once, so later POI changes do not move
		// the item.
		super("",null,new GeoPoint(poi.getLatitude(),poi.getLongitude()));
		mMarker = markerDrawable;
		mDragMarker = dragMarkerDrawable;
		this.poi = poi;
	}
	
	public PointOfInterest getPoi() {
        return poi;
    }

	public void setDragEnable(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		if (dragEnabled && mDragMarker != null) {
			setState(mDragMarker, stateBitset);
			return mDragMarker;
		}
		return super.getMarker(stateBitset);
	}
	
	
	

}
