/*
 * Races the recorder's current trip against a recorded trip by elapsed time, keeping all race
 * state in its own fields rather than extending Follower. getRaceResult reads the current distance
 * and time and looks up the followed trip's point nearest that time through getPositionAtTime. It
 * converts the distance gap into seconds. The scan cursor and opponent position persist between
 * calls, so each lookup continues from where the last one stopped. The race ends when the followed
 * points run out or the current distance reaches the followed total.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Vector;

/**
 * Follows a trip by comparing against the followed trip's position at the same elapsed time.
 */
public class TripFollower  {
	
	private Trip followedTrip ;
	private ActivityRecorder recorder;
	private Vector followedTrackPositions;
	private Track followedTrack;
	private GpsPosition opponentPosition;
	private boolean isRaceOver;
	/**
	 * Returned after the race ends, and kept when a later calculation throws.
	 */
	private int prevRaceResult;
	
	public TripFollower(Trip tripToFollow, ActivityRecorder recorder) {
		this.recorder = recorder;
		followedTrip = tripToFollow;		
	}	

	public int getRaceResult() {
		int result = 0;
		if(!isRaceOver && getCurrentTrip() != null) {
			
			result = prevRaceResult;
			
			try {
				double myDistance = getCurrentTrip().getTotalDistance();
				int myTime = getCurrentTrip().getTotalTime();
				GpsPosition position = getPositionAtTime(myTime);	
				
				if (position != null) {
					double opponentDistance = position.getDistance();
					int myAvgSpeed;
					if (opponentDistance > myDistance) {
						// Here the whole product is divided before truncation: an average of 18.5
						// gives 18500 / 3600 = 5.13, stored as 5.
						myAvgSpeed = (int)(getCurrentTrip().getAverageSpeed() * 1000 / 3600); //m/s
					} else {
						myAvgSpeed = (int) (followedTrip.getAverageSpeed() * 1000 / 3600);
					}					
					if (myDistance >= getFollowedTrip().getTotalDistance()) {
						isRaceOver = true;
					}			
					
					if (myAvgSpeed > 0) {
						// Example: 900 against 1000 at 4 gives -100 / 4 = -25, negative when
						// behind.
						result = (int) (myDistance - opponentDistance) / myAvgSpeed;
					}						
					// Identical distances use the time difference between the opponent point and
					// now instead.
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
	
	/**
	 * Walks the followed trip's tracks from the cached one and returns the point closest in time,
	 * choosing between the first point at or after the time and the one before it.
	 */
	private GpsPosition getPositionAtTime(int time) {		
		
		GpsPosition prevPosition = null;
		boolean foundOpponentPosition = false;
		
		// After the race ends, the opponent stays on its last position.
		if (isRaceOver)	{
			return opponentPosition;
		}
		
		int trackIndex = 0;
		if(followedTrack != null){
			trackIndex = followedTrip.getTracks().indexOf(followedTrack);			
		}	
		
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
								if (myRace == 0 || (prevPosition != null && myRace < (time - prevPosition.getTime()))) {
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
				// Clearing the cursor makes the next loop pass start the next track.
				followedTrackPositions = null;
				followedTrack = null;
			}	
		}


		// No point reached the time in any remaining track, so the race ends on the last point
		// examined.
		if(!foundOpponentPosition) {
			// No more points so assume the race is over
			isRaceOver = true;
			opponentPosition = prevPosition;

		} 
		return opponentPosition;
	}

	public Trip getFollowedTrip() {
		return followedTrip;
	}

	/**
	 * Null when no recorder was supplied.
	 */
	public Trip getCurrentTrip() {
		Trip currTrip = null;
		if(recorder != null) {
			currTrip = recorder.getCurrentTrip();			
		}
		return currTrip;
	}
	
	public GpsPosition getOpponentPosition() {
		return opponentPosition;
	}

	public boolean isRaceOver() {
		return isRaceOver;
	}
}
