/*
 * Shows custom overlay places from PlacesManager in a list filtered by the search box, and
 * finishes with the tapped place's code as the activity result. Each text change goes through the
 * adapter's filter to filterQueryProvider, which records the text and re-queries, also narrowed by
 * the file name passed in the launching intent. The placesCursor field is shared by the lifecycle
 * methods, the filter's query and the view binder, so each access holds placesCursorLock; it is
 * opened in onCreate and onResume and released in onPause and onDestroy.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.PlacesManager;

public class SearchCustomOverlays extends UtilBarMultiButtonActivity {

	/**
	 * Last text given to the filter; null until the first filter run, and kept across saved
	 * instance state.
	 */
	protected String searchConstraint;
	/**
	 * File name from the intent extra; when set, searches must match both it and the typed text.
	 */
	protected String filenameConstraint;
  
	private Cursor placesCursor;
	private final Object placesCursorLock = new Object();
	private ListView list;
	private SimpleCursorAdapter simpleCursorAdapter;
	private EditText filterText;

	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
      @Override
      public Cursor runQuery(CharSequence constraint) {
          // Runs on the filter's worker thread; stores the text and returns the cursor that
          // updateCursorForSearchConstraint leaves in the field, which the adapter then takes in
          // place of its old one.
          searchConstraint = constraint.toString();
          updateCursorForSearchConstraint();
          return placesCursor;
      }
  };
  
	private TextWatcher filterTextWatcher = new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
              int count) {
          // Filtering runs asynchronously, so the list changes once the new query returns.
          simpleCursorAdapter.getFilter().filter(s);
      }
  };
  
	@Override
	protected String getViewTitle() {
		return getString(R.string.custom_overlay);
	}

	@Override
	protected String getViewNameForGoogleAnalytics() {
		return getViewTitle();
	}
	@Override
    protected int utilViewLayout() {
        return R.layout.store_search_digital_map_bundles;
    }

	@Override
	protected boolean hideFooter() {
		return true;
	}
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);

  	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  	button1.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		findViewById(R.id.tool_footer).setVisibility(View.GONE);
   
  	list = (ListView) findViewById(R.id.digitalSearchResultsList);
  	
  	filterText = (EditText) findViewById(R.id.digitalSearchEditText);
  	filterText.addTextChangedListener(filterTextWatcher);
  	filterText.setHint(R.string.search);
  	
  	// Set data source for ListView
  	String[] from = {"place_name", "place_name"};
  	int[] to = {R.id.place_name, R.id.place_image}; 
  	
  	// The adapter is always built, with the cursor only when it is open, and the later calls on it
  	// assume that it was built.
  	updateCursor();
  	synchronized (placesCursorLock) {
			if(placesCursor != null && !placesCursor.isClosed()) {
				simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.list_item_place, placesCursor, from, to, 0);
			} else {
				simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.list_item_place, null, from, to, 0);
			}
		}
  	
  	simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Returns true when it filled the view itself and false to leave the adapter's default
			// binding, as for a closed cursor or any other view.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean viewHandled = true;
				synchronized (placesCursorLock) {
					if (cursor != null && !cursor.isClosed()) {
						int pos = cursor.getPosition();
						final String placeCode = cursor.getString(cursor.getColumnIndex("place_code"));
						final String placeType = cursor.getString(cursor.getColumnIndex("place_type"));
						String placeName = cursor.getString(cursor.getColumnIndex("place_name"));
						LinearLayout ll = (LinearLayout)view.getParent();
						if(ll.getId() == R.id.place_layout) {
							if(pos%2 == 0) {
								ll.setBackgroundResource(R.drawable.list_item_background_light);
							} else
								ll.setBackgroundResource(R.drawable.list_item_background_dark);
							
							// The listener goes on the whole row and is replaced at each bind, so
							// it always holds the code of the place now shown there.
							ll.setOnClickListener(new View.OnClickListener() {
					        @Override
					        public void onClick(View v) {
										setResult(RESULT_OK, new Intent().putExtra("custom_overlay", placeCode));
										finish();
								}
							});
						}
						if(view.getId() == R.id.place_image) {
							if(placeType == null) {
								 ((ImageView) view).setImageResource(R.drawable.icon_digitalmaps_gmu);
							}
							else if(placeType.equalsIgnoreCase("NationalPark")) {
								 ((ImageView) view).setImageResource(R.drawable.icon_digitalmaps_park);
							}
							else if(placeType.equalsIgnoreCase("GameManagementUnit")) {
								 ((ImageView) view).setImageResource(R.drawable.icon_digitalmaps_gmu);
							}
							else if(placeType.equalsIgnoreCase("County")) {
								 ((ImageView) view).setImageResource(R.drawable.icon_digitalmaps_county);
							}
							else if(placeType.equalsIgnoreCase("Wilderness")) {
								 ((ImageView) view).setImageResource(R.drawable.icon_digitalmaps_park);
							} else {
								 
								 // For an unknown type the icon comes from a drawable named after
								 // the place: "St. Louis" gives "icon_st. louis", then
								 // "icon_stlouis" once spaces and dots are removed.
								 String imageName = "icon_" + (placeName == null ? "" : placeName).toLowerCase().
								 																				replaceAll("\\s","").
								 																				replaceAll("\\.","").trim();
								 int resourceImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
								 
								 ((ImageView) view).setImageResource(resourceImageId);
							}
						}
						else if(view.getId() == R.id.place_name) {
							// Without a name the code is shown; a county gets its parent state
							// code appended, so "Lake" with state "OH" shows "Lake, OH", and
							// without a state code only the name.
							if(placeName == null) {
								((TextView)view).setText(placeCode);
							} else {
								String parentStateCode = null;
								if(placeType != null && placeType.equalsIgnoreCase("County")) {
									parentStateCode = PlacesManager.getInstance().getParentStateCode(placeCode);
								}
								if(parentStateCode != null) {
									((TextView)view).setText(placeName +", " + parentStateCode);
								} else
									((TextView)view).setText(placeName);
							}
						} else {
							viewHandled = false;
						}
					} else {
						viewHandled = false;
					} 
				}
				return viewHandled;
			}
		});
  	
  	simpleCursorAdapter.setFilterQueryProvider(filterQueryProvider);
  	list.setAdapter(simpleCursorAdapter);
  	
  	// Read after the adapter is set up; it only affects queries run with a search constraint.
  	Bundle extras = getIntent().getExtras();
  	if(extras != null) {
  		filenameConstraint = extras.getString("extra_file_name");
  	}
  }
  
@Override
protected void onDestroy() {
	filterText.removeTextChangedListener(filterTextWatcher);
	releaseCursorIfOpen();
	super.onDestroy();
}
  
  @Override
	public void onResume() {
		super.onResume();
		// Reopens the full list, hands it to the adapter, then reapplies the search box text so
		// the list again matches what is typed.
		updateCursor();
		simpleCursorAdapter.changeCursor(placesCursor);
		simpleCursorAdapter.getFilter().filter(filterText.getText());
	}

	@Override
	public void onPause() {
		// changeCursor also closes the cursor the adapter held; if that was placesCursor,
		// releaseCursorIfOpen finds it closed and only clears the field.
		simpleCursorAdapter.changeCursor(null);
		releaseCursorIfOpen();
		super.onPause();
	}
  
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
   	outState.putString("constraint", searchConstraint);
   	outState.putString("fileConstraint", filenameConstraint);
	}
  
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (state != null) {
			searchConstraint = state.getString("constraint");
			filenameConstraint = state.getString("fileConstraint");
			// Re-queries with the restored values; onResume, which follows, reapplies the text in
			// the search box.
			updateCursorForSearchConstraint();
		}
	}
  
	private void updateCursor() {
		// Populate list with all custom overlay places.
		synchronized (placesCursorLock) {
  		placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces();
		}
	}

	/**
	 * With no constraint yet nothing is queried and the field keeps its cursor, which runQuery
	 * then returns unchanged.
	 */
	private void updateCursorForSearchConstraint() {
		if (searchConstraint != null) {
			synchronized (placesCursorLock) {
				if (filenameConstraint != null ) {
					placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces(searchConstraint, filenameConstraint);
				} else {
					placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces(searchConstraint);
				}
			}
		}
	}
  
	/**
	 * swapCursor, unlike changeCursor, does not close the cursor, so it is detached and then
	 * closed here; the field is nulled even when already closed, so later calls see no cursor.
	 */
	private void releaseCursorIfOpen() {
		synchronized (placesCursorLock) {
			if((placesCursor != null)) {
				if(!placesCursor.isClosed()) {
					simpleCursorAdapter.swapCursor(null);
					placesCursor.close();
				}
				placesCursor = null;
			}
		}
	}
}
