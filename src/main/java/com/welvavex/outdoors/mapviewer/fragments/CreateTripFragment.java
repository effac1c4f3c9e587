/*
 * Form fragment for a trip's name, summary, description and trail head that starts a recording
 * trip as soon as it is set up. onActivityCreated fills the fields, wires the header buttons and
 * asks the map activity to create the active trip from name and summary. The Done button later
 * writes all four fields into the recording trip and saves it through TripManager.
 * onSaveInstanceState stores the field texts under the keys that onActivityCreated reads back.
 * Every callback casts the host to MapViewerMapActivity, so it must be one.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateTripFragment extends WelvavexFragment  {

    private EditText nameEditText;
    private EditText summaryEditText;
    private EditText descEditText;
    private EditText toTrailHeadEditText;
    /**
     * Shown in the My Trips button label; set from outside through setNumberOfTrips.
     */
    private int numberOfTrips;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_trip_create, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        nameEditText = (EditText)findViewById(R.id.name_entry_view);
        summaryEditText = (EditText)findViewById(R.id.summary_entry_view);
		descEditText = (EditText)findViewById(R.id.description_edit_view);
		toTrailHeadEditText = (EditText)findViewById(R.id.totrailhead_edit_view);
	    // On a first start the name defaults to the trip string, a space and today's date in the
	    // locale's short format.
	    Date date = Calendar.getInstance().getTime();
	    String dateString = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(date);
	    if(savedInstanceState==null)
	    {
		    nameEditText.setText(getString(R.string.trip) + " " + dateString);
	    }
	    else
	    {
	    	// After a restore, each field gets the text saved under the same key in
	    	// onSaveInstanceState.
	    	nameEditText.setText(savedInstanceState.getString("name"));
	    	summaryEditText.setText(savedInstanceState.getString("summary"));
			descEditText.setText(savedInstanceState.getString("desc"));
			toTrailHeadEditText.setText(savedInstanceState.getString("totrailhead"));
	    }
		setupHeaderItems();
		// This runs on every activity creation, restores included, and createActiveTrip first
		// closes any trip that is already recording.
		String name = nameEditText.getText().toString();
		String summary = summaryEditText.getText().toString();
		((MapViewerMapActivity)getActivity()).createActiveTrip(1, name, summary);
	}
	
	@Override
	public void onResume()
	{
		// Each resume gives the map activity a chance to show a pending waypoint and create POIs
		// from smart paste.
		super.onResume();
		((MapViewerMapActivity)getActivity()).showCreatePoiIfShouldCreateWaypoint();
        ((MapViewerMapActivity) getActivity()).createAnyPendingPoisFromSmartPaste();
	}
	
	@Override
	protected String getViewNameForGoogleAnalytics() {
		return "Create Trip pane";
	}

	public void setNumberOfTrips(int numOfTrips){
		this.numberOfTrips = numOfTrips;
	}

	public void setupHeaderItems()
	{
       // Found through the activity's views, while the Done button below comes from this
       // fragment's own views.
       final Button myTripsButton = (Button)this.getActivity().findViewById(R.id.my_trips_button);
		String tripStr;

		// Zero leaves the count out; with 3 trips the label is the My Trips text followed by
		// "(3)".
		if (numberOfTrips != 0) {
			tripStr = getString(R.string.tool_my_trips) + "(" + numberOfTrips + ")";
		}
		else {
			tripStr = getString(R.string.tool_my_trips);
		}

		myTripsButton.setText(tripStr);

		myTripsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The keyboard is hidden before switching to the trip list.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myTripsButton.getWindowToken(), 0);
				((MapViewerMapActivity)getActivity()).showMyTripListFragment();
            }

        });
		myTripsButton.postInvalidate();

        final Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // update current trip
	            String name = nameEditText.getText().toString();
	            String summary = summaryEditText.getText().toString();
				String description = descEditText.getText().toString();
				String trlHead = toTrailHeadEditText.getText().toString();

	            // -1 means no trip is recording; the trip is then created from name and summary
	            // only, so description and trail head are not stored in this branch.
	            if (ConfigurationManager.currentlyRecordingTripId.get() == -1)
	            {
					((MapViewerMapActivity)getActivity()).createActiveTrip(1, name, summary);
					// Logged as an error because onActivityCreated already creates the trip before
					// Done can be pressed.
					Debug.e("trip should be created and active by the time we press done");
	            }
	            else
	            {
                    // The application's recording trip object is changed in place and then
                    // persisted with saveTrip.
                    Trip currentTrip = ((MapViewerMapActivity)getActivity()).getOutdoorsApplication().getRecordingTrip();
                    currentTrip.setName( name );
                    currentTrip.setSummary(summary);
                    currentTrip.setDescription(description);
                    currentTrip.setTrailHead(trlHead);

                    TripManager.getInstance().saveTrip(currentTrip);
	            }

                // Uses the Done button's window token to close the keyboard it belongs to.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(doneButton.getWindowToken(), 0);

                ((MapViewerMapActivity) getActivity()).setupTripNameLayout();

				// back to the "My Trips" screen
				((MapViewerMapActivity)getActivity()).showMyTripListFragment();
            }
        });
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The fields stay null until onActivityCreated assigns them, so each key is written only
		// when its field exists.
		if(nameEditText != null) {
			outState.putString("name", nameEditText.getText().toString());
		}

		if(summaryEditText != null) {
			outState.putString("summary", summaryEditText.getText().toString());
		}

		if(descEditText != null) {
			outState.putString("desc", descEditText.getText().toString());
		}

		if(toTrailHeadEditText != null) {
			outState.putString("totrailhead", toTrailHeadEditText.getText().toString());
		}

		super.onSaveInstanceState(outState);
	}
}
