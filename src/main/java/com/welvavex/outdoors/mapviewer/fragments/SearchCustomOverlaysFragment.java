/*
 * Shows custom overlay places from PlacesManager in a searchable list and passes the place code of
 * a tapped row to a registered listener. Typing in the search field goes through the TextWatcher
 * to the adapter's filter. The filter's FilterQueryProvider stores the text as searchConstraint
 * and requeries. That query can be narrowed by filenameConstraint, which comes from the intent
 * extra, the saved state or setFilenameConstraint. Queries, the row binder and cleanup all replace
 * or read the shared placesCursor under placesCursorLock. The cursor is fetched and given to the
 * adapter in onResume, and is detached and closed in onPause and onDestroy, so setupViews must
 * have built the adapter before those callbacks run.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

public class SearchCustomOverlaysFragment extends WelvavexFragment {
    /**
     * Callback that receives the place_code of the row the user taps.
     */
    public interface OverlaySelectedListener{
        void onOverlaySelected(String placeCode);
    }
    private ListView           list;
    private EditText           filterText;
    /**
     * Guards the replacement of placesCursor by the query methods and the reads done by the row
     * binder, since the adapter's filter runs its query on a background thread.
     */
    private final Object placesCursorLock = new Object();
    private Cursor       placesCursor;

    private SimpleCursorAdapter simpleCursorAdapter;

    /**
     * The last filter text. It stays null until a filter runs or saved state restores it, and
     * while it is null updateCursorForSearchConstraint does nothing.
     */
    protected String searchConstraint;
    /**
     * An optional second filter. When it is null, the search query runs with the text alone.
     */
    protected String filenameConstraint;

    private OverlaySelectedListener listener;

    /**
     * The adapter's filter calls this on a worker thread. It records the text, replaces
     * placesCursor with the search result and returns it, and the adapter then swaps that cursor
     * in.
     */
    private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraints) {
            searchConstraint = constraints.toString();
            updateCursorForSearchConstraint();
            return placesCursor;
        }
    };

    /**
     * Each change re-filters with the whole current text, not just the changed characters.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            simpleCursorAdapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_search_digital_map_bundles, container,
            false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    /**
     * Runs from onViewCreated, before onResume and onPause, which both depend on
     * simpleCursorAdapter being set here.
     */
    protected void setupViews() {
        Button backButton = (Button) findViewById(R.id.back_button);
        // Clears the KML overlay, redraws the map and goes back to the bundle summary screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MapViewerMapActivity) mActivity).setupKMLOverlay(false, null);
                ((MapViewerMapActivity) mActivity).invalidateMapView();
                ((MapViewerMapActivity) mActivity).showDigitalBundlesSummaryFragment();
            }
        });

        TextView titleTextView = (TextView) findViewById(R.id.header_title);
        titleTextView.setText(R.string.custom_overlay);

        list =  (ListView) findViewById(R.id.digitalSearchResultsList);
        filterText = (EditText) findViewById(R.id.digitalSearchEditText);
        filterText.addTextChangedListener(filterTextWatcher);
        filterText.setHint(R.string.search);

        // Both target views are bound from place_name, so the binder below decides what each one
        // actually shows.
        String[] from = new String[] {"place_name", "place_name" };
        int[] to = new int[] { R.id.place_name, R.id.place_image };

        // The adapter is built from this cursor. If no open cursor comes back, it is built without
        // one, so the setViewBinder call below always has an adapter.
        updateCursor();

        synchronized (placesCursorLock) {
            if (placesCursor != null && !placesCursor.isClosed()) {
                simpleCursorAdapter = new SimpleCursorAdapter( mActivity, R.layout.list_item_place, placesCursor, from, to, 0 );
            } else {
                simpleCursorAdapter = new SimpleCursorAdapter( mActivity, R.layout.list_item_place, null, from, to, 0 );
            }
        }

        // Returning true tells the adapter this view is bound and skips its default binding. It
        // returns false only for a null or closed cursor or for a view matching neither id.
        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                synchronized(placesCursorLock){
                    boolean isImageSet = false;
                    if (cursor != null && !cursor.isClosed()) {
                        final int pos = cursor.getPosition();
                        final String placeCode = cursor.getString(cursor.getColumnIndex("place_code"));
                        final String placeType = cursor.getString(cursor.getColumnIndex("place_type"));
                        String placeName = cursor.getString(cursor.getColumnIndex("place_name"));
                        final LinearLayout ll = (LinearLayout) view.getParent();
                        // Row views are recycled, so the background and the click listener are set
                        // again on every bind. An even position gets the light background and an
                        // odd one the dark, for example row 0 light and row 1 dark.
                        if (ll.getId() == R.id.place_layout) {
                            if (pos % 2 == 0) {
                                ll.setBackgroundResource(R.drawable.list_item_background_light);
                            } else {
                                ll.setBackgroundResource(R.drawable.list_item_background_dark);
                            }
                            ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // When no listener is set, a tap does nothing.
                                    if(listener != null)
                                        listener.onOverlaySelected(placeCode);
                                }
                            });
                        }
                        if (view.getId() == R.id.place_image) {
                            // Types are matched without regard to case. A null type shares the GMU
                            // icon, and Wilderness shares the park icon.
                            if(placeType == null){
                                ((ImageView)view).setImageResource(R.drawable.icon_digitalmaps_gmu);
                            }
                            else if(placeType.equalsIgnoreCase("NationalPark")){
                                ((ImageView)view).setImageResource(R.drawable.icon_digitalmaps_park);
                            }
                            else if(placeType.equalsIgnoreCase("GameManagementUnit")){
                                ((ImageView)view).setImageResource(R.drawable.icon_digitalmaps_gmu);
                            }
                            else if(placeType.equalsIgnoreCase("County")){
                                ((ImageView)view).setImageResource(R.drawable.icon_digitalmaps_county);
                            }
                            else if(placeType.equalsIgnoreCase("Wilderness")){
                                ((ImageView)view).setImageResource(R.drawable.icon_digitalmaps_park);
                            }
                            else{
                                // An unknown type falls back to a drawable named after the place.
                                // For example "St. Louis" becomes "icon_stlouis". getIdentifier
                                // returns 0 if no drawable of that name exists. A null place name
                                // gets no image.
                                int imageResource = 0;
                                if (placeName != null) {
                                    String imageName = "icon_" + placeName.toLowerCase().replaceAll("\\s","").replaceAll("\\.","").trim();
                                    imageResource = getResources().getIdentifier(imageName,
                                        "drawable",
                                        mActivity.getPackageName());
                                }
                                ((ImageView)view).setImageResource(imageResource);
                            }
                            isImageSet = true;
                        }
                        else if(view.getId() == R.id.place_name){
                            // When a place has no name, its code is shown instead.
                            if(placeName == null)
                                ((TextView)view).setText(placeCode);
                            else
                                ((TextView)view).setText(placeName);
                            isImageSet = true;
                        }
                    }
                    return (isImageSet);
                }
            }
        });
        simpleCursorAdapter.setFilterQueryProvider(filterQueryProvider);
        list.setAdapter( simpleCursorAdapter );
        // Read after the adapter is attached, so the file name only narrows later searches.
        Bundle extras = mActivity.getIntent().getExtras();
        if(extras != null){
            filenameConstraint = extras.getString("extra_file_name");

        }
    }

    @Override
    public void onDestroy(){
        // Detaches the watcher first so a text change during teardown cannot filter with a
        // released cursor.
        filterText.removeTextChangedListener(filterTextWatcher);
        releaseCursorIfOpen();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Fetches the unfiltered list and hands it to the adapter. The filter call below then
        // replaces it through runQuery.
        updateCursor();
        simpleCursorAdapter.changeCursor(placesCursor);
        //need to filter current search criteria after the cursor is updated.
        simpleCursorAdapter.getFilter().filter(filterText.getText());
    }

    @Override
    public void onPause(){
        // Detaches the adapter before the cursor is closed, so the list never reads a closed
        // cursor.
        simpleCursorAdapter.changeCursor(null);
        releaseCursorIfOpen();
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both constraints are saved so that onViewStateRestored can rebuild the same query.
        outState.putString("constraint", searchConstraint);
        outState.putString("fileConstraint", filenameConstraint);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a fresh start there is no bundle, and the constraints keep the values set in
        // setupViews.
        if(savedInstanceState != null){
            searchConstraint = savedInstanceState.getString("constraint");
            filenameConstraint = savedInstanceState.getString("fileConstraint");
            updateCursorForSearchConstraint();
        }
    }

    public void setOverlaySelectedListener(OverlaySelectedListener listener){
        this.listener = listener;
    }

    /**
     * Requeries at once only if search text is already set. Otherwise the file name waits for the
     * next filter.
     */
    public void setFilenameConstraint(String filename){
        this.filenameConstraint = filename;
        updateCursorForSearchConstraint();
    }

    /**
     * Unfiltered query for all custom overlay places.
     */
    private void updateCursor(){
        synchronized (placesCursorLock) {
            placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces();
        }
    }

    /**
     * Picks the two-argument query when a file name is set and the one-argument query otherwise.
     * It does nothing while searchConstraint is null.
     */
    private void updateCursorForSearchConstraint(){
        if(searchConstraint != null) {
            synchronized (placesCursorLock) {
                if (filenameConstraint != null)
                    placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces(searchConstraint, filenameConstraint);
                else
                    placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces(searchConstraint);
            }
        }
    }

    /**
     * Sets the field to null even when the cursor was already closed, so later checks only need to
     * test for null.
     */
    private void releaseCursorIfOpen(){
        synchronized (placesCursorLock) {
            if(placesCursor != null) {
                if (!placesCursor.isClosed()) {
                    simpleCursorAdapter.swapCursor(null);
                    placesCursor.close();
                }
                placesCursor = null;
            }
        }
    }
}
