/*
 * Draws a series as a staircase. It finds the visible points the same way as the line type,
 * widened by one point on each side. For each pair it then adds a corner point and the next point
 * to one path, which is stroked through the render helper. The INVERSED attribute chooses whether
 * the corner uses the previous X with the new Y, or the new X with the previous Y. No hit-test
 * regions are recorded for this type.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartCustomAttribute;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartType;

/**
 * A chart type that joins the points of a series with steps: across at the old value, then up or
 * down to the new one.
 */
public class ChartStepLineType extends ChartType {
	/**
	 * Custom attribute: {@code true} makes each step rise first at the previous X and then run across.
	 */
	public static final ChartCustomAttribute<Boolean> INVERSED = ChartCustomAttribute.register("Inversed", ChartStepLineType.class, Boolean.class, Boolean.FALSE);

	private final RenderHelper m_renderHelper = new RenderHelper();

	@Override
	protected void drawIcon(final Canvas canvas, final Rect bounds, final ChartPointAttributes attributes) {
		drawIconInternal(canvas, bounds, attributes, m_iconPaint, true);
	}

	@Override
	public void draw(final ChartRenderArgs args) {
		final ChartPoint[] data = args.Series.getPointsCache();

		if (data.length > 0) {
			final boolean isInverted = args.Series.getAttribute(INVERSED);
			final int valueIndex = args.Series.getPointDeclaration().YValueIndex;
			final double minimumVisible = args.XAxis.getScale().getVisibleMinimum();
			final double maximumVisible = args.XAxis.getScale().getVisibleMaximum();
			int indexBegin = getVisibleFrom(data, minimumVisible, maximumVisible, 0, data.length - 1);
			int indexEnd = getVisibleTo(data, minimumVisible, maximumVisible, indexBegin, data.length - 1);

			indexBegin = Math.max(indexBegin - 1, 0);
			indexEnd = Math.min(indexEnd + 1, data.length - 1);

			final Path path = new Path();
			// One PointF is reused as the output of every getPoint call; its values are copied
			// into the path at once.
			final PointF drawPoint = new PointF();
			ChartPoint prevPoint = data[indexBegin];

			args.getPoint(prevPoint.getX(), prevPoint.getY(valueIndex), drawPoint);
			path.moveTo(drawPoint.x, drawPoint.y);

			for (int i = indexBegin + 1; i <= indexEnd; i++) {
				final ChartPoint point = data[i];

				// From (1, 10) to (3, 20): inverted adds the corner (1, 20), otherwise (3, 10),
				// and both then continue to (3, 20).
				if (isInverted) {
					args.getPoint(prevPoint.getX(), point.getY(valueIndex), drawPoint);
				} else {
					args.getPoint(point.getX(), prevPoint.getY(valueIndex), drawPoint);
				}
				path.lineTo(drawPoint.x, drawPoint.y);

				args.getPoint(point.getX(), point.getY(valueIndex), drawPoint);
				path.lineTo(drawPoint.x, drawPoint.y);

				// The next step starts from this point's value.
				prevPoint = point;
			}

			m_renderHelper.begin(args);
			m_renderHelper.drawPath(path, args.Series);
			m_renderHelper.finish();
		}
	}

	@Override
	public String getName() {
		return "StepLine";
	}
}
