package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.DoubleRange;

/**
 * Class implements render logic for "StackedColumn100" chart type.
 */
public class ChartStackedColumn100Type extends ChartStackedColumnType {
	/**
	 * This range is shared and returned by every call, so callers must not modify it.
	 */
	private final static DoubleRange c_yRange = new DoubleRange(0, 100.0);

	/**
	 * Is series Stacked100 (has overlapped points values and wish to Y(100) range).
	 * @return <code>true</code> if series should have overlapped points values and y range 0..100.
	 */
	@Override
	public boolean isStacked100() {
		return true;
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "StackedColumn100";
	}

	/**
	 * Get information about current Series Y Range.
	 * @param sd chart series which y-data-range needs to be figured out.
	 * @return Y Range information.
	 */
	@Override
	public DoubleRange getYRange(final ChartSeries sd) {
		return c_yRange;
	}
}
