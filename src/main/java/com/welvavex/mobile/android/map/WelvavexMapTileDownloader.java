/*
 * Fetches map tiles from the server for the tile provider array and turns them into drawables. A
 * loader runs only for downloadable map types inside the type's zoom range whose layer
 * PurchaseManager authorizes. It calls GetTile, repeating the call once if the tile source's map
 * type changed meanwhile. When caching is allowed, it saves the bytes to the filesystem cache
 * before decoding them. A networkUnavailable flag, shared by all loader threads, records an
 * offline spell so the provider's memory cache can be cleared once the network returns.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class WelvavexMapTileDownloader extends MapTileDownloader
{
	/**
	 * Passed to the osmdroid downloader base: six worker threads and at most 80 queued tile
	 * requests.
	 */
	private static final int NUMBER_OF_TILE_DOWNLOAD_THREADS = 6;
	private static final int TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE = 80;
	protected INetworkAvailablityCheck mNetworkAvailablityCheck;
	protected IFilesystemCache fileSystemCache;
	protected ITileSource tileSource;
	protected Context mContext;
	private boolean cachingEnabled;
	private MapTileProviderArray provider;
	/**
	 * Set when a network check fails; the first download attempt after the network returns clears
	 * it and also clears the provider's memory tile cache.
	 */
	private boolean networkUnavailable = false;
	
	public WelvavexMapTileDownloader(Context context, MapTileProviderArray pProvider, ITileSource pTileSource,
			IFilesystemCache pFilesystemCache, INetworkAvailablityCheck pNetworkAvailablityCheck)
	{
		super(pTileSource, pFilesystemCache, pNetworkAvailablityCheck, NUMBER_OF_TILE_DOWNLOAD_THREADS,
				TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
		
		mContext = context;
		
		provider = pProvider;
		tileSource = pTileSource;
		fileSystemCache = pFilesystemCache;
		mNetworkAvailablityCheck = pNetworkAvailablityCheck;
		
		// Read once at construction, so a later change to the setting does not affect this
		// instance.
		cachingEnabled = ConfigurationManager.Maps.cachingEnabled.get();
	}

	@Override
	protected String getThreadGroupName()
	{
		return "WelvavexMapTileDownloader";
	}

	@Override
	protected String getName()
	{
		return "Welvavex Map Tile Downloader";
	}

	@Override
	protected Runnable getTileLoader()
	{
		return new WelvavexTileLoader();
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		// The loader casts this field to WelvavexMapTileSource, so it has to follow every source
		// change.
		this.tileSource = tileSource;
		super.setTileSource(tileSource);
	}	
	
	public class WelvavexTileLoader extends MapTileModuleProviderBase.TileLoader implements Runnable // why is TileLoader not already Runnable?
	{
		@Override
		protected Drawable loadTile(MapTileRequestState pState) throws CantContinueException
		{
			Drawable result = null;
			
			WelvavexMapTile tile = new WelvavexMapTile(pState.getMapTile(),
					((WelvavexMapTileSource)tileSource).getMapType());
			
			// With the default Topo type (minZoom 2, maxServerZoom 16), a zoom 1 or zoom 17
			// request returns null without touching the network.
			if (tile.getType().isDownloadable() &&
				tile.zoomLevel >= tile.getType().getMinZoom() &&
				tile.zoomLevel <= tile.getType().getMaxServerZoom() &&
				PurchaseManager.getInstance().checkLayerAuthorization(tile.getType().getId()))
			{
				// With no availability check supplied, a download is always attempted.
				if (mNetworkAvailablityCheck != null)
				{
					if(!mNetworkAvailablityCheck.getNetworkAvailable())
					{
						networkUnavailable = true;
						return result;
					}
					else
					{
						if(networkUnavailable)
						{
							// clear the tiles cached while the network was unavailable
							provider.clearTileCache();
							networkUnavailable = false;
						}
					}
				}
				// isFailed and getTileData are read as soon as execute returns.
				GetTile getTile = new GetTile(null, tile.x, tile.y, tile.zoomLevel, tile.getType().getId());
				getTile.execute(false);
				
				// The map type may have changed while the first request ran; the tile is then
				// rebuilt for the current type and fetched again, and only the second result is
				// used.
				WelvavexMapType mapType = ((WelvavexMapTileSource)tileSource).getMapType();
				if (!tile.getType().equals(mapType)) {
					tile = new WelvavexMapTile(pState.getMapTile(), mapType);
					getTile = new GetTile(null, tile.x, tile.y, tile.zoomLevel, tile.getType().getId());
					getTile.execute(false);
				}
				
				if (!getTile.isFailed())
				{
					ByteArrayInputStream tileData = new ByteArrayInputStream(getTile.getTileData());
					
					try
					{
						boolean cacheTile = true;
						// A tile is saved only when both the global caching setting and the
						// response's cacheTile allow it.
						if (!cachingEnabled || !getTile.cacheTile())
						{
							cacheTile = false;
						}
						
						if (fileSystemCache != null && cacheTile)
						{
							fileSystemCache.saveFile(tileSource, tile, tileData);
							// saveFile consumed the stream; reset moves a ByteArrayInputStream
							// back to its mark, which is position 0 here, so the same bytes can
							// still be decoded.
							tileData.reset();
						}
						
						result = (new BitmapDrawable(mContext.getResources(), tileData));
					}
					catch (final OutOfMemoryError e)
					{
						// An OutOfMemoryError goes back to the osmdroid loader as
						// CantContinueException instead of escaping the thread.
						throw new CantContinueException(e);
					}
					finally
					{
						if (tileData != null)
						{
							try
							{
								tileData.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
			}
			
			return result;
		}
	}
}
