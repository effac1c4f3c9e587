package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * Tool-grid button that can draw a badge over its top right corner. Unlike its parent, the touch
 * interceptor here only looks at the events: unless it returns true, the button's own handling
 * still runs, so click and long-click listeners keep working.
 */
public class BadgableImageButton extends TouchInterceptedImageButton {

    private OnTouchEventInterceptor interceptor;
    private Drawable badge;
    private boolean badgeVisible;

    public BadgableImageButton(Context context) {
        super(context);
    }

    /**
     * Kept here rather than in the parent, whose interceptor would replace the default handling.
     */
    @Override
    public void setOnTouchEventInterceptor(OnTouchEventInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interceptor != null && interceptor.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setBadgeBackground(Drawable badge) {
        this.badge = badge;
        invalidate();
    }

    public void setBadgeVisible(boolean visible) {
        badgeVisible = visible;
        invalidate();
    }

    /**
     * The badge keeps its own size, at most a third of the button's width, in the top right corner.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeVisible && badge != null) {
            int maxSize = getWidth() / 3;
            int w = badge.getIntrinsicWidth() > 0 ? Math.min(badge.getIntrinsicWidth(), maxSize) : maxSize;
            int h = badge.getIntrinsicHeight() > 0 ? Math.min(badge.getIntrinsicHeight(), maxSize) : maxSize;
            badge.setBounds(getWidth() - w, 0, getWidth(), h);
            badge.draw(canvas);
        }
    }
}
