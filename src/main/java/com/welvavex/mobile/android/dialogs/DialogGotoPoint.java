/*
 * Activity that lists places the user can navigate to, drawn from either the recording trip or the
 * guide trip picked with a radio toggle, plus tracking team members seen recently. updateViews
 * swaps in the latest trip references under their write locks, then rebuilds the collapsible
 * sections while holding the picked trip's read lock; a trip-updated broadcast triggers the same
 * rebuild. Tapping a waypoint, media point or member opens a popup that either sets it as the goto
 * target, closing the screen with result 2, or shows it on the map. Tapping a guide trip track
 * stores it in trackToFollow, which the follow-track and nav-point dialogs then read.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Vector;

/**
 * Built on the util-bar activity: the superclass supplies the layout from utilViewLayout, the
 * title from getViewTitle, button1 and the local broadcast hookup this class overrides.
 */
public class DialogGotoPoint extends UtilBarMultiButtonActivity
{
	/**
	 * Reference to the application's recording trip, replaced by updateActiveTrip; it stays null
	 * or stale while no trip is active.
	 */
	protected Trip activeTrip;
	protected Trip guideTrip;
	/**
	 * Track chosen in the guide trip list; both follow-track dialogs read it when their buttons or
	 * rows are used, so it must be set before showDialog is called.
	 */
	protected Track trackToFollow;
	
	private ViewGroup detailsContent;
	protected TextView noTripView;
	private RadioGroup activeToggle;
	/**
	 * Popup for the last tapped row, kept so that opening another one first dismisses it and only
	 * one is ever shown.
	 */
	private PopupActionBar actionBar;

	@Override
	protected String getViewTitle() {
		return this.getString(R.string.goto_waypoint);
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_goto_point;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// setupViews must run before updateViews, because updateViews reads activeToggle,
		// noTripView and detailsContent, which are only looked up there.
		super.onCreate(savedInstanceState);
		updateTrips();
        setupViews();
        updateViews();

		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent)
	{
		super.broadcastReceived(context, action, intent);

		// A trip id defaults to -1 and a time to -1 when the extras are missing. The active trip
		// is checked first; if it matches, the guide trip branch is skipped.
		if ("BROADCAST_TRIP_UPDATED".equals(action))
		{
			int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);

			// A refresh happens only when the broadcast names the shown trip and its update time
			// differs from the one held, so repeated broadcasts for the same state are ignored.
			if (activeTrip != null && activeTrip.getId() == tripId && updateTime != activeTrip.getUpdateTimestamp())
			{
				updateViews();
			}
			else if (guideTrip != null && guideTrip.getId() == tripId && updateTime != guideTrip.getUpdateTimestamp())
			{
				// updateViews calls updateTrips again, which also reloads the guide trip, so the
				// guide reference is fetched twice on this path.
				updateGuideTrip();
				updateViews();
			}
		}	
	}

	/** Update the active and guideTrips reference to the latest trips in use
		 * 
		 */
	protected void updateTrips() 
	{
		// The active reference is refreshed only while the application reports an active trip;
		// otherwise the previous value, possibly null, is kept.
		if (getOutdoorsApplication().tripActive())
			updateActiveTrip();
		updateGuideTrip();
	}
	
	protected void updateActiveTrip()
	{
		// The old trip's write lock is held while the reference is swapped, so no reader of the
		// old trip runs during the swap. lockedTrip keeps the old object so that the unlock still
		// reaches it after the field points at the new trip.
		if (activeTrip != null) {
			Trip lockedTrip = null;
			activeTrip.writeLock();
			try {
				lockedTrip = activeTrip;
				activeTrip = getOutdoorsApplication().getRecordingTrip();
			}
			finally {
				lockedTrip.writeUnlock();
			}
		}
		else
			activeTrip = getOutdoorsApplication().getRecordingTrip();
	}
	protected void updateGuideTrip()
	{
		// Same swap-under-lock pattern as updateActiveTrip, applied to the guide trip; from null
		// the reference is simply assigned.
		if (guideTrip != null)
		{
			Trip lockedTrip = null;
			guideTrip.writeLock();
			try 
			{
				lockedTrip = guideTrip;
				guideTrip = getOutdoorsApplication().guideTrip();
			}
			finally 
			{
				lockedTrip.writeUnlock();
			}
		}
		else
			guideTrip = getOutdoorsApplication().guideTrip();
	}
	
	protected void setupViews() 
	{
		detailsContent = (ViewGroup)findViewById(R.id.tool_trip_details_content);
		noTripView = (TextView)findViewById(R.id.no_trip_view);
		activeToggle = (RadioGroup) findViewById(R.id.view_type);
		
		RadioButton activeButton = (RadioButton) findViewById(R.id.active_button);
		activeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedActive(v);
			}
		});
		RadioButton guideButton = (RadioButton) findViewById(R.id.guide_button);
		guideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedGuide(v);
			}
		});
		
		// The clear button appears only when a goto waypoint is already set, since clearing has no
		// effect otherwise.
		if (getCurrentWaypoint() != null)
		{
			button1.setVisibility(View.VISIBLE);
			button1.setBackgroundResource(R.drawable.button_clear);
		}
	}
	
	@Override
	public void button1Clicked(View sender) 
	{
		// An ordered broadcast carrying the clear flag asks receivers to end navigation, and the
		// screen closes without setting a result.
		Intent finishIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		finishIntent.putExtra("com.welvavex.mobile.android.EXTRA_BOOL_CLEAR_NAVIGATION", true);
		sendOrderedBroadcast(finishIntent, null);
		finish();
	}
	
	@Override
	protected void updateViews()
	{
		updateTrips();

		// The checked radio button picks which trip and which empty-state text are shown; if
		// neither is checked, the details are left as they were.
		if (activeToggle.getCheckedRadioButtonId() == R.id.active_button)
		{
			noTripView.setText(R.string.trip_non_active);
			updateTripViews(activeTrip, false);
		}
		else if (activeToggle.getCheckedRadioButtonId() == R.id.guide_button)
		{
			noTripView.setText(R.string.trip_no_guide_trip);
			updateTripViews(guideTrip, true);
		}
		
		// The toggle is hidden when there is no guide trip; nothing here makes it visible again.
		if (guideTrip == null)
			activeToggle.setVisibility(View.GONE);
	}
	
	protected void updateTripViews(Trip trip, boolean isGuideTrip)
	{
		if (trip == null) {
			detailsContent.setVisibility(View.GONE);
			noTripView.setVisibility(View.VISIBLE);
		} else {
			// readLock returns a hold count that must be passed back to readUnlock, so the value
			// is kept for the finally block.
			int readHolds = trip.readLock();
			try {
				detailsContent.setVisibility(View.VISIBLE);
				noTripView.setVisibility(View.GONE);
				
				updateDetails(trip, isGuideTrip);
			}
			finally {
				trip.readUnlock(readHolds);
			}
		}
	}
	
	/**
	 * Both radio handlers only re-render; the toggle's checked id already records which trip to
	 * show.
	 */
	public void selectedActive(View sender) 
	{
		updateViews();
	}

	public void selectedGuide(View sender) 
	{
		updateViews();
	}
	
	/** Sets the passed PoI as the GoTo location and closes the dialog
	 */ 
	private void setGotoLocation(PointOfInterest poi) 
	{
		setCurrentWaypointLocation(poi);
		// Result code 2 tells the calling activity that a goto location was chosen.
		setResult(2);
		finish();
	}
	
	private void setGotoLocation(User user) {
		setCurrentWaypointLocation(user);

		setResult(2);
		finish();
	}
	
	
	/**
	 * Adds a collapsible detail entry with the given title and returns its content container
	 */
	protected LinearLayout addDetailEntry(String title)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and added to detailsContent below, so it stacks as one more
		// section in the order the sections are created.
		LinearLayout detailEntry = (LinearLayout) inflater.inflate(R.layout.trip_detail_item, null);
		
		final LinearLayout collapsableContent = (LinearLayout)detailEntry.findViewById(R.id.entry_content);
		
		final ToggleButton expandButton = (ToggleButton)detailEntry.findViewById(R.id.entry_title);
		if (expandButton != null) {
			// The toggle simply flips the content between GONE and VISIBLE; the content's starting
			// visibility comes from the layout.
			expandButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					collapsableContent.setVisibility(collapsableContent.getVisibility() == View.GONE
							? View.VISIBLE : View.GONE);
				}
			});

			// All three texts are set to the title so the label stays the same whether the toggle
			// is on or off.
			expandButton.setText(title);
			expandButton.setTextOff(title);
			expandButton.setTextOn(title);
		}

		detailsContent.addView(detailEntry);
		return collapsableContent;
	}
	
	protected void updateDetails(Trip trip, boolean isGuideTrip) 
	{
		// Previous sections are removed first, so every call rebuilds the list from scratch
		// instead of appending duplicates.
		detailsContent.removeAllViewsInLayout();
		
		if (trip != null)
		{
			// Taken again although updateTripViews already holds a read lock; the hold count keeps
			// each unlock matched to its own lock.
			int readholds = trip.readLock();
			try
			{						
				// Sections are added in this order: team members, waypoints, media, guide trip
				// tracks, tracks, routes.
				setupTrackingTeamMembersItem();
				
				Vector<PointOfInterest> points = trip.getPoints();
				
				Vector<PointOfInterest> waypointPoints = new Vector<PointOfInterest>(points.size());
				for (PointOfInterest poi : points) {
					// Points with a type of 1 and no media go under waypoints; any point with
					// media goes under media whatever its type, so a type-1 point with media
					// appears only there.
					if (poi.getType() == 1 && poi.getMedia() == null)
						waypointPoints.add(poi);
				}
				updateWaypointsDetails(waypointPoints);
				
				Vector<PointOfInterest> mediaPoints = new Vector<PointOfInterest>(points.size());
				for (PointOfInterest poi : points) {
					if (poi.getMedia() != null)
						mediaPoints.add(poi);
				}
				updateMediaDetails(mediaPoints);
				
				// Only the guide trip gets the extra uppercase tracks section whose rows open the
				// follow-track dialog; both trips get the plain tracks section.
				if (isGuideTrip)
					setupTracksItem(trip.getTracks());
				
				updateTrackDetails(trip.getTracks());
				updateRouteDetails(trip.getRoutes());
			}
			finally
			{
				trip.readUnlock(readholds);
			}
		}
	}
	
	protected void setupTrackingTeamMembersItem() {
		
		// only the members of the currently tracking team are shown

		Team activeTeam = TeamTrackingService.getCurrentlyTrackingTeam();
		if (activeTeam != null) 
		{
			ArrayList<User> members = activeTeam.getMembers();			
			LinearLayout trackingTeamMemberEntry = addDetailEntry(getString(R.string.tracking_team_members));

			View detailView = null;
			for (User member : members) {
				// Members without tracking info, and the member whose server id equals the
				// configured user id, are skipped.
				if (member.isTrackingInfoAvailable() && member.getServerId() != ConfigurationManager.userId.get()) {
					// The preference is in seconds and defaults to 604800, that is seven days.
					// Multiplying by 1000L makes the product a long, so a setting of 3,000,000
					// seconds gives 3,000,000,000 ms instead of overflowing an int.
					long timeoutMillis = PreferenceManager.getDefaultSharedPreferences(this).getInt(
							"inactivity_timeout_in_secs", 604800) * 1000L;
					long deltaTime = System.currentTimeMillis() - member.getLastUpdateUTCTimestamp();
					// A member is listed only if their last update is no older than the timeout;
					// for the default, an update 8 days ago is dropped.
					if (deltaTime <= timeoutMillis) {
						detailView = memberDetail(trackingTeamMemberEntry, member);
					}
				}

			}

			// detailView is the last listed member, whose divider line is hidden so the section
			// ends without a trailing separator.
			if (detailView != null) {
				detailView.findViewById(R.id.line).setVisibility(View.GONE);
			}
		}
	}
	
	protected View memberDetail(LinearLayout entryLayout, final User member)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_item_goto, null);
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActionBar(v, member);
			}
		});
		
		// With %f each coordinate gets six decimals, so a location of 59.3293, 18.0686 shows as
		// 59.329300", 18.068600". The formatter is closed once the text is set.
		Formatter formatter = new Formatter();
		
		((TextView)itemView.findViewById(R.id.NameView)).setText(member.getName());
		((TextView)itemView.findViewById(R.id.InfoView)).setText(formatter.format("%f\", %f\"", 
				member.getLastKnownLocation()[0], member.getLastKnownLocation()[1]).toString());
		
		formatter.close();
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		entryLayout.addView(itemView, layoutParams);
		return itemView;
	}

	protected void showActionBar(View anchorView, User member) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		// A new popup is built for every tap and anchored to the tapped row.
		actionBar = new PopupActionBar(anchorView);
		addActionItems(actionBar, member);
		actionBar.show(anchorView);
	}

	protected void addActionItems(PopupActionBar actionBar, final User member) {

		String itemLabel = null;
		// Only the hunt app shows text labels; elsewhere itemLabel stays null and the items carry
		// icons only.
		if (isHuntApp()) {
			itemLabel = getString(R.string.goto_label);
		}
		ActionBarItem gotoItem = new ActionBarItem(R.drawable.icon_point_goto, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				setGotoLocation(member);
				actionBar.dismiss();
				finish();
			}
		});
		actionBar.addActionItem(gotoItem);

		if (isHuntApp()) {
			itemLabel = getString(R.string.view);
		}
		ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				// The region is built with the member's first coordinate repeated and the second
				// repeated, so it covers the single point. Its boundaries are then passed in the
				// order north, south, east, west as zoom extents.
				GeoRegion extents = new GeoRegion(member.getLastKnownLocation()[0],
						member.getLastKnownLocation()[0],
						member.getLastKnownLocation()[1],
						member.getLastKnownLocation()[1]);
				double[] extentsArray = new double[]
						{
						extents.getNorthBoundary(),
						extents.getSouthBoundary(),
						extents.getEastBoundary(),
						extents.getWestBoundary()
						};
				
				Intent i = new Intent(DialogGotoPoint.this, getOutdoorsApplication().getMapActivityClass());
				i.putExtra("extra_zoom_extents", extentsArray);
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing map activity instead of stacking
				// a new one on top.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
				actionBar.dismiss();
			}
		});

		actionBar.addActionItem(viewItem);
	}
	
	protected void setupTracksItem(AdvancedVector tracks)
	{
		final UnitFormatter unitFormatter = new UnitFormatter();
		// Each row below shows the track name, its distance formatted by UnitFormatter and its
		// number of positions.
		LinearLayout tracksContainer = addDetailEntry(getString(R.string.tracks).toUpperCase());
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		LinearLayout trackEntry = null;
		for (int i = 0; i< tracks.size(); i++) 
		{
			final Track track = (Track) tracks.elementAt(i);
			
			trackEntry = (LinearLayout) inflater.inflate(R.layout.list_item_goto, null);
			TextView trackName = (TextView) trackEntry.findViewById(R.id.NameView);
			trackName.setText(track.getName());

			TextView trackStats = (TextView) trackEntry.findViewById(R.id.InfoView);
			trackStats.setText("Distance: " + 
						unitFormatter.getDistanceValue(track.getDistance()) + 
						" | Points: "  + track.getPositions().size());
			
			// options popup
			trackEntry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The tapped track is stored before the dialog is shown, because
					// onCreateDialog and its click handlers read trackToFollow rather than a
					// parameter.
					trackToFollow = track;

					//check for the nav points
					if (trackToFollow.getAvailableNavPoints().size() == 0)
						Toast.makeText(DialogGotoPoint.this, R.string.track_has_no_nav_points, Toast.LENGTH_SHORT).show();
					else {
						// Shown only when the track has at least one nav point; an empty list gets
						// a toast instead, since both follow buttons need a first or last nav
						// point.
						showDialog(Constants.Dialog.DIALOG_FOLLOW_TRACK);
						getBaseApplication().getTracker().send(new HitBuilders.EventBuilder().setLabel("Follow Track Dialog").build());
					}

				}
			});
			// Fish and hunt apps hide the divider on every row; the others hide it only on the
			// last row, just below.
			if (isFishApp() || isHuntApp()) {
				trackEntry.findViewById(R.id.line).setVisibility(View.GONE);
			}
			tracksContainer.addView(trackEntry);

		}

		if (trackEntry != null)
			trackEntry.findViewById(R.id.line).setVisibility(View.GONE);
	
	}
	
	private void updateRouteDetails(Vector<Route> routes) 
	{
        LinearLayout routeEntry = addDetailEntry(getString(R.string.routes));
        View detailView = null;
        for (final Route route : routes) 
        {
        	// Only the last row is kept, so its divider can be hidden after the loop; with no
        	// routes the section header is still added, left empty.
        	detailView = routeDetail(routeEntry, route);
        }
        if (detailView != null)
        	detailView.findViewById(R.id.line).setVisibility(View.GONE);
    }  
	
	private void updateTrackDetails(Vector<Track> tracks) 
	{
        LinearLayout trackEntry = addDetailEntry(getString(R.string.tracks));
        View detailView = null;
        for (final Track track : tracks) 
        {
        	detailView = trackDetail(trackEntry, track);
        }
        if (detailView != null)
        	detailView.findViewById(R.id.line).setVisibility(View.GONE);
    }  

	
	protected View routeDetail(LinearLayout entryLayout, final Route route)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_item_goto, null);
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rows open the shared trip object menu with the route alone and null for the
				// other two arguments; the trackDetail rows below do the same with a track.
				showActionMenuForTripOrNestedObject(route, null, null);
			}
		});
		
		((TextView)itemView.findViewById(R.id.NameView)).setText(route.getName());
		((TextView)itemView.findViewById(R.id.InfoView)).setText(Html.fromHtml(route.getSingleLineDisplayTextInHtmlFormat()));
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (isFishApp() || isHuntApp()) {
			itemView.findViewById(R.id.line).setVisibility(View.GONE);
		}
		
		entryLayout.addView(itemView, layoutParams);
		return itemView;
	}
	
	protected View trackDetail(LinearLayout entryLayout, final Track track)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_item_goto, null);
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActionMenuForTripOrNestedObject(track, null, null);
			}
		});
		
		((TextView)itemView.findViewById(R.id.NameView)).setText(track.getName());
		((TextView)itemView.findViewById(R.id.InfoView)).setText(Html.fromHtml(track.getSingleLineDisplayTextInHtmlFormat()));
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (isFishApp() || isHuntApp()) {
			itemView.findViewById(R.id.line).setVisibility(View.GONE);
		}
		
		entryLayout.addView(itemView, layoutParams);
		return itemView;
	}
	
	private void updateMediaDetails(Vector<PointOfInterest> points) 
	{
        LinearLayout mediaEntry = addDetailEntry(getString(R.string.media));
        View detailView = null;
        for (PointOfInterest poi : points) 
        {
        	// Media points reuse the waypoint row layout, so they share its name, coordinate and
        	// RTX display as well as its popup.
        	detailView = waypointDetail(mediaEntry, poi);
        }
        if (detailView != null)
        	detailView.findViewById(R.id.line).setVisibility(View.GONE);
    }  
	
	/**
	 * Same single-popup rule as the member version, here with point actions.
	 */
	protected void showActionBar(View anchorView, PointOfInterest poi) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(anchorView);
		addActionItems(actionBar, poi);
		actionBar.show(anchorView);
	}
	
	protected void addActionItems(PopupActionBar actionBar, final PointOfInterest poi) {
		
		String itemLabel = null;
		if (isHuntApp()) {
			itemLabel = getString(R.string.goto_label);
		}
		ActionBarItem gotoItem = new ActionBarItem(R.drawable.icon_point_goto, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				setGotoLocation(poi);
				actionBar.dismiss();
				finish();
			}
		});
		actionBar.addActionItem(gotoItem);
		
		if (isHuntApp()) {
			itemLabel = getString(R.string.view);
		}
		ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				// As for members, a region collapsed onto the point's latitude and longitude is
				// sent to the map as north, south, east, west extents.
				GeoRegion extents = new GeoRegion(poi.getLatitude(),
						poi.getLatitude(),
						poi.getLongitude(),
						poi.getLongitude());
				double[] extentsArray = new double[]
						{
						extents.getNorthBoundary(),
						extents.getSouthBoundary(),
						extents.getEastBoundary(),
						extents.getWestBoundary()
						};
				
				Intent i = new Intent(DialogGotoPoint.this, getOutdoorsApplication().getMapActivityClass());
				i.putExtra("extra_zoom_extents", extentsArray);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				actionBar.dismiss();
			}
		});
		
		actionBar.addActionItem(viewItem);
	}
	
	private void updateWaypointsDetails(Vector<PointOfInterest> points) 
	{
        LinearLayout waypointsEntry = addDetailEntry(getString(R.string.waypoints));
        // Unlike the other sections, no divider is hidden here, so the last waypoint row keeps its
        // line unless the app hides them all.
        for (PointOfInterest poi : points) 
        {
        	waypointDetail(waypointsEntry, poi);
        }
    }  
	
	protected View waypointDetail(LinearLayout entryLayout, final PointOfInterest poi)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_item_waypoint, null);
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActionBar(v, poi);
			}
		});
		

		Formatter formatter = new Formatter();
		TextView waypointName = ((TextView)itemView.findViewById(R.id.waypointName));
		String name = poi.getName();
		// A null or empty name hides the name view, so the row shows only the coordinates.
		if (name != null && name.length() > 0)
			waypointName.setText(poi.getName());
		else
			waypointName.setVisibility(View.GONE);
		
		TextView waypointDesc = ((TextView)itemView.findViewById(R.id.waypointDesc));
		waypointDesc.setText(formatter.format("%f\", %f\"", 
				poi.getLatitude(), poi.getLongitude()).toString());
		formatter.close();		
		
		PrecisionLocation precLoc = poi.getPrecisionLocation();
		// The RTX logo is shown only when the point has precision data whose mode matches the RTX
		// value; otherwise the layout's own visibility stands.
		if (precLoc != null && precLoc.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
			ImageView rtxLogo = (ImageView)itemView.findViewById(R.id.rtx_logo);
			rtxLogo.setVisibility(View.VISIBLE);
		}
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (isFishApp() || isHuntApp()) {
			itemView.findViewById(R.id.line).setVisibility(View.GONE);
		}

		entryLayout.addView(itemView, layoutParams);
		return itemView;
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case Constants.Dialog.DIALOG_FOLLOW_TRACK: {
			// follow track dialog
			final Dialog dialog = new Dialog(this, R.style.DefaultDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_follow_track);

			Button buttonFollowForward = (Button) dialog.findViewById(R.id.button_follow_forward);
			buttonFollowForward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// Forward following starts at nav point index 0.
					OutdoorsApplication.setFollowedTrack(getOutdoorsApplication(),
							trackToFollow, 0, false, true);
				}
			});

			Button buttonFollowBackward = (Button) dialog.findViewById(R.id.button_follow_backward);
			buttonFollowBackward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// Backward following starts at the last nav point; a track with 5 nav points
					// starts at index 4. The dialog is offered only for tracks with at least one
					// nav point, so the index is never -1 here.
					OutdoorsApplication.setFollowedTrack(getOutdoorsApplication(),
							trackToFollow, trackToFollow.getAvailableNavPoints().size() - 1, false, false);
				}
			});

			Button buttonGoToNavPoint = (Button) dialog.findViewById(R.id.button_nav_point);
			buttonGoToNavPoint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					showDialog(Constants.Dialog.DIALOG_GOTO_NAV_POINT);
					getBaseApplication().getTracker().send(new HitBuilders.EventBuilder().setLabel("Goto Nav Point Dialog").build());
				}
			});

			return dialog;
		}
		case Constants.Dialog.DIALOG_GOTO_NAV_POINT: {
			// go to nav point dialog
			final Dialog dialog = new Dialog(this, R.style.DefaultDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_goto_nav_point, null);

			ListView list = (ListView) view.findViewById(R.id.listview1);
			// The array stays all null and only sets how many rows the adapter reports; getView
			// reads each nav point from trackToFollow by position.
			GpsPosition[] navpoints = new GpsPosition[trackToFollow.getAvailableNavPoints().size()];

			ArrayAdapter<GpsPosition> adapter = new ArrayAdapter<GpsPosition>(this, R.layout.simple_list_item1, navpoints) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View itemView = convertView;

					// Recycled row views are reused and only their text and click handler are
					// replaced.
					if (itemView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						itemView = inflater.inflate(R.layout.simple_list_item1, null);
					}

					TextView textView = (TextView) itemView.findViewById(R.id.textview1);
					final GpsPosition p = trackToFollow.getAvailableNavPoints().get(position);
					textView.setText(p.getNavLabel());

					itemView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							// A trip id of -1 and the TRACK_POINT kind mark the target as a track
							// nav point rather than a trip point; the label and coordinates come
							// from the tapped nav point.
							OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(),
									p.getNavLabel(), -1 /*TripId*/,
									p.getGpsFixData().getLatitude(), p.getGpsFixData().getLongitude(), "TRACK_POINT");
						}
					});

					return itemView;
				}
			};

			list.setAdapter(adapter);
			// The list is measured with free width and a height of at most two thirds of the
			// display, so on a 1920-pixel-high screen it is capped at 1280 pixels. The dialog is
			// then sized to that height and the measured width plus 20 pixels.
			list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(getWindowManager().getDefaultDisplay().getHeight() * 2 / 3, View.MeasureSpec.AT_MOST));
			dialog.setContentView(view, new ViewGroup.LayoutParams(list.getMeasuredWidth() + 20, list.getMeasuredHeight()));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dropping the cached dialog on dismiss makes the next showDialog of it rebuild
					// it, so the list and its size match whichever track was picked last. The follow
					// track dialog is not removed and keeps the buttons from its first creation, which
					// read trackToFollow only when clicked.
					removeDialog(Constants.Dialog.DIALOG_GOTO_NAV_POINT);
				}
			});
			return dialog;
		}
		default:
			// Any other dialog id is handled by the superclass.
			return super.onCreateDialog(id);
		}
	}
}
