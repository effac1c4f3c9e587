/*
 * Declares the charts tool screen, which reuses the shared dashboard holder layout. onCreate puts
 * a new ChartsFragment into the tool area and keeps it in chartsFragment. Each resume calls
 * updateChart on it, and each view update from the tracking base calls updateStats.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.mobile.android.fragment.ChartsFragment;

/**
 * Tool screen of the trip profile chart: hosts ChartsFragment in the tool area, builds its chart
 * when shown and refreshes its points while the trip records.
 */
public class ChartsActivity extends UtilBaseActivity {
	protected ChartsFragment chartsFragment;

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_charts);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dashboard_holder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content view is set, which the base onCreate
		// may do, so it comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		chartsFragment = toolFragment(new ChartsFragment());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The chart is rebuilt on every resume, so data recorded while the screen was hidden shows
		// up when the user returns to it.
		chartsFragment.updateChart();
	}

	@Override
	protected void updateViews() {
		super.updateViews();
		chartsFragment.updateStats();
	}
}
