/*
 * Android list preference whose onClick is widened to public, so code outside the preference can
 * open its choice dialog; it is built through the two-argument constructor that preference
 * inflation uses.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference whose dialog can also be opened from code.
 */
public class WelvavexListPreference extends ListPreference {

	public WelvavexListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Opens the choice dialog, as a tap on the preference does.
	 */
	@Override
	public void onClick() {
		super.onClick();
	}
}
