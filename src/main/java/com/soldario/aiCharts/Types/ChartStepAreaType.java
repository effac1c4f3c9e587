package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

/**
 * Class implements render logic for "StepArea" chart type.
 */
public class ChartStepAreaType extends ChartType {

	/**
	 * Custom attribute which is set to true if the steps drawn by point1[X,Y] - point2[X,Y] should be inversed.
	 */
	public static final ChartCustomAttribute<Boolean> INVERSED = ChartStepLineType.INVERSED;

	// - rendering helper.
	private final RenderHelper m_renderHelper = new RenderHelper();

	/**
	 * Is chart's geometry dependent to axis origin point (ClusteredColumnChartType etc.). If chart depends on origin -
	 * axis (any of X,Y) should have positive range to have PLANK over there.
	 * @return <code>true</code> if origin dependent - in another case axis are always drawn on edges of their ranges.
	 */
	@Override
	public boolean isOriginDependent() {
		return true;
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
		final ChartPoint[] data = args.Series.getPointsCache();

		// fast-exit when we don't have a data
		if (data.length > 0) {
			// The attribute is unboxed, so INVERSED must have a value.
			final boolean isInverted = args.Series.getAttribute(INVERSED);
			final int valueIndex = series.getPointDeclaration().YValueIndex;
			int indexBegin = 0;
			int indexEnd = data.length - 1;

			final double minimumVisible = args.XAxis.getScale().getVisibleMinimum();
			final double maximumVisible = args.XAxis.getScale().getVisibleMaximum();
			final double originY = args.YAxis.getOrigin();

			// get visible portion of data
			indexBegin = getVisibleFrom(data, minimumVisible, maximumVisible, indexBegin, indexEnd);
			// Unlike the spline types, the range is not widened, so a step reaching in from a
			// point just off screen is not drawn.
			indexEnd = getVisibleTo(data, minimumVisible, maximumVisible, indexBegin, indexEnd);

			final Path path = new Path();
			final PointF drawPoint = new PointF();

			// - begin
			ChartPoint prevPoint = data[indexBegin];

			// The outline starts on the Y origin below the first visible point, so the fill
			// reaches down to the origin.
			args.getPoint(prevPoint.getX(), originY, drawPoint); // origin-point

			path.moveTo(drawPoint.x, drawPoint.y);

			args.getPoint(prevPoint.getX(), prevPoint.getY(valueIndex), drawPoint);
			path.lineTo(drawPoint.x, drawPoint.y);

			for (int i = indexBegin + 1; i <= indexEnd; i++) {
				final ChartPoint point = data[i];

				// Inverted steps rise first at the previous X and then run across; the default
				// runs across at the old Y and then rises.
				if (isInverted) {
					args.getPoint(prevPoint.getX(), point.getY(valueIndex), drawPoint);
					path.lineTo(drawPoint.x, drawPoint.y);
				} else {
					// - move along prevPoint.Y to point.X
					args.getPoint(point.getX(), prevPoint.getY(valueIndex), drawPoint);
					path.lineTo(drawPoint.x, drawPoint.y);
				}

				// - rise to new point
				args.getPoint(point.getX(), point.getY(valueIndex), drawPoint);
				path.lineTo(drawPoint.x, drawPoint.y);

				// remember completed "step"
				prevPoint = point;
			}

			// - drop to the origin
			args.getPoint(prevPoint.getX(), originY, drawPoint);
			path.lineTo(drawPoint.x, drawPoint.y);

			path.close();

			// "point regions" highlighting
			if (args.IsRegionEnabled) {
				// The whole area is a single region tied to the series, not to any one point.
				args.addRegion(path, args.Bounds, args.Series);
			}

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
		return "StepArea";
	}
}
