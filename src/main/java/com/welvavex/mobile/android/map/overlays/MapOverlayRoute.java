package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.ResourceProxy;
import org.osmdroid.ResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;
import org.osmdroid.views.safecanvas.SafeTranslatedPath;

/**
 * Displays Routes and their RoutePoints on the map
 */
public class MapOverlayRoute extends
		WelvavexItemizedIconOverlay<MapOverlayRoute.OverlayItemRoutePoint> implements
		WelvavexMapView.TripUpdatedListener {

	/**
	 * Read and written under this trip's own read and write locks; it is set to null once the
	 * observed trip is reported deleted.
	 */
	private Trip trip;
	private final Point mCurScreenCoords = new Point();
	private final Point mPrevScreenCoords = new Point();
	private final Rect mLineBounds = new Rect();
	private Drawable markerNormal;
	private Drawable markerActive;
	private WelvavexMapView mapView;
	private RoutePointListener routePointListener;
	private SafePaint paintNormal;
	private SafePaint paintON;
	private SafeTranslatedPath path;

	private OverlayItemRoutePoint highlightedSegmentPnt1 = null;
	private OverlayItemRoutePoint highlightedSegmentPnt2 = null;
	private RoutePoint currentlyNavigatedRoutePoint = null;
	private boolean currentlyNavigatedRoutePointChanged = false;

	private boolean hideMarkers = false;
	// points that are displayed "close" to each other
	private int clusterPointCount = 0;
	// minimum pixel distance in order to render markers in "origin" points
	private static final int MARKER_DRAWING_THRESHOLD_PIXELS = 60;
	
	/**
	 * Convenience constructor that builds a ResourceProxyImpl from the context and passes it to
	 * the full constructor.
	 */
	public MapOverlayRoute(Context ctx, Trip trip, RoutePointListener routePointListener, WelvavexMapView mapView) {
		this(ctx, new ResourceProxyImpl(ctx), trip, routePointListener, mapView);
	}

	public MapOverlayRoute(Context context, ResourceProxy pResourceProxy, Trip trip, RoutePointListener routePointListener, WelvavexMapView mapView) {
		// The items are built before this.trip is assigned, so the static helper takes the trip
		// and marker as arguments.
		super(getOverlayItems(trip, context.getResources().getDrawable(R.drawable.marker_route)), 
			   null, pResourceProxy);
		this.trip = trip;
		markerNormal = context.getResources().getDrawable(R.drawable.marker_route); 
		markerActive = context.getResources().getDrawable(R.drawable.marker_route_on); 
		this.mapView = mapView;
		this.routePointListener = routePointListener;

		// Taps on markers are routed to MarkerGestureListener, which reports them to
		// routePointListener.
		this.mOnItemGestureListener = new MarkerGestureListener();

		// paints for drawing route lines
		paintNormal = new SafePaint();
		paintNormal.setAntiAlias(true);
		paintNormal.setStyle(Paint.Style.STROKE);
		paintNormal.setColor(context.getResources()
			.getColor(R.color.RouteConnectingLine));
		paintNormal.setStrokeWidth(4);

		paintON = new SafePaint();
		paintON.setAntiAlias(true);
		paintON.setStyle(Paint.Style.STROKE);
		paintON.setColor(context.getResources()
			.getColor(R.color.RouteConnectingLineOn));
		// Twice the normal width, so the highlighted segment stands out over the normal line.
		paintON.setStrokeWidth(8);

		this.path = new SafeTranslatedPath();
	}

	@Override
	protected void onDrawItem(final Canvas canvas, final OverlayItemRoutePoint item,
			final Point curScreenCoords) {
		// hideMarkers is recomputed on every non-shadow draw pass, so markers come back once the
		// user zooms in far enough.
		if (hideMarkers == false) {
			super.onDrawItem(canvas, item, curScreenCoords);
		}
	}

	@Override
	protected void drawSafe(ISafeCanvas canvas, MapView mapView, boolean shadow) {
		// Items are ordered route by route, so a change of route id starts a new polyline instead
		// of joining two routes.
		OverlayItemRoutePoint previous = null;
		OverlayItemRoutePoint current;
		int rId;
		int lastRouteId = -1;
		if (!shadow) {
			// Route
			path.onDrawCycleStart(canvas);
			MapView.Projection pj = mapView.getProjection();
			// draw all points: update current geopoint's screen coordinates
			final int size = this.size();
			for (int i = 0; i < size; i++) {
				current = mItemList.get(i);
				// Runs for every item on every draw, so the marker swap happens on the next draw
				// after the navigated point changes.
				updateCurrentlyNavigatedRoutePointItem(current);
				rId = current.getRouteId();
				pj.toMapPixels(current.mGeoPoint, mCurScreenCoords);
				// lastRouteId starts at -1 so the first item always starts a path; this assumes no
				// route has id -1.
				if (rId != lastRouteId) {
					// different route
					path.moveTo((double) mCurScreenCoords.x, (double) mCurScreenCoords.y);
				} else {
					// different point of the same route
					final boolean segmentActivated = previous != null
							&& previous.equals(highlightedSegmentPnt1)
							&& current.equals(highlightedSegmentPnt2);
					// Only points that follow another point in the same route are checked, so the
					// first point of each route never counts toward the cluster.
					if (previous != null) {
						// determine if two GeoPoints are too close (less than
						// 60 pixels)
						pj.toMapPixels(previous.mGeoPoint, mPrevScreenCoords);
						int diffY = mCurScreenCoords.y - mPrevScreenCoords.y;
						int diffX = mCurScreenCoords.x - mPrevScreenCoords.x;
						int squareDist = diffY * diffY + diffX * diffX;
						// Worked example: a 30 px horizontal and 40 px vertical gap gives a
						// distance of 50, which is under 60 and counts as a cluster point.
						if (Math.sqrt(squareDist) < MARKER_DRAWING_THRESHOLD_PIXELS) {
							clusterPointCount++;
						}
					}
					// The normal path is flushed before the highlighted segment, so only the
					// previous to current stretch gets paintON.
					if (segmentActivated) {
						// END CURRENT PATH - draw path up to previous point
						// with the normal color
						canvas.drawPath(path, paintNormal);
						path.rewind();
						// mPrevScreenCoords is valid here because segmentActivated implies
						// previous != null, and it was filled just above.
						path.moveTo((double) mPrevScreenCoords.x, (double) mPrevScreenCoords.y);
					}
					// just draw connecting line in current segment
					path.lineTo((double) mCurScreenCoords.x, (double) mCurScreenCoords.y);
					if (segmentActivated) {
						// END SEGMENT PATH
						canvas.drawPath(path, paintON);
						path.rewind();
					} else {
						// END CURRENT PATH
						canvas.drawPath(path, paintNormal);
						path.rewind();
					}
					// Each segment is drawn as its own path, so the next segment starts again from
					// the current point.
					path.moveTo((double) mCurScreenCoords.x, (double) mCurScreenCoords.y);
				}
				previous = current;
				lastRouteId = rId;
			}
			// Markers are hidden when more than half the items sit within 60 px of their
			// predecessor. For example, with 10 items, 6 close pairs hide them and 5 do not.
			if (clusterPointCount > size / 2) {
				hideMarkers = true;
			} else {
				hideMarkers = false;
			}
			// The counter is reset here so the next draw pass counts from zero.
			clusterPointCount = 0;
		}
		super.drawSafe(canvas, mapView, shadow);
	}

	/**
	 * Keeps the item markers in step with OutdoorsApplication.getNavigatingRoutePoint(), changing
	 * only the items whose ids match the old or new navigated point.
	 */
	private void updateCurrentlyNavigatedRoutePointItem(
			OverlayItemRoutePoint item) {
		RoutePoint temp = OutdoorsApplication.getNavigatingRoutePoint();
		RoutePoint rp = item.getRoutePoint();
		if (currentlyNavigatedRoutePoint != null && temp == null) {
			// Navigation point changed from not null to null (changed to null)
			if (rp.getId() == currentlyNavigatedRoutePoint.getId()) {
				item.setMarker(markerNormal);
				currentlyNavigatedRoutePoint = temp;
			}
		} else if (currentlyNavigatedRoutePoint == null && temp != null) {
			// Navigation point changed from null to not null (from no navigation
			// to some navigation)
			if (rp.getId() == temp.getId()) {
				item.setMarker(markerActive);
				currentlyNavigatedRoutePoint = temp;
			}
		} else if (currentlyNavigatedRoutePoint != null && temp != null
				&& currentlyNavigatedRoutePoint.getId() != temp.getId()) {
			// Navigation point changed from not null to not null (from route 1
			// point 2 to route 1 point 3)
			if (rp.getId() == currentlyNavigatedRoutePoint.getId()) {
				item.setMarker(markerNormal);
				// switch only after both the old and the new item were updated
				if (currentlyNavigatedRoutePointChanged) {
					currentlyNavigatedRoutePoint = temp;
					currentlyNavigatedRoutePointChanged = false;
				} else {
					currentlyNavigatedRoutePointChanged = true;
				}
			} else if (rp.getId() == temp.getId()) {
				item.setMarker(markerActive);
				if (currentlyNavigatedRoutePointChanged) {
					currentlyNavigatedRoutePoint = temp;
					currentlyNavigatedRoutePointChanged = false;
				} else {
					currentlyNavigatedRoutePointChanged = true;
				}
			}
		}
	}
	
	/** Fetch the items to be displayed by the list overlay. 
	 * @param marker */
	private static ArrayList<OverlayItemRoutePoint> getOverlayItems(Trip t, Drawable marker) {
		ArrayList<OverlayItemRoutePoint> items = new ArrayList<OverlayItemRoutePoint>();
		RoutePoint rp;
		if (t != null) {
			final int readHolds = t.readLock();
			try {
				Vector<Route> routes = t.getRoutes();
				for (Route r : routes) {
					Vector<RoutePoint> waypoints = r.getRoutePoints();
					for (RoutePoint p : waypoints) {
						rp = p;
						OverlayItemRoutePoint it = new OverlayItemRoutePoint(rp, r);
						it.setMarker(marker);
						it.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
						items.add(it);
					}
				}
			} finally {
				// The hold count returned by readLock is passed back, so readUnlock releases
				// exactly what was taken.
				t.readUnlock(readHolds);
			}
		}
		
		return items;
	}
	
	/**
	 * Rebuilds every item from the current trip, with every marker reset to normal, then calls
	 * populate() so the overlay uses the new list.
	 */
	public void update() {
		RoutePoint p;
		OverlayItemRoutePoint it;
		mItemList.clear();
		currentlyNavigatedRoutePoint = null;
		currentlyNavigatedRoutePointChanged = false;
		if (trip != null) {
			int saveHolds;
			// With no routes the lock is skipped, but populate() still runs on the cleared list.
			if (!trip.getRoutes().isEmpty()) {
				saveHolds = trip.readLock();
				try {
					Vector<Route> routes = trip.getRoutes();
					for (Route r : routes) {
						Vector<RoutePoint> waypoints = r.getRoutePoints();
						for (RoutePoint rp : waypoints) {
							p = rp;
	
							it = new OverlayItemRoutePoint(p, r);
							it.setMarker(markerNormal);
							it.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
	
							mItemList.add(it);
						}
					}
				} finally {
					trip.readUnlock(saveHolds);
				}
			}
		}

		populate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, final MapView mapView) {
		OverlayItemRoutePoint previous = null;
		OverlayItemRoutePoint current;
		boolean handled = false;
		
		handled = super.onTouchEvent(event, mapView);
		
		// did not tap a marker, waypoint, track?
		if (!handled) {
			// look for route (segments) tapped
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				final int size = this.size();
				int rId;
				int lastRouteId = -1;
				final MapView.Projection pj = mapView.getProjection();
				Point screenCoordsCurrent = new Point();
				Point screenCoordsPrev = new Point();
				Point touchCoords = new Point();
				final Rect clipBounds = pj.getScreenRect();

				// convert the touch position, then check every segment
				pj.fromMapPixels((int) event.getX(), (int) event.getY(),
						touchCoords);
				for (int i = 0; i < size; i++) {
					current = mItemList.get(i);
					rId = current.getRouteId();
					// The first point of a route has no segment ending at it, so it only becomes
					// the next "previous".
					if (rId != lastRouteId) {

					} else {
						// different point of the same route
						pj.toPixels(current.mGeoPoint, screenCoordsCurrent);
						// previous is never null here, because the first item always takes the
						// new-route branch.
						pj.toPixels(previous.mGeoPoint, screenCoordsPrev);

						mLineBounds.set(screenCoordsPrev.x,
								screenCoordsPrev.y, screenCoordsPrev.x,
								screenCoordsPrev.y);
						mLineBounds.union(screenCoordsCurrent.x,
								screenCoordsCurrent.y);

						// Segments whose bounding box lies fully off screen are skipped.
						if (Rect.intersects(clipBounds, mLineBounds)) {
							// intersection exists; work out if we are on the track
							if (isInLine(touchCoords.x, touchCoords.y,
									screenCoordsPrev, screenCoordsCurrent, 15,
									hideMarkers ? 0 : 
										getMarkerDrawable(current).getIntrinsicHeight() / 2)) {
								// found line tapped. Notify other listeners that the
								// event has been handled and store the segment tapped
								highlightedSegmentPnt1 = previous;
								highlightedSegmentPnt2 = current;
								// re-draw map
								mapView.invalidate();
								handled = true;
								break;
							}
						} else {
							// ignore - clipped area
						}
					}
					previous = current;
					lastRouteId = rId;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				// The highlight set on ACTION_DOWN is reported on ACTION_UP and then cleared.
				if (highlightedSegmentPnt1 != null
						&& highlightedSegmentPnt2 != null) {
					// handle the event in the listener... if it exists
					if (routePointListener != null) {
						routePointListener
								.onSegmentTapped(
										highlightedSegmentPnt1.getRoutePoint(),
										highlightedSegmentPnt2.getRoutePoint(),
										(int) event.getX(),
										(int) event.getY(),
										highlightedSegmentPnt1.getParent());
					}
					highlightedSegmentPnt1 = null;
					highlightedSegmentPnt2 = null;
					mapView.invalidate();
					handled = true;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				// with selected route pieces?
				if (highlightedSegmentPnt1 != null
						&& highlightedSegmentPnt2 != null) {
					// Move events are consumed while a segment is highlighted.
					handled = true;
				}
			}
		}
		return handled;

	}

	/**
	 * Tests whether the point specified is on the vector specified by pnt1 and
	 * pnt2, within tolerantWidth. Origin and end points are inset by
	 * markerWidth_2
	 * 
	 * @param x
	 *            Screen x coord
	 * @param y
	 *            Screen y coord
	 * @param pnt1
	 * @param pnt2
	 * @param tolerantWidth
	 * @return true if the tap is in the vector, false otherwise
	 */
	private boolean isInLine(final int x, final int y, final Point pnt1,
			final Point pnt2, final int tolerantWidth,
			final int markerWidth_2) {
		
		// When markerWidth_2 is 0, the box is the plain bounding box of the two points.
		final int markerWidth_x2 = 2 * markerWidth_2;
		final int maxY = Math.max(pnt1.y, pnt2.y) - markerWidth_2;
		final int minY = Math.min(pnt1.y, pnt2.y) + markerWidth_2;
		final int maxX = Math.max(pnt1.x, pnt2.x) - markerWidth_2;
		final int minX = Math.min(pnt1.x, pnt2.x) + markerWidth_2;
		
		final int tolerantWidth_x2 = 2 * tolerantWidth;
		
		final double deltaX = pnt2.x - pnt1.x;
		final double deltaY = pnt2.y - pnt1.y;
		// Lines that are exactly vertical or horizontal would give an infinite or zero slope, so
		// they are tested against a simple strip of ±tolerantWidth.
		if (deltaX == 0 || deltaY == 0) {
			// vertical or horizontal line
			if (deltaX == 0 && deltaY != 0) {
				// check is it between y-s
				if (x >= pnt1.x - tolerantWidth && x <= pnt1.x + tolerantWidth &&
						y >= minY && y <= maxY) {
					return true;
				}
			} else if (deltaX != 0 && deltaY == 0) {
				if (x >= minX && x <= maxX
						&& y >= pnt1.y - tolerantWidth
						&& y <= pnt1.y + tolerantWidth) {
					return true;
				}
			} else {
				// only one point is given... check this... 
				if (Math.abs(x - pnt1.x) <= tolerantWidth && Math.abs(y - pnt1.y) <= tolerantWidth) {
					return true;
				}
			}

		} else {
			// diagonal line; segments too short in both directions are ignored
			if (Math.abs(deltaX) >= tolerantWidth_x2 + markerWidth_x2
					|| Math.abs(deltaY) >= tolerantWidth_x2 + markerWidth_x2) {
				// test every point in the bounding box
				final double m = deltaY / deltaX;
				// Each axis is divided into about 200 steps. With tolerance 15 that is a 0.15 px
				// step, up to about 40,000 checks per segment.
				final double xStep = (2.0 * tolerantWidth) / 200.0;
				final double yStep = (2.0 * tolerantWidth) / 200.0;
				for (double runningX = x - tolerantWidth; runningX <= x
						+ tolerantWidth; runningX += xStep) {
					for (double runningY = y - tolerantWidth; runningY <= y
							+ tolerantWidth; runningY += yStep) {
						if ((Math.abs(deltaX) < tolerantWidth_x2 + markerWidth_x2 || 
								(x >= minX && x <= maxX))
								&& (Math.abs(deltaY) < tolerantWidth_x2 + markerWidth_x2 ||
									(y >= minY && y <= maxY))) {
							final double diffY = runningY - (m * (runningX - pnt1.x) + pnt1.y);
							// A hit is any sampled point within 1 px vertically of the line
							// through pnt1 with slope m.
							if (Math.abs(diffY) <= 1) {
								return true;
							} 
						}
					}
				}
			}
		}
		return false;
	}
	
	public static interface RoutePointListener {
		/**
		 * The user has tapped the specified route point
		 * 
		 * @param point
		 *            the point tapped
		 * @param x
		 *            the x coordinate of the screen touch in pixels
		 * @param y
		 *            the y coordinate of the screen touch in pixels
		 */
		public void onPointTapped(RoutePoint point, int x, int y);

		/**
		 * The user has tapped a segment within the route, between the points
		 * specified
		 * 
		 * @param p1
		 * @param p2
		 * @param x
		 *            the x coordinate of the screen touch in pixels
		 * @param y
		 *            the y coordinate of the screen touch in pixels
		 */
		public void onSegmentTapped(RoutePoint p1, RoutePoint p2, int x, int y, Route parent);
	}

	protected class MarkerGestureListener implements OnItemGestureListener<OverlayItemRoutePoint> {

		private Point mapCoords = new Point();
		
		@Override
		public boolean onItemSingleTapUp(int index, OverlayItemRoutePoint item) {
			boolean handled = false;
			if (!hideMarkers && routePointListener != null) {
				RoutePoint rp = item.getRoutePoint();
				GeoPoint wayPoint = new GeoPoint(rp.getLatitude(),
						rp.getLongitude());
				MapView.Projection projection = mapView.getProjection();
				
				// the map coords of the route point
				projection.toMapPixels(wayPoint, mapCoords);
				
				// In relation to the top-left position of the mapView the x will be
				// roughly the same regardless of what the user did on the map
				int x = mapView.getLeft() + mapCoords.x
						- mapView.getScrollX() + mapView.getWidth() / 2;
				// Y in relation to the centre of the marker. The marker point is
				// a point at the end of the pin. We want to x,y of this point in
				// relation to the mid of the marker
				Drawable d = getMarkerDrawable(item);
				int y = mapView.getTop() + mapCoords.y
						- mapView.getScrollY() + mapView.getHeight() / 2
						- d.getIntrinsicHeight() + 10;
				routePointListener.onPointTapped(rp, x, y);
				handled = true;
			}
			return handled;
		}

		@Override
		public boolean onItemTouchDown(int index, OverlayItemRoutePoint item) {
			// do nothing
			return false;
		}

		@Override
		public boolean onItemLongPress(int index, OverlayItemRoutePoint item) {
			// do nothing
			return false;
		}


	}
	
	public int[] getTripIdsOfInterest() {
		if (trip == null) {
			return new int[0];
		}
		// An id of -1 cannot be observed, so no trip ids are returned for it.
		if (trip.getId() == -1) {
			// can not be observed
			return new int[0];
		}
		return new int[]{trip.getId()};
	}
	
	@Override
	public void onTripUpdated(int tripId, boolean deleted, long updateTime) {
		// The outer test is true when the id differs from the observed trip or a trip was deleted,
		// so the inner branch clears the observed trip once it is deleted. The else branch, for
		// the observed trip, calls update().
		if (tripId != -1 && (trip == null || tripId != trip.getId() || deleted)) {
			// another trip, or a deleted trip
			if (deleted && trip != null && trip.getId() == tripId) {
				Trip lockedTrip = null;
				if (trip != null) {
					trip.writeLock();
					try {
						lockedTrip = trip;
						trip = null;
					} finally {
						if (lockedTrip != null) {
							lockedTrip.writeUnlock();
						}
					}
				} else {
					trip = null;
				}
				update();
			}
		} else {
			// observed trip
			update();
		}
	}
	
	public static class OverlayItemRoutePoint extends OverlayItem {
		
		private Route parent;
		private RoutePoint routePoint;

		public OverlayItemRoutePoint(RoutePoint routePoint, Route parent) {
			super(routePoint.getName(), routePoint.getDescription(), 
					new GeoPoint(routePoint.getLatitude(), routePoint.getLongitude()));
			this.parent = parent;
			this.routePoint = routePoint;
		}
		
		public Route getParent() {
			return this.parent;
		}
		
		public RoutePoint getRoutePoint() {
			return this.routePoint;
		}
		
		public int getRouteId() {
			return parent.getId();
		}
	}
	
}
