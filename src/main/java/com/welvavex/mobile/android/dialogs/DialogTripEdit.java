/*
 * Runs an activity form that edits a trip's name, description, summary and trailhead directions.
 * onCreate loads the trip whose id arrives in the launching intent's extras and fills the four
 * fields from it. Name and description also survive instance-state save and restore. On the
 * positive button, it returns result code 2 carrying the trip id and the four texts as extras,
 * then finishes. When the configured application name equals "TerrainNavigatorMobile", ignoring
 * case, an empty name or a name with reserved file-name characters is rejected with a toast
 * instead.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogTripEdit extends DialogActivity
{
	/**
	 * Keys for the result intent's extras. EXTRA_TRIP_ID is also the key read from the launching
	 * intent.
	 */
	public static final String EXTRA_TRIP_ID = "extra_trip_id";
	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_DESCRIPTION = "extra_description";
	public static final String EXTRA_SUMMARY = "extra_summary";
	public static final String EXTRA_DIRECTIONS_TO_TRAIL_HEAD = "extra_directions_to_trail_head";

	protected EditText nameField;
	protected EditText descriptionField;
	protected EditText summary;
	protected EditText toTrailHead;
	
	/**
	 * Loaded in onCreate, and stays null when the launching intent carries no extras.
	 */
	private Trip trip;

	@Override
	protected String getViewTitle()
	{
		return getString(R.string.edit_trip);
	}

	@Override
	protected int utilViewLayout()
	{
		return R.layout.dialog_trip_edit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Bundle.getInt returns 0 when the extras exist but lack EXTRA_TRIP_ID, so that id is
			// what gets looked up.
			trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, extras.getInt(EXTRA_TRIP_ID), true, false);
		}
		nameField = (EditText)findViewById(R.id.TitleEditView);
		descriptionField = (EditText)findViewById(R.id.DescriptionEditView);

		summary = (EditText)findViewById(R.id.SummaryEditView);
		toTrailHead = (EditText)findViewById(R.id.ToTrailHeadEditView);
				
		// Fields are filled only when a trip was found; otherwise they keep the layout's text.
		if (trip != null)
		{
			nameField.setText(trip.getName());
			descriptionField.setText(trip.getDescription());

			summary.setText(trip.getSummary());
			toTrailHead.setText(trip.getTrailHead());

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only name and description go into the bundle, under keys read back in
		// onRestoreInstanceState.
		outState.putString("trip-name", nameField.getText().toString());
		outState.putString("trip-desc", descriptionField.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// onRestoreInstanceState runs after onCreate, so the restored text below replaces what was
		// loaded from the trip.
		super.onRestoreInstanceState(savedInstanceState);
		
		String name = savedInstanceState.getString("trip-name");
		// A missing key leaves the field as onCreate set it.
		if (name != null)
		{
			nameField.setText(name);
		}
		String desc = savedInstanceState.getString("trip-desc");
		if (desc != null)
		{
			descriptionField.setText(desc);
		}
	}

	@Override
	protected void positiveButtonClicked()
	{
		// The application-name check selects a validated path or a direct path; both build the
		// same result intent.
		if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get()))
		{
			// Check to see if the trip file name is appropriate for TNM
			if (nameField.getText().length() == 0)
			{
				Toast.makeText(this, "Project name cannot be empty", Toast.LENGTH_LONG)
						.show();
			}
			else if (isTripNameValid(nameField.getText().toString()))
			{
				// Reached only for a non-empty name with no reserved character.
				Intent data = new Intent();
				data.putExtra(EXTRA_TRIP_ID, trip.getId());
				data.putExtra(EXTRA_NAME, nameField.getText().toString());
				data.putExtra(EXTRA_DESCRIPTION, descriptionField.getText()
						.toString());
				data.putExtra(EXTRA_SUMMARY, summary.getText().toString());
				data.putExtra(EXTRA_DIRECTIONS_TO_TRAIL_HEAD, toTrailHead
						.getText().toString());				
				// Both branches finish with result code 2 and the same five extras, so callers see
				// one result shape.
				setResult(2, data);
				finish();
			}
			else
			{
				// A name with a reserved character shows the localized notice and keeps the form
				// open for correction.
				Toast.makeText(
						this,
						getString(R.string.invalid_trip_name_notification),
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Intent data = new Intent();
			data.putExtra(EXTRA_TRIP_ID, trip.getId());
			data.putExtra(EXTRA_NAME, nameField.getText().toString());
			data.putExtra(EXTRA_DESCRIPTION, descriptionField.getText()
					.toString());
			data.putExtra(EXTRA_SUMMARY, summary.getText().toString());
			data.putExtra(EXTRA_DIRECTIONS_TO_TRAIL_HEAD, toTrailHead.getText()
					.toString());
			setResult(2, data);
			finish();
		}
	}
	
	/**
	 * Returns false if any of the nine characters / \ : * ? " < > | appears anywhere in the name.
	 * For example, "Hike: day 1" fails on the colon and "Hike day 1" passes. An empty name passes
	 * here, which is why the caller tests for emptiness first.
	 */
	private boolean isTripNameValid(String tripName)
	{
		/** invalid character for file name / \ : * ? " < > | */
		Pattern pattern = Pattern.compile("[/\\\\:*?\"<>|]");
		Matcher matcher = pattern.matcher(tripName);
		return !matcher.find();
	}

}
