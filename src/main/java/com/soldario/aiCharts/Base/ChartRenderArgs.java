/*
 * Bundles everything one series draw needs: the canvas, the series, its area's default and actual
 * axes, and the series rectangle. It also maps values to pixels inside that rectangle. create
 * builds it and draw hands it to the series' ChartType, which then calls getPoint or getRect for
 * coordinates, isVisible to cull shapes, and addRegion to put hit-test regions into the area's
 * Regions map (region as key, tag as value). getSideBySideOffset and getStackedValue read
 * area-wide state (side-by-side items, minimum X distance, visible series) so one series can be
 * placed next to, or on top of, the others.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * What a chart type needs to draw one series: the canvas, the series, its axes and the series
 * rectangle, and the mapping of values to pixels.
 */
public final class ChartRenderArgs {
	/** Part of the X distance between points that side-by-side series share. */
	private static final double SIDE_BY_SIDE_WIDTH = 0.8;

	public final Canvas Canvas;
	public final ChartSeries Series;
	/** Axes of the area. */
	public final ChartAxis XAxis;
	public final ChartAxis YAxis;
	/** Axes the series values map to. */
	public final ChartAxis ActualXAxis;
	public final ChartAxis ActualYAxis;
	/** Series rectangle. */
	public final Rect Bounds;
	/** {@code true} when the chart records hit-test regions. */
	public final boolean IsRegionEnabled;

	/**
	 * Area the series resolves to when the arguments are built; the region map, side-by-side items
	 * and visible series are all read from it.
	 */
	private final ChartArea m_area;
	/**
	 * Read from the type once, so every getPoint call during one draw swaps the axes the same way.
	 */
	private final boolean m_rotated;

	private ChartRenderArgs(final Canvas canvas, final ChartSeries series, final Rect bounds) {
		final ChartEngine chart = series.getChart();

		Canvas = canvas;
		Series = series;
		Bounds = bounds;
		m_area = series.getAreaInst();
		XAxis = m_area.getDefaultXAxis();
		YAxis = m_area.getDefaultYAxis();
		ActualXAxis = series.getActualXAxis();
		ActualYAxis = series.getActualYAxis();
		// With no chart, or with hit testing off, this stays false and types skip building
		// regions.
		IsRegionEnabled = (chart != null) && chart.isHitTestEnabled();
		m_rotated = series.getType().isRotated();
	}

	static ChartRenderArgs create(final Canvas canvas, final ChartSeries series, final Rect seriesBounds) {
		return new ChartRenderArgs(canvas, series, seriesBounds);
	}

	/** Draws the series with its type. */
	public void draw() {
		Series.getType().draw(this);
	}

	/**
	 * Draws point markers and labels; series carry no marker settings, so there is nothing to draw.
	 */
	public void drawMarkers() {
	}

	/**
	 * Allocates a new PointF per call; the three-argument overload fills the caller's object
	 * instead.
	 */
	public PointF getPoint(final double x, final double y) {
		return getPoint(x, y, new PointF());
	}

	/**
	 * Maps a value pair to a pixel of the series rectangle (X across and Y up, swapped for rotated types).
	 */
	public PointF getPoint(final double x, final double y, final PointF out) {
		// Each value becomes a fraction of its axis scale. With left 10, bottom 210, width 100,
		// height 200 and fractions 0.25 (X) and 0.5 (Y), the pixel is (35, 110); rotated, it is
		// (60, 160). Y is subtracted from the bottom because screen Y grows downward.
		final double xCoefficient = ActualXAxis.getScale().valueToCoefficient(x);
		final double yCoefficient = ActualYAxis.getScale().valueToCoefficient(y);

		if (m_rotated) {
			out.set((float) (Bounds.left + Bounds.width() * yCoefficient), (float) (Bounds.bottom - Bounds.height() * xCoefficient));
		} else {
			out.set((float) (Bounds.left + Bounds.width() * xCoefficient), (float) (Bounds.bottom - Bounds.height() * yCoefficient));
		}
		return out;
	}

	/**
	 * Maps the rectangle between two value pairs to pixels.
	 */
	public RectF getRect(final double x1, final double y1, final double x2, final double y2, final RectF out) {
		final PointF p1 = getPoint(x1, y1);
		final PointF p2 = getPoint(x2, y2);

		// Min and max keep the result ordered (left <= right, top <= bottom) whichever corner
		// comes first and whether or not the type is rotated.
		out.set(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.max(p1.x, p2.x), Math.max(p1.y, p2.y));
		return out;
	}

	/**
	 * Records the path, cut to the clip rectangle, as a hit-test region of the tag.
	 */
	public void addRegion(final Path path, final Rect clip, final Object tag) {
		final Region region = new Region();
		// The clip region limits the path region, so a hit shape never reaches outside the given
		// rectangle.
		region.setPath(path, new Region(clip));
		m_area.Regions.put(region, tag);
	}

	/**
	 * Records the rectangle as a hit-test region of the tag.
	 */
	public void addRegion(final RectF rect, final Object tag) {
		// The int casts truncate left and top, while Math.ceil rounds right and bottom up. For
		// non-negative pixels the region therefore covers the whole rectangle: 10.6, 20.2 to 30.1,
		// 40.7 gives 10, 20 to 31, 41.
		m_area.Regions.put(new Region((int) rect.left, (int) rect.top, (int) Math.ceil(rect.right), (int) Math.ceil(rect.bottom)), tag);
	}

	/**
	 * @return {@code true} if the rectangle touches the series rectangle
	 */
	public boolean isVisible(final float left, final float top, final float right, final float bottom) {
		// Edges are inclusive, so a rectangle that only touches the border of the series rectangle
		// counts as visible.
		return (left <= Bounds.right) && (right >= Bounds.left) && (top <= Bounds.bottom) && (bottom >= Bounds.top);
	}

	/**
	 * Place of this series among the side-by-side series of the area, as X offsets from a point's X.
	 * The series share {@value #SIDE_BY_SIDE_WIDTH} of the smallest X distance between points.
	 */
	public DoubleRange getSideBySideOffset() {
		final ArrayList<ChartArea.SideBySideItem> items = m_area.getSbsItems();
		double distance = m_area.getMinXDistance();

		// MAX_VALUE from getMinXDistance is treated as no distance found, and a distance of 1 is
		// used instead.
		if (distance == Double.MAX_VALUE) {
			distance = 1;
		}

		final double width = distance * SIDE_BY_SIDE_WIDTH;
		// At least one slot, so an empty item list does not divide by zero.
		final int count = Math.max(1, items.size());
		int index = 0;

		// A series not found in the list keeps index 0 and takes the first slot.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(Series)) {
				index = i;
				break;
			}
		}

		final double slot = width / count;
		// Slots run left to right from -width/2. A distance of 2 gives a width of 1.6; with four
		// items each slot is 0.4, and index 1 gets -0.4 to 0.0.
		final double minimum = -width / 2 + index * slot;
		return new DoubleRange(minimum, minimum + slot);
	}

	/**
	 * Value of a point stacked on the same-X points of the series before it in the same stack
	 * (same type and stack group).
	 * @param top {@code true} to include the point's own value (top edge), {@code false} for its bottom edge
	 * @return the stacked value; a percent of the stack total for 100% stacked types
	 */
	public double getStackedValue(final ChartPoint point, final int valueIndex, final boolean top) {
		final ChartType type = Series.getType();
		final String group = Series.getAttribute(ChartType.INTERNAL_STACK_GROUP);
		final boolean percent = type.isStacked100();
		double value = 0;
		double total = 0;
		boolean before = true;

		// The order of m_visibleSeries decides which series count as before this one.
		for (final ChartSeries series : m_area.m_visibleSeries) {
			// The drawn series uses the given point's own value; the other series look theirs up
			// by the same X.
			if (series == Series) {
				before = false;
				if (top) {
					value += valueOrZero(point.getY(valueIndex));
				}
				total += valueOrZero(point.getY(valueIndex));
			} else if ((series.getType().getClass() == type.getClass()) && TextUtils.equals(series.getAttribute(ChartType.INTERNAL_STACK_GROUP), group)) {
				final double y = getValueAt(series, point.m_x, valueIndex);
				if (before) {
					value += y;
				}
				total += y;
			}
		}

		// With values 2, 3 and 5 at one X and this series second, top gives 5 and bottom gives 2.
		// For 100% stacks the total is 10, so these become 50 and 20. A zero total gives 0.
		if (percent) {
			value = (total != 0) ? (100.0 * value / total) : 0;
		}
		return value;
	}

	/**
	 * Matches X exactly and takes the first such point; a series with no point at that X
	 * contributes 0.
	 */
	private static double getValueAt(final ChartSeries series, final double x, final int valueIndex) {
		for (final ChartPoint point : series.getPointsCache()) {
			if (point.m_x == x) {
				return valueOrZero(point.getY(valueIndex));
			}
		}
		return 0;
	}

	/**
	 * Missing values (NaN) add nothing to the sums.
	 */
	private static double valueOrZero(final double value) {
		return Double.isNaN(value) ? 0 : value;
	}
}
