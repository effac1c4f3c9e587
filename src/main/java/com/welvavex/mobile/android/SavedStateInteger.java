/*
 * Writes the superclass state to the parcel first and the int after it. The Parcel constructor
 * reads them back in the same order, so the two sides must stay in step.
 */
package com.welvavex.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * Saved state of a preference that carries one int value.
 */
public class SavedStateInteger extends Preference.BaseSavedState {

	public int value;

	public SavedStateInteger(Parcel source) {
		super(source);
		// This read must match the single writeInt in writeToParcel.
		value = source.readInt();
	}

	public SavedStateInteger(Parcelable superState) {
		// A state built from the superclass state leaves value at 0 until the preference sets it.
		super(superState);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(value);
	}

	/**
	 * Android uses CREATOR to rebuild the state from a parcel and to make arrays of it.
	 */
	public static final Parcelable.Creator<SavedStateInteger> CREATOR = new Parcelable.Creator<SavedStateInteger>() {
		public SavedStateInteger createFromParcel(Parcel in) {
			return new SavedStateInteger(in);
		}

		public SavedStateInteger[] newArray(int size) {
			return new SavedStateInteger[size];
		}
	};
}
