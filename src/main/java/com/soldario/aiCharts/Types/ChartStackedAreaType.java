package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.PointF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;

/**
 * Class implements render logic for "StackedArea" chart type.
 */
public class ChartStackedAreaType extends ChartType {

	/**
	 * Custom attribute which (if set) defines group of stacked series.
	 */
	public static final ChartCustomAttribute<String> STACK_GROUP = ChartStackedAreaType.INTERNAL_STACK_GROUP;

	// - reducing GC.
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
	 * Is series stacked (has overlapped points values)
	 * @return <code>true</code> if series should have overlapped points values.
	 */
	@Override
	public boolean isStacked() {
		return true;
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
		final int valueIndex = declaration.YValueIndex;

		// At least two points are needed to enclose an area, so a single point draws nothing.
		if (data.length > 1) {
			final Path path = new Path();
			final PointF[] firstPoints = new PointF[data.length];
			final PointF[] secondPoints = new PointF[data.length];

			for (int i = 0; i < data.length; i++) {
				final ChartPoint point = data[i];

				// The false and true stacked values are the lower and upper edges of this series
				// within the stack.
				firstPoints[i] = args.getPoint(point.getX(), args.getStackedValue(point, valueIndex, false));
				secondPoints[i] = args.getPoint(point.getX(), args.getStackedValue(point, valueIndex, true));
			}

			// The outline follows one edge left to right and then the other right to left, so the
			// closed path encloses the band.
			path.moveTo(firstPoints[0].x, firstPoints[0].y);
			for (int i = 1; i < firstPoints.length; i++) {
				path.lineTo(firstPoints[i].x, firstPoints[i].y);
			}

			// use path between first and last points for first path
			// then extend to second path in reverse order
			for (int i = firstPoints.length - 1; i > -1; i--) {
				path.lineTo(secondPoints[i].x, secondPoints[i].y);
			}

			// delimit path closing it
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
		return "StackedArea";
	}
}
