/*
 * Captures a series' axis scales, its area's series rectangle and its type's rotation once, at
 * create time. It then maps value pairs to pixels with the same arithmetic as
 * ChartRenderArgs.getPoint. The series must already be in an area with axes, because the
 * constructor dereferences them directly.
 */
package com.soldario.aiCharts.Base;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Maps the values of a series to pixels of its area, as the series is drawn.
 */
public class ChartTransform {
	private final ChartAxisScale m_xScale;
	private final ChartAxisScale m_yScale;
	private final Rect m_bounds;
	private final boolean m_rotated;

	private ChartTransform(final ChartSeries series) {
		final ChartArea area = series.getAreaInst();

		m_xScale = series.getActualXAxis().getScale();
		m_yScale = series.getActualYAxis().getScale();
		m_bounds = area.getSeriesBounds();
		m_rotated = series.getType().isRotated();
	}

	/**
	 * @param series a series that lies in an area of a chart
	 */
	public static ChartTransform create(final ChartSeries series) {
		return new ChartTransform(series);
	}

	public PointF getPoint(final double x, final double y, final PointF out) {
		final double xCoefficient = m_xScale.valueToCoefficient(x);
		final double yCoefficient = m_yScale.valueToCoefficient(y);

		if (m_rotated) {
			// Rotated types put the Y fraction across and the X fraction up.
			out.set((float) (m_bounds.left + m_bounds.width() * yCoefficient), (float) (m_bounds.bottom - m_bounds.height() * xCoefficient));
		} else {
			out.set((float) (m_bounds.left + m_bounds.width() * xCoefficient), (float) (m_bounds.bottom - m_bounds.height() * yCoefficient));
		}
		return out;
	}
}
