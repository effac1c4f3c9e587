/*
 * Hosts a map bundle list widget with a purchase view, plus buttons for creating a map pack,
 * refreshing and going back. onViewCreated wires the list to the purchase view and to this
 * fragment as its update listener, starts collating bundles in the background, and draws the list.
 * The list reports back through the listener callbacks, which show or hide the on-device help
 * bubbles and the back button. The refresh action depends on the list's current filter type.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.widgets.ElitePlatinumPurchaseView;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

public class OffTheGridMapsFragment extends WelvavexFragment implements OffTheGridMapsList.ListUpdateListener {
	
	/**
	 * These are assigned in onViewCreated; the methods that use otgList without a null check need
	 * that to have run.
	 */
	OffTheGridMapsList otgList;
	ElitePlatinumPurchaseView purchaseView;
	ImageButton refreshButton;
	ImageButton backButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_digital_map_bundles_summary, container, false);
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		otgList = (OffTheGridMapsList) findViewById(R.id.mapBundleList);
		purchaseView = (ElitePlatinumPurchaseView) findViewById(R.id.elitePlatinumPurchase);
		// The purchase view and the listener are attached before collation starts, so update
		// callbacks reach this fragment.
		otgList.setPurchaseView(purchaseView);
		otgList.setListUpdateListener(this);
		
		final ImageButton createMapPackButton = (ImageButton)findViewById(R.id.button_create_mappack);
		createMapPackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapViewerMapActivity)mActivity).showMapPackEditFragment();
			}
		});
		
		refreshButton = (ImageButton)findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshClicked(v);
            }
        });
        
        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list handles back navigation itself; onStartUpdate controls when this button
                // is visible.
                otgList.backPressed();
            }
        });
        
		// Collation runs asynchronously, so updateViews draws the list's current state right away.
		otgList.collateDigitalMapBundlesAsync();
		otgList.updateViews();
	}
	
	@Override
	protected String getViewNameForGoogleAnalytics(){
		return "Off The Grid Maps pane";
	}
	
	public void updateMapBundles() {
		otgList.collateDigitalMapBundlesAsync();
	}
	
	public void updateFragment() {
		otgList.updateViews();
	}

	public void showOnDeviceHelpBubbles(){
		// The help bubbles replace the list; hideOnDeviceHelpBubbles reverses each of these four
		// changes.
		otgList.setVisibility(View.GONE);
		findViewById(R.id.help_bubble_top).setVisibility(View.VISIBLE);
		findViewById(R.id.filler).setVisibility(View.VISIBLE);
		findViewById(R.id.help_bubble_bottom).setVisibility(View.VISIBLE);
    }
	
	public void hideOnDeviceHelpBubbles(){
		findViewById(R.id.help_bubble_top).setVisibility(View.GONE);
		findViewById(R.id.filler).setVisibility(View.GONE);
		findViewById(R.id.help_bubble_bottom).setVisibility(View.GONE);
		otgList.setVisibility(View.VISIBLE);
    }
	
	public void enableRefresh(){
		// The button is disabled while purchases resync; the null check covers calls made before
		// the view exists.
		if (refreshButton != null){
			refreshButton.setEnabled(true);
		}
	}
	
	public void refreshClicked(View v){
        if (otgList != null){
            // Filter type 0 only redraws the list; the other two types start resyncs with a null
            // callback.
            if (otgList.getFilterType() == 0){
                otgList.updateViews();
            }else if (otgList.getFilterType() == 1){
                // purchased maps: resync purchases
                refreshButton.setEnabled(false);
                PurchaseManager.getInstance().syncPurchases(null);
            }else if (otgList.getFilterType() == 2){
                // on-device maps: resync map bundles
                DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(false, false, null);
            }
        }
    }
	
	@Override
	public void onEmptyList(int tabTypeFilter) {
		// on-device tab
		if (tabTypeFilter == 2) {
			showOnDeviceHelpBubbles();
		}
	}

	@Override
	public void onListUpdated(int tabTypeFilter) {
		hideOnDeviceHelpBubbles();
	}

	@Override
	public void onStartUpdate(int tabTypeFilter) {
		if (backButton != null){
			// The back button shows only when the list is below its top level.
			backButton.setVisibility(otgList.isDisplayingTopLevel() ? View.GONE : View.VISIBLE);
		}
	}
	
    public void purchaseCompleted(){
        // Bundles are collated again first, so the newly purchased bundle is included.
        otgList.collateDigitalMapBundlesAsync();
        otgList.purchaseCompleted();
    }
	
	public void refreshMapPacks(long affectedPackID){
		if (otgList != null){
			otgList.refreshMapPacks(affectedPackID);
		}
	}
	
	public void hideSoftKeyboardIfShown(){
		otgList.hideSoftKeyboardIfShown();
	}

	public void setFilterType(int currentMapBundlesFilter) {
		// Bubbles from the on-device tab are cleared before switching; onEmptyList may show them
		// again for the new filter.
		hideOnDeviceHelpBubbles();
		otgList.setFilterType(currentMapBundlesFilter);
	}
}
