package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.TileItems;
import com.welvavex.util.platlib.LookupPointListResult;
import com.welvavex.util.platlib.NameValueMarkerAttributes;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Adapted for viewing/usage of PreGeneratedPointsFile data (aka markers)
 */
public class MapOverlayPlatData extends WelvavexItemizedIconOverlay<MapOverlayPlatData.OverlayItemPlatMarker>
{
    private final ArrayList<TileItems<PlatMarker>> platMarkerTiles = new ArrayList<TileItems<PlatMarker>>();
    private MapView mapView; // kept for callbacks upon drawing update (downloading markers)
    private OnMarkerTappedListener onMarkerTappedListener;
    private PlatMarker tappedPlatMarker;
    private Drawable platMarkerMultipleDrawable;
    private PlatMarker drilledDownSingleMarker; // user has drilled down/rezoomed onto an item representing multiple POI markers?

    public MapOverlayPlatData(Context context, MapView mapView, OutdoorsApplication outdoorsApplication)
    {
        super(new ArrayList<OverlayItemPlatMarker>(),
            context.getResources().getDrawable(R.drawable.marker_plat_single),
            null, new DefaultResourceProxyImpl(context));

        platMarkerMultipleDrawable =
            context.getResources().getDrawable(R.drawable.marker_plat_multiple);

        mOnItemGestureListener = new MarkerGestureListener();
        this.mapView = mapView;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService("window");
        wm.getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Drawable of a single marker (icon)
     * @return the single marker drawable
     */
    public Drawable getSingleMarkerDrawable()
    {
        return getDefaultMarker(0);
    }

    /**
     * Sets the POI tapped listener object
     * @param listener
     */
    public void setOnPOITappedListener(OnMarkerTappedListener listener)
    {
        onMarkerTappedListener = listener;
    }

    /**
     * Mark POI as 'single' when we know the user has drilled down on a MultipleMarker (like a cluster.)
     * When a POI is multiple, we lazily load actual POI information in menu screens. The management of
     * this special case marker is done here, and temporarily overrides a marker/poi tile when the
     * drill down occurs or rebuilding the markers after a tile change occurs.
     * @param drilledDownSingle
     */
    public void setDrilledDownSingleMarker(PlatMarker drilledDownSingle)
    {
        // must be set before the markers are rebuilt, to reflect this single when it is recreated
        drilledDownSingleMarker = drilledDownSingle;

        // open the map item details menu since this marker was selected from the multiple markers menu
        if(onMarkerTappedListener != null)
        {
            GeoPoint wayPoint = new GeoPoint(drilledDownSingleMarker.getLatitude(), drilledDownSingleMarker.getLongitude());
            Point mapCoords = new Point();
            mapView.getProjection().toMapPixels(wayPoint, mapCoords);
            int x = mapView.getLeft() + mapCoords.x - mapView.getProjection().getScreenRect().left;
            // Screen position of the marker: its map pixel moved into view coordinates, then
            // raised by the icon height less 10 pixels so it points to the top of the icon.
            int y = mapView.getTop() + mapCoords.y - mapView.getProjection().getScreenRect().top - drilledDownSingleMarker.getIcon().getIntrinsicHeight() + 10;
            onMarkerTappedListener.onPOITapped(drilledDownSingleMarker, x, y,
                    new OverlayItemPlatMarker(drilledDownSingleMarker));
        }
    }

    /**
     * Clears the instance drilled-down-single marker, called after
     * user has exited from menu (returning to prior.)
     */
    public void clearDrilledDownSingleMarker()
    {
        drilledDownSingleMarker = null;
    }

    /**
     * Empties and un-inflates every current tile, then reloads all of them and always forces a
     * marker rebuild.
     */
    public synchronized void refresh()
    {
        for (TileItems<PlatMarker> tiles : platMarkerTiles)
        {
            tiles.clearItems();
            tiles.setInflated(false);
        }
        loadMarkersAsync(new ArrayList<TileItems<PlatMarker>>(platMarkerTiles), new AtomicBoolean(true));
    }

    /**
     * Based on current map zoom level scroll bounds, lazy load point marker tiles if they exist.
     * First clears old tiles if flag is set saying so.
     * @param newTiles the newly requested tiles
     * @param tilesRetainedStates whether each existing tile is retained
     * @param flushOldTiles A boolean saying whether or not to flush old tiles in memory.
     */
    @Override
    public synchronized void onMapTilesChange(ArrayList<MapTile> newTiles,
        ArrayList<Boolean> tilesRetainedStates, boolean flushOldTiles)
    {
        // Check/flush for old tiles (not retained upon map scroll bounds change)
        boolean needsUpdateMarkers = false;

        // Clearing the drilled-down single here means no new tile gets it while every marker is
        // added again below.
        if (drilledDownSingleMarker != null)
        {
            // clearing here prevents it from being added to any new tiles below since we are going to retry to add all POI here
            drilledDownSingleMarker = null;
        }

        int i = 0;
        if (flushOldTiles)
        {
            platMarkerTiles.clear();
        }
        else
        {
            Iterator<TileItems<PlatMarker>> it = platMarkerTiles.iterator();
            while (it.hasNext())
            {
                it.next();
                // The retained-state flags are matched to existing tiles by position; an empty
                // list keeps every tile.
                if (!tilesRetainedStates.isEmpty() && tilesRetainedStates.get(i) == false)
                {
                    // if we discard old tiles, flag a marker update
                    needsUpdateMarkers = true;
                    it.remove();
                }
                i++;
            }
        }

        // Check for newly requested tiles in map view
        ArrayList<TileItems<PlatMarker>> newPlatMarkerTiles = new ArrayList<TileItems<PlatMarker>>(newTiles.size());
        int newTilesSize = newTiles.size();

        if (newTilesSize > 0)
        {
            needsUpdateMarkers = true; // tile(s) added
        }

        // Add the new tile items for lazy load (as a list for external refresh)
        // Done prior to load in case another call (map movement callback) occurs
        for (i = 0; i < newTilesSize; i++)
        {
            newPlatMarkerTiles.add(new TileItems<PlatMarker>(newTiles.get(i)));
        }
        // New tiles go into the shared list before loading starts, so a map movement callback that
        // arrives during the load already sees them.
        platMarkerTiles.addAll(newPlatMarkerTiles);

        loadMarkersAsync(newPlatMarkerTiles, new AtomicBoolean(needsUpdateMarkers));
    }

    /**
     * Loads markers for the given tiles on a new background thread, then rebuilds the overlay
     * items and asks the map to redraw when tiles changed or any markers were added.
     */
    private void loadMarkersAsync(final ArrayList<TileItems<PlatMarker>> newPlatMarkerTiles,
        final AtomicBoolean needsUpdateMarkers)
    {
        // Load the new tiles
        new Thread()
        {
            public void run()
            {
                // Lazy load marker representations from the points files
                for (TileItems<PlatMarker> pmt : newPlatMarkerTiles)
                {
                    if (pmt.isInflated() == false)
                    {
                        // Marks the tile before it is loaded, so a second loader thread started by
                        // a quick later call skips it and does not load it twice.
                        pmt.setInflated(true); // serves as lock in case of rapid call(s)
                    }
                    else
                    {
                        // Skip previously loaded tiles on map position changes
                        continue;
                    }

                    MapTile newTile = pmt.getMapTile();
                    ArrayList<PlatMarker> platMarkers = new ArrayList<PlatMarker>();
                    retrievePlatMarkersForTile(newTile, platMarkers);

                    // The tile list can be flushed or trimmed by onMapTilesChange while this
                    // thread reads the points files; a tile no longer in the list has its markers
                    // dropped.
                    synchronized (MapOverlayPlatData.this)
                    {
                        if (!platMarkerTiles.contains(pmt))
                        {
                            // Tile may have been removed meanwhile, so skip it
                            continue;
                        }

                        if (!platMarkers.isEmpty())
                        {
                            pmt.addAllItems(platMarkers);
                            if (needsUpdateMarkers.get() == false)
                            {
                                needsUpdateMarkers.set(true);
                            }
                        }
                    }
                }

                if (needsUpdateMarkers.get())
                {
                    // updateMarkers is synchronized on this overlay, so the rebuild cannot run at
                    // the same time as onMapTilesChange.
                    updateMarkers(); // ItemizedIconOverlay updates

                    if (mapView != null)
                    {
                        // Refresh map
                        mapView.postInvalidate();
                    }
                }
            }
        }.start();
    }

    /**
     * Rebuild all markers from tiles
     */
    public synchronized void updateMarkers()
    {
        // Rebuild new tiles, with all markers on map for display
        mItemList.clear();

        // An empty tile list still calls populate, so the overlay shows no stale items.
        if (platMarkerTiles.isEmpty())
        {
            populate();
        }
        else
        {
            for (TileItems<PlatMarker> pmt : platMarkerTiles)
            {
                ArrayList<PlatMarker> platMarkers = pmt.getItems();
                for (PlatMarker p : platMarkers)
                {
                    // Add an wrapper OverlayItem for each PlatMarker marker object
                    OverlayItemPlatMarker mapPOI = new OverlayItemPlatMarker(p);
                    // A null hotspot keeps the overlay's default hotspot.
                    mapPOI.setMarkerHotspot(null); // default hotspot
                    mItemList.add(mapPOI);
                }
            }

            populate(); // final call to draw/populate
        }
    }

    /**
     * Gathers the markers of every points file that covers this tile's quadkey, using that file's
     * per-level limits or the defaults.
     */
    private void retrievePlatMarkersForTile(MapTile tile, ArrayList<PlatMarker> platMarkers_out)
    {
        // Find all marker files that belong to this tile
        String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), tile.getZoomLevel());
        ArrayList<PreGeneratedPointsFile> pgpFiles =
            DigitalMapBundlesManager.getInstance().getPointsFilesForQuadkey(quadKey, 0);

        for (PreGeneratedPointsFile file : pgpFiles)
        {
            LookupPointListResult lookupResult = file.lookupPointListForQuadKey(quadKey);
            if (lookupResult != null)
            {
                // Default per-level limits: split while a quad holds more than 4 markers, then
                // more than 2, and the trailing zero ends the descent.
                int[] defaultLimitOfMarkersForQuad = {4, 2, 0};
                int[] suggestedLimitOfMarkersForQuad = file.getHeaderInfo().limitOfMarkersPerQuad;

                int[] limitOfMarkersPerQuad = suggestedLimitOfMarkersForQuad;
                if (limitOfMarkersPerQuad == null)
                {
                    limitOfMarkersPerQuad = defaultLimitOfMarkersForQuad;
                }
                else if (limitOfMarkersPerQuad[limitOfMarkersPerQuad.length - 1] != 0)
                {
                    // Build a larger expanded array, terminated by a zero limit
                    limitOfMarkersPerQuad = new int[suggestedLimitOfMarkersForQuad.length + 1];
                    limitOfMarkersPerQuad[limitOfMarkersPerQuad.length - 1] = 0;
                    for (int i = 0; i < suggestedLimitOfMarkersForQuad.length; i++)
                    {
                        limitOfMarkersPerQuad[i] = suggestedLimitOfMarkersForQuad[i];
                    }
                }

                addTilesBySubQuadOfTile(file, tile, limitOfMarkersPerQuad, 0, lookupResult, platMarkers_out);
            }
        }
    }

    /**
     * Collects the markers of this points file for the tile,
     * by using recursion to walk the quad tree
     * @param pointsFile
     * @param tile
     * @param limitOfMarkersForQuad limits per quad level, or null to add all markers
     * @param currentLimitIdx
     * @param lookupResult
     * @param platMarkers_out
     */
    private void addTilesBySubQuadOfTile(PreGeneratedPointsFile pointsFile, MapTile tile,
        int[] limitOfMarkersForQuad, int currentLimitIdx,
        LookupPointListResult lookupResult, ArrayList<PlatMarker> platMarkers_out)
    {
        // Descends one quad level only when this level has a nonzero limit and the quad holds more
        // markers than that limit; a null limit array or a zero limit adds the whole marker chain
        // at this level. With the default limits {4, 2, 0}, a quad of 7 markers is split, while a
        // quad of 3 is added as it stands.
        if ((limitOfMarkersForQuad != null) &&
            ((limitOfMarkersForQuad[currentLimitIdx] != 0) &&
            lookupResult.numberOfMarkers > limitOfMarkersForQuad[currentLimitIdx]))
        {
            // Quad holds more than the "limit of markers per quad" for this level,
            // so next level quads are needed for resolving
            LookupPointListResult[] nextLevelResults = pointsFile.nextQuadLevelAfter(lookupResult);
            // When no next-level quads can be read, all markers of this quad are added instead of
            // a cluster.
            if (nextLevelResults == null)
            {
                // Defensive fallback to add everything
                addTilesBySubQuadOfTile(pointsFile, tile, null, currentLimitIdx, lookupResult, platMarkers_out);
            }
            else
            {
                // Next level quads
                int nextLimitIdx = currentLimitIdx + 1;

                for (int i = 0; i < 4; i++) // 4 sub-quads of a quad
                {
                    // Skip quads with no markers
                    if (nextLevelResults[i].numberOfMarkers == 0)
                    {
                        continue;
                    }

                    // A quad with exactly one marker is added directly by passing a null limit
                    // array, which skips any further limit checks.
                    if (nextLevelResults[i].numberOfMarkers == 1)
                    {
                        // Save time and process this quad's single marker now
                        addTilesBySubQuadOfTile(pointsFile, tile, null, nextLimitIdx, nextLevelResults[i],
                            platMarkers_out);
                    }
                    else if (limitOfMarkersForQuad[nextLimitIdx] > 0  /* more levels deeper? */ &&
                        limitOfMarkersForQuad[nextLimitIdx+1] > 0)
                    {
                        // Keep traversing down the tree to the deepest marker nodes when possible
                        addTilesBySubQuadOfTile(pointsFile, tile, limitOfMarkersForQuad, nextLimitIdx,
                            nextLevelResults[i], platMarkers_out);
                    }
                    else
                    {
                        // No more levels, compress into multimarker (aka cluster) text marker
                        // Add multimarker for the file at *****this point quad level*****
                        if ( (drilledDownSingleMarker != null) &&  tappedPlatMarker instanceof MultiplePlatMarker &&
                            ((MultiplePlatMarker)tappedPlatMarker).getFirstMarkerRef() == nextLevelResults[i].firstMarkerReference)
                        {
                            // Also add the single marker drilled down from this multiple marker
                            platMarkers_out.add(drilledDownSingleMarker);
                        }

                        NameValueMarkerAttributes nvMarkerAttrs =
                                pointsFile.unpackNameValueLayerMarker(nextLevelResults[i].firstMarkerReference);

                        // Use default marker since we just want the lat/lon
                        PlatMarker marker = new PlatMarker(nvMarkerAttrs, getDefaultMarker(0));

                        MultiplePlatMarker mulipleMarker = new MultiplePlatMarker(platMarkerMultipleDrawable,
                                nextLevelResults[i].firstMarkerReference, nextLevelResults[i].numberOfMarkers, marker.getLatitude(), marker.getLongitude());

                        mulipleMarker.setOwningPointsFile(pointsFile);
                        platMarkers_out.add(mulipleMarker);
                    }
                }
            }
        }
        else
        {
            // Add marker for the file at *****this point quad level*****
            // The markers to add are in one marker chain stored together
            for (int i = 0; i < lookupResult.numberOfMarkers; i++)
            {
                NameValueMarkerAttributes nvMarkerAttrs =
                        pointsFile.unpackNameValueLayerMarker(lookupResult.firstMarkerReference);

                // Next and current marker reference update
                lookupResult.firstMarkerReference = nvMarkerAttrs.nextMarkerRef;

                PlatMarker marker = new PlatMarker(nvMarkerAttrs, getDefaultMarker(0));
                marker.setOwningPointsFile(pointsFile);
                platMarkers_out.add(marker);
            }
        }
    }

    /**
     * Handles only single taps; long presses and touch-downs return false so they are not
     * consumed.
     */
    protected class MarkerGestureListener implements OnItemGestureListener<OverlayItemPlatMarker>
    {
        private Point mPoint;

        {
            mPoint = new Point();
        }

        @Override
        public boolean onItemLongPress(int index, OverlayItemPlatMarker item)
        {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, OverlayItemPlatMarker item)
        {
            boolean result = false;
            if (onMarkerTappedListener == null)
            {
                return false;
            }

            result = true;
            // The tapped marker is remembered so a later drill-down can be matched to the cluster
            // it came from.
            tappedPlatMarker = item.getPlatMarker();

            GeoPoint wayPoint = new GeoPoint(tappedPlatMarker.getLatitude(), tappedPlatMarker.getLongitude());
            mapView.getProjection().toMapPixels(wayPoint, mPoint);
            int x = mapView.getLeft() + mPoint.x - mapView.getProjection().getScreenRect().left;
            int y = mapView.getTop() + mPoint.y - mapView.getProjection().getScreenRect().top - tappedPlatMarker.getIcon().getIntrinsicHeight() + 10;
            onMarkerTappedListener.onPOITapped(tappedPlatMarker, x, y, item);

            return result;
        }

        @Override
        public boolean onItemTouchDown(int index, OverlayItemPlatMarker item)
        {
            return false;
        }
    }

    /**
     * Wraps a PlatMarker so the overlay draws it with the marker's own icon at the marker's
     * position.
     */
    protected class OverlayItemPlatMarker extends OverlayItem
    {
        private PlatMarker platMarker;

        private OverlayItemPlatMarker(PlatMarker platMarker)
        {
            super(null, null, new GeoPoint(platMarker.getLatitude(), platMarker.getLongitude()));
            mMarker = platMarker.getIcon();
            this.platMarker = platMarker;
        }

        private PlatMarker getPlatMarker()
        {
            return platMarker;
        }
    }

    /**
     * Interface to call when a POI is tapped indicating which POI is tapped, and its
     * location on the screen.
     */
    public interface OnMarkerTappedListener
    {
        /**
         * Called when a POI is tapped
         * @param tappedPlatMarker
         * @param x
         * @param y
         * @param overlayItem
         */
        void onPOITapped(PlatMarker tappedPlatMarker, int x, int y, OverlayItem overlayItem);
    }
}
