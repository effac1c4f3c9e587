/*
 * Declares the compass tool screen in the dashboard holder layout. The CompassFragment made in
 * onCreate gets the current waypoint as its target in two places: on each resume, and from
 * updatedWaypoint once the base class has handled the change.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.mobile.android.fragment.CompassFragment;

/**
 * Tool screen of the compass: hosts CompassFragment in the tool area and gives it the current
 * waypoint as its target whenever the screen shows or the waypoint changes.
 */
public class CompassActivity extends UtilBaseActivity {
	protected CompassFragment compassFragment;

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_compass);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dashboard_holder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate, because a feature requested after
		// content is set is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		compassFragment = toolFragment(new CompassFragment());
	}

	@Override
	protected void onResume() {
		super.onResume();
		compassFragment.setNavLocation(getCurrentWaypoint());
	}

	@Override
	public void updatedWaypoint() {
		super.updatedWaypoint();
		// A waypoint update reaches the fragment only when the field is assigned and the fragment
		// is attached, so an update arriving outside that span is dropped.
		if (compassFragment != null && compassFragment.isAdded()) {
			compassFragment.setNavLocation(getCurrentWaypoint());
		}
	}
}
