/*
 * Shows each member of a team who has tracking info as a map marker whose icon reflects SOS, low
 * battery or how long ago the member last reported, with an optional name label and a tap popup.
 * The constructor loads the icons and label paints, then initTeamMarkers builds the markers from
 * mCurrentTeam through updateTeamMarkers and installs the tap listener. setTeam only swaps the
 * team, so markers change only when updateTeamMarkers runs again. The label preference is read on
 * every item draw, so toggling it takes effect on the next redraw.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.util.platlib.NameValue;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;

public class MapOverlayTeam extends WelvavexItemizedIconOverlay<OverlayItem> {
	/**
	 * Ten minutes in milliseconds (600000); members silent for longer than this get the dated
	 * icon.
	 */
	private static final long TEN_MINS_MILLIS = 10 * 60 * 1000;
	/**
	 * Scratch point reused by every tap, filled by toMapPixels before the popup position is
	 * computed.
	 */
	private Point mapCoords = new Point();
	protected Context mContext;
	protected WelvavexMapView mMapView;
	protected Team mCurrentTeam;
	private SharedPreferences mPrefs;
	protected Drawable currentLocIcon;
	protected Drawable oldLocIcon;
	protected Drawable sosLocIcon;
	protected Drawable lowBatIcon;
	//labels
	private final float labelTextSize;
	private final float labelBackgroudCornerRadius;
	private final int labelPadding;
	private SafePaint labelPaint;
	private final int labelBackgroundYOffset;
	private SafePaint labelBackgroundPaint1;

	public MapOverlayTeam(Context context, WelvavexMapView mapView, Team team) {
		super(new ArrayList<OverlayItem>(), context.getResources().getDrawable(
				R.drawable.icon_map_location_team_current),
				null, new DefaultResourceProxyImpl(context));
		mContext = context;
		mMapView = mapView;
		mCurrentTeam = team;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		currentLocIcon = context.getResources().getDrawable(R.drawable.icon_map_location_team_current);
		oldLocIcon = context.getResources().getDrawable(R.drawable.icon_map_location_team_dated);
		sosLocIcon = context.getResources().getDrawable(R.drawable.icon_map_location_team_message);
		lowBatIcon = context.getResources().getDrawable(R.drawable.icon_map_location_team_battery);
		
		//----- labels stuff
		// label font size is 12 scaled by the display density
		DisplayMetrics metrics = new DisplayMetrics();         
		((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE )).getDefaultDisplay().getMetrics(metrics);
		// Example: at density 2.0 the text size is 24 px, the corner radius 8 and the padding 4.
		labelTextSize = (12 * metrics.density);
		labelBackgroudCornerRadius = labelTextSize /3;

		// The cast applies before the division, so 24.0 becomes 24 and 24 / 5 gives 4.
		labelPadding = (int)labelTextSize /5;

		//paint text label
		labelPaint = new SafePaint();
		labelPaint.setColor(Color.BLACK);

		labelPaint.setTextSize(labelTextSize);
		labelPaint.setAntiAlias(true);
		// Text descent, used to push the label background down so it also covers letters below the
		// baseline.
		labelBackgroundYOffset = (int)labelPaint.descent();
		
		labelBackgroundPaint1 = new SafePaint();
		labelBackgroundPaint1.setColor(0xffffffff); //white
		// Alpha 150 out of 255 makes the white background partly see-through.
		labelBackgroundPaint1.setAlpha(150);
		labelBackgroundPaint1.setAntiAlias(true);
		labelBackgroundPaint1.setStyle(Paint.Style.FILL);

		// Must run last, because marker selection needs mPrefs, mCurrentTeam and the icons set
		// above.
		initTeamMarkers();
	}
	
	@Override
	protected void onDrawItem(Canvas canvas, OverlayItem item, Point curScreenCoords) {
		// The marker icon is drawn first so the label is painted over it.
		super.onDrawItem(canvas, item, curScreenCoords);
		
		// labels
		if (mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_labels), true) && (item.mTitle != null && item.mTitle.length() > 0)
				&& (canvas instanceof ISafeCanvas)) {
			ISafeCanvas safeCanvas = (ISafeCanvas) canvas;
			
			int labelRectangleWidth = (int)Math.ceil(labelPaint.measureText(item.mTitle));
			int labelRectangleHeight = (int)Math.ceil(labelPaint.getTextSize());

			// Example: title width 60, height 24, padding 4, descent 6 at point (100,200) gives
			// rect left 66, top 166, right 134, bottom 198 around the text baseline at y 188 and x
			// 70.
			safeCanvas.drawRoundRect(
					new Rect(
							curScreenCoords.x - labelPadding - labelRectangleWidth/2, 
							curScreenCoords.y - labelRectangleHeight - labelPadding + labelBackgroundYOffset - labelRectangleHeight/2, 
							curScreenCoords.x + labelRectangleWidth + labelPadding - labelRectangleWidth/2,
							curScreenCoords.y + labelPadding + labelBackgroundYOffset - labelRectangleHeight/2
							), 
							labelBackgroudCornerRadius, labelBackgroudCornerRadius, labelBackgroundPaint1
							);
			// Draw the text.
			safeCanvas.drawText(item.mTitle, (double) curScreenCoords.x - labelRectangleWidth/2, (double) curScreenCoords.y - labelRectangleHeight/2, labelPaint);		
		}
		//end labels
	}

	protected void initTeamMarkers() {
		updateTeamMarkers();

		mOnItemGestureListener = new WelvavexItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				boolean isConsumed = false;
				// This cast holds because updateTeamMarkers only adds MapOverlayItemUser items.
				MapOverlayItemUser userOnMap = (MapOverlayItemUser) item;
				// For social-tracking users no popup opens and false is returned, so the tap is
				// not consumed.
				if (!userOnMap.user.isSocialTracking())
				{
					String locString = null;
					// The E6 fields hold microdegrees, so dividing by 1E6 gives decimal degrees.
					GeodeticCoordinate coord = new GeodeticCoordinate(item.mGeoPoint.getLatitudeE6() / 1E6, item.mGeoPoint.getLongitudeE6() / 1E6);
					locString = coord.formatLocationWithCurrentLocationFormat(true);
					
					long currentUserDiff = System.currentTimeMillis() - userOnMap.user.getLastUpdateUTCTimestamp();
					String lastUpdateStr = DateTime.getDaysHoursMinutesString(currentUserDiff);
					
					NameValue[] mapInfoPairs = new NameValue[] {
						new NameValue(mContext.getString(R.string.name), item.getTitle()),
						new NameValue(mContext.getString(R.string.location), locString),
						new NameValue(mContext.getString(R.string.last_update), lastUpdateStr + " ago"),
						new NameValue(mContext.getString(R.string.message), userOnMap.user.getLastKnowMessage()),
						new NameValue(mContext.getString(R.string.email), userOnMap.user.getEmail()),
						new NameValue(mContext.getString(R.string.phone), userOnMap.user.getPhoneNumber())};

					MapPopupTable popupMapInfo = new MapPopupTable(mContext, item.getTitle(), mapInfoPairs);
					mMapView.getProjection().toMapPixels(item.mGeoPoint, mapCoords);
					// Shifts the map-pixel x by the view's left edge and scroll plus half its
					// width to place the popup over the marker.
					int popupX = mMapView.getLeft() + mapCoords.x - mMapView.getScrollX() + mMapView.getWidth()/2;
					// Lifts the popup by the icon's height, less 10 px, so it sits just above the
					// marker.
					int popupY = mMapView.getTop() + mapCoords.y - mMapView.getScrollY() + mMapView.getHeight()/2 - currentLocIcon.getIntrinsicHeight() + 10;
					popupMapInfo.show(mMapView, popupX, popupY);
					
					isConsumed = true;
				}
				
				return isConsumed;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}

			@Override
			public boolean onItemTouchDown(int index, OverlayItem item) {
				return false;
			}
		};
	}

	/**
	 * Does not rebuild markers; call updateTeamMarkers afterwards to show the new team.
	 */
	public void setTeam(Team team) {
		mCurrentTeam = team;
	}

	public void updateTeamMarkers() {
        // Clears all items before rebuilding, so members who no longer qualify disappear.
        removeAllItems();

        for (User user : mCurrentTeam.getMembers()) {
        	if (user.isTrackingInfoAvailable())
        	{
        		// don't show current user on the map unless social tracking
        		if (user.getServerId() != ConfigurationManager.userId.get() || user.isSocialTracking()) {
	            	MapOverlayItemUser teamMarker = new MapOverlayItemUser(user);
	            	
	            	Drawable marker = getMarkerForUser(user);
	            	// A null marker means the member has been inactive past the timeout, so no
	            	// item is added.
	            	if (marker != null) {
		            	teamMarker.setMarker(marker);
		
		            	addItem(teamMarker);
	            	}
        		}
        	}
        }

        // populate is needed after the adds so the overlay picks up the new item list.
        populate();
	}
	
	protected Drawable getMarkerForUser(User user) {
    	// compare dates
		long inactivityTimeoutMillis = mPrefs.getInt("inactivity_timeout_in_secs", 604800) *  1000L;
    	long currentUserDiff = System.currentTimeMillis() - user.getLastUpdateUTCTimestamp();
    	
    	Drawable marker;
    	
    	// SOS and low battery are checked before age, so they show even for members inactive past
    	// the timeout. Example: a 20-minute-old report gives 1200000 > 600000, which selects the
    	// dated icon.
    	if (user.isSOS()) {
    		marker = sosLocIcon;
    	}
    	else if (user.isLowBattery()) {
    		marker = lowBatIcon;
    	}
    	else if ((currentUserDiff > inactivityTimeoutMillis) && !user.isSocialTracking()) {
    		marker = null;
    	}
    	else if (currentUserDiff > TEN_MINS_MILLIS) {
    		marker = oldLocIcon;
    	}
    	else {
    		marker = currentLocIcon;
    	}

    	return marker;
	}
	
	protected class MapOverlayItemUser extends OverlayItem {
		private User user;

		public MapOverlayItemUser(User user) {
			// The item uid is the user id as text and the title is the user name; location
			// elements 0 and 1 become latitude and longitude.
			super(Integer.toString(user.getId()), user.getName(), null, new GeoPoint(
				user.getLastKnownLocation()[0], user.getLastKnownLocation()[1] ));
			// A centered hotspot puts the icon's middle on the position, which the label is also
			// centered on.
			setMarkerHotspot(HotspotPlace.CENTER);
			this.user = user;
		}
	}
}
