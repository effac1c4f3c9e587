/*
 * Shows the summary pane for one map pack. A regular pack gets its name, the zoom range of each
 * map type, tile counts and size, plus purge, update, pause/resume and delete buttons. The
 * automatic cache pack gets per-type byte totals against the configured cache limit instead.
 * setPackId must run before onActivityCreated, because packId chooses the branch and every query.
 * Database reads and file work run on background threads, and text is posted back with
 * runOnUiThread. A local broadcast for the same pack id triggers a fresh read.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

import java.util.Hashtable;

public class MapPackSummaryFragment extends WelvavexFragment {
	
	protected static final long KB_IN_BYTES = 1024;
	/**
	 * 1024 * 1024, so 1,048,576 bytes.
	 */
	protected static final long MB_IN_BYTES = KB_IN_BYTES * KB_IN_BYTES;
	
	protected int packId;
	protected String mapSetName;

	/**
	 * Set in onActivityCreated and null before then; the background callbacks check it before
	 * posting to the UI thread.
	 */
	private MapViewerMapActivity activity;
	private MapPackManager mapPackManager;
	
	/**
	 * Filled from columns 0, 1 and 2 of the first pack-details row; they keep their old values
	 * when the cursor is empty.
	 */
	protected int mapTilesDownloaded;
	protected int mapTilesCount;
	protected int currentSize;

	/**
	 * Set to true by the spec loop in onActivityCreated; each one decides whether getSummaryText
	 * prints a line for that map type.
	 */
	protected boolean showAerial, showAerialn, showHybrid, showTerrain, showTopo, showPublic, 
		showOpenStreet, showOpenCycle, showStreets;
	protected int aerialZoomMin, aerialZoomMax, 
		aerialnZoomMin, aerialnZoomMax, 
		hybridZoomMin, hybridZoomMax, 
		terrainZoomMin, terrainZoomMax, 
		topoZoomMin, topoZoomMax,
		openStreetZoomMin, openStreetZoomMax,
		openCycleZoomMin, openCycleZoomMax,
		streetsZoomMin, streetsZoomMax;
	
	/**
	 * Read from default preferences, with -1 when the key is absent; a pack whose id equals it is
	 * shown as the automatic cache.
	 */
	protected int automatic_cache_set_id;
	
	/**
	 * Byte totals per tile type for the automatic cache, written only by
	 * updateAutomaticCacheValues; a type missing from its table stays 0.
	 */
	protected long streetTileSize;
	protected long aerialTileSize;
	protected long aerialnTileSize;
	protected long hybridTileSize;
	protected long topoTileSize;
	protected long terrainTileSize;
	protected long publicTileSize;
	protected long openCycleTileSize;
	protected long openStreetTileSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_cache_summary, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (MapViewerMapActivity) getActivity();
		mapPackManager = ((OutdoorsApplication)activity.getApplication()).getMapPackManager();
		
		// get the pack id of the Auto Cache Set
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		automatic_cache_set_id = prefs.getInt("pref_automatic_cache_set_id", -1);

		//the back button
		Button backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turns the clip overlay off before returning to the bundles list, as the other
				// leave-the-pane paths do.
				activity.setupClipRectOverlay(false);
				activity.showDigitalBundlesSummaryFragment();
			}
		});
		
		// packId is 0 unless setPackId ran first, so the branch and the lookups depend on that
		// call.
		if(packId == automatic_cache_set_id) {
			
			// get the sizes of the different caches
			updateAutomaticCacheValues();
			
			// show the hint only shown for the automatic cache
			findViewById(R.id.auto_cache_hint).setVisibility(View.VISIBLE);

		} else {

			//the pack action buttons
			Button purgeButton = (Button) findViewById(R.id.button_purge);
			Button updateButton = (Button) findViewById(R.id.button_update);
			Button pauseButton = (Button) findViewById(R.id.button_pause);
			Button deleteButton = (Button) findViewById(R.id.button_delete);
			
			purgeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					purgeMapSet();
				}
			});
			
			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateMapSet();
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteMapSet();
				}
			});

			pauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles: a running download is cancelled and the buttons redrawn in place;
					// otherwise the download is restarted on a new thread and the pane is left at
					// once.
					if (mapPackManager.isBeingDownloaded(packId)) {
						mapPackManager.cancelDownload(packId);
						updateButtons();
					} else {
						new Thread() { public void run() { mapPackManager.getMapPack(packId, mapSetName, false, false); } } .start();
						activity.setupClipRectOverlay(false);
						activity.showDigitalBundlesSummaryFragment();
					}
				}
			});

			// get initial values to fill in text views
			updateMapPackInfo();

			//set the button visibility
			updateButtons();

			// read which map types and zoom ranges the pack contains
			Cursor c = null;
			try {
				c = mapPackManager.getSpecsCursor(packId);
				// Each row describes one map type, keyed by the first character of its "type"
				// column; characters with no case here are only logged.
				while(c.moveToNext()) {
					int mint_index = c.getColumnIndex("min_zoom");
					int maxt_index = c.getColumnIndex("max_zoom");
					int type_index = c.getColumnIndex("type");
					switch(c.getString(type_index).charAt(0)) {
					case 'a':
						showAerial = true;
						aerialZoomMin = c.getInt(mint_index);
						aerialZoomMax = c.getInt(maxt_index);
						break;
					// The public overlay has no zoom range, so only its flag is set.
					case 'b':
						showPublic = true;
						break;
					case 't':
						showTopo = true;
						topoZoomMin = c.getInt(mint_index);
						topoZoomMax = c.getInt(maxt_index);
						break;
					case 'i':
						showAerialn = true;
						aerialnZoomMin = c.getInt(mint_index);
						aerialnZoomMax = c.getInt(maxt_index);
						break;
					case 'c':
						showOpenCycle = true;
						openCycleZoomMin = c.getInt(mint_index);
						openCycleZoomMax = c.getInt(maxt_index);
						break;
					case 'o':
						showOpenStreet = true;
						openStreetZoomMin = c.getInt(mint_index);
						openStreetZoomMax = c.getInt(maxt_index);
						break;
					}
					Debug.debugWrite("MPS char=" + c.getString(type_index).charAt(0));
				}
			} finally {
				if (c != null)
					c.close();
			}
			// The preview overlay is drawn only for regular packs, never for the automatic cache.
			activity.showPreviewOverlay(packId);

		}
		
		//the map set name
		TextView nameTxt = (TextView) findViewById(R.id.complete_nameTxt);
		nameTxt.setText(mapSetName);

		// The first fill of the summary text runs on a background thread through updatedMapPack.
		updatedMapPack(packId);

		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED");
	}
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);

		if(intent != null && intent.getExtras() != null) {
			// The id travels as a long extra and is narrowed to int here; a missing extra yields
			// -1.
			int updatedPackId = (int) intent.getExtras().getLong("extra_pack_id", -1);
			if (updatedPackId == packId)
				updatedMapPack(updatedPackId);
		}
	}
	
	@Override
	protected String getViewNameForGoogleAnalytics() {
		return "Map Pack Summary pane";
	}

	public void updateButtons() {
		//the pack action buttons
		Button purgeButton = (Button) findViewById(R.id.button_purge);
		Button updateButton = (Button) findViewById(R.id.button_update);
		Button pauseButton = (Button) findViewById(R.id.button_pause);
		Button deleteButton = (Button) findViewById(R.id.button_delete);
		// An idle or cancelling pack shows purge and delete, plus either resume or update. For
		// example, 40 of 100 tiles shows resume and hides update, while 100 of 100 shows update. A
		// running download shows only pause.
		if(!mapPackManager.isBeingDownloaded(packId) || mapPackManager.isBeingCanceled(packId)) {
			purgeButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);

			if (mapTilesDownloaded < mapTilesCount) {
				updateButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				pauseButton.setText(R.string.resume);
			} else {
				updateButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
			}
		} else {
			purgeButton.setVisibility(View.GONE);
			updateButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setText(R.string.pause);
		}
	}

	/**
	 * Must be called before the fragment reaches onActivityCreated, which reads both values.
	 */
	public void setPackId(int packId, String mapSetName) {
		this.packId = packId;
		this.mapSetName = mapSetName;
	}

	/**
	 * Deletes the pack's tile files off the UI thread. The finally block dismisses the dialog even
	 * if deletion throws, then recounts tiles when the pane is still visible.
	 */
	public void purgeMapSet() {
		activity.showProgressDialog(R.string.progress_purge);

		new Thread() {
			public void run() { 
				try {
					mapPackManager.deleteTileFilesFromPack(packId, true);
				}
				finally {
					if (activity != null) {
						activity.runOnUiThread(new Runnable() { public void run() {
							activity.dismissProgressDialog();
							if(activity != null && MapPackSummaryFragment.this.isVisible())
								updateMapPackInfo();
						} });
					}
				}
			}
		} .start();	
	}

	/**
	 * Update means purge, then download again. The update button is disabled so it cannot run
	 * twice. The pane is left once the purge finishes.
	 */
	public void updateMapSet() {
		findViewById(R.id.button_update).setEnabled(false);
		activity.showProgressDialog(R.string.progress_purge);

		new Thread() {
			public void run() {
				try {
					mapPackManager.deleteTileFilesFromPack(packId, true);
				}
				finally {
					if (activity != null) { 
						activity.runOnUiThread(new Runnable() { public void run() {
							activity.dismissProgressDialog();
							activity.setupClipRectOverlay(false);
							activity.showDigitalBundlesSummaryFragment();
						} });
					}
				}
				// Runs only after the purge returns normally, because an exception in the try
				// skips past this call. It runs on the same worker thread, after the UI has
				// already moved to the bundles list.
				mapPackManager.getMapPack(packId, mapSetName, false, true);
			}
		} .start();	
	}

	/**
	 * Removes the whole pack from local storage on a worker thread, then dismisses the dialog and
	 * returns to the bundles list, even on failure.
	 */
	public void deleteMapSet() {
		findViewById(R.id.button_delete).setEnabled(false);
		activity.showProgressDialog(R.string.progress_delete);

		new Thread() {
			public void run() {
				try {
					mapPackManager.deleteMapPackFromLocal(packId);
				}
				finally {
					if (activity != null) { 
						activity.runOnUiThread(new Runnable() { public void run() {
							activity.dismissProgressDialog();
							activity.setupClipRectOverlay(false);
							activity.showDigitalBundlesSummaryFragment();
						} });
					}
				}
			}
		} .start();	
	}

	/**
	 * Queries on the calling thread, which is a worker thread except for the purge callback. Only
	 * the TextView write is posted to the UI thread, and it is skipped when the fragment is no
	 * longer visible.
	 */
	private void updateMapPackInfo() {
		Cursor c = null;
		try { 
			c = mapPackManager.getPackDetailsCursor(packId);
			if(c.moveToFirst()) {
				mapTilesDownloaded = c.getInt(0);
				mapTilesCount = c.getInt(1);
				currentSize = c.getInt(2);
			}
		} finally {
			if(c != null) c.close();
		}

		if (activity != null) {
			activity.runOnUiThread(new Runnable() { public void run() {
				if(activity != null && MapPackSummaryFragment.this.isVisible()) {
					TextView summaryTxt = (TextView) findViewById(R.id.complete_summaryTxt);
					// The automatic cache shows per-type sizes; any other pack shows zoom ranges
					// and tile counts.
					summaryTxt.setText(packId == automatic_cache_set_id ? 
							getAutomaticCacheSummaryText() : getSummaryText());
				}
			} });
		}

	}

	/**
	 * Ignores ids other than this pane's pack; the database read happens on a new thread.
	 */
	public void updatedMapPack(int updatedPackId) {
		if (updatedPackId == packId) {
			new Thread() { public void run() { updateMapPackInfo(); } } .start();
		}
	}

	/**
	 * Runs on the UI thread in onActivityCreated. The table is keyed by the same single type
	 * characters as the spec rows.
	 */
	protected void updateAutomaticCacheValues() {
		Hashtable<Character, Long> automaticSizesTable = mapPackManager.getSizesOfAllAutomaticTiles(packId);
		if(automaticSizesTable.containsKey('s'))
			streetTileSize = automaticSizesTable.get('s').longValue();
		
		if(automaticSizesTable.containsKey('a'))
			aerialTileSize = automaticSizesTable.get('a').longValue();
		
		if(automaticSizesTable.containsKey('i'))
			aerialnTileSize = automaticSizesTable.get('i').longValue();
		
		if(automaticSizesTable.containsKey('h'))
			hybridTileSize = automaticSizesTable.get('h').longValue();
		
		if(automaticSizesTable.containsKey('t'))
			topoTileSize = automaticSizesTable.get('t').longValue();
		
		if(automaticSizesTable.containsKey('r'))
			terrainTileSize = automaticSizesTable.get('r').longValue();
		
		if(automaticSizesTable.containsKey('b'))
			publicTileSize = automaticSizesTable.get('b').longValue();
		
		if(automaticSizesTable.containsKey('c'))
			openCycleTileSize = automaticSizesTable.get('c').longValue();
		
		if(automaticSizesTable.containsKey('o'))
			openStreetTileSize = automaticSizesTable.get('o').longValue();
	}

	/**
	 * Lists five map types with their byte totals. The last line compares currentSize with the
	 * configured map cache size, both shown with formatShortFileSize.
	 */
	private String getAutomaticCacheSummaryText() {
		return (getString(R.string.map_type_aerial) + ":\t\t\t\t" + Formatter.formatShortFileSize(activity, aerialTileSize) + "\n") +
				(getString(R.string.map_type_aerialn) + ":\t\t\t\t" + Formatter.formatShortFileSize(activity, aerialnTileSize) + "\n") +
				(getString(R.string.map_type_topo) + ":\t\t\t\t" + Formatter.formatShortFileSize(activity, topoTileSize) + "\n") +
				(getString(R.string.map_type_ocycle) + ":\t\t" + Formatter.formatShortFileSize(activity, openCycleTileSize) + "\n") +
				(getString(R.string.map_type_ostreet) + ":\t\t" + Formatter.formatShortFileSize(activity, openStreetTileSize) + "\n") +
				("\nTotal Size: " + Formatter.formatShortFileSize(activity, currentSize) + 
						" of " + Formatter.formatShortFileSize(activity, ConfigurationManager.Maps.mapCacheSize.get()));
	}

	/**
	 * For example, topo 10–15 with 40 of 100 tiles gives a "Topo: 10 - 15" line, "Map Tiles: 40 of
	 * 100" and "(Partial)" after the size. The public overlay line has no zoom range or indent.
	 */
	private String getSummaryText() {
			return 
		getString(R.string.min_max_zoom) + ":\n" +
		(showAerialn ? "\t" + getString(R.string.map_type_aerialn) + ": " + aerialnZoomMin + " - " + aerialnZoomMax + "\n" : "") +
		(showAerial ? "\t" + getString(R.string.map_type_aerial) + ": " + aerialZoomMin + " - " + aerialZoomMax + "\n" : "") +
		(showHybrid ? "\t" + getString(R.string.map_type_hybrid) + ": " + hybridZoomMin + " - " + hybridZoomMax + "\n" : "") +
		(showTopo ? "\t" + getString(R.string.map_type_topo) + ": " + topoZoomMin + " - " + topoZoomMax + "\n" : "") +
		(showTerrain ? "\t" + getString(R.string.map_type_terrain) + ": " + terrainZoomMin + " - " + terrainZoomMax + "\n" : "") +
		(showOpenCycle ? "\t" + getString(R.string.map_type_ocycle) + ": " + openCycleZoomMin + " - " + openCycleZoomMax + "\n" : "") +
		(showOpenStreet ? "\t" + getString(R.string.map_type_ostreet) + ": " + openStreetZoomMin + " - " + openStreetZoomMax + "\n" : "") +
		(showPublic ? getString(R.string.public_land_overlay) + "\n" : "") +
		"Map Tiles: " + mapTilesDownloaded + " of " + mapTilesCount + "\n" +
		"\n" +
		"Total Size: " + Formatter.formatShortFileSize(activity, currentSize) + "  " + (mapTilesDownloaded < mapTilesCount ? "(Partial)" : "");
	}
}
