package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;

/**
 * A chart type used to represent information as a series of points connected by a spline in area rendering mode.
 * I.e. the area below the spline (till the Y axis origin) is filled with client specified color. Line and Fill colors
 * depend on "point color", "point PaintType" attributes.
 */
public class ChartSplineAreaType extends ChartSplineType {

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
			}

			// spline
			final Path path = createSpline(points);

			// extend the path to the Y axis origin to get an area
			final PointF firstPoint = args.getPoint(data[indexBegin].getX(), args.YAxis.getOrigin());
			final PointF lastPoint = args.getPoint(data[indexEnd].getX(), args.YAxis.getOrigin());

			// The spline ends at the last point, so dropping to lastPoint first and then going
			// back to firstPoint closes the fill without crossing.
			path.lineTo(lastPoint.x, lastPoint.y);
			path.lineTo(firstPoint.x, firstPoint.y);
			path.close();

			// render - FILLED AREA
			m_renderHelper.begin(args);
			m_renderHelper.drawFilledPath(path, series);
			m_renderHelper.finish();
		}
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "SplineArea";
	}
}
