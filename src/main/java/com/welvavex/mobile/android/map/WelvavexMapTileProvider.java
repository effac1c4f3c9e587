/*
 * Builds the osmdroid provider array that answers tile requests, in this order: local files,
 * digital map bundles, map packs, then the server downloader. One WelvavexTileWriter is shared:
 * the filesystem and bundle providers read through it, and the downloader saves into it as its
 * filesystem cache. setMapSetToUse switches between pack mode and direct-file mode by enabling or
 * disabling the filesystem provider and clearing the memory cache. A custom memory cache lets
 * expired placeholder tiles be dropped.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Iterator;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class WelvavexMapTileProvider extends MapTileProviderArray
{
	protected Context mContext;
	protected WelvavexTileWriter tileWriter;
	protected WelvavexMapTileFilesystemProvider fileSystemProvider;
	protected WelvavexMapTilePackProvider tilePackProvider;
	protected long packId;
	private WelvavexMapTileDigitalMapBundleProvider digitalMapBundlesProvider; 
		
	public WelvavexMapTileProvider(Context pContext, ITileSource pTileSource, boolean showLoadingAndErrorTiles) {
		this(pContext, new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), pTileSource, showLoadingAndErrorTiles);
	}
	
	public WelvavexMapTileProvider(final Context pContext,	final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource, boolean showLoadingAndErrorTiles)
	{
		super(pTileSource, pRegisterReceiver);
	
		mContext = pContext;
	
		// Created before setupProviderList because the providers built there receive it.
		tileWriter = new WelvavexTileWriter(mContext, pRegisterReceiver);

		setupProviderList(
				pRegisterReceiver, aNetworkAvailablityCheck, pTileSource, showLoadingAndErrorTiles);		
	}
	
	@SuppressWarnings("deprecation")
	protected void setupProviderList(final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource,
			boolean showLoadingAndErrorTiles)
	{				
		// osmdroid tries the modules in list order, so a tile found locally is never requested
		// from the server.
		fileSystemProvider = new WelvavexMapTileFilesystemProvider(mContext, pRegisterReceiver, pTileSource);
		fileSystemProvider.setTileWriter(tileWriter);		
		mTileProviderList.add(fileSystemProvider);	
		
		digitalMapBundlesProvider = new WelvavexMapTileDigitalMapBundleProvider(mContext, pRegisterReceiver, pTileSource);
		digitalMapBundlesProvider.setTileWriter(tileWriter);		
		mTileProviderList.add(digitalMapBundlesProvider);
		
		tilePackProvider = new WelvavexMapTilePackProvider(mContext, pRegisterReceiver, pTileSource);
		mTileProviderList.add(tilePackProvider);										
				
		// The downloader gets this provider so it can clear the memory cache when the network
		// returns. tileWriter is passed as its filesystem cache, so downloaded tiles are stored
		// where the filesystem provider reads.
		MapTileDownloader downloaderProvider = new WelvavexMapTileDownloader(mContext,
				this, pTileSource, tileWriter, aNetworkAvailablityCheck);

		mTileProviderList.add(downloaderProvider);
	}		

	/**
	 * For example, a packId of 5 disables the filesystem provider so tiles come from the pack or
	 * the pack provider's fallback; -1 enables it again.
	 */
	public void setMapSetToUse(long packId)
	{
		this.packId = packId;
		if(packId != -1){
			fileSystemProvider.setEnable(false);
		} else {
			fileSystemProvider.setEnable(true);
		}
		// clearing tile cache causes tiles to be re-loaded from the providers
		clearTileCache();		
		
		tilePackProvider.setMapSetToUse(packId);
	}

	/**
	 * Clears the pending tile request queue.
	 * WARNING: will clear all pending requests
	 */
	public void clearTileQueue()
	{
		// Locks on mWorking itself while clearing the pending requests.
		synchronized (mWorking) {
			mWorking.clear();
		}
	}
	
	@Override
	public void detach() {
		super.detach();
		
		// Checked for null before detaching the writer as well.
		if (tileWriter != null) {
			tileWriter.detach();
		}
	}

	public void updateMaxAllowedSpace()
	{
		tileWriter.updateMaxAllowedSpace();
	}

	@Override
	public MapTileCache createTileCache() {
		// Overridden so mTileCache is a StretchedTilesCache; clearStretchedTilesFromCache casts to
		// that type.
		return new StretchedTilesCache();
	}

	/**
	 * Drops from the memory cache the tiles stretched from another zoom level as placeholders
	 * (osmdroid keeps them as expired tiles until the real tiles come).
	 */
	public void clearStretchedTilesFromCache() {
		((StretchedTilesCache) mTileCache).removeExpiredTiles();
	}

	/**
	 * Holds the osmdroid cache lock and removes expired drawables through the iterator, so entries
	 * can be deleted during the walk.
	 */
	private static class StretchedTilesCache extends MapTileCache {
		void removeExpiredTiles() {
			synchronized (mCachedTilesLockObject) {
				Iterator<Drawable> it = mCachedTiles.values().iterator();
				while (it.hasNext()) {
					if (ExpirableBitmapDrawable.isDrawableExpired(it.next())) {
						it.remove();
					}
				}
			}
		}
	}
}
