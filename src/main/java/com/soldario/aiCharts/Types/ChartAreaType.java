/*
 * Reuses the line type's visible points and path, then closes the path down to the pixel row of
 * the Y origin and fills it through the render helper. Because it is origin dependent,
 * computeYRange widens its Y range to include zero.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;

/**
 * A chart type that fills the area between the line through the points and the Y axis origin.
 */
public class ChartAreaType extends ChartLineType {

	@Override
	public boolean isOriginDependent() {
		return true;
	}

	@Override
	protected void drawIcon(final Canvas canvas, final Rect bounds, final ChartPointAttributes attributes) {
		// Fills the icon rectangle, unlike the line icon it would otherwise inherit.
		drawIconInternal(canvas, bounds, attributes, m_iconPaint, false);
	}

	@Override
	public void draw(final ChartRenderArgs args) {
		final PointF[] points = getVisiblePoints(args);

		if (points != null) {
			final Path path = createLine(points);
			// Only the Y of this pixel is used; for a non-rotated type it depends on the origin
			// value alone.
			final float originY = args.getPoint(0, args.YAxis.getOrigin()).y;

			// down to the origin below the last point, back below the first one
			path.lineTo(points[points.length - 1].x, originY);
			path.lineTo(points[0].x, originY);
			path.close();

			// begin, draw and finish are called in that order around the one path.
			m_renderHelper.begin(args);
			m_renderHelper.drawFilledPath(path, args.Series);
			m_renderHelper.finish();
		}
	}

	@Override
	public String getName() {
		return "Area";
	}
}
