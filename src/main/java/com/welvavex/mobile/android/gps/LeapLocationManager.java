/*
 * Wraps a bound Android remote location service as one of the app's location managers, turning its
 * location objects into GpsFixData fixes and Android Location objects. Binding runs through the
 * inner ServiceConnection: ensureServiceBound asks Android to bind, then onServiceConnected stores
 * the binder and registers the app to get an RSA-encrypted handle. That handle is decrypted with a
 * key read from the app assets and passed to the later service calls. Location, satellite and
 * device-status callbacks arrive on stub listeners and feed positionChanged, the static satellite
 * count, and the ready or unavailable notifications. If the first bind fails, start schedules a
 * retry timer; stop cancels it and unbinds.
 */
package com.welvavex.mobile.android.gps;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.android.trimbleleap.framework.DeviceStatus;
import com.welvavex.android.trimbleleap.framework.IDeviceStatusChangeListener;
import com.welvavex.android.trimbleleap.framework.ILocationListener;
import com.welvavex.android.trimbleleap.framework.ISatelliteListener;
import com.welvavex.android.trimbleleap.framework.IWelvavexLeapService;
import com.welvavex.android.trimbleleap.framework.LocationObject;
import com.welvavex.android.trimbleleap.framework.SatelliteInfoArray;
import com.welvavex.android.trimbleleap.framework.UTCTime;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.gps.GpsFixData;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * Reuses the parent's track modes, tracking flag, single-update flag and positionChanged pipeline.
 * Positions from the remote service enter through the private onLocationChanged(LocationObject)
 * overload rather than the LocationListener callback.
 */
public class LeapLocationManager extends AndroidLocationManager implements LocationListener {

	/**
	 * Provider string stamped on both the converted Location objects and the GpsFixData fixes, so
	 * consumers can tell these fixes apart from other providers.
	 */
	private static final String PROVIDER_NAME = "Welvavex_Leap";
	
	/**
	 * One minute (60 * 1000 ms), used both as the binding retry period and as the interval passed
	 * to requestSatelliteInfo.
	 */
	private static final long SAT_INFO_REQUEST_INTERVAL = 60 * 1000;
	
	/**
	 * Static, so it is shared by every instance. The satellite callback writes it on a binder
	 * thread, and each new fix reads it; it stays 0 until the first satellite report arrives.
	 */
	private static int satellitesCount = 0;
	
	private static final String DEBUG_TAG = "LeapLocationManager";
	
	/**
	 * One connection object lives as long as this manager; its atomic flags keep bind and unbind
	 * calls from overlapping.
	 */
	private WelvavexLeapAPIServiceConnection leapAPIServiceConnection = new WelvavexLeapAPIServiceConnection();
	
	private Application application;
	/**
	 * Non-null only while a retry timer is scheduled; setting it back to null is what lets a later
	 * start schedule a new timer.
	 */
	private Timer statusSyncTimer;
	
    /**
     * Class to be instantiated
     * 
     * @param application
     *            Android application
     */
	public LeapLocationManager(Application application) {
		// The Application is kept because binding and unbinding need a ContextWrapper; the
		// application context is cached for broadcasts, toasts and asset reads.
		this.application = application;
		this.appContext = application.getApplicationContext();
	}

	/**
	 * Returns true as soon as bindService accepts the request, even before the binder is
	 * delivered, so true does not yet mean isAvailable(). On false, binding is retried once a
	 * minute.
	 */
	public boolean start() {
        boolean serviceBound = leapAPIServiceConnection.ensureServiceBound(application);
        if (!serviceBound) {
            startPeriodicLeapServiceBindingAttempt();
        }
		return serviceBound;
	}
	
	public void stop() {
		// Cancels the timer before unbinding so that no later scheduled tick binds the service
		// again.
		stopPeriodicLeapServiceBindingAttempt();
		leapAPIServiceConnection.unbindService(application);
	}

    /**
     * Does nothing if a timer already exists. The Timer is a daemon, and a delay of 0 makes the
     * first check run at once. The task cancels its own timer once the bound flag is set, whether
     * by this retry or by another caller.
     */
    public void startPeriodicLeapServiceBindingAttempt() {
        Log.i(DEBUG_TAG, "startPeriodicLeapServiceBindingAttempt");
        if (this.statusSyncTimer == null) {
            this.statusSyncTimer = new Timer(true);
            this.statusSyncTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Log.i(DEBUG_TAG, "Checking leap service bound status...");
                        if (!leapAPIServiceConnection.isBoundToLeapService()) {
                            Log.i(DEBUG_TAG, "Retry binding leap service...");
                            if (leapAPIServiceConnection.ensureServiceBound(application)) {
                                Log.i(DEBUG_TAG, "Leap service binding retry was successful!");
                                stopPeriodicLeapServiceBindingAttempt();
                            }
                        } else {
                            Log.i(DEBUG_TAG, "Leap service already bound. Retry stops!");
                            stopPeriodicLeapServiceBindingAttempt();
                        }
                    }
                },
                0, SAT_INFO_REQUEST_INTERVAL
            );
        }
    }
    
    private void stopPeriodicLeapServiceBindingAttempt() {
        if (this.statusSyncTimer != null) {
            this.statusSyncTimer.cancel();
            this.statusSyncTimer = null;
        }
    }
    
    /**
     * Informs the Location Manager that the Leap Service is not available.
     * <p>
     * Basically switch to Default Location Manager.
     */
    protected void notifyListenersOfLeapUnavailable() {
        // onUnavailable returns true only when the active location manager actually changed, so
        // repeated disconnect reports send the broadcast and toast just once.
        boolean activeLMSwitched = onUnavailable();
        if (activeLMSwitched) {
            runOnLooperEnabledThread(new Runnable() {
                @Override
                public void run() {
                    // Short delay before broadcasting this event
                    try {
                        // Waits 1000/5 = 200 ms. If the caller already has a Looper, this sleep
                        // runs on the caller's thread.
                        Thread.sleep(1000/5);
                    } catch (InterruptedException ex) {}
                    
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                            new Intent("BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_UNAVAILABLE"));
                    // The Toast needs a Looper thread, which is why the whole block goes through
                    // runOnLooperEnabledThread.
                    Toast.makeText(appContext, R.string.default_location_manager_in_use, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    
    /**
     * Informs the LM that Leap Service became ready
     * <p>
     * Basically switch from defaultLM to Leap LM to take advantage of Leap Service features.
     */
    protected void notifyListenersOfLeapReady() {
        // Unlike the unavailable path, the ready broadcast is sent on every call; only the toast
        // depends on the switch.
        boolean activeLMSwitched = onAvailable(true);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                new Intent("BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_READY"));
        if (activeLMSwitched) {
            runOnLooperEnabledThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.leap_location_manager_in_use, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
	
	@Override
	public void init() {
		// Only sets up the track modes; the service is bound by start or setTrackMode.
		initTrackModes();
	}

	@Override
	public String getName() {
		return "Leap Location Manager";
	}
	
	/**
	 * Checks if this location manager is in a state where we can operate, eg,
	 * is the device connected, or does this location manager support older devices?
	 * <p>
	 * Childs should override this method. Can be used instead of
	 * isXXXAvailable() methods
	 * 
	 * @return true if this LM is ready to use
	 */
	@Override
	protected boolean isAvailable() {
	    // True only when the bind was accepted, the binder has arrived and the device reports
	    // connected; the last check is a remote call each time.
	    return leapAPIServiceConnection.isReady(); 
	}
	
	@Override
	public boolean isGPSProviderEnabled() {
		return leapAPIServiceConnection.isReady();
	}

	@Override
	public boolean isGPSProviderAvailableOnDevice() {
		return leapAPIServiceConnection.isReady();
	}
	
	@Override
	public boolean isLocationEnabled() {
		return leapAPIServiceConnection.isReady();
	}
	
	@Override
	public GpsFixData getFastFixPosition() {
		// Both fast and last-known positions come from the parent's last good fix, which is fed
		// through positionChanged; the service is not queried.
		return super.getLastGoodPosition();
	}

	@Override
	public GpsFixData getLastKnownPosition() {
		return super.getLastGoodPosition();
	}

	@Override
	protected void setTrackMode(int newTrackMode) {
		// Acts only on a change. Modes 0 and 2 turn tracking off, 1 and 3 turn it on. Mode 2
		// clears the single-update flag and returns before any update request. For example, going
		// to mode 1 enables tracking and requests updates every trackIntervals[1] with a minimum
		// distance of 0.
		if (trackMode!=newTrackMode) {
			trackMode = newTrackMode;
			Log.i(DEBUG_TAG, "Current trackMode: " + trackMode);
			switch (trackMode) {
			case 0:
				super.setTracking(false);
				break;
			case 1:
				super.setTracking(true);
				break;
			case 2:
				super.setTracking(false);
				singleUpdateRequested.set(false);
				return;
			case 3:
				super.setTracking(true);
				break;
			}
			// May start a bind. It can return true while the binder is still pending, in which
			// case requestLocationUpdates does nothing.
			if (leapAPIServiceConnection.ensureServiceBound(application)) {
			    try {
			        // The array index is evaluated inside the try block, so a mode outside
			        // trackIntervals is logged here rather than thrown.
			        leapAPIServiceConnection.requestLocationUpdates(trackIntervals[trackMode], 0);
			    } catch (Exception e) {
			        Log.w(DEBUG_TAG, "Error requesting location updates", e);
			    }
			}
		}
	}
	
	public static int getCurrentSatCount() {
		return satellitesCount;
	}
	
	/**
	 * Called on a binder thread from the stub listener. Heading is the compass azimuth truncated
	 * to int, or 0 when no orientation source is set.
	 */
	private void onLocationChanged(LocationObject locObj) {
		GpsFixData fix = leapLocationObject2GpsFixData(locObj);
		int heading = 0;
		if (getOrientation() != null) {
			heading = (int) getOrientation().getCompassAzimuth();
		}
		fix.setHeading(heading);
		fix.setSatCount(satellitesCount);
		/* Send the fix to be processed by the position provider layer... */
		super.positionChanged(fix, 1, false);
		
		// A pending single-shot request gets one broadcast carrying the Android Location and the
		// fix type. The service is then switched to its most power-saving mode, and the flag is
		// cleared so later fixes do not broadcast again.
		if (singleUpdateRequested.get()) {
		    Intent intent = new Intent("BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE");
            intent.putExtra("BROADCAST_EXTRA_SINGLE_SHOT_LOCATION", leapLocationObject2AndroidLocation(locObj));
            intent.putExtra("BROADCAST_EXTRA_SINGLE_SHOT_MODE", locObj.getFixType());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            trySwitchingToMostPowerSavingMode(true);
            singleUpdateRequested.set(false);
		}
		
		// Tries the power-saving switch on a separate thread at most about once a minute. The
		// timestamp is written only after the attempt returns, so fixes that arrive while it is
		// running can start more threads.
		if (System.currentTimeMillis() - lastPowerSavingSwitchAttemptTime > 60 * 1000) {
		    new Thread() {
		        @Override
		        public void run() {
		            // Trying to put leap on power saving mode...
		            trySwitchingToMostPowerSavingMode();
		            lastPowerSavingSwitchAttemptTime = System.currentTimeMillis();
		        }
		    }.start();
		}
	}
	
	/**
	 * Accuracy is the horizontal accuracy. Speed is set only when calculateResultantSpeed is not
	 * NaN. The time comes from the device clock at conversion, not from the fix's UTC time.
	 */
	public static Location leapLocationObject2AndroidLocation(LocationObject locObj) {
	    Location loc = new Location(PROVIDER_NAME);
	    loc.setAccuracy(locObj.getHorizontalAccuracy());
	    loc.setLatitude(locObj.getLatitude());
	    loc.setLongitude(locObj.getLongitude());
	    loc.setAltitude(locObj.getAltitude());
	    final double speed = calculateResultantSpeed(locObj);
	    if (!Double.isNaN(speed)) {
	        loc.setSpeed((float) speed);
	    }
        loc.setTime(System.currentTimeMillis());
	    return loc;
	}
	
	/**
	 * Accuracy is scaled by 1000 and truncated, for example 2.5 becomes 2500, and the same value
	 * feeds qualityFromAccuracy. Speed is treated as m/s and multiplied by 3.6, so 10 becomes 36
	 * kph. Altitude is truncated to int.
	 */
	public static GpsFixData leapLocationObject2GpsFixData(LocationObject locObj) {
		final double speed = calculateResultantSpeed(locObj);
		final boolean hasSpeed = !Double.isNaN(speed);
		final GpsFixData fix = GpsFixData.create(locObj.getLatitude(),
				locObj.getLongitude(),
				(int) locObj.getAltitude(),
				(int) (1000.0*locObj.getHorizontalAccuracy()),
		        0, // Fix Type
		        0, // VDOP
		        satellitesCount, // No of satellites
		        hasSpeed ? calculateResultantSpeed(locObj) * 3.6d : 0, // Speed (in kph)
		        0, // Heading
		        System.currentTimeMillis(), // Date
		        GpsFixData.qualityFromAccuracy((int) (1000.0*locObj.getHorizontalAccuracy())), //Quality
		        hasSpeed, // Valid speed
		        false, // Valid heading
		        false, // DGPS
		        true, // HasFix
		        false, // Manual
		        System.currentTimeMillis()); // sysTime
		// The fix type passed to create is 0, so the real fix type from the service is applied
		// here afterwards.
		fix.setMode(locObj.getFixType());
		fix.setProviderName(LeapLocationManager.PROVIDER_NAME);
		return fix;
	}
	
	/**
	 * Magnitude of the 3-D velocity vector: north 3, east 4, down 0 gives sqrt(9+16+0) = 5.
	 * Returns NaN if any square overflows to infinity; a NaN component also gives NaN through
	 * sqrt. Callers read NaN as no valid speed.
	 */
	public static double calculateResultantSpeed(LocationObject locObj) {
		final double sqNorthSpd = Math.pow(locObj.getVelocityNorth(), 2);
		final double sqEastSpd = Math.pow(locObj.getVelocityEast(), 2);
		final double sqDownSpd = Math.pow(locObj.getVelocityDown(), 2);
		if (!(Double.isInfinite(sqNorthSpd) || Double.isInfinite(sqEastSpd) || Double.isInfinite(sqDownSpd))) {
			return (Math.sqrt(sqNorthSpd + sqEastSpd + sqDownSpd));
		}
		return Double.NaN;
	}
	
	/**
	 * Converts the fix's UTC time to epoch milliseconds in GMT. The year is stored as an offset
	 * from 1900. The month is passed through unchanged, so Calendar's 0-based month rule applies
	 * to it. Seconds are fractional: 12.5 gives second 12 and 500 ms.
	 */
	public static long getUTCMilliseconds(LocationObject locObj) {
		UTCTime utcTime = locObj.getUtcTime();
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		int millisecondInt = (int)utcTime.getSeconds();
		cal.set(utcTime.getYear()+1900,
				utcTime.getMonth(),
				utcTime.getDay(),
				utcTime.getHour(),
				utcTime.getMinute(),
				millisecondInt);
		// The calendar starts at the current time, and set(y,m,d,h,min,s) leaves its MILLISECOND
		// field untouched, so it must be overwritten here.
		cal.set(Calendar.MILLISECOND, (int) ((utcTime.getSeconds()-millisecondInt)*1000));
		return cal.getTime().getTime();
	}
	
	/**
	 * Runs the runnable directly if the current thread has a Looper,
	 * otherwise on a new thread with its own Looper.
	 */
	public void runOnLooperEnabledThread(final Runnable runnable) {
		// Nothing here calls quit on the new thread's Looper, so that thread stays inside
		// Looper.loop() after the runnable has run.
		if (Looper.myLooper() != null) {
			runnable.run();
		} else {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					// Posting an empty message makes the runnable run inside the loop, where a
					// Toast can be created.
					new Handler(Looper.myLooper(), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							runnable.run();
							return true;
						}
					}).sendEmptyMessage(0);
					Looper.loop();
				}
			}.start();
		}
	}
	
	/**
	 * Non-static so it can call the outer status and notification methods. The binder field is
	 * guarded by welvavexLeapServiceLock, while the atomic flags track binding progress and
	 * whether a handle exists.
	 */
	public class WelvavexLeapAPIServiceConnection implements ServiceConnection {
	    private IWelvavexLeapService welvavexLeapService;
	    private final Object welvavexLeapServiceLock = new Object();
	    /**
	     * Meaningful only while leapHandleRequested is true. If decryption fails, decryptHandle
	     * returns 0 and that value is stored.
	     */
	    private long leapHandleValue;
	    private final AsyncLocationListener asyncLocationListener = new AsyncLocationListener();
	    private final AsyncSatelliteListener asyncSatelliteListener = new AsyncSatelliteListener();
	    private final AsyncDeviceStatusListener asyncDeviceStatusListener = new AsyncDeviceStatusListener();
	    
	    /**
	     * Set once bindService accepts the request and cleared only by unbindService.
	     * onServiceDisconnected leaves it set, so Android's automatic rebind reuses the same
	     * connection.
	     */
	    private final AtomicBoolean leapServiceBound = new AtomicBoolean(false);
	    /**
	     * In-progress guards: compareAndSet lets only one caller bind or unbind at a time, and a
	     * concurrent caller skips the work instead of waiting.
	     */
	    private final AtomicBoolean bindingToLeapService = new AtomicBoolean(false);
	    private final AtomicBoolean unbindingToLeapService = new AtomicBoolean(false);
	    private final AtomicBoolean leapHandleRequested = new AtomicBoolean(false);

	    public boolean isReady() {
	        // Each call makes a remote device-status query, so the result can change between two
	        // calls.
	        return leapServiceBound.get() && isLeapServiceConnected() && isDeviceConnected();
	    }
	    
	    private boolean isDeviceConnected() {
	        synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null && leapHandleRequested.get()) {
                    try {
                        // A RemoteException counts as not connected.
                        return welvavexLeapService.checkDeviceStatusById(leapHandleValue, 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } 
                return false;
            }
	    }
	    
	    public boolean isBoundToLeapService() {
	        return leapServiceBound.get();
	    }
	    
	    public void requestLocationUpdates(long minTime, long minDistance) {
	        // Registers the satellite and device-status listeners first, each at most once per
	        // handle, then requests updates with the same location listener. It does nothing
	        // without a binder and handle.
	        synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null && leapHandleRequested.get()) {
                    registerSatelliteListener();
                    registerDeviceStatusListener();
                    Log.i(DEBUG_TAG, "requestLocationUpdates");
                    try {
                        welvavexLeapService.requestLocationUpdates(leapHandleValue, minTime, minDistance, asyncLocationListener);
                    } catch (RemoteException e) {
                        Log.w(DEBUG_TAG, "Error requesting loc updates", e);
                    }
                }
            }
	    }
	    
	    public boolean ensureServiceBound(ContextWrapper contextWrapper) {
	        // Bind is skipped while an unbind is in progress. A caller that loses the
	        // compareAndSet skips the bind and just returns the current bound flag.
	        if (!unbindingToLeapService.get()) {
    	        if (bindingToLeapService.compareAndSet(false, true)) {
    	            // If the bind was already accepted, only the handle request is retried, for
    	            // example after close cleared it or a registration call failed.
    	            if (!leapServiceBound.get()) {
    	                Log.d(DEBUG_TAG, "Binding Welvavex Leap API Service...");
    	                // The explicit package makes the intent target a single app's service,
    	                // which bindService requires on newer Android versions.
    	                Intent serviceIntent = new Intent(IWelvavexLeapService.class.getName());
    	                serviceIntent.setPackage("com.welvavex.android.trimbleone");
    	                if (!contextWrapper.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
    	                    Log.d(DEBUG_TAG, "Failed to bind Welvavex Leap API Service :(");
    	                    // The in-progress flag is reset before the early return; otherwise
    	                    // every later bind attempt would be skipped.
    	                    bindingToLeapService.set(false);
    	                    return false;
    	                } else {
    	                    // Marked bound as soon as bindService accepts the request, before
    	                    // onServiceConnected has delivered the binder. Until then
    	                    // welvavexLeapService is null, requestHandle does nothing and isReady()
    	                    // is false, so onServiceConnected repeats these steps.
    	                    leapServiceBound.set(true);
    	                    requestHandle();
    	                    if (isReady()) {
    	                        trySwitchingToMostPowerSavingMode();
    	                        notifyListenersOfLeapReady();
    	                    }
    	                }
    	            } else {
    	                requestHandle();
    	            }
    	            // Cleared on both the fresh-bind and already-bound paths.
    	            bindingToLeapService.set(false);
    	        }
	        }
	        return leapServiceBound.get();
	    }
	    
	    public void unbindService(ContextWrapper contextWrapper) {
	        // Unbind is skipped while a bind is in progress. compareAndSet(true, false) on the
	        // bound flag ensures only one caller closes and unbinds.
	        if (!bindingToLeapService.get()) {
                if (unbindingToLeapService.compareAndSet(false, true)) {
                    if (leapServiceBound.compareAndSet(true, false)) {
                        // The handle must be released before unbinding, because close needs the
                        // live binder.
                        close();
                        contextWrapper.unbindService(this);
                        unbindingToLeapService.set(false);
                        Log.d(DEBUG_TAG, "Welvavex Leap API Service unbound");
                    } else {
                        unbindingToLeapService.set(false);
                    }
    	        }
	        }
	        
	        // Runs even when nothing was unbound. With the bound flag now false, isReady() is
	        // false even though the binder field is left set. The unavailable notification only
	        // broadcasts if the active manager actually switches.
	        if (!isReady()) {
                notifyListenersOfLeapUnavailable();
            }
	    }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (welvavexLeapServiceLock) {
                // Android calls this on the main thread. The binder is stored under the lock so
                // the other methods see a consistent value.
                welvavexLeapService = IWelvavexLeapService.Stub.asInterface(service);
            }
            // The device-status listener is registered here because location and satellite
            // listeners are only added when updates are requested.
            requestHandle();
            registerDeviceStatusListener();
            if (isReady()) {
                onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
            }
            Log.d(DEBUG_TAG, "Welvavex Leap API Service connected");
            
            // isReady is evaluated again, so the device must still report connected before the
            // ready notification is sent.
            if (isReady()) {
                trySwitchingToMostPowerSavingMode();
                notifyListenersOfLeapReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(DEBUG_TAG, "Welvavex Leap API Service disconnected");
            // close runs before the binder is nulled because releasing the handle goes through the
            // binder. A failure inside close is only logged.
            synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null) {
                    close();
                    welvavexLeapService = null;
                }
            }
            onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
            notifyListenersOfLeapUnavailable();
        }
        
        /**
         * Turns the encrypted handle from registerApplication into a long, using an RSA private
         * key stored in the app assets in PKCS#8 form. The key is reloaded on every decryption.
         */
        private class AuthenticationHandler {
            private static final String ENCRYPTION_ALGO_USED = "RSA";
            
            /**
             * Any failure, including a null key, is caught and yields 0.
             */
            public long decryptHandle(byte[] encodedBytes) {
                long handle = 0;
                try {
                    Cipher ciphersuite = Cipher.getInstance(ENCRYPTION_ALGO_USED);
                    ciphersuite.init(Cipher.DECRYPT_MODE, getPrivateKey());
                    byte[] decodedBytes = ciphersuite.doFinal(encodedBytes);
                    handle = generateLongFromBytes(decodedBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                } 
                return handle;
            }
            
            /**
             * Little-endian with unsigned bytes: {0x01, 0x02} gives 0x0201 = 513, and a byte 0xFF
             * adds 255 rather than -1. Only eight bytes fit, because Java masks long shift
             * distances to six bits, so a ninth byte would shift by 0.
             */
            private long generateLongFromBytes(byte[] decodedBytes) {
                long handle = 0;
                for(int i = 0; i < decodedBytes.length; i++) {
                    handle += (long)(decodedBytes[i] & 0xFF) << (8 * i);
                }
                return handle;
            }
            
            /**
             * Returns null if the asset cannot be read or parsed, which then makes Cipher.init
             * fail inside decryptHandle.
             */
            private PrivateKey getPrivateKey() {
                PrivateKey privateKey = null;
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance(ENCRYPTION_ALGO_USED);
                    byte[] encodedPrivateKey = readFromAssets();
                    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
                    privateKey = keyFactory.generatePrivate(privateKeySpec);
                    Log.i(DEBUG_TAG, "Key pair loaded"); 
                } catch (Exception e) {
                    e.printStackTrace();
                } 
                return privateKey;
            }
            
            /**
             * The buffer is sized by available() and filled by one read call. On IOException it
             * returns null.
             */
            private byte[] readFromAssets() {
                byte[] encodedPrivateKey = null;
                AssetManager assets = appContext.getAssets();
                try {
                    InputStream input = assets.open("tnp_private.key");
                    encodedPrivateKey = new byte[input.available()];
                    input.read(encodedPrivateKey);
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } 
                return encodedPrivateKey;
            }
        }
        
        /**
         * Runs once per connection, using the app's package name to register. The flag is set
         * after decryption even when the result is 0. A RemoteException leaves the flag false, so
         * the next call tries again.
         */
        private void requestHandle() {
            Log.i(DEBUG_TAG, "Start requesting leap handle...");
            synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null && !leapHandleRequested.get()) {
                    byte[] encodedHandle;
                    try {
                        encodedHandle = welvavexLeapService.registerApplication(appContext.getPackageName());
                        leapHandleValue = new AuthenticationHandler().decryptHandle(encodedHandle);
                        leapHandleRequested.set(true);
                        Log.i(DEBUG_TAG, "leapHandleValue obtained"); 
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } 
                }
            }
        }
        
        /**
         * Releases the handle on the service and resets both listener flags, so the next handle
         * registers them again. On RemoteException every flag keeps its value.
         */
        public void close () {
            synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null && leapHandleRequested.get()) {
                    try {
                        welvavexLeapService.close(leapHandleValue);
                        leapHandleRequested.set(false);
                        asyncDeviceStatusListener.registered.set(false);
                        asyncSatelliteListener.registered.set(false);
                    } catch (RemoteException e) {
                        Log.w(DEBUG_TAG, "Error closing Leap Service", e);
                    }
                }                    
            }
        }
	    
	    public boolean isLeapServiceConnected() {
	        synchronized (welvavexLeapServiceLock) {
	            return welvavexLeapService != null;
	        }
        }
	    
	    /**
	     * Registers at most once per handle. The registered flag is set only after the remote call
	     * succeeds.
	     */
	    private void registerDeviceStatusListener() {
	        synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null && leapHandleRequested.get()) {
                    try {
                        if (!asyncDeviceStatusListener.registered.get()) {
                            welvavexLeapService.registerDeviceStatusChanges(leapHandleValue, asyncDeviceStatusListener);
                            asyncDeviceStatusListener.registered.set(true);
                        }
                    } catch (RemoteException e) {
                        Log.w(DEBUG_TAG, "Error registering device status change listener", e);
                    }
                }                    
            }
	    }
	    
	    private void registerSatelliteListener() {
	        synchronized (welvavexLeapServiceLock) {
                if (welvavexLeapService != null && leapHandleRequested.get()) {
                    try {
                        if (!asyncSatelliteListener.registered.get()) {
                            // Asks for satellite reports every minute, matching the retry
                            // interval.
                            welvavexLeapService.requestSatelliteInfo(leapHandleValue, 
                                    SAT_INFO_REQUEST_INTERVAL, 
                                    asyncSatelliteListener);
                            asyncSatelliteListener.registered.set(true);
                        }
                    } catch (RemoteException e) {
                        Log.w(DEBUG_TAG, "Error registering satellite listener", e);
                    }
                }                    
            }
	    }
	    
	    /**
	     * Runs on a binder thread and forwards each location to the outer onLocationChanged.
	     */
	    private class AsyncLocationListener extends ILocationListener.Stub {
	        @Override
            public void onLocationReceived(LocationObject locObj) throws RemoteException {
                onLocationChanged(locObj);
            }
	    }
	    
	    private class AsyncSatelliteListener extends ISatelliteListener.Stub {
	        private final AtomicBoolean registered = new AtomicBoolean(false);

	        @Override
	        public void onSatelliteUpdateReceived(SatelliteInfoArray satInfoArray) throws RemoteException {
	            // A null array is ignored, so the count keeps its last value. Otherwise the count
	            // is the number of satellite entries.
	            if(satInfoArray != null) {
	                satellitesCount = satInfoArray.satelliteInfos.length;
	            }
	        }
	    }
	    
	    private class AsyncDeviceStatusListener extends IDeviceStatusChangeListener.Stub {
	        private final AtomicBoolean registered = new AtomicBoolean(false);
	        
	        @Override
	        public void onStateChanged(DeviceStatus status) throws RemoteException {
	            // Only 1 and 0 are acted on; other status values are just logged. A connected
	            // report is acted on only if isReady() confirms it.
	            final long newStatus = status.getDeviceStatus();
	            Log.i(DEBUG_TAG, "deviceStatus changed: " + newStatus);
	            if (newStatus == 1) { // Connected
	                if (isReady()) {
	                    trySwitchingToMostPowerSavingMode();
	                    onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
	                    notifyListenersOfLeapReady();
	                }
                } else if (newStatus == 0) { // Disconnected
                    onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
                    notifyListenersOfLeapUnavailable();
                    
                }
	        }
	    }
	}
}
