package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;

import java.util.Vector;

/**
 * Base class for followers that track a followee while an ActivityRecorder is running, and that
 * report distance, race state and opponent position.
 */
public abstract class Follower {
	protected Object followee;
	protected ActivityRecorder recorder;

	protected boolean isRaceOver;
	protected int prevRaceResult;
	protected boolean followBackwards;
	protected GpsPosition opponentPosition;

	public Follower(Object followee, ActivityRecorder recorder) {
		this.followee = followee;
		this.recorder = recorder;
	}

	abstract public void newPosition();

	abstract public void updateFields();

	public Object getFollowee() {
		return followee;
	}

	abstract public boolean isRaceOver();
	abstract public int getRaceResult();

	public void setFollowBackwards(boolean followBackwards) {
		this.followBackwards = followBackwards;
	}

	abstract public Object getFollower();
	abstract public GpsPosition getOpponentPosition();

	/**
	 * Setting the opponent (non-moving) position.
	 */
	public void setOpponentPosition(GpsPosition navPoint) {}

	/**
	 * if autonavigating, follow nearest point on tracks or nav points
	 */
	abstract public void followNearest(boolean bNavPoints);

	/**
	 * find the next nav point that you're approaching
	 * @return the distance to the next nav point,
	 * -1 if there's no next nav point.
	 */
	public long getDistToNextPoint() {
		return -1;
	}

	/**
	 * Get the closest position from the track. If following nearest nav points
	 * is enabled, only the nav points available on the track are considered,
	 * otherwise the track positions are used.
	 * @param track
	 * @param currentPos
	 * @param followNavPoints
	 * @return closest position or -1 if can't be computed
	 */
	public static int getClosestPosition(Track track, GpsFixData currentPos, boolean followNavPoints) {
		// Stays -1 when either argument is null.
		int result = -1;
		if (track != null && currentPos != null) {
			Vector<GpsPosition> positions = null;
			// If we're following nearest nav points, only use those navigation points
			// which are associated with this track. Otherwise, use the track
			// points themselves.
			if (followNavPoints) {
				// Nav points give a sparser candidate set than the full track, so the returned
				// index refers to whichever list was chosen here, not always to the track
				// positions.
				positions = track.getAvailableNavPoints();
			} else {
				positions = track.getPositions();
			}

			Vector<GpsFixData> gpsFixes = new Vector<GpsFixData>();
			for (int i = 0; i < positions.size(); i++) {
				gpsFixes.addElement(
						positions.elementAt(i).getGpsFixData());
			}

			// The index is into gpsFixes, which lines up one to one with positions.
			result = GeodeticUtil.findClosestPosition(gpsFixes, currentPos);
		}

		return result;
	}
}
