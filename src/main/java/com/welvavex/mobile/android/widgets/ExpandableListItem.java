/*
 * Holds a row name and a mutable list of detail strings and lets them travel in a Parcel: the name
 * is written first, then the list, and both are read back in that order.
 */
package com.welvavex.mobile.android.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Simple container for an expandable list row.
 */
public class ExpandableListItem implements Parcelable {

    private String name;
    /**
     * Starts empty and getDetails returns it directly, so callers add details in place.
     */
    private ArrayList<String> details = new ArrayList<String>();

    public static final Parcelable.Creator<ExpandableListItem> CREATOR = new Parcelable.Creator<ExpandableListItem>() {
        public ExpandableListItem createFromParcel(Parcel in) {
            return new ExpandableListItem(in);
        }

        public ExpandableListItem[] newArray(int size) {
            return new ExpandableListItem[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; readList appends into the list the
     * field initialiser created, using a null class loader.
     */
    private ExpandableListItem(Parcel in) {
        this.name = in.readString();
        in.readList(details, null);
    }
    
    public ExpandableListItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getDetails() {
        return details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeList(this.details);
    }
}
