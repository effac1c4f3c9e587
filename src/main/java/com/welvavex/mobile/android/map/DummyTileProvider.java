/*
 * osmdroid filesystem tile provider whose loader returns null for every tile request, so it never
 * supplies a tile image. The queueing and threading are left to the base class, which runs the
 * Runnable returned by getTileLoader.
 */
package com.welvavex.mobile.android.map;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class DummyTileProvider extends
		MapTileFilesystemProvider {

	public DummyTileProvider(IRegisterReceiver pRegisterReceiver,
			ITileSource aTileSource) {
		super(pRegisterReceiver, aTileSource);
	}
	
	@Override
	protected Runnable getTileLoader() {
		return new WelvavexTileLoader();
	}
	

	
	private class WelvavexTileLoader extends MapTileModuleProviderBase.TileLoader implements Runnable {
		/**
		 * Ignores the requested tile and yields no drawable.
		 */
		public Drawable loadTile(final MapTileRequestState aState) throws MapTileModuleProviderBase.CantContinueException {
			return null;
		}
	}
}
