/*
 * Maps each screen role the shared application base asks for to one of this map viewer's
 * activities. The map activity serves as main, mobile maps, map and off-the-grid screen. The
 * splash activity serves as splash and launcher, and a preference activity serves settings.
 * Messages, map pack region selection, trip review, my trips and map overlay return null.
 */
package com.welvavex.outdoors.mapviewer;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexPreferenceActivity;

public class MapViewerApplication extends OutdoorsApplication
{
    @Override
    public Class getMainActivityClass()
    {
        return MapViewerMapActivity.class;
    }

	public Class getMainLauncherActivity()
	{
		return MapViewerSplashActivity.class;
	}

	@Override
	public Class getSplashActivityClass()
    {
        return MapViewerSplashActivity.class;
    }


    @Override
    public Class getMessageViewActivityClass()
    {
        return null;
    }

    @Override
    public Class getMapPackRegionSelectClass()
    {
        return null;
    }

    @Override
    public Class getTripReviewActivityClass()
    {
        return null;
    }

    @Override
    public Class getMyTripsActivityClass()
    {
        return null;
    }

    @Override
    public Class getMobileMapsActivityClass()
    {
        return MapViewerMapActivity.class;
    }


    @Override
    public Class getSettingsActivityClass()
    {
        return MapViewerPreferenceActivity.class;
    }

    @Override
    public Class getMapActivityClass()
    {
        return MapViewerMapActivity.class;
    }

    @Override
    public Class getOffTheGridActivityClass() {
        return MapViewerMapActivity.class;
    }

    @Override
    public Class getMapOverlayActivityClass() {
        return null;
    }

}
