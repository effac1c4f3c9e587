package com.welvavex.mobile.gps;

import android.hardware.GeomagneticField;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.filters.GpsFixFilter;
import com.welvavex.mobile.gps.legacy.GeoFunctions;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Location Manager interface.
 * 
 * This class is specific for Location Manager's that track position.  
 * 
 */
public abstract class LocationManager
{
   /**
    * Debug Tag for debug messages.
    */
   private static final String TAG = "LocationManager";
   
   /**
    * GPS is uninitialized
    */
   public static final int GPS_UNINITIALIZED = 0; // gps lib unintialized

   /**
    * GPS is ready to receive navigation commands
    */
   public static final int GPS_OK = 1;

   /**
    * GPS is resetting gps and data
    */
   public static final int GPS_DATA_HANDLING_RESET = 2;

   /**
    * GPS is resetting gps and data
    */
   public static final int GPS_DATA_HANDLING_RESETTING = 3;

   /**
    * GPS had an error whiling resetting gps and data
    */
   public static final int GPS_DATA_HANDLING_RESET_ERROR = 4;
   
   /**
    * GPS failure reason is unknown
    */
   public static final int GPS_BAD_UNKNOWN = -2;

   /**
    * GPS is shutdown due to low power mode
    */
   public static final int GPS_BAD_LOW_POWER = -3;

   /**
    * GPS is shutdown due to old almanac data
    */
   public static final int GPS_BAD_OLD_ALMANAC = -4;

   /**
    * GPS is shutdown due to being unable to attain fix
    */
   public static final int GPS_BAD_FIX_UNATAINABLE = -5;
   
   /**
    * GPS is shutdown due to a chipset malfunction
    */
   public static final int GPS_BAD_CHIPSET_MALFUNCTION = -6;
   
   /**
    * GPS is shutdown because it is not configured
    */
   public static final int GPS_BAD_NOT_CONFIGURED = -7;
   
   /**
    * Navigation Engine Library Bluetooth failure
    * since the engine is powered, we expect bluetooth to be on as well, but we cannot connect
    */
   public static final int GPS_BAD_BLUETOOTH_FAILURE = -8;
   
   /**
    * Location services has a restriction on use.
    */
   public static final int GPS_BAD_LOCATION_PRIVACY_DENIED = -9;
   
   /**
    * A positioning request has been sent to the GPS receiver, and it is waiting a timeout before the next fix attempt. 
    * You can get the system time in milliseconds for when the GPS will send another request by inspecting the 'waitingUntil' member variable
    */
   public static final int GPS_BAD_WAITING = -10;
   
   /**
    * The GPS shutdown due to some other reason that doesn't otherwise fit into a previously defined GPS failure case.
    */
   public static final int GPS_BAD_OTHER_ERROR = -11;
   
   /**
    * The active gps mode set to a normal nav engine
    */
   public static final String GPS_MODE_AUTONOMOUS = "false";
   
   /**
    * The active gps mode set to assisted (assisted by a serial engine to off load aqusition time)
    */
   public static final String GPS_MODE_ASSIST = "true";
   
   /**
    * The active gps mode set to serial
    */
   public static final String GPS_MODE_SERIAL = "serial";

   /**
    * The active gps mode set to demo mode will generate a simulated position
    */
   public static final String GPS_MODE_DEMO = "demo";

   public static final String GPS_MODE_NMEA = "nmea";

   /**
    * This key represents a list of gps filters.
    */
   public static final String PARAMETER_KEY_FILTERS = "filter_list";

   /**
    * Guards singleShotListeners for adding, removing and dispatching. The regular listeners list
    * relies instead on the class monitor in addListener and removeListener, plus Vector's own
    * per-call locking.
    */
   private static Object singleShotListenerLock = new Object(); 
   
   private static Vector implementations = new Vector();
   private static LocationManager activeLocationManager = null;
   protected long waitingUntil;
   private static boolean suppressDispatching = false;   

   /**
    * Both lists hold WeakReferences, so a listener the caller no longer references is dropped
    * silently and stops receiving callbacks. Callers must keep their own strong reference.
    */
   private static Vector listeners = new Vector();
   private static Vector singleShotListeners = new Vector();
   
   /**
    * GPS engine satus
    */   
   protected int gpsStatus = GPS_UNINITIALIZED;
   
   private boolean trackingEnabled; // status of wheter tracking is enabled
   
   private GpsFixData position = null;
   private GpsFixData lastGoodPosition = null;
   private GpsFixData lastMovingPostion = null;
   
   private GeoFunctions geoFncs = null;

   private Vector gpsFilters;

   public LocationManager()
   {
      gpsStatus = GPS_UNINITIALIZED;
      gpsFilters = new Vector();
   }

   /**
    * Decrementing i after each removal makes the next pass revisit the element that slid into that
    * index, so consecutive dead entries are all removed.
    */
   private static void cleanupListeners()
   {
      /*
       * Remove any WeakReferences that have since been garbage collected
       */
      WeakReference ref = null;
      for (int i=0; i < singleShotListeners.size(); i++)
      {
         ref = (WeakReference)singleShotListeners.elementAt(i);
         if (ref.get() == null)
         {
            singleShotListeners.removeElementAt(i);
            i--;
         }
      }
      for (int i=0; i < listeners.size(); i++)
      {
         ref = (WeakReference)listeners.elementAt(i);
         if (ref.get() == null)
         {
            listeners.removeElementAt(i);
            i--;
         }
      }
   }
   
   /**
    * Sets a LocationListener that will be updated with the next location available.
    * 
    * @param listener The listener to notify of the next location fix.
    * 
    */
   public static void addSingleShotListener(LocationListener listener)
   {
      synchronized(singleShotListenerLock)
      {
         singleShotListeners.addElement(new WeakReference(listener));
      }
      cleanupListeners();
   }
   
   /**
    * Removes a listener that was previously added by calling addSingleShotListener.
    * 
    * @param listener The listener to remove.
    * 
    * @see addSingleShotListener
    */
   public static void removeSingleShotListener(LocationListener listener)
   {
      LocationListener liscurrent = null;

      synchronized(singleShotListenerLock)
      {
         for (int i=0; i < singleShotListeners.size(); i++)
         {
            liscurrent = (LocationListener)((WeakReference)singleShotListeners.elementAt(i)).get();
            if (listener == liscurrent)
            {
               singleShotListeners.removeElementAt(i);
               i--;
            }
         }
      }
      cleanupListeners();
   }

   /**
    * Returns whether the given LocationListener has already been added.
    * 
    * @param listener The listener to look for.
    * 
    */
   public static boolean containsListener(LocationListener listener)
   {
      LocationListener liscurrent = null;
      boolean foundIt = false;
      for (int i=0; i < listeners.size(); i++)
      {
         liscurrent = (LocationListener)((WeakReference)listeners.elementAt(i)).get();
         if (listener == liscurrent)
         {
            foundIt = true;
            break;
         }
      }
      cleanupListeners();      
      return foundIt;
   }
   
   /**
    * Add the given LocationListener, if the given listener hasn't been added already.
    * 
    * @param listener The listener to add.  If the listener already exists in the list of listeners, this method has no effect.
    * 
    */
   public static synchronized void addListener(LocationListener listener)
   {
      // containsListener and the addElement call both run under the class monitor, so concurrent
      // addListener calls cannot add the same listener twice.
      if (!containsListener(listener))
      {
         listeners.addElement(new WeakReference(listener));
      }
      cleanupListeners();
   }

   /**
    * Remove the given listener, if that listener exists in the list.
    * 
    * @param listener The listener to remove.  If the listener does not exist in the list of listeners, this method has no effect.
    * 
    */
   public static synchronized void removeListener(LocationListener listener)
   {
      LocationListener liscurrent = null;
      for (int i=0; i < listeners.size(); i++)
      {
         liscurrent = (LocationListener)((WeakReference)listeners.elementAt(i)).get();
         if (liscurrent == listener)
         {
            listeners.removeElementAt(i);
            i--;
         }
      }
      cleanupListeners();      
   }

   public static synchronized LocationManager getActiveLocationManager()
   {
      return activeLocationManager;
   }

   public static synchronized void setInstance(LocationManager activeLocationManager)
   {
      LocationManager.activeLocationManager = activeLocationManager;
   }

   /**
    * Initialize a new instance (by class 'String' of LocationManager and
    * set it as the active Location Manager.
    */
   public static synchronized void initializeInstance(String className)
   {
      LocationManager locationMgr = null;
      try
      {
         Class classref = Class.forName(className); // search for the location manager
         locationMgr = (LocationManager) classref.newInstance(); // instantiate it
      }
      catch (InstantiationException ex1)
      {
         Debug.debugWrite("LM::II ex1: " + ex1.toString());
      }
      catch (IllegalAccessException ex2)
      {
         Debug.debugWrite("LM::II ex2: " + ex2.toString());
      }
      catch (ClassNotFoundException ex3)
      {
         Debug.debugWrite("LM::II ex3: " + ex3.toString());
      }
      if (locationMgr != null)
      {
         initializeInstance(locationMgr);
      }
   }
   
   /**
    * Initialize a new instance of LocationManager and
    * set it as the active Location Manager.
    */
   public static synchronized void initializeInstance(LocationManager locationMgr)
   {
      // Order matters: init runs before the manager is registered and made active, so no dispatch
      // reaches a manager that has not been initialised. A null argument is ignored.
      if (locationMgr != null)
      {
         locationMgr.init(); // init the location manager (!!!)
         addLocationManager(locationMgr);  // add the instance to the list
         setInstance(locationMgr); // set as active manager
      }
   }

   public static synchronized boolean containsLocationManager(LocationManager locationManager)
   {
      return implementations.contains(locationManager);
   }
   
   /**
    * add the given instance of LocationManager to the list of available
    * locationManagers.
    * 
    * NOTE: the instance will not be added if it has already been added.
    */
   public static synchronized void addLocationManager(LocationManager locationManager)
   {
      if (!containsLocationManager(locationManager))
      {
         implementations.addElement(locationManager);
      }
   }
      
   /**
    * Notifies all of the listeners that the position has been changed.
    * 
    * @param position The updated position to notify the listeners of.
    * @param impl 
    */
   private static void dispatchPositionChanged(GpsFixData position, LocationManager impl)
   {
      if(impl == activeLocationManager)
      {
         LocationListener listener = null;
         
         for (int i = 0; i <listeners.size(); i++)
           {
              try{
                 listener = (LocationListener)((WeakReference)listeners.elementAt(i)).get();
                 if(listener != null)
                 {
                    // Suppression only affects regular listeners. Single-shot listeners still fire
                    // and are cleared, so a suppressed period still consumes them.
                    if (!suppressDispatching)
                        listener.positionChanged(position);
                 }
                 else{listeners.removeElementAt(i);i--;}
              }
              catch (Exception ignore){Log.w(TAG, "Error dispatching location change", ignore);}
           }

         //No support for bad fix singleshot listeners
         if(position != GpsFixData.BAD_FIX)
         {
           // update single shot listeners
           synchronized(singleShotListenerLock)
           {
              for (int i = 0; i <singleShotListeners.size(); i++)
              {
                 try
                 {
                    listener = (LocationListener)((WeakReference)singleShotListeners.elementAt(i)).get();

                    if(listener != null)
                    {
                       listener.positionChanged(position);
                    }
                 }
                 catch (Exception ignore){}
              }
              // Every single-shot listener is cleared after one good fix, including any whose
              // callback threw.
              singleShotListeners.removeAllElements();
           }
         }
      }
   }

   public static void dispatchGpsStatus(int gpsStatus, LocationManager impl)
   {
      if(impl == activeLocationManager)
      {
        LocationListener listener = null;
         for (int i = 0; i <listeners.size(); i++)
           {
              try{
                 listener = (LocationListener)((WeakReference)listeners.elementAt(i)).get();
                 if(listener != null)
                 {
                    listener.gpsStatusChange(gpsStatus, impl.waitingUntil);
                 }
                 else{listeners.removeElementAt(i);i--;}
              }
              catch (Exception e){}
           }
      }
   }

   /**
    * Gives the LocationManager a chance to do any necessary initialization.
    */
   public void init()
   {
      
    }

   /**
    * Returns the current internal GPS status
    */
   public int getGpsStatus()
   {
      return gpsStatus;
   }

   /**
    * If the GPS is in a failed state that signifies it is waiting a timeout before the next fix attempt (GPS_BAD_WAITING),
    * this parameter will gives the system time in milliseconds at which the GPS will send another fix request to the receiver.
    */
   public long getWaitingUntil()
   {
      return waitingUntil;
   }
   
   /**
    * Returns the current position.
    */
   public GpsFixData getPosition()
   {
      return position;
   }

   public GpsFixData getLastGoodPosition()
   {
      return lastGoodPosition;
   }

   /**
    * Returns the last position generate from a moving position
    * @return
    */
   public GpsFixData getLastMovingPostion()
   {
      return lastMovingPostion;
   }

   /**
    * Return the "fast fix" position. If there was a good fix in the last few minutes, return that.
    * @return
    */
   public GpsFixData getFastFixPosition()
   {
      // A fix counts as fast if it is at most 10 * 60000 = 600000 ms old, measured by its
      // systemTimestamp against the current clock. Otherwise null is returned.
      final int MS_PER_MIN = 60000;
      final int MAX_FAKE_FIX_AGE = 10;
      GpsFixData fastFix = null;
      if (lastGoodPosition != null && System.currentTimeMillis() - lastGoodPosition.getSystemTimestamp() <= MAX_FAKE_FIX_AGE * MS_PER_MIN)
      {
         fastFix = lastGoodPosition;
      }
      return fastFix;
   }

   public void addFilter(GpsFixFilter filter)
   {
      gpsFilters.addElement(filter);
   }

   public void removeFilter(GpsFixFilter filter)
   {
      gpsFilters.removeElement(filter);
   }

   public void removeAllFilters()
   {
      gpsFilters.removeAllElements();
   }

   /**
    * @param rawPosition the unfiltered fix reported by the provider
    * @param gpsStatus the GPS status to apply
    * @param shouldUseFilters Use this when you don't want the position filters to modify the fix
    */
   protected void positionChanged(GpsFixData rawPosition, int gpsStatus, boolean shouldUseFilters)
   {
      try
      {
         //TESTING CODE
         if (ConfigurationManager.Bugs.invertAltitude.get())
         {
            // This mutates the caller's fix object in place.
            rawPosition.setAltitude(-1.0f * rawPosition.getAltitude());
         }
         // position is assigned before filtering, so a BAD_FIX input reaches the setRawPosition
         // and dispatch calls below with position == rawPosition.
         this.position = rawPosition;

         // if this is a valid FIX then run through filters and then update the GPSStatus
         if(rawPosition != GpsFixData.BAD_FIX)
         {
             if(shouldUseFilters)
             {
                for(int i=0; i<gpsFilters.size(); i++)
                {
                   GpsFixFilter filter = (GpsFixFilter)gpsFilters.elementAt(i);
                   this.position = filter.getFilteredFix(position);
                   if(position == GpsFixData.BAD_FIX || position == GpsFixData.FIX_NOT_UPDATED)
                   {
                      break;
                   }
                }
             }
             //the call to filters may have resulted in a bad or not-updated fix as is
             if(position == GpsFixData.BAD_FIX)
             {
                // apply the bad fix
                this.setGpsStatus(LocationManager.GPS_BAD_UNKNOWN);
                return;
             }
             if(position == GpsFixData.FIX_NOT_UPDATED)
             {
                //the position has not been updated - do not update last good position or GPS status
                return;
             }
             // apply the gpsStatus
             this.setGpsStatus(gpsStatus);

             // The geodetic basis and the magnetic declination are recomputed only on the first
             // fix, or once the fix has moved more than 32000 in distance or 600 in altitude from
             // the current basis. This avoids rebuilding them on every fix. The declination is
             // stored multiplied by 100, so 12.345 degrees is stored as 1234.
             if (geoFncs == null || GeodeticUtil.getDistance(geoFncs.getBasis(), position) > 32000 
                     ||  Math.abs(geoFncs.getBasis().getAltitude() - position.getAltitude()) > 600)
             {
                geoFncs = GeoFunctions.getGeoFunctions();
                geoFncs.updateBasis(position);
                GeomagneticField geomagField = new GeomagneticField((float)position.getLatitude(), (float)position.getLongitude(),
                      position.getAltitude(), System.currentTimeMillis());
                ConfigurationManager.magneticDeclination_x100.set((long)(geomagField.getDeclination() * 100));
             }
             lastGoodPosition = this.position;

             // check for speed to set last moving
             if(position.getSpeed() > 0.0)
             {
                lastMovingPostion = position;
             }
         }
         else
         {
            // no valid fix - apply the gpsStatus
            this.setGpsStatus(gpsStatus);
         }
         // When the input is BAD_FIX, this call writes rawPosition onto the shared BAD_FIX object
         // itself.
         position.setRawPosition(rawPosition);

         // notify the listeners of the new position
         LocationManager.dispatchPositionChanged(position, this);
      }
      
      catch(Throwable e)
      {   
      }
   }
   
   /**
    * Suppresses all callbacks to LocationListeners.
    * 
    * @param suppress Set this to true to suppress all LocationListeners.
    */
   public static void suppressDispatching(boolean suppress)
   {
      suppressDispatching = suppress;
   }
   
   /**
    * Whether or not the Location Manager is suppressing all callbacks to 
    * LocationListeners.
    */
   public static boolean isDispatchingSuppressed()
   {
      return suppressDispatching;
   }

   /**
    * set the invoking manager gps state
    */
   protected void setGpsStatus(int gpsStatus)
   {
      // Listeners are notified only when the status actually changes, and every change resets
      // waitingUntil to 0. A subclass reporting GPS_BAD_WAITING must therefore set waitingUntil
      // after calling this, or the 0 is what gets dispatched.
      if(gpsStatus != this.gpsStatus)
      {
         this.gpsStatus = gpsStatus;
         this.waitingUntil = 0; // assume in this method that if the gpsStatus is being updated, we are in an active state
         dispatchGpsStatus(gpsStatus, this); // dispatch the event list
      }
   }
   
   /**
    * Resets the GPS receiver and data.
    */
   public void resetGPS()
   {
      // The status is set to GPS_UNINITIALIZED first, so that the positionChanged call below
      // registers a real change to GPS_BAD_UNKNOWN and dispatches it. BAD_FIX skips the filter
      // chain, so the filters are reset explicitly afterwards.
      setGpsStatus(GPS_UNINITIALIZED);
      //apply bad fix so filters can reset
      positionChanged(GpsFixData.BAD_FIX, GPS_BAD_UNKNOWN, true);
      for(int i=0; i<gpsFilters.size(); i++)
      {
         GpsFixFilter filter = (GpsFixFilter)(gpsFilters.elementAt(i));
         filter.reset();
      }
   }

   /**
    * Resets the GPS receiver, and optionally can restart the GPS after resetting it.
    * @param restartGPS set to <code>true</code> if the GPS receiver should be restarted after reset, otherwise <code>false</code>
    */
   public void resetGPS(boolean restartGPS)
   {
      // Default implementation will not do anything since most implementations of
      // the LocationManager do not contain a reset capability.
   }

   /**
    * Tells the Location Manager to make last ditch effort to switch to low power mode.
    */
   public abstract void trySwitchingToMostPowerSavingMode();
   
   /**
    * Tells the Location Manager to uselocation with the given mode
    */
   public abstract void retainLocationTrackMode(Object o);

   /**
    * Tells the Location Manager to release a location with the given mode
    */
   public abstract void releaseLocationTrackMode(Object o);
   
   
   /**
    * Returns true if currently tracking location.
    */
   public boolean isTracking()
   {
      return trackingEnabled;
   }

   /**
    * Sets tracking enabled true or false.
    *
    */
   protected void setTracking(boolean trackingEnabled)
   {
      this.trackingEnabled = trackingEnabled;
      if (trackingEnabled)
      {
         // Start with a clean slate, i.e. the same state as if we had just started up the GPS
         for(int i=0; i<gpsFilters.size(); i++)
         {
            GpsFixFilter filter = (GpsFixFilter)(gpsFilters.elementAt(i));
            filter.reset();
         }
      }
   }
   
   /**
    * Destroys the LocationManager and any resources it may be holding.
    */
   public abstract void destroy();

   /**
    * destroy all known location manager implementations and remove them
    * from the list
    */
   public static void destroyAll()
   {
      LocationManager lm = null;
      cleanupListeners();
      // Each manager is destroyed and removed from the list. activeLocationManager is not cleared
      // and still points at the destroyed manager.
      for(int i=0; i<implementations.size(); i++)
      {
         lm = (LocationManager) implementations.elementAt(i);
         lm.destroy(); // destroy the location manager
         implementations.removeElementAt(i);
         i--;
      }
   }
   
   /**
    * Returns the name used for this provider.
    * 
    * @return
    */
   public abstract String getName();
   
   /**
    * Method to get Vector of location managers.
    */
   public static Vector getAll()
   {
      return implementations;
   }
   
   protected abstract boolean isAvailable();
   
   public Orientation getOrientation()
   {
      return this.orientation;
   }
   
   protected Orientation orientation;
   
   protected abstract void startSelf();

   protected abstract void stopSelf();

   /**
    * With forceReplacement, this manager always takes over, and the current active manager is
    * stopped only if it reports itself available. Without forceReplacement, it takes over only
    * when no active manager exists or the active one is unavailable. It returns false when it does
    * not take over.
    */
   protected boolean onAvailable(boolean forceReplacement)
   {
      boolean returnVal = true;
      if (forceReplacement)
      {
         if(activeLocationManager != null && activeLocationManager.isAvailable())
         {
            activeLocationManager.stopSelf();
         }

         setInstance(this);
         startSelf();
      }
      else if (activeLocationManager == null || !activeLocationManager.isAvailable())
      {
         setInstance(this);
         startSelf();
      }
      else
      {
         returnVal = false;
      }
      return returnVal;
   }
   
   /**
    * 
    * @return true if a new sleeping LocationManager was awakened to replace this sleeping LocationManager
    */
   protected boolean onUnavailable()
   {
      boolean replacementFound = false;
      // if this is the active Manager, we should try to find another available one
      for(int i=0; i<implementations.size(); i++)
      {
         LocationManager lm = (LocationManager) implementations.elementAt(i);
         if(lm.isAvailable() && lm != this)
         {
         // if an available manager is found, we should set it as the active implementation
            setInstance(lm);
            stopSelf();
            lm.startSelf();
            replacementFound = true;
            break;
         }
      }

      return replacementFound;
   }
}
