/*
 * Orders PrivateMessage objects newest first by their int date.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.util.Comparator;

public class MessageDateComparator implements Comparator{

	public int compareTo(Object first, Object second) {
		final int differnce = ((PrivateMessage)first).getDate() - ((PrivateMessage)second).getDate();
		if (differnce == 0) {
			return 0;
		} else if (differnce > 0) {
			return -1;
		} else {
			return 1;
		}
	}

}
