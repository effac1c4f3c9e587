package com.welvavex.mobile.gps;

/**
 * Interface to be implemented by any classes that need to be notified of 
 * changes to location provider status (such as particular lat/long of a position 
 * or a loss of GPS signal).
 */
public interface LocationListener
{
   /**
    * The GPS state has changed.
    * 
    * @param newStatus   The current status of the GPS Location Provider.
    * @param waitingUntil The system time in milliseconds that the GPS plans to first wake up
    *       if no satellites are acquired in the current GPS fix attempt.
    * 
    * @see LocationManager#GPS_BAD_CHIPSET_MALFUNCTION
    * @see LocationManager#GPS_BAD_FIX_UNATAINABLE
    * @see LocationManager#GPS_BAD_LOW_POWER
    * @see LocationManager#GPS_BAD_OLD_ALMANAC
    * @see LocationManager#GPS_BAD_BLUETOOTH_FAILURE
    * @see LocationManager#GPS_BAD_NOT_CONFIGURED
    * @see LocationManager#GPS_BAD_OTHER_ERROR
    * @see LocationManager#GPS_BAD_LOCATION_PRIVACY_DENIED
    * @see LocationManager#GPS_BAD_UNKNOWN
    */
   public void gpsStatusChange(int newStatus, long waitingUntil);

   /**
    * The position reported by the GPS Location Provider changed and an 
    * update was reported.
    * 
    * @param newPosition  The current position as reported by the GPS Location Provider.
    * 
    * @see GpsFixData
    */
   public void positionChanged(GpsFixData newPosition);
}
