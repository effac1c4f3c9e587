/*
 * Stand-in for the Leap GPS receiver's service: on a device it is another app
 * (package com.welvavex.android.trimbleone) that talks to the receiver and is bound with the action
 * IWelvavexLeapService. This plain service answers the same interface from memory: what the
 * receiver would say (connected or not, positions, satellites) is told to it through its own
 * methods. The real service encrypts each handle for the registering app (the app decrypts it
 * with its asset tnp_private.key, which the project does not have); this one hands out handle 0
 * as eight plain bytes, and the app, unable to decrypt, falls back to handle 0 as well.
 */
package com.welvavex.android.trimbleone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.welvavex.android.trimbleleap.framework.DeviceStatus;
import com.welvavex.android.trimbleleap.framework.IDeviceStatusChangeListener;
import com.welvavex.android.trimbleleap.framework.ILocationListener;
import com.welvavex.android.trimbleleap.framework.ISatelliteListener;
import com.welvavex.android.trimbleleap.framework.IWelvavexLeapService;
import com.welvavex.android.trimbleleap.framework.LocationObject;
import com.welvavex.android.trimbleleap.framework.SatelliteInfoArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeapReceiverService extends Service {

	/** The receiver's device id that apps ask about. */
	public static final int DEVICE_ID = 1;

	private static final long HANDLE = 0;

	/** What one registered application asked for. */
	private static class Registration {
		ILocationListener locationListener;
		ISatelliteListener satelliteListener;
		IDeviceStatusChangeListener statusListener;
	}

	private final Map<Long, Registration> registrations = new HashMap<Long, Registration>();
	private boolean deviceConnected;

	private final IWelvavexLeapService.Stub binder = new IWelvavexLeapService.Stub() {
		@Override
		public byte[] registerApplication(String packageName) {
			synchronized (registrations) {
				if (!registrations.containsKey(HANDLE)) {
					registrations.put(HANDLE, new Registration());
				}
			}
			byte[] handle = new byte[8];
			for (int i = 0; i < handle.length; i++) {
				handle[i] = (byte) (HANDLE >>> (8 * i));
			}
			return handle;
		}

		@Override
		public void close(long handle) {
			synchronized (registrations) {
				registrations.remove(handle);
			}
		}

		@Override
		public boolean checkDeviceStatusById(long handle, int deviceId) {
			synchronized (registrations) {
				return registrations.containsKey(handle) && deviceId == DEVICE_ID && deviceConnected;
			}
		}

		@Override
		public void requestLocationUpdates(long handle, long minTime, long minDistance, ILocationListener listener) {
			synchronized (registrations) {
				Registration registration = registrations.get(handle);
				if (registration != null) {
					registration.locationListener = listener;
				}
			}
		}

		@Override
		public void requestSatelliteInfo(long handle, long interval, ISatelliteListener listener) {
			synchronized (registrations) {
				Registration registration = registrations.get(handle);
				if (registration != null) {
					registration.satelliteListener = listener;
				}
			}
		}

		@Override
		public void registerDeviceStatusChanges(long handle, IDeviceStatusChangeListener listener) {
			synchronized (registrations) {
				Registration registration = registrations.get(handle);
				if (registration != null) {
					registration.statusListener = listener;
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The receiver connects (1) or disconnects (0): the registered apps are told. */
	public void setDeviceConnected(boolean connected) throws RemoteException {
		List<IDeviceStatusChangeListener> listeners = new ArrayList<IDeviceStatusChangeListener>();
		synchronized (registrations) {
			deviceConnected = connected;
			for (Registration registration : registrations.values()) {
				if (registration.statusListener != null) {
					listeners.add(registration.statusListener);
				}
			}
		}
		for (IDeviceStatusChangeListener listener : listeners) {
			listener.onStateChanged(new DeviceStatus(connected ? 1 : 0));
		}
	}

	/** The connected receiver reports a position: the apps that asked for positions get it. */
	public void reportPosition(LocationObject position) throws RemoteException {
		List<ILocationListener> listeners = new ArrayList<ILocationListener>();
		synchronized (registrations) {
			if (!deviceConnected) {
				return;
			}
			for (Registration registration : registrations.values()) {
				if (registration.locationListener != null) {
					listeners.add(registration.locationListener);
				}
			}
		}
		for (ILocationListener listener : listeners) {
			listener.onLocationReceived(position);
		}
	}

	/** The connected receiver reports the satellites in view: the apps that asked for them get them. */
	public void reportSatellites(SatelliteInfoArray satellites) throws RemoteException {
		List<ISatelliteListener> listeners = new ArrayList<ISatelliteListener>();
		synchronized (registrations) {
			if (!deviceConnected) {
				return;
			}
			for (Registration registration : registrations.values()) {
				if (registration.satelliteListener != null) {
					listeners.add(registration.satelliteListener);
				}
			}
		}
		for (ISatelliteListener listener : listeners) {
			listener.onSatelliteUpdateReceived(satellites);
		}
	}
}
