/*
 * Builds and keeps the map markers for the points of interest of one trip. Each marker's icon
 * comes from the POI's media type, precision mode and the guided-trip flag, and the overlay
 * preferences can hide POIs. Constructors load the icons, then setTrip swaps the trip and calls
 * updatePOIs, which rebuilds mItemList under the trip's read lock and calls populate.
 * onTripUpdated triggers the same rebuild. A tap goes through MarkerGestureListener, which turns
 * the POI position into pixels and passes it to the OnPOITappedListener, so setMapView has to be
 * called before taps are handled.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlay displaying the POIs on the map.
 */
public class MapOverlayPOI extends WelvavexItemizedIconOverlay<OverlayItem> implements WelvavexMapView.TripUpdatedListener {
	/**
	 * Regular marker icons; initPOIIcons loads the guide variants into these same fields when the
	 * trip is guided.
	 */
	protected Drawable photoIcon;
	protected Drawable trophyPhotoIcon;
	protected Drawable videoIcon;

	/**
	 * Icons for POIs whose precision location is in RTX mode, loaded the same way for guided and
	 * unguided trips.
	 */
	protected Drawable leapAudioIcon;
	protected Drawable leapPhotoIcon;	
	protected Drawable leapVideoIcon;
	protected Drawable leapWaypointIcon;

	protected Drawable audioIcon;
	protected Drawable waypointIcon;
	protected Drawable draggableIcon;

	/**
	 * Copied onto every POI in updatePOIs and used to choose the regular icon set.
	 */
	private boolean isGuidedTrip = false;
	protected Context mContext;
	protected Trip trip;
	protected SharedPreferences mPrefs;
	protected MapView mapView;
	/**
	 * Reused as the output buffer of the projection on each tap, so no Point is allocated per tap.
	 */
	private Point mapCoords = new Point();
	/**
	 * Holds the POI of the most recent handled tap.
	 */
	private PointOfInterest popupPOI;
	private OnPOITappedListener onPOITappedListener;

	/**
	 * Creates the POI overlay with existing overlay items.
	 * 
	 * @param context
	 *            the GUI context
	 * @param aList
	 *            the overlay items
	 * @param aOnItemGestureListener
	 *            the gesture listener
	 * 
	 */
	public MapOverlayPOI(final Context context, final List<OverlayItem> aList,
			final ItemizedIconOverlay.OnItemGestureListener<OverlayItem> aOnItemGestureListener) {
		// Unlike the other constructors, this one keeps the caller's gesture listener and does not
		// call initPOIIcons, so the icon fields stay unset.
		super(context, aList, aOnItemGestureListener);
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Creates the POI overlay with a marker drawable.
	 * 
	 * @param context
	 *            the GUI context
	 * @param aMarker
	 *            the marker drawable
	 * 
	 */
	public MapOverlayPOI(final Context context, boolean guideTrip, Drawable aMarker) {
		super(new ArrayList<OverlayItem>(), aMarker, null, new DefaultResourceProxyImpl(context));
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		isGuidedTrip = guideTrip;
		// Set after super, which was given null, so that taps reach onItemSingleTapUp.
		mOnItemGestureListener = new MarkerGestureListener();
		initPOIIcons(context, isGuidedTrip);
	}

	/**
	 * Picks guide or regular drawables for the shared icon fields, then always loads the RTX icons
	 * and the move marker.
	 */
	protected void initPOIIcons(final Context context, boolean guideTrip) {
		if (guideTrip) {
			audioIcon = context.getResources().getDrawable(R.drawable.marker_guide_audio);
			photoIcon = context.getResources().getDrawable(R.drawable.marker_guide_photo);
			videoIcon = context.getResources().getDrawable(R.drawable.marker_guide_video);
			waypointIcon = context.getResources().getDrawable(R.drawable.marker_guide_waypoint);
			trophyPhotoIcon = context.getResources().getDrawable(R.drawable.marker_guide_trophy);
			draggableIcon = context.getResources().getDrawable(R.drawable.marker_move);
		} else {
			audioIcon = context.getResources().getDrawable(R.drawable.marker_audio);
			photoIcon = context.getResources().getDrawable(R.drawable.marker_photo);
			videoIcon = context.getResources().getDrawable(R.drawable.marker_video);
			waypointIcon = context.getResources().getDrawable(R.drawable.marker_waypoint);
			trophyPhotoIcon = context.getResources().getDrawable(R.drawable.marker_trophy);
			draggableIcon = context.getResources().getDrawable(R.drawable.marker_move);
		}
		leapAudioIcon = context.getResources().getDrawable(R.drawable.marker_leap_audio);
		leapPhotoIcon = context.getResources().getDrawable(R.drawable.marker_leap_photo);
		leapVideoIcon = context.getResources().getDrawable(R.drawable.marker_leap_video);
		leapWaypointIcon = context.getResources().getDrawable(R.drawable.marker_leap);
		
	}

	/**
	 * Creates the POI overlay with a POI marker drawable and a list of POIs.
	 * 
	 * @param context
	 *            the GUI context
	 * @param aTrip
	 *            the trip which needs to be shown on the map
	 * 
	 */
	public MapOverlayPOI(final Context context, Trip aTrip, boolean guideTrip) {
		// Delegates to load the icons, then setTrip builds the items straight away.
		this(context, guideTrip, context.getResources().getDrawable(R.drawable.icon_map_poi));
		isGuidedTrip = guideTrip;
		setTrip(aTrip);
	}

	public void setMapView(MapView aMapView) {
		mapView = aMapView;
	}

	/**
	 * Sets the trip and updates the relevant POIs in the overlay.
	 * 
	 * @param aTrip
	 *            the trip for which the overlay needs to be updated
	 * 
	 */

	public synchronized void setTrip(Trip aTrip) {
		if (trip != null) {
			Trip tmp = null;
			// The outgoing trip's write lock is held across the swap, so a reader of that trip has
			// to finish first; tmp keeps the old reference so the same object is unlocked after
			// trip is reassigned.
			trip.writeLock();
			try {
				tmp = trip;
				trip = aTrip;
			} finally {
				tmp.writeUnlock();
			}
		} else {
			trip = aTrip;
		}
		// Passes true so that a new trip with the same POI count as the old one is still rebuilt.
		updatePOIs(true);
		// mapView is null until setMapView; postInvalidate can be called from a non-UI thread.
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}

	/**
	 * Codes are 1 audio, 2 photo, 3 video and 0 for no media or no type; a media type matching
	 * none of these leaves the item's code as it was.
	 */
	protected void setMediaOverlay(MapOverlayItemPOI mapPOI, PointOfInterest tempPoint) {
		Media media = tempPoint.getMedia();
		if (media != null && media.getType() != null) {
			if (media.getType().equals(Media.TYPE_AUDIO)) {
				mapPOI.setMediaType(1);
			} else if (media.getType().equals(Media.TYPE_PHOTO)) {
				mapPOI.setMediaType(2);
			} else if (media.getType().equals(Media.TYPE_VIDEO)) {
				mapPOI.setMediaType(3);
			}
		} else {
			mapPOI.setMediaType(0);
		}

	}

	/**
	 * Update the POIs in the overlay.
	 * 
	 * @param newTrip
	 *            whether to rebuild the items even if the POI count is unchanged
	 */
	public synchronized void updatePOIs(boolean newTrip) {
		// Rebuilds when there is no trip, the counts differ, or it is forced. Hidden POIs keep the
		// counts apart: 5 points with one photo hidden give 4 items, so every later call rebuilds
		// too.
		if (trip == null || trip.getPoints().size() != mItemList.size() || newTrip) {
			mItemList.clear();

			// With no trip or no points the cleared list is still populated, so old markers
			// disappear.
			if (trip != null && !trip.getPoints().isEmpty()) {

				// readLock returns a hold count, which must be handed back to readUnlock.
				int readHolds = trip.readLock();
				try {
					Vector<PointOfInterest> vPOIs = trip.getPoints();
					for (PointOfInterest tempPoint : vPOIs) {
						// Set on every POI, including those skipped below.
						tempPoint.setGuidedTripPOI(isGuidedTrip);
						// Only POIs of type 1 become markers.
						if (tempPoint.getType() == 1) {
							Media media = tempPoint.getMedia();
							if (media == null) {
								// POIs without media are shown unless the points preference is
								// false; a missing preference counts as true.
								if (!mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_points), true)) {
									continue;
								}
							} else if ((Media.TYPE_AUDIO.equals(media.getType()) 
									&& !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Audio), true)) || 
									(Media.TYPE_PHOTO.equals(media.getType()) 
									&& !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Photo), true)) || 
									(Media.TYPE_VIDEO.equals(media.getType()) 
									&& !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Video), true))) {
								// Skipped when the preference for its media type is false; any
								// other media type is always shown.
								continue;
							}
							MapOverlayItemPOI mapPOI = new MapOverlayItemPOI(tempPoint, determinePOIIcon(tempPoint),
									draggableIcon);
							// getMovableItem later returns the first item marked here.
							mapPOI.setDragEnable(tempPoint.isMarkerMovePOI());
							mapPOI.setMarkerHotspot(null);
							setMediaOverlay(mapPOI, tempPoint);
							mItemList.add(mapPOI);
						}
					}
				} finally {
					trip.readUnlock(readHolds);
				}
				// populate runs after the read lock is released.
				populate();
			} else {
				populate();
			}
		}
	}

	/**
	 * Gets the overlay items to be moved.
	 * 
	 * @return the overlay item to be moved
	 */
	public OverlayItem getMovableItem() {
		// Returns the first drag-enabled item in list order, or null when there is none.
		OverlayItem rItem = null;
		for (OverlayItem item : mItemList) {
			if (item instanceof MapOverlayItemPOI && ((MapOverlayItemPOI) item).isDragEnabled()) {
				rItem = item;
				break;
			}
		}
		return rItem;
	}

	/**
	 * Gets the overlay item corresponding to a POI.
	 * 
	 * @return the overlay item
	 */
	public OverlayItem getOverlayItem(PointOfInterest poi) {
		OverlayItem rItem = null;
		for (OverlayItem item : mItemList) {
			// Compares by reference; returns null when the POI was filtered out or is not type 1.
			if (((MapOverlayItemPOI) item).getPoi() == poi) {
				rItem = item;
				break;
			}
		}
		return rItem;
	}

	/**
	 * RTX mode selects the leap set, any other mode or no precision location selects the regular
	 * set. In both sets a photo with sub-type 8 gets the trophy icon, and missing or unknown media
	 * gets the waypoint icon.
	 */
	private Drawable determinePOIIcon(PointOfInterest poi) {
		Drawable icon;
		PrecisionLocation precLoc = poi.getPrecisionLocation();
		Media media = poi.getMedia();
		if (precLoc != null && precLoc.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
			if (media != null) {
				if (Media.TYPE_VIDEO.equals(media.getType())) {
					icon = leapVideoIcon;
				} else if (Media.TYPE_AUDIO.equals(media.getType())) {
					icon = leapAudioIcon;
				} else if (Media.TYPE_PHOTO.equals(media.getType())) {
					icon = 8 == poi.getSubType() ? trophyPhotoIcon : leapPhotoIcon;
				} else {
					icon = leapWaypointIcon;
				}
			} else {
				icon = leapWaypointIcon;
			}
		} else {
			if (media != null) {
				if (Media.TYPE_VIDEO.equals(media.getType())) {
					icon = videoIcon;
				} else if (Media.TYPE_AUDIO.equals(media.getType())) {
					icon = audioIcon;
				} else if (Media.TYPE_PHOTO.equals(media.getType())) {
					icon = 8 == poi.getSubType() ? trophyPhotoIcon : photoIcon;
				} else {
					icon = waypointIcon;
				}
			} else {
				icon = waypointIcon;
			}
		}
		return icon;
	}

	/**
	 * Sets the bounds of the drawable.
	 * 
	 * @param aMarker
	 *            the POI marker drawable
	 * @param x
	 *            the marker coordinate x relative to the icon
	 * @param y
	 *            the marker coordinate y relative to the icon
	 * 
	 */
	protected void setBounds(final Drawable aMarker, final int x, final int y, boolean updateY) {
		// Centres x, and puts y at the bottom edge when updateY is true, otherwise at the centre.
		// Example: a 40x60 icon at (100,200) gets bounds (80,140,120,200) with updateY, and
		// (80,170,120,230) without.
		final int width = aMarker.getIntrinsicWidth();
		int height = aMarker.getIntrinsicHeight();
		int xAdjustNum = width / 2;
		int yAdjustNum = updateY ? height : height / 2;
		aMarker.setBounds(x - xAdjustNum, y - yAdjustNum, x - xAdjustNum + width, y - yAdjustNum + height);
	}

	public boolean isGuidedTrip() {
		return isGuidedTrip;
	}

	public void setOnPOITappedListener(OnPOITappedListener onPOITappedListener) {
		this.onPOITappedListener = onPOITappedListener;
	}

	/**
	 * Gesture listener reporting single taps on a POI marker.
	 */
	protected class MarkerGestureListener implements WelvavexItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
		@Override
		public boolean onItemSingleTapUp(final int aIndex, final OverlayItem aItem) {
			// Stays false when no listener is set, so the tap is not consumed.
			boolean result = false;
			if (onPOITappedListener != null) {
				popupPOI = ((MapOverlayItemPOI) aItem).getPoi();
				GeoPoint wayPoint = new GeoPoint(popupPOI.getLatitude(), popupPOI.getLongitude());
				// The map pixels are shifted by scroll, half the view size and the view's left and
				// top offsets to get a position in the parent's coordinates.
				mapView.getProjection().toMapPixels(wayPoint, mapCoords);
				// screen position of the POI, just above the marker icon
				int pixelX = mapView.getLeft() + mapCoords.x - mapView.getScrollX() + mapView.getWidth() / 2;
				// With a 50 px tall waypoint icon, pixelY ends 40 px above the POI point.
				int pixelY = mapView.getTop() + mapCoords.y - mapView.getScrollY() + mapView.getHeight() / 2
						- waypointIcon.getIntrinsicHeight() + 10;
				onPOITappedListener.onPOITapped(popupPOI, trip, pixelX, pixelY, aItem);
				result = true;
			}
			return result;
		}

		@Override
		public boolean onItemLongPress(final int aIndex, final OverlayItem aItem) {
			// Returning false leaves long presses unhandled.
			return false;
		}

		@Override
		public boolean onItemTouchDown(int index, OverlayItem item) {
			// Returning false leaves touch-down unhandled.
			return false;
		}
	}

	/**
	 * Listener notified when a POI marker is tapped.
	 */
	public interface OnPOITappedListener {
		public void onPOITapped(PointOfInterest poi, Trip trip, int pixelX, int pixelY, OverlayItem overlayItem);
	}

	@Override
	public void onTripUpdated(int tripId, boolean fromThis, long time) {
		// An id of -1 or the current trip's id forces a rebuild.
		if (tripId == -1 || (trip != null && tripId == trip.getId())) {
			updatePOIs(true);
		} else if (fromThis) {
			if (trip != null && (trip.getId() == tripId)) {
				setTrip(null);
				updatePOIs(true);
			}
		}
	}

	@Override
	public int[] getTripIdsOfInterest() {
		// Returns an empty array when there is no trip or its id is -1, otherwise just the current
		// trip's id.
		return (trip == null || trip.getId() == -1) ?  new int[] {} : new int[] {trip.getId()};
	}

}
