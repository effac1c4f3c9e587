/*
 * Map view whose tiles come from a map-pack review provider. The constructor builds the primary
 * provider for the default map type, and addSecondaryTileOverlay stacks a second provider's tiles
 * above it at a chosen alpha.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapSetReviewView extends WelvavexMapView {

	// ===========================================================
	// Constructors
	// ===========================================================

	public MapSetReviewView(final Context context, final AttributeSet attrs) {
		// createTileProvider is static because it runs inside the super(...) call, before this
		// instance exists.
		super(context, attrs, createTileProvider(context, attrs));
	}

	protected static MapTileProviderBase createTileProvider(final Context context,final AttributeSet attrs) {
		return new WelvavexMapPackReviewProvider(context,new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(),context), 
				true);
	}
	
	public TilesOverlay addSecondaryTileOverlay(final Context context,final WelvavexMapType mapType,final int alpha) {

		// The inherited receiver is created once and then reused by later calls.
		if (this.registerReceiver == null) {
			this.registerReceiver = new SimpleRegisterReceiver(context);
		}
		// Each call overwrites secondaryTileProvider, so the field holds only the newest overlay's
		// provider.
		this.secondaryTileProvider = new WelvavexMapPackReviewProvider(context,new WelvavexMapTileSource(mapType, context), 
				false);
		WelvavexTilesOverlay overlay = new WelvavexTilesOverlay(this.secondaryTileProvider, context);
		// A transparent loading background lets lower layers show while tiles load.
		overlay.setLoadingBackgroundColor(Color.TRANSPARENT);

		/* Add the overlay to the list of overlays. */
		getOverlays().add(overlay);
		overlay.setAlpha(alpha);
		return overlay;
	}

}
