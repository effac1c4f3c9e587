/*
 * Sets up a tile provider whose module list holds only storage-backed modules, a filesystem module
 * and a pack module. Its setupProviderList replaces the parent's, so this provider has no download
 * module.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile provider of the map pack review: tiles come only from local storage (the selected pack,
 * else the tile directory), nothing is downloaded, and reading leaves the cache's last-accessed
 * records alone.
 */
public class WelvavexMapPackReviewProvider extends WelvavexMapTileProvider {

	public WelvavexMapPackReviewProvider(Context pContext, ITileSource pTileSource, boolean showLoadingAndErrorTiles) {
		super(pContext, pTileSource, showLoadingAndErrorTiles);
	}

	@Override
	protected void setupProviderList(final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource,
			boolean showLoadingAndErrorTiles) {
		fileSystemProvider = new WelvavexMapTileFilesystemProvider(mContext, pRegisterReceiver, pTileSource);
		// The filesystem module gets the tileWriter set up by the parent; the pack module is given
		// none here.
		fileSystemProvider.setTileWriter(tileWriter);
		mTileProviderList.add(fileSystemProvider);

		tilePackProvider = new WelvavexMapTilePackProvider(mContext, pRegisterReceiver, pTileSource, false);
		mTileProviderList.add(tilePackProvider);
	}
}
