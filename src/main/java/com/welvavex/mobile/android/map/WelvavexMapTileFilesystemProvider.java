/*
 * Reads tiles from local storage at the paths WelvavexTileWriter gives. Each file holds a
 * serialized MapTile whose imgData is decoded into a BitmapDrawable. A successful read is reported
 * to MapPackManager on a new thread. A file that yields no drawable is deleted and its auto-cache
 * records removed. The volatile enabled flag lets another thread switch the provider off; a
 * disabled provider returns null for every load.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.OutdoorsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Reads tiles written by WelvavexTileWriter from local storage; setEnable(false) makes every load
 * return null.
 */
public class WelvavexMapTileFilesystemProvider extends MapTileFilesystemProvider {

	/**
	 * Must be set through setTileWriter before the first load, because loadTile dereferences it
	 * without a null check.
	 */
	protected WelvavexTileWriter tileWriter;
	private ITileSource tileSource;
	/**
	 * Written by setEnable on the caller's thread and read by loader threads.
	 */
	private volatile boolean enabled = true;
	
	
	protected Context mContext;

	public WelvavexMapTileFilesystemProvider(Context context,
			IRegisterReceiver pRegisterReceiver, ITileSource pTileSource) {
		super(pRegisterReceiver, pTileSource);

		mContext = context;
		// Kept so getTileSource returns the current source; the loaders here and in
		// WelvavexMapTilePackProvider cast it to WelvavexMapTileSource.
		tileSource = pTileSource;
	}

	@Override
	public void setTileSource(ITileSource pTileSource) {
		super.setTileSource(pTileSource);
		tileSource = pTileSource;
	}

	public ITileSource getTileSource() {
		return tileSource;
	}

	@Override
	protected String getThreadGroupName() {
		return "WelvavexMapTileFilesystemProvider";
	}

	@Override
	protected String getName() {
		return "Welvavex Map Tile Filesystem Provider";
	}

	@Override
	protected Runnable getTileLoader() {
		return new WelvavexTileLoader();
	}

	public void setTileWriter(WelvavexTileWriter tileWriter) {
		this.tileWriter = tileWriter;
	}

	public void setEnable(boolean enableVal){
		if (enabled != enableVal) {
			enabled = enableVal;
		}
	}
	
	/**
	 * Returns null on a read failure, a MapTile without imgData, undecodable bytes or an
	 * IOException; an OutOfMemoryError becomes CantContinueException.
	 */
	protected Drawable getDrawableFromFile(MapTile tile, File inputFile) throws CantContinueException {
		byte[] inputBuffer;

		try {
			FileInputStream fis = new FileInputStream(inputFile);
			// The buffer is sized to the whole file, so one read is expected to fill it.
			inputBuffer = new byte[(int) inputFile.length()]; 
			try {
				fis.read(inputBuffer);
			}
			finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			byte[] imgData = com.welvavex.mobile.ui.mapping.MapTile.deserialize(inputBuffer).imgData;
			
			if (imgData == null) {
				return null;
			}
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length); 
			
			if (bitmap == null) {
				return null;
			}
			
			return new BitmapDrawable(mContext.getResources(), bitmap);
		} 
		catch (final OutOfMemoryError e) {
			throw new CantContinueException(e);
		} 
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// This runs on every exit from the decode step, including null results and
			// OutOfMemoryError. Any file whose absolute path contains "cache" is deleted after a
			// single read. A failure in the first read returns earlier and deletes nothing.
			if (inputFile.getAbsolutePath().contains("cache"))
				new File(inputFile.getAbsolutePath()).delete();
		}
	}	
	
	public class WelvavexTileLoader extends MapTileModuleProviderBase.TileLoader implements Runnable {
		@Override
		public Drawable loadTile(final MapTileRequestState pState)
				throws CantContinueException {
			Drawable tileDrawable = null;			
			
			// When storage is unreadable or the provider is disabled, null is returned so later
			// modules in the provider array can try.
			if (tileWriter.isStorageReadable() && enabled) {
				WelvavexMapTile tile = new WelvavexMapTile(pState.getMapTile(),
						((WelvavexMapTileSource)getTileSource()).getMapType());

				File file = tileWriter.getTileFile(tile);

				if (file != null && file.exists()) {

					tileDrawable = getDrawableFromFile(tile, file);
					MapPackManager mpm = ((OutdoorsApplication)mContext.getApplicationContext()).getMapPackManager();
								
					if (tileDrawable != null) {
						
						if (mpm != null) {
							
							final File filefinal = file;
							// The access is recorded off the loader thread so the returned
							// drawable is not held up by MapPackManager.
							new Thread(
								new Runnable() {
									
									@Override
									public void run() {
										mpm.updateLastAccessedOrInsertAsNewTile(tile, filefinal, "image/png");  // NOTE: file may already have been deleted by getDrawableFromFile
									}
								}
							).start();
						}					
						
						// Checked again because setEnable(false) may arrive during the read; the
						// drawable is then dropped, although its access is still recorded.
						if(enabled == false){
							tileDrawable = null;
						}
					}else {
						// A file that gave no drawable is deleted and its auto-cache records are
						// removed on a new thread; any Throwable is swallowed, so the load still
						// returns null.
						try {
							final String   absPath = file.getAbsolutePath();
							
							new File(absPath).delete();			
							
							new Thread() {								
								@Override
								public void run() {
									if (mpm != null) {
										mpm.deleteTileRecordsFromAutoCache(absPath);
									}
								}
							}.start();													   			
						} catch (Throwable e) {							
						}	
					}
				}
			}
			return tileDrawable;
		}
	}
}
