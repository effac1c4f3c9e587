package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.DoubleRange;

/**
 * Class implements render logic for "StackedArea100" chart type.
 */
public class ChartStackedArea100Type extends ChartStackedAreaType {
	/**
	 * Is series Stacked100 (has overlapped points values and wish to Y(100) range).
	 * @return <code>true</code> if series should have overlapped points values and y range 0..100.
	 */
	@Override
	public boolean isStacked100() {
		// This makes values stack as percentages, so the fixed 0..100 range below fits them.
		return true;
	}

	/**
	 * Get information about current Series Y Range.
	 * @param sd chart series which y-data-range needs to be figured out.
	 * @return Y Range information.
	 */
	@Override
	public DoubleRange getYRange(final ChartSeries sd) {
		// The Y range is fixed at 0..100 regardless of the data, and a new range object is
		// returned on every call.
		return new DoubleRange(0, 100.0);
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "StackedArea100";
	}
}
