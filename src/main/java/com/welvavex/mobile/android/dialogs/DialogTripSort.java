/*
 * Shows a dialog that picks a trip sort field and a sort direction. Both choices are restored from
 * default shared preferences when the dialog opens. The field is a spinner position over an array
 * resource, and the direction is a toggle whose checked state means ascending. The OK button
 * stores both values, dismisses the dialog, then calls the listener with BUTTON_POSITIVE.
 * setupSpinner depends on the view field being inflated first.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;

public class DialogTripSort extends AlertDialog
{

	protected View view;   

	public DialogTripSort(Context context, final DialogInterface.OnClickListener listener)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_trip_sort, null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With nothing stored, the dialog opens on option position 1 and descending order, since
		// sortAsc defaults to false.
		final int sortField = prefs.getInt("trip_sort_field", 1);
		final boolean sortAsc = prefs.getBoolean("trip_sort_asc", false);

		final Spinner sortSpinner = setupSpinner(R.id.sortSpinner, R.array.trip_sort_options);
		sortSpinner.setSelection(sortField);

		Button okButton = (Button)view.findViewById(R.id.ok_button);
		final ToggleButton orderToggle = (ToggleButton)view.findViewById(R.id.orderToggle);
		// The checked state stands for ascending and mirrors the stored boolean.
		orderToggle.setChecked(sortAsc);
		okButton.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				// Store trip sort settings for future use
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				// Written under the same keys read in the constructor, so the dialog reopens on
				// the saved choice.
				editor.putInt("trip_sort_field", sortSpinner.getSelectedItemPosition());
				editor.putBoolean("trip_sort_asc", orderToggle.isChecked());
				editor.commit();

				// Close this dialog
				dismiss();

				// Notify listener that the button has been pressed
				listener.onClick(DialogTripSort.this, AlertDialog.BUTTON_POSITIVE);
			}
		});


		setView(view);
	}

	/**
	 * Same as a plain spinner setup except that the closed spinner uses the app's item_spinner
	 * layout, while the dropdown uses the platform layout.
	 */
	protected Spinner setupSpinner(int spinnerId, int spinnerItemsArray)
	{
		Spinner spinner = (Spinner)view.findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter =
			ArrayAdapter.createFromResource(getContext(), spinnerItemsArray, R.layout.item_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

}
