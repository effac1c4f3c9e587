/*
 * Holds a series' name, type, point declaration, area and legend names, and its points, and
 * resolves those names against the owning chart once setChart has been called. Setters store the
 * value and forward a change code to the chart; with no chart yet, nothing is validated or sent.
 * Points live in a ChartPointCollection and drawing code reads them through getPointsCache, a
 * lazily built array that onPointsChanged clears. The X range comes from that array, while the Y
 * range is left to the type. Attributes from XML go through inflateAttributes, which sets fields
 * directly.
 */
package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.util.AttributeSet;

import com.soldario.aiCharts.Types.ChartTypes;

/**
 * A named set of points drawn by one chart type in one area of the chart.
 */
public class ChartSeries extends ChartPointAttributes implements INamedChartItem {
	private String m_name = null;
	private ChartType m_type;
	/**
	 * Value layout of each point; rebuilt from the type's required usages whenever the type
	 * changes.
	 */
	private ChartPointDeclaration m_declaration;
	/** Area name; {@code null} means the first area of the chart. */
	private String m_areaName = null;
	/** Legend name; {@code null} means the first legend of the chart. */
	private String m_legendName = null;
	/**
	 * Set by setChart. While it is null, names are not validated, no notifications go out, and the
	 * area and legend resolve to null.
	 */
	private ChartEngine m_chart = null;
	private final ChartPointCollection m_points = new ChartPointCollection(this);
	/** Points as an array, rebuilt after a change. */
	private ChartPoint[] m_pointsCache = null;

	public ChartSeries(final ChartType type) {
		this(null, type);
	}

	public ChartSeries(final String name, final ChartType type) {
		m_name = name;
		m_type = type;
		m_declaration = new ChartPointDeclaration(type.getRequiredUsages());
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public void setName(final String name) {
		if (null != m_chart) {
			// Runs before the assignment, so an exception from validateName leaves the old name in
			// place.
			m_chart.getSeries().validateName(name);
		}
		m_name = name;
		sendNotification(16);
	}

	public ChartType getType() {
		return m_type;
	}

	public void setType(final ChartType type) {
		m_type = type;
		// Rebuilt so that point value indexes match the new type.
		m_declaration = new ChartPointDeclaration(type.getRequiredUsages());
		sendNotification(16);
	}

	/**
	 * Sets the area the series is drawn in.
	 * @param areaName name of the area, {@code null} for the first area
	 */
	public void setArea(final String areaName) {
		m_areaName = areaName;
		sendNotification(16);
	}

	public String getArea() {
		return m_areaName;
	}

	ChartArea getAreaInst() {
		// Null without a chart. With a null name it is the first area, or null when the chart has
		// no areas.
		ChartArea area = null;
		if (null != m_chart) {
			final ChartNamedCollection<ChartArea> areas = m_chart.getAreas();
			if (m_areaName == null) {
				area = areas.isEmpty() ? null : areas.get(0);
			} else {
				area = areas.get(m_areaName);
			}
		}
		return area;
	}

	ChartLegend getLegendInst() {
		ChartLegend legend = null;
		if (null != m_chart) {
			final ChartNamedCollection<ChartLegend> legends = m_chart.getLegends();
			if (m_legendName == null) {
				legend = legends.isEmpty() ? null : legends.get(0);
			} else {
				legend = legends.get(m_legendName);
			}
		}
		return legend;
	}

	/**
	 * @return the X axis of the area the series is drawn in, {@code null} if it has no area
	 */
	public ChartAxis getActualXAxis() {
		final ChartArea area = getAreaInst();
		return (area != null) ? area.getDefaultXAxis() : null;
	}

	/**
	 * @return the Y axis of the area the series is drawn in, {@code null} if it has no area
	 */
	public ChartAxis getActualYAxis() {
		final ChartArea area = getAreaInst();
		return (area != null) ? area.getDefaultYAxis() : null;
	}

	public ChartPointCollection getPoints() {
		return m_points;
	}

	public ChartPoint[] getPointsCache() {
		if (m_pointsCache == null) {
			// Built once from the collection's list and returned as the same array until
			// onPointsChanged clears it.
			m_pointsCache = m_points.m_points.toArray(new ChartPoint[m_points.m_points.size()]);
		}
		return m_pointsCache;
	}

	public ChartPointDeclaration getPointDeclaration() {
		return m_declaration;
	}

	DoubleRange getXRange() {
		final ChartPoint[] points = getPointsCache();
		// No points gives null rather than a MAX_VALUE to -MAX_VALUE range.
		if (points.length == 0) {
			return null;
		}

		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (final ChartPoint point : points) {
			min = Math.min(min, point.m_x);
			max = Math.max(max, point.m_x);
		}
		return new DoubleRange(min, max);
	}

	DoubleRange getYRange() {
		return m_type.getYRange(this);
	}

	void onPointsChanged() {
		// Clearing the cache makes the next getPointsCache call rebuild the array from the changed
		// points.
		m_pointsCache = null;
		sendNotification(32);
		sendNotification(64);
	}

	@Override
	protected void onAttributesChanged() {
		if (null != m_chart) {
			// Attribute changes request a redraw directly rather than sending a change code.
			m_chart.invalidate(0);
		}
	}

	@Override
	protected ChartPointAttributes getParentAttributes() {
		return null;
	}

	@Override
	protected int getDefaultColor() {
		if (null != m_chart && null != m_chart.getPalette()) {
			// Colour comes from the palette by the series' position in the chart's series
			// collection; without a chart or palette it is opaque black.
			return m_chart.getPalette().getColor(m_chart.getSeries().indexOf(this));
		}
		return 0xff000000;
	}

	private void sendNotification(final int action) {
		if (null != m_chart) {
			m_chart.sendNotification(action);
		}
	}

	void setChart(final ChartEngine chart) {
		m_chart = chart;
	}

	@Override
	protected ChartEngine getChart() {
		return m_chart;
	}

	@Override
	protected void inflateAttributes(final Resources res, final String name, final int index, final AttributeSet attrs) {
		if ("name".equalsIgnoreCase(name)) {
			// Names match case-insensitively. Name, area and legend are stored directly, with no
			// validation or notification.
			m_name = attrs.getAttributeValue(index);
		} else if ("area".equalsIgnoreCase(name)) {
			m_areaName = attrs.getAttributeValue(index);
		} else if ("legend".equalsIgnoreCase(name)) {
			m_legendName = attrs.getAttributeValue(index);
		} else if ("type".equalsIgnoreCase(name)) {
			final ChartType type = ChartTypes.get(attrs.getAttributeValue(index));
			// An unknown type name keeps the current type.
			if (type != null) {
				setType(type);
			}
		} else {
			super.inflateAttributes(res, name, index, attrs);
		}
	}

	@Override
	public String toString() {
		// Unnamed series show their type name, for example Line.
		return (m_name != null) ? m_name : m_type.getName();
	}
}
