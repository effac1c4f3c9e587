/*
 * Turns GPS callbacks into a recorded Trip. As a listener of the app's GPS manager it receives
 * positionChanged and gpsStatusChange, and calls to start, pause, resume, newLap and stop move an
 * integer state that decides whether and how each fix is stored. Fixes that stay within the
 * configured update distance are collapsed to two points, GPS loss and resting are detected from
 * the trip timer and fix speed, and typed marker points are added at each transition. Followers
 * for races and navigation see every fix, and a one-second timer task refreshes time fields, race
 * results and program laps. Most trip changes are made under the trip's write lock, and the state,
 * positions and flags these paths share are inherited from Recorder.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * ActivityRecorder records a trip for the current activity ({@link Activity})
 * and notifies any {@link RecordingListener} of recording state changes.
 */
public class ActivityRecorder extends Recorder implements LocationListener {
    /**
     * Set once free memory is found to be at or below the limit in positionChanged, so the
     * low-memory state 11 is raised only once per recorder.
     */
    private boolean lowMemNotified = false;
    /**
     * Counts recorded fixes starting from 1, and the memory check runs when it is even, so on the
     * 2nd, 4th, 6th recorded fix and so on; fixes that return early (bad, ignored or after the
     * trip stopped) do not advance it.
     */
    private int memCheckCounter = 1;

    /**
     * Used only by addMock, to reach the system location service and the CSV asset.
     */
    private Context mContext = null;
    /**
     * Read by the constructor before it calls addMock and by close before it calls stopMock;
     * changed through setMocKLocation.
     */
    private boolean isMockLocationProvider = false;
    /**
     * Android's system location manager, used only for the mock test provider; the app's own GPS
     * manager has the same simple name and is therefore always written fully qualified.
     */
    LocationManager locationManager = null;

    /**
     * Background task that sends lines of the mock CSV into the Android test provider
     * "GpsMockProvider", one fix about every 100 ms.
     */
    private class MockGpsProvider extends AsyncTask<String, Integer, Void> {

		public static final String LOG_TAG = "GpsMockProvider";
		public static final String GPS_MOCK_PROVIDER = "GpsMockProvider";
		/**
		 * Counts the lines consumed so far and is published as progress just before each fix is
		 * sent.
		 */
		public Integer index = 0;

		@Override
		protected Void doInBackground(String... coords) {
			
			for (String coord : coords) {
				// Lines before mMockGpsProviderIndex are skipped, so the feed can begin part way
				// through the file.
				if(index < mMockGpsProviderIndex) {
					index ++;
					continue;
				}
				publishProgress(index);
				Double lat = null;
				Double lon = null;
				Double altitude = null;
				Double speed = null;
				Double accuracy = null;
				try {
					// A line needs at least five comma-separated numbers in the order latitude,
					// longitude, altitude, speed, accuracy; for example "47.1,8.5,420,1.2,5"
					// becomes a fix at 420 m altitude, 1.2 m/s and 5 m accuracy.
					String[] coordinates = coord.split(",");
					lat = Double.valueOf(coordinates[0]);
					lon = Double.valueOf(coordinates[1]);
					altitude = Double.valueOf(coordinates[2]);
					speed = Double.valueOf(coordinates[3]);
					accuracy = Double.valueOf(coordinates[4]);
				} catch (NullPointerException npe) {
					return null;
				}catch (Exception e) {
					continue;
				}

				Location l = new Location(GPS_MOCK_PROVIDER);
				l.setLatitude(lat);
				l.setLongitude(lon);
				l.setAltitude(altitude);
				l.setAccuracy(accuracy.floatValue());
				l.setSpeed(speed.floatValue());
				// Each fix is stamped with the current clock time, not with any time taken from
				// the file.
				l.setTime(System.currentTimeMillis());


				Log.d(LOG_TAG, l.toString());

				// Hands the fix to the system test provider, from which it reaches location
				// listeners in the same way as a real fix.
				locationManager.setTestProviderLocation(GPS_MOCK_PROVIDER, l);

				try {
					// The sleep paces the feed; cancel(true) in stopMock interrupts this thread,
					// which ends in the catch below and stops the task.
					Thread.sleep(100);

					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException("");
					}

				} catch (InterruptedException e) {
					return null;
				}
				index ++;

			}//for
			return null;
		}
	}

	/**
	 * The running feed, kept so that stopMock can cancel it.
	 */
	private MockGpsProvider mMockGpsProviderTask = null;
	/**
	 * Index of the first CSV line the feed sends.
	 */
	private Integer mMockGpsProviderIndex = 0;
	
   /**
    * Uses the given trip, or a new one for the activity, registers this recorder for app GPS
    * callbacks and, if the active GPS manager is not yet tracking, asks it to keep tracking for
    * this recorder.
    */
   public ActivityRecorder(Activity activity, Trip currentTrip, Handler handler, Context context){
       this.activity = activity;
       this.mContext = context;
       if(currentTrip == null){
           this.currentTrip = new Trip(activity);
        }else{
           this.currentTrip = currentTrip;
        }
        unitFormatter = new UnitFormatter();
        if(isMockLocationProvider){
            addMock();
        }
        com.welvavex.mobile.gps.LocationManager.addListener(this);
        //get the location manager and set it to the right mode
        final com.welvavex.mobile.gps.LocationManager lm = com.welvavex.mobile.gps.LocationManager.getActiveLocationManager();
        if (lm != null){
            //if the location is not already being tracked, register for location
            if (!lm.isTracking()){
                // With a handler, the track-mode request runs later on the handler's thread;
                // without one it runs at once on the calling thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lm.retainLocationTrackMode(ActivityRecorder.this);
                        }
                    });
                } else {
                    lm.retainLocationTrackMode(ActivityRecorder.this);
                }
                // gpsStatus is seeded only when tracking had to be started; otherwise it keeps its
                // inherited value until gpsStatusChange sets it.
                this.gpsStatus = lm.getGpsStatus();
            }
        }
   }

    /**
     * With no trip given, the main constructor creates a new Trip for the activity; with no
     * handler, the track-mode request runs inline.
     */
    public ActivityRecorder(Activity activity, Context context) {
        this(activity, null, context);
    }

    public ActivityRecorder(Activity activity, Trip currentTrip, Context context) {
        this(activity, currentTrip, null, context);
    }

    /**
     * Prepares the recorder for its trip without starting a lap: reset clears per-run state,
     * server ids are copied from storage, the trip is saved and its id is published as the trip
     * being recorded.
     */
    public void setup() {
        reset();
        syncServerIds(currentTrip);
        TripManager.getInstance().saveTrip(currentTrip);
        // update the configuration manager flag
        ConfigurationManager.currentlyRecordingTripId.set(currentTrip.getId());
    }

    /**
     * Starts recording for the specified trip. If the trip is already
     * being recorded, calling start will first complete the current lap
     * to begin a new lap.
     */
    @Override
    public void start() {
        // The lap change, state, timer and id sync all happen under the write lock so position
        // callbacks cannot record into a half-started lap; the save runs only after the lock is
        // released.
        currentTrip.writeLock();
        try {
            // Complete current lap if there is one
            currentTrip.newLap();

            // Start the new lap for the new or continued trip.
            currentTrip.start();
            if (recordingListener != null) {
                recordingListener.lapUpdate();
            }

            reset();
            // State 1 is what startTracking checks to choose start over resume, and newLap does
            // nothing in it.
            this.state = 1;

            initNotifyTimer();
            syncServerIds(currentTrip);
        } finally {
            currentTrip.writeUnlock();
        }
        // After lap complete ... save trip here ...
        TripManager.getInstance().saveTrip(currentTrip);

        // update the configuration manager flag
        ConfigurationManager.currentlyRecordingTripId.set(currentTrip.getId());
    }

    /**
     * Loads the stored version of the trip and copies its server id onto the in-memory trip when
     * it is not -1. Each local track takes the server id of the first stored track with the same
     * id whose server id is not -1, and keeps its own when none matches.
     */
    private void syncServerIds(Trip currentTrip) {
        Trip serverTrip = TripManager.getInstance().getFullTrip(currentTrip.getId());
        if ((serverTrip.getServerId() != -1))
            currentTrip.setServerId(serverTrip.getServerId());
        Vector localTracks = currentTrip.getTracks();
        Vector serverTrips = serverTrip.getTracks();
        for (int i=0; i < localTracks.size(); i++) {
            for (int j=0; j < serverTrips.size(); j++) {
                Track localTrack = (Track)localTracks.get(i);
                Track serverTrack = (Track)serverTrips.get(j);
                if ((localTrack.getId() == serverTrack.getId()) && (serverTrack.getServerId() != -1)) {
                    localTrack.setServerId(serverTrack.getServerId());
                    break;
                }
            }
        }
    }

    /**
     * If the recorder is stopped, starts the trip; if it is paused, resumes it;
     * otherwise pauses it.
     */
    public void toggleRecordingState() {
        // Only the start branch plays a tone here, since resume and pause play their own; any
        // state other than 8 or 6, including 1, leads to a pause.
        if (state == 8) {
            start();
            SoundGenerator.playStartTone();
        } else if (state == 6){
        	resume();
        } else { 
        	pause();
        }
    }
    /**
     * Starts following the specified trip, optionally racing against it.
     */
    public void startRace(Trip raceTrip, boolean racing) {
        // The follower type is chosen by the activity: a NavigationActivity follows the race trip
        // by location, any other activity by distance.
        if (activity instanceof NavigationActivity) {
            this.follower = new TripLocationFollower(raceTrip, this);
        } else {
            this.follower = new TripDistanceFollower(raceTrip, this);
        }
        this.followedTrip = raceTrip;
        this.follower.followNearest(true);
        this.isFollowingTrip = true;
        this.racing = racing;
    }

    /**
     * Looks up the predefined name and triggers for the program type and starts the program
     * through the name-and-triggers overload.
     */
    public void startProgram(int type) {
        String programName = ProgramWorkout.getProgramName(type);
        Vector triggers = ProgramWorkout.getPredefinedTriggers(type);
        startProgram(programName, triggers);
    }

    public void startProgram(String name, Vector triggers) {
        // NotifyTask checks the program once per second and starts a new lap each time
        // checkProgramStatus returns true.
        this.programWorkout = new ProgramWorkout(name, triggers);
        this.isProgram = true;
    }

    public void startProgram(ProgramWorkout program) {
        this.programWorkout = program;
        this.isProgram = true;
    }

    public void stopProgram() {
        // Only the flag is cleared; programWorkout is kept, but NotifyTask no longer checks it.
        this.isProgram = false;
    }

    /**
     * Stops the current race and clears out the follower.
     */
    public void stopRace() {
        // Clearing the follower stops follower updates in positionChanged, and the trip fields
        // with ids 28 to 31 are reset to BLANK.
        follower = null;
        isFollowingTrip = false;
        racing = false;
        TripField field = TripFieldManager.getFieldById(28);
        field.setValue(TripField.BLANK);
        field = TripFieldManager.getFieldById(31);
        field.setValue(TripField.BLANK);
        field = TripFieldManager.getFieldById(30);
        field.setValue(TripField.BLANK);
        field = TripFieldManager.getFieldById(29);
        field.setValue(TripField.BLANK);
    }

    public void navigateTrack(Track track) {
        // The direction is read before the follower is replaced so the new follower keeps it; with
        // a followed trip the track is followed inside that trip, otherwise a follower for the
        // single track is created, and racing is turned off either way.
        boolean backwards = getFollowBackwards();
        if (followedTrip != null){
            // continuing on a trip
            follower = new TripLocationFollower(followedTrip, this);
            follower.setFollowBackwards(backwards);
            ((TripLocationFollower)follower).followTrack(track, true, true, null);
        } else {
            follower = new TrackLocationFollower(track, this);
            follower.setFollowBackwards(backwards);
        }
        isFollowingTrip = true;
        racing = false;
    }

    public void navigateToPoint(GeodeticCoordinate destination) {
        // Wraps the destination in a GpsPosition, labelled with its name when it is a
        // PointOfInterest, and navigates straight to it without continuing along a followed trip.
        GpsFixData destinationFix = GpsFixData.FromGeodeticCoordinate(destination);

        GpsPosition destinationPosition = new GpsPosition(destinationFix);
        if (destination instanceof PointOfInterest) {
            destinationPosition.setNavLabel(((PointOfInterest)destination).getName());
        }

        navigateToPoint(destinationPosition, false);
    }

    public void navigateToPoint(GpsPosition destinationPosition, boolean continueRecord) {
        if (continueRecord) {
            // With continueRecord and a followed trip, the follower continues on the trip's track
            // that holds the destination. readLock returns a count that must be handed back to
            // readUnlock, and the finally releases it even if the lookup throws.
            if (followedTrip != null) {
                boolean followBackwards = getFollowBackwards();
                int lockCount = followedTrip.readLock();
                try {
                    // continuing on a trip
                    follower = new TripLocationFollower(followedTrip, this);
                    follower.setFollowBackwards(followBackwards);
                    Track track = followedTrip.getTrackOfNavPoint(destinationPosition);
                    ((TripLocationFollower)follower).followTrack(track, false, continueRecord, destinationPosition);
                } finally {
                    followedTrip.readUnlock(lockCount);
                }
            } else {
                // can't continue on a trip as there is no trip being followed
                PositionFollower newFollower = new PositionFollower(destinationPosition, this);
                follower = newFollower;
            }
        } else {
            follower = new PositionFollower(destinationPosition, this);
        }
        isFollowingTrip = true;
        racing = false;
    }

    public void setFollowBackwards(boolean followBackwards) {
        // Rebuilds the follower for whatever followedTrip holds through startRace with racing off,
        // then sets the direction and calls followNearest(true) again on it.
        startRace(followedTrip, false);
        follower.setFollowBackwards(followBackwards);
        follower.followNearest(true);
        isFollowingTrip = true;
        racing = false;
    }

    public void setFollowForwards() {
        setFollowBackwards(false);
    }

    public void continueRecording() {
        // Starts a new track (lap) and leaves the recorder in state 1.
        continueRecording(true, 1);
    }

    /**
     * Continues recording the current trip.
     * @param createNewTrack Flag to indicate whether to create a new track (lap)
     * or to use the existing track. This should be false when starting from a paused recording.
     */
    public void continueRecording(boolean createNewTrack, int state) {
        // Only the lap change runs under the write lock; reset, the state change, the tone and the
        // timer come after the lock is released. With createNewTrack false, as from
        // resumeRecording, the last track is reused.
        currentTrip.writeLock();
        try {
            if (createNewTrack)
                currentTrip.newLap();
            currentTrip.continueRecording(createNewTrack);
        } finally {
            currentTrip.writeUnlock();
        }

        reset();
        this.state = state;

        SoundGenerator.playStartTone();

        initNotifyTimer();
    }


    /**
     * Pauses the current trip recording and sets the state to paused.
     */
    @Override
    public void pause() {
        currentTrip.writeLock();
        try {
            this.isPaused = true;
            // Any open run of redundant points is committed first, so it gets its final type
            // before the pause marker is written.
            resetIgnorePosition();

            // If nothing has been recorded yet, a type 1 point is stamped at the trip start, and
            // prevPosition becomes a BAD_FIX placeholder so this start point is not added again by
            // pause or resetGpsLostStatus.
            if (prevPosition == null) {
                addDuplicatePosition(1, currentTrip.tripStartTime);
                prevPosition = new GpsPosition(GpsFixData.BAD_FIX);
            }
            // The pause point has type 4 while the GPS is out; otherwise it takes the current
            // position's type, or 1 when there is no position.
            if (isGpsOut){
                addDuplicatePosition(4, currentTrip.getCurrentTime());
            }else{
                int status = 1;
                if( currentPosition != null) status = currentPosition.getType();
                addDuplicatePosition(status, currentTrip.getCurrentTime());
            }
            // GPS-out and resting are cleared so the first fix after resume is judged afresh.
            this.isGpsOut = false;
            this.isResting = false;
            this.state = 6;
            currentTrip.pause();

            SoundGenerator.playPauseTone();
            ConfigurationManager.currentlyRecordingTripPaused.set(true);
        } finally {
            currentTrip.writeUnlock();
        }
    }

    public void startTracking() {
    	// In state 1 a new lap is begun through start; in any other state the trip is resumed.
    	if(this.state==1){
    		start();
    	} else {
    		resume();
    	}
    }

    /**
     * Resumes a paused trip.
     */
    @Override
    public void resume() {
        currentTrip.writeLock();
        try {
            isPaused = false;
            // On the next good fix, positionChanged moves state 7 to 2, or to 3 when following a
            // trip.
            state = 7;

            currentTrip.resume();

            // The resume marker has type 3 and is stamped with the trip's current paused time.
            addDuplicatePosition(3, currentTrip.getCurrentPausedTime());

            SoundGenerator.playResumeTone();
            ConfigurationManager.currentlyRecordingTripPaused.set(false);
        } finally {
            currentTrip.writeUnlock();
        }
    }

    /**
     * State is set to stopped and the trip recording is finished.
     */
    public void stop() {
        currentTrip.writeLock();
        try {
            // When stopping from a pause, the final point is retyped 3, the same type resume
            // writes.
            if (state == 6 && currentPosition != null)
                currentPosition.setType(3);
            state = 8;
            resetIgnorePosition();
            stopNotifyTimer();

            // Falling back to prevPosition lets the final point be written even without a current
            // fix.
            if (currentPosition == null && prevPosition != null)
                currentPosition = prevPosition;

            if (currentPosition != null)
                addDuplicatePosition(currentPosition.getType(), currentTrip.getCurrentTime());

            // A failure in Trip.stop is only logged, so the rest of stop still runs, including
            // clearing the recording id.
            try {
                currentTrip.stop();
            } catch (Throwable th) {
                Debug.debugWrite("AR::stop caught: " + th.toString());
            }
            // Metrics are updated one last time only when the trip was started and a position
            // exists.
            if (currentTrip.isStarted() && currentPosition != null) {
                currentPosition.getGpsFixData();
                updateMetrics();
            }
            reset();

            this.isProgram = false;
            this.isFollowingTrip = false;
            SoundGenerator.playStopTone();

            // update the configuration manager flag
            ConfigurationManager.currentlyRecordingTripId.set(-1L);
        } finally {
            currentTrip.writeUnlock();
        }
    }

    public void stopCurrentLap() {
        // Works like stop but ends only the current track, which is stopped, given zoom levels and
        // marked as point-reduced. Unlike stop it takes no trip lock, does not stop the trip and
        // leaves the recording id set.
        state = 8;
        resetIgnorePosition();
        stopNotifyTimer();

        if (currentPosition == null && prevPosition != null)
            currentPosition = prevPosition;

        if (currentPosition != null)
            addDuplicatePosition(currentPosition.getType(), currentTrip.getCurrentTime());

        try {
            Track track = currentTrip.getCurrentTrack();
            track.stop();
            track.setZoomLevels();
            track.setPointReductionApplied(true);
        } catch (Throwable th) {
            Debug.debugWrite("AR::stop caught: " + th.toString());
        }
        if (currentTrip.isStarted() && currentPosition != null) {
            currentPosition.getGpsFixData();
            updateMetrics();
        }
        reset();

        this.isProgram = false;
        this.isFollowingTrip = false;
        SoundGenerator.playStopTone();
    }

    public void close() {
        // Stops the mock feed when it is enabled, then unregisters from GPS callbacks; failures
        // are only logged.
        try {
        	if (isMockLocationProvider) {
        	    stopMock();
            }
            com.welvavex.mobile.gps.LocationManager.removeListener(this);
        } catch (Throwable th) {
            Debug.debugWrite("AR::stop:lm caught: " + th.toString());
        }
    }

    /**
     * Complete the current lap and start a new one.
     * Current position is added to each lap in order to connect the laps when the map path is drawn.
     */
    public void newLap() {
        // Laps change only while recording or paused; the stopped state 8 and the just-started
        // state 1 are ignored.
        if (state == 8 || state == 1)
            return;
        currentTrip.writeLock();
        try {
            resetIgnorePosition();
            long time = currentTrip.getCurrentTime();
            int status = 1;
            // Example: while recording at time t with a current type 1 fix, the old lap gets a
            // type 1 point at t and, after newLap, the new lap gets another type 1 point at t, so
            // both laps share the joining point. While paused only the new lap gets it, and
            // without a position the status goes to the trip's status queue.
            if (currentPosition != null) {
                status = currentPosition.getType();
                if (state != 6)
                    addDuplicatePosition(status, time);
            }
            currentTrip.newLap();
            addDuplicatePosition(status, time);

            if (recordingListener != null) {
                recordingListener.lapUpdate();
            }
        } finally {
            currentTrip.writeUnlock();
        }
    }

    @Override
    public void gpsStatusChange(int newStatus, long nextFix) {
        // Status 1 is treated as the good value. While recording, a non-1 status on a started trip
        // advances the GPS-lost check, and the listener hears only changes across 1: from 1 to
        // another value it gets gpsLostUpdate, and back to 1 it gets gpsFoundUpdate. When stopped,
        // gpsFoundUpdate fires once for the first status 1, guarded by notifiedGpsOkStatus, and
        // when paused nothing is notified.
        if (state != 8 && state != 6) {
            // check the GPS status
            if (newStatus != 1 && currentTrip.isStarted()) {
                checkForStatusChanges(false);
            }
            // notify the listener
            if (gpsStatus == 1 && newStatus != 1) {
                if (recordingListener != null) {
                    recordingListener.gpsLostUpdate();
                }
            } else if (gpsStatus != 1 && newStatus == 1) {
                notifiedGpsOkStatus = true;
                if (recordingListener != null) {
                    recordingListener.gpsFoundUpdate();
                }
            }
        }  else {
            // only notify if we're not paused
            if (state != 6) {
                if (!notifiedGpsOkStatus && newStatus == 1) {
                    notifiedGpsOkStatus = true;
                    if (recordingListener != null) {
                        recordingListener.gpsFoundUpdate();
                    }
                }
            }
        }
        // The new status is always stored and the listener refreshed, whatever the state.
        gpsStatus = newStatus;
        updateListener();
    }

    /**
     * Handles a new GPS fix: updates the GPS and resting status, the metrics
     * and the follower, and records the position in the current trip.
     */
    @Override
    public void positionChanged(GpsFixData loc) {
        // The lock is taken only for a non-null trip, and the finally repeats the same check so it
        // unlocks only what was locked.
        if (currentTrip != null) {
            currentTrip.writeLock();
        }
        try {
            currentTempPosition = new GpsPosition(loc);
            // Null, bad, stopped or paused fixes never reach the trip. While recording a started
            // trip they advance the GPS-lost timer and update metrics; when stopped or paused, a
            // valid fix only moves currentPosition and the shown location fields. The follower is
            // told in every case.
            if (loc == null ||
                loc.equals(GpsFixData.BAD_FIX) ||
                state == 8 || 
                state == 6) {
                // GPS may be lost while recording
                if(state != 8 && state != 6 && currentTrip.isStarted()) {
                    checkForStatusChanges(false);
                    updateMetrics();
                } else if (loc != null && !loc.equals(GpsFixData.BAD_FIX)) {
                    currentPosition = new GpsPosition(loc);
                    FieldsUpdater.getInstance().updateLocation(loc);
                    updateListener();                    
                }
                if (this.follower != null){
                    follower.newPosition();
                }
                return;
            }
            // For a good fix while recording, the listener, status checks, follower and metrics
            // all run before the ignore check, so the display and navigation follow every fix even
            // when it is not stored.
            currentPosition = new GpsPosition(loc);

            // Propagate the new position to listeners
            if(recordingListener != null){
                recordingListener.onNewPosition();
            }
            // This may set state to 2, 3, 4 or 5, which the branches below read to type the stored
            // point.
            checkForStatusChanges(true);
            // update the navigation information analysis
            if (this.follower != null) {
                this.follower.newPosition();
            }
            updateMetrics();

            // Check if we should ignore this position
            if (ignorePosition(loc)) {
                return;
            }

            // We got a position but the trip has stopped, so don't record it
            if (currentTrip.isStopped()) {
                return;
            }

            // We got a position - get its time within the trip
            long currentPositionTime = currentTrip.getCurrentTime();
            // The first recorded point is stamped with the trip start time so the track begins at
            // the start.
            if (prevPosition == null) {
                currentPositionTime = currentTrip.tripStartTime;
            }
            // prevPosition changes only for points that passed ignorePosition, so a stationary run
            // is measured against the last recorded point, not the last fix.
            this.prevPosition = new GpsPosition(GpsFixData.clone(currentPosition.getGpsFixData()));

            // Trace: when already resting, checkRestingStatus set 4, so the point gets type 2, and
            // if the speed rose past the threshold isResting was cleared and the state returns to
            // 2 or 3. After a declared outage, resetGpsLostStatus set 5 and cleared isGpsOut, so
            // this fix gets type 4 and the state returns to 2 or 3. After resume, state 7 gives
            // type 1 and then 2 or 3.
            if (state == 2 || state == 3) {
                currentPosition.setType(1);
            } else if (state == 4){
                currentPosition.setType(2);
                if (!isResting) {
                    if (isFollowingTrip) {
                        state = 3;
                    } else {
                        state = 2;
                    }
                }
            } else if (state == 5) {
                currentPosition.setType(4);
                if (!isGpsOut){
                    if (isFollowingTrip) {
                        state = 3;
                    } else {
                        state = 2;
                    }
                }
            } else if(state == 7) {
                currentPosition.setType(1);
                if (isFollowingTrip) {
                    state = 3;
                } else {
                    state = 2;
                }
            } else {
                currentPosition.setType(1);
            }

            // The stored timestamp is the trip's own time, not the fix's time.
            currentPosition.getGpsFixData().setSystemTimestamp(currentPositionTime);

            currentTrip.addCurrentPosition(currentPosition);

            currentTrip.saveIfNecessary();

            // check memory every 2nd gps update when the low memory handling is enabled
            if (ConfigurationManager.Bugs.lowMemory.get()) {
                // Example: on counts 2, 4, 6 and so on, System.gc runs and, if freeMemory then
                // reports at most 200000 bytes, state 11 is raised once; freeMemory measures only
                // the currently allocated heap.
                if (!lowMemNotified && (memCheckCounter % 2 == 0)) {
                    System.gc();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    if (freeMem <= 200000) {
                        lowMemNotified = true;
                        this.state = 11;
                        updateListener();
                    }
                }
            }
            memCheckCounter++;
        } catch (OutOfMemoryError e) {
            this.state = 10;
            updateListener();
        } catch (Throwable e) {
            this.state = 9;
            updateListener();
            Debug.debugWrite("AR:: Error updating position: " + e, true);

        } finally {
            if (currentTrip != null) {
                currentTrip.writeUnlock();
            }
        }
    }

    /**
     * Closes an open run of redundant fixes: the first and latest stored points, typed 5 until
     * now, get type 2 when resting or 1 otherwise and are committed with updateRedundantPoint(...,
     * true, ...). Clearing both and the flag means the next nearby fix starts a new run.
     */
    private void resetIgnorePosition() {
        if (currentRedundantPosition != null) {
            if (isResting){
                currentRedundantPosition.setType(2);
            }else{
                currentRedundantPosition.setType(1);
            }
            currentTrip.writeLock();
            try {
                currentTrip.updateRedundantPoint(currentRedundantPosition, true, isResting);
            } finally {
                currentTrip.writeUnlock();
            }
        }
        if (firstRedundantPosition != null) {
            if (isResting){
                firstRedundantPosition.setType(2);
            }else{
                firstRedundantPosition.setType(1);
            }
            currentTrip.writeLock();
            try {
                currentTrip.updateRedundantPoint(firstRedundantPosition, true, isResting);
            } finally {
                currentTrip.writeUnlock();
            }
        }
        
        currentRedundantPosition = null;
        firstRedundantPosition = null;
        isIgnoringPosition = false;
    }

    /**
     * Returns true when the fix lies within updateDistance of the last recorded point, collapsing
     * a run of such fixes to two stored points. Trace: the first nearby fix is only remembered,
     * the second adds both itself and the first, and each later one replaces the latest through
     * updateRedundantPoint(false). A farther fix closes the run and is recorded. Without a usable
     * previous fix nothing is ignored, and an error before the decision returns false.
     */
    private boolean ignorePosition(GpsFixData gpsFix) {
        boolean ignore = false;
        try {
            // Check the distance from the previous position is large enough to actually
            // record
            if (prevPosition == null || 
                    prevPosition.getGpsFixData() == GpsFixData.BAD_FIX ||
                    gpsFix == GpsFixData.BAD_FIX) { 
            } else {
                GpsFixData prevFix = prevPosition.getGpsFixData();
                double dist = GeodeticUtil.getDistance(prevFix, gpsFix);
                // The distance from GeodeticUtil.getDistance is compared directly with the
                // configured value, so both must use the same unit.
                if (dist <= ConfigurationManager.updateDistance.getDouble()) {
                    if (isIgnoringPosition) {
                        if (currentRedundantPosition == null) { 
                            // second redundant position
                            currentRedundantPosition = new GpsPosition(gpsFix);
                            currentRedundantPosition.setType(5);
                            currentRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                            // we will delete them all and put only 2 points
                            // put first point
                            currentTrip.addRedundantPosition(firstRedundantPosition);
                            // put most recent point
                            currentTrip.addRedundantPosition(currentRedundantPosition);
                        } else {
                            currentRedundantPosition = new GpsPosition(gpsFix);
                            currentRedundantPosition.setType(5);
                            currentRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                            // put most recent point
                            currentTrip.updateRedundantPoint(currentRedundantPosition, false, isResting);
                        }
                    } else {
                        // first redundant position
                        firstRedundantPosition = new GpsPosition(gpsFix);
                        firstRedundantPosition.setType(5);
                        firstRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                    }
                    ignore = true;
                } else {
                    // reset
                    resetIgnorePosition();
                }
            }
            isIgnoringPosition = ignore;
        } catch (Throwable th) {
            Debug.debugWrite("Err:aRF caught" + th.toString());
        }
        return ignore;
    }

    /**
     * A good fix clears the GPS-lost state and re-evaluates resting; a bad one advances the
     * GPS-lost timer, and resting ends only once the GPS is declared out.
     */
    private void checkForStatusChanges(boolean goodGpsPosition) {
        if (goodGpsPosition) {
            resetGpsLostStatus();
        } else {
            setGpsLostStatus();
        }
        // Update the resting status; without a good fix only leave resting when the GPS is out
        if (!goodGpsPosition) {
            if (isGpsOut && isResting) {
                resetIgnorePosition();
                isResting = false;
            }
        } else {
            checkRestingStatus();
        }
    }

    private void setGpsLostStatus() {
        // The first bad report stamps the start in tripTimer/1000 units; 0 means no stamp is set.
        if (gpsOutStartTime == 0) {
            gpsOutStartTime = (int) (currentTrip.tripTimer / 1000);
        }
        // Example: stamped at 100, the GPS is declared out when tripTimer/1000 reaches 116. The
        // redundant run is then closed, a point of type 2 if resting or 1 otherwise is added for
        // the last good fix, and state becomes 5.
        if (!isGpsOut && (currentTrip.tripTimer / 1000 - gpsOutStartTime > 15)) {
            isGpsOut = true;
            resetIgnorePosition();
            if (currentPosition != null && currentPosition.getGpsFixData() != GpsFixData.BAD_FIX){
                int status = 1;
                if (isResting) status = 2;
                addDuplicatePosition(status, currentTrip.getCurrentTime());
            }
            state = 5;
        }
    }

    private void resetGpsLostStatus() {
        // The first good fix of a trip adds a type 1 point at the trip start and becomes
        // prevPosition.
        if (prevPosition == null) {
            addDuplicatePosition(1, currentTrip.tripStartTime);
            prevPosition = currentPosition;
        }
        // After a declared outage, state 5 makes positionChanged type this fix 4. After a short
        // loss that was never declared, only the timer is cleared and the state stays as it was.
        // Otherwise the state becomes 2, or 3 when following a trip.
        if (isGpsOut) {
            resetIgnorePosition();
            gpsOutStartTime = 0;
            isGpsOut = false;
            state = 5;
        } else if(gpsOutStartTime > 0){
            gpsOutStartTime = 0;
        } else {
            if (isFollowingTrip) {
                state = 3;
            } else {
                state = 2;
            }
        }
    }

    private void checkRestingStatus() {
        // With rest detection off, resting is always cleared. While resting, state 4 is kept and
        // resting ends when the speed rises above the activity's threshold or the trip is paused;
        // resting starts only below the threshold and unpaused, so a speed exactly at it changes
        // nothing. In both directions the pending run is committed while isResting is true, so its
        // points get type 2.
        if (!ConfigurationManager.enableRestDetection.get())
            isResting = false;
        else if (isResting) {
            state = 4;
            if (currentPosition.getGpsFixData().getSpeed() > ActivityFactors.getRestSpeedThreshold(activity.getId()) || isPaused) {
                resetIgnorePosition();
                isResting = false;
            }
        } else if (currentPosition != null &&
                currentPosition.getGpsFixData().getSpeed() < ActivityFactors.getRestSpeedThreshold(activity.getId()) && !isPaused) {
            isResting = true;
            resetIgnorePosition();
        }
    }

    /**
     * Without a usable current fix, only the type and timestamp go to the trip's status queue;
     * otherwise a new position built from the current fix, with the given type and timestamp, is
     * added to the trip.
     */
    private void addDuplicatePosition(int type, long systemTimestamp){
        currentTrip.writeLock();
        try {
            if (currentPosition == null || currentPosition.getGpsFixData() == GpsFixData.BAD_FIX) {
                currentTrip.addToStatusQueue(type, systemTimestamp);
            } else {
                GpsPosition pos = new GpsPosition(GpsFixData.clone(currentPosition.getGpsFixData()));
                pos.setType(type);
                pos.getGpsFixData().setSystemTimestamp(systemTimestamp);
                currentTrip.addCurrentPosition(pos);
            }
        } finally {
            currentTrip.writeUnlock();
        }
    }

    private void initNotifyTimer() {
        // Any previous timer is cancelled first, so only one NotifyTask series runs; the new one
        // fires at once and then every 1000 ms at a fixed rate.
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }
        notifyTimer = new Timer();
        notifyTimer.scheduleAtFixedRate(new NotifyTask(), 0, 1000);
    }

    private void stopNotifyTimer() {
        // The cancelled Timer is kept, but a cancelled java.util.Timer cannot be scheduled again,
        // which is why initNotifyTimer always creates a new one.
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }
    }

    /**
     * Resumes recording the current trip, replaying any buffered positions.
     */
    public void resumeRecording(Vector tmpQueue) {
        // Unregister from the LocationManager
        close();
        // Restores the trip's cursor after a reload: the current track becomes the last track and
        // the current position its last point, and if either step throws, the value it would have
        // set is left as it was. tripStartTime is then rebuilt from the stored positions.
        currentTrip.writeLock();
        try {
            try {
                Debug.debugWrite("resumeRecording " + ((Track) currentTrip.getTracks().lastElement()).getId());
                currentTrip.setCurrentTrack((Track)currentTrip.getTracks().lastElement());
            } catch (Throwable th) {}

            try {
                currentPosition = currentTrip.getCurrentTrack().getPositions().lastElement();
            } catch (Throwable th) {
            }
            currentTrip.setCurrentPosition(currentPosition);
            currentTrip.tripStartTime = currentTrip.getTripStartTimeFromPositions();
            // diff is whole seconds since the last stored point; for example a point stamped
            // 90,000 ms before now gives 90, which is added to the paused time only when the trip
            // was paused.
            int diff = 0;

            if (currentPosition != null) {
                diff = (int) ((System.currentTimeMillis() - currentPosition.getGpsFixData().getSystemTimestamp()) / 1000);
            }

            //Now, process cached gps positions in the active trip if any
            if(tmpQueue.size() == 0){
                if( !ConfigurationManager.currentlyRecordingTripPaused.get()){
                    addDuplicatePosition(5, System.currentTimeMillis());
                }
            } else {
                this.prevPosition = currentPosition; //set the last position
                if (!ConfigurationManager.currentlyRecordingTripPaused.get()) {
                    //we were currently recording when the trip stopped, so continue recording
                    this.state = 5;
                    this.isGpsOut = true;

                    for(int i=0; i < tmpQueue.size(); i ++){
                        GpsPosition currentPosition = (GpsPosition) tmpQueue.elementAt(i);
                        //let the normal logic do the work
                        positionChanged(currentPosition .getGpsFixData());
                    }
                }
            }

            //add the time not recording to paused time
            if (ConfigurationManager.currentlyRecordingTripPaused.get()) {
                currentTrip.addPausedTime(diff);
            }

            //If we are on a paused trip, we move the state to paused so that we can ignore the GPS until we resume
            this.state = ConfigurationManager.currentlyRecordingTripPaused.get() ? 6 : 1;

        } finally {
            currentTrip.writeUnlock();
        }
        // Registration is restored only after the lock is released, and continueRecording(false,
        // state) then reuses the last track, plays the start tone and restarts the timer.
        reRegisterForLocation();
        continueRecording(false, this.state);
    }

    /**
     * Same registration as in the constructor but immediate and unconditional:
     * retainLocationTrackMode is called even when tracking is already on, and gpsStatus is
     * refreshed from the manager.
     */
    public void reRegisterForLocation() {
        try {
            com.welvavex.mobile.gps.LocationManager.addListener(this);
            if (com.welvavex.mobile.gps.LocationManager.getActiveLocationManager() != null) {
                com.welvavex.mobile.gps.LocationManager.getActiveLocationManager().retainLocationTrackMode(this);
                gpsStatus = com.welvavex.mobile.gps.LocationManager.getActiveLocationManager().getGpsStatus();
            }
        } catch (Throwable th) {
            Debug.debugWrite("AR::re-register:lm caught: " + th.toString());
        }
    }
    
   /**
    * Creates and enables the test provider only when it does not exist yet. If the provider is
    * enabled, every line of the asset mock_gps_data.csv is read and handed to a new feed; any
    * exception, such as a missing asset, ends quietly with no feed started.
    */
   private void addMock(){
	   locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	   if(locationManager.getProvider("GpsMockProvider")==null){
           locationManager.addTestProvider("GpsMockProvider",false,false,false,false,true,false,false,0,5);
           locationManager.setTestProviderEnabled("GpsMockProvider", true);

       }
	   boolean isEnabled = locationManager.isProviderEnabled("GpsMockProvider");
		try
        {
          if (isEnabled) {
        	  String line=""; 
        	  List<String> coords = new ArrayList<String>();
        	  InputStream     is = mContext.getAssets().open("mock_gps_data.csv");
			  BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			  while((line = reader.readLine()) != null) {
				    coords.add(line);
				}
			  String[] mocksCoords = new String[coords.size()];
			  coords.toArray(mocksCoords);
			  mMockGpsProviderTask = new MockGpsProvider();
			  mMockGpsProviderTask.execute(mocksCoords);
          }
        } catch (Exception e) {
    		return;
    	} 
   }
   
   public void setMocKLocation(boolean isMockLocReq)
   {
       // The flag is read by the constructor and by close.
       this.isMockLocationProvider = isMockLocReq;
   }
   public boolean getMocKLocation()
   {
       return this.isMockLocationProvider ;
   }
   private void stopMock(){
       // cancel(true) interrupts the feed thread, which the feed answers by ending.
       mMockGpsProviderTask.cancel(true);
       mMockGpsProviderTask = null;
   }

   /**
     * Timer task that updates the trip time fields every second and notifies
     * the listener; errors are caught so that the timer keeps running.
     */
    class NotifyTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Nothing happens while stopped or before the trip has started.
                if (state == 8) {
                    return;
                }
                if (!currentTrip.isStarted()) {
                    return;
                }
                
                // The trip time and the time of day in field 27 keep updating while paused;
                // totals, race results, the program check and the listener update are skipped
                // while paused.
                if (currentTrip != null) {
                    currentTrip.updateTripTime();
                    TripField tripField = TripFieldManager.getFieldById(27);
                    tripField.setValue(DateTime.getTimeOfDay(false));
                }
                if (state == 6){
                     return;
                }
                
                if (currentTrip != null) {
                    // Totals for both the trip and its current track are recalculated, and field 1
                    // shows the formatted trip total.
                    currentTrip.calculateTotalTime();
                    currentTrip.getCurrentTrack().calculateTotalTime();
                    TripField tripField = TripFieldManager.getFieldById(1);
                    tripField.setValue(unitFormatter.getTimeValue(currentTrip.getTotalTime()));
                }

                if (isRacing())
                    calculateRaceResult();

                // This runs on the Timer thread, so newLap, which takes the trip's write lock
                // itself, and updateListener run there and not on the GPS callback thread.
                if(isProgram && currentTrip != null && programWorkout.checkProgramStatus(currentTrip)){
                    //startNewLap
                    newLap();
                }

                updateListener();
            } catch (OutOfMemoryError err) {
                ActivityRecorder.this.state = 10;
                updateListener();
                Debug.debugWrite("AR:: Out of mem error caught in NotifyTask");
            } catch (Throwable th) {
                ActivityRecorder.this.state = 9;
                updateListener();
                Debug.debugWrite("AR:: Error in NotifyTask: " + th);
            }
        }
    }
    
  
}
