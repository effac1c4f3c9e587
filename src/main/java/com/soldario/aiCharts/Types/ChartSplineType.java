package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

/**
 * A chart type used to represent information as a series of points connected by a spline. SPLINE: calculate Bezier
 * spline internally and just use it via android API.
 */
public class ChartSplineType extends ChartType {
	/**
	 * Custom attribute which contains hit radius - area around one point in which we are trying to get information
	 * about appropriate point.
	 */
	public final static ChartCustomAttribute<Integer> HIT_RADIUS = ChartLineType.HIT_RADIUS;

	// - rendering helper.
	protected RenderHelper m_renderHelper = new RenderHelper();

	/**
	 * Create a spline from the given points.
	 * @param points points on the plot in terms of pixels on the screen
	 * @return spline path
	 */
	protected static Path createSpline(final PointF[] points) {
		final Path path = new Path();
		// Requires at least one point; a single point yields just a moveTo with no curve.
		PointF firstPoint = points[0];
		PointF lastPoint = points[0];
		PointF previous = points[0];
		PointF next = points[0];

		path.moveTo(firstPoint.x, firstPoint.y);

		// Each segment runs from points[i-1] to points[i]; at the ends the missing neighbour is
		// replaced by the endpoint itself.
		for (int i = 1, n = points.length - 1; i <= n; i++) {
			lastPoint = points[i - 1];
			firstPoint = points[i];
			previous = i == 1 ? lastPoint : points[i - 2];
			next = i == n ? firstPoint : points[i + 1];

			// Catmull-Rom to Bezier conversion: each control point is offset by one sixth of the
			// neighbouring chord. For example previous.x=0 and firstPoint.x=60 move x1 10 px past
			// lastPoint.x.
			final float x1 = ((6.0f * lastPoint.x) + (1.0f * (firstPoint.x - previous.x))) / 6.0f;
			final float y1 = ((6.0f * lastPoint.y) + (1.0f * (firstPoint.y - previous.y))) / 6.0f;
			final float x2 = ((6.0f * firstPoint.x) - (1.0f * (next.x - lastPoint.x))) / 6.0f;
			final float y2 = ((6.0f * firstPoint.y) - (1.0f * (next.y - lastPoint.y))) / 6.0f;

			path.cubicTo(x1, y1, x2, y2, firstPoint.x, firstPoint.y);
		}

		return path;
	}

	/**
	 * Draws a chart point of series type in legend using given graphic.
	 * @param canvas graphic to use
	 * @param bounds chart point render bounds
	 * @param attributes chart point attributes
	 */
	@Override
	protected void drawIcon(final Canvas canvas, final Rect bounds, final ChartPointAttributes attributes) {
		drawIconInternal(canvas, bounds, attributes, m_iconPaint, false);
	}

	/**
	 * Draws series using given graphic and render arguments.
	 * @param args chart render arguments and series information.
	 */
	@Override
	public void draw(final ChartRenderArgs args) {
		final ChartSeries series = args.Series;
		final ChartPointDeclaration declaration = series.getPointDeclaration();
		final ChartPoint[] data = series.getPointsCache();

		// fast-exit when we don't have a data
		if (data.length > 0) {
			// The hit radius attribute is unboxed here, so it must have a value when regions are
			// enabled.
			final int hitRadius = series.getAttribute(HIT_RADIUS);
			final Path hitPath = new Path();

			int indexBegin = 0;
			int indexEnd = data.length - 1;
			final double minimumVisible = args.XAxis.getScale().getVisibleMinimum();
			final double maximumVisible = args.XAxis.getScale().getVisibleMaximum();

			// get the min/max visible index. we prepare a slightly bigger range.
			indexBegin = getVisibleFrom(data, minimumVisible, maximumVisible, indexBegin, indexEnd);
			indexEnd = getVisibleTo(data, minimumVisible, maximumVisible, indexBegin, indexEnd);

			// - expand a visible range by one point from each side, in order to get full plot even for clipped points.
			indexBegin = Math.max(indexBegin - 1, 0);
			indexEnd = Math.min(indexEnd + 1, data.length - 1);

			// use spline points in calculating a Border Path
			final PointF[] points = new PointF[indexEnd - indexBegin + 1];

			for (int i = indexBegin; i <= indexEnd; i++) {
				final ChartPoint point = data[i];

				points[i - indexBegin] = args.getPoint(point.getX(), point.getY(declaration.YValueIndex));

				// hit areas
				if (args.IsRegionEnabled) {
					// round the hit area around the point
					hitPath.reset();
					// Each point gets its own circle region; the Path is reset for every point
					// before being passed to addRegion.
					hitPath.addCircle(points[i - indexBegin].x, points[i - indexBegin].y, hitRadius, Path.Direction.CW);
					hitPath.close();

					args.addRegion(hitPath, args.Bounds, point);
				}
			}

			// spline
			final Path path = createSpline(points);

			// render - SPLINE
			m_renderHelper.begin(args);
			m_renderHelper.drawPath(path, series);
			m_renderHelper.finish();
		}
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "Spline";
	}
}
