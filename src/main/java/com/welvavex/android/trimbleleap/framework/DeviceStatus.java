/*
 * Wraps the receiver's connection state code as a single long so it can cross a Binder call, for
 * example as the argument of IDeviceStatusChangeListener.onStateChanged. writeToParcel writes only
 * that long and CREATOR reads it back into a new instance.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The receiver's connection state: 1 connected, 0 disconnected.
 */
public class DeviceStatus implements Parcelable
{
    private long deviceStatus;

    public DeviceStatus(long deviceStatus)
    {
        this.deviceStatus = deviceStatus;
    }

    public long getDeviceStatus()
    {
        return deviceStatus;
    }

    public static final Parcelable.Creator<DeviceStatus> CREATOR = new Parcelable.Creator<DeviceStatus>()
    {
        public DeviceStatus createFromParcel(Parcel in)
        {
            return new DeviceStatus(in.readLong());
        }

        public DeviceStatus[] newArray(int size)
        {
            return new DeviceStatus[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(deviceStatus);
    }
}
