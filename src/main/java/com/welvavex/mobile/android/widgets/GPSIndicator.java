package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvavex.mobile.android.R;

/**
 * GPS signal bars. The level is the fix quality from 0 (no fix) to 100 (best); each 20 points light
 * one more of the five bars, so any fix lights at least one. Without a fix the bars are drawn in
 * the no-fix colour.
 */
public class GPSIndicator extends View {

	public static final int BAR_COUNT = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int gpsLevel = 0;

	public GPSIndicator(Context context) {
		super(context);
	}

	public GPSIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GPSIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * quality: 0 to 100, as GpsFixData.getQuality gives it.
	 */
	public void setGpsLevel(int quality) {
		gpsLevel = Math.max(0, Math.min(100, quality));
		setContentDescription(getContext().getString(R.string.gps_indicator_bars, getBars()));
		invalidate();
	}

	/**
	 * The number of lit bars: 0 without a fix, else 1 to 5.
	 */
	public int getBars() {
		return (gpsLevel + 19) / 20;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		int bars = getBars();
		float slot = width / (float) BAR_COUNT;
		float gap = slot / 4;
		for (int i = 0; i < BAR_COUNT; i++) {
			int color;
			if (bars == 0) {
				color = R.color.GpsIndicatorNoFix;
			} else if (i < bars) {
				color = R.color.GpsIndicatorBarOn;
			} else {
				color = R.color.GpsIndicatorBarOff;
			}
			paint.setColor(getResources().getColor(color));
			float left = getPaddingLeft() + i * slot;
			float top = getPaddingTop() + height * (BAR_COUNT - 1 - i) / (float) BAR_COUNT;
			canvas.drawRect(left, top, left + slot - gap, getPaddingTop() + height, paint);
		}
	}
}
