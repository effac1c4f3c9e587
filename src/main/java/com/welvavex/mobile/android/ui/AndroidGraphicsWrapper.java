/*
 * Adapts the app's drawing interface to an Android Canvas: triangles become closed paths,
 * rectangles become corner coordinates and lines become stroked segments. One black anti-aliased
 * Paint is shared by all calls, so each method sets the style it needs before drawing.
 */
package com.welvavex.mobile.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.welvavex.mobile.ui.GraphicsWrapper;

/**
 * GraphicsWrapper drawing on an Android Canvas with one anti-aliased paint.
 */
public class AndroidGraphicsWrapper implements GraphicsWrapper {

	private final Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AndroidGraphicsWrapper(Canvas canvas) {
		this.canvas = canvas;
		paint.setColor(Color.BLACK);
	}

	@Override
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		// Width and height become the right and bottom edges: x 10 with width 5 gives a rect from
		// 10 to 15.
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * width is the stroke width in pixels.
	 */
	@Override
	public void drawLine(int x1, int y1, int x2, int y2, int width) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
}
