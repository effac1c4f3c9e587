package com.welvavex.mobile.android.map;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Map tile provider for scaled tiles. It does not use a data connection and its loader currently provides no
 * tiles.
 */
public class WelvavexScaledMapTileProvider extends MapTileModuleProviderBase {

	private ITileSource mTileSource;

	/**
	 * The pool size and pending queue size go unchanged to the osmdroid base class, which runs the
	 * loader on its own threads.
	 */
	public WelvavexScaledMapTileProvider(final int pThreadPoolSize, final int pPendingQueueSize) {
		super(pThreadPoolSize, pPendingQueueSize);
	}

	@Override
	protected String getName() {
		return "Welvavex Scaled Tile Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "trimblescaledprovider";
	}

	@Override
	protected Runnable getTileLoader() {
		return new WelvavexScaledTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		return 0;
	}

	@Override
	public int getMaximumZoomLevel() {
		// The provider reports zoom levels 0 to 22, even though its loader never returns a tile.
		return 22;
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		// The source is stored but nothing in this class reads it, so changing it does not change
		// what is loaded.
		mTileSource = pTileSource;
	}

	/**
	 * TileLoader for the scaled provider. It does not load any tile and always returns null.
	 */
	private class WelvavexScaledTileLoader extends MapTileModuleProviderBase.TileLoader implements Runnable {

		@Override
		protected Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			// Returning null reports that this provider has no tile for the request.
			return null;
		}
	}

}
