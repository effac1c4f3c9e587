/*
 * Guides the user toward a single fixed GpsPosition, measured from the recorder's current
 * position. On each new position it writes the distance, the distance to the end, the bearing
 * relative to the heading and a direction string into trip fields. The race counts as over once
 * the user comes within the configured arrival radius, and that result is latched. Following the
 * nearest point does nothing here, and the race result is always 0.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class PositionFollower extends Follower {
	private GpsPosition followedPosition;
	/**
	 * Once set to true this is never cleared in the code shown, so arrival stays latched.
	 */
	private boolean raceOver;

	public PositionFollower(Object followee, ActivityRecorder recorder) {
		super(followee, recorder);
		// The followee must be a GpsPosition, or this cast throws.
		followedPosition = (GpsPosition) followee;
	}

	@Override
	public void followNearest(boolean bNavPoints) {
		// can't follow nearest nav points from a single nav point
	}

	@Override
	public Object getFollower() {
		return recorder.getCurrentPosition();
	}

	@Override
	public GpsPosition getOpponentPosition() {
		return followedPosition;
	}

	@Override
	public void setOpponentPosition(GpsPosition navPoint) {
		// raceOver is not reset here, so after one arrival isRaceOver still returns true for the
		// new point.
		this.followedPosition = navPoint;
	}

	@Override
	public int getRaceResult() {
		return 0;
	}

	public long getDistance() {
		long result = 0;
		// Missing data gives 0, the same value as standing exactly on the point.
		if (recorder.getCurrentPosition() != null &&
				recorder.getCurrentPosition().hasPositionData() &&
				recorder.getCurrentPosition().getGpsFixData() != null &&
				followedPosition != null) {
			result = GeodeticUtil.getDistance(recorder.getCurrentPosition().getGpsFixData(), followedPosition.getGpsFixData());
		}
		return result;
	}

	public int getBearing() {
		int result = -1;
		if (recorder.getCurrentPosition() != null && followedPosition != null &&
				recorder.getCurrentPosition().getGpsFixData() != null) {
			GpsFixData fix = recorder.getCurrentPosition().getGpsFixData();
			// Subtracting the heading from the course to the point gives a relative bearing.
			// Adding 720 keeps the value non-negative before the modulo, and values above 180
			// become negative. For example, course 350 and heading 10 give 1060 % 360 = 340, which
			// becomes -20.
			result = (int) GeodeticUtil.findTC(fix, followedPosition.getGpsFixData());
			result = (result - fix.getHeading() + 720) % 360;
			if (result > 180) {
				result -= 360;
			}
		}
		return result;
	}

	@Override
	public boolean isRaceOver() {
		if (raceOver) {
			return raceOver;
		}

		if (recorder.getCurrentPosition() != null && (followedPosition != null)) {
			GpsFixData current = recorder.getCurrentPosition().getGpsFixData();
			GpsFixData followPosition = followedPosition.getGpsFixData();
			if (current == null || followPosition == null) {
				return false;
			}
			long distance = GeodeticUtil.getDistance(current, followPosition);
			// Arrival needs the distance to be strictly less than the radius.
			raceOver = distance < ConfigurationManager.arrivalRadius.getDouble();
		}
		return raceOver;
	}

	@Override
	public void newPosition() {
		updateFields();
	}

	@Override
	public void updateFields() {
		UnitFormatter unitFormatter = new UnitFormatter();
		TripFieldManager.getFieldById(28).setValue(unitFormatter.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(31).setValue(unitFormatter.getDistanceValue(recorder.getDistToEnd()));
		// When no data is available, getBearing returns -1, and that value is shown as is.
		TripFieldManager.getFieldById(30).setValue(String.valueOf(getBearing()));
		String direction = getDirection();
		if (direction != null) {
			TripFieldManager.getFieldById(29).setValue(direction);
		} else {
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		}
	}

	@Override
	public long getDistToNextPoint() {
		return getDistance();
	}

	public String getDirection() {
		String result = null;
		if (recorder.getCurrentPosition() != null &&
				recorder.getCurrentPosition().hasPositionData() &&
				recorder.getCurrentPosition().getGpsFixData() != null &&
				followedPosition != null) {
			result = GeodeticUtil.findDirectionString(recorder.getCurrentPosition().getGpsFixData(),
					followedPosition.getGpsFixData());
		}
		return result;
	}
}
