/*
 * Draws an editable four-cornered outline over an osmdroid map and reports its ground corners to a
 * listener. In edit mode the corners are kept in screen pixels, so the outline stays put on screen
 * while the map moves beneath it. Five handle items, one on each edge midpoint and one on the
 * third corner, are re-placed on the ground at each draw and drive resize and rotate drags, while
 * a drag inside the outline moves it. Setup waits for the first draw, when the view has a size,
 * and a bounding box set earlier is applied then. Test mode and review mode instead draw four
 * saved ground corners, which follow the map and take no edits, and test mode also hides the
 * handles.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.safecanvas.ISafeCanvas;

public class MapOverlayClipRect extends WelvavexItemizedIconOverlay<MapOverlayItemClipRectActivePoint>
{
    /**
     * False until the first draw; until then setBoundingBox only stores its bounds.
     */
    private boolean initialized = false;
    private MapView mapView;
    /**
     * Corners in screen pixels, in drawing order: point1 starts top left, point2 top right, point3
     * bottom right and point4 bottom left; rotation keeps this order but not these places.
     */
    private PointF point1, point2, point3, point4;
    /**
     * Scratch vector reused by resize drags to hold the direction of the side next to the dragged
     * edge.
     */
    private PointF vec;

    /**
     * activePnt1 to activePnt4 sit on the midpoints of edges point1-point2, point2-point3,
     * point3-point4 and point4-point1; activeConerPnt sits on point3.
     */
    private MapOverlayItemClipRectActivePoint activePnt1, activePnt2, activePnt3, activePnt4,
            activeConerPnt;

    /**
     * iniVecToPnt3 is the center-to-point3 vector at setup, the zero reference for the corner
     * handle's angle; centerPoint is recomputed as the midpoint of the point1-point3 diagonal
     * before each use.
     */
    private PointF iniVecToPnt3, centerPoint;

    /**
     * A touch-down on a handle sets at most one drag flag, and ACTION_UP clears all of them;
     * review mode is fixed at construction.
     */
    private boolean rotationEnabled = false, moveEnabled = false, resize_top_enable = false,
            resize_bottom_enable = false, resize_left_enable = false, resize_right_enable = false,
            reviewModeEnabled = false;
    /**
     * Screen position of the previous touch event; each move step uses the difference from it and
     * then overwrites it.
     */
    private float lastEventX, lastEventY;
    private boolean testEnabled = false;
    /**
     * Ground corners drawn in test and review mode; set by setBoundingRect or by entering test
     * mode, and cleared on leaving test mode.
     */
    private GeoPoint pntOnGround1, pntOnGround2, pntOnGround3, pntOnGround4;
    /**
     * Bounds given before the first draw; they are applied and cleared there.
     */
    private BoundingBoxE6 pendingBounds;

    /**
     * This will trigger every time the map is zoomed in or out.
     */
    private MapListener mapListener = new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent event) {
            return true;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            // After a zoom the screen-fixed outline covers different ground, so the listener gets
            // fresh corners.
            updateListener();
            return true;
        }
    };

    public MapOverlayClipRect(Context ctx, boolean enableReviewMode) {
        this(ctx, null, enableReviewMode);
    }

    /**
     * Installs its own gesture listener for handle presses and builds the paints, with paint2 as
     * the 4-pixel outline stroke. Handle drawables are loaded only outside review mode, which
     * creates no handles. pResourceProxy may be null, as the shorter constructor passes it.
     */
    public MapOverlayClipRect(Context ctx, ResourceProxy pResourceProxy, boolean enableReviewMode) {
        super(new ArrayList<MapOverlayItemClipRectActivePoint>(), null, pResourceProxy);
        mOnItemGestureListener = new ActivePointGestureListener();
        reviewModeEnabled = enableReviewMode;
        paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setColor(Color.WHITE);
        paint1.setAlpha(128);

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(ctx.getResources().getColor(R.color.MapCacheTileRectColor));
        paint2.setStrokeWidth(4);
        path = new Path();

        if (!enableReviewMode) {
            scaleDrawableOffTop = ctx.getResources().getDrawable(R.drawable.control_scale_off_top);
            scaleDrawableOffBot = ctx.getResources().getDrawable(R.drawable.control_scale_off_bot);
            scaleDrawableOffLeft = ctx.getResources().getDrawable(R.drawable.control_scale_off_left);
            scaleDrawableOffRight = ctx.getResources().getDrawable(R.drawable.control_scale_off_right);

            scaleDrawableVtclOnTop = ctx.getResources().getDrawable(R.drawable.control_scale_vertical_on_top);
            scaleDrawableVtclOnBot = ctx.getResources().getDrawable(R.drawable.control_scale_vertical_on_bot);
            scaleDrawableHzntlOnLeft = ctx.getResources().getDrawable(R.drawable.control_scale_horizontal_on_left);
            scaleDrawableHzntlOnRight = ctx.getResources().getDrawable(R.drawable.control_scale_horizontal_on_right);

            rotateDrawableOff = ctx.getResources().getDrawable(R.drawable.control_rotate_off);
            rotateDrawableOn = ctx.getResources().getDrawable(R.drawable.control_rotate_on);
        }
    }

    /**
     * Expects at least four points and keeps the first four as the outline drawn in test and
     * review mode; the array itself is not kept.
     */
    public void setBoundingRect(GeoPoint[] pnts) {
        pntOnGround1 = pnts[0];
        pntOnGround2 = pnts[1];
        pntOnGround3 = pnts[2];
        pntOnGround4 = pnts[3];
    }

    /**
     * Called once, from the first draw, when the view has a size. In edit mode the outline starts
     * inset by one fifth of the view on each side. On a 1000 by 500 view, for example, the corners
     * are (200,100), (800,100), (800,400) and (200,400), and the center is (500,250).
     */
    private void initClipRect(MapView mapView1) {
        mapView = mapView1;

        mapView1.setMapListener(mapListener);

        if (!reviewModeEnabled) {
            vec = new PointF();
            point1 = new PointF(mapView1.getWidth() / 5.0f, mapView1.getHeight() / 5.0f);
            point2 = new PointF(mapView1.getWidth() * 4 / 5.0f, mapView1.getHeight() / 5.0f);
            point3 = new PointF(mapView1.getWidth() * 4 / 5.0f, mapView1.getHeight() * 4 / 5.0f);
            point4 = new PointF(mapView1.getWidth() / 5.0f, mapView1.getHeight() * 4 / 5.0f);
            centerPoint = getMidPointBetween(point1, point3, null);

            MapView.Projection pj = mapView1.getProjection();

            // Each handle is the screen midpoint of its edge turned into a ground point, because
            // items are placed by geo position.
            GeoPoint pntOnGround = (GeoPoint) pj.fromPixels((point1.x + point2.x) / 2.0f, (point1.y + point2.y) / 2.0f);
            activePnt1 = new MapOverlayItemClipRectActivePoint(null, pntOnGround);
            activePnt1.setMarker(scaleDrawableOffTop);
            activePnt1.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt1);

            pntOnGround = (GeoPoint) pj.fromPixels((point2.x + point3.x) / 2.0f, (point2.y + point3.y) / 2.0f);
            activePnt2 = new MapOverlayItemClipRectActivePoint(null, pntOnGround);
            activePnt2.setMarker(scaleDrawableOffRight);
            activePnt2.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt2);

            pntOnGround = (GeoPoint) pj.fromPixels((point3.x + point4.x) / 2.0f, (point3.y + point4.y) / 2.0f);
            activePnt3 = new MapOverlayItemClipRectActivePoint(null, pntOnGround);
            activePnt3.setMarker(scaleDrawableOffBot);
            activePnt3.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt3);

            pntOnGround = (GeoPoint) pj.fromPixels((point4.x + point1.x) / 2.0f, (point4.y + point1.y) / 2.0f);
            activePnt4 = new MapOverlayItemClipRectActivePoint(null, pntOnGround);
            activePnt4.setMarker(scaleDrawableOffLeft);
            activePnt4.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt4);

            pntOnGround = (GeoPoint) pj.fromPixels(point3.x, point3.y);
            activeConerPnt = new MapOverlayItemClipRectActivePoint(null, pntOnGround);
            activeConerPnt.setMarker(rotateDrawableOff);
            activeConerPnt.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            // The corner handle is added last; rotateRectTo skips the last item, because this
            // handle's angle is set from the corner's direction instead.
            mItemList.add(activeConerPnt);

            // Center-to-corner vector at setup, (300,150) in the example above; later angles of
            // the corner handle are measured from it.
            iniVecToPnt3 = new PointF(point3.x - centerPoint.x, point3.y - centerPoint.y);
            // Lets the base overlay pick up the five new items.
            populate();
        }
    }

    /**
     * Re-projects the screen-fixed corners onto the ground on each draw, so the handles stay on
     * the outline after the map pans or zooms.
     */
    private void maintainActivePntPositions(MapView mapView) {
        // assume not shifting center point

        MapView.Projection pj = mapView.getProjection();

        GeoPoint pntOnGround = (GeoPoint) pj.fromPixels((point1.x + point2.x) / 2.0f, (point1.y + point2.y) / 2.0f);
        activePnt1.moveTo(pntOnGround);

        pntOnGround = (GeoPoint) pj.fromPixels((point2.x + point3.x) / 2.0f, (point2.y + point3.y) / 2.0f);
        activePnt2.moveTo(pntOnGround);

        pntOnGround = (GeoPoint) pj.fromPixels((point3.x + point4.x) / 2.0f, (point3.y + point4.y) / 2.0f);
        activePnt3.moveTo(pntOnGround);

        pntOnGround = (GeoPoint) pj.fromPixels((point4.x + point1.x) / 2.0f, (point4.y + point1.y) / 2.0f);
        activePnt4.moveTo(pntOnGround);

        pntOnGround = (GeoPoint) pj.fromPixels(point3.x, point3.y);
        activeConerPnt.moveTo(pntOnGround);
    }

    private float[] mMatrixValues = new float[9];
    private Matrix mMatrix = new Matrix();
    private Matrix cMatrix;
    private Paint paint1, paint2;
    private Path path;
    private Drawable scaleDrawableOffTop, scaleDrawableOffBot, scaleDrawableOffLeft, scaleDrawableOffRight,
            scaleDrawableVtclOnTop, scaleDrawableVtclOnBot, scaleDrawableHzntlOnLeft, scaleDrawableHzntlOnRight,
            rotateDrawableOff, rotateDrawableOn;

    /**
     * Skips the shadow pass. The outline is drawn with an identity matrix and only the canvas
     * translation added back, so any scale in the canvas matrix does not reach the path or its
     * stroke. The handles are drawn afterwards by the base class, with the canvas state restored.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            canvas.save();
            {
                canvas.getMatrix(mMatrix);
                mMatrix.getValues(mMatrixValues);
                cMatrix = new Matrix();
                canvas.setMatrix(cMatrix);

                drawRect(canvas, mapView, mMatrixValues[Matrix.MTRANS_X], mMatrixValues[Matrix.MTRANS_Y]);
            }
            canvas.restore();
        }
        super.draw(canvas, mapView, shadow);
    }

    /**
     * Handles are drawn turned by their angle (radians), so they turn with the rectangle.
     */
    @Override
    protected void onDrawItem(Canvas canvas, MapOverlayItemClipRectActivePoint item, Point curScreenCoords) {
        // The item angle is in radians: a quarter turn of π/2 becomes 90 degrees, turned about the
        // item's own screen point.
        float degrees = item.getAngle() * 180 / (float) StrictMath.PI;
        canvas.save();
        if (canvas instanceof ISafeCanvas) {
            ((ISafeCanvas) canvas).rotate(degrees, curScreenCoords.x, curScreenCoords.y);
        } else {
            canvas.rotate(degrees, curScreenCoords.x, curScreenCoords.y);
        }
        super.onDrawItem(canvas, item, curScreenCoords);
        canvas.restore();
    }

    /**
     * The inverse of Projection.fromMapPixels: map pixels are centred on the world, screen pixels
     * on the view's top left.
     */
    private Point mapPixelsToScreenPixels(int x, int y) {
        // Example: on an 800 by 600 view scrolled to (100,-50), map pixel (0,0) lands at screen
        // (300,350).
        return new Point(x + mapView.getWidth() / 2 - mapView.getScrollX(), y + mapView.getHeight() / 2 - mapView.getScrollY());
    }

    /**
     * Reused output points for the projection calls made while drawing.
     */
    private Point p1 = new Point(), p2 = new Point(), p3 = new Point(), p4 = new Point(), p5 = new Point();

    /**
     * x and y are the translation read from the canvas matrix in draw.
     */
    private void drawRect(Canvas canvas, MapView mapView1, float x, float y) {
        if (!initialized) {
            // The flag is set before initClipRect so that the setBoundingBox call below applies
            // the bounds at once instead of storing them as pending again.
            initialized = true;
            initClipRect(mapView1);
            if (pendingBounds != null) {
                // The zoom comes before setBoundingBox because the latter reads the current
                // projection and skips outlines whose screen diagonal is 40 pixels or less.
                mapView1.zoomToBoundingBox(pendingBounds);
                setBoundingBox(pendingBounds);
                pendingBounds = null;
            }
            // Reports the starting outline; in review mode getCornerPoints gives null, so the
            // listener receives null.
            updateListener();
        }
        else {
            if (!reviewModeEnabled && !testEnabled) {
                // Handles exist only in edit mode, so only edit mode moves them.
                maintainActivePntPositions(mapView1);
            }
        }

        MapView.Projection pj = mapView1.getProjection();

        if (!testEnabled && !reviewModeEnabled) {
            // In edit mode the screen corners go through fromMapPixels and the canvas translation,
            // so the outline follows the screen corners rather than ground positions; the int
            // casts snap corners to whole pixels.
            pj.fromMapPixels((int) point1.x, (int) point1.y, p1);
            pj.fromMapPixels((int) point2.x, (int) point2.y, p2);
            pj.fromMapPixels((int) point3.x, (int) point3.y, p3);
            pj.fromMapPixels((int) point4.x, (int) point4.y, p4);

            path.moveTo(p1.x + x, p1.y + y);
            path.lineTo(p2.x + x, p2.y + y);
            path.lineTo(p3.x + x, p3.y + y);
            path.lineTo(p4.x + x, p4.y + y);
            path.lineTo(p1.x + x, p1.y + y);

            path.close();

            canvas.drawPath(path, paint2);
            // The shared path is reset after drawing so the next frame starts from an empty path.
            path.reset();
        }
        else if (pntOnGround1 != null && pntOnGround2 != null && pntOnGround3 != null && pntOnGround4 != null) {
            // Test and review mode project the saved ground corners, so the outline moves with the
            // map; if any of the four is null, nothing is drawn.
            pj.toMapPixels(pntOnGround1, p1);
            pj.toMapPixels(pntOnGround2, p2);
            pj.toMapPixels(pntOnGround3, p3);
            pj.toMapPixels(pntOnGround4, p4);

            path.moveTo(p1.x + x, p1.y + y);
            path.lineTo(p2.x + x, p2.y + y);
            path.lineTo(p3.x + x, p3.y + y);
            path.lineTo(p4.x + x, p4.y + y);
            path.lineTo(p1.x + x, p1.y + y);

            path.close();

            canvas.drawPath(path, paint2);
            path.reset();
        }
    }

    /**
     * Handle presses go to the base class first, and the position of that touch is stored so the
     * following moves start from it. After that, a move applies the one active drag, an up ends
     * every drag, and a down inside the outline starts a move. Returns true only when this overlay
     * consumed the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (super.onTouchEvent(event, mapView)) {// If a draggable marker is touched return true

            lastEventX = event.getX();
            lastEventY = event.getY();
            return true;
        }

        // Only one drag flag is expected to be set; they are checked in this order, and the first
        // one found handles the step.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (moveEnabled) {
                float moveX = event.getX() - lastEventX;
                float moveY = event.getY() - lastEventY;
                lastEventX = event.getX();
                lastEventY = event.getY();
                // Deltas are measured from the last event, so each step moves the outline by the
                // finger's change since the previous move.
                moveRect(moveX, moveY);
                return true;
            }

            if (rotationEnabled) {
                // The center is refreshed first because a resize may have moved the diagonal since
                // the last rotation step.
                getMidPointBetween(point1, point3, centerPoint);
                float angle = calculateAngleToRotate(lastEventX, lastEventY, event.getX(), event.getY(), centerPoint);
                rotateRectTo(angle, centerPoint);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            }

            if (resize_top_enable) {
                float moveX = event.getX() - lastEventX;
                float moveY = event.getY() - lastEventY;
                // Top and bottom edges move along the left side, from point4 to point1. Both ends
                // of the edge shift by the same vector, so a rectangle stays a rectangle while it
                // is resized.
                vec.set(point1.x - point4.x, point1.y - point4.y);
                shiftPoints(point1, point2, vec, moveX, moveY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            }

            if (resize_bottom_enable) {
                float moveX = event.getX() - lastEventX;
                float moveY = event.getY() - lastEventY;
                vec.set(point1.x - point4.x, point1.y - point4.y);
                shiftPoints(point3, point4, vec, moveX, moveY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            }

            if (resize_left_enable) {
                float moveX = event.getX() - lastEventX;
                float moveY = event.getY() - lastEventY;
                // Left and right edges move along the top side, from point2 to point1.
                vec.set(point1.x - point2.x, point1.y - point2.y);
                shiftPoints(point1, point4, vec, moveX, moveY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            }

            if (resize_right_enable) {
                float moveX = event.getX() - lastEventX;
                float moveY = event.getY() - lastEventY;
                vec.set(point1.x - point2.x, point1.y - point2.y);
                shiftPoints(point2, point3, vec, moveX, moveY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            }

        }

        // Every flag is cleared and its handle gets its idle drawable back; the listener is told
        // even when no drag was active.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean handled = false;
            if (moveEnabled) {
                moveEnabled = false;
                handled = true;
            }
            if (rotationEnabled) {
                rotationEnabled = false;
                activeConerPnt.setMarker(rotateDrawableOff);
                activeConerPnt.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                handled = true;
            }
            if (resize_top_enable) {
                resize_top_enable = false;
                activePnt1.setMarker(scaleDrawableOffTop);
                activePnt1.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                handled = true;
            }
            if (resize_bottom_enable) {
                resize_bottom_enable = false;
                activePnt3.setMarker(scaleDrawableOffBot);
                activePnt3.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                handled = true;
            }
            if (resize_left_enable) {
                resize_left_enable = false;
                activePnt4.setMarker(scaleDrawableOffLeft);
                activePnt4.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                handled = true;
            }
            if (resize_right_enable) {
                resize_right_enable = false;
                activePnt2.setMarker(scaleDrawableOffRight);
                activePnt2.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                handled = true;
            }
            updateListener();

            return handled;
        }
        else if (reviewModeEnabled) {
            return false;
        }
        else {
            // A down inside the outline starts a move, with the corners given to the polygon test
            // in drawing order. In test mode, or when the down is outside the outline, the event
            // goes on to the map.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastEventX = event.getX();
                lastEventY = event.getY();
                // check if the touch point is within the rect area, if it is, set moveEnabled
                if (!testEnabled && isCoordinateInBounds(event.getX(), event.getY(), new float[] { point1.x,
                        point2.x, point3.x, point4.x }, new float[] { point1.y, point2.y, point3.y, point4.y })) {
                    moveEnabled = true;
                    return true;
                }
                else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Listener that gets notified whenever the clip rect is updated.
     */
    public interface ClipRectUpdateListener {
        /**
         * Receives the four ground corners in drawing order, or null in review mode.
         */
        public void clipRectUpdated(GeoPoint[] rect);
    }

    /**
     * Notify listener that the clip rect has been updated
     */
    private void updateListener() {
        if (clipRectUpdateListener != null) {
            clipRectUpdateListener.clipRectUpdated(getCornerPoints());
        }
    }

    private ClipRectUpdateListener clipRectUpdateListener;

    /**
     * Shifts every corner by the same screen delta; the handles follow on the next draw through
     * maintainActivePntPositions.
     */
    private void moveRect(float moveX, float moveY) {
        point1.set(point1.x + moveX, point1.y + moveY);
        point2.set(point2.x + moveX, point2.y + moveY);
        point3.set(point3.x + moveX, point3.y + moveY);
        point4.set(point4.x + moveX, point4.y + moveY);
        // assume not shifting center point
        mapView.invalidate();
    }

    /**
     * The angle comes from atan2 with its arguments swapped, which counts turns the opposite way
     * from Matrix.setRotate, so it is negated. For example, dragging from straight below the
     * center to straight right gives +π/2, and turning by -90 degrees carries (0,1) relative to
     * the center to (1,0), which is under the finger.
     */
    private void rotateRectTo(float angleToRotate, PointF pivot) {
        Matrix matrix = new Matrix();
        rotatePointTo(point1, -angleToRotate, pivot, matrix);
        rotatePointTo(point2, -angleToRotate, pivot, matrix);
        rotatePointTo(point3, -angleToRotate, pivot, matrix);
        rotatePointTo(point4, -angleToRotate, pivot, matrix);
        // Every item except the last one, the corner handle, accumulates the turn; a value
        // reaching ±2π is brought back by one full turn.
        for (int i = 0; i < mItemList.size() - 1; ++i) {
            MapOverlayItemClipRectActivePoint item = mItemList.get(i);
            float angle = item.getAngle() - angleToRotate;
            if (angle <= -StrictMath.PI * 2) {
                angle += StrictMath.PI * 2;
            }
            else if (angle >= StrictMath.PI * 2) {
                angle -= StrictMath.PI * 2;
            }
            mItemList.get(i).setAngle(angle);
        }
        ensureActiveRotateDrawableAngle();
        mapView.invalidate();
    }

    /**
     * Sets the corner handle's angle from how far the center-to-point3 direction has turned since
     * setup. Resizes call it too, because they change that direction.
     */
    private void ensureActiveRotateDrawableAngle() {
        getMidPointBetween(point1, point3, centerPoint);
        float angle = calculateAngleBetween2Vecs(iniVecToPnt3.x, iniVecToPnt3.y, point3.x - centerPoint.x, point3.y
                - centerPoint.y);
        activeConerPnt.setAngle(-angle);
    }

    /**
     * Both vectors start at the center, so the result is the turn about the center between two
     * touch positions.
     */
    private float calculateAngleToRotate(float startX, float startY, float endX, float endY, PointF center) {
        PointF vecToStartPnt = new PointF(startX - center.x, startY - center.y);
        PointF vecToEndPnt = new PointF(endX - center.x, endY - center.y);
        return calculateAngleBetween2Vecs(vecToStartPnt.x, vecToStartPnt.y, vecToEndPnt.x, vecToEndPnt.y);
    }

    /**
     * atan2 takes x before y here, so angles are measured from the positive y axis. Each atan2
     * lies in [-π, π], so the difference lies within [-2π, 2π], and only the exact ends are
     * wrapped, to 0. Example: from (0,1) to (1,0) gives π/2 - 0 = π/2.
     */
    private float calculateAngleBetween2Vecs(float vec1_x, float vec1_y, float vec2_x, float vec2_y) {
        float angle = (float) ((StrictMath.atan2(vec2_x, vec2_y) - StrictMath.atan2(vec1_x, vec1_y)));
        if (angle <= -StrictMath.PI * 2) {
            angle += StrictMath.PI * 2;
        }
        else if (angle >= StrictMath.PI * 2) {
            angle -= StrictMath.PI * 2;
        }
        return angle;
    }

    /**
     * Radians are converted to degrees for Matrix.setRotate. A caller can pass one Matrix for many
     * points, since setRotate overwrites it each time.
     */
    private void rotatePointTo(PointF point, float angleToRotate, PointF center, Matrix matrix) {
        if (null == matrix) {
            matrix = new Matrix();
        }
        float angle = angleToRotate * 180 / (float) StrictMath.PI;
        matrix.setRotate(angle, center.x, center.y);

        float[] p = { point.x, point.y };
        matrix.mapPoints(p);
        point.set(p[0], p[1]);
    }

    /**
     * Moves both ends of an edge by the same vector, parallel to vec. For an axis-aligned vec only
     * the matching drag component is used. Otherwise the drag component on vec's larger axis sets
     * the step and the other component follows vec's slope: for vec (4,2) and a drag of (10,3),
     * both points move by (10,5). A zero vec moves nothing, though the corner angle update and the
     * redraw still run.
     */
    private void shiftPoints(PointF point1, PointF point2, PointF vec, float xMove, float yMove) {
        float xDelta_pnt1 = 0, yDelta_pnt1 = 0;
        if (vec.x == 0 && vec.y != 0) {
            xDelta_pnt1 = 0;
            yDelta_pnt1 = yMove;
            point1.set(point1.x + xDelta_pnt1, point1.y + yDelta_pnt1);
            point2.set(point2.x + xDelta_pnt1, point2.y + yDelta_pnt1);
        }
        else if (vec.y == 0 && vec.x != 0) {
            yDelta_pnt1 = 0;
            xDelta_pnt1 = xMove;
            point1.set(point1.x + xDelta_pnt1, point1.y + yDelta_pnt1);
            point2.set(point2.x + xDelta_pnt1, point2.y + yDelta_pnt1);
        }
        else if (vec.y != 0 && vec.x != 0) {
            if (Math.abs(vec.x) > Math.abs(vec.y)) {
                xDelta_pnt1 = xMove;
                yDelta_pnt1 = vec.y * xMove / vec.x;
            }
            else {
                xDelta_pnt1 = vec.x * yMove / vec.y;
                yDelta_pnt1 = yMove;
            }
            point1.set(point1.x + xDelta_pnt1, point1.y + yDelta_pnt1);
            point2.set(point2.x + xDelta_pnt1, point2.y + yDelta_pnt1);
        }

        ensureActiveRotateDrawableAngle();
        mapView.invalidate();
    }

    /**
     * Writes into outPnt when one is given, which avoids allocating during touch moves; otherwise
     * returns a new point.
     */
    private PointF getMidPointBetween(PointF pnt1, PointF pnt2, PointF outPnt) {
        if (null == outPnt) {
            outPnt = new PointF();
        }
        outPnt.set((pnt1.x + pnt2.x) / 2.0f, (pnt1.y + pnt2.y) / 2.0f);
        return outPnt;
    }

    // ray-casting point-in-polygon test
    private boolean isCoordinateInBounds(float x, float y, float[] Xs, float[] Ys) {
        // An edge counts only when y lies in its half-open y range, which skips horizontal edges
        // and so never divides by zero. The result flips for each counted edge whose crossing lies
        // right of x. Example: for the square (0,0),(10,0),(10,10),(0,10) and the point (5,5),
        // only the right edge, crossing at x=10, lies to the right, so there is one flip and the
        // point is inside.
        boolean result = false;
        int j = Ys.length - 1;
        for (int i = 0; i < Ys.length; j = i++) {
            if (((Ys[i] <= y && y < Ys[j]) || (Ys[j] <= y && y < Ys[i]))) {
                if (x < ((Xs[j] - Xs[i]) * (y - Ys[i])) / (Ys[j] - Ys[i]) + Xs[i]) {
                    if (!result) {
                        result = true;
                    }
                    else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null in review mode and before the first draw. Otherwise returns the screen corners
     * turned into ground points at the current projection, in drawing order.
     */
    public GeoPoint[] getCornerPoints() {
        if (reviewModeEnabled || mapView == null) {
            return null;
        }
        else {
            MapView.Projection pj = mapView.getProjection();
            GeoPoint pnt1 = (GeoPoint) pj.fromPixels(point1.x, point1.y);
            GeoPoint pnt2 = (GeoPoint) pj.fromPixels(point2.x, point2.y);
            GeoPoint pnt3 = (GeoPoint) pj.fromPixels(point3.x, point3.y);
            GeoPoint pnt4 = (GeoPoint) pj.fromPixels(point4.x, point4.y);
            return new GeoPoint[] { pnt1, pnt2, pnt3, pnt4 };
        }

    }

    /**
     * Must follow the first draw, since it uses mapView and the corners, and does nothing in
     * review mode. Entering test mode snapshots the current ground corners and removes every
     * handle. Leaving it re-adds the handles with the corner handle last, as rotateRectTo expects,
     * and drops the snapshot. populate lets the base overlay see the changed list.
     */
    public void setTestMode(boolean mode) {
        if (!reviewModeEnabled) {

            if (mode) {
                MapView.Projection pj = mapView.getProjection();
                pntOnGround1 = (GeoPoint) pj.fromPixels(point1.x, point1.y);
                pntOnGround2 = (GeoPoint) pj.fromPixels(point2.x, point2.y);
                pntOnGround3 = (GeoPoint) pj.fromPixels(point3.x, point3.y);
                pntOnGround4 = (GeoPoint) pj.fromPixels(point4.x, point4.y);

                mItemList.clear();
                testEnabled = mode;
            }
            else {
                mItemList.add(activePnt1);
                mItemList.add(activePnt2);
                mItemList.add(activePnt3);
                mItemList.add(activePnt4);
                mItemList.add(activeConerPnt);

                testEnabled = mode;

                // release the saved test area
                pntOnGround1 = pntOnGround2 = pntOnGround3 = pntOnGround4 = null;

            }
            populate();
            mapView.invalidate();
        }
    }

    public boolean isTestEnabled() {
        return testEnabled;
    }

    public void setClipRectUpdateListener(ClipRectUpdateListener listener) {
        clipRectUpdateListener = listener;
    }

    /**
     * Before the first draw the bounds wait in pendingBounds. After it, the north-west and
     * south-east corners go through map pixels to screen pixels, and if that diagonal is 40 pixels
     * or less the outline is left as it is. A 30 by 30 pixel diagonal, about 42.4, is applied; a
     * 20 by 30 one, about 36, is skipped. Corners are set north-west, north-east, south-east,
     * south-west, matching drawing order.
     */
    public void setBoundingBox(BoundingBoxE6 bounds) {
        if (!initialized) {
            pendingBounds = bounds;
        }
        else {
            GeoPoint geoPnt1 = new GeoPoint(bounds.getLatNorthE6(), bounds.getLonWestE6());
            GeoPoint geoPnt2 = new GeoPoint(bounds.getLatNorthE6(), bounds.getLonEastE6());
            GeoPoint geoPnt3 = new GeoPoint(bounds.getLatSouthE6(), bounds.getLonEastE6());
            GeoPoint geoPnt4 = new GeoPoint(bounds.getLatSouthE6(), bounds.getLonWestE6());

            MapView.Projection projection = mapView.getProjection();
            Point point1 = projection.toMapPixels(geoPnt1, null);
            Point screenPnt1 = mapPixelsToScreenPixels(point1.x, point1.y);
            Point point1ScreenPnt_Copy = screenPnt1;
            Point point3 = projection.toMapPixels(geoPnt3, null);
            Point screenPnt3 = mapPixelsToScreenPixels(point3.x, point3.y);
            // check if bounding points are too close now, if it's too close, then skip the shifting the points
            int dx = screenPnt1.x - screenPnt3.x;
            int dy = screenPnt1.y - screenPnt3.y;
            double diff = Math.sqrt((double) dx * dx + (double) dy * dy);
            if (diff > 40) {
                this.point1.set(point1ScreenPnt_Copy.x, point1ScreenPnt_Copy.y);
                this.point3.set(screenPnt3.x, screenPnt3.y);

                // The map-pixel Point of the first corner is reused as output; its screen position
                // is already held in a separate Point.
                Point point2 = projection.toMapPixels(geoPnt2, point1);
                Point screenPnt2 = mapPixelsToScreenPixels(point2.x, point2.y);
                this.point2.set(screenPnt2.x, screenPnt2.y);

                Point point4 = projection.toMapPixels(geoPnt4, point1);
                Point screenPnt4 = mapPixelsToScreenPixels(point4.x, point4.y);
                this.point4.set(screenPnt4.x, screenPnt4.y);
                // the editor gets the new area (the zoom to it reported the rectangle before it moved)
                updateListener();
            }
        }
    }

    /**
     * A touch-down on a handle sets the matching drag flag and shows its active drawable; taps and
     * long presses are not handled.
     */
    protected class ActivePointGestureListener implements OnItemGestureListener<MapOverlayItemClipRectActivePoint> {
        @Override
        public boolean onItemSingleTapUp(final int index, final MapOverlayItemClipRectActivePoint item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(final int index, final MapOverlayItemClipRectActivePoint item) {
            return false;
        }

        @Override
        public boolean onItemTouchDown(final int index, final MapOverlayItemClipRectActivePoint item) {
            // If an active point is tapped while test or review mode is enabled, don't perform any action
            if (testEnabled || reviewModeEnabled) {
                return false;
            }

            // Handles are matched by reference, not by index, because test mode clears the item
            // list and rebuilds it.
            if (item == activeConerPnt) {
                rotationEnabled = true;
                activeConerPnt.setMarker(rotateDrawableOn);
                activeConerPnt.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            }
            if (item == activePnt1) {
                resize_top_enable = true;
                activePnt1.setMarker(scaleDrawableVtclOnTop);
                activePnt1.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            }
            if (item == activePnt3) {
                resize_bottom_enable = true;
                activePnt3.setMarker(scaleDrawableVtclOnBot);
                activePnt3.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            }
            if (item == activePnt2) {
                resize_right_enable = true;
                activePnt2.setMarker(scaleDrawableHzntlOnRight);
                activePnt2.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            }
            if (item == activePnt4) {
                resize_left_enable = true;
                activePnt4.setMarker(scaleDrawableHzntlOnLeft);
                activePnt4.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            }

            return false;
        }
    }

}
