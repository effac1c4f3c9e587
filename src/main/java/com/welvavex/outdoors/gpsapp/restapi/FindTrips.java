/*
 * Supplies Search.FindTrips parameters to TripSearch for a text search over trips. Results can be
 * filtered by activities, trip distance, duration, difficulty and distance from a given position,
 * and are paged by an inclusive index range. Request handling and result parsing come from
 * TripSearch; this class only gives the method name, the parameter table and the accept format.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;

import java.util.Hashtable;

public class FindTrips extends TripSearch
{
	private String query;
	private int startIdx;
	private int endIdx;
	private Activity[] activities;
	private String minDistance;
	private String maxDistance;
	private String minDuration;
	private String maxDuration;
	private String minDifficulty;
	private String maxDifficulty;
	private String maxDistanceFromMe;
	private String currentLat;
	private String currentLon;
	
	public FindTrips(RestAPISuccessFailureListener successFailureListener, 
			String query, int startIdx, int endIdx, Activity[] activities, 
			String minDistance, String maxDistance,
			String minDuration, String maxDuration, 
			String minDifficulty, String maxDifficulty,
			String maxDistanceFromMe, String currentLat, String currentLon)
	{
		super(successFailureListener);
		this.query = query;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
		this.activities = activities;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.minDuration = minDuration;
		this.maxDuration = maxDuration;
		this.minDifficulty = minDifficulty;
		this.maxDifficulty = maxDifficulty;
		this.maxDistanceFromMe = maxDistanceFromMe;
		this.currentLat = currentLat;
		this.currentLon = currentLon;
	}
	
	protected String getMethodName() {
		return "Search.FindTrips";
	}

	protected Hashtable getParameters() {
		Hashtable h = new Hashtable();
		// query must be non-null, because Hashtable rejects null values.
		h.put("query", query);
		// The inclusive range becomes a page size and an offset. For example, startIdx 20 and
		// endIdx 39 give pageSize 20 and offset 20, and equal indexes give a page of one.
		h.put("pageSize", ""+(endIdx-startIdx+1));
		h.put("offset", ""+startIdx);
		// Activity ids are joined with commas in array order, so ids 3 and 7 give "3,7". A null or
		// empty array leaves the parameter out.
		if (activities != null && activities.length > 0) {
			String actvts = "";
			for (int i = 0; i < activities.length; i++) {
				if (i != 0) actvts += ",";
				actvts += activities[i].getId();
			}
			h.put("activities", actvts);
		}
		// The two trip-distance filters and maxDistanceFromMe are dropped when null or empty.
		// Duration, difficulty and coordinate values are dropped only when null, so an empty
		// string for those is sent as it is.
		if (minDistance != null && minDistance.length() != 0) h.put("minDistanceOfTrip", minDistance);
		if (maxDistance != null && maxDistance.length() != 0) h.put("maxDistanceOfTrip", maxDistance);
		if (minDuration != null) h.put("minDurationOfTrip", minDuration);
		if (maxDuration != null) h.put("maxDurationOfTrip", maxDuration);
		if (minDifficulty != null) h.put("minDifficultyOfTrip", minDifficulty);
		if (maxDifficulty != null) h.put("maxDifficultyOfTrip", maxDifficulty);
		if (maxDistanceFromMe != null && maxDistanceFromMe.length() != 0) h.put("maxDistanceFromMe", maxDistanceFromMe);
		if (currentLat != null) h.put("currentLatitude", currentLat);
		if (currentLon != null) h.put("currentLongitude", currentLon);

		return h;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}
}
