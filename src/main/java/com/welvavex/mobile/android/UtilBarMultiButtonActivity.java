/*
 * Declares a util bar screen whose header layout has two more buttons. setupUtilView stores both
 * in fields before the base setup runs. The click methods do nothing here.
 */
package com.welvavex.mobile.android;

import android.view.View;
import android.widget.Button;

/**
 * Util bar screen with two more buttons in the header. Both are hidden until a subclass shows them;
 * a click calls button1Clicked or button2Clicked.
 */
public abstract class UtilBarMultiButtonActivity extends UtilBarBaseActivity {

	protected Button button1;
	protected Button button2;

	@Override
	protected int baseLayout() {
		// This layout has to contain the button1 and button2 ids, because setupUtilView casts what
		// it finds there to Button.
		return R.layout.util_bar_multi_button;
	}

	/**
	 * The header buttons are found before the subclass view is set up, so subclasses can use them
	 * from setupUtilView on.
	 */
	@Override
	protected void setupUtilView() {
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		super.setupUtilView();
	}

	/**
	 * No-op defaults; subclasses override these to handle the header buttons.
	 */
	public void button1Clicked(View sender) {
	}

	public void button2Clicked(View sender) {
	}
}
