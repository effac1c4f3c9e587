/*
 * Starts online trip searches by building one of three request objects: trips near a point, trips
 * matching text and filter ranges, or trips inside an area. Each method calls execute(true) on its
 * request, and the supplied listener receives the outcome. The class keeps no state, so its
 * methods can be called in any order. The declared exceptions reach the caller from the request's
 * construction or execution.
 */
package com.welvavex.outdoors.gpsapp.onlinesearch;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.restapi.FindTripsInArea;
import com.welvavex.outdoors.gpsapp.restapi.FindTripsNearPoint;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Helper class, which starts the online trip search requests.
 */
public class TripSearchManager {
	public void findTripsNearPoint(RestAPISuccessFailureListener successFailureListener, GeodeticCoordinate location, int firstRecord, int lastRecord)
	throws WelvavexNetworkException, IOException,
	GeneralSecurityException, InvalidCredentialsException,
	WelvavexException {
		// The record range is passed through unchanged, so a caller pages through results by
		// moving firstRecord and lastRecord.
		new FindTripsNearPoint(successFailureListener,location,firstRecord,
				lastRecord).execute(true);
	}
	
    public void findTrips(RestAPISuccessFailureListener successFailureListener, String searchString, Activity[] activities, String minDistance, String maxDistance, String minDuration, String maxDuration, String minDifficulty, String maxDifficulty, String maxDistanceFromMe, String currentLat, String currentLon, int currentRecord, int lastRecord)
		throws WelvavexNetworkException, IOException,
		GeneralSecurityException, InvalidCredentialsException,
		WelvavexException {
	    // Arguments are reordered here: currentRecord and lastRecord go before activities, unlike
	    // this method's own parameter order, so keep that order if either signature changes.
	    new FindTrips(successFailureListener,
				  searchString, //searchString
				  currentRecord, //firstRecord
				  lastRecord, //lastRecord
				  activities, //activities
				  minDistance,
				  maxDistance,
				  minDuration,
				  maxDuration,
				  minDifficulty,
				  maxDifficulty,
				  maxDistanceFromMe,
				  currentLat,
				  currentLon).execute(true);
	}
	
	public void findTripsInArea(RestAPISuccessFailureListener successFailureListener, GeodeticCoordinate topLeftLatLong,
			GeodeticCoordinate botRightLatLong, int firstRecord, 
			int lastRecord) 
	throws WelvavexNetworkException, IOException, 
	GeneralSecurityException, InvalidCredentialsException,
	WelvavexException {
		// The area is the rectangle given by its top-left and bottom-right corners, and the record
		// range selects the results page.
		new FindTripsInArea(successFailureListener,
				topLeftLatLong, botRightLatLong, 
				firstRecord, lastRecord).execute(true);
	}
}
