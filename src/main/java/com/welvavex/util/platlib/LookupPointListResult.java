/*
 * Result of a native quad-key lookup in a points file.
 */
package com.welvavex.util.platlib;

public class LookupPointListResult {
	
	public int level;
	public long firstMarkerReference;
	public int numberOfMarkers;
	public long nextZoomLevelReference;

}
