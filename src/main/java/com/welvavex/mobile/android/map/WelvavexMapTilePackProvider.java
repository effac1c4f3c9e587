/*
 * Loads tiles either from a map pack chosen by id or, when the id is -1, straight from the tile
 * directory under the maps folder. It builds a quadkey from the tile's x, y and zoom. With a pack,
 * it asks MapPackManager for the file path and falls back to the directory lookup if there is no
 * path or the file will not decode. Decoding uses the inherited getDrawableFromFile, including its
 * deletion of files under "cache" paths.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Loads tiles from the map pack chosen through {@link MapPackManager},
 * or directly from the tile directory when no pack is set.
 */
public class WelvavexMapTilePackProvider extends WelvavexMapTileFilesystemProvider {

	/**
	 * -1 means no pack. setMapSetToUse sets it, and loaders read it on each request.
	 */
	private long packId = -1;
	/**
	 * When false, tiles read from the directory are not reported to MapPackManager.
	 */
	private boolean updateLastAccessed = true;

	public WelvavexMapTilePackProvider(Context context, IRegisterReceiver pRegisterReceiver,
			ITileSource pTileSource, boolean updateLastAccessed) {
		super(context, pRegisterReceiver, pTileSource);
		this.updateLastAccessed = updateLastAccessed;
	}

	public WelvavexMapTilePackProvider(Context context, IRegisterReceiver pRegisterReceiver, ITileSource pTileSource) {
		this(context, pRegisterReceiver, pTileSource, true);
	}

	@Override
	protected String getThreadGroupName()
	{
		return "WelvavexMapTilePackProvider";
	}

	@Override
	protected String getName()
	{
		return "Welvavex Map Tile Pack Provider";
	}

	@Override
	protected Runnable getTileLoader()
	{
		return new WelvavexTileLoader();
	}

	/**
	 * Sets a pack id to load tiles from. Can be equal to -1 if you want to work with tiles directly.
	 * @param packId the id of the pack
	 */
	public void setMapSetToUse(long packId)
	{
		this.packId = packId;
	}
	
	public class WelvavexTileLoader extends MapTileModuleProviderBase.TileLoader implements Runnable
	{
		private MapPackManager mapPackManager;

		public WelvavexTileLoader() {
			// Looked up once per loader; if it is null, every load from that loader returns null.
			mapPackManager = ((OutdoorsApplication) mContext.getApplicationContext()).getMapPackManager();
		}
		
		@Override
		protected Drawable loadTile(MapTileRequestState pState) throws CantContinueException {

			WelvavexMapTile tile = new WelvavexMapTile(pState.getMapTile(), ((WelvavexMapTileSource)getTileSource()).getMapType());

			Drawable d = null;
			try {
				// Any Throwable, including an existing CantContinueException, is wrapped in a new
				// CantContinueException.
				d = getDrawable(tile, packId);
			} catch (final Throwable e) {
				throw new CantContinueException(e);
			}

			return d;
		}		
	
		private Drawable getDrawable(final WelvavexMapTile tile, final long packId) throws CantContinueException {
			
			Drawable d = null;
			// Zoom is clamped to at least 1, so a zoom 0 tile is looked up under the level-1 key
			// for the same x and y.
			String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(
					tile.getZoomLevel(), 1));
			
			char mapType = tile.getType().getId();
			
			String path = null;
			File file = null;
			
			
			
			if (mapPackManager != null) {
				
				// A pack miss (no path, or a file that will not decode) recurses once with -1. The
				// -1 branch never recurses, so the fallback is one level deep.
				if (packId != -1) {	
					path = mapPackManager.getTilePathForReading(quadKey, mapType, packId, false);
					
					if (path != null) {
						file = new File(path);
						d = getDrawableFromFile(tile, file);	
						if (d == null) {
							d = getDrawable(tile, -1);
						}
					} else {
						d = getDrawable(tile, -1);
					}
				}
				else {
					// The file name comes from the quadkey and the map type id; getTilePath picks
					// the directory under the maps dir.
					final String tileFileName = TileSystem.GetTileName(quadKey, mapType);
				
					path = WelvavexTileWriter.getTilePath(quadKey, MapCacheContentProvider.getWelvavexMapsDir(mContext).getAbsolutePath());
					file = new File(path, tileFileName);				
					 
					
					if (file.exists()) {
						
						d = getDrawableFromFile(tile, file);
								
						if (d != null) {
							
							// Only successfully decoded tiles are reported, and then on a new
							// thread.
							if (updateLastAccessed) {
								final File filefinal = file;
								new Thread(
									new Runnable() {
										@Override
										public void run() {
											mapPackManager.updateLastAccessedOrInsertAsNewTile(tile, filefinal, "image/png");
										}
									}
								).start();						
							}
						}
					}
				}		
			}
			
			return d;		
		}
	}	
}
