/*
 * Holds one coordinate's scale and paints for a chart area, and turns the scale's visible range
 * into tick values, formatted labels and pixel positions. The area first calls measureCartesian or
 * measurePolar to learn the thickness, then layoutCartesian or layoutPolar to fix the bounds, then
 * the draw methods, which recompute ticks and labels from the current scale on every call. Changes
 * to visibility, spacing or format go through onScaleChanged, which asks the owning area for a
 * relayout because label sizes may change. getTicks feeds every drawing path.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.text.Format;
import java.util.ArrayList;

/**
 * Axis of a chart area: holds the scale of one coordinate and draws its line, ticks, labels and grid.
 */
public class ChartAxis extends ChartElement {
	/** Side of the series rectangle the axis is placed on. */
	public enum Position {
		/**
		 * Left, Right and VerticalCenter are vertical. drawCartesian puts labels left of the line
		 * for every vertical position except Right, and below it for every horizontal position
		 * except Top, so HorizontalCenter draws like Bottom and VerticalCenter like Left.
		 */
		Left(true),
		Right(true),
		Top(false),
		Bottom(false),
		HorizontalCenter(false),
		VerticalCenter(true);

		/** {@code true} if the axis runs vertically (it maps Y values). */
		public final boolean IsVertical;

		Position(final boolean vertical) {
			IsVertical = vertical;
		}
	}

	/** Value type: plain numbers. */
	static final int c_doubleValues = 0;
	/** Value type: dates as milliseconds. */
	static final int c_dateValues = 1;

	/** Most labels an axis draws, whatever the interval. */
	private static final int MAX_TICKS = 200;

	/**
	 * Fixed at construction; it decides whether measuring uses label widths or label height and
	 * which side the labels go on.
	 */
	private final Position m_position;
	private final ChartAxisScale m_scale;
	private final ChartAxisFormatWrapper m_formatWrapper;
	private final ArrayList<ChartAxisStripLine> m_stripLines = new ArrayList<ChartAxisStripLine>();
	/**
	 * Owning area, set by the area; while it is null, getChart returns null and onScaleChanged
	 * does nothing.
	 */
	private ChartArea m_area = null;
	private int m_valueType = c_doubleValues;
	private boolean m_visible = true;
	private boolean m_gridVisible = true;
	/** Gap between tick marks and labels. */
	private int m_spacing = 2;
	/** Length of the tick marks. */
	private int m_tickLength = 5;

	private final Paint m_linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint m_labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Written by layoutCartesian or layoutPolar and read by the draw methods; getBounds returns
	 * this same object, so callers see later layouts.
	 */
	private final Rect m_bounds = new Rect();

	/** Thickness set by the last measure, read by the area layout. */
	int dimention = 0;

	/**
	 * The scale and format wrapper are given this axis so they can reach it back. Grid lines
	 * default to grey at a quarter of full alpha, so they stay fainter than the black axis line.
	 */
	public ChartAxis(final Position position) {
		m_position = position;
		m_scale = new ChartAxisScale(this);
		m_formatWrapper = new ChartAxisFormatWrapper(this);

		m_linePaint.setColor(Color.BLACK);
		m_linePaint.setStyle(Paint.Style.STROKE);
		m_gridPaint.setColor(Color.argb(64, 128, 128, 128));
		m_gridPaint.setStyle(Paint.Style.STROKE);
		m_labelPaint.setColor(Color.BLACK);
	}

	public Position getPosition() {
		return m_position;
	}

	public ChartAxisScale getScale() {
		return m_scale;
	}

	public ChartArea getArea() {
		return m_area;
	}

	void setArea(final ChartArea area) {
		m_area = area;
	}

	@Override
	protected ChartEngine getChart() {
		return (m_area != null) ? m_area.getChart() : null;
	}

	/** Called by the scale when its range changes; labels may change size, so the area is laid out again. */
	void onScaleChanged() {
		// With no area the new value is only stored and is used at the next layout the area does.
		if (m_area != null) {
			m_area.invalidate(ChartArea.FLAG_RELAYOUT);
		}
	}

	int getValueTypeInternal() {
		return m_valueType;
	}

	/**
	 * @return {@code true} for the X (argument) axis of its area
	 */
	boolean isPrimaryAxis() {
		// Compares identity with the area's default X axis, so an axis with no area is never
		// primary.
		return (m_area != null) && (m_area.getDefaultXAxis() == this);
	}

	public boolean isInverted() {
		return m_scale.isInverted();
	}

	/**
	 * @return the value area fills start from: 0 moved into the visible range
	 */
	public double getOrigin() {
		// Example: a visible range 10..50 gives 10, a range -20..-5 gives -5, and a range -5..5
		// gives 0.
		return MathUtils.clamp(0.0, m_scale.getVisibleMinimum(), m_scale.getVisibleMaximum());
	}

	public boolean isVisible() {
		return m_visible;
	}

	public void setVisible(final boolean visible) {
		m_visible = visible;
		onScaleChanged();
	}

	public boolean getGridVisible() {
		return m_gridVisible;
	}

	/**
	 * @param spacing gap in pixels between the tick marks and the labels
	 */
	public void setSpacing(final int spacing) {
		m_spacing = spacing;
		onScaleChanged();
	}

	public Paint getLinePaint() {
		return m_linePaint;
	}

	public TextPaint getLabelPaint() {
		return m_labelPaint;
	}

	/**
	 * @param format format of the labels; it gets a {@link Double} (or a {@link java.util.Date} on date axes)
	 */
	public void setFormat(final Format format) {
		m_formatWrapper.setFormat(format);
		onScaleChanged();
	}

	public Rect getBounds() {
		return m_bounds;
	}

	/**
	 * @return the values of the visible ticks
	 */
	private double[] getTicks() {
		// Interval, minimum and maximum are read once, so every tick in one call comes from the
		// same visible range.
		final double interval = m_scale.getVisibleInterval();
		final double min = m_scale.getVisibleMinimum();
		final double max = m_scale.getVisibleMaximum();

		// A NaN interval fails the "> 0" test as well, so any unusable range draws no ticks
		// instead of looping forever or filling the array.
		if (!(interval > 0) || Double.isInfinite(interval) || Double.isNaN(min) || Double.isNaN(max) || Double.isInfinite(max - min)) {
			return new double[0];
		}

		final double[] ticks = new double[MAX_TICKS];
		int count = 0;
		final ChartAxisScale.IntervalIterator iterator = m_scale.createIterator();
		// The do-while always tests the iterator's first value. Values outside min..max are
		// skipped and do not count toward MAX_TICKS, so the loop ends at 200 kept ticks or when
		// next() returns false.
		do {
			final double value = iterator.current();
			if (value >= min && value <= max) {
				ticks[count++] = value;
			}
		} while (count < MAX_TICKS && iterator.next());

		// Trims to the number of ticks kept, so callers can use result.length as the tick count.
		final double[] result = new double[count];
		System.arraycopy(ticks, 0, result, 0, count);
		return result;
	}

	private String[] getLabels(final double[] ticks) {
		final String[] labels = new String[ticks.length];
		// prepeare runs once per batch, before any label is formatted.
		m_formatWrapper.prepeare();
		for (int i = 0; i < ticks.length; i++) {
			labels[i] = m_formatWrapper.format(ticks[i]);
		}
		return labels;
	}

	private float getLabelHeight() {
		final Paint.FontMetrics metrics = m_labelPaint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full line height.
		return metrics.descent - metrics.ascent;
	}

	private float getMaxLabelWidth(final String[] labels) {
		float width = 0;
		for (final String label : labels) {
			width = Math.max(width, m_labelPaint.measureText(label));
		}
		return width;
	}

	/**
	 * Measures the thickness of the axis beside the series rectangle: tick, spacing and labels.
	 * @return the thickness, also kept in {@link #dimention}
	 */
	int measureCartesian(final int width, final int height) {
		// A vertical axis is as thick as its widest label, a horizontal one as its line height.
		// Example: tick 5 + spacing 2 + widest label 37.2 px rounded up to 38 gives 45.
		final String[] labels = getLabels(getTicks());
		final float labelSize = m_position.IsVertical ? getMaxLabelWidth(labels) : getLabelHeight();

		dimention = m_tickLength + m_spacing + (int) Math.ceil(labelSize);
		return dimention;
	}

	void layoutCartesian(final float left, final float top, final float right, final float bottom) {
		// The float edges are truncated to whole pixels.
		m_bounds.set((int) left, (int) top, (int) right, (int) bottom);
	}

	/**
	 * Draws the axis line, the tick marks and the labels in the bounds.
	 */
	void drawCartesian(final Canvas canvas) {
		final double[] ticks = getTicks();
		final String[] labels = getLabels(ticks);
		final Rect b = m_bounds;

		if (m_position.IsVertical) {
			// the line lies on the side that touches the series rectangle
			final boolean labelsLeft = (m_position != Position.Right);
			// The line sits on the edge next to the series rectangle, so ticks and labels grow
			// away from the series into the axis bounds.
			final float x = labelsLeft ? b.right : b.left;
			final float tickEnd = labelsLeft ? x - m_tickLength : x + m_tickLength;
			final float labelX = labelsLeft ? tickEnd - m_spacing : tickEnd + m_spacing;
			final Paint.FontMetrics metrics = m_labelPaint.getFontMetrics();

			m_labelPaint.setTextAlign(labelsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
			canvas.drawLine(x, b.top, x, b.bottom, m_linePaint);

			for (int i = 0; i < ticks.length; i++) {
				// Coefficient 0 maps to the bottom edge and 1 to the top. Example: height 200 and
				// coefficient 0.25 put the tick 50 px above the bottom.
				final float y = (float) (b.bottom - b.height() * m_scale.valueToCoefficient(ticks[i]));
				canvas.drawLine(x, y, tickEnd, y, m_linePaint);
				// text centred on the tick
				canvas.drawText(labels[i], labelX, y - (metrics.ascent + metrics.descent) / 2, m_labelPaint);
			}
		} else {
			final boolean labelsBelow = (m_position != Position.Top);
			final float y = labelsBelow ? b.top : b.bottom;
			final float tickEnd = labelsBelow ? y + m_tickLength : y - m_tickLength;
			final Paint.FontMetrics metrics = m_labelPaint.getFontMetrics();
			// Below the line, subtracting the negative ascent puts the top of the text one spacing
			// past the tick end. Above the line, subtracting the descent keeps the bottom of the
			// text one spacing before it.
			final float baseline = labelsBelow ? tickEnd + m_spacing - metrics.ascent : tickEnd - m_spacing - metrics.descent;

			m_labelPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawLine(b.left, y, b.right, y, m_linePaint);

			for (int i = 0; i < ticks.length; i++) {
				// Coefficient 0 maps to the left edge; a horizontal axis grows to the right.
				final float x = (float) (b.left + b.width() * m_scale.valueToCoefficient(ticks[i]));
				canvas.drawLine(x, y, x, tickEnd, m_linePaint);
				canvas.drawText(labels[i], x, baseline, m_labelPaint);
			}
		}
	}

	/**
	 * Draws a grid line across the series rectangle at every tick.
	 */
	void drawCartesianGrid(final Canvas canvas, final Rect seriesBounds) {
		// Ticks come from this axis but lines span the series rectangle passed in, not the axis
		// bounds.
		for (final double tick : getTicks()) {
			final double coefficient = m_scale.valueToCoefficient(tick);
			if (m_position.IsVertical) {
				final float y = (float) (seriesBounds.bottom - seriesBounds.height() * coefficient);
				canvas.drawLine(seriesBounds.left, y, seriesBounds.right, y, m_gridPaint);
			} else {
				final float x = (float) (seriesBounds.left + seriesBounds.width() * coefficient);
				canvas.drawLine(x, seriesBounds.top, x, seriesBounds.bottom, m_gridPaint);
			}
		}
	}

	void drawStriplines(final Canvas canvas, final Rect seriesBounds) {
		for (final ChartAxisStripLine stripLine : m_stripLines) {
			stripLine.draw(canvas, seriesBounds, this);
		}
	}

	/**
	 * Measures the radius left for a polar chart once the labels around the circle are placed.
	 */
	float measurePolar(final int width, final int height) {
		// Labels stick out around the whole circle, so the larger of width and height decides the
		// thickness.
		final String[] labels = getLabels(getTicks());
		final float labelSize = Math.max(getMaxLabelWidth(labels), getLabelHeight());

		dimention = m_tickLength + m_spacing + (int) Math.ceil(labelSize);
		// Integer halving before subtracting. Example: 300×201 with thickness 30 gives 201/2 =
		// 100, minus 30 = 70. Too small a rectangle gives 0, not a negative radius.
		return Math.max(0, Math.min(width, height) / 2 - dimention);
	}

	void layoutPolar(final float left, final float top, final float right, final float bottom) {
		m_bounds.set((int) left, (int) top, (int) right, (int) bottom);
	}

	/**
	 * Draws the circle of a polar chart with its ticks and labels; X values run clockwise from 0 degrees.
	 */
	void drawPolar(final Canvas canvas) {
		final double[] ticks = getTicks();
		final String[] labels = getLabels(ticks);
		final float cx = m_bounds.exactCenterX();
		final float cy = m_bounds.exactCenterY();
		final float radius = Math.min(m_bounds.width(), m_bounds.height()) / 2.0f;
		final Paint.FontMetrics metrics = m_labelPaint.getFontMetrics();

		m_labelPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawCircle(cx, cy, radius, m_linePaint);

		for (int i = 0; i < ticks.length; i++) {
			// Coefficient 0.25 gives 90°. Zero degrees points right, and the canvas Y axis grows
			// downward, so rising angles turn clockwise.
			final double angle = Math.toRadians(360.0 * m_scale.valueToCoefficient(ticks[i]));
			final float cos = (float) Math.cos(angle);
			final float sin = (float) Math.sin(angle);
			// Labels are centred half a line height beyond the tick end and spacing, so text does
			// not overlap the circle.
			final float labelRadius = radius + m_tickLength + m_spacing + getLabelHeight() / 2;

			canvas.drawLine(cx + radius * cos, cy + radius * sin, cx + (radius + m_tickLength) * cos, cy + (radius + m_tickLength) * sin, m_linePaint);
			canvas.drawText(labels[i], cx + labelRadius * cos, cy + labelRadius * sin - (metrics.ascent + metrics.descent) / 2, m_labelPaint);
		}
	}

	/**
	 * Draws the grid of a polar chart: spokes at the X ticks, circles at the Y ticks.
	 */
	void drawPolarGrid(final Canvas canvas, final Rect seriesBounds, final boolean isXAxis) {
		final float cx = seriesBounds.exactCenterX();
		final float cy = seriesBounds.exactCenterY();
		final float radius = Math.min(seriesBounds.width(), seriesBounds.height()) / 2.0f;

		for (final double tick : getTicks()) {
			final double coefficient = m_scale.valueToCoefficient(tick);
			if (isXAxis) {
				final double angle = Math.toRadians(360.0 * coefficient);
				canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), m_gridPaint);
			} else {
				// Circles grow from the centre with the coefficient. Example: coefficient 0.5
				// draws a circle of half the radius.
				canvas.drawCircle(cx, cy, (float) (radius * coefficient), m_gridPaint);
			}
		}
	}
}
