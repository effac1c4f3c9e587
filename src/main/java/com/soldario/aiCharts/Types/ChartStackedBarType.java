package com.soldario.aiCharts.Types;

/**
 * Class implements render logic for "StackedBar" chart type. Just Rotated Stacked Column.
 */
public class ChartStackedBarType extends ChartStackedColumnType {
	/**
	 * Is series rotated (Columns -> Bars).
	 * @return <code>true</code> if chart types should be rotated (column -> bar etc).
	 */
	@Override
	public boolean isRotated() {
		// This flag is the only difference from stacked columns: X and Y are swapped so columns
		// become bars.
		return true;
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "StackedBar";
	}
}
