/*
 * Contract for showing a point of interest's media with an int resource id.
 */
package com.welvavex.mobile.android.media;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

public interface IMediaViewer {
	public void viewMedia(PointOfInterest poi, int resId);
}
