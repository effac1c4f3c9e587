package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;

/** Base class for Android Activity which are shown as dialog.

* Derived classes can override the protected handlers setupButtons(),
* positiveButtonClicked() and negativeButtonlicked().
*/
public abstract class DialogActivity extends UtilBarBaseActivity {

	/**
	 * The window feature must be requested before super.onCreate, which may set the content view;
	 * requesting it afterwards is rejected by the platform.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		// Keep the onscreen keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onCreate(savedInstanceState);
	}


	/** 
	* setupButtons() can be overriden in the derived class to set events that handle when 
	* the dialog's left and right buttons are pressed.
	* This base class will not set any initial captions so they should be set in
	* the derived class
	*/
	protected void setupButtons() {
	
	}

	/*
	* Set the captions for the dialog's buttons
	*/
	public void setLeftText(String strText) {
		leftButton.setText(strText);
	}
	
	/**
	 * Takes a string resource id.
	 */
	public void setLeftText(int ids) {
		leftButton.setText(ids);
	}

	public void setRightText(String strText) {
		rightButton.setText(strText);
	}

	public void setRightText(int ids) {
		rightButton.setText(ids);
	}


	@Override
	protected int baseLayout() {
		return R.layout.util_dialog_base;
	}

	@Override
	protected void setupUtilView() {
		super.setupUtilView();
		// Buttons are wired after the base util view is built, so derived setupButtons() can rely
		// on both buttons existing.
		setupButtons();
	}

	/**
	* Handler for positive button press.
	* Derived class can override to set a different result code.
	*/
	@Override
	public void leftClicked(View sender) {
			positiveButtonClicked();
	}


	protected void positiveButtonClicked() {
		// Result code 2 marks the positive choice. Unlike the negative path, this does not finish
		// the activity, so derived classes must close it themselves if needed.
		setResult(2);
	}

	/**
	* Handler for negative button press.
	* Derived class can override to set a different result code.
	*/

	@Override
	public void rightClicked(View sender) {
		negativeButtonlicked();
	}
	protected void negativeButtonlicked() {
		// Result code 3 marks the negative choice, and the activity is finished right after the
		// result is set.
		setResult(3);
		finish();
	}
}
