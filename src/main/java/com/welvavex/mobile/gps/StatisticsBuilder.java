package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.filters.OutOfBoundGpsDataFilter;

/**
 * Location listener that builds travel statistics (distance, time, average and
 * maximum speed) from every new GPS fix.
 * 
 */
public class StatisticsBuilder implements LocationListener
{
	long lastTimestamp;
	double averageSpeed;
	double maxSpeed;
	long travelDistance;
	long travelTime;
	GpsFixData lastDistancePosition = null;
	int lastValidDirection;

	public StatisticsBuilder()
	{
		resetStatistics();
	}

	public void resetStatistics()
	{
		lastTimestamp = -1;
		averageSpeed = 0;
		maxSpeed = 0;
		travelDistance = 0;
		travelTime = 0;
		lastDistancePosition = null;
	}

	public double getAverageSpeed()
	{
		return averageSpeed;
	}

	public double getMaxSpeed()
	{
		return maxSpeed;
	}

	public long getTravelDistance()
	{
		return travelDistance;
	}

	public long getTravelTime()
	{
		return travelTime;
	}

	/**
	 * Distance is only accumulated in steps over 10 m, so slow jitter around one spot adds
	 * nothing.
	 */
	public void positionChanged(GpsFixData location)
	{
		if (location != GpsFixData.BAD_FIX)
		{

			// check to see if we have moved more than 10 meters, if so then update travelDistance:
			// if we have no lastDistance position at this point, we will initialize it:
			if (lastDistancePosition != null)
			{
				if (GeodeticUtil.getDistance(lastDistancePosition, location) > 10)
				{
					// The anchor moves only when a step is counted, so many small moves add up
					// once they pass 10 m from it.
					travelDistance += GeodeticUtil.getDistance(location, lastDistancePosition);
					lastDistancePosition = location;
				}
			}
			if (lastDistancePosition == null)
				lastDistancePosition = location;

			if (location.getSpeed() != 0)
			{ // zero-speed fixes do not count toward travel time

				// get the timestamp difference in milliseconds
				long duration = 0;

				if (lastTimestamp != -1)
				{
					// Duration uses wall-clock arrival time, not the fix timestamp, so delayed
					// delivery inflates travel time.
					duration = System.currentTimeMillis() - lastTimestamp;
				}

				// if the speed is higher than maxSpeed but still within bounds, update it:
				if (location.getSpeed() > maxSpeed
						&& location.getSpeed() < OutOfBoundGpsDataFilter.MAX_SPEED)
				{
					maxSpeed = location.getSpeed();
				}

				// if travelDistance and travelTime are both > 0, then we can calculate average speed from distance traveled.
				if (travelDistance > 0 && travelTime > 0)
				{
					// meters per millisecond times 3600 gives km/h
					double tempAvg = ((double) travelDistance / travelTime * 3600);

					// make sure that avg speed is not > max speed
					if (tempAvg <= maxSpeed)
					{

						averageSpeed = tempAvg;

					}
				}

				// add the duration to total traveltime:
				travelTime += duration;
			}

			// since we are done using the previous timestamp we can update it:
			lastTimestamp = System.currentTimeMillis();

		}

	}

	public void rawPositionChanged(GpsFixData cmsLocation)
	{

	}

	public void gpsStatusChange(int newStatus, long waitInMilliseconds)
	{
	}
}
