/*
 * Splits its text into lines, measures the widest line and the total height, places that box in a
 * rectangle with LayoutUtils, and draws the lines from the top down. Callers set text and paint,
 * then call layout before draw, because draw uses the rectangle that layout found.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * A text of one or more lines ('\n') that is measured, placed in a rectangle and drawn.
 */
class ChartTextBlock {
	String text = null;
	TextPaint paint;
	/** Size found by {@link #measure()}. */
	final PointF size = new PointF();
	/** Place found by {@link #layout(Rect, int)}. */
	private final RectF m_rect = new RectF();

	ChartTextBlock(final TextPaint paint) {
		this.paint = paint;
	}

	private String[] getLines() {
		// Java's split drops trailing empty strings, so text ending in one newline gives no extra
		// line; null text gives none.
		return (text != null) ? text.split("\n") : new String[0];
	}

	/** Measures the text with the paint into {@link #size}. */
	void measure() {
		float width = 0;
		final String[] lines = getLines();

		if (paint != null) {
			for (final String line : lines) {
				width = Math.max(width, paint.measureText(line));
			}
			final Paint.FontMetrics metrics = paint.getFontMetrics();
			// Ascent is negative, so descent minus ascent is a line height: ascent -12, descent 4
			// and three lines give a height of 48.
			size.set(width, lines.length * (metrics.descent - metrics.ascent));
		} else {
			size.set(0, 0);
		}
	}

	/**
	 * Places the measured text in the rectangle.
	 * @param gravity packed alignment (LayoutUtils.toGravity)
	 */
	void layout(final Rect bounds, final int gravity) {
		measure();
		LayoutUtils.layoutInsideRect(bounds, size.x, size.y, gravity, m_rect);
	}

	void draw(final Canvas canvas) {
		if (paint == null) {
			return;
		}

		final Paint.FontMetrics metrics = paint.getFontMetrics();
		final float lineHeight = metrics.descent - metrics.ascent;
		final Paint.Align align = paint.getTextAlign();
		// The first baseline sits one ascent below the rectangle's top.
		float y = m_rect.top - metrics.ascent;

		// Drawing from the left edge needs LEFT alignment; the caller's alignment is restored
		// afterwards.
		paint.setTextAlign(Paint.Align.LEFT);
		for (final String line : getLines()) {
			canvas.drawText(line, m_rect.left, y, paint);
			y += lineHeight;
		}
		paint.setTextAlign(align);
	}
}
