/*
 * Guides the recorder along a whole trip by delegating to a TrackLocationFollower for one track at
 * a time. followNearest looks at tracks from a starting index onward and chooses the one whose
 * closest point lies nearest the current fix. newPosition passes each fix to that track follower;
 * when its track is finished and auto-advance is on, it searches again from the next track.
 * updateFields copies distance to next point, distance to end, bearing and direction from the
 * track follower's PositionFollower into the trip fields. The race ends when no track offers a
 * point or the last track is done.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

public class TripLocationFollower extends Follower {

	private Trip followedTrip;

	/**
	 * Null until a track is chosen; the queries below fall back to zero or null while it is.
	 */
	private TrackLocationFollower trackFollower;
	
	/**
	 * When false, finishing one track does not move on to the next one.
	 */
	private boolean continueAfterArrival = true;
	/**
	 * Set by the nearest-track search and cleared when a fixed position is followed; it lets
	 * updateFields retry the search while no track is chosen.
	 */
	private boolean autoFollow;
	private boolean isRaceOver;

	public TripLocationFollower(Object followee, ActivityRecorder recorder) {
		super(followee, recorder);
		followedTrip = (Trip)followee;
		// Only for this configured app type, the trip's start and end navigation points are set
		// under its write lock, which is released even if setting them throws.
		if (ConfigurationManager.appType.get() == 2L) {
			followedTrip.writeLock();
			try {
				followedTrip.setStartEndNavPoints();
			} finally {
				followedTrip.writeUnlock();
			}
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getFollower()
	 */
	public Object getFollower() {
		return recorder.getCurrentTrip();
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#followNearest()
	 */
	public void followNearest(boolean followNavPoints) {
		followNearest(followNavPoints, 0);
	}
	
	public void followNearest(boolean followNavPoints, int trackOffsetIndex) {
		 // Set even when there is no fix yet, so updateFields keeps retrying the search.
		 autoFollow = true;
		if (recorder.getCurrentPosition() != null) {
			Vector tracks = followedTrip.getTracks();
			Track closestTrack = null; long closestDistance = 0;
			// Cleared before searching, so a search that finds nothing leaves no earlier track
			// follower behind.
			trackFollower = null;
			for (int i = trackOffsetIndex; i < tracks.size(); i++) {
				Track track = (Track)tracks.elementAt(i);
				int index = getClosestPosition(track, recorder.getCurrentPosition().getGpsFixData(), followNavPoints);
				if (index != -1) {
					GpsFixData closestFix = track.getPositions().elementAt(index).getGpsFixData();
					long currentTrackDist = GeodeticUtil.getDistance(closestFix, recorder.getCurrentPosition().getGpsFixData());
					// The first track with a closest point becomes the initial candidate; later
					// tracks replace it only when strictly closer.
					if (closestTrack == null) {
						//first
						closestDistance = currentTrackDist;
						closestTrack = track;
					} else if (currentTrackDist < closestDistance) {
						//closer than others
						closestDistance = currentTrackDist;
						closestTrack = track;
					}
				} 
			}
			// Example: starting at index 1 of three tracks, with track 1 at 90 and track 2 at 40,
			// track 2 is followed. If no track yields a point, the race ends.
			if (closestTrack != null) {
				trackFollower = new TrackLocationFollower(closestTrack, recorder);
				// The track follower takes on this follower's direction before its own
				// nearest-point search.
				trackFollower.setFollowBackwards(followBackwards);
				trackFollower.followNearest(followNavPoints);
			} else {
				isRaceOver = true;
			}	
		}
	}

	public void followTrack(Track track, boolean followNearest, boolean shouldAutoAdvance,
			GpsPosition gpsPosition) {
		// Choosing a track by hand reopens the race. It then targets the track's nearest
		// navigation point or the given position; with neither, the track follower starts with no
		// target.
		isRaceOver = false;
		trackFollower = new TrackLocationFollower(track, recorder);
		trackFollower.setFollowBackwards(followBackwards);
		continueAfterArrival = shouldAutoAdvance;
		if (followNearest) {
			trackFollower.followNearest(true);
		} else if (gpsPosition != null) {
			autoFollow = false;
			trackFollower.followPosition(gpsPosition);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#updateFields()
	 */
	public void updateFields() {
		// With no track follower, one nearest-track search is tried; if that still yields none,
		// the fields are left untouched.
		if (trackFollower == null) {
			if (autoFollow && !isRaceOver) {
				followNearest(true);
			}
			if (trackFollower == null) {
				return;
			}
		}
		//distance to next
		UnitFormatter unitFormatter = new UnitFormatter();
		// A new UnitFormatter converts the raw distances into display values.
		TripFieldManager.getFieldById(28).setValue(unitFormatter.getDistanceValue(trackFollower.positionFollower.getDistance()));

		//distance to end
		TripFieldManager.getFieldById(31).setValue(unitFormatter.getDistanceValue(recorder.getDistToEnd()));

		//direction or bearing
		TripFieldManager.getFieldById(30).setValue(String.valueOf(trackFollower.positionFollower.getBearing()));
		// A null direction is shown as the blank field value.
		String direction = trackFollower.positionFollower.getDirection();
		if(direction != null)
			TripFieldManager.getFieldById(29).setValue(direction);
		else
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getOpponentPosition()
	 */
	public GpsPosition getOpponentPosition() {
		return trackFollower != null ? trackFollower.getOpponentPosition() : null;
	}
	
	public void setOpponentPosition(GpsPosition position) {
		if (trackFollower != null) {
			trackFollower.setOpponentPosition(position);
		}
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getRaceResult()
	 */
	public int getRaceResult() {
		// Following by location makes no time comparison, so the result stays zero.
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
		if (trackFollower != null) {
			// Fixes go to the track follower only while its track is still running.
			if (!trackFollower.isRaceOver()) {
				trackFollower.newPosition();
			} else if (!isRaceOver && continueAfterArrival) {
				// Example: finishing track 1 of 3 restarts the search from index 2; finishing
				// track 2 gives 3, which is past the end, so the race is over.
				int offSetIndex = followedTrip.getTracks().indexOf(trackFollower.getFollowee());
				offSetIndex++;
				if (offSetIndex >= followedTrip.getTracks().size()) {
					isRaceOver = true;
				} else {
					// find the next nearest
					followNearest(true, offSetIndex);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getDistToNextPoint()
	 */
	public long getDistToNextPoint(){
		long dist = 0;
		if(trackFollower != null){
			dist = trackFollower.getDistToNextPoint();
		}
		return dist;	
	}
	
	public Track getFollowedTrack() {
		// The followee of the current track follower, or null before a track is chosen.
		return trackFollower != null ? (Track)trackFollower.getFollowee() : null;
	}
	
	
}
