/*
 * Draws points of interest on an osmdroid map in one of two modes: the points of a single trip, or
 * (log search) the points stored in the trip database for each tile currently on screen. In log
 * search, the map's tile changes drive onMapTilesChange, which keeps tilePOIs in step with the
 * visible tiles and starts a background thread that queries each new tile using the filters read
 * from shared preferences. When anything changed, that thread calls updatePOIs, which rebuilds
 * mItemList from the trip's points and from all tile items, then calls populate. determinePOIIcon
 * picks each point's icon, and a null icon hides the point. Subclasses can add their own subtypes
 * and icons through protected hooks, which do nothing here.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.TileItems;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.tileprovider.MapTile;

public class MapOverlayLogSearch extends MapOverlayPOI {
    /**
     * Passed to every tile query so that points of these trips are left out; onTripUpdated
     * replaces it after each trip change.
     */
    private int[] tripIdsToExclude;

    /**
     * Set to true only by the tile-based constructor; it selects the log icon set and turns on the
     * date and subtype filters.
     */
    private boolean        logSearchEnabled = false;
    private boolean        showAudio;
    private boolean        showVideo;
    private boolean        showWaypoint;
    /**
     * Subtype ids passed to the tile query; if a refresh finds no subtypes at all, the array is
     * not reassigned and keeps its earlier value (null at first).
     */
    private int[]          poiSubtypeFilter;
    /**
     * Holds {start, end} read from preferences, with -1 for an unset bound; it stays null unless
     * log search is on.
     */
    private long[]         dateRangeFilter;
    protected boolean        showPhoto;
    private SharedPreferences mPrefs;

    /**
     * One entry per visible tile, in the order the map reports them; it stays null in trip mode,
     * so tile changes are then ignored and updatePOIs shows trip points only.
     */
    private Vector<TileItems<PointOfInterest>> tilePOIs;

    public MapOverlayLogSearch(Context ctx, Trip trip, boolean isRTXTrip) {
        super(ctx, trip, isRTXTrip);
        setupOrUpdatePrefs();
    }

    public MapOverlayLogSearch(Context ctx, int tripId[]) {
        super(ctx, null, false);
        logSearchEnabled = true;
        // Called after the flag is set so that the log-search icon set is the one chosen.
        initPOIIcons(ctx, false);
        setupOrUpdateLogSearchFilters();
        // Created only in this mode, so that a non-null tilePOIs marks a log-search overlay
        // elsewhere.
        tilePOIs = new Vector<TileItems<PointOfInterest>>();
        tripIdsToExclude = tripId;
    }

    @Override
    public void setTrip(Trip trip) {
        // The old trip is swapped out under its write lock, so a reader holding its read lock in
        // updatePOIs finishes before the field changes.
        if (this.trip != null) {
            Trip lockedTrip = this.trip;
            lockedTrip.writeLock();
            try {
                this.trip = trip;
            } finally {
                lockedTrip.writeUnlock();
            }
        } else {
            this.trip = trip;
        }
        // Preferences are re-read and the markers rebuilt at once, so a null trip clears the trip
        // markers.
        setupOrUpdatePrefs();
        updatePOIs(true);

        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    /**
     * Drops every loaded tile and re-reads the filters; tiles the map reports after this are
     * queried with the new filters.
     */
    public synchronized void resetLogs() {
        setupOrUpdateLogSearchFilters();
        tilePOIs.clear();
    }

    /**
     * Reads the filter values from the shared preferences.
     *
     */
    private void setupOrUpdatePrefs() {
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        // Every flag defaults to true when its key has never been stored.
        showPhoto = mPrefs.getBoolean(
                mContext.getString(R.string.pref_overlay_Photo), true);
        showVideo = mPrefs.getBoolean(
                mContext.getString(R.string.pref_overlay_Video), true);
        showAudio = mPrefs.getBoolean(
                mContext.getString(R.string.pref_overlay_Audio), true);
        showWaypoint = mPrefs.getBoolean(
                mContext.getString(R.string.pref_overlay_standard), true);

        setupOrUpdatePrefsForAppSpecificPois(mPrefs);
    }

    private void setupOrUpdateLogSearchFilters() {
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        setupOrUpdatePrefs();

        if (logSearchEnabled) {
            dateRangeFilter = new long[2];
            // -1 is stored when no start date has been chosen; the end date works the same way.
            dateRangeFilter[0] = mPrefs.getLong(
                    mContext.getString(R.string.pref_log_search_start_date),
                    -1l);
            dateRangeFilter[1] = mPrefs.getLong(
                    mContext.getString(R.string.pref_log_search_end_date), -1l);

            ArrayList<Integer> subtypeIDs = new ArrayList<Integer>();
            ArrayList<Integer> appSpecificSubtypeIDs = setupOrUpdateLogSearchFiltersForAppSpecificPois();
            if(appSpecificSubtypeIDs != null) {
            	subtypeIDs.addAll(appSpecificSubtypeIDs);
            }
            
            // Subtype -1 covers the standard points (see determinePOIIcon), so it is asked for
            // when any of the four standard kinds is shown. Example: no app-specific ids and only
            // showPhoto true gives the filter {-1}.
            if (showWaypoint || showAudio || showVideo || showPhoto) {
                subtypeIDs.add(-1);
            }

            if (!subtypeIDs.isEmpty()) {
                poiSubtypeFilter = new int[subtypeIDs.size()];
                for (int i = 0; i < subtypeIDs.size(); i++) {
                    poiSubtypeFilter[i] = subtypeIDs.get(i);
                }
            }


        }
    }

    /**
     * Sets up/Updates the prefs for application specific POIs
     *
     */
    protected void setupOrUpdatePrefsForAppSpecificPois(SharedPreferences prefs) {
    }

    /**
     * Setup/Update log search filters for app specific POIs
     */
    protected ArrayList<Integer> setupOrUpdateLogSearchFiltersForAppSpecificPois() {
        // Returning null adds no app-specific subtypes to the filter.
        return null;
    }


    @Override
    protected void initPOIIcons(Context ctx, boolean isRTXTrip) {
        // The log-search set takes precedence over the RTX flag; only when neither applies is the
        // plain set used.
        if (logSearchEnabled) {
            audioIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_audio_log);
            photoIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_photo_log);
            videoIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_video_log);
            waypointIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_waypoint_log);
        } else if (isRTXTrip) {

            audioIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_guide_audio);
            photoIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_guide_photo);
            videoIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_guide_video);
            waypointIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_guide_waypoint);
        } else {

            audioIcon = ctx.getResources().getDrawable(R.drawable.marker_audio);
            photoIcon = ctx.getResources().getDrawable(R.drawable.marker_photo);
            videoIcon = ctx.getResources().getDrawable(R.drawable.marker_video);
            waypointIcon = ctx.getResources().getDrawable(
                    R.drawable.marker_waypoint);

        }

        // Every POI marker is given this same drag icon whatever set was chosen.
        draggableIcon = ctx.getResources().getDrawable(
                R.drawable.marker_move);

        //AppSpecific init
        initNonStandardPoiIcons(ctx, isRTXTrip, logSearchEnabled);

    }

    /**
     * Used to determine the icon based on appspecific POIs
     */
    protected Drawable determineAppSpecificPoiIcon(PointOfInterest poi) {
        // Returning null hides any POI that the standard rules in determinePOIIcon do not match.
        return null;
    }

    /**
     * Used to init non-standard icons (non-app-specific) based on whether this
     * is a log search or a guided trip
     */
    protected void initNonStandardPoiIcons(Context ctx, boolean guideTrip,
                                           boolean logSearchOn) {
    }

    /**
     * retained is matched by position to the current tilePOIs order; an empty list keeps every
     * tile, and otherwise it needs at least as many entries as tilePOIs. Example: tilePOIs
     * [A,B,C], retained [true,false,true] and mapTileIDs [D] give [A,C,D], and only D is queried.
     */
    @Override
    public synchronized void onMapTilesChange(
            ArrayList<MapTile> mapTileIDs, ArrayList<Boolean> retained, boolean flush) {
        if (tilePOIs != null) {
            // Becomes true if any tile was removed or added, so that the markers are rebuilt even
            // when no query returns points.
            boolean newTilesDownOrOld = false;
            int index = 0;

            if (flush) {
                tilePOIs.clear();
            } else {
                Iterator<TileItems<PointOfInterest>> it = tilePOIs.iterator();
                while(it.hasNext()){
                    it.next();
                    if(!retained.isEmpty() && !retained.get(index)){
                        newTilesDownOrOld = true;
                        it.remove();
                    }
                    index ++;
                }
            }

            Vector<TileItems<PointOfInterest>> newTilePOIs = new Vector<TileItems<PointOfInterest>>(mapTileIDs.size());
            int size = mapTileIDs.size();
            if(size > 0){
                newTilesDownOrOld = true;
            }

            for(int i =0; i < size; i++){
                newTilePOIs.addElement(new TileItems<PointOfInterest>(mapTileIDs.get(i)));
            }

            // New tiles are appended after the ones that stayed, so the positions match the order
            // the next retained list is read against.
            tilePOIs.addAll(newTilePOIs);

            //code used to determine if things were retrieved
            final AtomicBoolean newElementsRetrieved = new AtomicBoolean(
                    newTilesDownOrOld);
            // Only the new tiles are queried. With none added, the thread still runs and rebuilds
            // the markers if a tile was removed.
            loadPOIsAsync(newTilePOIs, newElementsRetrieved);

        }
    }

    /**
     * Sets the ids of trips whose POIs are not shown
     */
    public void setTripIdsToExclude(int[] excludeTripIds) {
        tripIdsToExclude = excludeTripIds;
    }

    /**
     * Asynchronously load POIs for the given tile items
     *
     * @param newTilePOIs
     * @param newElementsRetrieved
     */
    private void loadPOIsAsync(final Vector<TileItems<PointOfInterest>> newTilePOIs,
                               final AtomicBoolean newElementsRetrieved) {
        // A new thread is started on each tile change; it reads tilePOIs and the filter fields
        // without holding this object's lock.
        new Thread() {

            @Override
            public void run() {
                for (TileItems<PointOfInterest> tis : newTilePOIs) {
                    if (!tis.isInflated()) {
                        // Marked before the query so the tile counts as loaded; if the query
                        // throws, the flag is reset to false.
                        tis.setInflated(true);
                        MapTile newTile = tis.getMapTile();

                        try {
                            // Assumes the TripManager singleton is a SQLiteTripManager. The
                            // current filter fields are read at query time, so a filter change
                            // affects only tiles queried after it.
                            ArrayList<PointOfInterest> newPOIs = ((SQLiteTripManager) TripManager.getInstance()).getPOIsInTile(
                                    ConfigurationManager.userId.get(), newTile.getX(), newTile.getY(),
                                    newTile.getZoomLevel(), null, tripIdsToExclude, dateRangeFilter,
                                    poiSubtypeFilter, showPhoto, showAudio, showVideo);
                            // Only keep the results if the tile is still shown
                            if (tilePOIs.contains(tis) && !newPOIs.isEmpty()) {
                                tis.addAllItems(newPOIs);

                                // A tile that returned points forces the rebuild below even if no
                                // tiles were added or removed.
                                if (!newElementsRetrieved.get())
                                    newElementsRetrieved.set(true);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            tis.setInflated(false);
                        }
                    }
                }

                // The rebuild and redraw happen once after all tiles are done; postInvalidate is
                // used because this runs off the UI thread.
                if (newElementsRetrieved.get()) {
                    updatePOIs(true);
                    if (mapView != null) {
                        mapView.postInvalidate();
                    }
                }

            }
        }.start();
    }

    @Override
    public synchronized void updatePOIs(boolean force) {
        // This is true whenever tilePOIs exists or force is set, so it skips the rebuild only in
        // trip mode with an unforced call and as many markers as trip points.
        boolean needsUpdate = trip == null || trip.getPoints().size() != mItemList.size() || tilePOIs != null || force;
        if (needsUpdate) {
            mItemList.clear();
            if ((trip != null && !trip.getPoints().isEmpty()) ||
                    (tilePOIs != null && !tilePOIs.isEmpty())) {
                //normal trip objects
                Trip lockedTrip = trip;
                if (lockedTrip != null) {
                    // The count returned here must be handed back to readUnlock.
                    int lockCount = lockedTrip.readLock();
                    try {
                        Vector<?> points = lockedTrip.getPoints();

                        for (Object o : points) {
                            PointOfInterest tempPoint = (PointOfInterest) o;

                            // Only points of type 1 become markers, and only if determinePOIIcon
                            // gives them an icon.
                            if (tempPoint.getType() == 1) {
                                Drawable tempPOIIcon = determinePOIIcon(tempPoint);

                                if (tempPOIIcon != null) {
                                    MapOverlayItemPOI mapPOI = new MapOverlayItemPOI(
                                            tempPoint, tempPOIIcon, draggableIcon);

                                    // Trip points can be dragged only when the POI itself allows
                                    // it.
                                    mapPOI.setDragEnable(tempPoint.isMarkerMovePOI());
                                    mapPOI.setMarkerHotspot(null);

                                    mItemList.add(mapPOI);
                                }
                            }

                        }
                    } finally {
                        lockedTrip.readUnlock(lockCount);
                    }
                }

                if (tilePOIs != null) {
                    Iterator<TileItems<PointOfInterest>> it = tilePOIs.iterator();
                    while (it.hasNext()) {
                        TileItems<PointOfInterest> tis = it.next();
                        ArrayList<PointOfInterest> newPOIs = tis.getItems();
                        for (PointOfInterest tempPoint : newPOIs) {

                            if (tempPoint.getType() == 1) {
                                Drawable tempPOIIcon = determinePOIIcon(tempPoint);

                                if (tempPOIIcon != null) {
                                    MapOverlayItemPOI mapPOI = new MapOverlayItemPOI(
                                            tempPoint, tempPOIIcon, draggableIcon);
                                    // Points from tiles are flagged as guided-trip points and can
                                    // never be dragged.
                                    tempPoint.setGuidedTripPOI(true);
                                    mapPOI.setDragEnable(false);

                                    mapPOI.setMarkerHotspot(null);

                                    mItemList.add(mapPOI);
                                }
                            }
                        }
                    }
                }

                populate();
            } else {
                // populate also runs when there is nothing to show, so earlier markers are cleared
                // from the overlay.
                populate();
            }
        }
    }

    /**
     * Helper method to determine the POI icon when updating POIs
     */
    private Drawable determinePOIIcon(PointOfInterest pointOfInterest) {
        // The icon set depends on the precision-location mode: RTX points get the leap icons, all
        // others the standard ones. A point without media, or of subtype 8, gets the waypoint icon
        // if its subtype is -1 and waypoints are shown; otherwise the app-specific hook decides.
        // Example: a photo point while showPhoto is false returns null and is not drawn.
        Drawable tempPOIIcon = null;
        Media media = pointOfInterest.getMedia();
        PrecisionLocation precisionLocation = pointOfInterest.getPrecisionLocation();

        if (precisionLocation != null && precisionLocation.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
            if (media == null || 8 == pointOfInterest.getSubType()) {

                if (pointOfInterest.getSubType() == -1 && showWaypoint) {
                    tempPOIIcon = leapWaypointIcon;
                } else {
                    tempPOIIcon = determineAppSpecificPoiIcon(pointOfInterest);
                }
            } else if (Media.TYPE_VIDEO.equals(media.getType())) {
                if (showVideo) {
                    tempPOIIcon = leapVideoIcon;
                }
            } else if (Media.TYPE_AUDIO.equals(media.getType())) {
                if (showAudio) {
                    tempPOIIcon = leapAudioIcon;
                }
            } else if (Media.TYPE_PHOTO.equals(media.getType())) {
                if (showPhoto) {
                    tempPOIIcon = leapPhotoIcon;
                }
            }
        } else {
            if (media == null || 8 == pointOfInterest.getSubType()) {

                if (pointOfInterest.getSubType() == -1 && showWaypoint) {
                    tempPOIIcon = waypointIcon;
                } else {
                    tempPOIIcon = determineAppSpecificPoiIcon(pointOfInterest);
                }
            } else if (Media.TYPE_VIDEO.equals(media.getType())) {
                if (showVideo) {
                    tempPOIIcon = videoIcon;
                }
            } else if (Media.TYPE_AUDIO.equals(media.getType())) {
                if (showAudio) {
                    tempPOIIcon = audioIcon;
                }
            } else if (Media.TYPE_PHOTO.equals(media.getType())) {
                if (showPhoto) {
                    tempPOIIcon = photoIcon;
                }
            }
        }
        // Null when the kind is switched off or the media type matches none of video, audio or
        // photo.
        return tempPOIIcon;
    }

    @Override
    public void onTripUpdated(int tripId, boolean remove, long updatedTime) {
        // if current trip has been deleted then clear current
        if (remove && trip != null && trip.getId() == tripId) {
            // setTrip rebuilds the markers, so the deleted trip's points vanish at once.
            setTrip(null);
        }

        // The exclusion list is rebuilt from the map view after every trip change, so that the
        // current trip and guide trips are not drawn twice. This assumes mapView is a
        // WelvavexMapView.
        setTripIdsToExclude(((WelvavexMapView) mapView)
                .getIdsOfCurrentAndGuideTrips());
        // The new exclusion list applies only to tiles queried after this; items already loaded
        // stay until their tiles are dropped.
        updatePOIs(true);
    }

    @Override
    public int[] getTripIdsOfInterest() {
        // Returns null.
        return null;
    }
}
