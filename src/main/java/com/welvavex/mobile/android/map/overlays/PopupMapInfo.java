/*
 * Builds popup windows that close on a touch outside them and shows them centred above a point of
 * a map view. newWindow and showAbove are package-level helpers shared with MapPopupTable. An
 * instance wraps a single title view, and a click listener can be set on it.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tappable bubble with a title, shown above a point of the map (a POI).
 */
public class PopupMapInfo {

	protected final Context context;
	protected final PopupWindow window;
	private final TextView titleView;

	public PopupMapInfo(Context context, String title) {
		this.context = context;
		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		// Eight density-independent pixels of padding on every side, in screen pixels.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		titleView.setPadding(padding, padding, padding, padding);
		window = newWindow(context, titleView);
	}

	/**
	 * A popup window holding the view, closed by a touch outside it.
	 */
	static PopupWindow newWindow(Context context, View content) {
		PopupWindow window = new PopupWindow(context);
		window.setContentView(content);
		// A background lets the window see touches outside it, and so close on them
		window.setBackgroundDrawable(new ColorDrawable(0xCC333333));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		// Not focusable, so the popup takes no key input, which stays with the screen behind it.
		window.setFocusable(false);
		window.setOutsideTouchable(true);
		return window;
	}

	/**
	 * Shows the window centred above a point.
	 * @param parent the map view
	 * @param x the point, in the coordinates of the parent's own parent (as parent.getLeft() is)
	 * @param y the point, in the same coordinates; the window's bottom goes there
	 */
	static void showAbove(PopupWindow window, View content, View parent, int x, int y) {
		// Measured with no limits to get the content's natural size before the window is shown,
		// because the position below depends on it.
		content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int[] parentInWindow = new int[2];
		parent.getLocationInWindow(parentInWindow);
		// The parent's position in its window, minus its offset inside its own parent, turns x and
		// y into window coordinates. The window is then centred horizontally on x and raised by
		// its full height so that its bottom sits at y. For example, a parent at window y 100 with
		// getTop 0, a point at y 300 and a 50 px tall content give a top of 350.
		int left = parentInWindow[0] - parent.getLeft() + x - content.getMeasuredWidth() / 2;
		int top = parentInWindow[1] - parent.getTop() + y - content.getMeasuredHeight();
		window.showAtLocation(parent, Gravity.NO_GRAVITY, left, top);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		// The title view is the whole content, so a click anywhere in the bubble reaches the
		// listener.
		titleView.setOnClickListener(listener);
	}

	public void show(View parent, int x, int y) {
		showAbove(window, titleView, parent, x, y);
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void dismiss() {
		window.dismiss();
	}
}
