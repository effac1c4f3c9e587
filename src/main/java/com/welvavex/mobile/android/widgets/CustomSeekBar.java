package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The zoom-level slider of the map pack editor (layout map_cache_edit): a seek bar inflated from
 * XML whose thumb the editor redraws with the zoom level it stands at.
 */
public class CustomSeekBar extends SeekBar {

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
