/*
 * Draws a small black cross at the centre of the screen and, to its right, the geographic
 * coordinate of the map centre. The coordinate is formatted with the current location format and
 * drawn one text line per newline-separated part. The cross is drawn under an identity matrix with
 * the canvas translation added by hand. The text uses the canvas's own matrix.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.android.gps.LeapLocationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayCrosshair extends Overlay {

	private Paint mCrosshairPaint = new Paint();
	private Paint mInfoTextPaint;

	public MapOverlayCrosshair(Context ctx) {
		super(ctx);

		mCrosshairPaint.setColor(0xFF000000);
		mCrosshairPaint.setStrokeWidth(2);
		mCrosshairPaint.setStyle(Paint.Style.STROKE);
		mCrosshairPaint.setShadowLayer(0.1f, 1.2f, 1.2f, 0xFFFFFFFF);

		mInfoTextPaint = new Paint();
		mInfoTextPaint.setColor(0xFF000000);
		mInfoTextPaint.setStrokeWidth(2);
		mInfoTextPaint.setTextSize(12);
		mInfoTextPaint.setTypeface(Typeface.DEFAULT);
		mInfoTextPaint.setShadowLayer(0.1f, 1.2f, 1.2f, 0xFFFFFFFF);
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {

		MapView.Projection pj = osmv.getProjection();

		Rect screenRect = pj.getScreenRect();
		int zoomLevel = pj.getZoomLevel();

		// The cross arms reach 10 px from the centre each way, so each line is 20 px long.
		int centerY = screenRect.centerY();
		int centerX = screenRect.centerX();

		// Indices 2 and 5 hold the canvas translation, which is added to every cross coordinate
		// because the lines are drawn under an identity matrix.
		float[] mMatrixValues = new float[9];
		Matrix mMatrix = new Matrix();
		c.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);

		// Save and restore keep the identity matrix from affecting the text drawn afterwards.
		c.save();
		Matrix cMatrix = new Matrix();
		c.setMatrix(cMatrix);
		// Vertical line of crosshair
		c.drawLine(centerX + mMatrixValues[2], centerY - 10 + mMatrixValues[5],
				centerX + mMatrixValues[2], centerY + 10 + mMatrixValues[5],
				mCrosshairPaint);
		// Horizontal line of crosshair
		c.drawLine(centerX - 10 + mMatrixValues[2], centerY + mMatrixValues[5],
				centerX + 10 + mMatrixValues[2], centerY + mMatrixValues[5],
				mCrosshairPaint);
		c.restore();

		// The screen rect is shifted by half the world size into the TileSystem pixel space before
		// its centre is turned into latitude and longitude.
		int mWorldSize_2 = TileSystem.MapSize(zoomLevel) / 2;
		Rect viewPort = new Rect();
		viewPort.set(pj.getScreenRect());
		viewPort.offset(mWorldSize_2, mWorldSize_2);
		GeoPoint centerGeoPoint = TileSystem.PixelXYToLatLong(
				viewPort.centerX(), viewPort.centerY(), zoomLevel, null);
		// draw the location information from the center of mapview
		LocationManager lm = LocationManager.getActiveLocationManager();
		String centerLocationInformation = new GeodeticCoordinate(
				centerGeoPoint.getLatitudeE6() / 1000000.0, centerGeoPoint
						.getLongitudeE6() / 1000000.0)
				.formatLocationWithCurrentLocationFormat(lm instanceof LeapLocationManager);

		// No text is drawn when formatting yields null or an empty string.
		if (centerLocationInformation != null
				&& centerLocationInformation.length() > 0) {
			Vector<String> strings = TextUtil.split(
					centerLocationInformation, "\n");
			// Text height is measured from the first line only and used for every line.
			Rect textBounds = new Rect();
			mInfoTextPaint.getTextBounds(strings.get(0), 0, strings.get(0)
					.length(), textBounds);
			float textHeight = strings.size() * textBounds.height();
			// The starting y is placed half the computed height above the centre.
			float topY = centerY - (textHeight / 2);
			for (int i = 0; i < strings.size(); i++) {
				// Each line starts 10 px right of the centre, where the cross's right arm ends.
				c.drawText(strings.get(i), centerX + 10, topY, mInfoTextPaint);
				topY += textHeight;
			}
		}
	}
}
