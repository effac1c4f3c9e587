package com.welvavex.mobile.android.widgets;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvavex.mobile.android.OutdoorsBaseActivity;

/**
 * Abstract base class for Welvavex-specific widget/view classes.
 */
public abstract class WelvavexView extends LinearLayout {
	/**
	 * Activity to which this view belongs to (needed for many operations).
	 */
	protected OutdoorsBaseActivity mActivity;

	/**
	 * Written on the UI thread and read by postWhenReady, which may run on another thread, hence volatile.
	 */
	protected volatile boolean viewVisible = false;

	/**
	 * Runnables handed to postWhenReady while the view was not visible.
	 */
	private final List<Runnable> mPendingRunnables = new ArrayList<Runnable>();

	public WelvavexView(Context context) {
		super(context);
		init(context);
	}

	public WelvavexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The context must be an OutdoorsBaseActivity, otherwise construction throws
		// ClassCastException.
		mActivity = (OutdoorsBaseActivity) context;

		// getLayout is called during the superclass constructor chain, before subclass fields are
		// initialised, so it should return a constant.
		if (getLayout() != -1) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(getLayout(), this);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE){
			synchronized (mPendingRunnables) {
				viewVisible = true;
				for (Runnable pending : mPendingRunnables) {
					post(pending);
				}
				mPendingRunnables.clear();
			}
		}
		else{
			viewVisible = false;
		}
	}

	/**
	 * An abstract method designed to return inflate-able layout XML.
	 * @return The layout or -1.
	 */
	protected abstract int getLayout();

	/**
	 * Convenience method to get a string from the resources.
	 * 
	 * @param resId The resource ID for the string
	 * 
	 * @return The String
	 */
	protected String getString(int resId) {
		return mActivity.getString(resId);
	}


	/**
	 * Posts the runnable once the view is visible, queueing it until then.
	 */
	protected void postWhenReady(final Runnable runnable) {
		// Runnables queued while the view is hidden are posted when it next becomes visible.
		synchronized (mPendingRunnables) {
			if (viewVisible) {
				post(runnable);
			} else {
				mPendingRunnables.add(runnable);
			}
		}
	}
}
