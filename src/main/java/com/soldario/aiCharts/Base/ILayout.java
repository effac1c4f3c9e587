/*
 * measure gets a mutable size, which ChartTitle overwrites with its own; layout then gets a
 * rectangle.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Layout contract of the chart elements.
 */
public interface ILayout {
	/**
	 * Element placed by the chart layout: first measured, then given its rectangle.
	 */
	interface IElement {
		void layout(Rect inOutBounds);

		void measure(Point inOutSize);
	}
}
