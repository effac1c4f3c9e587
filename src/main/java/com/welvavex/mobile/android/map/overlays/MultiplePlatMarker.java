/*
 * Extends PlatMarker to stand for a group of markers. The group is drawn with a CountDrawable that
 * paints the shared icon and then the group's size centred on it. The first marker's reference
 * becomes the marker's reference number, and the title is null.
 */
package com.welvavex.mobile.android.map.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;

/**
 * A cluster of markers of a points file, shown as one icon with their count on it. The markers
 * form a chain in the file that starts at the first marker reference.
 */
public class MultiplePlatMarker extends PlatMarker {

	private final long firstMarkerRef;
	private final int numberOfMarkers;

	public MultiplePlatMarker(Drawable icon, long firstMarkerRef, int numberOfMarkers, double lat, double lon) {
		// The count is fixed here into the drawable; the icon itself is drawn unchanged beneath
		// it.
		super(new CountDrawable(icon, numberOfMarkers), firstMarkerRef, null, lat, lon);
		this.firstMarkerRef = firstMarkerRef;
		this.numberOfMarkers = numberOfMarkers;
	}

	public long getFirstMarkerRef() {
		return firstMarkerRef;
	}

	@Override
	public int getNumberOfMarkers() {
		return numberOfMarkers;
	}

	/**
	 * The cluster icon with the count drawn in its middle.
	 */
	private static class CountDrawable extends Drawable {
		private final Drawable icon;
		private final String count;
		private final SafePaint paint = new SafePaint();

		CountDrawable(Drawable icon, int count) {
			this.icon = icon;
			// Turned into text once, not on every draw.
			this.count = String.valueOf(count);
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// The icon takes this drawable's bounds, so icon and number share one box.
			icon.setBounds(bounds);
			icon.draw(canvas);
			// The text is half the box height; a 40 px tall icon gets 20 px digits.
			paint.setTextSize(bounds.height() / 2f);
			float x = bounds.exactCenterX();
			// Ascent is negative and descent positive, so subtracting their mean centres the
			// glyphs vertically. With ascent -15 and descent 4 the baseline sits 5.5 px below the
			// centre.
			float y = bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2;
			// The map draws items on its own canvas, which takes text through its own calls
			if (canvas instanceof ISafeCanvas) {
				((ISafeCanvas) canvas).drawText(count, x, y, paint);
			} else {
				canvas.drawText(count, x, y, paint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			// Reports the icon's own size, so the map lays the group out like a single marker.
			return icon.getIntrinsicWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return icon.getIntrinsicHeight();
		}

		@Override
		public void setAlpha(int alpha) {
			// Only the paint, and so only the number, takes the alpha and colour filter; the icon
			// is drawn as it is.
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
