/*
 * Draws a series as a polyline. getVisiblePoints binary-searches the X-sorted points for the
 * visible X range of the area's default axis, widens that range by one point on each side, and
 * maps those points to pixels; createLine then joins them. When hit testing is on, each mapped
 * point also gets a circular region of HIT_RADIUS pixels, tagged with its ChartPoint.
 * ChartAreaType reuses both helpers and the render helper.
 */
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
 * A chart type that joins the points of a series with straight lines.
 */
public class ChartLineType extends ChartType {
	/**
	 * Custom attribute with the hit radius: pixels around a point in which a touch finds the point.
	 */
	public final static ChartCustomAttribute<Integer> HIT_RADIUS = ChartCustomAttribute.register("HitRadius", ChartLineType.class, Integer.class, 10);

	// - rendering helper.
	protected final RenderHelper m_renderHelper = new RenderHelper();

	/**
	 * Maps the visible points of the series (one more on each side, so clipped segments still show)
	 * to pixels, recording a hit circle per point when regions are enabled.
	 * @return the pixels, or {@code null} if the series has no points
	 */
	protected static PointF[] getVisiblePoints(final ChartRenderArgs args) {
		final ChartSeries series = args.Series;
		final ChartPointDeclaration declaration = series.getPointDeclaration();
		final ChartPoint[] data = series.getPointsCache();

		if (data.length == 0) {
			return null;
		}

		final double minimumVisible = args.XAxis.getScale().getVisibleMinimum();
		final double maximumVisible = args.XAxis.getScale().getVisibleMaximum();
		// X values 0 to 9 with a visible range of 2.5 to 6.5 give indexes 3 to 6, widened to 2 to
		// 7, so six pixels are mapped.
		int indexBegin = getVisibleFrom(data, minimumVisible, maximumVisible, 0, data.length - 1);
		// Searching from indexBegin keeps indexEnd at or above it, so at least one point is always
		// mapped, even when the visible range lies beyond every X.
		int indexEnd = getVisibleTo(data, minimumVisible, maximumVisible, indexBegin, data.length - 1);

		indexBegin = Math.max(indexBegin - 1, 0);
		indexEnd = Math.min(indexEnd + 1, data.length - 1);

		final int hitRadius = series.getAttribute(HIT_RADIUS);
		// One path is reset and reused for each point, since addRegion turns it into a Region
		// straight away.
		final Path hitPath = new Path();
		final PointF[] points = new PointF[indexEnd - indexBegin + 1];

		for (int i = indexBegin; i <= indexEnd; i++) {
			final ChartPoint point = data[i];
			final PointF pixel = args.getPoint(point.getX(), point.getY(declaration.YValueIndex));

			points[i - indexBegin] = pixel;

			if (args.IsRegionEnabled) {
				hitPath.reset();
				hitPath.addCircle(pixel.x, pixel.y, hitRadius, Path.Direction.CW);
				// Clipped to the series rectangle, so a point near the edge gets no region outside
				// it.
				args.addRegion(hitPath, args.Bounds, point);
			}
		}

		return points;
	}

	/**
	 * @return a path through the points with straight segments
	 */
	protected static Path createLine(final PointF[] points) {
		final Path path = new Path();

		// points is never empty here, because getVisiblePoints returns at least one pixel or null;
		// a single point yields a path with only a move.
		path.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			path.lineTo(points[i].x, points[i].y);
		}

		return path;
	}

	@Override
	protected void drawIcon(final Canvas canvas, final Rect bounds, final ChartPointAttributes attributes) {
		// Line icon: a stroke across the middle in the series colour and line width.
		drawIconInternal(canvas, bounds, attributes, m_iconPaint, true);
	}

	@Override
	public void draw(final ChartRenderArgs args) {
		final PointF[] points = getVisiblePoints(args);

		if (points != null) {
			m_renderHelper.begin(args);
			m_renderHelper.drawPath(createLine(points), args.Series);
			m_renderHelper.finish();
		}
	}

	@Override
	public String getName() {
		return "Line";
	}
}
