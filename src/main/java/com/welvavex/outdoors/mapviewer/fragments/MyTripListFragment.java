/*
 * Shows the current user id's trips from the local SQLite trip store in a cursor-backed ListView,
 * along with a sync-status bar, sync and new-trip buttons, and a radio group that switches between
 * current and archived trips. The radio choice is kept in default shared preferences under
 * "show_trips" and "show_archived_trips". refreshTripList reads the archived flag from there,
 * queries a fresh cursor and swaps it into the adapter. onActivityCreated must run before the
 * other methods, because it looks up the views, the trip store and the preferences they all use.
 * Each row binds its name, date, recording marker, sync icon and media indicators from the shared
 * cursor, and a tap loads that trip on a background thread before its details open.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

/**
 * The base trip list fragment that displays a list of trips.
 * This can be overriden to customize the behavior of the trip list.
 */
public class MyTripListFragment extends WelvavexFragment {

	/**
	 * Taken from the TripManager singleton by a cast, so that singleton must be an
	 * SQLiteTripManager or onActivityCreated throws ClassCastException.
	 */
	private SQLiteTripManager sqliteTM;
	
	/**
	 * getView reads rows from this field rather than from the adapter, so it must be the adapter's
	 * cursor; refreshTripList keeps them the same by calling changeCursor after each requery.
	 */
	protected Cursor myTripsCursor;	
	protected long lastUserId;
	
	protected ListView tripListView;
	protected TextView noTripsView;
	/**
	 * The default order is the "timestamp" column with sortAsc false, so larger timestamps come
	 * first.
	 */
	protected String sortField = "timestamp";
	protected boolean sortAsc = false;
	
	protected boolean showQuickActionLabels = false;
	protected TextView syncStatusTxt;
	private ImageButton syncButton;
	private ImageButton plusButton;
	/**
	 * onActivityResult updates the trip with this id when an edit result arrives; nothing in this
	 * class assigns it.
	 */
	public int currentTripId;

	/**
	 * Reset by launchTripView and set when its progress dialog is cancelled; the server-fetch
	 * callback checks it before it opens the details.
	 */
	private boolean cancelled;
	private SharedPreferences mPrefs;
	private RadioGroup radioGroup;
	private LinearLayout syncStatusLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_trip_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();
		tripListView = (ListView)getActivity().findViewById(R.id.trip_list_container);
		noTripsView = (TextView)getActivity().findViewById(R.id.no_trips);
		syncStatusTxt = (TextView)getActivity().findViewById(R.id.sync_status);
		syncStatusLayout = (LinearLayout)getActivity().findViewById(R.id.sync_status_layout);
		syncButton = (ImageButton)getActivity().findViewById(R.id.sync_button);
		plusButton = (ImageButton)getActivity().findViewById(R.id.plus_button);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The fields above have to be assigned first, because setupListView queries through
		// refreshTripList, which reads mPrefs, and setupButtons wires the buttons looked up here.
		setupListView();
		setupButtons();
		updateSyncStatusString();
	}
	
	@Override
	protected String getViewNameForGoogleAnalytics() {
		return "My Trip List pane";
	}

	@Override
	public void updateFragment() {
		// setupButtons runs again so the radio group's visibility and preferences match the
		// current login state before the list is queried again.
		setupButtons();
		refreshTripList();
	}
	
	private void setupButtons(){
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapViewerMapActivity)getActivity()).startSyncingTrips(true);
			}
		});
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewTrip();
			}
		});
		
		radioGroup = (RadioGroup) findViewById(R.id.trip_list_radio_group);
		// With no stored "show_trips" the archived button is checked. On the first call no
		// listener is attached yet, so this does not write preferences. On later calls from
		// updateFragment, the listener set below is already attached and runs if the checked
		// button changes.
		radioGroup.check(mPrefs.getBoolean("show_trips", false) ? R.id.trips_button : R.id.archived_trips_button);
		if(((WelvavexBaseActivity) getActivity()).getLoginManager().isUserLoggedIn()){
			radioGroup.setVisibility(View.VISIBLE);
		} else {
			// A logged-out user cannot see the toggle, so the preferences are forced to current
			// trips, and refreshTripList then queries non-archived trips.
			radioGroup.setVisibility(View.GONE);
			mPrefs.edit().putBoolean("show_trips", true).commit();
			mPrefs.edit().putBoolean("show_archived_trips", false).commit();
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The stored values act as defaults, so a checkedId matching neither button leaves
				// both preferences as they were.
				boolean showTrips = mPrefs.getBoolean("show_trips", true);
				boolean showArchivedTrips = mPrefs.getBoolean("show_archived_trips", false);
				if(checkedId == R.id.trips_button) {
					showTrips = true;
					showArchivedTrips = false;
				} else if(checkedId == R.id.archived_trips_button) {
					showTrips = false;
					showArchivedTrips = true;
				}
				mPrefs.edit().putBoolean("show_trips", showTrips).commit();
	        	mPrefs.edit().putBoolean("show_archived_trips", showArchivedTrips).commit();
				// Once the field is cleared, refreshTripList queries with the new archived flag
				// and passes the result to the adapter through changeCursor.
				myTripsCursor = null;
				refreshTripList();
				updateSyncStatusString();
			}
		});
	}
	
	protected void createNewTrip() {
		// The current row count goes to the create-trip screen, so the cursor must already have
		// been queried.
		int numOfTrips = myTripsCursor.getCount();
		((MapViewerMapActivity)getActivity()).showCreateNewTripFragment(numOfTrips);
	}
	
	/**
	 * Sets whether the quick action buttons should show text labels.
	 * 
	 * @param showLabels boolean that controls if quick action labels should be shown
	 */
	public void setShowQuickActionLabels(boolean showLabels){
		showQuickActionLabels = showLabels;
	}
	
	/**
	 * Sets up the list view based on the users trip data.
	 */
	private void setupListView(){
		// The cursor is queried before the adapter exists, so refreshTripList skips changeCursor
		// here and the adapter gets this cursor directly.
		refreshTripList();
		SimpleCursorAdapter tripAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_mytrip,
                myTripsCursor, new String[]{"name", "timestamp"}, new int[]{ R.id.tripName, R.id.tripDate }){
			   @Override
			   public View getView(int position, View convertView, ViewGroup parent) {
				    View itemView = convertView;
				    // A recycled row view is reused, and a new one is inflated only when none is
				    // offered.
				    if (convertView == null) {
				        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        itemView = inflater.inflate(R.layout.list_item_mytrip, null);
				    }
				    // The shared cursor is moved to the row, and the count is captured as final so
				    // the click listener below can use it.
				    myTripsCursor.moveToPosition(position);
				    final int numOfTrips = myTripsCursor.getCount();
				    final int tripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));
				    String tripName = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));
				    TextView textView=(TextView)itemView.findViewById(R.id.tripName);
				    textView.setText(tripName);
					
					// The recording marker shows only on the row whose id equals
					// currentlyRecordingTripId; INVISIBLE keeps its space in the layout.
					boolean isActive = ConfigurationManager.currentlyRecordingTripId.get() == tripId;
				    ImageView imageView=(ImageView)itemView.findViewById(R.id.activeImage);
				    imageView.setVisibility(isActive?View.VISIBLE:View.INVISIBLE);
				    
				    if(((WelvavexBaseActivity)getActivity()).getLoginManager().isUserLoggedIn()){
					    ImageView statusImageView = (ImageView) itemView.findViewById(R.id.statusImage);
					    Flags tripFlags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
					    // The icon is made visible first because a recycled view may come from a
					    // row where it was hidden.
					    statusImageView.setVisibility(View.VISIBLE);
					    // Flag 15 is checked before flag 10, so a trip with both flags set shows
					    // no icon at all.
					    if(tripFlags.getFlag(15)){
					    	statusImageView.setVisibility(View.GONE);
					    } else {
						    // flag 10: trip still has to be fetched from the server
						    if(tripFlags.getFlag(10)){
						    	statusImageView.setImageResource(R.drawable.icon_head);
						    } else {
							    // A clean trip shows the check icon. A dirty trip with a nested
							    // object count of 19600 or less shows the sync-error icon. A dirty
							    // trip with a count of, say, 20000 shows the sync-impossible icon.
							    if(sqliteTM.isDirty(tripId)){
							    	if (sqliteTM.retrieveTripNestedObjCount(tripId) <= 19600){
					    				statusImageView.setImageResource(R.drawable.icon_sync_error);
							    	}else{
							    		statusImageView.setImageResource(R.drawable.sync_impossible);
							    	}
							    } else {
							    	statusImageView.setImageResource(R.drawable.icon_check);
							    }
						    }
					    }
				    }
				    
				    String dateTimeStr = myTripsCursor.getString(myTripsCursor.getColumnIndex("timestamp"));
				    // The timestamp column is read as a string and parsed as a long; a non-numeric
				    // value throws NumberFormatException.
				    long ts = Long.parseLong(dateTimeStr);
				    DateTime dateTime = new DateTime(ts);
				    String dateStr = dateTime.getDateOnlyString();
				    
				    textView=(TextView)itemView.findViewById(R.id.tripDate);
				    textView.setText(dateStr);
				    
				    // Subclasses can override this hook; it runs after the base fields are bound.
				    setupAdditionalInfo(tripId, itemView);
				    
					// The listener is rebound on every call because a recycled view still carries
					// the previous row's listener; it captures this row's id and count.
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchTripView(tripId, numOfTrips);
						}
					});
				    return itemView;
			   }
		};

		tripListView.setAdapter(tripAdapter);
	}
	
	/**
	 * Each of the four indicators shows its on or off image depending on whether the trip has any
	 * POIs, or any media of that type. This makes four store queries every time a row is bound.
	 */
	protected void setupAdditionalInfo(int tripId, View itemView){
		ImageView poiImage = (ImageView) itemView.findViewById(R.id.poiImage);
	    ImageView videoImage = (ImageView) itemView.findViewById(R.id.videoImage);
	    ImageView photoImage = (ImageView) itemView.findViewById(R.id.photoImage);
	    ImageView audioImage = (ImageView) itemView.findViewById(R.id.audioImage);
	    
	    if(sqliteTM.getPOIsInTrip(tripId).length > 0)
	    	poiImage.setImageResource(R.drawable.icon_waypoint_on);
	    else
	    	poiImage.setImageResource(R.drawable.icon_waypoint_off);
	    if(sqliteTM.getMediaCount(tripId, Media.TYPE_VIDEO) > 0)
	    	videoImage.setImageResource(R.drawable.icon_video_on);
	    else
	    	videoImage.setImageResource(R.drawable.icon_video_off);
	    
	    if(sqliteTM.getMediaCount(tripId, Media.TYPE_PHOTO) > 0)
	    	photoImage.setImageResource(R.drawable.icon_photo_on);
	    else
	    	photoImage.setImageResource(R.drawable.icon_photo_off);
	    
	    if(sqliteTM.getMediaCount(tripId, Media.TYPE_AUDIO) > 0)
	    	audioImage.setImageResource(R.drawable.icon_audio_on);
	    else
	    	audioImage.setImageResource(R.drawable.icon_audio_off);
	}
	
	/**
	 * Update the status bar with the appropriate message, usually 'Last updated...'
	 */
	public void updateSyncStatusString(){
		AndroidOnlineTripManager tripManager = AndroidOnlineTripManager.getInstance();
		
		// While a sync runs, the progress bar and the syncing text show; otherwise the bar shows
		// the last sync date and time, or hides.
		if (tripManager.isSyncing()) {
			showSyncProgress(true);
			setSyncStatus(getString(R.string.syncing));
		} else {
			showSyncProgress(false);
			String syncStatus = null;
			long lastSynced = ConfigurationManager.lastSyncedDateTime.get();
			// If lastSyncedDateTime holds Integer.MIN_VALUE, syncStatus stays null and
			// setSyncStatus hides the whole status layout.
			if (lastSynced != Integer.MIN_VALUE) {
				syncStatus = getString(R.string.lastUpdated);
				DateTime dateTime = new DateTime(lastSynced);
				syncStatus += " " + dateTime.getDate(true) + " " + dateTime.getThisTimeOfDay(true);
			}
			setSyncStatus(syncStatus);
		}
	}
	
    public void showSyncProgress(boolean show){
    	getActivity().findViewById(R.id.sync_progressBar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

	public void setSyncStatus(String status) {
		// Only null hides the layout; any non-null string, even an empty one, shows it.
		if (status==null){
			syncStatusTxt.setText(null);
			syncStatusLayout.setVisibility(View.GONE);  
		} else {
			syncStatusTxt.setText(status);
			syncStatusLayout.setVisibility(View.VISIBLE);  
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cursor is deactivated when the fragment stops, and onStart replaces it through
		// refreshTripList.
		if (myTripsCursor!=null){
			myTripsCursor.deactivate();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshTripList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Closes the TripList Cursor.
	 */
	public void closeCursor(){
		if (myTripsCursor!=null){
			// The field keeps the closed cursor, so a later refreshTripList takes its else branch.
			myTripsCursor.close();
		}		
	}
	
	/**
	 * Closes the cursor, sets it to null and refreshes the trip list
	 */
	public void refreshTripListSort() {
		// Call this after setSortField or setSortAsc so the new order is applied. Closing and
		// clearing the cursor sends refreshTripList down its first branch.
		if(myTripsCursor != null)
			myTripsCursor.close();
		myTripsCursor = null;
		refreshTripList();
	}
	
	/**
	 * Refresh the trip list view
	 */
	public void refreshTripList() {
		// Only the archived flag is read here; "show_trips" does not affect the query.
		boolean showArchivedTripsOnly = mPrefs.getBoolean("show_archived_trips", false);
		
		// Both branches read the user id again and query again; only the second closes the old
		// cursor first.
		if (myTripsCursor == null){
			lastUserId = ConfigurationManager.userId.get();
			myTripsCursor = getTripsCursor((int)lastUserId, sortField, sortAsc, showArchivedTripsOnly);
			// These checks cover the first call from setupListView, when the adapter does not
			// exist yet.
			if(tripListView != null && tripListView.getAdapter() != null)
				((SimpleCursorAdapter)tripListView.getAdapter()).changeCursor(myTripsCursor);
		} else {
			myTripsCursor.close();
			lastUserId = ConfigurationManager.userId.get();
			myTripsCursor = getTripsCursor((int)lastUserId, sortField, sortAsc, showArchivedTripsOnly);
			if(tripListView != null && tripListView.getAdapter() != null)
				((SimpleCursorAdapter)tripListView.getAdapter()).changeCursor(myTripsCursor);
		}
		if(noTripsView != null)
			noTripsView.setVisibility(myTripsCursor.getCount() == 0 ?View.VISIBLE : View.GONE);
		
		// An empty list hides the sync bar, after the no-trips text has been shown above.
		if(myTripsCursor.getCount() == 0) {
			setSyncStatus(null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Edits apply only for request 24 with result 2 and non-null extras. The trip with
		// currentTripId is reloaded, its four text fields are replaced from the extras, and it is
		// saved and requeried. Other request codes go to the superclass.
		switch (requestCode){
			case 24:{
				if (resultCode == 2){
					Bundle bundle = data.getExtras();
				    if( bundle != null ){
						Trip trip = sqliteTM.retrieveTrip(null, currentTripId, true, false);
						trip.setName(bundle.getString("tripName"), true);
						trip.setDescription(bundle.getString("tripDesc"), true);
						trip.setSummary(bundle.getString("tripSummary"), true);
						trip.setTrailHead(bundle.getString("tripTrailHead"), true);
						sqliteTM.saveTrip(trip);						
						refreshTripList();
					}
				}
		        break;
			}
	        default:
	        	super.onActivityResult(requestCode, resultCode, data);
	        	break;
		}
	}
	
	/**
	 * Get the trips cursor. 
	 * @param userId ID of the current user
	 * @param sortField 
	 * @param sortAscending 
	 * @param showArchivedTripsOnly whether to show archived trips or not
	 * 
	 * @return the trips cursor based on the sortField and the sortAsc parameters.
	 */
	protected Cursor getTripsCursor(int userId, String sortField, boolean sortAscending, boolean showArchivedTripsOnly) {
		// Subclasses override this to change the query; the fourth argument is always false here.
		return sqliteTM.getMyTrips(userId, sortField, sortAscending, false, showArchivedTripsOnly);
	}	
	
	/**
	 * Get the activity class for the trip view.
	 */
	protected Class getTripViewClass(){
		return null;
	}
	
	/**
	 * Launch the trip details view
	 * @param tripId - ID of the trip to show
	 * @param numOfTrips - number of trips in the list
	 */
	protected void launchTripView(final int tripId, final int numOfTrips) {

    	// The flag is reset before the dialog shows, so a cancel from an earlier tap does not
    	// carry over.
    	cancelled = false;
    	((WelvavexBaseActivity)getActivity()).showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		}, false);
    	
    	// Load the trip off the UI thread.
    	Thread clickThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The trip is looked up on this new thread. If flag 10 is set and no sync or save
				// is running, the trip is fetched from the server and the callback opens it. If
				// one is running, a wait toast shows. If flag 10 is clear, the details open at
				// once.
				final Trip trip = sqliteTM.retrieveTrip(null, tripId, true, false);
				if (trip != null) {
					// flag 10: trip still has to be fetched from the server
					if (trip.getFlag(10)){
						AndroidOnlineTripManager tripManager = AndroidOnlineTripManager.getInstance();
						if ( !(tripManager.isSyncing() || tripManager.isSavingTrip())){
						    CallbackHandler getTripCallbackHandler = new CallbackHandler(){
						        public boolean callbackAction(Object object, String type){
						            // If the callback receives an exception object, its message is
						            // shown as a toast; any other object counts as success.
						            if (object instanceof WelvavexException){
						            	((WelvavexException)object).printStackTrace();
						                ((WelvavexBaseActivity)getActivity()).showToast(((WelvavexException)object).getMessage());
						                ((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
						            }else{
						            	((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
						            	if(!cancelled) {
						            		((MapViewerMapActivity)getActivity()).showTripDetailsFragment(trip.getId(), numOfTrips);
						            	}
						            }
						            return true;
						        }
						    };
						    // The callback above runs when the fetch finishes; the trip's server
						    // id and local id identify it.
						    tripManager.getTrip(getTripCallbackHandler, trip.getServerId(), true, tripId);
					    } else {
							((WelvavexBaseActivity)getActivity()).showToast(R.string.sync_notification_wait);
							((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
						}						
					} else {
				    	((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
				    	((MapViewerMapActivity)getActivity()).showTripDetailsFragment(trip.getId(), numOfTrips);
					}
				}
			}
    	});
    	clickThread.start();
	}
	
	/**
	 * Get the sort field.
	 * @return the sort field set for the trip list.
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * Set the sort field.
	 * @param sortField
	 */
	public void setSortField(String sortField) {
		// This only stores the column; the order changes at the next query, for example through
		// refreshTripListSort.
		this.sortField = sortField;
	}

	/**
	 * Is the sort ascending.
	 * @return true if the sort is ascending.
	 */
	public boolean isSortAsc() {
		return sortAsc;
	}

	/**
	 * Set the sort to ascending.
	 * @param sortAsc sort to ascending or not
	 */
	public void setSortAsc(boolean sortAsc) {
		// Like setSortField, this takes effect only when a new cursor is queried.
		this.sortAsc = sortAsc;
	}
}
