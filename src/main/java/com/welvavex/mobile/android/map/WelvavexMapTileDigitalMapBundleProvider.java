/*
 * Adds a tile module, built on the filesystem module, whose loader threads fetch tiles through the
 * tile writer's Digital Map Bundle lookup. For each request the loader wraps the osmdroid tile
 * with the source's map type before asking the writer.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile module that serves tiles from the downloaded Digital Map Bundles, through the tile writer's
 * bundle lookup.
 */
public class WelvavexMapTileDigitalMapBundleProvider extends WelvavexMapTileFilesystemProvider {

	public WelvavexMapTileDigitalMapBundleProvider(Context context, IRegisterReceiver pRegisterReceiver,
			ITileSource pTileSource) {
		super(context, pRegisterReceiver, pTileSource);
	}

	@Override
	protected String getThreadGroupName() {
		// Names the thread group that this module's loader threads are created in.
		return "WelvavexMapTileDigitalMapBundleProvider";
	}

	@Override
	protected String getName() {
		return "Welvavex Map Tile Digital Map Bundle Provider";
	}

	@Override
	protected Runnable getTileLoader() {
		return new DigitalMapBundleTileLoader();
	}

	public class DigitalMapBundleTileLoader extends MapTileModuleProviderBase.TileLoader {
		@Override
		protected Drawable loadTile(MapTileRequestState pState) throws CantContinueException {
			// Until a tile writer is set, every request comes back with null, meaning this module
			// has no tile for it.
			if (tileWriter == null) {
				return null;
			}
			// The tile source must be a WelvavexMapTileSource; any other source makes this cast
			// throw.
			WelvavexMapTile tile = new WelvavexMapTile(pState.getMapTile(),
					((WelvavexMapTileSource) getTileSource()).getMapType());
			try {
				return tileWriter.getTileDrawableFromDMBs(tile);
			} catch (final OutOfMemoryError e) {
				throw new CantContinueException(e);
			}
		}
	}
}
