/*
 * Drops fixes whose altitude jumps faster than the elapsed time allows and returns FIX_NOT_UPDATED
 * in their place. The last accepted altitude and timestamp form the baseline. After MAX_BAD
 * rejections in a row, each further rejected fix becomes the new baseline, so a real level change
 * is accepted on the next fix.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class ElevationSpikeFilter implements GpsFixFilter
{
	private float lastAlt;
	private long lastTimeStamp;

	private boolean initilized;

	private int badAltCount;

	private static final int MAX_BAD = 3;

	public ElevationSpikeFilter()
	{
		reset();
	}

	public GpsFixData getFilteredFix(GpsFixData unfiltered)
	{
		if (!initilized)
		{
			lastAlt = unfiltered.getAltitude();
			lastTimeStamp = unfiltered.getTimestamp();
			initilized = true;
		}
		else
		{
			float changeInAlt = Math.abs(unfiltered.getAltitude() - lastAlt);
			long changeInTimeStamp = unfiltered.getTimestamp() - lastTimeStamp;

			// The allowed change is 135 per second of fix time, computed in long arithmetic: a
			// 2000 ms gap allows 270 and a 500 ms gap allows 67.
			if (changeInAlt > (135 * changeInTimeStamp / 1000))
			{
				if (badAltCount < MAX_BAD)
				{
					badAltCount++;
				}
				else
				{
					// if MAX_BAD bad reading for altitude occur, then
					// set our "last alt" to avoid continuous bad elevations
					lastAlt = unfiltered.getAltitude();
					lastTimeStamp = unfiltered.getTimestamp();
				}

				// don't update report
				unfiltered = GpsFixData.FIX_NOT_UPDATED;
			}
			else
			{
				lastAlt = unfiltered.getAltitude();
				lastTimeStamp = unfiltered.getTimestamp();
				if (badAltCount != 0)
				{
					badAltCount = 0;
				}
			}
		}

		return unfiltered;
	}

	public void reset()
	{
		initilized = false;
		badAltCount = 0;
	}

}
