/*
 * Single callback reporting that follow-me mode was switched, with its new state.
 */
package com.welvavex.mobile.android.map;

public interface MapOverlayListener {
	public void onFollowMeModeChanged(boolean followMeEnabled);	
}
