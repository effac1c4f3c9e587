package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.legacy.LightweightPosition;

/**
 * Class contains GPS parameters for the GPS fix.
 * (longitude, latitude, altitude, accuracy, speed, heading, etc.)
 * 
 * @see LightweightPosition
 */
public class GpsFixData extends GeodeticCoordinate
{
   /**
    * This is a float approximation of pi/180, so any angle converted with it carries float
    * rounding error.
    */
   public static final float DEG2RAD = (float) (Math.PI/180);
   public static final int RADIUS_EARTH_METERS = 6378137;
   /**
    * Both sentinels are compared by reference (==) in LocationManager. Replace them with copies
    * and the bad-fix and not-updated checks stop matching.
    */
   public static GpsFixData BAD_FIX = new GpsFixData(); // represents an invalid GpsFixData
   public static GpsFixData FIX_NOT_UPDATED = new GpsFixData(); // represents a fix that did not update the last fix

   protected boolean modeAvailable = false;
   protected long mode;
   protected int latLonAccuracy = 0;
   protected int altitudeAccuracy = 0;
   protected int speedAccuracy = 0;
   protected int satCount = 0;
   /**
    * A negative speed means unknown. The create overload and clone both derive hasSpeed from speed
    * >= 0.
    */
   protected double speed = -1;
   protected int heading = 0;
   protected short quality = 0;
   protected long timestamp = 0;

   protected boolean hasSatCount = false;
   protected boolean hasAltitudeAccuracy = false;
   protected boolean hasBearing = false;
   protected boolean hasLatLonAccuracy = false;
   protected boolean hasSpeed = false;
   protected long systemTimestamp = 0;

   /**
    * Identifies the provider that originated the fix.
    */
   private String providerName;
   
   protected GpsFixData rawPosition = null;
      
   protected GpsFixData()
   {
   }

   public void setProviderName(String providerName)
   {
      this.providerName = providerName;
   }
   
   public String getProviderName()
   {
      return this.providerName;
   }
   
   public int getAltitudeAccuracy()
   {
      return altitudeAccuracy;
   }

   public int getHeading()
   {
      return heading;
   }

   public void setHeading(int heading)
   {
      this.heading = heading;
   }

   public int getLatLonAccuracy()
   {
      return latLonAccuracy;
   }

   public boolean hasLatLonAccuracy()
   {
      return hasLatLonAccuracy;
   }

   public void setAccuracy(int accuracy)
   {
      latLonAccuracy = accuracy;
      hasLatLonAccuracy = true;
   }

   public int getSatCount()
   {
      return satCount;
   }

   public void setSatCount(int count)
   {
      satCount = count;
   }

   public void setMode(long mode)
   {
      this.mode = mode;
      modeAvailable = true;
   }

   public long getMode()
   {
      return mode;
   }

   public boolean isModeAvailable()
   {
      return modeAvailable;
   }

   public double getSpeed()
   {
      return speed;
   }

   public void setSpeed(double speed)
   {
      this.speed = speed;
   }

   public int getSpeedAccuracy()
   {
      return speedAccuracy;
   }

   public short getQuality()
   {
      return quality;
   }

   public long getTimestamp()
   {
      return timestamp;
   }

   public boolean hasAltitudeAccuracy()
   {
      return hasAltitudeAccuracy;
   }

   public boolean hasBearing()
   {
      return hasBearing;
   }

   public boolean hasSatCount()
   {
      return hasSatCount;
   }
   
   public static GpsFixData FromGeodeticCoordinate(GeodeticCoordinate position)
   {
      return FromLightweightPosition(position.ToLightweightPosition());
   }
   
   public static GpsFixData FromLightweightPosition(LightweightPosition position)
   {
      GpsFixData fix = new GpsFixData();
      fix.hasAltitudeAccuracy = false;
      fix.hasLatLonAccuracy = false;
      fix.hasSatCount = false;
      
      fix.heading = position.getTravelDirection();
      // The (int) cast drops any fractional speed before it is widened back to double, so 3.9 is
      // stored as 3.0.
      fix.speed = (int)position.getSpeed();
      fix.altitude = position.getAltitude();
      fix.altitudeAvailable = position.hasAltitude();
      fix.timestamp = position.getTimestamp();
      // hasSpeed is always set here, even when the source speed is negative.
      fix.hasSpeed = true;
      if(position.hasLatLon())
      {
         // Raw values are divided by 6e6, so they are taken to be in millionths of a minute; for
         // example, 222000000 becomes 37.0 degrees. When hasLatLon() is false, latitude and
         // longitude keep their default values.
         fix.latitude = position.getLatitude() / 6e6;
         fix.longitude = position.getLongitude() / 6e6;
      }
      
      return fix;
   }
   
   /**
    * Method for creating a GpsFixData object. This should be used by any
    * LocationManager implementations to create GpsFixData objects.
    *
    * @param latitude
    * @param longitude
    * @param altitude
    * @param latLonAccuracy
    * @param altitudeAccuracy
    * @param speedAccuracy
    * @param satCount
    * @param speed
    * @param heading
    * @param timestamp
    * @param quality
    * @param hasSpeed
    * @param hasSatCount
    * @param hasAltitudeAccuracy
    * @param hasLatLonAccuracy
    * @param hasBearing
    * @param systemTimestamp
    * @return the new fix
    */
   public static GpsFixData create(double latitude, double longitude, float altitude,
           int latLonAccuracy, int altitudeAccuracy, int speedAccuracy, int satCount,
           double speed, int heading, long timestamp, short quality,
           boolean hasSpeed, boolean hasSatCount, boolean hasAltitudeAccuracy,
           boolean hasLatLonAccuracy, boolean hasBearing, long systemTimestamp)
   {
      GpsFixData fix = new GpsFixData();
      
      fix.latitude = latitude;
      fix.longitude = longitude;
      fix.altitude = altitude;
      fix.altitudeAvailable = true; // If this method is used, altitude is assumed to be known
      fix.latLonAccuracy = latLonAccuracy;
      fix.altitudeAccuracy = altitudeAccuracy;
      fix.speedAccuracy = speedAccuracy;
      fix.satCount = satCount;
      fix.speed = speed;
      fix.heading = heading;
      fix.quality = quality;
      fix.timestamp = timestamp;
      
      fix.hasSpeed = hasSpeed;
      fix.hasSatCount = hasSatCount;
      fix.hasAltitudeAccuracy = hasAltitudeAccuracy;
      fix.hasLatLonAccuracy = hasLatLonAccuracy;
      fix.hasBearing = hasBearing;
      
      fix.systemTimestamp = systemTimestamp;
      
      return fix;
   }
    
   public boolean hasSpeed()
   {
      return hasSpeed;
   }

   public long getSystemTimestamp()
   {
      return systemTimestamp;
   }

   public void setSystemTimestamp(long systemTimestamp)
   {
      this.systemTimestamp = systemTimestamp;
   }
   
   /**
    * Maps an accuracy in millimetres to a 0-100 score, scaled linearly against 45 m. For example,
    * 9000 mm gives (36000*100)/45000 = 80 and 0 gives 100. Any value of 45000 or more returns 1,
    * while 44999 falls to 0. Negative input scores above 100, and a very large positive input
    * would overflow the multiplication, except that such values already hit the >= branch first.
    */
   public static short qualityFromAccuracy(int mmAccuracy)
   {
      int mmWorstAccuracy = 45000;
      return mmAccuracy >= mmWorstAccuracy ? 1
              : (short) (((mmWorstAccuracy - mmAccuracy) * 100) / mmWorstAccuracy);
   }

   
   /**
    * For usage by filters that may generate a second "raw" fix that's different from the final, filtered fix. 
    * @param data
    */
   public void setRawPosition(GpsFixData data)
   {
      rawPosition = data;
   }
   
   /**
    * @return the raw fix if available. Otherwise returns null.
    */
   public GpsFixData getRawPosition()
   {
      return rawPosition;
   }
   
   /**
    * Returns the distance from the position represented by latDest and longDest
    * to <code>this</code> in meters.
    */
   public int distanceTo(double latdest, double longdest)
   {
      double a1 = ((double)DEG2RAD * latitude);
      double a2 = ((double)DEG2RAD * longitude);
      double b1 = ((double)DEG2RAD * latdest);
      double b2 = ((double)DEG2RAD * longdest);

      double cosa1 = Math.cos(a1);
      double cosb1 = Math.cos(b1);

      double t1 = Math.cos(a2) * cosa1 * cosb1 * Math.cos(b2);
      double t2 = Math.sin(a2) * cosa1 * cosb1 * Math.sin(b2);
      double t3 = Math.sin(a1) * Math.sin(b1);

      double tt = Math.acos(t1 + t2 + t3);

      return (int)(RADIUS_EARTH_METERS * tt);
   }
   
   /**
    * create method taking altitude and speed; the timestamp is used as both fix and system timestamp
    */
   public static GpsFixData create(double latitude, double longitude,
           float altitude, double speed,
           long timestamp)
   {
      GpsFixData fix = new GpsFixData();

      fix.latitude = latitude;
      fix.longitude = longitude;
      fix.altitude = altitude;
      fix.altitudeAvailable = true; // If this method is used, altitude is assumed to be known
      fix.speed = speed;
      fix.hasSpeed = speed >= 0? true : false;
      fix.systemTimestamp = timestamp;
      fix.timestamp = timestamp;      
      
      return fix;
   }

   /**
    * create method taking only a position and a timestamp
    *
    * @param latitude the latitude in degrees
    * @param longitude the longitude in degrees
    */
   public static GpsFixData create(double latitude, double longitude, long timestamp)
   {
      GpsFixData fix = new GpsFixData();

      fix.latitude = latitude;
      fix.longitude = longitude;

      fix.systemTimestamp = timestamp;
      fix.timestamp = timestamp;      
      
      return fix;
   }   
   
   /**
    * Method to create a copy of the given fix.
    */
   public static GpsFixData clone(GpsFixData oldFix)
   {
      GpsFixData fix = new GpsFixData();

      fix.latitude = oldFix.latitude;
      fix.longitude = oldFix.longitude;
      fix.altitude = oldFix.altitude;
      fix.altitudeAvailable = oldFix.altitudeAvailable;
      fix.altitudeAccuracy = oldFix.altitudeAccuracy;
      fix.speed = oldFix.speed;
      fix.hasSpeed = fix.speed >= 0 ? true : false;
      fix.systemTimestamp = oldFix.systemTimestamp;
      fix.timestamp = oldFix.timestamp;
      fix.modeAvailable = oldFix.modeAvailable;
      fix.mode = oldFix.mode;
      fix.latLonAccuracy = oldFix.latLonAccuracy;
      fix.hasLatLonAccuracy = oldFix.hasLatLonAccuracy;
      fix.satCount = oldFix.satCount;
      fix.hasSatCount = oldFix.hasSatCount;
      fix.hasAltitudeAccuracy = oldFix.hasAltitudeAccuracy;
      fix.heading = oldFix.heading;
      fix.hasBearing = oldFix.hasBearing;
      fix.quality = oldFix.quality;
      fix.speedAccuracy = oldFix.speedAccuracy;
                  
      return fix;
   }
   
   public String toString()
   {
      return " ts: " + this.timestamp + " systs:" + this.systemTimestamp + "  lat:" + this.latitude
              + " long: " + this.longitude +
              (this.isAltitudeAvailable() ? " alt:" + this.altitude : "")
              + " speed:" + this.speed + " latLonAccuracy:" + this.latLonAccuracy + " speedAccuracy:" + this.speedAccuracy
              + " quality:" + this.quality;
   }
   
   /**
    * Mode is passed as usable only when it has been set and is not -1.
    */
   public String formatLocationWithCurrentLocationFormat()
   {
      return formatLocationWithCurrentLocationFormat(null, isModeAvailable() && getMode() != -1L);
   }
}
