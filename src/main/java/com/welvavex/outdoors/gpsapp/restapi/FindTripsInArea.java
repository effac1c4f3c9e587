/*
 * Supplies Search.FindTripsInArea parameters to TripSearch. These are the latitude and longitude
 * of a box's upper-left and bottom-right corners, plus a page size and offset taken from an
 * inclusive index range.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class FindTripsInArea extends TripSearch
{
	private GeodeticCoordinate upperLeft;
	private GeodeticCoordinate bottomRight;
	private int startIdx;
	private int endIdx;
	
	public FindTripsInArea(RestAPISuccessFailureListener successFailureListener, 
			GeodeticCoordinate upperLeft, GeodeticCoordinate bottomRight, int startIdx, int endIdx)
	{
		super(successFailureListener);
		this.upperLeft = upperLeft;
		this.bottomRight = bottomRight;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	}
	
	protected String getMethodName() {
		return "Search.FindTripsInArea";
	}

	protected Hashtable getParameters() {
		Hashtable h = new Hashtable();
		// Both corners must be non-null, because they are dereferenced here.
		h.put("ulLat", ""+upperLeft.getLatitude());
		h.put("ulLon", ""+upperLeft.getLongitude());
		h.put("brLat", ""+bottomRight.getLatitude());
		h.put("brLon", ""+bottomRight.getLongitude());
		// pageSize is endIdx - startIdx + 1, so indexes 0 to 9 give 10 results from offset 0.
		h.put("pageSize", ""+(endIdx-startIdx+1));
		h.put("offset", ""+startIdx);
		return h;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}
}
