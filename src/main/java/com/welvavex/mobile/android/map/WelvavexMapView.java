package com.welvavex.mobile.android.map;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.BuddyFinderHelper;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.geonames.GeoNameResult;
import com.welvavex.mobile.android.geonames.GeoNamesManager;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.android.map.overlays.MapOverlayCrosshair;
import com.welvavex.mobile.android.map.overlays.MapOverlayKML;
import com.welvavex.mobile.android.map.overlays.MapOverlayMyLocation;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayPlatData;
import com.welvavex.mobile.android.map.overlays.MapOverlayRoute;
import com.welvavex.mobile.android.map.overlays.MapOverlayRuler;
import com.welvavex.mobile.android.map.overlays.MapOverlayTeam;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MapOverlayWaypoint;
import com.welvavex.mobile.android.map.overlays.MapPopupTable;
import com.welvavex.mobile.android.map.overlays.MultiplePlatMarker;
import com.welvavex.mobile.android.map.overlays.PlatMarker;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.android.map.overlays.SingleChoiceListDialogFragment;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.util.platlib.NameValue;
import com.welvavex.util.platlib.NameValueMarkerAttributes;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.mappoint.TileSystem;

import org.geonames.Style;
import org.geonames.Toponym;
import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;
import org.osmdroid.ResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class WelvavexMapView extends MapView implements
	AndroidCompassHelper.CompassListener {

	
    /**
     * Interface for monitoring notifications about when a trip is updated
     *
     */
    public interface TripUpdatedListener {
    	
    	/**
    	 * Gets the trip ID's that this TripUpdatedListener is interested in receiving notifications of
    	 * for updates.  A value of null will indicate that all updates for any trip should be sent
    	 * @return
    	 */
    	public int[] getTripIdsOfInterest();
    	
        /**
         * Invoked when a trip is updated
         * @param tripId ID of the changed trip
         * @param deleted true if the trip was deleted, false otherwise
         * @param updateTime time of the update
         */
        void onTripUpdated(int tripId, boolean deleted, long updateTime);
    }

    public interface ZoomLevelChangedListener{
    	public void zoomChangedTo(int zoomLevel);
    }

    
    private boolean followMeOn;
    
    /**
     * Additional tile overlay layer that can be added
     */
    private WelvavexMapType additionalLayerType;
    private TilesOverlay overlayAdditionalLayer;

    private final int ZOOM_LEVEL_DEFAULT = 14;
    private final int MULTIPLE_MARKER_MAX = 10;
    
    protected SimpleRegisterReceiver registerReceiver;
    protected WelvavexMapTileProvider secondaryTileProvider;
    protected WelvavexMapType currentMapType;
    private final Object lock = new Object();

    /**
     * The current activity that this WelvavexMapView is on
     */
    protected Activity mActivity;
    
    /**
     * Application level preferences
     */
    protected SharedPreferences mPrefs;
    private ResourceProxyImpl mResourceProxy;
    
    protected ScaleBarOverlay scaleBarOverlay;

    /**
     * Overlay for showing Trip data 
     */
    protected MapOverlayTrip overlayActiveTrip;
    
    protected MapOverlayPlatData platDataOverlay;

    /**
     * Overlay for showing POI data for Trip data 
     */
    protected MapOverlayPOI overlayPoiActiveTrip;
    
    /**
     * Overlay for showing Trip data 
     */
    protected MapOverlayTrip overlayGuideTrip;
    
    /**
     * Overlay for showing POI data for Trip data 
     */
    protected MapOverlayPOI overlayPoiGuideTrip;
    
    /**
     * Overlay for showing Trip data 
     */
    protected MapOverlayTrip overlayMapCacheLoadedTrip;
    
    /**
     * Overlay for showing POI data for Trip data 
     */
    protected MapOverlayPOI overlayMapCacheLoadedPOI;
    
    protected MapOverlayTeam overlayTeam;
    
    protected MapOverlayTeam overlaySocialTracking;
    
	private MyWelvavexLocationProvider locationProvider;
	private AndroidLocationManager locationManager;

    /** Tile request handler */
    private SimpleInvalidationHandler tileRequestHandler;
    
    /**
     * Overlay for showing My Location data
     */
    protected MapOverlayMyLocation overlayLocation;
    protected ImageButton followMeButton;
    
    /**
     * Overlay for showing the ruler data
     */
    protected MapOverlayRuler overlayRuler;

    /**
     * Overlay for showing the KML data
     */
    protected MapOverlayKML overlayKML;
    protected ToggleButton kmlFillButton;


    /**
     * Overlay for showing the clip area
     */
    protected MapOverlayClipRect overlayClipRect;
    
    /**
     * Overlay for showing the waypoints
     */
    protected MapOverlayWaypoint overlayWaypoint;
    
    /**
     * Overlay for showing routes
     */
    protected MapOverlayRoute overlayRoute;
    
    /**
     * Overlay for drawing crosshairs on the center of map
     */
    protected MapOverlayCrosshair crosshairOverlay;

    
    /**
     * Button for toggling the ruler
     */
    protected ImageButton rulerButton;
    private boolean showRuler;
    private Drawable rulerMarker;
    protected Context context;
    private final ArrayList<Runnable> postAnimationActionsQueue = new ArrayList<Runnable>();

    /**
     * Application instance
     */
    protected OutdoorsApplication mOutdoorsApplication;

    /**
     * Zoom extents button 
     */
    protected ImageButton zoomExtentsButton;
    
    /**
     * Key image and toggle button for the additional overlay layer
     */
    private ImageView overlayKey;
    protected ToggleButton overlayButton;
    
    /**
     * Object for creating and managing access to the GeoNames database
     */
    private GeoNamesManager geoNamesManager;
    
    /**
     * Cursor to hold the database result set returned from the GeoNames database
     */
    private Cursor geoNameCursor;
    
    /**
     * Adapter to connect the database result set to the ListView
     */
    private SimpleCursorAdapter geoNameAdapter;
    
    /**
     * List that will display the GeoNames search results 
     */
    private ListView searchResultsListView;

	/**
	 * Handler for running UI operations following an action that needs to update the
	 * UI after the action completes
	 */
	private Handler handler;

    /**
     * Search menu
     */
    private View mSearchMenu;
    private ToggleButton mSearchButton;
    private LinearLayout loadingBox;
    private Button buttonSearch;
    
    private PopupMapInfo popupInfo;

	/**
	 * The buddy finder code for the associated team channel's social tracking
	 */
	private String buddyFinderCode;
    
	/**
	 * Creates a new WelvavexMapView
	 * @param context Activity context
	 * @param attrs Attributes
	 */
    public WelvavexMapView(final Context context, AttributeSet attrs) {
        this(context, attrs, createTileProvider(context, attrs));
    }

	/**
	 * Creates a new WelvavexMapView that draws the tiles of the given provider
	 */
    protected WelvavexMapView(final Context context, AttributeSet attrs, MapTileProviderBase tileProvider) {
        super(context, 256, new ResourceProxyImpl(context), tileProvider, null, attrs);
        if(registerReceiver == null)
			this.registerReceiver = new SimpleRegisterReceiver(context);
        // osmdroid has one map listener: this view's own tells the zoom level listener and passes
        // the events on to the listener set by others (setMapListener)
        super.setMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				return mapListener != null && mapListener.onScroll(event);
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				if(zoomlevelChangedListener != null)
					zoomlevelChangedListener.zoomChangedTo(event.getZoomLevel());
				return mapListener != null && mapListener.onZoom(event);
			}
		});
        // A long press that no other overlay takes reaches this bottom overlay, and so longPress
        getOverlays().add(new Overlay(context) {
			@Override
			protected void draw(android.graphics.Canvas c, MapView osmv, boolean shadow) {
			}

			@Override
			public boolean onLongPress(MotionEvent e, MapView mapView) {
				longPress(e);
				return false;
			}
		});
        this.context = context;
        this.popupInfo = null;
        mActivity = (OutdoorsBaseActivity)context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mResourceProxy = new ResourceProxyImpl(context);
        mOutdoorsApplication = ((OutdoorsBaseActivity)context).getOutdoorsApplication();
        
        showRuler = false;
        
        if(Build.VERSION.SDK_INT > 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        geoNamesManager = new GeoNamesManager(context);
        
        setZoomLevel(14);
        setMaxZoomLevel(20);
        setMinZoomLevel(0);

        this.tileRequestHandler = new SimpleInvalidationHandler(this);
        locationProvider = new MyWelvavexLocationProvider();
        locationManager = (AndroidLocationManager) LocationManager.getActiveLocationManager();
        
		AndroidCompassHelper compassHelper = AndroidCompassHelper.getInstance();
		compassHelper.start(context);
		if(!compassHelper.isAccelerometerAvailable() || !compassHelper.isMagnetometerAvailable())
			WelvavexBaseApplication.toast(R.string.accelerometer_or_magnetometer_not_available, Toast.LENGTH_SHORT);
		compassHelper.addCompassListener(this);

		onPOITappedListener = new MapOverlayPOI.OnPOITappedListener() {

            @Override
            public void onPOITapped(PointOfInterest poi, Trip parent, int screenX, int screenY,
            		OverlayItem item) {
    			if (mActivity instanceof TrackingBaseActivity) {
    				popupInfo = new PopupMapInfo(mActivity, poi.getName());
    				((TrackingBaseActivity)mActivity).setActivePoi(poi, parent, popupInfo);
    				((OutdoorsBaseActivity)mActivity).setPopupOverlayItems(poi, item);
    				// Now show popup when user taps.
    				
    				popupInfo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	mActivity.showDialog(Constants.Dialog.DIALOG_POI_MENU);
                    		mOutdoorsApplication.getTracker().send(new HitBuilders.EventBuilder().setLabel("POI Popup Dialog").build());
                        }
                    });
    				popupInfo.show(WelvavexMapView.this, screenX, screenY);
    			}
            }
            
        };
        
        onPlatMarkerTappedListener = new MapOverlayPlatData.OnMarkerTappedListener(){

			@Override
			public void onPOITapped(PlatMarker platMarker, int screenX,
					int screenY, OverlayItem item) {
				if(platMarker instanceof MultiplePlatMarker){
					// Large clusters open a list only when the map cannot zoom in further or is at
					// zoom 18 or deeper. Otherwise a toast asks the user to zoom in.
					if(platMarker.getNumberOfMarkers() > MULTIPLE_MARKER_MAX && getZoomLevel() < 18 && getZoomLevel() != getMaxZoomLevel()){
						String toastTxt = String.format(mActivity.getString(R.string.multiple_plat_markers_msg), platMarker.getNumberOfMarkers());
						((OutdoorsBaseActivity)mActivity).showToast(toastTxt);
					}else{
						MultiplePlatMarker multiplePlatMarker =(MultiplePlatMarker)platMarker;
						final PreGeneratedPointsFile pointsFile = multiplePlatMarker.getOwningPointsFile();
						int numberOfItems = platMarker.getNumberOfMarkers();
						final String[] titles = new String[numberOfItems];
						final long[] mRefNums = new long[numberOfItems];
						// The markers of a multiple marker form a chain. Each unpacked marker
						// gives nextMarkerRef, and the loop follows that chain exactly
						// getNumberOfMarkers() times.
						long tempRefNum = multiplePlatMarker.getFirstMarkerRef();
						for(int i = 0; i < numberOfItems; i++){
							NameValueMarkerAttributes values = pointsFile.unpackNameValueLayerMarker(tempRefNum);
					    	NameValue[] res = pointsFile.extractNameValueForMarkerRefNumber(tempRefNum);
					    	String title = null;
					    	if (res != null) {
					    		// Owner, Address
					    		String[] infos = new String [2];
					    		for (int nvi = 0; nvi < res.length; nvi++) {
					    			if(res[nvi] == null)continue;
					    		    if (res[nvi].name == null) continue;
					    		    if (res[nvi].value == null) continue;
					    		    String rname = res[nvi].name.trim();
					    		    String rvalue = res[nvi].value.trim();
					    		    if (rname.toLowerCase().contains("owner")) {
					    		    	infos[0] = rvalue;
					    		    } else if (rname.toLowerCase().contains("address")) {
					    		    	infos[1] = rvalue;
					    		    }
					    		}
					    		
					    		if(infos[0] != null){
					    			title = infos[0];
					    		}
					    		if(infos[1] != null){
					    			if(title != null){
					    				title = title + "\n" + infos[1];
					    			}else{
					    				title = infos[1];
					    			}
					    		}
					    	}
					    	
					    	// The fallback order is owner/address, then the marker's own title,
					    	// then "Marker N" with a 1-based N.
					    	if(title == null){
					    		if(values.title != null && values.title.length() != 0){
					    			title = values.title;
					    		}else{
					    			title = mActivity.getString(R.string.marker) + " " +(i+1);
					    		}
					    	}
					    	
					    	titles[i] = title;
					    	mRefNums[i] = tempRefNum;
					    	tempRefNum = values.nextMarkerRef;
						}
						
						
						SingleChoiceListDialogFragment f = SingleChoiceListDialogFragment.newInstance(titles, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(platDataOverlay != null){
									// The reference is looked up again by the chosen index.
									// mRefNums and titles are filled in the same order, so `which`
									// indexes both.
									NameValueMarkerAttributes values = pointsFile.unpackNameValueLayerMarker(mRefNums[which]);
									PlatMarker platMarker = new PlatMarker(values, platDataOverlay.getSingleMarkerDrawable());
									platMarker.setOwningPointsFile(pointsFile);
									platDataOverlay.setDrilledDownSingleMarker(platMarker);
									platDataOverlay.refresh();
								}
							}
							
						});
						
						f.show(((OutdoorsBaseActivity)mActivity).getSupportFragmentManager(), "dialog");
					}
				}else{
	                  showPlatMapPopupTable(platMarker, screenX, screenY);
				}
			}
        	
        };
        

    }
    
    /**
     * Set the zoom level changed listener
     * @param listener Listener to be called when the zoom level changes
     */
    public void setZoomLevelChangedListener(ZoomLevelChangedListener listener){
    	this.zoomlevelChangedListener = listener;
    }
    
    private ZoomLevelChangedListener zoomlevelChangedListener;

	protected MapOverlayPOI.OnPOITappedListener onPOITappedListener;

    protected MapOverlayPlatData.OnMarkerTappedListener onPlatMarkerTappedListener;
    
    protected static MapTileProviderBase createTileProvider(Context context,
    		AttributeSet attrs) {
		return ((OutdoorsBaseActivity)context).getOutdoorsApplication().getMapTileProvider(context);
    }
    
	private TilesOverlay addSecondaryTileOverlay(final Context context, final WelvavexMapType mapType, int alpha, int ordinal) {
		if(registerReceiver == null)
			this.registerReceiver = new SimpleRegisterReceiver(context);

		final WelvavexTilesOverlay secondaryTileOverlay;
		// Provider creation is guarded by the same lock that setMapSetToUse, updateMaxAllowedSpace
		// and removeSecondaryTileOverlay use, so those never see a half-built provider.
		synchronized(lock){
			secondaryTileProvider = new WelvavexMapTileProvider(context, new WelvavexMapTileSource(mapType, context), false);
			secondaryTileProvider.setTileRequestCompleteHandler(tileRequestHandler);

			secondaryTileOverlay = new WelvavexTilesOverlay(this.secondaryTileProvider, context);
			secondaryTileOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		}
		secondaryTileOverlay.setAlpha(alpha);
		// ordinal 0 places the layer below all other overlays, so it is drawn first.
		this.getOverlays().add(ordinal, secondaryTileOverlay);
		overlayAdditionalLayer = secondaryTileOverlay;
		additionalLayerType = mapType;
		return secondaryTileOverlay;
	}

    /**
     * Ensure that the canvas is drawn from the UI thread
     * some times this seems to get called from the background throwing an exception
     */
    public void invalidateSelf() {
    	// invalidate() may only be called on the main thread. Other threads must post instead.
    	if(Looper.getMainLooper().equals(Looper.myLooper())){
    		this.invalidate();
    	}else{
    		if(Build.VERSION.SDK_INT >= 19){
    			// On API 19 and later, posting is skipped while the view is detached from a
    			// window.
    			if(isAttachedToWindow()){
	    	    		try{
	    	    			postInvalidate();
	    	    		}catch(Exception e){
	    	    			e.printStackTrace();
	    	    		}
    			}
    		}else{
    			try{
    				postInvalidate();
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Set the Alpha level for the tiles on top of this MapView if present
     * @param progress
     */
    public void setAlphaOnSecondaryTileOverlay(int progress){
    	// Only applies when a secondary TilesOverlay exists
    	if (overlayAdditionalLayer != null) {
        	((WelvavexTilesOverlay)overlayAdditionalLayer).setAlpha(progress);
		
    	}
    }
    

	
	public TilesOverlay getSecondaryTileOverlay() {
		return overlayAdditionalLayer;
	}

	/**
	 * Inserts a secondary tile overlay to the bottom of the map view
	 * @param context
	 * @param mapType
	 * @param alpha
	 * @return
	 */
	public TilesOverlay insertSecondaryTileOverlayToBottom(
			final Context context, final WelvavexMapType mapType, int alpha) {
		return this.addSecondaryTileOverlay(context, mapType, alpha, 0);
	}
	
	/**
	 * Remove the secondary tile overlay
	 * @param tileOverlay
	 */
	public void removeSecondaryTileOverlay(TilesOverlay tileOverlay) {
		
		getOverlays().remove(tileOverlay);
		tileOverlay.onDetach(this);
		synchronized(lock){
			secondaryTileProvider = null;
		}
	}
    
	public WelvavexMapType getCurrentMapType() {
		return currentMapType;
	}

	/**
	 * Sets the map type according to the map type's position in the list of 
	 * map types of the application
	 * @param mapTypeIndex 
	 * @see OutdoorsApplication#getAvailableMapTypes()
	 */
	public void setMapType(int mapTypeIndex) {
		try {
			// An index that is out of range, for example from a stale preference, falls back to
			// the default map type. That default index is also written back so the next restore
			// finds a valid value.
			setMapType(mOutdoorsApplication.getAvailableMapTypes().get(mapTypeIndex));
		} catch (IndexOutOfBoundsException e) {
			int defaultMapTypeIndex = mOutdoorsApplication.getDefaultMapTypeIndex();
			mPrefs.edit().putInt(getResources().getString(R.string.pref_map_type), defaultMapTypeIndex).apply();
			setMapType(mOutdoorsApplication.getAvailableMapTypes().get(defaultMapTypeIndex));
		}
	}
	
    public void setMapType(WelvavexMapType mapType)
    {
		currentMapType = mapType;
    	setTileSource(new WelvavexMapTileSource(mapType, context));
    	
    	// The zoom range is widened to cover the secondary provider's range too. The fallbacks 0
    	// and 20 leave the main map type's limits in force when there is no secondary provider.
    	setMaxZoomLevel(Math.max(mapType.getMaxZoom(), this.secondaryTileProvider != null ? this.secondaryTileProvider.getMaximumZoomLevel(): 0));
    	setMinZoomLevel(Math.min(mapType.getMinZoom(), this.secondaryTileProvider != null ? this.secondaryTileProvider.getMinimumZoomLevel(): 20));
    	
    	((WelvavexMapTileProvider)getTileProvider()).clearTileQueue();
    }

    
	/**
	 * Save the current map state to the preferences
	 * @param scrollXPref
	 * @param scrollYPref
	 * @param zoomPref
	 */
    public void saveMapViewState(String scrollXPref, String scrollYPref, String zoomPref){
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(scrollXPref, this.getScrollX());
		editor.putInt(scrollYPref, this.getScrollY());
		editor.putInt(zoomPref, this.getZoomLevel());
		editor.apply();
    }
    
    /**
     * Restores the saved map type without moving scroll/zoom
     */
    public void restoreMapViewState(){
 		// -1 marks "never saved". The resolved index is written back, so from then on the
 		// preference always holds an explicit value.
 		int prefMapTypeIndex = mPrefs.getInt(getResources().getString(R.string.pref_map_type), -1);
		if (prefMapTypeIndex == -1){
			prefMapTypeIndex = mOutdoorsApplication.getDefaultMapTypeIndex();
		}
		mPrefs.edit().putInt(getResources().getString(R.string.pref_map_type), prefMapTypeIndex).apply();
		this.setMapType(prefMapTypeIndex); 	
    }
    
    
    /**
     * Restores last saved map view state; scroll position and zoom value, or centers on
     * my location on the first launch
     * @param scrollXPref
     * @param scrollYPref
     * @param zoomPref
     * @param firstLaunchPref 
     */
    public void restoreMapViewState(String scrollXPref, String scrollYPref, String zoomPref, String firstLaunchPref){
    	
		restoreMapViewState();
    	
        //Center on my location if this is first application launch
        boolean firstLaunch = mPrefs.getBoolean(firstLaunchPref, true);
        
        if (firstLaunch){
        	// centerOnNextLocation defers centring until the first fix. It returns false when
        	// there is no location overlay, and then the map is centred immediately on the best
        	// known position instead.
        	if (!centerOnNextLocation())
        		zoomToMyLocation();
        	// This is cleared after the first launch so later launches restore the saved scroll
        	// and zoom.
        	mPrefs.edit().putBoolean(firstLaunchPref, false).apply();
        } else {
			// The restored zoom may be clamped by the current map type's min and max zoom, so the
			// actual zoom can differ from the saved one. The two branches below handle each
			// direction.
			int zoomLevel = mPrefs.getInt(zoomPref, ZOOM_LEVEL_DEFAULT);
	    	this.getController().setZoom(zoomLevel);
	    	
	    	// Set scroll position to where the user last was
			if (this.getZoomLevel() > zoomLevel){
				
				// The saved scroll position belongs to the saved zoom level, so convert it
				// through the center coordinate to the new zoom level
				int worldSize_current_2 = TileSystem.MapSize(zoomLevel) / 2;
				int worldSize_new_2 = TileSystem.MapSize(this.getZoomLevel()) / 2;
				
				// The saved scroll is relative to the world centre, so adding half the world size
				// at the saved zoom gives absolute pixels. For example, at zoom 2 the world is
				// 1024 px wide, so 512 is added, and the result is converted through
				// latitude/longitude to the new zoom.
				IGeoPoint centerGeoPoint = TileSystem.PixelXYToLatLong(mPrefs.getInt(scrollXPref, 0) + worldSize_current_2, mPrefs.getInt(scrollYPref, 0) + worldSize_current_2, zoomLevel, null);
				Point centerPoint = TileSystem.LatLongToPixelXY(centerGeoPoint.getLatitudeE6() / 1E6,
                        centerGeoPoint.getLongitudeE6() / 1E6, this.getZoomLevel(), null);
				this.scrollTo(centerPoint.x - worldSize_new_2, centerPoint.y - worldSize_new_2);
				
			} else if (this.getZoomLevel() <= zoomLevel){
				// Setting the zoom down should keep the center the same, but just scroll to a new value that should be in range.
				this.scrollTo(mPrefs.getInt(scrollXPref, 0) >> zoomLevel - this.getZoomLevel() , mPrefs.getInt(scrollYPref, 0) >> zoomLevel - this.getZoomLevel() );
				
			}	

        }
    }

    
    /**
     * Sets the map pack to use in the WelvavexMapTileProvider 
     * 
     * @param packId
     */
    public void setMapSetToUse(long packId) {
    	if (getTileProvider() instanceof WelvavexMapTileProvider) {
    		((WelvavexMapTileProvider)getTileProvider()).setMapSetToUse(packId);
        }
    	synchronized(lock){
	    	if (this.secondaryTileProvider != null) {
	    		this.secondaryTileProvider.setMapSetToUse(packId);
	        }
    	}
    }
    
    /**
     * Add the given overlay if it is not currently added to the overlays list of the MapView.
     * @param io
     */
    public void addItemizedIconOverlay(ItemizedIconOverlay<OverlayItem> io) {
		if (io != null && !(getOverlays().contains(io))) {
			getOverlays().add(io);
			postInvalidate();
		}
	}

	public void removeItemizedIconOverlay(ItemizedIconOverlay<OverlayItem> io) {
		if (io != null) {
			io.removeAllItems();
			// Also remove the overlay from the MapView's overlay list if it is still present.
			if (getOverlays().contains(io)) {
				getOverlays().remove(io);
				postInvalidate();
			}
		}
	}
	
    /**
     * Long clicks are not handled by the view; always reports the click as consumed.
     * @see org.osmdroid.views.MapView#performLongClick()
     */
	@Override
	public boolean performLongClick() {
		return true;
	}
	
	/**
	 * Call the updateMaxAllowedSpace method for the secondary and main tile providers
	 */
	public void updateMaxAllowedSpace(){
		
		synchronized(lock){
			if (this.secondaryTileProvider != null) {
				this.secondaryTileProvider.updateMaxAllowedSpace();
			}
		}
		
		if (getTileProvider() instanceof WelvavexMapTileProvider) {
			((WelvavexMapTileProvider)getTileProvider()).updateMaxAllowedSpace();
		}
	}
	
	/**
	 * Refreshes overlays that might be effected by a waypoint action
	 */
	public void updatedWaypoint() {
		if (overlayWaypoint != null) {
			overlayWaypoint.setCurrentWaypoint(((TrackingBaseActivity)mActivity).getCurrentWaypoint());
		}
		postInvalidate();
	}	

	public void updatedTeamTracking() {
		if(overlayTeam != null){
			overlayTeam.updateTeamMarkers();
			postInvalidate();
		}
	}
	
	public void enableFollowMe() {
		if(overlayLocation!= null)
			overlayLocation.enableFollowLocation();
	}
	
	public void disableFollowMe() {
		if(overlayLocation!= null)
			overlayLocation.disableFollowLocation();
	}

	// The zoom level listener is told by the map listener (onZoom) of every zoom change
	protected boolean zoomIn() {
		return getController().zoomIn();
	}

	protected boolean zoomOut() {
		return getController().zoomOut();
	}

	protected int setZoomLevel(int aZoomLevel) {
		return getController().setZoom(aZoomLevel);
	}

	@Override
	public void setMapListener(MapListener ml) {
		mapListener = ml;
	}

	private MapListener mapListener;

	@Override
	protected void onAnimationEnd() {
		// The stretched tiles of the last zoom go before the zoom that ends here stretches anew
		clearStretchedTilesFromCache();
		super.onAnimationEnd();
		
		// Actions queued while an animation ran are replayed once it ends. Each is posted to the
		// UI thread, and the queue is emptied under the same lock that the producers hold while
		// adding.
		synchronized(postAnimationActionsQueue){
			for (Runnable action : postAnimationActionsQueue) {
				mActivity.runOnUiThread(action);
			}
			postAnimationActionsQueue.clear();
		}
		
		
	}

	protected void clearStretchedTilesFromCache() {
		((WelvavexMapTileProvider)getTileProvider()).clearStretchedTilesFromCache();
		if (this.secondaryTileProvider != null) {
			this.secondaryTileProvider.clearStretchedTilesFromCache();
		}
	}

	public void zoomToTripExtent(){
		zoomToTripExtent(null, false);
	}
	
	/**
	 * Zooms to the extents of the given trip
	 * @param trip The Trip object which has the extents in it
	 */
	public void zoomToTripExtent(final Trip trip){
		zoomToTripExtent(trip, false);
	}
	
	/**
	 * Zooms to the extents of the given trip, or of the active and guide trips if none is given
	 * @param trip The Trip object which has the extents in it
	 */
	public void zoomToTripExtent(final Trip trip, final boolean adjustClipRect){
		GeoRegion extents = null;
		
		if (trip == null) {
			// Use the already active trip to establish the extent.
			if (mOutdoorsApplication.tripActive()) {
				Trip currTrip = mOutdoorsApplication.getRecordingTrip();
				int readHolds = currTrip.readLock();
				try {
					extents = currTrip.getExtents();
				} finally {
					currTrip.readUnlock(readHolds); 
				}
			}
			//Calculate if a guide track is active
			if (mOutdoorsApplication.guideTripActive()){
				if (extents !=null){
					extents.expand(mOutdoorsApplication.guideTrip().getExtents());
				}
				else {
					extents	= mOutdoorsApplication.guideTrip().getExtents();
				}
			}
		} else {
			int readHolds = trip.readLock();
			try {
				extents = trip.getExtents();
			} finally {
				trip.readUnlock(readHolds); 
			}
		}
		
		if (extents != null) {
			final BoundingBoxE6 bounds = new BoundingBoxE6(extents.getNorthBoundary(), 
					extents.getEastBoundary(), extents.getSouthBoundary(), extents.getWestBoundary());
			final GeoRegion finalExtents = extents;
			Runnable action = new Runnable(){
				public void run(){
				//Double check that we actually got a valid trip extent
				
					if(bounds != null && finalExtents.isAPoint()){
						//If the box is a point, just set the center and zoom to the maximum allowed zoom level
						getController().setCenter(bounds.getCenter());
						getController().setZoom(getMaxZoomLevel());
					}else if (bounds != null && (bounds.getLatitudeSpanE6() <= 10 || bounds.getLongitudeSpanE6() <=10)){
						getController().setZoom(ZOOM_LEVEL_DEFAULT);
						getController().setCenter(bounds.getCenter());
					}else if(bounds != null){
						getController().setCenter(bounds.getCenter());
						getController().zoomToSpan(bounds);
					}
					
					if (adjustClipRect && overlayClipRect != null) {
						overlayClipRect.setBoundingBox(bounds);
					}
				}
			};
			// Changing the centre or zoom during an animation would be overridden by it, so the
			// move is deferred to onAnimationEnd.
			// A map not laid out yet has no size to fit the extent to: the move waits for a layout that gives it one.
			if(getWidth() == 0 || getHeight() == 0){
				addOnLayoutChangeListener(new OnLayoutChangeListener(){
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
						if(right > left && bottom > top){
							removeOnLayoutChangeListener(this);
							post(action);
						}
					}
				});
			}else if(!isAnimating()){
				mActivity.runOnUiThread(action);
			}else{
				synchronized(postAnimationActionsQueue){
					postAnimationActionsQueue.add(action);
				}
			}
		} else {
			// With neither an explicit trip nor an active or guide trip, the map falls back to the
			// user's position.
			zoomToMyLocation();
		}
		if(overlayLocation != null)
			overlayLocation.disableFollowLocation();
	}

	/**
	 * Zooms to the given extents
	 * @param extents GeoRegion to zoom to.
	 */
	public void zoomToExtents(final GeoRegion extents){
		Runnable action = new Runnable(){
			public void run(){
				if(extents != null){
					final BoundingBoxE6 bounds = new BoundingBoxE6(extents.getNorthBoundary(), 
							extents.getEastBoundary(), extents.getSouthBoundary(), extents.getWestBoundary());
					
					getController().setCenter(bounds.getCenter());
					
					if(extents.isAPoint()){
						getController().setZoom(getMaxZoomLevel());
					}else{
						getController().zoomToSpan(bounds);
					}
					if(overlayLocation != null)
						overlayLocation.disableFollowLocation();
				}
			}
		};
		if(!isAnimating()){
			mActivity.runOnUiThread(action);
		}else{
			synchronized(postAnimationActionsQueue){
				postAnimationActionsQueue.add(action);
			}
		}
	}
	
	/**
	 * Centers the map on a point of interest
	 * @param poi Point of interest object to zoom to.
	 */
	public void zoomToPoi(PointOfInterest poi){
		this.getController().setCenter(new GeoPoint(poi.getLatitude(), poi.getLongitude()));
		if(overlayLocation != null)
			overlayLocation.disableFollowLocation();
	}
	
	public void zoomToGpsPosition(GpsPosition gpsPosition) {
		this.getController().setCenter(new GeoPoint(gpsPosition.getGpsFixData().getLatitude(), gpsPosition.getGpsFixData().getLongitude()));
	}
	
	/**
	 * Zoom to the users location on the map
	 * @param zoomLevel Zoom level to display at
	 */
	public void zoomToMyLocation(int zoomLevel) {
		GpsFixData gpsFixData = this.locationManager.getFastFixPosition();
		// Zero latitude or longitude is treated as "no fix". The fast fix is tried first and the
		// last known position second. If neither is usable, the map is not moved.
		if (gpsFixData != null && gpsFixData.getLatitude() != 0 && gpsFixData.getLongitude() != 0) {
			this.getController().setZoom(zoomLevel);
			this.getController().setCenter(new GeoPoint(gpsFixData.getLatitude(), gpsFixData.getLongitude()));
		} else {
			gpsFixData = this.locationManager.getLastKnownPosition();
			if (gpsFixData != null && gpsFixData.getLatitude() != 0 && gpsFixData.getLongitude() != 0) {
				this.getController().setZoom(zoomLevel);
				this.getController().setCenter(new GeoPoint(gpsFixData.getLatitude(), gpsFixData.getLongitude()));
			}
		}
	}
	
	/**
	 * Zoom to the users location on the map
	 */
	public void zoomToMyLocation() {
		GpsFixData gpsFixData = this.locationManager.getFastFixPosition();
		if (gpsFixData != null && gpsFixData.getLatitude() != 0 && gpsFixData.getLongitude() != 0) {
			this.getController().setCenter(new GeoPoint(gpsFixData.getLatitude(), gpsFixData.getLongitude()));
		} else {
			gpsFixData = this.locationManager.getLastKnownPosition();
			if (gpsFixData != null && gpsFixData.getLatitude() != 0 && gpsFixData.getLongitude() != 0) {
				this.getController().setCenter(new GeoPoint(gpsFixData.getLatitude(), gpsFixData.getLongitude()));
			}else{
				// With no usable position at all, the map shows a zoom 4 view centred on 38 N, 97
				// W.
				this.getController().setZoom(4);
				this.getController().setCenter(new GeoPoint(38.0, -97.0));
			}
		}
	}
	
	/**
	 * Zooms the map view to the users location on the next GPS fix
	 * @return the result of runOnFirstFix, or false if there is no location overlay
	 */
	public boolean centerOnNextLocation(){
		// Returns false when the location overlay does not exist yet, so callers can fall back to
		// an immediate centre.
		return overlayLocation != null ? overlayLocation.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
				    @Override
					public void run() {
				    	zoomToMyLocation();
				    }
				});
			}
		}) : false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// D-pad arrows scroll by 200 px and report the key as handled. All other keys go to
		// MapView.
		boolean retVal = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN: {
		    scrollBy(0, 200);
		    break;
		}
		
		case KeyEvent.KEYCODE_DPAD_UP: {
		    scrollBy(0, -200);
		    break;
		}
		
		case KeyEvent.KEYCODE_DPAD_LEFT: {
		    scrollBy(-200, 0);
		    break;
		}
		
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
		    scrollBy(200, 0);
		    break;
		}
		
		default: {
		    retVal = super.onKeyDown(keyCode, event);
		}
		}
		return retVal;
	}

	public void onPause(){
		Log.d("WelvavexMapView", "onPause...");
		if(overlayLocation != null)
			overlayLocation.disableMyLocation();
	}
	
	public void onResume(){
		Log.d("WelvavexMapView", "onResume...");
		if(overlayLocation != null)
			overlayLocation.enableMyLocation(locationProvider);
		if(overlayTeam != null)
			overlayTeam.updateTeamMarkers();
	}
	
    @Override
	public void onDetach() {
		Log.d("WelvavexMapView", "onDetach...");

		// Points files, the compass listener, the search cursor and the GeoNames database are all
		// released here. Stored search results are deleted before the database is closed.
		DigitalMapBundlesManager.getInstance().closePointsFiles();
		
		AndroidCompassHelper compassHelper = AndroidCompassHelper.getInstance();
		compassHelper.removeCompassListener(this);
		
		// Close the cursor and clear the stored search results
		if(geoNameCursor != null)
			geoNameCursor.close();
		geoNamesManager.deleteAllGeoNames();
		// Release the database
		geoNamesManager.close();

    	super.onDetach();
	}
   
	/**
	 * Toggles the ruler to be shown on the screen or not
	 */
	public void toggleRuler(){
		if(showRuler){
			if (overlayRuler != null) {
				this.getOverlays().remove(overlayRuler);
				overlayRuler.onDetach(this);
				overlayRuler = null;
				showRuler = false;
			}
			postInvalidate();
		}else{
		//Place the ruler markers a quarter in from the top left and bottom right respectively

			PointF point = new PointF((float)this.getWidth() / 4, (float)this.getHeight() / 4);
			// The ruler ends are placed at one quarter and three quarters of the view's width and
			// height. For example, on a 400×800 view they sit at (100,200) and (300,600).
			PointF point2 = new PointF((float)this.getWidth() / 4 * 3, (float)this.getHeight() / 4 * 3);
			
			Projection proj = this.getProjection();
			
			GeoPoint position = (GeoPoint) proj.fromPixels(point.x, point.y);
			GeoPoint position2 = (GeoPoint) proj.fromPixels(point2.x, point2.y);
			
			overlayRuler = new MapOverlayRuler(context, this.rulerMarker());
			overlayRuler.startMarker(this.rulerMarker(), position);
			overlayRuler.endMarker(this.rulerMarker(), position2);
			
			showRuler = true;
			this.getOverlays().add(overlayRuler);
			postInvalidate();
			
		}
	}
	
	public void updateRulerUnits(){
		if(overlayRuler != null){
				overlayRuler.updateSystemUnits();
		}
		if(scaleBarOverlay != null){
			if(ConfigurationManager.unitSystem.get().equals("english"))
				scaleBarOverlay.setImperial();
			else
				scaleBarOverlay.setMetric();
		}
	}
	
	/**
	 * Returns true if the ruler is currently shown on the map, returns false otherwise.
	 * @return true if the ruler is currently shown on the map, returns false otherwise.
	 */
	public boolean isRulerShown(){
		return showRuler;
	}

	private Drawable rulerMarker() {
		if (rulerMarker == null) {
			rulerMarker = getResources().getDrawable(R.drawable.marker_ruler);
		}
		return rulerMarker;
	}
	
	/**
	 * Setup method for adding ruler button to map
	 */
	public void setupRuler() {
		rulerButton = ((ImageButton)mActivity.findViewById(R.id.ruler_button));
	    if (rulerButton != null) {
			rulerButton.setOnClickListener(new View.OnClickListener() {
		        @Override
			public void onClick(View view) {
		        	toggleRuler();
		        }
	    	});
	    }		
	}
	
	/**
	 * Method for adding FollowMe functionality
	 */
	public void setupFollowMe() {
		followMeButton = ((ImageButton) mActivity.findViewById(R.id.followme_button));
		if (followMeButton != null) {
			followMeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (overlayLocation != null) {
						followMeOn = !followMeOn;
						if (followMeOn) {
							overlayLocation.enableFollowLocation();
							followMeButton.setBackgroundResource(R.drawable.button_followme_on);
						} else {
							overlayLocation.disableFollowLocation();
							followMeButton.setBackgroundResource(R.drawable.button_followme_off);
						}
						int messageId = followMeOn?R.string.follow_me_on:R.string.follow_me_off;
						Toast.makeText(context, context.getString(messageId), 
									Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
     * Setup method for adding overlay button to map
     */
    public void setupOverlayButton() {
    	setupOverlayButton(true);
    }

	/**
     * Setup method for adding overlay button to map
     */
    public void setupOverlayButton(boolean enableTap) {
    	try {
		    overlayKey = (ImageView)mActivity.findViewById(R.id.overlay_key);
		    overlayButton = (ToggleButton)mActivity.findViewById(R.id.overlay_button);
		    if (overlayButton != null) {
		    	boolean showOverlay = true;
		    	// The toggle is hidden when there is no extra layer, for the ids 'e', 'l' and 'u',
		    	// and when the layer is also one of the selectable base map types.
		    	if (overlayAdditionalLayer == null || additionalLayerType.getId() == 'e' || additionalLayerType.getId() == 'l' || additionalLayerType.getId() == 'u'
		    			|| ((TrackingBaseActivity)mActivity).getOutdoorsApplication().getAvailableMapTypes().contains(additionalLayerType)) {
		    		showOverlay = false;
		    	}
		    	overlayButton.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
		    	overlayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            	// The button's own checked state is read here rather than isChecked; both
		            	// hold the same value inside this callback.
		            	if (!overlayButton.isChecked()){
		            		overlayKey.setVisibility(View.GONE);
		            	} else {
		 	        	    switch (additionalLayerType.getId()) {
			        	    case 'f':
			        	        overlayKey.setImageResource(R.drawable.key_temperature);
			        	        break;
			        	    case 'd':
			        	    case 'q':
			        	        overlayKey.setImageResource(R.drawable.key_doppler);
			        	        break;
		                    case 'p':
		                    case 'b':
		                        overlayKey.setImageResource(R.drawable.key_publiclands);
		                        break;
		                    case 'g':
		                        overlayKey.setImageResource(R.drawable.key_ocean_temperature);
		                        break;
		                    case 'w':
		                        overlayKey.setImageResource(R.drawable.key_wind);
		                        break;
		                    case 'z':
		                        overlayKey.setImageResource(R.drawable.key_forest);
		                        break;
		                    // Layer ids without a key image keep whatever image was shown before.
		                    default:
		                        break;
		    	        	}
		            		overlayKey.setVisibility(View.VISIBLE);
		            	}
		            }   
		    	});
		    	// The button is set to false first so that the set to true below always fires the
		    	// listener and shows the key.
		    	overlayButton.setChecked(false);
		    	if (enableTap && (overlayButton.getVisibility() == View.VISIBLE)) {
		    		overlayButton.setChecked(true);
		    	}
		    }
    	} catch (NoSuchFieldError e) {
    		// The overlay key views are not present in this build's resources
    	}
    }

    /**
     * Setup method for the KML fill toggle button
     */
    public void setupKmlFillButton() {
	    this.kmlFillButton = (ToggleButton)mActivity.findViewById(R.id.kml_fill_button);
	    if (this.kmlFillButton != null) {
	    	this.kmlFillButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	if(overlayKML != null) {
	            		overlayKML.setFill(isChecked);
	            		WelvavexMapView.this.invalidate();
	            	}
	            }   
	    	});
	    }
    }
    
    public void updateOverlayButton() {
		if(overlayButton != null)
			overlayButton.setVisibility(!((TrackingBaseActivity)mActivity).getOutdoorsApplication().getAvailableMapOverlays().contains(additionalLayerType) ? View.GONE : View.VISIBLE);
    }

    /**
     * Setup method for zoom extents button to zoom to extents of the current trip
     */
    public void setupZoomExtents() {
	    zoomExtentsButton = (ImageButton)mActivity.findViewById(R.id.zoomextents_button);
	    if (zoomExtentsButton != null) {
	    	zoomExtentsButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	//Default zoom extents to either the active track or the guide
	            	zoomToTripExtent();
	            }
	    	});
	    }
    }
        
	/**
	 * Setup method for adding My Location Overlay to map
	 */
	public void setupLocationOverlay() {
		if (overlayLocation == null) {
			// Create the overlay tracking the users location.
			this.overlayLocation = new MapOverlayMyLocation(context, locationProvider, this, mResourceProxy);
			overlayLocation.setOnFollowMeListener(new MapOverlayMyLocation.OnFollowMeListener() {
				@Override
				public void followMeStateChanged(boolean newState) {
					if(followMeButton != null){
						followMeButton.setBackgroundResource(newState ? R.drawable.button_followme_on : R.drawable.button_followme_off);
						followMeOn = newState;
						int messageId = followMeOn?R.string.follow_me_on:R.string.follow_me_off;
						Toast.makeText(context, context.getString(messageId), 
								Toast.LENGTH_SHORT).show();
					}
					postInvalidate();
				}
			});
			getOverlays().add(overlayLocation);
		} else {
			// Removing and re-adding moves the overlay to the end of the list, so it is drawn
			// above the others. The same pattern is used by the setup methods that follow.
			getOverlays().remove(overlayLocation);
			getOverlays().add(overlayLocation);
		}
	}
	
	/**
	 * Creates or hides the crosshair overlay.
	 * @param overlayOn
	 */
	public void setupCrosshairOverlay(boolean overlayOn) {
		List<Overlay> overlays = this.getOverlays();
		if (overlayOn) {
			if (crosshairOverlay == null) {
				crosshairOverlay = new MapOverlayCrosshair(context);
				overlays.add(crosshairOverlay);
			} else {
				overlays.remove(crosshairOverlay);
				overlays.add(crosshairOverlay);
			}
		} else if (crosshairOverlay != null) {
			overlays.remove(crosshairOverlay);
			crosshairOverlay.onDetach(this);
			crosshairOverlay = null;
		}
	}
	
	/**
     * Creates or hides the map overlay for the current active trip.
     * @param overlayOn
     */
	public void setupTripOverlay(boolean overlayOn, Trip trip, MapOverlayTrip.TrackTappedHandler trackTapHandler) {
		if (overlayOn) {
			// The active trip is inserted just below its POI overlay when that overlay is present,
			// so POIs stay on top. Otherwise it goes one below the last overlay. With an empty
			// list the index is -1 and the overlay is appended.
			if (overlayActiveTrip != null) {
				this.getOverlays().remove(overlayActiveTrip);
			}
			int positionNumber = this.getOverlays().size() - 1;
			if (overlayPoiActiveTrip != null && this.getOverlays().contains(overlayPoiActiveTrip) && this.getOverlays().indexOf(overlayPoiActiveTrip) != -1) {
				positionNumber = this.getOverlays().indexOf(overlayPoiActiveTrip);
			}
			ActivityRecorder recorder = mOutdoorsApplication.getActivityRecorder();
			
			if (overlayActiveTrip == null) {
				overlayActiveTrip = new MapOverlayTrip(this.context, trip, 
				        false, recorder, trackTapHandler);
				if (positionNumber == -1){
					this.getOverlays().add(overlayActiveTrip);
				} else {
					this.getOverlays().add(positionNumber, overlayActiveTrip);
				}
			} else {
				this.getOverlays().remove(overlayActiveTrip);
				overlayActiveTrip.setTrip(trip);
				overlayActiveTrip.setRecorder(recorder);
				if (positionNumber == -1){
					this.getOverlays().add(overlayActiveTrip);
				} else {
					this.getOverlays().add(positionNumber, overlayActiveTrip);
				}
			}
		} else if (overlayActiveTrip != null) {
			this.getOverlays().remove(overlayActiveTrip);
			overlayActiveTrip.onDetach(this);;
			overlayActiveTrip = null;
		}
	}
	
       /**
     * Creates or hides the POI map overlay for the current active trip.
     * @param overlayOn
     */
	public void setupPoiOverlay(boolean overlayOn, MapOverlayPOI.OnPOITappedListener listener, Trip trip) {
		setupPoiOverlay(new MapOverlayPOI(context, trip, false), overlayOn, listener, trip);
	}
	
    /**
     * Creates or hides the POI map overlay for the current active trip.
     * @param overlayOn
     */
	public void setupPoiOverlay(MapOverlayPOI customPoiOverlay, boolean overlayOn, MapOverlayPOI.OnPOITappedListener listener, Trip trip) {
		if (overlayOn) {
			if (overlayPoiActiveTrip == null) {
				overlayPoiActiveTrip = customPoiOverlay;
				overlayPoiActiveTrip.setMapView(this);
				// A null listener falls back to the view's own popup listener.
				overlayPoiActiveTrip.setOnPOITappedListener(listener == null ? this.onPOITappedListener : listener);
				this.getOverlays().add(overlayPoiActiveTrip);
			} else {
				this.getOverlays().remove(overlayPoiActiveTrip);
				overlayPoiActiveTrip.setTrip(trip);
				this.getOverlays().add(overlayPoiActiveTrip);
			}
		} else if (overlayPoiActiveTrip != null) {
			this.getOverlays().remove(overlayPoiActiveTrip);
			overlayPoiActiveTrip.onDetach(this);;
			overlayPoiActiveTrip = null;
		}
	}

	/**
	 * Creates or hides the waypoint map overlay for the current active trip.
	 * @param overlayOn
	 */
	public void setupWaypointOverlay(boolean overlayOn) {
		if (overlayOn) {
			if (overlayWaypoint == null) {
				overlayWaypoint = new MapOverlayWaypoint(this.context);
				overlayWaypoint.setCurrentWaypoint(((TrackingBaseActivity)mActivity).getCurrentWaypoint());
				this.getOverlays().add(overlayWaypoint);
			} else {
				this.getOverlays().remove(overlayWaypoint);
				overlayWaypoint.setCurrentWaypoint(((TrackingBaseActivity)mActivity).getCurrentWaypoint());
				this.getOverlays().add(overlayWaypoint);
			}
		} else if (overlayWaypoint != null) {
			this.getOverlays().remove(overlayWaypoint);
			overlayWaypoint.onDetach(this);;
			overlayWaypoint = null;
		}
	}

       /**
        * Creates or hides the map overlay for the current guide trip.
        * @param overlayOn
        */
	public void setupGuideTripOverlay(boolean overlayOn, Trip guideTrip, MapOverlayTrip.TrackTappedHandler trackTapHandler) {
		if (overlayOn) {
			if (overlayGuideTrip == null) {
				overlayGuideTrip = new MapOverlayTrip(this.context, guideTrip, 
						true, null, trackTapHandler);
				this.getOverlays().add(overlayGuideTrip);
			} else {
				this.getOverlays().remove(overlayGuideTrip);
				overlayGuideTrip.setTrip(guideTrip);
				this.getOverlays().add(overlayGuideTrip);
			}
		} else if (overlayGuideTrip != null) {
			this.getOverlays().remove(overlayGuideTrip);
			overlayGuideTrip.onDetach(this);;
			overlayGuideTrip = null;
		}
	}
	
    /**
     * Creates or hides the POI map overlay for the guide trip
     * @param overlayOn
     */
	public void setupGuidePoiOverlay(boolean overlayOn, MapOverlayPOI.OnPOITappedListener listener, Trip guideTrip) {
		setupGuidePoiOverlay(new MapOverlayPOI(context, guideTrip, false), overlayOn, listener, guideTrip);
	}

    /**
     * Creates or hides the POI map overlay for the guide trip.
     * A new guide POI overlay is always created; the given overlay is not used.
     * @param overlayOn
     */
	public void setupGuidePoiOverlay(MapOverlayPOI customPoiOverlay, boolean overlayOn, MapOverlayPOI.OnPOITappedListener listener, Trip guideTrip) {
		// A new guide POI overlay is always created from guideTrip; customPoiOverlay is never read
		// here.
		if (overlayOn) {
			if (overlayPoiGuideTrip == null) {
				overlayPoiGuideTrip = new MapOverlayPOI(this.context, guideTrip, true);
				overlayPoiGuideTrip.setMapView(this);
				overlayPoiGuideTrip.setOnPOITappedListener(listener == null ? this.onPOITappedListener : listener);
				this.getOverlays().add(overlayPoiGuideTrip);
			} else {
				this.getOverlays().remove(overlayPoiGuideTrip);
				overlayPoiGuideTrip.setTrip(guideTrip);
				this.getOverlays().add(overlayPoiGuideTrip);
			}
		} else if (overlayPoiGuideTrip != null) {
			this.getOverlays().remove(overlayPoiGuideTrip);
			overlayPoiGuideTrip.onDetach(this);
			overlayPoiGuideTrip = null;
		}
	}
	
	/**
     * Create a route overlay
     * @param overlayOn
     */
	public void setupRouteOverlay(boolean overlayOn, Trip route, MapOverlayRoute.RoutePointListener routePointListener) {
		if (overlayOn) {
			if (overlayRoute == null) {
				overlayRoute = new MapOverlayRoute(this.context, this.mResourceProxy, route, routePointListener, this);
				this.getOverlays().add(overlayRoute);
			} else {
				this.getOverlays().remove(overlayRoute);
				this.getOverlays().add(overlayRoute);
			}
		} else if (overlayRoute != null) {
			this.getOverlays().remove(overlayRoute);
			overlayRoute.onDetach(this);;
			overlayRoute = null;
		}
	}
    
	public void setupMapOverlayKML(boolean overlayOn, KmlPlace kmlPlace){
		if (overlayOn) {
			if(overlayKML == null)
				overlayKML = new MapOverlayKML(context, mResourceProxy);
			
			this.getOverlays().remove(overlayKML);
			overlayKML.setKML(kmlPlace);
			this.getOverlays().add(overlayKML);
			if(kmlFillButton != null){
				// The button's visibility is changed on the UI thread because this method may run
				// off it.
				mActivity.runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						kmlFillButton.setVisibility(View.VISIBLE);
					}
					
				});
			}
		} else {
			if(overlayKML != null){
				this.getOverlays().remove(overlayKML);
				overlayKML.onDetach(this);;
				overlayKML = null;
				if(kmlFillButton != null){
					mActivity.runOnUiThread(new Runnable(){
		
						@Override
						public void run() {
							kmlFillButton.setVisibility(View.GONE);
						}
						
					});
				}
			}	
		}
	}


	public void setupSocialTrackingOverlay() {
		String code = com.welvavex.mobile.android.BuddyFinderHelper.getInstance().getActiveCode();
		if (code != null){
			//Check if the code has changed, if so clear up the team overlays and listeners and start over
			if (!code.equals(buddyFinderCode)){
				buddyFinderCode = code;
				com.welvavex.mobile.android.BuddyFinderHelper.getInstance().stopLocationUpdate();
				
				if (overlaySocialTracking != null){
					this.getOverlays().remove(overlaySocialTracking);
					overlaySocialTracking.onDetach(this);
					overlaySocialTracking = null;
				}
			}
			if (overlaySocialTracking == null) {
				final Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler() {
                    @Override
                    public void onAuthenticated(AuthData authData) {
                        final String authId = authData.getUid();
                        Log.w("WelvavexMapView", "Authenticated successfully. authId: " + authId);
                        BuddyFinderHelper.getInstance().setFirebaseAuthId(authId);
                        com.welvavex.mobile.android.BuddyFinderHelper.getInstance().updateFilters();

                        // Create our Firebase listener
						ValueEventListener socialTrackingFBEventListener = new ValueEventListener() {
							public void onDataChange(DataSnapshot dataSnapshot) {
								Team team = new Team();
								Iterable<DataSnapshot> teamMembers = dataSnapshot.getChildren();
								
								for(DataSnapshot teamMember : teamMembers){
									String userId = teamMember.getKey();
								
									// Entries for the signed-in user, and entries missing alias,
									// latitude, longitude or updatedAt, are skipped.
									if(authId != null && authId.equals(userId)) continue; // skip self in the list
	
									if (teamMember.child("alias") == null || teamMember.child("alias").getValue() == null) continue;
									
									if (teamMember.child("latitude") == null || teamMember.child("latitude").getValue() == null) continue;
	
									if (teamMember.child("longitude") == null || teamMember.child("longitude").getValue() == null) continue;

									if (teamMember.child("updatedAt") == null || teamMember.child("updatedAt").getValue() == null) continue;

                                    long updateAt = (long) teamMember.child("updatedAt").getValue();
									long updateFilter = com.welvavex.mobile.android.BuddyFinderHelper.getInstance().getUpdateFilter();
									// A filter of -1 keeps every member. Otherwise members whose
									// last update is at least updateFilter ms old are dropped.
									if (updateFilter == -1) { // Retrieve all buddies
									}
									else if ((System.currentTimeMillis() - updateAt) >= updateFilter) continue;
									
									String screenName = (String)teamMember.child("alias").getValue();
									double lat = (double)teamMember.child("latitude").getValue();
									double lon = (double)teamMember.child("longitude").getValue();
										
									User user = new User();
									user.setName(screenName);
									user.setLastKnownLocation(lat, lon);
									user.setLastUpdateUTCTimestamp(updateAt);
									user.setSocialTracking(true);
									team.addMember(user);
								}
								if (overlaySocialTracking == null){
									overlaySocialTracking = new MapOverlayTeam(mActivity, WelvavexMapView.this, team);
									WelvavexMapView.this.getOverlays().add(overlaySocialTracking);
								} else {
									overlaySocialTracking.setTeam(team);
									overlaySocialTracking.updateTeamMarkers();
								}
							}

							public void onCancelled(FirebaseError firebaseError) {
								Log.w("WelvavexMapView", firebaseError.getMessage());
							}
						};
						BuddyFinderHelper.getInstance().setEventListener(socialTrackingFBEventListener);
						BuddyFinderHelper.getInstance().startLocationUpdate();
                    }

                    @Override
                    public void onAuthenticationError(FirebaseError firebaseError) {
                        Log.w("WelvavexMapView", "Error authenticating Firebase user: " + firebaseError.getDetails());
                    }
                };

				Firebase codeSpecificRef = BuddyFinderHelper.getInstance().getCodeSpecificFirebaseRef();
				if (codeSpecificRef != null) {
					// If already authenticated, just log in. Else authenticate
					if (codeSpecificRef.getAuth() != null && codeSpecificRef.getAuth().getExpires() >= System.currentTimeMillis() / 1000) {
						Log.w("WelvavexMapView", "Already authenticated. BuddyFinderAuthId: " + codeSpecificRef.getAuth().getUid());
						authResultHandler.onAuthenticated(codeSpecificRef.getAuth());
					} else {
						codeSpecificRef.authWithCustomToken(BuddyFinderHelper.getInstance().getToken(), authResultHandler);
					}
				}

			} else {
				this.getOverlays().remove(overlaySocialTracking);
				this.getOverlays().add(overlaySocialTracking);
			}
		} else { // there is no active channel
			if (overlaySocialTracking != null) {
				this.getOverlays().remove(overlaySocialTracking);
				overlaySocialTracking.onDetach(this);
				overlaySocialTracking = null;
			}
		}
	}
    
    public void setupTeamOverlay(boolean overlayOn, Team team){
    	if(overlayOn){
			if (overlayTeam == null) {
				overlayTeam = new MapOverlayTeam(mActivity, this, team);
				// Location polling starts only when a team is being tracked. It stops when the
				// team overlay is removed.
				if((TeamTrackingService.getCurrentlyTrackingTeam()) != null)
					TeamTrackingService.startGetLocations();
				this.getOverlays().add(overlayTeam);
			} else {
				this.getOverlays().remove(overlayTeam);
				if(TeamTrackingService.getCurrentlyTrackingTeam() != null)
					TeamTrackingService.startGetLocations();
				this.getOverlays().add(overlayTeam);
			}
    	}else{
    		if(overlayTeam != null){
    			this.getOverlays().remove(overlayTeam);
    			overlayTeam.onDetach(this);
    			overlayTeam = null;
    			TeamTrackingService.stopGetLocations();
    		}
    	}
    }

	/**
	 * Creates the ScaleBarOverlay or moves it to the top
	 */
	public void setupScaleBarOverlay() {
		if(scaleBarOverlay == null){
			//Create the scale bar overlay
			scaleBarOverlay = new ScaleBarOverlay(mActivity); 
			this.getOverlays().add(scaleBarOverlay);
			scaleBarOverlay.enableScaleBar();
			scaleBarOverlay.setScaleBarOffset(getResources().getDimension(R.dimen.scalebar_offset_x), getResources().getDimension(R.dimen.scalebar_offset_y));
			updateRulerUnits();
		} else {
        	this.getOverlays().remove(scaleBarOverlay);
        	this.getOverlays().add(scaleBarOverlay);
		}
	}
	
	/**
	 * Creates or hides the map overlay for the clipping rect.
	 * @param overlayOn
	 */
	public void setupClipRectOverlay(boolean overlayOn) {
		if (overlayOn) {
			if (overlayClipRect == null) {
				overlayClipRect = new MapOverlayClipRect(context, this.mResourceProxy, false);
				this.getOverlays().add(overlayClipRect);
			} else {
				this.getOverlays().remove(overlayClipRect);
				this.getOverlays().add(overlayClipRect);
			}
		} else if (overlayClipRect != null) {
			this.getOverlays().remove(overlayClipRect);
			overlayClipRect.onDetach(this);;
			overlayClipRect = null;
		}
	}
	
	/**
	 * Sets up the clipping rect and sets its area based on the given map pack's bounds.
	 * @param overlayOn
	 * @param packId
	 */
	public void setupClipRectOverlay(boolean overlayOn, long packId, GeoPoint out_rectCenter) {
		if (overlayOn) {
            MapPackManager mpManager = mOutdoorsApplication.getMapPackManager();

            if (mpManager != null) {
                GeoPoint[] pnts = mpManager.getBoundingRect(packId);
                if (pnts == null) {
                	Utils.UI.showToast(mActivity, R.string.error_no_overlay_pack);
                	return;
                }

            	// pnts[0] and pnts[2] are treated as opposite corners of the pack's bounding
            	// rectangle; their midpoint is the centre.
            	GeodeticCoordinate midpoint = GeodeticUtil.findMidpoint(new GeodeticCoordinate(pnts[0].getLatitudeE6() / 1E6, pnts[0].getLongitudeE6() / 1E6), 
            			new GeodeticCoordinate(pnts[2].getLatitudeE6() / 1E6, pnts[2].getLongitudeE6() / 1E6));
            	if (out_rectCenter != null) {
            		// The centre is returned through the caller's GeoPoint in microdegrees.
            		out_rectCenter.setCoordsE6((int)(midpoint.getLatitude() * 1E6), (int)(midpoint.getLongitude() * 1E6));
            	}
                if (overlayClipRect == null) {
                	overlayClipRect = new MapOverlayClipRect(context, this.mResourceProxy, true);
                	overlayClipRect.setBoundingRect(pnts);
                	
                	// Pick the first map type of the pack that has a mid zoom level and store it as the preferred map type
                	char[] mapTypes = mpManager.getMapTypes(packId);
                	char mapType = 0;
                	// The loop stops at the first map type that has a mid zoom level. If none has
                	// one, the last type in the array is used. With an empty array, mapType stays
                	// 0.
                	for(int i = 0; i < mapTypes.length; i++){
                		mapType = mapTypes[i];
                		if(mpManager.getMidZoomLevel(packId, mapType) != -1)
                			break;
                	}
                	int index = this.getMapTypeIndex(mapType);
                	// The preference is written only when the pack's map type is among the
                	// available map types.
                	if (index != -1) {
    					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
    					editor.putInt(getResources().getString(R.string.pref_map_type), index);
    					editor.commit();
	                 }
                	this.getOverlays().add(overlayClipRect);
                	this.zoomToExtents(mpManager.getBoundingRegion(packId));
                } else {
                	this.getOverlays().remove(overlayClipRect);
                	this.getOverlays().add(overlayClipRect);
                }
            } 	
		} else if (overlayClipRect != null) {
			this.getOverlays().remove(overlayClipRect);
			overlayClipRect.onDetach(this);;
			overlayClipRect = null;
		}
	}
	
	/**
	 * Gets the index of the map type given its id
	 * @param id
	 * @return
	 */
	private int getMapTypeIndex(char id){
		// Returns -1 when no available map type has the given id.
		int index = -1;
		CopyOnWriteArrayList<WelvavexMapType> mapTypes = ((OutdoorsBaseActivity)mActivity).getOutdoorsApplication().getAvailableMapTypes();
		for(int i = 0; i < mapTypes.size(); i++){
			if(mapTypes.get(i).getId() == id){
				index = i;
				break;
			}
		}
		return index;
	}
	
	public MapOverlayClipRect getOverlayClipRect() {
		return overlayClipRect;
	}
	
	/**
	 * Displays the specified trip as an overlay, or hides it.
	 * @param overlayOn
	 */
	public void setupMapCacheLoadedTripOverlay(boolean overlayOn, Trip mapCacheLoadedTrip) {
		if (overlayOn) {
			if (overlayMapCacheLoadedTrip == null) {
				overlayMapCacheLoadedTrip = new MapOverlayTrip(this.context, mapCacheLoadedTrip, true, null, null);

				this.getOverlays().add(overlayMapCacheLoadedTrip);
			} else {
				this.getOverlays().remove(overlayMapCacheLoadedTrip);
				overlayMapCacheLoadedTrip.setTrip(mapCacheLoadedTrip);
				this.getOverlays().add(overlayMapCacheLoadedTrip);
			}
		} else if (overlayMapCacheLoadedTrip != null) {
			this.getOverlays().remove(overlayMapCacheLoadedTrip);
			overlayMapCacheLoadedTrip.onDetach(this);
			overlayMapCacheLoadedTrip = null;
		}
	}

    /**
     * Creates a POI map overlay for a MapCache loaded trip or hides the map overlay for the loaded trip.
     * @param overlayOn
     */
	public void setupMapCacheLoadedPOIOverlay(boolean overlayOn, Trip mapCacheLoadedTrip) {
		if (overlayOn) {
			if (overlayMapCacheLoadedPOI == null) {
				overlayMapCacheLoadedPOI = new MapOverlayPOI(this.context, mapCacheLoadedTrip, true);
				overlayMapCacheLoadedPOI.setMapView(this);
				
				this.getOverlays().add(overlayMapCacheLoadedPOI);
			} else {
				this.getOverlays().remove(overlayMapCacheLoadedPOI);
				overlayMapCacheLoadedPOI.setTrip(mapCacheLoadedTrip);
				this.getOverlays().add(overlayMapCacheLoadedPOI);
			}
		} else if (overlayMapCacheLoadedPOI != null) {
			this.getOverlays().remove(overlayMapCacheLoadedPOI);
			overlayMapCacheLoadedPOI.onDetach(this);;
			overlayMapCacheLoadedPOI = null;
		}
	}

	/**
	 * If a MapCache Trip Overlay is loaded (and active) then remove it from the 
	 * overlay list.
	 */
	public void clearExistingMapCacheLoadedTrip() {
		if (overlayMapCacheLoadedTrip != null) {
			this.getOverlays().remove(overlayMapCacheLoadedTrip);
			overlayMapCacheLoadedTrip.onDetach(this);
			overlayMapCacheLoadedTrip = null;
		}	
		if (overlayMapCacheLoadedPOI != null) {
			this.getOverlays().remove(overlayMapCacheLoadedPOI);
			overlayMapCacheLoadedPOI.onDetach(this);
			overlayMapCacheLoadedPOI = null;
		}
	}

	public void setupAdditionalLayerOverlay(WelvavexMapType overlayLayer) {
		// The id 'n' means no extra layer, and it is handled like null: any existing layer is
		// removed.
		if (overlayLayer != null && overlayLayer.getId() != 'n') {
			additionalLayerType = overlayLayer;
			if (overlayAdditionalLayer != null) {
				removeSecondaryTileOverlay(overlayAdditionalLayer);
			}
			// The layer is added below everything else at alpha 150 of 255.
			overlayAdditionalLayer = insertSecondaryTileOverlayToBottom(context, overlayLayer, 150);
			if (this.secondaryTileProvider != null) {
				this.setMaxZoomLevel(Math.max(this.mMaximumZoomLevel, this.secondaryTileProvider.getMaximumZoomLevel()));
				this.setMinZoomLevel(Math.min(this.mMinimumZoomLevel, this.secondaryTileProvider.getMinimumZoomLevel()));
			}
		} else if (overlayAdditionalLayer != null) {
			removeSecondaryTileOverlay(overlayAdditionalLayer);
			overlayAdditionalLayer = null;
			additionalLayerType = null;
		}
		updateOverlayButton();
	}

	public void setupPlatDataOverlay(boolean overlayOn) {
		if(overlayOn && PurchaseManager.getInstance().isPrivateLandLayerAvailable()){
			if (platDataOverlay == null) {
				platDataOverlay = new MapOverlayPlatData(this.context, this, mOutdoorsApplication);
				platDataOverlay.setOnPOITappedListener(onPlatMarkerTappedListener);
				this.getOverlays().add(platDataOverlay);
				// The map is drawn again so the layer's data appears without waiting for the map to move.
				this.postInvalidate();
			}else{
				this.getOverlays().remove(platDataOverlay);
				this.getOverlays().add(platDataOverlay);
				postInvalidate();
			}
		}else{
			if (platDataOverlay != null){
				this.getOverlays().remove(platDataOverlay);
				platDataOverlay.onDetach(this);;
				platDataOverlay = null;
			}
		}
	}

	private void showPlatMapPopupTable(PlatMarker markerInfo, int x, int y ) {
		NameValue[] res = markerInfo.getOwningPointsFile().extractNameValueForMarkerRefNumber(markerInfo.getReferenceNum());
		MapPopupTable popupMapInfo = new MapPopupTable(mActivity, markerInfo.getTitle(), res);
		popupMapInfo.show(this, x, y);
    }

	/**
	 * Returns the movable item (i.e. POIs) of the active trip POI overlay,
	 * or else of the guide trip POI overlay.
	 */
	public OverlayItem getCurrentMoveableItem()	{
		OverlayItem draggableOverlayItem = null;
	    if (overlayPoiActiveTrip != null) {
			draggableOverlayItem = overlayPoiActiveTrip.getMovableItem();
	    }
	    // POIs of the active trip take precedence over those of the guide trip.
	    if ((draggableOverlayItem == null) && (overlayPoiGuideTrip != null)) {
			draggableOverlayItem = overlayPoiGuideTrip.getMovableItem();
	    }
	    return draggableOverlayItem;
	}

	public OverlayItem getCurrentMoveableItem(Media media) {
		OverlayItem draggableOverlayItem = null;
	    if (overlayPoiActiveTrip != null) {
			draggableOverlayItem = overlayPoiActiveTrip.getMovableItem();
	    }
	    return draggableOverlayItem;
	}

	public void updateRouteOverlay(boolean invalidate) {
	    if (overlayRoute != null) {
	        overlayRoute.update();
	        if (invalidate)
                postInvalidate();
	    }
	}

	public void setupSearchMenu() {
		// Button for toggling the search menu
		mSearchButton = (ToggleButton) mActivity.findViewById(R.id.search_button);
		if (mSearchButton != null) {
			mSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleSearch();
				}
			});
		}

		mSearchMenu = mActivity.findViewById(R.id.search_menu);
		if (mSearchMenu != null) {
			mSearchMenu.setVisibility(View.GONE);
		}
		
		ViewGroup searchContainer = (ViewGroup) mActivity.findViewById(R.id.searchContainer);
		if(Build.VERSION.SDK_INT >= 11){
			LayoutTransition transitioner = new LayoutTransition();
			if(Build.VERSION.SDK_INT >= 16){
				transitioner.enableTransitionType(LayoutTransition.CHANGING);
			}
			searchContainer.setLayoutTransition(transitioner);
		}

		searchResultsListView = (ListView)mActivity.findViewById(R.id.SearchResultsList);
		loadingBox = (LinearLayout)mActivity.findViewById(R.id.searchLoadingBox);
		
		buttonSearch = (Button)mActivity.findViewById(R.id.buttonSearch);
		
		// Fill form with info already in the database
		refreshResults(false);
		
		final EditText searchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
	    // Start the search when the search action is pressed
	    searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					buttonSearchClicked(searchEditText);
					result = true;
				}
				return result;
			}
		});
	    
	    searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
			        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}

		});
	    
		// The Handler is bound to the thread that calls setupSearchMenu. Search threads post
		// results here so the UI is updated on that thread.
		handler = new Handler() {
			public void handleMessage(android.os.Message message) {
				//Enable the button
				buttonSearch.setEnabled(true);
				loadingBox.setVisibility(View.GONE);
				// The message carries one of three things: an Exception for an error toast, a
				// GeodeticCoordinate to centre on directly, or nothing to mean that the stored
				// results changed.
				if(message.obj!= null && message.obj instanceof Exception){
					if(message.obj instanceof WelvavexException){
						((OutdoorsBaseActivity)mActivity).showToast(((Exception)message.obj).getMessage());
					}else{
						((OutdoorsBaseActivity)mActivity).showToast(R.string.error_search);
					}
				}else if (message.obj!= null && message.obj instanceof GeodeticCoordinate) {
					GeodeticCoordinate geoPoint = (GeodeticCoordinate)(message.obj);
					
					getController().setCenter(new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude()));
					((OutdoorsBaseActivity)mActivity).showToast("Centered at Lat:" + geoPoint.getLatitude() + " Long:" + geoPoint.getLongitude());
					// Now wipe the search results since we got a direct call
					refreshResults(false);
				} else {
					refreshResults(true);	
				}
				
				searchResultsListView.setVisibility(View.VISIBLE);
			};
		};
	}

	protected void refreshResults(boolean displayMsg) {
		// Get a new cursor and close the old one.
		if(geoNameCursor!=null)
			geoNameCursor.close();
		geoNameCursor = geoNamesManager.getGeoNamesCursor();
		
		// A toast for "no results" is shown only after a real search; it is not shown when the
		// list is just being cleared.
		if (geoNameCursor.getCount() == 0 && displayMsg) {
			((OutdoorsBaseActivity)mActivity).showToast(R.string.no_results);
		}
		
		if(geoNameAdapter == null){
			geoNameAdapter = new SimpleCursorAdapter(mActivity, R.layout.list_item_geoname, geoNameCursor, new String[] {}, new int[] {}) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                v = vi.inflate(R.layout.list_item_geoname, null);
					}
					
					// The shared cursor is moved to each row before reading it. All column values
					// are copied into final locals for the click handler, because the cursor
					// position changes as other rows are drawn.
					geoNameCursor.moveToPosition(position);
					TextView geoname = (TextView) v.findViewById(R.id.geoname_place);
					geoname.setText(geoNameCursor.getString(geoNameCursor.getColumnIndex("geoname")));

					final double latitude = geoNameCursor.getDouble(geoNameCursor.getColumnIndex("latitude"));
					final double longitude = geoNameCursor.getDouble(geoNameCursor.getColumnIndex("longitude"));
					final String geoName = geoNameCursor.getString(geoNameCursor.getColumnIndex("geoname"));

					// Put the rows into a string buffer to make the string
					String feature = geoNameCursor.getString(geoNameCursor.getColumnIndex("feature_name"));
					String county = geoNameCursor.getString(geoNameCursor.getColumnIndex("county"));
					String state = geoNameCursor.getString(geoNameCursor.getColumnIndex("state"));

					boolean featurePresent = false;
					boolean countyPresent = false;
					
					// Append the non-empty parts, separated by commas
					StringBuffer strBuffer = new StringBuffer();
					// Only non-empty parts are joined, with ", ". For example, an empty county
					// gives "feature, state".
					if (feature.trim().length() != 0){
						strBuffer.append(feature);
						featurePresent = true;
					}
					if (county.trim().length() != 0){
						if (featurePresent) strBuffer.append(", ");
						strBuffer.append(county);
						countyPresent = true;
					}
					if(state.trim().length() != 0){
						if (featurePresent || countyPresent) strBuffer.append(", ");
						strBuffer.append(state);				
					}
					String geoNameDetails =	strBuffer.toString();

					TextView geoNameDetailsView = (TextView) v.findViewById(R.id.geoname_details);
					geoNameDetailsView.setText(geoNameDetails);

					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							((OutdoorsBaseActivity)mActivity).showToast(geoName + " - Lat:" + latitude + " Long:" + longitude);
							
							// Center the map on the selected place
							GeoPoint geoPoint = new GeoPoint(latitude, longitude);
							getController().setCenter(geoPoint);
							disableFollowMe();
						}
					});

					return v;
				}
			};
			searchResultsListView.setAdapter(geoNameAdapter);
		}else{
			geoNameAdapter.changeCursor(geoNameCursor);
		}
	}

	public void buttonSearchClicked(View v) {
		EditText searchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
		String searchString = searchEditText.getEditableText().toString();

		//Disable the button
		buttonSearch.setEnabled(false);
        
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		
		doSearch(searchString);
	}

	private void doSearch(final String searchString) {
		searchResultsListView.setVisibility(View.GONE);
		loadingBox.setVisibility(View.VISIBLE);
		Datum geoRefDatum = Datum.WGS84; 
		// Any datum setting other than WGS84 reads the typed coordinates as NAD27.
		if (!("WGS84".equals(ConfigurationManager.datum.get()))) {
			geoRefDatum = Datum.NAD27;
		}
		ArrayList<GeodeticCoordinate> temp = GeodeticUtil.extractCoordinates(searchString, geoRefDatum, 1.0);
		// When the text parses as a coordinate, no network search is made. The first coordinate is
		// used and the old results are cleared.
		if(temp.size() > 0){
			// The search text is a coordinate, center on it directly
			geoNamesManager.deleteAllGeoNames();
			GeodeticCoordinate geoPoint = temp.get(0);
			Message m = new Message();
			m.obj = geoPoint;
			handler.sendMessage(m);
		}else{
			//Create thread for GeoNames web service call
			new Thread() {
				public void run() {
					// Search GeoNames
					callGeoNameSearch(searchString);
				}
			}.start();
		}
	}

	private void callGeoNameSearch(String searchString) { 
		
		// Init the geonames web service connection
        WebService.setUserName("YOUR_GEONAMES_USERNAME");
        // The search goes to the app's server (the client speaks plain http and adds "http://"), never to a failover
        WebService.setGeoNamesServer(ConfigurationManager.serverUrl.get());
        WebService.setGeoNamesServerFailover(null);
        WebService.setDefaultStyle(Style.FULL);

        // Create a search criteria and set a few params in it
        ToponymSearchCriteria searchCriteria = new ToponymSearchCriteria();
        
        searchCriteria.setQ(searchString);
        // At most 50 toponyms are requested.
        searchCriteria.setMaxRows(50);
        searchCriteria.setStyle(Style.FULL);
        
		try {
			ToponymSearchResult searchResult = WebService.search(searchCriteria);

	        // Vector for the results with an initial capacity of 25
	        Vector<GeoNameResult> results = new Vector<GeoNameResult>(25);

	        // Now get all the toponym results from geoname and put it into the vector;
	        for (Toponym toponym : searchResult.getToponyms()) {
	        	GeoNameResult geoNameResult = new GeoNameResult(
	        			toponym.getName(),
	        			toponym.getLatitude(),
	        			toponym.getLongitude(),
	        			0,
	        			toponym.getGeoNameId(),
	        			toponym.getAdminName1(),
	        			toponym.getAdminName2(), toponym.getFeatureCodeName());
	        	results.add(geoNameResult);
	        }

	        // Get rid of all prior searches
	        geoNamesManager.deleteAllGeoNames();

	        // Insert the new db records
	        geoNamesManager.insertGeoNames(results);
	        
	      	// Notify the UI thread that the results are ready
			handler.sendEmptyMessage(0);
		} catch (Exception e) { // Maybe host not found.
			e.printStackTrace();
			Message m = new Message();
			// A failed host lookup is reported with the network error text. Other exceptions are
			// shown as a generic search error.
			if(e instanceof UnknownHostException){
				m.obj = new WelvavexException(context.getString(R.string.networkError));
			}else{
				m.obj = e;
			}
			handler.sendMessage(m);
		}
    }

	public void toggleSearch() {
		if (mSearchMenu !=null) {
			mSearchMenu.setVisibility(mSearchMenu.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			// Closing the search menu deletes the stored results and empties the list.
			if (mSearchMenu.getVisibility() == View.GONE) {
				geoNamesManager.deleteAllGeoNames();
				refreshResults(false);
			}
		}
	}

	public void hideSearch() {
		if (mSearchMenu !=null) {
			mSearchMenu.setVisibility(View.GONE);
			mSearchButton.setChecked(false);
			geoNamesManager.deleteAllGeoNames();
			refreshResults(false);	
		}
	}

	public void hideOverlayKeys() {
		if (overlayButton!=null) {
			overlayButton.setChecked(false);
		}
	}
	
	public void setDrawAccuracyEnabled(boolean drawAccuracy){
		if(overlayLocation!= null)
			overlayLocation.setDrawAccuracyEnabled(drawAccuracy);
	}
	
	@Override
	public void compassUpdated() {
		postInvalidate();
	}
	
	@Override
	public void compassInterference() {
		((OutdoorsBaseActivity)mActivity).showToast(R.string.compass_interference);
	}

	public OverlayItem getOverlayItem(PointOfInterest pointOfInterest) {
		OverlayItem retVal = null;
		if (overlayPoiActiveTrip != null){
			retVal = overlayPoiActiveTrip.getOverlayItem(pointOfInterest);
		}
		return retVal;
	}
	
	public boolean notifyTripUpdate(int tripId, boolean deleted, long updateTime) {
		
		boolean needsInvalidated = false;
		int[] tripIds = null;
		for (Overlay overlay : getOverlays()) {
			if (overlay instanceof TripUpdatedListener) {
				TripUpdatedListener updateListener = ((TripUpdatedListener)overlay);
				tripIds = updateListener.getTripIdsOfInterest();
				// A null id list, or an id of -1, sends the update to the listener whatever the
				// id. Otherwise only listeners that name this trip are notified.
				if (tripIds != null && tripId != -1) {
					for (int id : tripIds){
						if (id == tripId) {
							updateListener.onTripUpdated(tripId, deleted, updateTime);
							needsInvalidated = true;
							break;
						}
					}
				} else {
					updateListener.onTripUpdated(tripId, deleted, updateTime);
					needsInvalidated = true;
				}
			}
		}
		
		// The return value is true when at least one overlay was notified, so the caller can
		// redraw.
		return needsInvalidated;
	}
	
	/**
	 * Return an array of the active and guide trip ID's.  If neither are active or active/null 
	 * a null will be returned.
	 * @return An int array of the active and guide trip ID's
	 */
	public int[] getIdsOfCurrentAndGuideTrips() {
		int[] tripIds = null;
		Trip currentTrip = mOutdoorsApplication.getRecordingTrip();
		Trip guideTrip = mOutdoorsApplication.guideTrip();
		// Figure out the tripIds we will need.
		if (mOutdoorsApplication.tripActive() && mOutdoorsApplication.guideTripActive() && currentTrip != null && guideTrip != null){
			// handle the case where we have both an active trip and guide trip
			tripIds = new int[] {currentTrip.getId(), guideTrip.getId()};
		} else if (mOutdoorsApplication.tripActive() && currentTrip != null) {
			// case where we only have an active trip
			tripIds = new int[] {currentTrip.getId()};
		} else if (mOutdoorsApplication.guideTripActive() && guideTrip != null) {
			// case where we only have a guide trip
			tripIds = new int[] {guideTrip.getId()};
		}

		return tripIds;
	}

	protected OnLongClickListener onLongClickListener;
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The listener is kept here and called from longPress, not passed to View.
		// performLongClick always reports the click as consumed.
		onLongClickListener = l;
	}

	protected void longPress(MotionEvent e) {
		if (onLongClickListener != null) {
			onLongClickListener.onLongClick(this);
		}
	}

}
