/*
 * Holds one marker's fixed data: its position, title, reference number and icon. It also keeps a
 * link to the points file it belongs to, set after construction. The public constructor reads
 * these fields from a NameValueMarkerAttributes, and the protected one lets subclasses pass their
 * own values.
 */
package com.welvavex.mobile.android.map.overlays;

import android.graphics.drawable.Drawable;

import com.welvavex.util.platlib.NameValueMarkerAttributes;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

/**
 * One marker (a parcel or landowner point) of a points file: its position, title, reference in the
 * file and the icon it is drawn with.
 */
public class PlatMarker {

	private final double latitude;
	private final double longitude;
	private final String title;
	private final long referenceNum;
	private final Drawable icon;
	/**
	 * Null until setOwningPointsFile is called; the only field that can change after construction.
	 */
	private PreGeneratedPointsFile owningPointsFile;

	public PlatMarker(NameValueMarkerAttributes attrs, Drawable icon) {
		this(icon, attrs.markerRef, attrs.title, attrs.lat, attrs.lon);
	}

	protected PlatMarker(Drawable icon, long referenceNum, String title, double latitude, double longitude) {
		this.icon = icon;
		this.referenceNum = referenceNum;
		this.title = title;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public long getReferenceNum() {
		return referenceNum;
	}

	/**
	 * @return how many markers this one stands for
	 */
	public int getNumberOfMarkers() {
		// A plain marker stands for itself; MultiplePlatMarker returns its group size instead.
		return 1;
	}

	public void setOwningPointsFile(PreGeneratedPointsFile owningPointsFile) {
		this.owningPointsFile = owningPointsFile;
	}

	public PreGeneratedPointsFile getOwningPointsFile() {
		return owningPointsFile;
	}
}
