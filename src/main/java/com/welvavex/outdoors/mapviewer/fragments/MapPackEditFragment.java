/*
 * Lets the user build a map pack by choosing the map types to include, a min and max zoom for
 * each, and the area passed in through clipRectUpdated, with estimated sizes shown as the choices
 * change. The selection lives in mapTypes, excludedMapTypes and the two zoom tables. It is seeded
 * from shared preferences in onActivityCreated and then edited by the type buttons, the
 * additional-layer checkbox and the min and max sliders. Each change starts an
 * UpdateEstimatesTask, which snapshots that state, asks MapPackManager for sizes on a background
 * thread and writes the totals back on the UI thread. On save, the name, the selection and the
 * last total are checked, preferences are stored, and createMapPack turns the selection into
 * parallel arrays for MapPackManager.
 */
package com.welvavex.outdoors.mapviewer.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.widgets.CustomSeekBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

public class MapPackEditFragment extends WelvavexFragment {
	
	protected static final long KB_IN_BYTES = 1024;
	
	protected static final long MB_IN_BYTES = 1024 * KB_IN_BYTES;

	protected CheckBox m_cbAdditionalLayer;
	
	/**
	 * Estimated bytes for every selected type, from the last finished estimate task; the save
	 * button refuses to build a pack when this is above 2 GiB.
	 */
	private long allTypesSize;
	
	/**
	 * Lowest zoom the active type allows, set by changeActiveMapType; the sliders clamp user input
	 * to it. setupMapType also writes it while loading preferences, but changeActiveMapType later
	 * overwrites that value.
	 */
	private int zoom_min;
	
	private int zoom_max;
	
	/**
	 * Estimated bytes for the active type alone, shown in crrntSizeVal.
	 */
	private long currentTypeSize;
	
	/**
	 * Corners of the area to cache. It is set only by clipRectUpdated and stays null until then,
	 * and while it is null the estimate task computes nothing.
	 */
	private GeoPoint [] rectCorners;
	
	/**
	 * Ids of the selected types, kept in the order they were added.
	 */
	private Vector<Character> mapTypes;
	
	/**
	 * Types the user removed while they were active, so switching back to one of them does not add
	 * it again.
	 */
	private Vector<Character> excludedMapTypes;
	
	/**
	 * The type whose zoom range the sliders currently show and edit.
	 */
	private WelvavexMapType map_type;
	
	/**
	 * Per-type minimum zoom keyed by id. Ticking the additional-layer checkbox stores -1 for that
	 * layer.
	 */
	private Hashtable<Character, Integer> minZoomLevels = new Hashtable<Character, Integer>();
	
	private Hashtable<Character, Integer> maxZoomLevels = new Hashtable<Character, Integer>();
	
	/**
	 * One inflated summary row per type id. A row is added to or removed from mapTypesContainer as
	 * its type joins or leaves mapTypes.
	 */
	private Hashtable<Character, View> mapTypeSummaries;
	
	private TextView totalSizeVal;
	
	private TextView crrntSizeVal;
	
	private CustomSeekBar seekBarMax,seekBarMin,seekBarCurrent;
	
	private Button topoButton, aerialButton, hybridButton,streetButton,
	openCycleButton,openStreetsButton;
	
	private String mapSetName;
	
	private View seekBars;
	
	private View notIncludedText;
	
	private TextView zoomLevelsText;
	
	private MapViewerMapActivity activity;
	
	private DisplayMetrics metrics;
		
	private MapPackManager mapPackManager;
	
	private LinearLayout mapTypesContainer;
	
	private Updater zoomLevelUpdater;
	
	/**
	 * Id of the additional layer. It also matches the last setupMapType call and the summary row
	 * created for 'b'.
	 */
	protected char additionalLayerChar = 'b';
	
	/**
	 * Preference key for the checkbox. It is the same key the 'b' type is loaded with, so a ticked
	 * checkbox also brings 'b' into mapTypes at startup.
	 */
	protected int additionalLayerPref = R.string.pref_map_cache_type_p;
	
	protected int additionalLayerProductId = 1;
	
	protected PurchaseManager purchaseManager;
	
	/**
	 * True for elite users and for users whose additionalLayerProductId purchase has not expired.
	 */
	private boolean hasExtraLayerAccess;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.map_cache_edit, container, false);
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host must be a MapViewerMapActivity, or this cast throws.
		activity = (MapViewerMapActivity) getActivity();		
		
		mapPackManager = ((OutdoorsApplication)activity.getApplication()).getMapPackManager();
		
		purchaseManager = PurchaseManager.getInstance();
		
		// Screen density is read here and later used to size the rendered slider thumbs.
		metrics = new DisplayMetrics();		
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		
		mapTypesContainer = (LinearLayout) findViewById(R.id.map_types_container);
		zoomLevelsText = (TextView)findViewById(R.id.zoom_levels);
		seekBars = findViewById(R.id.zoom_seekbars);
		notIncludedText = findViewById(R.id.not_included_text);
		crrntSizeVal = (TextView) findViewById(R.id.current_type_tile_size_value);
		totalSizeVal = (TextView) findViewById(R.id.total_size_text);
		
		seekBarMax = (CustomSeekBar) findViewById(R.id.seekBarMax);
		seekBarMin = (CustomSeekBar) findViewById(R.id.seekBarMin);
		seekBarCurrent = (CustomSeekBar) findViewById(R.id.seekBarCurrent);
		
		zoomLevelUpdater = new Updater();
		
		// Each zoom slider gets two listeners: the change listener clamps and stores values as the
		// thumb moves, and the touch listener re-estimates sizes only when the finger lifts.
		seekBarMin.setOnSeekBarChangeListener(new SeekBarChangeListener(activity));
		seekBarMin.setOnTouchListener(zoomLevelUpdater);
		
		seekBarMax.setOnSeekBarChangeListener(new SeekBarChangeListener(activity));
		seekBarMax.setOnTouchListener(zoomLevelUpdater);
						
		// Summary rows must exist before setupMapType runs below, because it adds them to the
		// container.
		mapTypeSummaries = new Hashtable<Character, View>();
		mapTypeSummaries.put('t', addDetailEntry(R.string.map_type_topo,R.drawable.button_topo_on));
		mapTypeSummaries.put('a', addDetailEntry(R.string.map_type_aerial,R.drawable.button_aerial_on));
		mapTypeSummaries.put('h', addDetailEntry(R.string.map_type_hybrid,R.drawable.button_hybrid_on));
		mapTypeSummaries.put('s', addDetailEntry(R.string.map_type_street,R.drawable.button_street_on));
		mapTypeSummaries.put('c', addDetailEntry(R.string.map_type_ocycle,R.drawable.button_ocycle_on));
		mapTypeSummaries.put('b', addDetailEntry(R.string.map_type_publicland,R.drawable.button_publiclands_on));
		
		topoButton = (Button) findViewById(R.id.button_topo);
		topoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapTypeClicked('t');				
			}
		});
		
		aerialButton = (Button) findViewById(R.id.button_aerial);
		aerialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapTypeClicked('a');				
			}
		});
		
		hybridButton = (Button) findViewById(R.id.button_hybrid);		
		hybridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapTypeClicked('h');				
			}
		});
		
		streetButton = (Button) findViewById(R.id.button_street);
		streetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapTypeClicked('s');				
			}
		});
		
		openCycleButton = (Button) findViewById(R.id.button_ocycle);
		openCycleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapTypeClicked('c');				
			}
		});					
		
		m_cbAdditionalLayer = (CheckBox)findViewById(R.id.additional_layer);
		// Final because the save button's listener reuses it.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		m_cbAdditionalLayer.setChecked(sp.getBoolean(getString(additionalLayerPref), false));
		
		// Computed once here, so access changes during the fragment's life are not picked up.
		hasExtraLayerAccess = purchaseManager.isElite() ||
				!purchaseManager.isExpired(additionalLayerProductId);
		
		// Exactly one click behaviour is installed. Logged-out users and users without access see
		// the box unticked again and get a message; only the last branch changes the selection.
		if(!activity.getLoginManager().isUserLoggedIn()) {
			m_cbAdditionalLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_cbAdditionalLayer.setChecked(false);
					Toast.makeText(mActivity, R.string.login_or_register_for_full_access, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			if(!hasExtraLayerAccess) {
				m_cbAdditionalLayer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_cbAdditionalLayer.setChecked(false);
						Toast.makeText(mActivity, R.string.no_valid_plb_subscription_msg, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				m_cbAdditionalLayer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
						if(((CheckBox)v).isChecked()) {
							// Adding the layer with -1 for both zooms gives it no range of its
							// own; createMapPack later builds its ranges from the other selected
							// types.
							mapTypes.add(additionalLayerChar);
							editor.putBoolean(getString(additionalLayerPref), true);
							minZoomLevels.put(additionalLayerChar, -1);
							maxZoomLevels.put(additionalLayerChar, -1);
							mapTypesContainer.addView(mapTypeSummaries.get(additionalLayerChar));
						} else {
							mapTypes.removeElement(additionalLayerChar);
							editor.putBoolean(getString(additionalLayerPref), false);
							minZoomLevels.remove(additionalLayerChar);
							maxZoomLevels.remove(additionalLayerChar);
							mapTypesContainer.removeView(mapTypeSummaries.get(additionalLayerChar));
						}
						// The estimate runs before the commit, but it reads only in-memory state,
						// so this order does not affect the result.
						new UpdateEstimatesTask().execute();
						editor.commit();
					}
				});
			}
		}

		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		// Leaves without saving anything and hides the area overlay.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showDigitalBundlesSummaryFragment();
				activity.setupClipRectOverlay(false);
			}
		});
		
		Button useTripBounds = (Button) findViewById(R.id.use_trip_bounds);
		useTripBounds.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				activity.useTripBounds();
			}
		});
		
		Button saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Validation order is name, then types, then size; the first failure shows its
				// message and stops.
				mapSetName = ((TextView) findViewById(R.id.map_pack_name)).getText().toString();
				if (mapSetName == null || mapSetName.length() == 0) {
					Toast.makeText(activity,getResources().getString(R.string.err_mesg_mapname_notset), Toast.LENGTH_SHORT).show();
				} else if (mapTypes == null || mapTypes.size() == 0) {
					Toast.makeText(activity,	getResources().getString(R.string.err_mesg_maptype_notset),	Toast.LENGTH_SHORT).show();
				} 
				else {
					// 2147483648 bytes is 2 × 1024 × 1024 × 1024. The check uses the last finished
					// estimate, which may be stale if a task is still running.
					if (allTypesSize <= 2147483648L) {
						saveMapTypePrefs(sp);
						createMapPack(true);
						activity.setupClipRectOverlay(false);
					} else {
						String text = String.format(getResources().getString(R.string.map_pack_size_limit_exceeded_msg), "2 GB");
						Toast.makeText(activity,text, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});		
		
		// These lists must exist before setupMapType fills them; the click listeners above only
		// run after this method returns.
		mapTypes = new Vector<Character>();
		excludedMapTypes = new Vector<Character>();
		
		setupMapType(sp, 't', getString(R.string.pref_map_cache_type_t), getString(R.string.pref_map_cache_t_min_zoom), getString(R.string.pref_map_cache_t_max_zoom));
		setupMapType(sp, 'a', getString(R.string.pref_map_cache_type_a), getString(R.string.pref_map_cache_a_min_zoom), getString(R.string.pref_map_cache_a_max_zoom));
		setupMapType(sp, 'h', getString(R.string.pref_map_cache_type_h), getString(R.string.pref_map_cache_h_min_zoom), getString(R.string.pref_map_cache_h_max_zoom));
		setupMapType(sp, 's', getString(R.string.pref_map_cache_type_s), getString(R.string.pref_map_cache_s_min_zoom), getString(R.string.pref_map_cache_s_max_zoom));		
		setupMapType(sp, 'c', getString(R.string.pref_map_cache_type_c), getString(R.string.pref_map_cache_c_min_zoom), getString(R.string.pref_map_cache_c_max_zoom));		
		// The 'b' id is loaded with the additional-layer checkbox's own preference key.
		setupMapType(sp, 'b', getString(R.string.pref_map_cache_type_p), getString(R.string.pref_map_cache_p_min_zoom), getString(R.string.pref_map_cache_p_max_zoom));		

		EditText mapPackName = (EditText) findViewById(R.id.map_pack_name);
		
		// The default name is the recording trip's name followed by the "maps" string; without a
		// recording trip, MapPackManager supplies the next name.
		if (getBaseApplication().getRecordingTrip() != null) {
			mapPackName.setText(getBaseApplication().getRecordingTrip().getName() + " " + getString(R.string.maps));
		} else {
			mapPackName.setText(mapPackManager.getNextMapSetName());
		}		
		
		activity.setupClipRectOverlay(true);
		
		// This must run before the next check, because it sets map_type, which is added as the
		// fallback selection when preferences selected nothing.
		changeActiveMapType(activity.getMapType());	
		
		if(mapTypes.isEmpty()) {
			mapTypes.add(map_type.getId());
			mapTypesContainer.addView(mapTypeSummaries.get(map_type.getId()));
		}
		updateMapTypeButtons();
		
		zoomLevelChanged(activity.getMapZoomlevel());
		
		activity.updateLayersMenu();
	}
		
	@Override
	protected String getViewNameForGoogleAnalytics() {
		return "Map Pack Edit pane";
	}
	
	/**
	 * Turns the current selection into the parallel type, min and max arrays MapPackManager takes.
	 * With the additional layer ticked, one entry per distinct zoom range of the other types
	 * replaces that layer's own entry.
	 */
	public void createMapPack(boolean download) {
    	// The additional layer is placed last, where the overlay code below expects it.
    	final Vector<Character> packTypes = new Vector<Character>(mapTypes);
    	if(m_cbAdditionalLayer.isChecked()) {
    		packTypes.removeElement(additionalLayerChar);
    		packTypes.add(additionalLayerChar);
    	}
    	// Index i of these three arrays describes the same type. Unboxing relies on every id in
    	// packTypes having both zoom entries, which setupMapType and the checkbox listener
    	// provide.
    	final char []mapTypesArr = new char[packTypes.size()];
    	final int []minZoomLevelArr = new int[packTypes.size()]; 
    	final int []maxZoomLevelArr = new int[packTypes.size()];
    	for(int i=0;i<packTypes.size();i++){
    		char mapType = packTypes.get(i);
    		mapTypesArr[i] = mapType; 
    		minZoomLevelArr[i] = minZoomLevels.get(mapType);
    		maxZoomLevelArr[i] = maxZoomLevels.get(mapType);
    	}
    	if(m_cbAdditionalLayer.isChecked()) {
        	ArrayList<Integer> overlayMin = new ArrayList<Integer>();
    		// The last entry is left out: the additional layer is taken to be the final element of
    		// packTypes. The overlay ranges start as copies of the zoom ranges of every other
    		// selected type.
    		for(int i = 0;i < minZoomLevelArr.length - 1;i++) {
    			overlayMin.add(minZoomLevelArr[i]);
    		}
    		
    		ArrayList<Integer> overlayMax = new ArrayList<Integer>();
    		for(int i = 0;i < maxZoomLevelArr.length - 1;i++) {
    			overlayMax.add(maxZoomLevelArr[i]);
    		}
    		
    		// Merge overlapping zoom ranges so the additional layer gets one entry per distinct range
    		boolean checkAgain = true;
    		// After each merge the scan restarts from the end, because removing an entry shifts
    		// indices and the widened range may now overlap entries already passed.
    		while(checkAgain) {
    			checkAgain = false;
    			for(int i = overlayMin.size() - 1;i > 0;i--) {
    				for(int j = i - 1;j >= 0;j--) {
    					// This case is range i starting inside range j. Example: j is 10–14 and i
    					// is 12–16, so j widens to 10–16 and i is dropped.
    					if((overlayMin.get(i) <= overlayMax.get(j)) && 
    							(overlayMin.get(i) >= overlayMin.get(j))) {
    						if(overlayMax.get(i) > overlayMax.get(j)) {
    							overlayMax.set(j, overlayMax.get(i));
    						}
    						overlayMin.remove(i);
    						overlayMax.remove(i);
    						checkAgain = true;
    						break;					
    					}
    					else if((overlayMin.get(j) <= overlayMax.get(i)) &&
    							(overlayMin.get(j) >= overlayMin.get(i))) {
    						if(overlayMin.get(j) > overlayMin.get(i)) {
    	    					overlayMin.set(j, overlayMin.get(i));
    						}
    	    	    		if(overlayMax.get(j) < overlayMax.get(i)) {
    	    	    			overlayMax.set(j, overlayMax.get(i));
    	    	    		}
    	    				overlayMin.remove(i);
    	    				overlayMax.remove(i);
    	    				checkAgain = true;
    	    				break;					
    	    			}					
    				}     		
    			}
    		}
    		
    		// The result is the other types' ranges followed by the merged ranges. Example: t
    		// 10–14, a 12–16 and the layer give mins 10,12,10 and maxes 14,16,16. If the layer is
    		// the only type, all three arrays come out empty.
    		int[] editedMinZoomLevels = new int[minZoomLevelArr.length - 1 + overlayMin.size()];    	
    		for(int i = 0;i < editedMinZoomLevels.length;i++) {
    			if(i < minZoomLevelArr.length - 1) {
    				editedMinZoomLevels[i] = minZoomLevelArr[i];
    			}
    			else {
    				editedMinZoomLevels[i] = overlayMin.get(i - (minZoomLevelArr.length - 1));
    			}
    		}
    		
    		int[] editedMaxZoomLevels = new int[maxZoomLevelArr.length - 1 + overlayMax.size()];    	
    		for(int i = 0;i < editedMaxZoomLevels.length;i++) {
    			if(i < maxZoomLevelArr.length - 1) {
    				editedMaxZoomLevels[i] = maxZoomLevelArr[i];
    			}
    			else {
    				editedMaxZoomLevels[i] = overlayMax.get(i - (maxZoomLevelArr.length - 1));
    			}
    		}
    		
    		// One additional-layer id is written for each merged range, matching the zoom arrays
    		// index for index.
    		final char[] editedMapTypes = new char[mapTypesArr.length - 1 + overlayMin.size()];    	
    		for(int i = 0;i < editedMapTypes.length;i++) {
    			if(i < mapTypesArr.length - 1) {
    				editedMapTypes[i] = mapTypesArr[i];
    			}
    			else {
    				editedMapTypes[i] = additionalLayerChar;
    			}
    		}
    		
    		processCreateMapPack(download, editedMapTypes, editedMinZoomLevels, editedMaxZoomLevels);
    	}
    	else {
    		processCreateMapPack(download, mapTypesArr, minZoomLevelArr, maxZoomLevelArr);
    	}
		// Runs right after the hand-off, so with download true the summary appears while the
		// background thread is still working.
		activity.showDigitalBundlesSummaryFragment();			
	}

	private void processCreateMapPack(final boolean download, final char[] editedMapTypes, 
			final int[] editedMinZoomLevels, final int[] editedMaxZoomLevels) {
		// With download true, getMapPack runs on a new thread so the UI thread is not blocked;
		// otherwise createMapPack runs on the caller's thread.
		if (download) {
			new Thread() {
				public void run() {
					mapPackManager.getMapPack(mapSetName, (int)ConfigurationManager.currentlyRecordingTripId.get(), rectCorners, 
							editedMapTypes, editedMinZoomLevels, editedMaxZoomLevels);
				}
			}.start();
		} else {
			mapPackManager.createMapPack(mapSetName, (int)ConfigurationManager.currentlyRecordingTripId.get(), rectCorners, 
					editedMapTypes, editedMinZoomLevels, editedMaxZoomLevels);				
		}
	}

	/**
	 * Writes the inclusion flag and zoom range for each of t, a, h, s and c that is selected.
	 * Types that are not selected are left as they are, and 'b' is stored by the checkbox listener
	 * instead.
	 */
	private void saveMapTypePrefs(SharedPreferences sp) {
		SharedPreferences.Editor edit = sp.edit();
		if(mapTypes.contains('t')) {
			edit.putBoolean(getString(R.string.pref_map_cache_type_t), true);
			edit.putInt(getString(R.string.pref_map_cache_t_min_zoom), minZoomLevels.get('t'));
			edit.putInt(getString(R.string.pref_map_cache_t_max_zoom), maxZoomLevels.get('t'));
		}
		if(mapTypes.contains('a')) {
			edit.putBoolean(getString(R.string.pref_map_cache_type_a), true);
			edit.putInt(getString(R.string.pref_map_cache_a_min_zoom), minZoomLevels.get('a'));
			edit.putInt(getString(R.string.pref_map_cache_a_max_zoom), maxZoomLevels.get('a'));
		}
		if(mapTypes.contains('h')) {
			edit.putBoolean(getString(R.string.pref_map_cache_type_h), true);
			edit.putInt(getString(R.string.pref_map_cache_h_min_zoom), minZoomLevels.get('h'));
			edit.putInt(getString(R.string.pref_map_cache_h_max_zoom), maxZoomLevels.get('h'));
		}
		if(mapTypes.contains('s')) {
			edit.putBoolean(getString(R.string.pref_map_cache_type_s), true);
			edit.putInt(getString(R.string.pref_map_cache_s_min_zoom), minZoomLevels.get('s'));
			edit.putInt(getString(R.string.pref_map_cache_s_max_zoom), maxZoomLevels.get('s'));
		}	
		if(mapTypes.contains('c')) {
			edit.putBoolean(getString(R.string.pref_map_cache_type_c), true);
			edit.putInt(getString(R.string.pref_map_cache_c_min_zoom), minZoomLevels.get('c'));
			edit.putInt(getString(R.string.pref_map_cache_c_max_zoom), maxZoomLevels.get('c'));
		}
		edit.commit();
	}
	
	/**
	 * Loads one type's saved zoom range, defaulting to 11–11, into the zoom tables whether or not
	 * the type is selected, so every id has an entry. The summary row is shown only when the saved
	 * flag is true.
	 */
	private void setupMapType(SharedPreferences sp, char id, String key, String minKey, String maxKey) {
		zoom_min = sp.getInt(minKey, 11);
		zoom_max = sp.getInt(maxKey, 11);
		minZoomLevels.put(id, zoom_min);
		maxZoomLevels.put(id, zoom_max);
		if(sp.getBoolean(key, false)) {
			mapTypes.add(id);
			mapTypesContainer.addView(mapTypeSummaries.get(id));			
		}
	}
	
	private void mapTypeClicked(Character id){
		// Clicking the active type toggles whether it is included and records a removal in
		// excludedMapTypes. Clicking another type makes it active and adds it, unless the user
		// excluded it earlier.
		if (map_type.getId() == id) {
			// id is a Character, so this is Vector.remove(Object), which returns whether the
			// element was present, not the index overload.
			if(mapTypes.remove(id)) {
				excludedMapTypes.add(id);
				mapTypesContainer.removeView(mapTypeSummaries.get(id));
			}
			else {
				mapTypes.add(id);
				excludedMapTypes.remove(id);
				mapTypesContainer.addView(mapTypeSummaries.get(id));
			}
		} else {
			changeActiveMapType(((MapViewerMapActivity)mActivity).getMapTypeForChar(id));
			if (!mapTypes.contains(id)) {
				if(!excludedMapTypes.contains(id)) {
					mapTypes.add(id);
					mapTypesContainer.addView(mapTypeSummaries.get(id));
				}
			}			
		}
		new UpdateEstimatesTask().execute();
		updateMapTypeButtons();
	}
	
	public void mapTypeUpdated(WelvavexMapType mapType) {
		changeActiveMapType(mapType);
		new UpdateEstimatesTask().execute();
		updateMapTypeButtons();
	}	
	
	private void changeActiveMapType(WelvavexMapType mapType){
		// An unknown type, or one with no zoom entry, falls back to the default type, which keeps
		// the zoom-table lookups below from unboxing null.
		if (mapType == null || minZoomLevels.get(mapType.getId()) == null) {
			mapType = WelvavexMapType.getDefaultMapType();
		} 
		
		TextView mapTypeLabel = (TextView) findViewById(R.id.current_type_tile_size_label);
		mapTypeLabel.setText(mapType.getName());
				
		map_type = mapType;
		zoom_min = map_type.getMinZoom();
		zoom_max = map_type.getMaxZoom();
		activity.updateMapType(mapType);
		// Each slider's maximum becomes the type's top zoom, and the min and max sliders move to
		// that type's stored range.
		seekBarMin.setMax(zoom_max);
		seekBarMin.setProgress(minZoomLevels.get(mapType.getId()));
		seekBarMax.setMax(zoom_max);				
		seekBarMax.setProgress(maxZoomLevels.get(mapType.getId()));
		seekBarCurrent.setMax(zoom_max);		
	}
	
	private View addDetailEntry(int mapTypeStringId, int drawableId) {
		LinearLayout detailEntry = (LinearLayout)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.list_item_map_type, null);
		
		TextView mapTypeTitle = (TextView)detailEntry.findViewById(R.id.mapTypeTitle);
		ImageView mapTypeImage = (ImageView)detailEntry.findViewById(R.id.mapTypeImage);
				
		mapTypeTitle.setText(getString(mapTypeStringId));
		mapTypeImage.setBackgroundResource(drawableId);
		
		return detailEntry;
	}
		
	/**
	 * Only the five button types are drawn here, since the additional layer has a checkbox
	 * instead. The zoom sliders are shown only when the active type is part of the pack.
	 */
	private void updateMapTypeButtons() {	
		updateMapTypeButton('t',topoButton);
		updateMapTypeButton('a', aerialButton);
		updateMapTypeButton('h', hybridButton);
		updateMapTypeButton('s', streetButton);
		updateMapTypeButton('c', openCycleButton);
		if(mapTypes.contains(map_type.getId())) {
			zoomLevelsText.setVisibility(View.VISIBLE);
			seekBars.setVisibility(View.VISIBLE);
			notIncludedText.setVisibility(View.GONE);
		}
		else {			
			zoomLevelsText.setVisibility(View.GONE);
			seekBars.setVisibility(View.GONE);
			notIncludedText.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Picks one of four backgrounds depending on whether the type is included and whether it is
	 * the active type.
	 */
	private void updateMapTypeButton(Character mapType,Button button){
		if (mapTypes.contains(mapType)) {
			if (map_type.getId() == mapType) {
				button.setBackgroundResource(R.drawable.button_maps_on_selected);
			} else {
				button.setBackgroundResource(R.drawable.button_maps_on_selectable);
			}
		} else {
			if (map_type.getId() == mapType) {
				button.setBackgroundResource(R.drawable.button_maps_off_select);
			} else {
				button.setBackgroundResource(R.drawable.button_maps_off_selectable);
			}
		}
	}
	
	/**
	 * Draws the slider_thumb layout into a bitmap showing the current progress and uses it as the
	 * thumb. The min and max sliders get their own backgrounds; any other slider keeps the
	 * layout's default.
	 */
	private void updateSliderThumbs(SeekBar seekBar) {			
        RelativeLayout thumbRelativeLayout = (RelativeLayout)LayoutInflater.from(activity).inflate(R.layout.slider_thumb, null);
        thumbRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));        
        
        TextView tv = (TextView) thumbRelativeLayout.findViewById(R.id.thumb_txt);
        
		if (seekBar == seekBarMax) {
			tv.setBackgroundResource(R.drawable.slider_max);
		} else if (seekBar == seekBarMin) {
			tv.setBackgroundResource(R.drawable.slider_min);
		}
        
        tv.setText(Integer.toString(seekBar.getProgress()));
		
        // The thumb is 45 dp square, so at density 2.0 it is 90 × 90 pixels.
        thumbRelativeLayout.measure(View.MeasureSpec.makeMeasureSpec((int)(45*metrics.density), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(45*metrics.density), View.MeasureSpec.EXACTLY));        
        thumbRelativeLayout.layout(0, 0, thumbRelativeLayout.getMeasuredWidth(), thumbRelativeLayout.getMeasuredHeight());
        
        Bitmap buffer = Bitmap.createBitmap(thumbRelativeLayout.getMeasuredWidth(), thumbRelativeLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas c = new Canvas(buffer);    
        thumbRelativeLayout.draw(c);    	
		seekBar.setThumb(new BitmapDrawable(mActivity.getResources(), buffer));
		// Padding both sides by the thumb offset lets the thumb sit fully inside the bar at either
		// end.
		seekBar.setPadding(seekBar.getThumbOffset(), 0, seekBar.getThumbOffset(), 0);				
	}
		
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{
		
		  Context mContext = null;
		  
		  public SeekBarChangeListener(Context c){
			  mContext = c;
		  }
		  
		  @Override
		   public void onStopTrackingTouch(SeekBar seekBar){
			  
		   }
		  
		  @Override
		   public void onStartTrackingTouch(SeekBar seekBar){
			  
		   }
		  
		  @Override
		   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){	
			  
			  // Calls to setProgress report fromUser as false, so the corrections below do not
			  // re-enter this clamping. Each correction still redraws its own thumb.
			  if(fromUser){
			  if(seekBar == seekBarMin){					    	 
					// The min slider may not go below the type's lowest zoom. If it passes the max
					// slider, the max slider is pushed up to match it.
					if(progress<zoom_min)
						seekBarMin.setProgress(zoom_min);
					if(progress>seekBarMax.getProgress())
						seekBarMax.setProgress(seekBarMin.getProgress());
				} else if(seekBar == seekBarMax){				  
					// The max slider has the same lower bound. If it drops below the min slider,
					// the min slider is pulled down to match it.
					if(progress<zoom_min)
						seekBarMax.setProgress(zoom_min);
					if(progress<seekBarMin.getProgress())
						seekBarMin.setProgress(seekBarMax.getProgress());
				}
			  
			  // Both values are stored for the active type after clamping; sizes are recomputed by
			  // Updater on release, not here.
			  minZoomLevels.put(map_type.getId(), seekBarMin.getProgress());
			  maxZoomLevels.put(map_type.getId(), seekBarMax.getProgress());				  
			  }
				
			  updateSliderThumbs(seekBar);				
			}
		 }
	
	/**
	 * Returns free bytes on external storage, or on the data directory for SDK 7 and below.
	 * Example: 1,000,000 available blocks of 4096 bytes give 4,096,000,000.
	 */
	private long getTotalFreeMemory() {		
		File path;
		if (Build.VERSION.SDK_INT > 7) 
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) 
				path = Environment.getExternalStorageDirectory();
			else
				return 0;
		else
			path = Environment.getDataDirectory();
		
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	
	/**
	 * Estimates sizes in the background and fills in the summary rows and the two size labels. A
	 * new task is started for every change.
	 */
	private class UpdateEstimatesTask extends AsyncTask<Object, Void, Object>{        	
    	
		private Vector<Character> types;
		private Hashtable<Character, Integer> mins;
		private Hashtable<Character, Integer> maxs;
		private Long totalSize;
		private Long activeSize;

		@Override
		protected void onPreExecute() {
			// Copies taken on the UI thread, so later selection changes do not reach this task.
			if (mapTypes == null)
				return;
			types = new Vector<Character>(mapTypes);
			mins = new Hashtable<Character, Integer>(minZoomLevels);
			maxs = new Hashtable<Character, Integer>(maxZoomLevels);
		}

		@Override
		protected Object doInBackground(Object... params) {
			
			// Nothing is estimated until an area exists, so both totals keep their previous
			// values.
			if (mapPackManager == null || rectCorners == null || types == null)
				return null;
		
	    	// The whole selection is estimated in one call, and index 1 of the result is read as
	    	// the total size in bytes.
	    	final long[] allTypes = mapPackManager.getEstimatedTileCountAndSize(rectCorners, types, mins, maxs);
	    	// Kept on the task and copied to the fields in onPostExecute, on the UI thread.
	    	totalSize = allTypes[1];
			for(int i=0;i<types.size();i++){
	    		final char mapType = types.get(i);
	    		final int minZoom = mins.get(mapType);
	    		final int maxZoom = maxs.get(mapType);
	    		
	    		final TextView currentTypeSummary = (TextView) mapTypeSummaries.get(mapType).findViewById(R.id.mapTypeSummary);
	    		
	    		// The additional layer's row is hidden, and the return ends the loop there, so no
	    		// type after it in the list is estimated.
	    		if(mapType == additionalLayerChar) {
	    			activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentTypeSummary.setVisibility(View.GONE);
						}
					});
	    			return null;
	    		}
	    		// Each type is estimated again on its own to get that type's size for its summary
	    		// row.
	    		final long[] levels = mapPackManager.getEstimatedTileCountAndSize(rectCorners, 
	    				new char[] {mapType}, 
	    				new int[] {minZoom}, 
	    				new int[] {maxZoom});
	    		final long currentSize = levels[1];
	    		if(map_type.getId() == mapType) {
	    			activeSize = currentSize;
	    		}
	    		if(activity != null){
	   				activity.runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					// The fragment may be gone by the time this runs, so the text is
		    					// set only while it is visible.
		    					if(isVisible())
		    						currentTypeSummary.setText(
		    								getString(R.string.zoom_levels)+ ": " + minZoom + " to " + maxZoom + "\n" +
		    										getString(R.string.size)+ ": " + Formatter.formatShortFileSize(activity, currentSize));
		    				}
		    			});
	    		}
			}
			return null;
		}		
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null total means the background step skipped its work, so the last values are
			// kept.
			if(totalSize != null)
				allTypesSize = totalSize;
			if(activeSize != null)
				currentTypeSize = activeSize;
			if(isVisible()) {
				// The multiplication happens before the division: 3,000,000,000 free bytes gives a
				// 2,700,000,000-byte threshold, at or above which both sizes turn red.
				if(allTypesSize >= getTotalFreeMemory()*9/10) {
					crrntSizeVal.setTextColor(Color.RED);
					totalSizeVal.setTextColor(Color.RED);					
				}
				else {
					crrntSizeVal.setTextColor(getResources().getColor(R.color.DefaultTextColor));
					totalSizeVal.setTextColor(getResources().getColor(R.color.DefaultTextColor));
				}		
				crrntSizeVal.setText(Formatter.formatShortFileSize(activity, currentTypeSize));
				totalSizeVal.setText(Formatter.formatShortFileSize(activity,  allTypesSize));
			}
		}
	}
	
	/**
	 * Re-estimates when a finger lifts from the min or max slider. It returns false so the slider
	 * still handles the touch.
	 */
	private class Updater implements View.OnTouchListener	{
    	
		@Override
		public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
			if (paramView == seekBarMin) {
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
					new UpdateEstimatesTask().execute();
			} 
			else if (paramView == seekBarMax) {
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
					new UpdateEstimatesTask().execute();
			}
			return false;
		}
    };
    
    public void zoomLevelChanged(int newZoomLevel){
    	seekBarCurrent.setProgress(newZoomLevel);
    }
    
    /**
     * A null area is ignored and keeps the previous corners; a new area triggers a fresh estimate.
     */
    public void clipRectUpdated(GeoPoint []fourCorners) {
    	if(fourCorners != null) {
    		rectCorners = fourCorners;
    		new UpdateEstimatesTask().execute();
    	}
    }
}
