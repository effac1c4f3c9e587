package com.soldario.aiCharts.Types;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.DoubleRange;
import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * Class implements render logic for "Rose" chart type.
 */
public class ChartRoseType extends ChartType {
	// - rendering engine.
	private final RenderHelper m_renderHelper = new RenderHelper();

	/**
	 * CoordinateSystem whis kind of charts requires. Usually it is Cartesian(X,Y) but "PieType" or "RoseType" requires
	 * Radius to Angle coordinate system to be rendered.
	 * @return coordinates system
	 */
	@Override
	public CoordinateSystem getRequiredCoordinateSystem() {
		// Polar makes the X value an angle and the Y value a radius in draw.
		return CoordinateSystem.Polar;
	}

	/**
	 * Is chart's geometry dependent to axis origin point (ClusteredColumnChartType etc.). If chart depends on origin -
	 * axis (any of X,Y) should have positive range to have PLANK over there.
	 * @return <code>true</code> if origin dependent - in another case axis are always drawn on edges of their ranges.
	 */
	@Override
	public boolean isOriginDependent() {
		return true;
	}

	/**
	 * Is series should be drawn as side-by-side.
	 * @return <code>true</code> if series should be drawn as side-by-side.
	 */
	@Override
	public boolean isSideBySide() {
		return true;
	}

	/**
	 * Draws series using given graphic and render arguments.
	 * @param args chart render arguments and series information.
	 */
	@Override
	public void draw(final ChartRenderArgs args) {
		final ChartAxisScale xScale = args.ActualXAxis.getScale();
		final ChartAxisScale yScale = args.ActualYAxis.getScale();
		final int valueIndex = args.Series.getPointDeclaration().YValueIndex;
		final DoubleRange sbsInfo = args.getSideBySideOffset();

		// All wedges share the center of the bounds as the pole.
		final int originX = args.Bounds.centerX();
		final int originY = args.Bounds.centerY();

		// figure out the rose radius from the viewport
		final float radius = Math.min(args.Bounds.width(), args.Bounds.height()) / 2;

		final Rect circle = new Rect();
		final Path solidRegion = new Path();

		// Every cached point is drawn; there is no visible-range filtering in polar mode.
		for (final ChartPoint point : args.Series.getPointsCache()) {
			// The Y coefficient scales the wedge radius; for example a coefficient of 0.5 with a
			// 200 px bound gives a 50 px radius.
			final double fromCoefficient = yScale.valueToCoefficient(point.getY(valueIndex));
			final double toX1 = xScale.valueToCoefficient(point.getX() + sbsInfo.Minimum);
			final double toX2 = xScale.valueToCoefficient(point.getX() + sbsInfo.Maximum);

			final int nextRadius = (int)(radius * fromCoefficient);
			// The X coefficient maps to degrees: 0.25 gives 90 degrees, measured from the positive
			// X axis clockwise by the Android arc convention.
			final float nextAngle1 = (float)(360.0 * toX1);
			final float nextAngle2 = (float)(360.0 * toX2);

			// The circle is truncated to whole pixels through the int radius, so very small
			// coefficients collapse to a zero-size wedge.
			circle.set(originX - nextRadius, originY - nextRadius, originX + nextRadius, originY + nextRadius);
			// One Path is reused per point, so it must be reset before building the next wedge.
			solidRegion.reset();
			solidRegion.moveTo(originX, originY);
			// The sweep is the side-by-side slot width in degrees; the line back to the center
			// closes the wedge into a pie slice.
			solidRegion.addArc(new RectF(circle), nextAngle1, nextAngle2 - nextAngle1);
			solidRegion.lineTo(originX, originY);
			solidRegion.close();

			// "point regions" highlighting
			if (args.IsRegionEnabled) {
				args.addRegion(solidRegion, circle, point);
			}

			// ARC
			m_renderHelper.begin(args);
			m_renderHelper.drawFilledPath(solidRegion, point);
			m_renderHelper.finish();
		}
	}

	/**
	 * Get the name of the specific chart type.
	 * @return type name
	 */
	@Override
	public String getName() {
		return "Rose";
	}
}
