/*
 * Declares the trip computer screen in the dashboard holder layout. Its only work is to put a
 * ComputerFragment into the tool area when the screen is created.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.mobile.android.fragment.ComputerFragment;

/**
 * Tool screen of the trip computer: hosts ComputerFragment, which shows the trip fields, in the
 * tool area.
 */
public class ComputerActivity extends UtilBaseActivity {
	protected ComputerFragment computerFragment;

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_computer);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dashboard_holder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before the base onCreate can set any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		computerFragment = toolFragment(new ComputerFragment());
	}
}
