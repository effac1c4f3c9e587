/*
 * Pushes live GPS readings into trip display fields once a second on one background thread.
 * Callers hand in fixes through updateLocation, and the scheduled task reads the latest one in
 * updateRealtimeFields, formats speed, pace, elevation, heading, direction, time of day and the
 * location fields, and writes them through TripFieldManager. After each successful refresh it runs
 * the finish callback. Setting that callback starts or stops the schedule, and currentPosition is
 * written by the caller's thread and read by the refresher thread.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import android.util.Log;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FieldsUpdater {
	private static FieldsUpdater instance;
	/**
	 * With a single thread, two refresh runs never overlap.
	 */
	private ScheduledThreadPoolExecutor periodicRefresher;
	/**
	 * Null while stopped, and start checks it so repeated calls keep a single scheduled task.
	 */
	private ScheduledFuture<?> refreshTask;
	private UnitFormatter unitFormatter;
	/**
	 * Null until the first fix arrives; until then speed and pace are blank and elevation and
	 * heading read as 0.
	 */
	private GpsFixData currentPosition;

	private Runnable onFieldsUpdateFinishTask;

	private FieldsUpdater() {
		periodicRefresher = new ScheduledThreadPoolExecutor(1);
	}

	public static FieldsUpdater getInstance() {
		if (instance == null) {
			instance = new FieldsUpdater();
		}
		return instance;
	}

	public void start() {
		if (refreshTask == null || refreshTask.isDone()) {
			// The first run starts with no delay and later runs follow every second. A run that
			// throws would cancel later runs of a fixed-rate task, so exceptions are caught and
			// logged inside.
			refreshTask = periodicRefresher.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
					try {
						updateRealtimeFields();
						// The callback only runs when the refresh itself didn't throw.
						if (onFieldsUpdateFinishTask != null) {
							onFieldsUpdateFinishTask.run();
						}
					} catch (Exception e) {
						Log.w("FieldsUpdater", "Error updating realtime fields", e);
					}
				}
			}, 0, 1, TimeUnit.SECONDS);
		}
	}

	public void stop() {
		if (refreshTask != null) {
			if (!refreshTask.isDone()) {
				// Passing false lets a refresh that is already running finish rather than
				// interrupting it.
				refreshTask.cancel(false);
			}
			refreshTask = null;
		}
	}

	/**
	 * Set the task to run whenever we finish a field update.
	 * Setting this to a valid runnable will start the periodic updater,
	 * and setting it to null will stop the updater.
	 * @param task Task to run after finishing a field update or null to stop
	 * the updater.
	 */
	public void setOnFieldsPeriodicUpdateFinishTask(Runnable task) {
		this.onFieldsUpdateFinishTask = task;
		if (onFieldsUpdateFinishTask != null) {
			start();
		} else {
			stop();
		}
	}

	public void updateLocation(GpsFixData fix) {
		this.currentPosition = fix;
	}

	public void updateRealtimeFields() {
		// A formatter is built on every refresh, and updateLocationTripField reuses this one
		// because it is called with false.
		unitFormatter = new UnitFormatter();
		if (hasSpeed()) {
			TripFieldManager.setValueForField(5, unitFormatter.getSpeedValueWithoutUnit(getSpeed()), unitFormatter.getSpeedUnits());
		} else {
			TripFieldManager.setValueForField(5, TripField.BLANK);
		}

		// A zero speed blanks pace, which also keeps getPace from dividing by zero.
		if (hasPace()) {
			TripFieldManager.setValueForField(6, unitFormatter.getPaceValueWithoutUnit(getPace()), unitFormatter.getPaceUnits());
		} else {
			TripFieldManager.setValueForField(6, TripField.BLANK);
		}
		TripFieldManager.setValueForField(21, unitFormatter.getElevationValueWithoutUnit(getElevation()), unitFormatter.getElevationUnits());
		// Heading gets one decimal place, so a heading of 45 is shown as "45.0".
		TripFieldManager.setValueForField(33, String.format("%2.1f", Float.valueOf(getHeading())));
		TripFieldManager.setValueForField(25, unitFormatter.getDirectionValue(getHeading()));
		TripFieldManager.setValueForField(27, DateTime.getTimeOfDay(false));
		updateLocationTripField(false);
	}

	public void updateLocationTripField(boolean updateCurrentUnit) {
		// A formatter is created when the caller asks for one or when this runs before any refresh
		// has made one.
		if (updateCurrentUnit || unitFormatter == null) {
			unitFormatter = new UnitFormatter();
		}
		if (currentPosition != null) {
			TripFieldManager.setValueForField(32, currentPosition.formatLocationWithCurrentLocationFormat());
		} else {
			TripFieldManager.setValueForField(32, TripField.BLANK);
		}
		if (currentPosition != null && currentPosition.isModeAvailable()) {
			TripFieldManager.setValueForField(36, PrecisionLocation.getModeForValue((int) currentPosition.getMode()).toString());
		} else {
			TripFieldManager.setValueForField(36, TripField.BLANK);
		}
		if (currentPosition != null && currentPosition.hasLatLonAccuracy()) {
			// The raw accuracy is divided by 1000 before formatting, so 5000 becomes 5.0.
			String[] distanceAndUnit = unitFormatter.getDisplayDistanceValueAndUnit(currentPosition.getLatLonAccuracy() / 1000.0);
			TripFieldManager.setValueForField(37, distanceAndUnit[0], distanceAndUnit[1]);
		} else {
			TripFieldManager.setValueForField(37, TripField.BLANK);
		}
	}

	private double getSpeed() {
		return currentPosition != null && hasSpeed() ? currentPosition.getSpeed() : 0;
	}

	private boolean hasSpeed() {
		return currentPosition != null && currentPosition.hasSpeed();
	}

	private float getElevation() {
		return currentPosition == null ? 0 : currentPosition.getAltitude();
	}

	private int getHeading() {
		return currentPosition == null ? 0 : currentPosition.getHeading();
	}

	/**
	 * Computes the pace from the current speed as (1/speed) * 3600.
	 */
	private double getPace() {
		double result = 0;
		if (hasPace()) {
			try {
				// For example, a speed of 2.0 gives 1 / 2.0 * 3600 = 1800.
				result = ((1) / getSpeed() * 3600);
			} catch (Exception e) {
			}
		}
		return result;
	}

	private boolean hasPace() {
		return hasSpeed() && (getSpeed() != 0);
	}
}
