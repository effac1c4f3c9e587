/*
 * An Activity that also carries center, button and trip-list display names and an icon resource
 * id. AndroidActivityManager fills these from resources, and they are read back through getters.
 * Name, id and the pace flag are passed on to Activity.
 */
package com.welvavex.outdoors.gpsapp.android;

import com.welvavex.outdoors.gpsapp.Activity;

public class GpsAppActivities extends Activity {

	private String activityCenterName;
	private String activityButtonName;
	private String activityTripListName;
	/**
	 * 0 when the icon resource array had no resource at this position.
	 */
	private int imageResourceId;

	/**
	 * The id comes first here, while the Activity constructor takes the name first.
	 */
	public GpsAppActivities(int id, String name, String centerName,
			String buttonName, String tripListName, int imageResourceId, boolean usesPace) {
		super(name, id, usesPace);
		activityCenterName = centerName;
		activityButtonName = buttonName;
		activityTripListName = tripListName;
		this.imageResourceId = imageResourceId;
	}

	public String getActivityCenterName() {
		return activityCenterName;
	}

	public String getActivityButtonName() {
		return activityButtonName;
	}

	public String getActivityTripListName() {
		return activityTripListName;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}
}
