/*
 * Extends osmdroid's my-location overlay to tell a listener when a drag ends follow mode and to
 * open a contact popup when the user taps their own position icon during team tracking. On a
 * single tap, the touch and the last fix are both turned into map pixels and their offset is
 * hit-tested against a box sized from the person bitmap. On a hit, onMyIconTouch looks up the
 * current user among the tracked team's members and shows a MapPopupTable at the icon. With no
 * fix, no hit, no tracked team or no matching member, the tap goes to the superclass.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.util.platlib.NameValue;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapOverlayMyLocation extends MyLocationNewOverlay {

    /**
     * Told when following the location is ended by the user dragging the map.
     */
    public interface OnFollowMeListener {
        void followMeStateChanged(boolean newState);
    }

    /**
     * Written by onSingleTapUp and read by onMyIconTouch to place the popup, so onMyIconTouch
     * relies on being called after the position is computed.
     */
    private final Point myPosOnScreen = new Point();
    private Context mContext;
    private OnFollowMeListener onFollowMeListener;

    public MapOverlayMyLocation(Context context, IMyLocationProvider myLocationProvider, MapView mapView, ResourceProxy resourceProxy){
        super(context, myLocationProvider, mapView, resourceProxy);
        mContext = context;
    }

    public void setOnFollowMeListener(OnFollowMeListener listener) {
        onFollowMeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // A drag on the map ends following (in the overlay's own handling); the listener hears of it.
        boolean wasFollowing = mIsFollowing;
        boolean result = super.onTouchEvent(event, mapView);
        // Only a change from following to not following is reported, and always as false.
        if (wasFollowing && !mIsFollowing && onFollowMeListener != null) {
            onFollowMeListener.followMeStateChanged(false);
        }
        return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
        if (getLastFix() != null) {
            MapView.Projection pj = mapView.getProjection();
            final int eventX = (int) e.getX();
            final int eventY = (int) e.getY();

            Point touchScreenPoint = new Point();
            // The touch is turned into the same map-pixel space that toPixels uses below, so
            // subtracting the two gives the tap's offset from the icon.
            pj.fromMapPixels(eventX, eventY, touchScreenPoint);
            pj.toPixels(new GeoPoint(getLastFix().getLatitude(), getLastFix().getLongitude()), myPosOnScreen);

            if (hitTest(touchScreenPoint.x - myPosOnScreen.x , touchScreenPoint.y - myPosOnScreen.y)){
                if (onMyIconTouch()) {
                    return true;
                }
            }
        }

        return super.onSingleTapUp(e, mapView);
    }

    protected boolean hitTest(int hitX, int hitY) {
        // Each half-size is half of the bitmap's size plus the arrow's centre Y (used for the
        // width too). Example: a 40x40 bitmap with centre Y 20 gives a box from -30 to 30 on both
        // axes; Rect.contains leaves out the right and bottom edges.
        int hitHeight = (int) (mPersonBitmap.getHeight() + mDirectionArrowCenterY)/2;
        int hitWidth = (int) (mPersonBitmap.getWidth() + mDirectionArrowCenterY)/2;
        Rect bound = new Rect(-hitWidth, -(hitHeight), hitWidth, hitHeight);
        return bound.contains(hitX, hitY);
    }

    /**
     * Returns true only when the popup was shown, which consumes the tap.
     */
    private boolean onMyIconTouch() {
        Team team = TeamTrackingService.getCurrentlyTrackingTeam();
        if (team != null) {
            //Find me User
            User me = null;
            // The first member with tracking info whose server id equals the configured user id is
            // taken as the current user.
            for (User u : team.getMembers()) {
                if (u.isTrackingInfoAvailable()
                        && u.getServerId() == ConfigurationManager.userId.get()) {
                    me = u;
                    break;
                }
            }

            if (me != null) {
                String location = new GeodeticCoordinate(getLastFix().getLatitude(), getLastFix().getLongitude()).formatLocationWithCurrentLocationFormat(false);
                // Milliseconds since that member's last reported update, shown as a days, hours
                // and minutes string followed by " ago".
                long delta = System.currentTimeMillis() - me.getLastUpdateUTCTimestamp();
                String lastUpdate = DateTime.getDaysHoursMinutesString(delta);
                NameValue[] contactDetails = {new NameValue(mContext.getString(R.string.name), ConfigurationManager.username.get()),
                        new NameValue(mContext.getString(R.string.location), location),
                        new NameValue(mContext.getString(R.string.last_update), lastUpdate + " ago"),
                        new NameValue(mContext.getString(R.string.message), me.getLastKnowMessage()),
                        new NameValue(mContext.getString(R.string.email), me.getEmail()),
                        new NameValue(mContext.getString(R.string.phone), me.getPhoneNumber())};

                MapPopupTable popupMapInfo = new MapPopupTable(mContext, ConfigurationManager.username.get(), contactDetails);
                // The icon's map-pixel position is offset by the view's left and top, half its
                // size and its scroll to get the point where the popup is shown.
                int x =  mMapView.getLeft() + myPosOnScreen.x - mMapView.getScrollX() + mMapView.getWidth()/2;
                int y = mMapView.getTop() + myPosOnScreen.y - mMapView.getScrollY() + mMapView.getHeight()/2;
                popupMapInfo.show(mMapView, x, y);
                return true;
            }
        }
        return false;
    }
}
