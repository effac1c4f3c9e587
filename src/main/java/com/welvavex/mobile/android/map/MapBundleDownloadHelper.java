/*
 * Wraps the system DownloadManager for fetching map bundle files and keeps each download id tied
 * to a place record held by DigitalMapBundlesManager. A lazily created singleton registers three
 * broadcast receivers on the application context. Notification clicks open the app's off-the-grid
 * activity, and completion events go to onDownloadComplete, which passes the file URI or the
 * failure to the manager and sends local broadcasts. The per-place query methods look up the ids
 * the manager stores for a place code and filter DownloadManager rows by them.
 * ensureAllowedRetryCount keeps its count in two tables across calls, and onDownloadComplete
 * clears both.
 */
package com.welvavex.mobile.android.map;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapBundleDownloadHelper {
	protected static String DEBUG_TAG = "MapBundleDownloadHelper";
	/**
	 * Removal happens only when the stored count is greater than 5. A download is therefore
	 * dropped on its seventh separate wait-to-retry episode: the episodes count 1 through 6, and
	 * the next one triggers the removal.
	 */
	private static final int MAX_RETRIES_ALLOWED = 5; // number of retries allowed for a download waiting to retry
	private static MapBundleDownloadHelper instance = null;
	private DownloadManager downloadManager;
	private Hashtable<Long,Integer> downloadId2RetryCount = new Hashtable<Long,Integer>(5); //key is download_id, value is number of times download has been retried
	/**
	 * Records whether an id was waiting to retry at the end of the previous
	 * ensureAllowedRetryCount pass. This lets one long wait count as a single retry.
	 */
	private Hashtable<Long,Boolean> downloadId2WaitToRetry = new Hashtable<Long,Boolean>(5); //key is download_id, value is whether it is waiting to retry

	private MapBundleDownloadHelper(Context aoContext) {
		downloadManager = (DownloadManager) aoContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		// These receivers are registered on the context passed in, so they stay active for as long
		// as that context lives and the helper exists.
		aoContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(DEBUG_TAG, "ACTION_NOTIFICATION_CLICKED");
				Context appContext = context;
				if(intent!=null){
					if(intent.hasExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)){
						long[] ids =intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
						for(long id:ids){
							Log.i(DEBUG_TAG, "EXTRA_NOTIFICATION_CLICK_DOWNLOAD_ID: "+id);
						}
					}
					if(intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)){
						Log.i(DEBUG_TAG, "EXTRA_DOWNLOAD_ID: "+intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1000));
					}
				}
				// Builds a task stack so the off-the-grid activity opens with a proper Back
				// history. Outside the MyTopo app, the manifest parent chain of that activity is
				// inserted beneath it.
				Class<?> appActivityClass = WelvavexBaseApplication.getInstance().getOffTheGridActivityClass();
				Intent it = new Intent(appContext, appActivityClass);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
				if(!WelvavexBaseApplication.getInstance().isMyTopoApp()){
					stackBuilder.addParentStack(WelvavexBaseApplication.getInstance().getOffTheGridActivityClass());
				}
				stackBuilder.addNextIntent(it);				
				stackBuilder.startActivities();
			}
		}, iFilter);
		IntentFilter iFilter1 = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		aoContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(DEBUG_TAG, "ACTION_DOWNLOAD_COMPLETE");
				if(intent!=null){
					if(intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)){
						// The -1 default is only reached if the extra is missing despite hasExtra,
						// and onDownloadComplete would then find no row for it.
						long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
						Log.i(DEBUG_TAG, "EXTRA_DOWNLOAD_ID: "+downloadId);
						onDownloadComplete(downloadId);
					}
				}
			}
		}, iFilter1);
		// Handles the view-downloads action by logging its extras only, without touching any
		// state.
		IntentFilter iFilter2 = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
		aoContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent!=null){
					Log.i(DEBUG_TAG, "ACTION_VIEW_DOWNLOADS");
					if(intent.hasExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)){
						long[] ids =intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
						for(long id:ids){
							Log.i(DEBUG_TAG, "EXTRA_NOTIFICATION_CLICK_DOWNLOAD_ID: "+id);
						}
					}
					if(intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)){
						Log.i(DEBUG_TAG, "EXTRA_DOWNLOAD_ID: "+intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1000));
					}
					if(intent.hasExtra("android.app.DownloadManager.extra_sortBySize")){
						Log.i(DEBUG_TAG, "INTENT_EXTRAS_SORT_BY_SIZE");
					}
				}
			}
		}, iFilter2);
	}

	/**
	 * The first call builds the helper from the application context, and later calls return that
	 * same object. Creating it only through this method registers the receivers once.
	 */
	public static MapBundleDownloadHelper getInstance() {
		if (instance == null) {
			instance = new MapBundleDownloadHelper(WelvavexBaseApplication
					.getInstance().getApplicationContext());
		}
		return instance;
	}
	
	private void onDownloadComplete(long downloadId) {
		// Tracking entries are dropped first, so a finished id is no longer considered by
		// ensureAllowedRetryCount whatever the outcome below.
		downloadId2RetryCount.remove(downloadId);
		downloadId2WaitToRetry.remove(downloadId);
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if(c!=null){
			try{
				int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int fileNameIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
				int localUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				// The cursor is filtered to one id, so at most one row is read. If DownloadManager
				// no longer knows the id, nothing is reported.
				if(c.moveToNext()){
					int status = c.getInt(statusIdx);
					String filename = c.getString(fileNameIdx);
					String uri = c.getString(localUriIdx);
					Log.d(DEBUG_TAG, "Download completed for id "+downloadId+" | "+status+" | "+uri+" | "+filename);

					DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
					String topoId = dmbm.getPlaceCode(downloadId);
					if (topoId != null) {
						if (status==DownloadManager.STATUS_SUCCESSFUL) {
							// Some downloads leave COLUMN_LOCAL_URI empty, so the URI is requested
							// from DownloadManager directly.
							if (uri == null) {
								uri = downloadManager.getUriForDownloadedFile(downloadId).toString();
							}
							if (uri != null) {
								dmbm.onDownloadSuccess(downloadId, uri);
							} 
						} else if (status==DownloadManager.STATUS_FAILED) {
							// For a failed download, COLUMN_REASON holds the error code that is
							// forwarded to listeners.
							int errorCode = c.getInt(reasonIdx);
							Log.i(DEBUG_TAG, "Error reason: " +errorCode);
							Intent it = new Intent("BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED");
							it.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE" , errorCode);
							// sendBroadcastSync delivers to local receivers before returning. The
							// failure broadcast is therefore handled before the manager records
							// the failure and before the completion broadcast.
							LocalBroadcastManager.getInstance(WelvavexBaseApplication.getInstance().getApplicationContext()).sendBroadcastSync(it);
							dmbm.onDownloadFailure(downloadId);
						}
						
						// This broadcast is sent for every status, including success, failure and
						// any other, so listeners can refresh one place code.
						Intent it = new Intent("BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED");
						it.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID", downloadId);
						it.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE", topoId);
						LocalBroadcastManager.getInstance(WelvavexBaseApplication.getInstance().getApplicationContext()).sendBroadcastSync(it);
					} else {
						Toast.makeText(WelvavexBaseApplication.getInstance().getApplicationContext(),
								"Can't find placeId of completed download!", Toast.LENGTH_LONG).show();
					}
				}
			}
			finally{
				c.close();
			}
		}
	}

	/**
	 * Meant to be called repeatedly. Each call reads all paused downloads and counts a retry when
	 * an id newly enters the wait-to-retry state. Trace: in the first pass an id gets count 1 and
	 * is flagged waiting. Later passes that still see it waiting skip it. Once it runs again, its
	 * flag turns false, and the next wait raises the count to 2.
	 */
	public void ensureAllowedRetryCount() {
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED));
		ArrayList<Long> waitingToRetry = new ArrayList<Long>();
		if(c!=null){
			try{
				DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
				int downloadIdIdx = c.getColumnIndex(DownloadManager.COLUMN_ID);
				int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				while(c.moveToNext()){
					int pauseReason = c.getInt(reasonIdx);
					// Pauses for other reasons, such as waiting for a network or for Wi-Fi, are
					// not counted as retries.
					if (pauseReason != DownloadManager.PAUSED_WAITING_TO_RETRY) {
						continue;
					}
					long downloadId = c.getLong(downloadIdIdx);
					waitingToRetry.add(downloadId);  //keep manual track of all downloads waiting to retry
					if (!downloadId2RetryCount.containsKey(downloadId)) {
						downloadId2RetryCount.put(downloadId, 1);
					} else {
						// An id still flagged waiting from the previous pass is in the same wait
						// episode and is not counted again.
						if (!(downloadId2WaitToRetry.containsKey(downloadId) && downloadId2WaitToRetry.get(downloadId))){
							int retries = downloadId2RetryCount.get(downloadId);
							if (retries > MAX_RETRIES_ALLOWED) {
								downloadId2RetryCount.remove(downloadId);
								downloadId2WaitToRetry.remove(downloadId);
								// The download is cancelled in DownloadManager and unlinked from
								// its place. The same completed broadcast as a normal finish is
								// then sent, so listeners treat the abandoned download as ended.
								downloadManager.remove(new long[]{downloadId});
								dmbm.removeDownloadId(downloadId);
								Intent it = new Intent("BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED");
								it.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID", downloadId);
								it.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE", dmbm.getPlaceCode(downloadId));
								LocalBroadcastManager.getInstance(WelvavexBaseApplication.getInstance().getApplicationContext()).sendBroadcastSync(it);
							} else {
								downloadId2RetryCount.put(downloadId, retries + 1);
							}
						}
					}
				}
			}
			finally{
				c.close();
			}
		}
		// Every id with a retry count is updated, including one first seen this pass.
		Enumeration<Long> keys = downloadId2RetryCount.keys();
		while(keys.hasMoreElements()) { //update which downloads are waiting on a retry
			long downloadId = keys.nextElement();
			// Ids missing from this pass's waiting list are flagged false, so their next
			// wait-to-retry pause counts as a new retry.
			if (waitingToRetry.contains(downloadId)) {
				downloadId2WaitToRetry.put(downloadId, true);
			} else {
				downloadId2WaitToRetry.put(downloadId, false);
			}
		}
	}
	
	/**
	 * Sums bytes across every download id stored for the place, whatever the status, so finished
	 * files are included. A place with no ids returns 0 without a query.
	 */
	public int getBytesDownloadedSoFar(String topoId) {
		int bytesDownloaded = 0;
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		long downloadIds[] = dmbm.getDownloadIds(topoId);
		if(downloadIds.length>0){
			Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadIds));
			if(c!=null){
				try {
					int bytesDownloadedIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					while(c.moveToNext()){
						bytesDownloaded += c.getInt(bytesDownloadedIdx);
					}
				}
				finally {
					c.close();
				}
			}
		}
		return bytesDownloaded;
	}
	
	/**
	 * Only downloads in the RUNNING status count, so a place whose downloads are all pending or
	 * paused returns false.
	 */
	public boolean hasRunningDownloads(String topoId) {
		boolean runningDownloads = false;
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		long downloadIds[] = dmbm.getDownloadIds(topoId);
		if(downloadIds.length>0){
			Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadIds).setFilterByStatus(DownloadManager.STATUS_RUNNING));
			if(c!=null){
				try {
					int runningCount = c.getCount();
					runningDownloads = runningCount > 0;
				}
				finally {
					c.close();
				}
			}
		}
		return runningDownloads;
	}
	
	public Vector<long[]> getDownloadsInQueue() {
		Vector<long[]> downloadQueue = new Vector<long[]>();
		// Status constants are bit flags, so OR-ing them matches rows in any of the three states.
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
		if(c!=null){
			try{
				DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();	
				int downloadIdIdx = c.getColumnIndex(DownloadManager.COLUMN_ID);
				while(c.moveToNext()){
					long downloadId = c.getLong(downloadIdIdx);
					// Only rows whose lookup result has 1 in its first element are kept, each
					// paired as {downloadId, second element}.
					int[] downloadInfo = dmbm.getPlaceId(downloadId);
					if (downloadInfo[0] == 1) {
						downloadQueue.add(new long[]{downloadId,downloadInfo[1]});
					}
				}
			}
			finally{
				c.close();
			}
		}
		return downloadQueue;
	}
	
	public long[] getDownloadIdsInQueue(String topoId) {
		long downloadIdsInQueue[] = new long[0];
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		long downloadIds[] = dmbm.getDownloadIds(topoId);
		if(downloadIds.length>0){
			Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadIds).setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
			if(c!=null){
				try {
					// The array is sized to the cursor's row count, so it stays empty when none of
					// the place's downloads are still active.
					downloadIdsInQueue = new long[c.getCount()];
					int idx = 0;
					int idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID);
					while(c.moveToNext()){
						downloadIdsInQueue[idx++] = c.getLong(idIdx);
					}
				}
				finally {
					c.close();
				}
			}
		}
		return downloadIdsInQueue;
	}
	
	public boolean isDone(long downloadId) {
		boolean done = false;
		// done is true when the id has no pending, running or paused row. That covers successful,
		// failed and unknown ids. A null cursor leaves it false.
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
		if(c!=null){
			try {
				int runningCount = c.getCount();
				done = runningCount == 0;  //not in pending, running or paused status
			}
			finally {
				c.close();
			}
		}
		return done;
	}
	
	public void removeFromQueue(String topoId) {
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		long downloadIds[] = dmbm.getDownloadIds(topoId);
		if(downloadIds.length>0){
			// The DownloadManager entries are removed first, then the stored ids are cleared. A
			// place with no ids is left untouched.
			downloadManager.remove(downloadIds);
			dmbm.clearDownloadIds(topoId);
		}
	}
	
	/**
	 * Each selected URL is enqueued as its own download. Its id is stored against the place id and
	 * that exact URL, matching the place and URL key of the download info table.
	 */
	public void enqueueDownload(DrmGetDownloadUrl.DirectDownloadInfo downloadInfo, boolean downloadOverWifiOnly, boolean downloadTopo, boolean downloadPlat, boolean downloadTdkb) {
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		if (downloadInfo.topoUrl != null && downloadTopo) { //only download if it is not null and it was selected
			long downloadId = enqueueDownload(downloadInfo.topoUrl.url, downloadOverWifiOnly);
			dmbm.updateDownloadId(downloadInfo.placeId, downloadInfo.topoUrl.url, downloadId);
		}
		if (downloadInfo.gmuUrl != null  && downloadTdkb) {
			long downloadId = enqueueDownload(downloadInfo.gmuUrl.url, downloadOverWifiOnly);
			dmbm.updateDownloadId(downloadInfo.placeId, downloadInfo.gmuUrl.url, downloadId);
		}
		if (downloadPlat) {
			for (DrmGetDownloadUrl.DownloadUrl privateLandUrl : downloadInfo.privateLandInfo) {
				long downloadId = enqueueDownload(privateLandUrl.url, downloadOverWifiOnly);
				dmbm.updateDownloadId(downloadInfo.placeId, privateLandUrl.url, downloadId);
			}
		}
	}
	
	public static File getMapBundleDir() {
		// Files go to a subfolder of the public Downloads directory, which is created here if it
		// is missing.
		File mapBundleDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WelvavexMapBundles");
		if(!mapBundleDir.exists()){
			mapBundleDir.mkdirs();
		}
		return mapBundleDir;
	}
	
	public long enqueueDownload(String url, boolean wifiOnly) {
		Log.i(DEBUG_TAG, "url: "+url);
		Uri uri = Uri.parse(url);
		// The file name is the last path segment, URL-encoded. For example, the path "/maps/big
		// area.zip" gives "big area.zip", which becomes "big+area.zip" and is used as both the
		// title and the local file name.
		String filename = uri.getPath();
		String segments[] = filename.split("/");
		filename = segments[segments.length-1];
		String encodedFileName = filename;
		try {
			encodedFileName = URLEncoder.encode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			//not going to happen
		}  
		Log.i(DEBUG_TAG, "uri: "+uri);
	    DownloadManager.Request request = new DownloadManager.Request(uri);
		if (wifiOnly) {
			// Wi-Fi only when requested; otherwise both mobile data and Wi-Fi are allowed.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		}
	    request.setVisibleInDownloadsUi(true);
	    request.setTitle(encodedFileName);
	    File file = new File(MapBundleDownloadHelper.getMapBundleDir(), encodedFileName);
	    request.setDestinationUri(Uri.fromFile(file));
	    // The returned id is the key that the other methods and DigitalMapBundlesManager use to
	    // refer to this download.
	    long downloadId = downloadManager.enqueue(request);
		return downloadId;
	}
}
