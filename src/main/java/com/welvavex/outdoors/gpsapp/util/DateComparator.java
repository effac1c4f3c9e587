/*
 * Orders Trip objects newest first by timestamp.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.util.Comparator;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class DateComparator implements Comparator{
	
	public int compareTo(Object first, Object second) {
		final long difference = ((Trip)first).getTimeStamp() - ((Trip)second).getTimeStamp();
		if (difference == 0L) {
			return 0;
		} else if (difference > 0L) {
			return -1;
		} else {
			return 1;
		}
	}
}
