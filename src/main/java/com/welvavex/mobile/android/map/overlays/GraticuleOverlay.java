/*
 * Draws a latitude/longitude grid with coordinate labels over the map. The grid step comes from a
 * table indexed by zoom level. Vertical lines start at the first grid longitude at or east of the
 * top-left corner. That point is shifted from WGS84 into the configured datum, projected to
 * pixels, and then stepped right by a cached pixel spacing until it passes the screen's right
 * edge. Horizontal lines walk south from the first grid latitude at or below the top edge. Labels
 * come from getFormattedLocationString, which splits the configured location format on "@@".
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.android.gps.LeapLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GraticuleOverlay extends Overlay {
	/**
	 * Grid step in degrees, looked up directly by zoom level, so only zoom levels 0 to 25 have an
	 * entry.
	 */
	private static double[] coordinateDeltas = { 45, 45, 45, 30, 30, 15, 10, 5,
			2, 1, 0.5, 0.25, 0.1, 0.05, 0.02, 0.01, 0.005, 0.005, 0.002,
			0.001, 0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001 };
	/**
	 * Pixel distance between neighbouring longitude lines, where -1 means not yet measured; it is
	 * measured once per zoom level and then reused while panning.
	 */
	private int mSpaceBetweenLongitudeLinesInPixels = -1;
	Paint mPaintLine = new Paint();
	Paint mPaintText;
	private int lastZoomLevel;

	
	public GraticuleOverlay(Context context) {
		super(context);
		mPaintLine.setAntiAlias(true);
		mPaintLine.setStyle(Paint.Style.STROKE);
		mPaintLine.setStrokeCap(Paint.Cap.ROUND);
		mPaintLine.setStrokeJoin(Paint.Join.ROUND);
		mPaintLine.setStrokeWidth(2);
		mPaintLine.setColor(0xffff0000);
		mPaintLine.setShadowLayer(0.1f, 1.2f, 1.2f, 0xFFFFFFFF);

		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setStrokeWidth(1);
		mPaintText.setColor(0xffff0000);
		mPaintText.setShadowLayer(0.1f, 1.2f, 1.2f, 0xFFFFFFFF);
		mPaintText.setTextSize(12);
		mPaintText.setTypeface(Typeface.DEFAULT);

	}

	/**
	 * Each vertical line and each label is drawn in its own save/restore pair, so the identity
	 * matrix and the label rotation never carry over to the next drawing step.
	 */
	@Override
	protected void draw(Canvas canvas, MapView osmv, boolean shadow) {

		Rect viewPort = new Rect();
		MapView.Projection pj = osmv.getProjection();
		Rect screenRect = pj.getScreenRect();

		int zoomLevel = pj.getZoomLevel();
		double coordinateDelta = coordinateDeltas[zoomLevel];

		// The projection's screen rect is centred on the world origin, so shifting it by half the
		// world size gives the 0..MapSize pixel coordinates that TileSystem.PixelXYToLatLong
		// expects.
		int mWorldSize_2 = TileSystem.MapSize(zoomLevel) / 2;
		viewPort.set(pj.getScreenRect());
		viewPort.offset(mWorldSize_2, mWorldSize_2);
		GeoPoint topLeftPoint = TileSystem.PixelXYToLatLong(viewPort.left,
				viewPort.top, zoomLevel, null);
		double topLeftPointLatDegree = topLeftPoint.getLatitudeE6() / 1e6;
		double topLeftPointLonDegree = topLeftPoint.getLongitudeE6() / 1e6;

		// Matrix value indices 2 and 5 are the canvas translation in x and y; the vertical lines
		// are drawn under an identity matrix and add these offsets by hand.
		float[] mMatrixValues = new float[9];
		Matrix mMatrix = new Matrix();
		canvas.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);

		Matrix cMatrix = new Matrix();
		// Example: a left edge at 7.37 with step 0.5 gives 7.37 % 0.5 = 0.37, so 7.0, and the loop
		// lifts it to 7.5; at -7.37 the remainder is -0.37, which gives -7.0, already east of the
		// edge.
		double gridLon = (topLeftPointLonDegree - topLeftPointLonDegree
				% coordinateDelta); // lowest longitude degree for this zoom
									// level! Lower than this ends in wrong
									// rounding!
		while (gridLon < topLeftPointLonDegree)
			gridLon += coordinateDelta;

		// Grid points are shifted from WGS84 into the configured datum before projection, so the
		// lines follow that datum's graticule.
		Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
		GeodeticCoordinate firstPointInCurrentDatum = Datum
				.geographicLib_shiftDatums(Datum.WGS84, currentDatum,
						new GeodeticCoordinate(topLeftPointLatDegree, gridLon));
		GeoPoint firstGeoPoint = new GeoPoint(
				firstPointInCurrentDatum.getLatitude(),
				firstPointInCurrentDatum.getLongitude());
		// draw vertical lines
		Point firstpoint = pj.toMapPixels(firstGeoPoint, null);

		// The spacing is measured against the eastern neighbour line, or against the western one
		// when east would pass 180 degrees, so the difference stays positive.
		if ((mSpaceBetweenLongitudeLinesInPixels == -1)
				|| (lastZoomLevel != pj.getZoomLevel())) {
			if (firstPointInCurrentDatum.getLongitude() + coordinateDelta <= 180) {
				GeoPoint nextGeoPoint = new GeoPoint(topLeftPointLatDegree,
						firstPointInCurrentDatum.getLongitude() + coordinateDelta);
				Point nextpoint = pj.toMapPixels(nextGeoPoint, null);
				mSpaceBetweenLongitudeLinesInPixels = nextpoint.x - firstpoint.x;
			} else {
				GeoPoint prevGeoPoint = new GeoPoint(topLeftPointLatDegree,
						firstPointInCurrentDatum.getLongitude() - coordinateDelta);
				Point prevpoint = pj.toMapPixels(prevGeoPoint, null);
				mSpaceBetweenLongitudeLinesInPixels = firstpoint.x - prevpoint.x;
			}
		}
		lastZoomLevel = pj.getZoomLevel();

		// i counts the lines drawn, and the label longitude is gridLon + i * step; it is computed
		// apart from the pixel stepping.
		int i=0;
		while (firstpoint.x <= screenRect.right) {
			canvas.save();
			canvas.setMatrix(cMatrix);
			canvas.drawLine(firstpoint.x + mMatrixValues[2], screenRect.top
					+ mMatrixValues[5], firstpoint.x + mMatrixValues[2],
					screenRect.bottom + mMatrixValues[5], mPaintLine);
			canvas.restore();
			canvas.save();
			// The label is anchored 7 px right of the line and 200 px above the screen bottom,
			// then rotated 90 degrees so it runs along the line.
			canvas.translate(firstpoint.x + 7, screenRect.bottom - 200);
			canvas.rotate(90);
			
			String[] formattedCoord = getFormattedLocationString(new GeodeticCoordinate(0, gridLon + (i*coordinateDelta)));
			String lonString = null;
			// Longitude is piece 1 whether the formatted string has two or three pieces; with any
			// other count no label is drawn.
			if(formattedCoord.length == 2){
				lonString = formattedCoord[1];
			} else if(formattedCoord.length == 3){
				lonString = formattedCoord[1];
			}
			if(lonString != null)
				canvas.drawText(lonString , 0, 0, mPaintText);
			canvas.restore();
			firstpoint.x = firstpoint.x + mSpaceBetweenLongitudeLinesInPixels;
			i=i+1;
		}
		// Example: a top edge at 47.83 with step 0.5 gives 47.5; at -12.3 the remainder is -0.3,
		// which gives -12.0, and the loop lowers that to -12.5.
		double gridLat = (topLeftPointLatDegree - topLeftPointLatDegree
				% coordinateDelta); // highest latitude degree for this zoom
									// level not above the top edge
		while (gridLat > topLeftPointLatDegree)
			gridLat -= coordinateDelta;
		// draw horizontal lines
		while (true) {
			// Each latitude is shifted at the left-edge longitude. The loop stops once the
			// projected line falls below the screen bottom or the shifted latitude equals -90
			// exactly.
			firstPointInCurrentDatum = Datum.geographicLib_shiftDatums(
					Datum.WGS84, currentDatum, new GeodeticCoordinate(gridLat,
							topLeftPointLonDegree));
			GeoPoint geoPoint = new GeoPoint(
					firstPointInCurrentDatum.getLatitude(),
					firstPointInCurrentDatum.getLongitude());
			Point point = pj.toMapPixels(geoPoint, null);
			if (point.y > screenRect.bottom
					|| firstPointInCurrentDatum.getLatitude() == -90.0000)
				break;
			canvas.drawLine(screenRect.left, point.y, screenRect.right,
					point.y, mPaintLine);
			String[] formattedCoord = getFormattedLocationString(new GeodeticCoordinate(gridLat,0));
			String latString = null;
			// Latitude is piece 0 when there are two pieces and piece 2 when there are three.
			if(formattedCoord.length == 2){
				latString = formattedCoord[0];
			} else if(formattedCoord.length == 3){
				latString = formattedCoord[2];
			}
			// The latitude label sits 65 px left of the right edge and 7 px above its line, drawn
			// with the canvas's own matrix.
			if(latString != null)
				canvas.drawText(latString, screenRect.right - 65, point.y - 7, mPaintText);
			gridLat -= coordinateDelta;
		}
	}
	
	/**
	 * Format ids other than 0, 1, 2, 3 and 5 become 0. The coordinate is formatted with "@@"
	 * between its parts and split on it. The flag passed is whether the active LocationManager is
	 * a LeapLocationManager.
	 */
	private String[] getFormattedLocationString(GeodeticCoordinate coordinate){
		String[] formattedCoord = null;
		
		// unsupported location formats fall back to format 0
		int preferredFormatId = (int) ConfigurationManager.locationFormat.get();
		if (preferredFormatId != 0
				&& preferredFormatId != 1
				&& preferredFormatId != 2
				&& preferredFormatId != 3
				&& preferredFormatId != 5)
			preferredFormatId = 0;
		
		formattedCoord= coordinate
				.formatLocation("@@",
						preferredFormatId,
						(LocationManager.getActiveLocationManager() instanceof LeapLocationManager)).split("@@");
		return formattedCoord;
	}
}
