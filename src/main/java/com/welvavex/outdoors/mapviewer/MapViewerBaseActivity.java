package com.welvavex.outdoors.mapviewer;

import android.app.ActionBar;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Common base for map viewer screens; onCreate needs an action bar, so themes without one make
 * getActionBar return null and fail here.
 */
public abstract class MapViewerBaseActivity extends TrackingBaseActivity implements ServiceConnection
{
    protected MapViewerApplication getCabelasApplication()
    {
        return (MapViewerApplication) getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	    ActionBar ab=getActionBar();

	    ab.setDisplayHomeAsUpEnabled(false);
	    ab.setDisplayUseLogoEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Saves the trip before marking it as recording, so the stored id is the one assigned by
     * saveTrip.
     */
    public void createActiveTrip(int activity, String name, String summary) {
        // Only one trip can be open at a time, as when a trip is opened from its details.
        if (ConfigurationManager.currentlyRecordingTripId.get() != -1) {
            closeActiveTrip();
        }
        Activity defaultActivity = ActivityManager.getActivityById(activity);
        Trip currentTrip = new Trip(defaultActivity);
        currentTrip.setName( name );
        currentTrip.setSummary(summary);

        TripManager.getInstance().saveTrip(currentTrip);

        getOutdoorsApplication().setRecordingTrip(currentTrip);
        // Stores the id so other screens can tell a trip is recording; CreateTripFragment treats
        // -1 as none.
        ConfigurationManager.currentlyRecordingTripId.set(currentTrip.getId());

        createdTrip();
    }


    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Compares the masked size bucket, so any size at or above xlarge counts.
     */
    public static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isHoneycombTablet(Context context) {
        return isHoneycomb() && isXLargeScreen(context);
    }

    /**
     * Starts as true, so a Honeycomb xlarge device returns true without any size checks.
     */
    public boolean isTablet(){
        boolean result = true;

        if(!isHoneycombTablet(this.getApplicationContext())) {
            // 600 dips is the width Android uses to tell tablets from phones.
            //That is different from number of pixels.  Example, an xhdpi 7" tablet
            //is 1280 * 800 pixels but only about 560 dips by 850 dips.
            int smallestWidthInDips = 0;
            // smallestScreenWidthDp exists only from HONEYCOMB_MR2; on older versions the width stays 0
            // and the physical size test decides.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                smallestWidthInDips = this.getResources().getConfiguration().smallestScreenWidthDp;
            }
            // The smallest width is read, so rotating the device does not change the outcome.
            if(smallestWidthInDips > 600) //the device is too wide to be a phone so assumed to be a tablet
            {
                result = true;
            }
            else
            {
                //if it is under 600 dips in width it might be a 7" or 10" HDPI tablet.
                //Test the screen size.  If it is bigger than 6.5 inches it must be a tablet
                if(size == 0)
                {
                    size = computeScreenSize();
                }

                if(size >= 6.5)
                {
                    result = true;
                }
                else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Diagonal in inches from pixels over dpi, e.g. 1280/213 by 800/213 gives about 6.0 by 3.8, so
     * roughly 7.1 inches.
     */
    private double computeScreenSize(){
        double result = -1;
        try {
            //it is a 7 or 10 inch HDPI tablet or a phone
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels/dm.xdpi;
            float screenHeight = dm.heightPixels/dm.ydpi;
            result = Math.sqrt( Math.pow(screenWidth,2) +  Math.pow(screenHeight,2));
            Debug.debugWrite("computeScreenSize size="+result);
        }catch(Throwable t)
        {
            Debug.debugWrite("unable to computeScreenSize  device name="+ Application.getPlatformProvider().getDeviceName());
            t.printStackTrace();
        }

        return result;
    }


    private double size;

    /**
     * A device counts as having GPS when any reported system feature name contains "gps", in any
     * case.
     */
    protected boolean isGPSSupported(){
        boolean gpsSupport = false;

        FeatureInfo features[] = getPackageManager().getSystemAvailableFeatures();
        for(FeatureInfo f: features)
        {
            if( f.name != null && f.name.toLowerCase().contains("gps")) {
                gpsSupport = true;
            }
        }

        // Amazon devices other than the Kindle Fire are assumed to have GPS
        if( !gpsSupport && "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !"Kindle Fire".equalsIgnoreCase(android.os.Build.MODEL) )
        {
            gpsSupport = true;
        }

        return gpsSupport;
    }
}
