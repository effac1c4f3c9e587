/*
 * Wraps a list of points for one series. It sets and clears each point's series link and tells the
 * series after every add or clear.
 */
package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.List;

/**
 * Points of a series; every change is reported to the series.
 */
public class ChartPointCollection {
	/**
	 * Package-visible so other chart classes can read the points without going through the series.
	 */
	final List<ChartPoint> m_points = new ArrayList<ChartPoint>();
	private final ChartSeries m_series;

	ChartPointCollection(final ChartSeries series) {
		m_series = series;
	}

	public boolean add(final ChartPoint point) {
		m_points.add(point);
		// The link is set before the series is told, so the series already sees the point as its
		// own.
		point.m_series = m_series;
		m_series.onPointsChanged();
		return true;
	}

	public void clear() {
		// Points are detached before the list is emptied, so they stop passing attribute changes
		// to a series they left.
		for (final ChartPoint point : m_points) {
			point.m_series = null;
		}
		m_points.clear();
		m_series.onPointsChanged();
	}

	public int size() {
		return m_points.size();
	}

	public ChartPoint get(final int index) {
		return m_points.get(index);
	}
}
