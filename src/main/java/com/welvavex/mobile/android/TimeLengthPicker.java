/*
 * Lets a user pick a duration as a number plus a unit, and stores it in the preference store as
 * one int count of seconds. When the dialog is bound, updateDialog splits the stored seconds back
 * into a number and a unit. When the dialog closes with OK, onDialogClosed multiplies the typed
 * number by the selected unit's factor and persists the result. mCurrentValueInSeconds is shared
 * by all of these and by getDisplayString, which formats the summary text.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * A preference type that allows a user to choose a time length
 */
public class TimeLengthPicker extends DialogPreference implements View.OnFocusChangeListener {
	public static final int DEFAULT_VALUE_IN_SECONDS = 604800; // One week
	protected Context context;
	protected EditText editText;
	protected Spinner spinner;
	/**
	 * Seconds. Set by onSetInitialValue and onDialogClosed, then read when the dialog is refilled
	 * and when the summary is formatted.
	 */
	protected int mCurrentValueInSeconds;

	public TimeLengthPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The layout must contain editText1 and spinner1, which onBindDialogView looks up every
		// time the dialog is bound.
		setDialogLayoutResource(R.layout.dialog_time_length_picker);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}
	
	protected void onBindDialogView(View view) {	   	
		editText = (EditText) view.findViewById(R.id.editText1);
		editText.setOnFocusChangeListener(this);
		
        spinner = (Spinner) view.findViewById(R.id.spinner1);
        
		// The unit labels come from getTimeArrayId, so a subclass can swap in its own list and
		// keep this binding code.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), getTimeArrayId(),
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		updateDialog(mCurrentValueInSeconds);		
	}

	protected int getTimeArrayId() {
		return R.array.time_array;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String digit = editText.getText().toString();
			// Empty text keeps the old value and persists nothing. For example, "3" with position
			// 1 (days) gives 3 * 86400 = 259200 seconds.
			if (digit.length() > 0) {
				mCurrentValueInSeconds = Integer.parseInt(digit) * getTimeFactorInSeconds(spinner.getSelectedItemPosition());
				persistInt(mCurrentValueInSeconds);
			}
		}
	}
	
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Restore existing value
        	mCurrentValueInSeconds = this.getPersistedInt(DEFAULT_VALUE_IN_SECONDS);
            
        } else {
            // Set default state from the XML attribute
    		mCurrentValueInSeconds = (Integer) defaultValue;
    		persistInt(mCurrentValueInSeconds);            
        }
    }

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		return typedArray.getInteger(index, DEFAULT_VALUE_IN_SECONDS);
	}
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so only a non-persistent one
        // carries the seconds in the saved state.
        if (this.isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }
        
        final SavedStateInteger myState = new SavedStateInteger(superState);
        myState.value = mCurrentValueInSeconds;
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly, so null or any other state type is handed to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(SavedStateInteger.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
         
        SavedStateInteger myState = (SavedStateInteger) state;
        super.onRestoreInstanceState(myState.getSuperState());
        updateDialog(myState.value);
    }
	
	/**
	 * Shows the largest unit that divides the value: 336 hours gives "2" weeks, 30 hours gives
	 * "30" hours. Values under one hour show "0" hours.
	 */
	protected void updateDialog(int seconds) {
		int hrs = seconds / 3600;
		if (hrs >= 168 && seconds % 604800 == 0) { // 1 week
			editText.setText(Integer.toString(hrs / 168));
			spinner.setSelection(2);
		} else if (hrs >= 24 && seconds % 86400 == 0) { // 1 day
			editText.setText(Integer.toString(hrs / 24));
			spinner.setSelection(1);
		} else {
			editText.setText(Integer.toString(hrs));
			spinner.setSelection(0);
		}
	}
	
	public String getDisplayString() {
		String displayString;
		// Each unit rounds down. 864000 seconds is 240 hours and shows as "1" week, 5400 seconds
		// shows as 1 hour, and anything under one hour is shown in whole minutes.
		int hrs = mCurrentValueInSeconds / 3600;
		
		if (hrs >= 168) {
			displayString = Integer.toString(hrs / 168) + " " + context.getString(R.string.weeks);
		} else if (hrs >= 24) {
			displayString = Integer.toString(hrs / 24) + " " + context.getString(R.string.days);
		} else if (hrs >= 1) {
			displayString = Integer.toString(hrs) + " " + context.getString(R.string.hours);
		} else {		
			displayString = Integer.toString(mCurrentValueInSeconds/ 60) + " " + context.getString(R.string.minutes);
		}
		
		return displayString;
	}
	
	protected int getTimeFactorInSeconds(int idx) {
		int factor;
		// Position 0 is hours, 1 is days and 2 is weeks, matching the selections made in
		// updateDialog. Any other position throws.
		if (idx == 0) { // Hours
			factor = 3600;
		} else if (idx == 1) { // Days
			factor = 86400;
		}else if (idx == 2) { // Weeks
			factor = 604800;
		} else {
			throw new IndexOutOfBoundsException();
		}
		
		return factor;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// When the field loses focus while empty, the stored value is written back into both
		// views.
		if(!hasFocus) {
			//If nothing is entered, reset it
			if (editText.getText().toString().length() == 0) {
				updateDialog(mCurrentValueInSeconds);
			}
		}
	}
}
