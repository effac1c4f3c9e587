/*
 * Base fragment that gives subclasses typed access to the host activity and application, plus
 * empty callbacks for trip, tracking, waypoint, location and POI events that subclasses override.
 */
package com.welvavex.mobile.android.fragment;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.locations.UserLocation;

public class OutdoorsFragment extends WelvavexFragment
{
	/**
	 * Each accessor casts mActivity or its application, so the host must be of the cast type.
	 */
	protected OutdoorsApplication getOutdoorsApplication()
	{
		return (OutdoorsApplication)mActivity.getApplication();
	}
	
	protected ITripEditActivity getTripEditActivity()
	{
		return (ITripEditActivity)mActivity;
	}
	
	protected OutdoorsBaseActivity getOutdoorsActivity()
	{
		return (OutdoorsBaseActivity)mActivity;
	}
	
	protected UserLocation getCurrentWaypoint()
	{
		return ((OutdoorsBaseActivity)mActivity).getCurrentWaypoint();
	}

	/**
	 * These callbacks do nothing here, so a subclass that needs an event must override it.
	 */
	public void updatedTrip()
	{
	}

	public void updateViews()
	{
	}
	
	public void updatedWaypoint()
	{
	}

	public void createdTrip()
	{
	}

	public void onTrackingStarted()
	{
	}

	public void onTrackingPaused()
	{		
	}

	public void onTrackingStopped()
	{
	}
	
	public void locationChanged()
	{		
	}

	public void updatedPOIs()
	{		
	}
}
