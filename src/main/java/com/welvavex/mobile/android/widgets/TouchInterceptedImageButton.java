/*
 * An ImageButton whose touch handling can be replaced as a whole. With an interceptor set, every
 * touch event goes to it and its return value is reported, and the button's own press and click
 * handling is skipped. With none set, default handling applies.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class TouchInterceptedImageButton extends ImageButton {

    private OnTouchEventInterceptor touchEventInterceptor;

    /**
     * Interface to execute custom logic upon touch events
     */
    public static interface OnTouchEventInterceptor {
        boolean onTouchEvent (MotionEvent event);
    }

    public TouchInterceptedImageButton(Context context) {
        super(context);
    }

    public TouchInterceptedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null restores the button's default touch handling.
     */
    public void setOnTouchEventInterceptor (OnTouchEventInterceptor interceptor) {
        this.touchEventInterceptor = interceptor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEventInterceptor == null) {
            return super.onTouchEvent(event);
        } else {
            return touchEventInterceptor.onTouchEvent(event);
        }
    }
}
