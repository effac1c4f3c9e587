/*
 * Supplies Search.FindTripsNearPoint parameters to TripSearch: a point's latitude and longitude, a
 * search radius, and paging taken from an inclusive index range.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class FindTripsNearPoint extends TripSearch
{
	private GeodeticCoordinate location;
	private int startIdx;
	private int endIdx;
	
	public FindTripsNearPoint(RestAPISuccessFailureListener successFailureListener, GeodeticCoordinate location, int startIdx, int endIdx)
	{
		super(successFailureListener);
		this.location = location;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	}
	
	protected String getMethodName() {
		return "Search.FindTripsNearPoint";
	}

	protected Hashtable getParameters() {
		Hashtable h = new Hashtable();
		h.put("lat", ""+location.getLatitude());
		h.put("lon", ""+location.getLongitude());
		// The radius is read from configuration each time the parameters are built, so a setting
		// changed after construction still applies.
		h.put("radius", ""+ ConfigurationManager.searchRadius.get());
		// Indexes 10 to 19 give pageSize 10 and offset 10.
		h.put("pageSize", ""+(endIdx-startIdx+1));
		h.put("offset", ""+startIdx);
		return h;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}
}
