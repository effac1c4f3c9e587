/*
 * Holds one X and several Y values, and takes its look from ChartPointAttributes with its series
 * as the parent. Attribute changes are passed on to the series. The series link is set and cleared
 * by ChartPointCollection.
 */
package com.soldario.aiCharts.Base;

/**
 * A data point: one X value and one or more Y values.
 */
public class ChartPoint extends ChartPointAttributes {
	/** X value; read directly by the area. */
	double m_x;
	private final double[] m_y;
	/** Owning series, set by its point collection. */
	ChartSeries m_series = null;

	public ChartPoint(final double x, final double... y) {
		m_x = x;
		// The values are cloned, so later changes to the caller's array do not reach the point.
		m_y = y.clone();
	}

	public double getX() {
		return m_x;
	}

	/**
	 * @param valueIndex index of the Y value (see {@link ChartPointDeclaration})
	 * @return the value, NaN if the point has no value at this index
	 */
	public double getY(final int valueIndex) {
		// Example: a point made with two Y values returns NaN for index 2 or -1.
		return (valueIndex >= 0 && valueIndex < m_y.length) ? m_y[valueIndex] : Double.NaN;
	}

	@Override
	protected ChartPointAttributes getParentAttributes() {
		// A point's unset colour, line width and custom attributes come from its series; a point
		// with no series falls back to the defaults.
		return m_series;
	}

	@Override
	protected int getDefaultColor() {
		return 0xff000000;
	}

	@Override
	protected void onAttributesChanged() {
		if (m_series != null) {
			// Without a series the change is stored but nobody is told.
			m_series.onAttributesChanged();
		}
	}

	@Override
	protected ChartEngine getChart() {
		return (m_series != null) ? m_series.getChart() : null;
	}

	@Override
	public String toString() {
		return (m_y.length > 0) ? String.valueOf(m_y[0]) : String.valueOf(m_x);
	}
}
