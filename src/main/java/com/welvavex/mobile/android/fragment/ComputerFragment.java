/*
 * Shows seven trip statistic slots, lets the user pick which trip field each slot displays, and
 * saves that choice separately for each outdoor activity in shared preferences. Each slot's label
 * TextView carries the chosen field's id as its view id, so the layouts themselves hold the state
 * that refreshing, dialog preselection and saving all read back. Refreshes are posted through a
 * Handler and are triggered on resume, on trip creation and when the shared FieldsUpdater finishes
 * a background pass. Location fixes are forwarded to that updater unless a trip is active and
 * recording. setupViews looks up views through the activity, so it runs from onActivityCreated.
 */
package com.welvavex.mobile.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.TextUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.FieldsUpdater;

import java.util.Vector;

public class ComputerFragment extends OutdoorsFragment
{
	/**
	 * Key prefix with the activity id appended, so each activity keeps its own arrangement, e.g.
	 * "stats_fields_3".
	 */
	protected final String fieldsStoragePref = "stats_fields_";
	
	/**
	 * Set by a slot's click handler before the chooser opens; setChoice and updateStat(TripField)
	 * write into this slot.
	 */
	protected LinearLayout clickedStat; // the stat layout that was clicked
		
	/**
	 * Rebuilt on each showChoices call; setChoice maps the tapped index back through it, so it
	 * must match the list the dialog shows.
	 */
	private ArrayAdapter<TripField> selectableFields; // the stat fields that are available to choose from
	
	/**
	 * Kept so that a tap while the dialog is visible returns the same dialog; cleared after a
	 * pick.
	 */
	private AlertDialog alertDialog;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.computer_fragment, container, false);
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		// Detaching the finish task and dropping pending posts stops background updates from
		// touching views after they are gone.
		fieldsUpdater.setOnFieldsPeriodicUpdateFinishTask(null);
		statsUpdateHandler.removeCallbacks(updateStats);
		
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setupViews();
		
		fieldsUpdater = FieldsUpdater.getInstance();
		
		// update when field update in background thread is finished
		fieldsUpdater.setOnFieldsPeriodicUpdateFinishTask(new Runnable()
		{
			public void run()
			{
				// The task runs on the updater's thread, so the refresh is moved to the UI thread;
				// once the fragment is detached getActivity() is null and the refresh is skipped.
				FragmentActivity activity = getActivity();
				if(activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							updateStats();
							updateViews();
						}
					});
				}
			}
		});
		
		// update data when location changes
		locationListener = new LocationListener()
		{
			@Override
			public void positionChanged(GpsFixData position)
			{
				// Only forwards the fix; nothing here redraws the slots.
				fieldsUpdater.updateLocation(position);
			}

			@Override
			public void gpsStatusChange(int status, long timeStamp) {}
		};
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		ActivityRecorder activityRecorder = getOutdoorsApplication().getActivityRecorder();
		
		// The recorder may be null, and then no recalculation happens before the first refresh.
		if (activityRecorder != null)
		{
			// force-recalculate trip metrics
			activityRecorder.updateMetrics();
		}
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The listener and the compass are released here and started again in onResume, pairing
		// them with the fragment's visible time.
		removeLocationListener();
		
		LocationManager locationManager = LocationManager.getActiveLocationManager();
		if(locationManager != null)
		{
			((AndroidLocationManager)locationManager).stopCompass(getActivity());
		}
		
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder(); 
		
		if(recorder != null)
		{
			// Clears the recording listener while paused; nothing in this file sets it again on
			// resume.
			recorder.setRecordingListener(null);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		LocationManager locationManager = LocationManager.getActiveLocationManager();
		if(locationManager != null)
		{
			((AndroidLocationManager)locationManager).startCompass(getActivity());
		}
		
		// While a trip is active and recording, this fragment does not forward fixes itself; in
		// every other case, including an active trip that is not recording, it does.
		if(getOutdoorsApplication().tripActive() && 
		   getOutdoorsApplication().isRecording())
		{
			removeLocationListener();
		}
		else
		{
			addLocationListener();
		}
		
		updateStats();
		updateViews();
	}
	
	@Override
	public void createdTrip()
	{
		super.createdTrip();
		
		updateStats();
		updateViews();
	}
	
	@Override
	public void onTrackingStarted()
	{
		super.onTrackingStarted();
		
		// Tracking state changes only call updateViews, without posting a stats refresh.
		updateViews();
	}
	
	@Override
	public void onTrackingPaused()
	{
		super.onTrackingPaused();
		
		updateViews();
	}

	@Override
	public void onTrackingStopped()
	{
		super.onTrackingStopped();
		
		updateViews();
	}
	
	private FieldsUpdater fieldsUpdater;
	private LocationListener locationListener;
	
	/**
	 * Null before onActivityCreated builds the listener, so before that these calls do nothing.
	 */
	private void removeLocationListener()
	{
		if(locationListener != null)
		{
			LocationManager.removeListener(locationListener);
		}
	}

	private void addLocationListener()
	{
		if(locationListener != null)
		{
			LocationManager.addListener(locationListener);
		}
	}
	
	protected void setupViews()
	{		
		Vector<LinearLayout> stats = getStatLayouts();
		Vector<TripField> fields = getStoredFields();				
			
		// Slot i takes stored field i; slots beyond the stored list start empty, e.g. five stored
		// fields leave the last two slots blank.
		for(int i = 0; i < stats.size(); i++)
		{
			LinearLayout stat = stats.elementAt(i);
			
			// set on click handler
			stat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Remembers the tapped slot so the dialog's choice is written into it.
					clickedStat = stat;
					
					showChoices().show();
				}
			});
			
			// set up initial stats view
			if(fields.size() > i)
			{
				TripField field = fields.elementAt(i);
				
				updateStat(stat, field);
			}
			else
			{
				updateStat(stat, null);
			}
		}
	}
		
	/**
	 * This order is the slot order used for storage: index 0 is the first row, followed by left
	 * then right for rows two to four. Reordering it would shift saved arrangements.
	 */
	protected Vector<LinearLayout> getStatLayouts()
	{
		LinearLayout firstRowStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFirstRow);
		LinearLayout secondRowLeftStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsSecondRowLeft);
		LinearLayout secondRowRightStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsSecondRowRight);
		LinearLayout thirdRowLeftStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsThirdRowLeft);
		LinearLayout thirdRowRightStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsThirdRowRight);
		LinearLayout fourthRowLeftStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFourthRowLeft);
		LinearLayout fourthRowRightStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFourthRowRight);
		
		Vector<LinearLayout> stats = new Vector<LinearLayout>();
		
		stats.add(firstRowStat);
		stats.add(secondRowLeftStat);
		stats.add(secondRowRightStat);
		stats.add(thirdRowLeftStat);
		stats.add(thirdRowRightStat);
		stats.add(fourthRowLeftStat);
		stats.add(fourthRowRightStat);
		return stats;
	}

	//handler that the stats update runnable is posted to
	final Handler statsUpdateHandler = new Handler();
	
	/**
	 * Safe to call repeatedly; the work runs later on the handler's looper, which is the thread
	 * that constructed the fragment.
	 */
	public void updateStats()
	{
		//the update is posted instead of run directly
		statsUpdateHandler.post(updateStats);
	}
	
	//task that we post to a handler to perform ui intensive operations
	final Runnable updateStats = new Runnable()
	{
		public void run()
		{
			// Update all of the stats
			if (getActivity() == null || getView() == null)
			{
				return;
			}
			
			Vector<LinearLayout> stats = getStatLayouts();	
			for(int i = 0; i < stats.size(); i++)
			{
				LinearLayout stat = stats.elementAt(i);
				
				// The field is recovered from the label's view id that updateStat set; an empty
				// slot holds id 0.
				TripField field = TripFieldManager.getFieldById(
						((TextView)stat.getChildAt(0)).getId());
				
				updateStat(stat, field);
			}
		}
	};

	protected void updateStat(TripField selectedField)
	{
		updateStat(clickedStat, selectedField);
	}
	
	private void updateStat(LinearLayout stat, TripField selectedField)
	{
		// A null field clears the slot: label id 0 with empty text, and the value shown as dashes
		// with no unit.
		if(selectedField == null)
		{
			((TextView)stat.getChildAt(0)).setId(0);
			((TextView)stat.getChildAt(0)).setText("");
			
			ViewGroup statValue = (ViewGroup)stat.getChildAt(1);
			
			((TextView)statValue.getChildAt(0)).setText("----");
			((TextView)statValue.getChildAt(1)).setText("");
		}
		else
		{
			String fieldName;
			// Names longer than ten characters switch to the short name, e.g. a 12-character name
			// shows its short form.
			if(selectedField.getName().length() > 10)
			{
				fieldName = selectedField.getShortName();
			}
			else
			{
				fieldName = selectedField.getName();
			}
			
			((TextView)stat.getChildAt(0)).setId(selectedField.getId());
			((TextView)stat.getChildAt(0)).setText(fieldName);
			final ViewGroup statValue = (ViewGroup)stat.getChildAt(1);
			((TextView)statValue.getChildAt(0)).setText(selectedField.getValue());
			((TextView)statValue.getChildAt(1)).setText(selectedField.getUnitLabel());
			
			// The first-row slot is larger, so each kind of field is sized separately for that
			// slot and for the smaller ones.
			if(selectedField.getId() == 32) // next cue field
			{
				if(stat.getId() == R.id.TripViewStatsFirstRow) // special case for next cue
				{
					((TextView)statValue.getChildAt(0)).setTextSize(17);
					((TextView)statValue.getChildAt(0)).setText(selectedField.getValue().replace('\n', ' '));
				}
				else
				{
					((TextView)statValue.getChildAt(0)).setTextSize(15);
					((TextView)statValue.getChildAt(0)).setMaxLines(2);
					((TextView)statValue.getChildAt(0)).setPadding(0,5,0,0);
				}
			}
			else if(selectedField.getId() == 36) // compass field
			{
				if(stat.getId() == R.id.TripViewStatsFirstRow) // special case for compass
				{
					((TextView)statValue.getChildAt(0)).setTextSize(19);
				}
				else
				{
					((TextView)statValue.getChildAt(0)).setTextSize(17);
					((TextView)statValue.getChildAt(0)).setMaxLines(1);				
				}
			}
			else
			{
				// Other fields take their text style from resources: the main style in the first
				// row, the secondary style elsewhere, limited there to one line.
				if(stat.getId() == R.id.TripViewStatsFirstRow)
				{
					((TextView)statValue.getChildAt(0)).setTextAppearance(getActivity(), R.style.StatsMainTextStyle);
				}
				else
				{
					((TextView)statValue.getChildAt(0)).setTextAppearance(getActivity(), R.style.StatsSecondaryTextStyle);
					((TextView)statValue.getChildAt(0)).setMaxLines(1);
				}
			}
		}
	}
		
	protected Vector<TripField> getStoredFields()
	{
		// Looks up the arrangement for the current activity id; a missing or empty entry falls
		// back to the activity's default field list.
		int activityId = getOutdoorsApplication().getCurrentActivity().getId();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String storedFields = prefs.getString(this.fieldsStoragePref + activityId, "");
		
		Vector<TripField> fields;
		if(!storedFields.equals(""))
		{
			fields = new Vector<TripField>();
			
			// Stored text is ids joined with a trailing comma, e.g. "5,12,0,". Any piece that
			// fails to parse is skipped, so the fields after it move up one slot.
			Vector<String> fieldStrings = TextUtil.split(storedFields, ",");
			
			for(String field : fieldStrings)
			{
				try
				{
					fields.add(TripFieldManager.getFieldById(Integer.parseInt(field)));
				}
				catch(NumberFormatException e) {} // just let this field be ignored
			}
		}
		else
		{
			fields = ActivityManager.getDefaultFields(activityId);
		}
		
		return fields;
	}

	public AlertDialog showChoices()
	{	
		// The click handler sets clickedStat before calling this, so on that path the result is
		// never null.
		if(clickedStat == null)
		{
			return null; // nothing to do if there is no loaded layout
		}
		
		// reuse the dialog if it is already showing
		if(alertDialog != null && alertDialog.isShowing())
		{
			return alertDialog;
		}
		
		View label = clickedStat.getChildAt(0);
		int choiceIndex = -1;
		
		Vector<TripField> allFields;
		// Stays -1 when there is no label, so no item is preselected.
		int activeFieldId = -1;
		if(label != null)
		{
			activeFieldId = label.getId();
		}
		
		allFields = TripFieldManager.getFields();
		
		selectableFields = new ArrayAdapter<TripField>(getActivity(), android.R.layout.select_dialog_singlechoice);
		
		for(int i = 0; i < allFields.size(); i++)
		{
			TripField field = allFields.elementAt(i);
							
			// The adapter count before the add equals the field's position in the list, e.g. a
			// match on the third field gives 2.
			if(field.getId() == activeFieldId)
			{
				choiceIndex = selectableFields.getCount();
			}
			
			selectableFields.add(field);
		}
		
		String title;
		
		if(choiceIndex != -1) // a currently selected field to edit
		{
			title = getString(R.string.switch_stat);
		}
		else
		{
			title = getString(R.string.choose_stat);
		}		
		
		// Picking an item applies it immediately, because no confirm buttons are added; the dialog
		// is then dismissed and forgotten so the next tap builds a fresh one.
		alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setSingleChoiceItems(selectableFields, choiceIndex, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					setChoice(whichButton);
					
					dialog.dismiss();
					alertDialog = null;
				}
			})
			.create();
		
		return alertDialog;
	}
		
	protected void setChoice(int choiceIndex)
	{				
		// The index comes from the dialog's list, which is the adapter built in showChoices.
		TripField selectedField = selectableFields.getItem(choiceIndex);
				
		updateStat(selectedField);	
		
		// A toast is shown when the calories field is chosen while the weight setting still equals
		// its default; the choice is saved either way.
		if (selectedField.getId() == 10 // calories field
				&& ConfigurationManager.weight.get() == ConfigurationManager.weight.getDefaultValue())
		{
			mActivity.showToast(R.string.calories_weight_required);
		}
		
		// store field arrangement
		Vector<LinearLayout> stats = getStatLayouts();
		// create a comma-separated string with the id's of the TripField entry
		// that was chosen for each stat
		String selectedFields = "";
		int activityId = getOutdoorsApplication().getCurrentActivity().getId();
		// Every slot's label id is saved in getStatLayouts order, not only the changed slot, and
		// empty slots contribute 0.
		for(int i = 0; i < stats.size(); i++)
		{
			int fieldId = stats.elementAt(i).getChildAt(0).getId();
			selectedFields += fieldId + ",";
		}
		
		// store selected stat fields in preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(this.fieldsStoragePref + activityId, selectedFields);
		// commit writes synchronously, so the arrangement is stored before this method returns.
		editor.commit();
	}
}
