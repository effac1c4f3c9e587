/*
 * ChartType defaults to Cartesian, and isCompatible requires two types to have equal values.
 */
package com.soldario.aiCharts.Enums;

/**
 * Coordinate system that a chart type needs from its area.
 */
public enum CoordinateSystem {
	None,
	Cartesian,
	Polar
}
