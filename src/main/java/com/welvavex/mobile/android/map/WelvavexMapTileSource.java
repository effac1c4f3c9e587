package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;

import java.io.File;
import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tile source for the Welvavex layers; its zoom limits come from the map type and tiles are never
 * addressed by URL.
 */
public class WelvavexMapTileSource extends OnlineTileSourceBase
{
	public static final int TILE_SIZE_PIXELS = 256;
	public static final int DEFAULT_MIN_ZOOM_LEVEL = 0;
	public static final int DEFAULT_MAX_ZOOM_LEVEL = 21;
	private WelvavexMapType mapType = WelvavexMapType.getDefaultMapType();
	protected Context mContext;

	public WelvavexMapTileSource(final WelvavexMapType mapType, Context context)
	{
		// The empty base URL and null URL string are passed because getBaseUrl and
		// getTileURLString are overridden.
		super("WelvavexMap", ResourceProxy.string.unknown, mapType.getMinZoom(), mapType.getMaxZoom(),
				TILE_SIZE_PIXELS, "", (String)null);

		this.mapType = mapType;
		
		mContext = context;
	}

	public WelvavexMapType getMapType()
	{
		return this.mapType;
	}

	@Override
	public String getTileURLString(final MapTile aTile)
	{
		return null; //NOT TO BE USED by Offline WelvavexMapTileSource
	}

	@Override
	protected String getBaseUrl()
	{
		return ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get();
	}
	
	@Override
	public Drawable getDrawable(final String aFilePath) 
	{
		try 
		{
			final Bitmap bitmap = BitmapFactory.decodeFile(aFilePath);
			if (bitmap != null)
			{
				return new ExpirableBitmapDrawable(bitmap);
			}
			else
			{
				// We think we have a valid JPG or PNG, but can't decode it
				// correctly for some reason; clean up the file just in case
				// it is somehow corrupt and return a null Bitmap
				try
				{
					// An undecodable file is deleted so the next request loads a fresh copy
					// instead of failing on the same file again.
					new File(aFilePath).delete();
				}
				catch (Throwable e)
				{
					Log.e("WelvavexMapTileSource", "Error deleting invalid file: " + aFilePath, e);
				}

				return null;
			}
		}
		catch (final OutOfMemoryError e)
		{
			Log.e("WelvavexMapTileSource", "OutOfMemoryError loading bitmap: " + aFilePath);
			// Out of memory on a file decode returns null, while the stream version instead throws
			// LowMemoryException.
			System.gc();

			return null;
		}
	}
	
	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException 
	{
		try 
		{
			final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream);

			if (bitmap != null)
			{
				return new ExpirableBitmapDrawable(bitmap);
			}
			else
			{
				return null;
			}

		}
		catch (final OutOfMemoryError e)
		{
			Log.e("WelvavexMapTileSource", "OutOfMemoryError loading bitmap");
			System.gc();

			throw new LowMemoryException(e);
		}
	}
	
	public Drawable getDrawable(final Bitmap bitmap) throws LowMemoryException 
	{
		if (bitmap != null)
		{
			return new ExpirableBitmapDrawable(bitmap);
		}
		else
		{
			return null;
		}
	}
	
	static
	{
		// Zoom levels 0 to 21 make 22 levels, so 21 + 1 is stored.
		ConfigurationManager.Maps.numOfLevels.set(DEFAULT_MAX_ZOOM_LEVEL + 1L);
	}	
}
