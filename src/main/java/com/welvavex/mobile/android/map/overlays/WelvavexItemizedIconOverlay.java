/*
 * Extends osmdroid's itemized icon overlay with an earlier hit test on touch-down and a check,
 * during drawing, of which map tiles are on screen. onTouchEvent brings the touch and each item's
 * position into map pixels and asks hitTest, with the marker from getMarkerDrawable, whether the
 * touch lands on the item. Only a gesture listener of the extended interface is asked. drawSafe
 * feeds the VisibleTiles helper, which calls back onMapTilesChange for subclasses to override.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.map.VisibleTiles;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.safecanvas.ISafeCanvas;

/**
 * The item overlay the map overlays build on. Over osmdroid's it adds:
 * <ul>
 * <li>touch-down on an item: a touch going down on an item is offered to the item gesture listener's
 * {@link OnItemGestureListener#onItemTouchDown} before anything else; if it returns true the touch is
 * consumed (and the moves after it come to this overlay's onTouchEvent first, as ever);</li>
 * <li>{@link #onMapTilesChange}: called while drawing, whenever the tiles on screen change;</li>
 * <li>{@link #getMarkerDrawable}: the marker an item is drawn with.</li>
 * </ul>
 */
public class WelvavexItemizedIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item>
		implements VisibleTiles.Listener {

	/**
	 * Item gesture listener that is also told when a touch goes down on an item.
	 */
	public interface OnItemGestureListener<T> extends ItemizedIconOverlay.OnItemGestureListener<T> {
		/**
		 * @return true to consume the touch
		 */
		public boolean onItemTouchDown(final int index, final T item);
	}

	/**
	 * Keeps the tiles seen at the last draw; this overlay is passed to it as the listener for
	 * changes.
	 */
	private final VisibleTiles visibleTiles = new VisibleTiles();
	/**
	 * Scratch points reused by every touch-down, so no Point is allocated per item.
	 */
	private final Point mTouchMapPoint = new Point();
	private final Point mItemPoint = new Point();

	public WelvavexItemizedIconOverlay(final List<Item> pList, final Drawable pDefaultMarker,
			final ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener,
			final ResourceProxy pResourceProxy) {
		super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
	}

	public WelvavexItemizedIconOverlay(final List<Item> pList,
			final ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener,
			final ResourceProxy pResourceProxy) {
		super(pList, pOnItemGestureListener, pResourceProxy);
	}

	public WelvavexItemizedIconOverlay(final Context pContext, final List<Item> pList,
			final ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener) {
		super(pContext, pList, pOnItemGestureListener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		// Only ACTION_DOWN is checked, and only with the extended listener; every other event goes
		// straight to osmdroid's own handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mOnItemGestureListener instanceof OnItemGestureListener) {
			final OnItemGestureListener<Item> listener = (OnItemGestureListener<Item>) mOnItemGestureListener;
			final MapView.Projection pj = mapView.getProjection();
			// The touch and the item positions are both brought into map-pixel space, so their
			// difference is the touch's offset from the item's anchor point, which hitTest checks
			// against the marker.
			pj.fromMapPixels((int) event.getX(), (int) event.getY(), mTouchMapPoint);
			// Items are tried in index order. An item that is hit but whose listener returns false
			// does not end the search; the first listener that returns true consumes the touch.
			for (int i = 0; i < size(); ++i) {
				final Item item = getItem(i);
				pj.toPixels(item.getPoint(), mItemPoint);
				if (hitTest(item, getMarkerDrawable(item), mTouchMapPoint.x - mItemPoint.x, mTouchMapPoint.y - mItemPoint.y)
						&& listener.onItemTouchDown(i, item)) {
					return true;
				}
			}
		}
		return super.onTouchEvent(event, mapView);
	}

	@Override
	protected void drawSafe(final ISafeCanvas canvas, final MapView mapView, final boolean shadow) {
		// Tiles are checked only on the non-shadow pass, so one frame's pair of draw passes
		// updates them at most once.
		if (!shadow) {
			visibleTiles.update(mapView, this);
		}
		super.drawSafe(canvas, mapView, shadow);
	}

	/**
	 * Called when the tiles on screen change; does nothing here.
	 * @param newTiles the tiles that came on screen
	 * @param tilesRetainedStates for each tile given before, in the order given, whether it is still on screen
	 * @param flushOldTiles true when every tile given before is gone (zoom change); then newTiles holds all tiles on screen
	 */
	@Override
	public void onMapTilesChange(ArrayList<MapTile> newTiles, ArrayList<Boolean> tilesRetainedStates, boolean flushOldTiles) {
	}

	/**
	 * @return the item's own marker, else the overlay's default marker
	 */
	protected Drawable getMarkerDrawable(final Item item) {
		// State 0 asks the item for its marker with no state flags set; a null result falls back
		// to the overlay's default.
		final Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
