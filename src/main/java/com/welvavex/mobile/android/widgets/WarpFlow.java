/*
 * A Gallery that shrinks and tints each child by its distance from the horizontal center, giving a
 * cover-flow look. Each constructor enables static transformations, so
 * getChildStaticTransformation is called for every child when drawn. onSizeChanged keeps
 * coverflowCenterX up to date for those distance checks. Every child must be an ImageView with a
 * drawable, since it is cast and its drawable is tinted.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * A WarpFlow widget. Spices up the Android Gallery interface a bit.
 */
public class WarpFlow extends Gallery{

    private final boolean enabled = true;
	private int coverflowCenterX;
	private ColorFilter unselectedFilter;
	private ColorFilter selectedFilter;

	public WarpFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public WarpFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public WarpFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}
	
	public void setSelectedFilter(ColorFilter filter){
		selectedFilter = filter;
	}

	public void setUnselectedFilter(ColorFilter filter){
		unselectedFilter = filter;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenterX = child.getLeft() + child.getWidth() / 2;
		// Distance in pixels between the child's center and the gallery's content center.
		int childDistance = Math.abs(childCenterX - coverflowCenterX);
		
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		transformImageView((ImageView) child, t, childDistance);
		
		return true;
	}

	private void transformImageView (ImageView child, Transformation t, int distance) {
		Matrix childTransform = t.getMatrix();

		float w = child.getWidth();
		float h = child.getHeight();

		// scaling fades out over 1.5 view widths from the center
		float valDist = Math.min(1.0f, distance / (w * 1.5f));
		float scale;
		float scaleEffect = 1.0f - valDist ;
		float minScale = 0.4f;

		// smaller minScale -> stronger shrinking away from the center
		scale = minScale + ( 1.0f - minScale) * scaleEffect;
		childTransform.setScale(scale, scale);

		// keep the scaled view centered in its slot
        childTransform.postTranslate(w / 2.0f * (1.0f-scale), h/2.0f * (1.0f-scale));

        // A null filter clears the tint on that drawable.
        if(child != getSelectedView())
        	child.getDrawable().setColorFilter(unselectedFilter);
        else
        	child.getDrawable().setColorFilter(selectedFilter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Center of the area inside the padding. Example: width 500 with paddings 20 and 40 gives
		// 440 / 2 + 20 = 240.
		coverflowCenterX =
			(getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();

		super.onSizeChanged(w, h, oldw, oldh);
	}

}
