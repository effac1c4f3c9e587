/*
 * Carries a receiver position's datum code as a single long across a Binder call. writeToParcel
 * writes that long and CREATOR reads it back, so the parcel holds nothing else.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The datum of a position from the receiver, one of the DatumType constants.
 */
public class Datum implements Parcelable
{
    private long datumType;

    public Datum(long datumType)
    {
        this.datumType = datumType;
    }

    public static final Parcelable.Creator<Datum> CREATOR = new Parcelable.Creator<Datum>()
    {
        public Datum createFromParcel(Parcel in)
        {
            return new Datum(in.readLong());
        }

        public Datum[] newArray(int size)
        {
            return new Datum[size];
        }
    };

    public int describeContents()
    {
        // Nothing such as a file descriptor is written, so there are no special contents to flag.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(datumType);
    }
}
