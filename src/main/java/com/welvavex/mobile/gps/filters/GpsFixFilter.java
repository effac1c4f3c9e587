package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * This interface defines general GPS filter behavior, used when filtering
 * various aspects of incoming GPS information.
 * 
 */
public interface GpsFixFilter
{
	// Methods
	public abstract GpsFixData getFilteredFix(GpsFixData unfiltered);

	/**
	 * Clears per-stream state so the next fix is treated like a first one.
	 */
	public abstract void reset();
}
