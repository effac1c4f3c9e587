/*
 * Draws a ruler between two map markers: a red line joining the first two items and, near the top
 * center of the view, their distance as text on a gray box. startMarker and then endMarker add
 * those items, and draw needs at least two, since onDrawRuler reads items 0 and 1. Touching down
 * on a marker makes MarkerGestureListener store it in activeMarker. While it is set, onTouchEvent
 * moves that marker on each move event and clears it on up.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOverlayRuler extends WelvavexItemizedIconOverlay<OverlayItem> {
	/**
	 * The marker being dragged, or null when no drag is in progress; set on touch down by
	 * MarkerGestureListener and cleared on ACTION_UP.
	 */
	private OverlayItem activeMarker;
	private Paint paint;
	private Paint textPaint;
	private Paint rectPaint;
	/**
	 * Replaced by updateSystemUnits so distances are formatted in the current unit settings.
	 */
	private UnitFormatter formatter = new UnitFormatter();

	public MapOverlayRuler(Context context, Drawable marker) {
		super(new ArrayList<OverlayItem>(), marker, null, new DefaultResourceProxyImpl(context));

		this.mOnItemGestureListener = new MarkerGestureListener();

		setupPaints();
	}

	/**
	 * Keeps the caller's gesture listener instead of installing MarkerGestureListener.
	 */
	public MapOverlayRuler(Context context, List<OverlayItem> aList,
			OnItemGestureListener<OverlayItem> aOnItemGestureListener) {
		super(context, aList, aOnItemGestureListener);
		setupPaints();
	}

	/**
	 * Creates the paints of the ruler line, its label and the label's background
	 */
	private void setupPaints() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(2.7f);
		paint.setColor(Color.RED);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		textPaint.setTextSize(24);
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setShadowLayer(.1f, 1.2f, 1.2f, Color.WHITE);

		rectPaint = new Paint();
		rectPaint.setStyle(Paint.Style.FILL);
		rectPaint.setColor(Color.GRAY);
		rectPaint.setAntiAlias(true);
	}

	/**
	 * Adds the start marker with the given drawable at the given position
	 * @param marker
	 * @param position
	 */
	public void startMarker(Drawable marker, GeoPoint position){
		OverlayItem it = new OverlayItem("start", null, position);
		it.setMarker(marker);
		// TOP_CENTER puts the top middle of the drawable on the geographic position.
		it.setMarkerHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
		mItemList.add(it);
		populate();
	}

	/**
	 * Adds the end marker with the given drawable at the given position
	 * @param marker
	 * @param position
	 */
	public void endMarker(Drawable marker, GeoPoint position){
		OverlayItem it = new OverlayItem("end", null, position);
		it.setMarker(marker);
		it.setMarkerHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
		mItemList.add(it);
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		// save canvas matrix
		if (!shadow) {
			// Reads the canvas translation (matrix entries 2 and 5), then draws with an identity
			// matrix and adds that translation back by hand. Any scale in the matrix is thus
			// dropped, so line width and text size stay in screen pixels. restore brings the
			// original matrix back for super.draw.
			canvas.save();
			float[] mMatrixValues = new float[9];
			Matrix mMatrix = new Matrix();
			canvas.getMatrix(mMatrix);
			mMatrix.getValues(mMatrixValues);

			Matrix cMatrix = new Matrix();
			canvas.setMatrix(cMatrix);       
			onDrawRuler(canvas, mv, mMatrixValues[2], mMatrixValues[5]);        
			canvas.restore(); 
		}

		super.draw(canvas, mv, shadow);
	}

	private void onDrawRuler(Canvas canvas, MapView mv, float transX, float transY) {
		Point startPoint = new Point();
		GeoPoint startLocation = mItemList.get(0).getPoint();
		mv.getProjection().toMapPixels(startLocation, startPoint);
		
		Point endPoint = new Point();
		GeoPoint endLocation = mItemList.get(1).getPoint();
		mv.getProjection().toMapPixels(endLocation, endPoint);

		canvas.drawLine(startPoint.x + transX, startPoint.y + transY, endPoint.x + transX, endPoint.y + transY, paint);
		
		float[] results = new float[1];
		
		// Converts microdegrees to degrees, e.g. latitudeE6 47500000 gives 47.5; results[0]
		// receives the distance in meters.
		Location.distanceBetween(startLocation.getLatitudeE6() / 1E6, 
				startLocation.getLongitudeE6() / 1E6,
				endLocation.getLatitudeE6() / 1E6, 
				endLocation.getLongitudeE6() / 1E6, 
				results);
		
		String distanceString = Application.getPlatformProvider().getContext().getString(R.string.ruler_distance) + " " + formatter.getDisplayDistanceValue(results[0]);
		
		// Anchors the label at the horizontal middle and 20% down the view, e.g. (240, 160) for a
		// 480x800 view. fromMapPixels turns that screen spot into map pixels, so adding transX and
		// transY restores it.
		PointF point = new PointF(mv.getWidth() / 2.0f, (mv.getHeight() * 2) / 10.0f);
		Point p = new Point();
		MapView.Projection projection = mv.getProjection();
		projection.fromMapPixels((int) point.x, (int) point.y, p);
		float centerX = p.x;				
		float centerY = p.y;
		Rect xTextRect = new Rect();
		textPaint.getTextBounds(distanceString, 0, distanceString.length(), xTextRect);
		// Centers the text horizontally on the anchor by subtracting half its measured width.
		float textX = centerX + transX - xTextRect.width() / 2;
		float textY = centerY + transY;

		// draw rect background to the text
		final float rect_padding_x = 10;
		final float rect_padding_y = 10;
		float recLeft = textX - rect_padding_x;
		float recRight = textX + xTextRect.width() + rect_padding_x;
		// textY is the text baseline, so the box reaches one text height plus padding above it.
		// With text 30 high and textY 160, the box runs from 120 to 170.
		float recTop = textY - xTextRect.height() - rect_padding_y;
		float recBottom = recTop + xTextRect.height() + 2 * rect_padding_y;
		// style the background of the PopUp
		canvas.drawRect(recLeft, recTop, recRight, recBottom, rectPaint);

		canvas.drawText(distanceString, textX, textY, textPaint);
	}
	
	public void updateSystemUnits() {
		formatter = new UnitFormatter();
	}

	public boolean allowContextMenu(){
		// No context menu while a marker is being dragged. osmdroid 3.0.10 has no such hook and never calls this.
		return activeMarker == null;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event, MapView mapView) {
		// With no marker being dragged, super hit-tests the items and may call onItemTouchDown.
		if (activeMarker == null){
			return super.onTouchEvent(event, mapView);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP){
			activeMarker = null;
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE){
			// Lifts the marker above the finger by 1.5 times the drawable's width, e.g. 60 pixels
			// for a 40-pixel-wide marker. setCoordsE6 then changes the item's own GeoPoint in
			// place.
			int height = (int) (activeMarker.getDrawable().getIntrinsicWidth() * 1.5);
			GeoPoint touchPoint = (GeoPoint) mapView.getProjection().fromPixels( 
					(int)event.getX(), 
					(int)event.getY() - height);
			activeMarker.getPoint().setCoordsE6(touchPoint.getLatitudeE6(), touchPoint.getLongitudeE6());
			mapView.invalidate();
			return true;
		}
		
	    return super.onTouchEvent(event, mapView);
	}
	
	class MarkerGestureListener implements OnItemGestureListener<OverlayItem> {

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			return false;
		}

		@Override
		public boolean onItemTouchDown(int index, OverlayItem item) {
			// Returning true claims the touch-down, so the following move events drag this marker.
			activeMarker = item;
			return true;
		}

		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}
	}
}
