/*
 * Draws each track of a trip, or only its current track, on an osmdroid map as rounded double
 * strokes: a solid-coloured outline under a slightly narrower gradient line, with resting, paused
 * and unaccounted segments in their own looks and start and end markers. draw caches the MapView
 * and calls paintMapOverlay, which holds the trip's read lock while drawTrack uses that cached
 * view's zoom and projection. onTouchEvent hit-tests taps against on-screen segments,
 * drawTouchedPoint marks them with rings, and lift-off goes to a TrackTappedHandler. setTrip swaps
 * the trip under the old trip's write lock, and readers lock a local copy.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * MapOverlay that paints a track with color coded activities and nice smooth lines
 */
public class MapOverlayTrip extends Overlay {
	/**
	 * Base widths multiplied by mScale in the constructor; the outline is one unit wider, so half
	 * a unit of outline colour shows on each side of the gradient line (with mScale 2: 16 px under
	 * 14 px, 1 px per side).
	 */
	private static final float strokeWidth = 7;
	private static final float outerStrokeWidth = 8;

	private boolean drawCurrentTrackOnly = false;
	/**
	 * Marker positions in projected map pixels. drawTrack fills them while walking positions and
	 * sets them to null once each marker is drawn, so they carry state from one drawTrack call to
	 * the next.
	 */
	private Point startPoint = null;
	private Point endPoint = new Point();
	/**
	 * When set, every segment keeps the track shader and colour, whatever the position type.
	 */
	private boolean useOnlyOneColor = false;
	/**
	 * Reused screen bounding box of one segment during hit-testing.
	 */
	private final Rect mLineBounds = new Rect();
	private BitmapShader trackShader;
	private BitmapShader restShader;
	private BitmapShader unaccountedShader;
	private BitmapShader pausedShader;
	private int trackColor;
	private int restingColor;
	private int unaccountedColor;
	private int pausedColor;
	private Paint paint;
	private Paint outerPaint;
	private Paint thinPaint;
	private TrackTappedHandler trackTappedHandler;
	private Trip trip;
	private ActivityRecorder recorder;
	private Drawable startIcon;
	private Drawable stopIcon;
	private MapView mapView;
	/**
	 * Hit state set together by an ACTION_DOWN that lands on a segment; a non-null
	 * touchedMapCoords means a tap is in progress, and ACTION_UP clears it and touchedTrack.
	 */
	private GpsPosition touchedPoint;
	private Point touchedMapCoords;
	private Track touchedTrack;

	public MapOverlayTrip(Context context, Trip trip, boolean guideTrip, ActivityRecorder recorder, TrackTappedHandler trackTappedHandler) {
		super(context);

		// Each gradient bitmap is tiled with REPEAT in both directions so the shader covers
		// strokes anywhere on the canvas; guide trips get their own gradient, line colour and
		// markers.
		trackShader = new BitmapShader(guideTrip ? BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_guide)
				: BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_track), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		restShader = new BitmapShader(BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_resting), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		unaccountedShader = new BitmapShader(BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_unaccounted), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		pausedShader = new BitmapShader(BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_paused), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		trackColor = guideTrip ? context.getResources().getColor(R.color.GuideLine) : context.getResources().getColor(R.color.TrackLine);
		restingColor = context.getResources().getColor(R.color.RestingLine);
		unaccountedColor = context.getResources().getColor(R.color.UnaccountedLine);
		pausedColor = context.getResources().getColor(R.color.PausedLine);
		useOnlyOneColor = WelvavexBaseApplication.getInstance().isTNPApp();

		// setup the first layer
		paint = new Paint();
		paint.setShader(trackShader);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Inner gradient line, stroked after outerPaint so the wider outline shows only at its
		// edges.
		paint.setStrokeWidth(strokeWidth * mScale);

		// setup the second layer (a thicker outline)
		outerPaint = new Paint();
		outerPaint.setColor(trackColor);
		outerPaint.setAntiAlias(true);
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setStrokeCap(Paint.Cap.ROUND);
		outerPaint.setStrokeJoin(Paint.Join.ROUND);
		outerPaint.setStrokeWidth(outerStrokeWidth * mScale);

		// Ring style for the tap indicator.
		thinPaint = new Paint();
		thinPaint.setColor(context.getResources().getColor(R.color.TouchedPoint));
		thinPaint.setStyle(Paint.Style.STROKE);
		thinPaint.setAntiAlias(true);
		thinPaint.setStrokeWidth(3 * mScale);

		this.trackTappedHandler = trackTappedHandler;

		// Same lock-guarded replacement as setTrip.
		if (this.trip != null) {
			Trip lockedTrip = null;
			this.trip.writeLock();
			try {
				lockedTrip = this.trip;
				this.trip = trip;
			} finally {
				lockedTrip.writeUnlock();
			}
		} else {
			this.trip = trip;
		}
		this.recorder = recorder;

		if (guideTrip) {
			startIcon = context.getResources().getDrawable(R.drawable.marker_start_guide);
			stopIcon = context.getResources().getDrawable(R.drawable.marker_end_guide);
		} else {
			startIcon = context.getResources().getDrawable(R.drawable.marker_start);
			stopIcon = context.getResources().getDrawable(R.drawable.marker_end);
		}
	}

	/**
	 * The swap waits on the old trip's write lock until readers holding its read lock finish;
	 * paintMapOverlay and onTouchEvent copy the field before locking, so each keeps the trip it
	 * locked. postInvalidate requests a redraw without needing the UI thread, and only after draw
	 * has supplied a MapView.
	 */
	public void setTrip(Trip trip) {
		if (this.trip != null) {
			Trip lockedTrip = null;
			this.trip.writeLock();
			try {
				lockedTrip = this.trip;
				this.trip = trip;
			} finally {
				// lockedTrip keeps the old trip so the unlock goes to the trip that was locked,
				// not the new one.
				lockedTrip.writeUnlock();
			}
		} else {
			this.trip = trip;
		}

		if (mapView != null) {
			mapView.postInvalidate();
		}
	}

	/**
	 * Only the non-shadow pass draws; the MapView is cached because drawTrack and setTrip depend
	 * on it.
	 */
	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		if (!shadow) {
			mapView = osmv;
			paintMapOverlay(c, mapView.getLeft(), mapView.getTop(), mapView.getWidth(), mapView.getHeight());
		}
	}

	/**
	 * ACTION_DOWN records the first on-screen segment within 15 px of the touch; ACTION_MOVE is
	 * consumed while that hit is active; ACTION_UP reports the tap and clears it. Events the base
	 * Overlay handles return true with no further checks.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean handled = false;
		if (super.onTouchEvent(event, mapView)) {
			handled = true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Trip trip = this.trip;
			if (trip == null) {
				return false;
			}

			MapView.Projection pj = mapView.getProjection();
			Point screenCoordsCurrent = new Point();
			Point screenCoordsPrev = new Point();
			// Two GeoPoints are recycled through current and previous below instead of allocating
			// one per position.
			GeoPoint current = new GeoPoint(0, 0);
			GpsPosition point0 = null;
			Point touchCoords = new Point();
			Rect clipBounds = pj.getScreenRect();
			pj.fromMapPixels((int) event.getX(), (int) event.getY(), touchCoords);
			int readHoldCount = trip.readLock();
			try {
				// Tracks are scanned in order and the first matching segment wins; previous resets
				// per track, so no segment joins the end of one track to the start of the next.
				for (int j = 0; j < trip.getTracks().size(); j++) {
					GeoPoint previous = null;
					Track currentTrack = (Track) trip.getTracks().elementAt(j);
					Vector<GpsPosition> points = currentTrack.getPositions();
					int size = points.size();

					for (int i = 0; i < size; i++) {
						GpsPosition point1 = points.get(i);

						GpsFixData fix = point1.getGpsFixData();
						current.setCoordsE6((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));

						if (previous != null) {
							pj.toPixels(current, screenCoordsCurrent);
							pj.toPixels(previous, screenCoordsPrev);
							// Segments whose screen box misses the visible screen rect are not
							// tested.
							mLineBounds.set(screenCoordsPrev.x, screenCoordsPrev.y, screenCoordsPrev.x, screenCoordsPrev.y);
							mLineBounds.union(screenCoordsCurrent.x, screenCoordsCurrent.y);
							if (Rect.intersects(clipBounds, mLineBounds)) {
								// Tolerance 15 px around the line, no marker inset.
								if (isInLine(touchCoords.x, touchCoords.y, screenCoordsPrev, screenCoordsCurrent, 15, 0)) {
									// The reported position is point0, the segment's earlier end.
									touchedPoint = point0;
									touchedMapCoords = touchCoords;
									touchedTrack = currentTrack;
									mapView.invalidate();
									return true;
								}
							}
						}
						point0 = point1;
						// The object just filled becomes previous and the old previous is reused
						// as current for the next fill; on a track's first point a fresh GeoPoint
						// is made.
						GeoPoint temp = previous;
						previous = current;
						if (temp != null) {
							current = temp;
						} else {
							current = new GeoPoint(0, 0);
						}
					}
				}
			} finally {
				trip.readUnlock(readHoldCount);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (touchedMapCoords != null) {
				if (trackTappedHandler != null) {
					MapView.Projection projection = mapView.getProjection();
					// The handler gets the position found on ACTION_DOWN but the map and screen
					// coordinates where the finger lifted.
					trackTappedHandler.onTrackTapped(touchedPoint, projection.fromPixels((int) event.getX(), (int) event.getY()), (int) event.getX(), (int) event.getY(), touchedTrack);
				}
				// touchedPoint is left as is; only touchedMapCoords gates the ring drawing and
				// later ACTION_UP handling.
				touchedMapCoords = null;
				touchedTrack = null;
				mapView.invalidate();
				handled = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (touchedMapCoords != null) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Tests whether (x, y) lies within tolerantWidth pixels of the segment, whose bounding box is
	 * shrunk by markerHalfWidth at both ends. Vertical, horizontal and single-point segments use a
	 * rectangle test; sloped ones sweep sample points over the square around (x, y).
	 */
	private boolean isInLine(int x, int y, Point start, Point end, int tolerantWidth, int markerHalfWidth) {
		// check whether x, y is on the line between start and end
		int markerWidthX2 = 2 * markerHalfWidth;
		int maxY = Math.max(start.y, end.y) - markerHalfWidth;
		int minY = Math.min(start.y, end.y) + markerHalfWidth;
		int maxX = Math.max(start.x, end.x) - markerHalfWidth;
		int minX = Math.min(start.x, end.x) + markerHalfWidth;

		int tolerantWidthX2 = 2 * tolerantWidth;
		double xStep = 0.0;
		double yStep = 0.0;
		double m = 0.0;
		double deltaX = end.x - start.x;
		double deltaY = end.y - start.y;

		// Example: start (100, 50), end (100, 150), tolerance 15, marker 0 hits for x in 85..115
		// and y in 50..150.
		if (deltaX == 0 || deltaY == 0) {
			if (deltaX == 0 && deltaY != 0) {
				if (x >= start.x - tolerantWidth && x <= start.x + tolerantWidth
						&& y >= minY && y <= maxY) {
					return true;
				}
			} else if (deltaX != 0 && deltaY == 0) {
				if (x >= minX && x <= maxX
						&& y >= start.y - tolerantWidth && y <= start.y + tolerantWidth) {
					return true;
				}
			} else if (Math.abs(x - start.x) <= tolerantWidth && Math.abs(y - start.y) <= tolerantWidth) {
				// Both deltas zero: the segment is a point, hit when the touch lies in the
				// tolerance square around it.
				return true;
			}
		} else if (Math.abs(deltaX) < tolerantWidthX2 + markerWidthX2
				&& Math.abs(deltaY) < tolerantWidthX2 + markerWidthX2) {
			// segment too short in both directions, never counts as a hit
		} else {
			// Steps are 2*tolerantWidth/200, e.g. 0.15 px for tolerance 15, so about 201 by 201
			// samples cover (x-15, y-15) to (x+15, y+15); a sample hits when its y is within 1 px
			// of the line at its x and the touch lies in the segment's bounding box.
			m = deltaY / deltaX;
			xStep = 2 * tolerantWidth / 200.0;
			yStep = 2 * tolerantWidth / 200.0;
			double runningX = x - tolerantWidth;
			double runningY = y - tolerantWidth;
			// starting from x, y - tolerantWidth to x, y + tolerantWidth
			while (runningX <= x + tolerantWidth) {
				while (runningY <= y + tolerantWidth) {
					// Example: start (0, 0), end (100, 50), touch (40, 25): the touch is inside
					// 0..100 by 0..50, and in the first column runningX = 25 the line is at y
					// 12.5, which runningY passes on its way from 10 to 40, so it returns true.
					if (
							(
									Math.abs(deltaX) < tolerantWidthX2 + markerWidthX2
											|| ((x >= minX) && (x <= maxX)))
									&&
									(
											Math.abs(deltaY) < tolerantWidthX2 + markerWidthX2
													|| ((y >= minY) && (y <= maxY)))
									&& (Math.abs(runningY - (m * (runningX - start.x) + start.y)) <= 1.0)) {
						return true;
					}
					runningY += yStep;
				}
				runningX += xStep;
				runningY = y - tolerantWidth;
			}
		}
		return false;
	}

	/**
	 * Paints the list of Tracks on the provided Canvas.
	 */
	public void paintMapOverlay(Canvas c, int left, int top, int width, int height) {
		// Read once so a concurrent setTrip cannot change which trip is locked and unlocked.
		Trip trip = this.trip;
		if (trip != null) {
			int readHoldCount = trip.readLock();
			try {
				if (drawCurrentTrackOnly) {
					drawTrack(c, left, top, width, height, trip.getCurrentTrack());
				} else {
					for (int i = 0; i < trip.getTracks().size(); i++) {
						Track currentTrack = (Track) trip.getTracks().elementAt(i);
						if (currentTrack != null) {
							drawTrack(c, left, top, width, height, currentTrack);
						}
					}
				}
			} finally {
				trip.readUnlock(readHoldCount);
			}

			// Drawn after the lock is released, on top of all tracks.
			drawTouchedPoint(c);
		}
	}

	/**
	 * Draws a dot and rings of radius 2, 20, 38 and 56 around the tapped point at fixed pixel
	 * size: the canvas matrix is replaced by identity and only its translation is added back, so
	 * any scale or rotation is dropped until restore.
	 */
	private void drawTouchedPoint(Canvas c) {
		if (touchedMapCoords != null) {
			c.save();

			float mMatrixValues[] = new float[9];
			Matrix mMatrix = new Matrix();
			c.getMatrix(mMatrix);
			mMatrix.getValues(mMatrixValues);

			Matrix cMatrix = new Matrix();
			c.setMatrix(cMatrix);

			float transX = mMatrixValues[Matrix.MTRANS_X];
			float transY = mMatrixValues[Matrix.MTRANS_Y];

			c.drawPoint(touchedMapCoords.x + transX, touchedMapCoords.y + transY, thinPaint);
			c.drawCircle(touchedMapCoords.x + transX, touchedMapCoords.y + transY, 2, thinPaint);
			c.drawCircle(touchedMapCoords.x + transX, touchedMapCoords.y + transY, 20, thinPaint);
			c.drawCircle(touchedMapCoords.x + transX, touchedMapCoords.y + transY, 38, thinPaint);
			c.drawCircle(touchedMapCoords.x + transX, touchedMapCoords.y + transY, 56, thinPaint);

			c.restore();
		}
	}

	/**
	 * Draws one track, offsetting coordinates by transX/transY on an identity-matrix canvas.
	 * Positions go through toMapPixelsProjected, then toMapPixelsTranslated, and into one path;
	 * the track's read lock is held throughout, and fewer than two positions draw nothing, markers
	 * included. It uses the cached mapView and the trip field, so draw must have run first.
	 */
	protected void drawTrack(Canvas c, Track track, float transX, float transY) {
		int readHolds = track.readLock();
		try {
			Vector<GpsPosition> positions = track.getPositions();
			int size = positions.size();
			if (size < 2) {
				return;
			}
			Point previousProjectedPoint;
			Point currentProjectedPoint;
			Point potentialScreenPoint;
			Point firstIncludedPoint = null;
			Point lastIncludedScreenPoint = null;
			GpsPosition p0;
			Path trackPath;
			// Type 1 positions with a nonzero zoom level above this are skipped; all other
			// positions are drawn.
			int detailLevel = mapView.getZoomLevel();// get current zoom

			MapView.Projection projection = mapView.getProjection();
			p0 = positions.get(0);
			previousProjectedPoint = projection.toMapPixelsProjected((int) (p0.getGpsFixData().getLatitude() * 1e6),
					(int) (p0.getGpsFixData().getLongitude() * 1e6), null);
			trackPath = new Path();

			// now do the drawing
			for (GpsPosition p : positions) {
				if ((p.getZoomLevel() == 0 || p.getZoomLevel() <= detailLevel || p.getType() != 1)) {
					if (p.hasPositionData()) {

						currentProjectedPoint = projection.toMapPixelsProjected((int) (p.getGpsFixData().getLatitude() * 1e6),
								(int) (p.getGpsFixData().getLongitude() * 1e6), null);

						// previousProjectedPoint still holds position 0 here, so the start marker
						// sits on the first position even if that one was filtered out.
						if (startPoint == null) {
							// remember the beginning of the track for the start marker
							startPoint = new Point(previousProjectedPoint.x, previousProjectedPoint.y);
						}

						// While this is the current track and recording is active and unpaused,
						// endPoint is left unchanged.
						if (trip.getCurrentTrack() == null || !isRecording() || track != trip.getCurrentTrack()) {
							// remember the end point unless this track is still being recorded
							endPoint = new Point(currentProjectedPoint.x, currentProjectedPoint.y);
						}

						potentialScreenPoint = projection.toMapPixelsTranslated(currentProjectedPoint, null);

						// if you are here we need to check and draw a segment
						paint.setShader(trackShader);
						outerPaint.setColor(trackColor);

						// A position of type other than 1 ends the running path, which is stroked
						// outline first, then gradient; the segment from the last drawn point to
						// it is drawn alone in its type's look (2 resting, 4 unaccounted, 3
						// paused, others the track look), and a new path starts there.
						if (p.getType() != 1 && firstIncludedPoint != null) {
							c.drawPath(trackPath, outerPaint);
							c.drawPath(trackPath, paint);
							trackPath.rewind();

							if (!useOnlyOneColor) {
								if (p.getType() == 2) {
									paint.setShader(restShader);
									outerPaint.setColor(restingColor);
								} else if (p.getType() == 4) {
									paint.setShader(unaccountedShader);
									outerPaint.setColor(unaccountedColor);
								} else if (p.getType() == 3) {
									paint.setShader(pausedShader);
									outerPaint.setColor(pausedColor);
								}
							}

							if (lastIncludedScreenPoint != null) {
								trackPath.moveTo(lastIncludedScreenPoint.x + transX, lastIncludedScreenPoint.y + transY);
								trackPath.lineTo(potentialScreenPoint.x + transX, potentialScreenPoint.y + transY);
								c.drawPath(trackPath, outerPaint);
								c.drawPath(trackPath, paint);
								trackPath.rewind();
								trackPath.moveTo(potentialScreenPoint.x + transX, potentialScreenPoint.y + transY);
								lastIncludedScreenPoint.set(potentialScreenPoint.x, potentialScreenPoint.y);
							}

						} else {
							// Type 1 positions, and the first drawn position of any type, extend
							// the path.
							if (firstIncludedPoint == null) {
								firstIncludedPoint = potentialScreenPoint;
								trackPath.moveTo(potentialScreenPoint.x + transX, potentialScreenPoint.y + transY);
							} else {
								trackPath.lineTo(potentialScreenPoint.x + transX, potentialScreenPoint.y + transY);
							}
							if (lastIncludedScreenPoint == null) {
								lastIncludedScreenPoint = new Point();
							}
							lastIncludedScreenPoint.set(potentialScreenPoint.x, potentialScreenPoint.y);
						}
						previousProjectedPoint = currentProjectedPoint;
					}
				}
			}
			// Strokes what remains of the path after the last type change.
			c.drawPath(trackPath, outerPaint);
			c.drawPath(trackPath, paint);

			// Draw the start marker
			if (startPoint != null) {
				// Converted to translated map pixels in place, then used as the marker's bottom
				// centre; nulling it lets the next track set a fresh start.
				projection.toMapPixelsTranslated(startPoint, startPoint);
				setBounds(startIcon, (int) (startPoint.x + transX), (int) (startPoint.y + transY), true);
				startIcon.draw(c);
				startPoint = null;
			}

			// Nulled after drawing, so a later track that does not set it draws no end marker.
			if (endPoint != null) {
				projection.toMapPixelsTranslated(endPoint, endPoint);
				setBounds(stopIcon, (int) (endPoint.x + transX), (int) (endPoint.y + transY), true);
				stopIcon.draw(c);
				endPoint = null;
			}

		} finally {
			track.readUnlock(readHolds);
		}
	}

	public void setRecorder(ActivityRecorder recorder) {
		this.recorder = recorder;
	}

	/**
	 * drawTrack uses this to decide whether the end marker moves.
	 */
	public boolean isRecording() {
		return (recorder != null && recorder.isRecording() && !recorder.isPaused());
	}

	/**
	 * Draws the track on the provided canvas.
	 * 
	 * @param c
	 *            the canvas to paint the track on
	 * @param left
	 *            pass down from the draw method
	 * @param top
	 *            pass down from the draw method
	 * @param width
	 *            pass down from the draw method
	 * @param height
	 *            pass down from the draw method
	 * @param track
	 *            the Track to draw
	 */
	public void drawTrack(Canvas c, int left, int top, int width, int height, Track track) {

		// The canvas translation is read, the identity matrix set, and the translation passed
		// down, so the track is drawn in unscaled pixels shifted like the map; restore brings the
		// original matrix back.
		c.save();

		float mMatrixValues[] = new float[9];
		Matrix mMatrix = new Matrix();
		c.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);

		Matrix cMatrix = new Matrix();
		c.setMatrix(cMatrix);

		float transX = mMatrixValues[Matrix.MTRANS_X];
		float transY = mMatrixValues[Matrix.MTRANS_Y];

		drawTrack(c, track, transX, transY);

		c.restore();
	}

	/**
	 * Centres image horizontally on x, with its bottom edge on y when anchorBottom, else centred
	 * on y; e.g. a 32×48 icon at (200, 300) anchored bottom gets bounds 184, 252, 216, 300.
	 */
	private void setBounds(Drawable image, int x, int y, boolean anchorBottom) {
		int imgWidth = image.getIntrinsicWidth();
		int imgHeight = image.getIntrinsicHeight();
		int left = x - imgWidth / 2;
		int top = y - (anchorBottom ? imgHeight : imgHeight / 2);
		image.setBounds(left, top, left + imgWidth, top + imgHeight);
	}

	/**
	 * Callback for a completed tap on a track: the position starting the hit segment, the lift-off
	 * point on the map and on screen, and the track.
	 */
	public interface TrackTappedHandler {

		void onTrackTapped(GpsPosition tappedPosition, IGeoPoint coords, int screenX, int screenY, Track tappedTrack);

	}

}
