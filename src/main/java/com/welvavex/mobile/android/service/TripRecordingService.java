package com.welvavex.mobile.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

/**
 * The service runs in background and listens to GPSPoints as long as the Track is being recorded.
 * The service stores the GPSPoints in the internal SQLLite Database it maintains.
 * The activity that start the service is responsible for retrieving all the GPS Points and clear the DB by
 * calling reacquireRecording() 
 * 
 *
 */
public class TripRecordingService extends Service implements LocationListener {
	/**
	 * Binder class
	 *
	 */
	    public class LocalBinder extends Binder {
	        public TripRecordingService getService() {
        		Debug.debugWrite("TRS:: getService()");
	            return TripRecordingService.this;
	        }
	    }
	    
	    private IBinder binder = new LocalBinder();
	    private GpsPointsDbAdapter db;
	    private LocationManager androidLocationManager;
	    /**
	     * Static so other code can see whether recording is active; cleared by stopServicing and
	     * onDestroy.
	     */
	    public static boolean isRecording = false;
	    
	    @Override
	    public IBinder onBind(Intent intent) {
	    	Debug.debugWrite("TRS onBind()");
	        return binder;
	    }
	    
	    @Override
	    public boolean onUnbind(Intent intent) {
	    	Debug.debugWrite("TRS onUnbind()");
	    	return super.onUnbind(intent);
	    }
	    
	    @Override
	    public boolean stopService(Intent name) {
	    	Debug.debugWrite("TRS stopService()");
	    	stopServicing();
	    	stopSelf();
	    	return super.stopService(name);
	    }

	    @Override
	    public void onRebind(Intent intent) {
	    	Debug.debugWrite("TRS onRebind()");
	    	super.onRebind(intent);
	    }
	    
	    @Override
	    public void onCreate() {
	    	super.onCreate();
	    	Debug.debugWrite("TRS oncreate () called");
	    	// this will typically be called if the system has killed the trs and it is being recreated
			//need to preserve the db till the act app is created till it gets the points
			//and could wipe out the old gps points
	    	showNotification();
	    	try	{
	    		// A null Application instance is taken to mean the process was killed and
	    		// restarted while recording, so recording resumes; otherwise stale points are
	    		// deleted.
	    		if (Application.getInstance() == null) {
	    			isRecording = true;
			    	Debug.debugWrite("TRS onCreate(): Is it restart.........YES");
	    		} else {
	    			isRecording = false;
				    Debug.debugWrite("TRS onCreate():Is it restart.........NO, NOT currently recording, do nothing");
	    		}
		    	if (isRecording) {
			    	//*do* restart the db persisting the gpspoints
			    	if (db != null && db.isOpen()) {
				    	try {
				    		db.close();
				    	} catch (Exception e) {
				    		
				    	}
			    	}
			    	db = new GpsPointsDbAdapter(this);
			    	 try {
	    	            db = db.open();
	    	        } catch (SQLException sqe) {
	    	        	sqe.printStackTrace();
	    	        }
			    	androidLocationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
					// Updates at most every 1000 ms and only after 1 m of movement.
					androidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		    	} else {
		    		/* Going down the non restart path, clean out the db */
			    	if (db == null) {
			    		db = new GpsPointsDbAdapter(this);	
			    	} else if (db.isOpen()) {
			    		try {
			    			db.close();
			    		} catch (Exception e) {
			    			
			    		}
			    	}
			        try {
				    	db = db.open();
		    	    	db.deleteAllGpsPoints();
	    	            db.close();
	    	        } catch (SQLException sqe) {
	    	        	sqe.printStackTrace();
	    	        }
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    /**
	     * Shows an ongoing notification while the position is being tracked
	     */
		private void showNotification() {
			
			OutdoorsApplication app = (OutdoorsApplication)getApplication();
			Context appContext = getApplicationContext();
			Intent resultIntent = new Intent(appContext, app.getMainActivityClass());
			resultIntent.setAction(Intent.ACTION_MAIN);
			resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens the main
			// activity.
			PendingIntent pi = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
			        .setSmallIcon(getApplicationInfo().icon)
			        .setContentTitle(getString(getApplicationInfo().labelRes))
			        .setContentText(getString(R.string.recording_track))
			        .setOngoing(true).setContentIntent(pi);
			
			
			  // Id 1 identifies this notification; stopForeground(true) removes it.
			  startForeground(1, builder.build()); 
		}
		
		private void removeNotification() {
			  stopForeground(true);
		}
	    /**
	     * We are reacquireing the recording means that the TrackRecorder is going into the background and the 
	     * Activity object is gone. So, destroy this service and return all points with a vector object.
	     * @return GpsPosition Vector
	     */
		public Vector<GpsPosition> reacquireRecording() {
			Vector<GpsPosition> allLocations = new Vector<GpsPosition>();
			Debug.debugWrite("reacquireRecording called");
			if (db != null) {
				// Points must be fetched before stopServicing, because it deletes them all.
				allLocations = db.fetchAllGpsPoints();
			} else {
				Debug.debugWrite("reacquireRecording oops db was null Why?");
			}
			stopServicing();
			Debug.debugWrite("reacquireRecording returing alllocation with size ="+(allLocations==null?"null":String.valueOf(allLocations.size())));
			return allLocations;		
		}
	    
		private void removeUpdates() {
			this.androidLocationManager.removeUpdates(this);
		}
		
		/**
	     * Stop tracking the Location changes methods that the service offers
	     */
	    private void stopServicing() {
	    	
			if ( androidLocationManager != null) {
				removeUpdates();
			}
	    	// Points are deleted only when the database is open; a closed database keeps its rows
	    	// until onDestroy.
	    	if (db != null && db.isOpen()) {
	    		try {
		            db.deleteAllGpsPoints();
		            db.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	        }
	        isRecording = false;	
	    }
	    
	    /**
	     * Destroy the database and clean out the points from db
	     */
	    @Override
	    public void onDestroy() {
	    	Debug.debugWrite("TRS:: onDestroy()");
			isRecording = false;
			removeNotification();
			//ripping any location updates being obtained from netwk or gsp
			if ( androidLocationManager != null) {
				removeUpdates();
			}
			try {
				// The database is reopened if needed so stored points are always deleted when the
				// service is destroyed.
				if (db == null) {
					db = new GpsPointsDbAdapter(this);
				}
				if (!db.isOpen()) {
			    	db = db.open();
				}
		    	db.deleteAllGpsPoints();
	        	Debug.debugWrite("TRS:: onDestroy.. calling db.close()");
				db.close();
		    } catch (SQLException sqe) {
	        	sqe.printStackTrace();
		    }	
			super.onDestroy();
	    }
	    
	    public void onStart() {
	    	Debug.debugWrite("TRS onStart()");
	    }

	    
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	Debug.debugWrite("TRS onStartCommand()");
	        // Asks the system to recreate the service after it is killed, which leads to the
	        // restart path in onCreate.
	        return START_STICKY;
	    }
	    
	    /**
	     * Android framework API, the method will tell us any location objects as they occur
	     */
		@Override
		public void onLocationChanged(Location location) {
			GpsFixData fix;
			// A missing location or accuracy worse than 64 m, including NaN, is stored as a copy
			// of BAD_FIX stamped with the current time.
			if (location == null || !(location.getAccuracy() <= 64.0)) {
				fix = GpsFixData.clone(GpsFixData.BAD_FIX);
				fix.setSystemTimestamp(System.currentTimeMillis());
			} else {			    	
			    fix = GpsFixData.create(
			    		location.getLatitude(), 
			    		location.getLongitude(),
				   		(int) location.getAltitude(),
						(int) (location.getAccuracy() * 1000.0),
				        0, // altitude quality
				        0, // activity degree
				        4, // fix type
				        location.getSpeed() * 3.6, // 3.6 m/s to kph
						(int) location.getBearing(),
						location.getTime(),// Assume that Android.location implementation verifies the quality of location
						GpsFixData.qualityFromAccuracy((int) (location.getAccuracy() * 1000.0)), 
						location.hasSpeed(), // has speed
						false,
						false,
						location.hasAccuracy(), // has accuracy
						location.hasBearing(), // has bearing
						System.currentTimeMillis() // system timestamp
					);
		    }
			// db is only opened on the restart path; if updates arrive with db null this throws,
			// and with db closed the point is dropped.
			db.createGpsPoint(fix);
			Debug.debugWrite("TRS onLocationChanged() saved gpsPoint=" + fix);
		}

		/**
		 * Android framework API, this method will tell us if the specified provider is disabled by the user. 
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
}
