/*
 * Holds one satellite's status as a Parcelable: constellation, satellite number, elevation,
 * azimuth, signal-to-noise ratio and whether it was used.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class SatelliteInfo implements Parcelable
{
    private long satelliteSystem;       //Constellation type 
    private byte satelliteNumber;       //Identifying number for an SV within a satellite system
    /**
     * Stored as a signed byte, so the value range is -128 to 127.
     */
    private byte elevation;             //Elevation of the satellite
    private int azimuth;                //Azimuth of the satellite
    private byte snr;                   //Signal-to-noise ratio for this satellite
    private boolean used;               //Whether the satellite was used

    public SatelliteInfo(long satelliteSystem, byte satelliteNumber, byte elevation, int azimuth, byte snr, boolean used)
    {
        this.satelliteSystem = satelliteSystem;
        this.satelliteNumber = satelliteNumber;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
        this.used = used;
    }
    
    public long getSatelliteSystem()
    {
        return satelliteSystem;
    }

    public byte getSatelliteNumber()
    {
        return satelliteNumber;
    }

    public byte getElevation()
    {
        return elevation;
    }

    public int getAzimuth()
    {
        return azimuth;
    }

    public byte getSnr()
    {
        return snr;
    }

    public boolean isUsed()
    {
        return used;
    }

    public static final Parcelable.Creator<SatelliteInfo> CREATOR = new Parcelable.Creator<SatelliteInfo>()
    {
        public SatelliteInfo createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the reads happen in the same order
            // writeToParcel writes the fields; the used flag comes back true for any nonzero int.
            return new SatelliteInfo(in.readLong(), in.readByte(), in.readByte(), in.readInt(), in.readByte(), in.readInt() != 0);
        }

        public SatelliteInfo[] newArray(int size)
        {
            return new SatelliteInfo[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * The byte fields use writeByte, so their widths match the readByte calls exactly.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(satelliteSystem);
        out.writeByte(satelliteNumber);
        out.writeByte(elevation);
        out.writeInt(azimuth);
        out.writeByte(snr);
        // Written as an int, 1 for true and 0 for false, to match the int read in
        // createFromParcel.
        out.writeInt(used ? 1 : 0);
    }
}
