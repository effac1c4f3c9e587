/*
 * Setters may check the name against the owning collection, as ChartSeries and ChartTitle do.
 */
package com.soldario.aiCharts.Base;

/**
 * Chart item that can be found by name in a {@link ChartNamedCollection}.
 */
public interface INamedChartItem {
	String getName();

	void setName(String name);
}
