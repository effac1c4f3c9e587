package com.soldario.aiCharts.Types;

import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointDeclaration;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.DoubleRange;

/**
 * Chart Series Render Type: RangeColumn; you should provide "Low" and "High" values for each point.
 */
public class ChartRangeColumnType extends ChartType {
	// - reducing GC.
	private final RenderHelper m_renderHelper = new RenderHelper();

	/**
	 * Get array of value usages which defines point declaration format for that type series.
	 * @return array of point value usages.
	 */
	@Override
	public ChartPointDeclaration.Usage[] getRequiredUsages() {
		// Order matters: the point declaration maps the first usage to LowValueIndex and the
		// second to HighValueIndex, which getYRange and draw read back.
		return new ChartPointDeclaration.Usage[] { ChartPointDeclaration.Usage.LowValue, ChartPointDeclaration.Usage.HighValue };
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
	 * Get information about current Series Y Range.
	 * @param sd chart series which y-data-range needs to be figured out.
	 * @return Y Range information
	 */
	@Override
	public DoubleRange getYRange(final ChartSeries sd) {
		final ChartPointDeclaration declaration = sd.getPointDeclaration();

		// The Y range spans both the low and the high values, so a column whose low exceeds its
		// high still fits the axis.
		return ChartType.computeYRange(this, sd, declaration.LowValueIndex, declaration.HighValueIndex);
	}

	/**
	 * Draws series using given graphic and render arguments.
	 * @param args chart render arguments and series information.
	 */
	@Override
	public void draw(final ChartRenderArgs args) {
		final DoubleRange sbsInfo = args.getSideBySideOffset();
		final ChartPoint[] data = args.Series.getPointsCache();
		final int lowValueIndex = args.Series.getPointDeclaration().LowValueIndex;
		final int highValueIndex = args.Series.getPointDeclaration().HighValueIndex;

		int fromIndex = 0;
		// With no points toIndex is -1, so the draw loop body never runs.
		int toIndex = data.length - 1;
		final double minimumVisible = args.ActualXAxis.getScale().getVisibleMinimum();
		final double maximumVisible = args.ActualXAxis.getScale().getVisibleMaximum();

		// The visible range is narrowed first so points outside the X viewport are neither
		// measured nor drawn.
		fromIndex = getVisibleFrom(data, minimumVisible, maximumVisible, fromIndex, toIndex);
		toIndex = getVisibleTo(data, minimumVisible, maximumVisible, fromIndex, toIndex);

		final RectF rect = new RectF();

		for (int index = fromIndex; index <= toIndex; index++) {
			final ChartPoint point = data[index];

			// The side-by-side offset shifts this series' column inside its X slot; low and high
			// become the vertical edges.
			args.getRect(point.getX() + sbsInfo.Minimum, point.getY(lowValueIndex), point.getX() + sbsInfo.Maximum,
					point.getY(highValueIndex), rect);

			// Without sorting, a high below low or an inverted axis gives a negative height that
			// fails both hit-testing and drawing.
			rect.sort(); // normalize coordinates in case of inverted axis.

			// point region highlighting
			if (args.IsRegionEnabled) {
				args.addRegion(rect, point);
			}

			// The region is still added for clipped columns; only painting is skipped when the
			// rect is off screen.
			if (args.isVisible(rect.left, rect.top, rect.right, rect.bottom)) {
				m_renderHelper.begin(args);
				m_renderHelper.drawRect(rect, point);
				m_renderHelper.finish();
			}
		}
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "RangeColumn";
	}
}
