/*
 * Builds the list of sport activities from parallel resource arrays, matched by index, and hands
 * it to ActivityManager.setActivities. Which kind of object is built depends on whether the
 * center-name array has entries. Each loop runs over the length of activityIdArray, so every array
 * it reads must have at least that many entries.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.content.res.TypedArray;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.Vector;

/**
 * Initializes the list of activities from resources
 *
 */
public class AndroidActivityManager {
	
	public static void init(Context mContext) {
		Vector<Activity> activities = new Vector<Activity>();
		int[] activityIdArray = mContext.getResources().getIntArray(
				R.array.activity_id);
		CharSequence[] activityNameArray = mContext.getResources()
				.getTextArray(R.array.activity_name);
		CharSequence[] activityCenterNameArray = mContext.getResources()
				.getTextArray(R.array.activity_center_name);
		CharSequence[] activityButtonNameArray = mContext.getResources()
				.getTextArray(R.array.activity_button_name);
		CharSequence[] activityTripListNameArray = mContext.getResources()
				.getTextArray(R.array.activity_trip_name);
		TypedArray activityIcon = mContext.getResources().obtainTypedArray(
				R.array.activity_icon);
		TypedArray activityUsesPace = mContext.getResources().obtainTypedArray(
				R.array.activity_uses_pace);
		
		// An empty center-name array means only ids and names are available, so plain Activity
		// objects are built; otherwise each entry becomes a GpsAppActivities with the extra names,
		// icon and pace flag.
		if (activityCenterNameArray.length == 0){
			// GPS library without activity data
			for (int i = 0; i < activityIdArray.length; i++) {
				// The third argument is the usesPace flag (compare the super call in
				// GpsAppActivities), so every activity built on this branch uses pace.
				Activity activity = new Activity(
					activityNameArray[i].toString(),
					activityIdArray[i], true);
				activities.addElement(activity);
			}
		} else {
			// GPSAPP
			for (int i = 0; i < activityIdArray.length; i++) {
				// A missing icon entry yields resource id 0, and a missing pace entry yields
				// false.
				GpsAppActivities activity = new GpsAppActivities(
						activityIdArray[i],
						activityNameArray[i].toString(),
						activityCenterNameArray[i].toString(),
						activityButtonNameArray[i].toString(),
						activityTripListNameArray[i].toString(),
						activityIcon.getResourceId(i, 0),
						activityUsesPace.getBoolean(i, false));
				activities.addElement(activity);
			}
		}
		// Both branches end here, so the shared list holds either only plain activities or only
		// GpsAppActivities, never a mix.
		ActivityManager.setActivities(activities);
	}
}
