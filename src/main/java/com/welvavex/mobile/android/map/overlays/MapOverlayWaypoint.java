/*
 * Draws the current waypoint on an osmdroid map when its type is POI, USER, ROUTE_POINT or
 * TRACK_POINT: a marker only for USER, and a straight line from the active location manager's fast
 * fix to the waypoint whenever a fix exists. The waypoint is set from outside and read on every
 * draw, and each draw refreshes the MapView that supplies the projection and view offset.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayWaypoint extends Overlay {
	protected MapView mapView;
	private UserLocation currentWaypoint;
	/**
	 * Reused target for the waypoint's map pixel position.
	 */
	private Point mapCoords = new Point();

	private Drawable waypointIcon;
	private Paint paint;

	public MapOverlayWaypoint(Context context) {
		super(context);

		waypointIcon = context.getResources().getDrawable(R.drawable.marker_waypoint);

		paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.WaypointLine));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(6);
	}

	public void setCurrentWaypoint(UserLocation waypoint) {
		this.currentWaypoint = waypoint;
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		// Any other type, or no waypoint, draws nothing.
		if (!shadow) {
			mapView = osmv;

			if (currentWaypoint != null) {
				if ("POI".equals(this.currentWaypoint.getType()) || "USER".equals(this.currentWaypoint.getType()) || "ROUTE_POINT".equals(this.currentWaypoint.getType())
						|| "TRACK_POINT".equals(this.currentWaypoint.getType())) {
					drawWaypoint(c);
				}
			}
		}
	}

	private void drawWaypoint(Canvas canvas) {
		int left = mapView.getLeft();
		int top = mapView.getTop();

		// Draw waypoint
		GeoPoint wayPoint = new GeoPoint(currentWaypoint.getLatitude(), currentWaypoint.getLongitude());
		mapView.getProjection().toMapPixels(wayPoint, mapCoords);
		if ("USER".equals(this.currentWaypoint.getType())) {
			// Placed with the view's left/top offset added, bottom centre on the waypoint.
			setBounds(waypointIcon, mapCoords.x + left, mapCoords.y + top, true);
			waypointIcon.draw(canvas);
		}

		// Draw straight line from user to waypoint
		final Point startPoint = new Point();
		GpsFixData currentPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
		// Without a fix from getFastFixPosition no line is drawn.
		if (currentPosition != null) {
			GeoPoint currentPoint = new GeoPoint(currentPosition.getLatitude(), currentPosition.getLongitude());
			mapView.getProjection().toMapPixels(currentPoint, startPoint);

			final Point endPoint = new Point();
			mapView.getProjection().toMapPixels(wayPoint, endPoint);

			// Identity matrix plus the canvas translation, so the line is drawn in unscaled
			// pixels; restore brings the matrix back.
			canvas.save();

			float mMatrixValues[] = new float[9];
			Matrix mMatrix = new Matrix();
			canvas.getMatrix(mMatrix);
			mMatrix.getValues(mMatrixValues);

			Matrix cMatrix = new Matrix();
			canvas.setMatrix(cMatrix);

			float transX = mMatrixValues[Matrix.MTRANS_X];
			float transY = mMatrixValues[Matrix.MTRANS_Y];

			canvas.drawLine(startPoint.x + transX, startPoint.y + transY, endPoint.x + transX, endPoint.y + transY, paint);
			canvas.restore();
		}
	}

	/**
	 * Sizes image to its intrinsic size, centred on x, bottom edge or middle on y; e.g. a 24×40
	 * icon at (100, 100) anchored bottom covers 88, 60 to 112, 100.
	 */
	protected void setBounds(Drawable image, int x, int y, boolean anchorBottom) {
		int imgWidth = image.getIntrinsicWidth();
		int imgHeight = image.getIntrinsicHeight();
		int left = x - imgWidth / 2;
		int top = y - (anchorBottom ? imgHeight : imgHeight / 2);

		image.setBounds(left, top, left + imgWidth, top + imgHeight);
	}
}
