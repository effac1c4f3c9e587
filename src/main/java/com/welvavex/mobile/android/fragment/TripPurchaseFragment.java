/*
 * Shows a locked preview of a trip not yet bought, filling the section hooks of
 * TripDetailsFragment. setProduct must be called before the summary is built, because the summary
 * reads the product's type, free flag and price, while the trip itself comes from the superclass.
 * The summary carries the purchase button and lock info, the description is cut short and marked
 * locked, trailhead, tracks and more-info become locked headers only, and waypoints are listed
 * with lock icons. The media download limit reported to the superclass is 3.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.NumberFormat;
import java.util.Locale;

public class TripPurchaseFragment extends TripDetailsFragment {

	/**
	 * Set in onActivityCreated; the purchase click uses it to reach the purchase manager and to
	 * show error toasts.
	 */
	private OutdoorsBaseActivity mActivity;
	private InAppProduct product;
	/**
	 * A 300-character description is cut to its first 240 characters plus "...", 243 in all;
	 * shorter ones are left whole.
	 */
	final private int MAX_DESCRIPTION_LENGTH = 240;
	final private int MAX_DOWNLOADED_MEDIA_DISPLAYED = 3;
	Button buttonPurchase;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mActivity = (OutdoorsBaseActivity)getActivity();

	}
	
	public void setProduct(InAppProduct prod) {
		product = prod;
	}

	protected void setupSummaryItem() {
		UnitFormatter unitFormatter = new UnitFormatter();
		
		// Add collapsable header
		LinearLayout summaryContainer = addDetailEntry(getString(R.string.summary).toUpperCase());
		
		// Inflate summary data
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		LinearLayout summaryEntry = (LinearLayout) inflater.inflate(R.layout.summary_item, null);
		
		TextView tripName = (TextView)summaryEntry.findViewById(R.id.tripName);
		tripName.setText(trip.getName());
		
		//Show the group name in backpacker (if it's a backpacker product)
		if(product.getProductType() != null && product.getProductType().equalsIgnoreCase("BackpackerMagazinePremiumTrip")){
			TextView groupName = (TextView) summaryEntry.findViewById(R.id.groupName);
			groupName.setVisibility(View.VISIBLE);
		}
		TextView tripDesc = (TextView)summaryEntry.findViewById(R.id.tripDesc);
		tripDesc.setText(trip.getSummary());
		
		TextView tripStats = (TextView)summaryEntry.findViewById(R.id.tripStats);
		String difficultyLevel;
		
		// Same thresholds as the product list: 3 or less is easy, 4 to 6 moderate, 7 or more
		// difficult.
		if (trip.getDifficulty() <= 3) {
			difficultyLevel = getString(R.string.easy);
		} else if (trip.getDifficulty() <= 6) {
			difficultyLevel = getString(R.string.moderate);
		} else {
			difficultyLevel = getString(R.string.difficult);
		}
		
		tripStats.setText(getString(R.string.distance) + ": " + unitFormatter.getDistanceValue(trip.getTotalDistance()) +  " | " + getString(R.string.difficulty) + ": " + difficultyLevel +
				" | Activity: " + trip.getActivity().getName());
		
		buttonPurchase = (Button)summaryEntry.findViewById(R.id.buttonPurchase);
		buttonPurchase.setVisibility(View.VISIBLE);
		// Free products show the free label, others a US-dollar price such as "$4.99".
		if (product.isFree())
			buttonPurchase.setText(getString(R.string.free));
		else
			buttonPurchase.setText(NumberFormat.getCurrencyInstance(Locale.US).format(product.getUsdPrice()));
		
		buttonPurchase.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Purchase failures are shown as a toast instead of escaping the click
					// handler.
					mActivity.getPurchaseManager().makePurchase(mActivity, product);
				}
				catch (WelvavexException e)
				{
					mActivity.showToast(e.getMessage());
				}
			}
		});
		
		LinearLayout lockInfo = (LinearLayout)summaryEntry.findViewById(R.id.lockInfo);
		lockInfo.setVisibility(View.VISIBLE);
		
		// Add main content
		summaryContainer.addView(summaryEntry);
	}
	
	@Override
    protected void setupDescriptionItem(){

		LinearLayout descriptionContainer = addDetailEntry(getString(R.string.description).toUpperCase());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout descriptionEntry = (LinearLayout) inflater.inflate(R.layout.description_item, null);
		
		TextView descriptionText = (TextView)descriptionEntry.findViewById(R.id.descriptionText);
		
		String description = trip.getDescription();
		// Truncation happens on the raw string before HTML parsing.
		if(description.length() > MAX_DESCRIPTION_LENGTH){
			description = description.substring(0, MAX_DESCRIPTION_LENGTH) + "...";
		}
		
		// The description is rendered as HTML.
		descriptionText.setText(Html.fromHtml(description));
		
		ImageView lockIcon = (ImageView)descriptionEntry.findViewById(R.id.lockIcon);
		lockIcon.setVisibility(View.VISIBLE);
		
		// Add description
		descriptionContainer.addView(descriptionEntry);
	}

	
	protected void setupTrailheadItem(){
		addLockedEntry(getString(R.string.trailhead).toUpperCase());
	}
	
	@Override
    protected void setupTracksItem(){
		addLockedEntry(getString(R.string.tracks).toUpperCase());
	}

	protected void setupMoreInfoItem() {
		addLockedEntry(getString(R.string.more_info));
	}

	@Override
	protected void setupWaypointsItem(){

		// Add header
		LinearLayout waypointContainer = addDetailEntry(getString(R.string.waypoints).toUpperCase());
		// Padding is removed so waypoint rows fill the container's width.
		waypointContainer.setPadding(0, 0, 0, 0);
		
		// Add items
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Add points of interest
		int nHolds = trip.readLock();
		try
		{
			for (int j=0;j < trip.getPoints().size(); j++){
				PointOfInterest p = (PointOfInterest) trip.getPoints().elementAt(j);
				LinearLayout wpEntry = (LinearLayout) inflater.inflate(R.layout.list_item_waypoint, null);
				TextView wpName = (TextView) wpEntry.findViewById(R.id.waypointName);
				
				wpName.setText(p.getName());
				TextView wpDesc = (TextView) wpEntry.findViewById(R.id.waypointDesc);
				
				wpDesc.setText(p.getDescription());
				
				ImageView lockIcon = (ImageView) wpEntry.findViewById(R.id.waypointIcon);
				// Every waypoint gets the locked icon, whatever its type.
				lockIcon.setImageResource(R.drawable.icon_locked);
				
				waypointContainer.addView(wpEntry);
			}
		}
		finally
		{
			trip.readUnlock(nHolds);
		}
	}
	
	@Override
	protected int getMaxMediaToDownload(){
		// The superclass uses this limit instead of its own when downloading media.
		return MAX_DOWNLOADED_MEDIA_DISPLAYED;
	}
	
	/**
	 * Inflates a locked section into the activity's detail_content with the given title and
	 * returns its entry_content container; callers in this class ignore the returned container.
	 */
	private LinearLayout addLockedEntry(String title){
		LinearLayout detailsContent = (LinearLayout) getActivity().findViewById(R.id.detail_content);
		
		// Inflate layout
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout detailEntry = (LinearLayout) inflater.inflate(R.layout.trip_detail_locked, null);
		
		// Assign category to entry
		final LinearLayout collapsableContent = (LinearLayout) detailEntry.findViewById(R.id.entry_content);
		TextView titleEntry = (TextView) detailEntry.findViewById(R.id.entry_title);
		titleEntry.setText(title);
		
		detailsContent.addView(detailEntry);
		
		return collapsableContent;
	}
}
