/*
 * Builds a trip-creation dialog that pre-fills a dated trip name and lets the user choose an
 * activity type and, where shown, a team and calorie tracking, then returns the choices to the
 * calling activity. onCreate fills the views and restores the last activity id from shared
 * preferences. setupOrUpdateTeamSpinner fills the team list when teams are enabled. leftClicked
 * validates the name, saves the auto-create preferences and finishes with result code 2 and an
 * intent holding the trip name and activity id. Under one configured application name the name
 * must also pass isTripNameValid and a team server id may be added; otherwise an entered weight
 * may be saved instead.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogCreateTrip extends DialogActivity {
	
	protected String getViewTitle() {
		return getString(R.string.create_trip);
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trip_create;
	}
	
	/**
	 * Supplies the weight units for the hint and the user's unit system for converting the weight
	 * on confirm.
	 */
	private UnitFormatter unitFormater;
	private View nameLayout;
	private CheckBox caloriesCheckbox;
	private EditText weightEditText;
	private Spinner activitySpinner;
	/**
	 * Teams for the current user, in the same order as team spinner rows 1..n, because row 0 is
	 * the private-projects entry; stays null while teams are disabled.
	 */
	private ArrayList<Team> teams;
	private Spinner teamSelectSpinner;

	/**
	 * Parallel to the activity_name resource array: spinner position i maps to activityIds[i].
	 */
	private int activityIds[];

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		unitFormater = new UnitFormatter();
		
		nameLayout = findViewById(R.id.name_entry);
		TextView nameLabelView = (TextView) nameLayout.findViewById(R.id.label_view);
		nameLabelView.setText(R.string.name);
		
		String desc = getString(R.string.trip);
		String dateString;
		
		// Under this application name the date uses a fixed MM-dd-yy pattern with dashes, which
		// the name validator in leftClicked accepts; other apps use the locale's short date
		// format.
		if("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yy");
			String currentTS = formatter.format(Calendar.getInstance().getTime());
			dateString = currentTS;
		}else{
			dateString = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(Calendar.getInstance().getTime());
		}
		TextView nameEntryView = (TextView) nameLayout.findViewById(R.id.entry_view);
		nameEntryView.setText(desc + " " + dateString);
		
		// the calorie views are optional
		try {
			// Both views may be absent from the layout; if caloriesCheckbox stays null, the
			// calorie listener below is skipped and leftClicked does no weight handling.
			caloriesCheckbox = (CheckBox)this.findViewById(R.id.checkbox_calories);
			weightEditText = (EditText)this.findViewById(R.id.edittext_weight);
			weightEditText.setHint(getString(R.string.enter_weight_hint) + " (" + unitFormater.getWeightUnits() + ")");
		} catch(NoSuchFieldError e) {
		}
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
	            R.array.activity_name, R.layout.item_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
	    activitySpinner = (Spinner)this.findViewById(R.id.type_spinner);
	    activitySpinner.setAdapter(adapter);
	    
	    activityIds = getResources().getIntArray(R.array.activity_id);
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // This is the last confirmed activity id, and 3 is used when none was saved. The loop
	    // selects the spinner row whose id matches; if the id is not in the array, the default
	    // selection is kept.
	    int activityId = prefs.getInt("auto_create_activityId", 3);
	    
	    for(int i=0; i<activityIds.length; i++) {
	    	if(activityIds[i] == activityId) {
	    		activitySpinner.setSelection(i);
	    	}
	    }
	    
	    if(caloriesCheckbox != null){
		    activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> spinner, View selectedRow,
						int position, long id) {
					// Guards against positions beyond the id array when the name and id resources
					// differ in length.
					if(position >= 0 && position < activityIds.length){
						if(caloriesCheckbox != null) {
							int activityId = activityIds[position];
							
							// Calorie tracking is offered only for activities with a positive
							// calorie factor and no per-distance calorie value; e.g. factor 5 with
							// per-distance 0 shows the checkbox, while per-distance 2 hides it.
							if(ActivityFactors.getCalorieFactorByActivityId(activityId) > 0 && ActivityFactors.getCaloriePerDistance(activityId) == 0) {
								caloriesCheckbox.setVisibility(View.VISIBLE);
									caloriesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										public void onCheckedChanged(
												CompoundButton buttonView, boolean isChecked) {
											// Checking the box reveals the weight field;
											// unchecking hides it with GONE so it takes no layout
											// space.
											if(isChecked)
												weightEditText.setVisibility(View.VISIBLE);
											else
												weightEditText.setVisibility(View.GONE);
											
										}
									});
							} else {
								// Unchecking on hide means leftClicked saves no weight for an
								// activity that does not use calorie tracking.
								caloriesCheckbox.setChecked(false);
								caloriesCheckbox.setVisibility(View.GONE);
							}
						}
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		    });
	    }

	    setupOrUpdateTeamSpinner();
	}
	/**
	 * Can be called again: the spinner view is looked up only once, while the adapter is rebuilt
	 * from the team list on every call.
	 */
	private void setupOrUpdateTeamSpinner() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(teamSelectSpinner == null) {
			teamSelectSpinner = (Spinner) findViewById(R.id.team_spinner);
		}
		boolean teamsEnabled = prefs.getBoolean("teams_enable", false);
		if(teamsEnabled)
		{
			teams = ((SQLiteTripManager)TripManager.getInstance()).getTeamsForUser(ConfigurationManager.userId.get());
			
			ArrayAdapter<CharSequence> teamAdapter = new ArrayAdapter<CharSequence>(this,
					R.layout.item_spinner);
			
			// Row 0 stands for the user's private projects, so team rows are offset by one from
			// the teams list.
			teamAdapter.add(getString(R.string.my_private_projects) + " (" + ConfigurationManager.username.get() + ")");
			for(Team t : teams) {
				teamAdapter.add(t.getName());
			}
			teamAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
			teamSelectSpinner.setAdapter(teamAdapter);
			teamSelectSpinner.setSelection(0);
			teamSelectSpinner.setVisibility(View.VISIBLE);
			findViewById(R.id.add_team_label).setVisibility(View.VISIBLE);
		} else {
			teamSelectSpinner.setVisibility(View.GONE);
			findViewById(R.id.add_team_label).setVisibility(View.GONE);
		}
	}

	@Override
	public void leftClicked(View sender) {
		TextView nameEntryView = (TextView) findViewById(R.id.entry_view);
		String tripName = nameEntryView.getText().toString();
		
		// Whitespace-only names are rejected with a toast and the dialog stays open.
		if(tripName.trim().length() == 0) {
			showToast(R.string.enter_valid_trip_name);
			return;
		}
		else{
			if("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
				if(isTripNameValid(tripName)){
					CheckBox autoCreateCheckBox = (CheckBox) findViewById(R.id.auto_create_checkbox);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor prefEditor = prefs.edit();
					// These preferences are committed before returning, so the next dialog
					// preselects the chosen activity; -1 is stored when the spinner position has
					// no id.
					prefEditor.putBoolean("auto_create", autoCreateCheckBox.isChecked());
					int activityId = -1;
					if(activitySpinner.getSelectedItemPosition() >= 0 && 
							activitySpinner.getSelectedItemPosition() < activityIds.length)
						activityId = activityIds[activitySpinner.getSelectedItemPosition()];
					prefEditor.putInt("auto_create_activityId", activityId);
					prefEditor.putString("auto_create_tripName", getString(R.string.trip_auto_template));
					prefEditor.commit();
					
					// Let's return the trip name to the caller
					Intent intent = new Intent();
					intent.putExtra("tripName", tripName);
					intent.putExtra("activityId", activityId);
					
					// Row 0 adds no team, and row 2 maps to teams.get(1). The null check covers
					// teams that were never loaded because teams are disabled.
					int selectedTeam = teamSelectSpinner.getSelectedItemPosition();
					if(selectedTeam > 0 && teams != null) {
						intent.putExtra("teamServerId", teams.get(selectedTeam-1).getServerId());
					}
					
					// Result code 2 marks a confirmed trip for the caller; the intent carries
					// tripName, activityId and, optionally, teamServerId.
					setResult(2, intent);
					finish();
				}
				else{
					Toast.makeText(this, "Project name should not contain <, >, :, \", /, \\, *, ?", Toast.LENGTH_LONG).show();
				}
			}else{
			
				CheckBox autoCreateCheckBox = (CheckBox) findViewById(R.id.auto_create_checkbox);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("auto_create", autoCreateCheckBox.isChecked());
				int activityId = -1;
				if(activitySpinner.getSelectedItemPosition() >= 0 && 
						activitySpinner.getSelectedItemPosition() < activityIds.length)
					activityId = activityIds[activitySpinner.getSelectedItemPosition()];
				prefEditor.putInt("auto_create_activityId", activityId);
				prefEditor.putString("auto_create_tripName", getString(R.string.trip_auto_template));
				prefEditor.commit();
				
				// Weight is only handled when the calorie views exist and the box is checked.
				if(caloriesCheckbox != null && caloriesCheckbox.isChecked()) {
					String weight = weightEditText.getText().toString().trim();
					
					if(weight.length() > 0) {
						// Non-numeric input throws NumberFormatException before conversion and is
						// dropped without notice; the trip is still returned.
						try {
							//just making sure the user types in a number...
							Double.parseDouble(weight);
							//Store weight in metric units
							weight = UnitFormatter.convertWeight(unitFormater.getUserPreferedUnitSystem(), "metric", weight);
							// The stored weight is always metric, converted from the user's
							// preferred unit system.
							ConfigurationManager.weight.set(weight);						
						}
						catch(NumberFormatException e) {
						}
					}					
				}
						
				// Let's return the trip name to the caller
				Intent intent = new Intent();
				intent.putExtra("tripName", tripName);
				intent.putExtra("activityId", activityId);
				setResult(2, intent);
				finish();
			}
		}
		
	}
	/**
	 * Returns false when the name begins or ends with a dot or space, or contains any of / \ : * ?
	 * " < > |. For example, "Trip 1" passes, while " Trip" and "a/b" fail. The result is also
	 * written to the debug log.
	 */
	private boolean isTripNameValid(String enteredName){
		Pattern pattern = Pattern.compile("^[. ]|[/\\\\:*?\"<>|]|[. ]$");
		Matcher matcher = pattern.matcher(enteredName);
		boolean found = matcher.find();
		boolean rtnBool = true;
		if(found){
			rtnBool = false;
		}
		Debug.debugWrite("-----------------isTripNameValid returns " + Boolean.toString(rtnBool));
		return rtnBool;
	}
}
