/*
 * Pairs two long settings, a mount mode and a usage dynamics value, into a Parcelable;
 * writeToParcel and createFromParcel handle them in the same order.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageMode implements Parcelable
{
    private long mountMode;
    private long usageDynamics;

    public UsageMode(long mountMode, long usageDynamics) 
    {
        this.mountMode = mountMode;
        this.usageDynamics = usageDynamics;
    }
    
    public long getMountMode()
    {
        return mountMode;
    }

    public long getUsageDynamics()
    {
        return usageDynamics;
    }

    public static final Parcelable.Creator<UsageMode> CREATOR = new Parcelable.Creator<UsageMode>()
    {
        public UsageMode createFromParcel(Parcel in)
        {
            // Java evaluates the two reads left to right, so the first long becomes mountMode and
            // the second becomes usageDynamics, matching writeToParcel.
            return new UsageMode(in.readLong(), in.readLong());
        }

        public UsageMode[] newArray(int size)
        {
            return new UsageMode[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(mountMode);
        out.writeLong(usageDynamics);
    }
}
