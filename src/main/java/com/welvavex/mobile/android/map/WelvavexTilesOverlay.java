/*
 * Adds a tile layer that sets its alpha on each tile drawable just before the base TilesOverlay
 * draws it.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A tile layer drawn with an alpha (0 transparent, 255 opaque), for layers laid over the base map.
 */
public class WelvavexTilesOverlay extends TilesOverlay {

	/**
	 * Starts at 255, so a layer that is never given an alpha draws opaque.
	 */
	private int alpha = 255;

	public WelvavexTilesOverlay(final MapTileProviderBase aTileProvider, final Context aContext) {
		super(aTileProvider, aContext);
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	protected void onTileReadyToDraw(final Canvas c, final Drawable currentMapTile, final Rect tileRect) {
		// Applied on every draw, so a setAlpha call takes effect at the next redraw. The drawable
		// keeps this alpha after the call.
		currentMapTile.setAlpha(alpha);
		super.onTileReadyToDraw(c, currentMapTile, tileRect);
	}
}
