/*
 * Lets the user place a marker by dragging on the map, with the result reported through
 * DraggablePOIListenner.onActionUp. ACTION_DOWN records the start position. The first move past 10
 * px creates the marker, and every later such move places it under the finger. A release after
 * such a drag fixes the marker and reports its point. Any other release reports the geographic
 * centre of the map instead. Every touch event is consumed.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOverlayDraggablePOI extends ItemizedIconOverlay<OverlayItem> {

  public static interface DraggablePOIListenner {
    public void onActionUp(GeoPoint geopoint);
  }

  private DraggablePOIListenner mDraggableListenner;

  /**
   * Returns null until a drag has created the marker.
   */
  public OverlayItem getPOI() {
    return mPOI;
  }

  private OverlayItem mPOI;
  /**
   * Pixels the finger must move on either axis from the ACTION_DOWN position before the gesture
   * counts as a drag.
   */
  private static final float DRAG_THRESHOLD = 10f;
  /**
   * Set only on ACTION_DOWN, so the threshold measures total travel since the touch began, not
   * travel since the last move.
   */
  private PointF lastTouchCoords;

  public MapOverlayDraggablePOI(Context context, DraggablePOIListenner draggableListenner, Drawable poiDrawable) {
    super(new ArrayList<OverlayItem>(), poiDrawable, null,
        new DefaultResourceProxyImpl(context));
    mDraggableListenner = draggableListenner;
    lastTouchCoords = new PointF();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event, MapView mapView) {

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      lastTouchCoords.set(event.getX(), event.getY());
      break;
    case MotionEvent.ACTION_MOVE:
      if (Math.abs(event.getX() - lastTouchCoords.x) > DRAG_THRESHOLD
          || Math.abs(event.getY() - lastTouchCoords.y) > DRAG_THRESHOLD) {

        // The marker is created on the first drag, added to mItemList and populate() is run so the
        // overlay draws it.
        if (mPOI == null) {
          PointF point = new PointF(mapView.getWidth(), mapView.getHeight());
          MapView.Projection projection = mapView.getProjection();
          GeoPoint position = (GeoPoint) projection.fromPixels(point.x, point.y);
          mPOI = new OverlayItem("draggablePOI", null, position);
          mPOI.setMarker(mDefaultMarker);
          mPOI.setMarkerHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
          mItemList.add(mPOI);
          populate();
        }

        // The marker hangs from its top-centre hotspot, so sampling one marker height above the
        // finger leaves its bottom edge at the finger.
        int height = mPOI.getDrawable().getIntrinsicHeight();
        GeoPoint touchPoint = (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(),
            (int) event.getY() - height);
        // The existing GeoPoint is updated in place, so the item keeps its identity.
        mPOI.getPoint().setCoordsE6(touchPoint.getLatitudeE6(), touchPoint.getLongitudeE6());
        mapView.invalidate();
      }
      break;
    case MotionEvent.ACTION_UP:
      if (mPOI != null && (Math.abs(event.getX() - lastTouchCoords.x) > DRAG_THRESHOLD
          || Math.abs(event.getY() - lastTouchCoords.y) > DRAG_THRESHOLD)) {
        // A prior move past the threshold created the marker; a release with no marker yet is
        // handled like a tap.
        int height = mPOI.getDrawable().getIntrinsicHeight();
        // On release the sample point is half the marker height above the finger, while during
        // moves it is the full height.
        GeoPoint touchPoint = (GeoPoint) mapView.getProjection().fromPixels((int) event.getX(),
            (int) event.getY() - height / 2);
        mPOI.getPoint().setCoordsE6(touchPoint.getLatitudeE6(), touchPoint.getLongitudeE6());
        mDraggableListenner.onActionUp(mPOI.getPoint());
      } else {
        // A tap, or any release without a drag past the threshold, reports the map centre, found
        // through the same half-world offset used by the other overlays.
        MapView.Projection p = mapView.getProjection();
        int zoomLevel = mapView.getZoomLevel();
        int mWorldSize_2 = TileSystem.MapSize(zoomLevel) / 2;
        Rect viewPort = new Rect();
        viewPort.set(p.getScreenRect());
        viewPort.offset(mWorldSize_2, mWorldSize_2);
        GeoPoint centerGeoPoint = TileSystem.PixelXYToLatLong(viewPort.centerX(),
            viewPort.centerY(), mapView.getZoomLevel(), null);
        mapView.invalidate();
        mDraggableListenner.onActionUp(centerGeoPoint);
      }
      break;
    }
    // Returning true consumes every touch event, so overlays below this one and the map's own
    // handling do not receive it.
    return true;
  }
}
