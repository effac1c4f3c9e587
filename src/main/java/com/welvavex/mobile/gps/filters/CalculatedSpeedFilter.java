package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

import java.util.Vector;

/**
 * This filter modifies the speed of a fix. The speed is based on the change in
 * position over a period of time.
 * 
 */
public class CalculatedSpeedFilter implements GpsFixFilter
{
	private static int MAX_BUFFER_SIZE = 50;

	private Vector buffer;
	private long timeIntervalMin = 5 * 1000;
	private long timeIntervalMax = 7 * 1000;
	// number of initial fixes that are not added to the buffer
	private int pointsSkipped = 3;
	private boolean usesSystemTimeOnly = false;
	private boolean filterOnly;

	/**
	 * Creates a new CalculatedSpeedFilter.
	 * 
	 * @param filterOnly
	 *            If set to true, the filter will always try to calculate speed.
	 *            If set to false, the filter will only return a calculated
	 *            speed if there is no provided speed.
	 */
	public CalculatedSpeedFilter(boolean filterOnly)
	{
		this.filterOnly = filterOnly;

		if (ConfigurationManager.Filters.repeatedPointFilter.get())
		{
			// Widens the window so a base point up to 16 s old is accepted.
			timeIntervalMax = 16000;
		}

		reset();
	}

	public GpsFixData getFilteredFix(GpsFixData fix)
	{
		boolean skipDispatching = false;

		// set when the newest usable buffered point is older than the max
		// interval; the fix is then passed on unchanged
		boolean usesInputFix = false;

		// With filterOnly true, any provided speed is overwritten by the calculated one.
		if (!fix.hasSpeed() || fix.getSpeed() <= 0 || (filterOnly))
		{

			// find best value for speed of all the old values

			// compare current value with best value, and derive a speed

			GpsFixData bestFix = null;

			// iterate buffer from the end to beginning looking for first entry
			// that is the best speed basis

			long deltaTime = 0;
			double inHrs = 0;
			double speed = 0;

			for (int i = buffer.size() - 1; i >= 0; i--)
			{
				GpsFixData point = (GpsFixData) buffer.elementAt(i);
				if (!usesSystemTimeOnly)
				{
					deltaTime = fix.getTimestamp() - point.getTimestamp();
				}
				else
				{
					deltaTime = fix.getSystemTimestamp() - point.getSystemTimestamp();
				}

				// A buffered point between 5 and 7 s old is the speed basis; the scan runs newest
				// first, so the first match is the most recent such point.
				if (deltaTime >= timeIntervalMin && deltaTime <= timeIntervalMax)
				{
					bestFix = point;
					// convert to hours
					inHrs = deltaTime / 3600000.0;
					break;
				}
				else if (deltaTime > timeIntervalMax)
				{
					// Once points are too old, older ones will be older still, so the scan stops
					// and the fix passes through unchanged.
					usesInputFix = true;
					break;
				}
			}

			// remove old values that have been determined to be not useful

			if (bestFix != null)
			{
				if (!this.buffer.isEmpty())
				{
					Object currentItem = buffer.elementAt(0);
					while (currentItem != bestFix)
					{
						buffer.removeElement(currentItem);
						currentItem = buffer.elementAt(0);
					}
				}

				// need to make sure there was a change in time
				if (deltaTime != 0)
				{
					long deltaDistance = GeodeticUtil.getDistance(bestFix, fix);
					// convert to km
					double inKilometers = deltaDistance / 1000.0;
					// Distance over time gives km/h, e.g. 100 m over 6 s is 0.1 / 0.001667 = 60
					// km/h.
					speed = inKilometers / inHrs;

					if (speed < 0)
						speed = 0;
				}

				// Mutates the caller's fix rather than creating a new one.
				fix.setSpeed(speed);

			}
			else
			{
				if (!usesInputFix)
				{
					// Without a usable basis, callers get FIX_NOT_UPDATED instead of a fix lacking
					// speed.
					skipDispatching = true;
				}
			}
		}

		// The first three fixes after construction are never buffered; reset does not restore this
		// count.
		if (pointsSkipped != 0)
		{
			pointsSkipped--;
		}
		else
		{

			// remove the oldest point if exceeding the max. number of points
			while (buffer.size() >= MAX_BUFFER_SIZE)
			{
				buffer.removeElementAt(0);
			}
			// add the new point
			buffer.addElement(fix);
		}

		return (skipDispatching) ? GpsFixData.FIX_NOT_UPDATED : fix;
	}

	/**
	 * Clears any currently queued data.
	 */
	public void reset()
	{
		buffer = new Vector();
	}

}
