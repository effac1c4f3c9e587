/*
 * Callback telling a listener whether a save completed or failed.
 */
package com.welvavex.outdoors.gpsapp;

public interface TripSaveListener {

	public void saveComplete();
	public void saveFailed();
}
