/*
 * Builds and serves an on-device index of downloaded map bundle files. A sync pass runs on a
 * background thread under a partial wake lock. It finds the bundle folders, can check activation
 * keys and place validity, and then rebuilds the shared static lists of map sets and plat points
 * files from the .tdmb, .tnvb, .tdkb and .kml files it finds. For each .tdmb bundle it decrypts
 * the metadata and writes one row to the bundles table, then one row per zip entry to the tiles
 * table holding that entry's stored position, so single tiles and polygon entries can later be
 * read straight from the zip without scanning it. A separate downloads table tracks each place's
 * download ids, URLs, sizes and finished file paths. When two files cover the same data, the newer
 * one is kept active and the other is flagged as old data, which most readers skip.
 */
package com.welvavex.mobile.android.map;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.widgets.ExpandableListItem;
import com.welvavex.mobile.android.widgets.WelvavexExpandableListActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.SDCardAlreadyActivatedException;
import com.welvavex.mobile.exceptions.SDCardDecryptException;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.TileEnumeration;
import com.welvavex.mobile.geodetic.TilePolygon;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.MapTile;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.KmlPolygon;
import com.welvavex.outdoors.gpsapp.dao.Place;
import com.welvavex.outdoors.gpsapp.restapi.ActivateSDCard;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;
import com.welvavex.util.minizip.MiniZipUtils;
import com.welvavex.util.minizip.UNZ64FilePos;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds one registered instance: callers get it from getInstance only after instantiate, which
 * keeps the first instance and rejects any later ones.
 */
public class DigitalMapBundlesManager {
	
	private Context mContext;
	
	/**
	 * Inner Class to handle Sqlite
	 */
	private DigitalMapBundlesSQLiteOpenHelper openHelper;
	
	/**
	 * Passed to the open helper as the schema version of the DMB_DB database.
	 */
	public static final int DMB_DB_VERSION = 5;
	public static final String DMB_DB = "DMB_DB";
	public static final String DMB_DB_DMBS_TABLE = "DMB_DB_DMBS_TABLE";
	public static final String DMB_DB_MAP_TILES_TABLE = "DMB_DB_MAP_TILES_TABLE";
	/**
	 * Stays null in a download row until the file arrives; isCompletelyDownloaded and
	 * getSizeOfDownloadedFiles tell finished rows from pending ones by whether this is null.
	 */
	public static final String DMB_FILE_PATH = "dmb_file_path";
	public static final String DMB_PLACE_NAME = "dmb_place_name";
	public static final String DMB_PLACE_CODE = "dmb_place_code";
	public static final String DMB_SEARCH_TYPE = "dmb_search_type";
	public static final String DMB_PARENT_PLACE_NAME = "dmb_parent_place_name";
	public static final String DMB_SIZE = "dmb_size";
	/**
	 * Rows are addressed by place id plus download URL in every update here, so one place can own
	 * several rows, one per URL.
	 */
	public static final String DMB_DB_DOWNLOAD_INFO_TABLE = "DMB_DB_DOWNLOAD_INFO_TABLE";
	public static final String DMB_MODIFIED_DATE = "dmb_modified_date";
	public static final String DMB_DOWNLOAD_URL = "dmb_download_url";
	/**
	 * Non-null only while a download is pending: onDownloadSuccess, onDownloadFailure,
	 * syncWithDownloadHelper and the clear and remove methods set it back to null, and
	 * isDownloading and getDownloadIds look for non-null values.
	 */
	public static final String DMB_DOWNLOAD_ID = "dmb_download_id";
	public static final String DMB_PLACEID = "dmb_place_id";
	public static final String ID = "_id";
	public static final String DMB_FILE_ID = "dmb_file_id";

	// Key fields in file map
	public static final String MAP_FILE_NAME = "mapfilename";	
	/**
	 * The tiles table holds one row per zip entry of a bundle: the entry name, the two position
	 * values passed to MiniZipUtils.loadFileFromZipFileUsingPos, and the quadkey and map type
	 * taken from the entry name.
	 */
	public static final String POS_IN_ZIP = "pos_in_zip";
	public static final String NUM_OF_FILE = "num_of_file";
	public static final String QUADKEY = "quadkey";
	public static final String MAP_TYPE_CHAR = "maptype";
	public static final String MAP_FILE_NAME_IDX = "map_file_name_idx1"; 
	public static final String QUADKEY_IDX = "quadkey_idx1";
	
	public static final String DMB_FILENAME = "dmb_filename";
	public static final String DMB_DESC = "dmb_desc";
	public static final String DMB_SECRET = "dmb_secret";
	public static final String DMB_PRODUCTID = "dmb_product_id";
	public static final String DMB_PLACETYPE = "dmb_place_typed";
	public static final String DMB_GEOREGION_STRING = "dmb_geo_region";
	public static final String DMB_MAPTYPES_STRING = "dmb_map_types";
	public static final String DMB_MINZOOM_STRING = "dmb_min_zooms";
	public static final String DMB_MAXZOOM_STRING = "dmb_max_zooms";
	/**
	 * Stores the bundle file's lastModified at the time it was validated; isChecked treats the
	 * bundle as validated only while the file's current lastModified equals this value exactly.
	 */
	public static final String DMB_LAST_VALIDATED = "dmb_validated";

	/**
	 * A copy-on-write list, so tile lookups on other threads can iterate a snapshot while the sync
	 * thread clears and refills it, and cleanUpDmbs can remove entries in the middle of its own
	 * loop.
	 */
	public static final CopyOnWriteArrayList<MapSet> userMapSets = new CopyOnWriteArrayList<MapSet>();

	/**
	 * Replaced as a whole by locateMapBundles; getActivationKeys and initUserCacheInfo both read
	 * it, so it has to be located before either of them runs in a sync pass.
	 */
	private static ArrayList<File> mapBundlesFolders = new ArrayList<File>();
	private static ArrayList<File> userKmlFiles = new ArrayList<File>();
	/**
	 * initUserCacheInfo gives this field a new list rather than clearing the old one, so a reader
	 * already iterating the old reference finishes on the old contents.
	 */
	private static CopyOnWriteArrayList<PreGeneratedPointsFile> preGenPointsFiles = new CopyOnWriteArrayList<PreGeneratedPointsFile>();
	
	/**
	 * Only one sync thread runs at a time: syncDigitalMapBundles starts a thread only when it can
	 * switch this flag from false to true, and the thread sets it back to false when it finishes.
	 */
	private static AtomicBoolean dmbSyncInProgress = new AtomicBoolean();
	private Thread initThread;
	private boolean hasMetadata;
	private boolean hasLoadingErrors;
	/**
	 * Set per key by checkSdCardActivation(String): -2 when no result was reached, 1 after a
	 * successful activation call, -1 after a decrypt or already-activated failure.
	 */
	private int activationKeyStatus = -2;

	private OutdoorsApplication app;
	private PurchaseManager purchaseManager;
	private PlacesManager placesManager;
	private ArrayList<ExpandableListItem> mapLoadingProblems;
	/**
	 * A drawable with no bitmap, returned for tiles whose stored bytes have zero length.
	 */
	private BitmapDrawable emptyTile;

	// Statements common to many operations
	private SQLiteStatement selectDmbIdStatement;
	private SQLiteStatement insertMapSetStatement;
	private SQLiteStatement insertMapTileStatement;
	
	/**
	 * Counts bundles added since the last update broadcast. The test reads the value before it is
	 * incremented, so from zero the broadcast goes out when the sixth bundle is added, and then
	 * the counter resets.
	 */
	private int bundleCounter=0;
	// Locals to protect overwriting of common variables
	private final Object insertMapTileStatementLock = new Object();
	private final Object insertMapSetStatementLock = new Object();
	private final Object selectDmbIdStatementLock = new Object();
	/**
	 * When storage is mounted, this sets a preference that allows the sync-complete status to be
	 * shown; commit writes it synchronously on the receiver's thread.
	 */
	private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	    		SharedPreferences.Editor prefEdit = prefs.edit();
	    		prefEdit.putBoolean("allow_showing_map_sync_complete_status", true);
	    		prefEdit.commit();
	        }
	    }
	};
	/**
	 * Volatile because callers of syncDigitalMapBundles set it on their own threads while the sync
	 * thread reads and resets it.
	 */
	private static volatile boolean runAgain = false;
	/**
	 * Passed to the MiniZipUtils calls as their log switch; it is set to false in the constructor
	 * and not assigned anywhere else.
	 */
	private boolean doLog;

	// Sets up this object
	public DigitalMapBundlesManager(Context context) {
		mapLoadingProblems = new ArrayList<ExpandableListItem>();
		mContext = context;
		app = (OutdoorsApplication)mContext.getApplicationContext();
		purchaseManager = PurchaseManager.getInstance();
		placesManager = PlacesManager.getInstance();

		doLog = false;

		emptyTile =	new BitmapDrawable(mContext.getResources());

		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file: data URI, and a filter with no data scheme would
		// not match them.
		iFilter.addDataScheme("file");
		context.registerReceiver(mMountReceiver, iFilter);
		try
		{
			openDataBase(context);

			// Sync the downloads
			syncWithDownloadHelper(new Runnable() {
				public void run() {
					syncDigitalMapBundles(true, true, null);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	private static DigitalMapBundlesManager instance;
	
	public static DigitalMapBundlesManager getInstance() {
		return instance;
	}
	
	/**
	 * Registers the single instance of the class
	 * @param libraryManager
	 */
	public static void instantiate(DigitalMapBundlesManager libraryManager){
		if(instance == null){
			instance = libraryManager;
		}else{
			WelvavexBaseApplication.notifyDeveloperIssue("DMBM", "Cannot instantiate DigitalMapBundlesManager more than once. An instance already exists!", false);
		}
	}
	
	/**
	 * Runs on the sync thread. The metadata, activation and error flags are reset, then each
	 * folder is processed in this order: encrypted .tdmb bundles, .tnvb plat files, .tdkb boundary
	 * files, then .kml files, which are only collected. Readers see userMapSets empty or partly
	 * filled until the pass ends. Problems found along the way are collected and reported together
	 * in one notification at the end.
	 */
	protected final void initUserCacheInfo() {
		hasMetadata = false;
		hasLoadingErrors = false;

		// Reset these lists
		userMapSets.clear();
		preGenPointsFiles = new CopyOnWriteArrayList<PreGeneratedPointsFile>();
		
		if(mapBundlesFolders != null){
			// Custom overlays are cleared here because the .tdmb and .tdkb steps below register
			// their place files again through insertOrUpdatePlaceFilename.
			placesManager.clearCustomOverlays();
			userKmlFiles.clear();

			for(File f : mapBundlesFolders){

				// Process metadata files
				File[] hdMetadataFiles = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Metadata files are only counted, to set hasMetadata; their contents are
						// not read here.
						return name.toLowerCase().endsWith(".metadata");
					}
				});

				// listFiles returns null for a folder that is missing or unreadable, and such a
				// folder is skipped.
				if(hdMetadataFiles == null) continue;
				if(hdMetadataFiles.length > 0)
				{
					hasMetadata = true;
				}

				// Process tdmb files
				File[] bFiles = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".tdmb") && !name.startsWith(".");
					}
				});
				
				// Sorting by path gives a fixed processing order, which matters when two bundles
				// have equal modified times, because then the one added later marks the earlier
				// one as old.
				Arrays.sort(bFiles);
				
				Log.i("DigitalMapBundlesManager"  , "-------------- Start processing Bundles -------------------");				
				boolean isElite = PurchaseManager.getInstance().isElite();
				// checkDMBOfflineAccess reads the activation key files from disk, so it is
				// computed once per folder and shared by every bundle and plat file in that
				// folder.
				boolean offlineAccess = checkDMBOfflineAccess();
				for(File zipFile : bFiles){
					
					if(addBundleIfValid(userMapSets, zipFile, isElite, offlineAccess))
					{
						if(bundleCounter++>=5){
							LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"));
							bundleCounter=0;
						}
					}
				}
				// Sends the update broadcast for any bundles counted since the last one, so the UI
				// does not miss up to five trailing bundles of this folder.
				if(bundleCounter!=0)
				{
					LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"));
					bundleCounter=0;
				}
				
				// Process tdkb files
				File[] kFiles = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".tdkb") && !name.startsWith(".");
					}
				});
				
				// Process tnvb files
				File[] oFiles = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".tnvb") && !name.startsWith(".");
					}
				});

				// Process kml files
				File[] kmlFiles = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".kml");
					}
				});

				Log.i("DigitalMapBundlesManager"  , "--------------------- Start processing Plats ----------------------");
				// Process plats first, they are lighter processing
				for(File zipFile : oFiles){
					// Each plat file is opened only long enough to read its place code and quadkey
					// prefix, and to set its access and modified date; the finally block closes it
					// again.
					PreGeneratedPointsFile pointsFile = new PreGeneratedPointsFile(zipFile.getAbsolutePath());
					try
					{
						pointsFile.open();
						pointsFile.getQuadKeyPrefix();
						// A plat file is readable if the product for its place code was bought, or
						// if offline access was granted by an activation key.
						pointsFile.setAccess(purchaseManager.isPurchased(placesManager.getProductIdForPlaceCode(pointsFile.getPlaceCode()), 0) || offlineAccess);
						pointsFile.setModifiedDate(zipFile.lastModified());
						// Check for the old data
							for(PreGeneratedPointsFile f1 : preGenPointsFiles){
								if(f1.getPlaceCode() != null && f1.getPlaceCode().equals(pointsFile.getPlaceCode())){
									if(f1.getModifiedDate() > pointsFile.getModifiedDate()){
										pointsFile.setOldData(true);
									} else {
										f1.setOldData(true);
									}
								}
							}
						// Added last in the try block, so a file that throws during open or read
						// is recorded as a loading problem and never enters the list.
						preGenPointsFiles.add(pointsFile);
					}
					catch(Exception ex)
					{
						ExpandableListItem omp = new ExpandableListItem(app.getString(R.string.error_validating_file) + " " + pointsFile.pointsFilename + "");
						omp.getDetails().add(ex.getMessage());
						mapLoadingProblems.add(omp);
						ex.printStackTrace();
					}
					finally
					{
						try{
							pointsFile.close();
						}catch (Exception ex) {							
						}
					}
				}

				Log.i("DigitalMapBundlesManager"  , "--------------------- Start processing tdkb ----------------------");	
				for(File zipFile: kFiles){
					try{
						// If the zip cannot be opened, the outer catch only prints the exception
						// and the file is not reported as a loading problem; errors after opening
						// are recorded by the inner catch.
						ZipFile zFile = new ZipFile(zipFile);

						try
						{
							MapSet mapSet = null;
							String desc = null;

							int index = zipFile.getName().lastIndexOf('.');

							// Unlike .tdmb bundles, the .metadata entry of a .tdkb file is parsed
							// as is, without decryption.
							ZipEntry metadataFile = zFile.getEntry(".metadata");
							if(metadataFile != null){
								InputStream is = zFile.getInputStream(metadataFile);
								mapSet = MapSet.from(is);
								// The zip time is multiplied by 1000L, in long arithmetic, so it
								// compares in the same unit as the millisecond values used
								// elsewhere.
								mapSet.setLastModified(MiniZipUtils.getModDateTime(zipFile.getAbsolutePath(), ".metadata", doLog) * 1000L);
								is.close();
							} else {
								// Without metadata the set is named after the file: for
								// "Units.tdkb", desc becomes "Units" and the name becomes "Units"
								// followed by the boundaries string. A name with no dot keeps the
								// full file name and no desc.
								String name = zipFile.getName();
								if(index != -1){
									desc = zipFile.getName().substring(0, index);
									name = desc + " " + mContext.getString(R.string.boundaries);
								}
								mapSet = new MapSet(name, null, new char[0], new int[0], new int[0], false);
							}

							//Add in specifc attributes for tdkb
							String subTitle = null;
							// desc is only set in the no-metadata branch, so for files that have a
							// .metadata entry the description is set to null.
							if(desc != null){
								subTitle = desc;
							}
							mapSet.setDesc(subTitle);
							mapSet.setDownloadDate(zipFile.lastModified());
							mapSet.setPlaceType("GameManagementUnit");

							mapSet.setFilename(zipFile.getAbsolutePath());
							// Duplicates are matched here by file name contained in a stored path,
							// not by place code. The test is >=, so on equal times the new set is
							// marked old, the reverse of the .tdmb rule.
							for(MapSet f1 : userMapSets){
								if(f1.getFilename().contains(zipFile.getName())){
									if(f1.getLastModified() >= mapSet.getLastModified()){
										mapSet.setOldData(true);
									} else {
										f1.setOldData(true);
									}
								}
							}
							
							userMapSets.add(mapSet);

							Enumeration<? extends ZipEntry> entries = zFile.entries();
							while(entries.hasMoreElements()) {
								ZipEntry entry = entries.nextElement();
								if(entry.isDirectory() == false && entry.getName().contains(".metadata") == false){
									// Get the place code
									mapSet.setLastModified(entry.getTime());
									String path = entry.getName();
									// The place code is the text between the first slash and the
									// last dot, URL-decoded: "dir/AB%20C.kmz" gives "AB C". A path
									// without a dot makes substring throw, and the whole file is
									// then reported as a loading problem.
									String placeCode = path.substring(path.indexOf("/")+1, path.lastIndexOf("."));
									placeCode = URLDecoder.decode(placeCode, "utf-8");
									// Add to the places manager user files.
									placesManager.insertOrUpdatePlaceFilename(placeCode, zipFile.getAbsolutePath());
									// Store the kml get for the custom overlay
									ensureCachedKml(placeCode, zipFile.getAbsolutePath());
								}
							}
							if(bundleCounter++>=5){
								LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"));
								bundleCounter=0;
							}
						}
						catch(Exception ex)
						{
							ExpandableListItem omp = new ExpandableListItem(app.getString(R.string.error_validating_file) + " " + zFile.getName() + "");
							omp.getDetails().add(ex.getMessage());
							mapLoadingProblems.add(omp);
							ex.printStackTrace();
						}
						finally
						{
							zFile.close();
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				// Reset after the .tdkb loop without a trailing broadcast; sets counted here are
				// announced by the broadcasts of the next folder or by the sync-completed
				// broadcast.
				bundleCounter=0;

				for(File kmlFile : kmlFiles){
					userKmlFiles.add(kmlFile);
				}
			}

			// One notification covers every folder of this pass; notifyUserOfInvalidBundles clears
			// the list afterwards.
			if(!mapLoadingProblems.isEmpty())
			{
				notifyUserOfInvalidBundles();
			}
		}

	}

	/**
	 * Steps: read the .metadata entry, decrypt it, parse a MapSet, stamp dates and path, set map
	 * type permissions, mark duplicates, add the set to the list, index it in the database, then
	 * register its place file and cache its polygon KML. A null MapSet returns false with no
	 * problem recorded. Any exception records a problem and returns false. A null file returns
	 * true without doing anything.
	 */
	private boolean addBundleIfValid(
			CopyOnWriteArrayList<MapSet> mapSetList,
			File zipFile, boolean isElite, boolean offlineAccess) {
      boolean returnValue = true;
		try{
			if(zipFile != null){
				String zipFileName =   zipFile.getAbsolutePath();
				ByteArrayInputStream bis = null;

					bis = new ByteArrayInputStream((new Encryptor()).decrypt(MiniZipUtils.loadFileFromZipFile(zipFileName,".metadata", doLog)));
	
					MapSet mapSet = MapSet.from(bis);
					if(mapSet == null){
						return false;
					}
					mapSet.setDownloadDate(zipFile.lastModified());
					// The metadata entry's zip time, multiplied by 1000L, becomes the modified
					// time used to choose between duplicate bundles.
					mapSet.setLastModified(MiniZipUtils.getModDateTime(zipFileName, ".metadata", doLog) * 1000L);

					mapSet.setFilename(zipFileName);
					mapSet.setParentPlaceCode(PlacesManager.getInstance().getParentPlaceCodeForPlaceCode(mapSet.getPlaceCode()));

					purchaseManager.setMapTypePermissions(mapSet, isElite, offlineAccess);
					// Two sets count as duplicates only if they have the same place code and
					// exactly equal map type arrays. The set with the smaller modified time is
					// marked old, and on a tie the set already in the list is marked.
					for(MapSet m : mapSetList){
						if(m.getPlaceCode() != null && m.getPlaceCode().equals(mapSet.getPlaceCode())
								&& Arrays.equals(m.getMapTypes(), mapSet.getMapTypes())){
							if(m.getLastModified() > mapSet.getLastModified()){
								mapSet.setOldData(true);
							} else {
								m.setOldData(true);
							}
						}
					}

					// Added before the database insert, so the set stays in the list even if
					// indexing throws afterwards; the catch below still reports the file.
					mapSetList.add(mapSet);
					// Finds or creates the bundles table row and fills the tiles index; a file
					// path already in the table reuses its id and skips re-reading the zip
					// directory.
					returnValue = insertDigitalMapBundleData(zipFileName, mapSet);
					
					//Notify the places manager of the new file
					placesManager.insertOrUpdatePlaceFilename(mapSet.getPlaceCode(), zipFileName);
					// Store the kml get for the custom overlay
					ensureCachedKml(mapSet.getPlaceCode(), zipFileName);
			}
		}catch(Exception ex){
			ExpandableListItem omp = new ExpandableListItem(app.getString(R.string.error_validating_file) + " "  + zipFile.getName() + "");
			omp.getDetails().add(ex.getMessage());
			mapLoadingProblems.add(omp);
			ex.printStackTrace();
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Recomputes map type permissions from the current elite and activation state, then starts a
	 * sync without activation or place checks, which rebuilds the sets and applies permissions
	 * again.
	 */
	public void refreshMapSetPermissions() {
		// Set map layer access permissions
		boolean isElite = PurchaseManager.getInstance().isElite();
		boolean offlineAccess = checkDMBOfflineAccess();

		for(MapSet mapSet : userMapSets){
			PurchaseManager.getInstance().setMapTypePermissions(mapSet, isElite, offlineAccess);
		}
		
		syncDigitalMapBundles(false, false, null);
	}

	/**
	 * Runs the key check on a new thread, because each key may need a network call.
	 */
	public void checkSdCardActivationAsync() {
		new Thread() {
			public void run() {				
				checkSdCardActivation();
			}
		}.start();
	}
	/**
	 * Checks every key found in the bundle folders. activationKeyStatus holds only the result of
	 * the latest key, so it is read right after each call; one successful key is enough to send
	 * the broadcast.
	 */
	public void checkSdCardActivation() {
		boolean result = false;

		ArrayList<String> activationKeys = getActivationKeys();
		for(String activationKey : activationKeys)
		{
			checkSdCardActivation(activationKey);
			if(hasActivationSuccess())
			{
				result = true;
			}
		}
		if (result==true)
		{
			Intent it = new Intent("BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED");
			LocalBroadcastManager.getInstance(app).sendBroadcast(it);
		}
	}


	/**
	 * Result codes come from purchaseManager: -2 means the key is not stored yet, so it is
	 * inserted; 0 means it is stored but not activated. Only keys at 0 are sent to the server, and
	 * only when the network is connected. Failures other than the two exception types keep the
	 * stored result at 0 and leave activationKeyStatus at -2, so the key is tried again on a later
	 * check.
	 */
	protected void checkSdCardActivation(String activationKey) {
		activationKeyStatus = -2;
		int actKeyStatus = purchaseManager.getActivationKeyResult(activationKey);
		if (activationKey!=null){
		if (actKeyStatus == -2){			
				purchaseManager.insertActivationKey(activationKey);							
		}
		}
		// Read again after a possible insert, so a key seen for the first time can be activated in
		// this same call.
		actKeyStatus = purchaseManager.getActivationKeyResult(activationKey);
		if (activationKey!=null){
		if(actKeyStatus == 0)	//not activated yet
		{
			if(app.isConnectedToNetwork()){
				ActivateSDCard activateSDCardMethod = new ActivateSDCard(null, activationKey);
				// isFailed and getException are read right after execute returns, so the request
				// is treated as finished at that point.
				activateSDCardMethod.execute();
				if(activateSDCardMethod.isFailed() == false){
					purchaseManager.updateActivationResult(activationKey, true);
					activationKeyStatus = 1;
					// Purchases are synced on this thread right after activation, so later
					// permission checks in the same sync pass can use the new state.
					purchaseManager.syncPurchasesInCurrentThread(null);
				}else{
					Exception e = activateSDCardMethod.getException();
					if((e instanceof SDCardDecryptException) || (e instanceof SDCardAlreadyActivatedException))
					{
						purchaseManager.updateActivationResult(activationKey, false);
						activationKeyStatus = -1;
					}
				}
			}
		}
		}
	}


	/**
	 * Gathers the trimmed contents of every file whose name ends in "activationkey.txt", in any
	 * letter case, in each bundle folder. A file that fails to read is skipped. Before
	 * locateMapBundles has run, the folder list is empty and so is the result.
	 */
	public ArrayList<String> getActivationKeys() {
		ArrayList<String> activationKeys = new ArrayList<String>();
		for(File folder : mapBundlesFolders)
		{
			File[] zFiles = folder.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith("activationkey.txt");
				}
			});

			if(zFiles != null)
			{
				FileInputStream fis = null;
				for(File activationFile : zFiles)
				{
					try
					{
						fis = new FileInputStream(activationFile);
						activationKeys.add(readDataChunked(fis).toString().trim());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();

					}
					finally
					{
						if(fis != null)
							try
							{
								fis.close();
							}
							catch(IOException ioException)
							{
								ioException.printStackTrace();
							}
					}
				}
			}
		}
		return activationKeys;
	}
	/**
	 * True when the last initUserCacheInfo pass found at least one .metadata file in any folder.
	 */
	public boolean hasMetadata() {
		return hasMetadata;
	}
	public boolean hasActivationErrors() {
		return (activationKeyStatus == -1);
	}
	private boolean hasActivationSuccess() {
		return (activationKeyStatus == 1);
	}

	/**
	 * Reads the stream to its end in 1 KB chunks into memory and leaves the stream open for the
	 * caller to close.
	 */
	private static ByteArrayOutputStream readDataChunked(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;
		while((bytesRead = is.read(buffer)) != -1)
		{
			out.write(buffer, 0, bytesRead);
		}

		return out;
	}

	/**
	 * Posts one notification that opens a list of the collected problems. The fixed id 2 replaces
	 * an earlier problem notification, and FLAG_UPDATE_CURRENT updates the extras of an existing
	 * pending intent. The list is cleared afterwards so the next pass starts empty.
	 */
	private void notifyUserOfInvalidBundles() {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(app)
		.setSmallIcon(R.drawable.ntftn_small_icon_invalid_dmb)
		.setContentTitle(app.getString(R.string.elite_digitalmap))
		.setContentText(app.getString(R.string.select_view_dmb_loading_problems));

		// Creates an explicit intent for an Activity in your app
		Intent intent = new Intent(app.getApplicationContext(), WelvavexExpandableListActivity.class);
		// Requires ExpandableListItem to be Parcelable, since the whole list goes into the intent
		// as a parcelable array list extra.
		intent.putParcelableArrayListExtra("EXTRA_LIST_ITEMS", mapLoadingProblems);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		PendingIntent notifyPendingIntent =
				PendingIntent.getActivity(
						app.getApplicationContext(),
						0, 
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT
						);

		mBuilder.setAutoCancel(true);
		
		mBuilder.setContentIntent(notifyPendingIntent);

		// Get an instance of the NotificationManager service
		NotificationManager mNotificationManager =
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(2, mBuilder.build());
		hasLoadingErrors = true;
		mapLoadingProblems.clear();
	}
	public boolean hasLoadingErrors() 
	{
		return hasLoadingErrors;
	}

	/**
	 * The folders come from Utils.Files.parseFolders, plus the direct-download folder. contains
	 * relies on File.equals, which compares path strings, so the same folder under another path
	 * string would be listed twice.
	 */
	public void locateMapBundles() {
		ArrayList<File> mapBundleDirs = Utils.Files.parseFolders(mContext, "WelvavexMapBundles");
		
		// Add in the target for the directly downloaded files if not already there
		File directDownloadDir = MapBundleDownloadHelper.getMapBundleDir();
		if(mapBundleDirs.contains(directDownloadDir) == false)
		{
			mapBundleDirs.add(directDownloadDir);
		}
		
		mapBundlesFolders = mapBundleDirs;
	}
	
	/**
	 * On a new thread, every row with a download id is checked with the download helper; the ids
	 * of finished ones are set to null. Place ids and URLs are collected first and updated only
	 * after the cursor is read. nextAction must not be null. It runs on this thread only if no
	 * exception escapes the try block.
	 */
	public void syncWithDownloadHelper(final Runnable nextAction) {

		// Test the download ids of ones stored in our database to verify they completed
		new Thread() {
			public void run() {
				Cursor c= null;
				try
				{
					ArrayList<Integer> placeIds = new ArrayList<Integer>();
					ArrayList<String> urls = new ArrayList<String>();
					MapBundleDownloadHelper downloadHelper = MapBundleDownloadHelper.getInstance();
					// 1. Check them
					// get all the downloadIds
					c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_DOWNLOAD_ID + " IS NOT NULL", null);
					while(c.moveToNext())
					{
						long downloadId = c.getLong(c.getColumnIndex(DMB_DOWNLOAD_ID));
						// If they are not downloading any more, get the ids
						if(downloadHelper.isDone(downloadId))
						{
							placeIds.add(c.getInt(c.getColumnIndex(DMB_PLACEID)));
							urls.add(c.getString(c.getColumnIndex(DMB_DOWNLOAD_URL)));
						}
					}

					for(int i = 0; i < placeIds.size(); i++)
					{
						Integer placeId = placeIds.get(i);
						String downloadUrl = urls.get(i);
						// For each one, set the value to null
						ContentValues values = new ContentValues();
						values.putNull(DMB_DOWNLOAD_ID);
						// Matches on place id and URL, the same key that insertDownloadInfo uses
						// for rows.
						openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?", new String[]{placeId.toString(), downloadUrl});
					}
				}
				finally
				{
					if(c != null)
					{
						c.close();
					}
				}
				nextAction.run();
			};
		}.start();
	}
	
	/**
	 * If a sync is already running, this call only sets runAgain. The running thread then makes
	 * one more pass using its own original flags, and the later caller's flags and nextAction are
	 * not used. The notification with id 4 stays up until the finally block clears it.
	 */
	public void syncDigitalMapBundles(final boolean checkSDCardActivation, final boolean checkPlacesValidity, final Runnable nextAction) {
		if(dmbSyncInProgress.compareAndSet(false, true)){
			Intent it = new Intent(app, OffTheGridMapsActivity.class);
			app.showNotification(4, it, R.string.loading_maps_short, R.drawable.status_map, R.drawable.status_sync_tab);

			initThread = new Thread() {
				public void run() {
					PowerManager.WakeLock wl = null;

					try {
						// Prevent the CPU from going to sleep till we are done
						PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
						// A partial wake lock keeps the CPU running while the screen is off, for
						// the length of the pass; the finally block releases it.
						wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncDigitalMapBundles()");
						wl.acquire();

						do{
							// Reset at the start of each pass, so requests that arrive during a
							// pass cause exactly one more pass, however many arrive.
							runAgain = false;
							// Send a message that we are starting to sync
							LocalBroadcastManager.getInstance(DigitalMapBundlesManager.this.app).sendBroadcast(new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED"));

							// Runs before the activation check and the cache rebuild, because both
							// read mapBundlesFolders.
							locateMapBundles();
							if (checkPlacesValidity){
								placesManager.checkPlacesValidity();
							}
							if(checkSDCardActivation){
								checkSdCardActivation();
							}
							initUserCacheInfo();
							cleanUpDmbs();

							// Update the app initMaps flags
							app.initMaps();
						}while(runAgain); // Do it again if we need to

					} catch(Exception e){
						e.printStackTrace();
					} finally {
						if(wl != null){
							wl.release();
						}
						// Cleared before the completed broadcast, so receivers that start a new
						// sync in response are not turned into runAgain requests.
						dmbSyncInProgress.set(false);
						// Send a message that we are finished
						LocalBroadcastManager.getInstance(DigitalMapBundlesManager.this.app).sendBroadcast(new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED"));

						app.clearNotification(4);
					}

					initThread = null;
					if(nextAction != null){
						// Runs on the sync thread even after an exception, because exceptions are
						// caught above.
						nextAction.run();
					}
				}
			};
			initThread.start();
		} else {
			runAgain = true;
		}

	}

	public static boolean getDmbSyncInProgress(){
		return dmbSyncInProgress.get();
	}

	/**
	 * Empties the cached access rights of each loaded set without recomputing them;
	 * refreshMapSetPermissions sets them again.
	 */
	public void clearCachedMapPackAccess() {
		for(MapSet mapSet : userMapSets){
			mapSet.getAccessRightMap().clear();
		}
	}

	/**
	 * For each map type i, from its min to its max zoom, the tiles covered by the outer boundary
	 * of every place polygon are counted, along with how many of them exist in the tiles table.
	 * Any shortfall adds a line such as "Level 12: 90 of 100 found (10 missing)". Inner boundaries
	 * are not used. The map type and zoom arrays must be index-aligned. The bundle is stamped as
	 * validated even when no KML place was found.
	 */
	private void validateMapSet(String zipFileName, MapSet mapSet){
		ExpandableListItem logItem = null;
		char[] mapTypes = mapSet.getMapTypes();
		for(int i=0;i<mapTypes.length;i++){
			int minZoom = mapSet.getMinZoomLevels()[i];
			int maxZoom = mapSet.getMaxZoomLevels()[i];

			for(int level=minZoom;level<=maxZoom;level++){
				long totalTilesAtThisLevel = 0;
				long totalTilesFoundAtThisLevel = 0;

				// Fetched again for every level; a null result only logs, and that level adds
				// nothing to the problem list.
				KmlPlace kmlPlace = getKMLPlace(mapSet.getPlaceId(), mapSet.getDmbId(), zipFileName);
				if(kmlPlace != null)
				{
					// Add up the tiles from all the points in this level
					ArrayList<KmlPolygon> polygons = kmlPlace.getPolygons();
					{
						// Go through all the polygons
						TilePolygon[] tilePolygon = new TilePolygon[1];
						for(KmlPolygon polygon : polygons)
						{
							// Get the list of quadkeys for this polygon coordinate list
							ArrayList<GeodeticCoordinate> coords = polygon.getOuterBoundary();
							Pixel[] corners = new Pixel[coords.size()];
							for(int j=0; j<coords.size(); j++)
							{
								GeodeticCoordinate geoCoords = coords.get(j);
								// Corners are converted to pixel coordinates at the current level,
								// so the enumeration yields the quadkeys at that zoom.
								corners[j] = TileSystem.LatLongToPixelXY(geoCoords.getLatitude(), geoCoords.getLongitude(), level);
							}
							tilePolygon[0] = new TilePolygon(corners, level);

							// Make an enumeration of the quadkeys
							Enumeration quadKeyEnum = new TileEnumeration(tilePolygon);
							while (quadKeyEnum.hasMoreElements()) {
								String quadKey = (String)quadKeyEnum.nextElement();
								//  Test for all the tiles in the enumeration
								totalTilesAtThisLevel++;
								if(validateTile(quadKey, mapTypes[i])){
									totalTilesFoundAtThisLevel++;
								}
							}
						}
					}

					if(totalTilesFoundAtThisLevel != totalTilesAtThisLevel){
						if(logItem == null)
						{
							logItem = new ExpandableListItem(mapSet.getName());
						}
						logItem.getDetails().add(app.getMapTypeUserFriendlyName(mapTypes[i]) + ", " +
								"Level " + level + ": " + totalTilesFoundAtThisLevel + " of " + totalTilesAtThisLevel + " found (" + (totalTilesAtThisLevel - totalTilesFoundAtThisLevel) +" missing)");
					}

				}
				else{
					Log.i("DMBM", "Unable to validate map bundle file: no kml place found!");
				}
			}
		}
		if(logItem != null)
		{
			mapLoadingProblems.add(logItem);
		}
		setLastValidated(zipFileName);
	}

	/**
	 * Returns true if any tiles row has this quadkey and map type. The type is compared as the
	 * string from TileSystem.getMapTypeString, so it must match the path segment that
	 * getMapTypeChar stored.
	 */
	private boolean validateTile(String quadKey, char mapType){
		boolean exists = false;

		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = null;
		try
		{
			c = db.rawQuery("SELECT * FROM " + DMB_DB_MAP_TILES_TABLE + " WHERE quadkey = ? AND maptype = ?", new String[]{quadKey, TileSystem.getMapTypeString(mapType)});
			int count = c.getCount();
			if(count > 0)
			{
				exists = true;
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return exists;
	}
	/**
	 * A file is checked when the stored validation time equals the file's current lastModified, so
	 * any later change to the file makes it unchecked again. A file with no row is unchecked.
	 */
	private boolean isChecked(String fileName){
		boolean checked = false;

		File f = new File(fileName);

		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = null;

		try{
			c = db.rawQuery("SELECT " +  DMB_LAST_VALIDATED + " FROM " + DMB_DB_DMBS_TABLE + " WHERE "+ DMB_FILENAME +" = ?", new String[]{fileName});
			if(c.moveToFirst()){
				long ms = c.getLong(0);
				if(ms == f.lastModified()){
					checked = true;
				}
			}
		} finally {
			if(c != null){
				c.close();
			}
		}

		return checked;
	}

	/**
	 * Updates only an existing bundles row with this path; with no row, nothing is written.
	 */
	private void setLastValidated(String fileName){
		File f = new File(fileName);
		ContentValues vals = new ContentValues();
		vals.put(DMB_LAST_VALIDATED, f.lastModified());

		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.update(DMB_DB_DMBS_TABLE, vals, DMB_FILENAME +" = ?", new String[]{fileName});
	}

	/**
	 * The cache file is named by the numeric place id, while ensureCachedKml names its files by
	 * the encoded place code, so the two do not share cache files. A missing or empty cache file
	 * is rebuilt from the bundle's "polygon.kmz" entry through its stored zip position. Returns
	 * null if no KML can be parsed.
	 */
	public KmlPlace getKMLPlace(int placeId, long dmbId, String zipFileName) {
		File kmzFile = new File(KmlPlace.getKMLCacheDir(app), placeId + ".kmz");

		if(!kmzFile.exists() || kmzFile.length() == 0){	// regenerate the kmz file if it is missing or was created with length = 0
			UNZ64FilePos pos = getUNUnz64FilePos(dmbId, "polygon.kmz");
			if(pos != null){
				boolean doLog1 = false;
				// Zip logging is turned on only when the configured server URL contains "vdev".
				if(ConfigurationManager.serverUrl.get().indexOf("vdev") != -1){ // If using the vdev server, allow logs
					doLog1 = true;
				}
				byte[] kmlBytes = MiniZipUtils.loadFileFromZipFileUsingPos(zipFileName, "polygon.kmz", pos.pos_in_zip_directory, pos.num_of_file, doLog1);

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(kmzFile);
					fos.write(kmlBytes);
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					if (fos != null){
						try {
							fos.close();
						} catch (IOException ex) {	}
					}
				}
			}
		}
		KmlPlace kmlPlace = null;
		if(kmzFile != null){
			ZipFile polyKmz = null;
			try
			{
				// Any failure here, including a missing cache file, is printed and leaves kmlPlace
				// null.
				polyKmz = new ZipFile(kmzFile);
				if(polyKmz != null){
					ZipEntry docXML = polyKmz.getEntry("doc.kml");
					if(docXML != null){
						kmlPlace = KmlPlace.from(polyKmz.getInputStream(docXML));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				if(polyKmz != null)
				{
					try { polyKmz.close(); } catch(IOException ioEx) { }
				}
			}
		}

		return kmlPlace;
	}

	// Here is where we really put the blob into the database
	public final boolean insertDigitalMapBundleData(String zipFileName, MapSet mapSet)
			{
		SQLiteDatabase db;
		long dmbId = getDMBIdFor(zipFileName);
		if(dmbId != -1)
		{
			Debug.debugWrite("DMBM:: insertDigitalMapBundleData trying to insertDBM data for " + zipFileName + 
					" but it already exists at " + dmbId );
			mapSet.setDmbId(dmbId);
		}
		else
		{
		dmbId = insertMapSetData(zipFileName, mapSet);
		
		if(dmbId != -1){
			long count = MiniZipUtils.loadUNZ64FilePosFromFileGetSize(zipFileName, doLog);
			Debug.debugWrite("DMBM:: insertDigitalMapBundleData " + zipFileName + " entry count=" + count + "\n");

			final int PAGE_SIZE = 10000;
			// Pages step by PAGE_SIZE while page < count, so count / PAGE_SIZE pages are read,
			// rounded up. For example, count 25000 reads pages at 0, 10000 and 20000.
			for(int page = 0; page < count;){
				String str = MiniZipUtils.loadUNZ64FilePosFromFilePaged(zipFileName, page, PAGE_SIZE, doLog);
				// The lock is held for a whole page, so pages from different bundles never
				// interleave in the shared statement, and each page commits in its own
				// transaction.
				synchronized(insertMapTileStatementLock)
				{
					db = openHelper.getWritableDatabase();
					db.beginTransaction();

					try{
						if(insertMapTileStatement == null){
							// Compiled against the first writable database handle and reused on
							// every later call.
							insertMapTileStatement = db.compileStatement("INSERT INTO " 
									+ " " + DMB_DB_MAP_TILES_TABLE  + " (" 
									+ " " + ID 
									+ "," + DMB_FILE_ID
									+ "," + MAP_FILE_NAME 
									+ "," + POS_IN_ZIP 
									+ "," + NUM_OF_FILE 
									+ "," + QUADKEY
									+ "," + MAP_TYPE_CHAR
									+ "" + " )VALUES (?, ?, ?, ?, ?,?, ?);");
						}

						String[] fileInfoString = str.split("\n");

						for(String fileStr : fileInfoString){
							// keyArr[0] is the entry name, keyArr[1] the position in the zip
							// directory, keyArr[2] the file number; a line with fewer than three
							// fields throws and aborts this page.
							String[] keyArr = fileStr.split(",");

							long pos_in_zip_directory = Long.parseLong(keyArr[1]);
							long num_of_file = Long.parseLong(keyArr[2]);


							int bindCount = 1;
							insertMapTileStatement.bindNull(bindCount++);
							insertMapTileStatement.bindLong(bindCount++, dmbId);

							if(keyArr[0] != null){
								insertMapTileStatement.bindString(bindCount++, keyArr[0]);
							}else{
								insertMapTileStatement.bindNull(bindCount++);
							}

							insertMapTileStatement.bindLong(bindCount++,pos_in_zip_directory);
							insertMapTileStatement.bindLong(bindCount++,num_of_file);

							// Both values come from the entry name; for "MapPack/x/01/0123.map"
							// the quadkey is "0123" and the type segment is "x". Names outside
							// "MapPack/" get nulls.
							String qk = getQuadKey(keyArr[0]);
							if(qk != null){
								insertMapTileStatement.bindString(bindCount++, qk);
							}else{
								insertMapTileStatement.bindNull(bindCount++);
							}

							String mt = getMapTypeChar(keyArr[0]);
							if(mt != null){
								insertMapTileStatement.bindString(bindCount++, mt);
							}else{
								insertMapTileStatement.bindNull(bindCount++);
							}

							insertMapTileStatement.execute();
							insertMapTileStatement.clearBindings();

						}
						// Without setTransactionSuccessful, endTransaction rolls the page back, so
						// a parse error leaves no partial rows for that page.
						db.setTransactionSuccessful();
						mapSet.setDmbId(dmbId);
					}finally{
						db.endTransaction();
					}
				}
				page += PAGE_SIZE;
			}
		}
		}
		return true;
	}
	
	/**
	 * Removing inside the loop is allowed because userMapSets is copy-on-write and the loop walks
	 * a snapshot. The database rows of a vanished bundle are deleted on their own thread. Plat
	 * files are only dropped from the list.
	 */
	public void cleanUpDmbs(){
		for(MapSet mapSet : userMapSets){
			try{
				final File f = new File(mapSet.getFilename());
				if(!f.exists()){
					userMapSets.remove(mapSet);

					new Thread(){
						public void run(){
							deleteDigitalMapBundle(f.getAbsolutePath());
						}
					}.start();				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for(PreGeneratedPointsFile file : preGenPointsFiles){
			final File f = new File(file.pointsFilename);
			if(!f.exists()){
				preGenPointsFiles.remove(file);
			}
		}
	}

	/**
	 * Method to check the activation key and return valid or not
	 * @return
	 */
	public boolean checkDMBOfflineAccess() {
		boolean authorized = false;

		ArrayList<String> activationKeys = getActivationKeys();
        if(activationKeys.size() > 0)
        {
        	int result = purchaseManager.getActivationKeyResult(activationKeys.get(0));
        	if(result == 0)
        	{
        		authorized = true;
        	}
        }

		return authorized;
	}

	/**
	 * Return a Bitmap for specified Welvavex Map Tile
	 * @param tile Welvavex Map Tile.
	 * @return Drawable Bitmap for this tile.
	 */
	public Drawable getTileDrawableFromDMBs(WelvavexMapTile tile) {
		Drawable drawable = null;

		if(userMapSets.size() != 0){
			// The quadkey uses a zoom of at least 1, while the zoom range test below uses the
			// tile's unclamped level.
			String quadKey = TileSystem.TileXYToQuadKey
					(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1));
			String tileFileName = TileSystem.GetTileName(quadKey, tile.getType().getId());

			for(MapSet mapSet : userMapSets){
				if(mapSet != null){
					try{
						String tilePath = WelvavexTileWriter.getTilePath(quadKey, "");
						if(mapSet.hasMapOverlay(tile.getType().getId()) && mapSet.hasAccessRightForMapType(tile.getType().getId()) && !mapSet.isOldData()) {

							GeoRegion tileRegion = tile.getGeoRegion();
							GeoRegion geoRegion = mapSet.getGeoRegion();
							if(geoRegion == null || geoRegion.isOverlapping(tileRegion)){
								int zoomLevel = tile.getZoomLevel();
								char[] mapTypes = mapSet.getMapTypes();
								int[] minZoomLevels = mapSet.getMinZoomLevels();
								int[] maxZoomLevels = mapSet.getMaxZoomLevels();

								String packtileFileName = tileFileName.substring(1) + ".map";

								for(int i=0; i<mapTypes.length; i++){
									if(mapTypes[i] == tileFileName.charAt(0) &&
											(zoomLevel <= maxZoomLevels[i] && zoomLevel >= minZoomLevels[i])){
										// Must match the entry names stored in the tiles table,
										// since lookup is by exact name.
										String entryName = "MapPack/" + TileSystem.getMapTypeString(mapTypes[i]) + tilePath + "/" + packtileFileName;

										if(mapSet.getDmbId() != -1){
											UNZ64FilePos e64 = getUNUnz64FilePos(mapSet.getDmbId(), entryName);
											if(e64 != null){
												byte[] tileBytes = MiniZipUtils.loadFileFromZipFileUsingPos(mapSet.getFilename(), entryName, e64.pos_in_zip_directory, e64.num_of_file, doLog);
												if(tileBytes != null){
													if(tileBytes.length == 0){
														// Tile that should be served empty
														return emptyTile;
													} else {
														MapTile mapTile = MapTile.deserialize(tileBytes);
														String secret = mapSet.getSecret();
														// On a key mismatch or an undecodable image, the
														// loops go on to the next map type and set instead
														// of returning.
														if(mapTile.keyData.equals(secret)){
															Bitmap bitmap = BitmapFactory.decodeByteArray(mapTile.imgData, 0, mapTile.imgData.length);
															if(bitmap != null){
																return new BitmapDrawable(app.getResources(), bitmap);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// An exception in one set is printed, and the search goes on with the next
						// set.
						e.printStackTrace();
					}					
				}
			}
		}
		return drawable;
	}

	/**
	 * A file matches when the quadkey starts with its prefix: prefix "0231" matches "023102" but
	 * not "0230". Only files with access that are not marked old are returned.
	 */
	public ArrayList<PreGeneratedPointsFile> getPointsFilesForQuadkey(String quadkey, int premiumLayer) {
		ArrayList<PreGeneratedPointsFile> relevantFiles = new ArrayList<PreGeneratedPointsFile>();
		if(quadkey != null){
			for(PreGeneratedPointsFile file : preGenPointsFiles){
				if(	file.quadkeyPrefix != null
						&& quadkey.startsWith(file.quadkeyPrefix)
						&& file.hasAccess()
						&& !file.isOldData())
				{
					relevantFiles.add(file);
				}
			}
		}
		return relevantFiles;
	}
	
	/**
	 * Returns the live list, which the next sync clears and refills.
	 */
	public ArrayList<File> getUserKmlFiles() {
		return userKmlFiles;
	}

	public KmlPlace getKmlForPlace(String placeCode) {
		return getKmlForPlace(placeCode, null);
	}

	/**
	 * Without a file name, the path of the selected custom overlay place is used. Returns null
	 * when neither gives a path or when the cached file cannot be parsed.
	 */
	public KmlPlace getKmlForPlace(String placeCode, String fileName) {
		KmlPlace result = null;

		// First get the filename from the Places DB
		if(fileName == null)
		{
			Place place = placesManager.getSelectedCustomOverlayPlace(placeCode);
			if(place != null)
			{
				fileName = place.getFilename();
			}
		}

		// If there is a file name, use it
		if(fileName != null){
			File kmzFile = ensureCachedKml(placeCode, fileName);
			result = checkCachedKmlForPlace(kmzFile);
		}

		return result;
	}

	/**
	 * The cache file is rebuilt when it is missing, empty, or not newer than the source, so equal
	 * timestamps also trigger a rebuild. The cache File is returned even when nothing was written,
	 * and callers must handle a missing or stale file. Extensions other than tdmb and tdkb write
	 * nothing.
	 */
	protected File ensureCachedKml(String placeCode, String fileName)
	{
		String placeFilename = Utils.Files.encodeFilename(placeCode);
		File f = new File(fileName);
		File cachedKml = new File(KmlPlace.getKMLCacheDir(mContext), placeFilename + ".kmz");

		// Decide if we need to go get an updated one or create a new dir file one
		if (fileName != null && (!cachedKml.exists() || (cachedKml.length() <= 0) || cachedKml.lastModified() <= f.lastModified())) {
			boolean doLog = false;
			if (fileName.endsWith("tdmb")) {
				// This is a polygon from a user tdmb file
				long dmbId = getDMBIdFor(fileName);
				UNZ64FilePos pos = getUNUnz64FilePos(dmbId, "polygon.kmz");
				if (pos != null) {
					if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) { // If using the vdev server, allow logs
						doLog = true;
					}
					byte[] kmlBytes = MiniZipUtils.loadFileFromZipFileUsingPos(fileName, "polygon.kmz", pos.pos_in_zip_directory, pos.num_of_file, doLog);

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cachedKml);
						fos.write(kmlBytes);
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ex) {
							}
						}
					}
				}
			} else if (fileName.endsWith("tdkb")) {
				InputStream is = null;
				ByteArrayOutputStream bos = null;
				FileOutputStream fos = null;
				ZipFile kzb = null;
				try {
					kzb = new ZipFile(new File(fileName));
					String dir = "";
					String fileNamePart = "";

					// Get the first file to see what dmd directory it uses
					String path;
					boolean found = false;
					Enumeration<? extends ZipEntry> entries = kzb.entries();
					// The first non-metadata entry gives the folder prefix and the extension:
					// "dir/AB.kmz" gives "dir/" and ".kmz". The place entry is then looked up
					// under that prefix and extension.
					while (!found && entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (entry.isDirectory() == false && entry.getName().contains(".metadata") == false) {
							path = entry.getName();
							dir = path.substring(0, path.indexOf("/") + 1);
							fileNamePart = path.substring(path.lastIndexOf("."), path.length());
							found = true;
						}
					}

					// Get the kmz entry, decrypt it and store it where we want it
					ZipEntry e = kzb.getEntry(dir + placeFilename + fileNamePart);
					if (e != null) {
						is  = kzb.getInputStream(e);
						bos = readDataChunked(is);
						// The .tdkb place entries are stored encrypted and are decrypted whole in
						// memory before writing.
						byte[] kmzData = new Encryptor().decrypt(bos.toByteArray());

						fos = new FileOutputStream(cachedKml);
						fos.write(kmzData);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (bos != null) {
							bos.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (kzb != null) {
							kzb.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		}
		return cachedKml;
	}
	/**
	 * Parses doc.kml inside the given kmz; returns null if the file is missing, is not a zip, or
	 * has no doc.kml.
	 */
	private KmlPlace checkCachedKmlForPlace(File kmzFile) {
		KmlPlace result = null;
		if(kmzFile != null){
			InputStream is = null;
			ZipFile polyKmz = null;
			try {
				polyKmz = new ZipFile(kmzFile);
				if(polyKmz != null){
					ZipEntry docXML = polyKmz.getEntry("doc.kml");
					if(docXML != null){
						is = polyKmz.getInputStream(docXML);
						result = KmlPlace.from(is);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				if(polyKmz != null)
				{
					try { polyKmz.close(); } catch(Exception ioEx) { }
				}
				if(is != null)
				{
					try { is.close(); } catch(Exception ioEx) { }
				}
			}
		}
		return result;
	}

	/**
	 * The first set that has the overlay decides: with accessRequired, the result is that set's
	 * access alone, and later sets with the same overlay are not consulted.
	 */
	public boolean dmbsHaveMapOverlay(char overlayChar, boolean accessRequired){
		boolean result = false;
		for(MapSet mapSet : userMapSets){
			if(mapSet.hasMapOverlay(overlayChar)){
				if(accessRequired){
					result = mapSet.hasAccessRightForMapType(overlayChar);
				} else {
					result = true;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the second segment of the whole path, so it expects "MapPack/" at the start:
	 * "MapPack/x/01/0123.map" gives "x".
	 */
	private String getMapTypeChar(String fileName) {
		String result = null;
		if(fileName.indexOf("MapPack/") != -1){
			String[] sAry = fileName.split("/");
			if(sAry.length > 1){
				result = sAry[1];
			}
		}
		return result;
	}

	/**
	 * Takes the text after the last slash and drops its last four characters, the ".map" suffix. A
	 * shorter name throws inside the try and gives null.
	 */
	private String getQuadKey(String fileName){
		String result = null;
		if(fileName.indexOf("MapPack/") != -1){
			int slashIndex = fileName.lastIndexOf('/');
			try{
				result = fileName.substring(slashIndex+1, fileName.length()-4);
			} catch(Exception e) {

			}
		}
		return result;
	}

	/**
	 * Inserts a row when none exists for this place id and URL, and updates it otherwise. The
	 * result is the new row id, -1 if the insert fails, or the number of rows updated. Null
	 * searchType or parentPlaceName leave the stored values unchanged on update.
	 */
	public long insertDownloadInfo(int placeId, String downloadUrl, long size, String placeCode, String placeName, long modifiedDate, String searchType, String parentPlaceName) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(DMB_PLACE_CODE, placeCode);
    	values.put(DMB_PLACE_NAME, placeName);
    	values.put(DMB_MODIFIED_DATE, modifiedDate);
    	if(searchType != null)
    	{
    		values.put(DMB_SEARCH_TYPE, searchType);
    	}
    	if(parentPlaceName != null)
    	{
    		values.put(DMB_PARENT_PLACE_NAME, parentPlaceName);
    	}
    	values.put(DMB_SIZE, size);
    	long result;
    	// The update path matches on place id and URL, so it changes only the row with this URL.
    	if(!isInDB(placeId, downloadUrl))
    	{
    		// Insert a new record
    		values.put(DMB_PLACEID, placeId);
    		values.put(DMB_DOWNLOAD_URL, downloadUrl);
    		result = db.insert(DMB_DB_DOWNLOAD_INFO_TABLE, null, values);
    	}
    	else
    	{
    		// Update the old record
    		result = db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?", new String[]{"" + placeId, downloadUrl});
    	}
    	return result;
	}

	/**
	 * Sums the on-disk sizes of sets whose place or parent code matches, including sets marked
	 * old, plus matching plat files; files that no longer exist add nothing.
	 */
	public long getSizeOnDisk(String placeCode) {
		long bytes = 0;
		if(placeCode != null) {
			// Go through the digital map bundles
			for(MapSet mapSet : userMapSets) {
				if(mapSet.getFilename() != null) {
					if(placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode())){
						File file = new File(mapSet.getFilename());
						if(file.exists()) {
							bytes += file.length();
						}
					}
				}
			}

			// Go through the Places files
			for(PreGeneratedPointsFile pointsFile : preGenPointsFiles) {
				if(pointsFile.pointsFilename != null) {
					if(placeCode.equals(pointsFile.getPlaceCode())) {
						File file = new File(pointsFile.pointsFilename);
						if(file.exists()) {
							bytes += file.length();
						}
					}
				}
			}
		}
		return bytes;
	}

	/**
	 * Logs each download row, printing "null" for empty columns; it is meant for debugging only.
	 */
	public void dumpDownloadsTable()
	{
		Log.i("DMBM", "***************************** Downloads Table *************************");
		Cursor c = null;
		try
		{
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE, null);

			int pIdClmnIdx = c.getColumnIndex(DMB_PLACEID);
			int urlClmnIdx = c.getColumnIndex(DMB_DOWNLOAD_URL);
			int pCodeClmnIdx = c.getColumnIndex(DMB_PLACE_CODE);
			int pNameClmnIdx = c.getColumnIndex(DMB_PLACE_NAME);
			int downloadIdClmnIdx = c.getColumnIndex(DMB_DOWNLOAD_ID);
			int fileSizeClmnIdx = c.getColumnIndex(DMB_SIZE);
			int filePathClmnIdx = c.getColumnIndex(DMB_FILE_PATH);
			int modifiedDateIdx = c.getColumnIndex(DMB_MODIFIED_DATE);

			String pID;
			String url;
			String pCode;
			String pName;
			String downloadID;
			String fileSize;
			String fileName;
			String s;

			while(c.moveToNext())
			{

				if(c.isNull(pIdClmnIdx)){
					pID = "null";
				}
				else
				{
					pID = ""+c.getInt(pIdClmnIdx);
				}
				if(c.isNull(urlClmnIdx)){
					url = "null";
				}
				else
				{
					url = ""+c.getString(urlClmnIdx);
				}
				if(c.isNull(pCodeClmnIdx)){
					pCode = "null";
				}
				else
				{
					pCode = ""+c.getString(pCodeClmnIdx);
				}
				if(c.isNull(pNameClmnIdx)){
					pName = "null";
				}
				else
				{
					pName = ""+c.getString(pNameClmnIdx);
				}
				if(c.isNull(downloadIdClmnIdx)){
					downloadID = "null";
				}
				else
				{
					downloadID = ""+c.getLong(downloadIdClmnIdx);
				}
				if(c.isNull(fileSizeClmnIdx)){
					fileSize = "null";
				}
				else
				{
					fileSize = ""+c.getInt(fileSizeClmnIdx);
				}
				if(c.isNull(filePathClmnIdx)){
					fileName = "null";
				}
				else
				{
					fileName = ""+c.getString(filePathClmnIdx);
				}
				if(c.isNull(modifiedDateIdx)){
					s = "null";
				}
				else
				{
					s = ""+c.getLong(modifiedDateIdx);
				}

				Log.i("DMBM", "pID: " + pID + " | Url: " + url + " | pCode: " + pCode + " | pName: " + pName + " | downloadID: " + downloadID + " | fileSize: " + fileSize + " | fileName: " + fileName + " | modified: " + s);
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		Log.i("DMBM", "***************************** End of Downloads Table *************************");
	}

	public boolean isInDB(int placeId, String downloadUrl)
	{
		boolean result = false;
		Cursor c = null;
		try
		{
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?", new String[]{Integer.toString(placeId), downloadUrl});
			int count = c.getCount();
			if(count > 0)
			{
				result = true;
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	public boolean isCompletelyDownloaded(int placeId)
	{
		boolean result = false;
		Cursor c = null;
		try
		{
			// A place counts as completely downloaded when none of its rows has a null file path.
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ? AND " + DMB_FILE_PATH + " IS NULL", new String[]{Integer.toString(placeId)});
			// A place with no rows at all also counts as completely downloaded.
			int count = c.getCount();
			if(count == 0)
			{
				result = true;
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns {found, placeId}: index 0 is 1 when a row has this download id, and index 1 holds
	 * its place id, otherwise 0; only the first matching row is used.
	 */
	public int[] getPlaceId(long downloadId) {
		int[] result = new int[2];
		result[0] = 0;
		Cursor c = null;
		try
		{
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_DOWNLOAD_ID + " = ?", new String[]{Long.toString(downloadId)});
			if(c.moveToFirst())
			{
				result[0] = 1;
				int columnId = c.getColumnIndex(DMB_PLACEID);
				result[1] = c.getInt(columnId);
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}

	public String getPlaceCode(long downloadId) {
		Cursor c = null;
		try
		{
			// The return inside try still passes through finally, so the cursor is closed.
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_DOWNLOAD_ID + " = ?", new String[]{Long.toString(downloadId)});
			if(c.moveToFirst())
			{
				return c.getString(c.getColumnIndex(DMB_PLACE_CODE));
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return null;
	}

	public int updateDownloadInfo(int placeId, String downloadUrl, String filePath) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(DMB_FILE_PATH, filePath);
    	return db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?", new String[]{Integer.toString(placeId), downloadUrl});
	}
	
	public int getSizeOfDownloadedFiles(int placeId) {
		int size = 0;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = null;
		try
		{
	        // SUM over only the rows with a file path gives the bytes already downloaded; the
	        // value is read as an int.
	        c = db.rawQuery("SELECT SUM (" + DMB_SIZE + ") AS Total_Downloaded FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ? AND " + DMB_FILE_PATH + " IS NOT NULL", new String[]{Integer.toString(placeId)});
	        if(c.moveToFirst())
	        {
	        	size = c.getInt(0);
	        }
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return size;
	}
	
	public int getSizeOfAllFiles(int placeId) {
		int bytes = 0;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = null;
		try
		{
	        c = db.rawQuery("SELECT SUM (" + DMB_SIZE + ") AS Total_Bytes FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ?", new String[]{Integer.toString(placeId)});
	        if(c.moveToFirst())
	        {
	        	bytes = c.getInt(0);
	        }
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return bytes;
	}

	/**
	 * True if a loaded set's place or parent code matches. When checkDownloadsTable is set, a
	 * pending download for the place also counts.
	 */
	public boolean isOnDevice(String placeCode, boolean checkDownloadsTable) {
		boolean result = false;
		if(placeCode != null){
			for(MapSet mapSet : userMapSets) {
				if(placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode())){
					result = true;
					break;
				}
			}

			if(result == false && checkDownloadsTable) {
				result = isDownloading(placeCode);
			}
		}
		return result;
	}
	
	public boolean isDownloading(String placeCode) {
		boolean result = false;
		Cursor c = null;
		try
		{
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACE_CODE + " = ? AND (" + DMB_DOWNLOAD_ID + " IS NOT NULL)", new String[]{placeCode});
			int count = c.getCount();
			if(count > 0)
			{
				result = true;
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Clears the pending id and stores the file path on every row with this download id; returns
	 * whether any row changed.
	 */
	public boolean onDownloadSuccess(long downloadId, String uri) {
		ContentValues values = new ContentValues();
		values.putNull(DMB_DOWNLOAD_ID);
		values.put(DMB_FILE_PATH, uri);
		return openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_DOWNLOAD_ID + " = ?", new String[]{Long.toString(downloadId)}) > 0;
	}
	
	/**
	 * Clears only the pending id; the file path stays null, so the row keeps counting as not
	 * downloaded.
	 */
	public boolean onDownloadFailure(long downloadId) {
		ContentValues values = new ContentValues();
		values.putNull(DMB_DOWNLOAD_ID);
		return openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_DOWNLOAD_ID + " = ?", new String[]{Long.toString(downloadId)}) > 0;
	}
	
	public void updateDownloadId(int placeId, String downloadUrl, long downloadId) {
		ContentValues values = new ContentValues();
		values.put(DMB_DOWNLOAD_ID, downloadId);
		openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?", new String[]{Integer.toString(placeId), downloadUrl});
	}
	
	/**
	 * Returns an open cursor, which the caller has to close.
	 */
	public Cursor getDownloadRecordsByPlaceId(int placeId) {
		return openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ?", new String[]{Integer.toString(placeId)});
	}
	
	public boolean isTdkbUpdateAvailable(String fileName, long modifiedDate) {
		return getTdkbUpdateFilePath(fileName, modifiedDate) != null;
	}
	
	/**
	 * Returns the path of the first non-old set whose path contains fileName and whose download
	 * date, the file's lastModified, is earlier than modifiedDate; otherwise null.
	 */
	public String getTdkbUpdateFilePath(String fileName, long modifiedDate){
		String filePath = null;
		if(fileName != null){
			for(MapSet mapSet : userMapSets) {
				if(!mapSet.isOldData() && mapSet.getFilename() != null && mapSet.getFilename().contains(fileName)) {
					if(modifiedDate > mapSet.getDownloadDate())
					{
						filePath = mapSet.getFilename();
						break;
					}
				}
			}
		}
		return filePath;
	}
	
	/**
	 * modifiedDate and lastModified are compared directly with the file's lastModified, so the
	 * server value must be in milliseconds too.
	 */
	public boolean isTopoUpdateAvailable(String placeCode, DrmGetDownloadUrl.DownloadUrl lastPrivateLandInfo) {
		boolean updateAvailable = false;
		if(lastPrivateLandInfo != null && placeCode != null) {
			for(MapSet mapSet : userMapSets) {
				if(!mapSet.isOldData() && (placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode()))) {
					if(lastPrivateLandInfo.lastModified > mapSet.getDownloadDate())
					{
						updateAvailable = true;
						break;
					}
				}
			}
		}
		return updateAvailable;
	}
	
	public boolean isPlatUpdateAvailable(String placeCode, ArrayList<DrmGetDownloadUrl.DownloadUrl> privateLandInfo) {
		boolean updateAvailable = false;

		if(privateLandInfo != null && placeCode != null) {
			for(MapSet mapSet : userMapSets) {
				// Only non-old sets with overlay 'u' for this place or its parent are compared;
				// any single newer entry is enough.
				if(mapSet.hasMapOverlay('u') && (!mapSet.isOldData()) // is a topo map & is the newest one available
						&& (placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode()))) {
					for(DrmGetDownloadUrl.DownloadUrl lastPrivateLandEntry : privateLandInfo){
						if(lastPrivateLandEntry != null && lastPrivateLandEntry.lastModified > mapSet.getDownloadDate()){
							updateAvailable = true;
							break;
						}
					}
				}
			}
		}
		return updateAvailable;
	}

	/**
	 * Returns true as soon as an entry's place code matches no set's own place code; parent codes
	 * are not considered.
	 */
	public boolean isMissingPlats(ArrayList<DrmGetDownloadUrl.DownloadUrl> privateLandInfo) {
		boolean missingPlats = false;

		if(privateLandInfo != null){
			for(DrmGetDownloadUrl.DownloadUrl privateLandEntry : privateLandInfo) {
				// Only entries with a place code are checked against the map sets on the device
				if(privateLandEntry.placeCode != null){
					missingPlats = true;
					for(MapSet mapSet : userMapSets) {
						if(privateLandEntry.placeCode.equals(mapSet.getPlaceCode())){
							missingPlats = false;
						}
					}
				}

				if(missingPlats){
					break;
				}
			}
		}

		return missingPlats;
	}

	public long[] getDownloadIds(String placeCode) {
		long downloadIds[] = null;
		Cursor c = null;
		try
		{
			c = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACE_CODE + " = ? AND " + DMB_DOWNLOAD_ID + " IS NOT NULL", new String[]{placeCode});
			// The array is sized from the row count before reading, so it holds exactly one id per
			// pending row.
			downloadIds = new long[c.getCount()];
			int columnIdx;
			int i=0;
			while(c.moveToNext())
			{
				columnIdx = c.getColumnIndex(DigitalMapBundlesManager.DMB_DOWNLOAD_ID);
				downloadIds[i++] = c.getLong(columnIdx);
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return downloadIds;
	}

	public void clearDownloadIds(String placeCode) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.putNull(DMB_DOWNLOAD_ID);
    	db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACE_CODE + " = ?", new String[]{placeCode});
	}

	public void removeDownloadId(long downloadId) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.putNull(DMB_DOWNLOAD_ID);
    	db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_DOWNLOAD_ID + " = ?", new String[]{Long.toString(downloadId)});
	}

	/**
	 * Runs on a new thread and requires a non-null placeCode. Sets for the place are deleted when
	 * deleteTopo is set or when they have overlay 'u', so deletePlat alone also deletes those
	 * sets. The rows are kept, with path and id set to null. The listener is called before the
	 * sync it starts has finished.
	 */
	public void removeAllFilesAsync(final String placeCode, final boolean deleteTopo, final boolean deletePlat,
			final String tdkbFileToDelete, final SuccessFailListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean success = true;
				// Remove the map bundle files first if requested
				if(deleteTopo || deletePlat)
				{
					for(MapSet mapSet : userMapSets) {
						if(placeCode.equals(mapSet.getPlaceCode())){
							// Sets for this place are deleted when deleteTopo is set or when they
							// have overlay 'u', so deletePlat alone also removes those bundle
							// files.
							if(deleteTopo || mapSet.hasMapOverlay('u')) {
								File f = new File(mapSet.getFilename());
								if(f.exists() && !f.delete()){
									// Could not delete this file
									success = false;
								}
							}
						}
					}
				}
				if(deletePlat)
				{
					for(PreGeneratedPointsFile pointsFile : preGenPointsFiles) {
						if(placeCode.equals(pointsFile.getPlaceCode())){
							File f = new File(pointsFile.pointsFilename);
							if(f.exists() && !f.delete()){
								// Could not delete this file
								success = false;
							}
						}
					}
				}
				if(tdkbFileToDelete != null)
				{
					File f = new File(tdkbFileToDelete);
					if(f.exists() && !f.delete()){
						// Could not delete this file
						success = false;
					}
				}

				// Cancel any downloads in progress
				MapBundleDownloadHelper downloadHelper = MapBundleDownloadHelper.getInstance();
				downloadHelper.removeFromQueue(placeCode);

				// Clear the database entries
				ContentValues values = new ContentValues();
				// Rows are kept but marked not downloaded and not pending, so insertDownloadInfo
				// can reuse them.
				values.putNull(DMB_FILE_PATH);
				values.putNull(DMB_DOWNLOAD_ID);
				openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DigitalMapBundlesManager.DMB_PLACE_CODE + " = ?", new String[]{placeCode});

				// Clear the custom overlay filename
				placesManager.clearFilenameByPlaceCode(placeCode);

				// Resync
				syncDigitalMapBundles(false, false, null);

				// Call the results call back
				if(listener != null)
				{
					// success is false only when a file existed and could not be deleted.
					if(success){
						listener.success(null);
					}
					else
					{
						listener.failure(null, null);
					}
				}
			}
		}).start();
	}

	public void deleteDownloadInfo(int placeId) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
    	db.delete(DMB_DB_DOWNLOAD_INFO_TABLE, DMB_PLACEID + " = ?", new String[]{Integer.toString(placeId)});
	}

	/**
	 * Binds the 11 columns in the order of the compiled column list, with null for _id. Arrays are
	 * stored as comma-joined strings. Returns the row id from executeInsert.
	 */
	private long insertMapSetData(String zipFileName, MapSet mapSet){
		long id = -1;
		synchronized(insertMapSetStatementLock){

			if(insertMapSetStatement == null){
				insertMapSetStatement = openHelper.getWritableDatabase().compileStatement("INSERT INTO " 
						+ DMB_DB_DMBS_TABLE + "(" 
						+" " + ID
						+"," + DMB_FILENAME 
						+"," + DMB_DESC 
						+"," + DMB_SECRET 
						+"," + DMB_PRODUCTID
						+"," + DMB_PLACEID 
						+"," + DMB_PLACETYPE 
						+"," + DMB_GEOREGION_STRING 
						+"," + DMB_MAPTYPES_STRING 
						+"," + DMB_MINZOOM_STRING 
						+"," + DMB_MAXZOOM_STRING  
						+" )VALUES (?, ?, ?, ?, ?,?, ?, ?, ?,?,?);");
			}

			int bindCount = 1;
			insertMapSetStatement.bindNull(bindCount++);
			insertMapSetStatement.bindString(bindCount++,zipFileName);

			if(mapSet.getDesc() != null){
				insertMapSetStatement.bindString(bindCount++, mapSet.getDesc());
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}

			if(mapSet.getSecret() != null){
				insertMapSetStatement.bindString(bindCount++, mapSet.getSecret());
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}
			insertMapSetStatement.bindLong(bindCount++,mapSet.getProductId());
			insertMapSetStatement.bindLong(bindCount++,mapSet.getPlaceId());

			if(mapSet.getPlaceType() != null){
				insertMapSetStatement.bindString(bindCount++, mapSet.getPlaceType());
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}

			if(mapSet.getGeoRegion() != null){
				insertMapSetStatement.bindString(bindCount++, mapSet.getGeoRegion().toString());
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}

			if(mapSet.getMapTypes() != null){
				insertMapSetStatement.bindString(bindCount++, arrayToString(mapSet.getMapTypes()));
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}

			if(mapSet.getMinZoomLevels() != null){
				insertMapSetStatement.bindString(bindCount++, arrayToString(mapSet.getMinZoomLevels()));
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}

			if(mapSet.getMaxZoomLevels() != null){
				insertMapSetStatement.bindString(bindCount++, arrayToString(mapSet.getMaxZoomLevels()));
			}else{
				insertMapSetStatement.bindNull(bindCount++);
			}

			id = insertMapSetStatement.executeInsert();
			insertMapSetStatement.clearBindings();
		}

		return id;
	}

	/**
	 * Joins values with commas and no trailing comma: {10,12} gives "10,12" and an empty array
	 * gives "".
	 */
	private String arrayToString(int[] intArray){
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<intArray.length; i++){
			if(i<intArray.length -1){
				sb.append(intArray[i]+",");
			}else{
				sb.append(intArray[i]);
			}
		}
		return sb.toString();
	}

	private String arrayToString(char[] intArray){
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<intArray.length; i++){
			if(i<intArray.length -1){
				// A char plus "," is string concatenation, not arithmetic, so {'a','b'} gives
				// "a,b".
				sb.append(intArray[i]+",");
			}else{
				sb.append(intArray[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * A path with no bundles row gives -1, and the delete then does nothing.
	 */
	public void deleteDigitalMapBundle(String zipFileName) {
		if(zipFileName != null){
			long dmbId = getDMBIdFor(zipFileName);
			deleteDigitalMapBundle(dmbId);
		}
	}

	/**
	 * Tile rows are deleted before the bundle row, each with its own statement, and not inside a
	 * shared transaction.
	 */
	public void deleteDigitalMapBundle(long dmbId) {
		if(dmbId != -1){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			SQLiteStatement deleteStatement = null;
			try{
				deleteStatement = db.compileStatement("DELETE FROM " + DMB_DB_MAP_TILES_TABLE + " WHERE " + DMB_FILE_ID + "= ? ;");
				deleteStatement.bindLong(1, dmbId);
				deleteStatement.execute();
			}finally{
				if(deleteStatement != null)
				{
					deleteStatement.close();
				}
			}
			deleteStatement = null;
			try{
				deleteStatement = db.compileStatement("DELETE FROM " + DMB_DB_DMBS_TABLE + " WHERE " + ID + "= ? ;");
				deleteStatement.bindLong(1, dmbId);
				deleteStatement.execute();
			}finally{
				if(deleteStatement != null)
				{
					deleteStatement.close();
				}
			}
		}
	}

	/**
	 * simpleQueryForLong throws when no row matches; the catch turns that into -1, and the
	 * bindings left behind are replaced on the next call.
	 */
	public long getDMBIdFor(String zipFileName){
		long dmbId = -1;
		synchronized(selectDmbIdStatementLock)
		{
			if(selectDmbIdStatement == null){
				selectDmbIdStatement = openHelper.getReadableDatabase().compileStatement("SELECT " + ID + " FROM " + DMB_DB_DMBS_TABLE + " WHERE " + DMB_FILENAME + "= ? ;");
			}
			if(zipFileName != null){
				selectDmbIdStatement.bindString(1, zipFileName);
				try{
					dmbId = selectDmbIdStatement.simpleQueryForLong();
					selectDmbIdStatement.clearBindings();
				}catch(Exception e){}
			}
		}
		return dmbId;
	}

	/**
	 * Looks up the stored position of an entry by bundle id and exact entry name; returns null
	 * when there is no such row.
	 */
	public UNZ64FilePos getUNUnz64FilePos(long dmbId, String mapFileNameInZip) {
		UNZ64FilePos un64FilePos = null;
		
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = null;
		String[] args = new String[]{""+dmbId,mapFileNameInZip};
		try{
			c = db.rawQuery("SELECT * FROM " 
					+ DMB_DB_MAP_TILES_TABLE  + "  WHERE " + DMB_FILE_ID + " = ?  AND " + MAP_FILE_NAME + " = ? ;", args);

			if(c.moveToFirst()){
				un64FilePos = new UNZ64FilePos();
				un64FilePos.pos_in_zip_directory = c.getLong(c.getColumnIndex(POS_IN_ZIP));
				un64FilePos.num_of_file = c.getLong(c.getColumnIndex(NUM_OF_FILE));
			}
		}finally{
			if(c != null){
				c.close();
			}
		}

		return un64FilePos;
	}

	private final void openDataBase(Context context) 
	{	
		openHelper = new DigitalMapBundlesSQLiteOpenHelper(context, DMB_DB, null, DMB_DB_VERSION);

		SQLiteDatabase db = openHelper.getWritableDatabase(); 
		// Write-ahead logging lets the reader threads here query while a sync thread writes; it is
		// turned on before any sync starts.
		db.enableWriteAheadLogging();
	}

	/**
	 * Closes every plat file in the current list.
	 */
	public void closePointsFiles() {
		for(PreGeneratedPointsFile file : preGenPointsFiles){
			file.close();
		}
	}
}
