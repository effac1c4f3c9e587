/*
 * Wraps an array of SatelliteInfo so the whole set can cross a Binder call as one Parcelable; it
 * writes the array with writeParcelableArray and restores it through a private Parcel constructor.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SatelliteInfoArray implements Parcelable
{
    public SatelliteInfo[] satelliteInfos;

    public SatelliteInfoArray(SatelliteInfo[] satelliteInfos)
    {
        this.satelliteInfos = satelliteInfos;
    }

    public SatelliteInfo[] getSatelliteInfos()
    {
        return satelliteInfos;
    }

    private void readFromParcel(Parcel in)
    {
        // The framework returns a Parcelable[], which cannot be cast to SatelliteInfo[].
        // Arrays.copyOf builds a new array of the right element type, and an element that is not a
        // SatelliteInfo throws ArrayStoreException. An array written as null stays null.
        Parcelable[] parcelableArray = in.readParcelableArray(SatelliteInfo.class.getClassLoader());
        SatelliteInfo[] satelliteArray = null;
        if (parcelableArray != null)
        {
            satelliteArray = Arrays.copyOf(parcelableArray, parcelableArray.length, SatelliteInfo[].class);
        }

        this.satelliteInfos = satelliteArray;
    }

    public static final Creator<SatelliteInfoArray> CREATOR = new Creator<SatelliteInfoArray>()
    {
        public SatelliteInfoArray createFromParcel(Parcel in)
        {
            return new SatelliteInfoArray(in);
        }

        public SatelliteInfoArray[] newArray(int size)
        {
            return new SatelliteInfoArray[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelableArray(satelliteInfos, 0);
    }

    private SatelliteInfoArray(Parcel in)
    {
        readFromParcel(in);
    }
}
