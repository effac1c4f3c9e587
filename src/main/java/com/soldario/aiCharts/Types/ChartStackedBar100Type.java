package com.soldario.aiCharts.Types;

/**
 * Class implements render logic for "StackedBar100" chart type.
 */
public class ChartStackedBar100Type extends ChartStackedBarType {
	/**
	 * Is series Stacked100 (has overlapped points values and wish to Y(100) range).
	 * @return <code>true</code> if series should have overlapped points values and y range 0..100.
	 */
	@Override
	public boolean isStacked100() {
		// The Y range follows the 0..100 percentage rule of the 100 stacked types.
		return true;
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "StackedBar100";
	}
}
