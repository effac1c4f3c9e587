/*
 * Runs paged trip searches against a web service, caches each page in the SQLite trip manager and
 * lists the cached rows. doSearch reads filter indexes from the default SharedPreferences, maps
 * them through resource arrays to bounds, adds a fast GPS fix when there is one, and calls
 * searchTripsOnWeb. That method remembers the parameters and starts a FindTrips request whose
 * listener stores results and posts to the handler. The handler then resets the loading UI and
 * either shows an error toast or reloads the list through refreshResults. Scrolling to the last
 * row calls searchMoreTripsOnWeb, which repeats the remembered parameters at the next offset, and
 * searchGeneration drops callbacks from superseded searches.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.dialogs.DialogSearchFilters;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class TripSearchFragment extends OutdoorsFragment {

	/**
	 * Page size; each request asks for rows offset through offset + 24 inclusive.
	 */
	private static final int MAX_RESULTS_PER_SEARCH = 25;
	private LinearLayout loadingBox;
	private SQLiteTripManager sqliteTM;
	/**
	 * First visible row at the last scroll while more results remained; refreshResults scrolls
	 * back to it after reloading the cursor.
	 */
	private int savedPosition;
	private Handler handler;
	/**
	 * Set when a request starts and cleared only in the handler, so scroll-triggered paging never
	 * starts a second request while one is pending.
	 */
	private volatile boolean searchInProgress;
	/**
	 * Parameters of the most recent request, repeated by searchMoreTripsOnWeb for later pages and
	 * nulled by clearResults.
	 */
	private String lastSearchString;
	private Activity[] lastSelectedActivities;
	private String lastSelectedMinDist;
	private String lastSelectedMaxDist;
	private String lastSelectedMinDur;
	private String lastSelectedMaxDur;
	private String lastSelectedMinDif;
	private String lastSelectedMaxDif;
	private String lastSelectedMaxDistFromMe;
	private String lastLat;
	private String lastLon;
	private CharSequence[] select_search_distance_min;
	private CharSequence[] select_search_distance_max;
	private CharSequence[] select_search_difficulty_min;
	private CharSequence[] select_search_difficulty_max;
	private CharSequence[] select_search_trailhead_max;
	private ListView searchResultsListView;
	private SimpleCursorAdapter tripAdapter;
	private Cursor tripsCursor;
	/**
	 * Set by a failed request and reset only by clearResults, so a failure stops scroll paging
	 * until a new search is started.
	 */
	private volatile boolean errorOccured = false;
	/**
	 * Bumped by each doSearch; requests capture it, and callbacks whose captured value no longer
	 * matches are ignored so an old search cannot add rows after results were cleared.
	 */
	private volatile int searchGeneration;
	private View mRootView;
	
	public TripSearchFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	mRootView = inflater.inflate(R.layout.trip_search_fragment, container, false);
    	return mRootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

		// The cast assumes the TripManager singleton is the SQLite implementation; its cached
		// search rows back the list.
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();

        // These arrays are indexed by the same filter indexes stored in preferences, so each index
        // picks the matching lower and upper bound strings.
        select_search_distance_min = getResources().getTextArray(R.array.select_search_distance_min);
        select_search_distance_max = getResources().getTextArray(R.array.select_search_distance_max);
        select_search_difficulty_min = getResources().getTextArray(R.array.select_search_difficulty_min);
        select_search_difficulty_max = getResources().getTextArray(R.array.select_search_difficulty_max);
        select_search_trailhead_max = getResources().getTextArray(R.array.select_search_trailhead_max);

        loadingBox = (LinearLayout) mRootView.findViewById(R.id.searchLoadingBox);
        
        searchResultsListView = (ListView) mRootView.findViewById(R.id.SearchTripList);
        searchResultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// visibleItemCount > 0 keeps this from firing before the list has laid out rows;
				// paging also stops once the cache holds the reported total or a request failed.
				if (hasMoreResults() && !errorOccured() && visibleItemCount > 0) {
					// Fetches when the last row is on screen, e.g. first 10 + visible 15 >= total
					// 25.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						searchMoreTripsOnWeb();
					}
					savedPosition = firstVisibleItem;
				}
			}
		});
        
        final Button buttonSearch = (Button)mRootView.findViewById(R.id.buttonSearch);
        // Every message ends the pending request and restores the button, loader and list; the
        // rest runs only while the fragment is attached to an activity.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	searchInProgress = false;
            	buttonSearch.setEnabled(true);
            	loadingBox.setVisibility(View.GONE);
            	searchResultsListView.setVisibility(View.VISIBLE);
            	if (getActivity() != null) {

            		if (msg.obj != null && msg.obj instanceof Exception) {
            			// WelvavexException messages are shown as they are; any other exception
            			// shows a generic search error.
            			if (msg.obj instanceof WelvavexException) {
            				((WelvavexBaseActivity) getActivity()).showToast(((Exception)msg.obj).getMessage());
            			} else {
                    		((WelvavexBaseActivity) getActivity()).showToast(R.string.error_search);
            			}
            		} else {
	                	// A message without an exception marks a successful page, so the list is
	                	// rebuilt from the cache.
	                	refreshResults();
            		}           		
            	}
            }
        };

        buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled to block repeated taps; the handler or the no-location early return in
				// doSearch enables it again.
				buttonSearch.setEnabled(false);
		        doSearch();
			}
        });
        
        Button buttonFilters = (Button)mRootView.findViewById(R.id.buttonFilters);
        buttonFilters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new DialogSearchFilters(getActivity(), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// Reloads the summary from the stored indexes, then starts a fresh
				        	// search with them.
				        	updateFiltersList();
							doSearch();				        	
				    		break;
				        case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
				        	break;
				        }
				    }
				}).show();
			}
		});
		
        // Shows the stored filters before any search runs.
        updateFiltersList();
        
        // if we have parameters for the search, do it
        Bundle extras = mActivity.getIntent().getExtras();
	    // A launching intent carrying "searchString" fills the search box and starts a search at
	    // once.
	    if(extras!=null) {
	        String searchString = extras.getString("searchString");
	        if (searchString != null) {
	        	((EditText)mRootView.findViewById(R.id.searchEditText)).setText(searchString);
				doSearch();
	        }
	    }
    }

    private void doSearch() {
    	// Incremented before clearing so callbacks from the previous request are discarded rather
    	// than written into the new result set.
    	searchGeneration++;
    	// Also resets the reported total to 0, so hasMoreResults stays false until the first page
    	// arrives.
    	clearResults();
    	
    	loadingBox.setVisibility(View.VISIBLE);
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", 0);
		int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
		int difficultyPreferenceIndex = prefs.getInt("search_filters_difficulty_index", 0);
		int trailHeadPreferenceIndex  = prefs.getInt("search_filters_trailhead_index", 0);

		// Activity index 0 means no activity filter (null); index k > 0 selects entry k - 1 of
		// ActivityManager's list, e.g. index 3 uses get(2).
		Activity[] activities = new Activity[] {getOutdoorsApplication().getCurrentActivity()};
		if (activityPreferenceIndex <= 0) {
			// if no activity selected in filters
			activities = null;
		} else {
			Activity selectedActivity = ActivityManager.getActivities().get(activityPreferenceIndex - 1);
			activities[0] = selectedActivity;
		}
		String lat = null;
		String lon = null;
		// The fast fix may be null; then the search runs without coordinates unless a trailhead
		// distance filter (index > 0) needs them, in which case it stops and restores the button
		// and loader.
		GpsFixData currentPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
        if (currentPosition != null) {
        	lat = String.valueOf(currentPosition.getLatitude());
        	lon = String.valueOf(currentPosition.getLongitude());
        } else if (trailHeadPreferenceIndex > 0) {
    		((WelvavexBaseActivity) getActivity()).showToast(R.string.error_cantSearchNoLocation);
        	// location is needed, but not available!
    		loadingBox.setVisibility(View.GONE);
    		mRootView.findViewById(R.id.buttonSearch).setEnabled(true);
    		return;
        }
    	
		String searchString = ((EditText)mRootView.findViewById(R.id.searchEditText)).getText().toString();

        // The first page starts at offset 0; duration bounds are always sent as null from here.
        searchTripsOnWeb(0, MAX_RESULTS_PER_SEARCH, searchString, activities, select_search_distance_min[distancePreferenceIndex].toString(),
        		select_search_distance_max[distancePreferenceIndex].toString(), null, null,
        		select_search_difficulty_min[difficultyPreferenceIndex].toString(), select_search_difficulty_max[difficultyPreferenceIndex].toString(),
        		select_search_trailhead_max[trailHeadPreferenceIndex].toString(), lat, lon);
    }

	private void updateFiltersList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", 0);
		int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
		int difficultyPreferenceIndex = prefs.getInt("search_filters_difficulty_index", 0);
		int trailHeadPreferenceIndex  = prefs.getInt("search_filters_trailhead_index", 0);

		// Joins the labels of the filters not at index 0 with ", ", e.g. an activity and a
		// difficulty give "activity name, difficulty label"; it is empty when every index is 0.
		StringBuffer filtersString = new StringBuffer();
		if (activityPreferenceIndex > 0) {
			filtersString.append(ActivityManager.getActivities().get(activityPreferenceIndex-1).getName());
		}
		if (distancePreferenceIndex != 0) {
			if (filtersString.length() > 0) {
				filtersString.append(", ");
			}
			// Labels come from display arrays read at the same index as the bound arrays used in
			// doSearch.
			filtersString.append(getResources().getStringArray(R.array.select_search_distance)[distancePreferenceIndex]);
		}
		if (difficultyPreferenceIndex != 0) {
			if (filtersString.length() > 0) {
				filtersString.append(", ");
			}
			filtersString.append(getResources().getStringArray(R.array.select_search_difficulty)[difficultyPreferenceIndex]);
		}
		if (trailHeadPreferenceIndex != 0) {
			if (filtersString.length() > 0) {
				filtersString.append(", ");
			}
			filtersString.append(getResources().getStringArray(R.array.select_search_trailhead)[trailHeadPreferenceIndex]);
		}

		TextView filtersList = (TextView) mRootView.findViewById(R.id.filtersList);
		filtersList.setText(filtersString.toString());
	}
	
	private void searchTripsOnWeb(int offset, int number, String searchString, Activity[] activities, String minDistance, String maxDistance, String minDuration, String maxDuration, String minDifficulty, String maxDifficulty, String maxDistanceFromMe, String currentLat, String currentLon) {
		searchInProgress = true;
		// The generation is captured at request time so the callbacks can tell whether a newer
		// search has started since.
		final int generation = searchGeneration;
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMthod, Exception e) {
				if (generation != searchGeneration) {
					return;
				}
				// Set before posting so the scroll listener stops paging as soon as the failure is
				// known.
				errorOccured = true;
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMthod) {
				if (generation != searchGeneration) {
					return;
				}
				// Appends the page to the cached rows, which later pages and refreshResults read.
				sqliteTM.insertTripResults(((FindTrips)successfulMthod).getResults());
				// The reported total is capped at 1000, so paging stops at 1000 cached rows: a
				// report of 4200 stores 1000, a report of 40 stores 40.
				ConfigurationManager.searchResultNum.set(((FindTrips)successfulMthod).getResultNum() < 1000 ? ((FindTrips)successfulMthod).getResultNum() : 1000L);
				// An empty message (null obj) tells the handler the page succeeded.
				handler.sendEmptyMessage(0);
			}
		};
		// Saved so searchMoreTripsOnWeb can repeat the same query for later pages.
		lastSearchString = searchString;
		lastSelectedActivities = activities;
		lastSelectedMinDist = minDistance;
		lastSelectedMaxDist = maxDistance;
		lastSelectedMinDur = minDuration;
		lastSelectedMaxDur = maxDuration;
		lastSelectedMinDif = minDifficulty;
		lastSelectedMaxDif = maxDifficulty;
		lastSelectedMaxDistFromMe = maxDistanceFromMe;
		lastLat = currentLat;
		lastLon = currentLon;
		// The end index is inclusive: offset 25 with number 25 requests rows 25 to 49.
		new FindTrips(listener, searchString, 
						offset, offset + number -1, activities, minDistance, maxDistance, minDuration, maxDuration, minDifficulty, maxDifficulty,
						maxDistanceFromMe, currentLat, currentLon).execute(true);
	}

	public void searchMoreTripsOnWeb() {
		// only if there isn't already a search in progress
		if (!searchInProgress) {
			// The offset is the number of rows already cached, so with 25 cached the next request
			// covers 25 to 49.
			searchTripsOnWeb(sqliteTM.getTripSearchResultCount(), MAX_RESULTS_PER_SEARCH, lastSearchString, 
					lastSelectedActivities, lastSelectedMinDist, lastSelectedMaxDist, lastSelectedMinDur, lastSelectedMaxDur,
					lastSelectedMinDif, lastSelectedMaxDif, lastSelectedMaxDistFromMe, lastLat, lastLon);
		}
	}

	public boolean hasMoreResults() {
		// True while the capped total from the last successful page exceeds the number of cached
		// rows.
		return ConfigurationManager.searchResultNum.get() > sqliteTM.getTripSearchResultCount();
	}
	
	public boolean errorOccured() {
		return errorOccured;
	}
	
	private void clearResults() {
		// The list stays hidden until the handler shows it again when the request ends.
		searchResultsListView.setVisibility(View.GONE);
		ConfigurationManager.searchResultNum.set(0L);
		sqliteTM.clearTripSearchResults();
		errorOccured = false;
		lastSearchString = null;
		lastSelectedActivities = null;
		lastSelectedMinDist = null;
		lastSelectedMaxDist = null;
		lastSelectedMinDur = null;
		lastSelectedMaxDur = null;
		lastSelectedMinDif = null;
		lastSelectedMaxDif = null;
		lastSelectedMaxDistFromMe = null;
		lastLat = null;
		lastLon = null;
	}

	public void refreshResults() {
		// The previous cursor is closed before a new one replaces it.
		if (tripsCursor != null) {
			tripsCursor.close();
		}
		SQLiteTripManager sqliteTripManager = (SQLiteTripManager)TripManager.getInstance();
		tripsCursor = sqliteTripManager.getAllTripSearchResultsCursor();
		// The toast appears only when the cache holds no rows at all.
		if (tripsCursor.getCount() == 0) {
    		((WelvavexBaseActivity) getActivity()).showToast(R.string.no_results);        		
		}
		
		if (tripAdapter == null) {
		    // The empty column mappings are unused because getView binds each row by hand,
		    // inflating the row layout when no recycled view is given.
		    tripAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_trip_product, tripsCursor, new String[]{}, new int[]{} ){
		    	@Override
		    	public View getView (int position, View convertView, ViewGroup parent) {
		    		UnitFormatter unitFormatter = new UnitFormatter();
		    		View v = convertView;
		            LayoutInflater vi;
		            if (v == null) {
		                vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                v = vi.inflate(R.layout.list_item_trip_product, null);
		            }

		            // Rows are read from the fragment's current cursor by column name after moving
		            // it to the requested position.
		            tripsCursor.moveToPosition(position);
		            final int serverId = tripsCursor.getInt(tripsCursor.getColumnIndex("server_id"));
		            
		            final TextView nameTextView = ((TextView)v.findViewById(R.id.tripName));
		            nameTextView.setText(tripsCursor.getString(tripsCursor.getColumnIndex("name")));
		            final TextView statsTextView = ((TextView)v.findViewById(R.id.tripStats));
		            // Shows the formatted distance, then ": " and the activity name looked up by
		            // the stored activity id.
		            statsTextView.setText(unitFormatter.getDistanceValue(tripsCursor.getLong(tripsCursor.getColumnIndex("total_distance"))) + 
		            		": " + ActivityManager.getActivityById(tripsCursor.getInt(tripsCursor.getColumnIndex("activity"))).getName());
		            
		        	// Opens the details screen by server id, passing -1 for the local trip id and
		        	// product id.
		        	v.setOnClickListener(new View.OnClickListener() {
			             public void onClick(View v) {
	 					    Intent intent = new Intent(getActivity(), getTripViewClass());
						    intent.putExtra("tripId", -1);
						    intent.putExtra("serverId", serverId);
						    intent.putExtra("productId", -1);
						    startActivity(intent);
			             }
		            });
		            return v;
		    	}
		    };
		    searchResultsListView.setAdapter(tripAdapter);
		} else {
			// Later refreshes reuse the adapter and only swap in the new cursor.
			tripAdapter.changeCursor(tripsCursor);
		}
		// Restores the row last recorded by the scroll listener.
		searchResultsListView.setSelection(savedPosition);
	}

	/**
	 * Subclasses can override this to open a different details screen from the result rows.
	 */
	protected Class getTripViewClass(){
		return TripDetailsActivity.class;
	}
}
