/*
 * Wraps one reusable anti-aliased Paint and the canvas of the current render pass, so a chart type
 * can draw paths and rectangles by passing only the shape and the attributes that supply colour
 * and line width. Draw calls are valid only between begin and finish. begin stores args.Canvas,
 * finish clears it, and every draw method uses that stored canvas.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;

/**
 * Paints the shapes of a chart type on the canvas of the render arguments, in the colour and line
 * width of a series or point.
 */
class RenderHelper {
	/**
	 * Every draw call shares this Paint, and each call sets colour and style before it draws, so a
	 * fill never inherits the stroke style of an earlier path.
	 */
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Canvas m_canvas = null;

	/** Starts drawing on the canvas of the arguments. */
	void begin(final ChartRenderArgs args) {
		m_canvas = args.Canvas;
	}

	/** Ends drawing. */
	void finish() {
		// Drops the reference so the helper holds no canvas between render passes.
		m_canvas = null;
	}

	/** Strokes the path with the line width and colour of the attributes. */
	void drawPath(final Path path, final ChartPointAttributes attributes) {
		setStroke(attributes);
		m_canvas.drawPath(path, m_paint);
	}

	/** Fills the path with the colour of the attributes. */
	void drawFilledPath(final Path path, final ChartPointAttributes attributes) {
		setFill(attributes);
		m_canvas.drawPath(path, m_paint);
	}

	/** Fills the rectangle with the colour of the attributes. */
	void drawRect(final RectF rect, final ChartPointAttributes attributes) {
		setFill(attributes);
		m_canvas.drawRect(rect, m_paint);
	}

	private void setStroke(final ChartPointAttributes attributes) {
		m_paint.setColor(attributes.getColor());
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(attributes.getLineWidth());
		// Round joins and caps soften the corners where consecutive line segments meet and the two
		// ends of a stroked line.
		m_paint.setStrokeJoin(Paint.Join.ROUND);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
	}

	private void setFill(final ChartPointAttributes attributes) {
		m_paint.setColor(attributes.getColor());
		m_paint.setStyle(Paint.Style.FILL);
	}
}
