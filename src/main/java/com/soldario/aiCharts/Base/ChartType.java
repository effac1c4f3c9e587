/*
 * Base class for chart types: subclasses implement draw and getName and override the flags that
 * tell the area how to treat their series. computeYRange gives the Y extent over one or two value
 * indexes, widened to zero for origin-dependent types. getVisibleFrom and getVisibleTo
 * binary-search X-sorted points so a type maps only the visible slice. Legend icons use one paint
 * per type instance, and drawIconInternal sets its colour and style on every call.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * How a series is drawn. Subclasses draw the series of their type and describe what they need from
 * the area: coordinate system, stacking, side-by-side placement and point values.
 */
public abstract class ChartType {
	/** Stack group of a stacked series; series of one type and one group are stacked together. */
	public static final ChartCustomAttribute<String> INTERNAL_STACK_GROUP = ChartCustomAttribute.register("StackGroup", ChartType.class, String.class, null);

	/** Paint reused for legend icons. */
	protected final Paint m_iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Draws the series of the render arguments.
	 * @param args render arguments
	 */
	public abstract void draw(ChartRenderArgs args);

	/**
	 * @return type name
	 */
	public abstract String getName();

	public CoordinateSystem getRequiredCoordinateSystem() {
		return CoordinateSystem.Cartesian;
	}

	public boolean isOriginDependent() {
		return false;
	}

	public boolean isSideBySide() {
		return false;
	}

	public boolean isStacked() {
		return false;
	}

	public boolean isStacked100() {
		return false;
	}

	public boolean isRotated() {
		return false;
	}

	/**
	 * Series of compatible types can share an area.
	 * @param type the other type
	 * @return {@code true} if both use the same coordinate system and the same orientation
	 */
	public boolean isCompatible(final ChartType type) {
		// A line type and an area type, both Cartesian and not rotated, are compatible; a rotated
		// type is compatible with neither.
		return (type.getRequiredCoordinateSystem() == getRequiredCoordinateSystem()) && (type.isRotated() == isRotated());
	}

	/**
	 * @return the values a point of this type holds, in order
	 */
	public ChartPointDeclaration.Usage[] getRequiredUsages() {
		// Default is one Y value per point; types that need more values return a longer list.
		return new ChartPointDeclaration.Usage[] { ChartPointDeclaration.Usage.YValue };
	}

	/**
	 * @param series the series
	 * @return range of the Y values of the series, {@code null} if it has no values
	 */
	public DoubleRange getYRange(final ChartSeries series) {
		final int index = series.getPointDeclaration().YValueIndex;
		// The same index is passed twice, so each value is simply counted twice.
		return computeYRange(this, series, index, index);
	}

	/**
	 * Minimum and maximum over two value indexes of every point of the series.
	 * @return the range, {@code null} if the series has no values
	 */
	protected static DoubleRange computeYRange(final ChartType type, final ChartSeries series, final int valueIndex1, final int valueIndex2) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		for (final ChartPoint point : series.getPointsCache()) {
			final double y1 = point.getY(valueIndex1);
			final double y2 = point.getY(valueIndex2);

			if (!Double.isNaN(y1)) {
				min = Math.min(min, y1);
				max = Math.max(max, y1);
			}
			if (!Double.isNaN(y2)) {
				min = Math.min(min, y2);
				max = Math.max(max, y2);
			}
		}

		// Still inverted when there were no points or every value was NaN.
		if (min > max) {
			return null;
		}

		// an origin dependent type always shows its origin
		if (type.isOriginDependent()) {
			// Values 5 to 9 become 0 to 9; values -3 to -1 become -3 to 0.
			min = Math.min(min, 0);
			max = Math.max(max, 0);
		}

		return new DoubleRange(min, max);
	}

	/**
	 * Draws the legend icon of a series or point of this type.
	 */
	protected void drawIcon(final Canvas canvas, final Rect bounds, final ChartPointAttributes attributes) {
		drawIconInternal(canvas, bounds, attributes, m_iconPaint, false);
	}

	/**
	 * Draws a legend icon in the colour of the attributes.
	 * @param lineOnly {@code true} draws a line through the middle of the bounds, {@code false} fills them
	 */
	protected static void drawIconInternal(final Canvas canvas, final Rect bounds, final ChartPointAttributes attributes, final Paint paint, final boolean lineOnly) {
		// Colour and style are set on every call, so earlier use of the shared paint does not leak
		// into the icon.
		paint.setColor(attributes.getColor());

		if (lineOnly) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(attributes.getLineWidth());
			canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), paint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds, paint);
		}
	}

	/**
	 * @param data points in ascending X order
	 * @return the first index in [from, to] whose X is at least {@code min} (clamped into [from, to])
	 */
	protected static int getVisibleFrom(final ChartPoint[] data, final double min, final double max, final int from, final int to) {
		// An empty index range returns from unchanged.
		if (to < from) {
			return from;
		}

		// Lower-bound search: X values 0, 1, 2, 3, 4 with min 1.5 end at index 2. If every X is
		// below min, the result is to.
		int low = from;
		int high = to;

		// first point with x >= min
		while (low < high) {
			final int mid = (low + high) >>> 1;
			if (data[mid].m_x < min) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}

		return low;
	}

	/**
	 * @param data points in ascending X order
	 * @return the last index in [from, to] whose X is at most {@code max} (clamped into [from, to])
	 */
	protected static int getVisibleTo(final ChartPoint[] data, final double min, final double max, final int from, final int to) {
		if (to < from) {
			return to;
		}

		int low = from;
		int high = to;

		// last point with x <= max
		while (low < high) {
			// Rounding mid up keeps the loop moving when low equals mid. X values 0 to 4 with max
			// 2.5 end at index 2; if every X exceeds max, the result is from.
			final int mid = (low + high + 1) >>> 1;
			if (data[mid].m_x > max) {
				high = mid - 1;
			} else {
				low = mid;
			}
		}

		return low;
	}
}
