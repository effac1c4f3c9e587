/*
 * Edit form for a trip's name, description, summary and trail head. setTripId loads the trip
 * before the fragment's views exist. onActivityCreated then fills the fields from that trip, or
 * after recreation reloads the trip by its saved id and restores the typed text. Saving copies the
 * fields into the trip and stores it through TripManager. If the trip is the one being recorded,
 * saving also updates the recording trip's name and the name layout, then returns to the trip
 * list.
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

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

public class TripEditDetailsFragment extends WelvavexFragment {

    protected EditText nameField;
    protected EditText descriptionField;
    protected EditText summary;
    protected EditText toTrailHead;
    /**
     * tripId is kept so the trip can be reloaded after recreation. A value of 0 means no trip was
     * set.
     */
    private Trip trip;
    private int tripId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_trip_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The edit views are looked up in the activity's view hierarchy, not through the
        // fragment's own view.
        nameField = (EditText) getActivity().findViewById(R.id.TitleEditView);
        descriptionField = (EditText) getActivity().findViewById(R.id.DescriptionEditView);
        summary = (EditText) getActivity().findViewById(R.id.SummaryEditView);
        toTrailHead = (EditText) getActivity().findViewById(R.id.ToTrailHeadEditView);
        // On first creation, trip must already be loaded by setTripId.
        if (savedInstanceState == null) {
            nameField.setText(trip.getName());
            descriptionField.setText(trip.getDescription());
            summary.setText(trip.getSummary());
            toTrailHead.setText(trip.getTrailHead());
        } else {
            // The saved text overrides the stored trip values, so edits not yet saved survive
            // recreation. A saved id of 0 skips the reload.
            this.tripId = savedInstanceState.getInt("tripId");
            if(tripId != 0)
                trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, true, false);
            nameField.setText(savedInstanceState.getString("name"));
            descriptionField.setText(savedInstanceState.getString("desc"));
            summary.setText(savedInstanceState.getString("summary"));
            toTrailHead.setText(savedInstanceState.getString("totrailHead"));
        }
        setupButtons();
    }

    @Override
    protected String getViewNameForGoogleAnalytics() {
        return "Trip Details Edit pane";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fields are null until onActivityCreated has run, so each one is checked before it is
        // saved.
        outState.putInt("tripId", tripId);
        if (nameField != null) {
            outState.putString("name", nameField.getText().toString());
        }
        if (descriptionField != null) {
            outState.putString("desc", descriptionField.getText().toString());
        }
        if (summary != null) {
            outState.putString("summary", summary.getText().toString());
        }
        if (toTrailHead != null) {
            outState.putString("totrailHead", toTrailHead.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    private void setupButtons() {
        final Button myTripsButton = (Button) getActivity().findViewById(R.id.my_trips_button);
        myTripsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before switching fragments.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myTripsButton.getWindowToken(), 0);
                ((MapViewerMapActivity) getActivity()).showMyTripListFragment();

            }
        });

        final Button saveButton = (Button) getActivity().findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
                // Copies every field into the trip before the single saveTrip call.
                trip.setName(nameField.getText().toString(), true);
                trip.setDescription(descriptionField.getText().toString(), true);
                trip.setSummary(TripEditDetailsFragment.this.summary.getText().toString(), true);
                trip.setTrailHead(toTrailHead.getText().toString(), true);
                TripManager.getInstance().saveTrip(trip);
                // When the edited trip is the one being recorded, copies the new name to the
                // in-memory recording trip so the map's name layout shows it.
                if(getBaseApplication().getRecordingTrip() != null && trip.getId() == getBaseApplication().getRecordingTrip().getId()){
                    getBaseApplication().getRecordingTrip().setName(trip.getName());
                    ((MapViewerMapActivity)getActivity()).setupTripNameLayout();
                }
                ((MapViewerMapActivity) getActivity()).showMyTripListFragment();
            }
        });
    }

    /**
     * Loads the trip at once through SQLiteTripManager, which requires TripManager's instance to
     * be that type. Call this before the fragment's activity is created.
     */
    public void setTripId(int tripId){
        this.tripId = tripId;
        trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, true, false);
    }
}
