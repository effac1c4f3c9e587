/*
 * Builds the trip statistic fields from three parallel resource arrays (id, name, short name) and
 * hands them to TripFieldManager.setFields.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;

import java.util.Vector;

/**
 * Initialize the stats values from resources
 *
 */
public class AndroidTripFieldManager {
	public static void init(Context mContext) {
		Vector<TripField> tripFields = new Vector<TripField>();
		int[] tripFieldIdArray = mContext.getResources().getIntArray(
				R.array.tripview_stats_id);
		CharSequence[] tripFieldNameArray = mContext.getResources()
				.getTextArray(R.array.tripview_stats);
		CharSequence[] tripFieldShortNameArray = mContext.getResources()
				.getTextArray(R.array.tripview_stats_short);
		// Index 0 is skipped, and the loop bound comes from the name array. For example, 5 names
		// give fields for indexes 1 to 4, so the id and short-name arrays need at least 5 entries.
		for (int i=1; i<tripFieldNameArray.length; i++) {
			TripField tripField = new TripField(tripFieldIdArray[i],
					tripFieldNameArray[i].toString(),
					tripFieldShortNameArray[i].toString());
			tripFields.addElement(tripField);
		}
		TripFieldManager.setFields(tripFields);
	}
}
