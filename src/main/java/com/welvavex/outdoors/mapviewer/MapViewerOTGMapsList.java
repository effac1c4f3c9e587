/*
 * Off-the-grid maps list that forwards item choices to the hosting map activity: overlays to its
 * KML overlay display and map packs to its summary fragment.
 */
package com.welvavex.outdoors.mapviewer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.mobile.android.widgets.OffTheGridMapsList;

public class MapViewerOTGMapsList extends OffTheGridMapsList
{
	public MapViewerOTGMapsList(Context context)
	{
		super(context);
	}
	
	public MapViewerOTGMapsList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    /**
     * The cast means the list must sit in a MapViewerMapActivity or a subclass, or a
     * ClassCastException follows.
     */
    @Override
    protected void showMapOverlayOnMap(String item)
    {
		((MapViewerMapActivity) mActivity)
		.showKMLOverlay(item);
    }

	@Override
	protected void showMapPackOnMap(int itemId, String region)
	{
		showMapPackDetails (itemId, region);
	}
	
	protected void showMapPackDetails(int itemId, String region) {
    	((MapViewerMapActivity) mActivity).showMapPackSummaryFragment(itemId, region);
	}

}
