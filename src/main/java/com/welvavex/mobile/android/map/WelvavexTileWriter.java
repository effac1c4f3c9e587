package com.welvavex.mobile.android.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * A tile writer that stores serialized map tiles on external storage, registers them with the map pack manager and
 * keeps the cache below the configured maximum size.
 */

public class WelvavexTileWriter implements IFilesystemCache {
	private Context mContext;
	private MediaMountReceiver mediaMountReceiver;
	/**
	 * Buffer size for each read in readDataChunked; it limits one read, not the total tile size.
	 */
	private static final int CHUNK_SIZE = 4096;
	private BroadcastReceiver purchaseSyncReceiver;
	/**
	 * Factor applied to the average size of a map tile file.
	 */
	private static final float avgFileSizeFactor = 1.1f;

	private IRegisterReceiver registerReceiver;
	private MapPackManager mapPackManager;

	/**
	 * Maximum space (bytes) for auto-caching, read from the configured map cache size.
	 */
	protected long maxAllowedSpace;

	/**
	 * Used space (bytes).
	 */
	protected volatile static long usedSpace = -1;

	/**
	 * Indicates if a cleanup process is in progress so that only one cleanup runs at a time
	 */
	private static AtomicBoolean cleaningInProgress = new AtomicBoolean();

	/**
	 * Stores a reference to the default file system path
	 */
	private static File[] userMapDirs;

	/**
	 * Stores a reference to an alternative file system path
	 */
	private static File[] altUserMapDirs;

	/**
	 * Indicates if the external storage can be written to
	 */
	protected boolean storageWriteable = true;

	/**
	 * Indicates if the external storage can be read from
	 */
	protected boolean storageReadable = true;

	/**
	 * Size (in bytes) of the external storage block size as reported by StatFs
	 */
	private static long blockSize;

	/**
	 * Constructor
	 * 
	 * @param pRegisterReceiver
	 *            a {@link IRegisterReceiver}
	 */
	public WelvavexTileWriter(Context context, final IRegisterReceiver pRegisterReceiver) {

		mContext = context;
		// This runs before any receiver is registered, so the storage flags match the current
		// mount state from the first write.
		checkSdCard();

		// register for SD card intents if possible
		if (pRegisterReceiver != null) {
			registerReceiver = pRegisterReceiver;

			mediaMountReceiver = new MediaMountReceiver();

			final IntentFilter mediaFilter = new IntentFilter();
			mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media mount intents carry a file URI, so without the "file" scheme this filter would
			// match none of them.
			mediaFilter.addDataScheme("file");

			pRegisterReceiver.registerReceiver(mediaMountReceiver, mediaFilter);

		}
		mapPackManager = ((OutdoorsApplication) mContext.getApplicationContext()).getMapPackManager();

		// Read the initial most recent maxAllowedSpace from storage
		maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The value is static, so every writer instance shares the block size from the last
		// constructor; fileSizeOnDisk depends on it being set.
		blockSize = statFs.getBlockSize();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Implements IFilesystemCache
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean saveFile(final ITileSource pTileSourceInfo, final MapTile pTile, final InputStream pStream) {

		boolean result = false;
		if (!storageWriteable)
			result = false;
		else {
			OutputStream bos = null;

			try {
				// Serialize the tile image together with its type and quad key
				final WelvavexMapTile welvavexMapTile = (WelvavexMapTile) pTile;
				// Zoom is clamped to at least 1 so that level 0 still produces a non-empty quad
				// key, and the same rule is used in buildFullPath.
				com.welvavex.mobile.ui.mapping.MapTile tileForSerialization = new com.welvavex.mobile.ui.mapping.MapTile(welvavexMapTile.getType().getId(), TileSystem.TileXYToQuadKey(pTile.getX(), pTile.getY(),
					Math.max(pTile.getZoomLevel(), 1)));
				tileForSerialization.imgData = readDataChunked(pStream);
				byte[] imageData = tileForSerialization.serialize(true);

				// Create file with results in it
				File cf = getTileFile(pTile);
				// Passing false truncates any existing file, so rewriting a tile replaces it
				// rather than appending to it.
				bos = new FileOutputStream(cf, false);

				bos.write(imageData);
				if (mapPackManager != null) {
					// The length is cast to int, so file sizes above Integer.MAX_VALUE would wrap.
					mapPackManager.insertTile(pTile, cf, "image/png", (int) cf.length());
				}

				// Make sure cache size is tested after each write
				checkAndCleanUpCache();
				result = true;
			} catch (final Throwable e) {
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (final IOException e) {
					}
				}
			}
		}
		return result;
	}

	protected File getTileFile(final MapTile pTile) {
		File f = buildFullPath(pTile);
		File p = f.getParentFile();
		if (!p.exists()) {
			// If the folder cannot be created, a null file is returned and saveFile's
			// FileOutputStream fails, so saveFile returns false.
			if (!createFolderAndCheckIfExists(p))
				f = null;
		}
		return f;
	}

	public Drawable getTileDrawableFromDMBs(final WelvavexMapTile pTile) {
		return DigitalMapBundlesManager.getInstance().getTileDrawableFromDMBs(pTile);
	}

	protected File buildFullPath(final MapTile pTile) {
		String quadKeyString = TileSystem.TileXYToQuadKey(pTile.getX(), pTile.getY(), Math.max(pTile.getZoomLevel(), 1));
		String filename = TileSystem.GetTileName(quadKeyString, ((WelvavexMapTile) pTile).getType().getId());

		// Create a full path to store MapTile path
		File file = new File(
				WelvavexTileWriter.getTilePath(quadKeyString, MapCacheContentProvider.getWelvavexMapsDir(mContext).getAbsolutePath()),
				filename);
		return file;
	}


	/**
	 * Construct the folder path for the tile from consecutive 5 character chunks of the quad key, creating the
	 * folders if a prefix is given.
	 */

	public static String getTilePath(final String zoomDirX, final String pathPrefix) {
		String relPath = pathPrefix;
		int chunkSize = 5;
		int j = 0;
		// Only whole 5-character chunks before the end become folders, and the remainder never
		// does. Example: a key of length 12 gives folders for 0-5 and 5-10; a key of length 10
		// gives only 0-5; a key of 5 or fewer characters gives the prefix itself.
		while (j + chunkSize < zoomDirX.length()) {
			String direntry = zoomDirX.substring(j, j + chunkSize);
			relPath = relPath + "/" + direntry;
			// An empty prefix builds a relative path string without touching the filesystem.
			if (!pathPrefix.equals("")) {
				File file = new File(relPath);
				if (!file.exists()) {
					file.mkdir();
				}
			}
			j = (j + chunkSize);
		}

		return relPath;
	}

	private boolean createFolderAndCheckIfExists(final File pFile) {
		if (pFile.mkdirs()) {
			return true;
		}

		// If making the directory failed, maybe 2 threads tried at the same
		// time and they both tried to make the same directory/folder. So if
		// this happens, see if the folder exists.
		try {
			// The pause gives a competing thread time to finish creating the same folder before
			// exists() is checked.
			Thread.sleep(500);
		} catch (final InterruptedException ignore) {
		}

		return pFile.exists();
	}

	/**
	 * Check if the cache is bigger than allowed and if so, perform a deletion of some tiles to meet the allowed size
	 * requirement
	 */
	protected void checkAndCleanUpCache() {
		// Only run one cleanup at a time
		if (cleaningInProgress.compareAndSet(false, true)) {
			Cursor c = null;
			try {
					// Is the cache still below the max allowed size? If so, no need to do anything!
					if (getUsedSpace() < maxAllowedSpace) {
						return;
					}

					if (getNumberOfFiles() == 0) {
						return;
					}

					if (mapPackManager == null) {
						return;
					}
					c = mapPackManager.getTilesCursorForCleanup();
					if (c == null) {
						return;
					}

					int tileIdColumIdx = c.getColumnIndex("_id");

					int quadkeyColumIdx = c.getColumnIndex("quadkey");
					int typeColumIdx = c.getColumnIndex("type");
					int filenameColumnIdx = c.getColumnIndexOrThrow("filename");
					int fileSizeColumnIdx = c.getColumnIndexOrThrow("size");
					long tempUsedSpace = getUsedSpace();
					long numDeleted = 0;

					// Free up to 10 percent of the maximum allowed storage for the cache
					final long maxTileSpaceToRemove = maxAllowedSpace / 10;

					/*
					 * Walk the cursor and delete tiles until the used space plus the space to free falls below
					 * maxAllowedSpace. Tile files still used by other packs are kept; their records are deleted.
					 */
					while (c.moveToNext()) {

						// Check if this tile is used by other maps. Skip deletion if it is or Delete the file.
						String tileFileName = c.getString(filenameColumnIdx);
						if (tileFileName != null) {
							boolean isUsedByOtherPacks = mapPackManager.isUsedByOtherPacks(c.getLong(tileIdColumIdx),
									c.getString(quadkeyColumIdx),
									c.getString(typeColumIdx),
									tileFileName);

							if (!isUsedByOtherPacks) {
								int fileSize = c.getInt(fileSizeColumnIdx);
								// Delete tile file
								File tileFile = MapCacheContentProvider.getTileFileForReading(tileFileName);
								if (tileFile != null) {
									// The estimate only drops when the file is found; tiles shared
									// with other packs keep their bytes counted, though their
									// records are still deleted.
									tempUsedSpace = tempUsedSpace - fileSize;
									tileFile.delete();
								}

							}
						}
						// Delete the tile DB record.
						mapPackManager.deleteTileRecord(c.getLong(c.getColumnIndex("_id")));
						numDeleted++;
						// Notify the storage view about deleting some files
						if (numDeleted % 25 == 0) {
							mapPackManager.sendUpdatedBroadcast();
						}

						// No need to delete further tiles if the current used space plus the target size of the files
						// to be removed is below the maximum allowed space
						if ((tempUsedSpace + maxTileSpaceToRemove) < maxAllowedSpace) {
							usedSpace = tempUsedSpace;
							return;
						}
					}

					// The cursor is exhausted; keep the current estimate
					usedSpace = tempUsedSpace;

			} finally {
				// Clean up cursor
				if (c != null) {
					c.close();
				}
				// Resetting the flag in finally keeps an early return or an exception from
				// blocking every later cleanup.
				cleaningInProgress.set(false);
			}
		}
	}


	/*
	 * Get the list of local paths for the Map dir.
	 */
	public File[] getUserMapDirs() {
		return userMapDirs;

	}

	/*
	 * Get the list of local paths for the alternates Map dir.
	 */
	public File[] getAltUserMapDirs() {
		return altUserMapDirs;

	}

	/**
	 * Updates the maxAllowedSpace value, checks used space and frees tiles if necessary. It is generally
	 * suggested to call this method by a non-UI thread.
	 * 
	 * @return the space used after invoking this method
	 */
	public final long onMaxAllowedSpaceUpdated() {
		updateMaxAllowedSpace();
		// The static usedSpace is refreshed before the cleanup and may be lowered again by it.
		usedSpace = getUsedSpace();
		checkAndCleanUpCache();
		return usedSpace;
	}

	/**
	 * Updates the value of maxAllowedSpace from the configured map cache size
	 */
	public void updateMaxAllowedSpace() {
		maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
	}

	/**
	 * 
	 * @return The sum of file sizes in the cache
	 */
	public long getUsedSpace() {
		return (mapPackManager != null) ? mapPackManager.getUsedSpace() : 0;
	}

	/**
	 * @return the space a file of the given length takes on disk, in whole blocks
	 */
	public static final long fileSizeOnDisk(long fileLength) {
		// A zero-length file takes no blocks. Otherwise one extra block is always added, even for
		// exact multiples. Example: with 4096-byte blocks, 5000 bytes gives 8192 and 4096 bytes
		// also gives 8192.
		return (fileLength == 0 ? 0 : (fileLength / blockSize + 1) * blockSize);
	}

	public boolean isStorageReadable() {
		return storageReadable;
	}

	private void checkSdCard() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			storageWriteable = true;
			storageReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			storageWriteable = false;
			storageReadable = true;
		} else {
			storageWriteable = false;
			storageReadable = false;
		}
	}

	/**
	 * Get the total number of files regardless of their type.
	 * 
	 * @return The total number of files in the maps directory on the sdcard
	 */
	protected long getNumberOfFiles() {
		long value = 0;
		// This counts only the top-level entries, folders included, in the maps directory, not the
		// tile files nested below it.
		value = (MapCacheContentProvider.getWelvavexMapsDir(mContext).list() != null) ? MapCacheContentProvider.getWelvavexMapsDir(mContext).list().length
				: 0;
		return value;
	}

	public void detach() {
		if (registerReceiver != null) {
			registerReceiver.unregisterReceiver(mediaMountReceiver);
		}
		if (purchaseSyncReceiver != null) {
			// This receiver is unregistered through the context, while the media receiver uses the
			// IRegisterReceiver it was registered with.
			mContext.unregisterReceiver(purchaseSyncReceiver);
		}
		registerReceiver = null;
		mediaMountReceiver = null;

	}

	// BR to reset the sdcard status
	private class MediaMountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();

			checkSdCard();
		}
	}

	public static byte[] readDataChunked(InputStream is) throws IOException {
		final ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		final byte[] chunk = new byte[CHUNK_SIZE];
		int read;
		// The stream is read to its end and is not closed here; closing it is left to the caller.
		while ((read = is.read(chunk)) != -1)
			dataOut.write(chunk, 0, read);

		return dataOut.toByteArray();
	}

}
