package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Timer;

/**
 * Base class that encapsulates basic recording/tracking capability.
 */
public abstract class Recorder {
		
	protected UnitFormatter unitFormatter;
	
	/** State constants */
	public static final int STATE_STARTING = 1;
	
    public static final int STATE_RECORDING = 2;
	
	public static final int STATE_FOLLOWING = 3;
	
	public static final int STATE_RESTING = 4;
	
	public static final int STATE_UNACCOUNTED = 5;
	
	public static final int STATE_PAUSED = 6;
	
	public static final int STATE_RESUMED = 7;
	
	public static final int STATE_STOPPED = 8;
	
	public static final int STATE_ERROR_CAUGHT = 9;	
	
	public static final int STATE_OUT_OF_MEM_ERROR_CAUGHT = 10;
	
	public static final int STATE_LOW_MEM = 11;

	/** Current state of the recorder. */
	protected volatile int state = STATE_STOPPED;

	/** The current GPS status as given by the system. */
	protected int gpsStatus = 0;

	protected boolean isPaused;

	protected boolean isResting;

	protected Trip currentTrip;
	
	protected boolean isProgram;

	/** The listener to updates from the Activity recorder. */
	protected RecordingListener recordingListener;
	
	protected boolean isGpsOut;
	
	/** The time when the GPS went out. */
	protected int gpsOutStartTime;

	protected int raceResultTime;

	protected Activity activity;

	protected ProgramWorkout programWorkout;
		
	protected Timer notifyTimer;
	
	protected boolean notifiedGpsOkStatus;
	
	/** Stores the previous GPS position */
	protected GpsPosition prevPosition;
	
	/** Stores the current (most up-to-date) GPS position. */
	protected GpsPosition currentPosition;
	
	/**
	 * Stores the current GPS position to be used when the recorder
	 * is stopped.
	 */
	public GpsPosition currentTempPosition;

	/** Object used for following a Trip. */
	protected Follower follower;

	/** Stores the current redundant GPS position */
	protected GpsPosition currentRedundantPosition;

	/** Stores the first redundant GPS position. */
	protected GpsPosition firstRedundantPosition;

	protected Trip followedTrip;	
	
	protected boolean isIgnoringPosition;
	
	/** Flag to indicate if the recorder is following a trip. */
	protected boolean isFollowingTrip;
	
	protected boolean racing;
	
	/**
	 * Clears per-run position and GPS-out tracking; state, trip, follower and race fields are left
	 * as they are.
	 */
	protected void reset() {
		currentPosition = null;
		gpsOutStartTime = 0;
		isResting = false;
		isGpsOut = false;
		isPaused = false;
	}

	public abstract void pause();
	
	public abstract void start();	
	
	public abstract void resume();	

	/**
	 * Returns the last calculated race result.
	 */
	public int getRaceResult() {
		// Only refreshed by calculateRaceResult, so this may be stale until that runs again.
		return raceResultTime;
	}

	/**
	 * @return true unless the recorder is stopped.
	 */
	public boolean isRecording() {
		// Every state but STATE_STOPPED counts as recording, including paused, resting and error
		// states.
		return state != STATE_STOPPED;
	}

	/**
	 * @return true if the recorder is paused.
	 */
	public boolean isPaused() {
		// Reads state, not the isPaused field, so the two can disagree.
		return state == STATE_PAUSED;
	}
	
	public boolean isResting() {
		return isResting;
	}
	
	/**
	 * @return true if either following another trip or a position.
	 */
	public boolean isRacingOrFollowing() {
		// Despite the name, racing is not checked here; only the following flag is returned.
		return isFollowingTrip;
	}
	
	/**
	 * @return true if racing another trip as the opponent.
	 */
	public boolean isRacing() {
		return racing;
	}
	
	
	/**
	 * Stores the follower's current race result, if following.
	 */
	protected void calculateRaceResult() {
		if (follower != null) {
			raceResultTime = follower.getRaceResult();
		}
	}
		
	public boolean isRaceOver() {
		// With no follower the race is never over.
		boolean raceOver = false;
		if (follower == null) {
			raceOver = false;
		} else {
			raceOver = follower.isRaceOver();
			// A finished race also clears the following flag, so this query has a side effect on
			// isRacingOrFollowing.
			if (raceOver) {
				isFollowingTrip = false;	
			}
		}
		return raceOver;
	}
	
	/**
	 * @return true if running a program
	 */
	public boolean isRunningProgram() {
		return isProgram;
	}
	
	/**
	 * @return Returns the name of the program being run or
	 * an empty string if none.
	 */
	public String getProgramName() {
		// Empty string rather than null when no program is set, so callers can display it
		// directly.
		return programWorkout != null ? programWorkout.getName() : "";
	}	
	
	public GpsPosition getOpponentPosition() {
		return follower != null ? follower.getOpponentPosition() : null;
	}
	
	public void setOpponentPosition(GpsPosition position) {
		if (follower != null) {
			follower.setOpponentPosition(position);
		}
	}

	/**
	 * The current trip being recorded.
	 */
	public Trip getCurrentTrip() {
		return currentTrip;
	}

	/**
	 * Replaces the current trip while holding the write lock of the previous one.
	 * @param currentTrip
	 */
	public void setCurrentTrip(Trip currentTrip) {
		// The old trip's write lock is held across the swap so readers of the old trip never see
		// it replaced mid-operation.
		if (this.currentTrip != null){
			Trip lockedTrip = null;
			this.currentTrip.writeLock();
			try {
				// The old reference is kept so the finally unlocks the same trip that was locked,
				// not the new one.
				lockedTrip = this.currentTrip;
				this.currentTrip = currentTrip;
			} finally {
				lockedTrip.writeUnlock();
			}
		} else {
			this.currentTrip = currentTrip;
		}
	}
		
	public Trip getFollowedTrip() {
		return followedTrip;
	}
	
	/**
	 * @return Returns this recorder's state.
	 */
	public int getStatus() {
		return state;
	}

	/**
	 * @return the current GPS status.
	 */
	public int getGpsStatus() {
		return gpsStatus;
	}

	/**
	 * @return the current speed.
	 */
	public double getSpeed() {
		double speed = 0;
		
		if (currentPosition != null) {
			speed = currentPosition.getGpsFixData().getSpeed();
		}
		
		// Negative speeds reported by the fix are clamped to zero.
		if (speed < 0) {
			speed = 0;
		}
		
		return speed;
	}

	/**
	 * @return the current elevation.
	 */
	public float getElevation() {
		float elev = 0;
		if (currentPosition != null) {
			elev = currentPosition.getGpsFixData().getAltitude();
		}
		return elev;
	}

	/**
	 * @return true if the current position has an altitude.
	 */
	public boolean hasElev() {
		boolean hasElevation = false;
		if (currentPosition != null) {
			hasElevation = currentPosition.getGpsFixData().isAltitudeAvailable();
		}
		return hasElevation;
	}

	/**
	 * @return the heading.
	 */
	public int getHeading() {
		int heading = 0;
		if (currentPosition != null) {
			heading = currentPosition.getGpsFixData().getHeading();
		}
		return heading;
	}

	/**
	 * @return the pace in seconds per distance unit.
	 */
	public double getPace() {
		double pace = 0.0d;

		// Only positive speeds reach the division, so the divide-by-zero case is avoided before
		// the catch.
		if (getSpeed() > 0) {
			try {
				// Inverts speed per hour into seconds per unit; 12 units/h gives 1/12*3600 = 300 s
				// per unit.
				pace = (1 / getSpeed()) * 3600;
			} catch (Exception e) {
				pace = 0.0d;
			}
		}

		return pace;
	}

	/**
	 * Sets a listener for note as to when to update the UI.
	 * @param recordingListener
	 */
	public void setRecordingListener(RecordingListener recordingListener) {
		this.recordingListener = recordingListener;
	}

	/**
	 * Returns the current GPS position, or the temporary one
	 * while the recorder is stopped.
	 */
	public GpsPosition getCurrentPosition() {
		// While stopped the live position is not used; callers get the temporary position instead.
		if (state == STATE_STOPPED) {
			return currentTempPosition;
		} else {
			return currentPosition;
		}
		
	}
	
	/**
	 * recalculate all trip/track fields
	 */
	public void updateMetrics() {
		// Assumes currentTrip is non-null; the read lock is released in finally even if a
		// calculation throws.
		int currentTripLockId = currentTrip.readLock();
		try {
			// Totals are computed before calories and field updates, which depend on them.
			currentTrip.calculateTotalTime();
			currentTrip.getCurrentTrack().calculateTotalTime();
			currentTrip.getCurrentTrack().calculateCalories(true);
			currentTrip.calculateCalories();
			Trip.updateFields(currentTrip);
			FieldsUpdater.getInstance().updateRealtimeFields();
		} catch (Exception e) {
			Debug.debugWrite("AR::ex: " + e);
		} finally {
			currentTrip.readUnlock(currentTripLockId);
		}
		
		// Follower fields are updated outside the trip lock, and a failure there does not stop the
		// listener update.
		try {
			if(follower != null) {
			follower.updateFields();
			}
		}catch(Exception e){
			Debug.debugWrite("AR::ex: " + e);
		}
		
		updateListener();
	}

	/**
	 * Called to notify the user via any registered listener of
	 * a change in the data. Useful for updating UI elements.
	 */
	protected void updateListener() {
		if(recordingListener != null) {
			recordingListener.recordingUpdate();
		}
	}
	
	public long getDistToNextPoint() {
		long dist = 0;
		if (follower != null) {
			dist = follower.getDistToNextPoint();
		}
		return dist;
	}
	
	public long getDistToEnd() {
		long dist = 0;
		// Needs both a followed trip and an opponent position; otherwise the distance is 0.
		if(followedTrip != null && getOpponentPosition() != null) {
			// Going backwards, the remaining distance is the opponent point's own cumulative
			// distance back to the start.
			if (getFollowBackwards()) {
				dist = (long) getOpponentPosition().getDistance();
			} else {
				// Forwards, it is the trip total minus the opponent point's cumulative distance,
				// e.g. 5000 - 3200 = 1800.
				dist = (long) (followedTrip.getTotalDistance() - getOpponentPosition().getDistance());
			}
			// Adds the straight distance from here to the next point to be followed.
			dist += getDistToNextPoint();
		}
		return dist;
	}
	
	public Track getFollowedTrack() {
		Track track = null;
		if (follower != null) {
			if (follower instanceof TripLocationFollower) {
				track = ((TripLocationFollower) follower).getFollowedTrack();
			} else if (follower instanceof TrackLocationFollower) {
				track = (Track) ((TrackLocationFollower) follower).getFollowee();
			}
		}
		return track;
	}
	public boolean getFollowBackwards(){
		// With no follower, following defaults to forwards.
		return follower!=null ? follower.followBackwards : false;
	}
	public boolean isGpsObtainedAtleastOnce() {
		return notifiedGpsOkStatus;
	}
}
