/*
 * Declares a util bar screen with its footer hidden. onCreate reads the two extras from the
 * starting intent and passes them to the PlatCoverageView in the plat_coverage_activity layout,
 * which does the loading and drawing.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;

import com.welvavex.mobile.android.widgets.PlatCoverageView;

/**
 * Shows the land ownership (Platinum) coverage of a state: its coverage image and the counties
 * covered. Started with the state's place name ("extra_place_code") and place id
 * ("extra_place_id").
 */
public class PlatCoverageActivity extends UtilBarBaseActivity {

	public static final String EXTRA_PLACE_CODE = "extra_place_code";
	public static final String EXTRA_PLACE_ID = "extra_place_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PlatCoverageView platCoverageView = (PlatCoverageView) findViewById(R.id.plat_coverage_view);
		// Missing extras reach the view as they are: a null place code and a place id of -1.
		platCoverageView.setupView(getIntent().getStringExtra(EXTRA_PLACE_CODE), getIntent().getIntExtra(EXTRA_PLACE_ID, -1));
	}

	@Override
	protected boolean hideFooter() {
		// Returning true hides the footer on this screen.
		return true;
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_layer_land_ownership);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.plat_coverage_activity;
	}
}
