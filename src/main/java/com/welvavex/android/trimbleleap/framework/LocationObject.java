/*
 * Carries one position fix as a Parcelable value: datum, fix type, coordinates, velocity
 * components, accuracies, GPS week and time of week, UTC offset and time, plus station, geoidal
 * separation, PDOP and correction-age fields. Instances come from one of two constructors or are
 * rebuilt from a Parcel by CREATOR, which reads fields in exactly the order writeToParcel writes
 * them. The fields are private and exposed only through getters, with no setters.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationObject implements Parcelable
{
    private Datum datum;
    private long fixType;
    private double latitude;
    private double longitude;
    private double altitude;
    private double velocityNorth;
    private double velocityEast;
    private double velocityDown;
    private float verticalAccuracy;
    private float horizontalAccuracy;
    private int gpsWeek;
    private double gpsTow;
    private int utcOffset;
    private UTCTime utcTime;
    private int stationID;
    private double geoidalSeperation;
    private float pdop;
    private int ageOfCorrection;

    /**
     * Full constructor; CREATOR uses it so that all eighteen fields survive a Parcel round trip.
     */
    public LocationObject(Datum datum, long fixType, double latitude, double longitude, double altitude, 
            double velocityNorth, double velocityEast, double velocityDown, float verticalAccuracy, 
            float horizontalAccuracy, int gpsWeek, double gpsTow, int utcOffset, UTCTime utcTime,
            int stationID, double geoidalSeperation, float pdop, int ageOfCorrection)
    {
        this.datum = datum;
        this.fixType = fixType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude; 
        this.velocityNorth = velocityNorth;
        this.velocityEast = velocityEast;
        this.velocityDown = velocityDown;
        this.verticalAccuracy = verticalAccuracy;
        this.horizontalAccuracy = horizontalAccuracy;
        this.gpsWeek = gpsWeek;
        this.gpsTow = gpsTow;
        this.utcOffset = utcOffset;
        this.utcTime = utcTime;
        this.stationID = stationID;
        this.geoidalSeperation = geoidalSeperation;
        this.pdop = pdop;
        this.ageOfCorrection = ageOfCorrection;
    }

    /**
     * Shorter constructor that leaves stationID, geoidalSeperation, pdop and ageOfCorrection at
     * their Java defaults of 0; writeToParcel still writes those zeros, so a parceled copy carries
     * them too.
     */
    public LocationObject(Datum datum, long fixType, double latitude, double longitude, double altitude, 
            double velocityNorth, double velocityEast, double velocityDown, float verticalAccuracy, 
            float horizontalAccuracy, int gpsWeek, double gpsTow, int utcOffset, UTCTime utcTime)
    {
        this.datum = datum;
        this.fixType = fixType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude; 
        this.velocityNorth = velocityNorth;
        this.velocityEast = velocityEast;
        this.velocityDown = velocityDown;
        this.verticalAccuracy = verticalAccuracy;
        this.horizontalAccuracy = horizontalAccuracy;
        this.gpsWeek = gpsWeek;
        this.gpsTow = gpsTow;
        this.utcOffset = utcOffset;
        this.utcTime = utcTime;
    }
    
    public Datum getDatum()
    {
        return datum;
    }

    public long getFixType()
    {
        return fixType;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getAltitude()
    {
        return altitude;
    }
    
    public double getVelocityNorth()
    {
        return velocityNorth;
    }

    public double getVelocityEast()
    {
        return velocityEast;
    }

    public double getVelocityDown()
    {
        return velocityDown;
    }
    
    public float getVerticalAccuracy()
    {
        return verticalAccuracy;
    }

    public float getHorizontalAccuracy()
    {
        return horizontalAccuracy;
    }
    
    public int getGpsWeek()
    {
        return gpsWeek;
    }
    
    public double getGpsTow()
    {
        return gpsTow;
    }

    public int getUtcOffset()
    {
        return utcOffset;
    }

    public UTCTime getUtcTime()
    {
        return utcTime;
    }
    
    public int getStationID()
    {
        return stationID;
    }

    public double getGeoidalSeperation()
    {
        return geoidalSeperation;
    }

    public float getPdop()
    {
        return pdop;
    }

    public int getAgeOfCorrection()
    {
        return ageOfCorrection;
    }

    public static final Parcelable.Creator<LocationObject> CREATOR = new Parcelable.Creator<LocationObject>()
    {
        // Reads each field in the same sequence and with the same primitive widths as
        // writeToParcel; reading a float where a double was written, for example, would shift
        // every later field.
        public LocationObject createFromParcel(Parcel in)
        {
            Datum datum = in.readParcelable(UTCTime.class.getClassLoader());
            long fixType = in.readLong();
            double latitude = in.readDouble();
            double longitude = in.readDouble();
            double altitude = in.readDouble();
            double velocityNorth = in.readDouble();
            double velocityEast = in.readDouble();
            double velocityDown = in.readDouble();
            float verticalAccuracy = in.readFloat();
            float horizontalAccuracy = in.readFloat();
            int gpsWeek = in.readInt();
            double gpsTow = in.readDouble();
            int utcOffset = in.readInt();
            // readParcelable restores the nested object using the class name that writeParcelable
            // recorded, and yields null when null was written.
            UTCTime utcTime = in.readParcelable(UTCTime.class.getClassLoader());
            int stationID = in.readInt();
            double geoidalSeperation = in.readDouble();
            float pdop = in.readFloat();
            int ageOfCorrection = in.readInt();
            return new LocationObject(datum, fixType, latitude, longitude, altitude, velocityNorth, velocityEast, 
                    velocityDown, verticalAccuracy, horizontalAccuracy, gpsWeek, gpsTow, utcOffset, utcTime,
                    stationID, geoidalSeperation, pdop, ageOfCorrection);
        }

        // Sizes typed arrays when LocationObject arrays are read from a Parcel; the elements start
        // as null.
        public LocationObject[] newArray(int size)
        {
            return new LocationObject[size];
        }
    };

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the eighteen fields in a fixed order that createFromParcel mirrors. Adding or
     * reordering a field needs the same change on both sides, or values land in the wrong fields.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        // writeParcelable records the object's class name before its contents, or a null marker,
        // which lets the reader locate the matching CREATOR.
        out.writeParcelable(datum, flags);
        out.writeLong(fixType);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeDouble(velocityNorth);
        out.writeDouble(velocityEast);
        out.writeDouble(velocityDown);
        out.writeFloat(verticalAccuracy);
        out.writeFloat(horizontalAccuracy);
        out.writeInt(gpsWeek);
        out.writeDouble(gpsTow);        
        out.writeInt(utcOffset);
        out.writeParcelable(utcTime, flags);
        out.writeInt(stationID);
        out.writeDouble(geoidalSeperation);
        out.writeFloat(pdop);
        out.writeInt(ageOfCorrection);
    }
}
