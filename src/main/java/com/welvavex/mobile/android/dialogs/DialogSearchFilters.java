/*
 * Shows a search-filter dialog with four spinners: activity, distance, difficulty and trailhead.
 * Each spinner opens on a position read from default shared preferences. The constructor inflates
 * the layout and fills the activity spinner from ActivityManager behind an "all activities" entry.
 * It builds the other three spinners through setupSpinner from array resources. The search button
 * saves the four positions, dismisses the dialog and calls the listener with BUTTON_POSITIVE. The
 * cancel button only dismisses. setupSpinner reads the view field, so the layout must be inflated
 * before it is called.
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

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.Vector;

public class DialogSearchFilters extends AlertDialog
{
	/**
	 * Inflated layout. It is read by setupSpinner and every findViewById here, and it is handed to
	 * setView at the end of the constructor.
	 */
	protected View view;

	public DialogSearchFilters(Context context, final DialogInterface.OnClickListener listener)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_search_filters, null);

		// Populate the activity spinner with the list of available
		// activities
		Vector<Activity> activities = ActivityManager.getActivities();
		// The array is one longer than the activity list because slot 0 holds the all-activities
		// label. For example, three activities give four entries, with activity i placed at
		// position i + 1.
		String[] activityNames = new String[activities.size() + 1];
		activityNames[0] = getContext().getString(R.string.all_activities);
		for (int i = 0; i < activities.size(); i++)
		{
			activityNames[i + 1] = activities.elementAt(i).getName();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Stored values are spinner positions, not ids or labels, so a default of 0 opens each
		// spinner on its first entry.
		final int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", 0);
		final int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
		final int difficultyPreferenceIndex = prefs.getInt("search_filters_difficulty_index", 0);
		final int trailHeadPreferenceIndex = prefs.getInt("search_filters_trailhead_index",0);

		final Spinner activitySpinner = (Spinner)view.findViewById(R.id.activitySpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, activityNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(adapter);
		// The selection is applied after setAdapter because the spinner has no items to select
		// before the adapter is attached.
		activitySpinner.setSelection(activityPreferenceIndex);

		final Spinner distanceSpinner = setupSpinner(R.id.distSpinner, R.array.select_search_distance);
		distanceSpinner.setSelection(distancePreferenceIndex);

		final Spinner difficultySpinner = setupSpinner(R.id.difficultySpinner, R.array.select_search_difficulty);
		difficultySpinner.setSelection(difficultyPreferenceIndex);
		
		final Spinner trailHeadSpinner = setupSpinner(R.id.trailHeadSpinner, R.array.select_search_trailhead);
		trailHeadSpinner.setSelection(trailHeadPreferenceIndex);
		
		Button searchButton = (Button)view.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Store search filter settings for future use
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				// Positions go under the same keys the constructor reads, so the next dialog
				// reopens with these choices.
				editor.putInt("search_filters_activity_index", activitySpinner.getSelectedItemPosition());
				editor.putInt("search_filters_distance_index", distanceSpinner.getSelectedItemPosition());
				editor.putInt("search_filters_difficulty_index", difficultySpinner.getSelectedItemPosition());
				editor.putInt("search_filters_trailhead_index", trailHeadSpinner.getSelectedItemPosition());
				// commit writes synchronously, so the new positions are stored before the listener
				// below runs and reads them.
				editor.commit();

				// Close this dialog
				dismiss();

				// Notify listener that the button has been pressed
				listener.onClick(DialogSearchFilters.this, AlertDialog.BUTTON_POSITIVE);
			}
		});

		Button cancelButton=(Button)view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel leaves the stored preferences untouched and never calls the listener.
				dismiss();
			}
		});

		// The inflated layout becomes the dialog's content here, after all spinners and buttons
		// are wired.
		setView(view);
	}

	/**
	 * Finds the spinner in the inflated view and attaches an adapter built from the given
	 * string-array resource, using platform item and dropdown layouts. It returns the spinner so
	 * the caller can set its selection.
	 */
	protected Spinner setupSpinner(int spinnerId, int spinnerItemsArray)
	{
		Spinner spinner = (Spinner)view.findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter =
			ArrayAdapter.createFromResource(getContext(), spinnerItemsArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}
}
