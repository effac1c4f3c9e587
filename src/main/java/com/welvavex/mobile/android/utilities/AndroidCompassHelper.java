/*
 * Keeps one process-wide compass built from the accelerometer and the magnetometer, registered
 * with the sensor service only while there is a listener and both sensors exist. Each sensor event
 * stores the latest reading; once both are known, a rotation matrix gives the azimuth, which
 * becomes the heading and is announced to the listeners. Magnetometer events also check the field
 * strength and the reported accuracy, and send an interference notice on entering a disturbed
 * state. start must come first, because updateListening does nothing without a sensor manager.
 */
package com.welvavex.mobile.android.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * The device's magnetic compass, shared by its clients: the heading is worked out from the
 * accelerometer and the magnetometer. Sensors are listened to while there are listeners.
 */
public class AndroidCompassHelper implements SensorEventListener {

	/**
	 * Told of each new heading, and once each time the magnetic field becomes unreliable (a field
	 * strength outside the earth's range, or a sensor reporting unreliable accuracy).
	 */
	public interface CompassListener {
		void compassUpdated();
		void compassInterference();
	}

	/**
	 * The earth's field lies between about 25 and 65 microtesla; outside that something nearby
	 * disturbs the compass.
	 */
	private static final float MIN_FIELD_MICROTESLA = 25f;
	private static final float MAX_FIELD_MICROTESLA = 65f;

	/**
	 * Created lazily in getInstance, which is synchronized so that concurrent first calls make
	 * only one instance.
	 */
	private static AndroidCompassHelper instance;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private boolean listening = false;
	private final ArrayList<CompassListener> listeners = new ArrayList<CompassListener>();

	private float[] gravity;
	private float[] geomagnetic;
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];
	/**
	 * Volatile, so getHeading sees the latest value from any thread.
	 */
	private volatile float heading = 0f;
	/**
	 * The last disturbed state, kept so listeners are told only on the change from undisturbed to
	 * disturbed.
	 */
	private boolean interference = false;
	private boolean magnetometerUnreliable = false;

	public static synchronized AndroidCompassHelper getInstance() {
		if (instance == null) {
			instance = new AndroidCompassHelper();
		}
		return instance;
	}

	/**
	 * Finds the sensors; repeated calls do nothing more. Listening starts with the first listener.
	 */
	public void start(Context context) {
		if (sensorManager == null) {
			// The application context is used, so the sensor manager is not tied to the caller's
			// context.
			sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		updateListening();
	}

	public boolean isAccelerometerAvailable() {
		return accelerometer != null;
	}

	public boolean isMagnetometerAvailable() {
		return magnetometer != null;
	}

	public void addCompassListener(CompassListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		updateListening();
	}

	public void removeCompassListener(CompassListener listener) {
		listeners.remove(listener);
		updateListening();
	}

	/**
	 * Magnetic heading of the device's top in degrees, 0 to 360 clockwise from magnetic north.
	 */
	public float getHeading() {
		return heading;
	}

	private void updateListening() {
		if (sensorManager == null) {
			return;
		}
		boolean wanted = !listeners.isEmpty() && accelerometer != null && magnetometer != null;
		if (wanted && !listening) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			listening = true;
		} else if (!wanted && listening) {
			sensorManager.unregisterListener(this);
			listening = false;
			// Readings are cleared on stop so a later start does not mix in stale values, and
			// interference is reset so the next disturbance is reported again.
			gravity = null;
			geomagnetic = null;
			interference = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
			// Field strength is the vector length in microtesla: (30, 0, 40) gives 50, inside the
			// range, while (0, 0, 70) gives 70, which counts as interference.
			float field = (float) Math.sqrt(geomagnetic[0] * geomagnetic[0] + geomagnetic[1] * geomagnetic[1] + geomagnetic[2] * geomagnetic[2]);
			setInterference(magnetometerUnreliable || field < MIN_FIELD_MICROTESLA || field > MAX_FIELD_MICROTESLA);
		}
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			SensorManager.getOrientation(rotation, orientation);
			float degrees = (float) Math.toDegrees(orientation[0]);
			// getOrientation gives the azimuth in radians from -pi to pi. After conversion, -90
			// degrees becomes (-90 + 360) % 360 = 270.
			heading = (degrees + 360f) % 360f;
			// Listeners are called from a copy, so one may add or remove itself during the
			// callback.
			for (CompassListener listener : new ArrayList<CompassListener>(listeners)) {
				listener.compassUpdated();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Only stored here; the flag takes effect at the next magnetic field event.
			magnetometerUnreliable = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;
		}
	}

	private void setInterference(boolean disturbed) {
		if (disturbed && !interference) {
			for (CompassListener listener : new ArrayList<CompassListener>(listeners)) {
				listener.compassInterference();
			}
		}
		interference = disturbed;
	}
}
