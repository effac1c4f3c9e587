/*
 * Shows one trip's details in a fragment and lets the user make that trip the map's guide trip or
 * clear it. The left and right buttons come from the bar base activity. onCreate reuses or adds
 * the details fragment under the tag "toolfragment" and passes it the trip, server and product ids
 * from the intent extras. The clicks change the application's guide-trip state, and updateViews
 * recomputes isGuideTrip from that state on every resume and after a clear, so button visibility
 * always follows the application rather than local flags.
 */
package com.welvavex.mobile.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class TripDetailsActivity extends UtilBarBaseActivity {
	protected boolean isGuideTrip;
	
	protected int tripId;
	protected TripDetailsFragment detailsFragment = null;

	@Override
	protected int utilViewLayout() {
		return R.layout.trip_details;
	}
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_trip_detail);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the base class calls setContentView inside
        // super.onCreate, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		super.onCreate(savedInstanceState);
		
		if (!isTNPApp()) {
			leftButton.setBackgroundResource(R.drawable.button_uguide);
		} else {
			leftButton.setVisibility(View.INVISIBLE);
		}
		rightButton.setBackgroundResource(R.drawable.button_clear);

    	Bundle extras = getIntent().getExtras();
    	FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	
        // getInt without a default yields 0 when the extra is absent; this field is what
        // createMapPack and updateViews compare and pass on.
        tripId = extras.getInt("tripId");
        setMarkerMove(false);
		// After a configuration change the fragment manager has already restored the fragment, so
		// adding a second one would stack two copies in the container; only a fresh start creates
		// and adds a new one.
		detailsFragment = (savedInstanceState != null) ? (TripDetailsFragment) fragmentManager.findFragmentByTag("toolfragment") : null;
		if (detailsFragment == null) {
		detailsFragment = getDetailsFragment();
        fragmentTransaction.add(R.id.fragment_container, detailsFragment, "toolfragment");
		fragmentTransaction.commit();
		}
		// A restored fragment keeps none of these ids, so they are set on it as on a new one.
		detailsFragment.setTripId(extras.getInt("tripId",-1));
		detailsFragment.setServerId(extras.getInt("serverId",-1));
		detailsFragment.setProductId(extras.getInt("productId",-1));
	}
    
    /**
     * Subclasses can override this to supply a different TripDetailsFragment type; it is only
     * called when no restored fragment exists.
     */
    protected TripDetailsFragment getDetailsFragment() {
		return new TripDetailsFragment();
	}

    @Override
    public void leftClicked(View sender) {
    	Trip trip = detailsFragment.getTrip();
    	if (trip != null) {
    		// The short-circuit means getRecordingTrip is consulted only while a trip is active,
    		// and a trip that is currently recording cannot also serve as its own guide.
    		if (getOutdoorsApplication().tripActive() && trip.getId() == getOutdoorsApplication().getRecordingTrip().getId()) {
    			Toast.makeText(this, R.string.use_active_trip_as_guide_error_msg, Toast.LENGTH_SHORT).show();
    		} else {
                // The trip is saved locally before it becomes the guide, then the guide overlay
                // preference is switched on so the map draws it when opened.
                detailsFragment.saveLocalCopyOfTrip();
    			getOutdoorsApplication().setGuideTrip(trip);
        		isGuideTrip = true;

    			// Turn on the guide trip overlay for the map
    			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    			prefsEditor.putBoolean(getString(R.string.pref_overlay_guide_trip), true);
    			prefsEditor.commit();

    			Intent intent = new Intent(this, getOutdoorsApplication().getMapActivityClass());
    			startActivity(intent);
    			// Finishing removes this screen, so going back from the map does not return to
    			// these details.
    			finish();
    		}

    	}
    }
    
    @Override
    public void rightClicked(View sender) {
    	if (isGuideTrip) {
    		getOutdoorsApplication().resetGuideTrip();
    	}
    	// Recomputes isGuideTrip from the application, so after a reset the clear button hides and
    	// the select button reappears.
    	updateViews();
    }

    public void createMapPack(View sender) {
		Intent intent = new Intent(this, getOutdoorsApplication().getMapPackRegionSelectClass());
		// Passes the id read in onCreate, not the fragment's id, to the region-selection screen.
		intent.putExtra("tripId", tripId);
		startActivity(intent);
    }
    
    @Override
    protected void updateViews() {
    	// At most one of the two buttons is visible: select when this trip is not the guide (never
    	// in the TNP app), clear when it is.
    	isGuideTrip = ((getOutdoorsApplication().guideTrip() != null) &&(getOutdoorsApplication().guideTrip().getId() == tripId));
    	if (isGuideTrip) {
    		leftButton.setVisibility(View.INVISIBLE);
    		rightButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		leftButton.setVisibility(isTNPApp() ? View.INVISIBLE : View.VISIBLE);
    		rightButton.setVisibility(View.INVISIBLE);
    	}
    }
    
    // Delegated to the fragment
    public void selectedDetails(View view) {
    	if (detailsFragment != null) {
    	    detailsFragment.selectedDetails(view);
    	}
    }
    
    public void selectedMap(View view) {
    	if (detailsFragment != null) {
        	detailsFragment.selectedMap(view);
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();

		// Running on every resume keeps the buttons right when the guide trip was changed on
		// another screen.
		updateViews();
    }
}
