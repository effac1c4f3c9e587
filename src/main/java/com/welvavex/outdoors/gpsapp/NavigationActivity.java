/*
 * An Activity whose pace flag is always false.
 */
package com.welvavex.outdoors.gpsapp;

public class NavigationActivity extends Activity {


	public NavigationActivity(String name, String iconName, int id) {
		super(name, iconName, id, false);
	}
}
