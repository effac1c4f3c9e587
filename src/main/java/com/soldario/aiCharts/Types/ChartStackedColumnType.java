package com.soldario.aiCharts.Types;

import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.DoubleRange;

/**
 * Class implements render logic for "StackedColumn" chart type.
 */
public class ChartStackedColumnType extends ChartType {
	/**
	 * Custom attribute which (if set) defines group of stacked series.
	 */
	public static final ChartCustomAttribute<String> STACK_GROUP = ChartStackedColumnType.INTERNAL_STACK_GROUP;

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
	 * Is series should be drawn as side-by-side.
	 * @return <code>true</code> if series should be drawn as side-by-side.
	 */
	@Override
	public boolean isSideBySide() {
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
		final DoubleRange sbsInfo = args.getSideBySideOffset();
		final int valueIndex = series.getPointDeclaration().YValueIndex;
		final ChartPoint[] data = args.Series.getPointsCache();

		int fromIndex = 0;
		int toIndex = data.length - 1;
		final double minimumVisible = args.ActualXAxis.getScale().getVisibleMinimum();
		final double maximumVisible = args.ActualXAxis.getScale().getVisibleMaximum();

		// With no points toIndex is -1 and the loop draws nothing, yet begin and finish still run.
		fromIndex = getVisibleFrom(data, minimumVisible, maximumVisible, fromIndex, toIndex);
		toIndex = getVisibleTo(data, minimumVisible, maximumVisible, fromIndex, toIndex);

		final RectF rect = new RectF();

		// One begin/finish pair covers all columns, unlike the range column type which wraps each
		// rect.
		m_renderHelper.begin(args);

		for (int index = fromIndex; index <= toIndex; index++) {
			final ChartPoint point = data[index];
			final double value = point.getX();
			// The column spans from the top of the series below it to this point's stacked top.
			final double value1 = args.getStackedValue(point, valueIndex, false);
			final double value2 = args.getStackedValue(point, valueIndex, true);

			args.getRect(value + sbsInfo.Minimum, value1, value + sbsInfo.Maximum, value2, rect);

			if (args.IsRegionEnabled) {
				args.addRegion(rect, point);
			}

			// Stacked rects are not sorted or visibility tested before drawing.
			m_renderHelper.drawRect(rect, point);
		}

		m_renderHelper.finish();
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "StackedColumn";
	}
}
