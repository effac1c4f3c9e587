/*
 * Shows a text bubble above an anchor view, with a small arrow image below it pointing at the
 * anchor, using two separate PopupWindows. Each call to show runs setup to build both windows and
 * then places them using measured sizes and the anchor's screen position. Dismissing either window
 * dismisses the other through their dismiss listeners. The bubble's dismiss listener clears
 * visible and posts an empty message to the dismiss handler, and tapping the message posts one to
 * the click handler. The bubble and arrow fields stay null until the first show, so dismiss or
 * toggle-to-hide must come after it.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

public class PopupBubble {

	/**
	 * The screen position and width of this view decide where both windows appear; the view passed
	 * to show only supplies the context and the parent for showAtLocation.
	 */
	private final View anchorView;
	private int messageResourceId;
	private PopupWindow bubble;
	private ImageView arrowView;
	private TextView messageView;
	DisplayMetrics metrics;
	private PopupWindow arrow;
	private Handler onClickHandler;
	private Handler onDismissHandler;
	/**
	 * Read by toggle to choose between show and dismiss; every dismiss path sets it false.
	 */
	private boolean visible;

	public PopupBubble(View view, int messageResourceId,
			Handler clickHandler, Handler dismissHandler) {
		this.anchorView = view;
		this.messageResourceId = messageResourceId;
		this.onClickHandler = clickHandler;
		this.onDismissHandler = dismissHandler;
	}

	/**
	 * Runs on every show, replacing both windows and both views with new instances.
	 */
	private void setup(Context context, LayoutInflater inflater) {


		metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);

		// Setup the message
		messageView = (TextView)inflater.inflate(R.layout.bubble, null);
		messageView.setText(messageResourceId);
		// Measuring before the window is shown makes getMeasuredHeight usable in show: width is
		// capped at two thirds of the display, and height is left free so it wraps the text.
		messageView.measure(
				View.MeasureSpec.makeMeasureSpec(display.getWidth() * 2 / 3, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		messageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (onClickHandler != null) {
					onClickHandler.sendEmptyMessage(0);
				}
			}
		});

		// Attach the message to the window
		bubble = new PopupWindow(context);
		bubble.setContentView(messageView);
		bubble.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		// For example, a 1080 px wide display gives a 720 px bubble.
		bubble.setWidth(display.getWidth() * 2 / 3);
		bubble.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		bubble.setTouchable(true);
		bubble.setFocusable(false);
		bubble.setOutsideTouchable(true);
		// ACTION_OUTSIDE is delivered here because outside touches are enabled above; dismissing
		// the bubble then also dismisses the arrow through the listener below.
		bubble.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_OUTSIDE) {
					bubble.dismiss();
					return true;
				} else {
					return false;
				}
			};
		});
		bubble.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The isShowing checks here and in the arrow's listener stop the two windows from
				// dismissing each other in an endless loop.
				if (arrow.isShowing()) {
					arrow.dismiss();
				}
				visible = false;
				if (onDismissHandler != null) {
					onDismissHandler.sendEmptyMessage(0);
				}
			}
		});
		
		// Setup the arrow
		arrowView = new ImageView(context);
		arrowView.setImageResource(R.drawable.popup_arrow);
		arrowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Unspecified specs give the image's natural size; its height sets how far the bubble sits
		// above the anchor.
		arrowView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// Attach the arrow to the window
		arrow = new PopupWindow(context);
		arrow.setContentView(arrowView);
		arrow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		arrow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		arrow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		arrow.setTouchable(false);
		arrow.setFocusable(false);
		arrow.setOutsideTouchable(false);
		arrow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (bubble.isShowing()) {
					bubble.dismiss();
				}
			}
		});
		
		visible = false;
	}

	public void dismiss() {
		arrow.dismiss();
		bubble.dismiss();
		visible = false;
	}

	public void show(View view) {

		LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setup(view.getContext(), inflater);

		int[] pos = new int[2];
		anchorView.getLocationOnScreen(pos);
		// Anchor top at y=500, message height 120 px, arrow height 20 px and density 2 give a
		// bubble at y=362. Its bottom is at 482, which overlaps the arrow's top at 480 by one dp,
		// so no gap shows between them.
		int magic_number = (int)(1 * metrics.density);
		bubble.showAtLocation(view, Gravity.NO_GRAVITY, pos[0], pos[1] - messageView.getMeasuredHeight() - arrowView.getMeasuredHeight() + magic_number);
		// The arrow's left edge starts at the anchor's horizontal centre, and its bottom touches
		// the anchor's top.
		arrow.showAtLocation(view, Gravity.NO_GRAVITY, pos[0] + anchorView.getWidth() / 2, pos[1] - arrowView.getMeasuredHeight());
		visible = true;
	}

	public void toggle(View view) {
		if (visible) {
			dismiss();
		} else {
			show(view);
		}
	}
}
