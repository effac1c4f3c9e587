package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * Defines the settings of Strip Line of Axis.
 */
public final class ChartAxisStripLine {
	/**
	 * NaN start or end means the visible minimum or maximum is used when drawing.
	 */
	private double m_start = Double.NaN;
	private double m_end = Double.NaN;
	/**
	 * Infinite width makes one strip span from start to end.
	 */
	private double m_width = Double.POSITIVE_INFINITY;
	/**
	 * Zero period draws one strip only.
	 */
	private double m_period = 0;

	private Paint m_paint = new Paint();
	private Drawable m_background = null;

	private String m_text = null;
	private Alignment m_horizontalAlignment = Alignment.Center;
	private Alignment m_verticalAlignment = Alignment.Center;
	private Paint m_textPaint = new Paint();

	/**
	 * Initializes a new instance of the {@link ChartAxisStripLine} class.
	 */
	public ChartAxisStripLine() {
		// Default fill is semi-transparent white.
		m_paint.setColor(Color.argb(100, 0xff, 0xff, 0xff));
		m_paint.setAntiAlias(true);
	}

	/**
	 * Initializes a new instance of the {@link ChartAxisStripLine} class.
	 * 
	 * @param width
	 *            The StripWidth.
	 * @param period
	 *            The Interval.
	 */
	public ChartAxisStripLine(double width, double period) {
		this();

		m_width = width;
		m_period = period;
	}

	/**
	 * Gets the start of strip, in the unit of axis values.
	 * 
	 * @return the start.
	 */
	public double getStart() {
		return m_start;
	}

	/**
	 * Sets the start of strip, in the unit of axis values.
	 * 
	 * @param value
	 *            New value
	 */
	public void setStart(double value) {
		m_start = value;
	}

	/**
	 * Gets the end of strip, in the unit of axis values.
	 * 
	 * @return the end
	 */
	public double getEnd() {
		return m_end;
	}

	/**
	 * Sets the end of strip, in the unit of axis values.
	 * 
	 * @param value
	 *            New value
	 */
	public void setEnd(double value) {
		m_end = value;
	}

	/**
	 * Gets the Strip Width, in the same unit as specified in the Start and End.
	 * When Double.POSITIVE_INFINITY is set, strip will be displayed to end of value range.
	 * 
	 * @return the width.
	 */
	public double getWidth() {
		return m_width;
	}

	/**
	 * Sets the Strip Width, in the same unit as specified in the Start and End.
	 * 
	 * @param value
	 *            New value
	 */
	public void setWidth(double value) {
		m_width = value;
	}

	/**
	 * Gets the Strip Period; the interval between strips, in the unit of axis values.<br/>
	 * 
	 * @return the period.
	 */
	public double getPeriod() {
		return m_period;
	}

	/**
	 * Sets the Strip Period; the interval between strips, in the unit of axis values.<br/>
	 * When value 0 (default) is set, only one band will be displayed.
	 * 
	 * @param value
	 *            New value
	 */
	public void setPeriod(double value) {
		m_period = value;
	}

	/**
	 * Gets the color.
	 * 
	 * @return the new color
	 */
	public int getColor() {
		return m_paint.getColor();
	}

	/**
	 * Sets the color.
	 * This property has no effect when a background drawable is set.
	 * 
	 * @param value
	 *            the new color
	 */
	public void setColor(int value) {
		m_paint.setColor(value);
	}

	/**
	 * Gets the background.
	 * 
	 * @return the background
	 */
	public Drawable getBackground() {
		return m_background;
	}

	/**
	 * Sets the background.
	 * 
	 * @param value
	 *            the new background
	 */
	public void setBackground(Drawable value) {
		m_background = value;
	}

	/**
	 * Sets the text.
	 * 
	 * @param value
	 *            the new text
	 */
	public void setText(String value) {
		m_text = value;
	}

	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText() {
		return m_text;
	}

	/**
	 * Gets the text painter.
	 * 
	 * @return the text painter
	 */
	public Paint getTextPaint() {
		return m_textPaint;
	}

	/**
	 * Sets the positon of strip text, this affect both vertical and horizontal alignment.
	 * Default value is Alignment.Center.
	 * 
	 * @param horizontal Position in horizontal
	 * @param vertical Position in vertical
	 */
	public void setAlignment(Alignment horizontal, Alignment vertical) {
		setHorizontalAlignment(horizontal);
		setVerticalAlignment(vertical);
	}

	/**
	 * Gets the positon of strip text in vertical coordinate (default is Alignment.Center).
	 * 
	 * @return the new vertical position
	 */
	public Alignment getVerticalAlignment() {
		return m_verticalAlignment;
	}

	/**
	 * Sets the positon of strip text in vertical coordinate (default is Alignment.Center).
	 * 
	 * @param value
	 *            the new vertical position
	 */
	public void setVerticalAlignment(Alignment value) {
		if (m_verticalAlignment != value) {
			m_verticalAlignment = value;
		}
	}

	/**
	 * Gets the positon of strip text in horizontal coordinate (default is Alignment.Center).
	 * 
	 * @return the new horizontal position
	 */
	public Alignment getHorizontalAlignment() {
		return m_horizontalAlignment;
	}

	/**
	 * Sets the positon of strip text in horizontal coordinate (default is Alignment.Center).
	 * 
	 * @param value
	 *            the new horizontal position
	 */
	public void setHorizontalAlignment(Alignment value) {
		if (m_horizontalAlignment != value) {
			m_horizontalAlignment = value;
		}
	}

	/**
	 * Draws strip on specified canvas in specified bounds and associated with specified axis.
	 * 
	 * @param canvas
	 *            current canvas to draw
	 * @param bounds
	 *            current strip drawing bounds
	 * @param axis
	 *            the axis this strip belongs to
	 */
	protected void draw(Canvas canvas, Rect bounds, ChartAxis axis) {
		Rect tRect = new Rect();
		Rect textBounds = new Rect();
		RectF rect = new RectF(bounds);
		ChartAxisScale scale = axis.getScale();
		boolean isVertical = axis.getPosition().IsVertical;

		// 0) prepare for work
		boolean hasText = !TextUtils.isEmpty(m_text);

		double startLength = Double.isNaN(m_start) ? scale.getVisibleMinimum() : m_start;
		double endLength = Double.isNaN(m_end) ? scale.getVisibleMaximum() : m_end;
		// An infinite width is replaced by the whole start-to-end span.
		double BandWidth = Double.isInfinite(m_width) ? endLength - startLength : m_width;

		if (hasText) {
			m_textPaint.getTextBounds(m_text, 0, m_text.length(), textBounds);
		}

		// Strips are drawn from start to end, one every period;
		// a zero period draws a single strip.
		for (double i = startLength; i < endLength; i += m_period) {
			// Coefficients already account for scale inversion; the axis check below only picks
			// the edge drawing starts from.
			double origin = scale.valueToCoefficient(i);
			double location = scale.valueToCoefficient(i + BandWidth);

			rect.set(bounds);
			if (isVertical) {
				if (axis.isInverted()) {
					// Vertical axes grow upward, so non-inverted strips are measured from the
					// bottom.
					rect.top = (float) (bounds.bottom - bounds.height() * origin);
					rect.bottom = (float) (bounds.bottom - bounds.height() * location);
				} else {
					rect.bottom = (float) (bounds.bottom - bounds.height() * origin);
					rect.top = (float) (bounds.bottom - bounds.height() * location);
				}
			} else {
				if (axis.isInverted()) {
					rect.right = (float) (bounds.left + bounds.width() * origin);
					rect.left = (float) (bounds.left + bounds.width() * location);
				} else {
					rect.left = (float) (bounds.left + bounds.width() * origin);
					rect.right = (float) (bounds.left + bounds.width() * location);
				}
			}
			
			if (m_background == null) {
				canvas.drawRect(rect, m_paint);
			} else {
				rect.round(tRect);

				m_background.setBounds(tRect);
				m_background.draw(canvas);
				
				// Text is placed inside the drawable padding, not over its border.
				m_background.getPadding(tRect);  
				rect.left += tRect.left;
				rect.top += tRect.top;
				rect.right -= tRect.right;
				rect.bottom -= tRect.bottom;
			}

			if (hasText) {
				LayoutUtils.layoutInsideRect(
						rect,
						textBounds.width(),
						textBounds.height(),
						m_horizontalAlignment,
						m_verticalAlignment,
						rect);

				// Text is drawn with its baseline at the bottom of the laid-out rectangle.
				canvas.drawText(m_text, rect.left, rect.bottom, m_textPaint);
			}

			// no repeat is allowed
			if (m_period == 0) {
				break;
			}
		}
	}
}
