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
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Manages track navigation.
 */
public class TrackNavigator implements LocationListener {
	/**
	 * Mode, when the navigation should start with the first point.
	 */
	public static final int MODE_BEGINNING = 1;
	/**
	 * Mode, when the navigation should start with the last point.
	 */
	public static final int MODE_END = 2;
	/**
	 * Mode, when the navigation should start with the nearest point.
	 */
	public static final int MODE_NEAREST = 3;

	private Track trackToNavigate;
	private GpsPosition currentNavPoint;
	private GpsFixData currentFix;
	private volatile boolean finished = false;
	private boolean navigateForward = true;
	private int mode = -1;
	private Context appContext;

	/**
	 * Creates instance of the navigator.
	 * 
	 * @param appContext
	 *            Application's context for broadcasting.
	 * @param trackToNavigate
	 *            track, which will be navigated.
	 * @param navigateForward
	 *            A flag which represents the direction of navigation. If true,
	 *            the track is navigated from its first point towards its last
	 *            point. If false, in the opposite direction.
	 */
	public TrackNavigator(Context appContext, Track trackToNavigate,
			boolean navigateForward) {
		this.trackToNavigate = trackToNavigate;
		this.navigateForward = navigateForward;
		this.appContext = appContext;
	}

	/**
	 * Starts the navigator with the current mode.
	 */
	public void start() {
		// Keeps the mode from any earlier start(int) call, so with no mode set the first fix snaps
		// to the nearest point.
		LocationManager.addListener(this);
	}

	/**
	 * Starts the navigator with a specific mode. Navigation mode is
	 * {@link TrackNavigator#MODE_BEGINNING}, {@link
	 * TrackNavigator#MODE_NEAREST} and {@link TrackNavigator#MODE_END}
	 * 
	 * @param mode
	 *            navigation mode.
	 */
	public void start(int mode) {
		this.mode = mode;
		LocationManager.addListener(this);
	}

	/**
	 * Stops the navigator.
	 */
	public void stop() {
		// Leaves currentNavPoint and finished as they are, so a later start resumes from the same
		// point.
		LocationManager.removeListener(this);
	}

	/**
	 * Gets the GpsPosition on the trackToNavigate which is closest to the
	 * current position. Or null if current position or track points are not
	 * available.
	 * 
	 * @return the GpsPosition on the trackToNavigate which is closest to the
	 *         current position.
	 */
	private GpsPosition getClosestPosition() {
		Vector<GpsPosition> positions = trackToNavigate.getAvailableNavPoints();
		// Returns null with no fix yet or no points, so callers must handle a null current point.
		if (currentFix == null || positions.size() == 0) {
			return null;
		}
		Vector<GpsFixData> gpsFixes = new Vector<GpsFixData>();
		for (int i = 0; i < positions.size(); i++) {
			gpsFixes.addElement(positions.elementAt(i).getGpsFixData());
		}

		// The fix list is built in the same order as positions, so the returned index applies to
		// both lists.
		int index = GeodeticUtil.findClosestPosition(gpsFixes, currentFix);
		return positions.elementAt(index);
	}

	/**
	 * Calculates the distance to the current navigation point.
	 * 
	 * @return distance to the current navigation point, or 0 if the distance
	 *         could not be calculated.
	 */
	private long getDistance() {
		if (currentFix == null || currentNavPoint == null) {
			return 0;
		} else {
			return GeodeticUtil.getDistance(currentFix, currentNavPoint
					.getGpsFixData());

		}
	}

	/**
	 * Calculates the relative bearing to the current navigation point.
	 * 
	 * @return relative bearing to the current navigation point, or -1 if the
	 *         bearing could not be calculated.
	 */
	private int getBearing() {
		int brng = -1;
		if (currentFix == null || currentNavPoint == null) {
			brng = -1;
		} else {
			double gcTC = GeodeticUtil.findTC(currentFix, currentNavPoint
					.getGpsFixData());

			brng = (int) gcTC;
			brng = brng - currentFix.getHeading();
			// Adding 720 keeps the sum positive before the modulo, since Java's % keeps the sign
			// of the dividend. For example, a course of 10 with heading 350 gives -340, then (-340
			// + 720) % 360 = 20.
			brng = (brng + 720) % 360;
			// we need to get bearing > -180 and < 180
			// so if it is greater than 180, subtract 360
			brng = brng > 180 ? brng - 360 : brng;
		}

		return brng;
	}

	/**
	 * Gets the direction string for the current navigation point.
	 * 
	 * @return direction string for the current navigation point, or null if the
	 *         direction string could not be generated.
	 */
	private String getDirection() {
		if (currentFix == null || currentNavPoint == null) {
			return null;
		} else {
			return GeodeticUtil.findDirectionString(currentFix,
					currentNavPoint.getGpsFixData());

		}
	}

	/**
	 * Gets the track distance from the current navigation point to the end of
	 * the navigation, considering the direction of navigation.
	 * 
	 * @return distance to the end of the navigation.
	 */
	private long getDistToEnd() {
		long metersToEnd = 0;
		// Uses the cumulative distances stored on each point. Going forward, the remaining
		// distance is last minus current. Going in reverse, the current point's own cumulative
		// distance is the distance back to the first point.
		if (navigateForward) {
			// With no available nav points there is no last point, so it stays null.
			Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
			GpsPosition lastNavPoint = navPoints.isEmpty() ? null
					: (GpsPosition) navPoints.lastElement();
			if (lastNavPoint != null && currentNavPoint != null) {
				metersToEnd = (long) (lastNavPoint.getDistance() - currentNavPoint
						.getDistance());
			}
		} else {
			if (currentNavPoint != null) {
				metersToEnd = (long) currentNavPoint.getDistance();
			}
		}
		return metersToEnd;
	}

	/**
	 * Updates all navigation screen fields.
	 */
	public void updateFields() {
		// Update fields
		UnitFormatter fmt = new UnitFormatter();

		// The field ids are fixed slots on the navigation screen, all refreshed on every usable
		// fix.
		TripFieldManager.getFieldById(28).setValue(
				fmt.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(31).setValue(
				fmt.getDistanceValue(getDistToEnd()));
		TripFieldManager.getFieldById(30).setValue(
				String.valueOf(getBearing()));
		String direction = getDirection();
		if (direction != null) {
			TripFieldManager.getFieldById(29).setValue(
					direction);
		} else {
			// Clears the direction field instead of leaving a stale value when there is no fix or
			// point.
			TripFieldManager.getFieldById(29).setValue(
					TripField.BLANK);
		}
	}

	/**
	 * Moves to the next point of the trackToNavigate, considering the direction
	 * of navigation.
	 */
	public void moveToNext() {
		moveToNext(false);
	}

	/**
	 * Points the navigator to the previous navigation point of the
	 * trackToNavigate, considering the direction of navigation.
	 */
	public void moveToPrev() {
		// Backward in navigation terms means the opposite index direction when the track is
		// navigated in reverse.
		if (navigateForward) {
			prev(false);
		} else {
			next(false);
		}
	}

	/**
	 * Checks if moving back is available. If the current point is no longer
	 * on the track, moves to the closest point instead.
	 * 
	 * @return true if moving back is available.
	 */
	public boolean canMoveToPrev() {
		if (currentNavPoint == null) {
			return false;
		}
		Vector positions = trackToNavigate.getAvailableNavPoints();
		// When the track's available points no longer hold the current point, the navigator snaps
		// to the closest one. This returns false whenever a point was found, so buttons stay
		// disabled until the next check. It reads the index only when no closest point exists.
		if (!positions.contains(currentNavPoint)) {
			moveToClosestPoint();
			if (currentNavPoint != null) {
				return false;
			}
		}

		// indexOf returns -1 if the point is still missing, which the idx <= 0 check treats as "no
		// previous".
		int idx = positions.indexOf(currentNavPoint);
		if (navigateForward) {
			if (idx <= 0) {
				return false;
			} else {
				return true;
			}
		} else {
			if (idx >= positions.size() - 1) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Checks if moving forward is available. If the current point is no longer
	 * on the track, moves to the closest point instead.
	 * 
	 * @return true if moving forward is available.
	 */
	public boolean canMoveToNext() {
		if (currentNavPoint == null) {
			return false;
		}
		Vector positions = trackToNavigate.getAvailableNavPoints();
		// Same snap-to-closest handling as canMoveToPrev. After a successful snap this returns
		// false rather than checking the new index.
		if (!positions.contains(currentNavPoint)) {
			moveToClosestPoint();
			if (currentNavPoint != null) {
				return false;
			}
		}

		int idx = positions.indexOf(currentNavPoint);
		if (navigateForward) {
			if (idx >= positions.size() - 1) {
				return false;
			} else {
				return true;
			}
		} else {
			if (idx <= 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Moves to the next point in the navigator which is representation of the
	 * track.
	 * 
	 * @param broadcastArrivedPoint
	 *            flag which tells to broadcast arrived point event.
	 */
	private void moveToNext(boolean broadcastArrivedPoint) {
		// Forward in navigation terms is decreasing index when navigating in reverse.
		if (navigateForward) {
			next(broadcastArrivedPoint);
		} else {
			prev(broadcastArrivedPoint);
		}
	}

	/**
	 * Shifts the navigator forward.
	 * 
	 * @param broadcastArrivedPoint
	 *            flag which tells to broadcast arrived point event.
	 */
	private void next(boolean broadcastArrivedPoint) {
		if (currentNavPoint == null) {
			return;
		}
		Vector positions = trackToNavigate.getAvailableNavPoints();
		int index = positions.indexOf(currentNavPoint);
		// The current point is not in the list, so the navigator re-anchors to the nearest point
		// instead of stepping.
		if (index == -1) {
			moveToClosestPoint();
		} else {
			index++;
			// Past the last point the current point is kept, so it stays valid for the broadcast
			// below. The finish event is always sent after the point event.
			if (index >= positions.size()) {
				finished = true;
				if (broadcastArrivedPoint) {
					onCurrentNavPointReached(currentNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
				onFinishReached();
			} else {
				// Keeps the departed point so listeners get both the previous and the next point
				// in one broadcast.
				GpsPosition lastNavPoint = currentNavPoint;
				currentNavPoint = (GpsPosition) positions.elementAt(index);
				finished = false;
				if (broadcastArrivedPoint) {
					onCurrentNavPointReached(lastNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
			}
		}
	}

	/**
	 * Shifts the navigator backward.
	 * 
	 * @param broadcastArrivedPoint
	 *            flag which tells to broadcast arrived point event.
	 */
	private void prev(boolean broadcastArrivedPoint) {
		if (currentNavPoint == null) {
			return;
		}
		Vector positions = trackToNavigate.getAvailableNavPoints();
		int index = positions.indexOf(currentNavPoint);
		if (index == -1) {
			moveToClosestPoint();
		} else {
			index--;
			// Mirror of next: before the first point, the navigator finishes and stays on the
			// current point.
			if (index < 0) {
				finished = true;
				if (broadcastArrivedPoint) {
					onCurrentNavPointReached(currentNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
				onFinishReached();
			} else {
				GpsPosition lastNavPoint = currentNavPoint;
				currentNavPoint = (GpsPosition) positions.elementAt(index);
				finished = false;
				if (broadcastArrivedPoint) {
					onCurrentNavPointReached(lastNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
			}
		}
	}

	/**
	 * Returns currently navigated point.
	 * 
	 * @return the navigation point, or null if not set yet.
	 */
	public GpsPosition getCurrentlyNavigatedPoint() {
		return currentNavPoint;
	}

	/**
	 * Sets the current point to the nearest point on the given trackToNavigate.
	 */
	public void moveToClosestPoint() {
		currentNavPoint = getClosestPosition();
		if (currentNavPoint != null) {
			finished = false;
			Intent intent = new Intent(
					"com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			intent.putExtra("EXTRA_NAVIGATOR_TYPE",
					"NAVIGATOR_TYPE_TRACK");
			intent
					.putExtra("extra_next_point_label", currentNavPoint
							.getNavLabel());
			intent.putExtra("extra_next_point_action", currentNavPoint
					.getNavAction());
			intent.putExtra("extra_next_point_lat", currentNavPoint
					.getGpsFixData().getLatitude());
			intent.putExtra("extra_next_point_lon", currentNavPoint
					.getGpsFixData().getLongitude());
			// A snap carries only next-point extras, so receivers see no previous point.
			appContext.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * Sets the current point to the first point on the given trackToNavigate.
	 */
	public void moveToBeginning() {
		// Unlike the closest-point search, this uses getPositions, not getAvailableNavPoints. The
		// chosen point may then be missing from the list that next and prev search, which sends
		// them to the closest point.
		if (!trackToNavigate.getPositions().isEmpty()) {
			GpsPosition lastNavPoint = currentNavPoint;
			this.currentNavPoint = trackToNavigate.getPositions()
					.firstElement();
			finished = false;
			Intent intent = new Intent(
					"com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			intent
					.putExtra("extra_next_point_label", currentNavPoint
							.getNavLabel());
			intent.putExtra("EXTRA_NAVIGATOR_TYPE",
					"NAVIGATOR_TYPE_TRACK");
			intent.putExtra("extra_next_point_lat", currentNavPoint
					.getGpsFixData().getLatitude());
			intent.putExtra("extra_next_point_lon", currentNavPoint
					.getGpsFixData().getLongitude());
			appContext.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * Sets the current point to the last point on the given trackToNavigate.
	 */
	public void moveToEnd() {
		// Picks the end of getPositions, with the same list difference as moveToBeginning.
		if (!trackToNavigate.getPositions().isEmpty()) {
			GpsPosition lastNavPoint = currentNavPoint;
			this.currentNavPoint = trackToNavigate.getPositions()
					.lastElement();
			finished = false;
			Intent intent = new Intent(
					"com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			intent
					.putExtra("extra_next_point_label", currentNavPoint
							.getNavLabel());
			intent.putExtra("EXTRA_NAVIGATOR_TYPE",
					"NAVIGATOR_TYPE_TRACK");
			intent.putExtra("extra_next_point_lat", currentNavPoint
					.getGpsFixData().getLatitude());
			intent.putExtra("extra_next_point_lon", currentNavPoint
					.getGpsFixData().getLongitude());
			appContext.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * Notifies the listeners that the current point has been reached.
	 * 
	 * @param lastPoint
	 *            previous point.
	 */
	private void onCurrentNavPointReached(GpsPosition lastPoint) {
		Intent intent = new Intent(
				"com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		intent.putExtra("EXTRA_NAVIGATOR_TYPE",
				"NAVIGATOR_TYPE_TRACK");
		if (lastPoint != null) {
			intent.putExtra("extra_previous_point_label", lastPoint
					.getNavLabel());
			intent.putExtra("extra_previous_point_action", lastPoint
					.getNavAction());
			intent.putExtra("extra_previous_point_lat", lastPoint
					.getGpsFixData().getLatitude());
			intent.putExtra("extra_previous_point_lon", lastPoint
					.getGpsFixData().getLongitude());
		}
		// Dereferences currentNavPoint without a check. Callers reach this only after next or prev
		// confirmed a non-null point.
		intent.putExtra("extra_next_point_label", currentNavPoint
				.getNavLabel());
		intent.putExtra("extra_next_point_action", currentNavPoint
				.getNavAction());
		intent.putExtra("extra_next_point_lat", currentNavPoint
				.getGpsFixData().getLatitude());
		intent.putExtra("extra_next_point_lon", currentNavPoint
				.getGpsFixData().getLongitude());
		appContext.sendOrderedBroadcast(intent, null);
	}

	/**
	 * Notifies the listeners that the end of the track has been reached.
	 */
	private void onFinishReached() {
		Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		appContext.sendOrderedBroadcast(intent, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void positionChanged(GpsFixData position) {
		// Once the end is reached, fixes are ignored, so no more fields update or events fire
		// until a move method clears the finished flag.
		if (finished || position == null
				|| position.equals(GpsFixData.BAD_FIX)) {
			return;
		}
		currentFix = position;
		// The first usable fix chooses the start from the mode given to start(int). Any other
		// mode, including the default -1, uses the nearest point.
		if (currentNavPoint == null) {
			if (mode == MODE_BEGINNING) {
				moveToBeginning();
			} else if (mode == MODE_END) {
				moveToEnd();
			} else {
				moveToClosestPoint();
			}
		} else {
			long distance = GeodeticUtil.getDistance(currentFix, currentNavPoint
					.getGpsFixData());
			// The arrival check runs only once a nav point exists, so the first fix only picks the
			// starting point. Each later fix inside the radius plays a tone and advances exactly
			// one point.
			if (distance < ConfigurationManager.arrivalRadius.getDouble()) {
				SoundGenerator.playLapTone();
				moveToNext(true);
			}
		}
		updateFields();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void gpsStatusChange(int status, long ttnf) {
		// Nothing to do here.
	}

}
