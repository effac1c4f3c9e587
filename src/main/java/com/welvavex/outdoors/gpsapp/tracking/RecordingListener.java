package com.welvavex.outdoors.gpsapp.tracking;

/**
 * Callbacks from a recorder, used to refresh the UI as recording progresses.
 */
public interface RecordingListener {

	/**
	 * Called when there is an update to notify the listener of.
	 */
	void recordingUpdate();

	/**
	 * Called when a new position is received.
	 */
	void onNewPosition();

	/**
	 * Called when we've lost the GPS signal
	 * whilst running.
	 */
	void gpsLostUpdate();

	/**
	 * Called when GPS is found again when running.
	 */
	void gpsFoundUpdate();
	
	void lapUpdate();

}
