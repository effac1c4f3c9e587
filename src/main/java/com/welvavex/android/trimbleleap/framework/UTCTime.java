/*
 * Holds a position's UTC time as separate fields and passes them across Binder as five ints
 * followed by one double. CREATOR reads them back in exactly the order writeToParcel writes them,
 * so changing one side without the other shifts every later field.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The UTC time of a fix: year since 1900, month from 0, day of month, hour, minute and seconds with
 * their fraction.
 */
public class UTCTime implements Parcelable
{
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private double seconds;

    /**
     * Values are stored as given, with no range checks, so a month of 12 or a negative hour is
     * kept unchanged.
     */
    public UTCTime(int year, int month, int day, int hour, int minute, double seconds)
    {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.seconds = seconds;
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public double getSeconds()
    {
        return seconds;
    }

    public static final Parcelable.Creator<UTCTime> CREATOR = new Parcelable.Creator<UTCTime>()
    {
        public UTCTime createFromParcel(Parcel in)
        {
            // Read in the order writeToParcel writes.
            int year = in.readInt();
            int month = in.readInt();
            int day = in.readInt();
            int hour = in.readInt();
            int minute = in.readInt();
            // The double is read last because it is written last. Reading it earlier would take
            // the bytes of the remaining ints as part of the double.
            double seconds = in.readDouble();
            return new UTCTime(year, month, day, hour, minute, seconds);
        }

        public UTCTime[] newArray(int size)
        {
            return new UTCTime[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(year);
        out.writeInt(month);
        out.writeInt(day);
        out.writeInt(hour);
        out.writeInt(minute);
        out.writeDouble(seconds);
    }
}
