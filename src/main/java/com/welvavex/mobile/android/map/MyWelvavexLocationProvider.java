/*
 * Adapts the app's location manager to osmdroid's my-location interface. Starting registers this
 * object as a listener and retains location track mode. Each valid fix is converted to an Android
 * Location, cached, and passed to the consumer. Stopping releases track mode and unregisters.
 */
package com.welvavex.mobile.android.map;

import android.location.Location;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class MyWelvavexLocationProvider implements IMyLocationProvider,LocationListener
{
    private IMyLocationConsumer myLocationConsumer;
    private AndroidLocationManager locationManager;
    private Location lastKnownLocation;

    @Override
    public boolean startLocationProvider( IMyLocationConsumer myLocationConsumer )
    {
        this.myLocationConsumer = myLocationConsumer;
        this.locationManager = WelvavexBaseApplication.getLocationManager();
        boolean isSuccess = false;
        
        // Without a manager, nothing is registered and start returns false.
        if (this.locationManager != null) {
        	if (myLocationConsumer != null) {
        		LocationManager.addListener(this);
        	}
        	// Track mode is retained even when the consumer is null, so each successful start
        	// needs a matching stopLocationProvider.
        	this.locationManager.retainLocationTrackMode(this);
        	isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void stopLocationProvider()
    {
        if( this.locationManager != null )
        {
        	this.locationManager.releaseLocationTrackMode(this);
            this.locationManager = null;
        }
        // Listener removal and clearing the consumer run even when no manager was held.
        LocationManager.removeListener(this);
        this.myLocationConsumer = null;
    }

    @Override
    public Location getLastKnownLocation()
    {
        return this.lastKnownLocation;
    }

    @Override
    public void gpsStatusChange( int gpsStatus , long waitingUntil )
    {

    }

    @Override
    public void positionChanged( GpsFixData position )
    {
    	
        // Null and BAD_FIX positions are skipped, so lastKnownLocation keeps the previous good
        // fix.
        if( position != null && position != GpsFixData.BAD_FIX )
        {
            this.lastKnownLocation = AndroidLocationManager.gpsFixData2AndroidLocation(position);
            // The consumer may be null after stop; the fix is still cached for
            // getLastKnownLocation.
            if (this.myLocationConsumer != null) {
            	this.myLocationConsumer.onLocationChanged(this.lastKnownLocation, this);
            }
        }
    }
}
