/*
 * Turns any legend source into a ChartLegendItem. Series and points get a type icon plus text,
 * annotations their description, and other objects their string value. bind reuses the old item
 * when its cell count matches the new one, and builds a new item otherwise. The nested drawable
 * delegates icon painting to the chart type together with the source's colours and attributes.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Annotations.ChartAnnotation;

/**
 * Makes legend items: a series or a point gives its type icon and its name or value, an annotation
 * its description, anything else its text.
 */
public class ChartLegendItemsBinder implements IItemBinder<ChartLegendItem> {
	/**
	 * Holds no state, so one shared instance serves every legend.
	 */
	public static final ChartLegendItemsBinder Instance = new ChartLegendItemsBinder();

	/** Size of the icons in pixels. */
	private static final int ICON_SIZE = 16;

	@Override
	public ChartLegendItem bind(final Object source, final ChartLegendItem oldItem) {
		Drawable icon = null;
		final String text;

		if (source instanceof ChartSeries) {
			final ChartSeries series = (ChartSeries) source;
			icon = new IconDrawable(series.getType(), series);
			text = series.toString();
		} else if (source instanceof ChartPoint) {
			final ChartPoint point = (ChartPoint) source;
			// A point that belongs to no series has no chart type, so it gets text only.
			if (point.m_series != null) {
				icon = new IconDrawable(point.m_series.getType(), point);
			}
			// The text is the point's first Y value, or its X when it has no Y values.
			text = point.toString();
		} else if (source instanceof ChartAnnotation) {
			text = ((ChartAnnotation) source).getDescription();
		} else {
			text = String.valueOf(source);
		}

		final int cellCount = (icon != null) ? 2 : 1;

		// Reuse only when the cell layout matches. The icon is always in cell 0 and the text in
		// the last cell, so a one-cell item holds just the text.
		if (oldItem != null && oldItem.m_cells.size() == cellCount) {
			if (icon != null) {
				oldItem.setCell(0, icon);
			}
			oldItem.setCell(cellCount - 1, text);
			return oldItem;
		}

		// The cast to Object selects the single-cell constructor rather than the icon-and-text
		// one.
		return (icon != null) ? new ChartLegendItem(icon, text) : new ChartLegendItem((Object) text);
	}

	/** Draws the legend icon of a chart type for a series or point. */
	private static final class IconDrawable extends Drawable {
		private final ChartType m_type;
		private final ChartPointAttributes m_attributes;

		IconDrawable(final ChartType type, final ChartPointAttributes attributes) {
			m_type = type;
			m_attributes = attributes;
		}

		@Override
		public void draw(final Canvas canvas) {
			// The type paints into whatever bounds the legend gives the drawable; ICON_SIZE is
			// only the size it asks for.
			m_type.drawIcon(canvas, getBounds(), m_attributes);
		}

		@Override
		public int getIntrinsicWidth() {
			return ICON_SIZE;
		}

		@Override
		public int getIntrinsicHeight() {
			return ICON_SIZE;
		}

		/**
		 * Alpha and colour filters are ignored; the look comes from the point attributes only.
		 */
		@Override
		public void setAlpha(final int alpha) {
		}

		@Override
		public void setColorFilter(final ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
