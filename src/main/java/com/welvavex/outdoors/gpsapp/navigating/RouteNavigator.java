/*
 * Walks the user through the points of a Route one target at a time, forward or backward. After
 * start(mode) registers it for fixes, the first usable fix picks the initial target: the first
 * point, the last point or the closest, depending on mode. Each later fix inside the configured
 * arrival radius plays a tone and advances the target. Target changes and reaching the end are
 * announced through ordered broadcasts, and the three moveTo jumps also notify the
 * OnStateChangedListener. Once the end is passed, the finished flag makes positionChanged ignore
 * fixes until a jump or a successful step sets a new target.
 */
package com.welvavex.outdoors.gpsapp.navigating;

import android.content.Context;
import android.content.Intent;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

public class RouteNavigator implements LocationListener {
	
	/**
	 * Any other value, including the initial -1, falls back to the closest point on the first fix.
	 */
	public static final int MODE_BEGINNING = 1;
	public static final int MODE_END = 2;
	public static final int MODE_NEAREST = 3;
	
	private RoutePoint currentNavPoint;
	private Route routeToNavigate;
	private GpsFixData currentFix;
	private volatile boolean finished = false;
	/**
	 * When false, the list is travelled from the end toward index 0. In that case next and prev
	 * swap roles, and the distance to the end is measured to the first point.
	 */
	private boolean navigateForward = true;
	private Context appContext;
	private OnStateChangedListener stateChangeListener;
	private int mode = -1;
	
	public RouteNavigator(Context context, Route routeToNavigate, boolean forward) {
		super();
		this.routeToNavigate = routeToNavigate;
		this.navigateForward = forward;
		appContext = context;
	}
	
	public void setStateChangeListener(OnStateChangedListener listener) {
		stateChangeListener = listener;
	}
		
	public void start(int mode) {
		this.mode = mode;
		LocationManager.addListener(this);
	}
	public void stop() {
		LocationManager.removeListener(this);
	}
	
	/**
	 * Reads the point list under the route's read lock, and the finally block releases it on the
	 * early return too.
	 */
	private RoutePoint getClosestPosition(){
		RoutePoint out = null;
		int holds = routeToNavigate.readLock();
		try {
			Vector<RoutePoint> wps = routeToNavigate.getRoutePoints();
			// With no fix or an empty route there is nothing to measure from, so null is
			// returned.
			if ((currentFix == null) || (wps.size() == 0)) {
				return out;
			}
			int posIndex = GeodeticUtil.findClosestPosition(wps, currentFix);
			out = wps.elementAt(posIndex);
		} finally {
			routeToNavigate.readUnlock(holds);
		}
		return out;
	}
	
	private long getDistance() {
		return (currentFix != null && currentNavPoint != null) ? 
				GeodeticUtil.getDistance(currentFix, currentNavPoint) : 0;
	}
	
	/**
	 * Gives the bearing relative to the current heading, folded into -179..180, or -1 with no fix
	 * or target. Example: course 10 and heading 350 give (10-350+720)%360 = 20. Course 350 and
	 * heading 10 give 340, which folds to -20. Adding 720 keeps the dividend positive for course
	 * and heading in 0..360.
	 */
	private int getBearing() {
		int out = -1;
		if (currentFix != null && currentNavPoint != null) {
			double tc = GeodeticUtil.findTC(currentFix, currentNavPoint);
			int heading = currentFix.getHeading();
			out = (((int)tc - heading) + 720) % 360;
			if (out > 180)
				out -= 360;
		}
		return out;
	}
	
	private String getDirection() {
		return (currentFix != null && currentNavPoint != null) ? 
				GeodeticUtil.findDirectionString(currentFix, currentNavPoint) : null;
	}
	
	// Calculates the distance to the end of the route.
	private long getDistToEnd() {
		// Going forward, the result is the last point's getDistanceToFirst minus the target's;
		// going backward, it is the target's own value. Example: last 5000 and target 1200 give
		// 3800 forward and 1200 backward. The result is 0 when there is no target.
		long out = 0;
		if (navigateForward) {
			// With an empty route there is no last point, so it stays null.
			Vector<RoutePoint> wps = routeToNavigate.getRoutePoints();
			RoutePoint last = wps.isEmpty() ? null : wps.lastElement();
			if ((last != null) && (currentNavPoint != null)) {
				out = (long)(last.getDistanceToFirst() - currentNavPoint.getDistanceToFirst());
			}
		} else {
			if (currentNavPoint != null) {
				out = (long)(currentNavPoint.getDistanceToFirst());
			}
		}
		return out;
	}

	public void updateFields() {
		UnitFormatter fm = new UnitFormatter();
		TripFieldManager.getFieldById(28).
			setValue(fm.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(31).
			setValue(fm.getDistanceValue(getDistToEnd()));
		TripFieldManager.getFieldById(30).
			setValue(String.valueOf(getBearing()));
		String direction = getDirection();
		if (direction != null){
			TripFieldManager.getFieldById(29).setValue(direction);
		}
		else{
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		}
		// Field 34 gets the total number of route points, not how many remain.
		TripFieldManager.getFieldById(34).
			setValue(Integer.toString(routeToNavigate.getRoutePoints().size()));
	}

	public void moveToNext() {
		moveToNext(false);
	}

	/**
	 * Steps to the previous point in travel order. Manual steps pass false, so their broadcasts
	 * carry no previous-point extras.
	 */
	public void moveToPrev() {
		if (navigateForward) {
			prev(false);
		} else {
			next(false);
		}
	}
	
	/**
	 * If the target is no longer in the route, this snaps to the closest point and, when one is
	 * found, returns false for this call.
	 */
	public boolean canMoveToPrev() {
		boolean out = false;
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			if (!positions.contains(currentNavPoint)) {
				moveToClosestPoint();
				if (currentNavPoint != null) {
					return out;
				}
			}
			// Going forward, index 0 has no predecessor; going backward, the last index has none.
			int index = positions.indexOf(currentNavPoint);
			if (navigateForward) {
				out = (index > 0);
			} else {
				out = (index < positions.size()-1);
			}
		}
		return out;
	}

	public boolean canMoveToNext() {
		boolean out = false;
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			// Uses the same snapping rule as canMoveToPrev.
			if (!positions.contains(currentNavPoint)) {
				moveToClosestPoint();
				if (currentNavPoint != null) {
					return out;
				}
			}
			// Going forward, only the last index cannot advance; going backward, only index 0
			// cannot.
			int index = positions.indexOf(currentNavPoint);
			if (navigateForward) {
				out = (index < positions.size()-1);
			} else {
				out = (index > 0);
			}
		}
		return out;
	}
	
	private void moveToNext(boolean isNavigateToNextEvent){
		if (navigateForward){
			next(isNavigateToNextEvent);
		}
		else {
			prev(isNavigateToNextEvent);
		}
	}

	/**
	 * Does nothing while no target is set.
	 */
	private void next(boolean isNavigateToNextEvent) {
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			int index = positions.indexOf(currentNavPoint);
			// A target missing from the list is replaced by the closest point instead of stepping.
			if (index == -1) {
				moveToClosestPoint();
			} else if (++index >= positions.size()){
				finished = true;
				if (isNavigateToNextEvent) {
					onCurrentNavPointReached(currentNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
				onFinishReached();
			} else {
				// A successful step clears finished, so stepping back after the end resumes
				// navigation. The state-change listener is not called here.
				RoutePoint prev = currentNavPoint;
				currentNavPoint = positions.elementAt(index);
				finished = false;
				if (isNavigateToNextEvent) {
					onCurrentNavPointReached(prev);
				} else {
					onCurrentNavPointReached(null);
				}
			}
		} 
	}
	
	private void prev(boolean isNavigateToNextEvent) {
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			int index = positions.indexOf(currentNavPoint);
			if (index == -1) {
				// Follows the same rules as next with the index moving toward 0; stepping below 0
				// finishes the route.
				moveToClosestPoint();
			} else if (--index < 0){
				finished = true;
				if (isNavigateToNextEvent) {
					onCurrentNavPointReached(currentNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
				onFinishReached();
			} else {
				RoutePoint prev = currentNavPoint;
				currentNavPoint = positions.elementAt(index);
				finished = false;
				if (isNavigateToNextEvent) {
					onCurrentNavPointReached(prev);
				} else {
					onCurrentNavPointReached(null);
				}
			}
		}
	}
	
	/**
	 * Returns the currently navigated point. Could be null.<br>
	 * The value will be set (set will fire some events) on following events:<br>
	 *   - positionChanged is received for the first time<br>
	 *   - moveToClosestPoint is called<br>
	 *   - moveToNext or moveToPrev is called, but only if the possible limits are not achieved<br>
	 *   - moveToBeginning is called<br>
	 *   - moveToEnd is called.
	 * @return the currentNavPoint
	 */
	public RoutePoint getCurrentlyNavigatedPoint() {
		return currentNavPoint;
	}
	
	/**
	 * @return true if some point is being navigated.
	 * @see #getCurrentlyNavigatedPoint() 
	 */
	public boolean isCurrentlyNavigatedPointSet() {
		return (currentNavPoint != null);
	}
	
	public Route getRoute() {
		return routeToNavigate;
	}

	/**
	 * Moves the navigated route point to the closest one (according current position) from the list
	 * of points in the navigated route.
	 * @see #getCurrentlyNavigatedPoint() 
	 */
	public void moveToClosestPoint() {
		// The listener fires only when the target changes by reference. A null result, from no fix
		// or an empty route, clears the target without any broadcast.
		RoutePoint prev = currentNavPoint;
		currentNavPoint = getClosestPosition();
		if (currentNavPoint != null) {
			finished = false;
			Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			it.putExtra("extra_next_point_label", currentNavPoint.getName());
			it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
			it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
			it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
			appContext.sendOrderedBroadcast(it,null);
			if (prev != currentNavPoint && stateChangeListener != null) {
				stateChangeListener.onCurrentlyNavigatedPointChanged(prev, currentNavPoint);
			}
		}
	}
	
	/**
	 * Moves the current route point to the first one in the list of points.
	 * @see #getCurrentlyNavigatedPoint() 
	 */
	public void moveToBeginning() {
		// An empty route leaves the target and finished flag as they were.
		if(!routeToNavigate.getRoutePoints().isEmpty()){
			RoutePoint prev = currentNavPoint;
			currentNavPoint = routeToNavigate.getRoutePoints().firstElement();
			finished = false;
			Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			it.putExtra("extra_next_point_label", currentNavPoint.getName());
			it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
			it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
			it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
			appContext.sendOrderedBroadcast(it,null);
			if (prev != currentNavPoint && stateChangeListener != null) {
				stateChangeListener.onCurrentlyNavigatedPointChanged(prev, currentNavPoint);
			}
		}
	}
	
	/**
	 * Moves the current route point to the last one in the list of points.
	 * @see #getCurrentlyNavigatedPoint() 
	 */
	public void moveToEnd() {
		if(!routeToNavigate.getRoutePoints().isEmpty()){
			RoutePoint prev = currentNavPoint;
			currentNavPoint = routeToNavigate.getRoutePoints().lastElement();
			finished = false;
			Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			it.putExtra("extra_next_point_label", currentNavPoint.getName());
			it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
			it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
			it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
			appContext.sendOrderedBroadcast(it,null);
			if (prev != currentNavPoint && stateChangeListener != null) {
				stateChangeListener.onCurrentlyNavigatedPointChanged(prev, currentNavPoint);
			}
		}
	}
	
	/**
	 * Requires currentNavPoint to be set. At the end of the route it still names the final point,
	 * so the previous and next extras can be the same point.
	 */
	private void onCurrentNavPointReached(RoutePoint prev) { 
		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		it.putExtra("EXTRA_NAVIGATOR_TYPE", 
				"NAVIGATOR_TYPE_ROUTE");
		if (prev != null) {
			it.putExtra("extra_previous_point_label", prev.getName());
			it.putExtra("extra_previous_point_lat", prev.getLatitude());
			it.putExtra("extra_previous_point_lon", prev.getLongitude());
		}
		it.putExtra("extra_next_point_label", currentNavPoint.getName());
		it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
		it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
		appContext.sendOrderedBroadcast(it, null);
	}
	/**
	 * Carries no extras, unlike the finish broadcast sent by PointNavigator.
	 */
	private void onFinishReached(){
		appContext.sendOrderedBroadcast(
				new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH"), null);
	}
	
	@Override
	public void positionChanged(final GpsFixData location) {
		
		// Once finished, fixes are ignored entirely, so neither currentFix nor the fields update.
		if (!finished && location != null && !location.equals(GpsFixData.BAD_FIX)) {
			currentFix = location;
			// The first usable fix only picks the starting target; arrival is checked from the
			// next fix on.
			if (currentNavPoint == null) {
				if (mode == MODE_BEGINNING) {
					moveToBeginning();
				} else if (mode == MODE_END){
					moveToEnd();
				} else {
					moveToClosestPoint();
				}
			} else {
				long distance = GeodeticUtil.getDistance(currentFix, currentNavPoint);

				double theradius = ConfigurationManager.arrivalRadius.getDouble();
				// Reaching a point moves the target on, so no rearm margin is kept. At the last
				// point moveToNext sets finished, which stops further checks.
				if (distance < theradius) {
					SoundGenerator.playLapTone();
					moveToNext(true);
				}
			}
			updateFields();
		}
	}
	
	/**
	 * Called by the three moveTo jumps with the old target, possibly null, and the new one. Steps
	 * through next and prev do not call it.
	 */
	public interface OnStateChangedListener {
		public void onCurrentlyNavigatedPointChanged(RoutePoint prev, RoutePoint next);
	}	
	public void gpsStatusChange(int status, long timestamp){ }
}
