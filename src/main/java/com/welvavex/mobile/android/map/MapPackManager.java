/*
 * Everything goes through the content resolver, as queries on the provider's map set, specs and
 * tiles segments. Pack creation writes the set row, then one specs row per map type, then
 * broadcasts. Downloads pass through three pieces of state guarded together by the downloadQueue
 * monitor: the queue of waiting ids, the running id and the canceling set. A fair lock lets one
 * download run at a time. Deletion removes a tile file only when no other row holds the same tile,
 * so packs and the automatic cache can share files. Server syncs are serialized by syncLock, and
 * the automatic cache's set id is looked up or made once and then cached.
 */
package com.welvavex.mobile.android.map;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.MapTile;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.dao.MapPack;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.DeleteMapPackMetadata;
import com.welvavex.outdoors.gpsapp.restapi.GetMapPackMetadata;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;
import com.welvavex.outdoors.gpsapp.restapi.SendMapPackMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.osmdroid.util.GeoPoint;

/**
 * The user's map packs (areas of map tiles kept for offline use) and the automatic tile cache,
 * kept by the map cache content provider: a map set row per pack (its four corners in
 * micro-degrees), a specs row per map type with its zoom range (the provider then adds a tile
 * row per quad key of the area), and a tile row per tile with the file it is stored in once it is
 * downloaded. The automatic cache is one more map set, holding the tiles cached while browsing;
 * its id is kept in the preference {@link Constants.Pref#PREF_AUTOMATIC_CACHE_SET_ID}.
 * <p>
 * Packs download one at a time (the others wait in a queue) through the map server's tile method,
 * into the same tile files the map reads. Pack metadata is synchronized with the account on the
 * server, packs being matched by their client GUID and last update time.
 */
public class MapPackManager {

	/**
	 * One map type of a map bundle's metadata, with its zoom range.
	 */
	public static class MapTypeSetting {
		/**
		 * Plain holder with public, unchecked fields; nothing here keeps minZoom at or below
		 * maxZoom.
		 */
		public int minZoom;
		public int maxZoom;
		public String mapType;

		public MapTypeSetting() {
		}
	}

	/**
	 * MIME type recorded on every tile row that a pack download writes.
	 */
	private static final String MIME_PNG = "image/png";
	/** Progress is reported every this many tiles. */
	private static final int PROGRESS_STEP = 10;

	/**
	 * Used for strings, preferences, the notification service, local broadcasts and the
	 * application's map type lists.
	 */
	private final Context context;
	private final ContentResolver resolver;

	/**
	 * Fair, so threads blocked in getMapPack get the lock in arrival order and queued packs start
	 * roughly first come, first served. One holder covers a whole pack download.
	 */
	private final ReentrantLock downloadLock = new ReentrantLock(true);
	/**
	 * Ids of packs waiting for downloadLock. cancelDownload removes an id here to cancel a waiting
	 * pack, and getMapPack notices the removal once it gets the lock.
	 */
	private final LinkedList<Integer> downloadQueue = new LinkedList<Integer>();
	/**
	 * Ids of running packs asked to stop. downloadTiles checks this before each tile, and
	 * getMapPack clears the id when the download ends.
	 */
	private final HashSet<Integer> canceling = new HashSet<Integer>();
	/**
	 * -1 while no pack is downloading. It is only set after downloadLock is held, so at most one
	 * id is set at a time.
	 */
	private int downloadingPackId = -1;
	/**
	 * Held for a whole server sync, so two syncs never interleave their reads and inserts.
	 */
	private final Object syncLock = new Object();
	/**
	 * -1 until getAutomaticCacheSetId finds or makes the set. It is guarded by this object's
	 * monitor through that synchronized method.
	 */
	private int automaticCacheSetId = -1;

	public MapPackManager(Context context) {
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	/**
	 * @return true when the map cache is usable: its provider is set up and the storage mounted
	 */
	public boolean isAvailable() {
		return MapCacheContentProvider.CONTENT_URI != null
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the provider URI of a table segment, such as the tiles segment used by most tile
	 * queries.
	 */
	private static Uri uri(String segment) {
		return Uri.withAppendedPath(MapCacheContentProvider.CONTENT_URI, segment);
	}

	/**
	 * Turns each value into its String.valueOf form, so ints, longs and chars can be bound to the
	 * "?" placeholders. For example, args(5, 'h') gives {"5", "h"}, and a null value becomes
	 * "null".
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	// ===========================================================
	// Packs
	// ===========================================================

	/**
	 * @return the name for a new pack: "Map Pack" and one more than the number of packs
	 */
	public String getNextMapSetName() {
		// The automatic cache is left out of the count. For example, with two packs plus the cache
		// the count is 2, so the name ends in 3. This call can also create the cache set if none
		// exists yet.
		Cursor c = getMapPacksCursorExcluding(getAutomaticCacheSetId());
		try {
			return context.getString(R.string.map_pack) + " " + (c.getCount() + 1);
		} finally {
			c.close();
		}
	}

	/**
	 * Creates the pack and downloads it; returns when the download ends.
	 */
	public void getMapPack(String name, int tripId, GeoPoint[] corners, char[] types, int[] minZoom, int[] maxZoom) {
		// A fresh GUID and the current time mark the pack as known only here and newer than the
		// server, so the next sync with sendLocal sends it. all and update are false: only missing
		// tiles are fetched, and the last update time is kept.
		int packId = insertMapPack(name, tripId, corners, types, minZoom, maxZoom, UUID.randomUUID().toString(), System.currentTimeMillis());
		getMapPack(packId, name, false, false);
	}

	/**
	 * Creates the pack without downloading it.
	 */
	public void createMapPack(String name, int tripId, GeoPoint[] corners, char[] types, int[] minZoom, int[] maxZoom) {
		// Same rows as getMapPack, so the pack is listed with its tile rows but no files until
		// getMapPack(int, String, boolean, boolean) is called for it.
		insertMapPack(name, tripId, corners, types, minZoom, maxZoom, UUID.randomUUID().toString(), System.currentTimeMillis());
	}

	/**
	 * Downloads the map pack of a trip: its extents in the default map type, from the pack's lowest
	 * zoom level to the highest the server has; returns when the download ends.
	 */
	public void getMapPack(Trip trip) {
		WelvavexMapType mapType = WelvavexMapType.getDefaultMapType();
		String name = trip.getName() + " " + context.getString(R.string.maps);
		// A single map type, the default one, from MapPack.MAP_PACK_MIN_ZOOM up to the highest
		// zoom the server has for that type.
		getMapPack(name, trip.getId(), tripCorners(trip), new char[] { mapType.getId() },
				new int[] { MapPack.MAP_PACK_MIN_ZOOM }, new int[] { mapType.getMaxServerZoom() });
	}

	/**
	 * @return the estimated size in bytes of the trip's map pack (see {@link #getMapPack(Trip)})
	 */
	public long getPackSizeEstimate(Trip trip) {
		WelvavexMapType mapType = WelvavexMapType.getDefaultMapType();
		// Built from the same arguments as getMapPack(Trip), so the estimate matches that
		// download; index 1 picks the size out of the count and size pair.
		return getEstimatedTileCountAndSize(tripCorners(trip), new char[] { mapType.getId() },
				new int[] { MapPack.MAP_PACK_MIN_ZOOM }, new int[] { mapType.getMaxServerZoom() })[1];
	}

	private static GeoPoint[] tripCorners(Trip trip) {
		GeoRegion extents;
		// The extents are read while the trip's read lock is held. The hold count that readLock
		// returns must be handed back to readUnlock, which the finally always does.
		int readHolds = trip.readLock();
		try {
			extents = trip.getExtents();
		} finally {
			trip.readUnlock(readHolds);
		}
		return corners(extents.getNorthBoundary(), extents.getSouthBoundary(), extents.getEastBoundary(), extents.getWestBoundary());
	}

	/**
	 * @return the four corners of a box in outline order: north-west, north-east, south-east, south-west
	 */
	private static GeoPoint[] corners(double north, double south, double east, double west) {
		// Example: north 47, south 46, east 8 and west 7 give (47,7), (47,8), (46,8) and (46,7).
		// insertMapPack stores them in this order as LAT1/LON1 to LAT4/LON4.
		return new GeoPoint[] { new GeoPoint(north, west), new GeoPoint(north, east),
				new GeoPoint(south, east), new GeoPoint(south, west) };
	}

	/**
	 * @return [0] the estimated number of tiles, [1] their estimated size in bytes
	 */
	public long[] getEstimatedTileCountAndSize(GeoPoint[] corners, Vector<Character> types,
			Hashtable<Character, Integer> minZoom, Hashtable<Character, Integer> maxZoom) {
		// Flattens the three collections into parallel arrays in the Vector's order. Every type
		// needs an entry in both tables, or unboxing a missing Integer throws
		// NullPointerException.
		char[] typeChars = new char[types.size()];
		int[] mins = new int[types.size()];
		int[] maxs = new int[types.size()];
		for (int i = 0; i < typeChars.length; i++) {
			typeChars[i] = types.get(i);
			mins[i] = minZoom.get(typeChars[i]);
			maxs[i] = maxZoom.get(typeChars[i]);
		}
		return getEstimatedTileCountAndSize(corners, typeChars, mins, maxs);
	}

	/**
	 * @return [0] the estimated number of tiles, [1] their estimated size in bytes
	 */
	public long[] getEstimatedTileCountAndSize(GeoPoint[] corners, char[] types, int[] minZoom, int[] maxZoom) {
		long count = 0;
		long size = 0;
		for (int i = 0; i < types.length; i++) {
			// Only the first three corners are passed (north-west, north-east, south-east), which
			// fixes an axis-aligned box. The micro-degree values are divided back into degrees,
			// and the maximum zoom is passed before the minimum.
			int typeCount = TileSystem.getTileCountEstimate(
					corners[0].getLatitudeE6() / 1E6, corners[0].getLongitudeE6() / 1E6,
					corners[1].getLatitudeE6() / 1E6, corners[1].getLongitudeE6() / 1E6,
					corners[2].getLatitudeE6() / 1E6, corners[2].getLongitudeE6() / 1E6,
					maxZoom[i], minZoom[i]);
			count += typeCount;
			// A type that findMapType cannot resolve still adds to the tile count but adds nothing
			// to the size.
			WelvavexMapType mapType = findMapType(types[i]);
			if (mapType != null) {
				size += typeCount * mapType.getEstimatedTileSizeBytes();
			}
		}
		return new long[] { count, size };
	}

	/**
	 * Looks among the base map types first, then the overlays, and returns the first match by id.
	 */
	private WelvavexMapType findMapType(char id) {
		OutdoorsApplication app = (OutdoorsApplication) context.getApplicationContext();
		for (WelvavexMapType mapType : app.getAvailableMapTypes()) {
			if (mapType.getId() == id) {
				return mapType;
			}
		}
		for (WelvavexMapType mapType : app.getAvailableMapOverlays()) {
			if (mapType.getId() == id) {
				return mapType;
			}
		}
		// Only the id 't' falls back to the default map type; any other unknown id gives null.
		return id == 't' ? WelvavexMapType.getDefaultMapType() : null;
	}

	/**
	 * Adds a pack with its map types; the provider adds its tile rows.
	 * @return the pack's id
	 */
	private int insertMapPack(String name, int tripId, GeoPoint[] corners, char[] types, int[] minZoom, int[] maxZoom,
			String guid, long lastUpdated) {
		ContentValues values = new ContentValues();
		values.put(MapCacheContentProvider.NAME, name);
		values.put(MapCacheContentProvider.TRIP_ID, tripId);
		values.put(MapCacheContentProvider.FLAGS, 0);
		String[] latColumns = { MapCacheContentProvider.LAT1, MapCacheContentProvider.LAT2, MapCacheContentProvider.LAT3, MapCacheContentProvider.LAT4 };
		String[] lonColumns = { MapCacheContentProvider.LON1, MapCacheContentProvider.LON2, MapCacheContentProvider.LON3, MapCacheContentProvider.LON4 };
		for (int i = 0; i < 4; i++) {
			values.put(latColumns[i], corners[i].getLatitudeE6());
			values.put(lonColumns[i], corners[i].getLongitudeE6());
		}
		values.put(MapCacheContentProvider.CLIENT_GUID, guid);
		values.put(MapCacheContentProvider.LAST_UPDATED, lastUpdated);
		// Corners are stored as micro-degree ints in the order given. The insert URI ends with the
		// new row id, which parseId reads and the cast narrows to int.
		int packId = (int) ContentUris.parseId(resolver.insert(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), values));

		// One specs row per type, with the type stored as a one-character string that getMapTypes
		// reads back with charAt(0). minZoom and maxZoom must be at least as long as types, or
		// indexing throws.
		for (int i = 0; i < types.length; i++) {
			ContentValues spec = new ContentValues();
			spec.put(MapCacheContentProvider.SET_ID, packId);
			spec.put(MapCacheContentProvider.TYPE, String.valueOf(types[i]));
			spec.put(MapCacheContentProvider.MIN_ZOOM, minZoom[i]);
			spec.put(MapCacheContentProvider.MAX_ZOOM, maxZoom[i]);
			spec.put(MapCacheContentProvider.FLAGS, 0);
			resolver.insert(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET_SPECS), spec);
		}
		// Sent only after the specs rows exist, so a receiver that queries the pack at once finds
		// its map types.
		sendBroadcast(Constants.Broadcast.BROADCAST_ACTION_MAPPACK_ADDED, packId);
		return packId;
	}

	/**
	 * Renames the pack.
	 */
	public void updateMapPack(int packId, String newName) {
		ContentValues values = new ContentValues();
		values.put(MapCacheContentProvider.NAME, newName);
		// Renaming also moves LAST_UPDATED to now. That makes the local pack newer than the
		// server's copy, so the next sync with sendLocal sends the new name.
		values.put(MapCacheContentProvider.LAST_UPDATED, System.currentTimeMillis());
		resolver.update(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), packId), values, null, null);
		sendUpdatedBroadcast(packId);
	}

	public Cursor getSpecsCursor(int packId) {
		// Ordered by id, which is insertion order; getMapTypes and toMapPack read types in this
		// order.
		return resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET_SPECS), null,
				MapCacheContentProvider.SET_ID + " = ?", args(packId), MapCacheContentProvider.ID);
	}

	/**
	 * @return the pack's row with, in this order, its downloaded tile count, tile count and size in bytes
	 */
	public Cursor getPackDetailsCursor(int packId) {
		// Columns come back at indexes 0, 1 and 2; getUsedSpace reads the size at index 2.
		return resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET),
				new String[] { MapCacheContentProvider.DOWNLOADED_COUNT, MapCacheContentProvider.TILE_COUNT, MapCacheContentProvider.TOTAL_SIZE },
				MapCacheContentProvider.ID + " = ?", args(packId), null);
	}

	/**
	 * @return the id and name of every pack but the given one
	 */
	public Cursor getMapPacksCursorExcluding(int packId) {
		// The id is compared as a bound string; passing -1 excludes no pack.
		return resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET),
				new String[] { MapCacheContentProvider.ID, MapCacheContentProvider.NAME },
				MapCacheContentProvider.ID + " != ?", args(packId), null);
	}

	/**
	 * @return the pack's four corners in outline order, or null if it has none
	 */
	public GeoPoint[] getBoundingRect(long packId) {
		// Latitude and longitude alternate, so corner i sits at columns 2i and 2i+1.
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET),
				new String[] { MapCacheContentProvider.LAT1, MapCacheContentProvider.LON1, MapCacheContentProvider.LAT2, MapCacheContentProvider.LON2,
						MapCacheContentProvider.LAT3, MapCacheContentProvider.LON3, MapCacheContentProvider.LAT4, MapCacheContentProvider.LON4 },
				MapCacheContentProvider.ID + " = ?", args(packId), null);
		try {
			// A set stored without corners, such as the automatic cache made by
			// getAutomaticCacheSetId, has a null LAT1 and gives null here.
			if (c == null || !c.moveToFirst() || c.isNull(0)) {
				return null;
			}
			GeoPoint[] points = new GeoPoint[4];
			for (int i = 0; i < 4; i++) {
				// The stored values are micro-degrees, so the integer GeoPoint constructor
				// rebuilds the points without conversion.
				points[i] = new GeoPoint(c.getInt(2 * i), c.getInt(2 * i + 1));
			}
			return points;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * @return the region the pack's corners span, or null if it has none
	 */
	public GeoRegion getBoundingRegion(long packId) {
		GeoPoint[] points = getBoundingRect(packId);
		if (points == null) {
			return null;
		}
		// Takes the extremes over all four corners in micro-degrees, then divides them back into
		// degrees. For example, corner latitudes 47000000 and 46000000 give north 47.0 and south
		// 46.0.
		int north = Integer.MIN_VALUE, south = Integer.MAX_VALUE, east = Integer.MIN_VALUE, west = Integer.MAX_VALUE;
		for (GeoPoint p : points) {
			north = Math.max(north, p.getLatitudeE6());
			south = Math.min(south, p.getLatitudeE6());
			east = Math.max(east, p.getLongitudeE6());
			west = Math.min(west, p.getLongitudeE6());
		}
		return new GeoRegion(north / 1E6, south / 1E6, east / 1E6, west / 1E6);
	}

	/**
	 * @return the pack's map types, in the order they were added
	 */
	public char[] getMapTypes(long packId) {
		Cursor c = getSpecsCursor((int) packId);
		try {
			// The array is sized by the row count, and i follows each moveToNext; a pack without
			// specs gives an empty array.
			char[] types = new char[c.getCount()];
			int typeIndex = c.getColumnIndex(MapCacheContentProvider.TYPE);
			for (int i = 0; c.moveToNext(); i++) {
				types[i] = c.getString(typeIndex).charAt(0);
			}
			return types;
		} finally {
			c.close();
		}
	}

	/**
	 * @return the zoom level half way through the pack's range for the map type, or -1 if the pack
	 *         has not that type
	 */
	public int getMidZoomLevel(long packId, char type) {
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET_SPECS),
				new String[] { MapCacheContentProvider.MIN_ZOOM, MapCacheContentProvider.MAX_ZOOM },
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.TYPE + " = ?", args(packId, type), null);
		try {
			// Integer division rounds down: a range of 10 to 15 gives 12.
			return c.moveToFirst() ? (c.getInt(0) + c.getInt(1)) / 2 : -1;
		} finally {
			c.close();
		}
	}

	// ===========================================================
	// Download
	// ===========================================================

	/**
	 * Downloads the tiles of a pack that are not downloaded yet; returns when done, canceled or
	 * failed. Packs download one at a time: the call waits its turn, and does nothing if the pack
	 * is already downloading or waiting.
	 * @param all true to fetch again the tiles already downloaded too
	 * @param update true when the pack is being updated: its last update time becomes now
	 */
	public void getMapPack(int packId, String name, boolean all, boolean update) {
		// The check and the add happen under one monitor, so two calls for the same pack cannot
		// both queue it. The second call returns at once without waiting for the download.
		synchronized (downloadQueue) {
			if (downloadingPackId == packId || downloadQueue.contains(packId)) {
				return;
			}
			downloadQueue.add(packId);
		}
		// Sent before blocking, so screens can show the pack as queued while it waits.
		sendUpdatedBroadcast(packId);
		// Blocks until the running download, and every caller that queued earlier, has finished.
		downloadLock.lock();
		try {
			synchronized (downloadQueue) {
				// A pack taken off the queue (canceled) while waiting is not downloaded
				if (!downloadQueue.remove(Integer.valueOf(packId))) {
					return;
				}
				// From here on isBeingDownloaded reports this pack, and cancelDownload flags it in
				// canceling instead of removing it from the queue.
				downloadingPackId = packId;
			}
			// An update stamps LAST_UPDATED before any tile is fetched; no broadcast is sent for
			// this change by itself.
			if (update) {
				ContentValues values = new ContentValues();
				values.put(MapCacheContentProvider.LAST_UPDATED, System.currentTimeMillis());
				resolver.update(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), packId), values, null, null);
			}
			downloadTiles(packId, name, all);
		} finally {
			// The finally also runs after the early return above. Since this thread holds
			// downloadLock then, no other pack can be running, so resetting the id to -1 loses
			// nothing.
			synchronized (downloadQueue) {
				downloadingPackId = -1;
				canceling.remove(packId);
			}
			// Unlocked before the notification and broadcast work, so the next waiting pack can
			// start right away.
			downloadLock.unlock();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(Constants.NotificationID.NOTIFICATION_BASE_ID_MAP_PACK + packId);
			sendUpdatedBroadcast(packId);
		}
	}

	private void downloadTiles(int packId, String name, boolean all) {
		// Without all, only rows with no file are selected, so a canceled download picks up where
		// it stopped. For example, if 40 of 100 tiles are stored, 60 rows come back.
		String selection = MapCacheContentProvider.SET_ID + " = ?" + (all ? "" : " AND " + MapCacheContentProvider.FILENAME + " IS NULL");
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_TILES),
				new String[] { MapCacheContentProvider.ID, MapCacheContentProvider.QUADKEY, MapCacheContentProvider.TYPE },
				selection, args(packId), null);
		// With no cursor nothing is fetched, and getMapPack's finally still clears the state and
		// sends its broadcast.
		if (c == null) {
			return;
		}
		String mapsDir = MapCacheContentProvider.getWelvavexMapsDir(context).getAbsolutePath();
		// Each map type's authorization is asked once per download run, not once per tile.
		HashMap<Character, Boolean> authorized = new HashMap<Character, Boolean>();
		int total = c.getCount();
		int done = 0;
		try {
			showProgress(packId, name, total, done);
			while (c.moveToNext()) {
				// Returning here still goes through the finally that closes the cursor.
				if (isBeingCanceled(packId)) {
					return;
				}
				String quadKey = c.getString(1);
				char type = c.getString(2).charAt(0);
				if (!authorized.containsKey(type)) {
					authorized.put(type, PurchaseManager.getInstance().checkLayerAuthorization(type));
				}
				// Premium layers that are not paid for are not fetched
				if (authorized.get(type)) {
					// Path and name come from the quad key and type, so this is the file the map
					// reads. A file already present, for instance cached while browsing, is only
					// recorded, not fetched, unless all is set.
					File file = new File(WelvavexTileWriter.getTilePath(quadKey, mapsDir), TileSystem.GetTileName(quadKey, type));
					// A failed fetch skips both the row update and the progress count below, so
					// the row keeps a null file name and is retried by the next download.
					if ((all || !file.exists()) && !fetchTile(quadKey, type, file)) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put(MapCacheContentProvider.FILENAME, file.getAbsolutePath());
					values.put(MapCacheContentProvider.SIZE, file.length());
					values.put(MapCacheContentProvider.MIME_TYPE, MIME_PNG);
					values.put(MapCacheContentProvider.TIMESTAMP, file.lastModified());
					values.put(MapCacheContentProvider.LAST_ACCESSED, System.currentTimeMillis());
					// The zoom level is the quad key length: "0231" gives 4.
					values.put(MapCacheContentProvider.ZOOM_LEVEL, quadKey.length());
					resolver.update(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_TILES), c.getLong(0)), values, null, null);
				}
				// Counts every tile handled, including those skipped as unauthorized. For example,
				// 25 tiles update progress at 0, 10 and 20; the notification is then removed by
				// getMapPack, not shown at 25.
				if (++done % PROGRESS_STEP == 0) {
					showProgress(packId, name, total, done);
					sendUpdatedBroadcast(packId);
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Fetches a tile from the map server into the file, in the tile cache's format.
	 * @return true if the file was written
	 */
	private boolean fetchTile(String quadKey, char type, File file) {
		GetTile getTile = new GetTile(null, quadKey, type);
		getTile.execute(false);
		// The tile data is read right after execute returns; a failure or missing data writes no
		// file.
		if (getTile.isFailed() || getTile.getTileData() == null) {
			return false;
		}
		MapTile tile = new MapTile(type, quadKey);
		tile.imgData = getTile.getTileData();
		FileOutputStream out = null;
		try {
			File dir = file.getParentFile();
			// mkdirs can fail when another thread made the folder in the meantime, so the folder's
			// existence is checked once more before giving up.
			if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
				return false;
			}
			// false truncates any existing file instead of appending, which matters when all
			// fetches tiles again.
			out = new FileOutputStream(file, false);
			out.write(tile.serialize(true));
			return true;
		} catch (IOException e) {
			// A partly written file is removed, because downloadTiles skips fetching any file that
			// exists when all is false.
			file.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showProgress(int packId, String name, int total, int done) {
		// Ongoing, so it cannot be swiped away while the download runs. getNotification is the
		// deprecated form of build, hence the suppressed warning. The id is per pack and matches
		// the cancel in getMapPack.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(name)
				.setProgress(total, done, false)
				.setOngoing(true)
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(Constants.NotificationID.NOTIFICATION_BASE_ID_MAP_PACK + packId, notification);
	}

	public boolean isBeingDownloaded(int packId) {
		// Read under the same monitor that getMapPack and cancelDownload write under, so the
		// answer matches their latest change.
		synchronized (downloadQueue) {
			return downloadingPackId == packId;
		}
	}

	public boolean isInDownloadQueue(int packId) {
		synchronized (downloadQueue) {
			return downloadQueue.contains(packId);
		}
	}

	public boolean isBeingCanceled(int packId) {
		synchronized (downloadQueue) {
			return canceling.contains(packId);
		}
	}

	/**
	 * Stops (pauses) the pack's download, or takes it off the queue.
	 */
	public void cancelDownload(int packId) {
		// A running pack is only flagged, so it stops before its next tile. A waiting pack is
		// dropped from the queue, and its blocked getMapPack returns once it gets the lock.
		// Integer.valueOf makes remove take the object, not an index. For any other pack, only the
		// broadcast happens.
		synchronized (downloadQueue) {
			if (downloadingPackId == packId) {
				canceling.add(packId);
			} else {
				downloadQueue.remove(Integer.valueOf(packId));
			}
		}
		sendUpdatedBroadcast(packId);
	}

	// ===========================================================
	// Deleting
	// ===========================================================

	/**
	 * Deletes the files of the pack's tiles that no other pack uses.
	 * @param keepRecords true to keep the tile rows, emptied, so the pack can be fetched again;
	 *        false to delete them
	 */
	public void deleteTileFilesFromPack(int packId, boolean keepRecords) {
		// Only rows with a file are visited. Each file is deleted unless some other row holds the
		// same quad key and type with a file.
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_TILES),
				new String[] { MapCacheContentProvider.ID, MapCacheContentProvider.QUADKEY, MapCacheContentProvider.TYPE, MapCacheContentProvider.FILENAME },
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.FILENAME + " IS NOT NULL", args(packId), null);
		try {
			while (c.moveToNext()) {
				deleteTileFileUnlessShared(c.getLong(0), c.getString(1), c.getString(2), c.getString(3));
			}
		} finally {
			c.close();
		}
		// Clearing FILENAME makes every row match downloadTiles' "IS NULL" selection again, and a
		// SIZE of 0 stops the rows counting toward the pack's size.
		if (keepRecords) {
			ContentValues values = new ContentValues();
			values.putNull(MapCacheContentProvider.FILENAME);
			values.put(MapCacheContentProvider.SIZE, 0);
			resolver.update(uri(MapCacheContentProvider.URI_SEGMENT_TILES), values, MapCacheContentProvider.SET_ID + " = ?", args(packId));
		} else {
			resolver.delete(uri(MapCacheContentProvider.URI_SEGMENT_TILES), MapCacheContentProvider.SET_ID + " = ?", args(packId));
		}
		sendUpdatedBroadcast(packId);
	}

	private void deleteTileFileUnlessShared(long tileId, String quadKey, String type, String fileName) {
		if (!isUsedByOtherPacks(tileId, quadKey, type, fileName)) {
			// getTileFileForReading may give null, in which case there is nothing to delete.
			File file = MapCacheContentProvider.getTileFileForReading(fileName);
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Deletes the pack from this device only: its tile files that no other pack uses, and its rows.
	 */
	public void deleteMapPackFromLocal(int packId) {
		// Cancels first, so a running download stops at its next tile and a waiting one leaves the
		// queue. The call does not wait for the download to stop.
		cancelDownload(packId);
		deleteTileFilesFromPack(packId, false);
		// The set row goes last, after its tile rows and files are gone.
		resolver.delete(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), packId), null, null);
		sendBroadcast(Constants.Broadcast.BROADCAST_ACTION_MAPPACK_DELETED, packId);
	}

	/**
	 * Deletes the pack here and from the account on the server, in the background. The callback
	 * gets (the pack id, false) when done, or (the exception, true) when the server's delete failed.
	 */
	public void deleteMapPack(final int packId, final MyCallback callback) {
		// Each call gets its own thread, and the callback runs on that thread. The local delete
		// always happens; only the server delete can report an error.
		new Thread() {
			@Override
			public void run() {
				Exception error = deleteLocallyAndOnServer(packId);
				if (callback != null) {
					callback.onComplete(error != null ? error : Integer.valueOf(packId), error != null);
				}
			}
		}.start();
	}

	/**
	 * Deletes the packs made for the trip, here and on the server (blocking). The callback, if
	 * any, gets the trip id and whether a server delete failed.
	 */
	public void deleteMapPackForTrip(int tripId, MyCallback callback) {
		// Ids are collected and the cursor closed before anything is deleted, so no rows disappear
		// under an open cursor.
		ArrayList<Integer> packIds = new ArrayList<Integer>();
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), new String[] { MapCacheContentProvider.ID },
				MapCacheContentProvider.TRIP_ID + " = ?", args(tripId), null);
		try {
			while (c.moveToNext()) {
				packIds.add(c.getInt(0));
			}
		} finally {
			c.close();
		}
		boolean failed = false;
		for (int packId : packIds) {
			// |= keeps going after a failure. For example, with three packs where the second
			// server delete fails, all three are still deleted here and failed ends up true.
			failed |= deleteLocallyAndOnServer(packId) != null;
		}
		if (callback != null) {
			callback.onComplete(Integer.valueOf(tripId), failed);
		}
	}

	/**
	 * @return the server's error, or null
	 */
	private Exception deleteLocallyAndOnServer(int packId) {
		// The GUID is read before the local delete removes the row holding it. A pack without a
		// GUID is never sent to the server's delete.
		String guid = getGuid(packId);
		deleteMapPackFromLocal(packId);
		if (guid != null) {
			DeleteMapPackMetadata delete = new DeleteMapPackMetadata(guid, null);
			delete.execute(false);
			if (delete.isFailed()) {
				return delete.getException();
			}
		}
		return null;
	}

	private String getGuid(int packId) {
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), new String[] { MapCacheContentProvider.CLIENT_GUID },
				MapCacheContentProvider.ID + " = ?", args(packId), null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// ===========================================================
	// Synchronization with the server
	// ===========================================================

	/**
	 * Synchronizes the packs with the account on the server, in the background: packs the server
	 * has and this device not are added here (not downloaded), newer names from the server are
	 * taken, and when sendLocal is true the packs that are new or newer here are sent. onDone, if
	 * any, runs at the end on the background thread.
	 */
	public void syncMapPacks(final boolean sendLocal, final Runnable onDone) {
		// onDone is in a finally, so it runs even when the sync throws.
		new Thread() {
			@Override
			public void run() {
				try {
					syncMapPacksNow(sendLocal);
				} finally {
					if (onDone != null) {
						onDone.run();
					}
				}
			}
		}.start();
	}

	private void syncMapPacksNow(boolean sendLocal) {
		// Serializing syncs keeps two runs from both inserting the same server-only pack.
		synchronized (syncLock) {
		if (!isAvailable()) {
			return;
		}
		GetMapPackMetadata get = new GetMapPackMetadata(null);
		get.execute(false);
		// A failed fetch leaves every local pack unchanged, and nothing is sent.
		if (get.isFailed()) {
			return;
		}
		// Server packs are keyed by client GUID, and those without one are ignored. With duplicate
		// GUIDs, the later pack wins.
		HashMap<String, MapPack> serverPacks = new HashMap<String, MapPack>();
		for (MapPack pack : get.getMapPacks()) {
			if (pack.getClientGuid() != null) {
				serverPacks.put(pack.getClientGuid(), pack);
			}
		}

		ArrayList<MapPack> toSend = new ArrayList<MapPack>();
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET),
				new String[] { MapCacheContentProvider.ID, MapCacheContentProvider.NAME, MapCacheContentProvider.CLIENT_GUID, MapCacheContentProvider.LAST_UPDATED },
				MapCacheContentProvider.ID + " != ?", args(getAutomaticCacheSetId()), null);
		try {
			while (c.moveToNext()) {
				int packId = c.getInt(0);
				String guid = c.getString(2);
				// A missing LAST_UPDATED counts as 0, so any server time beats it.
				long lastUpdated = c.isNull(3) ? 0 : c.getLong(3);
				// Removing a match here leaves only server-only packs in the map for the insert
				// loop below.
				MapPack serverPack = guid != null ? serverPacks.remove(guid) : null;
				// A pack without a GUID gets one now. It had no server match, so with sendLocal it
				// is sent.
				if (guid == null) {
					guid = UUID.randomUUID().toString();
					ContentValues values = new ContentValues();
					values.put(MapCacheContentProvider.CLIENT_GUID, guid);
					resolver.update(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), packId), values, null, null);
				}
				// Example: local 100 and server 200 take the server's name and time; local 300 and
				// server 200 send the local pack; equal times change nothing. Only the name is
				// taken from the server; corners and types stay as they are.
				if (serverPack != null && serverPack.getLastUpdated() > lastUpdated) {
					ContentValues values = new ContentValues();
					values.put(MapCacheContentProvider.NAME, serverPack.getName());
					values.put(MapCacheContentProvider.LAST_UPDATED, serverPack.getLastUpdated());
					resolver.update(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), packId), values, null, null);
					sendUpdatedBroadcast(packId);
				} else if (sendLocal && (serverPack == null || serverPack.getLastUpdated() < lastUpdated)) {
					toSend.add(toMapPack(packId, c.getString(1), guid, lastUpdated));
				}
			}
		} finally {
			c.close();
		}

		// The packs left are on the server only
		for (MapPack pack : serverPacks.values()) {
			GeoRegion region = pack.getGeoRegion();
			insertMapPack(pack.getName(), -1,
					corners(region.getNorthBoundary(), region.getSouthBoundary(), region.getEastBoundary(), region.getWestBoundary()),
					pack.getMapTypeChars(), pack.getMinZoomLevels(), pack.getMaxZoomLevels(), pack.getClientGuid(), pack.getLastUpdated());
		}

		if (!toSend.isEmpty()) {
			// The send's result is not checked. The local times stay newer, so the next sync with
			// sendLocal sends these packs again.
			new SendMapPackMetadata(toSend, null).execute(false);
		}
		}
	}

	/**
	 * The pack's bounds come from its stored corners and stay unset when it has none. Map types
	 * are turned into their server strings, and only the highest maximum zoom across types is
	 * sent: specs with 15 and 17 give 17.
	 */
	private MapPack toMapPack(int packId, String name, String guid, long lastUpdated) {
		MapPack pack = new MapPack();
		pack.setId(packId);
		pack.setName(name);
		pack.setClientGuid(guid);
		pack.setLastUpdated(lastUpdated);
		GeoRegion region = getBoundingRegion(packId);
		if (region != null) {
			pack.setUpperLat(region.getNorthBoundary());
			pack.setLowerLat(region.getSouthBoundary());
			pack.setLeftLon(region.getWestBoundary());
			pack.setRightLon(region.getEastBoundary());
		}
		int maxZoom = 0;
		Cursor c = getSpecsCursor(packId);
		try {
			while (c.moveToNext()) {
				pack.addMapType(TileSystem.getMapTypeString(c.getString(c.getColumnIndex(MapCacheContentProvider.TYPE)).charAt(0)));
				maxZoom = Math.max(maxZoom, c.getInt(c.getColumnIndex(MapCacheContentProvider.MAX_ZOOM)));
			}
		} finally {
			c.close();
		}
		pack.setMaxZoom(maxZoom);
		return pack;
	}

	// ===========================================================
	// Tiles and the automatic cache
	// ===========================================================

	/**
	 * @return the id of the automatic cache's set, made (with the tile files already on storage) if
	 *         there is none yet
	 */
	private synchronized int getAutomaticCacheSetId() {
		// After the first call the cached id is returned without touching the provider; the method
		// is synchronized so two threads cannot both make a set.
		if (automaticCacheSetId != -1) {
			return automaticCacheSetId;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int autoId = prefs.getInt(Constants.Pref.PREF_AUTOMATIC_CACHE_SET_ID, -1);
		if (autoId != -1) {
			// The stored id is kept only if its set row still exists; otherwise a new set is made
			// and its id replaces the stored one.
			Cursor c = resolver.query(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), autoId),
					new String[] { MapCacheContentProvider.ID }, null, null, null);
			try {
				if (c != null && c.moveToFirst()) {
					return automaticCacheSetId = autoId;
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// Made without corners or a GUID, which is why getBoundingRect gives null for it and it is
		// never deleted on the server.
		ContentValues values = new ContentValues();
		values.put(MapCacheContentProvider.NAME, context.getString(R.string.automatic_cache));
		values.put(MapCacheContentProvider.FLAGS, 0);
		autoId = (int) ContentUris.parseId(resolver.insert(uri(MapCacheContentProvider.URI_SEGMENT_MAP_SET), values));
		prefs.edit().putInt(Constants.Pref.PREF_AUTOMATIC_CACHE_SET_ID, autoId).apply();

		File mapsDir = MapCacheContentProvider.getWelvavexMapsDir(context);
		// The provider gets the maps folder path on the auto tiles segment only when that folder
		// already exists.
		if (mapsDir.exists()) {
			ContentValues auto = new ContentValues();
			auto.put(MapCacheContentProvider.SET_ID, autoId);
			auto.put(MapCacheContentProvider.AUTO_FILE_PATH, mapsDir.getAbsolutePath());
			resolver.insert(uri(MapCacheContentProvider.URI_SEGMENT_AUTO_TILES), auto);
		}
		return automaticCacheSetId = autoId;
	}

	/**
	 * @return the path of the pack's downloaded tile, or null if the pack has it not
	 * @param updateLastAccessed true to mark the tile as used now
	 */
	public String getTilePathForReading(String quadKey, char type, long packId, boolean updateLastAccessed) {
		// Only rows of this pack with a stored file match. getTileFileForReading may still give
		// null, and then null is returned without updating the access time.
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_TILES),
				new String[] { MapCacheContentProvider.ID, MapCacheContentProvider.FILENAME },
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.QUADKEY + " = ? AND "
						+ MapCacheContentProvider.TYPE + " = ? AND " + MapCacheContentProvider.FILENAME + " IS NOT NULL",
				args(packId, quadKey, type), null);
		try {
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			File file = MapCacheContentProvider.getTileFileForReading(c.getString(1));
			if (file != null && updateLastAccessed) {
				ContentValues values = new ContentValues();
				// The access time decides the order of getTilesCursorForCleanup, so reading a tile
				// moves it to the back of the cleanup order.
				values.put(MapCacheContentProvider.LAST_ACCESSED, System.currentTimeMillis());
				resolver.update(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_TILES), c.getLong(0)), values, null, null);
			}
			return file != null ? file.getAbsolutePath() : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Marks the tile as used now in the automatic cache, adding it there if it is not yet.
	 */
	public void updateLastAccessedOrInsertAsNewTile(WelvavexMapTile tile, File file, String mime) {
		// A zoom-0 tile is keyed at level 1, so the quad key is never empty.
		String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1));
		ContentValues values = new ContentValues();
		values.put(MapCacheContentProvider.LAST_ACCESSED, System.currentTimeMillis());
		int autoId = getAutomaticCacheSetId();
		// Updates first and inserts only when no row matched. The file must exist, so no new row
		// points at a missing file.
		int updated = resolver.update(uri(MapCacheContentProvider.URI_SEGMENT_TILES), values,
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.QUADKEY + " = ? AND " + MapCacheContentProvider.TYPE + " = ?",
				args(autoId, quadKey, tile.getType().getId()));
		if (updated == 0 && file.exists()) {
			insertAutoTile(autoId, quadKey, tile.getType().getId(), file, mime, file.length());
		}
	}

	/**
	 * Adds a newly cached tile to the automatic cache (or updates its row if it has one).
	 */
	public void insertTile(org.osmdroid.tileprovider.MapTile pTile, File file, String mime, int size) {
		String quadKey = TileSystem.TileXYToQuadKey(pTile.getX(), pTile.getY(), Math.max(pTile.getZoomLevel(), 1));
		// The cast expects the tile to be a WelvavexMapTile.
		char type = ((WelvavexMapTile) pTile).getType().getId();
		int autoId = getAutomaticCacheSetId();
		ContentValues values = new ContentValues();
		values.put(MapCacheContentProvider.FILENAME, file.getAbsolutePath());
		values.put(MapCacheContentProvider.SIZE, size);
		values.put(MapCacheContentProvider.MIME_TYPE, mime);
		values.put(MapCacheContentProvider.TIMESTAMP, System.currentTimeMillis());
		values.put(MapCacheContentProvider.LAST_ACCESSED, System.currentTimeMillis());
		// Same update-then-insert as above, but here the insert does not check that the file
		// exists, and the size is taken from the caller.
		int updated = resolver.update(uri(MapCacheContentProvider.URI_SEGMENT_TILES), values,
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.QUADKEY + " = ? AND " + MapCacheContentProvider.TYPE + " = ?",
				args(autoId, quadKey, type));
		if (updated == 0) {
			insertAutoTile(autoId, quadKey, type, file, mime, size);
		}
	}

	private void insertAutoTile(int autoId, String quadKey, char type, File file, String mime, long size) {
		ContentValues values = new ContentValues();
		values.put(MapCacheContentProvider.SET_ID, autoId);
		values.put(MapCacheContentProvider.QUADKEY, quadKey);
		values.put(MapCacheContentProvider.TYPE, String.valueOf(type));
		values.put(MapCacheContentProvider.FILENAME, file.getAbsolutePath());
		values.put(MapCacheContentProvider.MIME_TYPE, mime);
		values.put(MapCacheContentProvider.SIZE, size);
		// TIMESTAMP is the file's modification time, while LAST_ACCESSED is now.
		values.put(MapCacheContentProvider.TIMESTAMP, file.lastModified());
		values.put(MapCacheContentProvider.LAST_ACCESSED, System.currentTimeMillis());
		values.put(MapCacheContentProvider.ZOOM_LEVEL, quadKey.length());
		resolver.insert(uri(MapCacheContentProvider.URI_SEGMENT_TILES), values);
	}

	/**
	 * @return the automatic cache's tiles, least recently used first
	 */
	public Cursor getTilesCursorForCleanup() {
		// Only the automatic cache's rows that have files, least recently accessed first.
		return resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_TILES),
				new String[] { MapCacheContentProvider.ID, MapCacheContentProvider.QUADKEY, MapCacheContentProvider.TYPE, MapCacheContentProvider.FILENAME, MapCacheContentProvider.SIZE },
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.FILENAME + " IS NOT NULL",
				args(getAutomaticCacheSetId()), MapCacheContentProvider.LAST_ACCESSED + " ASC");
	}

	/**
	 * @return true if a tile row other than the given one has the same tile downloaded
	 */
	public boolean isUsedByOtherPacks(long tileId, String quadKey, String type, String fileName) {
		// Matches across every set, the automatic cache included. So clearing the cache keeps
		// files a pack still holds, and deleting a pack keeps files the cache still holds.
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_TILES), new String[] { MapCacheContentProvider.ID },
				MapCacheContentProvider.ID + " != ? AND " + MapCacheContentProvider.QUADKEY + " = ? AND "
						+ MapCacheContentProvider.TYPE + " = ? AND " + MapCacheContentProvider.FILENAME + " IS NOT NULL",
				args(tileId, quadKey, type), null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public void deleteTileRecord(long tileId) {
		resolver.delete(ContentUris.withAppendedId(uri(MapCacheContentProvider.URI_SEGMENT_TILES), tileId), null, null);
	}

	/**
	 * Deletes the automatic cache's rows of the tile file.
	 */
	public void deleteTileRecordsFromAutoCache(String absPath) {
		// Only automatic cache rows are deleted; pack rows pointing to the same path stay.
		resolver.delete(uri(MapCacheContentProvider.URI_SEGMENT_TILES),
				MapCacheContentProvider.SET_ID + " = ? AND " + MapCacheContentProvider.FILENAME + " = ?", args(getAutomaticCacheSetId(), absPath));
	}

	/**
	 * @return the bytes the automatic cache's tiles take
	 */
	public long getUsedSpace() {
		Cursor c = getPackDetailsCursor(getAutomaticCacheSetId());
		try {
			// Index 2 is TOTAL_SIZE in getPackDetailsCursor's projection; no row gives 0.
			return c.moveToFirst() ? c.getLong(2) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * @return the bytes the automatic cache's tiles take, per map type
	 */
	public Hashtable<Character, Long> getSizesOfAllAutomaticTiles(int autoCacheId) {
		Hashtable<Character, Long> sizes = new Hashtable<Character, Long>();
		// GROUP BY is carried inside the selection string, so each row is one type with its summed
		// size.
		Cursor c = resolver.query(uri(MapCacheContentProvider.URI_SEGMENT_TILES),
				new String[] { MapCacheContentProvider.TYPE, "SUM(" + MapCacheContentProvider.SIZE + ")" },
				MapCacheContentProvider.SET_ID + " = ? GROUP BY " + MapCacheContentProvider.TYPE, args(autoCacheId), null);
		try {
			while (c.moveToNext()) {
				// Rows with a null type are skipped, since there is no character to key them by.
				if (!c.isNull(0)) {
					sizes.put(c.getString(0).charAt(0), c.getLong(1));
				}
			}
		} finally {
			c.close();
		}
		return sizes;
	}

	/**
	 * Empties the automatic cache: its tile files that no pack uses, and its rows.
	 */
	public void clearAutomaticCache() {
		int autoId = getAutomaticCacheSetId();
		// Only the tile rows go; the set row stays, so the cached and stored id remains valid.
		deleteTileFilesFromPack(autoId, false);
	}

	/**
	 * Tells the screens that the automatic cache changed.
	 */
	public void sendUpdatedBroadcast() {
		// Makes the automatic cache set if it does not exist yet.
		sendUpdatedBroadcast(getAutomaticCacheSetId());
	}

	private void sendUpdatedBroadcast(long packId) {
		sendBroadcast(Constants.Broadcast.BROADCAST_ACTION_MAPPACK_UPDATED, packId);
	}

	/**
	 * Sends a local broadcast with the pack id as a long under the pack id extra and under the
	 * action itself.
	 */
	private void sendBroadcast(String action, long packId) {
		Intent intent = new Intent(action);
		intent.putExtra(Constants.Extras.BROADCAST_EXTRA_PACK_ID, packId);
		// The id is also put under the action name, so a receiver can read it by either key.
		intent.putExtra(action, packId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
