/*
 * Shows one trip's details as a stack of collapsible sections and lets the user open, close, zoom
 * to, sync, delete or archive that trip. The trip is either handed in through setTrip or loaded by
 * id from TripManager in setupTrip, which posts TRIP_READY to a handler; the handler then calls
 * setupTripItems, which clears the detail_content layout and adds each section through
 * addDetailEntry. The shared ConfigurationManager.currentlyRecordingTripId decides whether this
 * trip counts as active, and openTrip changes it. Delete and archive first show confirmation
 * dialogs, and onActivityResult acts on their answers, running the database work on a background
 * thread before returning to the trip list.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.fragment.TripMediaFragment;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.mapviewer.MapViewerApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

/**
 * Fragment whose sections are all rebuilt from the trip field. Subclasses can change the media cap
 * or the "more info" section through the protected hooks.
 */
public class TripDetailsFragment extends OutdoorsFragment
{
    /**
     * Every section builder dereferences this, so setupTripItems runs them only while it is
     * non-null.
     */
    protected Trip trip;
    /**
     * A value of -1 means no id was set; updatedTrip, updatedPOIs and setupTrip then skip
     * reloading from TripManager. It is also compared with currentlyRecordingTripId to decide
     * whether this trip is active.
     */
    protected int tripId = -1;
    protected int serverId = -1;
    protected int productId = -1;
    protected boolean tripIsLocal = true;
    /**
     * Kept as a field so the popup action items can relabel it to "close" after they open the
     * trip; it is only assigned in setupButtonItems, so those items depend on the buttons section
     * having been built.
     */
    private Button openCloseButton;
    /**
     * Shown in the My Trips button label; with 4 trips the label is the tool_my_trips text
     * followed by "(4)".
     */
    private int numberOfTrips;

    /**
     * Message codes that the handler in setupTrip switches on: TRIP_READY renders the sections and
     * ERROR shows a toast.
     */
    protected final int TRIP_READY = 0;
    protected final int ERROR = 3;

    /**
     * Volatile because it is read when a message is handled, after the user may have left. It is
     * set when the user leaves through the My Trips button or cancels the loading dialog, and a
     * true value makes the handler drop both message kinds.
     */
    protected volatile boolean cancelled;

    /**
     * Cap on downloaded media that is handed to TripMediaFragment; it is read only through
     * getMaxMediaToDownload, so a subclass can override it there.
     */
    private int MAX_DOWNLOADED_MEDIA_DISPLAYED = 30;

    /**
     * When true, popup action items get a text label; when false they get a null label.
     */
    protected boolean showQuickActionLabels = false;

    @Override
    public void onResume() 
    {
        super.onResume();
    }

    public void setShowQuickActionLabels(boolean show)
    {
        showQuickActionLabels = show;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching: the container only supplies layout parameters, and the
        // fragment framework adds the view itself.
        View v = inflater.inflate(R.layout.my_trip_details_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Do any setup needed for this page

        setupTripItems();
        // setupTripItems renders at once if a trip is already set and the fragment is visible;
        // setupTrip then shows the loading dialog, loads the trip if needed and renders again
        // through the handler.
        setupTrip();
    }

    @Override
    protected String getViewNameForGoogleAnalytics()
    {
        return "Trip Details pane";
    }

    public Trip getTrip()
    {
        return this.trip;
    }

    public void setTripId(int tripId)
    {
        this.tripId = tripId;
    }

    public int getTripId()
    {
        return tripId;
    }

    public void setTrip(Trip trip)
    {
        this.trip = trip;
    }

    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }

    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    /**
     * Reloads the full trip from TripManager when an id is known and rebuilds every section. With
     * tripId at -1 it keeps the current trip object, for example one passed through setTrip, and
     * only redraws it.
     */
    public void updatedTrip()
    {
        super.updatedTrip();
        if (tripId != -1)
            trip = TripManager.getInstance().getFullTrip(tripId);
        setupTripItems();
    }

    /**
     * Same reload-and-rebuild path as updatedTrip, so the waypoints section reflects the new point
     * list.
     */
    public void updatedPOIs()
    {
        super.updatedPOIs();
        if (tripId != -1)
            trip = TripManager.getInstance().getFullTrip(tripId);
        setupTripItems();
    }

    /**
     * Rebuilds so that the open/close label and the archive visibility reflect the trip's new
     * active state.
     */
    public void startedTracking()
    {
        setupTripItems();
    }

    /**
     * Empties detail_content, so the later addDetailEntry calls find no section with a matching
     * tag and append each new section at the end in call order.
     */
    protected void cleanupTripItems()
    {
        if (this.getActivity() != null)
        {
            LinearLayout detailsContent = (LinearLayout) this.getActivity().findViewById(R.id.detail_content);
            if (detailsContent != null)
            {
                detailsContent.removeAllViews();
            }
        }
    }

    /**
     * The sections appear in the order of the calls below, because the layout is cleared first and
     * each addDetailEntry appends. The media, trailhead and description sections add nothing when
     * their data is missing. The guard means nothing is drawn while the fragment is hidden or
     * detached.
     */
    private void setupTripItems()
    {
        if (trip != null && this.getActivity() != null && this.isVisible())
        {
            cleanupTripItems();
            setupHeaderItem();
            setupButtonItems();
            setupSummaryItem();
            setupMediaItem();
            setupTrailheadItem();
            setupDescriptionItem();
            setupWaypointsItem(trip.getPoints());
            setupTracksItem();
            setupMoreInfoItem();
        }
    }

    public void setNumberOfTrips(int numOfTrips)
    {
        numberOfTrips = numOfTrips;
    }

    /**
     * Wires the header buttons, which belong to the activity layout rather than to the section
     * list.
     */
    public void setupHeaderItem()
    {
        Button myTripsButton = (Button) getActivity().findViewById(R.id.my_trips_button);
        String text = getString(R.string.tool_my_trips) + "(" + numberOfTrips + ")";
        myTripsButton.setText(text);
        myTripsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Set before switching screens so that a TRIP_READY or ERROR message still pending
                // from setupTrip is ignored.
                cancelled = true;
                ((MapViewerMapActivity) getActivity()).showMyTripListFragment();
            }
        });
        myTripsButton.postInvalidate();

        // Opens the edit screen for the stored tripId rather than for trip.getId().
        Button editButton = (Button) findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ((MapViewerMapActivity) getActivity()).showTripEditFragment(tripId);
            }
        });
    }

    /**
     * Adds an untitled section, which addDetailEntry always keeps expanded, holding the trip name
     * and the action buttons. The active state is read once here and shapes the initial open/close
     * label and archive visibility.
     */
    private void setupButtonItems()
    {
        LinearLayout buttonsContainer = addDetailEntry(null);
        LinearLayout butttonsEntry = (LinearLayout) ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.buttons_item, null);
        TextView tripName = (TextView) butttonsEntry.findViewById(R.id.tripName);
        tripName.setText(trip.getName());

        buttonsContainer.addView(butttonsEntry);

        openCloseButton = (Button) findViewById(R.id.buttonCloseOpen);
        Button extentsButton = (Button) findViewById(R.id.buttonExtents);
        Button synButton = (Button) findViewById(R.id.buttonSync);

        // The trip is active only when the globally recorded trip id equals this fragment's
        // tripId.
        boolean isTripActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId) ? true
                : false;

        synButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clears flag 11 when it is set, saves the trip, and then asks the activity to
                // start syncing.
                if (trip.getFlag(11))
                {
                    trip.setFlag(11, false);
                }
                TripManager.getInstance().saveTrip(trip);
                ((MapViewerMapActivity) getActivity()).startSyncingTrips(true);
            }
        });

        // Snapshot taken at build time: the extents listener uses it to decide whether to open the
        // trip, while its archive check rereads the global id at click time.
        final boolean tripActive = isTripActive;

        extentsButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Opens the trip only if it was not active when the buttons were built, then zooms
                // the map to the trip's extent.
                if (!tripActive)
                {
                    openTrip();
                }

                openCloseButton.setText(R.string.close);

                ((MapViewerMapActivity) getActivity()).zoomToTripExtent(trip);

                // Archive is offered only for a trip that is not the recording one while a user is
                // logged in; this check is repeated after each open or close because the active
                // state may have changed.
                Button archiveBtn = (Button)findViewById(R.id.buttonArchive);
                boolean isTrpActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId) ? true
                        : false;
                if (!isTrpActive && ((WelvavexBaseActivity) getActivity()).getLoginManager().isUserLoggedIn())
                {
                    archiveBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    archiveBtn.setVisibility(View.INVISIBLE);
                }

            }

        });

        // The label doubles as the state: the open/close listener compares the label text with the
        // "open" string to decide which action to take.
        openCloseButton.setText(isTripActive ? R.string.close : R.string.open);

        openCloseButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // A label equal to "open" opens this trip, which closes any other active trip; any
                // other label closes the active trip through the activity.
                if (getString(R.string.open).equals(openCloseButton.getText().toString()))
                {
                    openTrip();
                    openCloseButton.setText(R.string.close);
                }
                else
                {
                    ((MapViewerMapActivity) getActivity()).closeActiveTrip();
                    openCloseButton.setText(R.string.open);
                }

                Button archiveBtn = (Button)findViewById(R.id.buttonArchive);
                boolean isTrpActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId) ? true
                        : false;
                if (!isTrpActive && ((WelvavexBaseActivity) getActivity()).getLoginManager().isUserLoggedIn())
                {
                    archiveBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    archiveBtn.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button deleteButton = (Button)findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Deletion is refused with a toast while an online sync or a trip save is in
                // progress. Otherwise a confirmation dialog is shown with request code 30, and
                // onActivityResult handles the answer under that code.
                if (!(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager
                        .getInstance().isSavingTrip()))
                {
                    ((OutdoorsBaseActivity) getActivity()).showAlertDialog(
                            TripDetailsFragment.this,
                            30,
                            R.string.confirm_delete,
                            getString(R.string.action_confirm_deletion),
                            R.string.action_delete,
                            R.string.cancel);
                }
                else
                {
                    ((WelvavexBaseActivity) getActivity()).showToast(R.string.sync_notification_wait);
                }
            }
        });

        Button archiveButton = (Button)findViewById(R.id.buttonArchive);
        // Same visibility rule as in the listeners above. The dialog below uses request code 91,
        // which onActivityResult handles as archiving.
        if (!isTripActive && ((WelvavexBaseActivity) getActivity()).getLoginManager().isUserLoggedIn())
        {
            archiveButton.setVisibility(View.VISIBLE);
        }
        else
        {
            archiveButton.setVisibility(View.INVISIBLE);
        }
        archiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((OutdoorsBaseActivity) getActivity()).showAlertDialog(
                        TripDetailsFragment.this,
                        91,
                        R.string.confirm_archive,
                        getString(R.string.action_confirm_archive),
                        R.string.action_archive,
                        R.string.cancel);
            }
        });
    }

    /**
     * Only one trip is recorded at a time: any trip already recorded, including this one, is
     * closed through the activity first. Then the global id and the application's recording trip
     * are both set to this trip.
     */
    protected void openTrip()
    {
        if (ConfigurationManager.currentlyRecordingTripId.get() != -1)
        {
            ((MapViewerMapActivity) getActivity()).closeActiveTrip();
        }
        ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
        getOutdoorsApplication().setRecordingTrip(trip);
        // As a created trip: its recorder starts and the map overlays and trip name are refreshed.
        ((MapViewerMapActivity) getActivity()).createdTrip();
    }

    /**
     * Shows a cancellable loading dialog; cancelling it marks the fragment cancelled and returns
     * to the trip list. The handler is created here on the calling thread, so its messages are
     * handled there on a later pass of the message loop. The trip itself is loaded synchronously
     * below.
     */
    public void setupTrip()
    {
        ((WelvavexBaseActivity)getActivity()).showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelled = true;
                ((MapViewerMapActivity)getActivity()).showMyTripListFragment();
            }
        }, false);

        Handler tripHandler = new Handler()
        {
            @Override
            public void handleMessage(Message m)
            {
                // Renders and dismisses the dialog only if the user has not left and the fragment
                // is still visible.
                if (m.what == TRIP_READY && !cancelled && TripDetailsFragment.this.isVisible())
                {
                    setupTripItems();
                    if (getActivity() != null)
                    {
                        ((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
                    }
                }
                else if (m.what == ERROR && !cancelled && TripDetailsFragment.this.isVisible())
                {
                    String errorMessage;

                    // Only a WelvavexException's message is shown to the user. Any other error
                    // object gets the generic network error text.
                    if ((m.obj != null) && (m.obj instanceof WelvavexException))
                    {
                        errorMessage = ((WelvavexException)m.obj).getMessage();
                    }
                    else
                    {
                        errorMessage = getString(R.string.networkUnexpectedError);
                    }

                    if (getActivity() != null)
                    {
                        ((WelvavexBaseActivity)getActivity()).showToast(errorMessage);
                        ((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
                    }
                }
            }
        };

        // A trip supplied through setTrip is used as it is, without reloading.
        if (trip != null)
        {
            tripHandler.sendEmptyMessage(TRIP_READY);
        }
        else if (tripId != -1)
        {
            // Loads the full trip from TripManager, including its points and tracks, which the
            // sections read.
            trip = TripManager.getInstance().getFullTrip(tripId);
            tripHandler.sendEmptyMessage(TRIP_READY);
        }
        else
            ((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
    }

    /**
     * Adds the SUMMARY section: the trip summary text, then a stats line such as "Distance:
     * <formatted distance> | Activity: <activity name>", with the distance formatted by
     * UnitFormatter.
     */
    protected void setupSummaryItem()
    {
        UnitFormatter unitFormatter = new UnitFormatter();
        LinearLayout summaryContainer = addDetailEntry(getString(R.string.summary).toUpperCase());
        LinearLayout summaryEntry = (LinearLayout) ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.my_summary_item, null);
        TextView tripDesc = (TextView) summaryEntry.findViewById(R.id.tripDesc);
        tripDesc.setText(trip.getSummary());
        TextView tripStats = (TextView) summaryEntry.findViewById(R.id.tripStats);
        tripStats.setText(getString(R.string.distance) + ": "
                + unitFormatter.getDistanceValue(trip.getTotalDistance()) + " | "
                + "Activity: " + trip.getActivity().getName());
        summaryContainer.addView(summaryEntry);
    }

    /**
     * Marks the trip as owned by the current user, clears flag 11, sets every sync dirty bit
     * (Integer.MAX_VALUE has all 31 low bits set) and sets flag 15, then saves. Flag 15 is read in
     * onActivityResult, where such a trip is deleted locally at once instead of being marked for
     * deletion on the server.
     */
    public void saveLocalCopyOfTrip() {
        trip.setServerOwnerId((int)ConfigurationManager.userId.get());
        trip.setFlag(11, false);
        trip.setSyncDirtyFlags(Integer.MAX_VALUE);
        trip.setFlag(15, true);
        TripManager.getInstance().saveTrip(trip);                           
    }

    /**
     * Skipped when the description is null or empty; otherwise the description is rendered as HTML
     * inside a DESCRIPTION section.
     */
    protected void setupDescriptionItem()
    {
        if (trip.getDescription() != null && trip.getDescription().length() != 0)
        {
            LinearLayout descriptionContainer = addDetailEntry(getString(R.string.description)
                    .toUpperCase());
            LinearLayout descriptionEntry = (LinearLayout) ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.my_description_item, null);
            TextView descriptionText = (TextView) descriptionEntry
                    .findViewById(R.id.descriptionText);
            descriptionText.setText(Html.fromHtml(trip.getDescription()));
            descriptionContainer.addView(descriptionEntry);
        }
    }

    /**
     * Skipped when the trailhead text is null or empty; otherwise the text is shown as plain text
     * in the default text color.
     */
    protected void setupTrailheadItem()
    {
        if (trip.getTrailHead() != null && trip.getTrailHead().length() != 0)
        {
            LinearLayout trailheadContainer = addDetailEntry(getString(R.string.trailhead)
                    .toUpperCase());
            TextView trailheadText = new TextView(getActivity());

            trailheadText.setTextColor(getResources().getColor(R.color.DefaultTextColor));

            trailheadText.setText(trip.getTrailHead());
            trailheadContainer.addView(trailheadText);
        }
    }

    /**
     * The WAYPOINTS section is added even when the list is empty, leaving only its title. Each row
     * captures its own point, and tapping the row opens a popup with actions for that point.
     */
    public void setupWaypointsItem(AdvancedVector points)
    {
        LinearLayout waypointContainer = addDetailEntry(getString(R.string.waypoints).toUpperCase());
        // Padding is removed from this content layout only, so the waypoint rows span its full
        // width.
        waypointContainer.setPadding(0, 0, 0, 0);
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < points.size(); i++)
        {
            final PointOfInterest point = (PointOfInterest)points.elementAt(i);
            LinearLayout waypointEntry = (LinearLayout) inflater.inflate(
                    R.layout.list_item_waypoint, null);
            TextView waypointName = (TextView) waypointEntry.findViewById(R.id.waypointName);
            waypointName.setText(point.getName());
            TextView waypointDesc = (TextView) waypointEntry.findViewById(R.id.waypointDesc);
            waypointDesc.setText(point.getDescription());
            waypointEntry.setOnClickListener(new View.OnClickListener()
            {   
                public void onClick(View v)
                {
                    showActionBarForPOI(v, point.getId(), point);
                }
            });
            waypointContainer.addView(waypointEntry);
        }
    }

    /**
     * Adds one row per track, with stats such as "Distance: <formatted distance> | Points: 120",
     * where 120 is the number of recorded positions. Tapping a row opens that track's popup
     * actions.
     */
    protected void setupTracksItem()
    {
        UnitFormatter unitFormatter = new UnitFormatter();
        LinearLayout tracksContainer = addDetailEntry(getString(R.string.tracks).toUpperCase());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < trip.getTracks().size(); i++)
        {
            final Track track = (Track)trip.getTracks().elementAt(i);
            LinearLayout trackEntry = (LinearLayout) inflater.inflate(R.layout.list_item_track,
                    null);
            TextView trackName = (TextView) trackEntry.findViewById(R.id.trackName);
            trackName.setText(track.getName());
            TextView trackStats = (TextView) trackEntry.findViewById(R.id.trackStats);
            trackStats.setText("Distance: " + unitFormatter.getDistanceValue(track.getDistance()) + " | Points: " + track.getPositions().size());
            trackEntry.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showActionBarForTrack(v, track.getId(), track);
                }
            });
            tracksContainer.addView(trackEntry);
        }
    }

    /**
     * Adds nothing here; subclasses can override it to append a section last.
     */
    protected void setupMoreInfoItem()
    {
    }

    /**
     * No section is added when the trip has no media. Otherwise a TripMediaFragment without its
     * own view is added under a tag, and it is given the cap, the trip and the container to fill.
     * Commit is asynchronous, so these setters run before the fragment's lifecycle callbacks.
     */
    protected void setupMediaItem()
    {
        if (trip.getMediaCount() == 0)
        {
            return;
        }

        LinearLayout mediaContainer = addDetailEntry(getString(R.string.media).toUpperCase());
        mediaContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TripMediaFragment tripMediaFragment = new TripMediaFragment();

        fragmentTransaction.add(tripMediaFragment, "tripMediaFragment");
        fragmentTransaction.commitAllowingStateLoss();

        tripMediaFragment.setMaxDownloadedMediaDisplayed(getMaxMediaToDownload());
        tripMediaFragment.setTrip(trip);
        tripMediaFragment.setMediaContainer(mediaContainer);
    }

    protected int getMaxMediaToDownload()
    {
        return MAX_DOWNLOADED_MEDIA_DISPLAYED;
    }

    /**
     * Builds a titled section from trip_detail_item and returns its inner content layout, to which
     * the caller adds rows. The title doubles as the view tag: if a section with the same tag
     * already exists, the new one replaces it at the same index. For example, an old section at
     * index 2 is removed and the new one is inserted at 2.
     */
    protected LinearLayout addDetailEntry(String s)
    {
        LinearLayout detailsContent = (LinearLayout) getActivity().findViewById(R.id.detail_content);
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout detailEntry = (LinearLayout) detailsContent.findViewWithTag(s);
        int idx = -1;
        if (detailEntry != null)
        {
            idx = detailsContent.indexOfChild(detailEntry);
            detailsContent.removeView(detailEntry);
        }

        LinearLayout newEntry = (LinearLayout) inflater.inflate(R.layout.trip_detail_item, null);
        newEntry.setTag(s);

        // collapsable
        final LinearLayout collapsableContent = (LinearLayout) newEntry
                .findViewById(R.id.entry_content);
        final ToggleButton expandButton = (ToggleButton) newEntry.findViewById(R.id.entry_title);

        // An untitled section, as used for the buttons, hides its toggle and forces its content to
        // be visible, so it cannot be collapsed.
        if (s == null)
        {
            expandButton.setVisibility(View.GONE);
            collapsableContent.setVisibility(View.VISIBLE);
        }

        if (expandButton != null)
        {
            expandButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles between GONE and VISIBLE. Any state other than GONE, including
                    // INVISIBLE, collapses to GONE.
                    collapsableContent.setVisibility(collapsableContent.getVisibility() == View.GONE ? View.VISIBLE
                            : View.GONE);
                }
            });

            // The same text is set for both toggle states, so the title does not change when the
            // section is expanded or collapsed.
            expandButton.setText(s);
            expandButton.setTextOff(s);
            expandButton.setTextOn(s);
        }

        if (idx >= 0)
            detailsContent.addView(newEntry, idx);
        else
            detailsContent.addView(newEntry);

        return collapsableContent;
    }

    protected void showActionBarForTrack(View anchorView, int trackId, final Track track)
    {
        // Builds a popup anchored to the tapped track row, fills it with the track actions and
        // shows it.
        PopupActionBar actionBar = new PopupActionBar(anchorView);
        addActionItemsForTracks(actionBar, trackId, track);
        actionBar.show(anchorView);
    }

    protected void showActionBarForPOI(View anchorView, int poiId, final PointOfInterest poi)
    {
        // Same as the track popup, but filled with the point actions.
        PopupActionBar actionBar = new PopupActionBar(anchorView);
        addActionItemsForPOIs(actionBar, poiId, poi);
        actionBar.show(anchorView);
    }

    /**
     * Adds two actions, zoom to the track's first position and zoom to its last. A track with no
     * positions only shows a toast. If this trip is not active, it is opened first, closing any
     * other trip, and the user is told that the current trip changed. Each action dismisses the
     * popup when it is done.
     */
    protected void addActionItemsForTracks(PopupActionBar actionBar, int trackId, final Track track)
    {
        ActionBarItem item = new ActionBarItem(R.drawable.icon_point_goto_start,
                showQuickActionLabels ? getString(R.string.action_view_start) : null,
                new ActionBarItem.ItemAction()
                {
                    public void action(PopupActionBar actionBar)
                    {
                        boolean isTripActive = false;
                        if (track.getPositions().size() == 0)
                        {
                            Toast.makeText(getActivity(), getString(R.string.no_points_on_track), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            isTripActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId) ? true
                                    : false;
                            if (!isTripActive)
                            {
                                openTrip();
                                openCloseButton.setText(R.string.close);
                                Toast.makeText(getActivity(), R.string.changed_current_trip_for_trackpoint, Toast.LENGTH_LONG).show();
                            }
                            // firstElement is reached only after the empty check above, so the
                            // track has at least one position here.
                            GpsPosition startPoint = track.getPositions().firstElement();
                            ((MapViewerMapActivity)getActivity()).zoomToGpsPosition(startPoint);
                        }
                        actionBar.dismiss();
                    }
                });

        actionBar.addActionItem(item);
        ActionBarItem item1 = new ActionBarItem(R.drawable.icon_point_goto_end,
                showQuickActionLabels ? getString(R.string.action_view_end) : null,
                new ActionBarItem.ItemAction()
                {
                    public void action(PopupActionBar actionBar)
                    {
                        boolean isTripActive = false;
                        if (track.getPositions().size() == 0)
                        {
                            Toast.makeText(getActivity(), getString(R.string.no_points_on_track), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            isTripActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId) ? true
                                    : false;
                            if (!isTripActive)
                            {
                                openTrip();
                                openCloseButton.setText(R.string.close);
                                Toast.makeText(getActivity(), R.string.changed_current_trip_for_trackpoint, Toast.LENGTH_LONG).show();
                            }
                            // lastElement is guarded by the same empty check as the start action.
                            GpsPosition endPoint = track.getPositions().lastElement();
                            ((MapViewerMapActivity)getActivity()).zoomToGpsPosition(endPoint);
                        }
                        actionBar.dismiss();
                    }
                });
        actionBar.addActionItem(item1);
    }

    /**
     * Adds a single view action that opens this trip when it is not active, relabels the
     * open/close button, and zooms the map to the point.
     */
    protected void addActionItemsForPOIs(PopupActionBar actionBar, int poiId, final PointOfInterest poi)
    {
        ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_view, showQuickActionLabels ? getString(R.string.action_view)
                : null, new ActionBarItem.ItemAction()
        {
            public void action(PopupActionBar actionBar)
            {
                boolean isTripActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId) ? true
                        : false;
                if (!isTripActive)
                {
                    openTrip();
                    openCloseButton.setText(R.string.close);
                    Toast.makeText(getActivity(), R.string.changed_current_trip_for_poi, Toast.LENGTH_LONG).show();
                }
                ((MapViewerMapActivity) getActivity()).zoomToPoi(poi);
                actionBar.dismiss();
            }
        });

        actionBar.addActionItem(item);
    }

    /**
     * Posts the toast to the UI thread so that the method can be called from any thread.
     */
    private void displaySyncInProgressAlert()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getActivity(), R.string.sync_notification_wait, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes 30 and 91 are the ids passed to showAlertDialog for delete and archive.
        // Only result code 2 acts, and other request codes go to the superclass.
        switch (requestCode)
        {
            case 30:
                if (resultCode == 2)
                {
                    final int tripIdfinal = tripId;
                    // The trip is read again from the database before deletion, because the
                    // background thread below needs its points.
                    final Trip trip = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null,tripIdfinal, false, false);

                    OutdoorsApplication app = (OutdoorsApplication)getBaseApplication();
                    // If the deleted trip is the guide trip, the guide is reset. If it is instead
                    // the trip being recorded, recording is closed and the global id and pause
                    // flag are cleared.
                    if (app.guideTrip() != null && app.guideTrip().getId() == tripIdfinal) {
                        app.resetGuideTrip();
                    }
                    else if (app.tripActive() && tripIdfinal == app.getRecordingTrip().getId()) {
                        app.closeTrip();
                        ConfigurationManager.currentlyRecordingTripId.set(-1L);
                        ConfigurationManager.currentlyRecordingTripPaused.set(false);
                    }

                    // The trip is deleted locally at once when it has no server id (-1) or carries
                    // flag 15, which saveLocalCopyOfTrip sets. Otherwise it is only marked for
                    // deletion and removed through a sync.
                    if (((SQLiteTripManager) TripManager.getInstance()).getTripServerIdByLocalId(tripIdfinal) == -1 || trip.getFlag(15))
                    {
                        final Activity activity = getActivity();
                        // The Handler is created on the UI thread so that the worker can post the
                        // dialog dismissal and the screen change back to it. The activity is
                        // captured because the worker uses it after the fragment may be gone.
                        final Handler handler = new Handler();

                        ((WelvavexBaseActivity)getActivity()).showProgressDialog(R.string.loading);

                        new Thread()
                        {
                            public void run()
                            {
                                // Media files of the trip's points are deleted only when
                                // deleteMediaOnTripDelete is on.
                                if (ConfigurationManager.deleteMediaOnTripDelete.get())
                                {
                                    for (int i = 0; i < trip.getPoints().size(); i++)
                                    {
                                        PointOfInterest poi = (PointOfInterest)trip.getPoints().elementAt(i);
                                        if (poi.getMedia() != null) {
                                            MediaManager.deleteMediaData(activity, poi.getMedia());
                                        }
                                    }
                                }
                                ((SQLiteTripManager) TripManager.getInstance()).deleteTrip(tripIdfinal);

                                // The list is shown before the map pack is deleted, so the user
                                // does not wait for map pack deletion.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((WelvavexBaseActivity)activity).dismissProgressDialog();
                                        ((MapViewerMapActivity)activity).showMyTripListFragment();
                                    }
                                });

                                ((MapViewerApplication)activity.getApplication()).getMapPackManager().deleteMapPackForTrip(tripIdfinal, null);
                            }
                        }.start();
                    }
                    else
                    {
                        // A trip known to the server is flagged, stored with its revision number
                        // and left for syncing. Syncing is started only when no trip save is
                        // running.
                        trip.setToDelete(true);
                        ((SQLiteTripManager) TripManager.getInstance()).updateTrip(trip, true);
                        ((SQLiteTripManager) TripManager.getInstance())
                        .updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());
                        ((MapViewerMapActivity) getActivity()).showMyTripListFragment();
                        if (!AndroidOnlineTripManager.getInstance().isSavingTrip())
                        {
                            ((TrackingBaseActivity) getActivity()).startSyncingTrips(false);
                        }
                    }
                }
                break;
            case 91:
                if (resultCode == 2)
                {
                    // Archiving is refused with a toast while the sync service runs or a trip is
                    // being saved.
                    if (!TripSyncService.isRunning() && !AndroidOnlineTripManager.getInstance().isSavingTrip())
                    {
                        final Activity activity = getActivity();
                        final Handler handler = new Handler();

                        ((WelvavexBaseActivity)getActivity()).showProgressDialog(R.string.archiving);

                        new Thread()
                        {
                            public void run()
                            {
                                // Reads the tripId field from the worker thread. Unlike deletion,
                                // archiving removes the media of every point regardless of the
                                // deleteMediaOnTripDelete setting.
                                PointOfInterest[] pois = ((SQLiteTripManager)TripManager.getInstance()).getPOIsInTrip(tripId);
                                for (int i = 0; i < pois.length; i++)
                                {
                                    Media media = pois[i].getMedia();
                                    if (media != null)
                                    {
                                        // This runs on the worker thread and, like the delete
                                        // branch, uses the captured activity.
                                        MediaManager.deleteMediaData(activity, media);
                                    }
                                }
                                ((SQLiteTripManager)TripManager.getInstance()).archiveTrips(new int[] {tripId});
                                // Returns to the UI thread to dismiss the dialog and show the trip
                                // list once archiving is done.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((WelvavexBaseActivity)activity).dismissProgressDialog();
                                        ((MapViewerMapActivity)activity).showMyTripListFragment();
                                    }
                                });
                            }
                        }.start();
                    }
                    else
                    {
                        displaySyncInProgressAlert();
                    }
                }
                break;
            default:
                // Any other request code is handled by the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
