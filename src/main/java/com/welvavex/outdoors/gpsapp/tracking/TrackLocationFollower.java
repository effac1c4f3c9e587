/*
 * Guides the recorder along one track, point by point, through either its navigation points or all
 * its recorded positions. followNearest picks the point closest to the current fix. Each
 * newPosition call then asks a PositionFollower for that point whether it has been reached; if so,
 * a lap tone plays and followNext steps forward, or backward when followBackwards is set. Stepping
 * past either end of the list ends the race. followedPosition and positionFollower are replaced
 * together, so distance and opponent queries refer to the same target.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;

import java.util.Vector;

public class TrackLocationFollower extends Follower {

	private Track followedTrack;
	/**
	 * Picks which list followNext walks; followNearest overwrites it, so later steps stay in the
	 * list the nearest point came from.
	 */
	private boolean followingNavPoints = true;
	
	private GpsPosition followedPosition;
	
	/**
	 * Package-visible so TripLocationFollower can read the target's distance, bearing and
	 * direction directly.
	 */
	PositionFollower positionFollower;

	public TrackLocationFollower(Object followee, ActivityRecorder recorder) {
		super(followee, recorder);
		followedTrack = (Track) followee;
	}
	
	/**
	 * Starts following the given GPS position.
	 * @param position
	 */
	public void followPosition(GpsPosition position) {
		followedPosition = position;
		// No search is made here, and the race-over flag is left as it is.
		positionFollower = new PositionFollower(followedPosition, recorder);
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#followNearest()
	 */
	public void followNearest(boolean followNavPoints) {
		// Does nothing without a current fix or a track, or once the race is over, so the previous
		// target stays in place.
		if (recorder.getCurrentPosition() != null && followedTrack != null && !isRaceOver()) {
			followingNavPoints = followNavPoints;
			// A result of -1 means no candidate was found; the earlier followedPosition, if any,
			// is kept and gets a fresh PositionFollower.
			int index = getClosestPosition(followedTrack, recorder.getCurrentPosition().getGpsFixData(), followNavPoints);
			if (index != -1) {
				if (followNavPoints) {
					followedPosition = followedTrack.getAvailableNavPoints().elementAt(index);
				} else {
					followedPosition = followedTrack.getPositions().elementAt(index);
				}
			}
			if(followedPosition!=null){
				positionFollower = new PositionFollower(followedPosition, recorder);
			}
		}
	}
	
	/**
	 * Moves on to the next position of the track, or ends the race
	 * when there is none left.
	 */
	public void followNext() {
		// With no target yet, the first step is a nearest-point search rather than an index step.
		if (followedPosition == null) {
			followNearest(followingNavPoints);
		} else {
			Vector<GpsPosition> positions;
			if (followingNavPoints) {
				positions = followedTrack.getAvailableNavPoints();
			} else {
				positions = followedTrack.getPositions();
			}
			int index = positions.indexOf(followedPosition);
			if (followBackwards) {
				index--;
			} else {
				index++;
			}
			// Example: with 5 points and the target at index 4, a forward step gives 5 and fails
			// the bound; at index 0, a backward step gives -1. Either case ends the race.
			if (index < positions.size() && index >= 0) {
				followedPosition = positions.elementAt(index);
				positionFollower = new PositionFollower(followedPosition, recorder);
			} else {
				Debug.debugWrite("****** Track Race Over ******* ");
				isRaceOver = true;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getFollower()
	 */
	public Object getFollower() {
		return recorder.getCurrentTrip().getCurrentTrack();
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#updateFields()
	 */
	public void updateFields() {
	}

	/**
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getOpponentPosition()
	 */
	public GpsPosition getOpponentPosition() {
		return followedPosition;
	}
	
	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getRaceResult()
	 */
	public int getRaceResult() {
		// Track following makes no time comparison, so the result stays at zero.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#isRaceOver()
	 */
	public boolean isRaceOver() {
		return isRaceOver;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#newPosition()
	 */
	public void newPosition() {
		if(positionFollower != null && !isRaceOver()){
			if(positionFollower.isRaceOver()) {
				SoundGenerator.playLapTone();
				followNext();
			}
		}
	}
	
	public synchronized void setOpponentPosition(GpsPosition position) {
		// Setting an opponent by hand reopens a finished race and points both the target and its
		// PositionFollower at the given position.
		isRaceOver = false;
		positionFollower = new PositionFollower(position, recorder);
		followedPosition = position;
	}
	
	
	public long getDistToNextPoint(){
		long dist = 0;
		if(positionFollower != null){
			dist = positionFollower.getDistance();
		}
		return dist;
	}
}
