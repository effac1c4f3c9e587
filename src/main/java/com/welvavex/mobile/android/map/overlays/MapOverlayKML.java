/*
 * Draws the polygons of a KmlPlace, given by setKML and removed by clear. For each polygon the
 * inner rings are handled first and the outer ring last. Each ring is thinned by
 * SimplePointReducer, projected, and built into a closed Path that skips points within 1 px of the
 * last point added. In fill mode the inner rings are clipped out as holes before the outer ring is
 * filled. In stroke mode every ring is stroked. The canvas is saved and restored around each
 * polygon, so hole clips never reach the next polygon.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.utilities.SimplePointReducer;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.KmlPolygon;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayKML extends Overlay{
	private KmlPlace kmlPlace;
	private Paint paint1;
	/**
	 * Path, bounds and temp points are reused by every ring and every draw to avoid allocating per
	 * frame.
	 */
	private final Rect mLineBounds = new Rect();
	private final Path mPath = new Path();

	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();
	
	public MapOverlayKML(Context ctx, ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		paint1 = new Paint();
		paint1.setAntiAlias(true);
		paint1.setColor(ctx.getResources().getColor(R.color.MapCacheTileRectColor));
		// setColor also sets alpha, so the alpha has to be applied after it.
		paint1.setAlpha(128);
		paint1.setStyle(Paint.Style.STROKE);
		paint1.setStrokeWidth(4);
		clear();
	}
	public MapOverlayKML(Context ctx) {
		this(ctx, null);
	}
	
	public void setKML(KmlPlace kmlPlace){
		this.kmlPlace = kmlPlace;
	}
	
	public void setFill(boolean fill){
		// The style also decides how inner rings are handled: with FILL they become holes, with
		// STROKE they are outlined.
		paint1.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}
	
	public void clear(){
		this.kmlPlace = null;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass or after clear().
		if(!shadow && kmlPlace != null){
			ArrayList<KmlPolygon> polygons = kmlPlace.getPolygons();
			for(KmlPolygon kmlPolygon : polygons){
				drawPolygon(canvas, mapView, kmlPolygon);
			}
		}
	}

	private void drawPolygon(Canvas canvas, MapView mapView, KmlPolygon kmlPolygon) {
		ArrayList<ArrayList<GeodeticCoordinate>> innerBoundaries = kmlPolygon.getInnerBoundaries();
		// The save count lets restoreToCount drop the DIFFERENCE clips that the inner rings add.
		int saveCount = canvas.save();
		for(ArrayList<GeodeticCoordinate> innerBoundary : innerBoundaries){
			drawBoundary(canvas,mapView,innerBoundary,true);
		}
		drawBoundary(canvas,mapView, kmlPolygon.getOuterBoundary(), false);
		canvas.restoreToCount(saveCount);
	}

	
	private void drawBoundary(Canvas canvas, MapView mapView, ArrayList<GeodeticCoordinate> coordinates, boolean isInner) {
		// A ring needs at least two coordinates to make a path.
		if (coordinates.size() < 2)
			return;
		final MapView.Projection pj = mapView.getProjection();
		ArrayList<Point> mPoints = new ArrayList<Point>();
		GeodeticCoordinate geodeticCoordinate;
		Point pt;
		for(int i=0; i<coordinates.size(); i++){
			geodeticCoordinate = coordinates.get(i);
			
			// Only interior points, which have both neighbours, are offered to the reducer for the
			// current zoom.
			if((i > 0) && (i < coordinates.size()-1)){
				// we don't want first and last coordinates being skipped, so that polygon closes properly
				if(!SimplePointReducer.showAtZoomLevel(geodeticCoordinate, coordinates.get(i-1), coordinates.get(i+1), mapView.getZoomLevel())){
					continue;
				}
			}
			
			// x carries latitude and y longitude, both times 1E6, as toMapPixelsProjected takes
			// them; the call then overwrites the same Point with projected values.
			pt = new Point((int)(geodeticCoordinate.getLatitude()*1E6), (int)(geodeticCoordinate.getLongitude()*1E6));
			pj.toMapPixelsProjected(pt.x, pt.y, pt);
			mPoints.add(pt);
		}
		
       int size = mPoints.size();
       Point projectedPoint0 = null;
       Point projectedPoint1;
       Point screenPoint0 = null; // points on screen
       Point screenPoint1;

    	Rect clipBounds = pj.fromPixelsToProjected(pj.getScreenRect());
        mPath.rewind();
        // The path is built from the last point back to the first.
        projectedPoint0 = mPoints.get(size - 1);
        // mLineBounds tracks the projected extent of the current segment.
        mLineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);

        // draw path
        for (int i = size - 2; i >= 0; i--) {
            // compute next points
            projectedPoint1 = mPoints.get(i);
            mLineBounds.union(projectedPoint1.x, projectedPoint1.y);
            if (!Rect.intersects(clipBounds, mLineBounds)) {
            }

            // the starting point is calculated on the first segment
            if (screenPoint0 == null) {
                // screenPoint0 is mTempPoint1 and screenPoint1 is mTempPoint2; keeping two buffers
                // lets the comparison below see both points.
                screenPoint0 = pj.toMapPixelsTranslated(projectedPoint0, mTempPoint1);
                mPath.moveTo(screenPoint0.x, screenPoint0.y);
            }

            screenPoint1 = pj.toMapPixelsTranslated(projectedPoint1, mTempPoint2);

            // skip this point, too close to previous point
            if (Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y) <= 1) {
                // A point whose x and y distances sum to 1 px or less is skipped, for example
                // (10,10) to (11,10). The next point is then compared with the last point that was
                // kept.
                continue;
            }

            mPath.lineTo(screenPoint1.x, screenPoint1.y);

            // update starting point to next position
            projectedPoint0 = projectedPoint1;
            // Fields are copied rather than the reference, so screenPoint0 stays in mTempPoint1
            // and is not overwritten by the next conversion.
            screenPoint0.x = screenPoint1.x;
            screenPoint0.y = screenPoint1.y;
            mLineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);
        }
        // Closing joins the last kept point back to the starting point.
        mPath.close();
        // With fill, inner boundaries cut holes by clipping them out; this clip stays on the
        // canvas until the polygon's outer boundary has been drawn.
        if(isInner && paint1.getStyle().equals(Paint.Style.FILL)){
        	// DIFFERENCE removes the ring's area from the clip, so the outer ring's fill leaves a
        	// hole there.
        	canvas.clipPath(mPath, Region.Op.DIFFERENCE);
        } else {
        	canvas.drawPath(mPath, paint1);
        }
        // The path is reset so the next ring starts empty.
        mPath.reset();
}
	
}
