/*
 * Mutable pair of public bounds, built minimum first, as getXRange and computeYRange do.
 */
package com.soldario.aiCharts.Base;

/**
 * A range of double values.
 */
public final class DoubleRange {
	public double Minimum;
	public double Maximum;

	public DoubleRange(double minimum, double maximum) {
		Minimum = minimum;
		Maximum = maximum;
	}
}
