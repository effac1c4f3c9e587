/*
 * Reuses the duration dialog with minutes, hours and days, plus a fourth "never" item that is
 * stored as the sentinel -1 seconds. Choosing never disables the number field, and closing with it
 * selected persists -1. The -1 is turned back into the never item when the dialog is refilled, and
 * into a never label in the summary.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * Identical to {@link TimeLengthPicker} but adds a "never" option.
 */
public class TimeLengthPickerNever extends TimeLengthPicker {

	private static final int SPINNER_ITEM_IDX_NEVER = 3;
	
	public TimeLengthPickerNever(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
        
        // Picking a real unit re-enables the number field, and picking never disables it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				editText.setEnabled(position != SPINNER_ITEM_IDX_NEVER);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}        	
        });
	}
	
	@Override
	protected int getTimeArrayId() {
		return R.array.time_array_never;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Any other selection, or a cancel, falls through to the parent, which multiplies by this
		// class's minute, hour and day factors.
		if (positiveResult && spinner.getSelectedItemPosition() == SPINNER_ITEM_IDX_NEVER) {
			mCurrentValueInSeconds = -1;
			persistInt(mCurrentValueInSeconds);
		} else {
			super.onDialogClosed(positiveResult);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// Without a default attribute, the preference starts as never.
		return typedArray.getInteger(index, -1);
	}
	
	@Override
	protected void updateDialog(int seconds) {
		if (seconds == -1) {
			editText.setEnabled(false);
			spinner.setSelection(SPINNER_ITEM_IDX_NEVER);
		} else {
			int hrs = seconds / 3600;
			// Worked values: 172800 seconds shows "2" days and 7200 shows "2" hours. 5400 is not a
			// whole number of hours, so it shows "90" minutes.
			if (hrs >= 24 && seconds % 86400 == 0) { // 1 day
				editText.setText(Integer.toString(hrs / 24));
				spinner.setSelection(2);
			} else if (hrs >= 1 && seconds % 3600 == 0) { // 1 hour
				editText.setText(Integer.toString(hrs));
				spinner.setSelection(1);
			} else { // Minutes
				editText.setText(Integer.toString(seconds / 60));
				spinner.setSelection(0);
			}
		}
	};
	
	@Override
	protected int getTimeFactorInSeconds(int idx) {
		int factor;
		if (idx == 0) { // Minutes
			factor = 60; 
		} else if (idx == 1) { // Hours
			factor = 3600;
		} else if(idx == 2){ // Days
			factor = 86400;
		} else {
			throw new IndexOutOfBoundsException();
		}
		
		return factor;
	}
	
	@Override
	public String getDisplayString() {
		String returnVal;
		
		if (mCurrentValueInSeconds == -1) {
			returnVal = context.getString(R.string.time_length_never);
		} else {
			returnVal = super.getDisplayString();
		}
		
		return returnVal;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus) {
			//If nothing is entered, reset it
			if (editText.getText().toString().length() == 0) {
				// For never the field is left empty, because updateDialog puts no number in it for
				// -1.
				if (mCurrentValueInSeconds == -1) {
					editText.setText("");
				} else {
					updateDialog(mCurrentValueInSeconds);
				}
			}
		}
	}
}
