package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pager adapter with one page per drawable of a typed array resource; each page is an ImageView.
 */
public class ViewPagerImageAdapter extends PagerAdapter {

    private final Context context;
    private final TypedArray images;

    public ViewPagerImageAdapter(Context context, int arrayResId) {
        this.context = context;
        this.images = context.getResources().obtainTypedArray(arrayResId);
    }

    @Override
    public int getCount() {
        return images.length();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setImageDrawable(images.getDrawable(position));
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
