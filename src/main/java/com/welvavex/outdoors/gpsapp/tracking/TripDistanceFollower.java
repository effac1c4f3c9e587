/*
 * Races the recorder's current trip against a recorded trip by comparing where each was after the
 * same elapsed time. getRaceResult takes the current trip's total distance and time, then asks
 * getPositionAtTime for the followed trip's point nearest that time. It turns the distance gap
 * into seconds using an average speed. getPositionAtTime resumes from the cached track and
 * opponent position, so it expects the time to grow between calls. Once the followed points run
 * out, or the current distance reaches the followed total, the race is over and the last result is
 * returned unchanged.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Vector;

/**
 * 
 * A Follower that races a trip based on distances covered.
 *
 */
public class TripDistanceFollower extends Follower {
	
	private Trip followedTrip ;
	/**
	 * Cursor into the followed trip: the track where the last scan stopped, and that track's
	 * positions. Both are cleared when the scan moves to the next track.
	 */
	private Vector followedTrackPositions;
	private Track followedTrack;

	public TripDistanceFollower(Object tripToFollow,
			ActivityRecorder recorder) {
		super(tripToFollow, recorder);
		followedTrip = (Trip)followee;
	}	

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getRaceResult()
	 */
	public int getRaceResult() {
		int result = 0;
		// After the race ends, or with no current trip, the stored result is returned.
		if(!isRaceOver() && getTripFollower() != null) {
			
			// Starting from the previous result means an exception in the try block yields that
			// value instead of zero.
			result = prevRaceResult;
			
			try {
				double myDistance = getTripFollower().getTotalDistance();
				int myTime = getTripFollower().getTotalTime();
				GpsPosition position = getPositionAtTime(myTime);	
				
				if (position != null) {
					double opponentDistance = position.getDistance();
					int myAvgSpeed;
					// The cast applies before the division by 3600, so an average of 18.0 gives
					// 18000 / 3600 = 5. Averages below 3.6 give 0, and then no distance conversion
					// is done.
					if (opponentDistance > myDistance) {
						myAvgSpeed = (int) 
						        (getTripFollower().getAverageSpeed() * 1000) / 3600; 
					} else {
						myAvgSpeed = (int) 
						         (followedTrip.getAverageSpeed() * 1000) / 3600;
					}					
					if (myDistance >= ((Trip) getFollowee()).getTotalDistance()) {
						isRaceOver = true;
					}			
					
					if (myAvgSpeed > 0) {
						// Integer division. Example: 1200 against 1100 at speed 5 gives 100 / 5 =
						// 20, positive when ahead.
						result = (int) (myDistance - opponentDistance) / myAvgSpeed;
					}						
					// Equal distances override the result with the gap between the opponent
					// point's time and the current time.
					if (myDistance == opponentDistance) {
						result = position.getTime() - myTime;
					}
				}
				
				// Record result in case we've finished the trip!
				prevRaceResult = result;
			} catch (Exception e) {
				
			}
		} else {
			result = prevRaceResult;
		}
		
		return result;
	}
	
	private GpsPosition getPositionAtTime(int time) {		
		
		GpsPosition prevPosition = null;
		boolean foundOpponentPosition = false;
		
		if (isRaceOver) {
			return opponentPosition;
		}
		
		int trackIndex = 0;
		if(followedTrack != null){
			trackIndex = followedTrip.getTracks().indexOf(followedTrack);			
		}	
		
		// A cached opponent position already at or past the requested time is reused without
		// scanning.
		if (opponentPosition != null) {
			if (opponentPosition.getTime() >= time) {
				foundOpponentPosition = true;
			}
			prevPosition = opponentPosition;
		} 

		// Not found previous position
		if (!foundOpponentPosition) {
			
			for (int trackIt = trackIndex;trackIt < followedTrip.getTracks().size();trackIt++) {
				
				if(followedTrack == null){
					followedTrack = (Track)followedTrip.getTracks().elementAt(trackIt);	
				}
				
				if (followedTrackPositions == null && followedTrack != null) {
					followedTrackPositions = followedTrack.getPositions();
				}

				if (followedTrackPositions != null) {

					// Search through the points until we find the closest one
					for (int i = 0; i < followedTrackPositions.size(); i++) {
						
		
						GpsPosition position = (GpsPosition) followedTrackPositions.elementAt(i);
						
						if (position.getTime() >= time) {						
							int myRace = position.getTime() - time;
							
							if (prevPosition != null) {
								// Use the closest position
								if (myRace == 0 || (prevPosition != null && myRace < time - prevPosition.getTime())) {
									opponentPosition = position;
								} else {
									opponentPosition = prevPosition;
								}
							} else {
								opponentPosition = position;
							}	
							
							foundOpponentPosition = true;
							break;
						}					
						prevPosition = position;	
					}						
				}	
				
				if (foundOpponentPosition) {
					break;
				}
				// No point in this track reached the time; clearing both makes the next iteration
				// load the following track.
				followedTrackPositions = null;
				followedTrack = null;
			}	
		}


		// Every track was scanned without reaching the time, so the race ends on the last point
		// seen.
		if(!foundOpponentPosition) {
			// No more points so assume the race is over
			isRaceOver = true;
			opponentPosition = prevPosition;

		} 
		return opponentPosition;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getFollowee()
	 */
	public Object getFollowee() {
		return followedTrip;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getFollower()
	 */
	public Object getFollower() {
		Trip currTrip = null;
		if(super.recorder != null) {
			currTrip = super.recorder.getCurrentTrip();			
		}
		return currTrip;
	}

	private Trip getTripFollower(){
		return (Trip)getFollower();
	}
	
	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#getOpponentPosition()
	 */
	public GpsPosition getOpponentPosition() {
		return opponentPosition;
	}

	/* (non-Javadoc)
	 * @see com.welvavex.outdoors.gpsapp.tracking.Follower#isRaceOver()
	 */
	public boolean isRaceOver() {
		return isRaceOver;
	}

	/**
	 * Distance racing needs no nearest-point search, per-fix handling or field updates, so these
	 * three do nothing.
	 */
	public void followNearest(boolean followNavPoint) {
	}

	public void newPosition() {
	}

	public void updateFields() {
	}

}
